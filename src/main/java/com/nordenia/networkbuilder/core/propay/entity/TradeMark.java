/*
 * Simple id and description record whose toString returns only the description.
 */
package com.nordenia.networkbuilder.core.propay.entity;

public class TradeMark {
	public String description;
	public String gatewayId;
	public String id;


	@Override
	public String toString() {
		return this.description;
	}

}
