package com.nordenia.stubs.platform;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.nordenia.stubs.platform.PlatformServer.text;

/**
 * Stand-in for the platform server (see PlatformServer), written from the app's callers: the generic
 * business messages the stencil core services send through GatewayService.SendMessage, each answered from
 * the request and the server's state. Message types of other modules are added to PlatformServer.handlers().
 */
final class BusinessMessages {

	private BusinessMessages() {
	}

	static void install(PlatformServer server) {
		Map<String, MessageHandler> h = server.handlers;

		// AuthenticatorServiceImpl.setupClearances: {"Clearances":[{"Action","Realm","Ring"}], "SubscriberEmail", ...}
		h.put("SetClearances", m -> {
			JSONObject json = m.json();
			Subscriber target = json.has("SubscriberEmail") ? m.server.subscriber(json.getString("SubscriberEmail")) : m.from;
			if (target == null) {
				throw new PlatformError(26, "Subscriber not found: " + json.getString("SubscriberEmail"));
			}
			JSONArray list = json.optJSONArray("Clearances");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject c = list.getJSONObject(i);
				target.setClearance(m.accountCode, c.getString("Realm"), "Assign".equalsIgnoreCase(text(c, "Action")) ? c.opt("Ring") : null);
			}
			return new JSONObject().put("SubscriberEmail", target.email).put("Clearances", target.clearances(m.accountCode)).toString();
		});

		// PollsServiceImpl.answerPoll: {"PollId", "OptionIds":[...], "PollOptionAnswers":[{"OptionId","Body"}], ...}
		final Map<String, Map<String, Integer>> polls = new HashMap<String, Map<String, Integer>>();
		h.put("PostPollAnswer", m -> {
			JSONObject json = m.json();
			String pollId = json.getString("PollId");
			Map<String, Integer> votes = polls.get(pollId);
			if (votes == null) {
				votes = new LinkedHashMap<String, Integer>();
				polls.put(pollId, votes);
			}
			JSONArray options = json.optJSONArray("OptionIds");
			for (int i = 0; options != null && i < options.length(); i++) {
				Integer n = votes.get(options.getString(i));
				votes.put(options.getString(i), n == null ? 1 : n + 1);
			}
			Integer answers = votes.get("");
			votes.put("", answers == null ? 1 : answers + 1);
			JSONObject tally = new JSONObject();
			for (Map.Entry<String, Integer> e : votes.entrySet()) {
				if (e.getKey().length() > 0) {
					tally.put(e.getKey(), e.getValue());
				}
			}
			return new JSONObject().put("PollId", pollId).put("Answers", votes.get("")).put("Options", tally).toString();
		});

		// DynamicCatalogServiceImpl.sendCartInfo: {"orders":[{"orderId","buyer","items":[{"sku","qty","price",...}]}],
		// "values":[{"key","value"}]}; the orders are mailed to ToMail, CCMail and BCCMail
		h.put("PlaceOrderRequest", m -> {
			JSONObject json = m.json();
			Map<String, String> values = new HashMap<String, String>();
			JSONArray list = json.optJSONArray("values");
			for (int i = 0; list != null && i < list.length(); i++) {
				values.put(text(list.getJSONObject(i), "key"), text(list.getJSONObject(i), "value"));
			}
			JSONArray orders = json.optJSONArray("orders");
			JSONArray summary = new JSONArray();
			StringBuilder body = new StringBuilder();
			long totalCents = 0;
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				JSONArray items = order.optJSONArray("items");
				long cents = 0;
				int count = 0;
				body.append("Order ").append(text(order, "orderId")).append(" for ").append(text(order, "buyer")).append('\n');
				for (int j = 0; items != null && j < items.length(); j++) {
					JSONObject item = items.getJSONObject(j);
					int qty = (int) Double.parseDouble(item.optString("qty", "0"));
					long line = Math.round(Double.parseDouble(item.optString("price", "0")) * 100) * qty;
					cents += line;
					count += qty;
					body.append(qty).append(" x ").append(text(item, "sku")).append(" = ").append(money(line)).append('\n');
				}
				totalCents += cents;
				summary.put(new JSONObject().put("orderId", text(order, "orderId")).put("items", count).put("total", money(cents)));
			}
			body.append("Total ").append(money(totalCents)).append('\n').append(values.containsKey("Notes") ? values.get("Notes") : "");
			JSONArray sentTo = new JSONArray();
			for (String key : new String[] { "ToMail", "CCMail", "BCCMail" }) {
				String to = values.get(key);
				if (to != null && to.length() > 0) {
					m.server.mail(to, m.from.mailbox(), "Order " + (values.containsKey("PartyName") ? values.get("PartyName") : ""), body.toString());
					sentTo.put(to);
				}
			}
			return new JSONObject().put("Orders", summary).put("Total", money(totalCents)).put("SentTo", sentTo).toString();
		});

		// VideosAdapter: a ShareAssetLinkRequest (Gson) whose files name the shared assets; answer [{filename,url}]
		h.put("ShareAssetLinkRequest", m -> {
			JSONObject json = m.json();
			JSONArray files = null;
			for (Iterator<String> it = json.keys(); it.hasNext();) {
				String key = it.next();
				if (key.equalsIgnoreCase("files")) {
					files = json.optJSONArray(key);
				}
			}
			JSONArray links = new JSONArray();
			for (int i = 0; files != null && i < files.length(); i++) {
				links.put(link(m, files.getJSONObject(i)));
			}
			return links.toString();
		});

		// MessagesServiceImpl.sendSugesstions: {"sender", "message"}, mailed to the account
		h.put("Suggestion", m -> {
			JSONObject json = m.json();
			m.server.mail(m.accountCode, text(json, "sender"), "Suggestion", text(json, "message"));
			return new JSONObject().put("Received", true).toString();
		});

		// BuySubscriptionHelperImpl: {"Application", "Sku", "PurchasedOn", "ExpiresAt": "/Date(ms+0000)/"}; the
		// expiry goes to the profile extension purchaseExpirationDate that AuthenticatorServiceImpl checks
		h.put("Subscription", m -> {
			JSONObject json = m.json();
			String expires = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(PlatformServer.parseDate(text(json, "ExpiresAt")));
			m.from.setExtension("purchaseExpirationDate", expires, text(json, "Application"), m.accountCode);
			return new JSONObject().put("Sku", text(json, "Sku")).put("ExpiresAt", expires).toString();
		});
	}

	/** The link of one shared file: the document of a feed it names (by asset id, name or file), else its name */
	private static JSONObject link(MessageHandler.Message m, JSONObject file) throws Exception {
		String name = "";
		for (Iterator<String> it = file.keys(); it.hasNext();) {
			String key = it.next();
			String value = text(file, key);
			String k = key.toLowerCase(Locale.US);
			if (!(k.contains("id") || k.contains("name") || k.contains("file")) || value.length() == 0) {
				continue;
			}
			if (name.length() == 0 && k.contains("name")) {
				name = value;
			}
			for (Feed feed : m.server.feeds.values()) {
				String assetId = feed.findDocument(value);
				if (assetId != null) {
					JSONObject doc = feed.documents.get(assetId);
					String url = doc.optString(Feed.A_REMOTE_URL, m.base + "files/" + feed.files.get(assetId));
					return new JSONObject().put("filename", doc.optString(Feed.A_NAME)).put("url", url.replace(m.server.baseUrl(), m.base));
				}
			}
		}
		return new JSONObject().put("filename", name).put("url", m.base + "files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
	}

	private static String money(long cents) {
		return String.format(Locale.US, "%d.%02d", cents / 100, Math.abs(cents % 100));
	}
}
