/*
 * Checked exception for storage failures; the wrapping constructor keeps only the cause's text.
 */
package com.nordenia.leaplibrary.impl.dao;

public class DataAccessException extends Exception {

	private static final long serialVersionUID = -679992792105501592L;

	public DataAccessException(){}
	
	public DataAccessException(Exception iException) {
		super(iException.toString());
	}
}
