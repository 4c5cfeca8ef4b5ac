package com.nordenia.stubs.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform server (see PlatformServer), written from the library's callers: one feed and
 * the entries it has published. A "Table" feed publishes row changes ({"Hs":[headers],"Rs":[{"RId","A","C"}]},
 * read by leaplibrary feeding/impl/entities/TableContent), a "Document" feed one asset per entry (read by
 * AssetContent.fromJSON). The sequence of the last entry is the feed's version.
 */
public class Feed {

	// Keys of a document (asset) entry's content that the server fills in itself
	static final String A_ID = "AssetId";
	static final String A_NAME = "Name";
	static final String A_ACTION = "Action";
	static final String A_ENTRY = "FEntryId";
	static final String A_REMOTE_FILE = "RemoteFile";
	static final String A_REMOTE_URL = "RemoteUrl";
	static final String A_LENGTH = "FileLength";
	static final String A_CHECKSUM = "Checksum";
	static final String A_VERSION = "Version";
	static final String A_CREATED = "CreationDate";
	static final String A_UPDATED = "UpdateAt";
	/** The other members of an asset (AssetContentVO), with the values a document without them gets */
	private static final Object[] A_DEFAULTS = { "Description", "", "Autor", "", "Source", "", "Tags", "", "Category", "",
			"Ttl", 0, "Otd", false, "Confidential", false, "Accessible", true, "DownloadOnlyOnDemmand", false,
			"DownloadOnlyOnWifi", false, "HighPriority", false, "Acl", null, "Clearances", null };

	public final String id;
	public final String name;
	public final String type;
	public final String account;
	final String description;
	final boolean onDemand;
	final boolean onlyWifi;

	final List<String[]> columns = new ArrayList<String[]>();
	/** Published entries, in sequence order (LCFeedEntryVO JSON) */
	final List<JSONObject> entries = new ArrayList<JSONObject>();
	/** Current rows of a table feed: row id to values */
	final Map<String, JSONArray> rows = new LinkedHashMap<String, JSONArray>();
	/** Current documents: asset id to the content last published, and to its file under the files folder */
	final Map<String, JSONObject> documents = new LinkedHashMap<String, JSONObject>();
	final Map<String, String> files = new LinkedHashMap<String, String>();
	private int lastRow;

	Feed(JSONObject def, String defaultAccount) {
		name = def.optString("name");
		id = def.optString("id", name2Id(name));
		type = def.optString("type", "Table");
		account = def.optString("account", defaultAccount);
		description = def.optString("description", name);
		onDemand = def.optBoolean("onDemand", false);
		onlyWifi = def.optBoolean("onlyWifi", false);
		JSONArray cols = def.optJSONArray("columns");
		for (int i = 0; cols != null && i < cols.length(); i++) {
			JSONObject c = cols.optJSONObject(i);
			columns.add(c != null ? new String[] { c.optString("name"), c.optString("type", "String") }
					: new String[] { cols.optString(i), "String" });
		}
	}

	int version() {
		return entries.size();
	}

