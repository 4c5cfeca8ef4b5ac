/*
 * Holds a linked account's contact and profile details as strings, plus an update timestamp, and
 * converts them to and from JSON. fromJSON normalises every string field, so a key that is absent,
 * a JSON null or the literal text null all become an empty string; the fields are never left null
 * after a successful read. UpdatedAt is handled differently, because it must be present and is
 * parsed through IsoDate. toJSON writes the same keys back, so a value that was read as empty goes
 * out as an empty string rather than being dropped.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LCLinkedAccountProfileVO implements JSONAble {
	public String alternativeEmail;
	public String avatarAlias;
	public String country;
	public String department;
	public String employeeNumber;
	public String gTalk;
	public String liveMSN;
	public String mailingAddress;
	public String mobileWorkPhone;
	public String office;
	public String photo;
	public String skype;
	public String supervisor;
	public String title;
	public String twitter;
	public Date updatedAt;
	public String workPhone;
	public String yahoo;
	/**
	 * These constants are the JSON key names used when reading. They are not fallback values, and
	 * toJSON repeats the same names as string literals.
	 */
	private final String alternativeEmailDefault = "AlternativeEmail";
	private final String avatarAliasDefault = "AvatarAlias";
	private final String yahooDefault = "Yahoo";
	private final String workPhoneDefault="WorkPhone";
	/**
	 * The twitter field is read from the key Tweeter, and toJSON writes it under that same key.
	 */
	private final String twitterDefault="Tweeter";
	private final String updatedAtDefault="UpdatedAt";
	private final String titleDefault="Title";
	private final String supervisorDefault ="Supervisor";
	private final String photoDefault = "Photo";
	private final String officeDefault = "Office";
	private final String mobileWorkDefault = "MobileWorkPhone";
	private final String mailingAddressDefault = "MailingAddress";
	private final String liveMSNDefault = "LiveMSN";
	private final String gtalkDefault = "GTalk";
	private final String departmentDefault = "Department";
	private final String employeeNumberDefault = "EmployeeNumber";
	private final String countryDefault = "Country";
	private final String skypeDefault = "Skype";
	
	/**
	 * Every string field follows the same rule. isNull runs first and short-circuits, so getString
	 * is never called on a missing key, which would throw.
	 */
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// If alternative email is null
		if(!json.isNull(alternativeEmailDefault) && !json.getString(alternativeEmailDefault).equals("null")){
		  this.alternativeEmail = json.getString(alternativeEmailDefault);
		}
		else{
			this.alternativeEmail ="";
		}
		//if avatar alias is null
		if(!json.isNull(avatarAliasDefault) && !json.getString(avatarAliasDefault).equals("null")){
			this.avatarAlias = json.getString(avatarAliasDefault);
		}
		else{
			this.avatarAlias ="";
		}
		//if country is null
		if(!json.isNull(countryDefault) && !json.getString(countryDefault).equals("null")){
			this.country = json.getString(countryDefault);
		}
		else{
			this.country ="";
		}
		//if department is null
		if(!json.isNull(departmentDefault) && !json.getString(departmentDefault).equals("null")){
			this.department = json.getString(departmentDefault);
		}
		else{
			this.department ="";
		}
		// if employee number is null
		if(!json.isNull(employeeNumberDefault) && !json.getString(employeeNumberDefault).equals("null")){
			this.employeeNumber = json.getString(employeeNumberDefault);
		}
		else{
			this.employeeNumber ="";
		}
		
		// if gtalk is null
		if(!json.isNull(gtalkDefault) && !json.getString(gtalkDefault).equals("null")){
			this.gTalk = json.getString(gtalkDefault);
		}
		else{
			this.gTalk ="";
		}
		// if live msn is null
		if(!json.isNull(liveMSNDefault) && !json.getString(liveMSNDefault).equals("null")){
			this.liveMSN = json.getString(liveMSNDefault);
		}
		else{
			this.liveMSN ="";
		}
		
		// if mailing address is null
		if(!json.isNull(mailingAddressDefault) && !json.getString(mailingAddressDefault).equals("null")){
			this.mailingAddress = json.getString(mailingAddressDefault);
		}
		else{
			this.mailingAddress ="";
		}
		
		// if mobile work phone is null
		if(!json.isNull(mobileWorkDefault) && !json.getString(mobileWorkDefault).equals("null")){
			this.mobileWorkPhone = json.getString(mobileWorkDefault);
		}
		else{
			this.mobileWorkPhone ="";
		}
		
		// if office is null
		if(!json.isNull(officeDefault) && !json.getString(officeDefault).equals("null")){
			this.office = json.getString(officeDefault);
		}
		else{
			this.office ="";
		}
		
		// if photo is null
		if(!json.isNull(photoDefault) && !json.getString(photoDefault).equals("null")){
			this.photo = json.getString(photoDefault);
		}
		else{
			this.photo ="";
		}
		
		// if skype is null
		if(!json.isNull(skypeDefault) && !json.getString(skypeDefault).equals("null")){
			this.skype= json.getString(skypeDefault);
		}
		else{
			this.skype ="";
		}
		
		// if supervisor is null
		if(!json.isNull(supervisorDefault) && !json.getString(supervisorDefault).equals("null")){
			this.supervisor= json.getString(supervisorDefault);
		}
		else{
			this.supervisor ="";
		}
		
		// if title is null
		if(!json.isNull(titleDefault) && !json.getString(titleDefault).equals("null")){
			this.title = json.getString(titleDefault);
		}
		else{
			this.title ="";
		}
		
		// if twitter is null
		if(!json.isNull(twitterDefault) && !json.getString(twitterDefault).equals("null")){
			this.twitter = json.getString(twitterDefault);
		}
		else{
			this.twitter ="";
		}
		
		// This field has no isNull guard, so a missing or null UpdatedAt ends the read with an
		// exception. The fields assigned above it keep their new values, and workPhone and yahoo
		// keep their old ones.
		this.updatedAt = IsoDate.stringToDate(json.getString(updatedAtDefault), 3);
		// workphone
		if(!json.isNull(workPhoneDefault) && !json.getString(workPhoneDefault).equals("null")){
			this.workPhone = json.getString(workPhoneDefault);
		}
		else{
			this.workPhone ="";
		}
		
		// if yahoo is null
		if(!json.isNull(yahooDefault) && !json.getString(yahooDefault).equals("null")){
			this.yahoo= json.getString(yahooDefault);
		}
		else{
			this.yahoo ="";
		}
	}

	/**
	 * Keys are written as literals that match the Default constants, including Tweeter for
	 * twitter.
	 */
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject res = new JSONObject();
		res.put("AlternativeEmail", this.alternativeEmail);
		res.put("AvatarAlias", this.avatarAlias);
		res.put("Country", this.country);
		res.put("Department", this.department);
		res.put("EmployeeNumber", this.employeeNumber);
		res.put("GTalk", this.gTalk);
		res.put("LiveMSN", this.liveMSN);
		res.put("MailingAddress", this.mailingAddress);
		res.put("MobileWorkPhone", this.mobileWorkPhone);
		res.put("Office", this.office);
		res.put("Photo", this.photo);
		res.put("Skype", this.skype);
		res.put("Supervisor", this.supervisor);
		res.put("Title", this.title);
		res.put("Tweeter", this.twitter);
		// Argument 3 matches the one used in fromJSON, so the timestamp written here can be parsed
		// back by this class.
		res.put("UpdatedAt", IsoDate.dateToString(this.updatedAt, 3));
		res.put("WorkPhone", this.workPhone);
		res.put("Yahoo", this.yahoo);
		return res;
	}
}
