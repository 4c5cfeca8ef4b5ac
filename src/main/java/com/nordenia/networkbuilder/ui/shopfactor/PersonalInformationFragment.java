/*
 * Collects a new member's personal details and sends them as a lead registration after the sponsor
 * has been validated. Form fields are handled by the injected delegate, which binds to the
 * inflated view, builds the request and clears the form. Tapping Done in the action bar or the
 * submit button sends a RegisterLead request through MessengerTask, with the sponsor id and user
 * name taken from this fragment's arguments. MessengerTask then calls back here to show and
 * dismiss its progress dialog and to deliver the reply, which opens an error or success dialog.
 */
package com.nordenia.networkbuilder.ui.shopfactor;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.core.enroll.entity.PreEnrollRequest;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

public class PersonalInformationFragment extends BaseFragment implements TaskListener {

    /**
     * The delegate owns the form: this fragment hands it the inflated view, asks it for the
     * request to send, and tells it to clear the form only after a successful reply.
     */
    @Inject PreEnrollPersonalInformationInterface preEnrollInterface;
    /**
     * enroll button on top of actionbar
     */
    private View.OnClickListener sendPreEnroll = new View.OnClickListener(){
        // Shared by the action bar Done button and the in-layout submit button, so both take the
        // same check and send path.
        public void onClick(View v) {

            // The request is sent only when check(true) returns true; otherwise the click does
            // nothing here.
            if (check(true)) {
                MessengerTask.execute(getActivity(), PersonalInformationFragment.this, getPreEnrollJson(), MessengerTask.TYPE_REGISTER_LEAD);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.networkbuilder__fragment_pre_enroll_personal_information, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Empty title, Done wired to the send listener, and Back popping this fragment off the
        // back stack at once.
        ActionBarCustomizationUtil.makeActionBar(
                "",
                getString(R.string.stencil__done),
                0,
                sendPreEnroll,
                getString(R.string.stencil__back),
                R.drawable.back_big,
                new View.OnClickListener(){
                        @Override
                        public void onClick(View arg0) {
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        }
                },
                getActivity()
        );

        Button submit = (Button) view.findViewById(R.id.stencil__submit_button);
        // The submit button is optional in the layout; without it, only the action bar Done button
        // can send.
        if (submit != null) {
            submit.setOnClickListener(sendPreEnroll);
        }
        // Called after the buttons are wired so the delegate can bind its own fields to the same
        // view.
        preEnrollInterface.onViewCreated(view, savedInstanceState);
    }

    private String getPreEnrollJson(){

        PreEnrollRequest request = preEnrollInterface.getPreEnrollRequest();
        // These arguments are filled by SponsorFragment after a valid member reply, and they
        // overwrite any sponsor values the delegate put in the request.
        request.SponsorId = getArguments().getString(SponsorFragment.ARG_SPONSOR_ID);
        request.SponsorUserName = getArguments().getString(SponsorFragment.ARG_SPONSOR_USR);

        // Serialized with the inherited gson and passed to the String overload of
        // MessengerTask.execute.
        return gson.toJson(request);
    }

    /**
     * Show dialog fragment on top in the MainActivity fragment hierarchy
     * @param dialog
     */
    @Override
    public void onDialogShow(DialogFragment dialog){

        showDialogOnTop(dialog);
    }

    /**
     * dismiss dialog fragment on top in the MainActivity fragment hierarchy
     * @param dialog
     */
    @Override
    public void onDialogDismis(DialogFragment dialog){

        dismissDialogOnTop(dialog);

    }

    @Override
    public void onResponse(String messageType, String msg) {
        // The reply is read as a ValidateAddressResponse, and only ResponseStatus.Message decides
        // the outcome.
        ValidateAddressResponse response = gson.fromJson(msg, ValidateAddressResponse.class);

        DialogFragment dialog;

        // Any non-empty message counts as a failure and is shown as is; a null status, a null
        // message or "" all fall through to success.
        if (response.ResponseStatus != null && response.ResponseStatus.Message != null && !response.ResponseStatus.Message.equals("")){
            dialog = MyAlertDialogFragment.newInstance(
                    PersonalInformationFragment.this,
                    1,
                    getString(R.string.stencil__dialog_Error),
                    response.ResponseStatus.Message,
                    getString(android.R.string.ok),
                    null);
            showDialogOnTop(dialog);
        } else {
            dialog = MyAlertDialogFragment.newInstance(
                    PersonalInformationFragment.this,
                    1,
                    getString(R.string.networkbuilder__pre_enroll_enrollment),
                    getString(R.string.networkbuilder__pre_enroll_success),
                    getString(android.R.string.ok),
                    null);
            showDialogOnTop(dialog);
            // The form is cleared only on success, so after an error the user can correct the
            // fields and send again.
            preEnrollInterface.clearForm();
        }
    }

    @Override
    public void onError(String messageType, Exception e) {

    }
}
