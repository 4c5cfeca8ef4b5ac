package com.nordenia.leaplibrary.jsonrpc.api;

/**
 * The session is not valid (anymore): the caller logs in again and retries.
 */
public class SessionException extends Exception {

	private static final long serialVersionUID = 6391572810470862251L;

	public SessionException(String message) {
		super(message);
	}
}
