package com.nordenia.partyplanning;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stubs.platform.OptimalGateway;
import com.nordenia.stubs.platform.PartyPlanningMessages;
import com.nordenia.testing.AppTest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import roboguice.RoboGuice;

import static org.junit.Assert.assertTrue;

/**
 * Party planning tests from the app's start: the stand-in gets the data of partyplanning/data.json (a
 * distributor, a party catalog, a donations catalog, settings, rewards) and the company's party rules.
 */
public abstract class PartyPlanningTest extends AppTest {

	/**
	 * The distributor's login in partyplanning/data.json.
	 */
	protected static final String USER = "ann@example.com";
	protected static final String PIN = "135792";

	/** The stand-in's party messages, loaded with the data's rules */
	protected PartyPlanningMessages party;
	/**
	 * It decides whether a card payment is approved; payApproved sets it before Finish.
	 */
	protected OptimalGateway gateway;

	/** Loads the data, logs in as the distributor and waits on the main screen */
	protected void loginToMain() throws Exception {
		app.load("partyplanning/data.json");
		// Both helpers are taken after the load, so they see the data just loaded.
		party = PartyPlanningMessages.of(app.server);
		gateway = OptimalGateway.of(app.server);
		app.loginToMain(USER, PIN);
		// After login this request dialog may show; it is cancelled so the main screen takes the
		// next presses.
		if (app.has("Merchant account request")) {
			app.press("Cancel");
		}
		// the party screens need the settings feed (else "The data is still downloading")
		CommonsService commons = RoboGuice.getInjector(app.application).getInstance(CommonsService.class);
		// Each pass resumes the feed downloads and runs posted work; after 60 s the test fails
		// with the screen's description.
		for (long end = System.currentTimeMillis() + 60000; commons.getSettings().isEmpty();) {
			assertTrue("waited for the settings:\n" + app.describe(), System.currentTimeMillis() < end);
			FeedServiceSync.getInstance().resumeDownloads();
			app.settle();
			Thread.sleep(200);
		}
	}

	/** Opens an item of the menu (the left drawer), scrolled into sight */
	protected void open(String item) {
		// Opens the left drawer.
		app.menu();
		ListView menu = (ListView) app.top().findViewById(R.id.left_drawer);
		// The drawer shows only some rows; it is scrolled one row at a time until the item shows,
		// at most once per row.
		for (int i = 0; i < menu.getCount() && !app.has(item); i++) {
			menu.setSelection(i);
			app.settle();
		}
		app.press(item);
	}

	/** Creates a party from the party list ("New Party"): its name and date, and a host who lives in Austin */
	protected void createParty(String name, String hostFirst, String hostLast) {
		app.press("partyplanning__new_party");
		app.type("partyplanning__party_name", name).type("partyplanning__party_date", "05/20/2026");
		fillPerson(hostFirst, hostLast, hostFirst.toLowerCase() + "@example.com");
		app.press("Save");
	}

	/** Fills the person and shipping address fields of a party's host or an order's customer */
	protected void fillPerson(String first, String last, String email) {
		app.type("partyplanning__host_first_name", first).type("partyplanning__host_last_name", last).type("partyplanning__host_email", email);
		app.type("partyplanning__ship_address1", "1 Main St").type("partyplanning__ship_city", "Austin").type("partyplanning__ship_state", "TX")
				.type("partyplanning__ship_zip", "73301");
	}

