/*
 * Shows one payment card of an order as a page of fields: amount, card name, number, type,
 * expiration, verification code and billing address. onViewCreated fills the fields from the Card
 * in the arguments, registers this fragment as their listener and loads the state and card-type
 * option lists from settings. onResume reads the order from OrderNavegationManager's JSON, then
 * locks and refills the fields when the order is not editable. Each text change copies every field
 * back into mCard and, for an editable order, checks the card's amount against the balance left in
 * the CardInfoAdapter. The adapter comes from newInstance or, for a page the system recreates,
 * from the ViewPager container.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.AsteriskCardPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.ui.widget.PopupEditExpDate;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the text watcher for most fields, the focus listener for the card number and
 * verification fields, and the selection listener for the card-type popup.
 */
public class CardOrderInfoFragment extends BaseFragment implements TextWatcher, View.OnFocusChangeListener, PopupEditAdapter.OnItemSelectedListener {

	/**
	 * Supplies the settings list that loadSettingsData reads the state and trademark options from.
	 */
	@Inject private CommonsService commonModuleManager;
	/**
	 * Used only by isUserAnonymous, to choose the error message text.
	 */
	@Inject private MobileLibraryManager mobileLibraryManager;

	private PopupEditText stencilPaymentCreditCardName;
	private PopupEditText stencilPaymentCreditCardNumber;
	private PopupEditAdapter stencilPaymentCardType;
	private PopupEditExpDate stencilPaymentExpDate;
	private PopupEditText stencilPaymentVerification;
	private PopupEditText stencilPaymentAddress1;
	private PopupEditText stencilPaymentAddress2;
	private PopupEditAdapter stencilPaymentState;
	private PopupEditText stencilPaymentCity;
	private PopupEditText stencilPaymentZip;
	/**
	 * Read from a boolean resource; decides whether the new-card button is visible.
	 */
	private boolean isPaymentMultiCard;
	private Button newCardBtn;

	private ArrayAdapter<TradeMark> adapterTradeMark;
	/**
	 * Positions in the card-type popup index this list, because the popup's adapter is built from
	 * it; it stays null when no CardTrademarks setting exists.
	 */
	private List<TradeMark> tradeMarks;

	private ArrayAdapter<State> adapterStates;
	/**
	 * Positions in the state popup index this list, in the same way as tradeMarks.
	 */
	private ArrayList<State> states;

	private PopupEditText cashcarryOrderCreditAmountPopup;
	private OnCreditCardAmountListener listener;
	private CardInfoAdapter mCardInfoAdapter;
	/**
	 * The card this page edits; afterTextChanged writes every field's value into this object.
	 */
	private Card mCard;
	/**
	 * Set in onResume; afterTextChanged loads it itself if it is still null.
	 */
	private OrderPojo mOrderPojo;



	@Override
	public void notifySelection(int position) {
		// The position indexes tradeMarks because the card-type adapter was built from that list.
		TradeMark tradeMark = tradeMarks.get(position);
		CreditCardUtils.setCardNumberMaxLength(stencilPaymentCreditCardNumber, tradeMark);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mCardInfoAdapter == null && container instanceof ViewPager) {
			// a page the system made again (the device turned): its pager's adapter
			mCardInfoAdapter = (CardInfoAdapter) ((ViewPager) container).getAdapter();
		}
		// Inflated with a null root, so the layout's own root view is returned unattached.
		return inflater.inflate(R.layout.cashcarry__fragment_order_card_info,null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The key matches the one newInstance stores the card under.
		mCard = (Card) getArguments().getSerializable("Card");

		isPaymentMultiCard = getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);

