/*
 * A screen in the party-closing flow that lists promotional specials (each promotion's description
 * followed by its products) and lets the host pick quantities while the order totals on screen
 * follow along. On view creation it reads the order JSON held by the navigation manager. For an
 * editable order it sends a "PPGetSpecials" request built from the host order, and the response
 * rebuilds the promotions, refreshes item prices in the local cart provider and writes the order
 * back. For a non-editable order it just lists the promotions already stored. Selection handlers
 * change the subtotal in both data and mTotalsHelper; onPause serializes data back, and Next
 * copies the chosen specials into the host order before advancing.
 */
package com.nordenia.partyplanning.ui;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.partyplanning.core.entity.PartyOrderPojo;
import com.nordenia.partyplanning.core.entity.PartyTotals;
import com.nordenia.partyplanning.core.entity.Promotion;
import com.nordenia.partyplanning.core.entity.Special;
import com.nordenia.partyplanning.core.entity.responses.SpecialsResponse;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.adapter.SpecialItemsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PartyClosingSpecialsFragment extends BaseFragment implements TaskListener,
        SpecialItemsAdapter.OnSpecialSelectedListener, TotalsView.OnDonationsClickListener {
  /**
   * One worker thread, so the specials request runs off the UI thread and any later requests run
   * one at a time in submit order.
   */
  final Executor executor = Executors.newSingleThreadExecutor();
  private PartyClosingNavigationManager partyClosingNavManager;
  /**
   * The order being closed, parsed from the navigation manager's JSON; every handler mutates it,
   * and it is serialized back in onPause and after updateProducts.
   */
  private PartyOrderPojo data;
  private SpecialItemsAdapter mSpecialItemsAdapter;
  private ListView mSpecialsListview;
  private boolean editableOrder;
  /**
   * Flat rows for the adapter that mix promotion description strings (headers) with the Special
   * objects listed under each.
   */
  private List<Object> specialItems;
  private TotalsHelper mTotalsHelper = new TotalsHelper();

  /**
   * Cleared on a null response, a server error or a transport error, and never set back to true
   * here; while false, nextFragment does nothing.
   */
  private boolean isValidData = true;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.partyplanning__fragment_party_closing_specials,
            container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mTotalsHelper.onViewCreated(view, this);
    mSpecialsListview = (ListView) view
            .findViewById(R.id.partyplanning_hostcart_list_items);

    partyClosingNavManager = new PartyClosingNavigationManager(getActivity());

    String title = partyClosingNavManager.getFragmentTitle(this);
    getActivity().setTitle(title);

    View.OnClickListener btnLeftListener = new View.OnClickListener() {
      public void onClick(View v) {
        nextFragment();
      }
    };
    View.OnClickListener btnCenterListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getFragmentManager().popBackStack();
      }
    };
    ActionBarCustomizationUtil.makeActionBar(title,
            getString(R.string.stencil__next), 0, btnLeftListener,
            getString(R.string.stencil__cancel), 0, btnCenterListener, getActivity());
    // The same JSON is shared by the closing steps, so changes made here reach later screens only
    // through setJsonData.
    String jsonData = partyClosingNavManager.getJsonData();
    data = gson.fromJson(jsonData, PartyOrderPojo.class);

    editableOrder = data.editableOrder;
    // Editable orders fetch specials from the server and keep the donations button disabled
    // meanwhile; the result arrives in onResponse or onError. Other orders reuse the promotions
    // already in data.
    if (editableOrder) {
      mTotalsHelper.disableDonationsButton();
      String json = prepareJsons();
      executor.execute(new MessengerTask(getActivity(), this,
              json, "PPGetSpecials").future());
    } else {
      proccessJSON();
    }

  }

  /**
   * Creates the empty list and adapter first, so updateProducts can later append rows to
   * specialItems and reload them. The rest copies host-order fields into a PartyTotals request;
   * Items is left unset when the order has no items object.
   */
  private String prepareJsons() {
    specialItems = new ArrayList<Object>();
    mSpecialItemsAdapter = new SpecialItemsAdapter(getActivity(), specialItems, editableOrder);
    mSpecialItemsAdapter.setOnSpecialSelectedListener(this);
    mSpecialsListview.setAdapter(mSpecialItemsAdapter);

    PartyTotals party = new PartyTotals();
    party.CorporateId = data.party.CorporateId;
    party.OrderType = data.party.HostOrder.OrderType;
    party.PartyId = data.PartyId;
    party.HostId = data.party.HostOrder.Customer.MemberId;
    party.ShipMethod = data.party.HostOrder.ShipMethod;
    party.PriceType = data.party.HostOrder.PriceType;
    party.Customer = data.party.HostOrder.Customer;
    party.BillAddress = data.party.HostOrder.BillAddress;
    party.ShipAddress = data.party.HostOrder.ShipAddress;
    if (data.order != null) {
      party.Items = data.order.Items;
    }
    return gson.toJson(party);
  }

  /**
   * Builds rows from stored promotions: promotions A (products p1, p2) and B (p3) give [descA, p1,
   * p2, descB, p3]. Unlike prepareJsons, no selection listener is attached to this adapter.
   */
  private void proccessJSON() {
    specialItems = new ArrayList<Object>();
    for (Promotion promotion : data.Promotions) {
      try {
        specialItems.add(promotion.Description);
        for (Special product : promotion.Products) {
          specialItems.add(product);
        }
      } catch (ClassCastException e) {
      }
    }
    mSpecialItemsAdapter = new SpecialItemsAdapter(getActivity(), specialItems, editableOrder);
    mSpecialsListview.setAdapter(mSpecialItemsAdapter);
  }

  /**
   * Clearing rewards, promotions and host specials and resetting the totals to the bare subtotal
   * (zero tax and shipping) happens before the response is checked, so it applies even on null or
   * error.
   */
  private void proccessResponse(SpecialsResponse response) {
    if (data.order != null) {
      data.order.Rewards.clear();
    }
    data.Promotions.clear();
    data.party.HostOrder.Specials.clear();

    data.totals.partyOrderTotals.SubtotalAmount = data.totals.subtotal;
    data.totals.partyOrderTotals.TaxAmount = 0;
    data.totals.partyOrderTotals.ShippingCost = 0;
    data.totals.partyOrderTotals.TotalAmount = data.totals.subtotal;

    mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = data.totals.subtotal;
    mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = data.totals.subtotal;

    // A null response blocks Next without showing any dialog.
    if (response == null) {
      isValidData = false;
      return;
    } else if (response.Error == null) {

      data.party.HostOrder.OrderId = response.OrderId;

      mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);

      updateProducts(response.Items, response.Promotions);

    } else {
      isValidData = false;
      String totalOrderRes = response.Error.Message;
      DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1,
              "Error", totalOrderRes, getString(android.R.string.ok), null);
      showDialogOnTop(dialog);
    }

  }

  /**
   * Each promotion's Products list is emptied after its rows are added, so data.Promotions keeps
   * promotions whose product lists hold only what OnSpecialAdded puts there. Local items are then
   * matched to response items by SKU, take the server's price, quantity and stock fields, and have
   * their cart rows updated. Only matched items count toward the cart total: price 5.0 × qty 2
   * plus 3.5 × 1 stores 13.5.
   */
  public void updateProducts(List<OrderItem> items, List<Promotion> promotions) {

    for (Promotion promotion : promotions) {
      try {
        specialItems.add(promotion.Description);
        for (Special product : promotion.Products) {
          specialItems.add(product);
        }
        promotion.Products.clear();
        data.Promotions.add(promotion);
      } catch (ClassCastException e) {
      }
    }

    mSpecialItemsAdapter.reloadItems(specialItems);

    if (data.order != null) {
      double total = 0d;
      for (OrderItem localProduct : data.order.Items) {
        for (OrderItem remoteProduct : items) {
          if (localProduct.Sku.equals(remoteProduct.Sku)) {

            localProduct.Price = remoteProduct.Price;
            localProduct.Qty = remoteProduct.Qty;
            localProduct.PV = remoteProduct.PV;
            localProduct.QV = remoteProduct.QV;
            localProduct.AvailQty = remoteProduct.AvailQty;
            localProduct.BkOdrQty = remoteProduct.BkOdrQty;

            updateCartItem(data.CartId, remoteProduct);
            total += (remoteProduct.Price * remoteProduct.Qty);
          }
        }
      }
      updateCartTotal(data.CartId, total);
      partyClosingNavManager.setJsonData(gson.toJson(data));
    }
  }

  /**
   * Writes the back-order quantity and unit price into the cart-items row with this cart id and
   * SKU.
   */
  private void updateCartItem(String cartId, OrderItem remoteProduct) {
    ContentUriCarts content = new ContentUriCarts(getActivity());
    ContentValues valuesItems = new ContentValues();
    valuesItems.put("backOrder", Integer.valueOf(remoteProduct.BkOdrQty));
    valuesItems.put("unit_price", Double.valueOf(remoteProduct.Price));
    getActivity().getContentResolver().update(content.getCartItemsUri(), valuesItems,
            "cart_id=? AND sku =?",
            new String[]{cartId, remoteProduct.Sku});
  }

  /**
   * The total is stored as a string, e.g. 13.5 becomes "13.5".
   */
  private void updateCartTotal(String cartId, double cartTotal) {
    //update total carts
    StencilContentUri content = new StencilContentUri(getActivity());
    ContentValues valuesTotal = new ContentValues();
    valuesTotal.put("total", String.valueOf(cartTotal));
    getActivity().getContentResolver().update(content.getCartsUri(), valuesTotal,
            "cart_id=?", new String[]{cartId});
  }

  /**
   * Persists every change made on this screen so the navigation manager holds the latest order
   * when the user leaves.
   */
  @Override
  public void onPause() {
    super.onPause();
    String jsonData = gson.toJson(data);
    partyClosingNavManager.setJsonData(jsonData);
  }

  /**
   * Editable orders show only subtotal and total, since tax and shipping were zeroed in
   * proccessResponse. Read-only orders copy all stored totals and add donations to the total.
   */
  @Override
  public void onResume() {
    super.onResume();

    if (editableOrder) {
      mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = 
              data.totals.partyOrderTotals.SubtotalAmount;
      mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = 
              data.totals.partyOrderTotals.TotalAmount;
    } else {
      mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = 
              data.totals.partyOrderTotals.TaxAmount;
      mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = 
              data.totals.partyOrderTotals.SubtotalAmount;
      mTotalsHelper.mTotals.partyOrderTotals.Discount = 
              data.totals.partyOrderTotals.Discount;
      mTotalsHelper.mTotals.partyOrderTotals.Donations = 
              data.totals.partyOrderTotals.Donations;
      mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = 
              data.totals.partyOrderTotals.ShippingCost;

      // Round-up takes the next whole amount before adding donations: total 47.20 with donations
      // 3.00 gives ceil 48 + 3 = 51.00.
      if (data.submitOrder.RoundUp) {
        mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = NumberUtils
                .round(
                        Math.ceil(data.totals.partyOrderTotals.TotalAmount)
                                + data.totals.partyOrderTotals.Donations, 2);
      } else {
        mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = 
                data.totals.partyOrderTotals.TotalAmount
                        + data.totals.partyOrderTotals.Donations;
      }
    }

    mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
  }

  /**
   * For editable orders, reviewSpecials first moves the selections into the host order so the next
   * step sees them. This fragment's arguments are forwarded to the next one.
   */
  private void nextFragment() {
    if (isValidData) {
      if (editableOrder) {
        reviewSpecials();
      }

      Fragment fragment = partyClosingNavManager.next(this);

      fragment.setArguments(getArguments());

      if (getActivity() instanceof PartyClosingActivity) {
        ((PartyClosingActivity) getActivity())
                .addFragment(fragment);
      }
    }
  }

  /**
   * Each special with a positive QtySelected has Qty overwritten with that selection and is
   * appended to the host order's specials; zero selections are skipped.
   */
  private void reviewSpecials() {
    for (Promotion promotion : data.Promotions) {
      for (Special special : promotion.Products) {
        if (special.QtySelected > 0) {
          special.Qty = special.QtySelected;
          data.party.HostOrder.Specials.add(special);
        }
      }
    }

  }

  @Override
  public void onDialogShow(DialogFragment fragment) {
    showDialogOnTop(fragment);
  }

  @Override
  public void onDialogDismis(DialogFragment fragment) {
    dismissDialogOnTop(fragment);

  }

  /**
   * The message type is ignored, so any response is parsed as a SpecialsResponse.
   */
  @Override
  public void onResponse(String messageType, String msg) {
    proccessResponse(gson.fromJson(msg, SpecialsResponse.class));
  }

  /**
   * A failed request shows its exception message and blocks Next.
   */
  @Override
  public void onError(String messageType, Exception e) {
    isValidData = false;
    DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1,
            getString(R.string.stencil__dialog_Error), e.getMessage(),
            getString(android.R.string.ok), null);
    showDialogOnTop(dialog);
  }

  /**
   * Limits apply at two levels: the promotion's MaxItems caps the sum of QtySelected across its
   * recorded products, and each product's Qty caps its own count. With MaxItems 3 and recorded
   * selections 2 + 1, the max-items dialog shows; with 2 recorded, a product at 1 of Qty 2 rises
   * to 2. Because updateProducts emptied the promotion's list, the first pick of a SKU adds the
   * product and later picks update that entry. Each pick adds PromoPrice to the subtotal, and the
   * total is set equal to it.
   */
  @Override
  public void OnSpecialAdded(Special product, int position) {

    Promotion productPromotion = null;
    for (Promotion promotion : data.Promotions) {
      if (product.PromotionId.equals(promotion.PromotionId)) {
        productPromotion = promotion;
        break;
      }
    }

    int productsSelectedPerPromotion = 0;
    for (Special productSelected : productPromotion.Products) {
      productsSelectedPerPromotion += productSelected.QtySelected;
    }

    if (productsSelectedPerPromotion < productPromotion.MaxItems) {
      if (product.QtySelected < product.Qty) {
        product.QtySelected++;

        Special productSelectedInList = null;
        for (Special productSelected : productPromotion.Products) {
          if (productSelected.Sku.equals(product.Sku)) {
            productSelectedInList = productSelected;
          }
        }

        if (productSelectedInList != null) {
          productSelectedInList.QtySelected = product.QtySelected;
        } else {
          productPromotion.Products.add(product);
        }

        data.totals.partyOrderTotals.SubtotalAmount += product.PromoPrice;
        data.totals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.SubtotalAmount;

        mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = 
                data.totals.partyOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = 
                data.totals.partyOrderTotals.TotalAmount;
        mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
      } else {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0,
                getString(R.string.stencil__dialog_Error),
                getString(R.string.party_planning__closing_specials_out_of_limit_message),
                getString(android.R.string.ok), null);
        showDialogOnTop(dialog);
      }
    } else {
      DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0,
              getString(R.string.stencil__dialog_Error),
              getString(R.string.party_planning__closing_specials_max_items_message),
              getString(android.R.string.ok), null);
      showDialogOnTop(dialog);
    }
  }

  /**
   * A product already at zero is ignored. Otherwise the recorded entry keeps the lowered count,
   * even at zero (reviewSpecials skips it), and PromoPrice is subtracted from the subtotal, which
   * the total then mirrors.
   */
  @Override
  public void OnSpecialRemoved(Special product) {

    if (product.QtySelected > 0) {
      product.QtySelected--;
    } else {
      return;
    }

    Promotion productPromotion = null;
    for (Promotion promotion : data.Promotions) {
      if (product.PromotionId.equals(promotion.PromotionId)) {
        productPromotion = promotion;
        break;
      }
    }

    Special productSelectedInList = null;
    for (Special productSelected : productPromotion.Products) {
      if (productSelected.Sku.equals(product.Sku)) {
        productSelectedInList = productSelected;
      }
    }

    if (productSelectedInList != null) {
      productSelectedInList.QtySelected = product.QtySelected;
    }

    data.totals.partyOrderTotals.SubtotalAmount -= product.PromoPrice;
    data.totals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.SubtotalAmount;
    mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = 
            data.totals.partyOrderTotals.SubtotalAmount;
    mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = 
            data.totals.partyOrderTotals.TotalAmount;
    mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
  }

  /**
   * Passes the current donation list, donation amount, total, round-up flag and editability to the
   * donations dialog as arguments.
   */
  @Override
  public void OnDonationsClick() {
    DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
    Bundle args = new Bundle();
    args.putParcelableArrayList("extraDonations", data.submitOrder.Donations);
    args.putDouble("extraDonationsValue", data.totals.partyOrderTotals.Donations);
    args.putDouble("extraDonationsTotal", data.totals.partyOrderTotals.TotalAmount);
    args.putBoolean("extraDonationsRoundUp", data.submitOrder.RoundUp);
    args.putBoolean("extraDonationsEditable", this.editableOrder);
    donationsFragment.setArguments(args);
    showDialogOnTop(donationsFragment);
  }
}
