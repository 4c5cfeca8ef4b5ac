package com.nordenia.stencil.lib.ui.util;

import android.content.res.Resources;
import android.text.format.DateUtils;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Number formatting for prices and amounts: always a '.' decimal separator, no grouping, so that
 * the texts can be parsed back with {@link Double#parseDouble(String)}.
 */
public class NumberUtils {

	private NumberUtils() {
	}

	/**
	 * Splits an amount into its integer part and its two-digit cents, rounded half up.
	 * A text that isn't a number gives {"0", "00"}.
	 */
	public static String[] getDecimalNumberParts(String number) {
		String formatted = formatNumber(parse(number), 2);
		int dot = formatted.indexOf('.');
		return new String[] { formatted.substring(0, dot), formatted.substring(dot + 1) };
	}

	/** Whether the parts (from {@link #getDecimalNumberParts(String)}) hold an amount above zero. */
	public static boolean isPositive(String[] numberParts) {
		return parse(numberParts[0] + "." + numberParts[1]) > 0;
	}

	public static boolean equals(String[] numberParts, String[] otherNumberParts) {
		return Arrays.equals(numberParts, otherNumberParts);
	}

	/** The value with the given number of decimals, e.g. "1234.50". */
	public static String formatNumber(double value, int decimals) {
		return BigDecimal.valueOf(value).setScale(decimals, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/** The text of an amount field: as {@link #formatNumber(double, int)}, never a decimal comma whatever the locale. */
	public static String formatNumberWithComma(double value, int decimals) {
		return formatNumber(value, decimals);
	}

	public static double round(double value, int decimals) {
		return BigDecimal.valueOf(value).setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/** How long ago {@code time} was, seen at {@code now}, e.g. "5 minutes ago". */
	public static String timeAgo(Resources res, long time, long now) {
		return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
	}

	private static double parse(String number) {
		try {
			double value = Double.parseDouble(number.trim());
			return Double.isNaN(value) || Double.isInfinite(value) ? 0 : value;
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
