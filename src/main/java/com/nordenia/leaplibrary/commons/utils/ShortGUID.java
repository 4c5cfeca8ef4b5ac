/*
 * Encodes a UUID's 16 bytes, most significant half first, as Base64, turns '/' and '+' into '_'
 * and keeps 22 characters.
 */
package com.nordenia.leaplibrary.commons.utils;

import java.nio.ByteBuffer;
import java.util.UUID;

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
       UUID uuid = UUID.fromString(guid);
       ByteBuffer bytes = ByteBuffer.allocate(16);
       bytes.putLong(uuid.getMostSignificantBits());
       bytes.putLong(uuid.getLeastSignificantBits());
       String shortguid = new String(Base64.encode(bytes.array()));

       // Sixteen bytes encode to 24 Base64 characters ending in "==", so keeping 22 drops only the
       // padding.
       return shortguid.replace('/', '_').replace('+', '_').replace('-', '_').substring(0,22);
    }
}
