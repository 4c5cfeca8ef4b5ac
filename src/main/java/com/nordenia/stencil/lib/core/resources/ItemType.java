/*
 * Two kinds of list item: category or resource.
 */
package com.nordenia.stencil.lib.core.resources;

public enum ItemType{
	ITEM_CATEGORY,ITEM_RESOURCE
}
