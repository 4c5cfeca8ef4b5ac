/*
 * Builds an empty cart for Bob and a filled cart for Ann in the catalog. It then reads them back
 * from the Saved orders screen and edits Ann's items. Finally it deletes her saved order.
 */
package com.nordenia.shopping;

import com.nordenia.stencil.lib.ui.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The saved orders (carts that hold products and were not sent) and their items */
public class SavedOrdersJobTest extends ShoppingTest {

	@Test
	public void savedOrdersShowTheirItems() throws Exception {
		openCatalog();
		createCart("Bob");
		createCart("Ann");
		add("Night Eyeliner");
		add("Rose Lipstick");
		add("Rose Lipstick");
		// A saved order's row is titled with the cart name and today's date as yyMMdd.
		String ann = "Ann - " + new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date());
		app.back();
		app.waitFor(MainActivity.class);

		openMenu("Saved orders", 0);
		assertTrue(app.describe(), app.texts().containsAll(Arrays.asList(ann, "3 items", "$ 33", "00")));
		// Bob's cart holds no products, so it is not listed.
		assertFalse("an empty cart is no order", app.texts().toString().contains("Bob"));

		app.press("3 items");
		relayout();
		assertEquals("01", textIn("Night Eyeliner", "stencil__view_listorder_item_listitem_quantity"));
		tapIn("Night Eyeliner", "stencil__layout_parent");
		tapIn("Rose Lipstick", "stencil__view_listorder_item_listitem_delete");
		assertEquals("02", textIn("Night Eyeliner", "stencil__view_listorder_item_listitem_quantity"));
		assertEquals("01", textIn("Rose Lipstick", "stencil__view_listorder_item_listitem_quantity"));
		// One eyeliner more and one lipstick less: 2 x 8.00 + 12.50 = 28.50 for 3 items.
		assertTrue(app.describe(), app.texts().containsAll(Arrays.asList("03", "28", "50")));

		app.press("actionbar_left");
		relayout();
		// Back on the list, the row shows the new amount with the item count unchanged.
		assertTrue(app.describe(), app.texts().containsAll(Arrays.asList(ann, "3 items", "$ 28", "50")));
		app.press("3 items");
		relayout();
		app.press("actionbar__delete");
		app.press("OK");
		relayout();
		assertFalse(app.describe(), app.texts().contains(ann));
	}
}
