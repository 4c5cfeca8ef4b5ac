/*
 * A list of ReportAction that renders as one Soxs element holding each item's Sox fragment in list
 * order. An empty list yields just the open and close tags.
 */
package com.nordenia.leaplibrary.messaging.impl.entities;

import java.util.ArrayList;

public class ReportActionList extends ArrayList<ReportAction>
{
	private static final long serialVersionUID = 4896263128384748128L;

    public String toXML()
			throws Exception
	{
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("<Soxs>");
        
    	int itemsLen = this.size();
    	for (int i = 0; i < itemsLen; i ++) {
	        
	        ReportAction s = this.get(i);
	        sb.append(s.toXML());
	    }

	    sb.append("</Soxs>");
	     
	    return sb.toString();
    }
}
