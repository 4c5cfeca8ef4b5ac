/*
 * Binds the pre-enrollment form's fields and turns what is typed into a PreEnrollRequest.
 * onViewCreated must run first: it finds the views, builds the address fields from the common
 * settings and sets the validators. getPreEnrollRequest builds one Address and uses it as the
 * shipping, billing and mailing address. clearForm empties every field and the address.
 */
package com.nordenia.networkbuilder.ui.shopfactor;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.enroll.entity.PreEnrollRequest;
import com.nordenia.networkbuilder.util.AddressFields;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

/**
 * The lead's form of the pre-enrollment (layout networkbuilder__fragment_pre_enroll_personal_information):
 * names, contact, birth date and address. Its data is the PreEnrollRequest sent with RegisterLead.
 */
public class PreEnrollPersonalInformationImpl implements PreEnrollPersonalInformationInterface {

	@Inject
	private CommonsService commonsService;

	private PopupEditText firstName;
	private PopupEditText middleName;
	private PopupEditText lastName;
	private PopupEditText email;
	private PopupEditText phone;
	private PopupEditText birthDate;
	private AddressFields address;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Resources res = view.getResources();
		firstName = (PopupEditText) view.findViewById(R.id.networkbuilder__first_name);
		middleName = (PopupEditText) view.findViewById(R.id.networkbuilder__middle_name);
		lastName = (PopupEditText) view.findViewById(R.id.networkbuilder__last_name);
		email = (PopupEditText) view.findViewById(R.id.networkbuilder__email);
		phone = (PopupEditText) view.findViewById(R.id.networkbuilder__phone);
		birthDate = (PopupEditText) view.findViewById(R.id.networkbuilder__birth_date);
		// The address group is the one laid out under the ship address id, and the settings shape
		// its fields.
		address = new AddressFields(view.findViewById(R.id.networkbuilder__ship_address), commonsService.getSettings());

		firstName.setValidator(new NameValidator(res, R.string.stencil__authenticator_firstname_required, R.string.stencil__authenticator_firstname_invalid));
		lastName.setValidator(new NameValidator(res, R.string.stencil__authenticator_lastname_required, R.string.stencil__authenticator_lastname_invalid));
		email.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));
		// The middle name and birth date get no validator, so the form accepts them left empty.
		phone.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_phone_required));
	}

	@Override
	public PreEnrollRequest getPreEnrollRequest() {
		PreEnrollRequest request = new PreEnrollRequest();
		request.FirstName = firstName.getText().toString().trim();
		request.MiddleName = middleName.getText().toString().trim();
		request.LastName = lastName.getText().toString().trim();
		request.Email = email.getText().toString().trim();
		request.Phone = phone.getText().toString().trim();
		// Unlike the other fields, the birth date is sent untrimmed, exactly as typed.
		request.DateOfBirth = birthDate.getText().toString();
		// The typed address takes its names and phone from the personal fields.
		Address typed = address.get();
		typed.FirstName = request.FirstName;
		typed.LastName = request.LastName;
		typed.Phone = request.Phone;
		// One Address object fills all three slots, so a later change to any one of them changes
		// all three.
		request.ShippingAddress = typed;
		request.BillingAddress = typed;
		request.MailingAddress = typed;
		return request;
	}

	@Override
	public void clearForm() {
		for (PopupEditText field : new PopupEditText[] { firstName, middleName, lastName, email, phone, birthDate })
			field.setText("");
		address.clear();
	}
}
