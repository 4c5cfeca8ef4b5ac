/*
 * Collects a merchant account request. onViewCreated finds the fields, sets validators and
 * pre-fills names, email and phone from the logged-in profile. getData then builds a fresh
 * MerchantPojo from the fields on each call, with subscriber and corporate IDs taken from the
 * current session. clearFields empties every text field and the address block but leaves the
 * citizen checkbox as it was. Profile lookup failures are printed and skipped, so the form still
 * opens and getData still returns a pojo.
 */
package com.nordenia.networkbuilder.core.cashcarry;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.entity.MerchantPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.SimpleAddress;
import com.nordenia.networkbuilder.util.AddressFields;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;
import com.nordenia.stencil.lib.ui.widget.validator.SSNValidator;

/**
 * The merchant account request form (layout cashcarry__fragment_merchant_account_request): the
 * distributor's names, contact, birth date, SSN, business, bank account and address. Its data is the
 * MerchantPojo sent with CCRequestMerchantAccount.
 */
public class MerchantAccountImpl implements MerchantAccountInterface {

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private CommonsService commonsService;

	/**
	 * Kept from onViewCreated for the member ID lookup in getData.
	 */
	private Context context;
	private PopupEditText firstName;
	private PopupEditText lastName;
	private PopupEditText email;
	private PopupEditText phone;
	private PopupEditText birthDate;
	private PopupEditText ssn;
	private PopupEditText businessName;
	private PopupEditText fedTaxId;
	private PopupEditText bankAccount;
	private PopupEditText bankRouting;
	private CheckBox usCitizen;
	/**
	 * Wraps the layout's bill-address block, which serves as the merchant's single address.
	 */
	private AddressFields address;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		context = view.getContext();
		Resources res = view.getResources();
		firstName = (PopupEditText) view.findViewById(R.id.networkbuilder__first_name);
		lastName = (PopupEditText) view.findViewById(R.id.networkbuilder__last_name);
		email = (PopupEditText) view.findViewById(R.id.networkbuilder__email);
		phone = (PopupEditText) view.findViewById(R.id.networkbuilder__phone);
		birthDate = (PopupEditText) view.findViewById(R.id.networkbuilder__birth_date);
		ssn = (PopupEditText) view.findViewById(R.id.networkbuilder__ssn);
		businessName = (PopupEditText) view.findViewById(R.id.networkbuilder__business_name);
		fedTaxId = (PopupEditText) view.findViewById(R.id.networkbuilder__fed_tax_id);
		bankAccount = (PopupEditText) view.findViewById(R.id.networkbuilder__bank_account);
		bankRouting = (PopupEditText) view.findViewById(R.id.networkbuilder__bank_routing);
		usCitizen = (CheckBox) view.findViewById(R.id.networkbuilder__us_citizen);
		address = new AddressFields(view.findViewById(R.id.networkbuilder__bill_address), commonsService.getSettings());

		firstName.setValidator(new NameValidator(res, R.string.stencil__authenticator_firstname_required, R.string.stencil__authenticator_firstname_invalid));
		lastName.setValidator(new NameValidator(res, R.string.stencil__authenticator_lastname_required, R.string.stencil__authenticator_lastname_invalid));
		email.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));
		phone.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_phone_required));
		birthDate.setValidator(new EmptyValidator(res, R.string.networkbuilder__birth_date_required));
		ssn.setValidator(new SSNValidator(res, R.string.networkbuilder__ssn_required, R.string.networkbuilder__ssn_invalid));
		bankAccount.setValidator(new EmptyValidator(res, R.string.networkbuilder__bank_account_required));
		// businessName and fedTaxId get no validator, so either may be left blank.
		bankRouting.setValidator(new EmptyValidator(res, R.string.networkbuilder__bank_routing_required));

		// the request starts from the distributor's own profile
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			firstName.setText(profile.firstName);
			lastName.setText(profile.lastName);
			email.setText(profile.email.split("#")[0]);
			phone.setText(profile.mobilePhone);
		} catch (LeapException e) {
			// On a profile failure the fields simply stay empty and the view remains usable.
			e.printStackTrace();
		}
	}

	@Override
	public void clearFields() {
		for (PopupEditText field : new PopupEditText[] { firstName, lastName, email, phone, birthDate, ssn, businessName,
				fedTaxId, bankAccount, bankRouting })
			field.setText("");
		address.clear();
	}

	@Override
	public MerchantPojo getData() {
		MerchantPojo merchant = new MerchantPojo();
		try {
			// The profile is fetched again on each call, not cached from onViewCreated; on failure
			// SubscriberId stays unset while the rest is still built.
			merchant.SubscriberId = mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
		} catch (LeapException e) {
			e.printStackTrace();
		}
		merchant.CorporateId = Utils.getCurrentMemberId(context, mobileLibraryManager);
		merchant.FirstName = firstName.getText().toString().trim();
		merchant.LastName = lastName.getText().toString().trim();
		merchant.Email = email.getText().toString().trim();
		merchant.Phone = phone.getText().toString().trim();
		// The birth date is the only text value not trimmed, so it is sent exactly as typed.
		merchant.DateOfBirth = birthDate.getText().toString();
		merchant.SSN = ssn.getText().toString().trim();
		merchant.BusinessName = businessName.getText().toString().trim();
		merchant.FedTaxId = fedTaxId.getText().toString().trim();
		merchant.BankAccount = bankAccount.getText().toString().trim();
		merchant.BankRouting = bankRouting.getText().toString().trim();
		// The checkbox maps to "Y" or "N", and the issuing country is fixed to "USA".
		merchant.USCitizen = usCitizen.isChecked() ? "Y" : "N";
		merchant.IssuanceCountry = "USA";
		Address typed = address.get();
		SimpleAddress simple = new SimpleAddress();
		simple.Address1 = typed.Address1;
		simple.City = typed.City;
		simple.State = typed.State;
		simple.Zip = typed.Zip;
		simple.Country = typed.Country;
		merchant.Address = simple;
		return merchant;
	}
}
