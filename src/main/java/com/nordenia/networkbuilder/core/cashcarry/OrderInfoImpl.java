/*
 * Backs the buyer step of a public cash & carry order. onViewCreated finds the fields and sets
 * validators, setData adopts the flow's OrderPojo, and getData writes the typed buyer into that
 * pojo's Consumer. fillConsumer and fillBillAddress push known values back into the fields. The
 * distributor ID field has no validator and is sent as the Consumer's CorporateID even when blank.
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

/**
 * The buyer's form of a cash &amp; carry public order (layout cashcarry__fragment_order_info): the
 * distributor who refers the buyer (optional), names, contact and billing address. Its data is the
 * Consumer of the flow's OrderPojo.
 */
public class OrderInfoImpl implements OrderInfoInterface {

	@Inject
	private CommonsService commonsService;

	private PopupEditText distributorId;
	private PopupEditText firstName;
	private PopupEditText lastName;
	private PopupEditText email;
	private PopupEditText phone;
	private AddressFields billAddress;
	/**
	 * Starts as an empty pojo so getData has a target before setData is called.
	 */
	private OrderPojo data = new OrderPojo();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Resources res = view.getResources();
		distributorId = (PopupEditText) view.findViewById(R.id.networkbuilder__distributor_id);
		firstName = (PopupEditText) view.findViewById(R.id.networkbuilder__first_name);
		lastName = (PopupEditText) view.findViewById(R.id.networkbuilder__last_name);
		email = (PopupEditText) view.findViewById(R.id.networkbuilder__email);
		phone = (PopupEditText) view.findViewById(R.id.networkbuilder__phone);
		billAddress = new AddressFields(view.findViewById(R.id.networkbuilder__bill_address), commonsService.getSettings());

		firstName.setValidator(new NameValidator(res, R.string.stencil__authenticator_firstname_required, R.string.stencil__authenticator_firstname_invalid));
		lastName.setValidator(new NameValidator(res, R.string.stencil__authenticator_lastname_required, R.string.stencil__authenticator_lastname_invalid));
		email.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));
		phone.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_phone_required));
	}

	@Override
	public OrderPojo setData(OrderPojo data) {
		// Only stores the pojo, turning null into a fresh OrderPojo; the fields are filled through
		// fillConsumer and fillBillAddress.
		this.data = data != null ? data : new OrderPojo();
		return this.data;
	}

	@Override
	public OrderPojo getData() {
		// Creates an empty Order when missing, so the returned pojo always carries one.
		if (data.submitOrder.Order == null)
			data.submitOrder.Order = new Order();
		// Keeps an existing Consumer so its fields not on this form survive.
		Consumer consumer = data.submitOrder.Consumer != null ? data.submitOrder.Consumer : new Consumer();
		// An empty distributor ID is sent as an empty string, not null.
		consumer.CorporateID = distributorId.getText().toString().trim();
		consumer.FirstName = firstName.getText().toString().trim();
		consumer.LastName = lastName.getText().toString().trim();
		consumer.Email = email.getText().toString().trim();
		consumer.Phone = phone.getText().toString().trim();
		consumer.BillAddress = billAddress.get();
		data.submitOrder.Consumer = consumer;
		return data;
	}

	@Override
	public void fillBillAddress(Address address) {
		billAddress.fill(address);
	}

	@Override
	public void fillConsumer(Consumer consumer) {
		// Copies only the ID, names and contact, without storing the consumer, so getData still
		// edits data's own Consumer; the billing address comes through fillBillAddress.
		distributorId.setText(consumer.CorporateID);
		firstName.setText(consumer.FirstName);
		lastName.setText(consumer.LastName);
		email.setText(consumer.Email);
		phone.setText(consumer.Phone);
	}
}
