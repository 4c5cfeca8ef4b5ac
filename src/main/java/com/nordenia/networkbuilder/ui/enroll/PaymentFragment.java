/*
 * Collects credit-card and billing details for an enrollment, registers the card with a payment
 * gateway and then submits the enrollment. Pressing the action-bar button validates the form and
 * sends an NBGetPayerInfo message; its reply is parsed into a Payment, and ProcessPaymentTask
 * registers the card through PropayManager in the background and turns the result into a Card. On
 * success the card, billing address and payer ids are merged into the SubmitEnroll parsed at
 * startup and sent as a SubmitEnroll message. The reply to that message decides between an error
 * dialog and a success dialog whose OK button restarts the enrollment flow. States and card
 * trademarks come from settings and back the two dropdowns and the gateway-id lookup.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.EnrollmentNavegationManager;
import com.nordenia.networkbuilder.core.enroll.entity.Consultant;
import com.nordenia.networkbuilder.core.enroll.entity.NBGetPayerInfo;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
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
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the listener for its own dialogs and messenger tasks, so dialog button clicks and
 * server replies all arrive back here and are told apart by dialog id or message type.
 */
public class PaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener {

	private static final String TAG = PaymentFragment.class.getSimpleName();

	private final Executor executor = Executors.newSingleThreadExecutor();

	/**
	 * Dropdown adapter for the card-type field, built over tradeMarks in loadSettingsData.
	 */
	private ArrayAdapter<TradeMark> trademarksAdapter;
	private ArrayAdapter<State> adapterStates;
	
	/**
	 * Set only after a successful SubmitEnroll reply, and shown in the success dialog text.
	 */
	private String enrolleeId;

	private PopupEditText billingAddress1PopupEditText;
	private PopupEditText billingAddress2PopupEditText;
	private PopupEditText billingCityPopupEditText;
	private PopupEditAdapter billingStatePopupEditText;
	private PopupEditText billingZipCodePopupEditText;
	private PopupEditText billingCountryPopupEditText;
	private PopupEditText phonePopupEditText;
	private PopupEditText emailPopupEditText;
	private PopupEditText cardNamePopupEditText;
	private PopupEditText cardNumberPopupEditText;
	private PopupEditText verificationPopupEditText;
	private PopupEditExpDate expDatePopupEditText;
	private PopupEditAdapter cardTypePopupEdutText;

	/**
	 * Trademarks parsed from the "CardTrademarks" setting; getCreditCardGatewayId searches this
	 * list to turn a card type code into the gateway id sent with the card request.
	 */
	private ArrayList<TradeMark> tradeMarks;
	/**
	 * Parsed state list; dropdown option positions index into it, so a position from the state
	 * field is turned back into a state id with states.get.
	 */
	private List<State> states;
	private TextView amountPopupEditText;

	/**
	 * Replaced by the parsed NBGetPayerInfo reply; its PayerId and MemberId are later copied into
	 * the gateway request and the enrollment.
	 */
	private Payment mPayment = new Payment();
	/**
	 * Parsed from the navigation JSON in onViewCreated and mutated in place by json4SubmitEnroll
	 * just before it is sent.
	 */
	private SubmitEnroll mSubmitEnroll;

	/**
	 * Read from the fragment arguments; used in the tracking logs and passed on to the first
	 * fragment when the flow restarts.
	 */
	private String memberType;
	
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	@Inject
	private CommonsService commonModuleManager;
	
	@Inject
	private TTAHelper ttaService;
	
	@Inject
	private DrawerItemClickListener mDrawerItemClickListener;

