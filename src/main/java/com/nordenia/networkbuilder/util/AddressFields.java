/*
 * Wraps one address block: the constructor finds five fields inside container, gives four of them
 * checks, parses the states JSON and hands the list to the state field's dropdown. fill and get
 * convert the state between its id and its position in states, so both depend on the list built
 * here. clear empties the block, while setEnabled and setVisible lock or hide it as a whole.
 */
package com.nordenia.networkbuilder.util;

import android.content.res.Resources;
import android.view.View;
import android.widget.ArrayAdapter;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address fields of a network builder form (layout networkbuilder__view_address, included once per
 * address): binds them, sets their checks and moves an Address in and out. The states come from the
 * Setting States_en, else from SETTINGS_STATES_DEFAULT.
 */
public class AddressFields {

	private final View container;
	private final PopupEditText address1;
	private final PopupEditText address2;
	private final PopupEditText city;
	private final PopupEditAdapter state;
	private final PopupEditText zip;
	/**
	 * Same order as the dropdown's adapter, so option positions index straight into this list.
	 */
	private final List<State> states = new ArrayList<State>();

	public AddressFields(View container, List<Setting> settings) {
		this.container = container;
		address1 = (PopupEditText) container.findViewById(R.id.networkbuilder__address1);
		address2 = (PopupEditText) container.findViewById(R.id.networkbuilder__address2);
		city = (PopupEditText) container.findViewById(R.id.networkbuilder__city);
		state = (PopupEditAdapter) container.findViewById(R.id.networkbuilder__state);
		zip = (PopupEditText) container.findViewById(R.id.networkbuilder__zip);

		Resources res = container.getResources();
		address1.setValidator(new EmptyValidator(res, R.string.stencil__enroll_address_required));
		city.setValidator(new NameValidator(res, R.string.stencil__enroll_city_required, R.string.stencil__enroll_city_invalid));
		state.setValidator(new EmptyValidator(res, R.string.stencil__enroll_state_required));
		zip.setValidator(new EmptyValidator(res, R.string.stencil__enroll_zip_required));

		// If several settings share the key, the last one wins.
		String value = null;
		for (Setting setting : settings) {
			if (setting.key.equals("States_en"))
				value = setting.value;
		}
		if (value == null)
			value = res.getString(R.string.SETTINGS_STATES_DEFAULT);
		// A JSONException stops parsing but keeps the states read before it; the adapter is set
		// even when the list is empty.
		try {
			JSONArray statesJs = new JSONArray(value);
			for (int i = 0; i < statesJs.length(); i++) {
				JSONObject stateObj = statesJs.getJSONObject(i);
				State s = new State();
				s.id = stateObj.getString("id");
				s.description = stateObj.getString("description");
				states.add(s);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		state.setAdapter(new ArrayAdapter<State>(container.getContext(), android.R.layout.simple_dropdown_item_1line, states));
	}

	/** Shows the address (a null one leaves the fields as they are) */
	public void fill(Address address) {
		if (address == null)
			return;
		address1.setText(address.Address1);
		address2.setText(address.Address2);
		city.setText(address.City);
		// Stays -1 when no state id matches, including a null State, and setOption(-1) then leaves
		// no state chosen.
		int pos = -1;
		for (int i = 0; i < states.size(); i++) {
			if (states.get(i).id.equals(address.State))
				pos = i;
		}
		state.setOption(pos);
		zip.setText(address.Zip);
	}

	/** The address typed, with the state's id; the country is always USA */
	public Address get() {
		Address address = new Address();
		address.Address1 = address1.getText().toString();
		address.Address2 = address2.getText().toString();
		address.City = city.getText().toString();
		int pos = state.getOption();
		// -1 means nothing was picked, which gives an empty id.
		address.State = pos > -1 ? states.get(pos).id : "";
		address.Zip = zip.getText().toString();
		address.Country = "USA";
		return address;
	}

	public void clear() {
		address1.setText("");
		address2.setText("");
		city.setText("");
		state.setOption(-1);
		zip.setText("");
	}

	public void setEnabled(boolean enabled) {
		// The state field fits in this array because PopupEditAdapter is a PopupEditText.
		for (PopupEditText field : new PopupEditText[] { address1, address2, city, state, zip })
			field.setPoputEditEnabled(enabled);
	}

	/** Shows or hides the fields; hidden fields are not checked */
	public void setVisible(boolean visible) {
		// GONE also frees the space the block took in the form.
		container.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
