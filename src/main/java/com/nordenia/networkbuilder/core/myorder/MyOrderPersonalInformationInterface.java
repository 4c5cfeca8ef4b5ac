/*
 * Declares what a personal-information screen in the order flow must provide: setup from its root
 * view and a stored JSON string, moving data between JSON, Consumer and Address objects and the
 * screen, and producing a SubmitOrder and the shipping and billing addresses.
 */
package com.nordenia.networkbuilder.core.myorder;

import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;

import org.json.JSONException;
import org.json.JSONObject;

public interface MyOrderPersonalInformationInterface {
	
	public void onViewCreated(View rootView, String jsonData);
	
	public JSONObject getSearchMemberJson() throws JSONException;
	
	/**
	 * Both JSON methods declare JSONException, so callers must handle JSON that cannot be read or
	 * built.
	 */
	public void fillData(JSONObject json) throws JSONException;
	
	public void clearAllField();
	
	public void fillAddress();
	
	public void fillShipAddress(Address address);
	
	public void fillBillAddress(Address address);
	
	public void fillMailAddress(Address address);
	
	public void fillConsumer(Consumer c);
	
	public SubmitOrder getSubmitOrder(SubmitOrder submitOrder);
	
	public Address getShippingAddress();
	
	public Address getBillingAddress();
	
}
