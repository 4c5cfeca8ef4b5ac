/*
 * Plain address holder with five string fields and no Gson annotations.
 */
package com.nordenia.networkbuilder.core.common.entity;

public class SimpleAddress{
	
 public String Country;     
 public String State;       
 public String City;        
 public String Zip;         
 public String Address1;    
}
