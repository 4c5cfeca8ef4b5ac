package com.nordenia.networkbuilder;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.testing.AppTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The carts kept on the device: the order table (tablet) with its filter and the cart editor
 * (quantities and discounts), and the order list (phone) where a cart is deleted.
 */
public class OrdersJobTest extends AppTest {

	/**
	 * Three carts, all relied on by name and id: Carla's is the second row, and only two rows can
	 * be checked out (the third, with the extra argument, is the sent one).
	 */
	private void carts() {
		NbApp.cart(app, "500001", "Bars for me", 1, new String[] { "BAR-5", "Protein Bar", "3", "4.50" });
		NbApp.cart(app, "500002", "Carla's tea", 0, new String[] { "TEA-7", "Green Tea", "2", "8.00" });
		NbApp.cart(app, "500003", "Sent order", 1, 1, new String[] { "VIT-2", "Vitamin Pack", "1", "20.00" });
	}

	@Test
	@Config(qualifiers = NbApp.TABLET)
	public void orderTableFiltersAndCartEditor() throws Exception {
		NbApp.login(app);
		carts();
		NbApp.open(app, "Orders");
		// 2 x 8.00 = 16.00; the total counts all three carts: 3 x 4.50 + 16.00 + 20.00 = 49.50.
		assertTrue(app.describe(), app.describe().contains("Carla's tea: $ 1600"));
		assertTrue(app.describe(), app.describe().contains("Total: $ 4950"));
		// a sent order can't be checked out again
		assertEquals(2, shown(app.top().getWindow().getDecorView(), "order_checkout").size());

		// only my orders
		select("filter_sppiner", 3);
		// Filter entry 3 drops Carla's cart: 13.50 + 20.00 = 33.50.
		assertFalse(app.describe(), app.texts().contains("Carla's tea: $ 1600"));
		assertTrue(app.describe(), app.texts().contains("Total: $ 3350"));
		// Entry 1 shows every cart again, so the second order_update below is Carla's.
		select("filter_sppiner", 1);

		// the cart editor: a tap adds one, a long press offers the discounts
		shown(app.top().getWindow().getDecorView(), "order_update").get(1).performClick(); // Carla's cart is the second
		// A tap on the row takes the two teas to three before the 10% discount is chosen.
		app.settle();
		assertTrue(app.describe(), app.texts().contains("Carla's tea (2 items)"));
		View row = app.find("stencil__layout_parent");
		row.performClick();
		app.settle();
		row.performLongClick();
		app.settle();
		app.find("layout_percentage_2").performClick();
		app.settle();
		// three at 8.00 less 10%
		Cursor cart = new ContentUriCarts(app.application).query(new String[] { "total" }, "cart_id=?", new String[] { "500002" }, null);
		assertTrue(cart.moveToFirst());
		// 3 x 8.00 x 0.9 = 21.60; the provider holds the total as a string.
		assertEquals(21.6, Double.parseDouble(cart.getString(0)), 0.001);
		cart.close();
		// The quantity is shown with two digits.
		assertEquals("03", ((android.widget.TextView) app.find("stencil__dynamic_catalog_quantity")).getText().toString());

		// the price put back, a tap adds one more: four at 8.00
		app.find("stencil__dynamic_reset_price").performClick();
		app.settle();
		app.find("stencil__layout_parent").performClick();
		app.settle();
		cart = new ContentUriCarts(app.application).query(new String[] { "total" }, "cart_id=?", new String[] { "500002" }, null);
		assertTrue(cart.moveToFirst());
		assertEquals(32.0, Double.parseDouble(cart.getString(0)), 0.001);
		cart.close();
	}

	@Test
	public void orderListDeletesACart() throws Exception {
		NbApp.login(app);
		carts();
		NbApp.open(app, "Orders");
		assertTrue(app.describe(), app.texts().contains("Bars for me"));
		ListView list = (ListView) app.find("stencil_cart_view_listorder");
		View first = list.getChildAt(0);
		// The item long click is run through the list's own listener, as a long press on the first
		// row would.
		list.getOnItemLongClickListener().onItemLongClick(list, first, 0, list.getItemIdAtPosition(0));
		app.settle();
		app.press("OK");
		assertFalse(app.describe(), app.texts().contains("Bars for me"));
		assertTrue(app.texts().contains("Carla's tea"));
		Cursor cart = new ContentUriCarts(app.application).query(new String[] { "cart_id" }, "cart_id=?", new String[] { "500001" }, null);
		// The deleted cart is gone from the provider too, not only from the list.
		assertFalse(cart.moveToFirst());
		cart.close();

		// on a device whose numbers have a decimal comma, a tap on a product of the cart adds one
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("es", "ES"));
		// Restored in finally, so a failing step doesn't leave the Spanish locale to later tests.
		try {
			app.press("Carla's tea");
			app.press("Green Tea");
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("03", ((android.widget.TextView) app.find("stencil__view_listorder_item_listitem_quantity")).getText().toString());
		cart = new ContentUriCarts(app.application).query(new String[] { "total" }, "cart_id=?", new String[] { "500002" }, null);
		assertTrue(cart.moveToFirst());
		// 3 x 8.00 = 24.00; the total is still stored with a decimal point, or parseDouble would
		// throw.
		assertEquals(24.0, Double.parseDouble(cart.getString(0)), 0.001);
		cart.close();
	}

	/** Picks an entry of a spinner; the screen is laid out again, as the next frame does */
	private void select(String spinner, int position) {
		((Spinner) app.find(spinner)).setSelection(position);
		app.top().getWindow().getDecorView().requestLayout();
		app.settle();
	}

	/** The shown views of an id under a view, in layout order */
	private static List<View> shown(View root, String id) {
		List<View> found = new ArrayList<View>();
		collect(root, root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()), found);
		List<View> shown = new ArrayList<View>();
		for (View v : found) {
			// isShown drops views under a hidden parent, such as the sent order's Checkout.
			if (v.isShown()) {
				shown.add(v);
			}
		}
		return shown;
	}

	/**
	 * Depth first, parent before children, which keeps layout order.
	 */
	private static void collect(View v, int id, List<View> found) {
		if (v.getId() == id) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), id, found);
			}
		}
	}
}
