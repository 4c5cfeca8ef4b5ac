/*
 * Shows and edits one payment card of a party order as a page inside a ViewPager fed by
 * CardInfoAdapter, and keeps the Card object in step with the form. onViewCreated takes the Card
 * from the arguments, fills and wires the fields, loads country and card-brand lists from
 * settings, then pre-fills the amount with the balance still to pay. After that, every watched
 * edit runs afterTextChanged, which rebuilds the whole Card from the views, recomputes the balance
 * from the adapter's totals and reports the amount to the listener. onResume reloads the order
 * from PartyClosingNavigationManager's JSON and picks which fields stay usable. The adapter must
 * be set before onViewCreated, which reads its totals directly.
 */
package com.nordenia.partyplanning.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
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
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.entity.Card;
import com.nordenia.partyplanning.core.entity.PartyOrderPojo;
import com.nordenia.partyplanning.ui.adapter.CardInfoAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the text watcher, the focus listener and the card-type selection listener
 * for several fields at once, so each callback works out for itself which field it should act on.
 */
public class CardOrderInfoFragment extends BaseFragment implements TextWatcher, View.OnFocusChangeListener, PopupEditAdapter.OnItemSelectedListener {
    private ArrayAdapter<Country> adapterCountries;
    private ArrayAdapter<State> adapterStates;
    private ArrayAdapter<TradeMark> adapterTradeMark;
    private Button btnDeleteCard;
    /**
     * Source of the key/value settings that loadSettingsData searches for the countries and
     * card-brand lists.
     */
    @Inject
    private CommonsService commonModuleManager;
    /**
     * Parsed from the countries setting; array index i is option i of the country popup, which
     * afterTextChanged and getCountryFromCode rely on.
     */
    private Country[] countries;
    private PopupEditText creditCardAmountPopup;
    /**
     * Order state parsed from the navigation manager's JSON; it stays null until onResume or the
     * first afterTextChanged loads it.
     */
    private PartyOrderPojo data;
    /**
     * Read from the arguments and defaults to true; it only matters when the order itself is
     * editable, where false locks this page.
     */
    private boolean editable;
    private boolean isPaymentMultiCard;
    private OnCreditCardAmountListener listener;
    private Card mCard;
    private CardInfoAdapter mCardInfoAdapter;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    private Button newCardBtn;
    private LinearLayout panelTradeMark;
    /**
     * Balance left to cover, computed as the adapter's total amount minus its card total; for
     * example, 100.0 - 60.0 gives 40.0.
     */
    private double saldo;
    private ArrayList<State> states;
    private PopupEditText stencilPaymentAddress1;
    private PopupEditText stencilPaymentAddress2;
    private PopupEditAdapter stencilPaymentCardType;
    private PopupEditText stencilPaymentCity;
    private PopupEditAdapter stencilPaymentCountry;
    private PopupEditText stencilPaymentCreditCardName;
    private PopupEditText stencilPaymentCreditCardNumber;
    private PopupEditExpDate stencilPaymentExpDate;
    private PopupEditText stencilPaymentState;
    private PopupEditText stencilPaymentVerification;
    private PopupEditText stencilPaymentZip;
    /**
     * Parsed from the CardTrademarks setting and stays null if that setting is absent; index i is
     * both option i of the card-type popup and the child index that setTradeMark highlights.
     */
    private List<TradeMark> tradeMarks;
    /**
     * A new billing country empties the state field, so a state typed for the previous country
     * isn't kept.
     */
    private PopupEditAdapter.OnItemSelectedListener countryBillOnItemSelectedListener = new PopupEditAdapter.OnItemSelectedListener() {
        @Override // com.nordenia.stencil.lib.ui.widget.PopupEditAdapter.OnItemSelectedListener
        public void notifySelection(int position) {
            CardOrderInfoFragment.this.stencilPaymentState.setText("");
        }
    };

