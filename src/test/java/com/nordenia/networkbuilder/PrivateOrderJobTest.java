package com.nordenia.networkbuilder;

import com.nordenia.stubs.platform.NetworkBuilderGateways;
import com.nordenia.stubs.platform.NetworkBuilderMessages;
import com.nordenia.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The distributor checks out a customer's cart from the cash &amp; carry order table (tablet) as a private
 * order: the customer found by name, the summary, a payment partly in cash and partly on credit; then she records a
 * partial cash payment of the credit.
 */
public class PrivateOrderJobTest extends AppTest {

	private NetworkBuilderMessages nb;

	/** Carla's cart from the order table, checked out for her (found by name), on to its payment: from the cart, or by the row's own Checkout */
	private void toPayment(boolean fromRow) throws Exception {
		nb = NbApp.login(app);
		NbApp.cart(app, "500002", "Carla's tea", 0, new String[] { "TEA-7", "Green Tea", "2", "7.09" });
		NbApp.open(app, "Customer orders");
		if (fromRow) {
			NbApp.click(app, "order_checkout");
		} else {
			NbApp.click(app, "order_update");
			app.press("stencil__checkout_background");
		}
		app.type("networkbuilder__first_name", "Carla");
		app.press("Search customer");
		app.press("Carla Diaz");
		app.press("Next");
		app.press("Next");
	}

	@Test
	@Config(qualifiers = NbApp.TABLET)
	public void customerOrderOnCreditThenAPartialPayment() throws Exception {
		toPayment(false);
		// 14.18 + 8% CA tax; 15.31 - (5.31 + 10) is not 0 in doubles
		assertTrue(app.describe(), app.texts().contains("Pending payment: 15.31"));
		app.type("cashcarry__order_credit_amount_popup", "10").type("cashcarry__order_cash_amount_popup", "5.31");
		app.press("Pay");
		assertTrue(app.describe(), app.texts().contains("Your order of 15.31 has been placed. Order number: CC1001"));
		JSONObject order = nb.orders().get(0);
		assertEquals("C300", order.getJSONObject("Consumer").getString("EnrolleeID"));
		assertEquals(10.0, order.getJSONObject("OrderTotal").getDouble("CreditAmount"), 0.001);
		app.press("OK");
		assertTrue(app.describe(), app.texts().contains("Receivable: $ 1000"));

		NbApp.click(app, "order_credit");
		app.press("Next");
		app.type("cashcarry__enroll_cash_amount_popup", "4");
		assertTrue(app.describe(), app.texts().contains("Pending payment: 6.00"));
		app.press("Pay");
		app.press("OK");
		assertTrue(app.describe(), app.texts().contains("$ 400"));
		app.back();
		assertTrue(app.describe(), app.texts().contains("Receivable: $ 600"));
	}

	@Test
	@Config(qualifiers = NbApp.TABLET)
	public void paymentsMayNotExceedNorFallShortOfTheTotal() throws Exception {
		toPayment(true);
		app.type("cashcarry__order_credit_amount_popup", "10").type("cashcarry__order_cash_amount_popup", "8");
		assertTrue(app.describe(), app.texts().contains("The cash and credit amounts exceed the order total."));
		app.press("OK");
		// the digit over the total is dropped
		assertTrue(app.describe(), app.texts().contains("Pending payment: 5.31"));
		app.press("Pay");
		assertTrue(app.describe(), app.texts().contains("The order is not fully paid yet."));
		assertTrue(nb.orders().isEmpty());
		app.press("OK");

		// the rest split over two cards: each is paid
		NetworkBuilderGateways.approve(app.server, true);
		card(1, "2.00", "Carla Diaz", "4111111111111111", "Visa");
		app.press("cashcarry__payment_new_card");
		card(2, "3.31", "Carla Diaz", "5500000000000004", "MasterCard");
		app.press("Pay");
		assertTrue(app.describe(), app.texts().contains("Your order of 15.31 has been placed. Order number: CC1001"));
		assertEquals("[4111111111111111 2.0, 5500000000000004 3.31]", NetworkBuilderGateways.captures(app.server).toString());
	}

	private void card(int n, String amount, String name, String number, String type) {
		app.type("cashcarry__order_card_credit_amount_popup@" + n, amount).type("stencil__payment_credit_card_name@" + n, name)
				.type("stencil__payment_credit_card_number@" + n, number).type("stencil__payment_verification@" + n, "123");
		NbApp.choose(app, "stencil__payment_exp_date@" + n, "Done");
		NbApp.choose(app, "stencil__payment_card_type@" + n, type);
	}
}
