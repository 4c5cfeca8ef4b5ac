/*
 * Holds one document-feed asset and converts it between two forms. fromJSON fills the fields from
 * a feed entry's JSON object, while writeObject and readObject store and restore a binary record
 * through Data streams. The record lists every field in one fixed order: strings as a byte length
 * followed by UTF-8 bytes, dates as epoch milliseconds, and acl and clearances as one
 * ';'-terminated string each. Because of that fixed order, the two methods must change together.
 * toVO returns this same object.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.commons.utils.Serializable;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An asset (document) of a document feed as it comes in a feed entry: its
 * description, where to get its file (remoteUrl) or the file itself (content,
 * Base64) and who may see it (acl, clearances "realm|ring").
 * The JSON keys are the property names starting in upper case
 * (AssetId, Name, ..., FEntryId, ..., Custom13), with Acl and Clearances as arrays.
 */
public class AssetContent implements AssetContentVO, Serializable {
	public String assetId;
	public String name;
	public String description;
	/**
	 * A missing or non-numeric FileLength in JSON gives 0 through optLong.
	 */
	public long fileLength;
	public String autor;
	public String source;
	/**
	 * Starts at Date(0), the epoch, and fromJSON also falls back to Date(0), so only
	 * setCreationDate can make it null.
	 */
	public Date creationDate;
	public Date updateAt;
	public String version;
	public String tags;
	public boolean confidential;
	public boolean otd;
	public String category;
	public boolean remoteFile;
	/**
	 * Read with optInt, so a missing Ttl is 0; in the binary record it is stored as a 4-byte int.
	 */
	public int ttl;
	public String remoteUrl;
	/**
	 * Maps to the JSON key FEntryId; its accessors are named getfEntryId and setfEntryId.
	 */
	public String fEntryId;
	/**
	 * The one flag that defaults to true, both in the constructor and when the Accessible key is
	 * missing.
	 */
	public boolean accessible;
	public boolean downloadOnlyOnDemmand;
	public boolean downloadOnlyOnWifi;
	/**
	 * Empty string rather than null, both on a new object and when Checksum is missing from the
	 * JSON.
	 */
	public String checksum;
	/**
	 * Taken as-is from the JSON key Action, and 0 when that key is absent; nothing in this class
	 * interprets the value.
	 */
	public int action;
	/**
	 * fromJSON never sets this field; only setContentPath and readObject change it, yet
	 * writeObject still persists it between action and highPriority.
	 */
	public String contentPath;
	public boolean highPriority;
	/**
	 * Empty by default and after fromJSON when Content is missing; it is written to the record
	 * like any other string, whatever its size.
	 */
	public String content;
	public String custom1;
	public String custom2;
	public String custom3;
	public String custom4;
	public String custom5;
	public String custom6;
	public String custom7;
	public String custom8;
	public String custom9;
	public String custom10;
	public String custom11;
	public String custom12;
	public String custom13;
	/**
	 * Null only if assigned directly: the constructor, fromJSON and readObject all leave an array
	 * here, possibly an empty one.
	 */
	public String[] acl;
	public String[] clearances;

	/**
	 * Sets non-null defaults so that the getters and writeObject work on a fresh object. content
	 * and checksum start empty, accessible is true, both dates sit at the epoch, and acl and
	 * clearances are empty arrays. The other strings stay null, and writeString stores a null as
	 * an empty string.
	 */
	public AssetContent() {
		content = "";
		checksum = "";
		accessible = true;
		creationDate = new Date(0);
		updateAt = new Date(0);
		acl = new String[0];
		clearances = new String[0];
	}

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public String getAutor() {
		return autor;
	}

