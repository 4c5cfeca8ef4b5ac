/*
 * Stand-in for the jWebSocket client class of the same name (a version of
 * jWebSocket that no package registry serves), written from its callers in
 * com.nordenia.leaplibrary.websocket.lfprotocol.
 */
package org.jwebsocket.impl;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.jwebsocket.api.Envelop;

/**
 * AES envelop: the key is the MD5 of the key text; wrapped data is the Base64
 * of a random 16-byte IV followed by the AES/CBC/PKCS5Padding cipher text.
 */
public class AESEnvelop implements Envelop {

	private static final SecureRandom random = new SecureRandom();

	private final SecretKeySpec key;

	public AESEnvelop(String key) {
		try {
			this.key = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isCompressed() {
		return false;
	}

	public boolean isEncripted() {
		return true;
	}

	public byte[] wrap(byte[] data) throws Exception {
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data);
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return Base64.encode(result);
	}

	public byte[] unwrap(byte[] data) throws Exception {
		byte[] decoded = Base64.decode(data);
		if (decoded.length < 16) {
			throw new IllegalArgumentException("Envelop too short");
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(decoded, 0, 16));
		return cipher.doFinal(decoded, 16, decoded.length - 16);
	}
}
