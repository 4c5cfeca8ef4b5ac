/*
 * Lets the user pick party rewards to redeem during closing, and keeps the order totals in step
 * with those picks. It reads the shared PartyOrderPojo from PartyClosingNavigationManager in
 * onViewCreated, merges quantities of rewards already on the order into the available list, and
 * hands the data to PartyRedeemableRewardsAdapter. The adapter's callbacks for select, add, delete
 * and out of limit come back to this fragment. Each reward change edits data.totals and mirrors
 * the fields into TotalsHelper before the totals bar is redrawn. onPause writes data back as JSON
 * for the other closing steps.
 */
package com.nordenia.partyplanning.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.entity.PartyOrderPojo;
import com.nordenia.partyplanning.core.entity.PartyReward;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.adapter.PartyRedeemableRewardsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.Iterator;

public class PartyClosingRewardsFragment extends BaseFragment implements
        PartyRedeemableRewardsAdapter.OnRewardSelectedListener, TotalsView.OnDonationsClickListener {

    /**
     * Filled by Guice field injection and passed through to the rewards adapter.
     */
    @Inject
    private CommonsService commonModuleManager;
    private PartyOrderPojo data;
    private ListView mListViewAvailableRewards;
    private PartyClosingNavigationManager partyClosingNavManager;
    private PartyRedeemableRewardsAdapter adapter;
    /**
     * Read from a boolean resource in onViewCreated and passed to the adapter.
     */
    private boolean usesIEPRewardsProducts;
    private TotalsHelper mTotalsHelper = new TotalsHelper();

    private boolean editableOrder;

    /**
     * Checked by nextFragment; this class only initialises it to true.
     */
    private boolean isValidData = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partyplanning__fragment_party_closing_rewards, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Makes sure the action bar is visible before the Next and Cancel actions are set up on
        // it.
        if (getActivity().getActionBar().isShowing() != true) {
            getActivity().getActionBar().show();
        }

        usesIEPRewardsProducts = getResources().getBoolean(R.bool.PP_USES_IEP_REWARDS_PRODUCTS);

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

        String jsonData = partyClosingNavManager.getJsonData();
        data = gson.fromJson(jsonData, PartyOrderPojo.class);
        editableOrder = data.editableOrder;

        // Must run before the adapter is built, so the list shows quantities that include rewards
        // already on the order.
        reviewRewards();

        if (editableOrder) {
            // Donation editing is switched off for editable orders, matching the summary step.
            mTotalsHelper.disableDonationsButton();
        }

        // Looked up after data is loaded, because searchAndShowRewards needs both the list view
        // and data.
        mListViewAvailableRewards = (ListView) view.findViewById(R.id.partyplanning_redeemable_rewards_list_items);

        searchAndShowRewards(editableOrder);
    }

    /**
     * For each available reward whose Qty is 0, adds the Qty and Price of every order reward with
     * the same RewardId. Example: two order entries for one RewardId, each with Qty 1 and Price
     * 5.00, raise Qty by 2 and Amount by 10.00. A reward whose Qty is already nonzero, as when
     * data saved by onPause is read again, is left unchanged.
     */
    private void reviewRewards() {
        for (PartyReward availableReward : data.PartyRewards) {
            if (availableReward.Qty == 0) {
                for (Reward selectedReward : data.order.Rewards) {
                    if (selectedReward.RewardId.equals(availableReward.RewardId)) {
                        availableReward.Qty += selectedReward.Qty;
                        availableReward.Amount += selectedReward.Price;
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh adapter over the current data and registers this fragment for its reward
     * callbacks.
     */
    private void searchAndShowRewards(boolean editable) {
        adapter = new PartyRedeemableRewardsAdapter(getActivity(), data, commonModuleManager, usesIEPRewardsProducts, editable);
        adapter.setOnRewardSelectedListener(this);
        mListViewAvailableRewards.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves data, including the chosen rewards and recalculated totals, so later steps reading
        // getJsonData see them.
        String jsonData = gson.toJson(data);
        partyClosingNavManager.setJsonData(jsonData);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the totals bar on resume. Editable orders copy subtotal, tax, shipping and
        // total directly. Read-only orders also copy discount and donations, and add donations to
        // the total, rounding the total up to the next whole unit first when RoundUp is set.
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
     * Navigates to the step the manager returns, passing along this fragment's arguments; the step
     * is added only when the host is PartyClosingActivity.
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
    public void OnRewardSelected(Reward reward, int position) {
        data.order.Rewards.add(reward);

        data.totals.partyOrderTotals.SubtotalAmount = data.totals.partyOrderTotals.SubtotalAmount + reward.RewardPrice;
        data.totals.partyOrderTotals.TaxAmount = 0d;
        data.totals.partyOrderTotals.ShippingCost = 0d;
        data.totals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.SubtotalAmount;

        mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = data.totals.partyOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = data.totals.partyOrderTotals.TaxAmount;
        mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = data.totals.partyOrderTotals.ShippingCost;
        mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.TotalAmount;

        mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
    }

    @Override
    public void OnRewardAdded(Reward reward, int position) {
        data.totals.partyOrderTotals.SubtotalAmount = data.totals.partyOrderTotals.SubtotalAmount + reward.RewardPrice;
        data.totals.partyOrderTotals.TaxAmount = 0d;
        data.totals.partyOrderTotals.ShippingCost = 0d;
        data.totals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.SubtotalAmount;

        mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = data.totals.partyOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = data.totals.partyOrderTotals.TaxAmount;
        mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = data.totals.partyOrderTotals.ShippingCost;
        mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.TotalAmount;

        mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
    }

    @Override
    public void OnRewardDeleted(Reward deletedReward, int position) {
        // Walks the order rewards with an explicit Iterator so matches can be removed mid-loop
        // without a ConcurrentModificationException. Every entry matching both RewardId and Sku
        // lowers the subtotal by its RewardPrice, and tax, shipping and total are reset as in
        // OnRewardSelected. The entry is removed only when its Qty is 0.
        Reward reward;
        for (Iterator<Reward> iterator = data.order.Rewards.iterator(); iterator.hasNext(); ) {
            reward = iterator.next();
            if (reward.RewardId.equals(deletedReward.RewardId) && reward.Sku.equals(deletedReward.Sku)) {

                data.totals.partyOrderTotals.SubtotalAmount = data.totals.partyOrderTotals.SubtotalAmount - reward.RewardPrice;
                data.totals.partyOrderTotals.TaxAmount = 0d;
                data.totals.partyOrderTotals.ShippingCost = 0d;
                data.totals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.SubtotalAmount;

                mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = data.totals.partyOrderTotals.SubtotalAmount;
                mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = data.totals.partyOrderTotals.TaxAmount;
                mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = data.totals.partyOrderTotals.ShippingCost;
                mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.TotalAmount;

                // Redrawn inside the loop, once per matching entry, after the helper fields are
                // copied.
                mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);

                if (reward.Qty == 0) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void OnRewardOutOfLimit(String rewardType) {
        // A reward type not listed in the switch leaves the message empty, and the alert still
        // shows with that empty text.
        String message = "";
        switch (rewardType) {
            case "Discount":
                message = getString(R.string.party_planning__closing_rewards_discount_out_of_limit_message);
                break;
            case "Free":
                message = getString(R.string.party_planning__closing_rewards_discount_out_of_limit_message);
                break;
            case "Product":
                message = getString(R.string.party_planning__closing_rewards_discount_out_of_limit_message);
                break;
            case "Credit":
                message = getString(R.string.party_planning__closing_rewards_discount_out_of_limit_message);
                break;
        }

        final DialogFragment dialog = MyAlertDialogFragment.newInstance(
                PartyClosingRewardsFragment.this,
                0,
                getString(R.string.stencil__dialog_Error),
                message,
                getString(android.R.string.ok),
                null);
        showDialogOnTop(dialog);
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
