/*
 * Orders LanguageDN entries by dn in case-sensitive String order; a null dn throws.
 */
package com.nordenia.stencil.lib.core.language;

import java.util.Comparator;

public class ComparatorLanguage implements Comparator<LanguageDN> {
	
	public int compare(LanguageDN person1, LanguageDN person2){
		return person1.dn.compareTo(person2.dn);
}

}
