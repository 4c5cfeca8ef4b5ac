/*
 * Drives the pre-enrollment screens as a user would, then checks the lead that the messages stub
 * recorded. The checks cover the typed email, the sponsor code, the sponsor's user name and the
 * shipping street, which is sent upper-cased.
 */
package com.nordenia.networkbuilder;

import com.nordenia.stubs.platform.NetworkBuilderMessages;
import com.nordenia.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A lead pre-enrolls from the menu: the sponsor screen (an unknown sponsor refused), then the lead's
 * information, registered with the company (RegisterLead) under the sponsor.
 */
public class PreEnrollJobTest extends AppTest {

	@Test
	public void registersALeadUnderASponsor() throws Exception {
		NetworkBuilderMessages nb = NbApp.login(app);
		NbApp.open(app, "Join (pre-enrollment)");
		app.type("limu__sponsor_code", "D999");
		app.press("Next");
		// An unknown code keeps the user on the sponsor screen behind an error dialog; OK
		// dismisses it so the code can be typed again.
		assertTrue(app.describe(), app.texts().contains("The sponsor ID is not valid."));
		app.press("OK");
		app.type("limu__sponsor_code", "D100");
		app.press("Next");
		app.type("networkbuilder__first_name", "Mia").type("networkbuilder__last_name", "Ott").type("networkbuilder__email", "mia@example.com")
				.type("networkbuilder__phone", "9165550600");
		NbApp.address(app, "networkbuilder__ship_address", "8 Hill Rd", "Davis", "California", "95616");
		app.press("Done");

		assertTrue(app.describe(), app.texts().contains("Your information has been sent. Your sponsor will contact you."));
		// get(1) takes the second recorded lead; the lead registered here is expected at that
		// position, after one already present.
		JSONObject lead = nb.leads().get(1);
		assertEquals("mia@example.com", lead.getString("Email"));
		assertEquals("D100", lead.getString("SponsorId"));
		// The sponsor's user name is never typed in this test, so it comes from what the app
		// looked up for D100.
		assertEquals("ann@example.com", lead.getString("SponsorUserName"));
		assertEquals("8 HILL RD", lead.getJSONObject("ShippingAddress").getString("Address1"));
	}
}