		newCardBtn = (Button) view.findViewById(R.id.cashcarry__payment_new_card);
		// INVISIBLE, not GONE, so the button still takes its space in the layout.
		newCardBtn.setVisibility(isPaymentMultiCard ? View.VISIBLE : View.INVISIBLE);
		newCardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCardInfoAdapter.addCard();
			}
		});
		
		cashcarryOrderCreditAmountPopup = (PopupEditText)view.findViewById(R.id.cashcarry__order_card_credit_amount_popup);
		cashcarryOrderCreditAmountPopup.setKeyListener(new MoneyValueFilter());
		cashcarryOrderCreditAmountPopup.addTextChangedListener(this);

		Button deleteBtn = (Button)view.findViewById(R.id.cashcarry__payment_delete_card);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCardInfoAdapter.remove(mCard);
			}
		});

		// With one card or none the delete button is hidden, so the last card cannot be removed;
		// when no adapter is known yet the button stays visible.
		if(mCardInfoAdapter != null && mCardInfoAdapter.getCount() <= 1 ){
			deleteBtn.setVisibility(View.GONE);
		}

		stencilPaymentCreditCardName = (PopupEditText)view.findViewById(R.id.stencil__payment_credit_card_name);
		stencilPaymentCreditCardName.setText(mCard.CardName);
		stencilPaymentCreditCardName.addTextChangedListener(this);

		stencilPaymentCreditCardNumber = (PopupEditText)view.findViewById(R.id.stencil__payment_credit_card_number);
		stencilPaymentCreditCardNumber.setText(mCard.Number);
		stencilPaymentCreditCardNumber.setOnFocusChangeListener(this);
		stencilPaymentCreditCardNumber.addTextChangedListener(this);
		stencilPaymentCreditCardNumber.setTransformationMethod(new AsteriskCardPasswordTransformationMethod());

		stencilPaymentCardType = (PopupEditAdapter)view.findViewById(R.id.stencil__payment_card_type);
		stencilPaymentCardType.setOnItemSelectedListener(this);
		
		stencilPaymentExpDate = (PopupEditExpDate)view.findViewById(R.id.stencil__payment_exp_date);
		stencilPaymentExpDate.setExpirationDate(true);
		stencilPaymentExpDate.addTextChangedListener(this);

		stencilPaymentVerification = (PopupEditText)view.findViewById(R.id.stencil__payment_verification);
		stencilPaymentVerification.addTextChangedListener(this);
		stencilPaymentVerification.setOnFocusChangeListener(this);
		stencilPaymentVerification.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
		// Hands the current card number to the verification field; onFocusChange hands it over
		// again whenever the number field loses focus.
		stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());

		stencilPaymentAddress1 = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_address1);
		// Null address parts are shown as empty text. Each setText runs before
		// addTextChangedListener, so filling a field here does not trigger afterTextChanged.
		stencilPaymentAddress1.setText((mCard.Address_2.Address1 == null)? "": mCard.Address_2.Address1);
		stencilPaymentAddress1.addTextChangedListener(this);
		stencilPaymentAddress2 = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_address2);
		stencilPaymentAddress2.setText((mCard.Address_2.Address2 == null)? "": mCard.Address_2.Address2);
		stencilPaymentAddress2.addTextChangedListener(this);

		stencilPaymentState = (PopupEditAdapter)view.findViewById(R.id.stencil__payment_billing_state);

		stencilPaymentCity = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_city);
		stencilPaymentCity.setText((mCard.Address_2.City == null)? "": mCard.Address_2.City);
		stencilPaymentCity.addTextChangedListener(this);

		stencilPaymentZip = (PopupEditText)view.findViewById(R.id.stencil__payment_billing_zip);
		stencilPaymentZip.setText((mCard.Address_2.Zip == null)? "": mCard.Address_2.Zip);
		stencilPaymentZip.addTextChangedListener(this);

		// Chains the "next" focus: amount to name to card type, number to expiration, verification
		// to address lines to state, and city to zip.
		cashcarryOrderCreditAmountPopup.setNextFocus(stencilPaymentCreditCardName );
		stencilPaymentCreditCardName.setNextFocus( stencilPaymentCardType        );
		stencilPaymentCreditCardNumber.setNextFocus( stencilPaymentExpDate       );
		stencilPaymentVerification.setNextFocus(stencilPaymentAddress1           );
		stencilPaymentAddress1.setNextFocus(stencilPaymentAddress2               );
		stencilPaymentAddress2.setNextFocus( stencilPaymentState                 );
		stencilPaymentCity.setNextFocus(stencilPaymentZip                        );
		
		// Runs last, because it sets adapters on the state and card-type popups found above.
		loadSettingsData();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		if (!getActivity().getActionBar().isShowing()) {
			getActivity().getActionBar().show();
		}
		
		OrderNavegationManager ponm = new OrderNavegationManager(getActivity());
		// The order is read again on every resume, so editableOrder follows the most recently
		// saved JSON.
		mOrderPojo = gson.fromJson(ponm.getJsonData(), OrderPojo.class);
		enabledField(mOrderPojo.editableOrder);
	}

	/**
	 * The adapter is not stored in the bundle; only the card is. A recreated fragment recovers the
	 * adapter in onCreateView instead.
	 */
	public static CardOrderInfoFragment newInstance(CardInfoAdapter cardInfoAdapter, Card card) {
		CardOrderInfoFragment f = new CardOrderInfoFragment();
		Bundle args = new Bundle();
		args.putSerializable("Card", card);
		f.setArguments(args);
		f.setItemsAdapter(cardInfoAdapter);

		return f;
	}

	public void setItemsAdapter(CardInfoAdapter card) {
		mCardInfoAdapter = card;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// All fields are read on every change, not only the one that changed.
		mCard.CardName = stencilPaymentCreditCardName.getText().toString();
		mCard.Number = stencilPaymentCreditCardNumber.getText().toString();
		
		try {
			// Text that does not parse, such as "" or ".", gives 0; "12.5" gives 12.5.
			mCard.Amount = Double.parseDouble(cashcarryOrderCreditAmountPopup.getText().toString());
		} catch (Exception e) {
			mCard.Amount = 0;
		}
		mCard.CVV = (stencilPaymentVerification != null) ? stencilPaymentVerification.getText().toString():"";

		String expDate = (stencilPaymentExpDate != null) ? stencilPaymentExpDate.getText().toString() : "";

		// Month is the first two characters and year everything after index 3, so "05/27" gives
		// "05" and "27". With three characters or fewer, the previous month and year are kept.
		if (expDate.length() > 3){
			mCard.ExpirationMonth = expDate.substring(0, 2);
			mCard.ExpirationYear = expDate.substring(3);
		}
        // The trademark is taken from the type detected from the number, not from the card-type
        // popup.
        mCard.Trademark = CreditCardUtils.getPropayType(CreditCardUtils.getCardType(stencilPaymentCreditCardNumber.getText().toString()));
		
		// A negative state option or a null states list throws here. The catch then leaves the
		// later address parts unchanged.
		try{
			if (mCard.Address_2 == null){
				mCard.Address_2 = Address.createEmpty();
			}
			mCard.Address_2.Address1 = stencilPaymentAddress1.getText().toString();
			mCard.Address_2.Address2 = stencilPaymentAddress2.getText().toString();
			mCard.Address_2.City = stencilPaymentCity.getText().toString();
			mCard.Address_2.Zip = stencilPaymentZip.getText().toString();
			mCard.Address_2.State = states.get(stencilPaymentState.getOption()).id;
		}
		catch(Exception ex){
			
		}
		
		if(mOrderPojo == null){
			OrderNavegationManager ponm = new OrderNavegationManager(getActivity());
			mOrderPojo = gson.fromJson(ponm.getJsonData(), OrderPojo.class);
		}
		
		if(mOrderPojo.editableOrder){
			// The balance is total minus cash minus credit. With total 100, cash 30 and credit 50
			// it is 20, so a card amount of 20 passes and 25 does not.
			double saldo = mCardInfoAdapter.getTotalAmount()-mCardInfoAdapter.getCashAmount()-mCardInfoAdapter.getCreditAmount();

			// The error branch runs when the amount exceeds the balance, and also when no listener
			// is set.
			if (listener != null && mCard.Amount <= saldo) {
				listener.onCreditAmountCard(cashcarryOrderCreditAmountPopup.getText().toString());
			}
			else{
				String message = null;
				// A registered user gets the message that mentions both cash and credit; an
				// anonymous user gets the shorter one.
				if (!isUserAnonymous()) {
					message = getString(R.string.stencil__confirmation_order_payment_error_message_cash_and_credit);
				}
				else {
					message = getString(R.string.stencil__confirmation_order_payment_error_message);
				}
				// The dialog is created with 3 as its request code.
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 3, getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null);
				this.showDialogOnTop(dialog);

				Editable amountText = cashcarryOrderCreditAmountPopup.getText();
				if (amountText.length() > 0) {
					// Removing the last character changes the text again, so afterTextChanged runs
					// again on the shorter value. With a balance of 20, typing "250" becomes "25"
					// and then "2", which is accepted.
					amountText.replace(amountText.length() - 1, amountText.length(), "", 0, 0);
				}
			}
		}
	}

	private void loadSettingsData() {
		// Every setting is scanned; when a key appears twice, the later value wins.
		List<Setting> settings = commonModuleManager.getSettings();
		// extract state and card trademark options
		String statesValue = null;
		String cardsTradeMarks = null;
		for (int i = 0; i < settings.size(); i++) {
			Setting setting = settings.get(i);

			if (setting.key.equals("States_en"))
				statesValue = setting.value;
			if (setting.key.equals("CardTrademarks"))
				cardsTradeMarks = setting.value;
		}

		// States fall back to a string resource; card trademarks have no such fallback.
		if (statesValue == null)
			statesValue = getString(R.string.SETTINGS_STATES_DEFAULT);

		if (statesValue != null) {
			try {
				// Expects a JSON array of objects, each with "id" and "description". A parse error
				// is printed and leaves the popup without an adapter.
				JSONArray statesJs = new JSONArray(statesValue);
				states = new ArrayList<State>();
				for (int i = 0; i < statesJs.length(); i++) {
					JSONObject stateObj = statesJs.getJSONObject(i);
					State state = new State();
					state.id = stateObj.getString("id");
					state.description = stateObj.getString("description");
					states.add(state);
				}
				adapterStates = new ArrayAdapter<State>(getActivity(),R.layout.popup_item, states);
				stencilPaymentState.setAdapter(adapterStates);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Without this setting, tradeMarks stays null and the card-type popup gets no adapter.
		if (cardsTradeMarks != null) {
			try {
				JSONArray cardsTradeMarksJs = new JSONArray(cardsTradeMarks);
				tradeMarks = new ArrayList<TradeMark>();
				for (int i = 0; i < cardsTradeMarksJs.length(); i++) {
					JSONObject stateObj = cardsTradeMarksJs.getJSONObject(i);
					TradeMark tm = new TradeMark();
					tm.id = stateObj.getString("id");
					tm.description = stateObj.getString("description");
					// Each trademark also needs "gatewayId"; if that key is missing, getString
					// throws and the popup gets no adapter.
					tm.gatewayId = stateObj.getString("gatewayId");
					tradeMarks.add(tm);
				}
				adapterTradeMark = new ArrayAdapter<TradeMark>(getActivity(), R.layout.popup_item, tradeMarks);
				stencilPaymentCardType.setAdapter(adapterTradeMark);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * For a non-editable order, every input is disabled and the first saved card is shown. In both
	 * cases the billing address is then filled from the first saved card, or else from the
	 * consumer's bill address.
	 */
	private void enabledField(boolean isEnabled){
		if(!isEnabled){
			newCardBtn.setEnabled(false);
			cashcarryOrderCreditAmountPopup.setEnabled(false);
			stencilPaymentCreditCardName.setEnabled(false);
			stencilPaymentCreditCardNumber.setEnabled(false);
			stencilPaymentExpDate.setEnabled(false);
			stencilPaymentVerification.setEnabled(false);
			stencilPaymentCardType.setEnabled(false);
			stencilPaymentAddress1.setEnabled(false);
			stencilPaymentAddress2.setEnabled(false);
			stencilPaymentState.setEnabled(false);
			stencilPaymentCity.setEnabled(false);
			stencilPaymentZip.setEnabled(false);
			
			if(mOrderPojo.submitOrder.Payment != null && mOrderPojo.submitOrder.Payment.Cards.size() > 0){
				fillCard(mOrderPojo.submitOrder.Payment.Cards.get(0));
			}
		}
		
		try {
			// Any exception here, such as a null card list, falls back to the consumer's bill
			// address.
			if(mOrderPojo.submitOrder.Payment != null && mOrderPojo.submitOrder.Payment.Cards.size() != 0 ){
				fillBillAddress(mOrderPojo.submitOrder.Payment.Cards.get(0).Address_2);
			}
			else{
				fillBillAddress(mOrderPojo.submitOrder.Consumer.BillAddress);
			}
		} catch (Exception ex){
			ex.printStackTrace();
			fillBillAddress(mOrderPojo.submitOrder.Consumer.BillAddress);
		}
	}
	
	/**
	 * The text listeners are already registered, so each setText triggers afterTextChanged and
	 * mCard follows the filled values. An exception stops the fields that come after it.
	 */
	private void fillBillAddress(Address billAddress) {
		try{
			stencilPaymentAddress1.setText(billAddress.Address1);
			stencilPaymentAddress2.setText(billAddress.Address2);
			stencilPaymentCity.setText(billAddress.City);
			// The state is set by its list position; a code that is not found gives -1.
			stencilPaymentState.setOption(getStateFromCode(billAddress.State));
			stencilPaymentZip.setText(billAddress.Zip);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void fillCard(Card card){
		cashcarryOrderCreditAmountPopup.setText(Utils.formatNumber(card.Amount,2));
		stencilPaymentCreditCardName.setText(card.CardName);
		stencilPaymentCreditCardNumber.setText(card.Number);
		// Month and year are joined without a separator, so "05" and "27" become "0527".
		stencilPaymentExpDate.setText(card.ExpirationMonth + card.ExpirationYear);
		stencilPaymentVerification.setText(card.CVV);
		stencilPaymentCardType.setOption(getTypeCardFromCode(card.Trademark));
	}
	
	/**
	 * Linear search that returns the first index whose id equals the code. It returns -1 when
	 * nothing matches, including when the code is null.
	 */
	private int getStateFromCode(String code){
		int pos = -1;
		for(int i = 0 ; i < states.size(); i++){
			State state = states.get(i);
			if (state.id.equals(code)){
				pos = i;
				break;
			}
		}
		return pos;
	}
	
	/**
	 * Same search as getStateFromCode, over tradeMarks and their ids.
	 */
	private int getTypeCardFromCode(String code){
		int pos = -1;
		for(int i = 0 ; i < tradeMarks.size(); i++){
			TradeMark tradeMark = tradeMarks.get(i);
			if (tradeMark.id.equals(code)){
				pos = i;
				break;
			}
		}
		return pos;
	}

	public void setListener(OnCreditCardAmountListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Receives the amount field's raw text, and only after the amount passes the balance check.
	 */
	public static interface OnCreditCardAmountListener {
		public void onCreditAmountCard(String creditAmount);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Reacts only when the number field loses focus; the verification field's focus changes do
		// nothing here.
		if (v == stencilPaymentCreditCardNumber && !hasFocus){
			int opt =  this.stencilPaymentCardType.getOption();
			if (opt >= 0) {
				TradeMark card = this.tradeMarks.get(opt);
				CreditCardUtils.CardType cType = CreditCardUtils.getCardType(stencilPaymentCreditCardNumber.getText().toString());
				// Marks the number invalid when the type detected from the digits does not match
				// the id of the trademark selected in the popup.
				if(!card.id.equals(CreditCardUtils.getPropayType(cType))){
					stencilPaymentCreditCardNumber.setError(getString(R.string.stencil__enroll_payment_card_number_invalid));
				}
				stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());
			}
		}
	}

	/**
	 * A profile with a non-empty anonymousId counts as anonymous. A LeapException is printed and
	 * the user is treated as registered.
	 */
	private boolean isUserAnonymous() {
		boolean uerAnonymous = false;
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			if (profile.anonymousId != null && !profile.anonymousId.equals("")) {
				uerAnonymous = true;
			}
		} catch (LeapException e) {
			e.printStackTrace();
		}

		return uerAnonymous;
	}

}
