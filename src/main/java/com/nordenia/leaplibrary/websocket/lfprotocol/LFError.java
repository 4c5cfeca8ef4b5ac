/*
 * Error message of the websocket protocol, converted to and from a JSON object with the keys Code
 * and Message; getName identifies it as LFError.
 */
package com.nordenia.leaplibrary.websocket.lfprotocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reported by the server.
 */
public class LFError implements MessageClass
{
    private int code;
    private String message;
    /**
     * The value getName returns to identify this message class.
     */
    public static final String CLASS_NAME = "LFError";
    
    public int getCode()
    {
        return(code);
    }
    
    public void setCode(int aCode)
    {
        code = aCode;
    }
        
    public String getMessage()
    {
        return(message);
    }
    
    public void setMessage(String aMessage)
    {
        message = aMessage;
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject objJSON = new JSONObject();
        objJSON.put("Code", code);
        // A null message leaves the key out, because JSONObject.put with a null value removes the
        // key.
        objJSON.put("Message", message);
        return(objJSON);
    }
    
    /**
     * Lenient read: a missing Code becomes 0 and a missing Message becomes an empty string, so
     * absent keys raise no JSONException.
     */
    public void fromJSON(JSONObject aJSONObject) throws JSONException
    {
        code = aJSONObject.optInt("Code");
        message = aJSONObject.optString("Message");
    }
    
    public String getName()
    {
        return(CLASS_NAME);
    }    
}
