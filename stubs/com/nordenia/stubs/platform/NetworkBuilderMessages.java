package com.nordenia.stubs.platform;

import java.util.ArrayList;
import java.util.Iterator;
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
 * Stand-in for the company's network builder web service behind the platform (see PlatformServer),
 * written from the app's callers (com.nordenia.networkbuilder: MessengerTask users and SummaryLoader):
 * the enrollment, autoship, order, cash &amp; carry, lead and merchant account messages sent through
 * GatewayService.SendMessage, each answered from the request and what this stand-in holds.
 *
 * It holds members (the distributors subscribed to the platform, by their alias, and the members added by
 * load() or enrolled here), their payers, saved cards and autoship orders, the leads, the orders placed
 * and the merchant account requests; shipping costs by method, tax percents by state and stock by SKU
 * (no entry: free, untaxed, unlimited); an item sent without a price takes the one of the catalog feeds
 * (the price list of the order's PriceType). Addresses are checked and standardized (upper case) here; a
 * response status with ErrorCode "" is success, "2001"/"1001" an error with its Message.
 */
public final class NetworkBuilderMessages {

	private static final Map<PlatformServer, NetworkBuilderMessages> STATES = new WeakHashMap<PlatformServer, NetworkBuilderMessages>();

	private final PlatformServer server;
	private final NetworkBuilderGateways gateways;
	final Map<String, JSONObject> members = new LinkedHashMap<String, JSONObject>();
	final List<JSONObject> leads = new ArrayList<JSONObject>();
	final List<JSONObject> orders = new ArrayList<JSONObject>();
	final List<JSONObject> merchantRequests = new ArrayList<JSONObject>();
	final Map<String, Double> shipping = new LinkedHashMap<String, Double>();
	final Map<String, Double> taxes = new LinkedHashMap<String, Double>();
	final Map<String, Integer> stock = new LinkedHashMap<String, Integer>();
	private int sequence = 1000;

	private NetworkBuilderMessages(PlatformServer server) {
		this.server = server;
		this.gateways = NetworkBuilderGateways.install(server);
	}

	/** The network builder data of a server, to seed or to read in a test */
	public static synchronized NetworkBuilderMessages of(PlatformServer server) {
		return STATES.get(server);
	}

	/**
	 * Loads {"members": [{MemberId, FirstName, LastName, Email, Phone, MemberType, Status, SponsorID,
	 * ShipAddress, BillAddress, Cards: [{PaymentToken, Number, Trademark, ExpirationMonth, ExpirationYear,
	 * CardName, Address_2}], Autoship: {AutoshipOrder}}], "leads": [Lead], "shipping": {method: cost},
	 * "taxes": {state: percent}, "stock": {sku: quantity}}
	 */
	public synchronized NetworkBuilderMessages load(JSONObject data) throws JSONException {
		JSONArray list = data.optJSONArray("members");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject m = new JSONObject(list.getJSONObject(i).toString());
			if (!m.has("PayerId")) {
				m.put("PayerId", "PY" + m.getString("MemberId"));
			}
			JSONArray cards = m.optJSONArray("Cards");
			for (int j = 0; cards != null && j < cards.length(); j++) {
				JSONObject card = cards.getJSONObject(j);
				gateways.tokens.put(text(card, "PaymentToken"), new NetworkBuilderGateways.Token(m.getString("PayerId"), text(card, "Number")));
			}
			members.put(m.getString("MemberId"), m);
		}
		list = data.optJSONArray("leads");
		for (int i = 0; list != null && i < list.length(); i++) {
			leads.add(new JSONObject(list.getJSONObject(i).toString()));
		}
		for (String key : new String[] { "shipping", "taxes" }) {
			JSONObject map = data.optJSONObject(key);
			for (Iterator<String> it = map == null ? new ArrayList<String>().iterator() : map.keys(); it.hasNext();) {
				String name = it.next();
				("shipping".equals(key) ? shipping : taxes).put(name, map.getDouble(name));
			}
		}
		JSONObject map = data.optJSONObject("stock");
		for (Iterator<String> it = map == null ? new ArrayList<String>().iterator() : map.keys(); it.hasNext();) {
			String sku = it.next();
			stock.put(sku, map.getInt(sku));
		}
		return this;
	}

	/** The member of an id, as this stand-in holds it (a copy), or null */
	public synchronized JSONObject member(String memberId) throws JSONException {
		JSONObject m = find(memberId);
		return m == null ? null : new JSONObject(m.toString());
	}

	/** The leads registered or loaded */
	public synchronized List<JSONObject> leads() {
		return new ArrayList<JSONObject>(leads);
	}

	/** The orders placed, enrollments and autoships submitted: the request plus "MessageType" and the "OrderID" given */
	public synchronized List<JSONObject> orders() {
		return new ArrayList<JSONObject>(orders);
	}

	/** The merchant account requests received */
	public synchronized List<JSONObject> merchantRequests() {
		return new ArrayList<JSONObject>(merchantRequests);
	}

	static void install(final PlatformServer server) {
		final NetworkBuilderMessages nb = new NetworkBuilderMessages(server);
		synchronized (NetworkBuilderMessages.class) {
			STATES.put(server, nb);
		}
		Map<String, MessageHandler> h = server.handlers;
		h.put("ValidateEnrollee", m -> nb.validateEnrollee(m.json()));
		h.put("CCValidateEnrollee", m -> nb.validateEnrollee(m.json()));
		h.put("VerifyAddress", m -> nb.verifyAddresses(m.json()));
		h.put("CCVerifyAddress", m -> nb.verifyAddresses(m.json()));
		h.put("LookupLeads", m -> nb.lookupLeads(m.json()));
		h.put("RegisterLead", m -> nb.registerLead(m.json()));
		h.put("ValidateMember", m -> nb.validateMember(m.json()));
		h.put("CCValidateMember", m -> nb.validateMember(m.json()));
		h.put("CalculateEnroll", m -> nb.calculateEnroll(m.json()));
		h.put("CCCalculateEnroll", m -> nb.calculateEnroll(m.json()));
		h.put("NBGetPayerInfo", m -> nb.payerInfo(m.json()));
		h.put("SubmitEnroll", m -> nb.submitEnroll(m.json(), false));
		h.put("CCSubmitEnroll", m -> nb.submitEnroll(m.json(), true));
		h.put("NBGetAutoship", m -> nb.getAutoship(m.json()));
		h.put("NBPlaceAutoship", m -> nb.placeAutoship(m.json()));
		h.put("CalculateOrder", m -> nb.calculateOrder(m.json()));
		h.put("CCCalculateOrder", m -> nb.ccCalculateOrder(m.json()));
		h.put("SearchMember", m -> nb.searchMember(m.json()));
		h.put("CCSearchMember", m -> nb.searchMember(m.json()));
		h.put("SubmitOrder", m -> nb.submitOrder(m.json()));
		h.put("CCSubmitOrder", m -> nb.ccSubmitOrder(m.json()));
		h.put("CCRequestMerchantAccount", m -> nb.requestMerchantAccount(m.json()));
	}

	// ---------------------------------------------------------------- members and addresses

	/** A held member, or a distributor subscribed to the platform with this alias */
	private JSONObject find(String memberId) throws JSONException {
		if (memberId == null || memberId.length() == 0) {
			return null;
		}
		JSONObject m = members.get(memberId);
		if (m != null) {
			return m;
		}
		for (Subscriber s : server.subscribers.values()) {
			for (JSONObject account : s.accounts.values()) {
				if (memberId.equalsIgnoreCase(text(account, "Alias"))) {
					m = new JSONObject().put("MemberId", text(account, "Alias")).put("FirstName", text(s.profile, "FirstName"))
							.put("LastName", text(s.profile, "LastName")).put("Email", s.mailbox()).put("UserName", s.mailbox())
							.put("MemberType", "Promoter").put("Status", "Active").put("PayerId", "PY" + text(account, "Alias"));
					members.put(m.getString("MemberId"), m);
					return m;
				}
			}
		}
		return null;
	}

	private JSONObject memberByEmail(String email) {
		for (JSONObject m : members.values()) {
			if (email.length() > 0 && email.equalsIgnoreCase(text(m, "Email"))) {
				return m;
			}
		}
		return null;
	}

	private String nextId(String prefix) {
		return prefix + (++sequence);
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("ErrorCode", "");
	}

	static JSONObject error(String code, String message) throws JSONException {
		return new JSONObject().put("ErrorCode", code).put("Message", message);
	}

	/** Checks an address: the result {Id, ValidationStatus, ErrorCode, Message, Address (standardized, or none)} */
	static JSONObject verify(String id, JSONObject address) throws JSONException {
		JSONObject result = new JSONObject().put("Id", id);
		String problem = null;
		String code = "";
		if (address == null || text(address, "Address1").trim().length() == 0) {
			code = "3001";
			problem = "The address line is missing";
		} else if (text(address, "City").trim().length() == 0) {
			code = "3002";
			problem = "The city is missing";
		} else if (!text(address, "State").trim().matches("[A-Za-z]{2}")) {
			code = "3003";
			problem = "The state " + text(address, "State") + " is not valid";
		} else if (!text(address, "Zip").trim().matches("[0-9]{5}(-[0-9]{4})?")) {
			code = "3004";
			problem = "The zip code " + text(address, "Zip") + " is not valid";
		}
		if (problem != null) {
			return result.put("ValidationStatus", "Invalid").put("ErrorCode", code).put("Message", problem);
		}
		JSONObject standard = new JSONObject(address.toString());
		for (String key : new String[] { "Address1", "Address2", "City", "State" }) {
			standard.put(key, text(address, key).trim().toUpperCase(Locale.US));
		}
		standard.put("Zip", text(address, "Zip").trim()).put("Country", "USA");
		return result.put("ValidationStatus", "Valid").put("ErrorCode", "").put("Message", "").put("Address", standard);
	}

	private synchronized String verifyAddresses(JSONObject request) throws JSONException {
		JSONArray results = new JSONArray();
		JSONArray list = request.optJSONArray("Addresses");
		boolean valid = true;
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			JSONObject result = verify(text(item, "Id"), item.optJSONObject("Address"));
			valid &= "Valid".equals(result.getString("ValidationStatus"));
			results.put(result);
		}
		return new JSONObject().put("Qualified", valid).put("ResultAddr", results).put("ResponseStatus", ok()).toString();
	}

	/** The enrollee's addresses checked, in the order ShipAddress, MailAddress, BillAddress */
	private JSONArray verifyConsultant(JSONObject consultant) throws JSONException {
		JSONArray results = new JSONArray();
		for (String key : new String[] { "ShipAddress", "MailAddress", "BillAddress" }) {
			if (consultant.optJSONObject(key) != null) {
				results.put(verify(key, consultant.getJSONObject(key)));
			}
		}
		return results;
	}

	/** Why a new member can't be enrolled, or null: no names or e-mail, an e-mail in use, an unknown sponsor */
	private String enrolleeProblem(JSONObject consultant) throws JSONException {
		if (consultant == null || text(consultant, "FirstName").length() == 0 || text(consultant, "LastName").length() == 0) {
			return "The enrollee's first and last names are required";
		}
		String email = text(consultant, "Email");
		if (email.length() == 0) {
			return "The enrollee's e-mail is required";
		}
		if (memberByEmail(email) != null) {
			return "The e-mail " + email + " is already enrolled";
		}
		String sponsor = text(consultant, "SponsorID");
		if (sponsor.length() > 0 && find(sponsor) == null) {
			return "The sponsor " + sponsor + " is not a member";
		}
		return null;
	}

	private synchronized String validateEnrollee(JSONObject submitEnroll) throws JSONException {
		JSONObject consultant = submitEnroll.optJSONObject("Consultant");
		String problem = enrolleeProblem(consultant);
		JSONArray results = consultant == null ? new JSONArray() : verifyConsultant(consultant);
		boolean valid = problem == null;
		for (int i = 0; i < results.length(); i++) {
			valid &= "Valid".equals(results.getJSONObject(i).getString("ValidationStatus"));
		}
		return new JSONObject().put("Qualified", valid).put("ResultAddr", results)
				.put("ResponseStatus", problem == null ? ok() : error("2001", problem)).toString();
	}

	private synchronized String validateMember(JSONObject request) throws JSONException {
		String id = text(request, "MemberId");
		JSONObject m = find(id);
		if (m == null) {
			return new JSONObject().put("ResponseStatus", error("1001", "The member " + id + " does not exist")).toString();
		}
		JSONObject member = new JSONObject();
		for (String key : new String[] { "UserName", "FirstName", "LastName", "MemberType", "Status", "SponsorID", "Email" }) {
			member.put(key, text(m, key));
		}
		if (!"Active".equalsIgnoreCase(text(m, "Status"))) {
			member.put("Status", "Invalid");
		}
		return new JSONObject().put("Member", member).put("ResponseStatus", ok()).toString();
	}

	// ---------------------------------------------------------------- leads

	private synchronized String lookupLeads(JSONObject request) throws JSONException {
		String sponsor = text(request, "SponsorId");
		JSONArray list = new JSONArray();
		for (JSONObject lead : leads) {
			if (sponsor.equalsIgnoreCase(text(lead, "SponsorId")) && !lead.optBoolean("Enrolled")) {
				list.put(lead);
			}
		}
		return new JSONObject().put("Leads", list).put("ResponseStatus", ok()).toString();
	}

	private synchronized String registerLead(JSONObject request) throws JSONException {
		String problem = null;
		JSONObject sponsor = find(text(request, "SponsorId"));
		JSONArray results = new JSONArray();
		if (sponsor == null) {
			problem = "The sponsor " + text(request, "SponsorId") + " is not a member";
		} else if (text(request, "FirstName").length() == 0 || text(request, "LastName").length() == 0 || text(request, "Email").length() == 0) {
			problem = "The first name, last name and e-mail are required";
		} else if (memberByEmail(text(request, "Email")) != null) {
			problem = "The e-mail " + text(request, "Email") + " is already enrolled";
		} else {
			for (JSONObject lead : leads) {
				if (text(lead, "Email").equalsIgnoreCase(text(request, "Email"))) {
					problem = "The e-mail " + text(request, "Email") + " is already registered";
				}
			}
		}
		if (problem == null && request.optJSONObject("ShippingAddress") != null) {
			JSONObject result = verify("ShippingAddress", request.getJSONObject("ShippingAddress"));
			results.put(result);
			if (!"Valid".equals(result.getString("ValidationStatus"))) {
				problem = result.getString("Message");
			}
		}
		if (problem != null) {
			return new JSONObject().put("Qualified", false).put("ResultAddr", results).put("ResponseStatus", error("2001", problem)).toString();
		}
		JSONObject lead = new JSONObject(request.toString()).put("Id", nextId("L")).put("Enrolled", false)
				.put("CreatedAt", PlatformServer.date(new java.util.Date()));
		if (results.length() > 0) {
			JSONObject address = results.getJSONObject(0).getJSONObject("Address");
			lead.put("ShippingAddress", address).put("MailingAddress", address).put("BillingAddress", address);
		}
		leads.add(lead);
		return new JSONObject().put("Qualified", true).put("ResultAddr", results).put("ResponseStatus", ok()).toString();
	}

	// ---------------------------------------------------------------- totals

	private static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}

	/** An enrolment's autoship ships to the enrollee when it has no address of its own: a copy with the consultant's ShipAddress */
	private static JSONObject shippedToEnrollee(JSONObject autoship, JSONObject consultant) throws JSONException {
		if (autoship.optJSONObject("AutoshipAddress") != null) {
			return autoship;
		}
		return new JSONObject(autoship.toString()).put("AutoshipAddress", consultant.optJSONObject("ShipAddress"));
	}

	/**
	 * Prices an order (InitialOrder, AutoshipOrder, Order): a copy with its items' availability and tax, its
	 * OrderTotal and ResponseStatus. The shipping cost comes from its ShipMethod, the tax from the state
	 * of its ShippingAddress (else AutoshipAddress, else BillingAddress).
	 */
	private JSONObject price(JSONObject order) throws JSONException {
		JSONObject priced = new JSONObject(order.toString());
		JSONArray items = order.optJSONArray("OrderItems");
		JSONObject address = order.optJSONObject("ShippingAddress");
		address = address != null ? address : order.optJSONObject("AutoshipAddress");
		address = address != null ? address : order.optJSONObject("BillingAddress");
		Double percent = address == null ? null : taxes.get(text(address, "State").toUpperCase(Locale.US));
		double taxPercent = percent == null ? 0 : percent;
		Double cost = shipping.get(text(order, "ShipMethod"));
		double subtotal = 0, pv = 0, uv = 0;
		String problem = items == null || items.length() == 0 ? "The order has no items" : null;
		JSONArray out = new JSONArray();
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = new JSONObject(items.getJSONObject(i).toString());
			int qty = item.optInt("Qty");
			if (qty <= 0) {
				problem = "The quantity of " + text(item, "Sku") + " must be at least 1";
			}
			// an item sent without its price (an autoship's) takes the catalog's, of the order's price type
			if (item.optDouble("Price", 0) == 0) {
				String price = catalog("_PL_" + text(order, "PriceType"), "SKU", text(item, "Sku"), "Ammount");
				String itemPv = catalog("", "Sku", text(item, "Sku"), "Custom3");
				item.put("Price", price == null ? 0 : Double.parseDouble(price));
				item.put("PV", itemPv == null || itemPv.length() == 0 ? item.optDouble("PV", 0) : Double.parseDouble(itemPv));
			}
			Integer available = stock.get(text(item, "Sku"));
			int avail = available == null ? qty : Math.max(0, Math.min(qty, available));
			double line = item.optDouble("Price", 0) * qty;
			item.put("AvailQty", avail).put("BkOdrQty", qty - avail).put("Tax", round(line * taxPercent / 100))
					.put("TaxCode", taxPercent > 0 ? text(address, "State").toUpperCase(Locale.US) : "");
			subtotal += line;
			pv += item.optDouble("PV", 0) * qty;
			uv += item.optDouble("UV", 0) * qty;
			out.put(item);
		}
		double shippingCost = cost == null ? 0 : cost;
		double tax = round(subtotal * taxPercent / 100);
		JSONObject total = new JSONObject().put("SubtotalAmount", round(subtotal)).put("TaxPercent", taxPercent).put("TaxAmount", tax)
				.put("SalesTaxableAmount", round(subtotal)).put("ShippingCost", shippingCost).put("ShippingTax", 0)
				.put("Adjustment", 0).put("TotalPV", pv).put("TotalUV", uv).put("TotalAmount", round(subtotal + tax + shippingCost));
		return priced.put("OrderItems", out).put("OrderTotal", total).put("ResponseStatus", problem == null ? ok() : error("2001", problem));
	}

	/** A value of the catalog feeds the server holds: of the row whose key column is the key, in a feed named ...suffix */
	private String catalog(String suffix, String keyColumn, String key, String valueColumn) throws JSONException {
		for (Feed feed : server.feeds.values()) {
			int k = -1, v = -1;
			for (int c = 0; c < feed.columns.size(); c++) {
				k = feed.columns.get(c)[0].equals(keyColumn) ? c : k;
				v = feed.columns.get(c)[0].equals(valueColumn) ? c : v;
			}
			if (k < 0 || v < 0 || !feed.name.endsWith(suffix)) {
				continue;
			}
			for (JSONArray row : feed.rows.values()) {
				if (row.getString(k).equals(key)) {
					return row.getString(v);
				}
			}
		}
		return null;
	}

	private synchronized String calculateEnroll(JSONObject submitEnroll) throws JSONException {
		JSONObject response = new JSONObject();
		JSONObject initial = submitEnroll.optJSONObject("InitialOrder");
		response.put("InitialOrder", price(initial != null ? initial : new JSONObject()));
		JSONObject autoship = submitEnroll.optJSONObject("AutoshipOrder");
		JSONObject consultant = submitEnroll.optJSONObject("Consultant");
		if (autoship != null) {
			response.put("AutoshipOrder", price(consultant != null ? shippedToEnrollee(autoship, consultant) : autoship));
		}
		return response.toString();
	}

	private synchronized String calculateOrder(JSONObject request) throws JSONException {
		return new JSONObject().put("Order", price(request.optJSONObject("Order") != null ? request.getJSONObject("Order") : new JSONObject())).toString();
	}

	private synchronized String ccCalculateOrder(JSONObject submitOrder) throws JSONException {
		JSONObject order = price(submitOrder.optJSONObject("Order") != null ? submitOrder.getJSONObject("Order") : new JSONObject());
		return new JSONObject().put("Consumer", submitOrder.optJSONObject("Consumer")).put("Order", order)
				.put("ResponseStatus", order.getJSONObject("ResponseStatus")).toString();
	}

	// ---------------------------------------------------------------- payers and payments

	private synchronized String payerInfo(JSONObject request) throws JSONException {
		String id = text(request, "MemberId");
		JSONObject payment = new JSONObject();
		if (id.length() > 0) {
			JSONObject m = find(id);
			if (m == null) {
				JSONObject status = error("2001", "The member " + id + " does not exist");
				return new JSONObject().put("ErrorCode", "2001").put("Message", status.getString("Message")).put("ResponseStatus", status).toString();
			}
			payment.put("MemberId", id).put("PayerId", text(m, "PayerId"))
					.put("Cards", m.optJSONArray("Cards") != null ? m.getJSONArray("Cards") : new JSONArray());
		} else {
			// a new enrollee: its member id and payer account are given now, the member is made at SubmitEnroll
			String memberId = nextId("");
			payment.put("MemberId", memberId).put("PayerId", "PY" + memberId).put("Cards", new JSONArray());
		}
		return payment.put("ResponseStatus", ok()).toString();
	}

	/** Why the cards of a Propay payment can't be charged to a payer, or null: each needs a token made for it */
	private String tokenProblem(JSONObject payment, String payerId) throws JSONException {
		JSONArray cards = payment == null ? null : payment.optJSONArray("Cards");
		if (cards == null || cards.length() == 0) {
			return "No payment method was given";
		}
		for (int i = 0; i < cards.length(); i++) {
			String token = text(cards.getJSONObject(i), "Token");
			NetworkBuilderGateways.Token t = gateways.tokens.get(token);
			if (t == null || !t.payerId.equals(payerId)) {
				return "The payment method " + token + " is not valid";
			}
		}
		return null;
	}

	/**
	 * Why a cash &amp; carry payment doesn't pay the total, or null: cash, the credit of the total and the cards
	 * must add up to it. The cards of an order were captured through SmartPayments by the app; the cards of
	 * an enrollment come raw and are charged here, through the same billing stand-in.
	 */
	private String ccPaymentProblem(JSONObject payment, JSONObject total, double credit, boolean charge) throws JSONException {
		double paid = credit + (payment == null || payment.optJSONObject("Cash") == null ? 0 : payment.getJSONObject("Cash").optDouble("Amount", 0));
		JSONArray cards = payment == null ? null : payment.optJSONArray("Cards");
		for (int i = 0; cards != null && i < cards.length(); i++) {
			JSONObject card = cards.getJSONObject(i);
			String refusal = NetworkBuilderGateways.refusal(text(card, "Number"), text(card, "ExpirationMonth") + text(card, "ExpirationYear"));
			if (refusal != null) {
				return refusal;
			}
			boolean captured = charge && gateways.approving();
			for (NetworkBuilderGateways.Transaction t : gateways.transactions.values()) {
				captured |= t.card.equals(text(card, "Number")) && "captured".equals(t.state)
						&& Double.parseDouble(t.amount) == card.optDouble("Amount", 0);
			}
			if (!captured) {
				return charge ? "Declined" : "The card payment was not approved";
			}
			paid += card.optDouble("Amount", 0);
		}
		double due = total.optDouble("TotalAmount", 0);
		if (Math.abs(paid - due) > 0.005) {
			return String.format(Locale.US, "The payments (%.2f) do not match the total (%.2f)", paid, due);
		}
		return null;
	}

	/** Saves the cards a payer used, masked, for its next payments */
	private void saveCards(JSONObject member, JSONObject payment) throws JSONException {
		JSONArray saved = member.optJSONArray("Cards") != null ? member.getJSONArray("Cards") : new JSONArray();
		JSONArray cards = payment.optJSONArray("Cards");
		for (int i = 0; cards != null && i < cards.length(); i++) {
			JSONObject card = cards.getJSONObject(i);
			boolean known = false;
			for (int j = 0; j < saved.length(); j++) {
				known |= text(saved.getJSONObject(j), "PaymentToken").equals(text(card, "Token"));
			}
			if (!known) {
				JSONObject kept = new JSONObject(card.toString()).put("PaymentToken", text(card, "Token"));
				kept.remove("Amount");
				saved.put(kept);
			}
		}
		member.put("Cards", saved);
	}

	// ---------------------------------------------------------------- enrollment

	private synchronized String submitEnroll(JSONObject submitEnroll, boolean cashCarry) throws JSONException {
		JSONObject response = new JSONObject(submitEnroll.toString());
		JSONObject consultant = submitEnroll.optJSONObject("Consultant");
		JSONObject payment = submitEnroll.optJSONObject("Payment");
		String problem = enrolleeProblem(consultant);
		JSONArray results = consultant == null ? new JSONArray() : verifyConsultant(consultant);
		for (int i = 0; problem == null && i < results.length(); i++) {
			if (!"Valid".equals(results.getJSONObject(i).getString("ValidationStatus"))) {
				problem = results.getJSONObject(i).getString("Message");
			}
		}
		JSONObject initial = price(submitEnroll.optJSONObject("InitialOrder") != null ? submitEnroll.getJSONObject("InitialOrder") : new JSONObject());
		if (problem == null && !"".equals(initial.getJSONObject("ResponseStatus").getString("ErrorCode"))) {
			problem = initial.getJSONObject("ResponseStatus").getString("Message");
		}
		String memberId = cashCarry ? nextId("") : text(consultant, "EnrolleeID");
		String paymentProblem = null;
		if (problem == null) {
			paymentProblem = cashCarry ? ccPaymentProblem(payment, initial.getJSONObject("OrderTotal"), 0, true) : memberId.length() == 0 ? "The payer was not given"
					: tokenProblem(payment, text(payment, "PayerId"));
		}
		if (consultant != null) {
			response.getJSONObject("Consultant").put("ResponseStatus", problem == null ? ok() : error("2001", problem));
		}
		if (payment != null || paymentProblem != null) {
			response.put("Payment", (payment != null ? new JSONObject(payment.toString()) : new JSONObject())
					.put("ResponseStatus", paymentProblem == null ? ok() : error("2001", paymentProblem)));
		}
		if (problem != null || paymentProblem != null) {
			return response.toString();
		}

		JSONObject member = new JSONObject(consultant.toString()).put("MemberId", memberId).put("Status", "Active")
				.put("PayerId", cashCarry ? "PY" + memberId : text(payment, "PayerId"));
		member.remove("Password");
		member.remove("Signatures");
		if (!cashCarry) {
			saveCards(member, payment);
		}
		JSONObject autoship = submitEnroll.optJSONObject("AutoshipOrder");
		if (autoship != null && autoship.optJSONArray("OrderItems") != null && autoship.getJSONArray("OrderItems").length() > 0) {
			JSONObject placed = price(shippedToEnrollee(autoship, consultant)).put("OrderID", nextId("AS")).put("CustomerID", memberId).put("CorporateID", memberId);
			member.put("Autoship", placed);
			response.put("AutoshipOrder", placed);
		}
		members.put(memberId, member);
		for (JSONObject lead : leads) {
			if (text(lead, "Email").equalsIgnoreCase(text(consultant, "Email"))) {
				lead.put("Enrolled", true);
			}
		}
		initial.put("OrderID", nextId("SO")).put("CustomerID", memberId);
		response.put("InitialOrder", initial);
		response.getJSONObject("Consultant").put("EnrolleeID", memberId).put("CorporateID", memberId);
		response.put("TransactionStatus", new JSONObject().put("Status", "Approved"));
		orders.add(new JSONObject(submitEnroll.toString()).put("MessageType", cashCarry ? "CCSubmitEnroll" : "SubmitEnroll")
				.put("OrderID", initial.getString("OrderID")).put("EnrolleeID", memberId));
		return response.toString();
	}

	// ---------------------------------------------------------------- autoship

	private synchronized String getAutoship(JSONObject request) throws JSONException {
		String id = text(request, "MemberId");
		JSONObject m = find(id);
		JSONObject response = new JSONObject().put("AutoOrders", new JSONArray());
		if (m == null) {
			return response.put("ResponseStatus", error("2001", "The member " + id + " does not exist")).toString();
		}
		if (m.optJSONObject("Autoship") == null) {
			return response.put("ResponseStatus", error("2001", "The member " + id + " has no autoship order")).toString();
		}
		return response.put("AutoOrders", new JSONArray().put(m.getJSONObject("Autoship"))).put("ResponseStatus", ok()).toString();
	}

	private synchronized String placeAutoship(JSONObject request) throws JSONException {
		JSONObject response = new JSONObject(request.toString());
		JSONObject autoship = request.optJSONObject("AutoshipOrder");
		JSONObject m = autoship == null ? null : find(text(autoship, "CustomerID"));
		String problem = m == null ? "The autoship's member does not exist" : null;
		if (problem == null) {
			JSONObject check = verify("AutoshipAddress", autoship.optJSONObject("AutoshipAddress"));
			problem = "Valid".equals(check.getString("ValidationStatus")) ? null : check.getString("Message");
		}
		JSONObject placed = autoship == null ? new JSONObject() : price(autoship);
		if (problem == null && !"".equals(placed.getJSONObject("ResponseStatus").getString("ErrorCode"))) {
			problem = placed.getJSONObject("ResponseStatus").getString("Message");
		}
		if (problem == null) {
			problem = tokenProblem(request.optJSONObject("Payment"), text(m, "PayerId"));
		}
		if (problem != null) {
			placed.put("ResponseStatus", error("2001", problem));
			return response.put("AutoshipOrder", placed).put("ResponseStatus", error("2001", problem)).toString();
		}
		if (text(placed, "OrderID").length() == 0) {
			placed.put("OrderID", nextId("AS"));
		}
		placed.remove("ResponseStatus");
		placed.put("Cards", request.getJSONObject("Payment").getJSONArray("Cards"));
		m.put("Autoship", placed);
		saveCards(m, request.getJSONObject("Payment"));
		orders.add(new JSONObject(request.toString()).put("MessageType", "NBPlaceAutoship").put("OrderID", placed.getString("OrderID")));
		return response.put("AutoshipOrder", placed).put("ResponseStatus", ok()).toString();
	}

	// ---------------------------------------------------------------- orders

	/** A member as a Consumer: names, contact and addresses (empty texts where unknown) */
	private static JSONObject consumer(JSONObject m) throws JSONException {
		JSONObject c = new JSONObject();
		for (String key : new String[] { "FirstName", "LastName", "MiddleName", "Email", "Phone", "MemberType", "SponsorID", "EnrollerID" }) {
			c.put(key, text(m, key));
		}
		c.put("CorporateID", text(m, "MemberId")).put("EnrolleeID", text(m, "MemberId"));
		JSONObject ship = m.optJSONObject("ShipAddress");
		for (String key : new String[] { "ShipAddress", "BillAddress", "MailAddress" }) {
			JSONObject address = m.optJSONObject(key) != null ? m.getJSONObject(key) : ship;
			JSONObject full = new JSONObject();
			for (String part : new String[] { "Address1", "Address2", "City", "State", "Zip", "Country" }) {
				full.put(part, text(address, part));
			}
			c.put(key, full);
		}
		return c;
	}

	private synchronized String searchMember(JSONObject request) throws JSONException {
		JSONArray consumers = new JSONArray();
		String id = text(request, "MemberId");
		if (id.length() > 0) {
			JSONObject m = find(id);
			if (m != null) {
				consumers.put(consumer(m));
			}
		} else {
			// a distributor's customers whose given names, e-mail and phone start as given
			String distributor = text(request, "CorporateId");
			for (JSONObject m : members.values()) {
				boolean match = distributor.equalsIgnoreCase(text(m, "EnrollerID")) || distributor.equalsIgnoreCase(text(m, "SponsorID"));
				match &= text(request, "MemberType").length() == 0 || text(request, "MemberType").equalsIgnoreCase(text(m, "MemberType"));
				for (String key : new String[] { "FirstName", "LastName", "Email", "Phone" }) {
					match &= text(m, key).toLowerCase(Locale.US).startsWith(text(request, key).trim().toLowerCase(Locale.US));
				}
				if (match) {
					consumers.put(consumer(m));
				}
			}
		}
		return new JSONObject().put("Consumers", consumers).put("ResponseStatus", ok()).toString();
	}

	private synchronized String submitOrder(JSONObject submitOrder) throws JSONException {
		JSONObject order = submitOrder.optJSONObject("Order");
		JSONObject response = new JSONObject(submitOrder.toString());
		JSONObject placed = price(order != null ? order : new JSONObject());
		String problem = "".equals(placed.getJSONObject("ResponseStatus").getString("ErrorCode")) ? null
				: placed.getJSONObject("ResponseStatus").getString("Message");
		JSONObject buyer = find(text(order, "CorporateID"));
		if (problem == null && buyer == null) {
			problem = "The member " + text(order, "CorporateID") + " does not exist";
		}
		if (problem == null) {
			JSONObject check = verify("ShippingAddress", order.optJSONObject("ShippingAddress"));
			problem = "Valid".equals(check.getString("ValidationStatus")) ? null : check.getString("Message");
		}
		if (problem == null) {
			problem = tokenProblem(submitOrder.optJSONObject("Payment"), text(buyer, "PayerId"));
		}
		if (problem != null) {
			placed.put("ResponseStatus", error("2001", problem));
			return response.put("Order", placed).toString();
		}
		placed.put("OrderID", nextId("SO"));
		placed.remove("ResponseStatus");
		saveCards(buyer, submitOrder.getJSONObject("Payment"));
		orders.add(new JSONObject(submitOrder.toString()).put("MessageType", "SubmitOrder").put("OrderID", placed.getString("OrderID")));
		return response.put("Order", placed).toString();
	}

	private synchronized String ccSubmitOrder(JSONObject submitOrder) throws JSONException {
		JSONObject response = new JSONObject(submitOrder.toString());
		JSONObject placed = price(submitOrder.optJSONObject("Order") != null ? submitOrder.getJSONObject("Order") : new JSONObject());
		String problem = "".equals(placed.getJSONObject("ResponseStatus").getString("ErrorCode")) ? null
				: placed.getJSONObject("ResponseStatus").getString("Message");
		if (problem == null) {
			JSONObject sent = submitOrder.optJSONObject("OrderTotal");
			problem = ccPaymentProblem(submitOrder.optJSONObject("Payment"), placed.getJSONObject("OrderTotal"),
					sent == null ? 0 : sent.optDouble("CreditAmount", 0), false);
		}
		JSONObject payment = submitOrder.optJSONObject("Payment") != null ? submitOrder.getJSONObject("Payment") : new JSONObject();
		response.put("Payment", new JSONObject(payment.toString()).put("ResponseStatus", problem == null ? ok() : error("2001", problem)));
		if (problem == null) {
			placed.put("OrderID", nextId("CC"));
			orders.add(new JSONObject(submitOrder.toString()).put("MessageType", "CCSubmitOrder").put("OrderID", placed.getString("OrderID")));
		}
		return response.put("Order", placed).toString();
	}

	private synchronized String requestMerchantAccount(JSONObject merchant) throws JSONException {
		String problem = null;
		if (find(text(merchant, "CorporateId")) == null) {
			problem = "The member " + text(merchant, "CorporateId") + " does not exist";
		} else if (!text(merchant, "SSN").matches("[0-9]{9}")) {
			problem = "The social security number is not valid";
		} else if (!text(merchant, "BankRouting").matches("[0-9]{9}")) {
			problem = "The bank routing number must have 9 digits";
		}
		if (problem == null) {
			merchantRequests.add(merchant);
		}
		return new JSONObject().put("ResponseStatus", problem == null ? ok() : error("2001", problem)).toString();
	}
}
