package com.nordenia.stencil.lib.ui.util;

/**
 * Display names built from identifiers.
 */
public class NameUtils {

	private NameUtils() {
	}

	/**
	 * A catalog's title from its name: '-' and '_' become spaces and each word starts upper case,
	 * e.g. "spring-catalog_2016" gives "Spring Catalog 2016".
	 */
	public static String beautifyCatalogName(String catalogName) {
		StringBuilder title = new StringBuilder();
		for (String word : catalogName.trim().split("[-_\\s]+")) {
			if (word.length() > 0) {
				if (title.length() > 0) {
					title.append(' ');
				}
				title.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
		}
		return title.toString();
	}
}
