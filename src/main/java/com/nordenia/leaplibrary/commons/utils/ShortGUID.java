package com.nordenia.leaplibrary.commons.utils;

import org.bouncycastle.util.encoders.Base64;

public class ShortGUID {

	/**
	 * Metodo `convert GUID to short GUID`
	 *
	 * @param guid
	 * @return
	 */
    public static String convertGUIDToShortGUID(String guid)
    {
       String shortguid = new String(Base64.encode(guid.getBytes()));

       return shortguid.replace('/', '_').replace('+', '_').replace('-', '_').substring(0,22);
    }
}
