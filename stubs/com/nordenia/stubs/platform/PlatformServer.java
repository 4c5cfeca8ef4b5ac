package com.nordenia.stubs.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform server ("LeapCentral") the app's library talks to, written from the library's
 * callers (the LC*ServiceSync classes, jsonrpc/impl/JSONRPCClientImpl and ProxyImpl) and from the app code
 * that sends business messages. It is not the real server: it keeps subscribers, devices, profiles,
 * clearances, feeds, messages, report actions and use reports in memory and computes every answer from
 * what it was sent and what it holds.
 *
 * It answers JSON-RPC 1.1 POSTs on any path (dispatching on "method"; the session token comes in "id" as
 * "{token}"; an unknown session is answered with HTTP 500, which the library takes as "log in again"),
 * serves the data files under /files/, HTML pages under /pages/ and the forgot-PIN web call (a form POST
 * with service=Session.login). Feeds, accounts and subscribers come from a JSON data file (see load) or
 * from the seed methods.
 */
public class PlatformServer {

	/** Format of the dates the server sends (leaplibrary IsoDate, mode 3) */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final String[] DATE_READ = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	static class Account {
		final String code;
		/** Activation code to the clearances it grants */
		final Map<String, JSONArray> activationCodes = new LinkedHashMap<String, JSONArray>();
		/** Key name to the LCAccountResourceVO JSON */
		final Map<String, JSONObject> resources = new LinkedHashMap<String, JSONObject>();
		/** Application code to the LCApplicationVersionVO JSON */
		final Map<String, JSONObject> versions = new HashMap<String, JSONObject>();

		Account(String code) {
			this.code = code;
		}

		JSONArray grant(String activationCode) {
			for (Map.Entry<String, JSONArray> e : activationCodes.entrySet()) {
				if (e.getKey().equalsIgnoreCase(activationCode)) {
					return e.getValue();
				}
			}
			return null;
		}
	}

	static class Session {
		final String token;
		final Subscriber subscriber;
		final String uid;

		Session(String token, Subscriber subscriber, String uid) {
			this.token = token;
			this.subscriber = subscriber;
			this.uid = uid;
		}
	}

	/** A message waiting for subscribers: addressed to one (to = subscriber id) or to all of the account */
	static class Staged {
		final JSONObject vo;
		final String to;
		final String account;
		final long postedAt;
		final Set<String> takenBy = new HashSet<String>();

		Staged(JSONObject vo, String to, String account) {
			this.vo = vo;
			this.to = to;
			this.account = account;
			this.postedAt = System.currentTimeMillis();
		}

		boolean isFor(Subscriber s) {
			return to == null || to.equals(s.id) || to.equalsIgnoreCase(s.email) || to.equalsIgnoreCase(s.mailbox());
		}
	}

	/** One JSON-RPC method */
	interface Rpc {
		Object call(Call call) throws Exception;
	}

	static class Call {
		final JSONObject params;
		final Session session;
		final String base;

		Call(JSONObject params, Session session, String base) {
			this.params = params;
			this.session = session;
			this.base = base;
		}

		Subscriber subscriber() throws SessionLost {
			if (session == null) {
				throw new SessionLost();
			}
			return session.subscriber;
		}

		/** The first of the given parameters that is set, or "" */
		String text(String... keys) {
			for (String key : keys) {
				if (!params.isNull(key)) {
					return params.optString(key);
				}
			}
			return "";
		}
	}

	static class SessionLost extends Exception {
		private static final long serialVersionUID = 1L;
	}

