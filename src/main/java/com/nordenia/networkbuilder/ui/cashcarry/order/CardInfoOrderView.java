/*
 * Edits one payment card of a cash-and-carry order: it inflates a card form, binds its fields, and
 * copies field edits back into the Card it holds. setSettingsData must run before fillCard,
 * because fillCard turns trademark and state codes into list positions. While fillCard writes the
 * fields, mCard is null, so the text watchers ignore those writes; the card is attached only at
 * the end. afterTextChanged checks the card's amount against the balance left in the shared
 * CardInfoViewAdapter, which setItemsAdapter supplies. The new-card button asks that adapter for
 * another card only when every popup field passes validation.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoViewAdapter;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.AsteriskCardPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.ui.widget.PopupEditExpDate;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.DialogError;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.List;

public class CardInfoOrderView extends LinearLayout implements TextWatcher, View.OnFocusChangeListener, PopupEditAdapter.OnItemSelectedListener {

	/**
	 * Filled at the end of initView from every PopupEditText in the inflated layout, and checked
	 * by the new-card button.
	 */
	private List<PopupEditText> validables;
	
	/**
	 * Null until fillCard finishes, and null again while it runs; afterTextChanged returns early
	 * whenever it is null.
	 */
	private Card mCard;
	private CardInfoViewAdapter mCardInfoAdapter;
		
	public Button newCardBtn;
	private Button deleteBtn;
	private PopupEditText cashcarryOrderCreditAmountPopup;
	private PopupEditText stencilPaymentCreditCardName;
	private PopupEditText stencilPaymentCreditCardNumber;
	private PopupEditAdapter stencilPaymentCardType;
	private PopupEditExpDate stencilPaymentExpDate;
	private PopupEditText stencilPaymentVerification;
	private PopupEditText stencilPaymentAddress1;
	private PopupEditText stencilPaymentAddress2;
	private PopupEditText stencilPaymentCity;
	private PopupEditAdapter stencilPaymentState;
	private PopupEditText stencilPaymentZip;
	
	/**
	 * Read from a boolean resource; when false, the new-card button stays INVISIBLE and still
	 * keeps its layout space.
	 */
	private boolean isPaymentMultiCard;
	private final boolean isUserAnonymous = false;
	
	private List<State> states;
	private List<TradeMark> tradeMarks;

	private ArrayAdapter<State> adapterStates;
	private ArrayAdapter<TradeMark> adapterTradeMark;
	
	public CardInfoOrderView(Context context) {
		this(context, null);
	}
	
	/**
	 * setSettingsData must run first: fillCard calls getTypeCardFromCode outside any try, which
	 * reads tradeMarks and throws if the list is null.
	 */
	public CardInfoOrderView(Context context, Card card, List<State> s, List<TradeMark> t){
		this(context);

		setSettingsData(s, t);
		
		fillCard(card);
	}
	
	
	public CardInfoOrderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Every constructor ends here, so initView runs whichever way the view is built.
	 */
	public CardInfoOrderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView(context);
	}
	
	private void initView(Context context){
		inflate(context, R.layout.cashcarry__fragment_order_card_info, this);
		
		isPaymentMultiCard = getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);
		newCardBtn = (Button)findViewById(R.id.cashcarry__payment_new_card);
		newCardBtn.setVisibility(isPaymentMultiCard?VISIBLE:INVISIBLE);
		newCardBtn.setOnClickListener(
		        new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The card is added only when all fields validate, and the button is then
						// hidden in this view.
						if (ValidatorUtils.check(validables, true)) {
							newCardBtn.setVisibility(View.INVISIBLE);
							mCardInfoAdapter.addCard();
						}
					}
		        }
		);
		
		cashcarryOrderCreditAmountPopup = (PopupEditText)findViewById(R.id.cashcarry__order_card_credit_amount_popup);
		cashcarryOrderCreditAmountPopup.setKeyListener(new MoneyValueFilter());
		cashcarryOrderCreditAmountPopup.addTextChangedListener(this);
		
		deleteBtn = (Button)findViewById(R.id.cashcarry__payment_delete_card);
		deleteBtn.setOnClickListener(
		        new OnClickListener() {
					@Override
					public void onClick(View v) {
						mCardInfoAdapter.remove(mCard);
					}
		        }
		);
		
		stencilPaymentCreditCardName = (PopupEditText)findViewById(R.id.stencil__payment_credit_card_name);
		stencilPaymentCreditCardName.addTextChangedListener(this);
		stencilPaymentCreditCardNumber = (PopupEditText)findViewById(R.id.stencil__payment_credit_card_number);
		stencilPaymentCreditCardNumber.setOnFocusChangeListener(this);
		stencilPaymentCreditCardNumber.addTextChangedListener(this);
		stencilPaymentCreditCardNumber.setTransformationMethod(new AsteriskCardPasswordTransformationMethod());
		stencilPaymentCardType = (PopupEditAdapter)findViewById(R.id.stencil__payment_card_type);
		stencilPaymentCardType.setOnItemSelectedListener(this);
		
		stencilPaymentExpDate = (PopupEditExpDate)findViewById(R.id.stencil__payment_exp_date);
		stencilPaymentExpDate.setExpirationDate(true);
		stencilPaymentExpDate.addTextChangedListener(this);
		
		stencilPaymentVerification = (PopupEditText)findViewById(R.id.stencil__payment_verification);
		stencilPaymentVerification.addTextChangedListener(this);
		stencilPaymentVerification.setOnFocusChangeListener(this);
		stencilPaymentVerification.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
		// At inflation the number field is normally empty, so this dependency is set again in
		// onFocusChange once a number is typed.
		stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());
		
		stencilPaymentAddress1 = (PopupEditText)findViewById(R.id.stencil__payment_billing_address1);
		stencilPaymentAddress1.addTextChangedListener(this);
		stencilPaymentAddress2 = (PopupEditText)findViewById(R.id.stencil__payment_billing_address2);
		stencilPaymentAddress2.addTextChangedListener(this);
		stencilPaymentState = (PopupEditAdapter)findViewById(R.id.stencil__payment_billing_state);
		stencilPaymentCity = (PopupEditText)findViewById(R.id.stencil__payment_billing_city);
		stencilPaymentCity.addTextChangedListener(this);
		stencilPaymentZip = (PopupEditText)findViewById(R.id.stencil__payment_billing_zip);
		stencilPaymentZip.addTextChangedListener(this);
		
				
		cashcarryOrderCreditAmountPopup.setNextFocus(stencilPaymentCreditCardName);
		stencilPaymentCreditCardName.setNextFocus(stencilPaymentCardType);
		stencilPaymentCreditCardNumber.setNextFocus(stencilPaymentExpDate);
		stencilPaymentVerification.setNextFocus(stencilPaymentAddress1);
		stencilPaymentAddress1.setNextFocus(stencilPaymentAddress2);
		stencilPaymentAddress2.setNextFocus(stencilPaymentState);
		stencilPaymentCity.setNextFocus(stencilPaymentZip);
				
		validables = ValidatorUtils.getAllPopupEditTextFromView(this);
	}
	
	@Override
	public void notifySelection(int position) {
		// The position indexes tradeMarks directly, because setSettingsData builds
		// adapterTradeMark from this same list.
		TradeMark tradeMark = tradeMarks.get(position);
		CreditCardUtils.setCardNumberMaxLength(stencilPaymentCreditCardNumber, tradeMark);
		CreditCardUtils.setSecurityCodeMaxLength(stencilPaymentVerification, tradeMark);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The check runs only when the number field loses focus and a card type is chosen (option
		// 0 or more). The type detected from the digits is compared with the chosen trademark's
		// id; a mismatch sets an error, and a match does not clear an earlier error.
		if (v == stencilPaymentCreditCardNumber && !hasFocus) {
			int opt = stencilPaymentCardType.getOption();
			if(opt>=0){
				TradeMark card = tradeMarks.get(opt);
				CreditCardUtils.CardType cType = CreditCardUtils.getCardType(stencilPaymentCreditCardNumber.getText().toString());
				if (!card.id.equals(CreditCardUtils.getPropayType(cType))) {
					stencilPaymentCreditCardNumber.setError(getContext().getString(R.string.stencil__enroll_payment_card_number_invalid));
				}
				stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());
			}
		}		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	@Override
	public void afterTextChanged(Editable editable) {
		
		
		// This guard keeps fillCard's setText calls from writing a half-filled form into the card.
		if(mCard==null)
			return;
		
		
		mCard.CardName = stencilPaymentCreditCardName.getText().toString();	

		mCard.Number = stencilPaymentCreditCardNumber.getText().toString();	
		
		// Empty or non-numeric text gives 0.0, so "" and "12a" both store an amount of 0.
		try{
			mCard.Amount = Double.parseDouble(cashcarryOrderCreditAmountPopup.getText().toString());
		} catch (Exception ex){
			mCard.Amount = 0.0;
		}
		mCard.CVV = stencilPaymentVerification!=null?stencilPaymentVerification.getText().toString():"";
		String textExp="";
		if (stencilPaymentExpDate!=null)
			textExp = stencilPaymentExpDate.getText().toString();
		// The month is taken from the first two characters and the year from index 3 on, which
		// skips the character at index 2. For "05/27" this gives month "05" and year "27". Text of
		// three characters or fewer leaves the old values.
		if (textExp.length()>3) {
			mCard.ExpirationMonth = textExp.substring(0, 2); 
			mCard.ExpirationYear =textExp.substring(3);
		}
		// The trademark comes from the digits of the number, not from the card type chosen in the
		// selector.
		mCard.Trademark = CreditCardUtils.getPropayType(CreditCardUtils.getCardType(stencilPaymentCreditCardNumber.getText().toString()));
		
		// When no state is chosen, getOption gives a negative index, and states.get throws. The
		// exception is swallowed, so the address lines, city and zip are kept, but State keeps its
		// old value.
		try {
			if(mCard.Address_2==null){				
				mCard.Address_2 = Address.createEmpty(); 
			}				
			mCard.Address_2.Address1 = stencilPaymentAddress1.getText().toString();
			mCard.Address_2.Address2 = stencilPaymentAddress2.getText().toString();
			mCard.Address_2.City= stencilPaymentCity.getText().toString();
			mCard.Address_2.Zip = stencilPaymentZip.getText().toString();
			mCard.Address_2.State = states.get(stencilPaymentState.getOption()).id;
		} catch (Exception ex){} 
		
		
		if (mCardInfoAdapter!=null)
		{

			// The balance is the total minus the cash and credit amounts. For example, total 100,
			// cash 30 and credit 50 give 20. An amount of 20 notifies the adapter and disables the
			// new-card button, 15 notifies it and enables the button, and 25 goes to the branch
			// below.
			double saldo = mCardInfoAdapter.getTotalAmount() - mCardInfoAdapter.getCashAmount() - mCardInfoAdapter.getCreditAmount();
			if (mCard.Amount<=saldo){
				mCardInfoAdapter.onCreditAmountCardChanged();
				if (mCard.Amount<saldo && mCard.Amount>0)
					newCardBtn.setEnabled(true);
				else newCardBtn.setEnabled(false);
			}
			else if (editable == cashcarryOrderCreditAmountPopup.getText() && editable.length() > 0){
				String message = getResources().getString(R.string.stencil__confirmation_order_payment_error_message_cash_and_credit);
				
				DialogError.newInstance(getContext(), getResources().getString(R.string.stencil__dialog_Error), message);
				// Removing the last character fires afterTextChanged again, so the shorter amount
				// is checked in turn; the return keeps this call from going any further.
				editable.replace(editable.length()-1, editable.length(), "", 0, 0);
				return;
			} 
		} 
	}		
	
	/**
	 * Both adapters wrap the given lists, so a selector's option equals the index into states or
	 * tradeMarks.
	 */
	public void setSettingsData(List<State> s, List<TradeMark> t){
		states = s;
		tradeMarks = t;
	
		adapterStates = new ArrayAdapter<State>(getContext(), R.layout.popup_item, states);
		stencilPaymentState.setAdapter(adapterStates);
		
		adapterTradeMark = new ArrayAdapter<TradeMark>(getContext(), R.layout.popup_item, tradeMarks);
		stencilPaymentCardType.setAdapter(adapterTradeMark);
	}
	
	public void setItemsAdapter(CardInfoViewAdapter itemsAdapter) {
		this.mCardInfoAdapter = itemsAdapter;
		// Hiding the delete button when the adapter holds at most one card stops the only card
		// from being removed. Nothing in this method shows the button again.
		if (mCardInfoAdapter != null && mCardInfoAdapter.getCount() <= 1)
			deleteBtn.setVisibility(INVISIBLE);
	}
	
	public void fillCard(Card card){
		// Detaching the card first means the setText calls below reach afterTextChanged while
		// mCard is null, so they change nothing.
		mCard = null;
	
		// An amount of zero or less leaves the amount field as it was.
		if (card.Amount>0)
			cashcarryOrderCreditAmountPopup.setText(Utils.formatNumber(card.Amount, 2));
		
		stencilPaymentCreditCardName.setText(card.CardName);	
		
		stencilPaymentCreditCardNumber.setText(card.Number);
		
		stencilPaymentExpDate.setText(card.ExpirationMonth+card.ExpirationYear);
		
		stencilPaymentVerification.setText(card.CVV);
		
		stencilPaymentCardType.setOption(getTypeCardFromCode(card.Trademark));
		
		// If Address_2 is null, the first line throws, the rest of the address block is skipped,
		// and the card is still attached below.
		try {
			stencilPaymentAddress1.setText(card.Address_2.Address1);
			stencilPaymentAddress2.setText(card.Address_2.Address2);
			stencilPaymentCity.setText(card.Address_2.City);
			stencilPaymentState.setOption(getStateFromCode(card.Address_2.State));
			stencilPaymentZip.setText(card.Address_2.Zip);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		mCard = card;
	}
	
	/**
	 * A linear search that returns the index of the first state whose id equals the code, or -1
	 * when none match.
	 */
	private int getStateFromCode(String code) {
		for (int i=0; i<states.size(); i++) {
			State state = states.get(i);
			if (state.id.equals(code))
				return i;
		}
		return -1;
	}

	/**
	 * Same search over tradeMarks; the -1 for an unknown code is passed straight to setOption by
	 * fillCard.
	 */
	private int getTypeCardFromCode(String code) {
		for (int i=0; i<tradeMarks.size(); i++) {
			TradeMark tradeMark = tradeMarks.get(i);
			if (tradeMark.id.equals(code))
				return i;
		}
		return -1;
	}
	
}
