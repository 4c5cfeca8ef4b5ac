/*
 * Holds one purchasable product's SKU, title, price and list-selection state.
 */
package com.nordenia.stencil.lib.buy.entity;

public class Subscription	{
	
	public String sku;
	public String title;
	public String price;
	public boolean selected;
	
	@Override
	public String toString() {
		
		return this.title + " (" + this.price + ")";
	}
	
}
