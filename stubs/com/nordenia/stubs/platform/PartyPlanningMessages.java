package com.nordenia.stubs.platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.nordenia.stubs.platform.PlatformServer.text;

/**
 * Stand-in for the platform server (see PlatformServer), written from the app's callers in
 * com.nordenia.partyplanning: the party planning business messages (PPRegisterParty, PPSearchMember,
 * PPVerifyAddress, PPGetSpecials, PPGetTotals, PPGetPartyTotals, PPSubmitOrder), each answered from the request
 * and what the server holds: the members, parties and orders it registered, and the company's rules a runner gives
 * it through of(server).load(...) (tax percent, shipping cost, promotions, party rewards, members). Prices are the
 * ones the order lines carry. Card payments are checked against the Optimal gateway stand-in of the same server.
 */
public final class PartyPlanningMessages {

	private static final Map<PlatformServer, PartyPlanningMessages> ALL = Collections.synchronizedMap(new WeakHashMap<PlatformServer, PartyPlanningMessages>());

	private final PlatformServer server;
	private double taxPercent;
	private double shipCost;
	private JSONArray promotions = new JSONArray();
	private JSONArray partyRewards = new JSONArray();
	private final List<JSONObject> members = new ArrayList<JSONObject>();
	/** Party id to {"PartyId", "Owner" (subscriber id), "PartyName", "HostId", "HostOrderId", "Closed", "Party"} */
	private final Map<String, JSONObject> parties = new LinkedHashMap<String, JSONObject>();
	/** The orders submitted: the SubmitOrder plus "Owner", "OrderId", "PaymentId", "Total", "Host" */
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private long nextId = 100000;

	private PartyPlanningMessages(PlatformServer server) {
		this.server = server;
	}

	/** What the stand-in of a server holds for the party messages */
	public static PartyPlanningMessages of(PlatformServer server) {
		return ALL.get(server);
	}

	/**
	 * Loads the company's rules: {"taxPercent", "shipCost", "members": [Host], "promotions": [{"PromotionId",
	 * "Description", "Type", "Discount" (percent), "MaxItems", "MinAmount" (order subtotal), "Products": [{"Sku",
	 * "Description", "Price", "Qty"}]}], "partyRewards": [{"RewardId", "Type" (Credit, CreditOnOrder, Discount, Free,
	 * Product), "Description", "MinSales", "Percent" (credit as a percent of the party's sales), "MaxAmount",
	 * "Discount", "MaxItems", "Categories"}]}
	 */
	public synchronized PartyPlanningMessages load(JSONObject def) throws JSONException {
		taxPercent = def.optDouble("taxPercent", taxPercent);
		shipCost = def.optDouble("shipCost", shipCost);
		promotions = def.has("promotions") ? def.getJSONArray("promotions") : promotions;
		partyRewards = def.has("partyRewards") ? def.getJSONArray("partyRewards") : partyRewards;
		JSONArray list = def.optJSONArray("members");
		for (int i = 0; list != null && i < list.length(); i++) {
			addMember(list.getJSONObject(i));
		}
		return this;
	}

	/** The parties registered (copies) */
	public synchronized List<JSONObject> parties() throws JSONException {
		return copies(parties.values());
	}

	/** The orders submitted (copies) */
	public synchronized List<JSONObject> orders() throws JSONException {
		return copies(orders);
	}

	/** Puts the party message handlers into the server, and the Optimal gateway the order payments go through */
	static void install(PlatformServer server) {
		final PartyPlanningMessages pp = new PartyPlanningMessages(server);
		ALL.put(server, pp);
		OptimalGateway.install(server);
		Map<String, MessageHandler> h = server.handlers;
		h.put("PPRegisterParty", m -> pp.registerParty(m));
		h.put("PPSearchMember", m -> pp.searchMember(m.json()).toString());
		h.put("PPVerifyAddress", m -> verifyAddresses(m.json()).toString());
		h.put("PPGetSpecials", m -> pp.specials(m.json()).toString());
		h.put("PPGetTotals", m -> pp.totals(m.json()).toString());
		h.put("PPGetPartyTotals", m -> pp.partyTotals(m, m.json()).toString());
		h.put("PPSubmitOrder", m -> pp.submitOrder(m));
	}

