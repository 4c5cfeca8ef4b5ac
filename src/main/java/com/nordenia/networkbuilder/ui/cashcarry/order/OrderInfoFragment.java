/*
 * Runs one step of an order flow: it restores the order from saved JSON when the screen resumes,
 * shows its totals and consumer fields, and checks the entered data when the action bar's next
 * button is pressed. If a corporate ID is present, it first sends a "CCValidateMember" request. A
 * valid member reply is then followed by a "CCVerifyAddress" request if the billing address is
 * complete, or else the flow moves straight to the next step. An address reply either shows an
 * error dialog, or fills in the returned billing address and moves on. On pause, the edited order
 * is written back as JSON to both the navigation manager and the cart row.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.cashcarry.OrderInfoInterface;
import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.core.enroll.entity.ValidateMemberResponse;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote replies come back through the TaskListener callbacks, and onResponse picks its handler by
 * the message type string that was passed to MessengerTask.execute.
 */
public class OrderInfoFragment extends BaseFragment implements TaskListener {
    /**
     * Holds the current OrderPojo and binds it to the view. Every button click and every reply
     * reads getData(), so the data must already have been set in onResume.
     */
    @Inject
    private OrderInfoInterface orderInterface;

    /**
     * Its order totals object is replaced in each onResume before updateTotals is called.
     */
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    final Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__fragment_order_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Android calls onViewCreated before onResume, so the helper's views are bound before
        // onResume writes values into it.
        mTotalsHelper.onViewCreated(view, savedInstanceState);

