package com.nordenia.stubs.platform;

import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform server (see PlatformServer), written from the library's callers: one
 * subscriber, with the profile the library last sent (LCProfileVO JSON), its PIN check, devices, accounts,
 * clearances, linked-account profiles and feed subscriptions.
 */
public class Subscriber {

	// LCProfileVO keys the server reads or fills in
	static final String P_EMAIL = "Email";
	static final String P_HASHES = "HashedPasswords";
	static final String P_ACCOUNTS = "SubscribedAccounts";
	static final String P_SETTINGS = "SubscriberSettings";
	static final String P_EXTENSIONS = "ProfileExtensions";
	static final String P_PWD_CHANGE = "RequiresPwdChange";
	private static final String[] P_TEXTS = { "FirstName", "LastName", "MobilePhone", "HomePhone", "EmergencyContactName",
			"EmergencyContactEmail", "EmergencyContactPhone", "Gender", "Language", "PrimaryZip" };
	private static final String[] P_FLAGS = { "RequiresOTP", P_PWD_CHANGE, "RememberPin" };
	private static final String[] P_DATES = { "UpdatedAt", "DateOfBirth" };

	/** The masks of leaplibrary ProfileServiceImpl: each hash covers the PIN digits at the blanks */
	private static final String[] MASKS = { "   XXX", "  X XX", "  XX X", "  XXX ", " X  XX", " X X X", " X XX ", " XX  X",
			" XX X ", " XXX  ", "X   XX", "X  X X", "X  XX ", "X X  X", "X X X ", "X XX  ", "XX   X", "XX  X ", "XX X  ",
			"XXX   " };

	static class Device {
		final String uid;
		String password;
		String pending;
		String previous;
		String pushToken;

		Device(String uid) {
			this.uid = uid;
		}

		boolean accepts(String given) {
			return given != null && (given.equals(password) || given.equals(pending) || given.equals(previous));
		}

		/** A new device password, given at registration or subscriber login */
		String issue() {
			previous = password;
			password = UUID.randomUUID().toString().replace("-", "");
			pending = null;
			return password;
		}

		/** The next device password, offered at device login and taken once acknowledged */
		String offer() {
			pending = UUID.randomUUID().toString().replace("-", "");
			return pending;
		}

		void ack() {
			if (pending != null) {
				previous = password;
				password = pending;
				pending = null;
			}
		}
	}

	public final String id;
	/** The login name as the library sends it: lower-case e-mail, then "#" and the account code */
	public final String email;
	JSONObject profile;
	/** The PIN when the server knows it (seeded, or given at the last login); null after a PIN change */
	String pin;
	String hashDevice;
	String secretAnswer;
	String webPassword;
	String wipeCommandId;
	final Map<String, Device> devices = new HashMap<String, Device>();
	/** Account code to the LCSubscribedAccountVO JSON {Alias, AccountCode, Activated} */
	final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	/** Account code to the LCClearanceLevelVO JSON list {Realm, Ring, ExpiresAt} */
	final Map<String, JSONArray> clearances = new HashMap<String, JSONArray>();
	final Map<String, JSONObject> linkedProfiles = new HashMap<String, JSONObject>();
	/** Subscribed feed id to its isManaged flag */
	final Map<String, Boolean> feeds = new LinkedHashMap<String, Boolean>();

	Subscriber(String email, JSONObject profile) throws JSONException {
		this.id = UUID.randomUUID().toString();
		this.email = email;
		this.profile = profile != null ? profile : new JSONObject();
		complete();
	}

	/** The plain e-mail, without the account and application codes */
	public String mailbox() {
		int i = email.indexOf('#');
		return i < 0 ? email : email.substring(0, i);
	}