	// ---------------------------------------------------------------- parties and members

	/** PPRegisterParty: a PartyPojo; a party id updates that party of the sender, none registers a new one */
	private synchronized String registerParty(MessageHandler.Message m) throws JSONException {
		JSONObject party = m.json();
		JSONObject host = party.optJSONObject("Host");
		String name = text(party, "PartyName").trim();
		String id = text(party, "PartyId");
		if (name.isEmpty()) {
			return failure("PARTY_NAME", "The party name is required.").toString();
		}
		if (host == null || text(host, "FirstName").trim().isEmpty() || text(host, "LastName").trim().isEmpty()) {
			return failure("HOST_NAME", "The host's first and last name are required.").toString();
		}
		JSONObject known = id.isEmpty() ? null : parties.get(id);
		if (!id.isEmpty() && (known == null || !known.getString("Owner").equals(m.from.id))) {
			return failure("PARTY_NOT_FOUND", "Party " + id + " not found.").toString();
		}
		if (known != null && known.optBoolean("Closed")) {
			return failure("PARTY_CLOSED", "Party " + id + " is closed.").toString();
		}
		for (JSONObject other : parties.values()) {
			if (other != known && other.getString("Owner").equals(m.from.id) && other.getString("PartyName").equalsIgnoreCase(name)) {
				return failure("PARTY_NAME_DUPLICATED", "A party named " + name + " already exists.").toString();
			}
		}
		String hostId = member(host);
		if (known == null) {
			known = newParty(m.from.id, name, hostId);
		}
		known.put("PartyName", name).put("HostId", hostId).put("Party", party);
		return new JSONObject().put("PartyId", known.getString("PartyId")).put("HostId", hostId)
				.put("HostOrderId", known.getString("HostOrderId")).put("HostCartId", known.getString("HostCartId")).toString();
	}

	private JSONObject newParty(String owner, String name, String hostId) throws JSONException {
		JSONObject party = new JSONObject().put("PartyId", id()).put("Owner", owner).put("PartyName", name).put("HostId", hostId)
				.put("HostOrderId", id()).put("HostCartId", id()).put("Closed", false);
		parties.put(party.getString("PartyId"), party);
		return party;
	}

	/** The member id of a host or customer: its own when known, that of a member with its e-mail, else a new member's */
	private String member(JSONObject person) throws JSONException {
		String id = text(person, "MemberId");
		String email = text(person, "Email");
		for (JSONObject member : members) {
			if ((!id.isEmpty() && id.equals(text(member, "MemberId"))) || (id.isEmpty() && !email.isEmpty() && email.equalsIgnoreCase(text(member, "Email")))) {
				return text(member, "MemberId");
			}
		}
		return addMember(new JSONObject(person.toString()).put("MemberId", id.isEmpty() ? id() : id));
	}

	private String addMember(JSONObject member) throws JSONException {
		if (text(member, "MemberId").isEmpty()) {
			member.put("MemberId", id());
		}
		if (text(member, "MemberType").isEmpty()) {
			member.put("MemberType", "Customer");
		}
		for (String key : new String[] { "FirstName", "LastName", "Email", "Phone" }) {
			member.put(key, text(member, key));
		}
		for (String key : new String[] { "ShipAddress", "BillAddress" }) {
			JSONObject address = member.optJSONObject(key) != null ? member.getJSONObject(key) : new JSONObject();
			address.put("Address1", text(address, "Address1"));
			member.put(key, address);
		}
		members.add(member);
		return member.getString("MemberId");
	}

