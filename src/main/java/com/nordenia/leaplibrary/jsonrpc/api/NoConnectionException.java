/*
 * Checked exception built either around the underlying cause or, when there is no cause, from a
 * plain message.
 */
package com.nordenia.leaplibrary.jsonrpc.api;

/**
 * The server could not be reached.
 */
public class NoConnectionException extends Exception {

	private static final long serialVersionUID = -1580446617937005270L;

	public NoConnectionException(Exception cause) {
		super(cause);
	}

	public NoConnectionException(String message) {
		super(message);
	}
}
