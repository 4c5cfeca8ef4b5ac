/*
 * Opens an HTML package from Documents and checks that the viewer loads the unzipped index page
 * from disk. It then calls the page's JavaScript bridge to buy a subscription and checks that the
 * viewer stays on top with no subscription message sent.
 */
package com.nordenia.content;

import android.webkit.WebView;

import com.nordenia.stencil.app.htmlviewver.ViewerActivity;
import com.nordenia.stencil.app.htmlviewver.WebAppInterface;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's HTML viewer shows an HTML5 zip's page; its purchase call stays unpaid */
public class HtmlViewerTest extends ContentTest {

	@Test
	public void viewerShowsTheUnzippedPageAndItsPurchaseStaysUnpaid() throws Exception {
		loginWithContent();
		open("Documents");
		app.press("Guides");
		relayout();
		app.press("Product tour");
		app.waitFor(ViewerActivity.class);
		ShadowWebView web = shadowOf(view(WebView.class));
		String page = web.getLastLoadedUrl().replace("file://", "");
		assertTrue(page, page.endsWith("tour_zip/index.html") && new File(page).isFile());

		// the page's script asks to buy a subscription
		((WebAppInterface) web.getJavascriptInterface("Android")).processSKU("SUBSCRIPTION_TEST");
		relayout();
		assertEquals(ViewerActivity.class, app.top().getClass());
		// No message of the subscription type reaches the server.
		assertTrue(received("Subscription").isEmpty());
	}
}
