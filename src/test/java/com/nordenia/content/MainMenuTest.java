/*
 * Logs in with all content, checks each menu item's unread count, opens every item and checks
 * which fragment shows, then checks that touching a message clears the messages count.
 */
package com.nordenia.content;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The main screen's menu opens each item; unread counts show and clear */
public class MainMenuTest extends ContentTest {

	@Test
	public void menuOpensEachItemAndCountsClearWhenRead() throws Exception {
		loginWithContent();
		// Counts in menu order: catalogs, messages, videos, documents.
		assertEquals("1 1 1 3", count("Catalogs") + " " + count("Messages") + " " + count("Videos") + " " + count("Documents"));
		// Documents and Videos use the same fragment class.
		String[][] items = { { "Catalogs", "CatalogsFragment" }, { "Messages", "MessagesFragment" }, { "Videos", "VideosFragment" },
				{ "Documents", "VideosFragment" }, { "My account", "MyAccountFragment" } };
		for (String[] item : items) {
			open(item[0]);
			assertEquals(item[0], item[1], screen());
		}
		open("Messages");
		touch("stencil__layout_parent");
		assertEquals("", count("Messages"));
	}
}
