/*
 * Bundles the five identifying strings a client sends first to open authentication: device,
 * subscriber, app code, account code and kit version. Setters fill the fields and toJSON writes
 * each one under a capitalized key. fromJSON reads all five back and fails on the first key that
 * is missing, and getName gives the tag Message writes as MC.
 */
package com.nordenia.leaplibrary.websocket.lfprotocol;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientAuthRequest implements MessageClass
{
    private String deviceId;
    private String subscriberId;
    private String appCode;
    private String accountCode;
    private String lfdkVersion;

    public static final String CLASS_NAME = "LFClientAuthRequest";

    public String getDeviceId()
    {
        return(deviceId);
    }

    public void setDeviceId(String aDeviceId)
    {
        deviceId = aDeviceId;
    }
    
    public String getSubscriberId()
    {
        return(subscriberId);
    }

    public void setSubscriberId(String aSubscriberId)
    {
        subscriberId = aSubscriberId;
    }
    
    public String getAppCode()
    {
        return(appCode);
    }

    public void setAppCode(String aAppCode)
    {
        appCode = aAppCode;
    }
    
    public String getAccountCode()
    {
        return(accountCode);
    }

    public void setAccountCode(String aAccountCode)
    {
        accountCode = aAccountCode;
    }
    
    public String getLfdkVersion()
    {
        return(lfdkVersion);
    }
    
    public void setLfdkVersion(String aLfdkVersion)
    {
        lfdkVersion = aLfdkVersion;
    }
        
    public JSONObject toJSON() throws JSONException
    {
        JSONObject objJSON = new JSONObject();
        objJSON.put("DeviceId", deviceId);
        objJSON.put("SubscriberId", subscriberId);
        objJSON.put("AppCode", appCode);
        objJSON.put("AccountCode", accountCode);
        // The field lfdkVersion is written under "LFDKVersion", so the key's case differs from the
        // field's; Protocol fills it with a fixed version string.
        objJSON.put("LFDKVersion", lfdkVersion);
        return(objJSON);
    }
    
    public void fromJSON(JSONObject aJSONObject) throws JSONException
    {
        // Each getString throws JSONException when its key is missing, and any fields already read
        // before that key keep their new values.
        deviceId = aJSONObject.getString("DeviceId");
        subscriberId = aJSONObject.getString("SubscriberId");
        appCode = aJSONObject.getString("AppCode");
        accountCode = aJSONObject.getString("AccountCode");
        lfdkVersion = aJSONObject.getString("LFDKVersion");
    }
    
    public String getName()
    {
        return(CLASS_NAME);
    }    
}
