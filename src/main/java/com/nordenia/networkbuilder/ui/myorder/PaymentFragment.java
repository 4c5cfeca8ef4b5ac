/*
 * Runs the payment step of the order flow: it collects or selects a credit card with its billing
 * address, gets a payment token, then submits the order and records it in the local cart store.
 * Opening the view sends an "NBGetPayerInfo" message, and its reply fills the saved-card list and
 * prefills the form. The Finish button validates the form and starts OrderPlacementTask, which
 * either registers a new card through PropayManager or reuses a saved card's token. Its result is
 * sent as a "SubmitOrder" message, and onResponse routes both replies by message type. The flag
 * fromCatalogs is set from the arguments, reset after a successful order, and later picks the log
 * label and where navigation goes.
 */
package com.nordenia.networkbuilder.ui.myorder;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.core.propay.PropayManager;
import com.nordenia.networkbuilder.core.propay.entity.PropayRequest;
import com.nordenia.networkbuilder.core.propay.entity.PropayResponse;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.validators.CreditCardsNumberWatcher;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.MyOrderTotalsView;
import com.nordenia.networkbuilder.ui.widget.PhoneTextWatcher;
import com.nordenia.networkbuilder.ui.widget.PopupEditExpDate;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener,TaskListener{

	private PopupEditText cardNamePopupEditText;
	private PopupEditText cardNumberPopupEditText;
	private PopupEditExpDate expDatePopupEditText;
	private PopupEditText verificationPopupEditText;
	private PopupEditText billingAddress1PopupEditText;
	private PopupEditText billingAddress2PopupEditText;
	private PopupEditText billingCityPopupEditText;
	private PopupEditText phonePopupEditText;
	private PopupEditText billingZipCodePopupEditText;
	private PopupEditText billingCountryPopupEditText;
	/**
	 * Dropdown of billing states; its selected option is an index into the states list, and -1
	 * means nothing is selected.
	 */
	private PopupEditAdapter billingStatePopupEditText;
	/**
	 * Built by loadSettingsData in the same order as adapterStates, so positions in the state
	 * dropdown map straight to entries here.
	 */
	private ArrayList<State> states;
	private ArrayAdapter<State> adapterStates;
	private ArrayAdapter<TradeMark> adapterTradeMark;
	private ArrayAdapter<Card> adapterCards;
	private TextView titleSelectCard;

	private PopupEditText emailPopupEditText;
	/**
	 * Saved-card selector: option -1 means a new card is being typed, and any other option is an
	 * index into mPayment.Cards.
	 */
	private PopupEditAdapter creditCardsPopupEditText;
	private PopupEditAdapter cardTypePopupEditText;
	/**
	 * Starts empty and is replaced by the parsed payer-info reply; its Cards list backs the
	 * saved-card selector and supplies tokens for saved cards.
	 */
	private Payment mPayment = new Payment();
	private ArrayList<TradeMark> tradeMarks;
	private Button newButton;
	/**
	 * True when the "MemberType" argument is "Customer"; proccessOrder resets it depending on
	 * whether the session data held a CartId.
	 */
	private boolean fromCatalogs;
	@Inject
	private DrawerItemClickListener mDrawerItemClickListener;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private CommonsService commonModuleManager;
	@Inject
	private TTAHelper ttaService;
	protected Totals mTotals;
	protected MyOrderTotalsView mTotalsView;
	private final Executor executor = Executors.newSingleThreadExecutor();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.networkbuilder__fragment_myorder_payment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
		String title = enm.getFragmentTitle(this);
		ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__finish), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks the form first, then the card number, so required-field errors show
				// before the card error dialog.
				if (check(true)) {
					if (validateCard()){
						new OrderPlacementTask().execute();
					} else {
						// Dialog id 1 needs no action when confirmed, because onPositiveClick
						// handles only id 4.
						DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 1, "Error", 
								getString(R.string.stencil__enroll_payment_card_number_invalid), getString(android.R.string.ok), null);
						showDialogOnTop(dialog);
					} 
				}
			}
		}, getActivity());

		cardNamePopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_credit_card_name);
		cardNumberPopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_credit_card_number);
		expDatePopupEditText = (PopupEditExpDate)view.findViewById(R.id.stencil__payment_exp_date);
		expDatePopupEditText.setExpirationDate(true);
		cardTypePopupEditText = (PopupEditAdapter)view.findViewById(R.id.stencil__payment_card_type);
		verificationPopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_verification);

		phonePopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_phone);
		phonePopupEditText.addTextChangedListener(new PhoneTextWatcher(phonePopupEditText));

		billingAddress1PopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_address1);
		billingAddress2PopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_address2);
		billingStatePopupEditText = (PopupEditAdapter)view.findViewById(R.id.stencil__payment_billing_state);
		billingCityPopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_city);
		billingZipCodePopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_zip);
		billingCountryPopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_country);
		phonePopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_phone);
		emailPopupEditText = (PopupEditText)view.findViewById(R.id.stencil__payment_credit_card_email);


		cardNamePopupEditText.setNextFocus(cardNumberPopupEditText);
		cardNumberPopupEditText.setNextFocus(expDatePopupEditText);
		expDatePopupEditText.setNextFocus(verificationPopupEditText);
		// Sets the order the fields take focus in, which is not their order in the layout: after
		// the first billing address line the zip code comes next, then the second address line and
		// the country.
		verificationPopupEditText.setNextFocus(cardTypePopupEditText);
		cardTypePopupEditText.setNextFocus(billingAddress1PopupEditText);
		billingAddress1PopupEditText.setNextFocus(billingZipCodePopupEditText);
		billingZipCodePopupEditText.setNextFocus(billingAddress2PopupEditText);
		billingAddress2PopupEditText.setNextFocus(billingCountryPopupEditText);
		billingCountryPopupEditText.setNextFocus(billingCityPopupEditText);
		billingCityPopupEditText.setNextFocus(phonePopupEditText);
		phonePopupEditText.setNextFocus(billingStatePopupEditText);
		billingStatePopupEditText.setNextFocus(emailPopupEditText);


		cardNumberPopupEditText.addTextChangedListener(new CreditCardsNumberWatcher(view));

		// The verification code and card number are shown masked; the boolean picks the masking
		// style of AsteriskPasswordTransformationMethod.
		verificationPopupEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
		cardNumberPopupEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod(false));

		// The navigation manager's JSON holds the order being placed; its "TOTALS" object supplies
		// the amounts and its "Order" object is read again later.
		String jsonData = enm.getJsonData();
		mTotals = new Totals();
		// If the JSON lacks "TOTALS" or cannot be parsed, the exception is printed and mTotals
		// stays an empty Totals.
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
			MyOrderTotalsView mTotalsView = (MyOrderTotalsView)view.findViewById(R.id.networkbuilder__TotalsView);
			if (mTotalsView != null) mTotalsView.setTotals(mTotals); 		
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mTotalsView = (MyOrderTotalsView)view.findViewById(R.id.networkbuilder__TotalsView);
		mTotalsView.setTotals(mTotals);

		// The totals panel slides up from the button and slides down to close; it is made visible
		// when the slide-in starts and hidden only after the slide-out ends, so it stays on screen
		// while moving.
		final Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_in_up);
		slideIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mTotalsView.setVisibility(View.VISIBLE);
			}

			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {}
		});

		final Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_out_down);
		slideOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mTotalsView.setVisibility(View.GONE);
			}

			@Override public void onAnimationRepeat(Animation animation) {}
		});

		Button closeBtn = (Button)mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {			
				mTotalsView.startAnimation(slideOut);
			}
		});

		Button totalsBtn = (Button)view.findViewById(R.id.networkbuilder__myorder_totals_button);
		totalsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {			
				mTotalsView.startAnimation(slideIn);
			}
		});

		titleSelectCard =  (TextView)view.findViewById(R.id.sponsorship_payment_select_cc_tv);

		creditCardsPopupEditText = (PopupEditAdapter)view.findViewById(R.id.stencil__payment_credit_cards);
		creditCardsPopupEditText.setTag(getString(R.string.stencil__select_no_items));
		creditCardsPopupEditText.setOnItemSelectedListener(cardOnItemSelectedListener);

		newButton = (Button)view.findViewById(R.id.networkbuilder__payment__new_card);
		newButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts a new card: it clears the form, unlocks the card fields, and sets the
				// selector to -1 so check and OrderPlacementTask treat the input as a new card.
				// The country is fixed to USA and locked.
				fillCardInformation(Card.createEmpty());
				setCardInfoEnabled(true);
				cardNamePopupEditText.requestFocus();
				creditCardsPopupEditText.setOption(-1);
				billingCountryPopupEditText.setText("USA");
				billingCountryPopupEditText.setEnabled(false);
			}
		});

		// Must run before the payer-info reply arrives, because filling the form looks up
		// positions in states and tradeMarks.
		loadSettingsData();

		Bundle bundle = getArguments();
		// Throws if the arguments or their "MemberType" entry are missing.
		fromCatalogs = bundle.getString("MemberType").equals("Customer");
		// The saved-card selector stays hidden until proccessGetPayerInfo decides whether to show
		// it.
		titleSelectCard.setVisibility(View.GONE);
		newButton.setVisibility(View.GONE);
		creditCardsPopupEditText.setVisibility(View.GONE);
		// The request body is a one-field JSON object such as {"MemberId":"123"}; the reply comes
		// back through onResponse.
		String jsonRequest = "{\"MemberId\":\"" + Utils.getCurrentMemberId(getActivity(), mobileLibraryManager) + "\"}";
		MessengerTask.execute(getActivity(), this, jsonRequest, "NBGetPayerInfo");

	}

	/**
	 * Reads the "States_en" and "CardTrademarks" settings and turns each JSON array into a list
	 * with a dropdown adapter. If a key appears more than once, the last value wins. States fall
	 * back to a string resource when the setting is absent. Card trademarks have no fallback, so
	 * tradeMarks stays null and the card type dropdown gets no adapter. A JSON error is printed
	 * and leaves that dropdown without an adapter.
	 */
	private void loadSettingsData() {
		List<Setting> settings = commonModuleManager.getSettings();
		String statesValue = null;
		String cardsTradeMarks = null;
		Iterator<Setting> it = settings.iterator();
		while (it.hasNext()) {
			Setting setting = it.next();
			if (setting.key.equals("States_en")) statesValue =  setting.value;
			if (setting.key.equals("CardTrademarks")) cardsTradeMarks =  setting.value;
		}
		if (statesValue == null) statesValue = getString(R.string.SETTINGS_STATES_DEFAULT);
		if (statesValue != null) {
			try {
				JSONArray statesJs = new JSONArray(statesValue);
				states = new ArrayList<State>();
				// Each array entry must have string fields "id" and "description"; the entry at
				// index i becomes option i of the dropdown.
				for (int i=0; i < statesJs.length();i++ ) {
					JSONObject stateObj = statesJs.getJSONObject(i);
					State state = new State();
					state.id =  stateObj.getString("id");
					state.description =  stateObj.getString("description");
					states.add(state);
				}
				adapterStates = new ArrayAdapter<State>(getActivity(), android.R.layout.simple_dropdown_item_1line, states);
				billingStatePopupEditText.setAdapter(adapterStates);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (cardsTradeMarks != null) {
			try {
				JSONArray cardsTradeMarksJs = new JSONArray(cardsTradeMarks);
				tradeMarks = new ArrayList<TradeMark>();
				for (int i=0; i < cardsTradeMarksJs.length();i++ ) {
					JSONObject stateObj = cardsTradeMarksJs.getJSONObject(i);
					TradeMark tm = new TradeMark();
					tm.id =  stateObj.getString("id");
					tm.description =  stateObj.getString("description");
					// gatewayId is the value getCreditCardGatewayId later puts into the payment
					// request as its method type.
					tm.gatewayId =  stateObj.getString("gatewayId");
					tradeMarks.add(tm);
				}
				adapterTradeMark = new ArrayAdapter<TradeMark>(getActivity(), android.R.layout.simple_dropdown_item_1line, tradeMarks);
				cardTypePopupEditText.setAdapter(adapterTradeMark);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies a card and its Address_2 into the form. Any stored CVV is shown as the fixed text
	 * "000" rather than its real value. The expiry is written as month-year, so month "07" and
	 * year "2026" become "07-2026". The state dropdown is changed only when the code matches an
	 * entry in states; otherwise it keeps its previous selection.
	 */
	private void fillCardInformation(Card card) {
		cardNamePopupEditText.setText(card.CardName);
		cardNumberPopupEditText.setText(card.Number);
		if ((card.CVV != null) && (!card.CVV.equals(""))) verificationPopupEditText.setText("000");
		if ((card.ExpirationMonth != null) && (!card.ExpirationMonth.equals(""))) {
			String text = card.ExpirationMonth + "-" + card.ExpirationYear;
			expDatePopupEditText.setText(text);
		} else {
			expDatePopupEditText.setText("");
		}
		billingAddress1PopupEditText.setText(card.Address_2.Address1);
		billingAddress2PopupEditText.setText(card.Address_2.Address2);
		billingCityPopupEditText.setText(card.Address_2.City);
		billingZipCodePopupEditText.setText(card.Address_2.Zip);
		int pos = getStateFromCode(card.Address_2.State);
		if (pos >= 0) billingStatePopupEditText.setOption(pos);
		billingCountryPopupEditText.setText(card.Address_2.Country);
		phonePopupEditText.setText(card.Address_2.Phone);
		emailPopupEditText.setText(card.Email);
	}

	/**
	 * Linear search that returns the index of the state whose id equals the code, or -1 if none
	 * matches or the code is null.
	 */
	private int getStateFromCode(String code) {
		for (int i = 0; i < states.size(); i++) {
			State state = states.get(i);
			if (state.id.equals(code))
				return i;
		}
		return -1;
	}

	/**
	 * Same search over tradeMarks: it returns the position of the matching id, or -1.
	 */
	private int getTradeMarkFromCode(String code) {
		for (int i = 0; i < tradeMarks.size(); i++) {
			TradeMark tradeMark = tradeMarks.get(i);
			if (tradeMark.id.equals(code))
				return i;
		}
		return -1;
	}

	/**
	 * Fills the billing fields from a JSON address; each getString throws JSONException if its key
	 * is missing. An unknown state code passes -1 to the state dropdown.
	 */
	private void fillBillAddress(JSONObject billAddress) throws JSONException {
		billingAddress1PopupEditText.setText(billAddress.getString("Address1"));
		billingAddress2PopupEditText.setText(billAddress.getString("Address2"));
		billingCityPopupEditText.setText(billAddress.getString("City"));
		billingZipCodePopupEditText.setText(billAddress.getString("Zip"));
		billingStatePopupEditText.setOption(getStateFromCode(billAddress.getString("State")));
		billingCountryPopupEditText.setText(billAddress.getString("Country"));
	}

	/**
	 * Locks or unlocks only the card identity fields and the country. Billing address, phone,
	 * email and card type stay editable, even for a saved card.
	 */
	private void setCardInfoEnabled(boolean enabled) {
		View[] views = new View[] {
				expDatePopupEditText, cardNamePopupEditText, cardNumberPopupEditText, verificationPopupEditText, billingCountryPopupEditText};
		for (View view :  views) {
			view.setEnabled(enabled);
		}
	}

	/**
	 * Passes when the number is a recognised card type or a saved card is selected, since a saved
	 * card's number field may not hold a full number. On failure it calls validate on the number
	 * field so the field shows its own error.
	 */
	private boolean validateCard() {
		boolean ret = false;
		CreditCardUtils.CardType type = CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString());
		if (type != CreditCardUtils.CardType.INVALID || creditCardsPopupEditText.getOption() != -1) {
			ret = true;
		} else {
			cardNumberPopupEditText.validate();
		}
		return ret;
	}

	/**
	 * Clears the stored order JSON so the next pass through the flow starts fresh. Customer orders
	 * go to the home screen; otherwise the navigation manager's first fragment is shown with the
	 * same MemberType. If creating that fragment fails, the error is printed and the screen does
	 * not change.
	 */
	private void goInitialFragment() {
		MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
		enm.setJsonData("{}");
		if (fromCatalogs) {
			((MainActivity) getActivity()).goHome();
		} else {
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
			if (fragment != null) {
				String memberType = getArguments().getString("MemberType");
				Bundle extra = new Bundle();
				extra.putString("MemberType", memberType);
				fragment.setArguments(extra);
				((MainActivity) getActivity()).replaceFragment(fragment);
			}
		}
	}

	@Override
	public boolean check(boolean takeFocus) {
		PopupEditText[] viewsAll = new PopupEditText[] {
				cardNamePopupEditText, cardNumberPopupEditText, expDatePopupEditText, 
				verificationPopupEditText, phonePopupEditText, emailPopupEditText,
				billingAddress1PopupEditText, billingZipCodePopupEditText, 
				billingStatePopupEditText, billingCityPopupEditText
		};

		PopupEditText[] viewsWithoutCards = new PopupEditText[] {
				expDatePopupEditText, 
				billingAddress1PopupEditText, billingZipCodePopupEditText, 
				phonePopupEditText, emailPopupEditText, billingStatePopupEditText, billingCityPopupEditText
		};

		PopupEditText[] views;
		if (creditCardsPopupEditText.getOption() == -1) {
			views = viewsAll;
		} else {
			views = viewsWithoutCards;
		}

		boolean valid = true;
		int i = 0;
		while (i < views.length && valid) {
			valid = views[i].validate();
			i++;
		}	
		if (!valid) {
			if (takeFocus)
				views[i - 1].requestFocus();
			while (i < views.length) {
				views[i].validate();
				i++;
			}
		}
		return valid;		
	}

	/**
	 * Gets a payment token off the main thread, then sends the order. The exception field carries
	 * any failure from doInBackground to onPostExecute, which then shows an error instead of
	 * submitting.
	 */
	private class OrderPlacementTask extends AsyncTask<String, Void, Card> {

		private DialogFragment progress;
		private Exception exception;

		@Override
		protected void onPreExecute() {
			exception = null;
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__enroll_validationg));
			showDialogOnTop(progress);
		}

		@Override
		protected Card doInBackground(String... params) {
			try {
				// Option -1 means a new card, which must be registered with the gateway; otherwise
				// the selected saved card's stored token is reused.
				int option = creditCardsPopupEditText.getOption();
				Card card = new Card();
				if (option == -1) {
					String expDate = expDatePopupEditText.getText().toString();
					// Keeps the first two and the last two characters of a seven-character expiry,
					// so "07-2026" becomes "0726".
					expDate =  expDate.substring(0, 2) + expDate.substring(5);
					int shipStateOpt = billingStatePopupEditText.getOption();
					
					PropayRequest propayRecuest = new PropayRequest();
					propayRecuest.accountNumber = cardNumberPopupEditText.getText().toString();
					propayRecuest.accountName = cardNamePopupEditText.getText().toString();
					propayRecuest.accountCountryCode = "USA";
					propayRecuest.address1 = billingAddress1PopupEditText.getText().toString();
					propayRecuest.address2 = billingAddress2PopupEditText.getText().toString();
					propayRecuest.city = billingCityPopupEditText.getText().toString();
					propayRecuest.country = "USA";
					propayRecuest.description = cardNamePopupEditText.getText().toString();
					propayRecuest.email = emailPopupEditText.getText().toString();
					propayRecuest.expirationDate = expDate;
					propayRecuest.payerAccountId = mPayment.PayerId;

					
					// The card type found from the number is mapped to a trademark id and then to
					// that trademark's gatewayId; if nothing matches, the method type is null.
					String type = CreditCardUtils.getPropayType(CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString()));
					type = getCreditCardGatewayId(type);
					propayRecuest.paymentMethodType = type;
					propayRecuest.state = shipStateOpt > -1? states.get(shipStateOpt).id : "";
					propayRecuest.telephoneNumber = phonePopupEditText.getText().toString();
					propayRecuest.zipCode = billingZipCodePopupEditText.getText().toString();

					PropayManager propayManager = new PropayManager(getActivity(),true);
					PropayResponse suscriptionResult = propayManager.execute(propayRecuest);
					// Only result code "00" counts as success. The returned paymentMethodId
					// becomes the token, payment token and approval code, and any other result
					// throws with a localised error message.
					if (suscriptionResult != null && suscriptionResult.resultCode != null && suscriptionResult.resultCode.equals("00")) {
						card.Token = suscriptionResult.paymentMethodId;
						card.PaymentToken = suscriptionResult.paymentMethodId;
						card.ApprovalCode = suscriptionResult.paymentMethodId; 
					} else {
						throw new Exception(getString(R.string.stencil__enroll_payment_error));
					}
				} else {
					// For a saved card, the existing PaymentToken is copied into Token and
					// ApprovalCode, which the new-card branch fills from the gateway reply.
					card = mPayment.Cards.get(option);
					card.Token = card.PaymentToken;
					card.ApprovalCode = card.PaymentToken; 
				}
				return card;
			} catch (JSONException e) {
				exception = e;
				e.printStackTrace();
			} catch (LeapException e) {
				exception = e;
				e.printStackTrace();
			}  catch (Exception e) {
				exception = e;
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Returns the gatewayId of the trademark whose id equals the code, or null when none
		 * matches.
		 */
		public String getCreditCardGatewayId(String code) {

			for (TradeMark card: tradeMarks) {
				if (card.id.equals(code)) return card.gatewayId;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Card card) {
			dismissDialogOnTop(progress);
			if (exception != null) {
				String message;
				// Library and JSON errors get the generic order-failure text; other exceptions
				// show their own message if they have one, such as the payment-error text thrown
				// above.
				if ((exception instanceof LeapException) || (exception instanceof JSONException)) {
					message = getString(R.string.stencil__order_fail);
				} else {
					message = exception.getMessage() != null ? exception.getMessage() : getString(R.string.stencil__order_fail);
				}
				// A message containing "Server Error" gets the plain error dialog instead of one
				// built from the message.
				if (message.contains("Server Error")) {
					showDialogError();
				} else {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 3, "Error", 
							message, getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				}
			} else {
				try {
					// A successful token leads to the "SubmitOrder" message, whose reply arrives
					// in onResponse and then proccessOrder.
					MessengerTask.execute(getActivity(), PaymentFragment.this, getSubmitOrderJson(card), "SubmitOrder");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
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

	@Override
	public void onResponse(String messageType, String msg) {
		if ("NBGetPayerInfo".equals(messageType)) {
			proccessGetPayerInfo(msg);
		} else if ("SubmitOrder".equals(messageType)) {
			proccessOrder(msg);
		}
	}

	@Override
	public void onError(String messageType, Exception e) {
	}

	/**
	 * Builds a SubmitOrder from the reply. Any ResponseStatus message on the order means failure
	 * and is shown with the order-failure prefix. Otherwise the order counts as placed and local
	 * data is updated. An order with a null Order object and no message also takes the success
	 * path, with an empty order id.
	 */
	private void proccessOrder(String msg) {
		String message = "";
		String orderId = "";
		String lineBreak = System.getProperty("line.separator");
		SubmitOrder reponseSubmitOrder = gson.fromJson(msg, SubmitOrder.class);
		if (reponseSubmitOrder.Order != null){
			if (reponseSubmitOrder.Order.ResponseStatus != null
					&& reponseSubmitOrder.Order.ResponseStatus.Message != null) {
				message += reponseSubmitOrder.Order.ResponseStatus.Message + lineBreak;
			}
			if (reponseSubmitOrder.Order.OrderID != null) orderId = reponseSubmitOrder.Order.OrderID;
		}
		if (!message.equals("")) {
			message = getString(R.string.stencil__order_fail) + ": " + message;
			if (message.contains("Server Error")) {
				showDialogError();
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 3, "Error", 
						message, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		} else {
			// Updating Cart Items after the order is place
			try {
				// The session preferences hold data handed over from a cart. If that data has a
				// CartId, the existing cart and its items are updated; otherwise a new local cart
				// is created from the submitted order.
				String infoData = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).getString("TO_NB_DATA", "{}");
				JSONObject jsonObj = new JSONObject(infoData);
				MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
				JSONObject orderObject  = new JSONObject(enm.getJsonData());
				if (jsonObj.has("CartId")) {
					String cartId = jsonObj.getString("CartId");
					ContentUriCarts content = new ContentUriCarts(getActivity());
					ContentValues valuesTotal = new ContentValues();
					// Marks the cart as synchronised, clears its extra data, and stores the total
					// that was charged.
					valuesTotal.put("extra_data", "{}");
					valuesTotal.put("sincronized", 1);
					valuesTotal.put("total", String.valueOf(mTotals.total));
					content.update(valuesTotal, "cart_id=?", new String[]{cartId});
					updateItems(orderObject.getJSONObject("Order"), cartId);
					// fromCatalogs is reset here so that sendTTA and, after the success dialog,
					// goInitialFragment both follow the cart's origin rather than the original
					// argument.
					fromCatalogs = true;
				} else {
					saveCardOrder(orderObject.getJSONObject("Order"), orderObject.getJSONObject("TOTALS"));
					fromCatalogs = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sendTTA(reponseSubmitOrder);
			// Clears the cart handover so the next order does not reuse this cart's data.
			getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("TO_NB", false).commit();
			getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_DATA", "{}").commit();

			// Dialog id 4 is the only one onPositiveClick acts on, so confirming it leaves this
			// screen.
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 4, getString(R.string.stencil__enroll_payment_credit_submit), 
					getString(R.string.stencil__order_success,String.valueOf(mTotals.total),orderId),getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
		}
	}

	/**
	 * Logs one "placeOrder" event with the total, labelled SingleOrder or SelfOrder by
	 * fromCatalogs, then one "orderedSKU" event per returned item. For example, Qty 2 and Price
	 * 9.5 give "items=2;itemPrice=9.5;". When the reply has no order or no items, only the first
	 * event is sent.
	 */
	private void sendTTA(SubmitOrder reponseSubmitOrder) {
		String detailActionParams = "orderTotal=" + String.valueOf(mTotals.total);
		String elementName;
		if (fromCatalogs) {
			elementName = "ElementName=SingleOrder";
		} else {
			elementName = "ElementName=SelfOrder";
		}
		ttaService.sendLog("placeOrder", "OrderPlacement", elementName, 
				detailActionParams, "", "");
		if (reponseSubmitOrder.Order == null || reponseSubmitOrder.Order.OrderItems == null) return;
		List<OrderItem> items = reponseSubmitOrder.Order.OrderItems;
		for (OrderItem orderItem : items) {
			elementName = "ElementName=" + orderItem.Sku;
			detailActionParams = "items=" + orderItem.Qty + ";itemPrice=" + orderItem.Price + ";";
			ttaService.sendLog("orderedSKU", "OrderPlacement", elementName, 
					detailActionParams, "", "");
		}
	}

	/**
	 * For each returned item, updates the price, quantity and image path of the cart row with the
	 * same cart id and sku. optString writes "" when the item has no "Path".
	 */
	private void updateItems(JSONObject jsonObj, String cartId)
			throws JSONException {
		StencilContentUri content = new StencilContentUri(getActivity());
		JSONArray items = jsonObj.getJSONArray("OrderItems");
		for (int index = 0; index < items.length(); index++) {
			ContentValues valuesItems = new ContentValues();
			JSONObject itemObject = (JSONObject) items.get(index);
			String sku = itemObject.getString("Sku");
			valuesItems.put("unit_price", String.valueOf(itemObject.getDouble("Price")));
			valuesItems.put("quantity", String.valueOf(itemObject.getInt("Qty")));
			valuesItems.put("drawable_path", itemObject.optString("Path"));
			getActivity().getContentResolver().update(content.getCartItemsUri(), valuesItems, 
					"cart_id=? AND sku =?", new String[] {cartId, sku});
		}
	}

	/**
	 * Creates a local cart from the submitted order. The cart id is the last six digits of the
	 * current time in milliseconds, so a count ending in ...123456 gives "123456". An item row is
	 * inserted for each order item, then the cart row with the total and the current profile's
	 * subscriber id. A JSON or profile error is printed, and the cart row is then not inserted.
	 */
	private void saveCardOrder(JSONObject orderObject, JSONObject totalObject) {
		String cartId = String.valueOf(System.currentTimeMillis());
		cartId = cartId.substring(cartId.length()-6,cartId.length());
		ContentUriCarts content = new ContentUriCarts(getActivity());
		ContentValues values = new ContentValues();
		try {
			JSONArray items = orderObject.getJSONArray("OrderItems");
			for (int index = 0; index < items.length(); index++) {	
				ContentValues valuesItems = new ContentValues();
				JSONObject itemObject = (JSONObject) items.get(index);
				String sku = itemObject.getString("Sku");
				valuesItems.put("cart_id", cartId);
				valuesItems.put("sku", sku);
				valuesItems.put("product_name", getNameProduct(sku));
				valuesItems.put("description", "");
				valuesItems.put("unit_price", String.valueOf(itemObject.getDouble("Price")));
				valuesItems.put("quantity", String.valueOf(itemObject.getInt("Qty")));
				valuesItems.put("uom", "");
				valuesItems.put("catalog_id", "");
				valuesItems.put("catalog_page", "");
				valuesItems.put("customs", "");
				// The image path is stored only when "Path" is present and not JSON null;
				// otherwise the column is left unset.
				if (!itemObject.isNull("Path")) valuesItems.put("drawable_path", itemObject.optString("Path"));
				valuesItems.put("buyerType", "");
				content.insert(valuesItems);
			}
			String total = totalObject.getString("total");

			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();

			values.put("cart_id",cartId);
			values.put("cart_type","0");
			values.put("creation_date",String.valueOf(System.currentTimeMillis()));
			values.put("name","MyOrder_"+String.valueOf(System.currentTimeMillis()));
			values.put("total", total);
			values.put("buyerType","0");
			values.put("buyer", profile.subscriberId);
			values.put("type_order", 1);
			values.put("sincronized", 1);
			content.insert(values);
		} catch (LeapException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up a product name by sku; if several rows match, the last one wins, and if none match
	 * it returns "".
	 */
	private String getNameProduct(String sku){
		String nameProduct="";
		String selection = "sku=?";
		StencilContentUri content = new StencilContentUri(getActivity());
		Cursor cursor = getActivity().getContentResolver().query(content.getProductUri(), ProductQuery.PROJECTION, selection, new String[] {sku}, null);
		while (cursor.moveToNext()) {
			nameProduct = cursor.getString(ProductQuery.NAME);
		}
		if (cursor!=null) cursor.close();
		return nameProduct;
	}

	/**
	 * Column indexes below match the order of PROJECTION, so NAME 1 reads "products.name".
	 */
	private interface ProductQuery {
		String[] PROJECTION = {
				"products.sku",
				"products.name",
		};

		int SKU = 0;
		int NAME = 1;
	}
	@Override
	public void onPositiveClick(int id) {
		switch (id) {
		case 4:
			mDrawerItemClickListener.setNavigationAllowed(true);
			goInitialFragment();
			break;

		default:
			break;
		}
	}

	@Override
	public void onNegativeClick(int id) {}

	/**
	 * Fills the form from the chosen saved card and locks its card fields. The position is used on
	 * mPayment.Cards directly, since the adapter list is a copy in the same order.
	 */
	private PopupEditAdapter.OnItemSelectedListener cardOnItemSelectedListener = new PopupEditAdapter.OnItemSelectedListener() {

		@Override
		public void notifySelection(int position) {
			fillCardInformation(mPayment.Cards.get(position));
			setCardInfoEnabled(false);
		}
	};

	/**
	 * The same reply is read twice: first as a ResponseStatus to check for error code "2001",
	 * which shows a dialog that leaves the screen, then as a Payment. Customer orders hide the
	 * saved cards and prefill contact and billing details from the order's shipping address. Other
	 * members see the selector, with the first saved card preselected when there is one, or the
	 * same shipping-address prefill when there are none.
	 */
	private void proccessGetPayerInfo(String message){
		ResponseStatus status = gson.fromJson(message, ResponseStatus.class);
		if (status.ErrorCode != null && status.ErrorCode.equals("2001")) {
			showDialogErrorBack();	
		} else {		
			mPayment = gson.fromJson(message, Payment.class);
			List<Card> cards = new ArrayList<Card>(mPayment.Cards);
			adapterCards = new ArrayAdapter<Card>(getActivity(), android.R.layout.simple_dropdown_item_1line, cards);
			creditCardsPopupEditText.setAdapter(adapterCards);

			if (fromCatalogs) {
				titleSelectCard.setVisibility(View.GONE);
				newButton.setVisibility(View.GONE);
				creditCardsPopupEditText.setVisibility(View.GONE);
				fillCardInformation(Card.createEmpty());
				try {
					MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
					String jsonData = enm.getJsonData();
					JSONObject jsonObj = new JSONObject(jsonData);
					JSONObject billAddress = jsonObj.getJSONObject("Order").getJSONObject("ShippingAddress");
					phonePopupEditText.setText(jsonObj.getJSONObject("Order").getString("Phone"));
					emailPopupEditText.setText(jsonObj.getJSONObject("Order").getString("Email"));
					fillBillAddress(billAddress);
				} catch (Exception e) {
					e.printStackTrace();
				}		
			} else {
				titleSelectCard.setVisibility(View.VISIBLE);
				newButton.setVisibility(View.VISIBLE);
				creditCardsPopupEditText.setVisibility(View.VISIBLE);
				if (cards.size() > 0) {
					creditCardsPopupEditText.setOption(0);
					// The card type dropdown is set to the first card's trademark, or -1 if it is
					// not in tradeMarks.
					cardTypePopupEditText.setOption(getTradeMarkFromCode(cards.get(0).Trademark));
					fillCardInformation(cards.get(0));
				} else {
					try {
						MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
						String jsonData = enm.getJsonData();
						JSONObject jsonObj = new JSONObject(jsonData);
						JSONObject billAddress = jsonObj.getJSONObject("Order").getJSONObject("ShippingAddress");
						phonePopupEditText.setText(jsonObj.getJSONObject("Order").getString("Phone"));
						emailPopupEditText.setText(jsonObj.getJSONObject("Order").getString("Email"));
						fillBillAddress(billAddress);
					} catch (Exception e) {
						e.printStackTrace();
					}		
				}
			}
		}
	}

	/**
	 * Completes the card with data from the form and wraps it in the order JSON under "Payment".
	 * The trimmed name is split at its first and last spaces, so "Ann Marie Lee" gives FirstName
	 * "Ann" and LastName "Lee", and the middle part is dropped. The number keeps its first six and
	 * last digits, so "1234567890123456" becomes "123456******3456". The expiry "07-2026" becomes
	 * month "07" and year "2026".
	 */
	private String getSubmitOrderJson(Card card) throws JSONException {
		String nameField = cardNamePopupEditText.getText().toString().trim();
		int pos = nameField.indexOf(" ");
		if (pos > -1) {
			card.FirstName = nameField.substring(0,pos);
			card.LastName = nameField.substring(nameField.lastIndexOf(" ") + 1);
		} else {
			card.FirstName = nameField;
			card.LastName = "";
		}
		card.Number = cardNumberPopupEditText.getText().toString().substring(0,6) + "******" +  cardNumberPopupEditText.getText().toString().substring(12);
		String expDate = expDatePopupEditText.getText().toString();
		card.ExpirationMonth = expDate.substring(0,2);
		card.ExpirationYear = expDate.substring(3);
		card.Trademark = CreditCardUtils.getPropayType(CreditCardUtils.getCardType(cardNumberPopupEditText.getText().toString()));
		card.Email = emailPopupEditText.getText().toString();
		card.Amount = mTotals.total;
		int shipStateOpt = billingStatePopupEditText.getOption();
		Address address = new Address();
		address.FirstName = card.FirstName;
		address.LastName = card.LastName;
		address.Address1 = billingAddress1PopupEditText.getText().toString();
		address.Address2 = billingAddress2PopupEditText.getText().toString();
		address.City = billingCityPopupEditText.getText().toString();
		address.Country = "USA";
		address.State = shipStateOpt > -1? states.get(shipStateOpt).id : "";
		address.Zip = billingZipCodePopupEditText.getText().toString();
		address.Phone = phonePopupEditText.getText().toString();
		card.Address_2 = address;
		// The payer data is copied so that its Cards can be cut down to the single card being
		// charged without changing mPayment, which still backs the saved-card selector.
		Payment localPayment = new Payment(mPayment);
		localPayment.Cards.clear();
		localPayment.Cards.add(card);
		localPayment.OrderID = "";
		JSONObject result  = new JSONObject();
		MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
		JSONObject orderObject  = new JSONObject(enm.getJsonData());
		orderObject.put("Payment", new JSONObject(gson.toJson(localPayment)));
		return orderObject.toString();
	}

	/**
	 * Modal error dialog that cannot be cancelled; pressing OK also pops the back stack, returning
	 * to the previous step.
	 */
	private void showDialogErrorBack() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle("Error");
		alertDialogBuilder.setMessage(getString(R.string.stencil__enroll_summary_error))
		.setCancelable(false)
		.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
				getFragmentManager().popBackStack();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Same modal error dialog as showDialogErrorBack, but OK only closes it and the user stays on
	 * this screen.
	 */
	private void showDialogError() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle("Error");
		alertDialogBuilder.setMessage(getString(R.string.stencil__enroll_summary_error))
		.setCancelable(false)
		.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

}
