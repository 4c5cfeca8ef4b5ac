/*
 * Plain holder of three public strings; ComparatorLanguage sorts by dn.
 */
package com.nordenia.stencil.lib.core.language;

public class LanguageDN{
	public String dn;
	public String dnClearance;
	public String langIso;
}
