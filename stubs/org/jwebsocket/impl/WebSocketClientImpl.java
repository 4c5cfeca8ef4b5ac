/*
 * Stand-in for the jWebSocket client class of the same name (a version of
 * jWebSocket that no package registry serves), written from its callers in
 * com.nordenia.leaplibrary.websocket.lfprotocol.
 */
package org.jwebsocket.impl;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.handshake.ServerHandshake;
import org.jwebsocket.api.Envelop;
import org.jwebsocket.api.WebSocketClient;
import org.jwebsocket.api.WebSocketEvent;
import org.jwebsocket.api.WebSocketException;
import org.jwebsocket.api.WebSocketListener;
import org.jwebsocket.api.WebSocketPacket;

/**
 * Websocket client over the Java-WebSocket package (org.java-websocket).
 * Packets travel as text messages; received messages wait in a queue for receive().
 */
public class WebSocketClientImpl implements WebSocketClient {

	private static final int CONNECT_TIMEOUT_SECONDS = 30;
	private static final byte[] CLOSED = new byte[0];

	private final List<WebSocketListener> listeners = new CopyOnWriteArrayList<WebSocketListener>();
	private volatile BlockingQueue<byte[]> inbound = new LinkedBlockingQueue<byte[]>();
	private volatile org.java_websocket.client.WebSocketClient socket;
	private Envelop envelop;

	public WebSocketClientImpl(WebSocketListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public synchronized void open(String url, int port) throws WebSocketException {
		URI uri;
		try {
			uri = new URI(url);
			if (port > 0) {
				uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), port, uri.getPath(),
						uri.getQuery(), null);
			}
		} catch (Exception e) {
			throw new WebSocketException("Invalid url " + url + ": " + e.getMessage());
		}
		// a queue of its own, so that a former connection's closing does not reach this one
		final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		inbound = queue;
		socket = new org.java_websocket.client.WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
			}

			@Override
			public void onMessage(String message) {
				try {
					queue.add(message.getBytes("UTF-8"));
				} catch (Exception e) {
					// UTF-8 is always supported
				}
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				queue.add(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				queue.add(CLOSED);
			}

			@Override
			public void onError(Exception ex) {
				// onClose follows the errors that end the connection
			}
		};
		try {
			if (!socket.connectBlocking(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				socket = null;
				throw new WebSocketException("Could not connect to " + uri);
			}
		} catch (InterruptedException e) {
			socket = null;
			throw new WebSocketException("Interrupted while connecting to " + uri);
		}
	}

	public void send(WebSocketPacket packet) throws WebSocketException {
		org.java_websocket.client.WebSocketClient current = socket;
		if (current == null || !current.isOpen()) {
			throw new WebSocketException("Not connected");
		}
		try {
			byte[] data = packet.getByteArray();
			if (envelop != null) {
				data = envelop.wrap(data);
			}
			current.send(new String(data, "UTF-8"));
		} catch (Exception e) {
			throw new WebSocketException("Send failed: " + e.getMessage());
		}
	}

	public WebSocketPacket receive() throws WebSocketException {
		BlockingQueue<byte[]> queue = inbound;
		byte[] data;
		try {
			data = queue.take();
		} catch (InterruptedException e) {
			throw new WebSocketException("Interrupted while receiving");
		}
		if (data == CLOSED) {
			// keep the connection marked as closed for the next receive
			queue.add(CLOSED);
			throw new WebSocketException("Connection closed");
		}
		try {
			if (envelop != null) {
				data = envelop.unwrap(data);
			}
		} catch (Exception e) {
			throw new WebSocketException("Unwrap failed: " + e.getMessage());
		}
		WebSocketPacketImpl packet = new WebSocketPacketImpl();
		packet.setByteArray(data);
		return packet;
	}

	public void notifyMessage(WebSocketEvent event, WebSocketPacket packet) {
		for (WebSocketListener listener : listeners) {
			listener.processPacket(event, packet);
		}
	}

	public void close() throws WebSocketException {
		close(new WebSocketEvent("Closed by the client"));
	}

	public synchronized void close(WebSocketEvent event) throws WebSocketException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
		for (WebSocketListener listener : listeners) {
			listener.processClosed(event);
		}
	}

	public void setEnvelop(Envelop envelop) {
		this.envelop = envelop;
	}

	public void addListener(WebSocketListener listener) {
		listeners.add(listener);
	}
}
