/*
 * Shows the checkout summary step: the order items and specials under section headers, the order
 * totals, and a donations dialog. The step's state arrives as JSON under the "extraData" argument
 * and is parsed into a CheckOutPojo. For an editable order, a totals request is sent through
 * MessengerTask. onResponse then copies the returned amounts, order id and item prices into the
 * pojo, the totals helper, the list adapter and the local cart provider rows. For a read-only
 * order, the stored totals are shown and no request is sent. The inherited jsonData is
 * re-serialized from the pojo after each change.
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
import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.partyplanning.core.entity.responses.TotalsResponse;
import com.nordenia.partyplanning.ui.DonationsDialogFragment;
import com.nordenia.partyplanning.ui.adapter.CartItemSummaryAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class CheckOutCartSummaryFragment extends BaseFragmentCheckOut implements TaskListener, TotalsView.OnDonationsClickListener, DonationsDialogFragment.OnDonationsAcceptedListener {

    //Access to controls
    private CartItemSummaryAdapter mOrderProductsAdapter;
    private ListView mOrderProductsList;
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    //Additional fields
    private CheckOutPojo mDataCheckOut;
    /**
     * Mixed list that feeds the adapter: header strings, then OrderItem objects, then specials.
     * updateProducts changes only the OrderItem entries.
     */
    private ArrayList<Object> localOrderItems;
    /**
     * Order total before any donation. It is the base that onAcceptDonations adds donation and
     * round-up amounts to, and the total shown in the donations dialog for editable orders.
     */
    private double mTotalTemp = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__layout_check_out_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTotalsHelper.onViewCreated(view,CheckOutCartSummaryFragment.this);
        mOrderProductsList = (ListView) view.findViewById(R.id.summary_initial_order_lv);
        // getArguments() must be non-null. If "extraData" is missing, mDataCheckOut stays null and
        // nothing is rendered.
        String data = getArguments().getString("extraData");
        if (data != null) {
            mDataCheckOut = gson.fromJson(data, CheckOutPojo.class);
            if (mDataCheckOut.editableOrder) {
                // RoundUp is cleared before totals are fetched, so the dialog opens without
                // round-up until the user turns it on again.
                mDataCheckOut.submitOrder.RoundUp = false;
                // prepareRequest both fills the list and returns the request body. The reply comes
                // back through onResponse.
                MessengerTask.execute(getActivity(), this, prepareRequest(), "PPGetTotals");
            } else {
                //Prepare data to update local price
                mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = mDataCheckOut.totals.partyOrderTotals.SubtotalAmount;
                mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = mDataCheckOut.totals.partyOrderTotals.TaxAmount;
                mTotalsHelper.mTotals.partyOrderTotals.Discount = mDataCheckOut.totals.partyOrderTotals.Discount;
                mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = mDataCheckOut.totals.partyOrderTotals.ShippingCost;
                mTotalsHelper.mTotals.partyOrderTotals.Donations = mDataCheckOut.totals.partyOrderTotals.Donations;
                // The read-only total comes from orderSendOrderTotals, not partyOrderTotals.
                mTotalTemp = mDataCheckOut.totals.orderSendOrderTotals.TotalAmount;
                mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = mTotalTemp;
                // Called here only to build the list and refresh the totals view. The returned
                // request string is discarded, so no totals call is made.
                prepareRequest();
                isValidInfo = true;
                jsonData = gson.toJson(mDataCheckOut);
            }
        }
    }

    //Set request parameters
    private String prepareRequest() {
        // From here on, the helper and the pojo share one totals object, so a write through either
        // reference changes both.
        mTotalsHelper.mTotals = mDataCheckOut.totals;
        localOrderItems = new ArrayList<>();
        localOrderItems.add(getString(R.string.stencil__enroll_initial_order_detail));
        localOrderItems.addAll(mDataCheckOut.order.OrderItems);
        // The specials header and the specials are added only when the list is non-empty. Specials
        // must be non-null.
        if (mDataCheckOut.order.Specials.size() > 0) {
            localOrderItems.add(getString(R.string.party_planning__closing_summary_specials_detail));
            localOrderItems.addAll(mDataCheckOut.order.Specials);
        }
        mTotalsHelper.mTotals.calculate();
        mOrderProductsAdapter = new CartItemSummaryAdapter(getActivity(), localOrderItems);
        mOrderProductsList.setAdapter(mOrderProductsAdapter);
        //Prepare data to update local price
        mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = mDataCheckOut.totals.partyOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = mDataCheckOut.totals.partyOrderTotals.TotalAmount;
        // Pushes the party totals to the totals view.
        mTotalsHelper.updateTotals(TotalsHelper.PARTY);
        return JsonExtraData.getJsonTotals(mDataCheckOut);
    }

    //Set response parameters to show it in totals fragment
    private void setResponse(TotalsResponse response) {
        // A null response changes nothing, and isValidInfo keeps its previous value.
        if (response != null) {
            //Set prices to local data
            mDataCheckOut.totals.partyOrderTotals.SubtotalAmount = response.SubtotalAmount;
            mDataCheckOut.totals.partyOrderTotals.TaxAmount = response.TaxAmount;
            mDataCheckOut.totals.partyOrderTotals.ShippingCost = response.ShipCost;
            mDataCheckOut.totals.partyOrderTotals.TotalAmount = response.TotalAmount;
            mDataCheckOut.totals.partyOrderTotals.Discount = response.Discount;
            // Each totals response clears the donation amount. submitOrder.Donations and RoundUp
            // keep their values.
            mDataCheckOut.totals.partyOrderTotals.Donations = 0.00;
            mTotalsHelper.mTotals.partyOrderTotals.Donations = 0.00;
            //Set OrderID to local data
            mDataCheckOut.order.OrderID = response.OrderId;
            mDataCheckOut.totals.partyOrderTotals.OrderNumber = response.OrderId;
            //Prepare data to update local price
            mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = response.SubtotalAmount;
            mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = response.TaxAmount;
            mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = response.ShipCost;
            mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = response.TotalAmount;
            mTotalsHelper.mTotals.partyOrderTotals.Discount = response.Discount;
            // The server total becomes the new base for donations.
            mTotalTemp = response.TotalAmount;
            mTotalsHelper.updateTotals(TotalsHelper.PARTY);
            //Set prices, qty,dv, etc from response to local item
            updateProducts(localOrderItems, response.Items);
            //Update product Adapter
            mOrderProductsAdapter.reloadItems(localOrderItems);
            isValidInfo = true;
            jsonData = gson.toJson(mDataCheckOut);
            if (jsonData != null) {
                //Update extra data of current Cart
                CartUtils utils = new CartUtils(getActivity());
                // Persists the updated pojo JSON as the cart's extra data, keyed by cartId.
                utils.updateExtraData(mDataCheckOut.cartId, jsonData);
            }
        }
    }

    //Update the listed products, the order items and the current cart with the response values.
    public void updateProducts(List<Object> localOrderItems, List<OrderItem> ioItems) {
        // Entries that are not OrderItem, such as header strings and specials, are skipped.
        for (Object item : localOrderItems) {
            if (item instanceof OrderItem) {
                OrderItem orderItem = (OrderItem) item;
                //finding the element to find and update
                for (OrderItem orderItem1 : ioItems) {
                    // Matches by Sku. If the response holds several items with one Sku, the last
                    // one's values win. A local item with a null Sku throws.
                    if (orderItem.Sku.equals(orderItem1.Sku)) {
                        //found and update the item
                        orderItem.Price = orderItem1.Price;
                        orderItem.PV = orderItem1.PV;
                        orderItem.QV = orderItem1.QV;
                        orderItem.AvailQty = orderItem1.AvailQty;
                        orderItem.BkOdrQty = orderItem1.BkOdrQty;
                    }
                }

            }
        }
        //update ShopOwn selected item price and QV
        if (mDataCheckOut.order != null) {
            // Sums remote Price times remote Qty over matched items only. For example, matches at
            // 10.00 x 2 and 5.00 x 1 give 25.00. Response items with no local match add nothing.
            double total = 0.0;
            // The OrderItem entries of localOrderItems come from this same list in prepareRequest,
            // so this loop mainly adds the cart-row writes and the total.
            for (OrderItem localProduct : mDataCheckOut.order.OrderItems) {
                for (OrderItem remoteProduct : ioItems) {
                    if (localProduct.Sku.equals(remoteProduct.Sku)) {
                        localProduct.Price = remoteProduct.Price;
                        localProduct.PV = remoteProduct.PV;
                        localProduct.QV = remoteProduct.QV;
                        localProduct.AvailQty = remoteProduct.AvailQty;
                        localProduct.BkOdrQty = remoteProduct.BkOdrQty;
                        updateCartItem(mDataCheckOut.cartId, remoteProduct);
                        total += (remoteProduct.Price * remoteProduct.Qty);
                    }
                }
            }
            // The cart total is always overwritten. With no matches, it becomes 0.0.
            updateCartTotal(mDataCheckOut.cartId, total);
            jsonData = gson.toJson(mDataCheckOut);
        }
    }

    //Update ShopOwn cart_items prices and BackOrders
    private void updateCartItem(String cartId, OrderItem remoteProduct) {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        ContentValues valuesItems = new ContentValues();
        valuesItems.put("backOrder", remoteProduct.BkOdrQty);
        valuesItems.put("unit_price", remoteProduct.Price);
        // Only backOrder and unit_price are written, on the cart_items row matching both cart id
        // and Sku.
        getActivity().getContentResolver().update(
                content.getCartItemsUri(),
                valuesItems,
                "cart_id=? AND sku =?",
                new String[]{cartId, remoteProduct.Sku}
        );
    }

    //Update ShopOwn cart total
    private void updateCartTotal(String cartId, double cartTotal) {
        StencilContentUri content = new StencilContentUri(getActivity());
        ContentValues valuesTotal = new ContentValues();
        // The provider stores the total as text.
        valuesTotal.put("total", String.valueOf(cartTotal));
        getActivity().getContentResolver().update(content.getCartsUri(), valuesTotal, "cart_id=?", new String[]{cartId});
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
    public void onResponse(String messageType, String msg) {
        //if response is for totals task
        TotalsResponse totalsResponse = gson.fromJson(msg, TotalsResponse.class);
        if (totalsResponse.Error == null) {
            setResponse(totalsResponse);
        } else {
            // A server error shows an alert with request code 1 and marks the step invalid.
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, "Error", totalsResponse.Error.Message, getString(android.R.string.ok), null);
            showDialogOnTop(dialog);
            isValidInfo = false;
        }
    }

    @Override
    public void onError(String messageType, Exception e) {

    }

    @Override
    public void OnDonationsClick() {
        // The accept listener is registered only for editable orders, so accepting in the
        // read-only dialog does not reach onAcceptDonations.
        DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
        Bundle args = new Bundle();
        if (mDataCheckOut.editableOrder) {
            donationsFragment.setOnDonationsAcceptedListener(this);
            args.putParcelableArrayList("extraDonations", mDataCheckOut.submitOrder.Donations);
            args.putDouble("extraDonationsTotal", mTotalTemp);
            args.putBoolean("extraDonationsRoundUp", mDataCheckOut.submitOrder.RoundUp);
            args.putBoolean("extraDonationsEditable", mDataCheckOut.editableOrder);
        } else {
            args.putParcelableArrayList("extraDonations", mDataCheckOut.submitOrder.Donations);
            args.putDouble("extraDonationsValue", mDataCheckOut.totals.partyOrderTotals.Donations);
            // Read-only total is subtotal + tax + shipping - discount. For example, 100 + 8 + 5 -
            // 3 gives 110.
            args.putDouble("extraDonationsTotal", mDataCheckOut.totals.partyOrderTotals.SubtotalAmount +
                    mDataCheckOut.totals.partyOrderTotals.TaxAmount + mDataCheckOut.totals.partyOrderTotals.ShippingCost - mDataCheckOut.totals.partyOrderTotals.Discount);
            args.putBoolean("extraDonationsRoundUp", mDataCheckOut.submitOrder.RoundUp);
            args.putBoolean("extraDonationsEditable", mDataCheckOut.editableOrder);
        }
        donationsFragment.setArguments(args);
        showDialogOnTop(donationsFragment);
    }

    @Override
    public void onAcceptDonations(double newTotal, ArrayList<Donation> donations, double donation, boolean roundUp, double roundUpValue) {
        // Donations change the totals only for editable orders.
        if (mDataCheckOut.editableOrder) {
            mDataCheckOut.submitOrder.RoundUp = roundUp;
            mDataCheckOut.submitOrder.Donations = donations;
            if (roundUp) {
                mDataCheckOut.totals.partyOrderTotals.Donations = donation;
                mTotalsHelper.mTotals.partyOrderTotals.Donations = mDataCheckOut.totals.partyOrderTotals.Donations;
                // With round-up, the total is base + round-up + donation. For example, 47.30 +
                // 0.70 + 5.00 gives 53.00. Without round-up, roundUpValue is ignored.
                mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = mTotalTemp + roundUpValue + donation;
                mTotalsHelper.updateTotals(TotalsHelper.PARTY);
            } else {
                mDataCheckOut.totals.partyOrderTotals.Donations = donation;
                mTotalsHelper.mTotals.partyOrderTotals.Donations = mDataCheckOut.totals.partyOrderTotals.Donations;
                mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = mTotalTemp + donation;
                mTotalsHelper.updateTotals(TotalsHelper.PARTY);
            }
            jsonData = gson.toJson(mDataCheckOut);
        }
    }

    @Override
    public void validateInfo() {
        super.validateInfo();
        // Re-serializes after base validation so jsonData reflects the latest edits.
        jsonData = gson.toJson(mDataCheckOut);
    }
}