	final HttpServer http;
	private final ExecutorService pool;
	final Map<String, Rpc> rpcs = new HashMap<String, Rpc>();
	final Map<String, MessageHandler> handlers = new ConcurrentHashMap<String, MessageHandler>();
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Subscriber> subscribers = new LinkedHashMap<String, Subscriber>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<String, Feed> feeds = new LinkedHashMap<String, Feed>();
	final List<Staged> staged = new ArrayList<Staged>();
	final List<JSONObject> received = new ArrayList<JSONObject>();
	final List<JSONObject> useReports = new ArrayList<JSONObject>();
	final List<JSONObject> reportActions = new ArrayList<JSONObject>();
	final List<JSONObject> feedAcks = new ArrayList<JSONObject>();
	final List<JSONObject> mails = new ArrayList<JSONObject>();
	final List<JSONObject> accessRequests = new ArrayList<JSONObject>();
	final Map<String, String> pages = new LinkedHashMap<String, String>();
	File filesDir = new File(".");
	boolean loggingEnabled;
	private boolean verbose;

	private PlatformServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					// not 500: the library takes a 500 for an unknown session
					send(exchange, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
				} finally {
					exchange.close();
				}
			}
		});
		new Services(this).install();
		BusinessMessages.install(this);
		NetworkBuilderMessages.install(this);
		PartyPlanningMessages.install(this);
		page("about.html", "<h1>About</h1><p>SalesFactor, the direct-sales app. Content and accounts are served by the platform.</p>");
		page("help.html", "<h1>Help</h1><p>Log in with your user name and PIN. If you forgot your PIN, use \"Forgot PIN\" on the login screen.</p>");
		page("terms.html", "<h1>Terms and conditions</h1><p>By using this app you accept the terms of your distributor agreement.</p>");
		page("requestaccess.html", "<h1>Request access</h1><form method=\"post\" action=\"requestaccess.html\">"
				+ "<p>Name <input name=\"name\"></p><p>E-mail <input name=\"email\"></p><p>Distributor id <input name=\"id\"></p>"
				+ "<p><input type=\"submit\" value=\"Send\"></p></form>");
	}

	/** Starts a server on localhost at the given port (0 picks a free one) */
	public static PlatformServer start(int port) throws IOException {
		PlatformServer server = new PlatformServer(port);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The server's URL as the app's URL_CENTRAL setting names it */
	public String baseUrl() {
		return "http://localhost:" + port() + "/";
	}

	/** Prints each JSON-RPC call and its outcome */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	// ---------------------------------------------------------------- data and seeding

	/** Loads a data file (the format of load(JSONObject, File)); document files are looked up next to it */
	public PlatformServer load(File dataFile) throws Exception {
		return load(new JSONObject(new String(read(new FileInputStream(dataFile)), "UTF-8")), dataFile.getAbsoluteFile().getParentFile());
	}

	/**
	 * Loads data: {"accounts":[...], "applications":[...], "subscribers":[...], "feeds":[...], "messages":[...],
	 * "pages":{name: html}, "loggingEnabled": false, "networkbuilder": {...}, "partyPlanning": {...}} (the blocks of
	 * NetworkBuilderMessages.load and PartyPlanningMessages.load). Documents' "file" paths are relative to filesDir.
	 */
	public synchronized PlatformServer load(JSONObject data, File filesDir) throws Exception {
		if (filesDir != null) {
			this.filesDir = filesDir;
		}
		loggingEnabled = data.optBoolean("loggingEnabled", loggingEnabled);
		JSONArray list = data.optJSONArray("accounts");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject a = list.getJSONObject(i);
			Account account = account(a.getString("code"), true);
			Object codes = a.opt("activationCodes");
			if (codes instanceof JSONArray) {
				for (int j = 0; j < ((JSONArray) codes).length(); j++) {
					account.activationCodes.put(((JSONArray) codes).getString(j), new JSONArray());
				}
			} else if (codes instanceof JSONObject) {
				for (Iterator<String> it = ((JSONObject) codes).keys(); it.hasNext();) {
					String code = it.next();
					JSONArray grants = ((JSONObject) codes).optJSONArray(code);
					account.activationCodes.put(code, grants != null ? grants : new JSONArray());
				}
			}
			JSONArray resources = a.optJSONArray("resources");
			for (int j = 0; resources != null && j < resources.length(); j++) {
				JSONObject r = resources.getJSONObject(j);
				addResource(account.code, r.getString("KeyName"), text(r, "KeyValue"), r.optString("KeyType", "String"), text(r, "FileName"));
			}
		}
		list = data.optJSONArray("applications");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject a = list.getJSONObject(i);
			setApplicationVersion(a.optString("account", defaultAccount()), a.getString("code"), a.getInt("version"),
					a.optString("updateDescription", ""), a.optBoolean("updateRequired", false));
		}
		list = data.optJSONArray("subscribers");
		for (int i = 0; list != null && i < list.length(); i++) {
			addSubscriber(list.getJSONObject(i));
		}
		list = data.optJSONArray("feeds");
		for (int i = 0; list != null && i < list.length(); i++) {
			addFeed(list.getJSONObject(i));
		}
		list = data.optJSONArray("messages");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject m = list.getJSONObject(i);
			String type = m.optString("type", "MessageForUser");
			String content = m.has("content") ? m.getString("content") : messageForUser(text(m, "from"), text(m, "text"), text(m, "additionalData"));
			postMessage(m.has("to") ? m.getString("to") : null, m.optString("account", defaultAccount()), type, content);
		}
		if (data.has("networkbuilder")) {
			NetworkBuilderMessages.of(this).load(data.getJSONObject("networkbuilder"));
		}
		if (data.has("partyPlanning")) {
			PartyPlanningMessages.of(this).load(data.getJSONObject("partyPlanning"));
		}
		JSONObject html = data.optJSONObject("pages");
		for (Iterator<String> it = html == null ? new ArrayList<String>().iterator() : html.keys(); it.hasNext();) {
			String name = it.next();
			page(name, html.getString(name));
		}
		return this;
	}

	/** Adds an account (or more activation codes to it); the codes grant no clearances */
	public synchronized PlatformServer addAccount(String code, String... activationCodes) {
		Account account = account(code, true);
		for (String a : activationCodes) {
			account.activationCodes.put(a, new JSONArray());
		}
		return this;
	}

	/** Adds an activation code that grants the given realms at the given rings, e.g. ("Distributor", 1) */
	public synchronized PlatformServer addActivationCode(String accountCode, String activationCode, Object... realmsAndRings) throws JSONException {
		JSONArray grants = new JSONArray();
		for (int i = 0; i + 1 < realmsAndRings.length; i += 2) {
			grants.put(new JSONObject().put("Realm", realmsAndRings[i]).put("Ring", realmsAndRings[i + 1]));
		}
		account(accountCode, true).activationCodes.put(activationCode, grants);
		return this;
	}

	public synchronized PlatformServer addResource(String accountCode, String keyName, String keyValue, String keyType, String fileName) throws JSONException {
		account(accountCode, true).resources.put(keyName, new JSONObject().put("KeyName", keyName).put("KeyValue", keyValue)
				.put("KeyType", keyType).put("FileName", fileName == null ? "" : fileName));
		return this;
	}

	/** The version CheckVersion answers for an application of an account */
	public synchronized PlatformServer setApplicationVersion(String accountCode, String applicationCode, int version,
			String updateDescription, boolean updateRequired) throws JSONException {
		account(accountCode, true).versions.put(applicationCode.toUpperCase(Locale.US), new JSONObject()
				.put("CurrentVersion", Integer.toString(version)).put("UpdateDescription", updateDescription)
				.put("UpdateRequired", updateRequired));
		return this;
	}

	/** Adds a subscriber active in the account (its login name is the lower-case e-mail, "#", the account code) */
	public Subscriber addSubscriber(String email, String accountCode, String pin, String firstName, String lastName) throws Exception {
		return addSubscriber(new JSONObject().put("email", email).put("account", accountCode).put("pin", pin)
				.put("firstName", firstName).put("lastName", lastName));
	}

	/**
	 * Adds a subscriber: {"email", "account", "pin", "firstName", "lastName", "alias" (distributor id),
	 * "webPassword" (for the forgot-PIN web call), "secretAnswer", "requiresPwdChange", "clearances":
	 * [{"Realm","Ring"}], "settings": [LCSubscriberSettingVO], "extensions": [LCProfileExtensionVO],
	 * "profile": {other LCProfileVO keys}}
	 */
	public synchronized Subscriber addSubscriber(JSONObject def) throws Exception {
		String account = def.has("account") ? def.getString("account") : null;
		String name = def.getString("email").toLowerCase(Locale.US) + (account != null ? "#" + account : "");
		if (find(name) != null) {
			throw new PlatformError(6, "E-mail in use: " + name);
		}
		JSONObject profile = def.has("profile") ? new JSONObject(def.getJSONObject("profile").toString()) : new JSONObject();
		profile.put("FirstName", def.optString("firstName", profile.optString("FirstName")));
		profile.put("LastName", def.optString("lastName", profile.optString("LastName")));
		profile.put(Subscriber.P_PWD_CHANGE, def.optBoolean("requiresPwdChange", false));
		if (def.has("settings")) {
			profile.put(Subscriber.P_SETTINGS, def.getJSONArray("settings"));
		}
		if (def.has("extensions")) {
			profile.put(Subscriber.P_EXTENSIONS, def.getJSONArray("extensions"));
		}
		Subscriber s = new Subscriber(name, profile);
		s.pin = def.has("pin") ? def.getString("pin") : null;
		s.webPassword = def.has("webPassword") ? def.getString("webPassword") : null;
		s.secretAnswer = def.has("secretAnswer") ? def.getString("secretAnswer") : null;
		if (account != null) {
			account(account, true);
			s.activate(account, def.optString("alias", ""), true);
			JSONArray list = def.optJSONArray("clearances");
			for (int i = 0; list != null && i < list.length(); i++) {
				s.setClearance(account, list.getJSONObject(i).getString("Realm"), list.getJSONObject(i).opt("Ring"));
			}
		}
		subscribers.put(s.id, s);
		return s;
	}

	/** The subscriber of a login name ("ann@example.com#ACCOUNT"), or of a plain e-mail if only one has it */
	public synchronized Subscriber subscriber(String email) {
		Subscriber s = find(email);
		for (Iterator<Subscriber> it = subscribers.values().iterator(); s == null && it.hasNext();) {
			Subscriber candidate = it.next();
			if (candidate.mailbox().equalsIgnoreCase(email)) {
				s = candidate;
			}
		}
		return s;
	}

	private Subscriber known(String email) {
		Subscriber s = subscriber(email);
		if (s == null) {
			throw new IllegalArgumentException("No subscriber " + email);
		}
		return s;
	}

	/** Assigns a clearance (ring null removes the realm) */
	public synchronized void setClearance(String email, String accountCode, String realm, Integer ring) throws JSONException {
		known(email).setClearance(accountCode, realm, ring);
	}

	/** Forgets every session, as when they expire: the library's next call is answered as "log in again" */
	public synchronized void endSessions() {
		sessions.clear();
	}

	/** Orders a remote wipe: the subscriber's next login or account switch returns the wipe command id */
	public synchronized String wipe(String email) {
		Subscriber s = known(email);
		s.wipeCommandId = UUID.randomUUID().toString();
		return s.wipeCommandId;
	}

	/**
	 * Adds a feed: {"name", "type": "Table"|"Document", "id" (default: FeedUtil.name2Id of the name),
	 * "account" (default: the first account), "description", "onDemand", "onlyWifi", "columns":
	 * [{"name","type"}] (types String, Int16, Int32, Int64, DateTime, Float, Double), "rows": [[values...] or
	 * {column: value, "RowId"}], "documents": [{"file": path under the files folder, asset content keys...}]}
	 */
	public synchronized Feed addFeed(JSONObject def) throws Exception {
		Feed feed = new Feed(def, defaultAccount());
		feeds.put(feed.id, feed);
		if (def.has("rows")) {
			feed.putRows(def.getJSONArray("rows"));
		}
		JSONArray docs = def.optJSONArray("documents");
		for (int i = 0; docs != null && i < docs.length(); i++) {
			feed.putDocument(docs.getJSONObject(i), filesDir, baseUrl());
		}
		return feed;
	}

	/** Publishes rows (inserts, or updates of known "RowId"s) as one new entry of a table feed */
	public synchronized void putRows(String feedName, JSONArray rows) throws Exception {
		feed(feedName).putRows(rows);
	}

	public synchronized void deleteRow(String feedName, String rowId) throws Exception {
		feed(feedName).deleteRow(rowId);
	}

	/** Publishes a document (new, or an update of its "AssetId") as a new entry; returns its content */
	public synchronized JSONObject putDocument(String feedName, JSONObject document) throws Exception {
		return feed(feedName).putDocument(document, filesDir, baseUrl());
	}

	public synchronized void removeDocument(String feedName, String assetId) throws Exception {
		feed(feedName).removeDocument(assetId);
	}

	/** The feed of a name or id */
	public synchronized Feed feed(String nameOrId) throws PlatformError {
		for (Feed f : feeds.values()) {
			if (f.id.equalsIgnoreCase(nameOrId) || f.name.equals(nameOrId)) {
				return f;
			}
		}
		throw new PlatformError(301, "Feed not found: " + nameOrId);
	}

	/** Posts a message for one subscriber (by e-mail) or, with toEmail null, for every subscriber of the account */
	public synchronized String postMessage(String toEmail, String accountCode, String messageType, String content) throws JSONException {
		Subscriber s = toEmail == null ? null : subscriber(toEmail);
		String to = s != null ? s.id : toEmail;
		String id = UUID.randomUUID().toString();
		staged.add(new Staged(stagedVO(id, messageType, content.trim().startsWith("<") ? "xml" : "json", content, false), to, accountCode));
		return id;
	}

	/** The XML of a MessageForUser (the message the app shows after login) */
	public static String messageForUser(String issuingEntity, String text, String additionalData) {
		return "<MessageForUser PostedAt=\"" + xml(date(new Date())) + "\" IssuingEntity=\"" + xml(issuingEntity)
				+ "\" MessageText=\"" + xml(text) + "\" AdditionalData=\"" + xml(additionalData) + "\"/>";
	}

	/** Sets an HTML page served under /pages/ (the body is wrapped in a page unless it starts with "<html") */
	public synchronized void page(String name, String html) {
		pages.put(name, html.startsWith("<html") ? html : "<html><head><meta charset=\"utf-8\"><title>" + name
				+ "</title></head><body>" + html + "</body></html>");
	}

	/** The message handlers, by message type: add or replace one to answer a business message type */
	public Map<String, MessageHandler> handlers() {
		return handlers;
	}

	/** Messages received through SendMessage (the message JSON, its Mensaje decoded, plus "SubscriberId" and "Reply") */
	public synchronized List<JSONObject> received() {
		return new ArrayList<JSONObject>(received);
	}

	/** Use reports received (LCUseReportVO JSON plus "SubscriberId", "AccountCode", "ApplicationCode") */
	public synchronized List<JSONObject> useReports() {
		return new ArrayList<JSONObject>(useReports);
	}

	/** Report actions received, one object per &lt;Sox&gt; element */
	public synchronized List<JSONObject> reportActions() {
		return new ArrayList<JSONObject>(reportActions);
	}

	/** Feed entry and downloaded-file acknowledgements */
	public synchronized List<JSONObject> feedAcks() {
		return new ArrayList<JSONObject>(feedAcks);
	}

	/** E-mails the server sent: {"to", "from", "subject", "body"} */
	public synchronized List<JSONObject> mails() {
		return new ArrayList<JSONObject>(mails);
	}

	/** Access requests sent from the request-access page */
	public synchronized List<JSONObject> accessRequests() {
		return new ArrayList<JSONObject>(accessRequests);
	}

	/** The push tokens registered by a subscriber's devices */
	public synchronized List<String> pushTokens(String email) {
		List<String> tokens = new ArrayList<String>();
		for (Subscriber.Device d : known(email).devices.values()) {
			if (d.pushToken != null) {
				tokens.add(d.pushToken);
			}
		}
		return tokens;
	}

	// ---------------------------------------------------------------- state helpers

	Account account(String code, boolean create) {
		String key = code.toUpperCase(Locale.US);
		Account account = accounts.get(key);
		if (account == null && create) {
			account = new Account(code);
			accounts.put(key, account);
		}
		return account;
	}

	Account account(String code) throws PlatformError {
		Account account = code == null || code.length() == 0 ? null : account(code, false);
		if (account == null) {
			throw new PlatformError(9, "Account does not exist: " + code);
		}
		return account;
	}

	private String defaultAccount() {
		return accounts.isEmpty() ? "" : accounts.values().iterator().next().code;
	}

	Subscriber find(String name) {
		for (Subscriber s : subscribers.values()) {
			if (s.email.equalsIgnoreCase(name)) {
				return s;
			}
		}
		return null;
	}

	public synchronized void mail(String to, String from, String subject, String body) throws JSONException {
		mails.add(new JSONObject().put("to", to).put("from", from).put("subject", subject).put("body", body));
	}

	/**
	 * A staged message as GatewayService answers it (LCStagedMessageVO keys); the Mensaje travels in base64, as
	 * leaplibrary StagedMessageVO.getMessage decodes it
	 */
	static JSONObject stagedVO(String id, String type, String encoding, String text, boolean taken) throws JSONException {
		JSONObject vo = new JSONObject();
		vo.put("Id", id);
		vo.put("MessageType", type);
		vo.put("MessageEncoding", encoding);
		vo.put("Mensaje", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
		vo.put("Priority", "");
		vo.put("PostedAt", date(new Date()));
		vo.put("TTL", 0);
		vo.put("IsEncrypted", false);
		vo.put("IsSigned", false);
		vo.put("Cypher", "");
		vo.put("PADOffset", "");
		vo.put("MessageNote", "");
		vo.put("Taken", taken);
		return vo;
	}

	/** A table column as the library's Header(String) reads it and HeaderList.toString writes it: "name[type]" */
	static String header(String name, String type) {
		return name + "[" + type + "]";
	}

	static String date(Date date) {
		SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	/** Reads the dates the library sends; "/Date(ms)/" too. Unreadable ones are the epoch. */
	static Date parseDate(String text) {
		if (text == null) {
			return new Date(0);
		}
		if (text.startsWith("/Date(")) {
			String ms = text.substring(6).replaceAll("[^0-9-].*$", "");
			return new Date(Long.parseLong(ms));
		}
		String t = text.endsWith("Z") ? text.substring(0, text.length() - 1) + "+0000" : text;
		for (String pattern : DATE_READ) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				f.setLenient(false);
				return f.parse(t);
			} catch (Exception e) {
				// next pattern
			}
		}
		return new Date(0);
	}

	/** A string member, "" when missing or null */
	static String text(JSONObject o, String key) {
		return o == null || o.isNull(key) ? "" : o.optString(key);
	}

	static String xml(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		String host = ex.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host != null ? host : "localhost:" + port()) + "/";
		if (path.startsWith("/files/")) {
			serveFile(ex, URLDecoder.decode(ex.getRequestURI().getRawPath().substring(7).replace("+", "%2B"), "UTF-8"));
			return;
		}
		byte[] body = read(ex.getRequestBody());
		String text = new String(body, "UTF-8");
		if (path.startsWith("/pages/")) {
			String name = path.substring(7);
			String html;
			synchronized (this) {
				if ("POST".equals(method)) {
					Map<String, String> form = form(text);
					accessRequests.add(new JSONObject(form).put("page", name));
					html = "<html><body><h1>Thank you</h1><p>Your request was sent, " + xml(form.get("name")) + ".</p></body></html>";
				} else {
					html = pages.get(name);
				}
			}
			send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", (html == null ? "Not found" : html).getBytes("UTF-8"));
		} else if ("POST".equals(method) && text.trim().startsWith("{")) {
			rpc(ex, new JSONObject(text), base);
		} else if ("POST".equals(method) && text.contains("service=")) {
			send(ex, 200, "application/json", forgotPin(form(text)).toString().getBytes("UTF-8"));
		} else {
			send(ex, 200, "text/plain", "LeapCentral stand-in".getBytes("UTF-8"));
		}
	}

	private void rpc(HttpExchange ex, JSONObject request, String base) throws Exception {
		Object id = request.opt("id");
		String method = text(request, "method");
		JSONObject params = request.optJSONObject("params");
		String token = id instanceof String ? ((String) id).replace("{", "").replace("}", "") : null;
		JSONObject response = new JSONObject();
		response.put("version", "1.1");
		response.put("id", id == null ? JSONObject.NULL : id);
		String outcome = "ok";
		try {
			Rpc rpc = rpcs.get(method);
			if (rpc == null) {
				throw new PlatformError(0, "Unknown method " + method);
			}
			Object result;
			synchronized (this) {
				Call call = new Call(params == null ? new JSONObject() : params, token == null ? null : sessions.get(token), base);
				result = rpc.call(call);
			}
			response.put("result", new JSONObject().put("Result", result == null ? JSONObject.NULL : result));
		} catch (SessionLost e) {
			if (verbose) {
				System.out.println("platform: " + method + " -> session unknown (500)");
			}
			send(ex, 500, "text/plain", "Session expired".getBytes("UTF-8"));
			return;
		} catch (Exception e) {
			PlatformError error = e instanceof PlatformError ? (PlatformError) e : new PlatformError(0, String.valueOf(e));
			response.put("error", new JSONObject().put("name", "JSONRPCError").put("code", error.code).put("message", error.rpcMessage()));
			outcome = error.rpcMessage();
		}
		if (verbose) {
			System.out.println("platform: " + method + " -> " + outcome);
		}
		send(ex, 200, "application/json; charset=utf-8", response.toString().getBytes("UTF-8"));
	}

	/** The forgot-PIN web call: a distributor id and web password give the subscription e-mail */
	private synchronized JSONObject forgotPin(Map<String, String> form) throws JSONException {
		if (!"Session.login".equals(form.get("service"))) {
			return new JSONObject().put("ERRORCODE", 2).put("DETAIL", "Unknown service " + form.get("service"));
		}
		String id = form.get("DTSUSERID");
		for (Subscriber s : subscribers.values()) {
			for (JSONObject account : s.accounts.values()) {
				if (id != null && id.equalsIgnoreCase(account.optString("Alias")) && s.webPassword != null
						&& s.webPassword.equals(form.get("DTSPASSWORD"))) {
					return new JSONObject().put("EVOSUBSCRIPTIONEMAIL", s.mailbox());
				}
			}
		}
		return new JSONObject().put("ERRORCODE", 1).put("DETAIL", "Invalid distributor id or password");
	}

	private void serveFile(HttpExchange ex, String relative) throws IOException {
		File root = filesDir.getCanonicalFile();
		File file = new File(root, relative).getCanonicalFile();
		if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
			send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		ex.sendResponseHeaders(200, "HEAD".equals(ex.getRequestMethod()) ? -1 : file.length());
		if (!"HEAD".equals(ex.getRequestMethod())) {
			InputStream in = new FileInputStream(file);
			OutputStream out = ex.getResponseBody();
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			ex.getResponseBody().write(body);
		}
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : text.trim().split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
