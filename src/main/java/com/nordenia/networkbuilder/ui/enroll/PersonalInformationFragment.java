/*
 * Drives the personal-information step of enrollment: it collects form data through the injected
 * EnrollPersonalInformationInterface, gathers up to two signatures, and validates the enrollee
 * with the server before moving on. The action-bar Next button runs its checks in order, then
 * sends the enrollment JSON as a "ValidateEnrollee" message. The reply comes back through
 * onResponse, which corrects addresses and either navigates to the next fragment or shows errors.
 * A "LookupLeads" message lets the user fill the form from a chosen lead. Form state outlives the
 * fragment in the navigation manager's shared JSON: onResume loads its "SubmitEnroll" part and
 * onPause writes it back.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.core.enroll.EnrollPersonalInformationInterface;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.Lead;
import com.nordenia.networkbuilder.core.enroll.entity.LookupLeads;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInformationFragment extends BaseFragment implements TaskListener,View.OnClickListener {
    
	public static final boolean DEBUG=false;
    /**
     * Passed to SignDialgoFragment to say which document is being signed: SIGN_POLICE pairs with
     * the policies button and SIGN_TERMS with the terms button.
     */
    public static final int SIGN_POLICE = 1;
    public static final int SIGN_TERMS = 2;
    
	@Inject
    private AuthenticatorService authenticatorService;
	
	@Inject
	private EnrollPersonalInformationInterface enrollInterface;

    private TotalsHelper mTotalsHelper = new TotalsHelper();
    private String memberType;
    /**
     * Base64 signature images, null while unsigned. Only the dialog listeners below set them, and
     * the Next handler reads them.
     */
    private String imagePoliceBase64;
    private String imageConditionBase64;
    private Button signPolice;
    private Button signTerms;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_enroll_personal_information, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        mTotalsHelper.onViewCreated(view, savedInstanceState);
        
        // sign
        signPolice = (Button) view.findViewById(R.id.networkbuilder__enroll_sign);
        // Each sign button is optional in the layout, and when one is absent the Next handler does
        // not demand that signature. The label shows sign or re-sign depending on whether an image
        // is already held.
        if(signPolice != null) {
            signPolice.setOnClickListener(this);
            if(imagePoliceBase64 == null){
                signPolice.setText(view.getResources().getString(R.string.stencil__enroll_sign));
            }else{
                signPolice.setText(view.getResources().getString(R.string.stencil__enroll_resign));
            }
        }

        signTerms = (Button) view.findViewById(R.id.networkbuilder__enroll_sign_term);
        if (signTerms != null) {
            signTerms.setOnClickListener(this);
            if (imageConditionBase64 == null) {
                signTerms.setText(view.getResources().getString(R.string.stencil__enroll_sign));
            } else {
                signTerms.setText(view.getResources().getString(R.string.stencil__enroll_resign));
            }
        }

        EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		String title = enm.getFragmentTitle(this);
        
		getActivity().setTitle(title);
        
		// Next button handler. The order of checks matters: an expired purchase stops everything,
		// then the Promoter password is checked, then the signatures, then check(true). Only when
		// all of them pass is the address filled and the enrollment sent for validation.
		ActionBarCustomizationUtil.makeActionBar(
                title, 
                getString(R.string.stencil__next),
                new View.OnClickListener() {
                    public void onClick(View v) 
                    {
                        // memberType is assigned further down in onViewCreated; this code runs
                        // only on a click, after that assignment. The password check applies to
                        // the "Promoter" type alone.
                        boolean passwordMismatch = false;
                        
                        if (authenticatorService.validatePurchaseExpiration()) {
                            BaseFragmentActivity.notifyPurchase();
                        }
                        else {
                            // Validates password match
                            if (memberType.equals("Promoter") && !enrollInterface.hasValidPassword()) {
                                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                                        PersonalInformationFragment.this,
                                        getResources(), 
                                        "Password mismatch"
                                    );
                                showDialogOnTop(dialog);
                                passwordMismatch = true;
                            }
                        
                            if (!passwordMismatch) {
                                // Blocks when a button that is present has no signature. Only one
                                // dialog is shown, and the policies message takes precedence when
                                // both signatures are missing.
                                if ((signTerms != null && imageConditionBase64 == null) ||
                                    (signPolice != null && imagePoliceBase64 == null))
                                {
                                    if (imagePoliceBase64 == null) {
                                        DialogFragment dialog =
                                                MyAlertDialogFragment.newInstance(
                                                        PersonalInformationFragment.this,
                                                        getResources(),
                                                        "Please sign Policies and Procedures"
                                                    );
                                            showDialogOnTop(dialog);
                                    } else if (imageConditionBase64 == null) {
                                            DialogFragment dialog =
                                                    MyAlertDialogFragment.newInstance(
                                                            PersonalInformationFragment.this,
                                                            getResources(),
                                                            "Please sign Terms and Conditions"
                                                        );
                                            showDialogOnTop(dialog);
                                    }
                                } else {
                                    if (check(true)) {
                                        // The address is filled before getEnrollJson so that the
                                        // sent JSON carries it. The reply is handled in onResponse
                                        // under the same "ValidateEnrollee" type.
                                        enrollInterface.fillAddress();
                                        
                                        try
                                        {
                                            MessengerTask.execute(
                                                PersonalInformationFragment.this.getActivity(),
                                                PersonalInformationFragment.this,
                                                enrollInterface.getEnrollJson(),
                                                "ValidateEnrollee");
                                            
                                        } catch (LeapException e)
                                        {
                                            e.printStackTrace();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                },
                getActivity()
            );

        // Read from the arguments here, after the action bar is built;
        // enrollInterface.onViewCreated below receives it as well.
        memberType = this.getArguments().getString("MemberType");

        Button lookupPopupButton = (Button) view.findViewById(R.id.networkbuilder__enroll_lookup_leads);
        // The leads lookup button is optional in the layout. It sends only the sponsor id, and the
        // reply is handled in onResponse as "LookupLeads".
        if(lookupPopupButton != null) {
            lookupPopupButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) 
                {
                    try
                    {
                        JSONObject lookupLeadsJS = new JSONObject();
                        lookupLeadsJS.put("SponsorId",enrollInterface.getSponsorId());

                        MessengerTask.execute(
                                PersonalInformationFragment.this.getActivity(),
                                PersonalInformationFragment.this,
                                lookupLeadsJS,
                                "LookupLeads");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        enrollInterface.onViewCreated(view, memberType);
    }
    
    /**
     * Opens the signature dialog for whichever sign button was tapped, passing the current image
     * and the matching document constant. Only that document's listener is set and the other is
     * cleared, so the accepted image lands in the right field. Both dialogs use the tag
     * "fragment_sign".
     */
    @Override
    public void onClick(View view) {
        if (view == signPolice) {
            FragmentManager fm = this.getFragmentManager();
            SignDialgoFragment signDialogFragment = SignDialgoFragment.newInstance(imagePoliceBase64,SIGN_POLICE);
            signDialogFragment.setListenerPolice(signaturePoliceDialogListener);
            signDialogFragment.setListenerCondition(null);
            signDialogFragment.show(fm,"fragment_sign");
        } else if (view == signTerms) {
            FragmentManager fm = this.getFragmentManager();
            SignDialgoFragment  signDialogFragment = SignDialgoFragment.newInstance(this.imageConditionBase64,SIGN_TERMS);
            signDialogFragment.setListenerCondition(signatureConditionDialogListener);
            signDialogFragment.setListenerPolice(null);
            signDialogFragment.show(fm,"fragment_sign");
        }
    }
    
    private SignDialgoFragment.SignaturePoliceDialogListener signaturePoliceDialogListener =
            new SignDialgoFragment.SignaturePoliceDialogListener() {

                // Stores the accepted image, and a null image resets the label to sign. When the
                // isTablet resource is false, the activity's orientation is then set to portrait.
                public void onAcceptClick(String image)
                {
                    imagePoliceBase64 = image;
                    if (image == null) {
                        signPolice.setText(getResources().getString(R.string.stencil__enroll_sign));
                    } else {
                        signPolice.setText(getResources().getString(R.string.stencil__enroll_resign));
                    }
                    boolean isTablet = getResources().getBoolean(R.bool.isTablet);
                    
                    if (!isTablet) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                }
            };

    private SignDialgoFragment.SignatureConditionDialogListener signatureConditionDialogListener =
            new SignDialgoFragment.SignatureConditionDialogListener() {

                // Works the same way as the policies listener, but for the terms signature and its
                // button.
                public void onAcceptClick(String image) {
                    imageConditionBase64 = image;
                    if (image == null) {
                        signTerms.setText(getResources().getString(R.string.stencil__enroll_sign));
                    } else {
                        signTerms.setText(getResources().getString(R.string.stencil__enroll_resign));
                    }
                    boolean isTablet = getResources().getBoolean(R.bool.isTablet);
                    
                    if (!isTablet) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                }
            };
    	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloads the saved SubmitEnroll on every resume, so data written by onPause is handed
		// back to the form.
		enrollInterface.setData(getSubmitEnrollFromJson());
	}
	 
	
	/**
	 * Reads the navigation manager's JSON and deserializes its "SubmitEnroll" object. If the key
	 * is missing, "{}" is parsed instead, giving a SubmitEnroll with default fields; e.g.
	 * {"Step":2} yields the result of parsing "{}". If the whole JSON fails to parse, a new
	 * SubmitEnroll is returned.
	 */
	private SubmitEnroll getSubmitEnrollFromJson(){
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		String jsonData = enm.getJsonData();
		SubmitEnroll enroll = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			String submit = "{}";
			if(jsonObj.has("SubmitEnroll")){
				submit = jsonObj.getJSONObject("SubmitEnroll").toString();
			}
			enroll = gson.fromJson(submit, SubmitEnroll.class);
		} catch (JSONException e) {
			e.printStackTrace();
			enroll = new SubmitEnroll();
		}
		return enroll;
	}
	 
	
	/**
	 * Saves the form without losing the other keys. The stored SubmitEnroll is loaded and passed
	 * to enrollInterface.getSubmitEnroll, and the result is written back under "SubmitEnroll". If
	 * parsing fails, the JSON read at the start is stored unchanged.
	 */
	@Override
	public void onPause() {
		super.onPause();
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		String jsonData = enm.getJsonData();
	 
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			String submit = gson.toJson(enrollInterface.getSubmitEnroll(getSubmitEnrollFromJson()));
			jsonObj.put("SubmitEnroll", new JSONObject(submit));
			jsonData = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		enm.setJsonData(jsonData);
		
	}
	
	private void proccessValidateEnrollResponse(final ValidateAddressResponse response)
	{
		// An empty or missing address result counts as valid. Navigation happens only when
		// ErrorCode is present and empty. Code "2001" shows the server message, and any other
		// code, or a null one, leads to no action.
		boolean validAddress = true;
		if(response.ResultAddr != null && response.ResultAddr.size() > 0){
			validAddress = processAddress(response.ResultAddr);
		}
		
		if(validAddress){
			if(response.ResponseStatus.ErrorCode != null && response.ResponseStatus.ErrorCode.equals("")){
				
				EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
				try 
				{
					// The next fragment receives only the MemberType argument. If building it
					// fails, the exception is printed and the user stays on this step.
					Fragment fragment = enm.next(this);
					String memberType = this.getArguments().getString("MemberType");
					
					Bundle extra = new Bundle();
					extra.putString("MemberType", memberType);
					fragment.setArguments(extra);
					
					((MainActivity) getActivity()).addFragment(fragment);
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				catch (ClassNotFoundException e) 
				{
					e.printStackTrace();
				}
				catch (java.lang.InstantiationException e) 
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e) 
				{
					e.printStackTrace();
				}
			}else if(response.ResponseStatus.ErrorCode != null && response.ResponseStatus.ErrorCode.equals("2001")) {
				showDialogError(response.ResponseStatus.Message);
			}
		}
	}

	/**
	 * Looks at no more than the first two results. A corrected address in the first result with Id
	 * "ShipAddress" fills both the ship and mail addresses; in the second result it fills ship or
	 * mail according to Id. Each "Invalid" status shows its own dialog with "ErrorCode-Message"
	 * and makes the result false. For example, a single valid ShipAddress entry with address A
	 * fills both addresses with A and returns true, while a second entry marked Invalid makes the
	 * result false.
	 */
	private boolean processAddress(List<ResultAddr> resultAddr)
	{
		boolean ok1 = true, ok2 = true;
		if(resultAddr != null && resultAddr.size() > 0)
		{
			ResultAddr item = resultAddr.get(0);
			
			//if a corrected address is returned, correct the user address
			Address address = null;
			if (item.Address == null) {
			    address = null;
			} else {
				address = item.Address;
				if(item.Id.equals("ShipAddress")){
					enrollInterface.fillShipAddress(address);
					enrollInterface.fillMailAddress(address);
				}
			}

			// A null ValidationStatus is treated as acceptable; only the exact string "Invalid"
			// fails.
			boolean isNotValidated = item.ValidationStatus == null;

			if (!isNotValidated) {
			    String Status = item.ValidationStatus;
			    if (Status.equals("Invalid")) 
				{
					DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, item.Id, item.ErrorCode+"-"+item.Message, getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
					ok1 = false;
			    }
			}
		}
		
		if(resultAddr != null && resultAddr.size() > 1 )
		{
			ResultAddr item = resultAddr.get(1);

			//if a corrected address is returned, correct the user address
			Address address = null;
			if(item.Address == null) {
			    address = null;
			} else {
				address = item.Address;
				if(item.Id.equals("ShipAddress")) {
					enrollInterface.fillShipAddress(address);
				} else {
					enrollInterface.fillMailAddress(address);
				}
			}

			boolean isNotValidated = item.ValidationStatus == null;

			if (!isNotValidated) {
			    String Status = item.ValidationStatus;
			    
			    if (Status.equals("Invalid"))
			    {
			        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, item.Id,
			                item.ErrorCode+"-"+item.Message, getString(android.R.string.ok), null
			            );
			        showDialogOnTop(dialog);
			        ok2 = false;
			    }
			} 
		}
		return ok1 && ok2;
	}

	private void proccessLookupLeads(final List<Lead> leadsList)
	{
		// An empty list shows no dialog.
		if(leadsList.size() > 0)
		{
			// Sorts the list in place by first name joined to last name, ignoring case.
			// "Anna"+"Bell" = "annabell" comes before "Ann"+"Lee" = "annlee" because 'a' < 'l' at
			// the fourth letter.
			Collections.sort(leadsList, new Comparator<Lead>() 
					{
						public int compare(final Lead lead1, final Lead lead2) 
						{
							String name1 = lead1.FirstName + lead1.LastName;
							String name2 = lead2.FirstName + lead2.LastName;
							
							return name1.compareToIgnoreCase(name2);
						}
					});
			
			ArrayAdapter<Lead> adapterLeads = new ArrayAdapter<Lead>(getActivity(), android.R.layout.simple_dropdown_item_1line, leadsList);

			AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setAdapter(adapterLeads, 
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// which indexes the sorted list, the same list the adapter shows, so
							// the chosen row maps to the right lead. Its data goes into the form
							// through setLeadData.
							final Lead value = leadsList.get(which);
							enrollInterface.setLeadData(value);
						}
				}).create();
			
			dialog.show();
		}
	}
	
	/**
	 * Shows a blocking error dialog that can be closed only with OK. A null message falls back to
	 * the generic summary error text.
	 */
	private void showDialogError(String message){
		// Building  Dialog
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
 
    	// set title
    	alertDialogBuilder.setTitle("Error");

    	// set dialog message
    	alertDialogBuilder
    		.setMessage(message==null?getString(R.string.stencil__enroll_summary_error):message)
    		.setCancelable(false)
    		.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
    			}
    		  });
    		 
    	// create alert dialog
    	AlertDialog alertDialog = alertDialogBuilder.create();
 
    	// show it
    	alertDialog.show(); 
	}

    /**
     * TaskListener hooks: the task's dialogs are stacked and removed through showDialogOnTop and
     * dismissDialogOnTop.
     */
    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
        
    }

    /**
     * Dispatches replies by the message type given to MessengerTask.execute, and msg is JSON that
     * gson parses into the matching response class. Other message types are ignored.
     */
    @Override
    public void onResponse(String messageType, String msg) 
    {
        if ("ValidateEnrollee".equals(messageType)) {
            proccessValidateEnrollResponse(gson.fromJson(msg, ValidateAddressResponse.class));
        } else if ("LookupLeads".equals(messageType)) {
            LookupLeads lookupLeads = gson.fromJson(msg, LookupLeads.class);
            proccessLookupLeads(lookupLeads.Leads);
        }
    }

    @Override
    public void onError(String messageType, Exception e) {
    }
}
