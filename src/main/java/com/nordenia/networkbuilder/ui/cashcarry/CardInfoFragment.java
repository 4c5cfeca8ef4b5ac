/*
 * Edits one payment card (credit amount, holder name, number, type, expiry, verification code) and
 * shows the billing address. The card comes from the arguments bundle written by newInstance,
 * which also attaches the shared CardInfoAdapter that the add and delete buttons act on. Every
 * watched text change copies the card fields from the views back into that Card and checks the
 * amount against currentTotal, forwarding it to the listener or rejecting it. onViewCreated loads
 * the state and card-type lists from settings JSON, and onResume then fills the billing address
 * from the stored enroll JSON, so the states list must exist before onResume runs.
 */
package com.nordenia.networkbuilder.ui.cashcarry;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.cashcarry.EnrollNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.AsteriskCardPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.ui.widget.PopupEditExpDate;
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

public class CardInfoFragment extends BaseFragment implements TextWatcher,
        View.OnFocusChangeListener, PopupEditAdapter.OnItemSelectedListener {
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
     * Card read from the "Card" argument; afterTextChanged overwrites its name, number, amount,
     * CVV, expiry and trademark on every watched edit.
     */
    private Card mCard;
    private EnrollPojo mEnrollPojo;

    private ArrayList<State> states;

    private ArrayAdapter<State> adapterStates;

    private List<TradeMark> tradeMarks;

    private ArrayAdapter<TradeMark> adapterTradeMark;

    private CardInfoAdapter mCardInfoAdapter;

    /**
     * Taken from the CC_PAYMENT_MULTI_CARDS boolean resource in onViewCreated and read by
     * enabledField.
     */
    private boolean isPaymentMultiCard;

    /**
     * afterTextChanged forwards the amount only while this is non-null; otherwise it takes the
     * rejection branch.
     */
    private OnCreditCardAmountListener listener;

    private PopupEditText stencilPaymentCreditCardName;

    private PopupEditText cashcarryEnrollCreditAmountPopup;

    @Inject
    private CommonsService commonModuleManager;

    /**
     * Upper bound for the card amount; it stays 0 until setCurrentTotal is called, so before that
     * any positive amount is rejected.
     */
    private double currentTotal;

    /**
     * Listener notified with the credit amount entered for the card.
     */
    public interface OnCreditCardAmountListener {
        public void onCreditAmountCard(String amount);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // When the number field loses focus, its current text is passed to the verification field,
        // so that field follows number edits and not only the value set in onViewCreated.
        if (view == stencilPaymentCreditCardNumber) {
            if (!hasFocus) {
                stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber
                        .getText().toString());
            }
        }

    }

    @Override
    public void notifySelection(int position) {
        // position indexes tradeMarks, which loadSettingsData built in the same order it handed to
        // the card-type adapter.
        TradeMark tradeMark = tradeMarks.get(position);
        CreditCardUtils.setCardNumberMaxLength(stencilPaymentCreditCardNumber, tradeMark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__fragment_card_info, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The key must match the one newInstance writes; a fragment created without that argument
        // bundle fails here.
        mCard = (Card) getArguments().getSerializable("Card");

        isPaymentMultiCard = getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);

        /* Buttons */
        Button newCardBtn = (Button) view.findViewById(R.id.cashcarry__payment_new_card);
        // INVISIBLE rather than GONE, so the button keeps its space in the layout when multi-card
        // payment is off.
        newCardBtn.setVisibility(getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS) ? View.VISIBLE : View.INVISIBLE);
        newCardBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Acts on the adapter passed to newInstance, not on this fragment's own card.
                mCardInfoAdapter.addCard();
            }
        });

        cashcarryEnrollCreditAmountPopup = (PopupEditText) view
                .findViewById(R.id.cashcarry__enroll_credit_amount_popup);
        // enabled only numeric input in cash credit order
        cashcarryEnrollCreditAmountPopup.setKeyListener(new MoneyValueFilter());
        cashcarryEnrollCreditAmountPopup.addTextChangedListener(this);

        Button deleteBtn = (Button) view
                .findViewById(R.id.cashcarry__payment_delete_card);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes this fragment's card from the shared adapter.
                mCardInfoAdapter.remove(mCard);
            }
        });

        // Checked only once, when the view is created; with a null adapter the button stays
        // visible.
        if (mCardInfoAdapter != null && mCardInfoAdapter.getCount() <= 1) {
            deleteBtn.setVisibility(View.GONE);
        }

        stencilPaymentCreditCardName = (PopupEditText) view
                .findViewById(R.id.stencil__payment_credit_card_name);

        // The text is set before the watcher is attached, so filling in the stored name does not
        // run afterTextChanged.
        stencilPaymentCreditCardName.setText(mCard.CardName);
        stencilPaymentCreditCardName.addTextChangedListener(this);

        stencilPaymentCreditCardNumber = (PopupEditText) view
                .findViewById(R.id.stencil__payment_credit_card_number);
        stencilPaymentCreditCardNumber.setText(mCard.Number);
        stencilPaymentCreditCardNumber
                .setTransformationMethod(new AsteriskCardPasswordTransformationMethod());
        // Focus changes route to onFocusChange, which refreshes the verification field's
        // dependency.
        stencilPaymentCreditCardNumber.setOnFocusChangeListener(this);
        stencilPaymentCreditCardNumber.addTextChangedListener(this);

        stencilPaymentCardType = (PopupEditAdapter) view
                .findViewById(R.id.stencil__payment_card_type);
        // A card-type pick calls notifySelection, which sets the number field's maximum length for
        // that trademark.
        stencilPaymentCardType.setOnItemSelectedListener(this);

        stencilPaymentExpDate = (PopupEditExpDate) view
                .findViewById(R.id.stencil__payment_exp_date);
        stencilPaymentExpDate.setExpirationDate(true);
        stencilPaymentExpDate.addTextChangedListener(this);
        stencilPaymentVerification = (PopupEditText) view
                .findViewById(R.id.stencil__payment_verification);
        stencilPaymentVerification.addTextChangedListener(this);
        stencilPaymentVerification
                .setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
        // Seeds the dependency from the prefilled number, because onFocusChange only updates it
        // after the number field loses focus.
        stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText()
                .toString());

        stencilPaymentAddress1 = (PopupEditText) view
                .findViewById(R.id.stencil__payment_billing_address1);
        stencilPaymentAddress1.addTextChangedListener(this);
        stencilPaymentAddress2 = (PopupEditText) view
                .findViewById(R.id.stencil__payment_billing_address2);
        stencilPaymentAddress2.addTextChangedListener(this);
        stencilPaymentState = (PopupEditAdapter) view
                .findViewById(R.id.stencil__payment_billing_state);
        stencilPaymentCity = (PopupEditText) view
                .findViewById(R.id.stencil__payment_billing_city);
        stencilPaymentCity.addTextChangedListener(this);
        // Zip and state get no text watcher, so editing them never runs afterTextChanged; the
        // billing fields are not copied into the Card anyway.
        stencilPaymentZip = (PopupEditText) view
                .findViewById(R.id.stencil__payment_billing_zip);

        // Focus chain: amount, name, card type; number, expiry; verification, address 1, address
        // 2, state; city, zip.
        cashcarryEnrollCreditAmountPopup
                .setNextFocus(stencilPaymentCreditCardName);
        stencilPaymentCreditCardName.setNextFocus(stencilPaymentCardType);
        stencilPaymentCreditCardNumber.setNextFocus(stencilPaymentExpDate);
        stencilPaymentVerification.setNextFocus(stencilPaymentAddress1);
        stencilPaymentAddress1.setNextFocus(stencilPaymentAddress2);
        stencilPaymentAddress2.setNextFocus(stencilPaymentState);
        stencilPaymentCity.setNextFocus(stencilPaymentZip);
        // Must run after the state and card-type widgets are found, since it sets their adapters.
        loadSettingsData();
    }

    /**
     * The card goes into the arguments under the key onViewCreated reads; the adapter is held only
     * in a field, not in the bundle.
     */
    public static CardInfoFragment newInstance(CardInfoAdapter adapter, Card card) {
        CardInfoFragment f = new CardInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("Card", card);
        f.setArguments(args);
        f.setItemsAdapter(adapter);
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!getActivity().getActionBar().isShowing()) {
            getActivity().getActionBar().show();
        }

        EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());
        String jsonData = enm.getJsonData();

        // Re-read on every resume, so the billing address reflects the latest stored enroll data.
        mEnrollPojo = gson.fromJson(jsonData, EnrollPojo.class);

        // Setting address 1, address 2 and city fires afterTextChanged through their watchers,
        // which also re-runs the amount check.
        fillBillAddress(mEnrollPojo.submitEnroll.Consultant.BillAddress);

    }
    
    public void setItemsAdapter(CardInfoAdapter itemsAdapter) {
        this.mCardInfoAdapter = itemsAdapter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Any watched field rebuilds all card values from the views, not only the field that
        // changed.
        mCard.CardName = stencilPaymentCreditCardName.getText().toString();
        mCard.Number = stencilPaymentCreditCardNumber.getText().toString();

        String amount = cashcarryEnrollCreditAmountPopup.getText().toString();
        try {
            // Empty or non-numeric text gives 0; for example, clearing the field sets Amount to 0,
            // which passes the check whenever currentTotal is 0 or more.
            mCard.Amount = Double.parseDouble(amount);
        } catch (Exception e) {
            mCard.Amount = 0;
        }

        // The null checks cover the expiry and verification views, which onViewCreated assigns
        // after the amount watcher is attached.
        mCard.CVV = stencilPaymentVerification != null
                ? stencilPaymentVerification.getText().toString()
                : "";

        String expDate = "";
        if (stencilPaymentExpDate != null) {
            expDate = stencilPaymentExpDate.getText().toString();
        }
        // The month is read from the first two characters and the year from index 3 on; "04/27"
        // gives "04" and "27". With three characters or fewer, the previous month and year stay.
        if (expDate.length() > 3) {
            mCard.ExpirationMonth = expDate.substring(0, 2);
            mCard.ExpirationYear = expDate.substring(3);
        }

        if (mCard.Number != null) {
            // The trademark comes from the typed number, independently of the card-type picker.
            mCard.Trademark = CreditCardUtils.getPropayType(CreditCardUtils
                    .getCardType(mCard.Number));
        }
        // The credit amount may not exceed the current order total
        if (((listener != null) && (mCard.Amount <= currentTotal))) {
            listener.onCreditAmountCard(amount);
        } else {
            String message = getString(R.string.stencil__confirmation_order_payment_error_message);
            Editable amountText = cashcarryEnrollCreditAmountPopup.getText();
            if (amountText.length() > 0) {
                // Drops the last character ("60" becomes "6"); the replace fires afterTextChanged
                // again, so the shorter value is rechecked and can be trimmed again with another
                // dialog.
                amountText.replace(amountText.length() - 1, amountText.length(), "", 0, 0);
            }
            // Request code 3 identifies this error dialog to the callback target.
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                    3,
                    getString(R.string.stencil__dialog_Error), message,
                    getString(android.R.string.ok), null);
            showDialogOnTop(dialog);
        }
    }

    /**
     * When multi-card payment is off, locks the amount and card fields and leaves the billing
     * fields editable.
     */
    private void enabledField() {

        if (!isPaymentMultiCard) {
            cashcarryEnrollCreditAmountPopup.setEnabled(false);
            stencilPaymentCreditCardName.setEnabled(false);
            stencilPaymentCreditCardNumber.setEnabled(false);
            stencilPaymentExpDate.setEnabled(false);
            stencilPaymentVerification.setEnabled(false);
            stencilPaymentCardType.setEnabled(false);
        }
    }

    public void setListener(OnCreditCardAmountListener listener) {
        this.listener = listener;
    }

    public void setCurrentTotal(Double total) {
        // The Double is unboxed on assignment, so a null total throws.
        this.currentTotal = total;
    }

    private void loadSettingsData() {
        String statesValue = null;
        String cardsTradeMarks = null;

        List<Setting> settings = commonModuleManager.getSettings();
        // When a key appears more than once, the last matching setting wins.
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            if (setting.key.equals("States_en")) {
                statesValue = setting.value;
            }
            if (setting.key.equals("CardTrademarks")) {
                cardsTradeMarks = setting.value;
            }
        }
        if (statesValue == null) {
            // States fall back to the default string resource; card trademarks have no fallback,
            // so without the setting tradeMarks stays null and the card-type picker gets no
            // adapter.
            statesValue = getString(R.string.SETTINGS_STATES_DEFAULT);
        }
        if (statesValue != null) {
            try {
                JSONArray statesJs = new JSONArray(statesValue);
                states = new ArrayList<State>();
                // Each entry needs string "id" and "description"; a missing one throws
                // JSONException, which leaves states holding the entries parsed so far and the
                // state adapter unset.
                for (int i = 0; i < statesJs.length(); i++) {
                    JSONObject stateObj = statesJs.getJSONObject(i);
                    State state = new State();
                    state.id = stateObj.getString("id");
                    state.description = stateObj.getString("description");
                    states.add(state);
                }
                adapterStates = new ArrayAdapter<State>(getActivity(), R.layout.popup_item,
                        states);
                stencilPaymentState.setAdapter(adapterStates);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cardsTradeMarks != null) {
            try {
                JSONArray cardsTradeMarksJs = new JSONArray(cardsTradeMarks);
                tradeMarks = new ArrayList<TradeMark>();
                for (int i = 0; i < cardsTradeMarksJs.length(); i++) {
                    JSONObject stateObj = cardsTradeMarksJs.getJSONObject(i);
                    TradeMark tm = new TradeMark();
                    tm.id = stateObj.getString("id");
                    tm.description = stateObj.getString("description");
                    // Trademark entries also need "gatewayId"; a parse failure leaves the
                    // card-type adapter unset.
                    tm.gatewayId = stateObj.getString("gatewayId");
                    tradeMarks.add(tm);
                }
                adapterTradeMark = new ArrayAdapter<TradeMark>(getActivity(),
                        R.layout.popup_item, tradeMarks);
                stencilPaymentCardType.setAdapter(adapterTradeMark);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void fillBillAddress(Address billAddress) {
        stencilPaymentAddress1.setText(billAddress.Address1);
        stencilPaymentAddress2.setText(billAddress.Address2);
        stencilPaymentCity.setText(billAddress.City);
        // The option index comes from getStateFromCode; a code not in the list gives -1.
        stencilPaymentState.setOption(getStateFromCode(billAddress.State));
        stencilPaymentZip.setText(billAddress.Zip);
    }

    /**
     * Linear search by id: it returns the first index whose id equals the code, and -1 for no
     * match or a null code; states must already be loaded, or this throws.
     */
    private int getStateFromCode(String code) {
        int i;
        for (i = 0; i < states.size(); i++) {
            State state = states.get(i);
            if (state.id.equals(code)) {
                return i;
            }
        }
        return -1;
    }
}
