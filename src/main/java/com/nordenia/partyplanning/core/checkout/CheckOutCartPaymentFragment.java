/*
 * Collects card payment for a party-planning checkout and charges the cards through a payment
 * gateway before submitting the order. The checkout data arrives as JSON in the fragment
 * arguments; the card pager, pending-amount label and totals panel are filled from it. Payment
 * runs card by card: every card is authorized, then every card is captured, and only then is the
 * order sent as a messenger request, each step started from the previous step's gateway callback.
 * Failures open alert dialogs whose ids decide, in the click callbacks, whether to retry capture,
 * void the authorizations or submit anyway. A successful submit closes the cart locally, may store
 * a new party with a host cart, and navigates away.
 */
package com.nordenia.partyplanning.core.checkout;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.gateway.optimal.entity.Request;
import com.nordenia.gateway.optimal.entity.Response;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.adapter.CheckOutCardInfoAdapter;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Card;
import com.nordenia.partyplanning.core.entity.Host;
import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.entity.responses.SubmitOrderResponse;
import com.nordenia.partyplanning.core.task.GatewayOPListener;
import com.nordenia.partyplanning.core.task.GatewayOPTask;
import com.nordenia.partyplanning.ui.DonationsDialogFragment;
import com.nordenia.partyplanning.ui.PartyMyOrdersFragment;
import com.nordenia.partyplanning.ui.PartyPartiesOrdersFragment;
import com.nordenia.partyplanning.ui.PartySingleOrdersFragment;
import com.nordenia.partyplanning.ui.adapter.CardInfoAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.widget.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Asks for payment
 */
