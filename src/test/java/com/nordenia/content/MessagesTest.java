/*
 * Tests the messages screen. It checks that only started messages are listed and that touching one
 * clears the count. It opens a message's image and sends a suggestion by mail. Empty or blank
 * suggestions send nothing, and a message that arrives while the screen is open is added to the
 * list.
 */
package com.nordenia.content;

import com.nordenia.stencil.lib.ui.gallery3d.SingleImageActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Messages are read, their image opens, a suggestion is sent */
public class MessagesTest extends ContentTest {

	@Test
	public void messageIsReadItsImageOpensAndASuggestionIsSent() throws Exception {
		loginWithContent();
		open("Messages");
		assertTrue(app.describe(), app.texts().contains("Spring is here"));
		// This message's start lies ahead, so it is not listed.
		assertFalse("not started yet", app.texts().toString().contains("Summer sale"));
		assertEquals("1", count("Messages"));
		// Touching the message row marks it read.
		touch("stencil__layout_parent");
		assertEquals("", count("Messages"));

		click("stencil__message_item_image");
		assertTrue(app.waitFor(SingleImageActivity.class).getIntent().getStringExtra("image_path").endsWith("promo.pnglf"));
		app.back();

		click("actionbar_right");
		app.type("stencil__suggestions_edit", "More videos, please");
		app.press("stencil__suggestions_buttonsend");
		app.waitForText("Thank you");
		List<JSONObject> mails = app.server.mails();
		assertEquals(1, mails.size());
		// Exactly one mail carries the typed text as its body.
		assertEquals("More videos, please", mails.get(0).getString("body"));
	}

	@Test
	public void emptySuggestionIsNotSent() throws Exception {
		loginWithContent();
		open("Messages");
		click("actionbar_right");
		// Sends first with nothing typed, then with spaces only; neither may close the form or
		// send mail.
		app.press("stencil__suggestions_buttonsend");
		app.type("stencil__suggestions_edit", "   ");
		app.press("stencil__suggestions_buttonsend");
		assertTrue(app.describe(), app.has("stencil__suggestions_edit"));
		assertEquals(0, app.server.mails().size());
	}

	@Test
	public void messageComingWhileTheScreenIsOpenIsListed() throws Exception {
		loginWithContent();
		open("Messages");
		// Added on the server while the screen is open; sync() waits until it shows.
		app.server.putDocument("JANGILMORE_Messages", new JSONObject().put("AssetId", "MSG3")
				.put("Custom1", "Subject:Party kit").put("Custom2", "Body:New party kit").put("Custom9", "PresentationMode:hideImage"));
		sync("Party kit");
		// The earlier message stays listed beside the new one.
		assertTrue(app.texts().contains("Spring is here"));
	}
}
