/*
 * Stand-in for the jWebSocket client class of the same name (a version of
 * jWebSocket that no package registry serves), written from its callers in
 * com.nordenia.leaplibrary.websocket.lfprotocol.
 */
package org.jwebsocket.api;

/**
 * What happened on the connection, told to the listeners.
 */
public class WebSocketEvent {

	private final String message;

	public WebSocketEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
