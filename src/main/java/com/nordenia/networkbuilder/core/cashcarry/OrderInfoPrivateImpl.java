/*
 * Backs the customer step of a distributor's cash & carry order. onViewCreated finds the fields
 * and adds validators only to those named in the comma-separated "fields_required" bundle string.
 * setData adopts the flow's OrderPojo, and getData writes the fields into its Consumer.
 * fillConsumer puts a found Consumer into the pojo and the form. clearAllField drops that Consumer
 * and empties the form, and editableField locks or unlocks all inputs.
 */
package com.nordenia.networkbuilder.core.cashcarry;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.util.AddressFields;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.util.Arrays;
import java.util.List;

/**
 * The customer's form of a distributor's cash &amp; carry order (layout cashcarry__fragment_private_order_info):
 * names, contact and billing address of the customer, typed or found with CCSearchMember. The fields named
 * in the "fields_required" argument (RequiredCustomerPersonalInfoFields) are required. Its data is the
 * Consumer of the flow's OrderPojo.
 */
public class OrderInfoPrivateImpl implements OrderInfoPrivateInterface {

	@Inject
	private CommonsService commonsService;

	private PopupEditText firstName;
	private PopupEditText lastName;
	private PopupEditText email;
	private PopupEditText phone;
	private AddressFields billAddress;
	private OrderPojo data = new OrderPojo();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Resources res = view.getResources();
		firstName = (PopupEditText) view.findViewById(R.id.networkbuilder__first_name);
		lastName = (PopupEditText) view.findViewById(R.id.networkbuilder__last_name);
		email = (PopupEditText) view.findViewById(R.id.networkbuilder__email);
		phone = (PopupEditText) view.findViewById(R.id.networkbuilder__phone);
		billAddress = new AddressFields(view.findViewById(R.id.networkbuilder__bill_address), commonsService.getSettings());

		// The bundle is dereferenced without a null check, so a caller must pass one. Example:
		// "firstName,email" yields [firstName, email], so only those two get validators; a missing
		// key gives [""], matching none, and names must match exactly, with no spaces after
		// commas.
		List<String> required = Arrays.asList(savedInstanceState.getString("fields_required", "").split(","));
		if (required.contains("firstName"))
			firstName.setValidator(new NameValidator(res, R.string.stencil__authenticator_firstname_required, R.string.stencil__authenticator_firstname_invalid));
		if (required.contains("lastName"))
			lastName.setValidator(new NameValidator(res, R.string.stencil__authenticator_lastname_required, R.string.stencil__authenticator_lastname_invalid));
		if (required.contains("email"))
			email.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));
		if (required.contains("phone"))
			phone.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_phone_required));
	}

	@Override
	public OrderPojo setData(OrderPojo data) {
		this.data = data != null ? data : new OrderPojo();
		return this.data;
	}

	@Override
	public OrderPojo getData() {
		// An empty Order is created when missing, so the returned pojo always carries one.
		if (data.submitOrder.Order == null)
			data.submitOrder.Order = new Order();
		// A Consumer stored by fillConsumer is reused, so getData overwrites its names, contact
		// and billing address while its other fields stay.
		Consumer consumer = data.submitOrder.Consumer != null ? data.submitOrder.Consumer : new Consumer();
		consumer.FirstName = firstName.getText().toString().trim();
		consumer.LastName = lastName.getText().toString().trim();
		consumer.Email = email.getText().toString().trim();
		consumer.Phone = phone.getText().toString().trim();
		consumer.BillAddress = billAddress.get();
		data.submitOrder.Consumer = consumer;
		return data;
	}

	@Override
	public void clearAllField() {
		// Dropping the Consumer makes the next getData start a new one instead of editing a
		// previously found member.
		data.submitOrder.Consumer = null;
		for (PopupEditText field : new PopupEditText[] { firstName, lastName, email, phone })
			field.setText("");
		billAddress.clear();
	}

	@Override
	public void editableField(boolean enabled) {
		// The same flag goes to the four text fields and the address block.
		for (PopupEditText field : new PopupEditText[] { firstName, lastName, email, phone })
			field.setPoputEditEnabled(enabled);
		billAddress.setEnabled(enabled);
	}

	@Override
	public void fillBillAddress(Address address) {
		billAddress.fill(address);
	}

	@Override
	public void fillConsumer(Consumer consumer) {
		// A null consumer is ignored, leaving both the fields and the pojo as they were.
		if (consumer == null)
			return;
		// The billing address isn't filled here; it comes through fillBillAddress.
		data.submitOrder.Consumer = consumer;
		firstName.setText(consumer.FirstName);
		lastName.setText(consumer.LastName);
		email.setText(consumer.Email);
		phone.setText(consumer.Phone);
	}
}
