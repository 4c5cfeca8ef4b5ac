/*
 * Key/value pair whose create method just copies both arguments into the public fields.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

public class CatalogMandatory {
	public String key;
	public String value;
	
	public static CatalogMandatory create( String key, String value ) {
		CatalogMandatory cm = new CatalogMandatory();
		cm.key 	= key;
		cm.value 	= value;
		
		return cm;
	}
}