	/** The feed as RetrieveAvailableFeedsV2/RetrieveSubscribedFeedsV2 answer it (LCFeedVO keys) */
	JSONObject toJSON(boolean managed) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Id", id);
		json.put("Name", name);
		json.put("Description", description);
		json.put("FeedType", type);
		json.put("Version", Integer.toString(version()));
		json.put("IsManaged", managed);
		json.put("DownloadOnlyOnDemmand", onDemand);
		json.put("DownloadOnlyOnWiFi", onlyWifi);
		json.put("OptimizedStorage", true);
		return json;
	}

	/**
	 * Publishes rows: each row is an array of values in column order, or an object keyed by column names
	 * (with an optional "RowId"). A known row id is an update, a new one an insert.
	 */
	void putRows(JSONArray list) throws JSONException {
		JSONArray changes = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			Object row = list.get(i);
			JSONArray values = row instanceof JSONArray ? (JSONArray) row : new JSONArray();
			String rowId = null;
			if (row instanceof JSONObject) {
				JSONObject o = (JSONObject) row;
				rowId = o.has("RowId") ? o.getString("RowId") : null;
				for (String[] c : columns) {
					values.put(o.opt(c[0]) == null ? JSONObject.NULL : o.opt(c[0]));
				}
			}
			while (rowId == null || (row instanceof JSONArray && rows.containsKey(rowId))) {
				rowId = Integer.toString(++lastRow);
			}
			JSONArray texts = new JSONArray();
			for (int c = 0; c < columns.size(); c++) {
				texts.put(values.isNull(c) ? "" : values.get(c).toString());
			}
			changes.put(new JSONObject().put("RId", rowId).put("A", rows.containsKey(rowId) ? 1 : 0).put("C", texts));
			rows.put(rowId, texts);
		}
		publishRows(changes);
	}

	void deleteRow(String rowId) throws JSONException {
		rows.remove(rowId);
		publishRows(new JSONArray().put(new JSONObject().put("RId", rowId).put("A", 2).put("C", JSONObject.NULL)));
	}

	private void publishRows(JSONArray changes) throws JSONException {
		JSONArray headers = new JSONArray();
		for (String[] c : columns) {
			headers.put(PlatformServer.header(c[0], c[1]));
		}
		publish(new JSONObject().put("Hs", headers).put("Rs", changes));
	}

	/**
	 * Publishes a document: its keys are passed on as the asset content; "file" names its file under the
	 * files folder, from which the server fills in the remote URL, length and checksum. The asset id is the
	 * file's name unless given, and the name is the asset id unless given: the library (DkDownloadManager)
	 * stores a downloaded file under its asset id and (AssetDAOImpl) finds it under its name.
	 */
	JSONObject putDocument(JSONObject doc, File filesDir, String base) throws Exception {
		JSONObject content = new JSONObject(doc.toString());
		String file = (String) content.remove("file");
		String assetId = content.optString(A_ID, file != null ? new File(file).getName() : name2Id(name + ":" + content.optString(A_NAME)));
		JSONObject before = documents.get(assetId);
		String now = PlatformServer.date(new Date());
		content.put(A_ID, assetId);
		if (!content.has(A_NAME)) {
			content.put(A_NAME, assetId);
		}
		for (int i = 0; i < A_DEFAULTS.length; i += 2) {
			if (!content.has((String) A_DEFAULTS[i])) {
				content.put((String) A_DEFAULTS[i], A_DEFAULTS[i + 1] == null ? new JSONArray() : A_DEFAULTS[i + 1]);
			}
		}
		for (int i = 1; i <= 13; i++) {
			if (!content.has("Custom" + i)) {
				content.put("Custom" + i, "");
			}
		}
		content.put(A_ACTION, before == null ? 0 : 1);
		content.put(A_VERSION, Integer.toString(before == null ? 1 : before.optInt(A_VERSION, 1) + 1));
		if (!content.has(A_CREATED)) {
			content.put(A_CREATED, before == null ? now : before.optString(A_CREATED, now));
		}
		content.put(A_UPDATED, now);
		content.put(A_REMOTE_FILE, file != null);
		if (file != null) {
			File f = new File(filesDir, file);
			content.put(A_REMOTE_URL, base + "files/" + URLEncoder.encode(file, "UTF-8").replace("%2F", "/").replace("+", "%20"));
			content.put(A_LENGTH, f.length());
			content.put(A_CHECKSUM, f.isFile() ? md5(f) : "");
			files.put(assetId, file);
		}
		documents.put(assetId, content);
		publish(content);
		return content;
	}

	void removeDocument(String assetId) throws JSONException {
		JSONObject doc = documents.remove(assetId);
		files.remove(assetId);
		if (doc != null) {
			publish(new JSONObject(doc.toString()).put(A_ACTION, 2));
		}
	}

	private void publish(JSONObject content) throws JSONException {
		String seq = Integer.toString(entries.size() + 1);
		String entryId = name2Id(id + ":" + seq);
		if (content.has(A_ACTION)) {
			content.put(A_ENTRY, entryId);
			content.put("FId", id);
			content.put("SqN", seq);
		}
		JSONObject entry = new JSONObject();
		entry.put("Id", entryId);
		entry.put("FeedId", id);
		entry.put("FeedType", type);
		entry.put("PostedAt", PlatformServer.date(new Date()));
		entry.put("ExpiresAt", PlatformServer.date(new Date(4102444800000L)));
		entry.put("Content", content.toString());
		entry.put("Sequence", seq);
		entries.add(entry);
	}

	/** The entries after the given sequence number, at most take of them, and whether more remain */
	JSONObject updates(String lastSequence, int take) throws JSONException {
		int last;
		try {
			last = Integer.parseInt(lastSequence.trim());
		} catch (Exception e) {
			last = 0;
		}
		JSONArray list = new JSONArray();
		int from = Math.max(last, 0);
		int to = take > 0 ? Math.min(entries.size(), from + take) : entries.size();
		for (int i = from; i < to; i++) {
			list.put(entries.get(i));
		}
		return new JSONObject().put("Remaining", to < entries.size()).put("Entries", list);
	}

	/** Finds a document by asset id, name or file name */
	String findDocument(String key) {
		for (Iterator<Map.Entry<String, JSONObject>> it = documents.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, JSONObject> e = it.next();
			String file = files.get(e.getKey());
			if (key.equalsIgnoreCase(e.getKey()) || key.equalsIgnoreCase(e.getValue().optString(A_NAME))
					|| (file != null && (key.equalsIgnoreCase(file) || key.equalsIgnoreCase(new File(file).getName())))) {
				return e.getKey();
			}
		}
		return null;
	}

	/** The platform's feed id for a feed name, as stencil core/utils/FeedUtil.name2Id computes it */
	public static String name2Id(String feedName) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(feedName.getBytes("UTF-8"));
			long hi = 0, lo = 0;
			for (int i = 0; i < 8; i++) {
				hi = (hi << 8) | (md5[i] & 0xff);
				lo = (lo << 8) | (md5[i + 8] & 0xff);
			}
			String u = new UUID(hi, lo).toString();
			return u.substring(6, 8) + u.substring(4, 6) + u.substring(2, 4) + u.substring(0, 2) + u.substring(8, 9)
					+ u.substring(11, 13) + u.substring(9, 11) + u.substring(13, 14) + u.substring(16, 18)
					+ u.substring(14, 16) + u.substring(18);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(File f) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(f);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				md.update(buf, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
