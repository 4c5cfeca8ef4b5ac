/*
 * Checked exception of the DAO layer; the wrapping constructor keeps only the cause's toString
 * text, not the cause itself.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

/**
 * Thrown by Library's Data Base Helper
 * 
 */
public class DataAccessException extends Exception {
	

	private static final long serialVersionUID = -679992792105501592L;

	public DataAccessException() {
	}

	public DataAccessException(Exception ex) {
		super(ex.toString());
	}

}
