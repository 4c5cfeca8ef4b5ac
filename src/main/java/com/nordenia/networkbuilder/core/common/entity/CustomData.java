/*
 * Name and value pair exposed to Gson.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

public class CustomData {
	@Expose
	public String Name;
	@Expose
	public String Value;
}
