/*
 * Covers the dynamic catalog's product list, its search box and the product detail screen. It also
 * covers the booklet path: a tap on a booklet page opens that page's product list. A tablet
 * booklet turned from landscape to portrait shows its product list.
 */
package com.nordenia.shopping;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductDetailActivity;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A dynamic catalog shows its products, searches them by name or SKU, opens a product's detail */
public class DynamicCatalogJobTest extends ShoppingTest {

	@Test
	public void catalogShowsSearchesAndOpensAProduct() throws Exception {
		openCatalog();
		String all = app.texts().toString();
		assertTrue(all, all.contains("Rose Lipstick") && all.contains("Night Eyeliner") && all.contains("Aloe Day Cream"));
		// The counter "3/3" reads shown products over all products. The search below turns it to
		// "1/3".
		assertTrue("products shown of the catalog's products, each once: " + all, all.contains("3/3"));

		// "eye" finds Night Eyeliner and hides Rose Lipstick, so the search ignores case.
		search("stencil__dynamic_catalog_search", "eye");
		assertFalse(app.texts().contains("Rose Lipstick"));
		assertTrue(app.texts().contains("1/3"));
		// "skn-3" matches the SKU SKN-300. The title is read from the row that shows that SKU.
		search("stencil__dynamic_catalog_search", "skn-3");
		assertEquals("Aloe Day Cream", textIn("SKN-300", "stencil__view_dynamicacatlog_listitem_title"));
		assertFalse(app.texts().contains("Night Eyeliner"));
		// An empty query brings back all three products.
		search("stencil__dynamic_catalog_search", "");
		assertTrue(app.texts().contains("3/3"));

		tap("Night Eyeliner");
		app.waitFor(ProductDetailActivity.class);
		// The detail screen shows the price as two texts, "8" and "00".
		assertTrue(app.describe(), app.texts().containsAll(Arrays.asList("Night Eyeliner", "EYE-200", "8", "00", "Waterproof black eyeliner")));
	}

	@Test
	@Config(qualifiers = "land")
	public void productOfABookletPageOpensItsDetail() throws Exception {
		login();
		openCover(1);
		app.waitFor(Gallery.class);
		View pages = app.find("stencil__curl");
		long now = SystemClock.uptimeMillis();
		// A synthetic down and up at a quarter of the page width, 100 pixels down, taps the page
		// on its left side.
		pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pages.getWidth() / 4f, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pages.getWidth() / 4f, 100, 0));
		app.waitForText("Sun Lotion");
		tap("Sun Lotion");
		app.waitFor(ProductDetailActivity.class);
		assertTrue(app.describe(), app.texts().containsAll(Arrays.asList("Sun Lotion", "SUN-400", "15", "00", "Sun lotion SPF 30")));
	}

	/** On a tablet, a booklet with a dynamic catalog, opened in landscape, shows its product list when the device turns to portrait */
	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-large-land")
	public void tabletBookletTurnedToPortraitShowsItsProducts() throws Exception {
		app.load("shopping/catalog.json");
		// Adds a second catalog document before login, so openCover(1) picks this booklet. Its
		// Custom3 field asks for the double-page booklet mode with a dynamic catalog.
		app.server.putDocument("JANGILMORE_Catalogs", new JSONObject().put("file", "Summer.zip").put("Custom1", "Name:Summer Booklet")
				.put("Custom3", "PresentationMode:doublePageBookletDynamicCatalog").put("Custom4", "StartAt:2020-01-01").put("Custom11", "Sequence:2"));
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
		openCover(1);
		app.waitFor(Gallery.class);
		// Turning to portrait must put a DynamicCatalogFragment on screen, and Sun Lotion must
		// appear in it.
		app.turn();
		assertTrue(app.describe(), app.describe().contains("DynamicCatalogFragment"));
		app.waitForText("Sun Lotion");
	}
}
