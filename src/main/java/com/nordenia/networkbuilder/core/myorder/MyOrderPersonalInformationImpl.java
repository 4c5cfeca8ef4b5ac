/*
 * Binds the ship-to form's fields, fills them from an order's JSON or from a Consumer, and builds
 * the Order and Consumer of a SubmitOrder from what is typed. onViewCreated must run before any
 * other method: it finds the views, sets the validators and loads the shipping methods from the
 * "ShippingMethods_en" setting. It also keeps memberType, which later goes out as the search's
 * MemberType and the order's PriceType. The consumer and mailAddress fields carry what
 * fillConsumer or fillMailAddress loaded over to getSubmitOrder, and clearAllField resets them.
 */
package com.nordenia.networkbuilder.core.myorder;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.enroll.entity.ShippingMethod;
import com.nordenia.networkbuilder.util.AddressFields;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ship-to form of my order (layout layout_myorder_shippig_information): the member the order is for
 * (found with SearchMember), contact, shipping method and the shipping and billing addresses. Its data is
 * the Order and Consumer of the flow's SubmitOrder.
 */
public class MyOrderPersonalInformationImpl implements MyOrderPersonalInformationInterface {

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private CommonsService commonsService;

	/**
	 * Used by fillData to map the order JSON onto Order fields by name.
	 */
	private final Gson gson = new Gson();

	private Context context;
	/**
	 * The jsonData handed to onViewCreated, kept as is and sent as both MemberType and PriceType.
	 */
	private String memberType;
	private PopupEditText memberId;
	private PopupEditText firstName;
	private PopupEditText lastName;
	private PopupEditText email;
	private PopupEditText phone;
	private PopupEditAdapter shipMethod;
	/**
	 * Same order as the dropdown's options, so option i of shipMethod is shippingMethods.get(i);
	 * fillData and getSubmitOrder rely on this to turn ids into positions and back.
	 */
	private final List<ShippingMethod> shippingMethods = new ArrayList<ShippingMethod>();
	private CheckBox sameAddress;
	private AddressFields shipAddress;
	private AddressFields billAddress;
	/**
	 * Set by fillMailAddress or fillConsumer; while null, getSubmitOrder uses the shipping address
	 * as the mail address.
	 */
	private Address mailAddress;
	/**
	 * The consumer loaded by fillConsumer, updated in place by getSubmitOrder so its other fields
	 * are kept.
	 */
	private Consumer consumer;

