/*
 * Plain mutable holder for one cart's header fields and its list of CartItem rows, with no
 * behavior of its own.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import java.util.List;

public class Cart{
    public long id;
	public String name;
	public String partyId;
	public long creationDate;
	public String type;
	public String total;
	public String credit;
	public double pendingPayment;
	public String extraData;
	public int syncronized;
	public String buyerType;

	public List<CartItem> items;
	
	
}
