/*
 * A Product subtype whose constructor passes the string "SpecialProduct" to the Product
 * constructor.
 */
package com.nordenia.networkbuilder.core.common.entity;

public class SpecialProduct extends Product{

	private static final long serialVersionUID = 1L;
	
	public SpecialProduct(){
		super("SpecialProduct");
	}		
	
}
