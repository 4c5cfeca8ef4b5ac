/*
 * Library-level tests of the messaging jobs against the stub platform server, each run after a
 * subscriber is logged in. They send a suggestion message and check the server's reply and the
 * mail it sent, and list the user's messages, which are handed out only once. They check that
 * queued report actions of the current account are sent while another account's are kept. They
 * also check that use reports are posted only once four are waiting, in the order registered.
 */
package com.nordenia.leaplibrary;

import com.nordenia.leaplibrary.clickthrough.api.ClickthroughService;
import com.nordenia.leaplibrary.clickthrough.api.vo.UseReportVO;
import com.nordenia.leaplibrary.clickthrough.impl.ClickthroughModuleFactory;
import com.nordenia.leaplibrary.clickthrough.impl.ClickthroughServiceImpl;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.EventLogService;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingModuleFactory;
import com.nordenia.leaplibrary.messaging.impl.dao.ReportActionDAOImp;
import com.nordenia.leaplibrary.messaging.impl.entities.ReportAction;
import com.nordenia.stubs.platform.PlatformServer;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The messaging jobs: send a message, list the user's messages, report actions, post use reports */
public class MessagingJobsTest extends LibraryTestBase {

	/**
	 * Runs before each test so every service call has a logged-in subscriber and account.
	 */
	@Before
	public void login() throws Exception {
		server.addSubscriber("bob@example.com", account, PIN, "Bob", "Stone");
		library.getAccountNamedService().login("bob@example.com", account, PIN, true);
	}

	@Test
	public void sendAMessage() throws Exception {
		SubscriberMessageVO message = new SubscriberMessageVO();
		// The millisecond clock is reduced modulo 2^32, so the value given to GUID stays below
		// 4294967296.
		message.setId(new GUID(System.currentTimeMillis() % 0x100000000L).toString());
		// The message type is the account code followed by "Suggestion".
		message.setMessageType(account + "Suggestion");
		message.setMessageEncoding("json");
		message.setContent(new JSONObject().put("sender", "bob@example.com").put("message", "More videos").toString());
		message.setPostedAt(new Date());
		StagedMessageVO reply = MessagingModuleFactory.getInstance().getMessagingService().sendMessage(message);
		// The reply's message is a JSON string whose "Received" flag the server sets.
		assertEquals(true, new JSONObject(reply.getMessage()).getBoolean("Received"));
		assertEquals("More videos", server.mails().get(0).getString("body"));
	}

	@Test
	public void listTheUsersMessages() throws Exception {
		server.postMessage("bob@example.com", account, "MessageForUser", PlatformServer.messageForUser("Head office", "Welcome", ""));
		// A null recipient posts the message to the whole account, so the user sees both messages.
		server.postMessage(null, account, "MessageForUser", PlatformServer.messageForUser("Head office", "New catalog", ""));
		MessageForUserVOList messages = MessagingModuleFactory.getInstance().getUserMessageService().getMessagesToUser();
		assertEquals(2, messages.size());
		assertEquals("Welcome", messages.get(0).getMessageText());
		// A second fetch returns nothing: messages already handed out aren't returned again.
		assertEquals(0, MessagingModuleFactory.getInstance().getUserMessageService().getMessagesToUser().size());
	}

	@Test
	public void reportActionsAreQueuedAndSent() throws Exception {
		EventLogService events = MessagingModuleFactory.getInstance().getReportEventService();
		// The last argument is the app version, checked later as the posted "AppVersion" of "2".
		events.registerReportEvent("item-1", 1, new Date(0), new Date(1000), "message-1", "2");
		events.registerReportEvent("item-2", 2, new Date(0), new Date(2000), "message-1", "2");
		// one of another account the user also belongs to: not sent now, so kept
		ReportAction other = new ReportAction();
		other.subscriberId = library.getProfileService().getCurrentSubscriber();
		other.itemId = "item-3";
		other.accountCode = "OTHER";
		new ReportActionDAOImp().save(other);
		events.sendReportAction();
		assertEquals(1, new ReportActionDAOImp().findBySubscriber(other.subscriberId, "OTHER").size());
		assertEquals(2, server.reportActions().size());
		// The two actions reach the server in the order they were registered.
		assertEquals("item-2", server.reportActions().get(1).getString("ItemID"));
		assertEquals("2", server.reportActions().get(1).getString("AppVersion"));
	}

	@Test
	public void useReportsArePostedInBatches() throws Exception {
		// Waits for the use reports flushed at login to finish sending, so the server's count
		// below starts from this test's reports only.
		await("the flush of the login", new Condition() {
			public boolean met() {
				return !ClickthroughServiceImpl.isSending;
			}
		});
		ClickthroughService reports = ClickthroughModuleFactory.getInstance().getClickthroughService();
		for (int i = 0; i < 3; i++) {
			reports.registerUseReport(useReport("Open" + i));
		}
		// After half a second no post has happened, showing that three reports are held back
		// rather than sent.
		Thread.sleep(500);
		assertEquals(0, server.useReports().size());
		// The fourth report completes a batch, and all four are posted together.
		reports.registerUseReport(useReport("Open3"));
		await("the batch", new Condition() {
			public boolean met() {
				return server.useReports().size() == 4;
			}
		});
		// The batch keeps the order in which the reports were registered.
		assertEquals("Open0", server.useReports().get(0).getString("Action"));
	}

	/**
	 * Builds a report for the "Catalogs" view with the given action and every other text field set
	 * to empty.
	 */
	private static UseReportVO useReport(String action) {
		UseReportVO report = new UseReportVO();
		report.postedAt = new Date();
		report.view = "Catalogs";
		report.action = action;
		report.actionParameters = "";
		report.elementName = "";
		report.navigateTo = "";
		report.navigateFrom = "";
		report.location = "";
		return report;
	}
}
