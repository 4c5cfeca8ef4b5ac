package com.nordenia.networkbuilder;

import android.widget.EditText;

import com.nordenia.stubs.platform.NetworkBuilderGateways;
import com.nordenia.stubs.platform.NetworkBuilderMessages;
import com.nordenia.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A distributor enrolls a member from the menu: personal information (a lead looked up, signatures),
 * initial order, autoship, summary and card payment (Propay); then the checks of each step.
 */
public class EnrollJobTest extends AppTest {

	/**
	 * Set by personalInformationOfLead; read by the tests to check what the company stored.
	 */
	private NetworkBuilderMessages nb;

	/** Logs in, opens the enrollment and fills the personal information of the lead Lena, signed */
	private void personalInformationOfLead() throws Exception {
		nb = NbApp.login(app);
		NbApp.open(app, "Enroll a member");
		// Picking the lead fills her name and e-mail from the lead's record.
		app.press("networkbuilder__enroll_lookup_leads");
		app.press("Lena Park");
		app.type("networkbuilder__ssn", "123456789").type("networkbuilder__enroll_password", "secret1")
				.type("networkbuilder__enroll_password_confirm", "secret1");
		// Both papers must be signed, or Next is refused.
		NbApp.sign(app, "networkbuilder__enroll_sign");
		NbApp.sign(app, "networkbuilder__enroll_sign_term");
	}

	/** Picks the starter kit and the shipping method of the initial order */
	private void initialOrder() {
		// The add button puts the starter kit in the order.
		app.press("limu__add_button");
		NbApp.choose(app, "stencil__myorder_personal_shipping_method", "UPS Ground");
		app.press("Next");
	}

	private void card(String number) {
		app.type("stencil__payment_credit_card_name", "Lena Park").type("stencil__payment_credit_card_number", number)
				.type("stencil__payment_verification", "123");
		NbApp.choose(app, "stencil__payment_exp_date", "Done");
		NbApp.choose(app, "stencil__payment_card_type", "Visa");
	}

	@Test
	public void enrollsALeadWithInitialOrderAndPays() throws Exception {
		personalInformationOfLead();
		assertEquals("lena@example.com", text("networkbuilder__email"));
		app.press("Next");
		initialOrder();
		app.press("Next"); // a Promoter may leave the autoship empty
		assertTrue(app.describe(), app.describe().contains("Starter Kit"));
		// 99.00 + 7.92 tax (8%) + 10.00 UPS = 116.92.
		app.press("Next");
		// summary priced by the company: 99.00 + 8% CA tax + 10.00 UPS
		assertTrue(app.describe(), app.texts().contains("$ 116.92"));
		// The gateway must be told to approve, or the card is declined.
		NetworkBuilderGateways.approve(app.server, true);
		card("4111111111111111");
		app.press("Pay");

		assertTrue(app.describe(), app.texts().contains("The enrollment has been completed. Enrollee ID: 1001"));
		JSONObject member = nb.member("1001");
		assertEquals("Lena", member.getString("FirstName"));
		assertEquals("D100", member.getString("SponsorID"));
		assertEquals("DAVIS", member.getJSONObject("ShipAddress").getString("City"));
		// The stored card number is masked: its first six and last four digits.
		assertEquals("411111******1111", member.getJSONArray("Cards").getJSONObject(0).getString("Number"));
		// The enrolled lead is marked so.
		assertTrue(nb.leads().get(0).getBoolean("Enrolled"));
	}

	@Test
	public void theAutoshipIsTaxedAtTheEnrolleesAddress() throws Exception {
		personalInformationOfLead();
		app.press("Next");
		initialOrder();
		// This time the autoship step gets a product and its own shipping method.
		app.press("limu__add_button");
		NbApp.choose(app, "stencil__myorder_personal_shipping_method", "UPS Ground");
		app.press("Next");
		// 116.92 + 58.60 (45.00 + 3.60 tax + 10.00 UPS) = 175.52.
		app.press("Next");
		// the initial order's 116.92 and the autoship, shipped to Lena in CA: 45.00 + 3.60 tax + 10.00 UPS
		assertTrue(app.describe(), app.texts().contains("$ 175.52"));
		NetworkBuilderGateways.approve(app.server, true);
		card("4111111111111111");
		app.press("Pay");
		// The autoship keeps its own total, apart from the initial order's.
		assertEquals(58.6, nb.member("1001").getJSONObject("Autoship").getJSONObject("OrderTotal").getDouble("TotalAmount"), 0.001);
	}