	@Override
	public void onViewCreated(View rootView, String jsonData) {
		context = rootView.getContext();
		memberType = jsonData;
		Resources res = rootView.getResources();

		memberId = (PopupEditText) rootView.findViewById(R.id.networkbuilder__member_id);
		firstName = (PopupEditText) rootView.findViewById(R.id.networkbuilder__first_name);
		lastName = (PopupEditText) rootView.findViewById(R.id.networkbuilder__last_name);
		email = (PopupEditText) rootView.findViewById(R.id.networkbuilder__email);
		phone = (PopupEditText) rootView.findViewById(R.id.networkbuilder__phone);
		shipMethod = (PopupEditAdapter) rootView.findViewById(R.id.stencil__myorder_personal_shipping_method);
		sameAddress = (CheckBox) rootView.findViewById(R.id.networkbuilder__same_address);
		// Read once and shared by both address field sets and the shipping method lookup below.
		List<Setting> settings = commonsService.getSettings();
		shipAddress = new AddressFields(rootView.findViewById(R.id.networkbuilder__ship_address), settings);
		billAddress = new AddressFields(rootView.findViewById(R.id.networkbuilder__bill_address), settings);

		firstName.setValidator(new NameValidator(res, R.string.stencil__authenticator_firstname_required, R.string.stencil__authenticator_firstname_invalid));
		lastName.setValidator(new NameValidator(res, R.string.stencil__authenticator_lastname_required, R.string.stencil__authenticator_lastname_invalid));
		email.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));
		phone.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_phone_required));
		shipMethod.setValidator(new EmptyValidator(res, R.string.stencil__enroll_shipping_method_required));

		String value = null;
		// The loop does not stop at the first match, so if several settings share the key the last
		// one wins; with none, value stays null and an empty array is parsed, leaving the list
		// empty.
		for (Setting setting : settings) {
			if (setting.key.equals("ShippingMethods_en"))
				value = setting.value;
		}
		try {
			JSONArray methods = new JSONArray(value == null ? "[]" : value);
			for (int i = 0; i < methods.length(); i++) {
				ShippingMethod method = new ShippingMethod();
				method.id = methods.getJSONObject(i).getString("id");
				method.description = methods.getJSONObject(i).getString("description");
				shippingMethods.add(method);
			}
		} catch (JSONException e) {
			// A malformed entry ends the parse; the methods read before it stay in the list and
			// the dropdown still gets them.
			e.printStackTrace();
		}
		shipMethod.setAdapter(new ArrayAdapter<ShippingMethod>(context, android.R.layout.simple_dropdown_item_1line, shippingMethods));

		// Checking "same address" hides the billing fields; getBillingAddress then reads the
		// shipping fields instead.
		sameAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				billAddress.setVisible(!isChecked);
			}
		});
		// The listener only fires on a change, so the checkbox's starting state is applied here by
		// hand.
		billAddress.setVisible(!sameAddress.isChecked());
	}

	/** The member the order is for: the one searched for, else the current member */
	private String getMemberId() {
		String id = memberId.getText().toString().trim();
		// A blank or all-space entry, for example "  ", trims to length 0 and falls back to the
		// current member's id.
		return id.length() > 0 ? id : Utils.getCurrentMemberId(context, mobileLibraryManager);
	}

	@Override
	public JSONObject getSearchMemberJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("MemberId", getMemberId());
		json.put("MemberType", memberType);
		return json;
	}

	@Override
	public void fillData(JSONObject json) throws JSONException {
		Order order = gson.fromJson(json.toString(), Order.class);
		memberId.setText(order.CustomerID);
		firstName.setText(order.FirstName);
		lastName.setText(order.LastName);
		email.setText(order.Email);
		phone.setText(order.Phone);
		// When an id matches, option i is selected; with no match, the dropdown keeps its current
		// option.
		for (int i = 0; i < shippingMethods.size(); i++) {
			if (shippingMethods.get(i).id.equals(order.ShipMethod))
				shipMethod.setOption(i);
		}
		shipAddress.fill(order.ShippingAddress);
		billAddress.fill(order.BillingAddress);
	}

	@Override
	public void clearAllField() {
		// Cleared so that the next getSubmitOrder builds a new Consumer and the mail address falls
		// back to the shipping address.
		consumer = null;
		mailAddress = null;
		for (PopupEditText field : new PopupEditText[] { memberId, firstName, lastName, email, phone })
			field.setText("");
		shipAddress.clear();
		billAddress.clear();
	}

	@Override
	public void fillAddress() {
		// Copies the shipping fields into the billing fields only while the checkbox is checked;
		// otherwise the billing fields are left as typed.
		if (sameAddress.isChecked())
			billAddress.fill(shipAddress.get());
	}

	@Override
	public void fillShipAddress(Address address) {
		shipAddress.fill(address);
	}

	@Override
	public void fillBillAddress(Address address) {
		billAddress.fill(address);
	}

	@Override
	public void fillMailAddress(Address address) {
		mailAddress = address;
	}

	@Override
	public void fillConsumer(Consumer c) {
		consumer = c;
		// The consumer's CorporateID goes into the member id field, so getMemberId later returns
		// it as the order's CustomerID.
		memberId.setText(c.CorporateID);
		firstName.setText(c.FirstName);
		lastName.setText(c.LastName);
		email.setText(c.Email);
		phone.setText(c.Phone);
		mailAddress = c.MailAddress;
	}

	@Override
	public SubmitOrder getSubmitOrder(SubmitOrder submitOrder) {
		if (submitOrder == null)
			submitOrder = new SubmitOrder();
		// An Order already in submitOrder is reused, so any of its fields not set below keep their
		// values.
		Order order = submitOrder.Order != null ? submitOrder.Order : new Order();
		order.CustomerID = getMemberId();
		// CustomerID is the member the order is for, while CorporateID is always the member using
		// the app, even when the two differ.
		order.CorporateID = Utils.getCurrentMemberId(context, mobileLibraryManager);
		order.FirstName = firstName.getText().toString().trim();
		order.LastName = lastName.getText().toString().trim();
		order.Email = email.getText().toString().trim();
		order.Phone = phone.getText().toString().trim();
		int method = shipMethod.getOption();
		// getOption returns -1 when nothing is chosen, and ShipMethod is then sent as null.
		order.ShipMethod = method > -1 ? shippingMethods.get(method).id : null;
		order.PriceType = memberType;
		order.OrderType = "Order";
		order.ShippingAddress = getShippingAddress();
		order.BillingAddress = getBillingAddress();
		submitOrder.Order = order;

		// The Consumer mirrors the order's names, contact and addresses.
		Consumer c = consumer != null ? consumer : new Consumer();
		c.CorporateID = order.CustomerID;
		c.FirstName = order.FirstName;
		c.LastName = order.LastName;
		c.Email = order.Email;
		c.Phone = order.Phone;
		c.ShipAddress = order.ShippingAddress;
		c.BillAddress = order.BillingAddress;
		// For example, with nothing loaded by fillConsumer or fillMailAddress, the consumer's mail
		// address is the order's shipping address.
		c.MailAddress = mailAddress != null ? mailAddress : order.ShippingAddress;
		submitOrder.Consumer = c;
		return submitOrder;
	}

	@Override
	public Address getShippingAddress() {
		Address address = shipAddress.get();
		// The names and phone always come from the personal fields, overriding whatever the
		// address fields hold.
		address.FirstName = firstName.getText().toString().trim();
		address.LastName = lastName.getText().toString().trim();
		address.Phone = phone.getText().toString().trim();
		return address;
	}

	@Override
	public Address getBillingAddress() {
		// When "same address" is checked, the shipping fields are read and anything left in the
		// hidden billing fields is ignored.
		Address address = sameAddress.isChecked() ? shipAddress.get() : billAddress.get();
		address.FirstName = firstName.getText().toString().trim();
		address.LastName = lastName.getText().toString().trim();
		address.Phone = phone.getText().toString().trim();
		return address;
	}
}
