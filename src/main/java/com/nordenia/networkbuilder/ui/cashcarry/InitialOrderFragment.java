/*
 * Builds the initial order of an enrollment flow as a product list. It loads products for the
 * "MemberType" argument and splits them into featured and further items. From the selected
 * quantities it sums price and PV totals, and it lets Next advance only when minimum quantities
 * are met. saveJson merges the order, the product list and the totals into the shared JSON held by
 * EnrollNavegationManager for later steps. onViewCreated must run before moveToNextFragment or
 * saveJson, because it creates the enm field both of them use.
 */
package com.nordenia.networkbuilder.ui.cashcarry;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.cashcarry.EnrollNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.ui.enroll.ProductListFragment;
import com.nordenia.networkbuilder.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.List;

public class InitialOrderFragment extends ProductListFragment {

    private EnrollNavegationManager enm;

    public InitialOrderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cashcarry__fragment_enroll_initialorder, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both minimums come from integer resources and are captured as finals so the Next
        // listener below can read them.
        final int initialOrderMinQtyFeatured = getResources().getInteger(R.integer.InitialOrderMinQtyFeatured);
        final int initialOrderMinQtyMoreProducts = getResources().getInteger(R.integer.InitialOrderMinQtyMoreProducts);

        enm = new EnrollNavegationManager(getActivity());
        String title = enm.getFragmentTitle(this);

        ActionBarCustomizationUtil.makeActionBar(
                title,
                getString(R.string.stencil__next),
                0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Next advances only when all four conditions hold: a positive subtotal,
                        // enough further products, enough featured items, and check(false)
                        // passing. For example, with a featured minimum of 1 and no featured item
                        // chosen, the kit-required dialog appears instead. Any other failing
                        // condition leaves the screen unchanged with no dialog.
                        if (mTotals.initialOrderTotals.SubtotalAmount > 0 &&
                                mProductsAdapter.getTotalItems() >= initialOrderMinQtyMoreProducts &&
                                mItemsAdapter.getTotalItems() >= initialOrderMinQtyFeatured && check(false)) {
                            moveToNextFragment();
                        } else if (mItemsAdapter.getTotalItems() < initialOrderMinQtyFeatured) {
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                                    InitialOrderFragment.this, 1, getString(R.string.stencil__dialog_Error),
                                    getString(R.string.stencil__enroll_initial_order_kit_required),
                                    getString(android.R.string.ok), null);
                            showDialogOnTop(dialog);
                        }
                    }
                },
                getString(R.string.stencil__back),
                0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Back hides the action bar if it is shown and then pops the fragment back
                        // stack.
                        if (getActivity().getActionBar().isShowing()) {
                            getActivity().getActionBar().hide();
                        }
                        getFragmentManager().popBackStack();
                    }
                },
                getActivity());
    }

    @Override
    public void moveToNextFragment() {
        // The fragment that enm picks after this one receives the same argument bundle, so
        // "MemberType" carries forward.
        Fragment fragment = enm.next(this);
        fragment.setArguments(getArguments());
        ((WSHMainActivity) getActivity()).addFragment(fragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 30 is restarted rather than reused, so the query runs again with the current
        // arguments, and this fragment receives the callbacks.
        getLoaderManager().restartLoader(30, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int position, Bundle paramBundle) {
        // The arguments must be present and hold "MemberType", which filters both the price list
        // and custom5.
        String memberType = getArguments().getString("MemberType");

        // The main query takes products whose custom1 starts with "I::", sorted by custom4
        // ascending. For member type "Customer" it adds prices_lists.priceList = 'Customer' and
        // products.custom5 = 'Customer'.
        final String selection = "products.custom1 like 'I::%' AND " +
                "prices_lists.priceList = '" + memberType + "' AND " +
                "products.custom5 = '" + memberType + "'";
        StencilContentUri sqlite = new StencilContentUri(getActivity());
        // This local instance shadows the field and only supplies the stored JSON to the loader.
        EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());
        return new ProductCursorLoader(getActivity(), sqlite.getProductPriceUri(),
                Product.ProductsQuery.PROJECTION, selection, null,
                "products.custom4 ASC", false,
                getFeaturedProductsSelection(), enm.getJsonData());
    }

    @Override
    public String getFeaturedProductsSelection() {
        String memberType = getArguments().getString("MemberType");
        // Featured products use the "I:F" prefix with the same two member type filters as the main
        // query.
        String selection = "products.custom1 like 'I:F%'";
        return selection + " AND " +
                "prices_lists.priceList = '" + memberType + "' AND " +
                "products.custom5 = '" + memberType + "'";

    }

    @Override
    public void calculateTotals() {
        // Nothing is computed until the inherited totals object exists.
        if (mTotals != null) {
            // reset totals
            mTotals.initialOrderTotals.TotalAmount = 0;
            mTotals.initialOrderTotals.TotalPV = 0;
            mTotals.initialOrderTotals.SubtotalAmount = 0;

            List<Product> data = getOrderProducts();
            // Each selected product adds PV times Qty and Price times Qty. For example, price 10
            // at qty 3 plus price 5 at qty 2 gives a subtotal of 40, after which calculate() runs
            // and the view redraws in ENROLL mode.
            for (Product selectedItem : data) {
                mTotals.initialOrderTotals.TotalPV += selectedItem.PV * selectedItem.Qty;
                mTotals.initialOrderTotals.SubtotalAmount += selectedItem.Price * selectedItem.Qty;
            }

            mTotals.calculate();
            mTotalsView.setTotals(mTotals, TotalsHelper.ENROLL);
        }
    }

    @Override
    public String saveJson() {
        Gson gson = new Gson();
        // The stored JSON must already hold submitEnroll and its Consultant, because the lines
        // below dereference both.
        EnrollPojo dataJson = gson.fromJson(enm.getJsonData(), EnrollPojo.class);

        // PriceType is always the literal "Customer" here, whatever the "MemberType" argument is.
        String memberType = "Customer";

        // An existing InitialOrder is reused so fields set elsewhere survive, and only a missing
        // one is created.
        if (dataJson.submitEnroll.InitialOrder == null)
            dataJson.submitEnroll.InitialOrder = new InitialOrder();
        dataJson.submitEnroll.InitialOrder.PriceType = memberType;
        dataJson.submitEnroll.InitialOrder.OrderItems = getOrderItems();

        dataJson.submitEnroll.InitialOrder.CorporateID = dataJson.submitEnroll.Consultant.CorporateID;
        dataJson.submitEnroll.InitialOrder.FirstName = dataJson.submitEnroll.Consultant.FirstName;
        dataJson.submitEnroll.InitialOrder.LastName = dataJson.submitEnroll.Consultant.LastName;

        // ShipMethod is written only for an option index above -1, so with no selection any
        // earlier value stays.
        int opt = shippingMethodPopupEditText.getOption();
        if (opt > -1)
            dataJson.submitEnroll.InitialOrder.ShipMethod = shippingMethods.get(opt).id;

        // Products and totals are stored beside submitEnroll, and PaymentFragment later reads the
        // totals back from this JSON.
        dataJson.InitialOrderProducts = getOrderProducts();
        dataJson.totals = mTotals;
        String jsonData = gson.toJson(dataJson);
        enm.setJsonData(jsonData);
        return jsonData;
    }


}
