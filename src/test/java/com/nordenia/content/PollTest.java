/*
 * Checks the poll that came with the content: it appears after a restart, its vote button stays
 * disabled until a valid choice is made, the answer is posted once, and it isn't shown again after
 * the next restart.
 */
package com.nordenia.content;

import com.nordenia.stencil.lib.ui.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A poll that came with the content shows at the next start and is answered */
public class PollTest extends ContentTest {

	@Test
	public void pollShowsAtTheNextStartAndIsAnsweredOnce() throws Exception {
		loginWithContent();
		app.restart();
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
		app.waitForText("Which line should the next catalog show?");

		assertFalse("no option chosen: no vote", app.find("stencil__poll_buttonvote").isEnabled());
		app.press("Other");
		// Choosing "Other" without typing its text still leaves the vote disabled.
		assertFalse("the other answer's text missing: no vote", app.find("stencil__poll_buttonvote").isEnabled());

		app.press("Skin care");
		app.press("stencil__poll_buttonvote");
		app.waitForText("Thank you for answering the poll.");
		// the app goes to the background before the thanks go
		app.leave().idle(2000).comeBack();
		assertFalse(app.texts().toString().contains("Thank you for answering"));
		// The posted message's "Mensaje" field is itself a JSON string, so it is parsed a second
		// time to read the poll id and chosen option ids.
		JSONObject answer = new JSONObject(received("PostPollAnswer").get(0).getString("Mensaje"));
		assertEquals("POLL1", answer.getString("PollId"));
		assertEquals("[\"OPT1\"]", answer.getJSONArray("OptionIds").toString());

		app.restart();
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
		assertFalse("answered: not shown again", app.texts().toString().contains("Which line should"));
	}
}
