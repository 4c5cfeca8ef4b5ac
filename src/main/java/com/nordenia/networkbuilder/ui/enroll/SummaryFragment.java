/*
 * Shows the enrollment summary and reconciles it with a server-side calculation. On view creation
 * it reads the JSON the enrollment navigation manager holds, builds one list of section headers
 * and products, and sums PV into the local totals. It then sends the extracted SubmitEnroll
 * payload as a "CalculateEnroll" message through MessengerTask. The reply arrives in onResponse or
 * onError. A valid reply replaces the totals and each product's price, PV, UV and quantities by
 * SKU, and the updated JSON is written back to the navigation manager. prepareJsons must run
 * first, because the reply handler relies on the list and adapter it creates.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.CalculateEnroll;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.enroll.adapters.SummaryProductsAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummaryFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener {

    /**
     * List view that shows both order sections, initial and autoship.
     */
    private ListView initialOrderProductsList;
    /**
     * Adapter over localOrderItems. It is created in prepareJsons and reloaded after a successful
     * calculation.
     */
    private SummaryProductsAdapter mOrderProductsAdapter;

    /**
     * Holds the Totals object shared by both the local PV summing and the server reply handling.
     */
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    /**
     * Mixed list: a String for each section header followed by that section's Product entries.
     * updateProducts tells them apart by casting.
     */
    private ArrayList<Object> localOrderItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_enroll_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Handed the view before prepareJsons calls updateTotals on this helper.
        mTotalsHelper.onViewCreated(view, savedInstanceState);

        final EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
        String title = enm.getFragmentTitle(this);
        // The action bar's "next" button drives forward navigation; the title comes from the
        // navigation manager for this fragment.
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToNextFragment();
            }
            // Asks the navigation manager for the following fragment and pushes it onto
            // MainActivity.
            private void moveToNextFragment(){
                Fragment fragment;
                try {
                    fragment = enm.next(SummaryFragment.this);
                    // Forwards the "MemberType" argument unchanged. getArguments() must not be
                    // null here or this throws. A missing key puts null into the new bundle.
                    String memberType = getArguments().getString("MemberType");
                    Bundle extra = new Bundle();
                    extra.putString("MemberType", memberType);
                    fragment.setArguments(extra);
                    ((MainActivity)getActivity()).addFragment(fragment);
                } catch (JSONException e) {
                    // Each caught failure is only printed, so the user stays on this screen with
                    // no message.
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }, getActivity());

        initialOrderProductsList = (ListView) view.findViewById(R.id.summary_initial_order_lv);

        // The stored JSON must contain TOTALS, InitialOrderProducts, AutoshipOrderProducts and
        // SubmitEnroll, or prepareJsons throws JSONException.
        String jsonData = enm.getJsonData();
        JSONObject obj;
        try {
            obj = prepareJsons(jsonData);
            // Passing this as the listener routes the server reply to onResponse or onError. A
            // JSON failure above means no request is sent.
            MessengerTask.execute(getActivity(), this, obj, "CalculateEnroll");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the stored enrollment JSON, fills the summary list and local totals, and returns the
     * request body for the calculation call.
     */
    private JSONObject prepareJsons(String jsonData) throws JSONException {

        JSONObject jsonObj = new JSONObject(jsonData);
        Gson gson = new Gson();

        // Totals start from the stored TOTALS values, and the PV loops below add onto them rather
        // than starting from zero.
        mTotalsHelper.mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);

        JSONArray initialOrderItems = jsonObj.getJSONArray("InitialOrderProducts");
        JSONArray autoShipOrderItems = jsonObj.getJSONArray("AutoshipOrderProducts");
        JSONObject productJson;
        Product orderItem;
        localOrderItems = new ArrayList<Object>();
        // The header string goes in before the products so the adapter lists them beneath it.
        localOrderItems.add(getString(R.string.stencil__enroll_initial_order_detail));

        for (int i = 0; i < initialOrderItems.length(); i++) {
            productJson = initialOrderItems.getJSONObject(i);
            orderItem = new Product(productJson.getString("Name"));
            orderItem.PV = productJson.getInt("PV");
            // "Path" is optional. Every other field read here is required, and a missing one
            // aborts the whole preparation.
            if (productJson.has("Path")) {
                orderItem.path = productJson.getString("Path");
            }
            orderItem.Price = productJson.getDouble("Price");
            orderItem.Sku = productJson.getString("Sku");
            orderItem.Qty = productJson.getInt("Qty");
            localOrderItems.add(orderItem);
            // Adds PV times quantity, e.g. PV 20 with Qty 3 adds 60 to the initial order's
            // TotalPV.
            mTotalsHelper.mTotals.initialOrderTotals.TotalPV = mTotalsHelper.mTotals.initialOrderTotals.TotalPV + (orderItem.PV * orderItem.Qty);

        }

        localOrderItems.add(getString(R.string.stencil__enroll_autoship_order_detail));

        for (int i = 0; i < autoShipOrderItems.length(); i++) {
            productJson = autoShipOrderItems.getJSONObject(i);
            orderItem = new Product(productJson.getString("Name"));
            orderItem.PV = productJson.getInt("PV");
            if (productJson.has("Path")) {
                orderItem.path = productJson.getString("Path");
            }
            orderItem.Price = productJson.getDouble("Price");
            orderItem.Sku = productJson.getString("Sku");
            orderItem.Qty = productJson.getInt("Qty");
            localOrderItems.add(orderItem);
            // Same accumulation as above, but into the autoship order's totals.
            mTotalsHelper.mTotals.autoshipOrderTotals.TotalPV = mTotalsHelper.mTotals.autoshipOrderTotals.TotalPV + (orderItem.PV * orderItem.Qty);
        }

        // Run after both loops so the derived totals see the summed PV of both orders.
        mTotalsHelper.mTotals.calculate();
        mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), localOrderItems);
        initialOrderProductsList.setAdapter(mOrderProductsAdapter);

        mTotalsHelper.updateTotals(TotalsHelper.ENROLL);

        JSONObject submitEnroll = jsonObj.getJSONObject("SubmitEnroll");
        JSONObject consultant = submitEnroll.getJSONObject("Consultant");
        JSONObject initialOrder = submitEnroll.getJSONObject("InitialOrder");
        JSONArray autoshipOrderItems = submitEnroll.getJSONObject("AutoshipOrder").getJSONArray("OrderItems");
        // An autoship order with no items is dropped from the request. The reply then may carry no
        // AutoshipOrder, which proccessResponse handles. This change applies only to this parsed
        // copy, not the stored JSON.
        if (autoshipOrderItems.length() == 0 ){
            submitEnroll.remove("AutoshipOrder");
        }
        JSONObject initialOrderShipAddress = consultant.getJSONObject("ShipAddress");

        // The consultant's ship address becomes the initial order's ShippingAddress in the
        // request.
        initialOrder.put("ShippingAddress", initialOrderShipAddress);
        submitEnroll.put("InitialOrder", initialOrder);

        return submitEnroll;
    }

    /**
     * Applies the calculation reply. Initial order errors stop everything. Autoship errors keep
     * the new initial totals but skip refreshing the screen and stored data.
     */
    private void proccessResponse(CalculateEnroll ceResponse) {

        if (ceResponse != null) {

            InitialOrder initialOrder = ceResponse.InitialOrder;
            boolean hasErrors = false;
            // Substitutes an empty AutoshipOrder and ResponseStatus so a reply without autoship
            // data reads as success.
            AutoshipOrder autoShipOrder = ceResponse.AutoshipOrder != null ? ceResponse.AutoshipOrder : new AutoshipOrder();
            ResponseStatus ioRespStatus = initialOrder.ResponseStatus;
            ResponseStatus aoRespStatus = autoShipOrder.ResponseStatus != null ? autoShipOrder.ResponseStatus : new ResponseStatus();
            DialogFragment dialog;
            String calculateEnrollRes;
            // A non-empty ErrorCode shows the server message in dialog id 1. OK on that dialog
            // navigates back.
            if (ioRespStatus.ErrorCode != null && ioRespStatus.ErrorCode.length() != 0) {
                calculateEnrollRes = ioRespStatus.Message;
                dialog = MyAlertDialogFragment.newInstance(this, 1, "Error", calculateEnrollRes, getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            } else {
                // Replaced before the autoship check, so it stays replaced even if the autoship
                // part reports an error.
                mTotalsHelper.mTotals.initialOrderTotals = initialOrder.OrderTotal;
                if (aoRespStatus.ErrorCode != null && aoRespStatus.ErrorCode.length() != 0) {
                    calculateEnrollRes = aoRespStatus.Message;
                    dialog = MyAlertDialogFragment.newInstance(this, 1, "Error", calculateEnrollRes, getString(android.R.string.ok), null);
                    showDialogOnTop(dialog);
                    hasErrors = true;
                } else {
                    if (autoShipOrder.OrderTotal != null) {
                        mTotalsHelper.mTotals.autoshipOrderTotals = autoShipOrder.OrderTotal;
                    }else{
                        mTotalsHelper.mTotals.autoshipOrderTotals = new OrderTotal();
                        autoShipOrder.OrderItems = new ArrayList<OrderItem>();
                    }
                }

                if (!hasErrors) {
                    mTotalsHelper.mTotals.calculate();
                    mTotalsHelper.updateTotals(TotalsHelper.ENROLL);
                    // Updates the same Product objects the adapter already holds, then reloads so
                    // the new prices show.
                    updateProducts(localOrderItems, initialOrder.OrderItems, autoShipOrder.OrderItems);
                    mOrderProductsAdapter.reloadItems(localOrderItems);
                }
            }
        }
    }

    /**
     * First copies server values onto the summary products, then onto a freshly parsed
     * SubmitEnroll from the stored JSON, which is saved back together with the current totals.
     */
    public void updateProducts(List<Object> localOrderItems, List<OrderItem> ioItems, List<OrderItem> aoItems) {

        Product localProduct;
        OrderItem remoteProduct;

        for (Object localOrderItem : localOrderItems) {
            try {
                // Header strings fail this cast and are skipped by the catch below.
                localProduct = (Product) localOrderItem;
                // Matching is by SKU only, so a SKU present in both server lists gets the autoship
                // values, which are applied second.
                for (Iterator<OrderItem> iterator = ioItems.iterator(); iterator.hasNext(); ) {
                    remoteProduct = iterator.next();

                    if (localProduct.Sku.equals(remoteProduct.Sku)) {
                        localProduct.Price = remoteProduct.Price;
                        localProduct.PV = remoteProduct.PV;
                        localProduct.UV = remoteProduct.UV;
                        localProduct.availQty = remoteProduct.AvailQty;
                        localProduct.bkOdrQty = remoteProduct.BkOdrQty;
                    }
                }
                for (Iterator<OrderItem> iterator = aoItems.iterator(); iterator.hasNext(); ) {
                    remoteProduct = iterator.next();
                    if (localProduct.Sku.equals(remoteProduct.Sku)) {
                        localProduct.Price = remoteProduct.Price;
                        localProduct.PV = remoteProduct.PV;
                        localProduct.UV = remoteProduct.UV;
                        localProduct.availQty = remoteProduct.AvailQty;
                        localProduct.bkOdrQty = remoteProduct.BkOdrQty;
                    }
                }
            } catch (ClassCastException e) {
                // header views, ignore
            }
        }

        // Re-reads the stored JSON rather than the request built in prepareJsons, so the stored
        // SubmitEnroll still contains its AutoshipOrder.
        EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
        String jsonData = enm.getJsonData();
        Gson gson = new Gson();
        JSONObject jsonObj = null;
        SubmitEnroll localSubmitEnroll = null;
        try {
            jsonObj = new JSONObject(jsonData);
            localSubmitEnroll = gson.fromJson(jsonObj.getJSONObject("SubmitEnroll").toString(), SubmitEnroll.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        InitialOrder lInitialOrder;
        AutoshipOrder lAutoShipOrder;
        List<OrderItem> localIOItems;
        List<OrderItem> localAOItems;
        OrderItem localItem;

        // If parsing failed, nothing is written back and the stored JSON keeps its old values.
        if (localSubmitEnroll != null) {

            lInitialOrder = localSubmitEnroll.InitialOrder;
            localIOItems = lInitialOrder.OrderItems;
            // Same SKU matching as the summary list, here against the initial order's items only.
            for (Iterator<OrderItem> iterator = localIOItems.iterator(); iterator.hasNext(); ) {
                localItem = iterator.next();
                for (Iterator<OrderItem> iterator2 = ioItems.iterator(); iterator2.hasNext(); ) {
                    remoteProduct = iterator2.next();
                    if (localItem.Sku.equals(remoteProduct.Sku)) {
                        localItem.Price = remoteProduct.Price;
                        localItem.PV = remoteProduct.PV;
                        localItem.UV = remoteProduct.UV;
                        localItem.AvailQty = remoteProduct.AvailQty;
                        localItem.BkOdrQty = remoteProduct.BkOdrQty;
                    }
                }
            }

            lAutoShipOrder = localSubmitEnroll.AutoshipOrder;
            localAOItems = lAutoShipOrder.OrderItems;
            // Autoship items are matched only against the autoship reply list.
            for (Iterator<OrderItem> iterator2 = localAOItems.iterator(); iterator2.hasNext(); ) {
                    localItem = iterator2.next();
                    for (Iterator<OrderItem> iterator3 = aoItems.iterator(); iterator3.hasNext(); ) {
                        remoteProduct = iterator3.next();
                        if (localItem.Sku.equals(remoteProduct.Sku)) {
                            localItem.Price = remoteProduct.Price;
                            localItem.PV = remoteProduct.PV;
                            localItem.UV = remoteProduct.UV;
                            localItem.AvailQty = remoteProduct.AvailQty;
                            localItem.BkOdrQty = remoteProduct.BkOdrQty;
                        }
                    }
            }

            try {
                String json = gson.toJson(localSubmitEnroll);
                // The updated SubmitEnroll and totals replace their keys in the stored JSON, so
                // later screens see server prices.
                jsonObj.put("SubmitEnroll", new JSONObject(json));
                String mTotalsJson = gson.toJson(mTotalsHelper.mTotals);
                jsonObj.put("TOTALS", new JSONObject(mTotalsJson));
                enm.setJsonData(jsonObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPositiveClick(int id) {
        // Only id 1 is used by this fragment's dialogs, and it means an error, so confirming it
        // returns to the previous screen.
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
        // Nothing to do
    }

    private void moveToPrevFragment() {
        ((MainActivity) getActivity()).onBackPressed();
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    /**
     * The raw reply is deserialized as CalculateEnroll and passed on. A null result is ignored by
     * proccessResponse.
     */
    @Override
    public void onResponse(String messageType, String msg) {
        proccessResponse(gson.fromJson(msg, CalculateEnroll.class));
    }

    @Override
    public void onError(String messageType, Exception e) {
        // Transport failures reuse dialog id 1, so OK here also navigates back.
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, "Error", e.getMessage(), getString(android.R.string.ok), null);
        showDialogOnTop(dialog);
    }

}
