/*
 * Describes one action on an item and moves it to and from a binary stream or an XML fragment.
 * readObject and writeObject share a fixed order: four strings, an int, two longs, then two
 * strings. Changing either method alone would misalign every field after the change. toXML puts
 * each field in its own element inside a Sox element.
 */
package com.nordenia.leaplibrary.messaging.impl.entities;

import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class ReportAction {
	/**
	 * The strings start empty and the numbers start at zero, so a new instance can be written at
	 * once without a null string reaching writeUTF.
	 */
	public String subscriberId = "";
	public String application = "";
	public String applicationVersion = "";
	public String itemId = "";
	public int actionId = 0;
	public long itemCreation = 0;
	public long actionMoment = 0;
	public String messageId = "";
	public String accountCode = "";
	
	/**
	 * These are values for actionId, but readObject accepts any int, not only these three.
	 */
	public static final int ACTION_SNAPSHOT = 1;
	public static final int ACTION_SEND_MAIL = 2;
    public static final int ACTION_UNKNOWN = 3;
	
    public void readObject(DataInputStream in)
    		throws IOException
    {
   		subscriberId = in.readUTF();
    	application = in.readUTF();
    	applicationVersion = in.readUTF();
    	itemId = in.readUTF();
    	actionId = in.readInt();
    	// Both times are epoch milliseconds, because toXML turns each one into a Date.
    	itemCreation = in.readLong();
    	actionMoment = in.readLong();
    	messageId = in.readUTF();
    	accountCode = in.readUTF();
    }

    public void writeObject(DataOutputStream out)
    		throws IOException
    {
    	out.writeUTF(subscriberId);
    	out.writeUTF(application);
    	out.writeUTF(applicationVersion);
    	out.writeUTF(itemId);
    	out.writeInt(actionId);
    	out.writeLong(itemCreation);
    	out.writeLong(actionMoment);
    	out.writeUTF(messageId);
    	out.writeUTF(accountCode);
    }
	
    /**
     * Builds the elements in field order and formats both times with IsoDate.dateToString using
     * the same second argument. A time left at 0 is therefore formatted as the epoch instant, not
     * left out.
     */
    public String toXML()
			throws Exception {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<Sox>");
		
		sb.append("<SubscriberID>" + subscriberId + "</SubscriberID>");
		sb.append("<App>" + application + "</App>");
		sb.append("<AppVersion>" + applicationVersion + "</AppVersion>");
		sb.append("<ItemID>" + itemId + "</ItemID>");
		sb.append("<ActionID>" + Integer.toString(actionId) + "</ActionID>");
		sb.append("<ItemCreation>" + IsoDate.dateToString(new Date(itemCreation), 3) + "</ItemCreation>");
		sb.append("<ActionMoment>" + IsoDate.dateToString(new Date(actionMoment), 3) + "</ActionMoment>");
		sb.append("<MessageID>" + messageId + "</MessageID>");
		sb.append("<AccountCode>" + accountCode + "</AccountCode>");
		
		sb.append("</Sox>");
		
		return sb.toString();
	}
}
