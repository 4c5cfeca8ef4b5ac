package com.nordenia.networkbuilder;

import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.testing.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The time zones come from their feed (JANGILMORE_TimeZones) and are kept in step with it: the enrollment's
 * time zone picker offers the feed's zones, and a zone the company adds later.
 */
public class TimeZonesJobTest extends AppTest {

	@Test
	public void timeZonesFollowTheirFeed() throws Exception {
		NbApp.login(app);
		NbApp.open(app, "Enroll a member");
		waitForZone("Pacific Time");
		assertEquals("[Eastern Time, Pacific Time]", zones().toString());

		// The new zone is known to the app only after the next feed download.
		app.server.putRows("JANGILMORE_TimeZones", new JSONArray().put(new JSONObject().put("ID", "CST").put("Description", "Central Time")));
		waitForZone("Central Time");
		// The added zone comes after the zones already offered.
		assertEquals("[Eastern Time, Pacific Time, Central Time]", zones().toString());
		NbApp.choose(app, "networkbuilder__time_zone", "Central Time");
		assertTrue(app.describe(), app.describe().contains("[Central Time] #networkbuilder__time_zone"));
	}

	/** Runs the app until the picker offers a zone: the library's download loop is woken, as its timer would */
	private void waitForZone(String zone) throws Exception {
		// Polls for up to 60 seconds, waking the download loop every 300 ms; fails naming the
		// zone.
		for (long end = System.currentTimeMillis() + 60000; !zones().contains(zone);) {
			assertTrue("no zone " + zone, System.currentTimeMillis() < end);
			FeedServiceSync.getInstance().resumeDownloads();
			Thread.sleep(300);
		}
	}

	/** The zones the picker offers: it shows them when it takes the focus, and is closed again */
	private List<String> zones() {
		// Focus is cleared first so that each call is a new focus gain, even if the picker already
		// had focus.
		app.find("networkbuilder__time_zone").clearFocus();
		app.find("networkbuilder__time_zone").requestFocus();
		app.settle();
		// With no dialog the list is empty, so waitForZone keeps polling.
		List<String> zones = app.dialog() != null ? app.texts() : new ArrayList<String>();
		if (app.dialog() != null) {
			// Closed so the next call opens it anew.
			app.back();
		}
		return zones;
	}
}
