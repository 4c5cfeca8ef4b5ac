/*
 * Names the columns read from the payments table, with constants that index a cursor built from
 * this projection.
 */
package com.nordenia.networkbuilder.core.cashcarry.interfaces;

public interface PaymentsQuery {

	public static final String PROJECTION[] = { "payments._id", "payments.cart_id", "payments.type", "payments.date", "payments.amount", };

	/**
	 * Each constant is the position of its column in PROJECTION, so the two must be changed
	 * together.
	 */
	public static final int ID = 0;
	public static final int CARTID = 1;
	public static final int TYPE = 2;
	public static final int DATE = 3;
	public static final int AMOUNT = 4;
}
