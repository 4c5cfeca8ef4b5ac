package com.nordenia.shopping;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.testing.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static org.junit.Assert.assertTrue;

/**
 * The shopping jobs' common steps: Ann and the catalogs of shopping/catalog.json (the dynamic catalog "Spring"
 * with three products and three price lists, the booklet "Summer", a video) on the stand-in; her login; opening
 * the dynamic catalog; acting inside a list row, where the harness acts on the row itself.
 */
abstract class ShoppingTest extends AppTest {

	static final String EMAIL = "ann@example.com";
	static final String PIN = "135792";

	String account;

	/** Seeds the stand-in and logs Ann in to the main screen */
	void login() throws Exception {
		// Read before the data is loaded; orders() matches message types as this value followed by
		// "PlaceOrderRequest", so a change of this resource changes which server messages count as
		// orders.
		account = app.application.getString(R.string.ACCOUNT_CODE);
		// Ann asked for a merchant account already: the main screen doesn't offer it
		app.load("shopping/catalog.json");
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
	}

	/** Logs in and opens the Spring catalog from the catalogs screen */
	void openCatalog() throws Exception {
		login();
		openCover(0);
		app.waitFor(DynamicCatalogActivity.class);
		app.waitForText("Rose Lipstick");
	}

	/**
	 * Taps the cover of a catalog of the catalogs screen until it opens: while its products are on their way the
	 * app says it has none. The library's download loop wakes every two minutes; it is woken now, as that timer would.
	 */
	void openCover(int position) throws Exception {
		// A sixty-second wall-clock deadline, checked at the top of every round, so a catalog that
		// never opens fails with the current screen described instead of looping forever.
		for (long end = System.currentTimeMillis() + 60000;;) {
			assertTrue("the catalog did not open:\n" + app.describe(), System.currentTimeMillis() < end);
			// Woken on every round, not once: the loop keeps tapping until a tap opens the catalog
			// without a dialog.
			FeedServiceSync.getInstance().resumeDownloads();
			// Gives the woken download loop time to run before the screen is read again.
			Thread.sleep(300);
			app.settle();
			// The covers are looked up afresh each round because the screen can be rebuilt between
			// rounds; views() collects only shown views.
			List<View> covers = views(app.top().getWindow().getDecorView(), "stencil__catalog_image", new ArrayList<View>());
			if (covers.size() > position) {
				covers.get(position).performClick();
				app.settle();
				// A dialog after the tap means the catalog had no products yet; it is dismissed
				// with OK and the next round taps again.
				if (app.dialog() == null) {
					return;
				}
				app.press("OK");
			}
		}
	}

	/** Opens the drawer's n-th item of that title (scrolled into view as a finger does) */
	void openMenu(String item, int nth) {
		app.menu();
		ListView menu = (ListView) app.top().findViewById(R.id.left_drawer);
		for (int i = 0; i < menu.getCount(); i++) {
			// The row is built from the adapter rather than taken from the list's children, so
			// items scrolled off the drawer are found too.
			View row = menu.getAdapter().getView(i, null, menu);
			TextView title = (TextView) row.findViewById(R.id.stencil__menuitem_title);
			// nth only counts down on matching titles: 0 picks the first item with that title, 1
			// the second.
			if (title != null && item.equals(title.getText().toString()) && nth-- == 0) {
				menu.performItemClick(row, i, menu.getItemIdAtPosition(i));
				relayout();
				return;
			}
		}
		// Reached when fewer than nth + 1 drawer items carry the title.
		throw new AssertionError("no menu item " + item);
	}

	/** Settles, then lays the screen out again where a layout was asked for and none has run since */
	void relayout() {
		app.settle();
		View decor = app.top().getWindow().getDecorView();
		// If a layout is still pending after settling, a fresh request and a second settle make it
		// run before the caller reads the screen.
		if (decor.isLayoutRequested()) {
			decor.requestLayout();
			app.settle();
		}
	}