	private void complete() throws JSONException {
		for (String key : P_TEXTS) {
			if (profile.isNull(key)) {
				profile.put(key, "");
			}
		}
		for (String key : P_FLAGS) {
			profile.put(key, profile.optBoolean(key, false));
		}
		for (String key : P_DATES) {
			if (profile.isNull(key)) {
				profile.put(key, PlatformServer.date(new Date(0)));
			}
		}
		for (String key : new String[] { P_SETTINGS, P_EXTENSIONS }) {
			JSONArray list = profile.optJSONArray(key);
			if (list == null) {
				profile.put(key, list = new JSONArray());
			}
			// every member the library's LCSubscriberSettingVO/LCProfileExtensionVO read
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				for (String member : new String[] { "KeyName", "KeyType", "KeyValue", "Application", "AccountCode" }) {
					if (item.isNull(member) && (P_EXTENSIONS.equals(key) || !member.equals("AccountCode"))) {
						item.put(member, member.equals("KeyType") ? "String" : "");
					}
				}
			}
		}
		profile.put(P_EMAIL, email);
	}

	Device device(String uid) {
		Device d = devices.get(uid);
		if (d == null) {
			d = new Device(uid);
			devices.put(uid, d);
		}
		return d;
	}

	boolean checkPin(String given) throws Exception {
		if (given == null) {
			return false;
		}
		if (pin != null) {
			return pin.equals(given);
		}
		JSONArray hashes = profile.optJSONArray(P_HASHES);
		if (hashes == null || hashes.length() == 0 || hashDevice == null || given.length() < MASKS[0].length()) {
			return false;
		}
		for (int i = 0; i < hashes.length(); i++) {
			JSONObject h = hashes.getJSONObject(i);
			if (!hash(h.getString("Mask"), given, hashDevice).equals(h.getString("Hash"))) {
				return false;
			}
		}
		return true;
	}

	/** Sets a known PIN; the profile's hashed passwords are made for the given device */
	void setPin(String newPin, String uid) throws Exception {
		pin = newPin;
		hashDevice = uid;
		JSONArray hashes = new JSONArray();
		for (int i = 0; uid != null && i < MASKS.length; i++) {
			hashes.put(new JSONObject().put("Sequence", i).put("Mask", MASKS[i]).put("Hash", hash(MASKS[i], newPin, uid)));
		}
		profile.put(P_HASHES, hashes);
	}

	/** Takes a profile the library sent; the server keeps the e-mail and the accounts it manages */
	void update(JSONObject sent, String uid) throws JSONException {
		JSONArray before = profile.optJSONArray(P_HASHES);
		JSONArray after = sent.optJSONArray(P_HASHES);
		profile = new JSONObject(sent.toString());
		if (after != null && after.length() > 0 && (before == null || !after.toString().equals(before.toString()))) {
			// a new PIN: the server now checks it against the hashes, made on the sending device
			pin = null;
			hashDevice = uid;
			profile.put(P_PWD_CHANGE, false);
		} else if (before != null) {
			profile.put(P_HASHES, before);
		}
		complete();
	}

	/** The profile as the library reads it back (LCProfileVO JSON) */
	JSONObject profileJSON() throws JSONException {
		JSONObject json = new JSONObject(profile.toString());
		JSONArray list = new JSONArray();
		for (JSONObject account : accounts.values()) {
			list.put(account);
		}
		json.put(P_ACCOUNTS, list);
		if (json.optJSONArray(P_HASHES) == null) {
			json.put(P_HASHES, new JSONArray());
		}
		return json;
	}

	public boolean isActiveIn(String accountCode) {
		JSONObject a = accountCode == null ? null : accounts.get(accountCode.toUpperCase(Locale.US));
		return a != null && a.optBoolean("Activated");
	}

	void activate(String accountCode, String alias, boolean active) throws JSONException {
		accounts.put(accountCode.toUpperCase(Locale.US),
				new JSONObject().put("Alias", alias == null ? "" : alias).put("AccountCode", accountCode).put("Activated", active));
	}

	public JSONArray clearances(String accountCode) {
		String key = accountCode.toUpperCase(Locale.US);
		if (!clearances.containsKey(key)) {
			clearances.put(key, new JSONArray());
		}
		return clearances.get(key);
	}

	/** Assigns (or, with ring null, removes) the clearance of a realm */
	public void setClearance(String accountCode, String realm, Object ring) throws JSONException {
		JSONArray list = clearances(accountCode);
		JSONArray kept = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			if (!list.getJSONObject(i).optString("Realm").equalsIgnoreCase(realm)) {
				kept.put(list.getJSONObject(i));
			}
		}
		if (ring != null) {
			kept.put(new JSONObject().put("Realm", realm).put("Ring", Integer.parseInt(ring.toString().trim()))
					.put("ExpiresAt", PlatformServer.date(new Date(4102444800000L))));
		}
		clearances.put(accountCode.toUpperCase(Locale.US), kept);
	}

	/** Writes a profile extension (LCProfileExtensionVO keys) */
	public void setExtension(String key, String value, String application, String accountCode) throws JSONException {
		JSONArray list = profile.getJSONArray(P_EXTENSIONS);
		JSONObject ext = null;
		for (int i = 0; i < list.length(); i++) {
			JSONObject e = list.getJSONObject(i);
			if (e.optString("KeyName").equals(key) && e.optString("Application").equals(application)
					&& e.optString("AccountCode").equals(accountCode)) {
				ext = e;
			}
		}
		if (ext == null) {
			ext = new JSONObject().put("KeyName", key).put("KeyType", "String").put("Application", application)
					.put("AccountCode", accountCode);
			list.put(ext);
		}
		ext.put("KeyValue", value);
	}

	/** leaplibrary ProfileServiceImpl.hashPassword: MD5 of the PIN digits at the mask's blanks and the device id */
	static String hash(String mask, String pin, String deviceId) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mask.length(); i++) {
			if (mask.charAt(i) != 'X') {
				sb.append(pin.charAt(i));
			}
		}
		sb.append(deviceId);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"))) {
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString();
	}
}
