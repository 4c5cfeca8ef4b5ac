package com.nordenia.networkbuilder;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stubs.platform.NetworkBuilderMessages;
import com.nordenia.testing.AppHarness;

import org.json.JSONObject;

/**
 * Steps the network builder tests share: the data (networkbuilder/data.json: the platform's part and the
 * stand-in's network builder part), the distributor's login, and typing into the fields of one address block
 * of a form (the forms hold several blocks with the same field ids).
 */
final class NbApp {

	/**
	 * Ann's credentials (member D100) as held in networkbuilder/data.json.
	 */
	static final String USER = "ann@example.com";
	static final String PIN = "135792";
	/** The qualifiers of a tablet (the tablet screens: order tables) */
	static final String TABLET = "sw600dp-w960dp-h600dp-large-land";

	private NbApp() {
	}

	/** Loads the data and logs the distributor Ann (member D100) in, on to the main screen */
	static NetworkBuilderMessages login(AppHarness app) throws Exception {
		app.load("networkbuilder/data.json");
		NetworkBuilderMessages nb = NetworkBuilderMessages.of(app.server);
		app.loginToMain(USER, PIN);
		// The screen after login may show a dialog; Cancel closes it only if it is there.
		if (app.has("Cancel")) {
			app.press("Cancel");
		}
		// the products come with the master catalog, then their member and customer price lists
		sync(app, "products", null);
		// Each price list is waited for on its own: products on the device don't mean their prices
		// have come.
		sync(app, "prices_lists", "priceList='Promoter'");
		sync(app, "prices_lists", "priceList='Customer'");
		return nb;
	}