public class CheckOutCartPaymentFragment extends BaseFragmentCheckOut implements TaskListener, GatewayOPListener,
                            MyAlertDialogFragment.MyAlertDialogFragmentListener, TotalsView.OnDonationsClickListener {
    /**
     * Dialog ids passed to MyAlertDialogFragment and returned through onPositiveClick and
     * onNegativeClick, which switch on them to pick the next payment step.
     */
    private static final int ERROR_SUBMIT = 1 ;
    private static final int SUCCESS_SUBMIT = 2 ;
    private static final int CARD_ERROR = 3 ;
    private static final int CARD_ERROR_PAYMENT = 4 ;
    private static final int CARD_ERROR_PROCESSING = 5 ;
    private static final int CARD_ERROR_AMOUNT = 6 ;
    /**
     * Index from which retried capture and void chains restart; each chain then walks every card
     * in order.
     */
    private final static int INITIAL_INDEX_CARD = 0;
    /**
     * Order total taken unrounded from the checkout data, even when round-up shows a higher total
     * in the totals panel; pending amounts are measured against it.
     */
    private double mTotalAmount;
    /**
     * Starts at -1 so validateInfo refuses payment until the card listener or putData has computed
     * a real pending amount.
     */
    private double mTotalPendingPayment = -1;
    /**
     * Defaults to true but is overwritten from the checkout data, and a stored order that was
     * already paid carries false here.
     */
    private boolean mIsOrderEdit = true;
    private CheckOutCardInfoAdapter mCardInfoAdapter;
    private CheckOutPojo mCheckOutPojo;
    /**
     * Gateway responses stored in card order; because each request is only sent after the previous
     * callback, list index i matches card index i, which capture, void and getResultCard rely on.
     */
    private List<Response> mResponsesAuth = new ArrayList<Response>();
    private List<Response> mResponsesCapture = new ArrayList<Response>();
    private PartyPojo mPartyPojo;
    private TextView mPaymentPending;
    private boolean isFromCatalog;

    @Inject private TTAHelper ttaService;
    private TotalsHelper mTotalsHelper = new TotalsHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__layout_check_out_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTotalsHelper.onViewCreated(view, this);
        mPaymentPending = (TextView) view.findViewById(R.id.partyplanning__payment_pending);
        ViewPager viewPagerCards = (ViewPager) view.findViewById(R.id.pager);
        viewPagerCards.setOffscreenPageLimit(3);

        // The arguments must carry extraData; without it the checkout data and card adapter stay
        // null and the steps below dereference them.
        String jsonData = getArguments().getString("extraData");
        isFromCatalog =  getArguments().getBoolean("extraFromCatalog", true);
        if (jsonData != null) {
            mCheckOutPojo = gson.fromJson(jsonData, CheckOutPojo.class);
            mIsOrderEdit = mCheckOutPojo.editableOrder;
            mCardInfoAdapter = new CheckOutCardInfoAdapter(getFragmentManager(), viewPagerCards, CardInfoAdapter.FLOW_ORDER, jsonData);
        }

        // Editable orders take card amounts from the user, so the listener recalculates the
        // pending amount; read-only orders just show the cards already stored in the submitted
        // order.
        if(mIsOrderEdit) {
            // Donations cannot be changed while the order is editable.
            mTotalsHelper.disableDonationsButton();
            mCardInfoAdapter.setListener(listener);
        } else {
            mCardInfoAdapter.setCards(mCheckOutPojo.submitOrder.Payment.Cards);
        }
        CirclePageIndicator titleIndicator = (CirclePageIndicator) view.findViewById(R.id.partyplanning__fragment_cards_indicators);
        titleIndicator.setViewPager(viewPagerCards);
        // Shown before putData and setTotals run, so the label starts at the full total; putData
        // may replace it for read-only orders.
        mTotalAmount = mCheckOutPojo.totals.partyOrderTotals.TotalAmount;
        mPaymentPending.setText(getString(R.string.cash_carry_pending_payment, mCheckOutPojo.totals.partyOrderTotals.TotalAmount));
        mCardInfoAdapter.setTotalAmount(mTotalAmount);
        putData();
        setTotals();
    }
    /**
     * Set data totals order
     */
    private void setTotals() {
        mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = mCheckOutPojo.totals.partyOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = mCheckOutPojo.totals.partyOrderTotals.TaxAmount;
        mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = mCheckOutPojo.totals.partyOrderTotals.ShippingCost;
        mTotalsHelper.mTotals.partyOrderTotals.Discount = mCheckOutPojo.totals.partyOrderTotals.Discount;
        mTotalsHelper.mTotals.partyOrderTotals.Donations = mCheckOutPojo.totals.partyOrderTotals.Donations;
        if(mCheckOutPojo.submitOrder.RoundUp == true) {
            mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = NumberUtils.round(Math.ceil(mCheckOutPojo.totals.partyOrderTotals.TotalAmount),2);
        } else {
            mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = mCheckOutPojo.totals.partyOrderTotals.TotalAmount;
        }
        mTotalsHelper.updateTotals(TotalsHelper.PARTY);
    }

    /**
     * For read-only orders, credit is total minus cash and pending is total minus cash minus
     * credit, which reduces to zero (e.g. 100 - 30 - 70 = 0) up to floating-point rounding, so
     * validateInfo accepts it.
     */
    private void putData() {
        if(!mIsOrderEdit) {
            double totalCredit = mTotalsHelper.mTotals.partyOrderTotals.TotalAmount - mCheckOutPojo.submitOrder.Payment.Cash.Amount;
            mTotalPendingPayment = mTotalsHelper.mTotals.partyOrderTotals.TotalAmount
                    - mCheckOutPojo.submitOrder.Payment.Cash.Amount - totalCredit;
            mPaymentPending.setText(getString(R.string.cash_carry_pending_payment, mTotalPendingPayment));
        }
    }
    /**
     * Sends one authorization for the card at indexCard on a background executor; onResponse calls
     * back with the next index, so cards are authorized strictly one after another.
     */
    private void executeAuth(int indexCard) {
        List<Card> cards = mCardInfoAdapter.getCards();
        // Starting at the first card discards responses from an earlier attempt so indexes again
        // match cards.
        if(indexCard == 0) mResponsesAuth.clear();
        // An index past the last card sends nothing, which ends the chain; an empty card list
        // sends nothing at all.
        if(indexCard < cards.size()) {
            Request requestAuth = OptimalPaymentUtils.getRequestGateway(cards.get(indexCard), mCheckOutPojo);
            Executor executor = Executors.newSingleThreadExecutor();
            executor.execute(new GatewayOPTask(getActivity(), this, indexCard, "", "auths", requestAuth).future());
        }
    }
    /**
     * Captures the card at indexCard using the id of its earlier authorization, so the auth list
     * must already hold a response for every card.
     */
    private void executeCapture(int indexCard) {
        List<Card> cards = mCardInfoAdapter.getCards();
        // Restarting at the first card clears old capture results, so a retry recaptures every
        // card, including ones that captured before.
        if(indexCard == 0) mResponsesCapture.clear();
        if(indexCard < cards.size()) {
            Request requestCapture = OptimalPaymentUtils.getRequestGatewayCapture(mCheckOutPojo.partyId);
            String responseId = mResponsesAuth.get(indexCard).id;
            Executor executor = Executors.newSingleThreadExecutor();
            executor.execute(new GatewayOPTask(getActivity(), this, indexCard, responseId, "settlements", requestCapture).future());
        }
    }

    /**
     * Voids the authorization at indexCard; onResponse advances to the next card only while each
     * void succeeds and stops at the first error.
     */
    private void executeVoidAuth(int indexCard) {
        List<Card> cards = mCardInfoAdapter.getCards();
        if(indexCard < cards.size()) {
            Request requestVoidAuth = OptimalPaymentUtils.getRequestGatewayVoidAuth(mCheckOutPojo.partyId);
            String responseId = mResponsesAuth.get(indexCard).id;
            Executor executor = Executors.newSingleThreadExecutor();
            executor.execute(new GatewayOPTask(getActivity(), this, indexCard, responseId, "voidauths", requestVoidAuth).future());
        }
    }

    /**
     * Builds the submit request from the checkout data, the card adapter and the authorization
     * responses, and sends it as a PPSubmitOrder message; the reply arrives in onResponse(String,
     * String).
     */
    private void sendSubmitOrder() {
        String request = JsonExtraData.getSubmitOrder(mCheckOutPojo, mCardInfoAdapter, mResponsesAuth);
        MessengerTask.execute(getActivity(), this, request, "PPSubmitOrder");
    }
    @Override
    public void onDialogShow(DialogFragment dialogFragment) {
        showDialogOnTop(dialogFragment);
    }
    @Override
    public void onDialogDismis(DialogFragment dialogFragment) {
        dismissDialogOnTop(dialogFragment);
    }
    @Override
    public void onResponse(String messageType, String msg) {
        processSubmitOrder(msg);
    }
    @Override
    public void onError(String messageType, Exception e) {
        Log.d("resourcesLF", "Message type: " + messageType + "  error: " + e.getMessage() );
        // Falls back to a generic error text when the exception has no message.
        showDialogWithId(ERROR_SUBMIT, e.getMessage() != null ? e.getMessage() : getString(R.string.stencil__dialog_Error),
                getString(android.R.string.ok), null);
    }
    @Override
    public void onResponse(int index, String typeMessage, Response responseOPGateway) {
        int i = index + 1;
        switch (typeMessage) {
            case "auths":
                mResponsesAuth.add(responseOPGateway);
                if(i == getSizeCards()) {
                    // Any failed authorization stops the flow before capture; pressing OK on that
                    // dialog voids the authorizations.
                    if (OptimalPaymentUtils.hasErrorsAuth(mResponsesAuth)) {
                        showDialogWithId(CARD_ERROR, getString(R.string.party_planning__error_auth), getString(android.R.string.ok), null);
                    } else {
                        executeCapture(0);
                    }
                } else {
                    executeAuth(i);
                }
                break;
            case "settlements":
                mResponsesCapture.add(responseOPGateway);
                if (i == getSizeCards()) {
                    // All cards failing to capture offers retry or void; a partial failure offers
                    // retry or submitting anyway; no failures submits the order.
                    if (countCaptureErrors() == getSizeCards()) {
                        showDialogWithId(CARD_ERROR_PROCESSING, getResultCard(CARD_ERROR_PROCESSING),
                                getString(R.string.party_planning__error_all_capture_yes), getString(R.string.party_planning__error_all_capture_no));
                    } else {
                        if (countCaptureErrors() > 0) {
                            showDialogWithId(CARD_ERROR_PAYMENT, getResultCard(CARD_ERROR_PAYMENT),
                                    getString(R.string.party_planning__error_capture_retry), getString(R.string.party_planning__error_capture_cancel));
                        } else {
                            sendSubmitOrder();
                        }
                    }
                } else {
                    executeCapture(i);
                }
                break;
            case "voidauths" :
                // A void error ends the chain and leaves later authorizations unvoided, reporting
                // it with a dialog that has no follow-up action.
                if (responseOPGateway.error == null) {
                    executeVoidAuth(i);
                } else {
                    showDialogWithId(CARD_ERROR_AMOUNT, getString(R.string.party_planning__error_void_auth), getString(android.R.string.ok), null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPositiveClick(int dialogId) {
        // Positive buttons: success closes the checkout, an authorization error voids
        // authorizations, and both capture errors recapture from the first card.
        switch (dialogId) {
            case ERROR_SUBMIT:
                break;
            case SUCCESS_SUBMIT:
                closeFragments();
                break;
            case CARD_ERROR:
                executeVoidAuth(INITIAL_INDEX_CARD);
                break;
            case CARD_ERROR_PAYMENT:
                executeCapture(INITIAL_INDEX_CARD);
                break;
            case CARD_ERROR_PROCESSING:
                executeCapture(INITIAL_INDEX_CARD);
                break;
            case CARD_ERROR_AMOUNT:
                break;
        }
    }
    /**
     * After a successful order, navigation depends on where checkout began; outside the catalog, a
     * party id of "0" goes to an orders list chosen by device type, and any other party id returns
     * to the party's orders.
     */
    private void closeFragments() {
        if(isFromCatalog == false) {
            if(mCheckOutPojo.partyId.equals("0")) {
                Fragment fragment;
                if (isTablet()) {
                    fragment = new PartyMyOrdersFragment();
                } else {
                    fragment = new PartySingleOrdersFragment();
                }
                ((MainActivity) getActivity()).replaceFragment(fragment);
            } else {
                if (isTablet()) {
                    // On tablets, pops the back stack of each fragment tagged cart before going
                    // back; fragments without a manager are caught and only logged.
                    List<Fragment> list = getFragmentManager().getFragments();
                    for(Fragment f : list) {
                        try {
                            if(f.getTag() != null && f.getTag().equals("cart"))
                                f.getFragmentManager().popBackStack();
                        } catch(NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    getActivity().onBackPressed();
                } else {
                    Fragment fragment = new PartyPartiesOrdersFragment();
                    ((MainActivity) getActivity()).replaceFragment(fragment);
                }
            }

        } else {
            // From the catalog, the cart fragments' back stacks are popped and then this
            // fragment's stack is popped at once.
            List<Fragment> list = getFragmentManager().getFragments();
            for(Fragment f : list) {
                try {
                    if(f.getTag() != null && f.getTag().equals("cart"))
                        f.getFragmentManager().popBackStack();
                } catch(NullPointerException e) {
                    e.printStackTrace();
                }
            }
            getFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void onNegativeClick(int dialogId) {
        // Negative buttons: a partial capture failure submits the order with the cards that did
        // capture, and a total capture failure voids all authorizations.
        switch (dialogId) {
            case ERROR_SUBMIT:
                break;
            case SUCCESS_SUBMIT:
                break;
            case CARD_ERROR:
                break;
            case CARD_ERROR_PAYMENT:
                sendSubmitOrder();
                break;
            case CARD_ERROR_PROCESSING:
                executeVoidAuth(INITIAL_INDEX_CARD);
                break;
            case CARD_ERROR_AMOUNT:
                break;
        }
    }
    /**
     * Try to process info of payment and send to Optimal Payment Platform
     */
    @Override
    public void validateInfo() {
        // Payment starts only when the pending amount is exactly zero, which the listener makes
        // reachable by rounding to two decimals; otherwise an informational dialog with id 0 is
        // shown.
        super.validateInfo();
        if(mTotalPendingPayment == 0) {
            if(mCardInfoAdapter.getValidateData()) {
                // A read-only order has nothing left to charge, so this just leaves the screen.
                if(mIsOrderEdit)
                    executeAuth(0);
                else
                    getFragmentManager().popBackStack();
            }
        } else {
            DialogFragment myDialogFragment = MyAlertDialogFragment.newInstance(this, 0, null,
                    getString(R.string.party_planning_pending_payment_message), getString(android.R.string.ok), null);
            showDialogOnTop(myDialogFragment);
        }
    }
    /**
     * Returns 0 when no adapter exists, so batch checks never compare against a missing list.
     */
    private int getSizeCards() {
        return mCardInfoAdapter != null ? mCardInfoAdapter.getCards().size() : 0;
    }

    private int countCaptureErrors() {
        int count = 0;
        for (Response response : mResponsesCapture) {
            if (response.error != null) count++;
        }
        return count;
    }

    /**
     * Every dialog except the success dialog gets an error title; the success dialog cannot be
     * cancelled, so closing it requires OK, which triggers closeFragments.
     */
    private void showDialogWithId(int id, String message, String okOption, String cancelOption) {
        String  title = null;
        if (id != SUCCESS_SUBMIT)
            title = getString(R.string.stencil__dialog_Error);
        DialogFragment myDialogFragment = MyAlertDialogFragment.newInstance(this, id, title, message, okOption, cancelOption);
        if (id == SUCCESS_SUBMIT)
            myDialogFragment.setCancelable(false);
        showDialogOnTop(myDialogFragment);
    }
    /**
     * Parser data add card, error type, error result
     */
    private String getResultCard(int typeMessage) {
        StringBuilder result = new StringBuilder();
        for(int index = 0; index < mResponsesCapture.size(); index++) {
            Response response = mResponsesCapture.get(index);
            if (response.error == null) continue;
            String cardNumber = mCardInfoAdapter.getCards().get(index).Number;
            String cardError = cardNumber +  "-" + response.error.message;
            result.append(cardError);
            result.append(System.getProperty("line.separator"));
        }
        result.append(System.getProperty("line.separator"));
        switch (typeMessage) {
            case CARD_ERROR_PAYMENT:
                result.append(getString(R.string.party_planning__error_capture));
                break;
            case CARD_ERROR_PROCESSING:
                result.append(getString(R.string.party_planning__error_all_capture));
                break;
        }
        return result.toString();
    }
    /**
     * Return response submit order, if response is success show dialog message success otherwise error message
     */
    private void processSubmitOrder(String message) {

        // A null parse result shows nothing and leaves the screen as it is.
        SubmitOrderResponse respSubmitOrder = gson.fromJson(message, SubmitOrderResponse.class);
        if (respSubmitOrder != null) {
            // On success the cart is closed and stored first, then tracking is logged and session
            // info cleared, then the success dialog shows the displayed total and order id.
            if (respSubmitOrder.Error == null) {
                updateCartClosed();
                sendTTA();
                clearNBInfo();
                showDialogWithId(SUCCESS_SUBMIT, getString(R.string.stencil__confirmation_order_success,
                        mTotalsHelper.mTotals.partyOrderTotals.TotalAmount, respSubmitOrder.OrderId), getString(android.R.string.ok), null);
                // A returned booked party id means a new party was booked with this order, so it
                // is stored locally; a storage failure is only logged and does not undo the
                // success.
                if (respSubmitOrder.BookPartyId != null) {
                    try {
                        saveParty(respSubmitOrder);
                    } catch (LeapException e) {
                        e.printStackTrace();
                    }
                }
                // Broadcasts a Payment action so other components can react to the completed
                // order.
                Intent intent = new Intent();
                intent.setAction("Payment");
                getActivity().sendBroadcast(intent);
            } else {
                showDialogWithId(ERROR_SUBMIT, respSubmitOrder.Error.Message, getString(android.R.string.ok), null);
            }
        }
    }
    /**
     * Save data party and cart party host
     */
    private void saveParty(SubmitOrderResponse respSubmitOrder) throws LeapException {
        // Creates a local party and its host cart linked by one millisecond timestamp, used as the
        // cart id, the party's host cart id and both creation dates.
        PartyPojo partyPojo = getData(mCheckOutPojo);
        Long tempPartyId = System.currentTimeMillis();
        String cartId = String.valueOf(tempPartyId);
        partyPojo.Host.MemberId = respSubmitOrder.BookPartyId;
        partyPojo.state = PartyPojo.READY_TO_CLOSE;
        partyPojo.hostCartId  = cartId;

        StencilContentUri content = new StencilContentUri(getActivity());
        ContentValues partyValues = new ContentValues();

        partyValues.put("party_id", respSubmitOrder.BookPartyId);
        partyValues.put("subscriber_id", mCheckOutPojo.customerId);
        partyValues.put("name", mCheckOutPojo.submitOrder.Booking.BookName);
        partyValues.put("host_name", mCheckOutPojo.Customer.FirstName + " " +
                mCheckOutPojo.Customer.LastName);
        // The party row starts in state 2, the same value updateCartClosed writes when a party has
        // no open carts.
        partyValues.put("state", 2);
        partyValues.put("json_data", getPartyJson(partyPojo));
        partyValues.put("creation_date", String.valueOf(tempPartyId));

        getActivity().getContentResolver().insert(content.getPartiesUri(), partyValues);

        // The host cart is named from the customer's first name and today's date in yyMMdd form,
        // e.g. a name then a dash and six digits.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        Date date = Calendar.getInstance().getTime();
        String nameDate = sdf.format(date);

        ContentUriCarts contentCarts = new ContentUriCarts(getActivity());

        ContentValues cartValues = new ContentValues();
        cartValues.put("cart_id", cartId);
        cartValues.put("cart_type", "0");
        cartValues.put("creation_date", String.valueOf(tempPartyId));
        cartValues.put("name", mCheckOutPojo.Customer.FirstName + " - " + nameDate);
        // The new host cart starts empty with a zero total and unsynchronized, holding only the
        // party and cart ids in its extra data.
        cartValues.put("total", "0");
        cartValues.put("buyerType", mCheckOutPojo.Customer.MemberType);
        cartValues.put("buyer", mCheckOutPojo.customerId);
        cartValues.put("type_order", 0);
        cartValues.put("sincronized", 0);
        cartValues.put("extra_data", JsonExtraData.getJsonItems(null, String.valueOf(tempPartyId), cartId));
        cartValues.put("is_host", 1);

        cartValues.put("party_id", respSubmitOrder.BookPartyId);
        contentCarts.insert(cartValues);
    }
    /**
     * Construct String  json part from data setup information
     */
    public String getPartyJson(PartyPojo party) {
        return gson.toJson(party);
    }
    /**
     * Update cart to state close and save info payment in extra data
     */
    private void updateCartClosed() {
        ContentUriCarts contentCart = new ContentUriCarts(getActivity());
        // Set before serializing so the saved JSON reloads with editing disabled.
        mCheckOutPojo.editableOrder = false;
        int flags = contentCart.getStatusFlags(mCheckOutPojo.cartId);
        flags = flags | 1;
        ContentValues valuesCard = new ContentValues();
        valuesCard.put("total",String.valueOf(mTotalAmount));
        valuesCard.put("sincronized", flags);
        String extraData = new Gson().toJson(mCheckOutPojo);
        Log.d("resourcesLF","ExtraData Payment done");
        valuesCard.put("extra_data", extraData);
        contentCart.updateByCartId(valuesCard, mCheckOutPojo.cartId);
        // Carts belonging to a party update the party's state: 1 while the party still has open
        // carts, 2 once none remain.
        if(!mCheckOutPojo.partyId.equals("0")) {
            // Party state depends on whether it still has open carts
            int newPartyState;
            if(contentCart.hasOpenCarts(mCheckOutPojo.partyId))
                newPartyState = 1;
            else
                newPartyState = 2;

            StencilContentUri content = new StencilContentUri(getActivity());
            ContentValues valuesParty = new ContentValues();
            valuesParty.put("state", newPartyState);
            getActivity().getContentResolver().update(content.getPartiesUri(), valuesParty,
                    "party_id=?", new String[] {mCheckOutPojo.partyId });
        }
    }
    /**
     * Get data initial of setup information
     */
    public PartyPojo getData(CheckOutPojo mCheckOutPojo) {
        mPartyPojo = ensureNotNull(mPartyPojo);
        // Any exception here is only logged, so fields after the failing line stay unset and the
        // partly filled party is still returned.
        try {
            // Party name and date are copied only when a booking name is present.
            if(!mCheckOutPojo.submitOrder.Booking.BookName.isEmpty()) {
                mPartyPojo.PartyName = mCheckOutPojo.submitOrder.Booking.BookName;
                mPartyPojo.PartyDate = mCheckOutPojo.submitOrder.Booking.EventDate;
            }
            mPartyPojo.CorporateId = mCheckOutPojo.Customer.EnrollerID;
            mPartyPojo.Host.FirstName = mCheckOutPojo.Customer.FirstName;
            mPartyPojo.Host.LastName = mCheckOutPojo.Customer.LastName;
            // Keeps any existing host member id when the customer has none.
            if(mCheckOutPojo.Customer.MemberId != null && !mCheckOutPojo.Customer.MemberId.isEmpty())
                mPartyPojo.Host.MemberId = mCheckOutPojo.Customer.MemberId;
            mPartyPojo.Host.MemberType = "Customer";
            mPartyPojo.Host.EnrollerID = mCheckOutPojo.Customer.EnrollerID;
            mPartyPojo.Host.SponsorID = mCheckOutPojo.Customer.EnrollerID;
            mPartyPojo.Host.Phone = mCheckOutPojo.Customer.Phone;
            mPartyPojo.Host.Email = mCheckOutPojo.Customer.Email;
            mPartyPojo.ShipAddress = mCheckOutPojo.Customer.ShipAddress;
            mPartyPojo.PartyAddress = mCheckOutPojo.Customer.ShipAddress;
            mPartyPojo.BillAddress = mCheckOutPojo.Customer.BillAddress;
            mPartyPojo.Host.ShipAddress = mCheckOutPojo.Customer.ShipAddress;
            mPartyPojo.Host.BillAddress = mCheckOutPojo.Customer.ShipAddress;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mPartyPojo;
    }
    /**
     * Check and replace object to new object, data cannot be null
     */
    private static PartyPojo ensureNotNull(PartyPojo data) {
        if (data == null) {
            data = new PartyPojo();
        }
        if (data.Host == null) {
            data.Host = new Host();
        }
        if (data.ShipAddress == null) {
            data.ShipAddress = new Address();
        }
        if (data.ShipAddress.Address1 == null) {
            data.ShipAddress.Address1 = "";
        }

        if (data.BillAddress == null) {
            data.BillAddress = new Address();
        }
        if (data.BillAddress.Address1 == null) {
            data.BillAddress.Address1 = "";
        }
        return data;
    }

    /**
     * Sends one tracking entry for the whole order with its total, then one entry per ordered item
     * with its quantity and price.
     */
    private void sendTTA () {
        String detailActionParams = "orderTotal="+String.valueOf(mCheckOutPojo.totals.partyOrderTotals.TotalAmount);
        String elementName = "ElementName=PartyOrder";

        ttaService.sendLog("placeOrder", "OrderPlacement", elementName, detailActionParams,"","");

        List<OrderItem> items = mCheckOutPojo.submitOrder.Items;
        for (OrderItem orderItem : items){
            elementName = "ElementName="+orderItem.Sku;
            detailActionParams = "items="+orderItem.Qty+";itemPrice="+orderItem.Price+";";
            ttaService.sendLog("orderedSKU", "OrderPlacement", elementName, detailActionParams,"","");
        }
    }
    private void clearNBInfo() {
        SharedPreferences sp = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
        // Resets the stored session info to an empty JSON object; commit writes it synchronously.
        sp.edit().putString("TO_NB_INFO", "{}").commit();
    }

    /**
     * Called when a card amount changes; recalculates the pending amount from the sum of all card
     * amounts held by the adapter.
     */
    private CheckOutCardOrderInfoFragment.OnCreditCardAmountListener listener = new CheckOutCardOrderInfoFragment.OnCreditCardAmountListener() {

        @Override
        public void onCreditAmountCard(String creditAmountCard) {
            // Accepts a decimal comma, e.g. "12,50" parses as 12.5; an empty string counts as
            // zero.
            String number = creditAmountCard.replace(",", ".");
            double mCreditAmountCard = 0;
            if(number.length() > 0)
                mCreditAmountCard = Double.parseDouble(number);
            double partialAmount = NumberUtils.round(mCardInfoAdapter.getTotal(), 2);
            mCardInfoAdapter.setTotalAmount(mCheckOutPojo.totals.partyOrderTotals.TotalAmount);
            // If the cards add up to no more than the total, pending is the rest, e.g. total 50
            // and cards 30 leave 20; cards summing to 60 show an error dialog and leave the
            // pending amount unchanged.
            if(mCreditAmountCard >= 0 && partialAmount <= mTotalAmount ) {
                mTotalPendingPayment = mTotalAmount - partialAmount;
                mTotalPendingPayment = NumberUtils.round(mTotalPendingPayment, 2);
                try {
                    // The label update can fail when the fragment is no longer attached, so that
                    // case is only logged.
                    mPaymentPending.setText(getString(R.string.cash_carry_pending_payment, mTotalPendingPayment));
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            } else {
                // This dialog reports to the target fragment rather than to this one, with the
                // CARD_ERROR id.
                DialogFragment dialogFragmentError = MyAlertDialogFragment.newInstance(getTargetFragment(), CARD_ERROR,
                        getString(R.string.stencil__dialog_Error), getString(R.string.stencil__confirmation_order_payment_error_message), getString(android.R.string.ok), null);
                showDialogOnTop(dialogFragmentError);
            }
        }
    };

    @Override
    public void OnDonationsClick() {
        DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("extraDonations", mCheckOutPojo.submitOrder.Donations);
        args.putDouble("extraDonationsValue", mCheckOutPojo.totals.partyOrderTotals.Donations);
        args.putDouble("extraDonationsTotal", mCheckOutPojo.totals.partyOrderTotals.SubtotalAmount + mCheckOutPojo.totals.partyOrderTotals.TaxAmount +
                mCheckOutPojo.totals.partyOrderTotals.ShippingCost - mCheckOutPojo.totals.partyOrderTotals.Discount);
        args.putBoolean("extraDonationsRoundUp", mCheckOutPojo.submitOrder.RoundUp);
        args.putBoolean("extraDonationsEditable", mCheckOutPojo.editableOrder);
        donationsFragment.setArguments(args);
        showDialogOnTop(donationsFragment);
    }
}
