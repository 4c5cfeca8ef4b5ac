/*
 * Stand-in for the jWebSocket client class of the same name (a version of
 * jWebSocket that no package registry serves), written from its callers in
 * com.nordenia.leaplibrary.websocket.lfprotocol.
 */
package org.jwebsocket.api;

/**
 * Wraps (e.g. encrypts) the data sent and unwraps the data received.
 * Wrapped data is Base64 text.
 */
public interface Envelop {

	boolean isCompressed();

	boolean isEncripted();

	byte[] wrap(byte[] data) throws Exception;

	byte[] unwrap(byte[] data) throws Exception;
}
