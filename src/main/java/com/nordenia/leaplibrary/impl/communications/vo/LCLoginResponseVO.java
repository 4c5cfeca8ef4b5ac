/*
 * Holds a session ID, a logging flag and a new device password returned after login, and converts
 * them to and from JSON. The field newDevicePasswod is stored under the key NewDevicePassword, and
 * the flag under IsloggingEnabled.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

public class LCLoginResponseVO implements JSONAble{

   public String sessionId;
   
   public boolean isloggingEnabled;
   public String newDevicePasswod;
   
	@Override
	public JSONObject toJSON() throws JSONException {
		 JSONObject res = new JSONObject();
		 res.put("SessionID",sessionId);
		 // A null password is left out of the object, but the boolean flag is always written.
		 res.put("NewDevicePassword", newDevicePasswod);
		 res.put("IsloggingEnabled", isloggingEnabled);
		return res;
	}
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
	  this.sessionId = json.getString("SessionID");
	  this.newDevicePasswod = json.getString("NewDevicePassword");
	  // The key spelling IsloggingEnabled must match toJSON exactly for the flag to be read back.
	  this.isloggingEnabled = json.getBoolean("IsloggingEnabled");
		
	}
   
   
}
