/*
 * Shows the order summary step of a private cash-and-carry order, built from the order JSON held
 * by PrivateOrderNavegationManager. onViewCreated parses that JSON into data. An editable order is
 * sent as a "CCCalculateOrder" request through MessengerTask, and onResponse merges the returned
 * totals, prices and quantities into the list rows and into data before saving it back to the
 * manager; a non-editable order is shown as stored. The Next button reads the backorder and
 * delivered quantities from every product row, writes the backorder values to the cart items
 * provider, sets the cart's backorder flag, replaces the order's items and hands the saved JSON on
 * to the next fragment. data, localOrderItems, mOrderProductsAdapter and mTotalsHelper are shared
 * by these paths, so onViewCreated must fill them before a response or a Next click arrives.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.cashcarry.PrivateOrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.order.entity.CalculateOrder;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.SummaryProductsAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrivateOrderSummaryFragment extends BaseFragment
        implements MyAlertDialogFragment.MyAlertDialogFragmentListener,
        TaskListener {
    private boolean editableOrder;
    private SummaryProductsAdapter mOrderProductsAdapter;
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    private ListView initialOrderProductsList;
    private PrivateOrderNavegationManager ponm;
    /**
     * Rows for the adapter: a header string at index 0, followed by the order items, so code
     * walking it must skip non-item entries.
     */
    private List<Object> localOrderItems;
    /**
     * Rebuilt by nextFragment with one entry per order item whose SKU matches a product row; it
     * replaces the order's item list before the JSON is saved.
     */
    private List<OrderItem> newItems;
    /**
     * Parsed order state; its JSON form is read from and written back to ponm so later steps see
     * the changes.
     */
    private OrderPojo data;
    private TextView title;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_private_order_summary, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTotalsHelper.onViewCreated(view, savedInstanceState);

        title = (TextView) view.findViewById(R.id.summary_title);
        if (title != null) {
            title.setText(getResources().getString(R.string.cash_carry_order_summary_title));
        }

        ponm = new PrivateOrderNavegationManager(getActivity());

        String title = ponm.getFragmentTitle(this);
        // Next collects the row quantities and moves forward; Back just pops this fragment off the
        // back stack.
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), 0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nextFragment();
            }
        }, getString(R.string.stencil__back), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        }, getActivity());

        initialOrderProductsList = (ListView) view.findViewById(R.id.summary_initial_order_lv);

        String jsonData = ponm.getJsonData();
        data = gson.fromJson(jsonData, OrderPojo.class);
        // Boolean.valueOf yields true only for "true" (ignoring case), so null or any other text
        // shows the order without recalculation.
        editableOrder = Boolean.valueOf(data.editableOrder);
        if (editableOrder) {
            MessengerTask.execute(getActivity(), this, prepareJsons(jsonData), "CCCalculateOrder");
        } else {
            proccessJSON();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // show the action bar
        if (!getActivity().getActionBar().isShowing()) {
            getActivity().getActionBar().show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // hide the action bar
        if (getActivity().getActionBar().isShowing()) {
            getActivity().getActionBar().hide();
        }

    }

    /**
     * Besides building the request JSON, this sets up the list and totals for the editable path,
     * which is why proccessJSON is not called there. mTotalsHelper.mTotals becomes the same object
     * as data.totals, so later changes to it show in data too. The request carries the current
     * member id as CorporateID, the consumer's billing address, the order items, a modified
     * subtotal and a subtotal summed from the cart's stored items.
     */
    private String prepareJsons(String jsonData) {
        mTotalsHelper.mTotals = this.data.totals;
        localOrderItems = new ArrayList<>();
        localOrderItems.add(getString(R.string.cash_carry__cart_detail));
        localOrderItems.addAll(this.data.order.OrderItems);

        mTotalsHelper.mTotals.calculate();
        mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), localOrderItems);
        initialOrderProductsList.setAdapter(mOrderProductsAdapter);
        mTotalsHelper.updateTotals(TotalsHelper.ORDER);


        String corporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        data.submitOrder.Order.CorporateID = corporateID;
        data.submitOrder.Order.BillingAddress = this.data.submitOrder.Consumer.BillAddress;
        data.submitOrder.Order.OrderItems = this.data.order.OrderItems;
        // A zero total falls back to the subtotal: with TotalAmount 0 and SubtotalAmount 42.5 the
        // modified subtotal is 42.5; otherwise TotalAmount is sent.
        if (this.data.totals.orderSendOrderTotals.TotalAmount == 0) {
            data.submitOrder.Order.ModifiedSubtotal = this.data.totals.orderSendOrderTotals.SubtotalAmount;
        } else {
            data.submitOrder.Order.ModifiedSubtotal = this.data.totals.orderSendOrderTotals.TotalAmount;
        }
        data.submitOrder.Order.Subtotal = this.getSubTotalOriginal(this.data.CartId);
        return gson.toJson(data.submitOrder);
    }

    @Override
    public void onPositiveClick(int id) {
        // Id 1 is the id used by both error dialogs in this class, so confirming an error returns
        // to the previous step.
        switch (id) {
            case 1:

                moveToPrevFragment();

                break;
            default:
                break;
        }
    }

    @Override
    public void onNegativeClick(int id) {

    }

    private void moveToPrevFragment() {
        getFragmentManager().popBackStack();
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
        // messageType is not checked; every response is parsed as a CalculateOrder.
        CalculateOrder ceResponse = gson.fromJson(msg, CalculateOrder.class);
        proccessResponse(ceResponse);
    }

    @Override
    public void onError(String messageType, Exception e) {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                1, "Error", e.getMessage(), getString(android.R.string.ok), null);
        showDialogOnTop(dialog);
    }

    /**
     * A null response is ignored. A null or empty ErrorCode means success: the returned order
     * totals replace the sending totals, totals are recalculated and redrawn, and the returned
     * item data is merged into the rows before the adapter reloads them. Any other ErrorCode shows
     * its Message in an error dialog.
     */
    private void proccessResponse(CalculateOrder ceResponse) {
        if (ceResponse != null) {

            ResponseStatus ioRespStatus = ceResponse.responseStatus;
            if (ioRespStatus.ErrorCode == null || ioRespStatus.ErrorCode.length() == 0) {
                int i = 0;
                mTotalsHelper.mTotals.orderSendOrderTotals = ceResponse.order.OrderTotal;
                if (i == 0) {
                    mTotalsHelper.mTotals.calculate();
                    mTotalsHelper.updateTotals(TotalsHelper.ORDER);
                    updateProducts(localOrderItems, ceResponse.order.OrderItems);
                    mOrderProductsAdapter.reloadItems(localOrderItems);
                }
            } else {
                String calculateOrderRes = ioRespStatus.Message;
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                        1, "Error", calculateOrderRes, getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }
        }
    }

    private void proccessJSON() {
        mTotalsHelper.mTotals = this.data.totals;
        localOrderItems = new ArrayList<>();
        localOrderItems.add(getString(R.string.cash_carry__cart_detail));
        localOrderItems.addAll(this.data.submitOrder.Order.OrderItems);
        mTotalsHelper.mTotals.calculate();
        mTotalsHelper.updateTotals(TotalsHelper.ORDER);
        mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), localOrderItems);
        initialOrderProductsList.setAdapter(mOrderProductsAdapter);
    }

    /**
     * Matches by SKU in two passes: first the displayed rows, where only Product entries are
     * updated, then the items of submitOrder. Every remote item with an equal SKU is copied, so
     * with duplicates the last one wins. Local items with no match keep their values. The second
     * pass and the save to ponm run only when submitOrder is set.
     */
    public void updateProducts(List<Object> localOrderItems,
                               List<OrderItem> ioItems) {
        for (Iterator<Object> localItr = localOrderItems.iterator(); localItr.hasNext(); ) {
            try {
                Product localProduct = (Product) localItr.next();
                for (Iterator<OrderItem> iterator = ioItems.iterator(); iterator.hasNext(); ) {
                    OrderItem remoteProduct = iterator.next();
                    if (localProduct.Sku.equals(remoteProduct.Sku)) {
                        localProduct.Price = remoteProduct.Price;
                        localProduct.PV = remoteProduct.PV;
                        localProduct.UV = remoteProduct.UV;
                        localProduct.availQty = remoteProduct.AvailQty;
                        localProduct.bkOdrQty = remoteProduct.BkOdrQty;
                    }
                }
            } catch (ClassCastException ex) {
                // Rows that are not products (the header) are skipped.
            }
        }
        if (this.data.submitOrder != null) {
            for (Iterator<OrderItem> localItr2 = this.data.submitOrder.Order.OrderItems
                    .iterator(); localItr2.hasNext(); ) {
                OrderItem localProduct = localItr2.next();
                for (Iterator<OrderItem> iterator = ioItems.iterator(); iterator
                        .hasNext(); ) {
                    OrderItem remoteProduct = iterator.next();
                    if (localProduct.Sku.equals(remoteProduct.Sku)) {
                        localProduct.Price = remoteProduct.Price;
                        localProduct.PV = remoteProduct.PV;
                        localProduct.UV = remoteProduct.UV;
                        localProduct.AvailQty = remoteProduct.AvailQty;
                        localProduct.BkOdrQty = remoteProduct.BkOdrQty;
                    }
                }

            }
            // Writing the totals and JSON back keeps the recalculated prices for the following
            // steps and for nextFragment.
            data.totals = mTotalsHelper.mTotals;
            ponm.setJsonData(gson.toJson(data));
        }
    }

    /**
     * Walks every adapter position, including rows scrolled off screen, but reads only
     * TYPE_CONTENT rows. The quantities come from the row TextViews, and text that is not an
     * integer makes Integer.parseInt throw.
     */
    private void nextFragment() {
        int countProduct = mOrderProductsAdapter.getCount();
        View itemProduct;
        int itemViewType;
        TextView productSku;
        TextView txBackorderQuantity;
        TextView txDeliveredQuantity;
        String sku;
        int backOrderQuantity;
        int deliveredQuantity;

        int totalBkOrdQty = 0;
        newItems = new ArrayList<>();

        com.nordenia.stencil.lib.core.provider.ContentUriCarts content = new ContentUriCarts(getActivity());
        for (int i = 0; i < countProduct; i++) {
            itemProduct = getViewByPosition(i);
            itemViewType = mOrderProductsAdapter.getItemViewType(i);
            if (itemViewType == SummaryProductsAdapter.TYPE_CONTENT) {

                productSku = (TextView) itemProduct.findViewById(R.id.cc__product_sku);
                sku = productSku.getText().toString();

                txBackorderQuantity = (TextView) itemProduct
                        .findViewById(R.id.cc__product_backorder_quantity);
                backOrderQuantity = Integer.parseInt(txBackorderQuantity.getText().toString());

                txDeliveredQuantity = (TextView) itemProduct
                        .findViewById(R.id.cc__product_delivered_quantity);
                deliveredQuantity = Integer.parseInt(txDeliveredQuantity.getText().toString());

                updateCartItems(content, sku, backOrderQuantity, deliveredQuantity);
                // Example: rows with backorder 0, 3 and 2 give a total of 5, so the cart's
                // backorder flag is set true; all zeros set it false.
                totalBkOrdQty += backOrderQuantity;
            }
        }
        content.setBackorderFlag(data.CartId, totalBkOrdQty > 0);
        // Items whose SKU matched no row are dropped here, since only updateCartItems adds to
        // newItems.
        data.submitOrder.Order.OrderItems = newItems;
        String jsonData = gson.toJson(data);
        ponm.setJsonData(jsonData);
        Fragment fragment = ponm.next(this);
        fragment.setArguments(getArguments());
        // The next fragment is added through whichever host activity type is running; the
        // DynamicCatalogActivity check stands on its own rather than in the else chain.
        if (getActivity() instanceof Gallery) {
            ((Gallery) getActivity()).addFragment(fragment);
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).addFragment(fragment);
        }

        if (getActivity() instanceof DynamicCatalogActivity) {
            ((DynamicCatalogActivity) getActivity()).addFragment(fragment);
        }
    }

    /**
     * Visible rows are the ListView's own children; any other position gets a fresh view from the
     * adapter with no convertView, so its fields hold the adapter's current values. Example: first
     * visible position 4 with 5 children covers 4 to 8, so position 6 is child 2 and position 10
     * is built anew.
     */
    private View getViewByPosition(int pos) {
        int firstListItemPosition = initialOrderProductsList.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + initialOrderProductsList.getChildCount()
                - 1;
        View childAt;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            childAt = mOrderProductsAdapter.getView(pos, null, initialOrderProductsList);
        } else {
            final int childIndex = pos - firstListItemPosition;
            childAt = initialOrderProductsList.getChildAt(childIndex);
        }
        return childAt;
    }

    /**
     * Stores the backorder quantity on the provider's cart item row matching both the cart id and
     * the SKU. It then sets BkOdrQty and Delivered on every order item with that SKU and appends
     * each one to newItems.
     */
    private void updateCartItems(com.nordenia.stencil.lib.core.provider.ContentUriCarts content, String sku,
                                 int backOrderQuantity, int deliveredQuantity) {

        // update CartItems for setting the backOrder value
        ContentValues valuesItems = new ContentValues();
        valuesItems.put("backOrder", backOrderQuantity);

        String selection = "cart_id=? AND sku =?";

        getActivity().getContentResolver().update(content.getCartItemsUri(),
                valuesItems, selection, new String[] {
                data.CartId, sku
        });

        for (Iterator<OrderItem> iterator = data.submitOrder.Order.OrderItems
                .iterator(); iterator.hasNext(); ) {
            OrderItem localProduct = iterator.next();

            if (localProduct.Sku.equals(sku)) {
                localProduct.BkOdrQty = backOrderQuantity;
                localProduct.Delivered = deliveredQuantity;
                newItems.add(localProduct);
            }
        }
    }

    /**
     * Sums, over every provider row for the cart, the value in column 3 times the value in column
     * 2 of CartItemsQuery.PROJECTION, both parsed from strings. Example: rows 2 × 5.0 and 1 × 3.5
     * give 13.5. A null cursor yields 0, and a value that does not parse as a double throws.
     */
    private double getSubTotalOriginal(String cartId) {
        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "cart_id=?";

        Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(),
                CartItemsQuery.PROJECTION, selection, new String[]{
                        cartId
                }, null);

        double subtotal = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                double qty = Double.parseDouble(cursor.getString(3));
                double price = Double.parseDouble(cursor.getString(2));
                subtotal += qty * price;
            }
            cursor.close();
        }
        return subtotal;
    }

}
