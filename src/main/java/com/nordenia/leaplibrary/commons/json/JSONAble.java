package com.nordenia.leaplibrary.commons.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class JSONAble.java
 *
 * Objetos JSON exportables.
 */
public interface JSONAble {

	/**
	 * Metodo `from JSON`
	 *
	 * @param jsonObject
	 * @throws JSONException
	 */
	public void fromJSON(JSONObject jsonObject)
			throws org.json.JSONException;
	
	/**
	 * Metodo `to JSON`
	 *
	 * @return
	 * @throws JSONException
	 */
	public JSONObject toJSON() 
			throws JSONException; 
}
