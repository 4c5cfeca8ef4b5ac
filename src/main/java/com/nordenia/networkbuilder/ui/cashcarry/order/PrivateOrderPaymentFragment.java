/*
 * Lets a user split an order total between cash, a typed credit amount and card amounts held in a
 * paged card adapter, and keeps a pending-payment label equal to what is still unpaid. onResume
 * reloads the order from the navigation manager's JSON and sets dresultOrigin, the total that both
 * text watchers and the card listener compare against when they recompute totalPendingPayment. The
 * done button proceeds only when pending is zero in cents; for an editable order it resolves
 * gateway credentials and calls executeAuth. Each approved Auth response triggers a Force capture
 * for the same card, then the next card, and after the last card the cart row is written and a
 * submit-order message is sent. The messenger reply goes to proccessSubmitOrder, which either
 * shows the error or closes the cart, logs the order and shows a success dialog whose OK returns
 * to the start screen.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.PrivateOrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayListener;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayTask;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Cash;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoViewAdapter;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.order.OrdersFragment;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.CirclePageIndicator;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives three kinds of callbacks: dialog button presses through MyAlertDialogFragmentListener,
 * submit-order replies through TaskListener, and payment gateway replies through GatewayListener,
 * all routed by request codes or message type strings.
 */
public class PrivateOrderPaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener, GatewayListener {

    /**
     * Extension key read from the current profile in verifyMerchantAccount; its value is parsed as
     * a JSON object whose Username and Password replace the gateway credentials loaded from
     * settings.
     */
    private static final String EXTENSION_MERCHANT_ACCOUNT = "UserMerchantAccount";
    @Inject
    private CommonsService commonModuleManager;
    @Inject
    private DrawerItemClickListener mDrawerItemClickListener;
    @Inject 
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private AuthenticatorService authenticatorModule;
    
    
    @Inject
    private TTAHelper ttaService;
    
    
    /**
     * Endpoint and credentials used by executeAuth, executeCapture and executeVoide only when the
     * matching field below is still null after settings and the profile extension have been read.
     */
    private String WS_URL_DEFAULT = "https://gateway.epaymentsnetwork.com/SmartPayments/transact.asmx/ProcessCreditCard?";
    private String WS_USERNAME_DEFAULT = "YOUR_USERNAME";
    private String WS_PASSWORD_DEFAULT = "YOUR_PASSWORD";

    /**
     * Binds the totals views in onViewCreated and receives the order's totals object in onResume
     * before updateTotals runs.
     */
    private TotalsHelper mTotalsHelper = new TotalsHelper();

    /**
     * Rebuilt from the navigation manager's JSON on every onResume; getSubmitOrder and
     * completeFields mutate its submitOrder in place before it is serialized.
     */
    private OrderPojo mOrderPojo;
    
    /**
     * Copied from the order in onResume. When false, putData locks the cash and credit fields, the
     * done button navigates away instead of charging, and completeFields keeps the order's
     * existing items.
     */
    private boolean isOrderEditable = true;
    
    private CardInfoViewAdapter mCardInfoAdapter;
    
    private PrivateOrderNavegationManager ponm;
    
    /**
     * Amount still owed. It stays -1 until a text watcher, the card listener or putData assigns
     * it; onResume only sets the label. Math.round(-1 * 100) is -100, so until then the done
     * button shows the pending-payment dialog.
     */
    private double totalPendingPayment = -1;
    private ViewPager pager;
    private TextView cashcarryPaymentPending;
    private PopupEditText cashcarryOrderCashAmountPopup;
    private PopupEditText cashcarryOrderCreditAmountPopup;
    /**
     * Order total taken from the totals in onResume; the sum of cash, credit and card amounts may
     * not exceed it.
     */
    private double dresultOrigin;
    /**
     * Sum of card amounts from the adapter. Only the card listener refreshes it; the two text
     * watchers read whatever value it last stored.
     */
    private double cardCredit;
    
