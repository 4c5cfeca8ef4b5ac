/*
 * Pairs a response status with a warning; neither field is annotated for Gson.
 */
package com.nordenia.networkbuilder.core.common.entity;

public class Response {
	public ResponseStatus ResponseStatus;
	public Warning Warning;
}
