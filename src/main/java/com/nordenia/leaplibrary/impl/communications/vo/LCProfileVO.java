/*
 * Carries a subscriber's profile as exchanged with LeapCentral, converting it to and from JSON
 * with capitalised keys. fromJSON normalises what it reads: text fields are never null afterwards,
 * dates fall back to the epoch and booleans to false. Each of the four nested lists is cleared and
 * refilled from its array through the element VO's own fromJSON. toJSON writes every field back
 * under the same keys and always emits all four arrays, empty ones included, so a parsed profile
 * round-trips with blanks where values were missing.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import com.nordenia.leaplibrary.commons.json.JSONAble;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCProfileVO implements JSONAble {
	private Date updatedAt;
	private String firstName;
	private String lastName;
	private String mobilePhone;
	private String homePhone;
	private String email;
	private Date dateOfBirth;
	private String emergencyContactName;
	private String emergencyContactEmail;
	private String emergencyContactPhone;
	private String gender;
	private String language;
	private String primaryZip;
	private boolean requiresOTP;
	private boolean requiresPwdChange;
	private boolean rememberPin;
	/**
	 * The lists are created once and never replaced. Their getters return them directly, so
	 * callers can add or remove entries in place, and toJSON sees those changes.
	 */
	private List<LCSubscriberSettingVO> subscriberSettings = new ArrayList<LCSubscriberSettingVO>();
	private List<LCProfileExtensionVO> profileExtensions = new ArrayList<LCProfileExtensionVO>();
	private List<LCSubscribedAccountVO> subscribedAccounts = new ArrayList<LCSubscribedAccountVO>();
	private List<LCHashedPasswordVO> hashedPasswords = new ArrayList<LCHashedPasswordVO>();

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getEmergencyContactName() {
		return emergencyContactName;
	}

	public void setEmergencyContactName(String emergencyContactName) {
		this.emergencyContactName = emergencyContactName;
	}

	public String getEmergencyContactEmail() {
		return emergencyContactEmail;
	}

	public void setEmergencyContactEmail(String emergencyContactEmail) {
		this.emergencyContactEmail = emergencyContactEmail;
	}

	public String getEmergencyContactPhone() {
		return emergencyContactPhone;
	}

	public void setEmergencyContactPhone(String emergencyContactPhone) {
		this.emergencyContactPhone = emergencyContactPhone;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getPrimaryZip() {
		return primaryZip;
	}

	public void setPrimaryZip(String primaryZip) {
		this.primaryZip = primaryZip;
	}

	public boolean isRequiresOTP() {
		return requiresOTP;
	}

	public void setRequiresOTP(boolean requiresOTP) {
		this.requiresOTP = requiresOTP;
	}

	public boolean isRequiresPwdChange() {
		return requiresPwdChange;
	}

	public void setRequiresPwdChange(boolean requiresPwdChange) {
		this.requiresPwdChange = requiresPwdChange;
	}

	public boolean isRememberPin() {
		return rememberPin;
	}

	public void setRememberPin(boolean rememberPin) {
		this.rememberPin = rememberPin;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<LCSubscriberSettingVO> getSubscriberSettings() {
		return subscriberSettings;
	}

	public List<LCProfileExtensionVO> getProfileExtensions() {
		return profileExtensions;
	}

	public List<LCSubscribedAccountVO> getSubscribedAccounts() {
		return subscribedAccounts;
	}

	public List<LCHashedPasswordVO> getHashedPasswords() {
		return hashedPasswords;
	}

	/**
	 * Returns "" for a missing key, a JSON null or the literal text "null"; for example,
	 * {"Email":null} and {"Email":"null"} both give "". Any other value is returned as optString
	 * renders it, so a number such as 12345 under PrimaryZip becomes "12345".
	 */
	private String optString(JSONObject json, String key) {
		if (json.isNull(key) || json.optString(key).equals("null")) {
			return "";
		}
		return json.optString(key);
	}

	// a missing date is kept as the epoch, as a new Profile does
	private Date optDate(JSONObject json, String key) {
		// A JSON null skips parsing. If IsoDate returns null for text it cannot read, the result
		// also ends as new Date(0). The second argument 3 matches the one toJSON passes when
		// writing.
		Date date = json.isNull(key) ? null : IsoDate.stringToDate(json.optString(key), 3);
		return date == null ? new Date(0) : date;
	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		this.updatedAt = optDate(json, "UpdatedAt");
		this.firstName = optString(json, "FirstName");
		this.lastName = optString(json, "LastName");
		this.mobilePhone = optString(json, "MobilePhone");
		this.homePhone = optString(json, "HomePhone");
		this.email = optString(json, "Email");
		this.dateOfBirth = optDate(json, "DateOfBirth");
		this.emergencyContactName = optString(json, "EmergencyContactName");
		this.emergencyContactEmail = optString(json, "EmergencyContactEmail");
		this.emergencyContactPhone = optString(json, "EmergencyContactPhone");
		this.gender = optString(json, "Gender");
		this.language = optString(json, "Language");
		this.primaryZip = optString(json, "PrimaryZip");
		// A missing or non-boolean value reads as false, so these flags are never left over from
		// an earlier parse.
		this.requiresOTP = json.optBoolean("RequiresOTP");
		this.requiresPwdChange = json.optBoolean("RequiresPwdChange");
		this.rememberPin = json.optBoolean("RememberPin");

		// Clearing first lets one instance be parsed again without keeping entries from an earlier
		// reply. A missing or null array leaves the list empty, because the loop condition tests
		// array before each step.
		subscriberSettings.clear();
		JSONArray array = json.optJSONArray("SubscriberSettings");
		for (int i = 0; array != null && i < array.length(); i++) {
			LCSubscriberSettingVO vo = new LCSubscriberSettingVO();
			// An element that is not an object throws JSONException and stops the parse. The
			// scalar fields are then already updated, while this list and the ones after it are
			// only partly filled.
			vo.fromJSON(array.getJSONObject(i));
			subscriberSettings.add(vo);
		}
		profileExtensions.clear();
		array = json.optJSONArray("ProfileExtensions");
		for (int i = 0; array != null && i < array.length(); i++) {
			LCProfileExtensionVO vo = new LCProfileExtensionVO();
			vo.fromJSON(array.getJSONObject(i));
			profileExtensions.add(vo);
		}
		subscribedAccounts.clear();
		array = json.optJSONArray("SubscribedAccounts");
		for (int i = 0; array != null && i < array.length(); i++) {
			LCSubscribedAccountVO vo = new LCSubscribedAccountVO();
			vo.fromJSON(array.getJSONObject(i));
			subscribedAccounts.add(vo);
		}
		hashedPasswords.clear();
		array = json.optJSONArray("HashedPasswords");
		for (int i = 0; array != null && i < array.length(); i++) {
			LCHashedPasswordVO vo = new LCHashedPasswordVO();
			vo.fromJSON(array.getJSONObject(i));
			hashedPasswords.add(vo);
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject res = new JSONObject();
		// Dates go through IsoDate with the same argument 3 that optDate uses for reading.
		res.put("UpdatedAt", IsoDate.dateToString(this.updatedAt, 3));
		// In org.json, putting a null value removes the key, so on a fresh instance whose strings
		// were never set these keys are left out. After fromJSON they are "" and present.
		res.put("FirstName", this.firstName);
		res.put("LastName", this.lastName);
		res.put("MobilePhone", this.mobilePhone);
		res.put("HomePhone", this.homePhone);
		res.put("Email", this.email);
		res.put("DateOfBirth", IsoDate.dateToString(this.dateOfBirth, 3));
		res.put("EmergencyContactName", this.emergencyContactName);
		res.put("EmergencyContactEmail", this.emergencyContactEmail);
		res.put("EmergencyContactPhone", this.emergencyContactPhone);
		res.put("Gender", this.gender);
		res.put("Language", this.language);
		res.put("PrimaryZip", this.primaryZip);
		res.put("RequiresOTP", this.requiresOTP);
		res.put("RequiresPwdChange", this.requiresPwdChange);
		res.put("RememberPin", this.rememberPin);

		// Arrays are written even when empty, so these four keys are always present, unlike text
		// fields that are still null.
		JSONArray array = new JSONArray();
		for (LCSubscriberSettingVO vo : subscriberSettings) {
			array.put(vo.toJSON());
		}
		res.put("SubscriberSettings", array);
		array = new JSONArray();
		for (LCProfileExtensionVO vo : profileExtensions) {
			array.put(vo.toJSON());
		}
		res.put("ProfileExtensions", array);
		array = new JSONArray();
		for (LCSubscribedAccountVO vo : subscribedAccounts) {
			array.put(vo.toJSON());
		}
		res.put("SubscribedAccounts", array);
		array = new JSONArray();
		for (LCHashedPasswordVO vo : hashedPasswords) {
			array.put(vo.toJSON());
		}
		res.put("HashedPasswords", array);
		return res;
	}
}