	/** PPSearchMember: {CorporateId, MemberType, MemberId, SponsorId, FirstName, LastName, Email, Phone} */
	private synchronized JSONObject searchMember(JSONObject q) throws JSONException {
		String first = text(q, "FirstName").trim().toLowerCase(Locale.US);
		String last = text(q, "LastName").trim().toLowerCase(Locale.US);
		String email = text(q, "Email").trim();
		String id = text(q, "MemberId").trim();
		if (first.isEmpty() && last.isEmpty() && email.isEmpty() && id.isEmpty()) {
			return failure("SEARCH_CRITERIA", "Give a name, an e-mail or a member id to search.");
		}
		JSONArray found = new JSONArray();
		for (JSONObject member : members) {
			String sponsor = text(member, "SponsorID");
			if (text(member, "FirstName").toLowerCase(Locale.US).startsWith(first) && text(member, "LastName").toLowerCase(Locale.US).startsWith(last)
					&& (email.isEmpty() || email.equalsIgnoreCase(text(member, "Email"))) && (id.isEmpty() || id.equals(text(member, "MemberId")))
					&& (text(q, "MemberType").isEmpty() || text(q, "MemberType").equalsIgnoreCase(text(member, "MemberType")))
					&& (sponsor.isEmpty() || text(q, "CorporateId").isEmpty() || sponsor.equals(text(q, "CorporateId")))) {
				found.put(new JSONObject(member.toString()));
			}
		}
		return new JSONObject().put("Members", found);
	}

	/** PPVerifyAddress: {Addresses: {ShipAddress, BillAddress}}; each is answered verified or with its Result error */
	private static JSONObject verifyAddresses(JSONObject q) throws JSONException {
		JSONObject addresses = q.optJSONObject("Addresses");
		JSONObject verified = new JSONObject();
		for (String key : new String[] { "ShipAddress", "BillAddress" }) {
			JSONObject address = addresses == null ? null : addresses.optJSONObject(key);
			JSONObject answer = address == null ? new JSONObject() : new JSONObject(address.toString());
			String problem = null;
			if (address == null) {
				problem = "The address is missing.";
			} else if (text(address, "Address1").trim().isEmpty() || text(address, "City").trim().isEmpty()) {
				problem = "The street and the city are required.";
			} else if (!text(address, "State").trim().matches("[A-Za-z]{2}")) {
				problem = "The state " + text(address, "State") + " is not valid.";
			} else if (!text(address, "Zip").trim().matches("[0-9]{5}(-[0-9]{4})?")) {
				problem = "The zip code " + text(address, "Zip") + " is not valid.";
			}
			if (problem == null) {
				answer.put("State", text(address, "State").trim().toUpperCase(Locale.US)).put("Zip", text(address, "Zip").trim()).put("Status", "Verified");
			} else {
				answer.put("Status", "Invalid").put("Result", new JSONObject().put("ErrorCode", "ADDRESS").put("Message", problem).put("Args", new JSONArray()));
			}
			verified.put(key, answer);
		}
		return new JSONObject().put("Addresses", verified);
	}

	// ---------------------------------------------------------------- orders

	/** PPGetSpecials: CheckOutTotals / PartyTotals; the promotions the order's subtotal reaches */
	private synchronized JSONObject specials(JSONObject q) throws JSONException {
		double subtotal = 0;
		JSONArray items = lines(q.optJSONArray("Items"));
		for (int i = 0; i < items.length(); i++) {
			subtotal += items.getJSONObject(i).getDouble("Price") * items.getJSONObject(i).getInt("Qty");
		}
		JSONArray offered = new JSONArray();
		for (int i = 0; i < promotions.length(); i++) {
			JSONObject promotion = promotions.getJSONObject(i);
			if (subtotal > 0 && subtotal >= promotion.optDouble("MinAmount", 0)) {
				JSONObject copy = new JSONObject(promotion.toString());
				copy.remove("MinAmount");
				copy.put("Products", specialsOf(promotion));
				offered.put(copy);
			}
		}
		return ids(q).put("Items", items).put("Promotions", offered);
	}

