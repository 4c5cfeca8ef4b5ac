package com.nordenia.partyplanning;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parties, made and listed from the menu's "My Parties" */
public class PartiesTest extends PartyPlanningTest {

	/** A new party and its host are registered on the platform and listed */
	@Test
	public void createParty() throws Exception {
		loginToMain();
		open("My Parties");
		createParty("Spring Party", "Hal", "Host");
		app.waitForText("The party was saved.").press("OK");
		// The date shown is the one createParty types.
		assertTrue(screen(), screen().contains("Spring Party") && screen().contains("Hal Host") && screen().contains("05/20/2026"));
		JSONObject registered = party.parties().get(0);
		assertEquals("Spring Party", registered.getString("PartyName"));
		// Austin is the city fillPerson types, so the host's shipping address reached the
		// platform.
		assertEquals("Austin", registered.getJSONObject("Party").getJSONObject("Host").getJSONObject("ShipAddress").getString("City"));
	}

	/** The list filtered by state (an offline party is not synchronized), and a party deleted */
	@Test
	public void filterAndDelete() throws Exception {
		loginToMain();
		open("My Parties");
		createParty("Spring Party", "Hal", "Host");
		app.press("OK");
		// The network goes away only after the first party is saved, so that party stays
		// synchronized.
		offline();
		createParty("Garden Party", "Gus", "Green");
		// An offline save gives its own message, not "The party was saved."
		app.waitForText("The party was saved on this device.").press("OK");
		// The action bar's right button opens the state filter.
		app.press("actionbar_right").press("Not synchronized");
		assertTrue(screen(), screen().contains("Garden Party") && !screen().contains("Spring Party"));
		app.press("actionbar_right").press("All");
		assertTrue(screen(), screen().contains("Garden Party") && screen().contains("Spring Party"));
		longPress("Garden Party");
		// The platform's "yes" string confirms the deletion in any locale.
		app.press(app.application.getString(android.R.string.yes));
		assertTrue(screen(), !screen().contains("Garden Party") && screen().contains("Spring Party"));
	}

	/** On a tablet: the parties' table, filtered by state with its spinner */
	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
	public void partyTable() throws Exception {
		loginToMain();
		open("My Parties");
		// On a tablet the form is filled here rather than by createParty, starting from
		// partyplanning__party_iv.
		app.press("partyplanning__party_iv");
		app.type("partyplanning__party_name", "Spring Party").type("partyplanning__party_date", "05/20/2026");
		fillPerson("Hal", "Host", "hal@example.com");
		app.press("Save").press("OK");
		assertTrue(screen(), screen().contains("Spring Party") && screen().contains("1 Order") && screen().contains("Open"));
		// Position 3 hides the open party and 2 shows it; positions follow the spinner's entries.
		filter(3);
		assertFalse(screen(), screen().contains("Spring Party"));
		filter(2);
		assertTrue(screen(), screen().contains("Spring Party"));
	}

	/** Chooses a state in the tablet's filter spinner (0 is its "nothing selected" entry) */
	private void filter(int position) {
		((Spinner) app.find("state_filter_sppiner")).setSelection(position);
		// Settling lets the spinner's selection listener refill the table before the screen is
		// read.
		app.settle();
	}

	/** A party's name is unique on the device, whatever its case */
	@Test
	public void duplicateNameRefused() throws Exception {
		loginToMain();
		open("My Parties");
		createParty("Spring Party", "Hal", "Host");
		app.press("OK");
		// The second name differs from the first only in case.
		createParty("SPRING party", "Gus", "Green");
		app.waitForText("This name is already in use.");
		// Only the first party reached the platform.
		assertEquals(1, party.parties().size());
	}

	/** The host search needs a first or last name; a member found fills the host's fields */
	@Test
	public void hostSearch() throws Exception {
		loginToMain();
		open("My Parties");
		app.press("partyplanning__new_party").press("Search customer");
		// Searching with both names empty gives this message and no results.
		app.waitForText("Please enter a search criterion.").press("OK");
		// Part of a first name is enough to find Bea Cruz.
		app.type("partyplanning__host_first_name", "be").press("Search customer");
		app.press("Bea Cruz");
		assertTrue(screen(), screen().contains("[bea@example.com]") && screen().contains("[2 Oak Ave]") && screen().contains("Clear customer"));
	}

	/** A party made offline is registered when its details are saved again online */
	@Test
	public void offlinePartySynchronized() throws Exception {
		loginToMain();
		open("My Parties");
		// The active network is kept so it can be restored after going offline.
		NetworkInfo network = ((ConnectivityManager) app.application.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		offline();
		createParty("Garden Party", "Gus", "Green");
		app.press("OK");
		// Nothing is registered while the app has no network.
		assertTrue(party.parties().isEmpty());
		// The kept network is put back, so the next save goes online.
		connectivity().setActiveNetworkInfo(network);
		app.press("Garden Party").press("Details").press("Save");
		app.waitForText("The party was saved.").press("OK");
		assertEquals("Garden Party", party.parties().get(0).getString("PartyName"));
		app.press("actionbar_right").press("Not synchronized");
		// Once registered, the party no longer shows under "Not synchronized".
		assertFalse(screen(), screen().contains("Garden Party"));
	}

	/** No network: no connected network for the app */
	private void offline() {
		// A null active network means no connection at all.
		connectivity().setActiveNetworkInfo(null);
	}

	/**
	 * Robolectric's shadow lets the tests set which network is active.
	 */
	private ShadowConnectivityManager connectivity() {
		return shadowOf((ConnectivityManager) app.application.getSystemService(Context.CONNECTIVITY_SERVICE));
	}
}
