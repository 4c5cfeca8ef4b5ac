/*
 * Checked exception for an error the JSON-RPC server answers, carrying its message and, when
 * given, its numeric code.
 */
package com.nordenia.leaplibrary.jsonrpc.api;

/**
 * An error answered by the server.
 */
public class JSONRPCException extends Exception {

	private static final long serialVersionUID = -3270184765128441052L;

	/**
	 * Stays 0 when the message-only constructor is used.
	 */
	private int errorCode;

	public JSONRPCException(String message) {
		super(message);
	}

	public JSONRPCException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
