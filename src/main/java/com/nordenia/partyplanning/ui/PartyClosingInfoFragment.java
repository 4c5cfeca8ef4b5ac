/*
 * Shows the party closing summary: guest, host and outside order amounts, total sales and the
 * party's rewards, with a totals bar driven by TotalsHelper. The order state is a PartyOrderPojo
 * read as JSON from PartyClosingNavigationManager in onViewCreated and written back in onPause,
 * which is how the closing steps share it. Editable orders ask the server for fresh totals through
 * a MessengerTask, whose result comes back through onResponse or onError. Read-only orders compute
 * the host order and total sales locally in proccessJSON. A failed or rejected totals request
 * clears isValidData, which keeps the Next button from navigating.
 */
package com.nordenia.partyplanning.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.entity.PartyOrderPojo;
import com.nordenia.partyplanning.core.entity.responses.PartyTotalsResponse;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.adapter.PartyRewardsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PartyClosingInfoFragment extends BaseFragment implements TaskListener,
        TotalsView.OnDonationsClickListener {

    /**
     * A single-thread executor, so totals requests queued by this fragment run one after another
     * rather than in parallel.
     */
    final Executor executor = Executors.newSingleThreadExecutor();

    private TextView labGuestOrders;
    private TextView labHostOrder;
    private TextView labOutsideOrders;
    private TextView labTotalSales;
    private ListView mListViewRewards;
    private PartyRewardsAdapter mPartyRewardsAdapter;
    private PartyClosingNavigationManager partyClosingNavManager;
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    /**
     * Working copy of the order state; it is changed here and serialized back to the navigation
     * manager in onPause.
     */
    private PartyOrderPojo data;

    /**
     * Copied from data in onViewCreated. It chooses between the server totals request and the
     * local calculation, and decides which totals fields onResume pushes to the helper.
     */
    private boolean editableOrder;

    /**
     * Starts true and is only ever set to false (in onError and processPartyTotals), so after a
     * totals request fails, Next stays inert for the life of this fragment.
     */
    private boolean isValidData = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partyplanning__fragment_party_closing_info, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds the helper to the totals widgets in this view, passing this fragment, which
        // implements the donations click listener.
        mTotalsHelper.onViewCreated(view, this);

        partyClosingNavManager = new PartyClosingNavigationManager(getActivity());

        final String title = partyClosingNavManager.getFragmentTitle(this);
        getActivity().setTitle(title);

        ActionBarCustomizationUtil.makeActionBar(title,
                getString(R.string.stencil__next), 0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextFragment();
                    }
                },
                getString(R.string.stencil__cancel), 0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                },
                getActivity());

        labGuestOrders = (TextView) view.findViewById(R.id.partyplanning_guest_orders);
        labHostOrder = (TextView) view.findViewById(R.id.partyplanning_host_order);
        labOutsideOrders = (TextView) view.findViewById(R.id.partyplanning_outside_orders);
        labTotalSales = (TextView) view.findViewById(R.id.partyplanning_total_sales);
        mListViewRewards = (ListView) view.findViewById(R.id.partyplanning_list_rewards);

        // Order state left by the previous closing step; gson comes from BaseFragment.
        String jsonData = partyClosingNavManager.getJsonData();
        data = gson.fromJson(jsonData, PartyOrderPojo.class);

        editableOrder = data.editableOrder;

        // Donations are locked while totals come from the server. The request body is the party
        // JSON, and the reply arrives through onResponse or onError under the "PPGetPartyTotals"
        // message type.
        if (editableOrder) {
            mTotalsHelper.disableDonationsButton();
            executor.execute(new MessengerTask(getActivity(),
                    this,
                    prepareJsons(),
                    "PPGetPartyTotals").future());
        } else {
            proccessJSON();
        }
    }

    /**
     * Seeds the helper with this order's totals object, the same instance rather than a copy. It
     * then refreshes the totals bar so the stored figures show before the server replies, and
     * returns the party as the request JSON.
     */
    private String prepareJsons() {
        mTotalsHelper.mTotals = data.totals;
        mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);

        return gson.toJson(data.party);
    }

    /**
     * Fills the labels from stored totals for a read-only order. AmountHostOrder and TotalSales
     * are recomputed and written back into data, so onPause persists them.
     */
    private void proccessJSON() {

        labGuestOrders.setText(NumberUtils.formatNumber(data.totals.partyOrderTotals.AmountGuestOrders, 2));

        // With round-up, the order total is raised to the next whole unit before donations are
        // added: TotalAmount 42.30 and Donations 1.50 give 43 + 1.50 = 44.50. Without round-up the
        // same inputs give 43.80.
        if (data.submitOrder.RoundUp) {
            data.totals.partyOrderTotals.AmountHostOrder = NumberUtils.round(Math.ceil(data.totals.partyOrderTotals.TotalAmount) + data.totals.partyOrderTotals.Donations, 2);
        } else {
            data.totals.partyOrderTotals.AmountHostOrder = data.totals.partyOrderTotals.TotalAmount + data.totals.partyOrderTotals.Donations;
        }
        labHostOrder.setText(NumberUtils.formatNumber(data.totals.partyOrderTotals.AmountHostOrder, 2));

        labOutsideOrders.setText(NumberUtils.formatNumber(data.totals.partyOrderTotals.AmountOutsideOrders, 2));

        // Total sales is the plain sum of the three shown amounts, e.g. 100.00 guest + 44.50 host
        // + 20.00 outside = 164.50.
        data.totals.partyOrderTotals.TotalSales = data.totals.partyOrderTotals.AmountGuestOrders
                + data.totals.partyOrderTotals.AmountHostOrder
                + data.totals.partyOrderTotals.AmountOutsideOrders;
        labTotalSales.setText(NumberUtils.formatNumber(data.totals.partyOrderTotals.TotalSales, 2));

        mPartyRewardsAdapter = new PartyRewardsAdapter(getActivity(), data.PartyRewards);
        mListViewRewards.setAdapter(mPartyRewardsAdapter);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Persists state so the adjacent step, which reads getJsonData in its own onViewCreated,
        // sees the changes made here.
        String jsonData = gson.toJson(data);
        partyClosingNavManager.setJsonData(jsonData);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the totals bar from data on every resume. Editable orders copy subtotal, tax,
        // shipping and total as stored. Read-only orders also copy discount and donations, and
        // apply the same round-up rule as proccessJSON to the total.
        if (editableOrder) {
            mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = data.totals.partyOrderTotals.SubtotalAmount;
            mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = data.totals.partyOrderTotals.TaxAmount;
            mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = data.totals.partyOrderTotals.ShippingCost;
            mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.TotalAmount;

        } else {

            mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = data.totals.partyOrderTotals.TaxAmount;
            mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = data.totals.partyOrderTotals.SubtotalAmount;
            mTotalsHelper.mTotals.partyOrderTotals.Discount = data.totals.partyOrderTotals.Discount;
            mTotalsHelper.mTotals.partyOrderTotals.Donations = data.totals.partyOrderTotals.Donations;
            mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = data.totals.partyOrderTotals.ShippingCost;
            if (data.submitOrder.RoundUp) {
                mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = NumberUtils.round(Math.ceil(data.totals.partyOrderTotals.TotalAmount) + data.totals.partyOrderTotals.Donations, 2);
            } else {
                mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.TotalAmount
                        + data.totals.partyOrderTotals.Donations;
            }
        }
        mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
    }

    /**
     * Asks the navigation manager for the following step and hands it this fragment's arguments
     * bundle. The step is added only when the host is PartyClosingActivity, and nothing happens
     * while isValidData is false.
     */
    private void nextFragment() {
        if (isValidData) {
            Fragment fragment = partyClosingNavManager.next(this);
            fragment.setArguments(getArguments());
            if (getActivity() instanceof PartyClosingActivity) {
                ((PartyClosingActivity) getActivity()).addFragment(fragment);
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
        // Logs only the payload length, not the body.
        Log.v(messageType, "length=" + (msg == null ? 0 : msg.length()));
        // Other message types are ignored.
        if ("PPGetPartyTotals".equals(messageType)) {
            PartyTotalsResponse response = gson.fromJson(msg, PartyTotalsResponse.class);
            processPartyTotals(response);
        }
    }

    @Override
    public void onError(String messageType, Exception error) {
        // Blocks Next and shows an alert with the exception's message, or with no message when
        // error is null.
        if ("PPGetPartyTotals".equals(messageType)) {
            isValidData = false;
            final DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    PartyClosingInfoFragment.this,
                    1,
                    "Error",
                    error != null ? error.getMessage() : null,
                    getString(android.R.string.ok),
                    null);
            showDialogOnTop(dialog);
        }
    }

    /**
     * A null response only blocks Next, with no dialog. On success, the server's host order id,
     * the three amounts, total sales and reward list replace the local values in data and on
     * screen. A response carrying an Error shows its Message and blocks Next.
     */
    private void processPartyTotals(final PartyTotalsResponse response) {
        if (response == null) {
            isValidData = false;
            return;
        }

        if (response.Error == null) {
            data.party.HostOrder.OrderId = response.HostOrderId;

            data.totals.partyOrderTotals.AmountGuestOrders = response.AmountGuestOrders;
            data.totals.partyOrderTotals.AmountHostOrder = response.AmountHostOrder;
            data.totals.partyOrderTotals.AmountOutsideOrders = response.AmountOutsideOrders;
            data.totals.partyOrderTotals.TotalSales = response.TotalSales;

            labGuestOrders.setText(NumberUtils.formatNumber(response.AmountGuestOrders, 2));
            labHostOrder.setText(NumberUtils.formatNumber(response.AmountHostOrder, 2));
            labOutsideOrders.setText(NumberUtils.formatNumber(response.AmountOutsideOrders, 2));
            labTotalSales.setText(NumberUtils.formatNumber(response.TotalSales, 2));

            // Stored in data as well as shown, so onPause carries the server's reward list to the
            // next step.
            data.PartyRewards = response.PartyRewards;
            mPartyRewardsAdapter = new PartyRewardsAdapter(getActivity(), response.PartyRewards);
            mListViewRewards.setAdapter(mPartyRewardsAdapter);
        } else {
            isValidData = false;
            final DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    PartyClosingInfoFragment.this,
                    1,
                    "Error",
                    response.Error.Message,
                    getString(android.R.string.ok),
                    null);
            showDialogOnTop(dialog);
        }
    }

    @Override
    public void OnDonationsClick() {
        final DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelableArrayList("extraDonations", data.submitOrder.Donations);
        args.putDouble("extraDonationsValue", data.totals.partyOrderTotals.Donations);
        args.putDouble("extraDonationsTotal", data.totals.partyOrderTotals.TotalAmount);
        args.putBoolean("extraDonationsRoundUp", data.submitOrder.RoundUp);
        args.putBoolean("extraDonationsEditable", editableOrder);
        donationsFragment.setArguments(args);
        showDialogOnTop(donationsFragment);
    }
}
