/*
 * Backs the customer step of checkout. It fills a form from the cart JSON the parent passes, lets
 * the user look up a member as customer, and validates before the parent moves on. Form fields are
 * reached only through the injected CheckOutInterface, and totals are shown through TotalsHelper.
 * A search sends "PPSearchMember", shows matches in a picker, and fills the form from the chosen
 * member unless that member is the party's host. validateInfo serialises the form into jsonData,
 * asks the parent for address validation, and rejects a booking whose party name already exists.
 */
package com.nordenia.partyplanning.core.checkout;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Host;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.entity.responses.SearchMemberResponse;
import com.nordenia.partyplanning.ui.DonationsDialogFragment;
import com.nordenia.partyplanning.ui.SearchMemberDialogFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class CheckOutCartInfoFragment extends BaseFragmentCheckOut implements View.OnClickListener,
        TaskListener, TotalsView.OnDonationsClickListener {
    /**
     * Tag values on the search button that tell onClick whether a press searches or clears;
     * fillData switches to TAG_CLEAR and clearMember switches back.
     */
    public static final int TAG_SEARCH = 0;
    public static final int TAG_CLEAR = 1;
    private Button mSearchButton;
    @Inject private CheckOutInterface mCheckOutInterface;
    @Inject private MobileLibraryManager mMobileLibraryManager;
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    /**
     * Party matching the cart's partyId. While it is null, onItemListener accepts any member and
     * validateInfo writes an empty hostId.
     */
    private PartyPojo mPartyItem = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__fragment_check_out_cart_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both helpers bind to the inflated view before any cart data is applied below.
        mTotalsHelper.onViewCreated(view, CheckOutCartInfoFragment.this);
        mCheckOutInterface.onViewCreated(view, getArguments());

        mSearchButton = (Button) view.findViewById(R.id.partyplanning_host_search_btn);
        mSearchButton.setTag(TAG_SEARCH);
        mSearchButton.setOnClickListener(this);

        String jsonData = getArguments().getString(CheckOutCartFragment.EXTRA_DATA);

        if (jsonData != null) {
            CheckOutPojo dataCart = gson.fromJson(jsonData, CheckOutPojo.class);
            mCheckOutInterface.setData(dataCart);
            final ContentUriCarts contentUriCarts = new ContentUriCarts(getActivity());
            mPartyItem = contentUriCarts.getPartyById(dataCart.partyId);
            // Non-editable orders hide the search button and show the cart's stored totals;
            // INVISIBLE keeps the button's layout space.
            if (!dataCart.editableOrder) {
                mSearchButton.setVisibility(View.INVISIBLE);
                isEditableOrder = false;
                fillTotals(dataCart);
            } else {
                mTotalsHelper.disableDonationsButton();
                // Example: with totals.subtotal 0 and two items, a party subtotal of 45.0 is shown
                // as both subtotal and total. With a subtotal of 30.0, 30.0 is used for both. Tax,
                // shipping and discount are not added here.
                if (dataCart.totals.subtotal == 0 && dataCart.Items.size() > 0) {
                    mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = dataCart.totals.partyOrderTotals.SubtotalAmount;
                    mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = dataCart.totals.partyOrderTotals.SubtotalAmount;
                } else {
                    mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = dataCart.totals.subtotal;
                    mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = dataCart.totals.subtotal;
                }
            }
            // An existing customer refills the form and sets field editability, and fillTotals
            // then overrides the totals set just above.
            if (dataCart.Customer != null) {
                fillData(dataCart.Customer);
                mCheckOutInterface.editableField(dataCart.editableOrder);
                fillTotals(dataCart);
            }

            // Any partyId other than "0" ties the cart to a party, so booking fields are set up.
            if (!dataCart.partyId.equals("0")) {
                mCheckOutInterface.setBooking();
            }
        }

        mTotalsHelper.updateTotals(TotalsHelper.PARTY);
    }

    /**
     * The copies go into the helper's current totals object. That reference is then replaced by
     * the cart's own totals and recalculated, so the cart's totals after calculate() are what is
     * displayed.
     */
    private void fillTotals(CheckOutPojo dataCart) {
        mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = dataCart.totals.partyOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = dataCart.totals.partyOrderTotals.TaxAmount;
        mTotalsHelper.mTotals.partyOrderTotals.Discount = dataCart.totals.partyOrderTotals.Discount;
        mTotalsHelper.mTotals.partyOrderTotals.Donations = dataCart.totals.partyOrderTotals.Donations;
        mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = dataCart.totals.partyOrderTotals.ShippingCost;
        mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = dataCart.totals.partyOrderTotals.TotalAmount;
        mTotalsHelper.mTotals = dataCart.totals;
        mTotalsHelper.mTotals.calculate();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Captures the form as JSON whenever the step pauses, including when the parent swaps in
        // another step.
        jsonData = gson.toJson(mCheckOutInterface.getData());
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.partyplanning_host_search_btn) {
            // The tag is parsed from its string form, so it must hold an integer; any value other
            // than the two tags matches neither branch.
            if (Integer.valueOf(mSearchButton.getTag().toString()) == TAG_SEARCH) {
                searchMember();
            } else if (Integer.valueOf(mSearchButton.getTag().toString()) == TAG_CLEAR) {
                clearMember();
            }
            hideKeyBoard();
        }
    }

    private void searchMember() {
        CheckOutPojo orderPojo = mCheckOutInterface.getData();
        // Invalid criteria show a hint and send nothing. A JSON or library error while building
        // the request is printed, and no request goes out.
        if (OptimalPaymentUtils.isValidSearchMember(orderPojo)) {
            try {
                MessengerTask.execute(
                        getActivity(),
                        this,
                        OptimalPaymentUtils.getSearchMemberJson(getActivity(), mMobileLibraryManager,
                                orderPojo), "PPSearchMember");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (LeapException e) {
                e.printStackTrace();
            }
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, null,
                    getString(R.string.cash_carry_criteria_search), getString(android.R.string.ok),
                    null);
            showDialogOnTop(dialog);
        }
    }

    private void clearMember() {
        // Returns to search mode and clears fields filled from the previous member.
        mSearchButton.setText(getResources().getString(R.string.search_customer));
        mSearchButton.setTag(TAG_SEARCH);
        mCheckOutInterface.clearFields();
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
        if ("PPSearchMember".equals(messageType)) {
            processSearchMember(gson.fromJson(msg, SearchMemberResponse.class));
        }
    }

    @Override
    public void onError(String messageType, Exception e) {
    }

    SearchMemberDialogFragment.OnItemSelectedListener onItemListener = new SearchMemberDialogFragment.OnItemSelectedListener() {
        @Override
        public void onItemSelected(Host member) {
            // The party's host cannot also be the customer.
            if (mPartyItem != null && member.MemberId.equals(mPartyItem.Host.MemberId)) {
                String messageError = CheckOutCartInfoFragment.this.getResources().getString(
                        R.string.stencil__enroll_client_not_same_host);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        CheckOutCartInfoFragment.this, 1,
                        CheckOutCartInfoFragment.this.getResources().getString(
                                R.string.stencil__dialog_Error), messageError,
                        CheckOutCartInfoFragment.this.getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            } else {
                fillData(member);
            }
        }
    };

    private void processSearchMember(SearchMemberResponse jsonResult) {
        // A null or empty member list shows the not-found message instead of the picker.
        if (jsonResult.Members != null && jsonResult.Members.size() > 0) {
            SearchMemberDialogFragment df = SearchMemberDialogFragment.newInstance(jsonResult);
            df.setListener(onItemListener);
            df.show(getFragmentManager(), SearchMemberDialogFragment.TAG);
        } else {
            String messageError = getResources().getString(
                    R.string.stencil__myorder_order_customer_not_found);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1,
                    null, messageError, CheckOutCartInfoFragment.this.getString(android.R.string.ok),
                    null);
            showDialogOnTop(dialog);
        }
    }

    private void fillData(Host member) {

        String firstName = member.FirstName;
        String lastName = member.LastName;
        mCheckOutInterface.fillHost(member);
        mCheckOutInterface.fillShipAddress(member.ShipAddress);
        mCheckOutInterface.fillBillAddress(member.BillAddress);
        // Only a member with first name, last name and a shipping address with a non-empty first
        // line switches the button to Clear. Otherwise the form is filled but the button stays on
        // Search.
        if (firstName.length() > 0 && lastName.length() > 0 && member.ShipAddress != null && member.ShipAddress.Address1.length() > 0) {
            mSearchButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
            mSearchButton.setTag(TAG_CLEAR);
        }
    }

    @Override
    public void validateInfo() {
        super.validateInfo();
        isValidInfo = check(true);
        CheckOutPojo checkOutPojo = mCheckOutInterface.getData();
        checkOutPojo.hostId = mPartyItem != null ? mPartyItem.Host.MemberId : "";
        needAddressValidation = true;
        jsonData = gson.toJson(checkOutPojo);
        if (checkOutPojo.submitOrder.Booking != null
                && !isAvailablePartyName(checkOutPojo.submitOrder.Booking.BookName)) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(CheckOutCartInfoFragment.this, 1, null,
                    getString(R.string.party_planning__name_duplicated),
                    getString(android.R.string.ok), null);
            showDialogOnTop(dialog);
            isValidInfo = false;
        } else {
            isValidInfo = check(true);
        }
    }

    /**
     * Compares names case-insensitively in SQL, so "Summer Party" matches "summer party". A name
     * counts as available only when a cursor comes back with no rows; a null cursor gives false.
     * The cursor is closed either way.
     */
    private boolean isAvailablePartyName(String partyName) {
        boolean isAvailable = false;
        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "lower(name) = lower(?)";
        Cursor cursor = getActivity().getContentResolver().query(content.getPartiesUri(),
                PartyQuery.PROJECTION, selection, new String[]{partyName}, null);
        if (cursor != null) {
            if (!cursor.moveToNext())
                isAvailable = true;
        }
        if (cursor != null)
            cursor.close();
        return isAvailable;
    }

    @Override
    public void OnDonationsClick() {
        DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
        Bundle args = new Bundle();
        String jsonData = getArguments().getString(CheckOutCartFragment.EXTRA_DATA);
        CheckOutPojo mCheckOut = gson.fromJson(jsonData, CheckOutPojo.class);
        args.putParcelableArrayList("extraDonations",
                mCheckOut.submitOrder.Donations);
        args.putDouble("extraDonationsValue",
                mCheckOut.totals.partyOrderTotals.Donations);
        args.putDouble(
                "extraDonationsTotal",
                mCheckOut.totals.partyOrderTotals.SubtotalAmount
                        + mCheckOut.totals.partyOrderTotals.TaxAmount
                        + mCheckOut.totals.partyOrderTotals.ShippingCost
                        - mCheckOut.totals.partyOrderTotals.Discount);
        args.putBoolean("extraDonationsRoundUp",
                mCheckOut.submitOrder.RoundUp);
        args.putBoolean("extraDonationsEditable", mCheckOut.editableOrder);

        donationsFragment.setArguments(args);

        showDialogOnTop(donationsFragment);
    }
}
