/*
 * Base for forms showing a person with shipping and billing addresses. A subclass calls bindHost
 * with its root view first, since every other method reads the views it looks up. The fill methods
 * load data into the views, and getHost writes the views back into the held Host, filling in a
 * blank member type, sponsor or enroller. The same-billing checkbox hides the billing block and
 * makes getHost reuse the shipping Address for billing.
 */
package com.nordenia.partyplanning.core.interfaces;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.partyplanning.core.entity.Host;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;

/**
 * The fields of a person and its addresses (layout partyplanning__form_host), shared by the party's host form
 * (PartyInfoForm) and the checkout's customer form (CheckOutInfoForm). The person's fields that no view shows
 * (member id, sponsor...) are kept from the Host last filled in.
 */
public abstract class HostForm {

	public static final String MEMBER_TYPE_CUSTOMER = "Customer";

	/**
	 * Set by Guice injection; getHost, getSubscriberId and subclasses call it, so it must be
	 * injected before they run.
	 */
	@Inject protected MobileLibraryManager mobileLibraryManager;

	protected View mView;
	/**
	 * fillHost swaps in the caller's object, so getHost then edits that object in place and keeps
	 * fields no view shows.
	 */
	private Host mHost = new Host();
	private PopupEditText mFirstName, mLastName, mEmail, mPhone;
	private PopupEditText mShipAddress1, mShipCity, mShipState, mShipZip;
	private PopupEditText mBillAddress1, mBillCity, mBillState, mBillZip;
	private CheckBox mSameBilling;
	private View mBillLayout;
	/**
	 * No view shows the countries; they are kept from the fill methods and passed to address().
	 */
	private String mShipCountry, mBillCountry;

