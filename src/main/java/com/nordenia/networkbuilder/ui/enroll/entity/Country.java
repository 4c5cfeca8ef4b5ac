/*
 * A country choice for a pop-up menu whose Gson-exposed description serves as both its title and
 * its text.
 */
package com.nordenia.networkbuilder.ui.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;

public class Country extends PopUpMenuItem {

	@Expose
	public String id;
	@Expose
	public String description;

	@Override
	public String toString() {
		return description;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return description;
	}

}
