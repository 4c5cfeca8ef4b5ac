package com.nordenia.leaplibrary.commons.error;

public class LeapException extends Exception{

	private static final long serialVersionUID = 3854867034627181630L;

	/**
	 * Instantiates a new leap exception.
	 */
	public LeapException(){}
	
	/**
	 * Instantiates a new leap exception.
	 * 
	 * @param code the code
	 * @param domain the domain
	 */
	public LeapException(int code,String domain){
		this.code=code;
		this.domain=domain;
	}

	public LeapException(int code,String domain,Exception exception){
		this.code=code;
		this.domain=domain;
		this.exception = exception;
	}
	
	
	/** The code. */
	public int code;
	
	/** The domain. */
	public String domain;
	
	/** The description. */
	public String description="";
	
	public Exception exception;
		
	/**
	 * The message is the description. It defaults to "" and no constructor sets it, so it stays
	 * empty unless assigned. The wrapped exception is not passed to the superclass, so getCause()
	 * returns null.
	 */
	public String getMessage(){
		return this.description;
	}
	
	/**
	 * Metodo `to string`
	 *
	 * @return
	 */
	public String toString(){
		// Same format as LeapError.toString, with an empty description shown as ''.
		StringBuffer sb=new StringBuffer();
		
		sb.append("{"+this.getClass().getName()+":{");
		sb.append("code:"+this.code);
		
		if(domain==null){
			sb.append(",domain:NULL");	
		}
		else{
			sb.append(",domain:'"+domain+"'");
		}
		
		if(description==null){
			sb.append(",description:NULL");
		}
		else{
			sb.append(",description:'"+description+"'");
		}

		if(exception==null){
			sb.append(",exception:NULL");
		}
		else{
			sb.append(",exception:'"+exception.toString()+"'");
		}

		sb.append("}}");
		
		return sb.toString();
	}
}
