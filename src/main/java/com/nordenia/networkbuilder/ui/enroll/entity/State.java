/*
 * A state choice for a pop-up menu; toString returns its description, and unlike Country it
 * overrides neither getId nor getTitle.
 */
package com.nordenia.networkbuilder.ui.enroll.entity;

import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;

public class State extends PopUpMenuItem {

	public String id;
	public String description;

	@Override
	public String toString() {
		return description;
	}
}
