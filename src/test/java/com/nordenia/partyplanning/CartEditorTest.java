package com.nordenia.partyplanning;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** A guest's cart in the party cart editor: product search, quantities, discounts, price override */
public class CartEditorTest extends PartyPlanningTest {

	/** A product found and added, a quantity raised, a 10% discount, a new price, an item taken off */
	@Test
	public void editGuestCart() throws Exception {
		loginToMain();
		newParty();
		openCatalog();
		// Bea's cart starts with one Rose Lipstick at 10.00.
		takeOrder("Spring Party", "Bea", "Rose Lipstick");
		tap("Bea");
		click("btn_search_icon");
		app.type("txt_search_data", "Night");
		tapIn("list_search_item", "Night Eyeliner");
		tapIn("stencil_cart_items_list", "Rose Lipstick");
		row("Rose Lipstick").performLongClick();
		app.settle();
		// The 10% discount goes on Rose Lipstick, whose row was long pressed.
		tapIn("stencil_cart_items_list", "%10");
		price("Night Eyeliner", "5.50");
		// Two lipsticks at 9.00 + the eyeliner at 5.50 = 23.50, shown as whole and cents.
		assertTrue(screen(), screen().contains("Total, 23, 50"));
		// a row tapped after a price edit: the total counts its new quantity
		tapIn("stencil_cart_items_list", "Rose Lipstick");
		// Three lipsticks at 9.00 + 5.50 = 32.50.
		assertTrue(screen(), screen().contains("Total, 32, 50"));
		row("Rose Lipstick").findViewById(id("stencil__dynamic_catalog_delete")).performClick();
		app.settle();
		row("Night Eyeliner").findViewById(id("stencil__dynamic_catalog_delete")).performClick();
		app.settle();
		// Delete takes off one unit: the lipsticks go from three to two (2 x 9.00 = 18.00), and
		// the single eyeliner leaves.
		assertTrue(screen(), screen().contains("Total, 18, 00"));
		leaveCatalog();
		open("My Parties");
		app.press("Spring Party");
		assertTrue(screen(), screen().contains(cart("Bea") + ", 2 items, $ 18"));
	}

	/** A price that is not positive is not taken: the product keeps its price */
	@Test
	public void priceMustBePositive() throws Exception {
		loginToMain();
		newParty();
		openCatalog();
		takeOrder("Spring Party", "Bea", "Rose Lipstick");
		tap("Bea");
		price("Rose Lipstick", "0");
		// Price 0 is refused: one lipstick at 10.00.
		assertTrue(screen(), screen().contains("Total, 10, 00"));
	}

	/** Types a new price for a product of the cart, as its price editor takes it (IME done) */
	private void price(String product, String price) {
		View row = row(product);
		row.findViewById(id("stencil__dynamic_edit_price")).performClick();
		app.settle();
		EditText edit = (EditText) row.findViewById(id("stencil__edit_price"));
		edit.setText(price);
		// Sent as the keyboard's Done would; the price is taken only then.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		app.settle();
	}

	private int id(String name) {
		// Resolves a view id by name; 0 if there is none.
		return app.application.getResources().getIdentifier(name, "id", app.application.getPackageName());
	}

	/** The row of the cart's list that shows a product */
	private View row(String product) {
		View v = within(app.find("stencil_cart_items_list"), product);
		// The row is the direct child of the list; the matched text sits somewhere inside it.
		while (!(v.getParent() instanceof android.widget.AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}
}
