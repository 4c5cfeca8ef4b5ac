/*
 * Stand-in for the jWebSocket client class of the same name (a version of
 * jWebSocket that no package registry serves), written from its callers in
 * com.nordenia.leaplibrary.websocket.lfprotocol.
 */
package org.jwebsocket.api;

/**
 * The data of one websocket message.
 */
public interface WebSocketPacket {

	byte[] getByteArray();
}
