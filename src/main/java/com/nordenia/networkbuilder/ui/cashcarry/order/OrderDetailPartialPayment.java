/*
 * Records a partial payment against a stored cart. onActivityCreated starts a cursor loader from
 * the fragment arguments; it reads the cart row and the sum of that cart's existing payments.
 * onLoadFinished parses the cart's extra_data JSON into an OrderPojo and sets the pending balance
 * to the credit amount minus what is already paid. While the user types a cash amount, a watcher
 * checks it against that balance and refreshes the pending label. The Done button runs
 * validateCard and then updatePayment, which inserts one payments row and marks the cart paid when
 * the balance is cleared; the success dialog's OK then pops the back stack.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.ui.widget.PopupEditExpDate;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.provider.StencilContract;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OrderDetailPartialPayment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

    private TextView cashcarryPaymentPending;
    private PopupEditText cc_cashAmountPopup;
    private PopupEditText cc_creditCardAmountPopup;
    private TextView sponsorshipPaymentTv;
    private LinearLayout linearLayoutStart;

    private PopupEditText stencilPaymentCreditCardName;
    private PopupEditText stencilPaymentCreditCardNumber;
    private LinearLayout sponsorshipPaymentLayout;
    private PopupEditAdapter stencilPaymentCardType;
    private PopupEditExpDate stencilPaymentExpDate;
    private PopupEditText stencilPaymentVerification;
    private LinearLayout sponsorshipBillingAddressLayout;
    private PopupEditText stencilPaymentBillingAdderss1;
    private PopupEditText stencilPaymentBillingAdderss2;
    private PopupEditAdapter stencilPaymentBillingState;
    private PopupEditText stencilPaymentBillingCity;
    private PopupEditText stencilPaymentBillingZip;
    private String cartId;
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    private OrderPojo mOrderPojo;
    /**
     * Stays at -1 until a cart row loads, so the pending label shows -1 when no row matches the
     * cart id.
     */
    private double totalPendingPayment = -1;

    /**
     * Set by validateCard and read by updatePayment; a field that fails to parse leaves its
     * previous value in place.
     */
    double cashPayment = 0;
    double crediCardPayment = 0;

    /**
     * Static and shared by every instance; it formats the payment date to milliseconds with no
     * time zone in the text.
     */
    public static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__fragment_order_credit_payment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cashcarryPaymentPending = (TextView) view.findViewById(R.id.cashcarry__payment_pending);
        cc_cashAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__enroll_cash_amount_popup);
        cc_cashAmountPopup.setKeyListener(new MoneyValueFilter());
        cc_cashAmountPopup.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                double cash;
                // Empty text or a lone "." would make Double.parseDouble throw, so both count as
                // zero.
                if (editable.toString().length() > 0 && !editable.toString().equals(".")) {
                    cash = Double.parseDouble(editable.toString());
                } else {
                    cash = 0;
                }
                // Compares whole cents so float error cannot reject an exact amount: with 12.50
                // pending, typing 12.5 gives 1250 against 1250 and passes, while 12.51 gives 1251
                // and shows the error.
                if (Math.round(cash * 100) > Math.round(totalPendingPayment * 100)) {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderDetailPartialPayment.this, 3, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__confirmation_order_payment_error_message_cash), getString(android.R.string.ok), null);
                    showDialogOnTop(dialog);
                    // drop the last typed character that exceeded the pending amount
                    editable.replace(editable.length() - 1, editable.length(), "", 0, 0);
                } else {
                    // Shows the balance left after this cash amount, e.g. 40 pending minus 15.25
                    // typed shows 24.75.
                    cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment - cash));
                }
            }

        });
        cc_creditCardAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__credit_card_amount_popup);
        // Of the bound inputs, only the cash amount stays enabled; the credit card amount and all
        // card and billing fields are disabled.
        cc_creditCardAmountPopup.setEnabled(false);
        sponsorshipPaymentTv = (TextView) view.findViewById(R.id.sponsorship_payment_tv);
        linearLayoutStart = (LinearLayout) view.findViewById(R.id.linearLayoutStart);

        stencilPaymentCreditCardName = (PopupEditText) view.findViewById(R.id.stencil__payment_credit_card_name);
        stencilPaymentCreditCardName.setEnabled(false);
        stencilPaymentCreditCardNumber = (PopupEditText) view.findViewById(R.id.stencil__payment_credit_card_number);
        stencilPaymentCreditCardNumber.setEnabled(false);
        sponsorshipPaymentLayout = (LinearLayout) view.findViewById(R.id.sponsorship_payment_layout);

        stencilPaymentCardType = (PopupEditAdapter) view.findViewById(R.id.stencil__payment_card_type);
        stencilPaymentCardType.setEnabled(false);

        stencilPaymentExpDate = (PopupEditExpDate) view.findViewById(R.id.stencil__payment_exp_date);
        stencilPaymentExpDate.setEnabled(false);
        stencilPaymentVerification = (PopupEditText) view.findViewById(R.id.stencil__payment_verification);
        stencilPaymentVerification.setEnabled(false);
        sponsorshipBillingAddressLayout = (LinearLayout) view.findViewById(R.id.sponsorship_billing_address_layout);

        stencilPaymentBillingAdderss1 = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_adderss1);
        stencilPaymentBillingAdderss1.setEnabled(false);
        stencilPaymentBillingAdderss2 = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_adderss2);
        stencilPaymentBillingAdderss2.setEnabled(false);
        stencilPaymentBillingState = (PopupEditAdapter) view.findViewById(R.id.stencil__payment_billing_state);
        stencilPaymentBillingState.setEnabled(false);
        stencilPaymentBillingCity = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_city);
        stencilPaymentBillingCity.setEnabled(false);
        stencilPaymentBillingZip = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_zip);
        stencilPaymentBillingZip.setEnabled(false);
        // Draws the totals in partial-payment mode before the cart loads; onLoadFinished redraws
        // them once the order's totals are known.
        mTotalsHelper.onViewCreated(view, savedInstanceState);
        mTotalsHelper.updateTotals(TotalsHelper.PARTIAL_PAYMENT);
        ActionBarCustomizationUtil.makeActionBar(getString(R.string.cc_order_payment_title), getString(R.string.stencil__payment_done),
                0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A failed check shows dialog id 2, and onPositiveClick ignores that id,
                        // so the user stays on this screen.
                        if (validateCard()) {
                            updatePayment();
                        } else {
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderDetailPartialPayment.this, 2, getString(R.string.cash_carry__payment_dialog_title),
                                    getString(R.string.cash_carry__payment_amount_dialog_message), getString(android.R.string.ok), null);
                            showDialogOnTop(dialog);
                        }
                    }
                }, getString(R.string.stencil__cancel), 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getFragmentManager().popBackStack();
                    }
                }, getActivity());
    }

    /**
     * Parses both amount fields, then returns true only when the order has loaded, at least one
     * amount is positive, and their sum in cents does not exceed the pending balance, e.g. 30
     * pending with 30 cash gives 3000 >= 3000.
     */
    private boolean validateCard() {
        try {
            cashPayment = Double.parseDouble(cc_cashAmountPopup.getText().toString());
        } catch (Exception e) {

        }
        try {
            crediCardPayment = Double.parseDouble(cc_creditCardAmountPopup.getText().toString());
        } catch (Exception e) {

        }

        return mOrderPojo != null && (cashPayment > 0 || crediCardPayment > 0) && Math.round(totalPendingPayment * 100) >= Math.round((cashPayment + crediCardPayment) * 100);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restarts rather than inits, so the balance is re-read each time the activity is created;
        // without arguments onCreateLoader returns null and no query runs.
        getLoaderManager().restartLoader(10, getArguments(), cartLoaderCallback);
    }

    private LoaderManager.LoaderCallbacks<Cursor> cartLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle data) {
            CursorLoader cartLoader = null;
            if (data != null) {
                // Kept in a field because updatePayment writes it into the new payment row and
                // uses it for the cart flags.
                cartId = data.getString("cartId");
                StencilContentUri content = new StencilContentUri(getActivity());
                // cartId is bound twice, once for the payments subquery and once for the row
                // filter; extra_data is column 9 and the summed payments are column 11.
                cartLoader = new CursorLoader(getActivity(), content.getRawQueryUri(), null,
                        "SELECT carts._id,carts.cart_id,carts.creation_date,carts.name,carts.total,carts.buyerType,carts.type_order,carts.sincronized,carts.credit,carts.extra_data,carts.party_id,(SELECT SUM(payments.amount ) FROM payments WHERE payments.cart_id =?  ) payments FROM carts WHERE carts.cart_id=?"
                        , new String[]{cartId, cartId}, null);
            }
            return cartLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            if (cursor.moveToFirst()) {
                String json = cursor.getString(9);
                mOrderPojo = gson.fromJson(json, OrderPojo.class);
                double payments = cursor.getDouble(11);
                try {
                    // Pending equals the order's credit amount minus what was already paid, e.g.
                    // 100 minus 35 gives 65; a null anywhere in the totals chain skips this block,
                    // leaving pending and the totals display unchanged.
                    totalPendingPayment = mOrderPojo.totals.orderSendOrderTotals.CreditAmount - payments;
                    mTotalsHelper.mTotals = mOrderPojo.totals;
                    // CashAmount is overwritten with the paid-so-far sum so the totals view shows
                    // the amount already collected.
                    mTotalsHelper.mTotals.orderSendOrderTotals.CashAmount = payments;
                    mTotalsHelper.updateTotals(TotalsHelper.PARTIAL_PAYMENT);
                } catch (NullPointerException e) {

                }
            }
            cursor.close();
            // Runs even when no row was found, so the label always reflects the current pending
            // value.
            cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
        }


        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Inserts a single payment row holding the cash and card sum, typed as cash whenever any cash
     * was entered and as credit card otherwise, with an id taken from the current time in
     * milliseconds.
     */
    private void updatePayment() {
        StencilContentUri content = new StencilContentUri(getActivity());
        ContentValues values = new ContentValues();
        values.put("cart_id", cartId);
        values.put("amount", cashPayment + crediCardPayment);
        values.put("date", DATE_FORMATTER.format(new Date()));
        values.put("type", cashPayment > 0 ? getString(R.string.cash_carry__cash) : getString(R.string.cash_carry__credit_card));
        values.put("payment_id", String.valueOf(System.currentTimeMillis()));
        // The cart is flagged paid and no longer receivable only when the sum equals the pending
        // balance in cents, e.g. paying 65 of 65; a smaller amount leaves both flags alone.
        if (Math.round(totalPendingPayment * 100) == Math.round((cashPayment + crediCardPayment) * 100)) {
            ContentUriCarts content2 = new ContentUriCarts(getActivity());
            content2.setFlag(StencilContract.FLAG_PAID, cartId, true);
            content2.setFlag(StencilContract.FLAG_RECEIVABLE, cartId, false);
        }
        getActivity().getContentResolver().insert(content.getPaymentsUri(), values);
        DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderDetailPartialPayment.this, 1, getString(R.string.cash_carry__payment_dialog_title),
                getString(R.string.cash_carry__payment_dialog_message), getString(android.R.string.ok), null);
        // Not cancelable, so the only way out is OK, which onPositiveClick turns into leaving the
        // screen.
        dialog.setCancelable(false);
        showDialogOnTop(dialog);
    }

    @Override
    public void onPositiveClick(int id) {
        // Only the success dialog (id 1) leaves the screen; error dialogs 2 and 3 just close.
        if (id == 1) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onNegativeClick(int id) {
    }


}
