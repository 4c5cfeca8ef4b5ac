/*
 * Stand-in for the jWebSocket client class of the same name (a version of
 * jWebSocket that no package registry serves), written from its callers in
 * com.nordenia.leaplibrary.websocket.lfprotocol.
 */
package org.jwebsocket.api;

/**
 * A websocket client: messages are sent and received as packets; with an
 * envelop set, every packet is wrapped on sending and unwrapped on receiving.
 */
public interface WebSocketClient {

	void open(String url, int port) throws WebSocketException;

	void send(WebSocketPacket packet) throws WebSocketException;

	/**
	 * Waits for the next packet; throws once the connection is closed.
	 */
	WebSocketPacket receive() throws WebSocketException;

	void notifyMessage(WebSocketEvent event, WebSocketPacket packet);

	void close() throws WebSocketException;

	void close(WebSocketEvent event) throws WebSocketException;

	void setEnvelop(Envelop envelop);

	void addListener(WebSocketListener listener);
}
