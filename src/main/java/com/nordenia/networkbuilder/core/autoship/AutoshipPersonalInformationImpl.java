/*
 * Binds the autoship shipping-address screen to an AutoshipOrder. onViewCreated must run first to
 * find the order label and wrap the address block in AddressFields. setData then shows the order's
 * ID and names and loads its AutoshipAddress. getShippingAddress reads the typed address back but
 * takes first name, last name and phone from the address last given to setData.
 */
package com.nordenia.networkbuilder.core.autoship;

import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.util.AddressFields;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;

/**
 * The shipping address form of my autoship (layout networkbuilder__fragment_autoship_shippig_information):
 * shows the autoship order and edits its AutoshipAddress.
 */
public class AutoshipPersonalInformationImpl implements AutoshipPersonalInformationInterface {

	@Inject
	private CommonsService commonsService;

	private TextView orderText;
	private AddressFields shipAddress;
	/**
	 * The order's address from setData; null until setData runs, and fillShipAddress leaves it as
	 * it is, so name and phone still come from the order.
	 */
	private Address address;

	@Override
	public void onViewCreated(View view) {
		orderText = (TextView) view.findViewById(R.id.networkbuilder__autoship_order);
		shipAddress = new AddressFields(view.findViewById(R.id.networkbuilder__ship_address), commonsService.getSettings());
	}

	@Override
	public void setData(AutoshipOrder order) {
		// The string resource is formatted with three arguments in this order: order ID, first
		// name, last name.
		orderText.setText(orderText.getResources().getString(R.string.networkbuilder__autoship_order, order.OrderID,
				order.FirstName, order.LastName));
		address = order.AutoshipAddress;
		shipAddress.fill(address);
	}

	@Override
	public void fillShipAddress(Address address) {
		shipAddress.fill(address);
	}

	@Override
	public Address getShippingAddress() {
		Address typed = shipAddress.get();
		// keep the recipient's name and phone of the order's address
		if (address != null) {
			typed.FirstName = address.FirstName;
			typed.LastName = address.LastName;
			typed.Phone = address.Phone;
		}
		return typed;
	}
}
