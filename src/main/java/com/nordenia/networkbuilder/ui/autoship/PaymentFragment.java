/*
 * Collects card and billing details for an autoship order and submits it in two stages. On view
 * creation it reads order totals and the pending autoship from the navigation manager's JSON,
 * loads state and card-brand lists from settings, and requests the member's payer info. The reply
 * fills a stored-card selector or, when there are no cards, prefills billing from the autoship
 * address. The action bar button validates the form; then ProcessPaymentTask either tokenizes a
 * newly entered card with the payment gateway or reuses a stored card's token, and the result is
 * merged into the autoship JSON and sent as NBPlaceAutoship. The selector's option, -1 for a new
 * card, decides which fields are checked, which path the task takes and whether card fields are
 * editable.
 */
package com.nordenia.networkbuilder.ui.autoship;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.autoship.entity.NBPlaceAutoship;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.propay.PropayManager;
import com.nordenia.networkbuilder.core.propay.entity.PropayRequest;
import com.nordenia.networkbuilder.core.propay.entity.PropayResponse;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.validators.CardNameValidator;
import com.nordenia.networkbuilder.ui.validators.CreditCardNumberValidator;
import com.nordenia.networkbuilder.ui.validators.CreditCardsNumberWatcher;
import com.nordenia.networkbuilder.ui.validators.ExpDateValidator;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.PopupEditExpDate;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own dialog listener and as the MessengerTask listener, so both server replies and
 * alert button presses come back here and are routed by message type or dialog id.
 */
public class PaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener {
    @SuppressWarnings("unused")
    private static final String TAG = "PaymentFragment";

    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
   	private CommonsService commonModuleManager;
    @Inject
   	private DrawerItemClickListener mDrawerItemClickListener;
	/**
	 * Starts empty and is replaced by the NBGetPayerInfo reply. Its Cards list is in the same
	 * order as the selector's adapter, so a selector position indexes straight into it.
	 */
	private Payment mPayment = new Payment();
    @Inject
    private TTAHelper ttaService;
    private TextView amountPopupEditText;
    private PopupEditText billingAddress1PopupEditText;
    private PopupEditText billingAddress2PopupEditText;
    private PopupEditText billingCityPopupEditText;
    private PopupEditText billingCountryPopupEditText;
    private PopupEditText billingZipCodePopupEditText;
    private PopupEditText cardNamePopupEditText;
    private PopupEditText cardNumberPopupEditText;
    private PopupEditExpDate expDatePopupEditText;
    private PopupEditText verificationPopupEditText;
    private PopupEditText phonePopupEditText;
    private PopupEditText emailPopupEditText;
    private PopupEditAdapter billingStatePopupEditText;
    private PopupEditAdapter cardTypePopupEdutText;
    private PopupEditAdapter creditCardsPopupEditText;
    private List<State> states;
    private ArrayAdapter<State> adapterStates; 
	private Button newButton;
	/**
	 * Holds the totals parsed from the navigation JSON; TotalAmount is shown on screen and later
	 * copied into the card's Amount.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	/**
	 * Filled from the "CardTrademarks" setting and used to map a card brand code to its gateway id
	 * and to a position in the card type picker.
	 */
	private ArrayList<TradeMark> tradeMarks;
	private ArrayAdapter<Card> adapterCards; 
	private ArrayAdapter<TradeMark> trademarksAdapter; 

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.nordenia.stencil.lib.R.layout.networkbuilder__fragment_autoship_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mTotalsHelper.onViewCreated(view, savedInstanceState);
        
        // The navigation manager carries the JSON built by earlier steps of the flow; this
        // fragment reads TOTALS and PLACE_AUTOSHIP_TAG from it.
        final AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
        
