package com.nordenia.leaplibrary.jsonrpc.api;

/**
 * The call failed while talking to the server.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 4702392410857416306L;

	public ConnectionException(Exception cause) {
		super(cause);
	}
}
