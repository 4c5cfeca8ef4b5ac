/*
 * Stand-in for the jWebSocket client class of the same name (a version of
 * jWebSocket that no package registry serves), written from its callers in
 * com.nordenia.leaplibrary.websocket.lfprotocol.
 */
package org.jwebsocket.impl;

import java.io.UnsupportedEncodingException;

import org.jwebsocket.api.WebSocketPacket;

public class WebSocketPacketImpl implements WebSocketPacket {

	private byte[] byteArray = new byte[0];

	public WebSocketPacketImpl() {
	}

	public byte[] getByteArray() {
		return byteArray;
	}

	public void setByteArray(byte[] byteArray) {
		this.byteArray = byteArray;
	}

	public void setString(String string, String encoding) throws UnsupportedEncodingException {
		byteArray = string.getBytes(encoding);
	}

	public String getString() throws UnsupportedEncodingException {
		return new String(byteArray, "UTF-8");
	}
}
