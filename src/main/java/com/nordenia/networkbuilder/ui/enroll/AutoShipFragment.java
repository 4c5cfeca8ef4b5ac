/*
 * Builds the autoship step of enrollment: a product list whose rows come from a cursor loader
 * filtered by member type, plus a frequency spinner and a shipping-method picker filled from
 * settings JSON. Enrollment state travels as one JSON string held by EnrollmentNavegationManager.
 * onViewCreated reads its TOTALS into mTotals, calculateTotals recomputes the autoship subtotals
 * from the chosen products, and saveJson writes the autoship order, product list and totals back
 * into that string. The Next action checks minimum quantities, logs the order through TTAHelper
 * and then moves on. The spinner must be looked up before loadSettingsData runs, since that method
 * fills it.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.Frequency;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.enroll.entity.ShippingMethod;
import com.nordenia.networkbuilder.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoShipFragment extends ProductListFragment {
    /**
     * Holds one Frequency per entry of the AutoShipFrequency_en setting; saveJson reads the
     * selected item's id as the autoship day.
     */
    private Spinner spinnerFrecuency;

    @Inject
    private CommonsService commonModuleManager;

    @Inject
    private TTAHelper ttaService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stencil__fragment_enroll_autoshiporder, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // member type
        final String memberType = getArguments().getString("MemberType");

        // get custom values
        final int autoShippingMinQtyFeatured = getResources().getInteger(R.integer.AutoShippingMinQtyFeatured);
        // Both minimums come from integer resources; the Next handler compares the featured
        // minimum against mItemsAdapter and the more-products minimum against mProductsAdapter.
        final int autoShippingMinQtyMoreProducts = getResources().getInteger(R.integer.AutoShippingMinQtyMoreProducts);

        EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
        String title = enm.getFragmentTitle(this);
        // Next advances only when one of the branches below passes; when both fail, this handler
        // does nothing further itself.
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // a Promoter may go on with an empty autoship order
                if (memberType.equals("Promoter") && mProductsAdapter.getTotalItems() == 0 && mItemsAdapter.getTotalItems() == 0) {
                    // Here sendTTA logs a placeOrder entry with the current total and no
                    // orderedSKU entries, since mItemsAdapter is empty.
                    sendTTA();
                    moveToNextFragment();
                } else if ((mTotals.autoshipOrderTotals.SubtotalAmount > 0 && mProductsAdapter.getTotalItems() >= autoShippingMinQtyMoreProducts
                        && mItemsAdapter.getTotalItems() >= autoShippingMinQtyFeatured) && check(false)) {
                    // Reached only with a positive subtotal and both adapters at their minimums;
                    // && short-circuits, so check(false) runs only after the quantity tests pass.
                    sendTTA();
                    moveToNextFragment();
                }
            }
        }, getActivity());

        // Must be assigned before loadSettingsData, which sets its adapter and selection.
        spinnerFrecuency = (Spinner) view.findViewById(R.id.limu__initialorder_frequency_spinner);
        //Populate shipMethodPopupEditText from settings json
        loadSettingsData();

        // ----- set totals ----- //
        String jsonData = enm.getJsonData();
        // Loads mTotals from the stored JSON; the Next handler dereferences
        // mTotals.autoshipOrderTotals, so this runs as the view is set up.
        prepareJsons(jsonData);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String memberType = getArguments().getString("MemberType");
        // Rows are products whose custom1 starts with 'A::', priced in the price list named after
        // the member type and whose custom5 equals that member type; results sort by custom4
        // ascending.
        String where = "products.custom1 like 'A::%'";
        where += " AND prices_lists.priceList = '" + memberType + "' AND products.custom5 = '" + memberType + "'";

        StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
        EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
        // The featured selection and the current enrollment JSON go to the loader along with the
        // main query.
        return new ProductCursorLoader(getActivity(),
                stencilContentUri.getProductPriceUri(),
                Product.ProductsQuery.PROJECTION,
                where,
                null,
                "products.custom4 ASC",
                true,
                getFeaturedProductsSelection(),
                enm.getJsonData());
    }

    @Override
    public String getFeaturedProductsSelection() {
        String memberType = getArguments().getString("MemberType");
        // Featured rows use the 'A:F' prefix instead of 'A::', with the same member-type filters
        // as onCreateLoader.
        String where = "products.custom1 like 'A:F%'";
        where += " AND prices_lists.priceList = '" + memberType + "' AND products.custom5 = '" + memberType + "'";

        return where;
    }

    private void loadSettingsData() {
        // fill Frequency spinner
        String frecuencyValue = null;
        // Scans every setting without breaking, so if the key appears more than once the last
        // value wins; the value must be a JSON array of objects with id and description.
        List<Setting> settings = commonModuleManager.getSettings();
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            if (setting.key.equals("AutoShipFrequency_en")) {
                frecuencyValue = setting.value;
            }
        }
        if (frecuencyValue != null) {
            try {
                JSONArray frecuencyJson = new JSONArray(frecuencyValue);
                List<Frequency> frequencies = new ArrayList<Frequency>();

                for (int i = 0; i < frecuencyJson.length(); i++) {
                    JSONObject frequencyObj = frecuencyJson.getJSONObject(i);
                    Frequency frequency = new Frequency();
                    frequency.id = frequencyObj.getString("id");
                    frequency.description = frequencyObj.getString("description");
                    frequencies.add(frequency);
                }

                //setup adapter
                ArrayAdapter<Frequency> frequencyAdapter = new ArrayAdapter<Frequency>(getActivity(), R.layout.item_dropdown_1_line, frequencies);
                frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerFrecuency.setAdapter(frequencyAdapter);

                // default: today shipping day.
                int day = Math.min(frequencies.size(), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) - 1;
                spinnerFrecuency.setSelection(day);
                spinnerFrecuency.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                // A malformed array leaves the spinner without an adapter; saveJson then reads a
                // null selection and keeps any earlier AutoshipDay.
                e.printStackTrace();
            }

        }

        //fill Shipping List
        //Get shipping methods for the language
        String shippingMethodsKeyName = "ShippingMethods";
        // Upper-cased with a fixed English locale so the comparison does not follow the device
        // locale's case rules; ES and EN choose the autoship keys, and any other language falls
        // back to ShippingMethods.
        String language = Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH);
        if (language.equals("ES")) {
            shippingMethodsKeyName = "ShippingMethodsAutoship_es";
        } else if (language.equals("EN")) {
            shippingMethodsKeyName = "ShippingMethodsAutoship_en";
        }
        String shippingMethodsValue = null;
        settings = commonModuleManager.getSettings();
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            if (setting.key.equals(shippingMethodsKeyName)) {
                shippingMethodsValue = setting.value;
            }
        }
        // Rebuilt on each call and set even when the setting is missing or malformed, so the
        // picker gets an empty list rather than old entries; saveJson indexes this list with the
        // picker's option.
        shippingMethods = new ArrayList<ShippingMethod>();
        if (shippingMethodsValue != null) {
            try {
                JSONArray shippingMethodsValueJs = new JSONArray(shippingMethodsValue);
                for (int i = 0; i < shippingMethodsValueJs.length(); i++) {
                    JSONObject shippingMethodObj = shippingMethodsValueJs.getJSONObject(i);
                    ShippingMethod shippingMethod = new ShippingMethod();
                    shippingMethod.id = shippingMethodObj.getString("id");
                    shippingMethod.description = shippingMethodObj.getString("description");
                    shippingMethods.add(shippingMethod);
                }
            } catch (JSONException e) {
                // Entries parsed before a failing one stay in the list.
                e.printStackTrace();
            }
        }
        ArrayAdapter<ShippingMethod> adapterShippingMethods = new ArrayAdapter<ShippingMethod>(getActivity(), android.R.layout.simple_dropdown_item_1line, shippingMethods);
        shippingMethodPopupEditText.setAdapter(adapterShippingMethods);
    }

    @Override
    public String saveJson() {
        // Null when the spinner has no adapter or no selection.
        Frequency freq = (Frequency) spinnerFrecuency.getSelectedItem();
        Gson gson = new Gson();
        EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
        String jsonData = enm.getJsonData();
        String memberType = getArguments().getString("MemberType");
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            // Round-trips SubmitEnroll through Gson so typed fields can be edited, then it is
            // re-serialized and replaces the original key; other top-level keys of jsonObj are
            // kept.
            SubmitEnroll localSubmitEnroll = gson.fromJson(jsonObj.getJSONObject("SubmitEnroll").toString(), SubmitEnroll.class);

            AutoshipOrder autoshipOrder = localSubmitEnroll.AutoshipOrder;
            // Created when absent; otherwise the stored order is updated in place, keeping fields
            // this method does not set.
            if (autoshipOrder == null) {
                autoshipOrder = new AutoshipOrder();
            }

            autoshipOrder.OrderItems = getOrderItems();
            // the frequency spinner is empty when no frequencies are configured
            if (freq != null) {
                autoshipOrder.AutoshipDay = freq.id;
            }
            autoshipOrder.PriceType = memberType;
            // Consultant must already be present in the stored SubmitEnroll; its id and names are
            // copied onto the order.
            autoshipOrder.CorporateID = localSubmitEnroll.Consultant.CorporateID;
            autoshipOrder.FirstName = localSubmitEnroll.Consultant.FirstName;
            autoshipOrder.LastName = localSubmitEnroll.Consultant.LastName;
            int index = shippingMethodPopupEditText.getOption();
            // A negative option means no shipping method was picked, leaving any previous
            // ShipMethod.
            if (index > -1) {
                autoshipOrder.ShipMethod = shippingMethods.get(index).id;
            }

            localSubmitEnroll.AutoshipOrder = autoshipOrder;

            // convert to JSON
            String result = gson.toJson(localSubmitEnroll);

            JSONObject jsonSubmitEnroll = new JSONObject(result);
            jsonObj.put("SubmitEnroll", jsonSubmitEnroll);

            // Each chosen product is stored beside SubmitEnroll under AutoshipOrderProducts,
            // replacing any earlier list.
            JSONArray jsonProductList = new JSONArray();
            List<Product> products = getOrderProducts();
            for (Product product : products) {
                JSONObject jsonProduct = new JSONObject();
                jsonProduct.put("Name", product.name);
                jsonProduct.put("Price", product.Price);
                jsonProduct.put("PV", product.PV);
                jsonProduct.put("Path", product.path);
                jsonProduct.put("Sku", product.Sku);
                jsonProduct.put("Qty", product.Qty);
                jsonProductList.put(jsonProduct);
            }
            jsonObj.put("AutoshipOrderProducts", jsonProductList);

			/*
             * Totals
			 */
            String totalsJson = gson.toJson(mTotals);
            // TOTALS then matches the current mTotals, which prepareJsons reads back when this
            // screen is built again.
            jsonObj.put("TOTALS", new JSONObject(totalsJson));

            jsonData = jsonObj.toString();
        } catch (JSONException e) {
            // On a JSON failure, jsonData still holds the string read at the start, so the write
            // below stores it unchanged.
            e.printStackTrace();
        }
        enm.setJsonData(jsonData);
        return jsonData;
    }

    @Override
    public void calculateTotals() {
        // Skipped while mTotals is null, for example when the stored JSON had no TOTALS object.
        if (mTotals != null) {
            // Only the autoship totals are reset and summed again; TotalAmount is zeroed but not
            // summed here, and mTotals.calculate() runs after the subtotal and PV are in place.
            // Example: lines of 10.5 x 2 and 4.0 x 1 give SubtotalAmount 25.0.
            mTotals.autoshipOrderTotals.TotalAmount = 0;
            mTotals.autoshipOrderTotals.TotalPV = 0;
            mTotals.autoshipOrderTotals.SubtotalAmount = 0;
            List<Product> products = getOrderProducts();
            for (Product product : products) {
                mTotals.autoshipOrderTotals.SubtotalAmount += product.Price * product.Qty;
                mTotals.autoshipOrderTotals.TotalPV += product.PV * product.Qty;
            }
            mTotals.calculate();
        }
    }

    private void prepareJsons(String jsonData) {
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            Gson gson = new Gson();
            // A missing TOTALS key throws JSONException, leaving mTotals unchanged and the totals
            // view unbound.
            mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
			/*
			 * Prepare Totals component
			 */
            mTotalsView.setTotals(mTotals, TotalsHelper.ENROLL);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader discards any existing loader with this id and builds a new one, so
        // onCreateLoader runs again with the current arguments and JSON.
        getLoaderManager().restartLoader(11, null, this);
    }

    private void sendTTA() {
//        TTA Call For Place Order
        String detailActionParams = "orderTotal=" + String.valueOf(mTotals.total);
        String elementName = "ElementName=Autoship";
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