	public PaymentFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_enroll_payment, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		mTotalsHelper.onViewCreated(v, savedInstanceState);
		// getArguments() must be non-null with a "MemberType" entry; a missing key just leaves
		// memberType null.
		memberType = getArguments().getString("MemberType");
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		ActionBarCustomizationUtil.makeActionBar(enm.getFragmentTitle(this), getResources().getString(R.string.stencil__payment_done),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both checks must pass before any network call: check validates every
						// field and validateCard rejects a number that CreditCardUtils cannot
						// classify.
						if(check(true) && validateCard())
							MessengerTask.execute(getActivity(), PaymentFragment.this, searchPayerInfo(), "NBGetPayerInfo");
					}
				}, getActivity());

		amountPopupEditText = (TextView) v.findViewById(R.id.stencil__payment_amount);
		cardNamePopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_credit_card_name);
		cardNumberPopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_credit_card_number);
		expDatePopupEditText = (PopupEditExpDate) v.findViewById(R.id.stencil__payment_exp_date);
		expDatePopupEditText.setExpirationDate(true);
		verificationPopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_verification);
		cardTypePopupEdutText = (PopupEditAdapter) v.findViewById(R.id.stencil__payment_card_type);
		billingAddress1PopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_billing_address1);
		billingAddress2PopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_billing_address2);
		billingCityPopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_billing_city);
		billingStatePopupEditText = (PopupEditAdapter) v.findViewById(R.id.stencil__payment_billing_state);
		billingZipCodePopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_billing_zip);
		billingCountryPopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_billing_country);
		phonePopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_credit_card_phone);
		emailPopupEditText = (PopupEditText) v.findViewById(R.id.stencil__payment_credit_card_email);

		// Chains focus through the form in display order, from card name to email.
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

		Resources res = getResources();
		cardNamePopupEditText.setValidator(new CardNameValidator(res, R.string.stencil__enroll_payment_name_oncard_required, R.string.stencil__enroll_payment_name_oncard_invalid));
		cardNumberPopupEditText.setValidator(new CreditCardNumberValidator(res, R.string.stencil__enroll_payment_card_number_required, R.string.stencil__enroll_payment_card_number_invalid));
		// Watcher built on the root view, so it can react to typed digits anywhere in the layout,
		// not only in this field.
		cardNumberPopupEditText.addTextChangedListener(new CreditCardsNumberWatcher(v));
		cardNumberPopupEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod(false));
		expDatePopupEditText.setValidator(new ExpDateValidator(res, R.string.stencil__enroll_payment_exp_date_required, R.string.stencil__enroll_payment_exp_date_invalid));
		verificationPopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_verification_required));
		// The two masking instances differ only in their boolean flag; the card number uses false
		// and the verification code true.
		verificationPopupEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
		cardTypePopupEdutText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_credit_card_type_required));

		billingAddress1PopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_address_required));
		billingCityPopupEditText.setValidator(new NameValidator(res, R.string.stencil__enroll_city_required, R.string.stencil__enroll_city_invalid));
		billingZipCodePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_zip_required));
		billingCountryPopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_zip_required));
		billingStatePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_state_required));
		phonePopupEditText.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_phone_required));
		emailPopupEditText.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));

		// Must run before the JSON block below, because fillBillAddress looks up the state
		// position in the states list that this call builds.
		loadSettingsData();

		try {
			String jsonData = enm.getJsonData();
			JSONObject jsonObj = new JSONObject(jsonData);
			// The navigation data is one JSON object holding a "TOTALS" object and a
			// "SubmitEnroll" object, each mapped to its own entity with gson.
			mTotalsHelper.mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
			Log.d("jsonData", "length=" + jsonData.length());
			mSubmitEnroll = gson.fromJson( jsonObj.getJSONObject("SubmitEnroll").toString(), SubmitEnroll.class);
			// The billing address is prefilled from the consultant's BillAddress, falling back to
			// MailAddress; if both are null the fields stay empty.
			if(mSubmitEnroll.Consultant.BillAddress != null)
				fillBillAddress(mSubmitEnroll.Consultant.BillAddress);
			else { 
				if(mSubmitEnroll.Consultant.MailAddress != null)
					fillBillAddress(mSubmitEnroll.Consultant.MailAddress);
			}
			fillData(mSubmitEnroll.Consultant);
		}catch (Exception e) {
            e.printStackTrace();
        }
		
		// Fixed separators make the amount text independent of the device locale. With pattern
		// "<symbol> #,###.00", a total of 1234.5 shows as "<symbol> 1,234.50" and 0.5 as "<symbol>
		// .50", since # allows no integer digits.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(',');
		symbols.setDecimalSeparator('.');
		DecimalFormat decimalFormat = new DecimalFormat(getString(R.string.stencil__currency_symbol) + " #,###.00", symbols);
		String total = decimalFormat.format(Double.valueOf(mTotalsHelper.mTotals.total));
		amountPopupEditText.setText(total);
		
		mTotalsHelper.updateTotals(TotalsHelper.ENROLL);
	}

	private void fillBillAddress(Address billAddress) throws JSONException {
		billingAddress1PopupEditText.setText(billAddress.Address1);
		billingAddress2PopupEditText.setText(billAddress.Address2);
		billingCityPopupEditText.setText(billAddress.City);
		// A state id not found in the list yields -1, which is handed straight to setOption.
		int adapterPosition = getStatePosFromId( billAddress.State );
		billingStatePopupEditText.setOption(adapterPosition);
		billingZipCodePopupEditText.setText(billAddress.Zip);
		billingCountryPopupEditText.setText(billAddress.Country);
	}

	private void fillData(Consultant data) throws JSONException {
		phonePopupEditText.setText(data.Phone);
		emailPopupEditText.setText(data.Email);
	}

	/**
	 * 
	 * @param stateId
	 * @return the position of the state in the states list, or -1 if not found
	 */
	private int getStatePosFromId( String stateId ) {
		int i, value = -1;
		// Linear scan that stops at the first match; equals is called on the list entry, so a null
		// stateId simply matches nothing.
		for( i = 0; i < states.size(); i++ ){
			State state = states.get(i);
			if( state.id.equals( stateId )){
				value = i;
				break;
			}

		}
		return value;
	}

	private boolean validateCard() {
		// Only the number's classification is checked here; on INVALID the field's own validator
		// runs so its error text is shown.
		CreditCardUtils.CardType cty = CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString());
		if (cty == CreditCardUtils.CardType.INVALID) {
			cardNumberPopupEditText.validate();
			return false;
		}else {
			return true;
		}
	}

	private void loadSettingsData() {
		// Scans every setting with no break, so if a key appears twice the last value wins.
		List<Setting> settings = commonModuleManager.getSettings();
		String value = null;
		String cardsTradeMarks = null;
		for (int i = 0; i < settings.size(); i++) {
			Setting setting = settings.get(i);
			if(setting.key.equals("States_en"))
				value = setting.value;
			if(setting.key.equals("CardTrademarks"))
				cardsTradeMarks = setting.value;
		}
		// States fall back to a JSON default in resources when the setting is absent.
		if (value == null)
			value = getString(R.string.SETTINGS_STATES_DEFAULT);
		JSONArray statesJs;
		if (value != null)
			try {
				statesJs = new JSONArray(value);
				// The list is created before parsing; if an element fails, states keeps the
				// entries read so far and the state adapter is not attached.
				states = new ArrayList<State>();
				for (int i = 0; i < statesJs.length(); i++) {
					JSONObject stateObj = statesJs.getJSONObject(i);
					State state = new State();
					state.id = stateObj.getString("id");
					state.description = stateObj.getString("description");
					states.add(state);
				}
				adapterStates = new ArrayAdapter<State>( getActivity(), android.R.layout.simple_dropdown_item_1line,
						states);
				billingStatePopupEditText.setAdapter(adapterStates);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		// Always created, so the card-type adapter below exists even with no setting; each entry
		// needs id, description and gatewayId, and a malformed entry stops parsing at that point.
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
	 * Resets the shared enrollment JSON to an empty object and replaces this fragment with
	 * whatever the navigation manager gives as the first step.
	 */
	protected void goInitialFragment() {
		EnrollmentNavegationManager enm = new EnrollmentNavegationManager(getActivity());
		enm.setJsonData( "{}" );
		Fragment fragment = null;
		try {
			// Any of the listed exceptions only logs, leaving fragment null so no navigation
			// happens.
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
		if (fragment != null) {
			// MemberType is copied into the new fragment's arguments so the restarted flow keeps
			// the same member type.
			memberType = getArguments().getString("MemberType");
			Bundle extra = new Bundle();
			extra.putString("MemberType", memberType);
			fragment.setArguments(extra);
			((MainActivity) getActivity()).replaceFragment(fragment);
		}
	}

	@Override
	public boolean check(boolean takeFocus) {
		boolean b = true;
		PopupEditText[] views = new PopupEditText[] {cardNamePopupEditText, cardNumberPopupEditText,
				expDatePopupEditText, verificationPopupEditText, billingAddress1PopupEditText,
				cardTypePopupEdutText, billingCityPopupEditText, billingStatePopupEditText,
				billingZipCodePopupEditText, phonePopupEditText, emailPopupEditText};

		// The loop stops right after the first failing field with i already incremented, so
		// views[i - 1] is the field that failed.
		int i = 0;
		for (; i < views.length && b; i++) {
			b = views[i].validate();
		}
		if (!b) {
			if (takeFocus)
				views[i - 1].requestFocus();
			// validate the remaining fields so all their errors are shown
			for (; i < views.length; i++)
				views[i].validate();
		}
		return b;
	}

	@Override
	public void onPositiveClick(int id) {
		switch (id) {
		// Id 2 is the success dialog from proccessSubmitEnroll; ids 1 and 3 are error dialogs and
		// their OK does nothing here.
		case 2:
			// Re-enables drawer navigation before returning to the start of the enrollment flow.
			mDrawerItemClickListener.setNavigationAllowed(true);
			goInitialFragment();
			break;
		default:
			break;
		}
	}

	@Override
	public void onNegativeClick(int id) {
	}

	/**
	 *<p>
	 * Get the Json structured request for the service call <b>NBGetPayerInfo</b>
	 * </p>
	 * 
	 * @return {@link String} containing the Json structured request.
	 */
	private String searchPayerInfo() {
		NBGetPayerInfo request = new NBGetPayerInfo();
		request.firstName = mSubmitEnroll.Consultant.FirstName;
		request.lastName = mSubmitEnroll.Consultant.LastName;
		request.middleName = mSubmitEnroll.Consultant.MiddleName;
		// Only the consultant's first, middle and last name go into the payer lookup.
		return gson.toJson(request);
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
		// The message type is the tag given to MessengerTask.execute, so each reply goes to the
		// step that sent it; other types are ignored.
		if("NBGetPayerInfo".equals(messageType))
			proccessGetPayerInfo(msg);
		else if("SubmitEnroll".equals(messageType))
			proccessSubmitEnroll(msg);
	}

	@Override
	public void onError(String messageType, Exception e) {

	}

	private void proccessGetPayerInfo(String msg) {
		// A reply that parses to null still starts the task, where doInBackground turns it into
		// the payment error message.
		mPayment = gson.fromJson(msg, Payment.class);
		new ProcessPaymentTask().execute();
	}

	/**
	 * Runs the gateway card registration off the main thread; the outcome is either a Card
	 * returned from doInBackground or an exception kept in a field for onPostExecute.
	 */
	private class ProcessPaymentTask extends AsyncTask<Void, Void, Card> {
		DialogFragment progress;
		private Exception exception;

		@Override
		protected void onPreExecute() {
	    	progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
	    }

		@Override
		protected Card doInBackground(Void... params) {
			Card result = null;

			// A missing payer record is reported like any other failure, through the exception
			// field rather than a throw.
			if(mPayment == null)
				exception = new Exception(getString(R.string.stencil__enroll_payment_error));
			else
				try {
					PropayManager mPropayManager = new PropayManager(getActivity(), true);
					String expDate = expDatePopupEditText.getText().toString();
					// Turns the field text into month plus two-digit year: for a seven-character
					// MM/YYYY text, characters 0-1 and 5-6 are kept, giving MMYY.
					expDate = expDate.substring(0, 2) + expDate.substring(5);
					// A state option of -1 (nothing chosen) makes the request state an empty
					// string further down.
					int statePos = billingStatePopupEditText.getOption();
					PropayRequest request = new PropayRequest();
					request.accountNumber = cardNumberPopupEditText.getText().toString();
					request.accountName = cardNamePopupEditText.getText().toString();
					request.accountCountryCode = "USA";
					request.address1 = billingAddress1PopupEditText.getText().toString();
					request.address2 = billingAddress2PopupEditText.getText().toString();
					request.city = billingCityPopupEditText.getText().toString();
					request.country = "USA";
					request.description = cardNamePopupEditText.getText().toString();
					request.email = emailPopupEditText.getText().toString();
					request.expirationDate = expDate;
					request.payerAccountId = mPayment.PayerId;
					// The card type from the number is mapped to a gateway code and then to the
					// trademark's gatewayId; with no matching trademark this is null.
					request.paymentMethodType = getCreditCardGatewayId(CreditCardUtils
							.getPropayType(CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString())));
					request.state = statePos > -1 ? states.get(statePos).id : "";
					request.telephoneNumber = phonePopupEditText.getText().toString();
					request.zipCode = billingZipCodePopupEditText.getText().toString();
					// Blocking call, allowed here because doInBackground runs on a worker thread.
					PropayResponse suscriptionResult = mPropayManager.execute(request);
					// a missing response or any result code other than "00" is a failure
					if(suscriptionResult == null || suscriptionResult.resultCode == null ||
							!suscriptionResult.resultCode.equals("00"))
						throw new Exception(getString(R.string.stencil__enroll_payment_error));
					else {
						// All three token fields of the Card get the same gateway payment method
						// id.
						result = new Card();
						result.Token = suscriptionResult.paymentMethodId;
						result.PaymentToken = suscriptionResult.paymentMethodId;
						result.ApprovalCode = suscriptionResult.paymentMethodId;
					}
				} catch (Exception e) {
					exception = e;
					e.printStackTrace();
					result = null;
				}

			return result;
		}

		@Override
		protected void onPostExecute(Card card) {
			dismissDialogOnTop(progress);
			if(exception != null) {
				String exMessage;
				// Library and JSON failures always show the generic order-failure text; other
				// exceptions show their own message if they have one.
				if(exception instanceof LeapException || exception instanceof JSONException)
					exMessage = getString(R.string.stencil__order_fail);
				else
					exMessage = exception.getMessage() != null ? exception.getMessage() : getString(R.string.stencil__order_fail);

				// A message containing "Server Error" gets a plain non-cancelable AlertDialog
				// instead of the dialog fragment used for other errors.
				if(exMessage.contains("Server Error")){
					showDialogError();
				}else{
					// Dialog id 3 has no case in onPositiveClick, so dismissing it keeps the user
					// on the form.
					DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 3, "Error",
							exMessage, getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				}

			}else {			
				// On success a tracking event is logged first, with "Lead" as the element name for
				// anonymous users and the member type otherwise.
				String detail = "memberId=" + Utils.getCurrentMemberId(getActivity(),mobileLibraryManager) + ";";
				String elementName;
				if(isUserAnonymous()) 
					elementName = "ElementName=Lead;"; 
				else 
					elementName = "ElementName=" + memberType + ";";
				ttaService.sendLog("enroll", "Enrollment", elementName, detail,"", "");
	
				// The second server call: the registered card is merged into the stored
				// SubmitEnroll and sent, with its reply handled by proccessSubmitEnroll.
				MessengerTask.execute(getActivity(), PaymentFragment.this, getSubmitEnrollJson(card), "SubmitEnroll");
			}
		}
		
	    private void showDialogError() {
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
	        alertDialogBuilder.setTitle("Error");
	        alertDialogBuilder.setMessage(getString(R.string.stencil__order_fail))
	                .setCancelable(false)
	                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){
	                    public void onClick(DialogInterface dialog, int id){
	                        dialog.dismiss();
	                    }
	                });

	        AlertDialog alertDialog = alertDialogBuilder.create();
	        alertDialog.show();
	    }
	    

		public String getCreditCardGatewayId( String code ) {
			String gatewayId = null;
			// Returns the gatewayId of the first trademark whose id equals the code, or null when
			// none does.
			for (TradeMark card: tradeMarks) {
				if(card.id.equals(code)){
					gatewayId = card.gatewayId;
					break;
				}
			}
			return gatewayId;
		}
		
	};

	private void proccessSubmitEnroll(String msg) {
		SubmitEnroll respSubmitEnroll = gson.fromJson(msg, SubmitEnroll.class);
		String errorMessage = null;
		//Error
		if(respSubmitEnroll == null)
			errorMessage = getString(R.string.stencil__enroll_payment_error);
		else
		{
				if(respSubmitEnroll.Consultant != null && respSubmitEnroll.Consultant.ResponseStatus != null)
					errorMessage = respSubmitEnroll.Consultant.ResponseStatus.Message;
		}
		// When the reply is null errorMessage is already set, so the null reply is never
		// dereferenced here.
		if(errorMessage == null && respSubmitEnroll.Payment != null && respSubmitEnroll.Payment.ResponseStatus != null)
			errorMessage = respSubmitEnroll.Payment.ResponseStatus.Message;

		// A status message that is empty counts as success, the same as no message at all.
		if(errorMessage == null || errorMessage.equals("")){
			String actionParams = "ElementName=" + respSubmitEnroll.Consultant.EnrollerFirstName + " " +
					respSubmitEnroll.Consultant.EnrollerLastName + ";";
			String detail = "";
			
			if( isUserAnonymous() )
				detail = "enrollmentType=Lead";
			else
				detail = "enrollmentType=" + memberType + ";";
			
			ttaService.sendLog("enrolledMember", "Enrollment", actionParams,detail, "", "");
			
			// Clears the stored enrollment info in the "Session" preferences by writing an empty
			// JSON object.
			getActivity().getSharedPreferences("Session", 0).edit()
			.putString("TO_NB_INFO", "{}").commit();
			enrolleeId = respSubmitEnroll.Consultant.EnrolleeID;

			// Dialog id 2 is what lets onPositiveClick restart the flow once the user confirms.
			DialogFragment dialog = MyAlertDialogFragment
					.newInstance(this, 2, getString(R.string.stencil__enroll_enrollment),
							getString(R.string.stencil__enroll_success, enrolleeId), getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
		}else{
			DialogFragment dialog = MyAlertDialogFragment
					.newInstance(this, 1, getString(R.string.stencil__dialog_Error), errorMessage,
							getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
		}
	}

	private String getSubmitEnrollJson(Card mCard) {
		// Returns null when no SubmitEnroll was parsed at startup.
		return mSubmitEnroll == null? null :
			this.json4SubmitEnroll(mCard, mSubmitEnroll);
	}

	private String json4SubmitEnroll(Card mCard,SubmitEnroll localSubmitEnroll) {
		String result = "{}";
		if(localSubmitEnroll == null) result = null;
			else {
				// Card names are filled from the consultant only if the card does not already
				// carry them.
				if(mCard.FirstName == null)
					mCard.FirstName = localSubmitEnroll.Consultant.FirstName;
				if(mCard.LastName == null)
					mCard.LastName = localSubmitEnroll.Consultant.LastName;
				// Stores a masked number: the first six and the characters from index 12 on are
				// kept, so a 16-digit number keeps digits 1-6 and 13-16 with six asterisks
				// between.
				mCard.Number = cardNumberPopupEditText.getText().toString().substring(0,6) + "******" + cardNumberPopupEditText.getText().toString().substring(12);
				String expDate = expDatePopupEditText.getText().toString();
				mCard.ExpirationMonth = expDate.substring(0, 2);
				// For an MM/YYYY text the year here keeps all four digits, unlike the two-digit
				// form sent to the gateway.
				mCard.ExpirationYear = expDate.substring(3);
				mCard.Trademark = CreditCardUtils.getPropayType(CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString()));
				mCard.Email = emailPopupEditText.getText().toString();
				mCard.Amount = mTotalsHelper.mTotals.total;
				
				Address address = new Address();
				address.Address1 = billingAddress1PopupEditText.getText().toString();
				address.Address2 = billingAddress2PopupEditText.getText().toString();
				address.City = billingCityPopupEditText.getText().toString();
				address.Zip = billingZipCodePopupEditText.getText().toString();
				address.Country = billingCountryPopupEditText.getText().toString();
				// Same position-to-id mapping as in the gateway request; -1 gives an empty state.
				int shipStateOpt = billingStatePopupEditText.getOption();
				address.State = shipStateOpt > -1 ? states.get(shipStateOpt).id : "";
				mCard.Address_2 = address;
				
				// A fresh Payment holding only the payer id and this single card replaces any
				// payment already on the enrollment.
				Payment localPayment = new Payment();
				localPayment.PayerId = mPayment.PayerId;
				localPayment.Cards.add(mCard);
				localSubmitEnroll.Payment =localPayment;
				// Enrollee and corporate ids both come from the payer lookup's MemberId; the
				// enroller is the signed-in member.
				localSubmitEnroll.Consultant.EnrolleeID = mPayment.MemberId;
				localSubmitEnroll.Consultant.EnrollerID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
				localSubmitEnroll.Consultant.CorporateID = mPayment.MemberId;

				// Signatures are read from two preference files, each defaulting to an empty
				// string when nothing was stored.
				String policiesProcedures = getActivity().getSharedPreferences("singPolicies", 0).getString("TO_SIGN_POLICE", "");
				String termsConditions = getActivity().getSharedPreferences("singCondition", 0).getString("TO_SIGN_CONDITION", "");
				localSubmitEnroll.Consultant.Signatures.PoliciesProcedures = policiesProcedures;
				localSubmitEnroll.Consultant.Signatures.TermsConditions = termsConditions;

				result = gson.toJson(localSubmitEnroll);
			}
		return result;
	}

	private boolean isUserAnonymous() {
		boolean userAnonymous = false;
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			// Anonymous means the current profile has a non-empty anonymousId; if the profile
			// lookup throws LeapException the user is treated as not anonymous.
			if(profile.anonymousId != null && !profile.anonymousId.equals("")) {
				userAnonymous = true;
			}
		} catch (LeapException e) {
			e.printStackTrace();
		}
		return userAnonymous;
	}
}
