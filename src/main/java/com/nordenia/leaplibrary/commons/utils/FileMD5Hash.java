/*
 * Computes a file's MD5 by streaming it through a Bouncy Castle MD5Digest in 8 KB chunks and then
 * hex-encoding the result.
 */
package com.nordenia.leaplibrary.commons.utils;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Hex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileMD5Hash {

	/**
	 * @return the MD5 of the file's content in lower-case hexadecimal
	 */
	public static String getMD5Checksum(String path) throws IOException {
		MD5Digest digest = new MD5Digest();
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		// getDigestSize is 16 for MD5, so the returned hex string has 32 characters.
		byte[] result = new byte[digest.getDigestSize()];
		digest.doFinal(result, 0);
		return new String(Hex.encode(result));
	}
}