	/** The products of a promotion as Special lines, at their promotion price */
	private static JSONArray specialsOf(JSONObject promotion) throws JSONException {
		JSONArray products = promotion.optJSONArray("Products");
		JSONArray specials = new JSONArray();
		for (int i = 0; products != null && i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			double price = p.optDouble("Price", 0);
			specials.put(new JSONObject().put("Sku", text(p, "Sku")).put("Description", text(p, "Description")).put("Price", price)
					.put("PromoPrice", round(price * (100 - promotion.optDouble("Discount", 0)) / 100)).put("PromotionId", text(promotion, "PromotionId"))
					.put("Qty", p.optInt("Qty", 1)).put("AvailQty", p.optInt("Qty", 1)).put("PV", price).put("QV", price));
		}
		return specials;
	}

	/** PPGetTotals: the order priced, with its specials, rewards, discount, tax and shipping */
	private synchronized JSONObject totals(JSONObject q) throws JSONException {
		JSONObject party = parties.get(text(q, "PartyId"));
		JSONObject answer = ids(q);
		JSONArray items = lines(q.optJSONArray("Items"));
		double subtotal = 0;
		double pv = 0;
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			subtotal += item.getDouble("Price") * item.getInt("Qty");
			pv += item.getDouble("PV") * item.getInt("Qty");
		}
		double products = subtotal;
		JSONArray specials = new JSONArray();
		JSONArray asked = q.optJSONArray("Specials");
		for (int i = 0; asked != null && i < asked.length(); i++) {
			JSONObject special = asked.getJSONObject(i);
			JSONObject offer = offer(text(special, "PromotionId"), text(special, "Sku"));
			if (offer == null) {
				return failure("SPECIAL", "The special " + text(special, "Sku") + " is not offered.");
			}
			offer.put("Qty", special.optInt("Qty")).put("QtySelected", special.optInt("Qty"));
			subtotal += offer.getDouble("PromoPrice") * offer.getInt("Qty");
			specials.put(offer);
		}
		double discount = 0;
		JSONArray rewards = new JSONArray();
		JSONArray chosen = q.optJSONArray("Rewards");
		// the host order of a party is the one whose customer is the party's host
		boolean hostOrder = party != null && answer.getString("CustomerId").equals(party.getString("HostId"));
		if (hostOrder) {
			Map<String, JSONObject> earned = earnedRewards(party, products);
			Map<String, Double> used = new LinkedHashMap<String, Double>();
			Map<String, Integer> counted = new LinkedHashMap<String, Integer>();
			for (int i = 0; chosen != null && i < chosen.length(); i++) {
				JSONObject r = chosen.getJSONObject(i);
				JSONObject rule = earned.get(text(r, "RewardId"));
				if (rule == null) {
					return failure("REWARD", "The reward " + text(r, "RewardId") + " was not earned by this party.");
				}
				int qty = r.optInt("Qty");
				double price = r.optDouble("Price", 0);
				String type = text(rule, "Type");
				double rewardPrice = "Free".equals(type) ? 0 : "Discount".equals(type) || "Product".equals(type) ? round(price * (100 - rule.optDouble("Discount", 0)) / 100) : price;
				Integer n = counted.get(text(rule, "RewardId"));
				counted.put(text(rule, "RewardId"), (n == null ? 0 : n) + qty);
				if (!type.startsWith("Credit") && counted.get(text(rule, "RewardId")) > rule.optInt("MaxItems")) {
					return failure("REWARD_LIMIT", "Too many items for the reward " + text(rule, "Description") + ".");
				}
				if ("Credit".equals(type)) {
					Double u = used.get(text(rule, "RewardId"));
					used.put(text(rule, "RewardId"), (u == null ? 0 : u) + price * qty);
				}
				subtotal += rewardPrice * qty;
				pv += rewardPrice * qty;
				rewards.put(new JSONObject(r.toString()).put("Price", rewardPrice).put("RewardPrice", rewardPrice).put("PV", rewardPrice)
						.put("QV", rewardPrice).put("AvailQty", qty).put("BkOdrQty", 0));
			}
			for (JSONObject rule : earned.values()) {
				Double u = used.get(text(rule, "RewardId"));
				if ("Credit".equals(text(rule, "Type")) && u != null) {
					discount += Math.min(u, rule.getDouble("MaxAmount"));
				}
			}
			for (JSONObject rule : earned.values()) {
				if ("CreditOnOrder".equals(text(rule, "Type"))) {
					discount += Math.min(rule.getDouble("MaxAmount"), Math.max(0, subtotal - discount));
				}
			}
		} else if (chosen != null && chosen.length() > 0) {
			return failure("REWARD", "Only the host order of a party takes rewards.");
		}
		subtotal = round(subtotal);
		discount = round(discount);
		double tax = round((subtotal - discount) * taxPercent / 100);
		double ship = items.length() + specials.length() + rewards.length() > 0 ? shipCost : 0;
		return answer.put("Items", items).put("Specials", specials).put("Rewards", rewards).put("SubtotalAmount", subtotal)
				.put("Discount", discount).put("TaxPercent", taxPercent).put("TaxAmount", tax).put("ShipCost", ship)
				.put("TotalAmount", round(subtotal - discount + tax + ship)).put("TotalPV", round(pv)).put("TotalQV", round(pv))
				.put("ShippingMethods", new JSONArray().put(new JSONObject().put("ShipMethodId", "STD").put("Description", "Standard")));
	}

	/** The special a promotion offers for a product, or null */
	private JSONObject offer(String promotionId, String sku) throws JSONException {
		for (int i = 0; i < promotions.length(); i++) {
			if (text(promotions.getJSONObject(i), "PromotionId").equals(promotionId)) {
				JSONArray offered = specialsOf(promotions.getJSONObject(i));
				for (int j = 0; j < offered.length(); j++) {
					if (offered.getJSONObject(j).getString("Sku").equals(sku)) {
						return offered.getJSONObject(j);
					}
				}
			}
		}
		return null;
	}

	/** PPGetPartyTotals: Party{PartyId, CorporateId, GuestBags, HostOrder, Bookings}; sales from the orders held */
	private synchronized JSONObject partyTotals(MessageHandler.Message m, JSONObject q) throws JSONException {
		JSONObject party = parties.get(text(q, "PartyId"));
		if (party == null || !party.getString("Owner").equals(m.from.id)) {
			return failure("PARTY_NOT_FOUND", "Party " + text(q, "PartyId") + " not found.");
		}
		if (party.optBoolean("Closed")) {
			return failure("PARTY_CLOSED", "Party " + party.getString("PartyName") + " is already closed.");
		}
		JSONObject hostOrder = q.optJSONObject("HostOrder");
		double host = 0;
		JSONArray items = lines(hostOrder == null ? null : hostOrder.optJSONArray("Items"));
		for (int i = 0; i < items.length(); i++) {
			host += items.getJSONObject(i).getDouble("Price") * items.getJSONObject(i).getInt("Qty");
		}
		double[] sales = sales(party);
		double total = round(sales[0] + host + sales[2]);
		JSONArray rewards = new JSONArray();
		double applicable = 0;
		for (JSONObject rule : earnedRewards(party, host).values()) {
			rewards.put(rule);
			applicable += rule.optDouble("MaxAmount", 0);
		}
		return new JSONObject().put("PartyId", party.getString("PartyId")).put("HostId", party.getString("HostId"))
				.put("HostOrderId", party.getString("HostOrderId")).put("HostCartId", party.getString("HostCartId")).put("PartyStatus", "Open")
				.put("AmountGuestOrders", round(sales[0])).put("GuestOrders", sales[1]).put("AmountHostOrder", round(host))
				.put("AmountOutsideOrders", round(sales[2])).put("OutsideOrders", sales[3]).put("TotalSales", total)
				.put("PartyRewards", rewards).put("ApplicableRewardAmount", round(applicable)).put("GuestBags", (int) sales[1]);
	}

	/** A party's guest orders (amount, count) and outside orders (placed by others; amount, count), before tax and shipping */
	private double[] sales(JSONObject party) throws JSONException {
		double[] sales = new double[4];
		for (JSONObject order : orders) {
			if (text(order, "PartyId").equals(party.getString("PartyId")) && !order.optBoolean("Host")) {
				int i = order.getString("Owner").equals(party.getString("Owner")) ? 0 : 2;
				sales[i] += order.getDouble("Sales");
				sales[i + 1]++;
			}
		}
		return sales;
	}

	/** The rewards a party earns with the given host order amount: rule id to the PartyReward */
	private Map<String, JSONObject> earnedRewards(JSONObject party, double host) throws JSONException {
		double[] sales = sales(party);
		double total = sales[0] + sales[2] + host;
		Map<String, JSONObject> earned = new LinkedHashMap<String, JSONObject>();
		for (int i = 0; i < partyRewards.length(); i++) {
			JSONObject rule = partyRewards.getJSONObject(i);
			if (total > 0 && total >= rule.optDouble("MinSales", 0)) {
				JSONObject reward = new JSONObject().put("RewardId", text(rule, "RewardId")).put("Type", text(rule, "Type"))
						.put("Description", text(rule, "Description")).put("Discount", rule.optInt("Discount")).put("MaxItems", rule.optInt("MaxItems"))
						.put("MaxAmount", rule.has("Percent") ? round(total * rule.getDouble("Percent") / 100) : rule.optDouble("MaxAmount", 0))
						.put("Categories", rule.optJSONArray("Categories") != null ? rule.getJSONArray("Categories") : new JSONArray())
						.put("Products", new JSONArray());
				earned.put(reward.getString("RewardId"), reward);
			}
		}
		return earned;
	}

	/**
	 * PPSubmitOrder: a SubmitOrder paid by cash and cards (each card's CapturedResult an authorization the gateway
	 * settled for its amount). A party's host order, even an empty one, closes the party; a Booking registers a new party.
	 */
	private synchronized String submitOrder(MessageHandler.Message m) throws JSONException {
		JSONObject q = m.json();
		String partyId = text(q, "PartyId");
		JSONObject party = partyId.isEmpty() || "0".equals(partyId) ? null : parties.get(partyId);
		if (party == null && !(partyId.isEmpty() || "0".equals(partyId))) {
			return failure("PARTY_NOT_FOUND", "Party " + partyId + " not found.").toString();
		}
		if (party != null && party.optBoolean("Closed")) {
			return failure("PARTY_CLOSED", "Party " + party.getString("PartyName") + " is closed.").toString();
		}
		JSONObject totals = totals(q);
		if (totals.has("Error")) {
			return totals.toString();
		}
		if (totals.getDouble("SubtotalAmount") <= 0 && lines(q.optJSONArray("Items")).length() == 0
				&& (party == null || !totals.getString("CustomerId").equals(party.getString("HostId")))) {
			return failure("NO_ITEMS", "The order has no items.").toString();
		}
		double due = totals.getDouble("TotalAmount");
		JSONArray donations = q.optJSONArray("Donations");
		for (int i = 0; donations != null && i < donations.length(); i++) {
			due += donations.getJSONObject(i).optDouble("Price") * donations.getJSONObject(i).optInt("Qty");
		}
		JSONObject payment = q.optJSONObject("Payment");
		double paid = payment != null && payment.optJSONObject("Cash") != null ? payment.getJSONObject("Cash").optDouble("Amount", 0) : 0;
		JSONArray cards = payment == null ? null : payment.optJSONArray("Cards");
		OptimalGateway gateway = OptimalGateway.of(server);
		for (int i = 0; cards != null && i < cards.length(); i++) {
			JSONObject card = cards.getJSONObject(i);
			double amount = card.optDouble("Amount", 0);
			if (gateway == null || !gateway.isSettled(text(card, "CapturedResult"), Math.round(amount * 100))) {
				String number = text(card, "Number");
				return failure("PAYMENT", "The payment of " + money(amount) + " by the card ending " + number.substring(Math.max(0, number.length() - 4))
						+ " was not captured.").toString();
			}
			paid += amount;
		}
		if (paid < round(due) - 0.005) {
			return failure("PAYMENT", "The payment of " + money(paid) + " does not cover the order's " + money(due) + ".").toString();
		}
		JSONObject booking = q.optJSONObject("Booking");
		String bookPartyId = null;
		if (booking != null && !text(booking, "BookName").trim().isEmpty()) {
			for (JSONObject other : parties.values()) {
				if (other.getString("Owner").equals(m.from.id) && other.getString("PartyName").equalsIgnoreCase(text(booking, "BookName").trim())) {
					return failure("PARTY_NAME_DUPLICATED", "A party named " + text(booking, "BookName") + " already exists.").toString();
				}
			}
		}
		String customerId = totals.getString("CustomerId");
		boolean host = party != null && customerId.equals(party.getString("HostId"));
		if (booking != null && !text(booking, "BookName").trim().isEmpty()) {
			bookPartyId = newParty(m.from.id, text(booking, "BookName").trim(), customerId).getString("PartyId");
		}
		String orderId = text(q, "OrderId").isEmpty() ? id() : text(q, "OrderId");
		String paymentId = id();
		orders.add(new JSONObject(q.toString()).put("Owner", m.from.id).put("OrderId", orderId).put("PaymentId", paymentId).put("CustomerId", customerId)
				.put("Host", host).put("Sales", totals.getDouble("SubtotalAmount") - totals.getDouble("Discount")).put("Total", round(due)).put("Paid", round(paid)));
		if (host) {
			party.put("Closed", true);
		}
		JSONObject answer = new JSONObject().put("OrderId", orderId).put("PaymentId", paymentId);
		return (bookPartyId == null ? answer : answer.put("BookPartyId", bookPartyId)).toString();
	}

	// ---------------------------------------------------------------- helpers

	/** The ids an order's answers repeat: its order id (a new one when it has none) and customer id */
	private JSONObject ids(JSONObject q) throws JSONException {
		JSONObject customer = q.optJSONObject("Customer");
		return new JSONObject().put("OrderId", text(q, "OrderId").isEmpty() ? id() : text(q, "OrderId"))
				.put("CustomerId", customer == null ? "" : member(customer)).put("PartyId", text(q, "PartyId")).put("OrderType", text(q, "OrderType"))
				.put("PriceType", text(q, "PriceType")).put("CartId", text(q, "CartId"));
	}

	/** Order lines with their quantity in stock and points: PV and QV are the line's price */
	private static JSONArray lines(JSONArray items) throws JSONException {
		JSONArray lines = new JSONArray();
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = new JSONObject(items.getJSONObject(i).toString());
			double price = item.optDouble("Price", 0);
			int qty = item.optInt("Qty", 0);
			lines.put(item.put("Price", price).put("Qty", qty).put("AvailQty", qty).put("BkOdrQty", 0).put("PV", price).put("QV", price));
		}
		return lines;
	}

	private static JSONObject failure(String code, String message) throws JSONException {
		return new JSONObject().put("Error", new JSONObject().put("ErrorCode", code).put("Message", message).put("Args", new JSONArray()));
	}

	private String id() {
		return String.valueOf(nextId++);
	}

	private static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}

	private static String money(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	private static List<JSONObject> copies(Iterable<JSONObject> list) throws JSONException {
		List<JSONObject> copies = new ArrayList<JSONObject>();
		for (JSONObject o : list) {
			copies.add(new JSONObject(o.toString()));
		}
		return copies;
	}
}