	/** A long press on a list row found by its text */
	protected void longPress(String text) {
		View child = app.find(text);
		// Climbs from the text to the list; child is always the view directly inside p, so at the
		// list it is the row.
		for (View p = (View) child.getParent(); p != null; child = p, p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int position = list.getPositionForView(child);
				// The list's long-click listener is called directly with the row's position and
				// id, as a long touch would.
				list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
				app.settle();
				return;
			}
		}
		// Reached when no parent up to the root is an AdapterView.
		throw new AssertionError(text + " is in no list:\n" + app.describe());
	}

	/** The screen's visible texts, in one string */
	protected String screen() {
		// A list's toString gives "[a, b, c]", so tests match neighbouring texts with ", " between
		// them.
		return app.texts().toString();
	}

	/** Opens the party catalog from the menu once its products and prices have come from the platform */
	protected void openCatalog() throws Exception {
		open("Catalogs");
		// Waits for both the catalog tile and the price rows, at most 60 s.
		for (long end = System.currentTimeMillis() + 60000; !screen().contains("Party Collection") || rows("prices_lists") < 9;) {
			assertTrue("waited for the catalog:\n" + app.describe(), System.currentTimeMillis() < end);
			FeedServiceSync.getInstance().resumeDownloads();
			app.settle();
			Thread.sleep(200);
		}
		// Opening the catalog's image starts the catalog activity waited for next.
		app.find("stencil__catalog_image").performClick();
		app.waitFor(DynamicCatalogActivity.class);
	}

	/**
	 * In the catalog, takes a new order of a party (a guest's, or with party "Single Orders" a single order): picks
	 * the party, creates the cart and adds the products to it, one item per name given
	 */
	protected void takeOrder(String partyName, String cartName, String... products) {
		// Opens the group list to choose the party.
		click("stencil__relative_open_group");
		tap(partyName);
		click("stencil_img_create_cart_fragment");
		app.type("stencil__shoppingcart_name", cartName).press("Save");
		// A new cart is selected here so the items added next go into it.
		select(cartName);
		for (String product : products) {
			addItem(product);
		}
	}

	/** In the catalog, selects a cart of the party chosen: the one items are added to */
	protected void select(String cartName) {
		click("stencil__relative_open_orders");
		// When the first click does not bring the cart into sight, a second click is tried.
		if (!app.has(cart(cartName))) {
			click("stencil__relative_open_orders");
		}
		tap(cart(cartName));
	}

	/** Back from the catalog (and its cart editor) to the main screen */
	protected void leaveCatalog() {
		// Backs out as many times as needed, since the cart editor may sit on top of the catalog.
		while (app.top() instanceof DynamicCatalogActivity) {
			app.back();
		}
	}

	/** The name the app gives a cart on the screen: its name and the date it was made ("Bea - 260520") */
	protected String cart(String name) {
		for (String text : app.texts()) {
			// Pattern.quote makes the name match literally; the six digits are the date as yyMMdd.
			if (text.matches(Pattern.quote(name) + " - [0-9]{6}")) {
				return text;
			}
		}
		// When no cart is shown, the name is built from today's date, e.g. "Bea - 260520".
		return name + " - " + new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
	}

	/** The catalog's "add to cart" button of a product */
	protected void addItem(String product) {
		View v = app.find(product);
		// Climbs to the row directly in the list, so the button found is that product's own.
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		v.findViewById(R.id.stencil__img_add_item_cart).performClick();
		app.settle();
	}

	/** A finger on a text: the nearest view that takes clicks gets it */
	protected void tap(String text) {
		tap(app.find(text));
	}

	/** A finger on a text shown inside a view (by id name) */
	protected void tapIn(String container, String text) {
		tap(within(app.find(container), text));
	}

	/** The shown view showing a text inside a view */
	protected static View within(View container, String text) {
		// A hidden view and all it holds never match.
		if (!container.isShown()) {
			return null;
		}
		// The text must match the whole trimmed text of the view.
		if (container instanceof TextView && text.equals(((TextView) container).getText().toString().trim())) {
			return container;
		}
		for (int i = 0; container instanceof ViewGroup && i < ((ViewGroup) container).getChildCount(); i++) {
			View found = within(((ViewGroup) container).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void tap(View v) {
		// A text itself often takes no clicks, so the nearest parent with a click listener gets
		// it.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		app.settle();
	}

	/** Clicks a view itself, found by id name or text */
	protected void click(String target) {
		app.find(target).performClick();
		app.settle();
	}

	/**
	 * Fills the card page of a payment: the expiry picked first in its date dialog (the card takes it with the next
	 * field typed), then the name, number and security code
	 */
	protected void card(String name, String number, String cvv) {
		// Focusing the expiry field opens its date dialog.
		app.find("stencil__payment_exp_date").requestFocus();
		app.settle();
		((DatePicker) app.find("dlgDatePicker")).updateDate(2030, 11, 1);
		app.press("dlgDatePickerBtnDone");
		// The next field typed makes the card take the expiry.
		app.type("stencil__payment_credit_card_name", name).type("stencil__payment_credit_card_number", number)
				.type("stencil__payment_verification", cvv);
	}

	/** The count of rows of a table of the app's database */
	protected int rows(String table) {
		// A raw query through the app's content provider; the table name goes straight into the
		// SQL.
		Cursor c = app.application.getContentResolver().query(new StencilContentUri(app.application).getRawQueryUri(), null,
				"SELECT count(*) FROM " + table, null, null);
		try {
			// An empty cursor counts as 0 rows.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			// The cursor is closed even when reading it throws.
			c.close();
		}
	}

	/** From the party list: a new party "Spring Party" hosted by Hal Host */
	protected void newParty() {
		open("My Parties");
		createParty("Spring Party", "Hal", "Host");
		app.press("OK");
	}

	/** From the party's guest orders, the checkout of Bea's order: its first step, the customer */
	protected void guestCheckout() {
		open("My Parties");
		app.press("Spring Party").press(cart("Bea")).press("Checkout");
	}

	/** The checkout of Bea's order, to its specials: the customer is Bea Cruz, found by the customer search */
	protected void checkoutBea() {
		guestCheckout();
		// The search by first name lists Bea Cruz, who is then chosen as the customer.
		app.type("partyplanning__host_first_name", "Bea").press("Search customer").press("Bea Cruz");
		// Next leaves the customer step for the specials.
		app.press("Next");
	}

	/** On a payment page: one card paying it all, approved by the gateway; Finish */
	protected void payApproved(String name, String number) {
		card(name, number, "123");
		// Approval is set before Finish, which sends the payment.
		gateway.setApprove(true);
		app.press("Finish");
	}
}
