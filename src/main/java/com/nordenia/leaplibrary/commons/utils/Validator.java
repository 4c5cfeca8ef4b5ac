package com.nordenia.leaplibrary.commons.utils;

import java.util.regex.Pattern;

/**
 * Format checks of the values the services receive.
 */
public class Validator {

	private static final Pattern ACCOUNT_CODE = Pattern.compile("[A-Za-z0-9]+");
	private static final Pattern ALPHANUMERIC = Pattern.compile("[\\p{L}\\p{N}]+");
	private static final Pattern ALPHANUMERIC_WITH_SPACES = Pattern.compile("[\\p{L}\\p{N} ]*[\\p{L}\\p{N}][\\p{L}\\p{N} ]*");
	private static final Pattern GUID = Pattern.compile(
			"\\{?[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\}?");
	private static final Pattern MAIL = Pattern.compile(
			"[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
	/** ShortGUID: the first 22 characters of a Base64 text, '/' and '+' turned into '_' (lower-cased by some callers) */
	private static final Pattern SHORT_GUID = Pattern.compile("[A-Za-z0-9_=]{22}");
	/** A PIN has six digits */
	private static final Pattern PIN = Pattern.compile("[0-9]{6}");
	/** A PIN in which the hidden positions are given as 'X' */
	private static final Pattern PIN_WITH_MASK = Pattern.compile("[0-9X]{6}");

	private static boolean matches(Pattern pattern, String value) {
		return value != null && pattern.matcher(value).matches();
	}

	public static boolean isValidAccountCode(String accountCode) {
		return matches(ACCOUNT_CODE, accountCode);
	}

	public static boolean isValidAlphanumeric(String value) {
		return matches(ALPHANUMERIC, value);
	}

	public static boolean isValidAlphanumericWithSpaces(String value) {
		return matches(ALPHANUMERIC_WITH_SPACES, value);
	}

	public static boolean isValidGuid(String guid) {
		return matches(GUID, guid);
	}

	public static boolean isValidMail(String mail) {
		return matches(MAIL, mail);
	}

	public static boolean isValidShortGuid(String shortGuid) {
		return matches(SHORT_GUID, shortGuid);
	}

	public static boolean validationPin(String pin) {
		return matches(PIN, pin);
	}

	public static boolean validationPinWithMask(String pin) {
		return matches(PIN_WITH_MASK, pin);
	}
}