	public void setAutor(String autor) {
		this.autor = autor;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Accepts null; writeObject then stores 0, so the date reads back as Date(0) rather than null.
	 */
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getUpdateAt() {
		return updateAt;
	}

	public void setUpdateAt(Date updateAt) {
		this.updateAt = updateAt;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public boolean isConfidential() {
		return confidential;
	}

	public void setConfidential(boolean confidential) {
		this.confidential = confidential;
	}

	public boolean isOtd() {
		return otd;
	}

	public void setOtd(boolean otd) {
		this.otd = otd;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean isRemoteFile() {
		return remoteFile;
	}

	public void setRemoteFile(boolean remoteFile) {
		this.remoteFile = remoteFile;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public String getfEntryId() {
		return fEntryId;
	}

	public void setfEntryId(String fEntryId) {
		this.fEntryId = fEntryId;
	}

	public boolean isAccessible() {
		return accessible;
	}

	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}

	public boolean isDownloadOnlyOnDemmand() {
		return downloadOnlyOnDemmand;
	}

	public void setDownloadOnlyOnDemmand(boolean downloadOnlyOnDemmand) {
		this.downloadOnlyOnDemmand = downloadOnlyOnDemmand;
	}

	public boolean isDownloadOnlyOnWifi() {
		return downloadOnlyOnWifi;
	}

	public void setDownloadOnlyOnWifi(boolean downloadOnlyOnWifi) {
		this.downloadOnlyOnWifi = downloadOnlyOnWifi;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getContentPath() {
		return contentPath;
	}

	public void setContentPath(String contentPath) {
		this.contentPath = contentPath;
	}

	public boolean isHighPriority() {
		return highPriority;
	}

	public void setHighPriority(boolean highPriority) {
		this.highPriority = highPriority;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCustom1() {
		return custom1;
	}

	public void setCustom1(String custom1) {
		this.custom1 = custom1;
	}

	public String getCustom2() {
		return custom2;
	}

	public void setCustom2(String custom2) {
		this.custom2 = custom2;
	}

	public String getCustom3() {
		return custom3;
	}

	public void setCustom3(String custom3) {
		this.custom3 = custom3;
	}

	public String getCustom4() {
		return custom4;
	}

	public void setCustom4(String custom4) {
		this.custom4 = custom4;
	}

	public String getCustom5() {
		return custom5;
	}

	public void setCustom5(String custom5) {
		this.custom5 = custom5;
	}

	public String getCustom6() {
		return custom6;
	}

	public void setCustom6(String custom6) {
		this.custom6 = custom6;
	}

	public String getCustom7() {
		return custom7;
	}

	public void setCustom7(String custom7) {
		this.custom7 = custom7;
	}

	public String getCustom8() {
		return custom8;
	}

	public void setCustom8(String custom8) {
		this.custom8 = custom8;
	}

	public String getCustom9() {
		return custom9;
	}

	public void setCustom9(String custom9) {
		this.custom9 = custom9;
	}

	public String getCustom10() {
		return custom10;
	}

	public void setCustom10(String custom10) {
		this.custom10 = custom10;
	}

	public String getCustom11() {
		return custom11;
	}

	public void setCustom11(String custom11) {
		this.custom11 = custom11;
	}

	public String getCustom12() {
		return custom12;
	}

	public void setCustom12(String custom12) {
		this.custom12 = custom12;
	}

	public String getCustom13() {
		return custom13;
	}

	public void setCustom13(String custom13) {
		this.custom13 = custom13;
	}

	/**
	 * Never returns null, but it returns the field itself rather than a copy, so changing that
	 * array changes this asset.
	 */
	public String[] getAcl() {
		return acl == null ? new String[0] : acl;
	}

	public String[] getClearances() {
		return clearances == null ? new String[0] : clearances;
	}

	/**
	 * The entity implements AssetContentVO itself, so the value object is this same instance and
	 * later changes show through it.
	 */
	public AssetContentVO toVO() {
		return this;
	}

	/**
	 * optJSONArray gives null both when the key is missing and when its value is not an array, and
	 * both cases end here as an empty array. Otherwise the elements are copied in their order.
	 */
	private static String[] toArray(JSONArray array) throws JSONException {
		if (array == null) {
			return new String[0];
		}
		String[] values = new String[array.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = array.getString(i);
		}
		return values;
	}

	/**
	 * A missing or JSON-null key skips parsing. Any null result, whether from that case or from
	 * stringToDate, becomes Date(0), so the date fields are never null after fromJSON.
	 */
	private static Date toDate(JSONObject json, String key) {
		Date date = json.isNull(key) ? null : IsoDate.stringToDate(json.optString(key), 3);
		return date == null ? new Date(0) : date;
	}

	/**
	 * Overwrites every field except contentPath, each from its capitalized key. Missing strings
	 * become "", missing numbers become 0, and missing flags become false, except Accessible,
	 * which becomes true. Example: {"AssetId":"a1","Acl":["r|1"]} gives assetId "a1", name "",
	 * fileLength 0, accessible true, both dates Date(0), acl ["r|1"] and empty clearances, and
	 * leaves contentPath untouched.
	 */
	public void fromJSON(JSONObject json) throws JSONException {
		assetId = json.optString("AssetId", "");
		name = json.optString("Name", "");
		description = json.optString("Description", "");
		fileLength = json.optLong("FileLength");
		autor = json.optString("Autor", "");
		source = json.optString("Source", "");
		creationDate = toDate(json, "CreationDate");
		updateAt = toDate(json, "UpdateAt");
		version = json.optString("Version", "");
		tags = json.optString("Tags", "");
		confidential = json.optBoolean("Confidential", false);
		otd = json.optBoolean("Otd", false);
		category = json.optString("Category", "");
		remoteFile = json.optBoolean("RemoteFile", false);
		ttl = json.optInt("Ttl");
		remoteUrl = json.optString("RemoteUrl", "");
		fEntryId = json.optString("FEntryId", "");
		accessible = json.optBoolean("Accessible", true);
		downloadOnlyOnDemmand = json.optBoolean("DownloadOnlyOnDemmand", false);
		downloadOnlyOnWifi = json.optBoolean("DownloadOnlyOnWifi", false);
		checksum = json.optString("Checksum", "");
		action = json.optInt("Action");
		highPriority = json.optBoolean("HighPriority", false);
		content = json.optString("Content", "");
		custom1 = json.optString("Custom1", "");
		custom2 = json.optString("Custom2", "");
		custom3 = json.optString("Custom3", "");
		custom4 = json.optString("Custom4", "");
		custom5 = json.optString("Custom5", "");
		custom6 = json.optString("Custom6", "");
		custom7 = json.optString("Custom7", "");
		custom8 = json.optString("Custom8", "");
		custom9 = json.optString("Custom9", "");
		custom10 = json.optString("Custom10", "");
		custom11 = json.optString("Custom11", "");
		custom12 = json.optString("Custom12", "");
		custom13 = json.optString("Custom13", "");
		acl = toArray(json.optJSONArray("Acl"));
		clearances = toArray(json.optJSONArray("Clearances"));
	}

	/**
	 * The length prefix counts UTF-8 bytes, not chars: "é" is written as the int 2 followed by two
	 * bytes. A null is written as an empty string, so it reads back as "".
	 */
	private static void writeString(DataOutputStream stream, String value) throws IOException {
		byte[] bytes = (value == null ? "" : value).getBytes("UTF-8");
		stream.writeInt(bytes.length);
		stream.write(bytes);
	}

	/**
	 * Reads the 4-byte length, then exactly that many bytes. readFully throws EOFException if the
	 * stream ends early, and a negative length from a damaged record fails when the array is
	 * allocated.
	 */
	private static String readString(DataInputStream stream) throws IOException {
		byte[] bytes = new byte[stream.readInt()];
		stream.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	/**
	 * Ends every entry with ';': ["a|1","b|2"] becomes "a|1;b|2;", and a null or empty array
	 * becomes "". A null element is appended as the text "null".
	 */
	private static String join(String[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; values != null && i < values.length; i++) {
			sb.append(values[i]).append(';');
		}
		return sb.toString();
	}

	/**
	 * Reverses join. String.split drops trailing empty pieces, so "a|1;b|2;" gives ["a|1","b|2"],
	 * and "" is mapped to an empty array because "".split(";") would give [""]. Trailing empty
	 * entries are lost, and an entry that contains ';' comes back as two entries.
	 */
	private static String[] split(String value) {
		return value.length() == 0 ? new String[0] : value.split(";");
	}

	@Override
	public void readObject(DataInputStream stream) throws IOException {
		assetId = readString(stream);
		name = readString(stream);
		description = readString(stream);
		fileLength = stream.readLong();
		autor = readString(stream);
		source = readString(stream);
		// The epoch milliseconds become a Date, so a date written as 0 returns as Date(0), not
		// null.
		creationDate = new Date(stream.readLong());
		updateAt = new Date(stream.readLong());
		version = readString(stream);
		tags = readString(stream);
		confidential = stream.readBoolean();
		otd = stream.readBoolean();
		category = readString(stream);
		remoteFile = stream.readBoolean();
		ttl = stream.readInt();
		remoteUrl = readString(stream);
		fEntryId = readString(stream);
		accessible = stream.readBoolean();
		downloadOnlyOnDemmand = stream.readBoolean();
		downloadOnlyOnWifi = stream.readBoolean();
		checksum = readString(stream);
		action = stream.readInt();
		contentPath = readString(stream);
		highPriority = stream.readBoolean();
		content = readString(stream);
		custom1 = readString(stream);
		custom2 = readString(stream);
		custom3 = readString(stream);
		custom4 = readString(stream);
		custom5 = readString(stream);
		custom6 = readString(stream);
		custom7 = readString(stream);
		custom8 = readString(stream);
		custom9 = readString(stream);
		custom10 = readString(stream);
		custom11 = readString(stream);
		custom12 = readString(stream);
		custom13 = readString(stream);
		// acl and clearances each come back from one joined string through split.
		acl = split(readString(stream));
		clearances = split(readString(stream));
	}

	@Override
	public void writeObject(DataOutputStream stream) throws IOException {
		writeString(stream, assetId);
		writeString(stream, name);
		writeString(stream, description);
		stream.writeLong(fileLength);
		writeString(stream, autor);
		writeString(stream, source);
		// A null date is written as 0 milliseconds.
		stream.writeLong(creationDate == null ? 0 : creationDate.getTime());
		stream.writeLong(updateAt == null ? 0 : updateAt.getTime());
		writeString(stream, version);
		writeString(stream, tags);
		stream.writeBoolean(confidential);
		stream.writeBoolean(otd);
		writeString(stream, category);
		stream.writeBoolean(remoteFile);
		stream.writeInt(ttl);
		writeString(stream, remoteUrl);
		writeString(stream, fEntryId);
		stream.writeBoolean(accessible);
		stream.writeBoolean(downloadOnlyOnDemmand);
		stream.writeBoolean(downloadOnlyOnWifi);
		writeString(stream, checksum);
		stream.writeInt(action);
		writeString(stream, contentPath);
		stream.writeBoolean(highPriority);
		writeString(stream, content);
		writeString(stream, custom1);
		writeString(stream, custom2);
		writeString(stream, custom3);
		writeString(stream, custom4);
		writeString(stream, custom5);
		writeString(stream, custom6);
		writeString(stream, custom7);
		writeString(stream, custom8);
		writeString(stream, custom9);
		writeString(stream, custom10);
		writeString(stream, custom11);
		writeString(stream, custom12);
		writeString(stream, custom13);
		// acl and clearances go last, each as a single ';'-joined string.
		writeString(stream, join(acl));
		writeString(stream, join(clearances));
	}
}