	/** Creates a cart from the pocket's orders tab */
	void createCart(String name) {
		app.press("stencil__relative_open_orders");
		app.press("stencil_img_create_cart_fragment");
		app.type("stencil__shoppingcart_name", name);
		app.press("stencil__shoppingcart_save_button");
	}

	/** Adds a product of the grid to the selected cart */
	void add(String product) {
		tapIn(product, "stencil__img_add_item_cart");
	}

	/** Taps a view by id name or text: the view or its nearest parent that listens to clicks */
	void tap(String target) {
		View v = app.find(target);
		// Climbs until a view has a click listener; the climb stops at the root, whose parent is
		// not a View, and the root is then clicked.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		app.settle();
	}

	/** Taps the view of the given id name in the list row (grid cell) that shows the text */
	void tapIn(String rowText, String id) {
		inRow(rowText, id).performClick();
		app.settle();
	}

	/** Long-presses the view of the given id name in the list row that shows the text */
	void longTapIn(String rowText, String id) {
		inRow(rowText, id).performLongClick();
		app.settle();
	}

	/** Types into the field of the given id name in the list row that shows the text, then the keyboard's Done */
	void enterIn(String rowText, String id, String text) {
		EditText field = (EditText) inRow(rowText, id);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		app.settle();
	}

	/** Types a query into the search box (a SearchView) of the given id name, replacing what it held */
	void search(String id, String query) {
		View box = app.find(id);
		((EditText) box.findViewById(box.getResources().getIdentifier("android:id/search_src_text", null, null))).setText(query);
		app.settle();
	}

	/** The view of the given id name inside the list row (or grid cell) that shows the text */
	View inRow(String rowText, String id) {
		View v = findInRow(rowText, id);
		if (v == null) {
			throw new AssertionError("no " + id + " in a row showing \"" + rowText + "\":\n" + app.describe());
		}
		return v;
	}

	/** Whether a list row that shows the text holds a view of the given id name */
	boolean hasIn(String rowText, String id) {
		return findInRow(rowText, id) != null;
	}

	/**
	 * Returns the first match, or null when no list row shows the text or no such row holds the
	 * id.
	 */
	private View findInRow(String rowText, String id) {
		int viewId = app.application.getResources().getIdentifier(id, "id", app.application.getPackageName());
		for (View t : texts(app.top().getWindow().getDecorView(), rowText, new ArrayList<View>())) {
			View row = t;
			// Climbs to the row, the ancestor whose parent is the AdapterView; text outside any
			// list climbs to the root instead.
			while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
				row = (View) row.getParent();
			}
			// Text outside a list, such as a heading with the same words, is skipped.
			View v = row.getParent() instanceof AdapterView ? row.findViewById(viewId) : null;
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** The visible text of the view of the given id name in the row that shows the text */
	String textIn(String rowText, String id) {
		return ((TextView) inRow(rowText, id)).getText().toString();
	}

	/** The place-order messages the stand-in received */
	List<JSONObject> orders() {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject m : app.server.received()) {
			if (m.optString("MessageType").equals(account + "PlaceOrderRequest")) {
				found.add(m);
			}
		}
		return found;
	}

	private static List<View> texts(View v, String text, List<View> out) {
		// Only shown views match, and only when their whole text, trimmed, equals the given text.
		if (v.isShown() && v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
			out.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), text, out);
		}
		return out;
	}

	private static List<View> views(View v, String idName, List<View> out) {
		try {
			// getResourceEntryName throws for an id that is not in the resources; such views are
			// skipped, but their children are still searched.
			if (v.isShown() && v.getId() != View.NO_ID && idName.equals(v.getResources().getResourceEntryName(v.getId()))) {
				out.add(v);
			}
		} catch (RuntimeException unnamed) {
			// an id the app made at run time
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			views(((ViewGroup) v).getChildAt(i), idName, out);
		}
		return out;
	}
}
