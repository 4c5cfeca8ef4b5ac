/*
 * Reports how the challenge handshake ended: a flag saying whether the device was accepted, and a
 * new device password string. toJSON writes both under fixed JSON keys, and fromJSON reads them
 * back.
 */
package com.nordenia.leaplibrary.websocket.lfprotocol;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthChallengeResult implements MessageClass
{
    private boolean isAuthenticated;
    private String newDevicePassword;
    public static final String CLASS_NAME = "LFAuthChallengeResult";
    
    public boolean isAuthenticated()
    {
        return(isAuthenticated);
    }
    
    public void setAuthenticated(boolean aIsAuthenticated)
    {
        isAuthenticated = aIsAuthenticated;
    }
        
    public String getNewDevicePassword()
    {
        return(newDevicePassword);
    }
    
    public void setNewDevicePassword(String aNewDevicePassword)
    {
        newDevicePassword = aNewDevicePassword;
    }
    public JSONObject toJSON() throws JSONException
    {
        JSONObject objJSON = new JSONObject();
        objJSON.put("IsAuthenticated", isAuthenticated);
        // A null password makes org.json drop this key, so fromJSON on the resulting object fails
        // at getString.
        objJSON.put("NewDevicePassword", newDevicePassword);
        return(objJSON);
    }
    
    public void fromJSON(JSONObject aJSONObject) throws JSONException
    {
        // getBoolean accepts a JSON boolean or the strings "true" and "false" in any case; any
        // other value throws JSONException.
        isAuthenticated = aJSONObject.getBoolean("IsAuthenticated");
        newDevicePassword = aJSONObject.getString("NewDevicePassword");
    }
    
    public String getName()
    {
        return(CLASS_NAME);
    }    
}
