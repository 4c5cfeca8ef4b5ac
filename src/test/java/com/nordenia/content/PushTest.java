/*
 * Logs in and checks that the server holds exactly one push token for the user. It then restarts
 * the app, logs in again and checks that the first token stored is unchanged for the same install.
 */
package com.nordenia.content;

import com.nordenia.stencil.lib.ui.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The push token is registered with the platform at login */
public class PushTest extends ContentTest {

	@Test
	public void loginRegistersThePushTokenOnce() throws Exception {
		seed();
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
		assertEquals(1, app.server.pushTokens(EMAIL).size());
		String token = app.server.pushTokens(EMAIL).get(0);
		app.restart();
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
		assertEquals("the same install keeps its token", token, app.server.pushTokens(EMAIL).get(0));
	}
}
