/*
 * Two signature strings with no Expose annotations, unlike the surrounding entity classes.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

public class Signatures{
	
	public String PoliciesProcedures;
	public String TermsConditions;
}
