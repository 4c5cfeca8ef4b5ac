/*
 * Report payload for Gson: rows of string cells plus the service status, both fields marked
 * @Expose.
 */
package com.nordenia.stencil.lib.core.reports.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;

import java.util.ArrayList;
import java.util.List;

public class Response {
	@Expose
	public List<List<String>> data=new ArrayList<List<String>> ();
	@Expose
	public ResponseStatus ResponseStatus;
	
	/**
	 * Prints each row between "<" and ">" lines with one cell per line, e.g. [["a","b"]] gives
	 * "<\na\nb\n>\n".
	 */
	public String toString() {
		StringBuilder retStr=new StringBuilder();
		for (List<String> lista1:data){
			retStr.append("<\n");
			for(String srt: lista1){
				retStr.append(srt + "\n");
			}
			retStr.append(">\n");
		}
		return retStr.toString();
	}
	
}