	/**
	 * Runs the app until a table of the app's database has rows (where the selection holds). The library's
	 * download loop wakes every two minutes to fetch the feeds subscribed since; it is woken now, as that
	 * timer would.
	 */
	static void sync(AppHarness app, String table, String selection) throws Exception {
		StencilContentUri content = new StencilContentUri(app.application);
		// Polls for at most 60 seconds.
		for (long end = System.currentTimeMillis() + 60000;;) {
			Cursor c = app.application.getContentResolver().query(content.getRawQueryUri(), null,
					"SELECT count(*) FROM " + table + (selection == null ? "" : " WHERE " + selection), null, null);
			// An empty cursor counts as no rows.
			boolean found = c.moveToFirst() && c.getInt(0) > 0;
			c.close();
			if (found) {
				return;
			}
			// The deadline is checked after the query, so a last query always runs past it before
			// failing.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no rows in " + table + ":\n" + app.describe());
			}
			// Wakes the download loop, runs the app's pending work, then waits 200 ms before the
			// next look.
			FeedServiceSync.getInstance().resumeDownloads();
			app.settle();
			Thread.sleep(200);
		}
	}

	/** Loads the data and enters as a guest (an anonymous buyer), on to the main screen */
	static NetworkBuilderMessages guest(AppHarness app) throws Exception {
		app.load("networkbuilder/data.json");
		NetworkBuilderMessages nb = NetworkBuilderMessages.of(app.server);
		app.start().back().press("Enter as guest");
		return nb;
	}

	/**
	 * Opens the dynamic catalog Wellness from the catalogs screen, once its products have come (the library's
	 * download loop, woken as its timer would), then makes a cart of the given products (one of each)
	 * and opens it: the cart screen with its checkout.
	 */
	static void cartFromCatalog(AppHarness app, String cart, String... products) throws Exception {
		// The catalog opens only once its package has been downloaded (contentpath set) and its
		// prices have come.
		sync(app, "assets", "assetid='Booklet.ziplf' AND contentpath IS NOT NULL");
		sync(app, "prices_lists", "catalogId='Booklet'");
		app.waitForText("Wellness Booklet");
		inRow(app, "Wellness Booklet", "stencil__catalog_image").performClick();
		app.waitFor(DynamicCatalogActivity.class);
		// The first product showing means the catalog is loaded.
		app.waitForText(products[0]);
		app.press("stencil__relative_open_orders");
		app.press("stencil_img_create_cart_fragment");
		app.type("stencil__shoppingcart_name", cart);
		app.press("stencil__shoppingcart_save_button");
		for (String product : products) {
			// Settling after each add gives each product its turn in the cart.
			inRow(app, product, "stencil__img_add_item_cart").performClick();
			app.settle();
		}
		View name = app.find("stencil__dynamic_cart_name");
		// Walks up from the cart name to the nearest view that handles clicks. With none, it ends
		// at the root.
		while (!name.hasOnClickListeners() && name.getParent() instanceof View) {
			name = (View) name.getParent();
		}
		name.performClick();
		app.settle();
	}

	/** The view of an id inside the list row (grid cell) that shows the text */
	static View inRow(AppHarness app, String rowText, String id) {
		View text = app.find(rowText);
		View row = text;
		// Climbs to the view just under the list or grid, so the id is looked for in that row
		// only. With no list, it climbs to the root.
		while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		View v = row.findViewById(app.application.getResources().getIdentifier(id, "id", app.application.getPackageName()));
		if (v == null) {
			throw new AssertionError("no " + id + " in the row of " + rowText + ":\n" + app.describe());
		}
		return v;
	}

	/** Opens a screen from the app's menu, its entry scrolled into view as a finger does */
	static void open(AppHarness app, String entry) {
		app.menu();
		ListView menu = (ListView) app.top().findViewById(R.id.left_drawer);
		// Each entry's view is built anew to read its title. The matching entry is selected to
		// scroll it into view; if several match, the last one wins.
		for (int i = 0; i < menu.getCount(); i++) {
			TextView title = (TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.stencil__menuitem_title);
			if (title != null && entry.equals(title.getText().toString())) {
				menu.setSelection(i);
			}
		}
		// The menu is laid out again after the scroll, so the entry can be found and pressed.
		app.top().getWindow().getDecorView().requestLayout();
		app.settle();
		app.press(entry);
	}

	/** Picks an option of a pop-up field (state, shipping method...): the field shows its list, the option is pressed */
	static void choose(AppHarness app, String field, String option) {
		pick(app, app.find(field), option);
	}

	/** A pop-up field shows its list when it takes the focus, as when the user touches it */
	private static void pick(AppHarness app, View field, String option) {
		// Clearing the focus first makes the focus change, and so the list, happen even if the
		// field already had it.
		field.clearFocus();
		field.requestFocus();
		app.settle();
		app.press(option);
	}

	/**
	 * A cart of Ann's kept on the device, as the catalogs leave one: type_order 1 is her own order, 0 a
	 * customer's; items are {sku, name, quantity, price}.
	 */
	static void cart(AppHarness app, String cartId, String name, int typeOrder, String[]... items) {
		// Flags 0: an open cart.
		cart(app, cartId, name, typeOrder, 0, items);
	}

	/** A cart with its state flags (sincronized: 1 closed, 2 on credit) */
	static void cart(AppHarness app, String cartId, String name, int typeOrder, int flags, String[]... items) {
		double total = 0;
		StencilContentUri content = new StencilContentUri(app.application);
		for (String[] item : items) {
			ContentValues values = new ContentValues();
			values.put("cart_id", cartId);
			values.put("sku", item[0]);
			values.put("product_name", item[1]);
			values.put("quantity", item[2]);
			values.put("origin_price", item[3]);
			values.put("unit_price", item[3]);
			values.put("catalog_id", "Master");
			values.put("drawable_path", "");
			app.application.getContentResolver().insert(content.getCartItemsUri(), values);
			// The cart's total is the sum of quantity x price, e.g. 3 x 4.50 + 2 x 6.00 = 25.50.
			// Quantities must be whole numbers.
			total += Integer.parseInt(item[2]) * Double.parseDouble(item[3]);
		}
		ContentValues cart = new ContentValues();
		cart.put("cart_id", cartId);
		cart.put("cart_type", "0");
		// The buyer is Ann's subscriber id on the server.
		cart.put("buyer", app.server.subscriber(USER).id);
		cart.put("buyerType", "0");
		cart.put("creation_date", String.valueOf(System.currentTimeMillis()));
		cart.put("name", name);
		cart.put("total", String.valueOf(total));
		cart.put("type_order", typeOrder);
		cart.put("sincronized", flags);
		new ContentUriCarts(app.application).insert(cart);
	}

	/** Clicks a view itself, also one inside a list row (press would click the row) */
	static void click(AppHarness app, String target) {
		app.find(target).performClick();
		app.settle();
	}

	/** Signs with a finger: opens the signature pad of the button, draws a stroke on it and presses Done */
	static void sign(AppHarness app, String button) {
		app.press(button).swipe("drawing_signature", "right").press("Done");
	}

	/** Types an address into the address block of the given id (networkbuilder__ship_address...) */
	static void address(AppHarness app, String block, String street, String city, String state, String zip) {
		// Fields are looked up inside the block, since the forms repeat the same field ids in
		// several blocks.
		ViewGroup group = (ViewGroup) app.find(block);
		set(app, group, "networkbuilder__address1", street);
		set(app, group, "networkbuilder__city", city);
		set(app, group, "networkbuilder__zip", zip);
		// A null state leaves the block's state picker as it is.
		if (state != null) {
			pick(app, field(group, "networkbuilder__state"), state);
		}
	}

	private static void set(AppHarness app, ViewGroup group, String id, String text) {
		((android.widget.EditText) field(group, id)).setText(text);
		app.settle();
	}

	private static View field(ViewGroup group, String id) {
		// Resolves the id by name in the app's package, then looks for it only inside the group.
		return group.findViewById(group.getResources().getIdentifier(id, "id", group.getContext().getPackageName()));
	}

	static JSONObject member(NetworkBuilderMessages nb, String id) throws Exception {
		return nb.member(id);
	}
}
