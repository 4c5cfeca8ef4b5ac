/*
 * Holds one challenge string and converts it to and from a JSON object with a single "Challenge"
 * key. Its CLASS_NAME is the tag that Message writes as MC and matches when it picks this type to
 * decode an incoming packet.
 */
package com.nordenia.leaplibrary.websocket.lfprotocol;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthChallengeRequest implements MessageClass
{
    private String challenge;
    public static final String CLASS_NAME = "LFChallengeRequest";
    
    public String getChallenge()
    {
        return(challenge);
    }

    public void setChallenge(String aChallenge)
    {
        challenge = aChallenge;
    }
    
    public JSONObject toJSON() throws JSONException
    {
        JSONObject objJSON = new JSONObject();
        objJSON.put("Challenge", challenge);
        return(objJSON);
    }
    
    public void fromJSON(JSONObject aJSONObject) throws JSONException
    {
        // org.json's getString throws JSONException when the key is absent or its value is not a
        // string.
        challenge = aJSONObject.getString("Challenge");
    }
    
    public String getName()
    {
        return(CLASS_NAME);
    }    
}
