package com.nordenia.leaplibrary.jsonrpc.api;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 dates as exchanged with the server and kept in the database,
 * e.g. 2015-03-01T10:20:30.000Z. The int argument is the number of digits
 * of the second fractions (3: milliseconds).
 */
public class IsoDate {

	private static final Pattern ISO = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

	/**
	 * Writes the date in UTC; a null date gives null.
	 */
	public static String dateToString(Date date, int fractionDigits) {
		if (date == null) {
			return null;
		}
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
		calendar.setTime(date);
		StringBuilder sb = new StringBuilder(String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d",
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
		if (fractionDigits > 0) {
			String millis = String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND));
			while (millis.length() < fractionDigits) {
				millis += "0";
			}
			sb.append('.').append(millis.substring(0, fractionDigits));
		}
		return sb.append('Z').toString();
	}

	/**
	 * Reads a date, a date and time, with or without fractions and zone
	 * (no zone means UTC). Null, "" and "null" give null; any other text
	 * that is not such a date throws an IllegalArgumentException.
	 */
	public static Date stringToDate(String text, int fractionDigits) {
		if (text == null) {
			return null;
		}
		String value = text.trim();
		if (value.length() == 0 || value.equals("null")) {
			return null;
		}
		Matcher m = ISO.matcher(value);
		if (!m.matches()) {
			throw new IllegalArgumentException("Not an ISO 8601 date: " + text);
		}
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
		calendar.clear();
		calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
				Integer.parseInt(m.group(3)),
				m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
				m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
				m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
		if (m.group(7) != null) {
			String millis = (m.group(7) + "00").substring(0, 3);
			calendar.set(Calendar.MILLISECOND, Integer.parseInt(millis));
		}
		long time = calendar.getTimeInMillis();
		String zone = m.group(8);
		if (zone != null && !zone.equals("Z")) {
			String digits = zone.substring(1).replace(":", "");
			int hours = Integer.parseInt(digits.substring(0, 2));
			int minutes = digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0;
			long offset = (hours * 60L + minutes) * 60000L;
			time = zone.charAt(0) == '+' ? time - offset : time + offset;
		}
		return new Date(time);
	}
}