    /**
     * Runs when a card type is picked in the popup; it needs tradeMarks to be loaded, because
     * position indexes that list directly.
     */
    @Override // com.nordenia.stencil.lib.ui.widget.PopupEditAdapter.OnItemSelectedListener
    public void notifySelection(int position) {
        TradeMark tradeMark = this.tradeMarks.get(position);
        CreditCardUtils.setCardNumberMaxLength(this.stencilPaymentCreditCardNumber, tradeMark);
    }

    /**
     * The layout is inflated with no parent, and the fragment framework attaches the returned view
     * to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.mCardInfoAdapter == null && container instanceof ViewPager) {
            // a page the system made again (the device turned): its pager's adapter
            this.mCardInfoAdapter = (CardInfoAdapter) ((ViewPager) container).getAdapter();
        }
        View v = inflater.inflate(R.layout.partyplanning__fragment_party_closing_card_info, (ViewGroup) null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both values come from the Bundle built in newInstance.
        this.mCard = (Card) getArguments().getSerializable("Card");
        this.editable = getArguments().getBoolean("editable", true);
        this.isPaymentMultiCard = getResources().getBoolean(R.bool.PP_PAYMENT_MULTI_CARDS);
        this.newCardBtn = (Button) view.findViewById(R.id.cashcarry__payment_new_card);
        // The value 0 is View.VISIBLE and 8 is View.GONE; the button exists only when the
        // multi-card resource flag is on.
        this.newCardBtn.setVisibility(this.isPaymentMultiCard ? 0 : 8);
        this.newCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // A new card page is added only when check(true) passes for the current form.
                if (CardOrderInfoFragment.this.check(true)) {
                    CardOrderInfoFragment.this.mCardInfoAdapter.addCard();
                }
            }
        });
        this.creditCardAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__order_card_credit_amount_popup);
        this.creditCardAmountPopup.setKeyListener(new MoneyValueFilter());
        // Edits to the amount reach afterTextChanged like the other watched fields, and that is
        // where the balance check happens.
        this.creditCardAmountPopup.addTextChangedListener(this);
        this.btnDeleteCard = (Button) view.findViewById(R.id.cashcarry__payment_delete_card);
        this.btnDeleteCard.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                CardOrderInfoFragment.this.mCardInfoAdapter.remove(CardOrderInfoFragment.this.mCard);
            }
        });
        // There is no delete option while the adapter holds one page or fewer; if the adapter is
        // null, the button keeps its layout visibility.
        if (this.mCardInfoAdapter != null && this.mCardInfoAdapter.getCount() <= 1) {
            this.btnDeleteCard.setVisibility(8);
        }
        this.stencilPaymentCreditCardName = (PopupEditText) view.findViewById(R.id.stencil__payment_credit_card_name);
        // Each text is set before its watcher is added, so pre-filling doesn't run
        // afterTextChanged. This block also dereferences Address_2 directly, so the Card must
        // arrive with a non-null Address_2.
        this.stencilPaymentCreditCardName.setText(this.mCard.NameOnCard);
        this.stencilPaymentCreditCardName.addTextChangedListener(this);
        this.stencilPaymentCreditCardNumber = (PopupEditText) view.findViewById(R.id.stencil__payment_credit_card_number);
        this.stencilPaymentCreditCardNumber.setText(this.mCard.Number);
        this.stencilPaymentCreditCardNumber.setOnFocusChangeListener(this);
        this.stencilPaymentCreditCardNumber.addTextChangedListener(this);
        this.stencilPaymentCreditCardNumber.setTransformationMethod(new AsteriskCardPasswordTransformationMethod());
        this.stencilPaymentCardType = (PopupEditAdapter) view.findViewById(R.id.stencil__payment_card_type);
        this.stencilPaymentCardType.setOnItemSelectedListener(this);
        this.stencilPaymentExpDate = (PopupEditExpDate) view.findViewById(R.id.stencil__payment_exp_date);
        this.stencilPaymentExpDate.setExpirationDate(true);
        this.stencilPaymentVerification = (PopupEditText) view.findViewById(R.id.stencil__payment_verification);
        this.stencilPaymentVerification.addTextChangedListener(this);
        this.stencilPaymentVerification.setOnFocusChangeListener(this);
        this.stencilPaymentVerification.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
        // The verification field receives the current card number as its dependency; onFocusChange
        // refreshes it after the number changes.
        this.stencilPaymentVerification.setDependencies(this.stencilPaymentCreditCardNumber.getText().toString());
        this.stencilPaymentAddress1 = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_address1);
        this.stencilPaymentAddress1.setText(this.mCard.Address_2.Address1 == null ? "" : this.mCard.Address_2.Address1);
        this.stencilPaymentAddress1.addTextChangedListener(this);
        this.stencilPaymentAddress2 = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_address2);
        this.stencilPaymentAddress2.setText(this.mCard.Address_2.Address2 == null ? "" : this.mCard.Address_2.Address2);
        this.stencilPaymentAddress2.addTextChangedListener(this);
        this.stencilPaymentCountry = (PopupEditAdapter) view.findViewById(R.id.stencil__payment_billing_country);
        this.stencilPaymentState = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_state);
        this.stencilPaymentCity = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_city);
        this.stencilPaymentCity.setText(this.mCard.Address_2.City == null ? "" : this.mCard.Address_2.City);
        this.stencilPaymentCity.addTextChangedListener(this);
        this.stencilPaymentZip = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_zip);
        this.stencilPaymentZip.setText(this.mCard.Address_2.Zip == null ? "" : this.mCard.Address_2.Zip);
        this.stencilPaymentZip.addTextChangedListener(this);
        this.panelTradeMark = (LinearLayout) view.findViewById(R.id.stencil___panel_trademark);
        // No child index equals -1, so every brand logo starts dimmed.
        setTradeMark(-1);
        // Focus chains run amount, name, number, expiry date; verification to card type; address
        // 1, address 2, state; and city to zip.
        this.creditCardAmountPopup.setNextFocus(this.stencilPaymentCreditCardName);
        this.stencilPaymentCreditCardName.setNextFocus(this.stencilPaymentCreditCardNumber);
        this.stencilPaymentCreditCardNumber.setNextFocus(this.stencilPaymentExpDate);
        this.stencilPaymentVerification.setNextFocus(this.stencilPaymentCardType);
        this.stencilPaymentAddress1.setNextFocus(this.stencilPaymentAddress2);
        this.stencilPaymentAddress2.setNextFocus(this.stencilPaymentState);
        this.stencilPaymentCity.setNextFocus(this.stencilPaymentZip);
        // This must run before the setText below, because the amount watcher fires
        // afterTextChanged and that path uses countries and tradeMarks.
        loadSettingsData();
        this.saldo = this.mCardInfoAdapter.getTotalAmount() - this.mCardInfoAdapter.getTotal();
        // String.valueOf of 40.0 gives "40.0". Setting the text fires afterTextChanged before
        // onResume, which is why that method loads data itself when it is null.
        this.creditCardAmountPopup.setText(String.valueOf(this.saldo));
    }

    /**
     * Logo i is drawn fully opaque (255) when i equals position and dimmed to 70 otherwise. The
     * position is compared with the raw child index, so any non-image children still count.
     * mutate() keeps the alpha change from reaching other drawables that share the same state.
     */
    private void setTradeMark(int position) {
        for (int i = 0; i < this.panelTradeMark.getChildCount(); i++) {
            View nextChild = this.panelTradeMark.getChildAt(i);
            if (nextChild instanceof ImageView) {
                if (position == i) {
                    ((ImageView) nextChild).getDrawable().mutate().setAlpha(255);
                } else {
                    ((ImageView) nextChild).getDrawable().mutate().setAlpha(70);
                }
                nextChild.invalidate();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!getActivity().getActionBar().isShowing()) {
            getActivity().getActionBar().show();
        }
        PartyClosingNavigationManager partyClosingNavManager = new PartyClosingNavigationManager(getActivity());
        // The order is reloaded on every resume, so edits other pages saved through the navigation
        // manager are picked up here.
        this.data = this.gson.fromJson(partyClosingNavManager.getJsonData(), PartyOrderPojo.class);
        // An editable order with a locked page is fully disabled. In every other case enabledField
        // receives the order's editable flag, so a non-editable order disables the page and shows
        // its saved card.
        if (this.data.editableOrder && !this.editable) {
            disableFields();
        } else {
            enabledField(this.data.editableOrder);
        }
        // The listener is re-sent the amount text on resume, but only while the balance is zero or
        // positive.
        if (this.listener != null && this.saldo >= 0.0d) {
            this.listener.onCreditAmountCard(this.creditCardAmountPopup.getText().toString());
        }
    }

    public static CardOrderInfoFragment newInstance(CardInfoAdapter adapter, Card card, boolean editable) {
        CardOrderInfoFragment f = new CardOrderInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("Card", card);
        args.putBoolean("editable", editable);
        f.setArguments(args);
        // The adapter can't go into the Bundle, so it is set on the instance; after the system
        // recreates the page, onCreateView recovers it from the pager.
        f.setItemsAdapter(adapter);
        return f;
    }

    public void setItemsAdapter(CardInfoAdapter itemsAdapter) {
        this.mCardInfoAdapter = itemsAdapter;
    }

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Whichever watched field changed, this rewrites every Card field from the current views, so
     * the Card always mirrors the whole form.
     */
    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable text) {
        this.mCard.NameOnCard = this.stencilPaymentCreditCardName.getText().toString();
        this.mCard.Number = this.stencilPaymentCreditCardNumber.getText().toString();
        try {
            // An empty or non-numeric amount leaves the card at 0.0 instead of throwing.
            this.mCard.Amount = Double.parseDouble(this.creditCardAmountPopup.getText().toString());
        } catch (Exception e) {
            this.mCard.Amount = 0.0d;
        }
        if (this.data == null) {
            PartyClosingNavigationManager partyClosingNavManager = new PartyClosingNavigationManager(getActivity());
            this.data = this.gson.fromJson(partyClosingNavManager.getJsonData(), PartyOrderPojo.class);
        }
        if (this.data.editableOrder) {
            // The verification code is copied into the Card only while the order is editable.
            this.mCard.CVV = this.stencilPaymentVerification != null ? this.stencilPaymentVerification.getText().toString() : "";
        }
        String expDate = this.stencilPaymentExpDate != null ? this.stencilPaymentExpDate.getText().toString() : "";
        // The text before the first dash becomes the month and the text after it the year; with no
        // dash, or a dash at the very start, both stay unchanged.
        int index = expDate.indexOf("-");
        if (index > 0) {
            this.mCard.ExpirationMonth = expDate.substring(0, index);
            this.mCard.ExpirationYear = expDate.substring(index + 1, expDate.length());
        }
        CreditCardUtils.CardType cType = CreditCardUtils.getCardType(this.stencilPaymentCreditCardNumber.getText().toString());
        // The brand is always derived from the number, not from the card-type popup.
        this.mCard.Trademark = CreditCardUtils.getPropayType(cType);
        try {
            // Any exception in this block is swallowed, and the address fields after the failing
            // line are then left as they were.
            if (this.mCard.Address_2 == null) {
                this.mCard.Address_2 = Address.createEmpty();
            }
            this.mCard.Address_2.Address1 = this.stencilPaymentAddress1.getText().toString();
            this.mCard.Address_2.Address2 = this.stencilPaymentAddress2.getText().toString();
            int countryOpt = this.stencilPaymentCountry.getOption();
            // A country option of -1 means nothing is chosen and stores an empty code; otherwise
            // it indexes countries.
            this.mCard.Address_2.Country = countryOpt > -1 ? this.countries[countryOpt].id : "";
            this.mCard.Address_2.City = this.stencilPaymentCity.getText().toString();
            this.mCard.Address_2.Zip = this.stencilPaymentZip.getText().toString();
            this.mCard.Address_2.State = this.stencilPaymentState.getText().toString();
        } catch (Exception e2) {
        }
        if (this.data.editableOrder) {
            // The balance is rounded to 2 places. At 100.0 - 100.0 = 0 the new-card button hides,
            // and any non-zero balance shows it again.
            this.saldo = NumberUtils.round(this.mCardInfoAdapter.getTotalAmount() - this.mCardInfoAdapter.getTotal(), 2);
            if (this.saldo == 0.0d) {
                this.newCardBtn.setVisibility(8);
            } else {
                this.newCardBtn.setVisibility(0);
            }
            if (this.saldo >= 0.0d) {
                if (this.listener != null) {
                    this.listener.onCreditAmountCard(this.creditCardAmountPopup.getText().toString());
                }
            } else if (text == this.creditCardAmountPopup.getText()) {
                String message = !isUserAnonymous() ? getString(R.string.stencil__confirmation_order_payment_error_message) : getString(R.string.stencil__confirmation_order_payment_error_message);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 3, getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
                if (text.length() > 0) {
                    // This removes the last typed character; for example, a "45" that overshoots
                    // becomes "4". The replace notifies watchers again, so this method reruns with
                    // the shorter amount and rechecks the balance.
                    text.replace(text.length() - 1, text.length(), "", 0, 0);
                }
            }
            // The brand UI is refreshed from the card number on every edit of an editable order.
            selectTypeTrademark(this.mCard.Number);
        }
    }

