package com.nordenia.start;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.authenticator.AboutActivity;
import com.nordenia.stencil.lib.ui.authenticator.HelpActivity;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.authenticator.RequestAccessActivity;
import com.nordenia.stencil.lib.ui.authenticator.SecurityCodeActivity;
import com.nordenia.testing.AppTest;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The about, help and request-access pages, served by the platform */
public class PagesJobTest extends AppTest {

	@Test
	public void opensAboutHelpAndRequestAccess() throws Exception {
		app.load("start/data.json");
		app.start().press("Request access");
		app.waitFor(RequestAccessActivity.class);
		page(R.string.APPREQUEST_ACCESSURL, "Request access");
		// Back from request access returns to the first-run screen, and a second back reaches the
		// login screen, where About and Help are.
		app.back().waitFor(SecurityCodeActivity.class);
		app.back().waitFor(LoginActivity.class);
		app.press("About").waitFor(AboutActivity.class);
		page(R.string.ABOUT_URL, "About");
		app.back().press("Help").waitFor(HelpActivity.class);
		page(R.string.HelpDeskUrl, "Help");
		app.back().waitFor(LoginActivity.class);
	}

	/** The screen shows the page of the setting, and the platform serves it */
	private void page(int setting, String heading) throws Exception {
		String url = app.application.getString(setting);
		assertTrue(app.describe(), app.texts().contains("(web page " + url + ")"));
		InputStream in = new URL(url).openStream();
		// The "\\A" delimiter makes next() return the whole stream as one string.
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(html, html.contains("<h1>" + heading + "</h1>"));
	}
}