	@Test
	public void personalInformationChecks() throws Exception {
		nb = NbApp.login(app);
		NbApp.open(app, "Enroll a member");
		// Every field is wrong or empty: no last name, an e-mail without a domain, a 4-digit SSN,
		// no zip, and mismatched passwords.
		app.type("networkbuilder__first_name", "Bob").type("networkbuilder__email", "bob@example").type("networkbuilder__ssn", "1234")
				.type("networkbuilder__enroll_password", "secret1").type("networkbuilder__enroll_password_confirm", "secret2");
		// a Promoter's passwords must match
		app.press("Next");
		// The password check comes first, before the signatures and the fields.
		assertTrue(app.describe(), app.texts().contains("Password mismatch"));
		app.press("OK");
		app.type("networkbuilder__enroll_password_confirm", "secret1");
		// both papers must be signed
		app.press("Next");
		assertTrue(app.describe(), app.texts().contains("Please sign Policies and Procedures"));
		app.press("OK");
		NbApp.sign(app, "networkbuilder__enroll_sign");
		NbApp.sign(app, "networkbuilder__enroll_sign_term");
		// then each field's check, and nothing is sent
		app.press("Next");
		assertEquals("The last name is required.", error("networkbuilder__last_name"));
		assertEquals("The e-mail address is not valid.", error("networkbuilder__email"));
		assertEquals("The social security number must have 9 digits.", error("networkbuilder__ssn"));
		assertEquals("Zip code is required.", error("networkbuilder__zip"));
		assertTrue(nb.orders().isEmpty());
		// The field checks run before the enrollee is sent to the company for validation.
		assertFalse(sent("ValidateEnrollee"));
	}

	@Test
	public void theCompanyRefusesAnEnrolleeItCannotTake() throws Exception {
		personalInformationOfLead();
		// an address the company can't verify
		NbApp.address(app, "networkbuilder__ship_address", "77 Pine Rd", "Davis", null, "9561");
		app.press("Next");
		assertTrue(app.describe(), app.texts().contains("3004-The zip code 9561 is not valid"));
		// one question for the mailing address (the same), one for the shipping address
		app.press("OK").press("OK");
		// an e-mail already enrolled
		NbApp.address(app, "networkbuilder__ship_address", "77 Pine Rd", "Davis", null, "95616");
		// The distributor's own e-mail, already a member's.
		app.type("networkbuilder__email", "ann@example.com");
		app.press("Next");
		assertTrue(app.describe(), app.texts().contains("The e-mail ann@example.com is already enrolled"));
		// The refusal keeps the enrollment on the personal information step.
		assertTrue(app.describe().contains("PersonalInformationFragment"));
	}

	@Test
	public void initialOrderNeedsTheKitAndAShippingMethod() throws Exception {
		personalInformationOfLead();
		app.press("Next");
		// Next with no starter kit in the order is refused.
		app.press("Next");
		assertTrue(app.describe(), app.texts().contains("Please add a starter kit to the initial order."));
		app.press("OK");
		app.press("limu__add_button");
		// The kit is there, but no shipping method is chosen.
		app.press("Next");
		assertEquals("Please select a shipping method.", error("stencil__myorder_personal_shipping_method"));
		assertTrue(app.describe().contains("InitialOrderFragment"));
	}

	@Test
	public void paymentRefusesABadCardAndADeclinedOne() throws Exception {
		personalInformationOfLead();
		app.press("Next");
		initialOrder();
		app.press("Next");
		app.press("Next");
		// a number that fails the check digit: the field says so
		card("4111111111111112");
		app.press("Pay");
		assertEquals("Card number is not valid.", error("stencil__payment_credit_card_number"));
		// a good number the gateway declines (the billing stand-in approves nothing unless told)
		app.type("stencil__payment_credit_card_number", "4111111111111111");
		app.press("Pay");
		// A declined card leaves no member and no order.
		assertTrue(app.describe(), app.texts().contains("The card could not be registered."));
		assertNull(nb.member("1001"));
		assertTrue(nb.orders().isEmpty());
	}

	private String text(String id) {
		return ((EditText) app.find(id)).getText().toString();
	}

	private String error(String id) {
		CharSequence error = ((EditText) app.find(id)).getError();
		return error == null ? null : error.toString();
	}

	/**
	 * Whether the server received a message of the type. optString gives "" to messages without a
	 * MessageType, so they never match.
	 */
	private boolean sent(String type) throws Exception {
		for (JSONObject m : app.server.received()) {
			if (type.equals(m.optString("MessageType"))) {
				return true;
			}
		}
		return false;
	}
}
