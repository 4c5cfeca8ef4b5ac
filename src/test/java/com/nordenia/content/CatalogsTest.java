/*
 * Robolectric UI tests of the content app's catalogs, built on the ContentTest helpers for
 * seeding, syncing, counting badges and clicking. The landscape test syncs and opens the one
 * catalog in a Gallery, checks the pages unzipped beside the download, and follows swipes by
 * reading the curl view's private index by reflection. It then checks that a page file written
 * after the catalog opened is still reached. The second test grants Spanish clearance and switches
 * the language filter both ways, counting the grid adapter's items.
 */
package com.nordenia.content;

import android.view.View;
import android.widget.AdapterView;

import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Catalogs sync, download and unzip, list; a catalog opens and its pages turn; the language filter */
public class CatalogsTest extends ContentTest {

	@Test
	@Config(qualifiers = "land")
	public void catalogIsDownloadedUnzippedListedAndItsPagesTurn() throws Exception {
		seed();
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
		sync("Spring collection");
		assertFalse("Ann has no Spanish content", app.texts().toString().contains("Coleccion de verano"));
		assertEquals("1", count("Catalogs"));

		click("stencil__catalog_image");
		Gallery gallery = app.waitFor(Gallery.class);
		// The page folder is the download's "file" extra with ".ziplf" replaced by "_zip"; the
		// list is sorted because File.list gives no order.
		String[] pages = new File(gallery.getIntent().getStringExtra("file").replace(".ziplf", "_zip")).list();
		Arrays.sort(pages);
		assertEquals("[1.jpglf, 1T.jpglf, 2.jpglf, 2T.jpglf, 3.jpglf, 3T.jpglf]", Arrays.toString(pages));
		View curl = app.find("stencil__curl");
		assertEquals(0, page(curl));
		app.swipe("stencil__curl", "left");
		// In landscape a swipe moves the left page index by two, so 0 becomes 2 and back.
		assertEquals("two pages on, side by side", 2, page(curl));
		app.swipe("stencil__curl", "right");
		assertEquals(0, page(curl));

		app.back();
		app.waitFor(MainActivity.class);
		// An empty badge after going back shows that opening the catalog marked it read.
		assertEquals("the catalog was read", "", count("Catalogs"));

		// a page written after the catalog opened is shown too
		File page3 = new File(gallery.getIntent().getStringExtra("file").replace(".ziplf", "_zip"), "3.jpglf");
		// Page 3 is moved aside before the catalog opens and put back after; the swipe can still
		// reach index 2 only because the page count is read from the folder on each call, not kept
		// from the opening.
		File aside = new File(page3.getPath() + ".aside");
		assertTrue(page3.renameTo(aside));
		click("stencil__catalog_image");
		app.waitFor(Gallery.class);
		assertTrue(aside.renameTo(page3));
		app.swipe("stencil__curl", "left");
		assertEquals(2, page(app.find("stencil__curl")));
	}

	@Test
	public void languageFilterListsTheChosenLanguagesCatalogs() throws Exception {
		seed();
		// Without this clearance the Spanish catalog isn't synced, so the filter would have
		// nothing to list.
		ann.setClearance(account, "Spanish", 0);
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
		sync("Spring collection");
		// Each press opens or applies the language picker; relayout lets the grid rebuild before
		// it is counted.
		app.press("EN");
		relayout();
		app.press("Spanish");
		relayout();
		assertEquals(1, ((AdapterView<?>) app.find("gridview")).getAdapter().getCount());
		assertTrue(app.describe(), app.texts().toString().contains("Coleccion de verano"));
		app.press("ES");
		app.press("English");
		relayout();
		assertEquals(1, ((AdapterView<?>) app.find("gridview")).getAdapter().getCount());
		assertTrue(app.describe(), app.texts().toString().contains("Spring collection"));
	}

	/** The page on the left of the catalog view (CurlView keeps it to itself) */
	private static int page(View curl) throws Exception {
		// getDeclaredField finds only fields declared on the exact runtime class, so a subclass of
		// the curl view would throw NoSuchFieldException here.
		java.lang.reflect.Field index = curl.getClass().getDeclaredField("mCurrentIndex");
		index.setAccessible(true);
		return index.getInt(curl);
	}
}
