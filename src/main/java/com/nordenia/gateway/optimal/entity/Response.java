package com.nordenia.gateway.optimal.entity;

/**
 * Answer of the gateway: the id of the authorization (or settlement, or void), or the error that refused it.
 */
public class Response {

	public String id;

	public Error error;

	public static class Error {

		public String code;

		public String message;
	}
}
