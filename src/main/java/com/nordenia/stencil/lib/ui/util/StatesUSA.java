/*
 * Maps US state and territory full names to their two-letter postal codes and back, using two
 * tables built once in the static initializer. Full names are stored upper case, so every lookup
 * upper-cases its argument first. A lookup that finds nothing returns an empty string, never null.
 * The reverse table is built by inverting the forward one, so it must be filled only after every
 * pair has been added.
 */
package com.nordenia.stencil.lib.ui.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatesUSA {

	/**
	 * Keys are upper-case full names, including DC and four territories; values are the two-letter
	 * codes, each used only once.
	 */
	private static final Map<String, String> codes = new HashMap<String, String>();
	/**
	 * Code-to-name table; it stays empty until the end of the static block.
	 */
	private static final Map<String, String> fullnames;

	static
	{
		codes.put("ALABAMA", "AL");
		codes.put("ALASKA", "AK");
		codes.put("ARIZONA", "AZ");
		codes.put("ARKANSAS", "AR");
		codes.put("CALIFORNIA", "CA");
		codes.put("COLORADO", "CO");
		codes.put("CONNECTICUT", "CT");
		codes.put("DELAWARE", "DE");
		codes.put("DISTRICT OF COLUMBIA", "DC");
		codes.put("FLORIDA", "FL");
		codes.put("GEORGIA", "GA");
		codes.put("GUAM", "GU");
		codes.put("HAWAII", "HI");
		codes.put("IDAHO", "ID");
		codes.put("ILLINOIS", "IL");
		codes.put("INDIANA", "IN");
		codes.put("IOWA", "IA");
		codes.put("KANSAS", "KS");
		codes.put("KENTUCKY", "KY");
		codes.put("LOUISIANA", "LA");
		codes.put("MAINE", "ME");
		codes.put("MARYLAND", "MD");
		codes.put("MASSACHUSETTS", "MA");
		codes.put("MICHIGAN", "MI");
		codes.put("MINNESOTA", "MN");
		codes.put("MISSISSIPPI", "MS");
		codes.put("MISSOURI", "MO");
		codes.put("MONTANA", "MT");
		codes.put("NEBRASKA", "NE");
		codes.put("NEVADA", "NV");
		codes.put("NEW HAMPSHIRE", "NH");
		codes.put("NEW JERSEY", "NJ");
		codes.put("NEW MEXICO", "NM");
		codes.put("NEW YORK", "NY");
		codes.put("NORTH CAROLINA", "NC");
		codes.put("NORTH DAKOTA", "ND");
		codes.put("OHIO", "OH");
		codes.put("OKLAHOMA", "OK");
		codes.put("OREGON", "OR");
		codes.put("PENNSYLVANIA", "PA");
		codes.put("PUERTO RICO", "PR");
		codes.put("RHODE ISLAND", "RI");
		codes.put("SOUTH CAROLINA", "SC");
		codes.put("SOUTH DAKOTA", "SD");
		codes.put("TENNESSEE", "TN");
		codes.put("TEXAS", "TX");
		codes.put("UTAH", "UT");
		codes.put("VERMONT", "VT");
		codes.put("VIRGIN ISLANDS", "VI");
		codes.put("VIRGINIA", "VA");
		codes.put("WASHINGTON", "WA");
		codes.put("WEST VIRGINIA", "WV");
		codes.put("WISCONSIN", "WI");
		codes.put("WYOMING", "WY");


		// Inverting after all puts gives one entry per code, since no code repeats; moving this
		// above the puts would leave it empty.
		fullnames = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : codes.entrySet())
		{
			fullnames.put(entry.getValue(), entry.getKey());
		}
	}

	/**
	 * Upper-cases the name before lookup, so "New York" becomes "NEW YORK" and returns "NY"; an
	 * unknown name returns "". The name must not be null, because toUpperCase is called on it
	 * directly.
	 */
	public static String getAbbreviation(String stateFullName)
	{
		String result = codes.get(stateFullName.toUpperCase());
		if (result == null) result = "";
		return result;
	}

	/**
	 * Unlike getAbbreviation, a null code returns ""; "ny" is upper-cased to "NY" and returns "NEW
	 * YORK".
	 */
	public static String getFullName(String abbreviation)
	{
		String result = null;
		if (abbreviation != null) {
			result = fullnames.get(abbreviation.toUpperCase());
		}
		if (result == null) result = "";
		return result;
	}

	/**
	 * Returns a new list on each call, so the caller may change it; names come back upper case in
	 * String natural order.
	 */
	public static List<String> getFullNameStatesOrdered()
	{
		List<String> result = new ArrayList<String>(codes.keySet());
		Collections.sort(result);
		return result;
	}
}
