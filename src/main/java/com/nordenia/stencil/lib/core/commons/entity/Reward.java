/*
 * Mutable holder for a reward's category, price, currency id, name and sku, plus a count; the
 * factory copies the five text arguments and always starts quantity at zero.
 */
package com.nordenia.stencil.lib.core.commons.entity;

public class Reward {
	
	
	public String category;     
    public String price;
    public String currencyId;
    public String name;
    public String sku;
    public int quantity;
    
	public static Reward create(String category, String price, String currencyId, String name, String sku) {
		Reward rew = new Reward();
		rew.category = category;
		rew.price = price;
		rew.currencyId = currencyId;
		rew.name = name;
		rew.sku = sku;
		rew.quantity = 0;
		
		return rew;
	}
}