	protected void bindHost(View view) {
		mView = view;
		// field() reads mView, so mView must be set before these calls.
		mFirstName = field(R.id.partyplanning__host_first_name, R.string.stencil__authenticator_firstname_required);
		mLastName = field(R.id.partyplanning__host_last_name, R.string.stencil__authenticator_lastname_required);
		mEmail = (PopupEditText) view.findViewById(R.id.partyplanning__host_email);
		mEmail.setValidator(new EmailValidator(view.getResources(), R.string.stencil__authenticator_email_required,
				R.string.stencil__authenticator_email_invalid));
		mPhone = (PopupEditText) view.findViewById(R.id.partyplanning__host_phone);
		mShipAddress1 = field(R.id.partyplanning__ship_address1, R.string.stencil__enroll_address_required);
		mShipCity = field(R.id.partyplanning__ship_city, R.string.stencil__enroll_city_required);
		mShipState = field(R.id.partyplanning__ship_state, R.string.stencil__enroll_state_required);
		mShipZip = field(R.id.partyplanning__ship_zip, R.string.stencil__enroll_zip_required);
		mBillAddress1 = field(R.id.partyplanning__bill_address1, R.string.stencil__enroll_address_required);
		mBillCity = field(R.id.partyplanning__bill_city, R.string.stencil__enroll_city_required);
		mBillState = field(R.id.partyplanning__bill_state, R.string.stencil__enroll_state_required);
		mBillZip = field(R.id.partyplanning__bill_zip, R.string.stencil__enroll_zip_required);
		mBillLayout = view.findViewById(R.id.partyplanning__bill_layout);
		mSameBilling = (CheckBox) view.findViewById(R.id.partyplanning__same_billing);
		mSameBilling.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mBillLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});
		// The listener only fires on a change, so the start state is applied by hand.
		mBillLayout.setVisibility(mSameBilling.isChecked() ? View.GONE : View.VISIBLE);
	}

	/** A required field of the form */
	protected PopupEditText field(int id, int requiredMessage) {
		// The id must exist in the bound layout; a missing view ends in a NullPointerException on
		// the next line.
		PopupEditText field = (PopupEditText) mView.findViewById(id);
		field.setValidator(new EmptyValidator(mView.getResources(), requiredMessage));
		return field;
	}

	/** The person as the fields show it, with its hidden fields kept */
	protected Host getHost() {
		String corporateId = Utils.getCurrentMemberId(mView.getContext(), mobileLibraryManager);
		mHost.FirstName = text(mFirstName);
		mHost.LastName = text(mLastName);
		mHost.Email = text(mEmail);
		mHost.Phone = text(mPhone);
		// Only blanks are filled: a Host with MemberType "" becomes "Customer", while a set type
		// is kept.
		if (mHost.MemberType == null || mHost.MemberType.length() == 0) {
			mHost.MemberType = MEMBER_TYPE_CUSTOMER;
		}
		if (mHost.SponsorID == null || mHost.SponsorID.length() == 0) {
			mHost.SponsorID = corporateId;
		}
		if (mHost.EnrollerID == null || mHost.EnrollerID.length() == 0) {
			mHost.EnrollerID = corporateId;
		}
		// A new Address is built on each call, so earlier returned ones are not changed.
		mHost.ShipAddress = address(mShipAddress1, mShipCity, mShipState, mShipZip, mShipCountry);
		// With the box checked, both fields point to one Address object, and a change to one shows
		// in the other.
		mHost.BillAddress = isSameBillingAddress() ? mHost.ShipAddress
				: address(mBillAddress1, mBillCity, mBillState, mBillZip, mBillCountry);
		return mHost;
	}

	protected boolean isSameBillingAddress() {
		return mSameBilling.isChecked();
	}

	/**
	 * A null host is ignored; the addresses are filled separately.
	 */
	public void fillHost(Host host) {
		if (host != null) {
			mHost = host;
			mFirstName.setText(host.FirstName);
			mLastName.setText(host.LastName);
			mEmail.setText(host.Email);
			mPhone.setText(host.Phone);
		}
	}

	public void fillShipAddress(Address address) {
		if (address != null) {
			mShipAddress1.setText(address.Address1);
			mShipCity.setText(address.City);
			mShipState.setText(address.State);
			mShipZip.setText(address.Zip);
			mShipCountry = address.Country;
		}
	}

	public void fillBillAddress(Address address) {
		if (address != null) {
			// Compares against the shipping fields as they are now, so fillShipAddress must run
			// first. Example: bill " 1 Main St" and ship "1 Main St" match after trimming and
			// check the box. Country is not compared.
			boolean same = equal(address.Address1, text(mShipAddress1)) && equal(address.City, text(mShipCity))
					&& equal(address.State, text(mShipState)) && equal(address.Zip, text(mShipZip));
			// setChecked fires the listener, which hides or shows the billing block to match.
			mSameBilling.setChecked(same);
			mBillAddress1.setText(address.Address1);
			mBillCity.setText(address.City);
			mBillState.setText(address.State);
			mBillZip.setText(address.Zip);
			mBillCountry = address.Country;
		}
	}

	/** Empties the person's fields and forgets the person */
	protected void clearHost() {
		// A fresh Host drops the hidden fields, so the next getHost fills the defaults again.
		mHost = new Host();
		for (PopupEditText field : new PopupEditText[] { mFirstName, mLastName, mEmail, mPhone, mShipAddress1, mShipCity,
				mShipState, mShipZip, mBillAddress1, mBillCity, mBillState, mBillZip }) {
			field.setText("");
		}
		mShipCountry = null;
		mBillCountry = null;
		// Checked means the billing block is hidden and billing copies shipping.
		mSameBilling.setChecked(true);
	}

	public void editableField(boolean isActive) {
		for (PopupEditText field : new PopupEditText[] { mFirstName, mLastName, mEmail, mPhone, mShipAddress1, mShipCity,
				mShipState, mShipZip, mBillAddress1, mBillCity, mBillState, mBillZip }) {
			field.setPoputEditEnabled(isActive);
		}
		// The checkbox is locked too, so a read-only form can't switch billing on or off.
		mSameBilling.setEnabled(isActive);
	}

	/** The subscriber id of the user, "" when the profile can't be read */
	protected String getSubscriberId() {
		// An empty string takes the place of the id when the profile call fails.
		try {
			return mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
		} catch (LeapException e) {
			e.printStackTrace();
			return "";
		}
	}

	protected static String text(PopupEditText field) {
		// Trimming makes text of spaces only count as empty for the callers' length checks.
		return field.getText().toString().trim();
	}

	private static Address address(PopupEditText address1, PopupEditText city, PopupEditText state, PopupEditText zip, String country) {
		Address address = Address.createEmpty();
		address.Address1 = text(address1);
		address.City = text(city);
		address.State = text(state);
		address.Zip = text(zip);
		// A null or empty country becomes "US".
		address.Country = country != null && country.length() > 0 ? country : "US";
		return address;
	}

	private static boolean equal(String a, String b) {
		// null counts as "", and both sides are trimmed before comparing.
		return (a == null ? "" : a.trim()).equals(b == null ? "" : b.trim());
	}
}
