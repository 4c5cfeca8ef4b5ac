/*
 * First step of pre-enrollment: the user enters a sponsor's member id, which is checked with a
 * ValidateMember request through MessengerTask. When the reply names a member whose status is not
 * "Invalid", a PersonalInformationFragment is created with the sponsor id and user name as
 * arguments and handed to the host activity. Otherwise an error dialog is shown. A call-us button
 * opens the dialer with a configured phone number. Progress and result dialogs come through the
 * TaskListener callbacks this fragment implements.
 */
package com.nordenia.networkbuilder.ui.shopfactor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nordenia.networkbuilder.core.enroll.entity.ValidateMemberResponse;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class SponsorFragment extends BaseFragment implements TaskListener {

    /**
     * Bundle keys shared with PersonalInformationFragment, which reads the same two values back;
     * protected so that class in this package can use them.
     */
    protected static final String ARG_SPONSOR_ID = "sponsorId";
    protected static final String ARG_SPONSOR_USR = "sponsorUsername";

    /**
     *
     * stores the sponsor id
     */
    private PopupEditText sponsorPopupEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.networkbuilder__fragment_pre_enroll_sponsor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Assigned here and read both when sending the request and again when the reply arrives.
        sponsorPopupEditText = (PopupEditText) view.findViewById(R.id.limu__sponsor_code);

        // next button on the top of the actionbar
        ActionBarCustomizationUtil.makeActionBar(
                "",
                getString(R.string.stencil__next),
                new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {

                        // The request is sent only when check(false) returns true.
                        if (check(false)) {

                            // The request body is a JSON object with a single MemberId key holding
                            // the typed text; it goes through the JSONObject overload of execute,
                            // which converts it to a string.
                            JSONObject registerLead = new JSONObject();
                            try {
                                registerLead.put("MemberId", sponsorPopupEditText.getText().toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            MessengerTask.execute(getActivity(), SponsorFragment.this, registerLead, MessengerTask.TYPE_VALIDATE_MEMBER);
                        }

                    }
                },
                getActivity()
        );

        // No null check here, so the layout must contain this button, unlike the optional submit
        // button on the next screen.
        Button callUsButton = (Button) view.findViewById(R.id.stencil__callus_button);
        callUsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                String numero = "tel:"+getString(R.string.networkbuilder__pre_enroll_phone_number);
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(numero));

                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
            }
        });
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

        // The reply is read as a ValidateMemberResponse, and the Member object decides the branch.
        ValidateMemberResponse response = gson.fromJson(msg, ValidateMemberResponse.class);

        // A missing Member and a Status of "Invalid" show the same error; any other status, for
        // example "Active", moves on to the next screen.
        if (response.Member == null){

            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    SponsorFragment.this,
                    1,
                    getString(R.string.stencil__dialog_Error),
                    getString(R.string.stencil__enroll_sponsor_invalid_value),
                    getString(android.R.string.ok),
                    null);

            showDialogOnTop(dialog);

        } else if(response.Member.Status.equals("Invalid")){

            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    SponsorFragment.this,
                    1,
                    getString(R.string.stencil__dialog_Error),
                    getString(R.string.stencil__enroll_sponsor_invalid_value),
                    getString(android.R.string.ok),
                    null);

            showDialogOnTop(dialog);

        } else {

            Bundle args = new Bundle();
            // The id is read from the field when the reply arrives, so it is whatever the field
            // holds at that moment; the user name comes from the reply.
            args.putString(ARG_SPONSOR_ID, sponsorPopupEditText.getText().toString());
            args.putString(ARG_SPONSOR_USR, response.Member.UserName);

            // The new screen is handed to the host through addFragment, which requires the host
            // activity to be a MainActivity.
            PersonalInformationFragment messages = new PersonalInformationFragment();
            messages.setArguments(args);

            ((MainActivity)getActivity()).addFragment(messages);
        }
    }

    @Override
    public void onError(String messageType, Exception e) {

    }
}
