/*
 * Opens a catalog and touches a message so that the app queues use reports. It then restarts and
 * logs in, because queued reports are sent at login, and checks that the server got the message's
 * ViewContent report and the catalog's thumbnails report with their action parameters.
 */
package com.nordenia.content;

import com.nordenia.stencil.lib.ui.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** What the user does is reported to the platform (use reports, queued and sent at login) */
public class UseReportsTest extends ContentTest {

	@Test
	public void openingContentIsReportedWithItsDetails() throws Exception {
		loginWithContent();
		open("Catalogs");
		click("stencil__catalog_image");
		app.back();
		open("Messages");
		touch("stencil__layout_parent");
		// the queued reports go out at the next login
		app.restart();
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
		// Polls for up to 30 seconds, laying out the screen again each round, until the message's
		// report reaches the server; on timeout the failure text lists every report received.
		for (long end = System.currentTimeMillis() + 30000; report("ViewContent", "Spring is here") == null;) {
			assertTrue("no report of the message: " + app.server.useReports(), System.currentTimeMillis() < end);
			relayout();
		}
		JSONObject thumbnails = report("UseFeature", "Spring");
		assertTrue(String.valueOf(thumbnails), thumbnails != null && thumbnails.getString("ActionParameters").startsWith("action=thumbnails;localTime="));
		assertTrue(report("ViewContent", "Spring").getString("ActionParameters").startsWith("localTime="));
	}

	/**
	 * Returns the first received report whose Action and ElementName both match, or null if none
	 * does; optString gives an empty string for a missing field instead of throwing.
	 */
	private JSONObject report(String action, String element) throws Exception {
		for (JSONObject r : app.server.useReports()) {
			if (action.equals(r.optString("Action")) && element.equals(r.optString("ElementName"))) {
				return r;
			}
		}
		return null;
	}
}
