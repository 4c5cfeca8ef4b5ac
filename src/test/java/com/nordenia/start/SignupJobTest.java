package com.nordenia.start;

import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.SecurityCodeActivity;
import com.nordenia.stencil.lib.ui.authenticator.SignupActivity;
import com.nordenia.stencil.lib.ui.authenticator.SignupPersonalActivity;
import com.nordenia.stubs.platform.Subscriber;
import com.nordenia.testing.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign up with an activation code, name and e-mail, PIN and terms */
public class SignupJobTest extends AppTest {

	@Test
	public void signsUpAndReachesTheMainScreen() throws Exception {
		app.load("start/data.json");
		// WELCOME passes the activation step with the loaded data;
		// refusesAnEmptyOrWrongActivationCode shows that WELCOME2 does not.
		app.start().type("stencil__signup_security_code", "WELCOME").press("Next");
		personal("Kim", "Park", "kim@example.com");
		pins("246810", "246810").press("stencil__signup_terms").press("Finish");
		app.press("Close").waitFor(MainActivity.class);
		assertTrue(app.describe(), app.describe().contains("(menu: SalesFactor | Catalogs | Messages"));
		Subscriber kim = app.server.subscriber("kim@example.com");
		assertNotNull(kim);
		assertEquals("kim@example.com#JANGILMORE", kim.email);
		assertTrue(kim.clearances("JANGILMORE").toString().contains("{\"Realm\":\"Distributor\",\"Ring\":1,"));
	}

	@Test
	public void refusesAnEmptyOrWrongActivationCode() throws Exception {
		app.load("start/data.json");
		app.start().press("Next");
		assertEquals("[Error, Activation code required., <OK>]", app.texts().toString());
		app.press("OK");
		app.type("stencil__signup_security_code", "WELCOME2").press("Next");
		assertEquals("[Error, The activation code is not valid., <OK>]", app.texts().toString());
		app.press("OK");
		assertTrue(app.top() instanceof SecurityCodeActivity);
	}

	@Test
	public void refusesABadNameOrEmailAndAnEmailInUse() throws Exception {
		app.load("start/data.json");
		app.start().type("stencil__signup_security_code", "WELCOME").press("Next");
		personal("Kim", "Park", "kim.example.com");
		// describe() lists a field's error on the line under the field, indented and marked with
		// '!', which is why the expected text spans a newline.
		assertTrue(app.describe(), app.describe().contains("[kim.example.com] #stencil__signup_personal_email\n     ! The e-mail address is not valid."));
		personal("", "Park", "kim@example.com");
		assertTrue(app.describe(), app.describe().contains("! The first name is required."));
		personal("Ann", "Lee", "ann@example.com");
		assertEquals("[Error, This user name is already in use., <OK>]", app.texts().toString());
		app.press("OK");
		assertTrue(app.top() instanceof SignupPersonalActivity);
	}

	@Test
	public void refusesMissingTermsOrDifferentPins() throws Exception {
		app.load("start/data.json");
		app.start().type("stencil__signup_security_code", "WELCOME").press("Next");
		personal("Kim", "Park", "kim@example.com");
		// The PINs match, so the missing terms tick is the only fault here.
		pins("246810", "246810").press("Finish");
		assertEquals("[Error, You must accept the terms and conditions., <OK>]", app.texts().toString());
		app.press("OK").press("stencil__signup_terms");
		pins("246810", "246811").press("Finish");
		assertEquals("[Error, The PINs do not match., <OK>]", app.texts().toString());
		app.press("OK");
		assertTrue(app.top() instanceof SignupActivity);
		assertNull(app.server.subscriber("kim@example.com"));
	}

	@Test
	public void acceptsTheTermsFromTheirPageAndGoesBackWithTheFieldsFilled() throws Exception {
		app.load("start/data.json");
		app.start().type("stencil__signup_security_code", "WELCOME").press("Next");
		personal("Kim", "Park", "kim@example.com");
		app.press("I accept the terms and conditions").press("Accept");
		// Accepting on the terms page ticks the box, which describe() shows as "(x) ".
		assertTrue(app.describe(), app.describe().contains("(x) "));
		app.press("Back");
		// Back returns to the personal step with the names still in their fields.
		assertTrue(app.describe(), app.describe().contains("[Kim] #stencil__signup_personal_firstname\n   [Park]"));
		app.press("Next");
		assertTrue(app.describe(), app.top() instanceof SignupActivity);
	}

	private void personal(String first, String last, String email) {
		app.type("stencil__signup_personal_firstname", first).type("stencil__signup_personal_lastname", last)
				.type("stencil__signup_personal_email", email).press("Next");
	}

	private com.nordenia.testing.AppHarness pins(String pin, String confirm) {
		return app.type("stencil__signup_pin", pin).type("stencil__signup_confirmPin", confirm);
	}
}
