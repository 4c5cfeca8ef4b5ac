/*
 * Backs the customer step of cash & carry enrollment. onViewCreated wires the fields and
 * validators, setData loads an EnrollPojo's Consultant into them, and getData writes the fields
 * back into that same EnrollPojo. The held pojo is shared with the caller, since setData stores
 * and returns the object it was given and getData mutates it. onViewCreated must run before the
 * other methods, which all use the views it finds.
 */
package com.nordenia.networkbuilder.core.cashcarry;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.enroll.entity.Consultant;
import com.nordenia.networkbuilder.util.AddressFields;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

/**
 * The customer's information form of the cash &amp; carry enrollment (layout cashcarry__fragment_enroll_info):
 * names, contact, shipping and billing addresses and the terms. Its data is the Consultant of the flow's
 * EnrollPojo; the enrolling distributor is the customer's sponsor and enroller.
 */
public class EnrollInfoImpl implements EnrollInfoInterface {

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private CommonsService commonsService;

	/**
	 * Kept only so getData can reach a Context for the current member ID lookup.
	 */
	private View view;
	/**
	 * Defaults to "Customer"; only a MemberType string in savedInstanceState overrides it.
	 */
	private String memberType;
	private PopupEditText firstName;
	private PopupEditText lastName;
	private PopupEditText email;
	private PopupEditText phone;
	private CheckBox sameAddress;
	private CheckBox acceptTerms;
	private AddressFields shipAddress;
	private AddressFields billAddress;
	/**
	 * Starts as an empty EnrollPojo so getData has an object to fill even before setData is
	 * called.
	 */
	private EnrollPojo data = new EnrollPojo();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		this.view = view;
		// A null bundle, a missing key or a null value all fall back to "Customer".
		memberType = savedInstanceState != null && savedInstanceState.getString("MemberType") != null
				? savedInstanceState.getString("MemberType") : "Customer";
		Resources res = view.getResources();
		firstName = (PopupEditText) view.findViewById(R.id.networkbuilder__first_name);
		lastName = (PopupEditText) view.findViewById(R.id.networkbuilder__last_name);
		email = (PopupEditText) view.findViewById(R.id.networkbuilder__email);
		phone = (PopupEditText) view.findViewById(R.id.networkbuilder__phone);
		sameAddress = (CheckBox) view.findViewById(R.id.networkbuilder__same_address);
		acceptTerms = (CheckBox) view.findViewById(R.id.networkbuilder__accept_terms);
		shipAddress = new AddressFields(view.findViewById(R.id.networkbuilder__ship_address), commonsService.getSettings());
		billAddress = new AddressFields(view.findViewById(R.id.networkbuilder__bill_address), commonsService.getSettings());

		firstName.setValidator(new NameValidator(res, R.string.stencil__authenticator_firstname_required, R.string.stencil__authenticator_firstname_invalid));
		lastName.setValidator(new NameValidator(res, R.string.stencil__authenticator_lastname_required, R.string.stencil__authenticator_lastname_invalid));
		email.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));
		phone.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_phone_required));

		sameAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				billAddress.setVisible(!isChecked);
			}
		});
		// Brings the billing block in line with the checkbox's starting state, since the listener
		// only reacts to later changes.
		billAddress.setVisible(!sameAddress.isChecked());
	}

	@Override
	public EnrollPojo setData(EnrollPojo data) {
		// A null argument is replaced by a fresh EnrollPojo; callers should keep the returned
		// object, as it is the one getData will fill.
		this.data = data != null ? data : new EnrollPojo();
		Consultant consultant = this.data.submitEnroll.Consultant;
		// With no Consultant yet, the fields keep whatever they already show.
		if (consultant != null) {
			firstName.setText(consultant.FirstName);
			lastName.setText(consultant.LastName);
			email.setText(consultant.Email);
			phone.setText(consultant.Phone);
			shipAddress.fill(consultant.ShipAddress);
			billAddress.fill(consultant.BillAddress);
			acceptTerms.setChecked(consultant.AcceptConditions);
		}
		return this.data;
	}

	@Override
	public EnrollPojo getData() {
		// Reuses an existing Consultant so its fields this form doesn't set survive; otherwise
		// starts a new one.
		Consultant consultant = data.submitEnroll.Consultant != null ? data.submitEnroll.Consultant : new Consultant();
		String distributor = Utils.getCurrentMemberId(view.getContext(), mobileLibraryManager);
		consultant.FirstName = firstName.getText().toString().trim();
		consultant.LastName = lastName.getText().toString().trim();
		consultant.Email = email.getText().toString().trim();
		consultant.Phone = phone.getText().toString().trim();
		consultant.MemberType = memberType;
		consultant.SubscriptionType = "None";
		// The logged-in distributor is both sponsor and enroller; no field on this form can change
		// that.
		consultant.SponsorID = distributor;
		consultant.EnrollerID = distributor;
		consultant.ShipAddress = shipAddress.get();
		// When same-address is ticked, the hidden billing block is ignored and billing is read
		// from the shipping fields.
		consultant.BillAddress = sameAddress.isChecked() ? shipAddress.get() : billAddress.get();
		// MailAddress is the same object as ShipAddress, so a later change to one shows in the
		// other.
		consultant.MailAddress = consultant.ShipAddress;
		consultant.AcceptConditions = acceptTerms.isChecked();
		consultant.DeviceType = "ANDROID";
		// Stores the Consultant back in case it was newly created; the returned pojo is the same
		// object as data.
		data.submitEnroll.Consultant = consultant;
		return data;
	}

	@Override
	public void fillBillAddress(Address address) {
		billAddress.fill(address);
	}

	@Override
	public void fillShipAddress(Address address) {
		shipAddress.fill(address);
	}

	@Override
	public boolean acceptTermsAndCondition() {
		return acceptTerms.isChecked();
	}
}
