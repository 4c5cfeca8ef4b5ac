/*
 * Library-level test of the feed jobs against the stub platform server. It loads a table feed and
 * a document feed, the document served from a temp folder, logs a subscriber in, and checks that
 * listing for the virtual table module returns only the table feed. After subscribing each feed to
 * its module it polls until the document is downloaded, then reads the table row and the file's
 * text. Finally it stores two download records for a different subscriber to check that their size
 * sum is kept past the int range.
 */
package com.nordenia.leaplibrary;

import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.FeedingModuleFactory;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;
import com.nordenia.stubs.platform.Feed;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The feed jobs: list the account's feeds, subscribe, take the updates into the local tables, download a document */
public class FeedJobsTest extends LibraryTestBase {

	@Test
	public void subscribedFeedsAreSynchronizedAndDownloaded() throws Exception {
		File dir = Files.createTempDirectory("feeds").toFile();
		FileWriter writer = new FileWriter(new File(dir, "guide.txt"));
		writer.write("The sales guide");
		writer.close();
		// The table feed has columns key, value and type with one row; the document feed names
		// guide.txt, which the server takes from dir.
		server.load(new JSONObject().put("feeds", new JSONArray()
				.put(new JSONObject().put("name", "JANGILMORE_Settings").put("type", "Table")
						.put("columns", new JSONArray().put("key").put("value").put("type"))
						.put("rows", new JSONArray().put(new JSONArray().put("color").put("blue").put("String"))))
				.put(new JSONObject().put("name", "JANGILMORE_Documents").put("type", "Document")
						.put("documents", new JSONArray().put(new JSONObject().put("file", "guide.txt"))))), dir);
		server.addSubscriber("bob@example.com", account, PIN, "Bob", "Stone");
		library.getAccountNamedService().login("bob@example.com", account, PIN, true);

		final FeedServiceSync feeds = FeedingModuleFactory.getInstance().getFeedService();
		FeedList tables = feeds.retrieveAvailableFeeds(FeedServiceSync.LEAP_VIRTUAL_TABLE_MODULE);
		assertEquals(1, tables.size());
		// Feed ids are derived from feed names by the stub's name2Id, so the test can name both
		// feeds before they are listed.
		final String settings = Feed.name2Id("JANGILMORE_Settings");
		final String documents = Feed.name2Id("JANGILMORE_Documents");
		assertEquals(settings, tables.get(0).getIdFeed());
		feeds.subscribeToFeed(settings, true, FeedServiceSync.LEAP_VIRTUAL_TABLE_MODULE);
		feeds.subscribeToFeed(documents, true, FeedServiceSync.LEAP_LITE_CONTENT_MANAGEMENT_MODULE);

		// Each check calls resumeDownloads to push pending downloads on, and is met only once one
		// asset exists and its content file is on disk.
		await("the synchronization", new Condition() {
			public boolean met() throws Exception {
				feeds.resumeDownloads();
				return feeds.getAssets(documents).size() == 1
						&& new File(feeds.getAssets(documents).get(0).getContentPath()).isFile();
			}
		});
		// Only key and value are selected; the null arguments leave the query unfiltered and
		// unsorted.
		TableVO table = feeds.queryTable("key,value", settings, null, null);
		assertTrue(table.next());
		assertEquals("blue", table.getValue("value").stringValue());
		table.close();
		AssetContentVO guide = feeds.getAssets(documents).get(0);
		assertEquals("The sales guide", new String(Files.readAllBytes(new File(guide.getContentPath()).toPath()), "UTF-8"));

		// the size of another user's downloads to come goes past 2 GB
		String subscriber = "other-" + library.getProfileService().getCurrentSubscriber();
		for (String asset : new String[] { "big-1", "big-2" }) {
			AssetDownload download = new AssetDownload();
			download.feedId = documents;
			download.assetId = asset;
			download.subscriberId = subscriber;
			download.size = 1500000000L;
			new AssetDownloadDAOImpl().save(download);
		}
		// Two records of 1500000000 bytes sum to 3000000000, past Integer.MAX_VALUE (2147483647),
		// so this equality holds only if the sum is kept as a long.
		assertEquals(3000000000L, new AssetDownloadDAOImpl().sumAssetsSize(subscriber));
	}
}
