/*
 * Shows one stored cart as an editable list of product rows and lets the user change quantities,
 * row prices and the cart total before checkout or sending. Rows come from a content provider
 * through getCartItems; every change is written back with ContentResolver update or delete calls
 * and then re-read, so storage rather than the in-memory list decides what is shown. The cart
 * total sits in its own cart row and may differ from the row sum after a hand edit. After each
 * change a red, yellow or green margin indicator is recomputed and any registered listeners are
 * told to refresh.
 */
package com.nordenia.networkbuilder.ui.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PriceQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CartFragment extends BaseFragment {

    /**
     * Argument keys read in onViewCreated. EXTRA_CART_TOTAL is only the starting display value,
     * because notifyChange at the end of onViewCreated replaces it with the stored total or the
     * row sum.
     */
    public static final String EXTRA_CART_ID = "cartId";
    public static final String EXTRA_CART_NAME = "cartName";
    public static final String EXTRA_CART_TOTAL = "total";
    /**
     * Argument key for the screen that opened the cart; onResume and onStop hide and restore the
     * action bar only when it holds DYNAMIC_CATALOG.
     */
    public static final String EXTRA_TYPE_DYNAMICCATALOG = "type";
    public static final int DYNAMIC_CATALOG = 1;
    public static final int DYNAMIC_CATALOG_LIST = 2;

    @Inject
    private TTAHelper ttaService;

    @Inject
    private AuthenticatorService authenticatorService;

    @Inject
    private Application application;

    private ListView cartItemsList;
    private String cartId;
    private String cartName;
    private String cartTotal;

    private Button mBtnCheckout;

    private CartItemsAdapter adapter;

    private TextView titleTv;
    private TextView totalTitle;
    private TextView total;
    private TextView cents;

    private PopupEditText editPriceTotal;

    private ImageView imageEditPriceTotal;
    private ImageView imageResetPriceTotal;

    private LinearLayout layoutLight;
    private ImageView imageRed;
    private ImageView imageYellow;
    private ImageView imageGreen;

    /**
     * Display switches read from resources in onViewCreated. hidePriceCatalog hides the total and
     * every row price, hideEditPrice turns off the total edit icon, the per-row icon setup and the
     * row long-press, and hideTrafficLight hides the indicator layout.
     */
    private boolean hidePriceCatalog;
    private boolean hideEditPrice;
    private boolean hideTrafficLight;

    /**
     * Margin bounds for setIndicator, in percent: green needs a margin above acceptable plus
     * tolerance, red one below acceptable minus tolerance, and anything between is yellow.
     */
    private int acceptableMarginPercentage;
    private int tolerancePercentage;
    /**
     * Discount percentages for each row's three percentage buttons. Indexes 0 to 2 are read, so
     * the resource array needs at least three entries, each parseable by Double.parseDouble.
     */
    private String[] percentages;

    /**
     * Tracks the price editor currently open, either the cart total or one row price, together
     * with the views it replaced. Opening another editor first hides this edit field and re-shows
     * these views, so opening a new editor closes the previous one.
     */
    private View editTextSelected;
    private View priceLayoutSelected;
    private View priceViewSelected;

    /**
     * Name of the price list queried in getAmountProduct for each product's secondary price in the
     * margin calculation.
     */
    private String memberPrice;
    /**
     * Cart rows last read from storage. Many handlers reassign this field, while the adapter keeps
     * the list it was constructed with, so notifyChange refreshes the adapter through clear and
     * addAll rather than relying on this field.
     */
    private List<ProductItem> items;

    private ImageView mImgSend;

    /**
     * Optional listeners that notifyRefresh calls; each is checked for null, so any of them may be
     * left unset.
     */
    private RefreshCartsListener refreshCartsListener;

    /**
     * Copied from the arguments; compared with DYNAMIC_CATALOG in onResume and onStop.
     */
    private int typeDynamicCatalog;

    private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
    private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;

    /**
     * Callback for the screen that lists carts. It is invoked when this cart is closed, deleted or
     * changed so that list can reload.
     */
    public interface RefreshCartsListener {
        public void refreshCartList();
    }

    /**
     * Builds a CartFragment with the cart id, name and display total in its arguments and marks it
     * as opened from the catalog, so onResume hides the action bar. The listener is set on the
     * instance as a field rather than put into the bundle.
     */
    public static void openCart(FragmentActivity activity,
                                String cartId, String name, String total,
                                RefreshCartsListener refreshCartsListener) {
        CartFragment cartFragment = new CartFragment();
        Bundle args = new Bundle();

        args.putString(EXTRA_CART_ID, cartId);
        args.putString(EXTRA_CART_NAME, name);
        args.putString(EXTRA_CART_TOTAL, total);
        args.putInt(EXTRA_TYPE_DYNAMICCATALOG, DYNAMIC_CATALOG);
        cartFragment.setArguments(args);
        cartFragment.setRefreshCartsListener(refreshCartsListener);

        FragmentManager fm = activity.getSupportFragmentManager();

        // Replacing content_frame and adding to the back stack lets closeFragment return to the
        // previous screen with popBackStack.
        fm.beginTransaction()
                .replace(R.id.content_frame, cartFragment)
                .addToBackStack(null)
                .commit();

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_cart, container, false);
    }

    /**
     * Reads configuration, loads the rows, binds every view and listener, then runs notifyChange,
     * refreshViews and setIndicator so the screen starts from stored state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hidePriceCatalog = application.getResources().getBoolean(R.bool.HIDE_PRICE);
        hideEditPrice = application.getResources().getBoolean(R.bool.HIDE_EDIT_PRICE);
        hideTrafficLight = application.getResources().getBoolean(R.bool.HIDE_TRAFFIC_LIGHT);
        acceptableMarginPercentage = application.getResources().getInteger(R.integer.ACCEPTABLE_MARGIN_PERCENTAGE);
        tolerancePercentage = application.getResources().getInteger(R.integer.TOLERANCE_PERCENTAGE);
        percentages = application.getResources().getStringArray(R.array.PERCENTAGE_LISTS);

        memberPrice = application.getResources().getString(R.string.MEMBER_PRICE);
        // Captured by the checkout button handler below to choose between checkout and sending.
        boolean hasCashCarry = getResources().getBoolean(R.bool.cashCarry);

        // Defaults used when there are no arguments; notifyChange at the end of this method
        // overwrites the total views anyway.
        String priceValue = "0";
        String centsValue = "00";

        Bundle args = getArguments();
        if (args != null) {
            cartId = args.getString(EXTRA_CART_ID);
            cartName = args.getString(EXTRA_CART_NAME);
            cartTotal = args.getString(EXTRA_CART_TOTAL);
            typeDynamicCatalog = args.getInt(EXTRA_TYPE_DYNAMICCATALOG);

            // NumberUtils.getDecimalNumberParts returns the whole part at index 0 and the cents
            // part at index 1, which are shown in separate TextViews.
            String[] numberParts = NumberUtils.getDecimalNumberParts(cartTotal);
            priceValue = numberParts[0];
            centsValue = numberParts[1];
        }

        // Rows have to be loaded before the adapter is built, because the adapter is created
        // around this list.
        items = getCartItems(cartId);

        titleTv = (TextView) view.findViewById(R.id.stencil__title_textview);

        adapter = new CartItemsAdapter(getActivity(),
                R.layout.stencil__view_cart_item,
                items);
        cartItemsList = (ListView) view.findViewById(R.id.stencil_cart_items_list);
        cartItemsList.setAdapter(adapter);

        totalTitle = (TextView) view.findViewById(R.id.titleSendCartTextView);
        total = (TextView) view.findViewById(R.id.stencil__total_textview);
        cents = (TextView) view.findViewById(R.id.stencil__total_cents_textview);

        imageEditPriceTotal = (ImageView) view.findViewById(R.id.stencil__dynamic_edit_price_total_image);
        imageResetPriceTotal = (ImageView) view.findViewById(R.id.stencil__dynamic_reset_price_total_image);
        imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
        // Opens the inline editor for the cart total. editPriceTotal is looked up further down in
        // this method; the handler reads it only on click, after onViewCreated has finished.
        imageEditPriceTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes any other open price editor first by hiding its field and showing the
                // views it had hidden.
                if (editTextSelected != null) {
                    editTextSelected.setVisibility(View.GONE);
                    priceLayoutSelected.setVisibility(View.VISIBLE);
                    priceViewSelected.setVisibility(View.VISIBLE);
                }

                editTextSelected = editPriceTotal;
                priceLayoutSelected = total;
                priceViewSelected = cents;

                total.setVisibility(View.GONE);
                cents.setVisibility(View.GONE);

                editPriceTotal.setVisibility(View.VISIBLE);
                editPriceTotal.requestFocus();

                showKeyboard();
            }
        });
        // Resets a hand-edited total to the sum of price times quantity over freshly read rows,
        // stores that sum and shows it. For rows 2 × 10 and 1 × 5.5 the stored total becomes 25.5.
        imageResetPriceTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                // On tablets both icons keep their visibility; on phones only one of the edit and
                // reset icons is visible at a time.
                if (!isTablet()) {
                    imageEditPriceTotal.setVisibility(View.VISIBLE);
                    imageResetPriceTotal.setVisibility(View.GONE);
                }

                // Rows are re-read because items may hold prices from before the latest row edit.
                items = getCartItems(cartId);
                Double totalGeneral = 0.0;
                for (ProductItem productItem : items) {
                    totalGeneral += Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty);
                }

                updateTotalCarts(cartId, String.valueOf(totalGeneral));
                String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
                String priceValue = numberParts[0];
                String centsValue = numberParts[1];

                total.setText(priceValue);
                cents.setText(centsValue);

                // Keeps the edit field's text in step with the shown total so the next edit starts
                // from it.
                editPriceTotal.setText(priceValue + "." + centsValue);

                // Listeners are notified before setIndicator, which parses the total back from the
                // TextViews set just above.
                notifyRefresh();
                setIndicator();
            }
        });

        layoutLight = (LinearLayout) view.findViewById(R.id.stencil__layout_light);
        imageRed = (ImageView) view.findViewById(R.id.stencil__light_red);
        imageYellow = (ImageView) view.findViewById(R.id.stencil__light_yellow);
        imageGreen = (ImageView) view.findViewById(R.id.stencil__light_green);

        if (hideEditPrice) {
            imageEditPriceTotal.setVisibility(View.GONE);
        }

        if (hideTrafficLight) {
            layoutLight.setVisibility(View.GONE);
        }

        editPriceTotal = (PopupEditText) view.findViewById(R.id.stencil__dynamic_edit_price_total_edit);
        // Handles the done action of the total editor: an empty or non-positive entry falls back
        // to the row sum, and a positive entry is stored as the new cart total.
        editPriceTotal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(editPriceTotal);

                    total.setVisibility(View.VISIBLE);
                    cents.setVisibility(View.VISIBLE);

                    editPriceTotal.setVisibility(View.GONE);

                    // On success the raw text is stored, not the parsed parts, so an entry of 150
                    // is saved as 150.
                    String newPrice = editPriceTotal.getText().toString();

                    String[] numberParts;
                    if (newPrice.length() > 0) {
                        numberParts = NumberUtils.getDecimalNumberParts(newPrice);
                        if (NumberUtils.isPositive(numberParts)) {
                            double totalGeneral = 0.0;
                            for (ProductItem productItem : items) {
                                totalGeneral += Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty);
                            }

                            double totalEdited = Double.parseDouble(newPrice);
                            // Exact double comparison: an entry equal to the row sum counts as
                            // unedited and keeps the edit-off icon; any other value switches to
                            // the edit-on icon and, on phones, shows the reset icon.
                            if (totalGeneral == totalEdited) {
                                imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                                if (!isTablet()) {
                                    imageEditPriceTotal.setVisibility(View.VISIBLE);
                                }
                            } else {
                                imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
                                if (!isTablet()) {
                                    imageEditPriceTotal.setVisibility(View.GONE);
                                    imageResetPriceTotal.setVisibility(View.VISIBLE);
                                }
                            }

                            updateTotalCarts(cartId, newPrice);
                        } else {
                            // Zero or negative entries are not stored; the total falls back to the
                            // row sum, as in the reset handler.
                            imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                            if (!isTablet()) {
                                imageEditPriceTotal.setVisibility(View.VISIBLE);
                            }

                            items = getCartItems(cartId);
                            Double totalGeneral = 0.0;
                            for (ProductItem productItem : items) {
                                totalGeneral += Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty);
                            }

                            updateTotalCarts(cartId, String.valueOf(totalGeneral));
                            numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
                        }
                    } else {
                        // An empty field is handled like a reset to the row sum.
                        imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                        if (!isTablet()) {
                            imageEditPriceTotal.setVisibility(View.VISIBLE);
                        }

                        items = getCartItems(cartId);
                        Double totalGeneral = 0.0;
                        for (ProductItem productItem : items) {
                            totalGeneral += Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty);
                        }

                        updateTotalCarts(cartId, String.valueOf(totalGeneral));
                        numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
                    }

                    // numberParts holds either the parsed entry or the recomputed sum, depending
                    // on the branch taken above.
                    String priceValue = numberParts[0];
                    String centsValue = numberParts[1];

                    total.setText(priceValue);
                    cents.setText(centsValue);

                    editPriceTotal.setText(priceValue + "." + centsValue);
                }

                // These run on every editor action, not only on done. Returning false leaves the
                // event to default handling as well.
                notifyRefresh();
                setIndicator();

                return false;
            }
        });

        // When prices are hidden, notifyChange still sets the total text; it is only not shown.
        if (hidePriceCatalog) {
            totalTitle.setVisibility(View.GONE);
            total.setVisibility(View.GONE);
            cents.setVisibility(View.GONE);
        } else {
            totalTitle.setVisibility(View.VISIBLE);
            total.setVisibility(View.VISIBLE);
            cents.setVisibility(View.VISIBLE);

            total.setText(priceValue);
            cents.setText(centsValue);
        }

        ImageView deleteIv = (ImageView) view.findViewById(R.id.stencil__delete_imageview);
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCart(cartId);
            }
        });

        mImgSend = (ImageView) view.findViewById(R.id.stencil__send_imageview);
        mImgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSendCreateCart();
            }
        });

        // In cash-carry mode the send icon is shown and the checkout button sends the cart instead
        // of opening checkout.
        if (hasCashCarry) {
            mImgSend.setVisibility(View.VISIBLE);
        } else {
            mImgSend.setVisibility(View.GONE);
        }

        ImageView closeIv = (ImageView) view.findViewById(R.id.stencil__close_imageview);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon refreshes only the cart-list listener, not the two catalog
                // content listeners that notifyRefresh also covers.
                if (refreshCartsListener != null) {
                    refreshCartsListener.refreshCartList();
                }
                closeFragment();
            }
        });

        mBtnCheckout = (Button) view.findViewById(R.id.stencil__checkout_background);
        if (hasCashCarry) {
            mBtnCheckout.setText(R.string.cash_carry__checkout);
        }

        mBtnCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When validatePurchaseExpiration returns true,
                // BaseFragmentActivity.notifyPurchase runs and neither checkout nor sending
                // starts.
                if (authenticatorService.validatePurchaseExpiration()) {
                    BaseFragmentActivity.notifyPurchase();
                } else {
                    if (!hasCashCarry) {
                        checkoutCart();
                    } else {
                        openSendCreateCart();
                    }
                }
            }
        });

        // Order matters: notifyChange fills the rows and the total TextViews, refreshViews depends
        // on the adapter count, and setIndicator parses the total TextViews.
        notifyChange();
        refreshViews();
        setIndicator();
    }

    public void setRefreshCartsListener(RefreshCartsListener refreshCartsListener) {
        this.refreshCartsListener = refreshCartsListener;
    }

    /**
     * Adds the send screen over this one instead of replacing it, so this fragment keeps its view
     * underneath and back returns to it. The bundle passes the cart id and flags that
     * SendCartFragment reads.
     */
    private void openSendCreateCart() {
        SendCartFragment sendCartFragment = new SendCartFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("cartId", cartId);
        bundle.putBoolean("fromCatalogs", true);
        bundle.putInt("sendCart", 4);
        sendCartFragment.setArguments(bundle);
        fm.beginTransaction()
                .add(R.id.content_frame, sendCartFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Serialises the cart rows to JSON with getJsonItems and opens the checkout screen with it
     * under the extraData key. The cart's stored extra data is read first and tested for null or a
     * length under three.
     */
    private void checkoutCart() {

        ContentUriCarts content = new ContentUriCarts(getActivity());
        String extraData = content.getExtraData(cartId);

        String jsonData = getJsonItems();

        Bundle extras = new Bundle();
        extras.putString("extraData", jsonData);

        if ((extraData == null) || extraData.length() < 3) {
            CheckOutCartFragment.viewCheckOutCart(getActivity(), extras);
        } else {
            CheckOutCartFragment.viewCheckOutCart(getActivity(), extras);
        }
    }

    /**
     * Queries every item row whose cart_id matches and builds one ProductItem per row. The cursor
     * indexes follow CartItemsQuery.PROJECTION and are passed in the order the ProductItem
     * constructor takes its arguments, so changing either side reorders fields. Each call returns
     * a new list; a cart with no rows gives an empty list, which the summing loops elsewhere turn
     * into 0.0.
     */
    private List<ProductItem> getCartItems(String cartId) {
        StencilContentUri content = new StencilContentUri(getActivity());
        List<ProductItem> list = new ArrayList<ProductItem>();

        String selection = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(
                content.getCartItemsUri(), CartItemsQuery.PROJECTION,
                selection, new String[] { cartId }, null
        );

        while (cursor.moveToNext()) {
            ProductItem item = new ProductItem(
                    cursor.getString(5),
                    cursor.getString(1),
                    cursor.getString(6),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(2),
                    cursor.getString(7)
            );
            list.add(item);
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Asks for confirmation, then removes the cart's item rows and the cart row itself, logs the
     * action, notifies listeners and leaves the screen. Choosing no does nothing.
     */
    private void deleteCart(final String cartId) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.stencil__catalog_delete_order)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String where = "cart_id=?";
                        ContentUriCarts content = new ContentUriCarts(getActivity());

                        // Item rows are removed first, by cart_id, then the cart row through
                        // ContentUriCarts.delete with the same selection.
                        getActivity().getContentResolver().delete(
                                content.getCartItemsUri(), where,
                                new String[] { cartId }
                        );

                        content.delete(where, new String[] { cartId });

                        String detailActionParams = ";action=delete;";

                        // Usage log entry for the delete; the parameter string marks the action.
                        ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");

                        notifyRefresh();
                        closeFragment();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
        dialog.show();
    }

    /**
     * Removes one product row, matched by cart id and sku, and rewrites the cart total. With an
     * item list, the total is the sum of price times quantity over every other sku in that list;
     * with null it is cartTotal minus qty times price, computed by rest and mult. The returned
     * string is always that second value.
     */
    public String deleteCartItem(String cartId, String sku, String price, String qty, String cartTotal, List<ProductItem> items) {
        // delete cart item
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String whereDelete = "cart_id=? AND sku=?";
        getActivity().getContentResolver().delete(
                content.getCartItemsUri(), whereDelete,
                new String[] { cartId, sku }
        );

        // update cart total
        String newTotal = rest(cartTotal, mult(qty, price));

        double totalProducts = 0.0;
        // Example: for items a at 2 × 10 and b at 1 × 5.5, deleting sku b stores 20.0.
        if (items != null) {
            for (ProductItem productItem : items) {
                if (!productItem.sku.equals(sku)) {
                    totalProducts += Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty);
                }
            }
        }

        String whereUpdate = "cart_id=?";
        ContentValues values = new ContentValues();
        // String.valueOf gives a plain double such as 20.0, while the fallback is formatted for
        // the locale with two decimals.
        values.put("total", items != null ? String.valueOf(totalProducts) : newTotal);
        content.update(values, whereUpdate, new String[]{cartId});

        return newTotal;
    }

    /**
     * Writes a row's quantity and unit price, matched by cart id and sku, then rewrites the cart
     * total: the sum of price times quantity over the given list, or cartTotal plus qty times
     * price when the list is null. The list is summed as passed, so the adapter handlers re-read
     * rows and call updateTotalCarts afterwards to store a total that reflects the new price.
     */
    public String updateCartItem(String cartId, String sku, String price, String qty, String cartTotal, List<ProductItem> items) {
        // update cart item
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String whereUpdateItem = "cart_id=? AND sku=?";
        ContentValues values = new ContentValues();
        // Minus signs are stripped from the stored quantity, so -3 is saved as 3.
        values.put("quantity", qty.replace("-", ""));
        values.put("unit_price", price);
        getActivity().getContentResolver().update(
                content.getCartItemsUri(), values, whereUpdateItem,
                new String[] { cartId, sku }
        );

        // update cart total
        String newTotal = sum(cartTotal, mult(qty, price));

        double totalProducts = 0.0;
        if (items != null) {
            for (ProductItem productItem : items) {
                totalProducts += Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty);
            }
        }

        String whereUpdate = "cart_id=?";
        ContentValues totalValues = new ContentValues();
        totalValues.put("total", items != null ? String.valueOf(totalProducts) : newTotal);
        content.update(totalValues, whereUpdate, new String[]{cartId});

        return newTotal;
    }

    /**
     * Overwrites the cart row's total with the given string as is; it is not checked against the
     * items.
     */
    public void updateTotalCarts(String cartId, String total) {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String whereUpdate = "cart_id=?";
        ContentValues values = new ContentValues();
        values.put("total", total);
        content.update(values, whereUpdate, new String[]{cartId});
    }

    /**
     * Sums price times quantity over the list and stores the result; a null list stores 0.0. For
     * rows 3 × 4.5 and 1 × 2 the stored text is 15.5.
     */
    public void updateTotalCarts(String cartId, List<ProductItem> items) {
        double totalProducts = 0.0;
        if (items != null) {
            for (ProductItem productItem : items) {
                totalProducts += Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty);
            }
        }

        updateTotalCarts(cartId, String.valueOf(totalProducts));
    }

    /**
     * Adds two decimal strings written with a dot separator and returns the result with two
     * decimals in the device locale, so 1.5 and 2.25 give 3.75, or 3,75 where the locale writes a
     * comma. If parsing fails the exception is printed and any value not yet parsed stays 0.
     */
    private String sum(String valueA, String valueB) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

        double valueAd = 0;
        double valueBd = 0;
        try {
            valueAd = df.parse(valueA).doubleValue();
            valueBd = df.parse(valueB).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return String.format(Locale.getDefault(), "%.2f", valueAd + valueBd);
    }

    /**
     * Shows the total stored in the cart row, not the row sum, in the total views and the edit
     * field, then refreshes the indicator. Row price handlers call it after updateTotalCarts so
     * the shown total matches what was just stored.
     */
    private void notifyChangeItemTotalGeneral() {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        double totalGerenal = content.getTotal(cartId);

        String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
        total.setText(numberParts[0]);
        cents.setText(numberParts[1]);

        editPriceTotal.setText(numberParts[0] + "." + numberParts[1]);

        setIndicator();
    }

    /**
     * Turns on exactly one of the three lights from the margin percentage. With acceptable 30 and
     * tolerance 5, a margin of 40 lights green, 20 lights red, and 25, 30 or 35 light yellow,
     * since both bounds use strict comparisons. A NaN margin fails both tests and lands on yellow.
     */
    private void setIndicator() {

        double specialMarginPercentage = getSpecialMarginPercentage();

        if (specialMarginPercentage > acceptableMarginPercentage + tolerancePercentage) {
            imageRed.setImageResource(R.drawable.ic_light_red_off);
            imageYellow.setImageResource(R.drawable.ic_light_yellow_off);
            imageGreen.setImageResource(R.drawable.ic_light_green_on);
        } else if (specialMarginPercentage < acceptableMarginPercentage - tolerancePercentage) {
            imageRed.setImageResource(R.drawable.ic_light_red_on);
            imageYellow.setImageResource(R.drawable.ic_light_yellow_off);
            imageGreen.setImageResource(R.drawable.ic_light_green_off);
        } else {
            imageRed.setImageResource(R.drawable.ic_light_red_off);
            imageYellow.setImageResource(R.drawable.ic_light_yellow_on);
            imageGreen.setImageResource(R.drawable.ic_light_green_off);
        }
    }

    /**
     * Expresses the realised margin as a percentage of the suggested margin. Per row, the
     * suggested margin is origin price minus member-list price, weighted by quantity. When the
     * shown total equals the stored total the realised margin uses the row prices; otherwise it
     * uses the shown total.
     */
    private double getSpecialMarginPercentage() {
        double suggestedMarginTotal = 0.0;
        double totalSecondaryPrice = 0.0;
        double totalModifiedPrice = 0.0;

        // Rows are re-read here so prices just written by a handler are included.
        List<ProductItem> items = getCartItems(cartId);

        for (ProductItem productItem : items) {
            double basePrice = Double.parseDouble(productItem.originPrice);
            double secondaryPrice = getAmountProduct(productItem.sku);
            double modifiedPrice = Double.parseDouble(productItem.price);

            // Example: one row with qty 2, origin 100, member price 60 and price 90 gives a
            // suggested total of 80, a secondary total of 120 and a modified total of 180, so the
            // result is (180 − 120) × 100 / 80 = 75.
            double suggestedMargin = (basePrice - secondaryPrice);
            suggestedMarginTotal += Integer.parseInt(productItem.qty) * suggestedMargin;
            totalSecondaryPrice += Integer.parseInt(productItem.qty) * secondaryPrice;
            totalModifiedPrice += Integer.parseInt(productItem.qty) * modifiedPrice;
        }

        ContentUriCarts content = new ContentUriCarts(getActivity());
        double totalCart = content.getTotal(cartId);

        // The shown total is rebuilt from the two TextViews, so they must hold digits only; 149
        // and 50 parse as 149.50.
        String totalNow = total.getText().toString();
        String centsNow = cents.getText().toString();
        double modifiedTotal = Double.parseDouble(totalNow + "." + centsNow);

        double specialMarginPercentage;
        // A suggested margin total of zero makes this double division give infinity or NaN instead
        // of throwing.
        if (modifiedTotal != totalCart) {
            specialMarginPercentage = ((modifiedTotal - totalSecondaryPrice) * 100) / suggestedMarginTotal;
        } else {
            specialMarginPercentage = ((totalModifiedPrice - totalSecondaryPrice) * 100) / suggestedMarginTotal;
        }

        return specialMarginPercentage;
    }

    /**
     * Looks up a product's amount in the member price list: the first matching row's second
     * projected column, parsed as a double. No row, or an empty value, gives 0.0, so the whole
     * origin price then counts as suggested margin.
     */
    private double getAmountProduct(String sku) {
        StencilContentUri content = new StencilContentUri(getActivity());

        String selection = "sku=? AND priceList=?";
        Cursor cursor = getActivity().getContentResolver().query(
                content.getPriceUri(), PriceQuery.PROJECTION,
                selection, new String[] { sku, memberPrice }, null
        );

        String amountProduct = "";
        if (cursor.moveToNext()) {
            amountProduct = cursor.getString(1);
        }

        cursor.close();

        return amountProduct.length() > 0 ? Double.parseDouble(amountProduct) : 0.0;
    }

    /**
     * Optional listener from the catalog screen; notifyRefresh calls it when set.
     */
    public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener refreshCartContentListener) {
        this.refreshContentListener = refreshCartContentListener;
    }

    /**
     * Optional listener from the catalog list screen; notifyRefresh calls it when set.
     */
    public void setRefreshCartListContentListener(DynamicCatalogListFragment.RefreshCartListContentListener refreshCartListContentListener) {
        this.refreshListContentListener = refreshCartListContentListener;
    }

    /**
     * Calls each listener that has been set; none is required.
     */
    private void notifyRefresh() {
        if (refreshContentListener != null) {
            refreshContentListener.refreshCartList();
        }
        if (refreshListContentListener != null) {
            refreshListContentListener.refreshCartList();
        }
        if (refreshCartsListener != null) {
            refreshCartsListener.refreshCartList();
        }
    }

    /**
     * Binds each ProductItem to a row with price, quantity, edit, reset, discount and delete
     * controls. Each handler writes to storage, re-reads the rows, updates the cart total and then
     * refreshes the screen.
     */
    private class CartItemsAdapter extends ArrayAdapter<ProductItem> {
        private final LayoutInflater inflater;

        public CartItemsAdapter(Context context, int textViewResourceId, List<ProductItem> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Child views are cached as tags on the row, keyed by their own ids, so recycled rows
            // skip findViewById; the casts below need the layout to keep these view types.
            if (view == null) {
                view = inflater.inflate(R.layout.stencil__view_cart_item, viewGroup, false);

                view.setTag(R.id.stencil__layout_parent, view.findViewById(R.id.stencil__layout_parent));
                view.setTag(R.id.layout_percentage, view.findViewById(R.id.layout_percentage));
                view.setTag(R.id.layout_percentage_1, view.findViewById(R.id.layout_percentage_1));
                view.setTag(R.id.layout_percentage_2, view.findViewById(R.id.layout_percentage_2));
                view.setTag(R.id.layout_percentage_3, view.findViewById(R.id.layout_percentage_3));
                view.setTag(R.id.layout_price, view.findViewById(R.id.layout_price));
                view.setTag(R.id.stencil__dynamic_catalog_detail_title, view.findViewById(R.id.stencil__dynamic_catalog_detail_title));
                view.setTag(R.id.stencil__dynamic_catalog_detail_image, view.findViewById(R.id.stencil__dynamic_catalog_detail_image));
                view.setTag(R.id.stencil__dynamic_catalog_detail_price_title, view.findViewById(R.id.stencil__dynamic_catalog_detail_price_title));
                view.setTag(R.id.textViewPriceViewPrice, view.findViewById(R.id.textViewPriceViewPrice));
                view.setTag(R.id.stencil__dynamic_catalog_cents, view.findViewById(R.id.stencil__dynamic_catalog_cents));
                view.setTag(R.id.stencil__dynamic_catalog_detail_sku, view.findViewById(R.id.stencil__dynamic_catalog_detail_sku));
                view.setTag(R.id.stencil__dynamic_catalog_quantity, view.findViewById(R.id.stencil__dynamic_catalog_quantity));
                view.setTag(R.id.stencil__dynamic_catalog_delete, view.findViewById(R.id.stencil__dynamic_catalog_delete));
                view.setTag(R.id.stencil__dynamic_catalog_buyer_type, view.findViewById(R.id.stencil__dynamic_catalog_buyer_type));
                view.setTag(R.id.percent_1, view.findViewById(R.id.percent_1));
                view.setTag(R.id.percent_2, view.findViewById(R.id.percent_2));
                view.setTag(R.id.percent_3, view.findViewById(R.id.percent_3));
                view.setTag(R.id.stencil__dynamic_edit_price, view.findViewById(R.id.stencil__dynamic_edit_price));
                view.setTag(R.id.stencil__dynamic_reset_price, view.findViewById(R.id.stencil__dynamic_reset_price));
                view.setTag(R.id.stencil__edit_price, view.findViewById(R.id.stencil__edit_price));
            }

            LinearLayout layoutParent = (LinearLayout) view.getTag(R.id.stencil__layout_parent);
            final LinearLayout layoutPercentages = (LinearLayout) view.getTag(R.id.layout_percentage);
            RelativeLayout layoutPercentage1 = (RelativeLayout) view.getTag(R.id.layout_percentage_1);
            RelativeLayout layoutPercentage2 = (RelativeLayout) view.getTag(R.id.layout_percentage_2);
            RelativeLayout layoutPercentage3 = (RelativeLayout) view.getTag(R.id.layout_percentage_3);
            LinearLayout layoutPrice = (LinearLayout) view.getTag(R.id.layout_price);
            final ImageView picture = (ImageView) view.getTag(R.id.stencil__dynamic_catalog_detail_image);
            final TextView title = (TextView) view.getTag(R.id.stencil__dynamic_catalog_detail_title);
            final TextView priceTitle = (TextView) view.getTag(R.id.stencil__dynamic_catalog_detail_price_title);
            final TextView priceRow = (TextView) view.getTag(R.id.textViewPriceViewPrice);
            final TextView centsRow = (TextView) view.getTag(R.id.stencil__dynamic_catalog_cents);
            final TextView sku = (TextView) view.getTag(R.id.stencil__dynamic_catalog_detail_sku);
            final TextView qty = (TextView) view.getTag(R.id.stencil__dynamic_catalog_quantity);
            ImageView deletePic = (ImageView) view.getTag(R.id.stencil__dynamic_catalog_delete);
            LinearLayout buyerTypeLinearlayout = (LinearLayout) view.getTag(R.id.stencil__dynamic_catalog_buyer_type);
            final PopupEditText editPriceText = (PopupEditText) view.getTag(R.id.stencil__edit_price);
            TextView percentage1 = (TextView) view.getTag(R.id.percent_1);
            TextView percentage2 = (TextView) view.getTag(R.id.percent_2);
            TextView percentage3 = (TextView) view.getTag(R.id.percent_3);

            // Labels come from the percentage resource with a leading percent sign, for example
            // %10 for an entry of 10.
            percentage1.setText("%" + percentages[0]);
            percentage2.setText("%" + percentages[1]);
            percentage3.setText("%" + percentages[2]);

            final ProductItem item = getItem(i);
            final ImageView editPriceImage = (ImageView) view.getTag(R.id.stencil__dynamic_edit_price);
            final ImageView resetPriceImage = (ImageView) view.getTag(R.id.stencil__dynamic_reset_price);

            // Icon state reflects whether the row price differs from its origin price: tablets
            // always show the reset icon and switch the edit icon, while phones show either the
            // edit icon or the undo icon.
            if (!hideEditPrice) {
                if (isTablet()) {
                    if (item.price.equals(item.originPrice)) {
                        editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                    } else {
                        editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
                    }
                    resetPriceImage.setVisibility(View.VISIBLE);
                } else {
                    if (item.price.equals(item.originPrice)) {
                        editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                        editPriceImage.setVisibility(View.VISIBLE);
                        resetPriceImage.setVisibility(View.GONE);
                    } else {
                        editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
                        editPriceImage.setVisibility(View.GONE);
                        resetPriceImage.setVisibility(View.VISIBLE);
                        resetPriceImage.setImageResource(R.drawable.ic_undo_price_on);
                    }
                }
            }

            String[] numberParts = NumberUtils.getDecimalNumberParts(item.price);
            CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout,item.discriminator);

            String priceValue = numberParts[0];
            String centsValue  = numberParts[1];

            // Clearing the image when there is no path keeps a recycled row from showing the
            // previous product's picture. decodeFile runs on every bind.
            if (item.drawablePath != null && !item.drawablePath.isEmpty()) {
                picture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
            } else {
                picture.setImageDrawable(null);
            }

            title.setText(item.title);

            if (hidePriceCatalog) {
                priceTitle.setVisibility(View.GONE);
                priceRow.setVisibility(View.GONE);
                centsRow.setVisibility(View.GONE);
            } else {
                priceTitle.setVisibility(View.VISIBLE);
                priceRow.setVisibility(View.VISIBLE);
                centsRow.setVisibility(View.VISIBLE);

                priceRow.setText(priceValue);
                centsRow.setText(centsValue);

                editPriceText.setText(priceValue + "." + centsValue);
            }

            sku.setText(item.sku);
            // Quantities are zero-padded to two digits, so 3 shows as 03 and 12 as 12.
            qty.setText(String.format("%02d", Integer.parseInt(item.qty)));

            // Tapping a row adds one to its quantity. The ProductItem is changed in place, the row
            // is written back, the total is recomputed from storage, and notifyChange rebuilds the
            // list.
            layoutParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);

                    item.qty = String.valueOf(Integer.parseInt(item.qty) + 1);

                    qty.setText(String.format("%02d", Integer.parseInt(item.qty)));

                    // The running total of 0 affects only updateCartItem's returned string; the
                    // stored total comes from the list and then from updateTotalCarts.
                    updateCartItem(cartId, item.sku, item.price, item.qty, "0", items);
                    updateTotalCarts(cartId, getCartItems(cartId));
                    notifyChange();
                    notifyRefresh();
                    setIndicator();
                }
            });

            if (!hideEditPrice) {
                // Long press reveals the three discount buttons; on phones the picture is hidden
                // to make room for them.
                layoutParent.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        layoutPercentages.setVisibility(View.VISIBLE);
                        if (!isTablet()) {
                            picture.setVisibility(View.GONE);
                        }
                        return false;
                    }
                });
            }

            // The delete icon removes one unit; at zero the row is deleted instead of being stored
            // with quantity 0. refreshViews then disables checkout if no rows remain.
            deletePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);

                    item.qty = String.valueOf(Integer.parseInt(item.qty) - 1);
                    qty.setText(String.format("%02d", Integer.parseInt(item.qty)));

                    if (Integer.parseInt(item.qty) == 0) {
                        // Quantity 1 and total 0 affect only the returned string; the stored total
                        // is recomputed from the list.
                        deleteCartItem(cartId, item.sku, item.price, "1", "0", items);
                    } else {
                        updateCartItem(cartId, item.sku, item.price, item.qty, "0", items);
                    }
                    updateTotalCarts(cartId, getCartItems(cartId));

                    notifyChange();
                    notifyRefresh();
                    refreshViews();
                }
            });

            // Opens this row's price editor, closing any other open editor first, and hides the
            // discount buttons if they are showing.
            editPriceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (editTextSelected != null) {
                        editTextSelected.setVisibility(View.GONE);
                        priceLayoutSelected.setVisibility(View.VISIBLE);
                        priceViewSelected.setVisibility(View.VISIBLE);
                    }

                    // Recorded so the next editor opened can restore this row's price views.
                    editTextSelected = editPriceText;
                    priceLayoutSelected = layoutPrice;
                    priceViewSelected = priceTitle;

                    layoutPrice.setVisibility(View.GONE);
                    priceTitle.setVisibility(View.INVISIBLE);

                    editPriceText.setVisibility(View.VISIBLE);
                    editPriceText.requestFocus();

                    showKeyboard();

                    if (layoutPercentages.isShown()) {
                        layoutPercentages.setVisibility(View.GONE);
                        picture.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Restores the origin price for this row, stores it, recomputes and stores the cart
            // total from fresh rows, and shows the stored total.
            resetPriceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                    if (!isTablet()) {
                        editPriceImage.setVisibility(View.VISIBLE);
                        resetPriceImage.setVisibility(View.GONE);
                    }

                    // The in-memory item is updated too, so a later bind or quantity tap uses the
                    // restored price.
                    item.price = item.originPrice;

                    String[] numberParts = NumberUtils.getDecimalNumberParts(item.originPrice);

                    updateCartItem(cartId, item.sku, item.originPrice, item.qty, "0", items);

                    String priceValue = numberParts[0];
                    String centsValue  = numberParts[1];
                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);

                    editPriceText.setText(priceValue + "." + centsValue);

                    items = getCartItems(cartId);
                    updateTotalCarts(cartId, items);

                    notifyChangeItemTotalGeneral();
                    notifyRefresh();
                    setIndicator();
                }
            });

            // Sets the price to the origin price less the first percentage; an origin of 20 and a
            // percentage of 10 store 18.0. The discount is taken from the origin price, so
            // choosing it again does not compound.
            layoutPercentage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // item.price is not changed here; notifyChange below re-reads the rows and
                    // rebinds, which picks up the stored price.
                    double priceCalculate = Double.parseDouble(item.originPrice);
                    priceCalculate = priceCalculate - ((Double.parseDouble(percentages[0]) / 100) * priceCalculate);

                    updateCartItem(cartId, item.sku, String.valueOf(priceCalculate), item.qty, "0", items);

                    String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
                    String priceValue = numberParts[0];
                    String centsValue = numberParts[1];

                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);

                    editPriceText.setText(priceValue + "." + centsValue);

                    layoutPercentages.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);

                    items = getCartItems(cartId);
                    updateTotalCarts(cartId, items);

                    notifyChange();
                    setIndicator();
                }
            });

            // Same as the first button, using the second percentage.
            layoutPercentage2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    double priceCalculate = Double.parseDouble(item.originPrice);
                    priceCalculate = priceCalculate - ((Double.parseDouble(percentages[1]) / 100) * priceCalculate);

                    updateCartItem(cartId, item.sku, String.valueOf(priceCalculate), item.qty, "0", items);

                    String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
                    String priceValue = numberParts[0];
                    String centsValue = numberParts[1];

                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);

                    editPriceText.setText(priceValue + "." + centsValue);

                    layoutPercentages.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);

                    items = getCartItems(cartId);
                    updateTotalCarts(cartId, items);

                    notifyChange();
                    setIndicator();
                }
            });

            // Same as the first button, using the third percentage.
            layoutPercentage3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    double priceCalculate = Double.parseDouble(item.originPrice);
                    priceCalculate = priceCalculate - ((Double.parseDouble(percentages[2]) / 100) * priceCalculate);

                    updateCartItem(cartId, item.sku, String.valueOf(priceCalculate), item.qty, "0", items);

                    String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));

                    String priceValue = numberParts[0];
                    String centsValue = numberParts[1];

                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);

                    editPriceText.setText(priceValue + "." + centsValue);

                    layoutPercentages.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);

                    items = getCartItems(cartId);
                    updateTotalCarts(cartId, items);

                    notifyChange();
                    setIndicator();
                }
            });

            // Handles done on a row's price editor: a positive entry that differs from the origin
            // becomes the new price, while an entry equal to the origin, a non-positive entry or
            // an empty field restores the origin price. The chosen price is stored, then the cart
            // total is recomputed from storage and shown.
            editPriceText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Utils.hideKeyboard(editPriceText);
                        hideKeyboard(editPriceText);
                        layoutPrice.setVisibility(View.VISIBLE);
                        priceTitle.setVisibility(View.VISIBLE);
                        editPriceText.setVisibility(View.GONE);

                        if(!picture.isShown()) {
                            picture.setVisibility(View.VISIBLE);
                        }

                        String newPrice = editPriceText.getText().toString();

                        String[] numberParts;
                        if (newPrice.length() > 0) {
                            numberParts = NumberUtils.getDecimalNumberParts(newPrice);
                            if (NumberUtils.isPositive(numberParts)) {
                                // The comparison uses the parts split by NumberUtils rather than
                                // doubles.
                                if (NumberUtils.equals(numberParts, NumberUtils.getDecimalNumberParts(item.originPrice))) {
                                    editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                                    if (!isTablet()) {
                                        editPriceImage.setVisibility(View.VISIBLE);
                                    }

                                    item.price = item.originPrice;
                                } else {
                                    editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
                                    if (!isTablet()) {
                                        editPriceImage.setVisibility(View.GONE);
                                        resetPriceImage.setVisibility(View.VISIBLE);
                                        resetPriceImage.setImageResource(R.drawable.ic_undo_price_on);
                                    }

                                    // The raw text is stored as the price, for example 18.5.
                                    item.price = newPrice;
                                }
                            } else {
                                numberParts = NumberUtils.getDecimalNumberParts(item.originPrice);

                                editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                                if (!isTablet()) {
                                    editPriceImage.setVisibility(View.VISIBLE);
                                }

                                item.price = item.originPrice;
                            }

                            updateCartItem(cartId, item.sku, item.price, item.qty, "0", items);
                        } else {
                            editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                            if (!isTablet()) {
                                editPriceImage.setVisibility(View.VISIBLE);
                            }

                            item.price = item.originPrice;

                            numberParts = NumberUtils.getDecimalNumberParts(item.originPrice);

                            updateCartItem(cartId, item.sku, item.originPrice, item.qty, "0", items);
                        }

                        String priceValue = numberParts[0];
                        String centsValue  = numberParts[1];

                        priceRow.setText(priceValue);
                        centsRow.setText(centsValue);

                        editPriceText.setText(priceValue + "." + centsValue);

                        // The total is recomputed from re-read rows, so the stored total drops any
                        // earlier hand edit of the cart total.
                        items = getCartItems(cartId);
                        updateTotalCarts(cartId, items);
                        notifyChangeItemTotalGeneral();
                        notifyRefresh();
                        setIndicator();
                    }

                    // Returning false leaves the editor action to default handling as well.
                    return false;
                }
            });

            return view;
        }
    }

    /**
     * Re-reads the rows, refills the adapter, and updates the title, the total views and the
     * total's edit and reset icons. A stored total that is positive and differs from the row sum
     * is shown as a hand-edited total; otherwise the row sum is shown.
     */
    private void notifyChange() {
        items = getCartItems(cartId);

        // The adapter's own list is cleared and refilled. The ProductItem objects added are the
        // same ones held in items, so in-place changes made by row handlers reach both.
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();

        double totalProducts = 0.0;
        int totalItems = 0;
        for (ProductItem productItem : items) {
            totalItems += Integer.parseInt(productItem.qty);
            totalProducts += Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty);
        }

        if (isTablet()) {
            // Tablets add the unit count to the title; rows with 2 and 3 units give 5.
            titleTv.setText(getResources().getString(R.string.stencil__catalog_dimamic_title, cartName, totalItems));
        } else {
            titleTv.setText(cartName);
        }

        ContentUriCarts content = new ContentUriCarts(getActivity());
        double totalGerenal = content.getTotal(cartId);

        String[] numberParts;
        // Example: rows summing to 150 with a stored total of 140 display 140, and a stored total
        // of 0 displays 150.
        if (totalGerenal > 0 && totalGerenal != totalProducts) {
            numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
        } else {
            numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalProducts));
        }

        // Exact double comparison between the stored total and the row sum decides whether the
        // reset icon is offered.
        if (totalGerenal == totalProducts) {
            imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
            imageEditPriceTotal.setVisibility(hideEditPrice ? View.GONE : View.VISIBLE);
            imageResetPriceTotal.setVisibility(View.GONE);
        } else {
            imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
            imageEditPriceTotal.setVisibility(View.GONE);
            imageResetPriceTotal.setVisibility(View.VISIBLE);
        }

        total.setText(numberParts[0]);
        cents.setText(numberParts[1]);

        editPriceTotal.setText(numberParts[0] + "." + numberParts[1]);
    }

    /**
     * Enables checkout and the send icon only when the list has rows.
     */
    private void refreshViews() {
        if (adapter.getCount() > 0) {
            mBtnCheckout.setEnabled(true);
            mImgSend.setEnabled(true);
            // Because this runs after the cash-carry check in onViewCreated, a non-empty cart
            // shows the send icon.
            mImgSend.setVisibility(View.VISIBLE);
        } else {
            mBtnCheckout.setEnabled(false);
            mImgSend.setEnabled(false);
            mImgSend.setVisibility(View.GONE);
        }
    }

    /**
     * Pops the back stack entry added when the cart was opened.
     */
    private void closeFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
    }

    /**
     * Hides the action bar while a cart opened from the catalog is showing; onStop restores it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (typeDynamicCatalog == DYNAMIC_CATALOG) {
            showActionBar(false);
        }
    }

    @Override
    public void onStop() {
        if (typeDynamicCatalog == DYNAMIC_CATALOG) {
            showActionBar(true);
        }
        super.onStop();
    }

    /**
     * Subtracts the second dot-separated decimal string from the first and formats the result with
     * two decimals in the device locale, so 10.5 and 2.25 give 8.25. A parse failure is printed
     * and leaves unparsed values at 0.
     */
    private String rest(String valueA, String valueB) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

        double valueAd = 0;
        double valueBd = 0;
        try {
            valueAd = df.parse(valueA).doubleValue();
            valueBd = df.parse(valueB).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return String.format(Locale.getDefault(), "%.2f", valueAd - valueBd);
    }

    /**
     * Multiplies two dot-separated decimal strings and formats the product with two decimals in
     * the device locale, so 3 and 2.5 give 7.50. If the formatted text has more than one comma, it
     * is cut to one digit after the first comma.
     */
    private String mult(String valueA, String valueB) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

        double valueAd = 0;
        double valueBd = 0;
        try {
            valueAd = df.parse(valueA).doubleValue();
            valueBd = df.parse(valueB).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String mult =  String.format(Locale.getDefault(), "%.2f", valueAd * valueBd);

        if (countDecimal(mult) > 1) {
            int index = mult.indexOf(",");
            if (index > 0) {
                mult = mult.substring(0, index + 2);
            }
        }

        return mult;
    }

    /**
     * Counts the commas in the string; mult uses the count.
     */
    private int countDecimal(String mult) {
        int counter = 0;
        for(int i = 0;i < mult.length();i++) {
            if(mult.charAt(i) == ',') {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Builds the checkout JSON: the cart id, an Order object with one entry per row, and a TOTALS
     * object in which only subtotal is filled. Rows are read fresh from storage, and the stored
     * cart total is not consulted.
     */
    private String getJsonItems() {
        new ContentUriCarts(getActivity());
        JsonObject json = new JsonObject();
        json.addProperty("CartId", cartId);

        JsonObject orderJson = new JsonObject();
        double subTotal = 0;

        JsonArray orderItemsJsonArray = new JsonArray();
        final List<ProductItem> itemsUpdating = getCartItems(cartId);
        for ( ProductItem productItem : itemsUpdating) {
            JsonObject orderItemJson = new JsonObject();
            orderItemJson.addProperty("Sku", productItem.sku);
            // Qty and Price are written as JSON numbers, not strings; the other per-item amount
            // fields are sent as 0.
            orderItemJson.addProperty("Qty",Integer.parseInt(productItem.qty));
            orderItemJson.addProperty("PV",0);
            orderItemJson.addProperty("AvailQty", 0);
            orderItemJson.addProperty("UV", 0);
            orderItemJson.addProperty("BkOdrQty", 0);
            orderItemJson.addProperty("Price", Double.parseDouble(productItem.price));
            orderItemJson.addProperty("Description", productItem.title);
            orderItemJson.addProperty("Path",productItem.drawablePath);
            orderItemsJsonArray.add(orderItemJson);
            // Example: rows 2 × 10 and 1 × 5.5 give a subtotal of 25.5.
            subTotal += Integer.parseInt(productItem.qty) * Double.parseDouble(productItem.price);
        }
        orderJson.add("OrderItems",orderItemsJsonArray);
        json.add("Order",orderJson);

        JsonObject totalsJson = new JsonObject();
        // Every total except subtotal is sent as 0.0.
        totalsJson.addProperty("initialOrderTaxesAmount",0.0);
        totalsJson.addProperty("total",0.0);
        totalsJson.addProperty("totalUv",0.0);
        totalsJson.addProperty("initialOrderTaxesPercent",0.0);
        totalsJson.addProperty("initialOrderPv",0.0);
        totalsJson.addProperty("subtotal",subTotal);
        totalsJson.addProperty("initialOrderShippingCost",0.0);
        totalsJson.addProperty("autoshipOrderTaxesPercent",0.0);
        totalsJson.addProperty("autoshipOrderPv",0.0);
        totalsJson.addProperty("initialOrderShipTaxPercent",0.0);
        totalsJson.addProperty("initialOrderShippingTax",0.0);
        totalsJson.addProperty("autoshipOrderShipTaxPercent",0.0);
        totalsJson.addProperty("autoshipOrderShippingCost",0.0);
        totalsJson.addProperty("initialOrderSubtotal",0.0);
        totalsJson.addProperty("initialOrderTotal",0.0);
        totalsJson.addProperty("autoshipOrderShippingTax",0.0);
        totalsJson.addProperty("autoshipOrderUv",0.0);
        totalsJson.addProperty("autoshipOrderSubtotal",0.0);
        totalsJson.addProperty("initialOrderUv",0.0);
        totalsJson.addProperty("autoshipOrderTotal",0.0);
        totalsJson.addProperty("totalPv",0.0);
        totalsJson.addProperty("autoshipOrderTaxesAmount",0.0);
        json.add("TOTALS",totalsJson);

        return json.toString();
    }

    /**
     * Hides the soft keyboard for the window that the given field belongs to.
     */
    private void hideKeyboard(PopupEditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Toggles the soft keyboard with SHOW_FORCED after an editor field has requested focus.
     */
    private void showKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