        String title =  enm.getFragmentTitle(PaymentFragment.this);
        String nextText = getResources().getString(R.string.stencil__payment_done);
		ActionBarCustomizationUtil.makeActionBar(title, nextText, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both checks must pass before the network task starts; check also marks every
				// invalid field, and validateCard rejects an unknown card number only when a new
				// card is being entered.
				if(check(true) && validateCard()){
					new ProcessPaymentTask().execute();
				}				
			}
		}, getActivity());

        amountPopupEditText = (TextView) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_amount);

        cardNumberPopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_credit_card_number);
        cardNamePopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_credit_card_name);
        expDatePopupEditText = (PopupEditExpDate) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_exp_date);
        // Switches the date picker to expiration-date mode; later code splits its text as two
        // month digits, a separator, then the year.
        expDatePopupEditText.setExpirationDate(true);
        verificationPopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_verification);
        phonePopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_credit_card_phone);
        emailPopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_credit_card_email);

        billingAddress1PopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_billing_address1);
        billingAddress2PopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_billing_address2);
        billingCityPopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_billing_city);
        billingStatePopupEditText = (PopupEditAdapter) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_billing_state);
        creditCardsPopupEditText = (PopupEditAdapter) view.findViewById(com.nordenia.stencil.lib.R.id.networkbuilder__autoship_card);
        creditCardsPopupEditText.setOnItemSelectedListener(cardOnItemSelectedListener ); 
        billingZipCodePopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_billing_zip);
        billingCountryPopupEditText = (PopupEditText) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_billing_country);

        Resources res = getResources();
        cardNumberPopupEditText.setValidator(new CreditCardNumberValidator(res,
                R.string.stencil__enroll_payment_card_number_required,
                R.string.stencil__enroll_payment_card_number_invalid));

        // Watches the typed number, presumably to react to the card type as digits arrive; the
        // watcher gets the whole view so it can reach sibling widgets.
        cardNumberPopupEditText.addTextChangedListener(new CreditCardsNumberWatcher(view));

        cardNamePopupEditText.setValidator(new CardNameValidator(res,
                R.string.stencil__enroll_payment_name_oncard_required,
                R.string.stencil__enroll_payment_name_oncard_invalid));

        expDatePopupEditText.setValidator(new ExpDateValidator(res,
                R.string.stencil__enroll_payment_exp_date_required,
                R.string.stencil__enroll_payment_exp_date_invalid));

        verificationPopupEditText.setValidator(new EmptyValidator(res,
                R.string.stencil__enroll_payment_card_verification_required));
        // Verification code is masked on screen; the card number gets its own masking below with
        // the opposite flag.
        verificationPopupEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));

        phonePopupEditText.setValidator(new EmptyValidator(res,
                R.string.stencil__enroll_payment_card_phone_required));
        emailPopupEditText.setValidator(new EmailValidator(res,
                R.string.stencil__authenticator_email_required,
                R.string.stencil__authenticator_email_invalid));

        billingAddress1PopupEditText.setValidator(new EmptyValidator(res,
                R.string.stencil__enroll_address_required));
        billingCityPopupEditText.setValidator(new NameValidator(res,
                R.string.stencil__enroll_city_required,
                R.string.stencil__enroll_city_invalid));
        billingZipCodePopupEditText.setValidator(new EmptyValidator(res,
                R.string.stencil__enroll_zip_required));
        billingCountryPopupEditText.setValidator(new EmptyValidator(res,
                R.string.stencil__enroll_zip_required));
        billingStatePopupEditText.setValidator(new EmptyValidator(res,
                R.string.stencil__enroll_state_required));
        
        cardNumberPopupEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod(false));
        
        // Any failure here, including missing JSON or a TOTALS value that Gson cannot map, falls
        // to the catch, which zeroes the autoship totals so the amount line still formats.
        try {
            JSONObject jsonObj = null;
            String jsonData = enm.getJsonData();
            jsonObj = new JSONObject(jsonData);
            // Without a TOTALS key the helper keeps whatever totals it already had and
            // updateTotals is not called.
            if (jsonObj.has("TOTALS")){
      	      mTotalsHelper.mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
    		  mTotalsHelper.updateTotals(TotalsHelper.AUTOSHIP);
            }
         }catch(Exception e) {
        	 mTotalsHelper.mTotals.autoshipOrderTotals.TotalAmount = 0;
        	 mTotalsHelper.mTotals.autoshipOrderTotals.SubtotalAmount = 0;
        }
        // Fixed separators keep the output the same in every locale: a total of 1234.5 shows as
        // the currency symbol followed by " 1,234.50".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
  		otherSymbols.setGroupingSeparator(',');
  		otherSymbols.setDecimalSeparator('.');
  		DecimalFormat df = new DecimalFormat(getString(R.string.stencil__currency_symbol) + " #,###.00", otherSymbols);
  		final String total = df.format(mTotalsHelper.mTotals.autoshipOrderTotals.TotalAmount);
  		amountPopupEditText.setText(total);
  		
  		newButton = (Button)view.findViewById(com.nordenia.stencil.lib.R.id.networkbuilder__autoship__new_card);
  		newButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches to new-card entry: blank fields, editable card inputs, and selector
				// option -1, which check, validateCard and ProcessPaymentTask all read as "use the
				// typed card".
				fillCardInformation(Card.createEmpty());
   				setCardInfoEnabled(true);
   				cardNamePopupEditText.requestFocus();
   				// The selector has no adapter until payer info returns at least one card, so the
   				// option is only reset when one exists.
   				if (adapterCards != null)
   					creditCardsPopupEditText.setOption(-1);
   				// Country is forced to USA and locked because the gateway request and the order
   				// address both send "USA" regardless of this field.
   				billingCountryPopupEditText.setText("USA");
   				billingCountryPopupEditText.setEnabled(false);
			}});
  		cardTypePopupEdutText = (PopupEditAdapter) view.findViewById(com.nordenia.stencil.lib.R.id.stencil__payment_card_type);
  		cardTypePopupEdutText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_credit_card_type_required));
  		
  		// Chains keyboard focus through the form in visual order, from name on card down to email.
  		cardNamePopupEditText.setNextFocus(cardNumberPopupEditText);
  		cardNumberPopupEditText.setNextFocus(expDatePopupEditText);
  		expDatePopupEditText.setNextFocus(verificationPopupEditText);
  		verificationPopupEditText.setNextFocus(cardTypePopupEdutText);
  		cardTypePopupEdutText.setNextFocus(billingAddress1PopupEditText);
  		billingAddress1PopupEditText.setNextFocus(billingAddress2PopupEditText);
  		billingAddress2PopupEditText.setNextFocus(billingCityPopupEditText);
  		billingCityPopupEditText.setNextFocus(billingStatePopupEditText);
  		billingStatePopupEditText.setNextFocus(billingZipCodePopupEditText);
  		billingZipCodePopupEditText.setNextFocus(billingCountryPopupEditText);
  		billingCountryPopupEditText.setNextFocus(phonePopupEditText);
  		phonePopupEditText.setNextFocus(emailPopupEditText);
  		// Must run before the payer info request, because the reply fills the state and card type
  		// pickers by index into the lists built here.
  		loadSettingsData();
  		// Hidden until the payer info reply arrives, which shows it together with the new-card
  		// button.
  		creditCardsPopupEditText.setVisibility(View.GONE);
        // The request is built by string concatenation; a member id containing a quote would
        // change the JSON.
        String jsonRequest = "{\"MemberId\":\""+Utils.getCurrentMemberId(getActivity(),mobileLibraryManager)+"\"}";
		MessengerTask.execute(getActivity() ,PaymentFragment.this, jsonRequest, "NBGetPayerInfo");
		
    }

    /**
     * Locks the card fields while a stored card is selected so its saved details cannot be edited;
     * billing address lines, city, state, zip, phone and email stay editable in both modes.
     */
    private void setCardInfoEnabled(boolean enable) {
		View [] runner = {expDatePopupEditText, cardNamePopupEditText, cardNumberPopupEditText, verificationPopupEditText, billingCountryPopupEditText, cardTypePopupEdutText};
		for (View view : runner) {
			view.setEnabled(enable);
		}		
	}

	/**
	 * Reads billing fields from a JSON object; getString throws JSONException if any of the six
	 * keys is missing, leaving earlier fields already set.
	 */
	private void fillBillAddress(JSONObject billAddress) throws JSONException {
		
		billingAddress1PopupEditText.setText(billAddress.getString("Address1"));
		billingAddress2PopupEditText.setText(billAddress.getString("Address2"));;
		billingCityPopupEditText.setText(billAddress.getString("City"));;
		billingZipCodePopupEditText.setText(billAddress.getString("Zip"));;
		billingStatePopupEditText.setOption(getStateFromCode(billAddress.getString("State")));
		billingCountryPopupEditText.setText(billAddress.getString("Country"));
		
	}

	/**
	 * Same mapping as the JSON variant but from an Address entity; a state code not in the states
	 * list leaves the picker at option -1.
	 */
	private void fillBillAddress(Address autoshipAddress) throws JSONException {
		billingAddress1PopupEditText.setText(autoshipAddress.Address1);
		billingAddress2PopupEditText.setText(autoshipAddress.Address2);;
		billingCityPopupEditText.setText(autoshipAddress.City);;
		billingZipCodePopupEditText.setText(autoshipAddress.Zip);;
		billingStatePopupEditText.setOption(getStateFromCode(autoshipAddress.State));
		billingCountryPopupEditText.setText(autoshipAddress.Country);
	}

	/**
	 * Picking a stored card copies its details into the form and locks the card fields; pos is
	 * used directly as an index into mPayment.Cards.
	 */
	private PopupEditAdapter.OnItemSelectedListener cardOnItemSelectedListener = new PopupEditAdapter.OnItemSelectedListener() {

		@Override
		public void notifySelection(int pos) {
			Card selectedCard = mPayment.Cards.get(pos);
			fillCardInformation(selectedCard);
			setCardInfoEnabled(false);
		}
	};


	
	/**
	 * Copies a card into the form; expiration text is month, "-", year, for example "08" and
	 * "2027" become "08-2027", the format the submit code later slices.
	 */
	private void fillCardInformation(Card card) {
		cardNamePopupEditText.setText(card.CardName);
		cardNumberPopupEditText.setText(card.Number);
		// The verification field gets a fixed three-digit value rather than anything from the
		// card; for stored cards it is not among the checked views anyway.
		verificationPopupEditText.setText("000");
		StringBuilder expString = new StringBuilder();
		expString.append(card.ExpirationMonth);
		expString.append("-");
		expString.append(card.ExpirationYear);
		expDatePopupEditText.setText(expString.toString());
		billingAddress1PopupEditText.setText(card.Address_2.Address1);
		billingAddress2PopupEditText.setText(card.Address_2.Address2);;
		billingCityPopupEditText.setText(card.Address_2.City);;
		billingZipCodePopupEditText.setText(card.Address_2.Zip);;
		billingStatePopupEditText.setOption(getStateFromCode(card.Address_2.State));
		billingCountryPopupEditText.setText(card.Address_2.Country);
		phonePopupEditText.setText(card.Address_2.Phone);
		emailPopupEditText.setText(card.Email);
		cardTypePopupEdutText.setOption(getTradeMarkFromCode(card.Trademark));
		
	}	
    
    /**
     * Linear search for the picker position of a state id, or -1 when none matches. It needs
     * states already built by loadSettingsData, which leaves states null if the settings text is
     * not a JSON array.
     */
    private int getStateFromCode(String state) {
    	for (int i = 0; i < states.size(); i++) {
			State s = states.get(i);
			if (s.id.equals(state))
				return i;
		}
    	return -1;
	}	
	
	/**
	 * Only a new-card entry (option -1) with a number that CreditCardUtils classifies as INVALID
	 * is refused; validate() is called just to show the field's error message.
	 */
	private boolean validateCard() {
		
		CreditCardUtils.CardType t = CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString());
    	
    	if (t == CreditCardUtils.CardType.INVALID && creditCardsPopupEditText.getOption() == -1) {
    		cardNumberPopupEditText.validate();
    		return false;
    	}
    	return true;
	}

	/**
	 * Scans every setting; if a key appears twice the later value wins. States fall back to a
	 * built-in resource string, while card brands have no fallback and give an empty picker.
	 */
	private void loadSettingsData() {
    	String statesString = null, cardsTradeMarks = null;
    	List<Setting> settings = commonModuleManager.getSettings();
    	for (int i = 0; i < settings.size(); i++) {
			Setting setting = settings.get(i);
			if (setting.key.equals("States_en"))
				statesString = setting.value;
			
			if (setting.key.equals("CardTrademarks"))
				cardsTradeMarks = setting.value;
		}
    	
    	if (statesString == null)
    		statesString = getString(R.string.SETTINGS_STATES_DEFAULT);

		if (statesString != null) {
			try {
				JSONArray statesJs = new JSONArray(statesString);
				// A fresh list on each call, so the picker adapter and getStateFromCode always see
				// the same states in the same order.
				states = new ArrayList<State>();
				for (int i = 0; i < statesJs.length(); i++) {
					JSONObject stateObj = statesJs.getJSONObject(i);
					State s = new State();
					s.id = stateObj.getString("id");
					s.description = stateObj.getString("description");
					states.add(s);
				}
				adapterStates = new ArrayAdapter<State>(getActivity(),
						android.R.layout.simple_dropdown_item_1line, states);
				billingStatePopupEditText.setAdapter(adapterStates);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}  
		
		
		// Created before parsing so getTradeMarkFromCode and getCreditCardGatewayId find an empty
		// list, not null, when the setting is missing or malformed; entries parsed before a JSON
		// error are kept.
		tradeMarks = new ArrayList<TradeMark>();
		if (cardsTradeMarks != null) {
			try {
				JSONArray cardsTradeMarksJs = new JSONArray(cardsTradeMarks);
				for (int i = 0; i < cardsTradeMarksJs.length(); i++) {
					JSONObject stateObj = cardsTradeMarksJs.getJSONObject(i);
					TradeMark tm = new TradeMark();
					tm.id = stateObj.getString("id");
					tm.description = stateObj.getString("description");
					tm.gatewayId = stateObj.getString("gatewayId");
					tradeMarks.add(tm);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		trademarksAdapter = new ArrayAdapter<TradeMark>(getActivity(),
				android.R.layout.simple_dropdown_item_1line, tradeMarks);
		cardTypePopupEdutText.setAdapter(trademarksAdapter);
	}

	/**
	 * Clears the navigation JSON and asks the manager for its first step (next(null)), passing the
	 * MemberType argument along so the restarted flow keeps it.
	 */
	private void goInitialFragment() {
   	    final AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
		
   	    enm.setJsonData("{}");
		Fragment fragment = null;

		try {
			fragment = enm.next(null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Any of the four reflection or JSON failures leaves fragment null, and the screen simply
		// stays put.
		if (fragment != null) {
			final String memberType = getArguments().getString(
					"MemberType");
			Bundle extra = new Bundle();
			extra.putString("MemberType", memberType);
			fragment.setArguments(extra);
			((MainActivity) getActivity()).replaceFragment(fragment);
		}
	}

	/**
	 * Validates in order until the first failure, then validates the rest too so every error is
	 * marked. Example: with nine views and the third invalid, pos ends at 3, focus goes to
	 * views[2], and views 3 to 8 are validated.
	 */
	@Override
    public boolean check(boolean setFocus) {
   	 PopupEditText [] viewsAll = {
   			cardNamePopupEditText
            ,cardNumberPopupEditText
            ,expDatePopupEditText
   			,verificationPopupEditText
   			,phonePopupEditText
   			,billingAddress1PopupEditText
   			, billingZipCodePopupEditText
   			, billingStatePopupEditText
   			, billingCityPopupEditText
   			};
   	 PopupEditText [] viewsWithoutCards = {billingAddress1PopupEditText, billingZipCodePopupEditText,
   			 phonePopupEditText,  billingStatePopupEditText, billingCityPopupEditText};

   	 PopupEditText [] views;
   	 // A stored card skips the card fields and email, since those come from the saved card; note
   	 // the orders differ between the two arrays, which changes which field gets focus.
   	 if (creditCardsPopupEditText.getOption() == -1)
   		 views = viewsAll;
   	 else
   		views = viewsWithoutCards;
   	 boolean valid = true;
   	    int pos = 0;
   	    while (pos < views.length && valid) {
   	   	 	valid = views[pos].validate();
   	   	 	pos++;
   	    }
   	    if (!valid) {
   	   	 	// put focus on the first invalid view and validate the rest.
   	 	    if (setFocus)
	   	   	 	views[pos - 1].requestFocus();
	   	   	for (int i = pos; i < views.length; i++) {
	   	   		views[i].validate();
	   	   	}
   	    }
   		return valid;
    }

	@Override
	public void onNegativeClick(int id) {
		
	}
	
	/**
	 * Dialog ids: 2 is the success dialog from proccessPlaceAutoship, which re-enables drawer
	 * navigation and restarts the flow; 3 is any error dialog and just closes.
	 */
	@Override
	public void onPositiveClick(int id) {
		switch (id) {
		case 2:
			mDrawerItemClickListener.setNavigationAllowed(true);
			goInitialFragment();
			break;
		case 3:
			break;
		}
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
	 * Single entry point for MessengerTask replies; unknown message types are ignored, and errors
	 * reported through onError produce no feedback.
	 */
	@Override
	public void onResponse(String messageType, String msg) {
		if ("NBGetPayerInfo".equals(messageType)) {
			proccessGetPayerInfo(msg);
		} else if ("NBPlaceAutoship".equals(messageType)) {
			proccessPlaceAutoship(msg);
		}
	}
	
	@Override
	public void onError(String messageType, Exception e) {
		
	}	
	
	/**
	 * Returns the gateway id of the first trademark whose id matches, or null, which then goes
	 * into the gateway request unchanged.
	 */
	private String getCreditCardGatewayId(String cardId) {
		for (TradeMark card : tradeMarks) {
			if (card.id.equals(cardId))
				return card.gatewayId;
		}
		return null;
	}
	
    /**
     * Picker position of a trademark id, or -1 if it is unknown or the list is empty.
     */
    private int getTradeMarkFromCode(String state) {
    	for (int i = 0; i < tradeMarks.size(); i++) {
			TradeMark s = tradeMarks.get(i);
			if (s.id.equals(state))
				return i;
		}
    	return -1;
	}	
	
	/**
	 * Error code 2001 shows a dialog that pops back a screen; any other reply is parsed as the
	 * payer's payment data, including replies whose other error codes are set.
	 */
	private void proccessGetPayerInfo(String message) {
		ResponseStatus rs = gson.fromJson(message, ResponseStatus.class);
		if (rs.ErrorCode != null && rs.ErrorCode.equals("2001")) {
			showDialogErrorBack();
		} else {

			mPayment = gson.fromJson(message, Payment.class);
			// The adapter gets a copy, but in the same order as mPayment.Cards, so selector
			// positions still index the original list.
			List<Card> cards = new ArrayList<Card>(mPayment.Cards);
			
			if (cards.size() > 0) {
				adapterCards = new ArrayAdapter<Card>(getActivity(), android.R.layout.simple_dropdown_item_1line, cards);
				creditCardsPopupEditText.setAdapter(adapterCards);
				// Preselects the first stored card, which also puts check and the task on the
				// stored-card path.
				creditCardsPopupEditText.setOption(0);
				fillCardInformation(cards.get(0));
			} else {
				// Autofill billing address.
				try {
					final AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
					String jsonData = enm.getJsonData();
					JSONObject jsonObj = new JSONObject(jsonData);
					String response = jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").toString();
					NBPlaceAutoship placeAutoship = gson.fromJson(response, NBPlaceAutoship.class);
					Address autoshipAddress = placeAutoship.AutoshipOrder.AutoshipAddress;
					fillBillAddress(autoshipAddress);
				}  catch (Exception e) {
					e.printStackTrace();
				}
			}
			newButton.setVisibility(View.VISIBLE);
			creditCardsPopupEditText.setVisibility(View.VISIBLE);
		}
	}	
	
	/**
	 * A message in the reply's status is treated as failure; otherwise an OrderID is treated as
	 * success. A reply with neither, or without AutoshipOrder, shows nothing.
	 */
	private void proccessPlaceAutoship(String msg) {
		String error = "";
		NBPlaceAutoship localNBPlaceAutoship = gson.fromJson(msg, NBPlaceAutoship.class);
		
		if (localNBPlaceAutoship.AutoshipOrder != null) {
			if ((localNBPlaceAutoship.AutoshipOrder.ResponseStatus != null) && (localNBPlaceAutoship.AutoshipOrder.ResponseStatus.Message != null)) {
				error = error + localNBPlaceAutoship.AutoshipOrder.ResponseStatus.Message + System.getProperty("line.separator");
				System.out.println(error);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 3, "Error", error, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			} else 	if (localNBPlaceAutoship.AutoshipOrder.OrderID != null) {
				String orderId = localNBPlaceAutoship.AutoshipOrder.OrderID;
				String element=null , detail=null;
				element = "ElementName="+ orderId + ";";
				// Logs the update with the order id and member id through the TTA helper before
				// telling the user.
				detail = "memberId="+Utils.getCurrentMemberId(getActivity(), mobileLibraryManager) + ";";
				ttaService.sendLog(
						"update", // actionName
						"Autoship", // domainName
						element, // elementName
						detail, // detailActionParams;
						"", // srcElement
						""); // refUuid
		    	// Resets the "TO_NB_INFO" session entry to an empty JSON object once the order is
		    	// placed.
		    	getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_INFO", "{}").commit();
				// Dialog id 2 makes the OK press go through onPositiveClick, which restarts the
				// autoship flow.
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 2, getString(R.string.stencil__enroll_enrollment), getString(R.string.stencil__autoship_success, orderId), getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
				}
		}
	}
	
	/**
	 * Produces the Card to attach to the order: a newly entered card is registered with the
	 * gateway, a stored one is reused. Failures are kept in exception and reported in
	 * onPostExecute on the UI thread.
	 */
	private class ProcessPaymentTask extends AsyncTask<Void, Void, Card> {
		private DialogFragment progress;
		private Exception exception;
		
		@Override
		protected void onPreExecute() {
			exception = null;
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__enroll_validationg));
			showDialogOnTop(progress);
		}

		@Override
		protected Card doInBackground(Void... params) {
			try {
				
				// Reads the form from the background thread; option -1 means new card, otherwise
				// the stored-card index.
				int cardSelected = creditCardsPopupEditText.getOption();
	   	 		Card card = new Card();
	   	 		if (cardSelected == -1) {
	   	 	   		String expDate = expDatePopupEditText.getText().toString();
	   				// Drops the separator and century: "08-2027" becomes "08" + "27" = "0827".
	   				// Text shorter than five characters throws and is reported as an error.
	   				expDate = expDate.substring(0, 2) + expDate.substring(5);
				    int shipStateOpt = billingStatePopupEditText.getOption();
					
					PropayRequest propayRecuest = new PropayRequest();
				    propayRecuest.accountNumber=  cardNumberPopupEditText.getText().toString();
				    propayRecuest.accountName=  cardNamePopupEditText.getText().toString();
				    propayRecuest.accountCountryCode="USA";
				    propayRecuest.address1=  billingAddress1PopupEditText.getText().toString();
				    propayRecuest.address2=  billingAddress2PopupEditText.getText().toString();
				    propayRecuest.city=  billingCityPopupEditText.getText().toString();
				    propayRecuest.country="USA";
				    propayRecuest.description=  cardNamePopupEditText.getText().toString();
				    propayRecuest.email=  emailPopupEditText.getText().toString();
				    propayRecuest.expirationDate=   expDate;
				    propayRecuest.payerAccountId = mPayment.PayerId;
				    // Card number to card type, card type to gateway type code, then that code to
				    // the gateway id from the trademark settings.
				    propayRecuest.paymentMethodType =  getCreditCardGatewayId(CreditCardUtils.getPropayType(CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString())));
				    // A state picker at -1 sends an empty state instead of indexing the list.
				    propayRecuest.state=  shipStateOpt > -1 ? states.get(shipStateOpt).id : "";
				    propayRecuest.telephoneNumber=  phonePopupEditText.getText().toString();
				    propayRecuest.zipCode=  billingZipCodePopupEditText.getText().toString();
			        PropayManager pm = new PropayManager(getActivity(), true);
			        PropayResponse suscriptionResult =  pm.execute(propayRecuest);
			                
			        // Only result code "00" counts as success; a null response or any other code
			        // becomes an exception carrying the generic payment error text.
			        if ( suscriptionResult==null || suscriptionResult.resultCode == null || !suscriptionResult.resultCode.equals("00")) {
			       	    throw new Exception(getString(R.string.stencil__enroll_payment_error));
			        } else {
			        	// The gateway's payment method id is used for all three token fields of
			        	// the new card.
			        	card.Token = suscriptionResult.paymentMethodId;
			        	card.PaymentToken = suscriptionResult.paymentMethodId;
			        	card.ApprovalCode = suscriptionResult.paymentMethodId;
			        	return card;
			       }
	   	 		} else {
	   	 			// This is the Card object in mPayment itself, so the token fields set here and
	   	 			// the fields set later in getPlaceAutoshipJson change the stored entry.
	   	 			card = mPayment.Cards.get(cardSelected);
					card.Token = card.PaymentToken;
					card.ApprovalCode = card.PaymentToken;
	   	 			return card;
	   	 		}
			} catch (JSONException e) {
				e.printStackTrace();
				exception = e;
			} catch (LeapException e) {
				e.printStackTrace();
				exception = e;
			} catch (Exception e) {
				e.printStackTrace();
				exception = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Card result) {
			dismissDialogOnTop(progress);
			if (exception  != null) {
				final String message;
				// Library and JSON failures get a generic order-failure text; other exceptions
				// show their own message, such as the payment error thrown above.
				if (exception  instanceof LeapException || exception  instanceof JSONException) {
					message = getString(R.string.stencil__order_fail);
				} else {
					message = exception.getMessage() != null ? exception.getMessage() : getString(R.string.stencil__order_fail);
				}
				
				// Messages containing "Server Error" get a fixed summary error dialog instead of
				// echoing the raw text.
				if (message.contains("Server Error")) {
					showDialogError();
				} else {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 3, "Error", message, getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				}
			} else {
		        // A null request means getPlaceAutoshipJson already showed its own error, so
		        // nothing is sent.
		        String jsonRequest = getPlaceAutoshipJson(result);
		        if (jsonRequest != null)
					MessengerTask.execute(getActivity(), PaymentFragment.this, jsonRequest, "NBPlaceAutoship");
			}
		}
		
		/**
		 * Shows a non-cancelable error that only closes on OK, unlike showDialogErrorBack which
		 * also leaves the screen.
		 */
		private void showDialogError() {
			   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			   alertDialogBuilder.setTitle("Error");
			  // set dialog message
			  alertDialogBuilder
			    	.setMessage(getString(R.string.stencil__enroll_summary_error))
			        .setCancelable(false)
			        .setPositiveButton(getString(android.R.string.ok),
			        		new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int id ) {
						         dialog.dismiss();
						        }
					});	  
					// create alert dialog
			  AlertDialog alertDialog = alertDialogBuilder.create();
			  // show it
			  alertDialog.show();
		}
	}

	/**
	 * Completes the card from the form, wraps it in a copy of the payer's payment and attaches
	 * that to the pending autoship order. Returns null after showing the back-navigation error
	 * when the navigation JSON lacks PLACE_AUTOSHIP_TAG.
	 */
	private String getPlaceAutoshipJson(Card card) {
            String nameField = cardNamePopupEditText.getText().toString().trim();
            int pos = nameField.indexOf(" ");
            // First name is the text before the first space, last name the text after the last
            // space: "Ana Maria Lopez" gives "Ana" and "Lopez", dropping the middle; a single word
            // leaves the last name empty.
            if (pos > -1) {
            	card.FirstName = nameField.substring(0, pos);
            	card.LastName = nameField.substring(nameField.lastIndexOf(" ") + 1);
            } else {
            	card.FirstName = nameField;
            	card.LastName = "";
            }
            
            // Keeps the first six and everything from the twelfth character on: "4111111111111111"
            // becomes "411111******1111". The number must have at least 12 characters or substring
            // throws.
            card.Number = cardNumberPopupEditText.getText().toString().substring(0,6) + "******" + cardNumberPopupEditText.getText().toString().substring(12);
            String expDate = expDatePopupEditText.getText().toString();
			// Month is the first two characters and the year everything after the separator:
			// "08-2027" gives "08" and "2027".
			card.ExpirationMonth = expDate.substring(0, 2); 
			card.ExpirationYear = expDate.substring(3);
			card.Trademark = CreditCardUtils.getPropayType(CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString()));
			card.Email = emailPopupEditText.getText().toString();
			card.Amount = mTotalsHelper.mTotals.autoshipOrderTotals.TotalAmount;
			int shipStateOpt = billingStatePopupEditText.getOption();
	   		Address address = new Address();
	   		address.FirstName =  card.FirstName;
	   		address.LastName = card.LastName;
	   		address.Address1 = billingAddress1PopupEditText.getText().toString();
	   		address.Address2 = billingAddress2PopupEditText.getText().toString();
	   		address.City = billingCityPopupEditText.getText().toString();
	   		address.Country = "USA";
	   		address.State = shipStateOpt > -1 ? states.get(shipStateOpt).id : "";
	   		address.Zip = billingZipCodePopupEditText.getText().toString();
	   		address.Phone = phonePopupEditText.getText().toString();
			
			card.Address_2 = address;
			final AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
	        String jsonData = enm.getJsonData();
	        NBPlaceAutoship localNBPlaceAutoship = null;
	        
			try {
				JSONObject jsonObj = new JSONObject(jsonData);
				localNBPlaceAutoship = gson.fromJson(jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").toString(),NBPlaceAutoship.class);
			} catch (JSONException e) {
				e.printStackTrace();
				// no autoship to place: the user is told and taken back
				showDialogErrorBack();
				return null;
			}
	        // Works on a copy so the payer's own card list is not replaced; the copy carries only
	        // this one card and the order id of the autoship being placed.
	        Payment localPayment = new Payment(mPayment);
	        localPayment.OrderID = localNBPlaceAutoship.AutoshipOrder.OrderID;
	        localPayment.Cards.clear();
	        localPayment.Cards.add(card);
	        localNBPlaceAutoship.Payment = localPayment;
						
			String request = gson.toJson(localNBPlaceAutoship);
			return request;
	}		

	/**
	 * Used when the payer info or autoship data is missing; OK closes the dialog and pops this
	 * fragment off the back stack.
	 */
	private void showDialogErrorBack() {
		   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		   alertDialogBuilder.setTitle("Error");
		  // set dialog message
		  alertDialogBuilder
		    	.setMessage(getString(R.string.stencil__enroll_summary_error))
		        .setCancelable(false)
		        .setPositiveButton(getString(android.R.string.ok),
		        		new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {
					         dialog.dismiss();
					         getFragmentManager().popBackStack();
					        }
				});
				// create alert dialog
		  AlertDialog alertDialog = alertDialogBuilder.create();
		  // show it
		  alertDialog.show();
	}

}