        // The title comes from where this fragment sits in the flow, as reported by the navigation
        // manager.
        OrderNavegationManager onm = new OrderNavegationManager(getActivity());
        String title = onm.getFragmentTitle(this);
        getActivity().setTitle(title);
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next),
                0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Nothing is sent unless check(true) passes. A corporate ID takes
                            // priority, and in that case the address check waits for the member
                            // reply in onResponse.
                            if (check(true)) {
                                if (isDistributorIsComplete(orderInterface.getData())) {
                                    MessengerTask.execute(getActivity(), OrderInfoFragment.this, getDistributorJson(orderInterface.getData()), "CCValidateMember");
                                } else {
                                    // When there is no corporate ID, a complete billing address is
                                    // sent for verification; otherwise the flow advances with no
                                    // remote call.
                                    if (isAddressComplete()) {
                                        MessengerTask.execute(getActivity(), OrderInfoFragment.this, getAddressJson(orderInterface.getData()), "CCVerifyAddress");

                                    } else {
                                        nextFragment();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (LeapException e) {
                            e.printStackTrace();
                        }
                    }
                }, getString(R.string.stencil__cancel), 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hide the action bar and then leave this step. onPause still runs
                        // afterwards and saves the order.
                        if (getActivity().getActionBar().isShowing())
                            getActivity().getActionBar().hide();
                        getFragmentManager().popBackStack();
                    }

                }, getActivity());
        // The interface gets the view and the arguments now, but its data is only set later, in
        // onResume.
        orderInterface.onViewCreated(view, getArguments());
    }


    @Override
    public void onResume() {
        super.onResume();
        if (!getActivity().getActionBar().isShowing())
            getActivity().getActionBar().show();

        OrderNavegationManager onm = new OrderNavegationManager(getActivity());
        // The whole order is rebuilt from the navigation manager's JSON, so changes made on other
        // steps appear every time this fragment resumes.
        OrderPojo data = gson.fromJson(onm.getJsonData(), OrderPojo.class);
        orderInterface.setData(data);
        // The helper now shares the restored order's totals object, so the subtotal assignment
        // below also changes data.totals.orderSendOrderTotals.
        mTotalsHelper.mTotals.orderSendOrderTotals = data.totals.orderSendOrderTotals;
        // A subtotal of 0 counts as unset. For example, subtotal 0 with SubtotalAmount 42.5 keeps
        // 42.5, while subtotal 30 replaces it with 30.
        mTotalsHelper.mTotals.orderSendOrderTotals.SubtotalAmount = (data.totals.subtotal == 0 ? data.totals.orderSendOrderTotals.SubtotalAmount : data.totals.subtotal);
        mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);

        // Consumer and billing fields are filled only when the saved order already has a consumer.
        if (data.submitOrder.Consumer != null) {
            orderInterface.fillConsumer(data.submitOrder.Consumer);
            orderInterface.fillBillAddress(data.submitOrder.Consumer.BillAddress);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity().getActionBar().isShowing())
            getActivity().getActionBar().hide();
        OrderNavegationManager enm = new OrderNavegationManager(getActivity());
        // The JSON is serialized once and the same string goes to the navigation manager and to
        // the cart row matched by CartId, so the resumed screen and the stored cart stay in step.
        String jsonData = gson.toJson(orderInterface.getData());
        enm.setJsonData(jsonData);

        ContentUriCarts content = new ContentUriCarts(getActivity());
        ContentValues valuesCard = new ContentValues();
        valuesCard.put("extra_data", jsonData);
        content.update(valuesCard, "cart_id=?", new String[]{orderInterface.getData().CartId});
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
        // Only the reply's length is logged, not its content.
        Log.v(messageType, "length=" + (msg == null ? 0 : msg.length()));
        if (messageType.equals("CCValidateMember")) {
            // isAddressComplete is passed in so that proccessDistributor can advance on its own
            // when no address check will follow. The address request is sent only when the member
            // is valid and the address is complete.
            if (proccessDistributor(gson.fromJson(msg, ValidateMemberResponse.class), isAddressComplete())
                    && isAddressComplete()) {
                try {
                    MessengerTask.execute(getActivity(), OrderInfoFragment.this, getAddressJson(orderInterface.getData()), "CCVerifyAddress");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (LeapException e) {
                    e.printStackTrace();
                }
            }
        } else if (messageType.equals("CCVerifyAddress")) {
            proccessValidateAddress(gson.fromJson(msg, ValidateAddressResponse.class));
        }
    }

    @Override
    public void onError(String messageType, Exception e) {
    }

    /**
     * Builds
     * {"Addresses":[{"Id":"BillingAddress","Address":{Address1,Zip,City,State,Country:"USA"}}]}
     * from the consumer's billing address. When Address1 is null, the array is left empty.
     * proccessValidateAddress later matches the "BillingAddress" Id in the reply.
     */
    private JSONObject getAddressJson(OrderPojo orderPojo) throws JSONException, LeapException {

        String bAddress1 = orderPojo.submitOrder.Consumer.BillAddress.Address1;
        String bZip = orderPojo.submitOrder.Consumer.BillAddress.Zip;
        String bCity = orderPojo.submitOrder.Consumer.BillAddress.City;
        String bState = orderPojo.submitOrder.Consumer.BillAddress.State;


        JSONArray addresses = new JSONArray();
        JSONObject addressBillingJS = new JSONObject();
        JSONObject objectBillingJS = new JSONObject();

        JSONObject addressesReq = new JSONObject();
        if (bAddress1 != null) {
            addressBillingJS.put("Address1", bAddress1);
            addressBillingJS.put("Zip", bZip);
            addressBillingJS.put("City", bCity);
            addressBillingJS.put("State", bState);
            addressBillingJS.put("Country", "USA");


            objectBillingJS.put("Id", "BillingAddress");
            objectBillingJS.put("Address", addressBillingJS);
            addresses.put(objectBillingJS);
        }
        addressesReq.put("Addresses", addresses);
        return addressesReq;
    }


    /**
     * Builds the member validation body, {"MemberId": corporateID}, from the consumer's corporate
     * ID.
     */
    private JSONObject getDistributorJson(OrderPojo orderPojo) throws JSONException, LeapException {
        String corporateID = orderPojo.submitOrder.Consumer.CorporateID;
        JSONObject memberJS = new JSONObject();
        if (corporateID != null || corporateID.length() > 0) {
            memberJS.put("MemberId", corporateID);
        }
        return memberJS;
    }

    /**
     * Checks the results in order. The first result with no address, or with status "Invalid",
     * shows a dialog titled with its Id and the text "ErrorCode-Message", then stops the loop and
     * blocks advancing. Each valid BillingAddress result before that point overwrites the form's
     * billing address. An empty result list leaves firstOk true, so the flow advances.
     */
    private void proccessValidateAddress(ValidateAddressResponse jsonresult) {
        boolean firstOk = true;
        for (ResultAddr localResult : jsonresult.ResultAddr) {

            boolean addressIsnull = localResult.Address == null
                    ? true : false;

            if (addressIsnull || localResult.ValidationStatus.equals("Invalid")) {
                firstOk = false;
                DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderInfoFragment.this, 1, localResult.Id,
                        localResult.ErrorCode + "-" + localResult.Message, getString(android.R.string.ok),
                        null);
                showDialogOnTop(dialog);
                break;

            } else {
                if (localResult.Id.equals("BillingAddress")) {

                    orderInterface.fillBillAddress(localResult.Address);
                }
            }
        }
        if (firstOk) {

            nextFragment();
        }
    }

    /**
     * Shows the invalid-sponsor dialog and returns false when there is no Member or its Status is
     * "Invalid". When the member is valid, it calls nextFragment itself only if isCompleteAddress
     * is false; otherwise the address reply decides whether to advance.
     */
    private boolean proccessDistributor(ValidateMemberResponse jsonresult, boolean isCompleteAddress) {
        if (jsonresult.Member == null || "Invalid".equals(jsonresult.Member.Status)) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderInfoFragment.this, 1, getString(R.string.stencil__dialog_Error),
                    getString(R.string.stencil__enroll_sponsor_invalid_value), getString(android.R.string.ok), null);
            showDialogOnTop(dialog);
            return false;
        }
        if (!isCompleteAddress)
            nextFragment();
        return true;
    }

    /**
     * Complete means a consumer exists and its billing Address1, City and State are all non-empty.
     * Zip is not checked here.
     */
    private boolean isAddressComplete() {
        Consumer consumer = orderInterface.getData().submitOrder.Consumer;
        return consumer != null && consumer.BillAddress.Address1.length() > 0 && consumer.BillAddress.City.length() > 0 && consumer.BillAddress.State.length() > 0;
    }

    /**
     * A non-empty CorporateID sends the next button down the member validation path before any
     * address check.
     */
    private boolean isDistributorIsComplete(OrderPojo orderPojo) {
        String distributorID = orderPojo.submitOrder.Consumer.CorporateID;
        return distributorID.length() > 0;
    }

    /**
     * Gets the following step from the navigation manager and hands it this fragment's arguments.
     * It then adds the step through the host activity, which must be a DynamicCatalogActivity or a
     * Gallery.
     */
    private void nextFragment() {
        OrderNavegationManager onm = new OrderNavegationManager(getActivity());
        Fragment fragment = onm.next(this);
        fragment.setArguments(getArguments());

        if (getActivity() instanceof DynamicCatalogActivity)
            ((DynamicCatalogActivity) getActivity()).addFragment(fragment);
        else
            ((Gallery) getActivity()).addFragment(fragment);
    }

}
