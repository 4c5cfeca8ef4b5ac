/*
 * Runs the checkout step where the user picks promotional specials and sees the party order
 * totals. For an editable order, it builds the list adapter, serializes the totals and sends them
 * as a "PPGetSpecials" request on a single-thread executor. The reply lists each promotion's
 * description followed by its products, and refreshes local cart prices and quantities, which are
 * also written to the carts content provider. Adding or removing a special changes the
 * per-promotion quantities and the subtotal, and every change re-serializes mDataCheckOut into
 * jsonData. A read-only order only copies its stored totals into the display.
 */
package com.nordenia.partyplanning.core.checkout;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.partyplanning.core.entity.Promotion;
import com.nordenia.partyplanning.core.entity.Special;
import com.nordenia.partyplanning.core.entity.responses.SpecialsResponse;
import com.nordenia.partyplanning.ui.DonationsDialogFragment;
import com.nordenia.partyplanning.ui.adapter.SpecialItemsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CheckOutCartSpecialsFragment extends BaseFragmentCheckOut implements
        TaskListener,
        SpecialItemsAdapter.OnSpecialSelectedListener,
        TotalsView.OnDonationsClickListener {

    private ListView mOrderProductsList;
    /**
     * Mixed list for the adapter: a promotion's String description is followed by that promotion's
     * Special products.
     */
    private List<Object> specialItems;

    private CheckOutPojo mDataCheckOut;
    private SpecialItemsAdapter mSpecialItemsAdapter;
    private TotalsHelper mTotalsHelper = new TotalsHelper();

    /**
     * A single worker thread, so request tasks started by this fragment run one at a time in
     * submission order.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__layout_check_out_specials, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        mTotalsHelper.onViewCreated(root, this);
        mTotalsHelper.updateTotals(TotalsHelper.PARTY);

        mOrderProductsList = (ListView)root.findViewById(R.id.summary_initial_order_lv);

        // The "extraData" argument holds the checkout state as JSON; without it nothing is loaded
        // and the list stays empty.
        Bundle args = getArguments();
        String jsonData = args.getString("extraData");
        if (jsonData != null) {
            mDataCheckOut = gson.fromJson(jsonData, CheckOutPojo.class);

            if (mDataCheckOut.editableOrder) {
                mTotalsHelper.disableDonationsButton();

                // prepareRequest must run before the task starts, because the response handler
                // appends to specialItems and reloads the adapter that it creates.
                String json = prepareRequest();
                mExecutor.execute(new MessengerTask(getActivity(), this, json, "PPGetSpecials").future());

                if (mDataCheckOut != null)
                    fillTotals(mDataCheckOut);
            }
            else {
                // A read-only order needs no server round trip, so it counts as valid at once and
                // shows the totals it was given.
                isValidInfo = true;

                mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = mDataCheckOut.totals.partyOrderTotals.SubtotalAmount;
                mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = mDataCheckOut.totals.partyOrderTotals.TaxAmount;
                mTotalsHelper.mTotals.partyOrderTotals.Discount = mDataCheckOut.totals.partyOrderTotals.Discount;
                mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = mDataCheckOut.totals.partyOrderTotals.ShippingCost;
                mTotalsHelper.mTotals.partyOrderTotals.Donations = mDataCheckOut.totals.partyOrderTotals.Donations;

                mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = mDataCheckOut.totals.partyOrderTotals.TotalAmount;

                mTotalsHelper.updateTotals(TotalsHelper.PARTY);
            }
        }
    }

    private void fillTotals(CheckOutPojo dataCart) {

        mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = dataCart.totals.partyOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = dataCart.totals.partyOrderTotals.TaxAmount;
        mTotalsHelper.mTotals.partyOrderTotals.Discount = dataCart.totals.partyOrderTotals.Discount;
        mTotalsHelper.mTotals.partyOrderTotals.Donations = dataCart.totals.partyOrderTotals.Donations;
        mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = dataCart.totals.partyOrderTotals.ShippingCost;
        mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = dataCart.totals.partyOrderTotals.TotalAmount;

        // After the field copies, the helper shares the same totals object as mDataCheckOut, so
        // later edits through either reference change both; calculate() then recomputes from the
        // copied amounts.
        mTotalsHelper.mTotals = dataCart.totals;

        mTotalsHelper.mTotals.calculate();
        mTotalsHelper.updateTotals(TotalsHelper.PARTY);
    }

    /**
     * Resets the list to an empty adapter wired to this fragment's add/remove callbacks, then
     * returns the order totals as the request JSON.
     */
    private String prepareRequest() {

        specialItems = new ArrayList<>();
        mSpecialItemsAdapter = new SpecialItemsAdapter(getActivity(), specialItems, true);
        mSpecialItemsAdapter.setOnSpecialSelectedListener(this);
        mOrderProductsList.setAdapter(mSpecialItemsAdapter);

        return JsonExtraData.getJsonTotals(mDataCheckOut);
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    @Override
    public void onResponse(String senderId, String serializedData) {
        // The reply is parsed as a SpecialsResponse; a body that parses to null is handled in
        // processResponse by marking the info invalid.
        SpecialsResponse specialsResponse = gson.fromJson(serializedData, SpecialsResponse.class);
        processResponse(specialsResponse);
    }

    @Override
    public void onError(String senderId, Exception errorDescription) {
    }

    @Override
    public void OnSpecialAdded(Special product, int position) {
        Promotion productPromotion = null;
        for (Promotion promotion : mDataCheckOut.order.Promotions) {
            if (product.PromotionId.equals(promotion.PromotionId)) {
                productPromotion = promotion;
                break;
            }
        }

        // Sums the selected units of every product in this promotion, not just the one being
        // added.
        int productsSelectedPerPromotion = 0;
        for (Special productSelected : productPromotion.Products) {
            productsSelectedPerPromotion += productSelected.QtySelected;
        }

        if (productsSelectedPerPromotion < productPromotion.MaxItems) {
            if (product.QtySelected < product.Qty) {
                product.QtySelected++;
                Special productSelectedInList = null;
                // The loop does not break, so if several entries share the Sku, the last one is
                // updated.
                for (Special productSelected : productPromotion.Products) {
                    if (productSelected.Sku.equals(product.Sku)) {
                        productSelectedInList = productSelected;
                    }
                }
                if (productSelectedInList != null) {
                    productSelectedInList.QtySelected = product.QtySelected;
                } else {
                    // A first selection stores the adapter's own Special object in the promotion,
                    // so later changes to it through the list are visible there.
                    productPromotion.Products.add(product);
                }

                mDataCheckOut.totals.partyOrderTotals.SubtotalAmount = mDataCheckOut.totals.partyOrderTotals.SubtotalAmount + product.PromoPrice;
                // The total is set equal to the new subtotal, both in the checkout data and in the
                // displayed totals.
                mDataCheckOut.totals.partyOrderTotals.TotalAmount = mDataCheckOut.totals.partyOrderTotals.SubtotalAmount;
                mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = mDataCheckOut.totals.partyOrderTotals.SubtotalAmount;
                mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = mDataCheckOut.totals.partyOrderTotals.TotalAmount;
                mTotalsHelper.updateTotals(TotalsHelper.PARTY);
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(getTargetFragment(), 0, getString(R.string.stencil__dialog_Error), getString(R.string.party_planning__closing_specials_out_of_limit_message), getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(getTargetFragment(), 0, getString(R.string.stencil__dialog_Error), getString(R.string.party_planning__closing_specials_max_items_message), getString(android.R.string.ok), null);
            showDialogOnTop(dialog);
        }

        // jsonData is refreshed even when the add was rejected.
        jsonData = gson.toJson(mDataCheckOut);
    }

    @Override
    public void OnSpecialRemoved(Special product) {
        if (product.QtySelected > 0) {
            product.QtySelected--;
            Promotion productPromotion = null;
            for (Promotion promotion : mDataCheckOut.order.Promotions) {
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

            mDataCheckOut.totals.partyOrderTotals.SubtotalAmount = mDataCheckOut.totals.partyOrderTotals.SubtotalAmount - product.PromoPrice;
            mDataCheckOut.totals.partyOrderTotals.TotalAmount = mDataCheckOut.totals.partyOrderTotals.SubtotalAmount;
            mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = mDataCheckOut.totals.partyOrderTotals.SubtotalAmount;
            mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = mDataCheckOut.totals.partyOrderTotals.TotalAmount;
            mTotalsHelper.updateTotals(TotalsHelper.PARTY);

            jsonData = gson.toJson(mDataCheckOut);
        }
    }

    private void processResponse(SpecialsResponse response) {
        // The lists are cleared before the response is checked, so a failed or null response
        // leaves the order with no rewards, promotions or specials.
        mDataCheckOut.order.Rewards.clear();
        mDataCheckOut.order.Promotions.clear();
        mDataCheckOut.order.Specials.clear();

        if (response == null) {
            isValidInfo = false;
        }
        else {
            if (response.Error == null) {

                // The server's customer and order ids replace the local ones before the product
                // lists are rebuilt.
                mDataCheckOut.Customer.MemberId = response.CustomerId;
                mDataCheckOut.order.OrderID = response.OrderId;

                mTotalsHelper.updateTotals(TotalsHelper.PARTY);
                updateProducts(response.Items, response.Promotions);
            }
            else {

                String totalOrderRes = response.Error.Message;
                // Target request code 1 and the server's message are shown; isValidInfo stays
                // false until a successful response.
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, "Error", totalOrderRes, getString(android.R.string.ok), null);
                showDialogOnTop(dialog);

                isValidInfo = false;
            }
        }
    }

    /**
     * First flattens promotions into the list, then copies server prices and quantities onto local
     * order items and persists them. Example: two matching SKUs, one at price 10 with qty 2 and
     * one at price 4 with qty 1, give a cart total of 24.0.
     */
    public void updateProducts(List<OrderItem> ioItems, List<Promotion> promotions) {

        Iterator<Promotion> iterator = promotions.iterator();
        while (iterator.hasNext()) {
            try {
                Promotion item = iterator.next();
                specialItems.add(item.Description);
                for (Special product : item.Products) {
                    specialItems.add(product);
                }
                // Products are emptied after being listed, so each promotion's Products list holds
                // only what the user selects through OnSpecialAdded.
                item.Products.clear();
                mDataCheckOut.order.Promotions.add(item);
            } catch (ClassCastException e) {
                // entries that are not promotions are skipped
            }

        }

        mSpecialItemsAdapter.reloadItems(specialItems);

        if (mDataCheckOut.order != null) {
            double total = 0;

            for (OrderItem localProduct : mDataCheckOut.order.OrderItems) {
                // Each pair of local and remote items with equal Sku updates the local item,
                // writes the row and adds price times quantity to the total.
                for (OrderItem remoteProduct : ioItems) {
                    if (localProduct.Sku.equals(remoteProduct.Sku)) {
                        localProduct.Price = remoteProduct.Price;
                        localProduct.Qty = remoteProduct.Qty;
                        localProduct.PV = remoteProduct.PV;
                        localProduct.QV = remoteProduct.QV;
                        localProduct.AvailQty = remoteProduct.AvailQty;
                        localProduct.BkOdrQty = remoteProduct.BkOdrQty;

                        updateCartItem(mDataCheckOut.cartId, remoteProduct);
                        total += remoteProduct.Price * remoteProduct.Qty;
                    }
                }
            }

            // The total covers only local items that matched a server item.
            updateCartTotal(mDataCheckOut.cartId, total);

            isValidInfo = true;
            jsonData = gson.toJson(mDataCheckOut);
        }
    }

    /**
     * Updates only backOrder and unit_price of the row matching both cart id and SKU; the quantity
     * is kept in memory only.
     */
    private void updateCartItem(String cartId, OrderItem remoteProduct) {
        ContentUriCarts contentUriCarts = new ContentUriCarts(getActivity());

        ContentValues valuesItems = new ContentValues();
        valuesItems.put("backOrder", remoteProduct.BkOdrQty);
        valuesItems.put("unit_price", remoteProduct.Price);
        getActivity().getContentResolver().update(contentUriCarts.getCartItemsUri(), valuesItems, "cart_id=? AND sku =?", new String[]{cartId, remoteProduct.Sku});
    }

    private void updateCartTotal(String cartId, double total) {
        StencilContentUri mStencilContentUri = new StencilContentUri(getActivity());

        ContentValues valuesTotal = new ContentValues();
        // The total is stored as its Java string form, e.g. 24.0 becomes "24.0".
        valuesTotal.put("total", String.valueOf(total));
        getActivity().getContentResolver().update(mStencilContentUri.getCartsUri(), valuesTotal, "cart_id=?", new String[]{cartId});
    }

    /**
     * For editable orders, copies every special with a selected quantity into order.Specials, with
     * Qty replaced by the chosen count. The list is not cleared first, so each call appends again.
     */
    private void reviewSpecials() {
        if (mDataCheckOut.editableOrder) {
            for (Promotion promotion : mDataCheckOut.order.Promotions) {
                for (Special special : promotion.Products) {
                    if (special.QtySelected > 0) {
                        special.Qty = special.QtySelected;
                        mDataCheckOut.order.Specials.add(special);
                    }
                }
            }
        }
        jsonData = gson.toJson(mDataCheckOut);
    }

    @Override
    public void validateInfo() {
        super.validateInfo();

        // The base validation runs before the specials are collected into the serialized data.
        reviewSpecials();
    }

    @Override
    public void OnDonationsClick() {
        // Opens the donations dialog with the current donation list, amount, round-up flag and
        // whether the order may be edited.
        DonationsDialogFragment donationsFragment = new DonationsDialogFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("extraDonations", mDataCheckOut.submitOrder.Donations);
        args.putDouble("extraDonationsValue", mDataCheckOut.totals.partyOrderTotals.Donations);
        // The base amount for donations is subtotal plus tax plus shipping minus discount, e.g.
        // 100 + 8 + 5 - 10 = 103; it leaves out any existing donation.
        args.putDouble("extraDonationsTotal", mDataCheckOut.totals.partyOrderTotals.SubtotalAmount + mDataCheckOut.totals.partyOrderTotals.TaxAmount + mDataCheckOut.totals.partyOrderTotals.ShippingCost - mDataCheckOut.totals.partyOrderTotals.Discount);
        args.putBoolean("extraDonationsRoundUp", mDataCheckOut.submitOrder.RoundUp);
        args.putBoolean("extraDonationsEditable", mDataCheckOut.editableOrder);
        donationsFragment.setArguments(args);

        showDialogOnTop(donationsFragment);
    }
}
