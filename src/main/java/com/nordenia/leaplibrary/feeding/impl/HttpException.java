/*
 * Checked exception that carries an integer error code, set in the constructor and returned by
 * gerErrorCode.
 */
package com.nordenia.leaplibrary.feeding.impl;

public class HttpException extends Exception {
	
	private static final long serialVersionUID = 5895880296627960138L;
	
	private int errorCode;
	
	public HttpException (int errorCode){
		this.errorCode = errorCode;		
	}
	
	public int gerErrorCode(){
		return this.errorCode;
	}

}
