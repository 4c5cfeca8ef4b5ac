package com.nordenia.stubs.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the card gateways the network builder reaches (written from its callers, not from the
 * gateways' documentation), served by the platform stand-in on this machine:
 * - /smartpayments/ : the ePaymentsNetwork SmartPayments form POST (nb core/cashcarry/task/GatewayTask):
 *   TransType Auth, Force (captures an approved Auth given by its PNRef) and Void; answers the XML that
 *   nb util/Utils.parseAuthXML reads (Result, RespMSG, Message, AuthCode, PNRef...).
 * - /propay/ : the Propay ProtectPay SOAP CreatePaymentMethod (nb core/propay/PropayManager); answers
 *   ResultCode, ResultMessage and the PaymentMethodId (the card's token).
 * A billing stand-in: every card is declined (unpaid) until a test's own call to approve(server, true).
 * A card must also pass the Luhn check and not be expired. Tokens and captures are kept for the
 * business messages (NetworkBuilderMessages) to check.
 */
public final class NetworkBuilderGateways {

	/** A payment method created through Propay */
	static class Token {
		final String payerId;
		final String number;

		Token(String payerId, String number) {
			this.payerId = payerId;
			this.number = number;
		}
	}

	/** A SmartPayments transaction */
	static class Transaction {
		final String card;
		final String amount;
		String state;

		Transaction(String card, String amount, String state) {
			this.card = card;
			this.amount = amount;
			this.state = state;
		}
	}

	private static final Map<PlatformServer, NetworkBuilderGateways> GATEWAYS = new WeakHashMap<PlatformServer, NetworkBuilderGateways>();

	private boolean approve;
	private int sequence;
	final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
	final Map<String, Transaction> transactions = new LinkedHashMap<String, Transaction>();

	private NetworkBuilderGateways() {
	}

	static synchronized NetworkBuilderGateways install(PlatformServer server) {
		final NetworkBuilderGateways gateways = new NetworkBuilderGateways();
		GATEWAYS.put(server, gateways);
		server.http.createContext("/smartpayments/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				gateways.answer(exchange, false);
			}
		});
		server.http.createContext("/propay/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				gateways.answer(exchange, true);
			}
		});
		return gateways;
	}

	static synchronized NetworkBuilderGateways of(PlatformServer server) {
		return GATEWAYS.get(server);
	}

	/** A test's own switch: approve the cards that are valid (true) or decline every card (false, the default) */
	public static void approve(PlatformServer server, boolean approve) {
		NetworkBuilderGateways gateways = of(server);
		synchronized (gateways) {
			gateways.approve = approve;
		}
	}

	synchronized boolean approving() {
		return approve;
	}

	/** The SmartPayments transactions captured (Force approved), as "card amount" */
	public static synchronized java.util.List<String> captures(PlatformServer server) {
		java.util.List<String> list = new java.util.ArrayList<String>();
		for (Transaction t : of(server).transactions.values()) {
			if ("captured".equals(t.state)) {
				list.add(t.card + " " + t.amount);
			}
		}
		return list;
	}

	private void answer(HttpExchange exchange, boolean propay) {
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			String text = new String(body.toByteArray(), "UTF-8");
			String reply;
			synchronized (this) {
				reply = propay ? createPaymentMethod(text) : processCreditCard(form(text));
			}
			byte[] bytes = reply.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
		} catch (Exception e) {
			try {
				exchange.sendResponseHeaders(400, -1);
			} catch (Exception ignored) {
				// the connection is gone
			}
		} finally {
			exchange.close();
		}
	}

	/** Why a card can't be charged, or null: a number failing the Luhn check, or an expiry (MMYY or MMYYYY) past */
	static String refusal(String number, String expiry) {
		String digits = number == null ? "" : number.replaceAll("[ -]", "");
		if (!digits.matches("[0-9]{13,19}") || !luhn(digits)) {
			return "Invalid card number";
		}
		if (expiry == null || !expiry.matches("[0-9]{4}|[0-9]{6}")) {
			return "Invalid expiration date";
		}
		int month = Integer.parseInt(expiry.substring(0, 2));
		int year = Integer.parseInt(expiry.substring(2));
		year = year < 100 ? 2000 + year : year;
		Calendar now = Calendar.getInstance();
		if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
			return "Card expired";
		}
		return null;
	}

	private static boolean luhn(String digits) {
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	private String processCreditCard(Map<String, String> form) {
		String type = String.valueOf(form.get("TransType"));
		String card = String.valueOf(form.get("CardNum"));
		String amount = String.valueOf(form.get("Amount"));
		String pnRef = String.valueOf(form.get("PNRef"));
		if (type.equals("Auth")) {
			String refusal = refusal(card, form.get("ExpDate"));
			if (refusal == null && !approve) {
				refusal = "Declined";
			}
			if (refusal != null) {
				return smartResponse("12", refusal, "", "");
			}
			String ref = Integer.toString(++sequence + 700000);
			transactions.put(ref, new Transaction(card, amount, "authorized"));
			return smartResponse("0", "Approved", "A" + ref, ref);
		}
		Transaction auth = transactions.get(pnRef);
		if (auth == null || !auth.card.equals(card)) {
			return smartResponse("23", "Invalid PNRef", "", pnRef);
		}
		if (type.equals("Force")) {
			if (!auth.state.equals("authorized") || Double.parseDouble(amount) != Double.parseDouble(auth.amount)) {
				return smartResponse("23", "Amount or state does not match the authorization", "", pnRef);
			}
			auth.state = "captured";
			return smartResponse("0", "Approved", "F" + pnRef, pnRef);
		}
		if (type.equals("Void")) {
			auth.state = "voided";
			return smartResponse("0", "Approved", "V" + pnRef, pnRef);
		}
		return smartResponse("2", "Invalid transaction type " + type, "", "");
	}

	private static String smartResponse(String result, String message, String authCode, String pnRef) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Response xmlns=\"http://TPISoft.com/SmartPayments/\">"
				+ "<Result>" + result + "</Result><RespMSG>" + xml(message) + "</RespMSG><Message>" + xml(message)
				+ "</Message><AuthCode>" + authCode + "</AuthCode><PNRef>" + pnRef + "</PNRef><HostCode>" + result
				+ "</HostCode><GetCVResult></GetCVResult><GetAVSResult></GetAVSResult><ExtData></ExtData></Response>";
	}

	private String createPaymentMethod(String soap) {
		String number = element(soap, "AccountNumber");
		String expiry = element(soap, "ExpirationDate");
		String payer = element(soap, "PayerAccountId");
		String refusal = refusal(number, expiry);
		if (refusal == null && (payer == null || payer.length() == 0)) {
			refusal = "Payer account not found";
		}
		if (refusal == null && !approve) {
			refusal = "Declined";
		}
		String code = refusal == null ? "00" : "Declined".equals(refusal) ? "201" : "301";
		String id = "";
		if (refusal == null) {
			id = "PM" + (++sequence + 500000);
			String digits = number.replaceAll("[ -]", "");
			tokens.put(id, new Token(payer, digits.substring(0, 6) + "******" + digits.substring(12)));
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<s:Body><CreatePaymentMethodResponse xmlns=\"http://propay.com/SPS/contracts\"><CreatePaymentMethodResult"
				+ " xmlns:a=\"http://propay.com/SPS/types\"><a:PaymentMethodId>" + id + "</a:PaymentMethodId><a:RequestResult>"
				+ "<a:ResultCode>" + code + "</a:ResultCode><a:ResultMessage>" + xml(refusal == null ? "" : refusal)
				+ "</a:ResultMessage><a:ResultValue>" + (refusal == null ? "SUCCESS" : "FAILURE")
				+ "</a:ResultValue></a:RequestResult></CreatePaymentMethodResult></CreatePaymentMethodResponse></s:Body></s:Envelope>";
	}

	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</").matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	private static Map<String, String> form(String text) throws Exception {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : text.trim().split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String xml(String text) {
		return PlatformServer.xml(text);
	}
}
