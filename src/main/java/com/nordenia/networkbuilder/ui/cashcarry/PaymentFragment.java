/*
 * Final enrollment step that collects payment and submits the enrollment. On resume it reloads the
 * stored enrollment JSON and takes the order total into dresultOrigin. It then tracks the unpaid
 * balance in totalPendingPayment as the user enters cash and card amounts, cards being held in a
 * paged adapter. Done serializes the completed submitEnroll and sends it through MessengerTask as
 * "CCSubmitEnroll". The response comes back through onResponse and shows either an error dialog or
 * a success dialog. Confirming the success dialog (id 2) clears the stored JSON and starts the
 * flow again.
 */
package com.nordenia.networkbuilder.ui.cashcarry;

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
import com.nordenia.networkbuilder.core.cashcarry.EnrollNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Cash;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.networkbuilder.ui.cashcarry.order.CardOrderInfoFragment;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.CirclePageIndicator;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.List;

public class PaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener,
        TaskListener {

    /**
     * Draws the totals view; its mTotals is replaced from the stored JSON on every resume.
     */
    private TotalsHelper mTotalsHelper = new TotalsHelper();

    private PopupEditText cashcarryEnrollCashAmountPopup;
    private PopupEditText cashcarryEnrollCreditAmountPopup;
    private TextView creditAmountTitle;
    private TextView cashcarryPaymentPending;
    private ViewPager pager;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    private EnrollNavegationManager enm;

    private CardInfoAdapter mCardInfoAdapter;
    private EnrollPojo mEnrollPojo;
    /**
     * Order total loaded in onResume; cash entries above it are rejected.
     */
    private double dresultOrigin;
    @Inject
    private DrawerItemClickListener mDrawerItemClickListener;
    /**
     * Remaining balance, where -1 means no balance has been computed yet or the cash exceeded the
     * total. In both of those cases Done shows the pending-payment error.
     */
    private double totalPendingPayment = -1;

    public PaymentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cashcarry__fragment_enroll_payment, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTotalsHelper.onViewCreated(view, savedInstanceState);

        cashcarryEnrollCashAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__enroll_cash_amount_popup);
        cashcarryEnrollCashAmountPopup.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Empty or unparsable cash text counts as 0.
                double dresult = 0;

                if (s.toString().length() > 0) {
                    try {
                        dresult = Double.parseDouble(s.toString());
                    } catch (NumberFormatException ex) {
                        dresult = 0;
                    }
                }

                // For cash between 0 and the total, the pending amount is total minus cash minus
                // the card total. For example, total 100, cash 30 and cards 50 leave 20 pending. A
                // negative parsed value matches neither branch and leaves the balance unchanged.
                if (dresult >= 0 && dresult <= dresultOrigin) {
                    // What the cash amount does not cover is still pending
                    totalPendingPayment = dresultOrigin - dresult - mCardInfoAdapter.getTotal();
                    cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
                }

                // Cash above the order total resets the balance to -1 and shows error dialog id 3.
                if (dresult > dresultOrigin) {
                    totalPendingPayment = -1;
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(
                            PaymentFragment.this, 3, getString(R.string.stencil__dialog_Error),
                            getString(R.string.stencil__confirmation_order_payment_error_message_cash),
                            getString(android.R.string.ok), null);
                    showDialogOnTop(dialog);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        creditAmountTitle = (TextView) view.findViewById(R.id.cashcarry__enroll_credit_amount_title);
        cashcarryEnrollCreditAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__enroll_credit_amount_popup);
        // The single credit amount field stays hidden, because card amounts come from the card
        // pager instead.
        creditAmountTitle.setVisibility(View.GONE);
        cashcarryEnrollCreditAmountPopup.setVisibility(View.GONE);

        cashcarryPaymentPending = (TextView) view.findViewById(R.id.cashcarry__payment_pending);

        pager = (ViewPager) view.findViewById(R.id.pager);

        // onResume uses enm, so it relies on this lifecycle step having run first.
        enm = new EnrollNavegationManager(getActivity());
        String title = enm.getFragmentTitle(this);
        String nextText = getResources().getString(R.string.stencil__payment_done);
        ActionBarCustomizationUtil.makeActionBar(title, nextText, 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // proccess order enroll
                boolean acceptMultiCards = getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);

                // The balance is compared in whole cents, so 0.004 rounds to 0 and counts as paid.
                // A negative balance other than -1, such as cards paying more than is due, matches
                // neither branch and Done does nothing.
                if (Math.round(totalPendingPayment * 100) == 0) {
                    // Card numbers are checked only when multiple cards are allowed. Any card
                    // classed INVALID then stops the submit without a dialog.
                    if (acceptMultiCards) {
                        if (validateCard()) {
                            MessengerTask.execute(getActivity(), PaymentFragment.this, getSubmitEnroll(), "CCSubmitEnroll");
                        }
                    } else {
                        // Not multiple cards
                        MessengerTask.execute(getActivity(), PaymentFragment.this, getSubmitEnroll(), "CCSubmitEnroll");
                    }
                } else if ((totalPendingPayment > 0) || totalPendingPayment == -1) {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(
                            PaymentFragment.this, 3, getString(R.string.stencil__dialog_Error),
                            getString(R.string.cash_carry_pending_payment_message),
                            getString(android.R.string.ok), null);
                    showDialogOnTop(dialog);
                }
            }
        }, getString(R.string.stencil__back), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back hides the action bar if it is shown and then pops the fragment back stack.
                if (getActivity().getActionBar().isShowing()) {
                    getActivity().getActionBar().hide();
                }
                getFragmentManager().popBackStack();
            }
        }, getActivity());

        // The card pages live in child fragments inside the pager and use the enroll flow mode.
        mCardInfoAdapter = new CardInfoAdapter(getChildFragmentManager(), pager, CardInfoAdapter.FLOW_ENROLL);
        // Each card amount change recomputes the balance with the same formula, reading the cash
        // field again. Unlike the cash watcher, this path has no upper bound check on the cash
        // amount.
        mCardInfoAdapter.setListener(new CardOrderInfoFragment.OnCreditCardAmountListener() {
            @Override
            public void onCreditAmountCard(String amount) {
                // the cards pay what the cash leaves
                double dcash = 0;
                try {
                    dcash = Double.parseDouble(cashcarryEnrollCashAmountPopup.getText().toString());
                } catch (NumberFormatException ex) {
                    dcash = 0;
                }
                totalPendingPayment = dresultOrigin - dcash - mCardInfoAdapter.getTotal();
                cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
            }
        });

        // The indicator dots follow the card pager's pages.
        CirclePageIndicator titleIndicator = (CirclePageIndicator) view.findViewById(R.id.cashcarry__fragment_cards_indicators);
        titleIndicator.setViewPager(pager);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The JSON is parsed again on each resume, so totals saved by
        // InitialOrderFragment.saveJson are picked up.
        mEnrollPojo = gson.fromJson(enm.getJsonData(), EnrollPojo.class);
        mTotalsHelper.mTotals = mEnrollPojo.totals;
        mTotalsHelper.updateTotals(TotalsHelper.ENROLL);

        // The order total feeds both the cash bound and the card adapter.
        dresultOrigin = mTotalsHelper.mTotals.total;
        mCardInfoAdapter.setTotalAmount(dresultOrigin);

        // The label starts at the full total, but totalPendingPayment is not reset here. It stays
        // at its last value, -1 at first, until the cash or a card amount changes.
        final String sresult = getString(R.string.cash_carry_pending_payment, mTotalsHelper.mTotals.total);
        cashcarryPaymentPending.setText(sresult);
    }

    /**
     * Stops at the first card that CreditCardUtils classes as INVALID. An empty card list passes.
     */
    private boolean validateCard() {
        List<Card> cards = mCardInfoAdapter.getCards();

        boolean ccValidated = true;
        for (Card card : cards) {
            CreditCardUtils.CardType type = CreditCardUtils.getCardType(card.Number);
            if (type == CreditCardUtils.CardType.INVALID) {
                ccValidated = false;
                break;
            }
        }
        return ccValidated;
    }


    @Override
    public void onPositiveClick(int id) {
        // Only the success dialog (id 2) acts: it re-enables drawer navigation and restarts the
        // flow, while error dialogs 1 and 3 fall through.
        switch (id) {
            case 2:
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
     * The stored JSON is reset to "{}" so the next run of the flow starts with no data, and the
     * current arguments are handed on.
     */
    public void goInitialFragment() {
        Fragment fragment = enm.next(null);
        enm.setJsonData("{}");
        fragment.setArguments(getArguments());
        ((WSHMainActivity) getActivity()).addFragment(fragment);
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
     * Every response, whatever its message type, is handled as an enrollment submit result.
     */
    @Override
    public void onResponse(String messageType, String responseContent) {
        proccessSubmitEnroll(responseContent);
    }

    @Override
    public void onError(String messageType, Exception error) {

    }

    /**
     * The error message is chosen in order: a generic error when parsing yields null, then the
     * Consultant status message, then the Payment status message. If the message is still empty
     * and there is no Consultant, the generic error is used.
     */
    private void proccessSubmitEnroll(String response) {
        SubmitEnroll respSubmitEnroll = gson.fromJson(response, SubmitEnroll.class);
        String message = null;
        if (respSubmitEnroll == null) {
            message = getString(R.string.stencil__enroll_payment_error);
        } else if (respSubmitEnroll.Consultant != null &&
                respSubmitEnroll.Consultant.ResponseStatus != null) {
            message = respSubmitEnroll.Consultant.ResponseStatus.Message;
        }

        // When the parse yields null, the message is already set, so the && stops before the null
        // object is dereferenced.
        if (message == null && respSubmitEnroll.Payment != null &&
                respSubmitEnroll.Payment.ResponseStatus != null) {
            message = respSubmitEnroll.Payment.ResponseStatus.Message;
        }

        if ((message == null || message.equals("")) && respSubmitEnroll.Consultant == null) {
            message = getString(R.string.stencil__enroll_payment_error);
        }

        // Any non-empty message shows error dialog id 1. Otherwise the success branch runs, and
        // the check above ensures Consultant is non-null there for EnrolleeID.
        if (message != null && !message.equals("")) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    this, 1, getString(R.string.stencil__dialog_Error),
                    message,
                    getString(android.R.string.ok), null);
            showDialogOnTop(dialog);
        } else {
            // On success the "TO_NB_INFO" session preference is reset to "{}" before dialog id 2
            // is shown.
            getActivity().getSharedPreferences("Session", 0)
                    .edit().putString("TO_NB_INFO", "{}").commit();

            DialogFragment dialog2 = MyAlertDialogFragment.newInstance(
                    this, 2, getString(R.string.stencil__enroll_enrollment),
                    getString(R.string.stencil__enroll_success, respSubmitEnroll.Consultant.EnrolleeID),
                    getString(android.R.string.ok), null);
            showDialogOnTop(dialog2);
        }
    }

    /**
     * Fills in the payment, consultant and initial order fields on the loaded enrollment and
     * returns only submitEnroll as JSON. InitialOrder must already exist, as set by
     * InitialOrderFragment.saveJson.
     */
    private String getSubmitEnroll() {
        String corporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);

        if (mEnrollPojo.submitEnroll.Payment == null)
            mEnrollPojo.submitEnroll.Payment = new Payment();
        if (mEnrollPojo.submitEnroll.Payment.Cash == null)
            mEnrollPojo.submitEnroll.Payment.Cash = new Cash();

        List<Card> cards = mCardInfoAdapter.getCards();

        mEnrollPojo.submitEnroll.Payment.Cards = cards;

        // CorporateID is set before the parse, so unparsable or empty cash text still keeps it. In
        // that case Cash.Amount keeps its earlier value.
        try {
            mEnrollPojo.submitEnroll.Payment.CorporateID = corporateID;
            mEnrollPojo.submitEnroll.Payment.Cash.Amount = Double.parseDouble(
                    cashcarryEnrollCashAmountPopup.getText().toString());
        } catch (Exception ex) {
        }

        mEnrollPojo.submitEnroll.Consultant.CorporateID = corporateID;
        mEnrollPojo.submitEnroll.Consultant.AcceptConditions = true;
        mEnrollPojo.submitEnroll.Consultant.DeviceType = "ANDROID";
        mEnrollPojo.submitEnroll.Consultant.SubscriptionType = "None";
        mEnrollPojo.submitEnroll.Consultant.MemberType = "Customer";

        mEnrollPojo.submitEnroll.InitialOrder.CorporateID = corporateID;
        // Contact details and both addresses for the order are copied from Consultant.
        mEnrollPojo.submitEnroll.InitialOrder.Email = mEnrollPojo.submitEnroll.Consultant.Email;
        mEnrollPojo.submitEnroll.InitialOrder.Phone = mEnrollPojo.submitEnroll.Consultant.Phone;
        mEnrollPojo.submitEnroll.InitialOrder.BillingAddress = mEnrollPojo.submitEnroll.Consultant.BillAddress;
        mEnrollPojo.submitEnroll.InitialOrder.ShippingAddress = mEnrollPojo.submitEnroll.Consultant.ShipAddress;
        mEnrollPojo.submitEnroll.InitialOrder.PriceType = "Customer";
        mEnrollPojo.submitEnroll.InitialOrder.OrderType = "Order";
        // The order total sent is the initialOrderTotals block saved with the totals.
        mEnrollPojo.submitEnroll.OrderTotal = mEnrollPojo.totals.initialOrderTotals;

        return gson.toJson(mEnrollPojo.submitEnroll);
    }


}
