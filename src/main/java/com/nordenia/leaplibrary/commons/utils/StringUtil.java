package com.nordenia.leaplibrary.commons.utils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Class StringUtil.java
 *
 * Utilidades de string.
 */
public class StringUtil {

    /**
     * Clase Tokenizacion.
     * 
     * Metodo `split to hashtable`
     * 
     * @param s data string to be splitted
     * @param delimeter token which will be used as data splitter
     * @return Hashtable contains strings  
     */
    public static final Hashtable<String, String> splitToHashtable(String s, char delimeter) {
        // Each token maps to itself, so duplicates collapse and order is lost. "a, b,,a" gives the
        // keys "a", "b" and "".
        Hashtable<String, String> result = new Hashtable<String, String>();

        // founding data splitter in data string
        String strTmp = s.trim();
        int i = strTmp.indexOf(delimeter);
        String tmp;

        // getting tokens and put them to the Hashtable
        while (i != -1) {
            tmp = "";

            if (i > 0) {
                tmp = strTmp.substring(0, i);
                
                tmp = tmp.trim();
            }

            result.put(tmp, tmp);
            strTmp = strTmp.substring(i + 1);
            strTmp = strTmp.trim();
            i = strTmp.indexOf(delimeter);
        }

        // The last token is always added, so an empty string yields a single "" key.
        result.put(strTmp, strTmp);

        return result;
    }

    /**
     * Clase Tokenizacion.
     * 
     * Metodo `split to vector`
     *
     * @param s data string to be splitted
     * @param delimeter token which will be used as data splitter
     * @return Vector contains strings 
     */
    public static final Vector<String> splitToVector(String s, char delimeter) {
        // Keeps order and duplicates, and trims each token. "a, b,,a" gives ["a", "b", "", "a"],
        // and an empty string gives [""].
        Vector<String> result = new Vector<String>();

        // founding data splitter in data string
        String strTmp = s.trim();
        int i = strTmp.indexOf(delimeter);
        String tmp;

        // getting tokens and put them to the Vector
        while (i != -1) {
            tmp = "";

            if (i > 0) {
                tmp = strTmp.substring(0, i);
                
                tmp = tmp.trim();
            }

            result.addElement(tmp);
            strTmp = strTmp.substring(i + 1);
            strTmp = strTmp.trim();
            i = strTmp.indexOf(delimeter);
        }

        result.addElement(strTmp);

        return result;
    }

	/**
	 * Metodo `split To Array`
	 *
	 * @param strString
	 * @param strDelimiter
	 * @return
	 */
	public static String[] splitToArray(String strString,String strDelimiter) {
		  
		// Drops one leading delimiter and appends a trailing one if it is missing. Tokens are not
		// trimmed. ",a,,b," gives ["a", "", "b"], and "" gives [""].
		String strNewString;
		String [] strArray;
		int iOccurrences = 0;
		int iIndexOfInnerString = 0;
		int iIndexOfDelimiter = 0;
		int iCounter = 0;
	 
		if (strString == null) {
			throw new IllegalArgumentException("Input string cannot be null.");
			}
	 
		if (strDelimiter == null || strDelimiter.length() <= 0) {
			throw new IllegalArgumentException("Delimeter cannot be null or empty.");
			}
	 
		if (strString.startsWith(strDelimiter)) {
			strString = strString.substring(strDelimiter.length());
			}
	 
		if (!strString.endsWith(strDelimiter)) {
			strString += strDelimiter;
			}
	 
		// The first pass only counts delimiters to size the array. The second pass must scan the
		// same way to fill it.
		while((iIndexOfDelimiter = strString.indexOf(strDelimiter,iIndexOfInnerString)) != -1) {
			iOccurrences += 1;
			iIndexOfInnerString = iIndexOfDelimiter + strDelimiter.length();
			}
	 
		strArray = new String[iOccurrences];
		iIndexOfInnerString = 0;
	 
		while((iIndexOfDelimiter = strString.indexOf(strDelimiter,iIndexOfInnerString)) != -1) {
			strNewString = strString.substring(iIndexOfInnerString,iIndexOfDelimiter);
			strArray[iCounter] = strNewString;
			iIndexOfInnerString = iIndexOfDelimiter + strDelimiter.length();
			iCounter += 1;
	   }
	   return strArray;
   }
}