    /**
     * Gateway credentials and URL; null means use the default. loadSettingAndCreateAdapter fills
     * them from settings first, and verifyMerchantAccount may then overwrite the username and
     * password from the profile.
     */
    private String paymentUserName = null;
    private String paymentPassword = null;
    private String paymentURL = null;
    /**
     * Reference returned by the last approved Auth; executeCapture and executeVoide send it as
     * PNRef for the same card.
     */
    private String authPNRef = "";
    /* a payment split over cards: the card being authorized and captured */
    private int cardIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__fragment_order_payment, container, false);
    }

    /**
     * Wires the payment fields, the action bar and the card pager. The pager must be looked up
     * before loadSettingAndCreateAdapter, because the adapter constructor receives it, and the
     * adapter must exist before its listener is set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mTotalsHelper.onViewCreated(view, savedInstanceState);
        
        cashcarryOrderCashAmountPopup = (PopupEditText)view.findViewById(R.id.cashcarry__order_cash_amount_popup);
        cashcarryOrderCashAmountPopup.setKeyListener(new MoneyValueFilter());
        cashcarryOrderCashAmountPopup.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text and a lone "." count as zero, so Double.parseDouble is never handed
                // them; the credit field is read the same way.
                double dcash = 0;
                if (s.toString().length() > 0 && !s.toString().equals(".")) {
                    dcash = Double.parseDouble(s.toString());
                }
                String credit = cashcarryOrderCreditAmountPopup.getText().toString();
                double dcredit = Double.parseDouble(credit.length() > 0 && !credit.equals(".") ? credit : "0");
                // Example: total 100, credit 60, cards 0, cash typed "30" gives 90, so pending
                // becomes 10.
                double dresultPartial = dcash + dcredit + cardCredit;

                // Only a sum that stays within the total updates the pending label; a larger sum
                // falls through to the warning branch.
                if (dcash >= 0 && dresultPartial <= dresultOrigin) {
                    totalPendingPayment = dresultOrigin - dresultPartial;
                    cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
                } else if (dresultPartial > dresultOrigin) {
                    // amount exceeds the order total: warn and drop the last typed character
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(PrivateOrderPaymentFragment.this, 3, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__confirmation_order_payment_error_message_cash_and_credit), getString(android.R.string.ok), null);
                    // Request code 3 has no case in onPositiveClick, so OK just closes the dialog.
                    showDialogOnTop(dialog);
                    // Removing the character fires afterTextChanged again with the shorter text,
                    // and that call recomputes pending. Example: total 100, credit 60, cash "41"
                    // gives 101, so the warning shows, the text becomes "4", and the rerun sets
                    // pending to 36.
                    s.replace(s.length() - 1, s.length(), "", 0, 0);
                }
            }
        });

        cashcarryOrderCreditAmountPopup = (PopupEditText)view.findViewById(R.id.cashcarry__order_credit_amount_popup);
        cashcarryOrderCreditAmountPopup.setKeyListener(new MoneyValueFilter());
        cashcarryOrderCreditAmountPopup.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // A comma decimal separator is turned into a dot before parsing, so "12,5" reads
                // as 12.5.
                text = text.replace(",", ".");
                double dcredit = 0;
                if (s.toString().length() > 0 && !text.equals(".")) {
                    dcredit = Double.parseDouble(text);
                }
                String cash = cashcarryOrderCashAmountPopup.getText().toString();
                double dcash = Double.parseDouble(cash.length() > 0 && !cash.equals(".") ? cash : "0");

                double dresultPartial = dcash + dcredit + cardCredit;

                // Same rule as the cash watcher: a sum within the total updates pending, a larger
                // sum warns and drops the last typed character.
                if (dcredit >= 0 && dresultPartial <= dresultOrigin) {
                    totalPendingPayment = dresultOrigin - dresultPartial;
                    cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
                } else if (dresultPartial > dresultOrigin) {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(PrivateOrderPaymentFragment.this, 3, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__confirmation_order_payment_error_message_cash_and_credit), getString(android.R.string.ok), null);
                    showDialogOnTop(dialog);
                    s.replace(s.length() - 1, s.length(), "", 0, 0);
                }
            }
        });

        // Looked up after the watchers are attached; this is fine because the watchers only fire
        // on later edits.
        cashcarryPaymentPending = (TextView)view.findViewById(R.id.cashcarry__payment_pending);

        pager = (ViewPager)view.findViewById(R.id.pager);
        
        // Supplies the screen title and stores the order JSON that onResume reads and the
        // navigation methods reset to "{}".
        ponm = new PrivateOrderNavegationManager(getActivity());
        String title = ponm.getFragmentTitle(this);

        ActionBarCustomizationUtil.makeActionBar(title,
                getString(R.string.stencil__payment_done),
                0,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        
                        // Pending is compared in whole cents, so floating leftovers such as
                        // 0.0000001 count as fully paid, while 0.01 or more does not.
                        if(Math.round(totalPendingPayment * 100) == 0)
                        {
                            if(isOrderEditable)
                            {
                                // Charging starts only when check(true) passes.
                                if(check(true))
                                {
                                    // Must run before executeAuth, because executeAuth reads
                                    // paymentUserName and paymentPassword when it builds the
                                    // request.
                                    verifyMerchantAccount();
                                    executeAuth();
                                }
                            }
                            else
                            {
                                // A non-editable order was already paid, so done only leads to the
                                // orders list.
                                goInitialFragmentNotEditableOrder();
                            }
                        }
                        else
                        {
                            // Request code 3 has no positive action; the user stays on this
                            // screen.
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(PrivateOrderPaymentFragment.this, 3, null, getString(R.string.cash_carry_pending_payment_message), getString(android.R.string.ok), null);
                            showDialogOnTop(dialog);
                        }
                        
                    }

                }, getString(R.string.stencil__back), 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back hides the action bar and pops this fragment off the back stack.
                        if (getActivity().getActionBar().isShowing()) {
                            getActivity().getActionBar().hide();
                        }
                        getFragmentManager().popBackStack();

                    }
                }, getActivity());
        
        // Creates mCardInfoAdapter, which the next line needs.
        loadSettingAndCreateAdapter();

        mCardInfoAdapter.setListener(listener);

        CirclePageIndicator titleIndicator = (CirclePageIndicator)view.findViewById(R.id.cashcarry__fragment_cards_indicators);
         
        titleIndicator.setViewPager(pager);

    }

    /**
     * Runs each time the screen is shown. It rebuilds the order from stored JSON, takes the total
     * and the editable flag, resets the pending label and the adapter's total, and lets putData
     * fill the locked fields of a non-editable order.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!getActivity().getActionBar().isShowing()) {
            getActivity().getActionBar().show();
        }

        mOrderPojo = gson.fromJson(ponm.getJsonData(), OrderPojo.class);

        mTotalsHelper.mTotals = mOrderPojo.totals;
        mTotalsHelper.updateTotals(TotalsHelper.ORDER);
        dresultOrigin = mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount;
        isOrderEditable = mOrderPojo.editableOrder;

        // Shows the whole total as pending, but totalPendingPayment itself is left unchanged.
        cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, mTotalsHelper.mTotals.orderSendOrderTotals
                .TotalAmount));
        mCardInfoAdapter.setTotalAmount(mTotalsHelper.mTotals.orderSendOrderTotals
                .TotalAmount);

        putData();
    }

    /**
     * Hides the action bar that onResume showed, so it does not stay visible on the next screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getActivity().getActionBar().isShowing()) {
            getActivity().getActionBar().hide();
        }
    }

 
 
    /**
     * For a non-editable order, credit is whatever the stored cash does not cover, so pending
     * works out to zero. Example: total 80, cash 30 gives credit 50, the credit field shows
     * "50.00", and pending is 80 - 30 - 50 = 0. Both fields are then disabled.
     */
    private void putData() {
        if (!isOrderEditable) {
            double totalCredit = mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount - mOrderPojo.submitOrder.Payment.Cash.Amount;

            totalPendingPayment = mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount - mOrderPojo.submitOrder.Payment.Cash.Amount - totalCredit;

            cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
            // String.valueOf prints the double as stored, for example 30.0.
            cashcarryOrderCashAmountPopup.setText(String.valueOf(mOrderPojo.submitOrder.Payment.Cash.Amount));
            cashcarryOrderCashAmountPopup.setEnabled(false);
            cashcarryOrderCreditAmountPopup.setText(formatNumber(totalCredit, 2));
            cashcarryOrderCreditAmountPopup.setEnabled(false);
        }
    }


    /**
     * Returns false at the first card whose number CreditCardUtils classifies as INVALID, and true
     * when every card passes or the list is empty.
     */
    private boolean validateCard() {
        boolean result = true;
        List<Card> cards = mCardInfoAdapter.getCards();
        for (Card c : cards) {
            CreditCardUtils.CardType cType = CreditCardUtils.getCardType(c.Number);
            if (cType == CreditCardUtils.CardType.INVALID) {
                result = false;
                return result;
            }
        }
        return result;
    }

    /**
     * Request code 2 comes from the success dialog and re-enables drawer navigation before
     * leaving. Request code 4 comes from a gateway failure and voids the current card using
     * authPNRef. Codes 1 and 3 do nothing.
     */
    @Override
    public void onPositiveClick(int requestCode) {
        switch (requestCode) {
            case 2:
                mDrawerItemClickListener.setNavigationAllowed(true);
                goInitialFragment();
                break;
            case 4:
                executeVoide();
                break;

            default:
                break;
        }
    }

    @Override
    public void onNegativeClick(int requestCode) {

    }

    /**
     * Clears the stored order JSON and then chooses the start screen by host activity type; a
     * MainActivity host gets the orders list.
     */
    public void goInitialFragment() {
        ponm.setJsonData("{}");
        
        if (getActivity() instanceof Gallery)
        {
            ((Gallery)getActivity()).initialFragment();
        } 
        else if (getActivity() instanceof MainActivity)
        {
            goInitialFragmentNotEditableOrder();
        } 
        else if (getActivity() instanceof DynamicCatalogActivity)
        {
            ((DynamicCatalogActivity)getActivity()).initialFragment();
        }

    }

    /**
     * Tablets get MyOrdersFragment, and phones get OrdersFragment with cartType 1. A host that is
     * neither Gallery nor MainActivity gets no new fragment, though the stored JSON is still
     * cleared.
     */
    private void goInitialFragmentNotEditableOrder() {
        ponm.setJsonData("{}");
        Activity activity = getActivity();
        if (isTablet()) {
            Fragment newFragment = new MyOrdersFragment();
            if (activity instanceof Gallery) {
                ((Gallery)getActivity()).addFragment(newFragment);
            } else if (activity instanceof MainActivity) {
                ((MainActivity)getActivity()).replaceFragment(newFragment);
            }
        } else {
            Bundle args = new Bundle();
            args.putInt("cartType", 1);
            Fragment newFragment = new OrdersFragment();
            newFragment.setArguments(args);
            if (activity instanceof Gallery) {
                ((Gallery)getActivity()).addFragment(newFragment);
            } else if (activity instanceof MainActivity) {
                ((MainActivity)getActivity()).replaceFragment(newFragment);
            }
        }
    }

    /**
     * Called by the card adapter when a card amount changes. It refreshes cardCredit from the
     * adapter total and recomputes pending. When the sum exceeds the total, cardCredit is still
     * updated but neither the pending value nor any dialog changes.
     */
    private CardInfoViewAdapter.OnCreditCardAmountListener listener = new CardInfoViewAdapter.OnCreditCardAmountListener() {
        @Override
        public void onCreditAmountCardChanged() {
            double dcredit = Double.parseDouble(cashcarryOrderCreditAmountPopup.getText().toString().length() > 0 ? cashcarryOrderCreditAmountPopup
                    .getText()
                    .toString() : "0");
            double dcash = Double.parseDouble(cashcarryOrderCashAmountPopup.getText().toString().length() > 0 ? cashcarryOrderCashAmountPopup
                    .getText()
                    .toString() : "0");
            cardCredit = mCardInfoAdapter.getTotal();
            double dresultPartial = cardCredit + dcash + dcredit;

            if (cardCredit >= 0 && dresultPartial <= dresultOrigin) {
                totalPendingPayment = dresultOrigin - dresultPartial;
                cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
            }
        }
    };

    /**
     * Forwards dialogs opened elsewhere to the on-top dialog handling.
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
     * Per-card gateway flow: an approved Auth stores the reference and triggers a capture, and an
     * approved Force moves to the next card or finishes. Any other message is shown with request
     * code 4, whose OK voids the current card. Example with two cards: Auth0, Force0, index 1,
     * Auth1, Force1, index 2 equals the size, so the order is submitted.
     */
    @Override
    public void onResponse(String typeMessage, ResponseGateway responseGateway) {
        if (typeMessage.equals("Auth")) {
            // Only the exact text "Approved" counts as success; anything else is shown verbatim as
            // the error message.
            if (responseGateway.respMesg.equals("Approved")) {
                authPNRef = responseGateway.pnref;
                executeCapture();
                
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 4, getString(R.string.stencil__dialog_Error), responseGateway.respMesg, getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }
        } else if (typeMessage.equals("Force")) {
            if (responseGateway.respMesg.equals("Approved")) {
                // the next card of the payment is paid before the order is submitted
                if (++cardIndex < mCardInfoAdapter.getCards().size()) {
                    executeAuth();
                    return;
                }
                // Reached after the last card's capture. The index resets so a later run starts
                // from the first card.
                cardIndex = 0;
                // With multi-card payments enabled, every card number must pass validateCard
                // before the order is sent; otherwise the order is sent without this check.
                boolean acceptMultiCards = getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);
                // Writes the cart row, including the order JSON, the cash and credit text and the
                // status flags, before the validation result is known.
                updateCard();
                if (acceptMultiCards) {
                    if (validateCard()) {
                        
                        // The reply to "CCSubmitOrder" arrives in onResponse(String, String).
                        MessengerTask.execute(getActivity(), this, getSubmitOrder(), "CCSubmitOrder");
                    } else {
                        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 4, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__enroll_payment_error), getString(android.R.string.ok), null);
                        showDialogOnTop(dialog);
                    }
                } else {
                    MessengerTask.execute(getActivity(), this, getSubmitOrder(), "CCSubmitOrder");
                }
            } else {

                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 4, getString(R.string.stencil__dialog_Error), responseGateway.respMesg, getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }
        } else if (typeMessage.equals("Void")) {

        }
    }

    /**
     * messageType is not checked; every messenger reply is parsed as a submit-order result.
     */
    @Override
    public void onResponse(String messageType, String msg) {
        proccessSubmitOrder(msg);
    }

    @Override
    public void onError(String messageType, Exception e) {

    }

    /**
     * Treats a null parse, or a non-empty ResponseStatus.Message, as failure and shows it with
     * request code 1, which has no action. A missing or empty message means success.
     */
    private void proccessSubmitOrder(String msg) {
        SubmitOrder respSubmitOrder = gson.fromJson(msg, SubmitOrder.class);
        String message = null;
        if (respSubmitOrder == null) {
            message = getString(R.string.stencil__enroll_payment_error);
        }

        if (message == null) {
            if (respSubmitOrder.Payment != null && respSubmitOrder.Payment.ResponseStatus != null) {
                message = respSubmitOrder.Payment.ResponseStatus.Message;
            }

        }
        if (message != null && !message.equals("")) {

            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null);
            showDialogOnTop(dialog);
        } else {
            // On success, sets the cart's done bit, logs the order and clears the session's
            // TO_NB_INFO entry to "{}".
            updateCardClosed();
            sendTTA();
            //cleaning cart to nb
            getActivity().getSharedPreferences("Session", 0).edit().putString("TO_NB_INFO", "{}").commit();

            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 2, null, getString(R.string.stencil__confirmation_order_success, mTotalsHelper.mTotals.orderSendOrderTotals
                    .TotalAmount, respSubmitOrder.Order.OrderID), getString(android.R.string.ok), null);
            // Not cancelable, so leaving takes the OK press, which goes through onPositiveClick
            // with code 2 and navigates away.
            dialog.setCancelable(false);
            showDialogOnTop(dialog);
        }
    }
    
    /**
     * Sends one placeOrder log carrying the order total, then one orderedSKU log for each item in
     * submitOrder.Order.OrderItems, for example "items=2;itemPrice=9.5;". It relies on
     * getSubmitOrder having copied those items earlier.
     */
    private void sendTTA()
    {
        String extraParams = "";
        String elementName = "";
        String detailActionParams = "";
        
        //place order
        detailActionParams = "orderTotal=" + String.valueOf(mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount);
        elementName = "ElementName=SelfOrder"; 
        TTAHelper tta = ttaService;
        tta.sendLog("placeOrder", "OrderPlacement", elementName, detailActionParams, extraParams, "");
        
        //order item
        List<OrderItem> items = mOrderPojo.submitOrder.Order.OrderItems;
        for(OrderItem o:items){
             elementName = "ElementName=" + o.Sku;
             detailActionParams = "items=" + o.Qty + ";" + "itemPrice=" + o.Price + ";";
             tta = ttaService;
             tta.sendLog("orderedSKU", "OrderPlacement", elementName, detailActionParams, extraParams, "");
        }
        
        
    }
    

    /**
     * Creates Payment and Cash if missing, then copies cards, cash, the member ID, consumer data
     * and totals into submitOrder and serializes it. The shipping address always equals the
     * billing address, and the items are always replaced by the current order's items.
     */
    private String getSubmitOrder() {
         
         
        String corporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        
        if(mOrderPojo.submitOrder.Payment == null)
            mOrderPojo.submitOrder.Payment = new Payment();
        
        if(mOrderPojo.submitOrder.Payment.Cash == null)
            mOrderPojo.submitOrder.Payment.Cash = new Cash();
        
        mOrderPojo.submitOrder.Payment.Cards = this.mCardInfoAdapter.getCards();
        try
        {
            // Empty or unparsable cash text throws and is ignored, so Cash.Amount keeps its
            // earlier value.
            mOrderPojo.submitOrder.Payment.Cash.Amount = Double.parseDouble(cashcarryOrderCashAmountPopup.getText().toString());
        }
        catch(Exception ffd)
        {
            
        }
        
        mOrderPojo.submitOrder.Payment.CorporateID = corporateID;
        
        
        mOrderPojo.submitOrder.Consumer.CorporateID = corporateID;
        mOrderPojo.submitOrder.Consumer.ShipAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        
        mOrderPojo.submitOrder.Consumer.SubscriptionType = "None";
        mOrderPojo.submitOrder.Consumer.MemberType = "Customer";
        mOrderPojo.submitOrder.Consumer.DeviceType = "ANDROID";
        mOrderPojo.submitOrder.Consumer.AcceptConditions = true;
        
        mOrderPojo.submitOrder.Order.CorporateID = corporateID;
        mOrderPojo.submitOrder.Order.FirstName = mOrderPojo.submitOrder.Consumer.FirstName;
        mOrderPojo.submitOrder.Order.LastName = mOrderPojo.submitOrder.Consumer.LastName;
        mOrderPojo.submitOrder.Order.Email = mOrderPojo.submitOrder.Consumer.Email;
        mOrderPojo.submitOrder.Order.BillingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        mOrderPojo.submitOrder.Order.ShippingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        mOrderPojo.submitOrder.Order.OrderItems = mOrderPojo.order.OrderItems;
        mOrderPojo.submitOrder.Order.PriceType = "Customer";
        mOrderPojo.submitOrder.Order.OrderType = "Order";


        mOrderPojo.submitOrder.OrderTotal = mOrderPojo.totals.orderSendOrderTotals;

        String jsondata = gson.toJson(mOrderPojo.submitOrder);
        return jsondata;

    }


    /**
     * Calls completeFields first, so the stored JSON already holds the payment and
     * editableOrder=false. It then writes the cash and credit text, the JSON and the status flags
     * to the cart row whose cart_id matches CartId.
     */
    private void updateCard() {
        completeFields();

        String jsondata = gson.toJson(mOrderPojo);

        ContentUriCarts ctc = new ContentUriCarts(getActivity());

        ContentValues valuesCard = new ContentValues();
        String totalCash = cashcarryOrderCashAmountPopup.getText().toString();
        String totalCredit = cashcarryOrderCreditAmountPopup.getText().toString();

        valuesCard.put("cash", totalCash);
        valuesCard.put("credit", totalCredit);

        valuesCard.put("extra_data", jsondata);

        // Starts from the row's current flags, so bits set earlier survive the OR below.
        int status = ctc.getStatusFlags(mOrderPojo.CartId);
        try {
            double dvalue = Double.parseDouble(totalCredit);
            // Bit 2 is set only when the credit text parses to a positive number; empty or
            // unparsable text leaves the flags as read.
            if (dvalue > 0) {
                // mark the cart as paid online
                status = status | 2;
            }
        } catch (Exception wds) {

        }

        valuesCard.put("sincronized", status);
        ctc.update(valuesCard, "cart_id=?", new String[] {
            mOrderPojo.CartId
        });
    }
    
    /**
     * ORs bit 1 into the row's existing flags and writes only that column, so bit 2 set by
     * updateCard is kept.
     */
    private void updateCardClosed() {
        

        ContentUriCarts ctc = new ContentUriCarts(getActivity());

        int status = ctc.getStatusFlags(mOrderPojo.CartId);
        // mark the cart payment as done
        status = status | 1;

        ContentValues valuesCard = new ContentValues();
        
        valuesCard.put("sincronized", status);
        ctc.update(valuesCard, "cart_id=?", new String[] {
            mOrderPojo.CartId
        });
    }

     

    /**
     * Fills submitOrder like getSubmitOrder, and also writes cash and credit into the totals. It
     * clears editableOrder, so any later load of this JSON shows the order locked. Items are
     * replaced only while the order is still editable.
     */
    private void completeFields() {
        String corporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        
        if(mOrderPojo.submitOrder.Payment == null)
            mOrderPojo.submitOrder.Payment = new Payment();
        
        if(mOrderPojo.submitOrder.Payment.Cash == null)
            mOrderPojo.submitOrder.Payment.Cash = new Cash();
        
        mOrderPojo.submitOrder.Payment.Cards = this.mCardInfoAdapter.getCards();
        try
        {
            mOrderPojo.submitOrder.Payment.Cash.Amount = Double.parseDouble(cashcarryOrderCashAmountPopup.getText().toString());
        }
        catch(Exception ffd)
        {
            
        }
        
        mOrderPojo.submitOrder.Payment.CorporateID = corporateID;
        
        
        mOrderPojo.submitOrder.Consumer.CorporateID = corporateID;
        mOrderPojo.submitOrder.Consumer.ShipAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        
        mOrderPojo.submitOrder.Consumer.SubscriptionType = "None";
        mOrderPojo.submitOrder.Consumer.MemberType = "Customer";
        mOrderPojo.submitOrder.Consumer.DeviceType = "ANDROID";
        mOrderPojo.submitOrder.Consumer.AcceptConditions = true;
        
        mOrderPojo.submitOrder.Order.CorporateID = corporateID;
        mOrderPojo.submitOrder.Order.FirstName = mOrderPojo.submitOrder.Consumer.FirstName;
        mOrderPojo.submitOrder.Order.LastName = mOrderPojo.submitOrder.Consumer.LastName;
        mOrderPojo.submitOrder.Order.Email = mOrderPojo.submitOrder.Consumer.Email;
        mOrderPojo.submitOrder.Order.BillingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
        mOrderPojo.submitOrder.Order.ShippingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;

        if (isOrderEditable) {
            mOrderPojo.submitOrder.Order.OrderItems = mOrderPojo.order.OrderItems;
        }
        mOrderPojo.submitOrder.Order.PriceType = "Customer";
        mOrderPojo.submitOrder.Order.OrderType = "Order";


        String totalCash = cashcarryOrderCashAmountPopup.getText().toString();
        // Empty text stores 0; otherwise the text is parsed. Example: "30" stores 30.0.
        mOrderPojo.totals.orderSendOrderTotals.CashAmount = (totalCash.length() > 0) ? Double.parseDouble(totalCash) : 0;
        String totalCredit = cashcarryOrderCreditAmountPopup.getText().toString();
        mOrderPojo.totals.orderSendOrderTotals.CreditAmount = (totalCredit.length() > 0) ? Double.parseDouble(totalCredit) : 0;

        mOrderPojo.submitOrder.OrderTotal = mOrderPojo.totals.orderSendOrderTotals;
        // Saved through the JSON that updateCard writes; putData then locks the fields when the
        // order is shown again.
        mOrderPojo.editableOrder = false;

    }

    /**
     * Formats with exactly maxDecimal fraction digits in the default locale and then turns commas
     * into dots. Example: 50 with 2 gives "50.00", including in a locale that prints "50,00".
     */
    private String formatNumber(double d, int maxDecimal) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(maxDecimal);
        nf.setMinimumFractionDigits(maxDecimal);
        nf.setMinimumIntegerDigits(1);
        return nf.format(d).replace(",", ".");

    }

    /**
     * Reads the merchant account extension from the current profile and takes Username and
     * Password from its JSON. With no extension, or a LeapException, the values from settings
     * stay. A JSON error is printed and leaves whatever was set before the failing key.
     */
    private void verifyMerchantAccount() {
        Profile currentProfile;
        try {
            currentProfile = mobileLibraryManager.getProfileService().getCurrentProfile();
            ExtensionVO extension = authenticatorModule.getExtension(currentProfile, EXTENSION_MERCHANT_ACCOUNT);
            if (extension != null) {
                String extension_value = extension.getValue();
                JSONObject object = new JSONObject(extension_value);
                paymentUserName = object.getString("Username");
                paymentPassword = object.getString("Password");
            }
        } catch (LeapException e) {

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes two passes over the settings. The first picks up the gateway URL, account and
     * password; the second picks up the states and card trademark JSON. A key that appears twice
     * keeps its last value. It then builds the card adapter for the order flow from the pager and
     * the two parsed lists.
     */
    private void loadSettingAndCreateAdapter(){
        List<Setting> settings = commonModuleManager.getSettings();
        List<State> states = new ArrayList<State>();
        List<TradeMark> tradeMarks = new ArrayList<TradeMark>();
        
        for(int k=0; k< settings.size(); k++)
        {
            Setting s = settings.get(k);
            if(s.key.equals("PaymentsNetworkUrl"))
            {
                paymentURL = s.value;
            }
            else if(s.key.equals("PaymentsNetworkAccount"))
            {
                paymentUserName = s.value;
            }
            else if(s.key.equals("PaymentsNetworkPassword"))
            {
                paymentPassword = s.value;
            }
        }
        
        String statesJsonData = null;
        String tradeMarksJsonData = null;
        for(int k=0; k< settings.size(); k++)
        {
            Setting s = settings.get(k);
            if(s.key.equals("States_en"))
            {
                statesJsonData = s.value;
            }
            if(s.key.equals("CardTrademarks"))
            {
                tradeMarksJsonData = s.value;
            }
        }
        
        // Without a States_en setting, the resource default is parsed instead.
        if(statesJsonData==null){
            statesJsonData = this.getString(R.string.SETTINGS_STATES_DEFAULT);
        }
        
        if (statesJsonData != null) {
            try {
                // Each entry needs an id and a description; a malformed entry stops the loop, and
                // the entries added before it are kept.
                JSONArray jsonArray = new JSONArray(statesJsonData);
                for (int k = 0; k < jsonArray.length(); k++) {
                    JSONObject jsstate = jsonArray.getJSONObject(k);
                    State st = new State();
                    st.id = jsstate.getString("id");
                    st.description = jsstate.getString("description");
                    states.add(st);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        // Without a CardTrademarks setting, an empty list reaches the adapter.
        if(tradeMarksJsonData!=null){
            try {
                JSONArray jsonArray = new JSONArray(tradeMarksJsonData);
                for(int k=0; k<jsonArray.length(); k++){
                    JSONObject jsstate = jsonArray.getJSONObject(k);
                    TradeMark tm = new TradeMark();
                    tm.id = jsstate.getString("id");
                    tm.description = jsstate.getString("description");
                    tm.gatewayId = jsstate.getString("gatewayId");
                    tradeMarks.add(tm);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        
        
        mCardInfoAdapter = new CardInfoViewAdapter(this.pager, CardInfoAdapter.FLOW_ORDER,states,tradeMarks);
    }

    /**
     * With no cards, nothing is sent to the gateway: the cart is written and the order submitted
     * at once. Otherwise it builds an Auth request for the card at cardIndex, and onResponse
     * continues the chain.
     */
    private void executeAuth() {
        if (mCardInfoAdapter.getCards().isEmpty()) {
            // paid with cash and credit only: no card to authorize
            updateCard();
            MessengerTask.execute(getActivity(), this, getSubmitOrder(), "CCSubmitOrder");
            return;
        }

        Card c = mCardInfoAdapter.getCards().get(cardIndex);

        String url = (paymentURL != null) ? paymentURL : WS_URL_DEFAULT;
        String userName = (paymentUserName != null) ? paymentUserName : WS_USERNAME_DEFAULT;
        String password = (paymentPassword != null) ? paymentPassword : WS_PASSWORD_DEFAULT;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("UserName", userName));
        params.add(new BasicNameValuePair("Password", password));
        params.add(new BasicNameValuePair("TransType", "Auth"));
        params.add(new BasicNameValuePair("CardNum", c.Number));
        params.add(new BasicNameValuePair("ExpDate", c.ExpirationMonth + c.ExpirationYear));
        params.add(new BasicNameValuePair("MagData", ""));
        params.add(new BasicNameValuePair("NameOnCard", c.CardName));
        // Each card is charged its own Amount, not the order total.
        params.add(new BasicNameValuePair("Amount", String.valueOf(c.Amount)));
        // The cart ID is the invoice number for every card of the order.
        params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
        params.add(new BasicNameValuePair("PNRef", ""));
        params.add(new BasicNameValuePair("Zip", c.Address_2.Zip));
        params.add(new BasicNameValuePair("Street", c.Address_2.Address1));
        params.add(new BasicNameValuePair("CVNum", ""));
        params.add(new BasicNameValuePair("ExtData", ""));

        // Each request runs on a fresh single-thread executor, and the reply reaches onResponse
        // with "Auth" as its type.
        Executor mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.execute(new GatewayTask(getActivity(), this, "Auth", url, params).future());
    }

    /**
     * Captures the card at cardIndex with TransType Force, using the reference from the approved
     * Auth; the other fields match the Auth request.
     */
    private void executeCapture() {
        Card c = mCardInfoAdapter.getCards().get(cardIndex);

        String url = (paymentURL != null) ? paymentURL : WS_URL_DEFAULT;
        String userName = (paymentUserName != null) ? paymentUserName : WS_USERNAME_DEFAULT;
        String password = (paymentPassword != null) ? paymentPassword : WS_PASSWORD_DEFAULT;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("UserName", userName));
        params.add(new BasicNameValuePair("Password", password));
        params.add(new BasicNameValuePair("TransType", "Force"));
        params.add(new BasicNameValuePair("CardNum", c.Number));
        params.add(new BasicNameValuePair("ExpDate", c.ExpirationMonth + c.ExpirationYear));
        params.add(new BasicNameValuePair("MagData", ""));
        params.add(new BasicNameValuePair("NameOnCard", c.CardName));
        params.add(new BasicNameValuePair("Amount", String.valueOf(c.Amount)));
        params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
        params.add(new BasicNameValuePair("PNRef", authPNRef));
        params.add(new BasicNameValuePair("Zip", c.Address_2.Zip));
        params.add(new BasicNameValuePair("Street", c.Address_2.Address1));
        params.add(new BasicNameValuePair("CVNum", ""));
        params.add(new BasicNameValuePair("ExtData", ""));

        Executor mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.execute(new GatewayTask(getActivity(), this, "Force", url, params).future());
    }

    /**
     * Reached from the request code 4 dialog. It voids the card at cardIndex using the last Auth
     * reference, and onResponse takes no action on the "Void" reply.
     */
    private void executeVoide() {
        Card c = mCardInfoAdapter.getCards().get(cardIndex);

        String url = (paymentURL != null) ? paymentURL : WS_URL_DEFAULT;
        String userName = (paymentUserName != null) ? paymentUserName : WS_USERNAME_DEFAULT;
        String password = (paymentPassword != null) ? paymentPassword : WS_PASSWORD_DEFAULT;

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("UserName", userName));
        params.add(new BasicNameValuePair("Password", password));
        params.add(new BasicNameValuePair("TransType", "Void"));
        params.add(new BasicNameValuePair("CardNum", c.Number));
        params.add(new BasicNameValuePair("ExpDate", c.ExpirationMonth + c.ExpirationYear));
        params.add(new BasicNameValuePair("MagData", ""));
        params.add(new BasicNameValuePair("NameOnCard", c.CardName));
        params.add(new BasicNameValuePair("Amount", String.valueOf(c.Amount)));
        params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
        params.add(new BasicNameValuePair("PNRef", authPNRef));
        params.add(new BasicNameValuePair("Zip", c.Address_2.Zip));
        params.add(new BasicNameValuePair("Street", c.Address_2.Address1));
        params.add(new BasicNameValuePair("CVNum", ""));
        params.add(new BasicNameValuePair("ExtData", ""));

        Executor mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.execute(new GatewayTask(getActivity(), this, "Void", url, params).future());
    }


}
