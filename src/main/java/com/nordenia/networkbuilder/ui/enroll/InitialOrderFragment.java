/*
 * Builds the initial-order step of enrollment on the shared product list. A cursor loader picks
 * products for the member type, calculateTotals sums the initial-order subtotal and PV into
 * mTotals and refreshes the totals view, and saveJson writes the order, its product list and
 * TOTALS back into the enrollment JSON held by EnrollmentNavegationManager. onResume restores the
 * saved shipping method into the picker. The Next action enforces minimum quantities, shows an
 * error dialog when the featured minimum on mItemsAdapter is not met, and otherwise logs the order
 * through TTAHelper before moving on.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.view.View;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitialOrderFragment extends ProductListFragment {

    @Inject
    private TTAHelper ttaService;
    /**
     * Set in onViewCreated, which the fragment lifecycle runs before onResume, where it is read.
     */
    private EnrollmentNavegationManager enm;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // get custom values
        final int initialOrderMinQtyFeatured = getResources().getInteger(R.integer.InitialOrderMinQtyFeatured);
        // The featured minimum is checked against mItemsAdapter and the more-products minimum
        // against mProductsAdapter.
        final int initialOrderMinQtyMoreProducts = getResources().getInteger(R.integer.InitialOrderMinQtyMoreProducts);

        enm = new EnrollmentNavegationManager(getActivity());
        String title = enm.getFragmentTitle(this);
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validate for empty order
                if ((mTotals.initialOrderTotals.SubtotalAmount > 0
                        && mProductsAdapter.getTotalItems() >= initialOrderMinQtyMoreProducts && mItemsAdapter
                        .getTotalItems() >= initialOrderMinQtyFeatured) && check(false)) {
                    // Advances only with a positive subtotal, both adapters at their minimums and
                    // check(false) passing; && short-circuits, so check(false) runs last.
                    sendTTA();
                    moveToNextFragment();
                } else if (mItemsAdapter.getTotalItems() < initialOrderMinQtyFeatured) {
                    // This dialog appears only for a shortfall in mItemsAdapter; a zero subtotal
                    // or too few other products fall through with no message from this handler.
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(InitialOrderFragment.this, 1,
                            getString(R.string.stencil__dialog_Error),
                            getString(R.string.stencil__enroll_initial_order_kit_required),
                            getString(android.R.string.ok), null);
                    showDialogOnTop(dialog);
                }
            }
        }, getActivity());
    }



    @Override
    public void onResume() {
        super.onResume();
        String jsonData = enm.getJsonData();
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            // Throws JSONException when SubmitEnroll has no InitialOrder, and the catch leaves the
            // picker as it is.
            String response = jsonObj.getJSONObject("SubmitEnroll").getJSONObject("InitialOrder").toString();

            // Uses the gson field rather than a local instance.
            InitialOrder orders = gson.fromJson(response, InitialOrder.class);

            //Select the saved ShipMethod if possible
            int shipMethodId = getShipMethodPosFromId(orders.ShipMethod);
            // A negative position means the saved id is not in shippingMethods, so the current
            // selection is kept.
            if (shipMethodId >= 0) {
                shippingMethodPopupEditText.setOption(shipMethodId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String memberType = getArguments().getString("MemberType");
        // Selects products whose custom1 starts with 'I::' in the member type's price list and
        // custom5; the featured query uses 'I:F' with the same filters.
        String where = "products.custom1 like 'I::%'" + " AND prices_lists.priceList = '" + memberType
                + "' AND products.custom5 = '" + memberType + "'";
        StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
        EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());

        return new ProductCursorLoader(getActivity(),
                stencilContentUri.getProductPriceUri(),
                Product.ProductsQuery.PROJECTION,
                where,
                null,
                "products.custom4 ASC",
                false,
                getFeaturedProductsSelection(),
                enm.getJsonData());
    }

    @Override
    public String getFeaturedProductsSelection() {
        String memberType = getArguments().getString("MemberType");

        String where = "products.custom1 like 'I:F%'";
        where += " AND prices_lists.priceList = '" + memberType + "' AND products.custom5 = '" + memberType + "'";

        return where;
    }

    @Override
    public String saveJson() {
        Gson gson = new Gson();
        String jsonData = enm.getJsonData();

        try {
            String memberType = getArguments().getString("MemberType");

            JSONObject jsonObj = new JSONObject(jsonData);
            SubmitEnroll localSubmitEnroll = gson.fromJson(jsonObj.getJSONObject("SubmitEnroll").toString(),
                    SubmitEnroll.class);
            // Initialize initialOrder object
            InitialOrder initialOrder = localSubmitEnroll.InitialOrder;
            // Created when absent; otherwise updated in place, so fields this method does not set
            // survive.
            if (initialOrder == null) {
                initialOrder = new InitialOrder();
            }

            initialOrder.PriceType = memberType;
            initialOrder.OrderItems = getOrderItems();
            initialOrder.CorporateID = localSubmitEnroll.Consultant.CorporateID;
            initialOrder.FirstName = localSubmitEnroll.Consultant.FirstName;
            initialOrder.LastName = localSubmitEnroll.Consultant.LastName;
            int index = shippingMethodPopupEditText.getOption();
            // -1 means no shipping method was chosen, and the earlier ShipMethod is kept.
            if (index > -1) {
                initialOrder.ShipMethod = shippingMethods.get(index).id;
            }

            localSubmitEnroll.InitialOrder = initialOrder;

            // convert to JSON
            String result = gson.toJson(localSubmitEnroll);

            JSONObject jsonSubmitEnroll = new JSONObject(result);
            jsonObj.put("SubmitEnroll", jsonSubmitEnroll);

            JSONArray jsonProductList = new JSONArray();
            List<Product> products = getOrderProducts();
            // Each stored line includes UV along with price and PV; the array replaces any earlier
            // InitialOrderProducts.
            for (Product product : products) {
                JSONObject jsonProduct = new JSONObject();
                jsonProduct.put("Price", product.Price);
                jsonProduct.put("PV", product.PV);
                jsonProduct.put("UV", product.UV);
                jsonProduct.put("Sku", product.Sku);
                jsonProduct.put("Qty", product.Qty);
                jsonProduct.put("Path", product.path);
                jsonProduct.put("Name", product.name);
                jsonProductList.put(jsonProduct);
            }
            jsonObj.put("InitialOrderProducts", jsonProductList);

		/*
         * Totals
		 */
            String totalsJson = gson.toJson(mTotals);
            jsonObj.put("TOTALS", new JSONObject(totalsJson));

            jsonData = jsonObj.toString();
        } catch (JSONException e) {
            // jsonData still holds the original string here, so setJsonData below writes it back
            // unchanged.
            e.printStackTrace();
        }

        enm.setJsonData(jsonData);
        return jsonData;
    }

    @Override
    public void calculateTotals() {

        if (mTotals != null) {
            // Example: a line of 12.0 x 3 with PV 10 gives SubtotalAmount 36.0 and TotalPV 30
            // before calculate() runs; the view is refreshed afterwards so it shows the new
            // figures.
            mTotals.initialOrderTotals.TotalAmount = 0;
            mTotals.initialOrderTotals.TotalPV = 0;
            mTotals.initialOrderTotals.SubtotalAmount = 0;
            List<Product> products = getOrderProducts();
            for (Product product : products) {
                mTotals.initialOrderTotals.TotalPV += product.PV * product.Qty;
                mTotals.initialOrderTotals.SubtotalAmount += product.Price * product.Qty;
            }
            mTotals.calculate();
            /*
             * Prepare Totals component
			 */
            mTotalsView.setTotals(mTotals, TotalsHelper.ENROLL);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restarts loader 10, discarding any existing one, so the product query is rebuilt from
        // the current arguments and enrollment JSON.
        getLoaderManager().restartLoader(10, null, this);
    }

    private void sendTTA() {
//        TTA Call For Place Order
        String detailActionParams = "orderTotal=" + String.valueOf(mTotals.total);
        String elementName = "ElementName=InitialOrder";
        ttaService.sendLog("placeOrder", "OrderPlacement", elementName, detailActionParams, "", "");
//        TTA Call for Ordered SKUS
        List<Product> items = mItemsAdapter.getItems();

        for (Product orderItem : items) {
            elementName = "ElementName=" + orderItem.Sku;
            detailActionParams = "items=" + orderItem.Qty + ";itemPrice=" + orderItem.Price + ";";
            ttaService.sendLog("orderedSKU", "OrderPlacement", elementName, detailActionParams, "", "");
        }
    }
}
