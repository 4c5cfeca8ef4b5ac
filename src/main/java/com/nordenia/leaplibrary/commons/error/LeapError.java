package com.nordenia.leaplibrary.commons.error;

/**
 * Class LeapError.java.
 * 
 * Error definidos por la familia LEAP y sus componentes.
 */
public class LeapError {
	
	/** The code. */
	public int code;
	
	/** The domain. */
	public String domain;
	
	/** The description. */
	public String description;
	
	public Exception exception;
	
	/**
	 * Instantiates a new leap error.
	 */
	public LeapError(){}
	
	/**
	 * Instantiates a new leap error.
	 * 
	 * @param code the code
	 * @param domain the domain
	 */
	public LeapError(int code,String domain){
		this.code=code;
		this.domain=domain;
	}

	public LeapError(int code,String domain,Exception exception){
		this.code=code;
		this.domain=domain;
		this.exception = exception;
	}

	/**
	 * Only this constructor copies a description. The other constructors leave it null.
	 */
	public LeapError(LeapException e){
	
		this.code=e.code;
		this.domain=e.domain;
		this.description = e.description;
		
		this.exception = e.exception;
	}
	
	/**
	 * Metodo `to string`
	 *
	 * @return
	 */
	public String toString(){
		// Output looks like {<class>:{code:3,domain:'x',description:NULL,exception:NULL}}. Null
		// fields print as NULL, and strings are quoted without escaping.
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