    /**
     * A recognised number sets the verification length (4 for AMEX, 3 otherwise) and maps the type
     * through the gateway id to a trademark index. That index selects the popup option and the
     * highlighted logo, and -1 means no match and dims every logo. In every case the card-type
     * popup is locked, so the brand always follows the number.
     */
    private void selectTypeTrademark(String cardNumber) {
        CreditCardUtils.CardType cType = CreditCardUtils.getCardType(cardNumber);
        if (cType != CreditCardUtils.CardType.INVALID) {
            int maxLeghtVerificationCode = cType == CreditCardUtils.CardType.AMEX ? 4 : 3;
            this.stencilPaymentVerification.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLeghtVerificationCode)});
            OPManager opManager = new OPManager();
            String gatewayId = opManager.getGatewayCardType(cType.name());
            int option = getTypeCardFromGatewayId(gatewayId);
            this.stencilPaymentCardType.setOption(getTypeCardFromGatewayId(gatewayId));
            this.stencilPaymentCardType.setEnabled(false);
            this.stencilPaymentCardType.setFocusable(false);
            setTradeMark(option);
            return;
        }
        try {
            this.stencilPaymentCardType.setEnabled(false);
            this.stencilPaymentCardType.setFocusable(false);
            setTradeMark(-1);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void loadSettingsData() {
        String valueCountries = null;
        String valueStates = null;
        String valueTrademarks = null;
        String keyCountries = "Countries_en";
        // Only "ES" chooses the Spanish countries list; every other language, English included,
        // keeps Countries_en.
        String language = Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH);
        if (language.equals("ES")) {
            keyCountries = "Countries_es";
        } else if (language.equals("EN")) {
            keyCountries = "Countries_en";
        }
        List<Setting> settings = this.commonModuleManager.getSettings();
        // If a key appears more than once, the last matching setting wins, because each match
        // overwrites the earlier one.
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            if (setting.key.equals("States_en")) {
                valueStates = setting.value;
            }
            if (setting.key.equals("CardTrademarks")) {
                valueTrademarks = setting.value;
            }
            if (setting.key.equals(keyCountries)) {
                valueCountries = setting.value;
            }
        }
        // Countries and states fall back to string resources; trademarks have no fallback, so
        // tradeMarks can stay null.
        if (valueCountries == null) {
            valueCountries = getString(R.string.SETTINGS_COUNTRIES_DEFAULT);
        }
        if (valueStates == null) {
            valueStates = getString(R.string.SETTINGS_STATES_DEFAULT);
        }
        if (valueCountries != null) {
            this.countries = new Gson().fromJson(valueCountries, Country[].class);
            this.adapterCountries = new ArrayAdapter<>(getActivity(), R.layout.popup_item, this.countries);
            this.stencilPaymentCountry.setAdapter(this.adapterCountries);
            this.stencilPaymentCountry.setOnItemSelectedListener(this.countryBillOnItemSelectedListener);
        }
        if (valueTrademarks != null) {
            try {
                JSONArray cardsTradeMarksJs = new JSONArray(valueTrademarks);
                this.tradeMarks = new ArrayList<>();
                for (int i2 = 0; i2 < cardsTradeMarksJs.length(); i2++) {
                    // Each entry must carry id, description and gatewayId. A missing key throws
                    // JSONException, which ends the loop before the card-type popup gets its
                    // adapter.
                    JSONObject stateObj = cardsTradeMarksJs.getJSONObject(i2);
                    TradeMark tm = new TradeMark();
                    tm.id = stateObj.getString("id");
                    tm.description = stateObj.getString("description");
                    tm.gatewayId = stateObj.getString("gatewayId");
                    this.tradeMarks.add(tm);
                }
                this.adapterTradeMark = new ArrayAdapter<>(getActivity(), R.layout.popup_item, this.tradeMarks);
                this.stencilPaymentCardType.setAdapter(this.adapterTradeMark);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same lockdown as enabledField(false), but without filling in the saved card or billing
     * address.
     */
    private void disableFields() {
        this.newCardBtn.setEnabled(false);
        this.newCardBtn.setVisibility(8);
        this.btnDeleteCard.setEnabled(false);
        this.btnDeleteCard.setVisibility(8);
        this.creditCardAmountPopup.setEnabled(false);
        this.stencilPaymentCreditCardName.setEnabled(false);
        this.stencilPaymentCreditCardNumber.setEnabled(false);
        this.stencilPaymentExpDate.setEnabled(false);
        this.stencilPaymentVerification.setEnabled(false);
        this.stencilPaymentCardType.setEnabled(false);
        this.stencilPaymentAddress1.setEnabled(false);
        this.stencilPaymentAddress2.setEnabled(false);
        this.stencilPaymentCountry.setEnabled(false);
        this.stencilPaymentState.setEnabled(false);
        this.stencilPaymentCity.setEnabled(false);
        this.stencilPaymentZip.setEnabled(false);
    }

    /**
     * Passing true enables no view here; it only fills the billing address. Passing false locks
     * every field and shows the saved card.
     */
    private void enabledField(boolean isEnabled) {
        if (!isEnabled) {
            this.newCardBtn.setEnabled(false);
            this.newCardBtn.setVisibility(8);
            this.btnDeleteCard.setEnabled(false);
            this.btnDeleteCard.setVisibility(8);
            this.creditCardAmountPopup.setEnabled(false);
            this.stencilPaymentCreditCardName.setEnabled(false);
            this.stencilPaymentCreditCardNumber.setEnabled(false);
            this.stencilPaymentExpDate.setEnabled(false);
            this.stencilPaymentVerification.setEnabled(false);
            this.stencilPaymentCardType.setEnabled(false);
            this.stencilPaymentAddress1.setEnabled(false);
            this.stencilPaymentAddress2.setEnabled(false);
            this.stencilPaymentCountry.setEnabled(false);
            this.stencilPaymentState.setEnabled(false);
            this.stencilPaymentCity.setEnabled(false);
            this.stencilPaymentZip.setEnabled(false);
            // The saved card is shown only when the submitted order actually carries cards.
            if (this.data.submitOrder.Payment != null && this.data.submitOrder.Payment.Cards.size() > 0) {
                fillCard(this.mCard);
            }
        }
        try {
            // The billing address comes from the first submitted card when one exists, otherwise
            // from the host customer. If anything along that path throws, it falls back to the
            // host customer's address.
            if (this.data.submitOrder.Payment == null || this.data.submitOrder.Payment.Cards.size() == 0) {
                fillBillAddress(this.data.party.HostOrder.Customer.BillAddress);
            } else {
                fillBillAddress(this.data.submitOrder.Payment.Cards.get(0).Address_2);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            fillBillAddress(this.data.party.HostOrder.Customer.BillAddress);
        }
    }

    /**
     * These setText calls fire afterTextChanged for watched fields, so the filled address is
     * written back into mCard. An exception partway through leaves the later fields untouched.
     */
    private void fillBillAddress(Address billAddress) {
        try {
            this.stencilPaymentAddress1.setText(billAddress.Address1);
            this.stencilPaymentAddress2.setText(billAddress.Address2);
            // An unknown country code gives -1, which leaves no country option selected.
            int countryOption = getCountryFromCode(billAddress.Country);
            this.stencilPaymentCountry.setOption(countryOption);
            this.stencilPaymentCity.setText(billAddress.City);
            this.stencilPaymentState.setText(billAddress.State);
            this.stencilPaymentZip.setText(billAddress.Zip);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The amount is shown formatted with 2 decimals, and the brand is looked up by TradeMark.id,
     * both for the popup option and for the highlighted logo.
     */
    private void fillCard(Card card) {
        this.creditCardAmountPopup.setText(NumberUtils.formatNumberWithComma(card.Amount, 2));
        this.stencilPaymentCreditCardName.setText(card.NameOnCard);
        this.stencilPaymentCreditCardNumber.setText(card.Number);
        this.stencilPaymentExpDate.setText(card.ExpirationMonth + card.ExpirationYear);
        this.stencilPaymentVerification.setText(card.CVV);
        this.stencilPaymentCardType.setOption(getTypeCardFromCode(card.Trademark));
        setTradeMark(getTypeCardFromCode(card.Trademark));
    }

    /**
     * Linear search that returns the first index whose id equals the code, or -1; a null code
     * matches nothing.
     */
    private int getCountryFromCode(String code) {
        for (int i = 0; i < this.countries.length; i++) {
            Country country = this.countries[i];
            if (country.id.equals(code)) {
                return i;
            }
        }
        return -1;
    }

    private int getStateFromCode(String code) {
        for (int i = 0; i < this.states.size(); i++) {
            State state = this.states.get(i);
            if (state.id.equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches TradeMark.id, the same value getPropayType produces and onFocusChange compares
     * against.
     */
    private int getTypeCardFromCode(String code) {
        for (int i = 0; i < this.tradeMarks.size(); i++) {
            TradeMark tradeMark = this.tradeMarks.get(i);
            if (tradeMark.id.equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches gatewayId, the value OPManager returns for a card type name.
     */
    private int getTypeCardFromGatewayId(String gatewayId) {
        for (int i = 0; i < this.tradeMarks.size(); i++) {
            TradeMark tradeMark = this.tradeMarks.get(i);
            if (tradeMark.gatewayId.equals(gatewayId)) {
                return i;
            }
        }
        return -1;
    }

    public void setListener(OnCreditCardAmountListener listener) {
        this.listener = listener;
    }

    /**
     * Only losing focus on the card number is handled here, even though the verification field
     * also uses this listener. When a card type is selected but the number's derived brand differs
     * from that type's id, the number field shows an error.
     */
    @Override // android.view.View.OnFocusChangeListener
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == this.stencilPaymentCreditCardNumber && !hasFocus) {
            int opt = this.stencilPaymentCardType.getOption();
            if (opt >= 0) {
                TradeMark card = this.tradeMarks.get(opt);
                CreditCardUtils.CardType cType = CreditCardUtils.getCardType(this.stencilPaymentCreditCardNumber.getText().toString());
                if (!card.id.equals(CreditCardUtils.getPropayType(cType))) {
                    this.stencilPaymentCreditCardNumber.setError(getString(R.string.stencil__enroll_payment_card_number_invalid));
                }
                this.stencilPaymentVerification.setDependencies(this.stencilPaymentCreditCardNumber.getText().toString());
            }
        }
    }

    /**
     * Returns true when the current profile has a non-empty anonymousId; a LeapException is
     * printed and the result stays false.
     */
    private boolean isUserAnonymous() {
        boolean uerAnonymous = false;
        try {
            Profile profile = this.mobileLibraryManager.getProfileService().getCurrentProfile();
            if (profile.anonymousId != null && !profile.anonymousId.equals("")) {
                uerAnonymous = true;
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }
        return uerAnonymous;
    }

    /**
     * Receives the raw text of the amount field, unparsed, whenever the balance is zero or
     * positive.
     */
    public interface OnCreditCardAmountListener {
        void onCreditAmountCard(String str);
    }
}
