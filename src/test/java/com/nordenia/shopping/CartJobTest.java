/*
 * Drives carts of the dynamic catalog through the shared ShoppingTest steps. Each test opens the
 * catalog, builds a cart and reads the total back from its two text views. The tests cover
 * quantity changes made by tapping a row, price edits, a percentage discount, duplicate and empty
 * names, and deleting the cart.
 */
package com.nordenia.shopping;

import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Carts of the dynamic catalog: create, add products, quantities, prices and discounts, delete */
public class CartJobTest extends ShoppingTest {

	@Test
	public void cartIsFilledEditedAndDeleted() throws Exception {
		openCatalog();
		createCart("Ann");
		add("Night Eyeliner");
		add("Rose Lipstick");
		add("Rose Lipstick");
		tap("stencil__dynamic_cart_name");
		// One eyeliner at 8.00 and two lipsticks at 12.50: 8.00 + 25.00 = 33.00.
		assertEquals("8.00 + 2 x 12.50", "33.00", total());

		// Tapping the row's body adds one more of the product. The delete button below takes one
		// away.
		tapIn("Night Eyeliner", "stencil__layout_parent");
		assertEquals("02", textIn("Night Eyeliner", "stencil__dynamic_catalog_quantity"));
		tapIn("Rose Lipstick", "stencil__dynamic_catalog_delete");
		assertEquals("01", textIn("Rose Lipstick", "stencil__dynamic_catalog_quantity"));
		assertEquals("2 x 8.00 + 12.50", "28.50", total());

		tapIn("Night Eyeliner", "stencil__dynamic_edit_price");
		enterIn("Night Eyeliner", "stencil__edit_price", "7.25");
		assertEquals("2 x 7.25 + 12.50", "27.00", total());
		longTapIn("Rose Lipstick", "stencil__layout_parent");
		tapIn("Rose Lipstick", "layout_percentage_1");
		// The row's price view shows only the whole part of 11.875.
		assertEquals("5% off 12.50", "11", textIn("Rose Lipstick", "textViewPriceViewPrice"));
		// 14.50 + 11.875 = 26.375, which shows as 26.38.
		assertEquals("2 x 7.25 + 11.875", "26.38", total());

		tapIn("Rose Lipstick", "stencil__dynamic_catalog_delete");
		// With one lipstick left, a delete drops its row, leaving 2 x 7.25.
		assertEquals("a quantity of 0 takes the product out", "14.50", total());
		assertFalse(hasIn("Rose Lipstick", "stencil__dynamic_catalog_quantity"));

		// Deleting the cart asks for a confirmation. After OK, the total view is gone and the
		// orders tab has no Ann row.
		app.press("stencil__delete_imageview");
		app.press("OK");
		assertFalse(app.describe(), app.has("stencil__total_textview"));
		app.press("stencil__relative_open_orders");
		assertFalse("the cart is gone", app.texts().toString().contains("Ann - "));
	}

	@Test
	public void cartNeedsANameNotTakenYet() throws Exception {
		openCatalog();
		app.press("stencil__relative_open_orders");
		app.press("stencil_img_create_cart_fragment");
		app.type("stencil__shoppingcart_name", "");
		assertFalse("no cart without a name", app.find("stencil__shoppingcart_save_button").isEnabled());
		app.press("Cancel");
		createCart("Ann");
		// "ANN" is refused because "Ann" exists: names are compared without regard to case.
		createCart("ANN");
		assertTrue(app.describe(), app.texts().contains("A cart with this name already exists."));
		app.press("OK");
		app.press("stencil__relative_open_orders");
		String shown = app.texts().toString();
		// Equal first and last positions mean the Ann row is not listed twice.
		assertEquals(shown, shown.indexOf("Ann - "), shown.lastIndexOf("Ann - "));
		assertFalse(shown, shown.contains("ANN - "));
	}

	@Test
	public void addingWithNoCartCreatesOneForTheProduct() throws Exception {
		openCatalog();
		// With no cart selected, adding asks for a cart name first. The product then goes into the
		// new cart.
		add("Aloe Day Cream");
		app.type("stencil__shoppingcart_name", "Dora");
		app.press("stencil__shoppingcart_save_button");
		tap("stencil__dynamic_cart_name");
		assertEquals("01", textIn("Aloe Day Cream", "stencil__dynamic_catalog_quantity"));
		assertEquals("20.00", total());
	}

	@Test
	public void priceThatIsNotPositiveReverts() throws Exception {
		openCatalog();
		createCart("Ann");
		add("Night Eyeliner");
		tap("stencil__dynamic_cart_name");
		// A zero, a negative and a non-numeric price each leave the price at 8 and the total at
		// 8.00.
		for (String price : new String[] { "0", "-3", "x" }) {
			tapIn("Night Eyeliner", "stencil__dynamic_edit_price");
			enterIn("Night Eyeliner", "stencil__edit_price", price);
			assertEquals(price, "8", textIn("Night Eyeliner", "textViewPriceViewPrice"));
			assertEquals(price, "8.00", total());
		}
	}

	/**
	 * The whole part and the cents sit in separate views. They are joined with a dot so they
	 * compare with "33.00".
	 */
	private String total() {
		return ((TextView) app.find("stencil__total_textview")).getText() + "." + ((TextView) app.find("stencil__total_cents_textview")).getText();
	}
}
