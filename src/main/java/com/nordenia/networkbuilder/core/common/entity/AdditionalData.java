/*
 * Name and value pair that several payment and order entities attach as extra data.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

public class AdditionalData {
	@Expose
	public String Name;
	@Expose
    public String Value;
}
