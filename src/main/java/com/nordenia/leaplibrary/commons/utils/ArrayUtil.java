/*
 * Converts an int to and from four bytes in big- or little-endian order, and zero-pads a byte
 * array up to the next multiple of 16 bytes.
 */
package com.nordenia.leaplibrary.commons.utils;

/**
 * Class ArrayUtil.java
 *
 * Utilidades de arreglos.
 */
public class ArrayUtil {

	/**
	 * Metodo `byteArrayToInt`
	 *
	 * @param bytes
	 * @param isBE
	 * @return
	 */
	public static int byteArrayToInt(byte[] bytes, boolean isBE) {
		// Only the first four bytes are read, so longer arrays are accepted and their extra bytes
		// ignored.
		if (bytes.length < 4)
			throw new ArrayIndexOutOfBoundsException(bytes.length);
		int r = 0;
		if (isBE) {
			// Masking with 0xff stops sign extension, so byte 0x80 adds 128 rather than -128; for
			// {0,0,1,2} big-endian gives 258.
			r |= ((bytes[0] & 0xff) << 24);
			r |= ((bytes[1] & 0xff) << 16);
			r |= ((bytes[2] & 0xff) << 8);
			r |= ((bytes[3] & 0xff));
		} else {
			r |= ((bytes[3] & 0xff) << 24);
			r |= ((bytes[2] & 0xff) << 16);
			r |= ((bytes[1] & 0xff) << 8);
			r |= ((bytes[0] & 0xff));
		}
		return r;
	}

	/**
	 * Metodo `intToByteArray`
	 *
	 * @param value
	 * @param isBE
	 * @return
	 */
	public static byte[] intToByteArray(int value, boolean isBE) {
		byte b3 = (byte) ((value >> 24) & 0xff);
		byte b2 = (byte) ((value >> 16) & 0xff);
		byte b1 = (byte) ((value >> 8) & 0xff);
		byte b0 = (byte) ((value) & 0xff);
		
		return isBE ? new byte[] { b3, b2, b1, b0 } : new byte[] { b0, b1, b2, b3 };
	}
	
	/**
	 * Metodo `to block 16 b`
	 *
	 * @param bytes
	 * @return
	 */
	public static byte[] toBlock16b(byte[] bytes){
		
		byte[] retBytes;

		int nBytes = bytes.length;
		int rem16=nBytes%16;
		
		// An array whose length is already a multiple of 16, including an empty one, is returned
		// as the same instance rather than a copy.
		if(rem16==0){
			retBytes=bytes;
		}
		else{
			
			// For 20 bytes rem16 is 4, so the new length is 32 and the last 12 bytes stay zero.
			int newLength=(16-rem16)+nBytes;
			retBytes=new byte[newLength];
			
			System.arraycopy(bytes, 0, retBytes, 0, nBytes);
		}
		
		return retBytes;
	}
}
