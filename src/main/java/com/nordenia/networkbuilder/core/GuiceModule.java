/*
 * Maps each of the eight form interfaces to its one implementation class, so injecting an
 * interface gives the matching form. No binding names a scope, so Guice builds a fresh
 * implementation at every injection point and fills its @Inject fields, such as CommonsService, on
 * the way.
 */
package com.nordenia.networkbuilder.core;

import com.google.inject.AbstractModule;
import com.nordenia.networkbuilder.core.autoship.AutoshipPersonalInformationImpl;
import com.nordenia.networkbuilder.core.autoship.AutoshipPersonalInformationInterface;
import com.nordenia.networkbuilder.core.cashcarry.EnrollInfoImpl;
import com.nordenia.networkbuilder.core.cashcarry.EnrollInfoInterface;
import com.nordenia.networkbuilder.core.cashcarry.MerchantAccountImpl;
import com.nordenia.networkbuilder.core.cashcarry.MerchantAccountInterface;
import com.nordenia.networkbuilder.core.cashcarry.OrderInfoImpl;
import com.nordenia.networkbuilder.core.cashcarry.OrderInfoInterface;
import com.nordenia.networkbuilder.core.cashcarry.OrderInfoPrivateImpl;
import com.nordenia.networkbuilder.core.cashcarry.OrderInfoPrivateInterface;
import com.nordenia.networkbuilder.core.enroll.EnrollPersonalInformationImpl;
import com.nordenia.networkbuilder.core.enroll.EnrollPersonalInformationInterface;
import com.nordenia.networkbuilder.core.myorder.MyOrderPersonalInformationImpl;
import com.nordenia.networkbuilder.core.myorder.MyOrderPersonalInformationInterface;
import com.nordenia.networkbuilder.ui.shopfactor.PreEnrollPersonalInformationImpl;
import com.nordenia.networkbuilder.ui.shopfactor.PreEnrollPersonalInformationInterface;

/**
 * The network builder's forms: each screen gets its own instance of its form.
 */
public class GuiceModule extends AbstractModule {
	@Override
	protected void configure() {
		// These are linked bindings: Guice constructs the Impl class itself, so an implementation
		// needs a constructor Guice can call, and its field injection only happens when the form
		// is obtained through the injector.
		bind(EnrollPersonalInformationInterface.class).to(EnrollPersonalInformationImpl.class);
		bind(AutoshipPersonalInformationInterface.class).to(AutoshipPersonalInformationImpl.class);
		bind(MyOrderPersonalInformationInterface.class).to(MyOrderPersonalInformationImpl.class);
		bind(EnrollInfoInterface.class).to(EnrollInfoImpl.class);
		bind(OrderInfoInterface.class).to(OrderInfoImpl.class);
		bind(OrderInfoPrivateInterface.class).to(OrderInfoPrivateImpl.class);
		bind(MerchantAccountInterface.class).to(MerchantAccountImpl.class);
		// This is the one binding whose implementation sits in the ui.shopfactor package rather
		// than under core.
		bind(PreEnrollPersonalInformationInterface.class).to(PreEnrollPersonalInformationImpl.class);
	}
}
