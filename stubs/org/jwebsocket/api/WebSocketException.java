/*
 * Stand-in for the jWebSocket client class of the same name (a version of
 * jWebSocket that no package registry serves), written from its callers in
 * com.nordenia.leaplibrary.websocket.lfprotocol.
 */
package org.jwebsocket.api;

public class WebSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}
}
