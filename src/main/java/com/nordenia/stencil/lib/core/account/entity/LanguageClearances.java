package com.nordenia.stencil.lib.core.account.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Languages and Clearances Entity to manage the needed information to change the UX.
 * Provide you be able to create a custom UX to allow the users to download/upgrade contents using a "Lanagues/clearance (Tiers)" interface. 
 * 
 */
public class LanguageClearances {
	/**
	 * Text to be placed as filter. Your app will use this information to "Search" and "Group" the
	 * catalogs. This entity give the possibility to use
	 * a custom UX to allow the users to download/upgrade contents using a "Lanagues (Tiers)" interface.
	 */
	public String HomeFilter;
	
	/**
	 * List of Iso Language Id that exist on the current
     * credential for the user.
	 */
	public List<String> DownloadableIsos;

	/**
	 * Starts with an empty filter and an empty list, so readers get empty values instead of null
	 * until something fills them.
	 */
	public LanguageClearances() {
		HomeFilter = "";
		DownloadableIsos = new ArrayList<String>();
	}
}
