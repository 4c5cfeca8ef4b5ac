package com.nordenia.networkbuilder.core.timezones;

/**
 * A time zone of the company's time zones table.
 */
public class TimeZone {

	public String rowId;
	public String id;
	public String description;

	public static TimeZone create(String rowId, String id, String description) {
		TimeZone timeZone = new TimeZone();
		timeZone.rowId = rowId;
		timeZone.id = id;
		timeZone.description = description;

		return timeZone;
	}

	@Override
	public String toString() {
		return description;
	}
}
