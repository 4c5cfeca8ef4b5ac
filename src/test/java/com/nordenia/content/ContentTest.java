package com.nordenia.content;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stubs.platform.Subscriber;
import com.nordenia.testing.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static org.junit.Assert.assertTrue;

/**
 * The start of the content jobs: the content feeds on the platform stand-in (content/data.json), Ann as a user with
 * English content, logged in from the app's start; and the few screen actions the harness lacks.
 */
abstract class ContentTest extends AppTest {

	static final String EMAIL = "ann@example.com";
	static final String PIN = "135792";

	String account;
	String application;
	Subscriber ann;

	/** Puts the content feeds and Ann on the stand-in; she has asked for a merchant account already */
	void seed() throws Exception {
		seed(true);
	}

	void seed(boolean askedForMerchantAccount) throws Exception {
		account = app.application.getString(R.string.ACCOUNT_CODE);
		application = app.application.getString(R.string.APPLICATION_CODE);
		app.load("content/data.json");
		ann = app.server.subscriber(EMAIL);
		if (askedForMerchantAccount) {
			// the main screen doesn't offer it then
			ann.setExtension("HasBeenRequestedMerchantAccount", "true", application, account);
		}
	}

	/** Seeds, logs Ann in from the start and waits until the content has come (the videos' feed comes last) */
	void loginWithContent() throws Exception {
		seed();
		app.login(EMAIL, PIN);
		app.waitFor(MainActivity.class);
		sync("Spring collection");
		open("Videos");
		sync("Product intro");
	}

	/**
	 * Runs the app until the screen shows the text. The library's download loop wakes every two minutes to
	 * fetch the feeds subscribed since; it is woken now, as that timer would.
	 */
	void sync(String text) throws Exception {
		// Gives up after 60 seconds with a description of the screen.
		for (long end = System.currentTimeMillis() + 60000; !app.texts().toString().contains(text);) {
			assertTrue("waited for \"" + text + "\":\n" + app.describe(), System.currentTimeMillis() < end);
			FeedServiceSync.getInstance().resumeDownloads();
			relayout();
			// Polls every 200 ms.
			Thread.sleep(200);
		}
	}

	/** Opens a menu item (scrolled into view as a finger does) */
	void open(String item) {
		app.menu();
		((ListView) app.top().findViewById(R.id.left_drawer)).setSelection(menuRow(item));
		relayout();
		app.press(item);
		relayout();
	}

	/** The unread count a menu item shows ("" for none) */
	String count(String item) {
		ListView menu = (ListView) app.top().findViewById(R.id.left_drawer);
		// Builds a fresh row from the adapter, so this works for rows scrolled off the screen.
		TextView count = (TextView) menu.getAdapter().getView(menuRow(item), null, menu).findViewById(R.id.stencil__menuitem_count);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	private int menuRow(String item) {
		ListView menu = (ListView) app.top().findViewById(R.id.left_drawer);
		for (int i = 0; i < menu.getCount(); i++) {
			// Rows with no title view, such as headers, are skipped.
			TextView title = (TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.stencil__menuitem_title);
			if (title != null && item.equals(title.getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** The business messages of a type (without the account code in front) the stand-in received */
	List<JSONObject> received(String type) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject m : app.server.received()) {
			// MessageType is the account code followed by the type.
			if (m.optString("MessageType").equals(account + type)) {
				found.add(m);
			}
		}
		return found;
	}

	/** The fragment on the main screen */
	String screen() {
		Fragment f = ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// null when the content frame holds no fragment.
		return f == null ? null : f.getClass().getSimpleName();
	}

	/** The first view of a kind on the screen on top */
	<T extends View> T view(Class<T> type) {
		return first(app.top().getWindow().getDecorView(), type);
	}

	/**
	 * Searches depth first, and the root itself counts.
	 */
	private static <T extends View> T first(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = first(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks a view itself (the harness's press clicks the row of a list or grid the view sits in) */
	void click(String target) {
		app.find(target).performClick();
		relayout();
	}

	/** Touches a view (down, then up), as a finger does on views that read touches rather than clicks */
	void touch(String target) {
		View v = app.find(target);
		long now = SystemClock.uptimeMillis();
		// Sent straight to the view, so (1,1) is near its own top left; the up follows 50 ms
		// later.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		relayout();
	}

	/**
	 * Lays the screen out again when a layout request stopped short of the window (a view asked for layout
	 * while a layout pass ran): the window is asked again, as the next frame would.
	 */
	void relayout() {
		app.settle();
		View decor = app.top() == null ? null : app.top().getWindow().getDecorView();
		if (decor != null && decor.isLayoutRequested()) {
			// Asked again once no layout pass is running, so the request reaches the window.
			decor.requestLayout();
			app.settle();
		}
	}
}
