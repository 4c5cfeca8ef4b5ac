/*
 * Drives document and video content through the phone list and the tablet category tree. The first
 * test opens a video, a PDF, an image and an HTML package in their viewers, checking each time
 * that the file handed over exists. It also checks that sharing sends a link request and opens a
 * chooser. The tablet test checks that Documents opens the category tree, and the last test checks
 * that picking a row in the right-hand category list leads into that category.
 */
package com.nordenia.content;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.nordenia.stencil.app.htmlviewver.ViewerActivity;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.resource.ImageViewActivity;
import com.nordenia.stencil.lib.ui.resource.PDFViewActivity;
import com.nordenia.stencil.lib.ui.resource.VideoViewActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Documents and videos: the list (phone) and the category tree (tablet), the viewers, a shared link */
public class DocumentsVideosTest extends ContentTest {

	@Test
	public void listsOpenEachKindInItsViewerAndShareALink() throws Exception {
		loginWithContent();
		app.press("Product intro");
		// file() fails the test unless the path names a real file.
		assertTrue(file(app.waitFor(VideoViewActivity.class).getIntent().getStringExtra("path")).endsWith("intro.mp4lf"));
		app.back();

		click("img_resource_share");
		// The share request is the most recent message the server received.
		JSONObject share = app.server.received().get(app.server.received().size() - 1);
		assertEquals("JANGILMOREShareAssetLinkRequest", share.getString("MessageType"));
		// The reply is JSON text with escaped slashes, so the check looks for the escaped form.
		assertTrue(share.getString("Reply"), share.getString("Reply").contains("files\\/intro.mp4lf"));
		assertTrue(app.log().toString(), app.log().toString().contains("outside the app: Intent { act=android.intent.action.CHOOSER"));

		open("Documents");
		app.press("Guides");
		relayout();
		app.press("Sales guide");
		app.waitFor(PDFViewActivity.class);
		// The PDF viewer's list holds one row per page.
		assertEquals("the PDF's one page", 1, view(ListView.class).getAdapter().getCount());
		app.back();
		app.press("Spring poster");
		assertTrue(file(app.waitFor(ImageViewActivity.class).getIntent().getStringExtra("path")).endsWith("poster.pnglf"));
		app.back();
		app.press("Product tour");
		app.waitFor(ViewerActivity.class);
		ShadowWebView web = shadowOf(view(WebView.class));
		// The scheme is stripped so the URL can be checked as a local file path.
		assertTrue(web.getLastLoadedUrl(), file(web.getLastLoadedUrl().replace("file://", "")).endsWith("tour_zip/index.html"));
	}

	@Test
	@Config(qualifiers = "sw600dp-large-land")
	public void tabletShowsTheCategoryTree() throws Exception {
		seed();
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
		sync("Spring collection");
		open("Documents");
		assertEquals("CategoryTreeFragment", screen());
		sync("Guides");
		app.press("Guides");
		relayout();
		app.press("Sales guide");
		app.waitFor(PDFViewActivity.class);
	}

	/** Catalogs first, then Documents: a row picked in the right-hand category list runs no catalogs' listener */
	@Test
	public void categoryMenuAfterCatalogs() throws Exception {
		seed();
		// Adds a category row and a document filed under it before login, so the sync brings both
		// in.
		app.server.putRows("JANGILMORE_Category", new JSONArray().put(new JSONArray(new String[] { "CAT_P", "Posters", "020.002" })));
		app.server.putDocument("JANGILMORE_ContentDocs", new JSONObject().put("file", "poster.png").put("AssetId", "poster.png")
				.put("Category", "CAT_P").put("Custom1", "Name:Spring poster"));
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
		sync("Spring collection");
		open("Documents");
		sync("Posters");
		app.press("actionbar_right");
		// a tap on the row beside its text: the list's item click
		View row = app.find("Posters (1)");
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		relayout();
		// Pressing the category afterwards must still open it and list its document.
		app.press("Posters (1)");
		sync("Spring poster");
	}

	/** The path, checked to name a file the app has */
	private static String file(String path) {
		// Returns the path unchanged so the helper can wrap an assertion inline.
		assertTrue(path, new File(path).isFile());
		return path;
	}
}
