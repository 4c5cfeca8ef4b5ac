package com.nordenia.shopping;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A cart is sent by e-mail: the order reaches the platform, which mails it; a bad e-mail is refused */
public class SendCartJobTest extends ShoppingTest {

	@Test
	public void cartIsSentToThePlatform() throws Exception {
		openCatalog();
		createCart("Carol");
		add("Night Eyeliner");
		add("Rose Lipstick");
		add("Rose Lipstick");
		tap("stencil__dynamic_cart_name");
		app.press("stencil__send_imageview");
		assertEquals("the cart's name", "Carol", text("stencil__sendlistshoppingcart_name"));

		app.type("stencil__sendlistshoppingcart_email", "carol@example");
		app.press("Send");
		assertTrue(app.describe(), app.texts().toString().contains("The e-mail address is not valid."));
		assertEquals("nothing sent", 0, orders().size());

		app.type("stencil__sendlistshoppingcart_email", "carol@example.com");
		app.type("stencil__sendlistshoppingcart_note", "Deliver on Friday");
		app.press("Send");
		assertTrue(app.describe(), app.texts().contains("Your order has been sent."));
		assertEquals(1, orders().size());
		// The order JSON arrives as a string in the Mensaje field and is parsed a second time.
		JSONObject order = new JSONObject(orders().get(0).getString("Mensaje")).getJSONArray("orders").getJSONObject(0);
		JSONArray items = order.getJSONArray("items");
		// Three units make two lines: the lipstick line carries qty 2.
		assertEquals(2, items.length());
		assertEquals("LIP-100", items.getJSONObject(1).getString("sku"));
		assertEquals(2, items.getJSONObject(1).getInt("qty"));
		assertEquals(2, app.server.mails().size());
		JSONObject mail = app.server.mails().get(1);
		assertEquals("carol@example.com", mail.getString("to"));
		// The mail body puts the note on the line after the total.
		assertTrue(mail.getString("body"), mail.getString("body").contains("Total 33.00\nDeliver on Friday"));
		app.press("OK");
		assertTrue("back on the cart", app.has("stencil__total_textview"));
	}

	private String text(String id) {
		return ((android.widget.TextView) app.find(id)).getText().toString();
	}
}
