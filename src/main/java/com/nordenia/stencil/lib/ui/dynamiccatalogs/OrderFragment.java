/*
 * Lists the current subscriber's stored carts that hold at least one item, sorted by name, each
 * with its item count and an optional price. Carts come from the carts provider, and each is kept
 * only if the summed quantity of its cart_items rows is positive; the same sum is queried again
 * for every row bind and every tap. A tap opens OrderItemFragment with the cart's details as
 * arguments. A long press asks to delete the cart and its items, then reloads the list. The
 * isDelete flag, shared between the long-press and tap handlers, keeps a tap from navigating while
 * the delete dialog is pending.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  /**
   * Created in onViewCreated, so onResume and notifyChange assume the view has already been set
   * up.
   */
  private OrderAdapter adapter;
  private List<Cart> carts;
  @Inject
  private MobileLibraryManager mobileLibraryManager;
  @Inject
  private TTAHelper ttaService;
  /**
   * Set on a long press and cleared when the delete dialog is confirmed, declined or cancelled;
   * while it is set, onItemClick opens nothing.
   */
  private boolean isDelete = false;
  /**
   * Loaded from the HIDE_PRICE boolean resource; when true, rows hide the price block and
   * right-align the item count.
   */
  private boolean hidePriceCatalog;
  @Inject
  private Application application;
  /**
   * A key for passing the cart ID as a long in a bundle
   */
  public static final String EXTRA_CART_ID = "cartId";

  /**
   * A key for passing the cart name as a string in a bundle via arguments
   */
  public static final String EXTRA_CART_NAME = "cartName";

  /**
   * A key for passing the cart total as a string in a bundle via arguments
   */
  public static final String EXTRA_CART_TOTAL = "total";

  /**
   * A key for passing the cart total items quantity as an int in a bundle via arguments
   */
  public static final String EXTRA_CART_TOTAL_ITEMS = "totalItems";

  /**
   * A key for passing a boolean in a bundle via arguments to identify if the cart is opened from
   * the
   * catalogs
   */
  public static final String EXTRA_FROM_CATALOGS = "fromCatalogs";

  /**
   * Inflates the layout for this fragment
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.stencil__activity_view_listorder, container, false);
  }

  /**
   * Executed when the fragment view has been created; sets up the action bar and the cart list
   */
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    hidePriceCatalog = getResources().getBoolean(R.bool.HIDE_PRICE);
    String title = getString(R.string.stencil__catalog_list_order);
    ActionBarCustomizationUtil.makeActionBar(title, getActivity());
    carts = getCart();
    
    // Sorts case-insensitively by name, so every cart name must be non-null.
    Collections.sort(carts, new Comparator<Cart>() {
      @Override
      public int compare(Cart lhs, Cart rhs) {
        return lhs.name.compareToIgnoreCase(rhs.name);
      }
    });
    
    adapter = new OrderAdapter(getActivity(), R.layout.stencil__activity_view_listorder_item, carts);
    
    ListView cartList = (ListView) view.findViewById(R.id.stencil_cart_view_listorder);
    cartList.setAdapter(adapter);
    cartList.setOnItemClickListener(this);
    cartList.setOnItemLongClickListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Redrawing rows makes getView re-query each cart's item count, so counts changed elsewhere
    // show up on return.
    adapter.notifyDataSetChanged();
  }

  /**
   * If the profile lookup throws, subscriberId keeps its initial value and the query still runs.
   * The selection with argument "0" matches carts of that buyer whose sincronized value is 0 or 4.
   * An exception while reading rows is printed and the carts gathered so far are returned, and the
   * cursor is always closed in finally.
   */
  private List<Cart> getCart() {

    Profile profile;
    String subscriberId = "";
    try {
      profile = mobileLibraryManager.getProfileService().getCurrentProfile();
      subscriberId = profile.subscriberId;
    } catch (LeapException e) {
      e.printStackTrace();
    }
    
    String selection = "buyer=? AND (sincronized=? OR (sincronized = 4 ))";
    
    ContentUriCarts contentUri = new ContentUriCarts(getActivity());
    List<Cart> listCart = new ArrayList<Cart>();

    Cursor result = contentUri.query(OrderQuery.PROJECTION , selection, new String[]{subscriberId, String.valueOf(0)}, null);
    try {
      if (result != null) {
        while (result.moveToNext()) {
          Cart cart = new Cart();
          long cartIdd =  result.getLong(OrderQuery.CARTID);
          cart.id = cartIdd;
          cart.name = result.getString(OrderQuery.NAME);
          cart.total = result.getString(OrderQuery.TOTAL);
          
          // One extra provider query per cart; carts whose item quantities sum to zero or less are
          // left out.
          int totalItems = getCountItem(cartIdd);
          if(totalItems > 0){
            listCart.add(cart);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }finally {
      if(result != null){
        result.close();
      }
    }
    
    return listCart;
  }
  
  /**
   * Sums column 1 of OrderItemQuery.PROJECTION (quantity) over every cart_items row of the cart.
   * For example, rows with quantities 2 and 3 give 5, and a null cursor or no rows gives 0.
   */
  private int getCountItem(long cartId){

    StencilContentUri contentUri = new StencilContentUri(getActivity());
    Uri uri = contentUri.getCartItemsUri();

    int count = 0;
    Cursor orderItemsCursor = getActivity().getContentResolver().query(uri,
        OrderItemQuery.PROJECTION,
        "cart_id=?", new String[]{
            String.valueOf(cartId)}, null);

    if (orderItemsCursor != null) {
      while (orderItemsCursor.moveToNext()) {
        count += orderItemsCursor.getInt(1);
      }
    }

    if (orderItemsCursor != null) {
      orderItemsCursor.close();
    }

    return count;
  }

  /**
   * Each inflated row keeps its child views as tags keyed by their own IDs, so recycled rows are
   * bound without further lookups.
   */
  private class OrderAdapter extends ArrayAdapter<Cart> {
    private final LayoutInflater inflater;
    
    public OrderAdapter(Context context, int textViewResourceId, List<Cart> objects) {
      super(context, textViewResourceId, objects);
      inflater = LayoutInflater.from(context);
    }
    
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
      View v = view;
      
      if(v == null) {
        v = inflater.inflate(R.layout.stencil__activity_view_listorder_item, viewGroup, false);
        v.setTag(R.id.stencil__view_listorder_name, v.findViewById(R.id.stencil__view_listorder_name));
        v.setTag(R.id.linear_total, v.findViewById(R.id.linear_total));
        v.setTag(R.id.stencil__view_listorder_amount, v.findViewById(R.id.stencil__view_listorder_amount));
        v.setTag(R.id.stencil__view_listorder_price, v.findViewById(R.id.stencil__view_listorder_price));
        v.setTag(R.id.stencil__view_listorder_price_cents, v.findViewById(R.id.stencil__view_listorder_price_cents));
      }

      RelativeLayout relativeLay = (RelativeLayout) v.getTag(R.id.linear_total);
      TextView name = (TextView) v.getTag(R.id.stencil__view_listorder_name);
      TextView amount = (TextView) v.getTag(R.id.stencil__view_listorder_amount);
      TextView price = (TextView) v.getTag(R.id.stencil__view_listorder_price);
      TextView cents = (TextView) v.getTag(R.id.stencil__view_listorder_price_cents);

      Cart cart = getItem(position);
      String[] decimalNumberParts;
      String integerPrice;
      String cent;

      // Element 0 of the split total follows the currency symbol and element 1 fills the cents
      // view.
      decimalNumberParts = NumberUtils.getDecimalNumberParts(cart.total);
      integerPrice = decimalNumberParts[0];
      cent = decimalNumberParts[1];
      
      // Re-queried on every bind rather than stored on Cart, so the label follows the current
      // provider data.
      int countItems = getCountItem(cart.id);
      
      String amountLab = getString(R.string.stencil__catalog_list_item, countItems);
      amount.setText(amountLab);
      name.setText(cart.name);
      
      if(hidePriceCatalog){
        relativeLay.setVisibility(View.GONE);
        amount.setGravity(Gravity.RIGHT);
      }else{
        relativeLay.setVisibility(View.VISIBLE);
        amount.setGravity(Gravity.CENTER);
        String priceCart = getString(R.string.stencil__currency_symbol) + " " + integerPrice;
        price.setText(priceCart);
        cents.setText(cent);
      }
      return v;
    }
  }

  /**
   * On confirmation, the cart_items rows for the ID are deleted first, then the cart row. The
   * deletion is logged through TTAHelper, the flag is cleared and the list is rebuilt; declining
   * or cancelling only clears the flag.
   */
  private void deleteCart(final String cartId){

    AlertDialog.Builder altDialog = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(R.string.stencil__catalog_delete_order)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface arg0, int arg1) {

            String whereCartItem = "cart_id=?";
            ContentUriCarts contentUri = new ContentUriCarts(getActivity());
            getActivity().getContentResolver().delete(contentUri.getCartItemsUri(),
                whereCartItem, new String[]{cartId});
            contentUri.delete("cart_id=?",
                new String[]{cartId});
            String payload = ";action=delete;";
            ttaService.sendLog("UseFeature", "List", "0", payload, "", "");
            isDelete = false;
            notifyChange();

          }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            isDelete = false;
          }
        }
        ).setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            isDelete = false;
          }
        });
    AlertDialog diag = altDialog.create();
    diag.show();
  }
  
  /**
   * Runs the full cart query again and replaces the adapter's contents with the result.
   */
  private void notifyChange() {
    carts = getCart();
    adapter.clear();
    adapter.addAll(carts);
    adapter.notifyDataSetChanged();
  }
  
  /**
   * The count is computed fresh, since it is not kept on Cart. The detail fragment replaces
   * content_frame and is added to the back stack, so Back returns to this list.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    
    Cart cart = (Cart) parent.getItemAtPosition(position);

    int countItems = getCountItem(cart.id);

    OrderItemFragment orderItemFragment = new OrderItemFragment();
    Bundle arguments = new Bundle();
    arguments.putLong(EXTRA_CART_ID, cart.id);
    arguments.putString(EXTRA_CART_NAME, cart.name);
    arguments.putString(EXTRA_CART_TOTAL, cart.total);
    arguments.putInt(EXTRA_CART_TOTAL_ITEMS, countItems);
    arguments.putBoolean(EXTRA_FROM_CATALOGS, false);

    orderItemFragment.setArguments(arguments);

    FragmentManager fm = getActivity().getSupportFragmentManager();
    if(!isDelete){
      fm.beginTransaction()
          .setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out,
              R.animator.slide_right_in, R.animator.slide_right_out)
          .replace(R.id.content_frame, orderItemFragment)
          .addToBackStack(null)
          .commit();
    }
  }

  /**
   * Returns false, so the press is not reported as consumed; isDelete is set first so a tap
   * handled meanwhile does not navigate.
   */
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

    isDelete = true;

    Cart cart = (Cart) parent.getItemAtPosition(position);
    deleteCart(String.valueOf(cart.id));

    return false;
  }

  /**
   * The index constants match positions in PROJECTION: 0 for cart_id, 1 for name and 2 for total.
   */
  private interface OrderQuery {

    int CARTID = 0;
    int NAME = 1;
    int TOTAL = 2;
    
    String[] PROJECTION = {
            "carts.cart_id",
            "carts.name",
            "carts.total"
            };
  }
  
  private interface OrderItemQuery {
    String SELECTION = "cart_id=?";

    /**
     * getCountItem reads position 1 of this projection, the quantity.
     */
    String[] PROJECTION = {
        "cart_items.cart_id",
        "cart_items.quantity"
    };
  }

}
