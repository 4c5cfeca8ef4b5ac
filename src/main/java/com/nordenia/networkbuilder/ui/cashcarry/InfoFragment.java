/*
 * Runs the enrollment info step: the injected EnrollInfoInterface drives the form and TotalsHelper
 * shows the order totals. onResume loads the stored enroll JSON into the interface and totals, and
 * onPause writes the interface data back, so edits survive moving between steps. The Next action
 * checks the form and the terms acceptance, then sends the enrollee to "CCValidateEnrollee".
 * onResponse reads the reply as address validation results: the first failure shows an error
 * dialog, and otherwise the returned addresses are copied into the form and the flow moves to the
 * next fragment with the same arguments.
 */
package com.nordenia.networkbuilder.ui.cashcarry;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.cashcarry.EnrollInfoInterface;
import com.nordenia.networkbuilder.core.cashcarry.EnrollNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

public class InfoFragment extends BaseFragment implements TaskListener {
    /**
     * Gets its view in onViewCreated and its totals in onResume, which then refreshes it.
     */
    private TotalsHelper mTotalsHelper = new TotalsHelper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__fragment_enroll_info, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTotalsHelper.onViewCreated(view, savedInstanceState);
        EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());
        // The step title from the navigation manager is used both as the activity title and in the
        // custom action bar.
        String title = enm.getFragmentTitle(this);
        getActivity().setTitle(title);
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    	// The request goes out only when check(true) passes and the terms are
                    	// accepted; its result comes back through onResponse.
                    	if (check(true)) {
                        if (enrollInterface.acceptTermsAndCondition()) {
                            MessengerTask.execute(getActivity(),
                                    InfoFragment.this, getEnrollJson(), "CCValidateEnrollee");

                        } else {
                            String title = getString(R.string.stencil__dialog_Error);

                            String message = getString(R.string.stencil__enroll_disclaimer_agree_dialgo);

                            // Request code 1 marks this dialog as the terms-not-accepted error.
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                                    InfoFragment.this, 1, title,
                                    message,
                                    getString(android.R.string.ok), null);
                            showDialogOnTop(dialog);
                        }
                    }
                }
                }, getActivity());

        // Binds the form to the view and arguments here; its data is supplied later, in onResume.
        enrollInterface.onViewCreated(view, getArguments());
    }

    @Inject
    private EnrollInfoInterface enrollInterface;

    @Override
    public void onResume() {
        super.onResume();

        EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());
        // Re-read on every resume, so changes stored by other steps appear here.
        final EnrollPojo data = gson.fromJson(enm.getJsonData(), EnrollPojo.class);

        enrollInterface.setData(data);

        // Totals come from the stored data and are redrawn in enroll mode.
        mTotalsHelper.mTotals = data.totals;

        mTotalsHelper.updateTotals(TotalsHelper.ENROLL);
    }

    @Override
    public void onPause() {
        super.onPause();

        EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());
        // Persists the form data so onResume and the other steps read the latest edits.
        String jsonData = gson.toJson(enrollInterface.getData());
        enm.setJsonData(jsonData);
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
        // Only the length is logged; a null message logs 0.
        Log.v(messageType, "length=" + (msg == null ? 0 : msg.length()));

        // Every response is parsed as an address validation result, whatever the message type.
        proccessValidateAddress(gson.fromJson(msg, ValidateAddressResponse.class));
    }

    @Override
    public void onError(String messageType, Exception e) {

    }

    public String getEnrollJson() {
        // Only the submitEnroll part of the data is sent for validation.
        return gson.toJson(enrollInterface.getData().submitEnroll);
    }

    private void proccessValidateAddress(ValidateAddressResponse jsonresult) {
        boolean firstOk = true;
        // Results are handled in order, and the loop stops at the first one that has no address or
        // a status of "Invalid". Valid results before it have already been copied into the form,
        // and an empty list counts as success.
        for (ResultAddr localResult : jsonresult.ResultAddr) {
            boolean addressIsnull = (localResult.Address == null);
            if (addressIsnull
                    || localResult.ValidationStatus.equals("Invalid")) {
                firstOk = false;


                // The dialog title is the result Id, and the message is the error code and message
                // joined by "-".
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                        1,
                        localResult.Id,
                        localResult.ErrorCode + "-" + localResult.Message,
                        getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
                break;
            } else {

                // Only the "ShipAddress" and "BillAddress" ids are copied back; other ids are
                // ignored.
                if (localResult.Id.equals("ShipAddress")) {
                    enrollInterface.fillShipAddress(localResult.Address);
                } else if (localResult.Id.equals("BillAddress")) {
                    enrollInterface.fillBillAddress(localResult.Address);
                }
            }

        }
        if (firstOk) {
            EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());
            // The next step gets this fragment's arguments; the activity must be a WSHMainActivity
            // for the cast to hold.
            Fragment fragment = enm.next(this);
            fragment.setArguments(getArguments());

            ((WSHMainActivity) getActivity()).addFragment(fragment);
        }
    }

}
