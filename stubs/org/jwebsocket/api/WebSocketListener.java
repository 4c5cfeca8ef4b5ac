/*
 * Stand-in for the jWebSocket client class of the same name (a version of
 * jWebSocket that no package registry serves), written from its callers in
 * com.nordenia.leaplibrary.websocket.lfprotocol.
 */
package org.jwebsocket.api;

/**
 * Receives the packets the client is notified of and the closing of the connection.
 */
public interface WebSocketListener {

	void processPacket(WebSocketEvent event, WebSocketPacket packet);

	void processClosed(WebSocketEvent event);
}
