/*
 * Shows and edits one payment card of a checkout order: the amount charged to the card, the
 * cardholder name, number, expiry, verification code, card type and billing address. Each text
 * change copies the fields back into the Card taken from the arguments, recomputes the remaining
 * balance from the shared CheckOutCardInfoAdapter and reports the amount text to
 * OnCreditCardAmountListener. Setup runs in two steps: onViewCreated binds the views and loads
 * countries and card trademarks from settings, then onResume parses the order JSON, locks the form
 * when the order is not editable and fills the billing address. The card type is derived from the
 * number and shown by highlighting one trademark image.
 */
package com.nordenia.partyplanning.core.checkout;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.gateway.optimal.OPManager;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.enroll.entity.Country;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.AsteriskCardPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.ui.widget.PopupEditExpDate;
import com.nordenia.partyplanning.core.checkout.adapter.CheckOutCardInfoAdapter;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Card;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOutCardOrderInfoFragment extends BaseFragment
		implements TextWatcher,View.OnFocusChangeListener, PopupEditAdapter.OnItemSelectedListener {

	/**
	 * Receives the amount text whenever the remaining balance is not negative; it may be null, in
	 * which case a change in an editable order shows the error dialog instead.
	 */
	private OnCreditCardAmountListener listener;
	/**
	 * Order data parsed from the "extraData" argument; afterTextChanged parses it itself when a
	 * text change fires before onResume has set it.
	 */
	private CheckOutPojo data;
	/**
	 * Remaining balance: the adapter's getTotalAmount() minus its getTotal(), rounded to two
	 * decimals.
	 */
	private double saldo;

	private ArrayAdapter<State> adapterStates;
	private ArrayAdapter<Country> adapterCountries;
	private ArrayAdapter<TradeMark> adapterTradeMark;

	private Country[] countries;
	private ArrayList<State> states;
	private List<TradeMark> tradeMarks;
	private boolean isPaymentMultiCard;

	@Inject private MobileLibraryManager mobileLibraryManager;

	private PopupEditText creditCardAmountPopup;
	private PopupEditText stencilPaymentCreditCardName;
	private PopupEditText stencilPaymentCreditCardNumber;
	private PopupEditExpDate stencilPaymentExpDate;
	private PopupEditText stencilPaymentVerification;
	private PopupEditText stencilPaymentAddress1;
	private PopupEditText stencilPaymentAddress2;
	private PopupEditAdapter stencilPaymentCountry;
	private PopupEditText stencilPaymentState;
	private PopupEditText stencilPaymentCity;
	private PopupEditText stencilPaymentZip;
	private PopupEditAdapter stencilPaymentCardType;
	private Button newCardBtn;
	private Button btnDeleteCard;
	private LinearLayout panelTradeMark;

	@Inject private CommonsService commonModuleManager;


	/**
	 * Card being edited; afterTextChanged writes every field change into this object.
	 */
	private Card mCard;

	/**
	 * Shared by all card fragments; it is set through setItemsAdapter rather than stored in the
	 * arguments.
	 */
	private CheckOutCardInfoAdapter mCardInfoAdapter;

	@Override
	public void notifySelection(int position) {
		// The position indexes tradeMarks, so the picker's adapter must list the same entries in
		// the same order.
		TradeMark tradeMark = tradeMarks.get(position);
		selectedCard(tradeMark);
	}

	private void selectedCard(TradeMark tradeMark){
		CreditCardUtils.setCardNumberMaxLength(stencilPaymentCreditCardNumber, tradeMark);

		// A trademark with id "3" allows a four-digit verification code; every other id allows
		// three.
		int maxLenghtVerificationCode = tradeMark.id.equals("3")?4:3;
		stencilPaymentVerification.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(maxLenghtVerificationCode)
		});
	}

	private PopupEditAdapter.OnItemSelectedListener countryBillOnItemSelectedListener = new PopupEditAdapter.OnItemSelectedListener() {
		@Override
		public void notifySelection(int position) {
			// Clears the state text because it belongs to the previously chosen country.
			stencilPaymentState.setText("");
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.partyplanning__fragment_party_closing_card_info, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try
		{
			// Every step below sits inside the NullPointerException catch, so a missing view or a
			// null card stops the rest of the setup and the error is only printed.
			mCard = (Card) getArguments().getSerializable("Card");

			isPaymentMultiCard = getResources().getBoolean(R.bool.PP_PAYMENT_MULTI_CARDS);
			newCardBtn = (Button)view.findViewById(R.id.cashcarry__payment_new_card);
			newCardBtn.setVisibility(isPaymentMultiCard?View.VISIBLE:View.GONE);
			newCardBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The new card is added only when check(true) accepts the current form.
					if(check(true))
						mCardInfoAdapter.addCard();
				}
			});
			creditCardAmountPopup = (PopupEditText)view
					.findViewById(R.id.cashcarry__order_card_credit_amount_popup);
			creditCardAmountPopup.setKeyListener(new MoneyValueFilter());
			creditCardAmountPopup.addTextChangedListener(CheckOutCardOrderInfoFragment.this);

			btnDeleteCard = (Button) view.findViewById(R.id.cashcarry__payment_delete_card);
			btnDeleteCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCardInfoAdapter.remove(mCard);
				}
			});

			// Hides delete when the adapter holds at most one card, so the last card cannot be
			// removed.
			if (mCardInfoAdapter != null && mCardInfoAdapter.getCount() <= 1) {
				btnDeleteCard.setVisibility(View.GONE);
			} 

			stencilPaymentCreditCardName = (PopupEditText)view.findViewById(R.id.stencil__payment_credit_card_name);
			// The text is set before the watcher is added, so loading the stored value does not
			// trigger afterTextChanged.
			stencilPaymentCreditCardName.setText(mCard.NameOnCard);
			stencilPaymentCreditCardName.addTextChangedListener(this);
			stencilPaymentCreditCardNumber = (PopupEditText)view.findViewById(R.id.stencil__payment_credit_card_number);
			stencilPaymentCreditCardNumber.setText(mCard.Number);
			stencilPaymentCreditCardNumber.setOnFocusChangeListener(this);
			stencilPaymentCreditCardNumber.addTextChangedListener(this);
			// Masks the card number on screen; the real digits stay in the text.
			stencilPaymentCreditCardNumber.setTransformationMethod(new AsteriskCardPasswordTransformationMethod());

			stencilPaymentCardType = (PopupEditAdapter)view.findViewById(R.id.stencil__payment_card_type);

			stencilPaymentExpDate = (PopupEditExpDate)view.findViewById(R.id.stencil__payment_exp_date);
			stencilPaymentExpDate.setExpirationDate(true);

			stencilPaymentVerification = (PopupEditText)view.findViewById(R.id.stencil__payment_verification);
			stencilPaymentVerification.addTextChangedListener(this);
			stencilPaymentVerification.setOnFocusChangeListener(this);
			stencilPaymentVerification.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
			// Ties the verification field to the card number as it stands at setup; onFocusChange
			// updates this each time the number field loses focus.
			stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());

			stencilPaymentAddress1 = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_address1);
			stencilPaymentAddress1.setText(mCard.Address_2.Address1 == null ? "" : mCard.Address_2.Address1);
			stencilPaymentAddress1.addTextChangedListener(this);

			stencilPaymentAddress2 = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_address2);
			stencilPaymentAddress2.setText(mCard.Address_2.Address2 == null ? "" : mCard.Address_2.Address2);
			stencilPaymentAddress2.addTextChangedListener(this);
			stencilPaymentCountry = (PopupEditAdapter)view.findViewById(R.id.stencil__payment_billing_country);
			stencilPaymentState = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_state);
			stencilPaymentCity = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_city);
			stencilPaymentCity.setText(mCard.Address_2.City == null ? "" : mCard.Address_2.City);
			stencilPaymentCity.addTextChangedListener(this);

			stencilPaymentZip = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_zip);
			stencilPaymentZip.setText(mCard.Address_2.Zip == null ? "" : mCard.Address_2.Zip);
			stencilPaymentZip.addTextChangedListener(this);

			panelTradeMark = (LinearLayout)view.findViewById(R.id.stencil___panel_trademark);

			// Starts with every trademark image dimmed, because no card type is known yet.
			setTradeMark(-1);

			// Builds the keyboard focus chain: amount, name, number and expiry date; verification
			// then card type; address 1, address 2 and state; city then zip.
			creditCardAmountPopup.setNextFocus(stencilPaymentCreditCardName);
			stencilPaymentCreditCardName.setNextFocus(stencilPaymentCreditCardNumber);
			stencilPaymentCreditCardNumber.setNextFocus(stencilPaymentExpDate);

			stencilPaymentVerification.setNextFocus(stencilPaymentCardType);
			stencilPaymentAddress1.setNextFocus(stencilPaymentAddress2);
			stencilPaymentAddress2.setNextFocus(stencilPaymentState);
			stencilPaymentCity.setNextFocus(stencilPaymentZip);

			// Must run before the amount text is set, because that setText fires afterTextChanged,
			// which reads countries through the country picker.
			loadSettingsData();
			// Example: an order total of 100.0 with 60.0 already on cards gives 40.0, shown as
			// "40.0".
			saldo = mCardInfoAdapter.getTotalAmount() - mCardInfoAdapter.getTotal();
			saldo=NumberUtils.round(saldo, 2);
			creditCardAmountPopup.setText(String.valueOf(saldo));

		}catch (java.lang.NullPointerException e){

			e.printStackTrace();
		}


	}
	public double roundTwoDecimals(double d) {
		// Formats to at most two decimals and parses the result back; for example, 3.14159 becomes
		// "3.14" and then 3.14.
		DecimalFormat twoDForm = new DecimalFormat("#.##");
		return Double.valueOf(twoDForm.format(d));
	}

	/**
	 * Set style to trademark
	 * @param pos -1 for all lower
	 */
	private void setTradeMark(int pos) {
		try {
			// The child index is compared with pos, so the ImageViews in the panel must follow the
			// same order as tradeMarks.
			for (int i = 0; i < panelTradeMark.getChildCount(); i++) {
				View lstView = panelTradeMark.getChildAt(i);
				if (lstView instanceof ImageView) {

					if (pos == i) {
						((ImageView) lstView).getDrawable().mutate().setAlpha(255);
					} else {
						((ImageView) lstView).getDrawable().mutate().setAlpha(70);
					}
					lstView.invalidate();
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(!getActivity().getActionBar().isShowing()) {

			getActivity().getActionBar().show();
		}
		String jsonData = getArguments().getString("extraData");

		// The order JSON is parsed again on every resume, and enabledField needs it together with
		// the views and countries set up in onViewCreated.
		data = gson.fromJson(jsonData, CheckOutPojo.class);
		enabledField(data.editableOrder);

		if( listener != null
				&& saldo >= 0 )
			try {
				// Reports the amount again on resume so the listener sees this card's value
				// whenever the fragment becomes visible.
				listener.onCreditAmountCard(creditCardAmountPopup.getText().toString());
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

	}
	public static CheckOutCardOrderInfoFragment newInstance(CheckOutCardInfoAdapter adapter,
			Card card, String data) {
		final CheckOutCardOrderInfoFragment f = new CheckOutCardOrderInfoFragment();

		final Bundle args = new Bundle();
		args.putSerializable("Card", card);
		args.putString("extraData", data);

		f.setArguments(args);
		f.setItemsAdapter(adapter);

		return f;
	}

	public void setItemsAdapter(CheckOutCardInfoAdapter itemsAdapter) {
		mCardInfoAdapter = itemsAdapter;
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

	@Override
	public void afterTextChanged(Editable editable) {

		// Runs for a change in any watched field, not only the amount, so every edit copies all
		// fields into mCard and repeats the balance check.
		mCard.NameOnCard = stencilPaymentCreditCardName.getText().toString();
		mCard.Number = stencilPaymentCreditCardNumber.getText().toString();
		try
		{
			mCard.Amount = Double.parseDouble(creditCardAmountPopup.getText().toString());
		} catch(Exception ex)
		{
			// Text that does not parse as a number, including empty text, counts as an amount of
			// 0.
			mCard.Amount = 0;
		}

		if(data == null){
			String jsonData = getArguments().getString("extraData");
			data = gson.fromJson(jsonData, CheckOutPojo.class);
		}

		if(data.editableOrder)
		{
			mCard.CVV = stencilPaymentVerification != null?stencilPaymentVerification.getText().toString():"";
		}
		String expDate = stencilPaymentExpDate != null ?stencilPaymentExpDate.getText().toString():"";

		// The first two characters become the month and everything after the third becomes the
		// year, so "07/29" gives "07" and "29"; shorter text leaves the stored expiry unchanged.
		if(expDate.length()>3){
			mCard.ExpirationMonth = expDate.substring(0,2);
			mCard.ExpirationYear = expDate.substring(3 );
		}

		// The trademark is always taken from the number, not from the card type picker.
		mCard.Trademark = CreditCardUtils.getPropayType(CreditCardUtils.getCardType(stencilPaymentCreditCardNumber.getText().toString()));

		try
		{
			// An exception while copying the address is ignored, so the address fields copied
			// before it keep their new values.
			if(mCard.Address_2 == null) mCard.Address_2 = Address.createEmpty();
			mCard.Address_2.Address1 = stencilPaymentAddress1.getText().toString();
			mCard.Address_2.Address2 = stencilPaymentAddress2.getText().toString();
			int countryOpt = stencilPaymentCountry.getOption();
			// With no country chosen (option -1) the country is stored as an empty string.
			mCard.Address_2.Country = countryOpt > -1 ? countries[countryOpt].id : "";
			mCard.Address_2.City = stencilPaymentCity.getText().toString();
			mCard.Address_2.Zip = stencilPaymentZip.getText().toString();
			mCard.Address_2.State = stencilPaymentState.getText().toString();
		} catch(Exception ex)
		{
		}

		if(data.editableOrder)
        {

			saldo = mCardInfoAdapter.getTotalAmount() - mCardInfoAdapter.getTotal();
			saldo=NumberUtils.round(saldo, 2);

			// A zero balance means the order total is fully covered, so no further card can be
			// added.
			if( saldo == 0 )
				newCardBtn.setVisibility(View.GONE);
			else
				newCardBtn.setVisibility(View.VISIBLE);

			if( listener != null
                && saldo >= 0 )
                listener.onCreditAmountCard(creditCardAmountPopup.getText().toString());
            else
            {
                String msg;

                if(!isUserAnonymous())
                    msg = getString(R.string.stencil__confirmation_order_payment_error_message);
                else
                    msg = getString(R.string.stencil__confirmation_order_payment_error_message);

                final DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
						3,
                        getString(R.string.stencil__dialog_Error),
                        msg,
                        getString(android.R.string.ok),
                        null);

                showDialogOnTop(dialog);
                // Removes the last character of the text that changed, undoing a typed character
                // after the balance went negative or when no listener is set.
                editable.replace(editable.length() - 1, editable.length(), "");

            }
			// Runs only for editable orders, so a locked form keeps its stored card type.
			selectTypeTrademark(mCard.Number);
		}


	}

	private void selectTypeTrademark(String number){
		CreditCardUtils.CardType cType = CreditCardUtils.getCardType(number);
		if(cType != CreditCardUtils.CardType.INVALID) {
			// Example: an AMEX number limits the verification code to 4 characters; any other
			// valid type limits it to 3.
			int maxLenghtVerificationCode = cType == CreditCardUtils.CardType.AMEX?4:3;
			stencilPaymentVerification.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(maxLenghtVerificationCode)
			});

			OPManager opManager = new OPManager();
			// The card type name is mapped to a gateway id, and that id is looked up in tradeMarks
			// to find the picker option and the image to highlight.
			String cardGatewayId = opManager.getGatewayCardType(cType.name());
			int i = getTypeCardFromGatewayId(cardGatewayId);
			stencilPaymentCardType.setOption(i);
			// Locks the picker once the number identifies the type; onFocusChange unlocks it again
			// when the two disagree.
			stencilPaymentCardType.setEnabled(false);
			stencilPaymentCardType.setFocusable(false);
			setTradeMark(i);
		}else{

			try
			{
				stencilPaymentCardType.setEnabled(false);
				stencilPaymentCardType.setFocusable(false);
				setTradeMark(-1);
			} catch (java.lang.NullPointerException e){
				e.printStackTrace();
			}

		}
	}

	/**
	 * load the countries and card trademarks from settings
	 */
	private void loadSettingsData(){
		String countriesList = null;
		String statesList = null;
		String tradeMarks = null;
		// Only the Spanish language selects "Countries_es"; every other language uses
		// "Countries_en".
		String StringcountriesKey="Countries_en";
		String current = Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH);
		if( current.equals("ES") )
		{
			StringcountriesKey="Countries_es";
		}else if( current.equals("EN") ){
			StringcountriesKey="Countries_en";
		}

		List<Setting> settings = commonModuleManager.getSettings();

		// If a key appears more than once, the last match wins.
		for( int i = 0; i < settings.size(); i++ )
		{
			Setting setting = settings.get(i);
			if(setting.key.equals("States_en")){

				statesList = setting.value;
			}
			if(setting.key.equals("CardTrademarks")){

				tradeMarks = setting.value;
			}
			if(setting.key.equals(StringcountriesKey)){

				countriesList = setting.value;
			}
		}
		// Without a matching setting, built-in string resources supply the countries and states.
		if(countriesList == null)
		{
			countriesList = getString( R.string.SETTINGS_COUNTRIES_DEFAULT);
		}
		if(statesList == null)
		{
			statesList = getString(R.string.SETTINGS_STATES_DEFAULT);
		}
		Gson gson;
		if(countriesList != null)
		{
			gson = new Gson();
			countries = gson.fromJson(countriesList, Country[].class);

			adapterCountries = new ArrayAdapter<Country>(getActivity(), R.layout.popup_item, countries);
			stencilPaymentCountry.setAdapter(adapterCountries);
			stencilPaymentCountry.setOnItemSelectedListener(countryBillOnItemSelectedListener);
		}

		if(tradeMarks != null)
		{
			JSONArray cardsTradeMarksJs;
			try {
				cardsTradeMarksJs = new JSONArray(tradeMarks);

				// The list is replaced before parsing, so a JSONException partway through leaves
				// the entries read so far and no picker adapter.
				this.tradeMarks = new ArrayList<TradeMark>();
				JSONObject stateObj;
				for( int i = 0; i < cardsTradeMarksJs.length(); i++ )
				{
					stateObj = cardsTradeMarksJs.getJSONObject(i);
					TradeMark tm = new TradeMark();
					tm.id = stateObj.getString("id");
					tm.description = stateObj.getString("description");
					tm.gatewayId = stateObj.getString("gatewayId");


					this.tradeMarks.add(tm);
				}
				adapterTradeMark = new ArrayAdapter<TradeMark>(getActivity(), R.layout.popup_item, this.tradeMarks);
				stencilPaymentCardType.setAdapter(adapterTradeMark);
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}



	}




	private void enabledField(boolean enabled){

		// A non-editable order disables every control and, when the submitted order has cards,
		// refills the form from mCard.
		if(!enabled){
			newCardBtn.setEnabled(enabled);
			newCardBtn.setVisibility(View.GONE);
			btnDeleteCard.setEnabled(enabled);
			btnDeleteCard.setVisibility(View.GONE);
			creditCardAmountPopup.setEnabled(enabled);
			stencilPaymentCreditCardName.setEnabled(enabled);
			stencilPaymentCreditCardNumber.setEnabled(enabled);
			stencilPaymentExpDate.setEnabled(enabled);
			stencilPaymentVerification.setEnabled(enabled);
			stencilPaymentCardType.setEnabled(enabled);
			stencilPaymentAddress1.setEnabled(enabled);
			stencilPaymentAddress2.setEnabled(enabled);
			stencilPaymentCountry.setEnabled(enabled);
			stencilPaymentState.setEnabled(enabled);
			stencilPaymentCity.setEnabled(enabled);
			stencilPaymentZip.setEnabled(enabled);

			if( data.submitOrder.Payment != null
					&& data.submitOrder.Payment.Cards.size() > 0 )
				fillCard(mCard);
		}


		// Runs for editable orders too, so the billing address from the first submitted card, or
		// otherwise the customer's, replaces the values set in onViewCreated.
		try {
			if( data.submitOrder.Payment == null || data.submitOrder.Payment.Cards.size() == 0 )
				fillBillAddress(data.Customer.BillAddress);
			else
				fillBillAddress(data.submitOrder.Payment.Cards.get(0).Address_2);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure in reading the submitted order falls back to the customer's billing
			// address.
			fillBillAddress(data.Customer.BillAddress);
		}

	}
	private void fillBillAddress(Address address){
		try
		{
			stencilPaymentAddress1.setText(address.Address1);
			stencilPaymentAddress2.setText(address.Address2);
			// A country code that is not in the list gives option -1.
			int optioncountry = getCountryFromCode(address.Country);
			stencilPaymentCountry.setOption(optioncountry);
			stencilPaymentCity.setText(address.City);
			stencilPaymentState.setText(address.State);
			stencilPaymentZip.setText(address.Zip);
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void fillCard(Card card){
		creditCardAmountPopup.setText(NumberUtils.formatNumberWithComma(card.Amount,2));
		stencilPaymentCreditCardName.setText(card.NameOnCard);
		stencilPaymentCreditCardNumber.setText(card.Number);
		// Month and year are joined with no separator before they are set as the expiry text.
		stencilPaymentExpDate.setText(card.ExpirationMonth + card.ExpirationYear);
		stencilPaymentVerification.setText(card.CVV);
		// An unknown trademark code gives -1, which dims every image.
		stencilPaymentCardType.setOption(getTypeCardFromCode(card.Trademark));
		setTradeMark(getTypeCardFromCode(card.Trademark));

	}
	private int getCountryFromCode(String id){
		// These lookups return the index of the first entry whose id matches, or -1 if none does.
		int pos = -1;
		for (int i = 0; i < countries.length; i++) {
			Country country = countries[i];
			if(country.id.equals(id)){
				pos = i;
				break;
			}
		}
		return pos;
	}
	private int getStateFromCode(String id){
		int pos = -1;
		for (int i = 0; i < states.size(); i++) {
			State state = states.get(i);
			if(state.id.equals(id)){
				pos = i;
				break;
			}
		}
		return pos;
	}

	private int getTypeCardFromCode(String id){
		int pos = -1;
		for (int i = 0; i < tradeMarks.size(); i++) {
			TradeMark tradeMark = tradeMarks.get(i);
			if(tradeMark.id.equals(id)){
				pos = i;
				break;
			}
		}
		return pos;
	}

	private int getTypeCardFromGatewayId(String id){
		int pos = -1;
		for (int i = 0; i < tradeMarks.size(); i++) {
			TradeMark tradeMark = tradeMarks.get(i);
			if(tradeMark.gatewayId.equals(id)){
				pos = i;
				break;
			}
		}
		return pos;
	}


	public void setListener(OnCreditCardAmountListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// On leaving the number field, checks the selected card type against the type derived from
		// the number.
		if( view == stencilPaymentCreditCardNumber
				&& !hasFocus )
		{
			int opt = stencilPaymentCardType.getOption();
			if(opt >= 0){
				TradeMark card = tradeMarks.get(opt);
				CreditCardUtils.CardType cType = CreditCardUtils.getCardType(stencilPaymentCreditCardNumber.getText().toString());
				// On a mismatch the number is marked invalid and the picker is unlocked so the
				// user can choose another type; on a match it is locked and the error cleared.
				if(!card.id.equals(CreditCardUtils.getPropayType(cType))){

					stencilPaymentCreditCardNumber.setError(getString(R.string.stencil__enroll_payment_card_number_invalid));

					stencilPaymentCardType.setEnabled(true);
					stencilPaymentCardType.setFocusable(true);
				}else{
					stencilPaymentCardType.setEnabled(false);
					stencilPaymentCardType.setFocusable(false);
					stencilPaymentCreditCardNumber.setError(null);
				}

				stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());

				// Reapplies the verification code length for the selected type.
				selectedCard(card);
			}
		}
		else if( view == stencilPaymentVerification
				&& hasFocus)
		{
			int opt = stencilPaymentCardType.getOption();
			// Entering the verification field with no card type chosen sends focus back to the
			// number and marks it invalid.
			if(opt < 0){

				stencilPaymentCreditCardNumber.setError(getString(R.string.stencil__enroll_payment_card_number_invalid));
				stencilPaymentVerification.setNextFocus(stencilPaymentCreditCardNumber);
				stencilPaymentCreditCardNumber.requestFocus();

			}else{

				stencilPaymentCreditCardNumber.setError(null);
			}
		}
	}

	/**
	 * check if a user is anonymous
	 */
	private boolean isUserAnonymous()
	{
		boolean uerAnonymous = false;
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			// Returns true when the current profile has a non-empty anonymousId, and false when
			// reading the profile throws LeapException.
			return !(profile.anonymousId == null || profile.anonymousId.equals(""));
		} catch (LeapException e) {

			e.printStackTrace();
		}
		return uerAnonymous;
	}


	/**
	 * Implemented by the checkout screen to receive this card's amount as text.
	 */
	public interface OnCreditCardAmountListener
	{
		void onCreditAmountCard(String amount);
	}
}
