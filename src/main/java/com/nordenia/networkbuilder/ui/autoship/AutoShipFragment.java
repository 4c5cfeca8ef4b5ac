/*
 * Product-selection screen for an autoship order within a multi-step flow. Products come from a
 * cursor loader filtered by the MemberType fragment argument, and the settings supply the
 * frequency and shipping method choices. State passes between screens as one JSON string held by
 * AutoshipNavegationManager: onResume restores the ship method from its PLACE_AUTOSHIP_TAG
 * section, and saveJson writes the chosen items, day, ship method, product list and totals back
 * into it. The Next button moves on only when the autoship subtotal is positive and the shipping
 * method field validates.
 */
package com.nordenia.networkbuilder.ui.autoship;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.autoship.entity.NBGetAutoOrder;
import com.nordenia.networkbuilder.core.autoship.entity.NBPlaceAutoship;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.Frequency;
import com.nordenia.networkbuilder.ui.enroll.ProductListFragment;
import com.nordenia.networkbuilder.ui.enroll.entity.ShippingMethod;
import com.nordenia.networkbuilder.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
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
     * Set in onViewCreated, which the fragment lifecycle runs before onResume reads it.
     */
    private AutoshipNavegationManager enm;
    /**
     * Holds the Frequency entries built in loadSettingsData; saveJson reads its selected item's id
     * as the autoship day.
     */
    private Spinner spinnerFrecuency;

    /**
     * Source of the key/value settings list that both pickers are filled from.
     */
    @Inject
    private CommonsService commonModuleManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.networkbuilder__fragment_autoship_order, container,false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        enm = new AutoshipNavegationManager(getActivity());
        String headerTitle = enm.getFragmentTitle(this);

        ActionBarCustomizationUtil.makeActionBar(headerTitle, getString(R.string.stencil__next), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next does nothing unless the autoship subtotal computed in calculateTotals is
                // above zero.
                if(mTotals.autoshipOrderTotals.SubtotalAmount >0)
                    moveToNextFragment();
            }
        },getActivity());
        spinnerFrecuency = (Spinner) view.findViewById(R.id.limu__initialorder_frequency_spinner);

        // Needs spinnerFrecuency, which is assigned on the line before.
        loadSettingsData();

    }

    @Override
    public void onResume(){
        super.onResume();
        String jsonData = enm.getJsonData();

        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            // getJSONObject throws if the tag is missing, and the catch only prints the trace,
            // which skips restoring the ship method selection.
            String json = jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").toString();

            NBPlaceAutoship submitOrder = this.gson.fromJson(json, NBPlaceAutoship.class);

            // Maps the saved ship method id to its index among the loaded shipping methods; a
            // negative position is skipped, so the field keeps its current option.
            int position =getShipMethodPosFromId(submitOrder.AutoshipOrder.ShipMethod);
            if(position>=0)
                shippingMethodPopupEditText.setOption(position);

        } catch (JSONException jse) {
            jse.printStackTrace();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The LIKE pattern keeps products whose custom1 starts with "A::"; the featured selection
        // uses "A:F%" instead.
        final String selection = "products.custom1 like 'A::%'";
        String member_type = getArguments().getString("MemberType");
        // MemberType is concatenated into the SQL as both the price list and custom5, so the
        // argument "X" yields "... AND prices_lists.priceList = 'X' AND products.custom5 = 'X'".
        String selectionStatus = selection + " AND prices_lists.priceList = '"+member_type+"' AND products.custom5 = '"+member_type+"'";

        StencilContentUri stencilUri = new StencilContentUri(getActivity());
        AutoshipNavegationManager anm = new AutoshipNavegationManager(getActivity());

        // Rows are sorted by products.custom4, and the featured selection and current JSON state
        // are handed to the loader as well.
        return new ProductCursorLoader(getActivity(),
                stencilUri.getProductPriceUri(),
                Product.ProductsQuery.PROJECTION,
                selectionStatus,
                null,
                "products.custom4 ASC",
                true,
                getFeaturedProductsSelection(),
                anm.getJsonData());
    }

    @Override
    public String getFeaturedProductsSelection() {
        String member_type = getArguments().getString("MemberType");
        final String selection = "products.custom1 like 'A:F%'";
        return selection + " AND prices_lists.priceList = '"+member_type+"' AND products.custom5 = '"+member_type+"'";
    }

    /**
     * Fills both pickers from settings: the frequency spinner from the AutoShipFrequency_en value,
     * and the shipping method field from a language-dependent key. Each value is a JSON array of
     * objects with "id" and "description".
     */
    private void loadSettingsData(){
        List<Setting> settingsList;

        //begin loading Frecuency
        String frequencyListJson=null;
        settingsList = commonModuleManager.getSettings();
        // The loop does not break, so if a key appears more than once, the last match wins.
        for(int i=0; i< settingsList.size(); i++){
            Setting setting = settingsList.get(i);
            if( setting.key.equals("AutoShipFrequency_en")){
                frequencyListJson = setting.value;
            }
        }
        // Without this setting, no adapter is set on the spinner here.
        if(frequencyListJson!=null){
            //get Frequency List from json string
            try {
                JSONArray frequencyListJsonArray = new JSONArray(frequencyListJson);
                List<Frequency> frequencyList = new ArrayList<Frequency>();

                for(int i=0; i< frequencyListJsonArray.length(); i++){
                    JSONObject frequencyObj = frequencyListJsonArray.getJSONObject(i);

                    Frequency frequency = new Frequency();
                    // getString throws when "id" or "description" is missing, which abandons the
                    // whole list before setAdapter, so the spinner gets no adapter.
                    frequency.id = frequencyObj.getString("id");
                    frequency.description = frequencyObj.getString("description");
                    frequencyList.add(frequency);
                }

                ArrayAdapter<Frequency> adapterFrequency =
                        new ArrayAdapter<Frequency>(getActivity(), R.layout.item_dropdown_1_line, frequencyList);
                adapterFrequency.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerFrecuency.setAdapter(adapterFrequency);

                // Select day of month
                Calendar cal = Calendar.getInstance();
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Preselects the entry matching today's day of month, capped at the list length:
                // on the 15th with 28 entries, index 14 is selected; on the 31st, index 27, the
                // last one.
                int max = Math.min(frequencyList.size(), day);
                spinnerFrecuency.setSelection(max-1);

                spinnerFrecuency.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //begin loading Shipping Methods
        String shippingMethodsListJson=null;

        // Fallback key used for any language other than Spanish or English.
        String shipping_methods_setting = "ShippingMethods";

        Locale locale = Locale.getDefault();
        // Locale.ENGLISH makes the upper-casing independent of the default locale, so "es" always
        // becomes "ES".
        final String current_language = locale.getLanguage().toUpperCase(Locale.ENGLISH);
        if(current_language.equals("ES"))
            shipping_methods_setting = "ShippingMethodsAutoship_es";
        else if(current_language.equals("EN"))
            shipping_methods_setting = "ShippingMethodsAutoship_en";

        settingsList = commonModuleManager.getSettings();
        for(int i=0; i< settingsList.size(); i++){
            Setting setting = settingsList.get(i);
            if( setting.key.equals(shipping_methods_setting)){
                shippingMethodsListJson = setting.value;
            }
        }

        // A new list is made on each call, so a missing setting gives an empty, non-null list both
        // for the adapter and for saveJson's index lookup.
        shippingMethods = new ArrayList<ShippingMethod>();
        if(shippingMethodsListJson!=null){
            //Begin Get Shipping Methods List from json string
            try {
                JSONArray shippingMethodsListJsonArray = new JSONArray(shippingMethodsListJson);

                for(int i=0; i< shippingMethodsListJsonArray.length(); i++){
                    JSONObject shippingMethodObj = shippingMethodsListJsonArray.getJSONObject(i);
                    ShippingMethod shippingMethod = new ShippingMethod();
                    shippingMethod.id = shippingMethodObj.getString("id");
                    shippingMethod.description = shippingMethodObj.getString("description");
                    shippingMethods.add(shippingMethod);
                }
            } catch (JSONException e) {
                // After a parse error, the entries read before the failure stay in the list and
                // still reach the adapter below.
                e.printStackTrace();
            }
            //end Get Shipping Methods List
        }
        ArrayAdapter<ShippingMethod> adapterShippingMethods =
                new ArrayAdapter<ShippingMethod>(getActivity(), android.R.layout.simple_dropdown_item_1line, shippingMethods);
        shippingMethodPopupEditText.setAdapter(adapterShippingMethods);

    }

    /**
     * Builds SKU and quantity pairs only for products with a quantity above zero; these go into
     * PLACE_AUTOSHIP_TAG, while AUTOSHIP_ORDERS_TAG gets getOrderItems, which is not defined in
     * this class.
     */
    protected List<OrderItem> getAutoshipOrderItems(){
        List<OrderItem> items = new ArrayList<OrderItem>();
        List<Product> products = getOrderProducts();
        for(Product product: products){
            if(product.Qty >0){
                OrderItem orderItem = new OrderItem();
                orderItem.Qty = product.Qty;
                orderItem.Sku = product.Sku;
                items.add(orderItem);
            }
        }
        return items;
    }

    /**
     * Merges this screen's choices into the shared JSON state, stores the result back in the
     * navigation manager and returns the same string.
     */
    @Override
    public String saveJson() {

        NBPlaceAutoship submitOrder = null;
        Frequency frequency = (Frequency)spinnerFrecuency.getSelectedItem();
        AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
        String jsonData = enm.getJsonData();
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            // A missing section starts a fresh order with an empty AutoshipOrder, so ai below is
            // never null.
            if(jsonObj.has("PLACE_AUTOSHIP_TAG")){
                String json = jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").toString();
                submitOrder =this.gson.fromJson(json, NBPlaceAutoship .class);
            }
            else{
                submitOrder = new NBPlaceAutoship();
                submitOrder.AutoshipOrder= new AutoshipOrder();
            }
            AutoshipOrder ai = submitOrder.AutoshipOrder;
            ai.OrderItems = getAutoshipOrderItems();
            // With no frequency selected, the previously saved AutoshipDay is kept.
            if (frequency != null)
                ai.AutoshipDay =frequency.id;

            int shippingInd = shippingMethodPopupEditText.getOption();
            // An option of -1 means no ship method was chosen, so the saved ShipMethod is kept.
            if (shippingInd > -1)
                ai.ShipMethod = shippingMethods.get( shippingInd).id;

            submitOrder.AutoshipOrder = ai;

            jsonObj.put("PLACE_AUTOSHIP_TAG", new JSONObject(this.gson.toJson(submitOrder)));

            //begin set autoship products
            String json2 = jsonObj.getJSONObject("AUTOSHIP_ORDERS_TAG").toString();
            NBGetAutoOrder autoshipDataOrders = this.gson.fromJson(json2, NBGetAutoOrder.class);

            // Only the first auto order gets the items; with none, the section is written back
            // unchanged.
            if (!autoshipDataOrders.getAutoOrders().isEmpty()) {
                AutoshipOrder go = autoshipDataOrders.getAutoOrders().get(0);
                go.OrderItems = getOrderItems();
            }
            jsonObj.put("AUTOSHIP_ORDERS_TAG", new JSONObject(this.gson.toJson(autoshipDataOrders)));

            //end set autoship products
            //begin save ordered products
            JSONArray jsonArray = new JSONArray();
            // Every product from getOrderProducts is written with name, price, PV, image path, SKU
            // and quantity, including quantities of zero.
            List<Product> products = getOrderProducts();
            for (Product product : products) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Name", product.name);
                jsonObject.put("Price", product.Price);
                jsonObject.put("PV", product.PV);
                jsonObject.put("Path", product.path);
                jsonObject.put("Sku", product.Sku);
                jsonObject.put("Qty", product.Qty);


                jsonArray.put(jsonObject);
            }
            jsonObj.put("AutoshipOrderProducts",jsonArray);

            // The totals object is stored as Gson output under TOTALS, next to the order data.
            String totals = this.gson.toJson(mTotals);
            jsonObj.put("TOTALS", new JSONObject(totals));
            jsonData = jsonObj.toString();
        } catch (JSONException jse) {
            jse.printStackTrace();
        }

        // Runs even after a JSON error, saving whichever string jsonData holds at that point.
        enm.setJsonData(jsonData);
        return jsonData;

    }

    /**
     * Sums price times quantity and PV times quantity over the order products; two of a 10.00 item
     * plus one of a 5.00 item give a TotalAmount of 25.00.
     */
    @Override
    public void calculateTotals() {

        mTotals.autoshipOrderTotals.TotalAmount = 0;
        mTotals.autoshipOrderTotals.TotalPV = 0;

        List<Product> products = getOrderProducts();
        for (Product product : products) {
            mTotals.autoshipOrderTotals.TotalAmount += product.Price * product.Qty;
            mTotals.autoshipOrderTotals.TotalPV += product.PV * product.Qty;
            // SubtotalAmount copies the running total and is assigned only inside this loop, so
            // with no products it is not reset.
            mTotals.autoshipOrderTotals.SubtotalAmount = mTotals.autoshipOrderTotals.TotalAmount;
        }

        // The derived totals are computed before the view shows them in AUTOSHIP mode.
        mTotals.calculate();
        mTotalsView.setTotals(mTotals, TotalsHelper.AUTOSHIP);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader discards any earlier loader with this id, so the product query runs again
        // each time the activity is created.
        getLoaderManager().restartLoader(12, null, this);
    }

    @Override
    public void moveToNextFragment() {

        // Nothing happens if the shipping method field fails validation.
        if(this.shippingMethodPopupEditText.validate()){
            try {
                AutoshipNavegationManager anm = new AutoshipNavegationManager(getActivity());

                // Each exception caught below only prints a trace, and the screen stays where it
                // is.
                Fragment next = anm.next(this);
                String member_type = getArguments().getString("MemberType");
                Bundle args = new Bundle();
                // The next screen receives the same MemberType argument this screen was given.
                args.putString("MemberType", member_type);
                next.setArguments(args);
                ((MainActivity)getActivity()).addFragment(next);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

    }



}
