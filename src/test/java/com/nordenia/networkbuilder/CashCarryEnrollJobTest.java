/*
 * Drives the cash and carry enrollment screens through the app harness, then checks the screen
 * text and the member and order records read back through the NetworkBuilderMessages handle. The
 * helper toPayment logs in, which sets the shared nb field, so every test calls it first. With the
 * terms accepted, it goes on through the order steps to the payment screen. The helper card then
 * fills a card and the part of the total it pays.
 */
package com.nordenia.networkbuilder;

import com.nordenia.stubs.platform.NetworkBuilderGateways;
import com.nordenia.stubs.platform.NetworkBuilderMessages;
import com.nordenia.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The distributor enrolls a cash &amp; carry customer from the menu: the customer's information and
 * terms, the initial order, its summary, and the payment in cash and by card; then the checks of the steps.
 */
public class CashCarryEnrollJobTest extends AppTest {

	private NetworkBuilderMessages nb;

	/** The customer Dora's information, terms accepted or not, on to the payment of a customer kit */
	private void toPayment(boolean acceptTerms) throws Exception {
		nb = NbApp.login(app);
		NbApp.open(app, "Enroll a customer");
		app.type("networkbuilder__first_name", "Dora").type("networkbuilder__last_name", "Kim").type("networkbuilder__email", "dora@example.com")
				.type("networkbuilder__phone", "9165550400");
		NbApp.address(app, "networkbuilder__ship_address", "9 Lake Dr", "Davis", "California", "95616");
		// Returning here leaves the form on the information step with the terms unticked, so the
		// caller presses Next itself.
		if (!acceptTerms) {
			return;
		}
		app.press("networkbuilder__accept_terms");
		app.press("Next");
		app.press("limu__add_button");
		NbApp.choose(app, "stencil__myorder_personal_shipping_method", "UPS Ground");
		// These last two presses pass the steps after the initial order, landing on the payment
		// screen.
		app.press("Next");
		app.press("Next");
	}

	private void card(String amount) {
		app.type("stencil__payment_credit_card_name", "Dora Kim").type("stencil__payment_credit_card_number", "4111111111111111")
				.type("stencil__payment_verification", "123");
		NbApp.choose(app, "stencil__payment_exp_date", "Done");
		NbApp.choose(app, "stencil__payment_card_type", "Visa");
		// This amount is the card's share of the pending total: 74.80 less 40 in cash is 34.80,
		// which brings the pending payment to 0.00.
		app.type("cashcarry__enroll_credit_amount_popup", amount);
	}

	@Test
	public void enrollsACustomerPaidInCashAndByCard() throws Exception {
		toPayment(true);
		// the customer kit 60.00 + 8% CA tax + 10.00 UPS
		assertTrue(app.describe(), app.texts().contains("Pending payment: 74.80"));
		// Approval is set before Pay; the declined case in the last test sets none and gets
		// "Declined".
		NetworkBuilderGateways.approve(app.server, true);
		app.type("cashcarry__enroll_cash_amount_popup", "40");
		card("34.80");
		assertTrue(app.describe(), app.texts().contains("Pending payment: 0.00"));
		app.press("Pay");

		assertTrue(app.describe(), app.texts().contains("The enrollment has been completed. Enrollee ID: 1001"));
		JSONObject customer = nb.member("1001");
		assertEquals("Customer", customer.getString("MemberType"));
		assertEquals("D100", customer.getString("EnrollerID"));
		assertEquals("9 LAKE DR", customer.getJSONObject("ShipAddress").getString("Address1"));
		JSONObject order = nb.orders().get(0);
		assertEquals("CCSubmitEnroll", order.getString("MessageType"));
		// The recorded order keeps the cash share apart from the card's.
		assertEquals(40.0, order.getJSONObject("Payment").getJSONObject("Cash").getDouble("Amount"), 0.001);
	}

	@Test
	public void theTermsMustBeAccepted() throws Exception {
		toPayment(false);
		app.press("Next");
		assertTrue(app.describe(), app.texts().contains("Please accept the terms and conditions."));
		// The information fragment is still showing, so the flow did not advance.
		assertTrue(app.describe().contains("InfoFragment"));
	}

	@Test
	public void paymentMustCoverTheTotalAndTheCardBeTaken() throws Exception {
		toPayment(true);
		app.type("cashcarry__enroll_cash_amount_popup", "40");
		app.press("Pay");
		assertTrue(app.describe(), app.texts().contains("The order is not fully paid yet."));
		app.press("OK");
		// the rest by a card the gateway declines
		card("34.80");
		app.press("Pay");
		assertTrue(app.describe(), app.texts().contains("Declined"));
		// A declined card creates no member.
		assertNull(nb.member("1001"));
	}
}
