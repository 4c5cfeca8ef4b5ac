/*
 * Guice bindings for party planning: each injection of PartyInfoInterface or CheckOutInterface
 * gets a new PartyInfoForm or CheckOutInfoForm, since no scope is given.
 */
package com.nordenia.partyplanning.core;

import com.google.inject.AbstractModule;
import com.nordenia.partyplanning.core.checkout.CheckOutInfoForm;
import com.nordenia.partyplanning.core.checkout.CheckOutInterface;
import com.nordenia.partyplanning.core.interfaces.PartyInfoForm;
import com.nordenia.partyplanning.core.interfaces.PartyInfoInterface;

public class GuiceModule extends AbstractModule {
	@Override
	protected void configure() {
		bind(PartyInfoInterface.class).to(PartyInfoForm.class);
		bind(CheckOutInterface.class).to(CheckOutInfoForm.class);
	}
}
