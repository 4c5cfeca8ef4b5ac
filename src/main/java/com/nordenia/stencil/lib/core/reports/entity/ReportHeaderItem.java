/*
 * Describes one report column; columnType holds one of the TYPE_ constants, 0 to 3.
 */
package com.nordenia.stencil.lib.core.reports.entity;

public class ReportHeaderItem {
	public String key;
	public int index;
	public int columnType;
	public int contentGravity;
	public boolean isGroupable;
	public String format;
	public final static int TYPE_STRING=0;
	public final static int TYPE_INTEGER=1;
	public final static int TYPE_FLOAT=2;
	public final static int TYPE_DATE=3;
	
	
}
