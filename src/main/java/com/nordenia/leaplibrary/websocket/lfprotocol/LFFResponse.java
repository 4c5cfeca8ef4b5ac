/*
 * Feed push message of the websocket protocol, written to and read from a JSON object with the
 * keys ContentType and Content, and named LFF by getName.
 */
package com.nordenia.leaplibrary.websocket.lfprotocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feed entry pushed by the server: its type ("Table" or "Document") and
 * its content, a JSON text.
 */
public class LFFResponse implements MessageClass
{
    private String contentType;
    private String content;
    public static final String CLASS_NAME = "LFF";
    
    public String getContentType()
    {
        return(contentType);
    }
    
    public void setContentType(String aContentType)
    {
        contentType = aContentType;
    }
        
    public String getContent()
    {
        return(content);
    }
    
    public void setContent(String aContent)
    {
        content = aContent;
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject objJSON = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null type or content is left out
        // of the object and reading that object back with fromJSON throws.
        objJSON.put("ContentType", contentType);
        objJSON.put("Content", content);
        return(objJSON);
    }
    
    /**
     * Strict read: getString throws JSONException when either key is missing, unlike the optInt
     * and optString reads LFError uses.
     */
    public void fromJSON(JSONObject aJSONObject) throws JSONException
    {
        contentType = aJSONObject.getString("ContentType");
        content = aJSONObject.getString("Content");
    }
    
    public String getName()
    {
        return(CLASS_NAME);
    }    
}
