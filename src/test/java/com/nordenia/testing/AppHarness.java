package com.nordenia.testing;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.MessageToUserActivity;
import com.nordenia.stubs.platform.PlatformServer;
import com.nordenia.stubs.platform.Subscriber;

import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user meets it, in Robolectric: starts the platform stand-in (on the port of the URL_CENTRAL
 * setting) with the data it is given, launches the launcher activity that the manifest's MAIN/LAUNCHER intent
 * names, runs the main looper while the app's background work goes on, follows each activity the app starts
 * (and finishes, with results), and shows the screen reached: the activity, its fragments, the dialog on top
 * and the visible texts. type/press/back act on the screen by a view's id name or text.
 *
 * One instance per app start; {@link #close()} shuts the library and the stand-in down and puts the statics
 * back as a fresh process has them. {@link #restart()} is a second start of the app in a new process on the
 * same device (the app's files, databases and preferences stay).
 */
public class AppHarness {

	/** How long the screen must stay unchanged, with no work under way, to count as reached */
	private static final long QUIET_MS = 400;
	/**
	 * Upper bound for settle, waitFor and waitForText. When it runs out, the test fails with the
	 * screen described.
	 */
	private static final long TIMEOUT_MS = 60000;

	public final Application application;
	public final PlatformServer server;

	/**
	 * The app's activities, bottom first; the last one is on top.
	 */
	private final List<Entry> stack = new ArrayList<Entry>();
	private final List<String> log = new ArrayList<String>();
	/**
	 * endThreads puts this back before stopping threads, so their ThreadDeath reaches the JVM's
	 * handler, which ignores it, and not a handler the app set.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	private PrintStream echo;
	/**
	 * volatile: ExitTrap sets it on whatever thread called System.exit.
	 */
	private volatile boolean exited;
	private String lastPrinted;
	/**
	 * While away, follow does not show the screen below a top one that finished.
	 */
	private boolean away;
	/** The field last typed into: the keyboard's action key goes to it */
	private EditText typing;
	/**
	 * The main looper's time. run advances it by the wall-clock time since the previous run.
	 */
	private long clock = System.currentTimeMillis();

	/**
	 * An activity of the stack with its starter. caller and requestCode carry its result back when
	 * it finishes.
	 */
	private static final class Entry {
		final ActivityController<? extends Activity> controller;
		final Entry caller;
		/**
		 * -1 when no result is expected. follow delivers results only for codes of 0 or more.
		 */
		final int requestCode;
		/** Started and not stopped (shown, or paused under a dialog-like activity) */
		boolean started;

		Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.requestCode = requestCode;
		}

		Activity activity() {
			return controller.get();
		}

		void stop() {
			// Only a started entry is paused and stopped, so stopping it twice (leave, then a
			// launch) keeps the lifecycle in order.
			if (started) {
				started = false;
				controller.pause().stop();
			}
		}

		void show() {
			// A finishing activity is not brought back.
			if (!started && !activity().isFinishing()) {
				started = true;
				controller.restart().resume().topActivityResumed(true);
				// The device may have turned while this activity was stopped: it gets the change
				// now.
				if (activity().getResources().getConfiguration().orientation != RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation) {
					turned();
				}
			}
		}

		/** The device turned: the activity handles the change (manifest configChanges) or is made again */
		void turned() {
			if (started) {
				controller.configurationChange();
				// A made-again activity has a new window that is not attached yet.
				if (!activity().getWindow().getDecorView().isAttachedToWindow()) {
					// made again: its window is shown as the first one was
					controller.visible();
				}
			}
		}
	}

	/** Starts the stand-in, with no data yet (see load and server's seeding methods) */
	public AppHarness() throws Exception {
		application = RuntimeEnvironment.getApplication();
		// Each harness starts with the statics of a fresh process, whatever an earlier test left.
		Statics.reset(ApplicationBack.class);
		RoboGuice.util.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the device's storage is an SD card (removable)
		ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
		// The platform server takes the port of URL_CENTRAL, so the app's own setting reaches it.
		server = PlatformServer.start(URI.create(application.getString(R.string.URL_CENTRAL)).getPort());
		// From here, a System.exit of the app ends only the app, not the test JVM.
		ExitTrap.arm(this);
	}

	/** Prints each screen reached (as the start command does) */
	public AppHarness echo(boolean on) {
		return echo(on ? System.out : null);
	}

	/** Prints each screen reached, and what is done, to the given stream (null: not at all) */
	public AppHarness echo(PrintStream out) {
		echo = out;
		return this;
	}

	/** Loads a stand-in data file (PlatformServer.load format) from the test resources, e.g. "start/data.json" */
	public AppHarness load(String resource) throws Exception {
		// getResource gives null for an unknown name, so a wrong resource fails here.
		URI uri = getClass().getClassLoader().getResource(resource).toURI();
		server.load(new File(uri));
		return this;
	}

	public AppHarness load(File file) throws Exception {
		server.load(file);
		return this;
	}

	/**
	 * Seeds a user of the app's account (ACCOUNT_CODE) on the stand-in who has set their own PIN, so that a
	 * login goes on to the main screen (without it the app asks for a new PIN). Returns the server's record.
	 */
	public Subscriber addUser(String email, String pin, String firstName, String lastName) throws Exception {
		String account = application.getString(R.string.ACCOUNT_CODE);
		// autoPIN "false" marks the PIN as set by the user, as the method's comment says.
		JSONObject autoPin = new JSONObject().put("KeyName", "autoPIN").put("KeyType", "String").put("KeyValue", "false")
				.put("Application", application.getString(R.string.APPLICATION_CODE)).put("AccountCode", account);
		return server.addSubscriber(new JSONObject().put("email", email).put("account", account).put("pin", pin)
				.put("firstName", firstName).put("lastName", lastName).put("extensions", new JSONArray().put(autoPin)));
	}

	// ---------------------------------------------------------------- the start

	/** Launches the launcher activity of the manifest and waits until a screen is reached */
	public AppHarness start() {
		// setPackage keeps the query to this app's own activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
		List<ResolveInfo> found = application.getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty()) {
			throw new AssertionError("the manifest names no MAIN/LAUNCHER activity");
		}
		// When several activities match, the first one found is started.
		main.setClassName(application, found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		note("start: " + simple(found.get(0).activityInfo.name));
		// -1: the launcher activity returns no result.
		launch(main, null, -1);
		return settle();
	}

	/**
	 * A second start of the app, as after the process ended: closes the screens, shuts the library down, puts
	 * the statics back as a new process has them, and launches the launcher again. Data on the device stays.
	 */
	public AppHarness restart() throws Exception {
		endProcess();
		note("restart");
		return start();
	}

	/**
	 * The process ended while the app was in the background, and the user comes back to it: Android starts a new
	 * process with the screen that was on top, made again from its intent (the launcher is not run first).
	 */
	public AppHarness restartAtTop() throws Exception {
		Activity a = top();
		if (a == null) {
			throw new AssertionError("no screen to come back to");
		}
		// Copied before endProcess finishes the activity that holds it.
		Intent intent = new Intent(a.getIntent());
		endProcess();
		note("restart at " + a.getClass().getSimpleName());
		launch(intent, null, -1);
		return settle();
	}

	/** Ends the app's process: its screens, library and threads go, and its statics are put back as a new process has them */
	private void endProcess() throws Exception {
		// Screens close first, then the library shuts down, then the threads still in app code are
		// stopped. The statics are reset last, so nothing still running sees the fresh values.
		closeScreens();
		shutdownLibrary();
		endThreads();
		Statics.reset(ApplicationBack.class);
		RoboGuice.util.reset();
		// Cleared so the new start is not taken as closed.
		exited = false;
		away = false;
	}

	/** Shuts the app, the library and the stand-in down; the statics are put back as a fresh process has them */
	public void close() throws Exception {
		try {
			closeScreens();
			shutdownLibrary();
		} finally {
			// In finally, so the server's port is freed and the exit trap let go even when closing
			// the screens or the library throws.
			endThreads();
			server.stop();
			ExitTrap.disarm();
			Statics.reset(ApplicationBack.class);
			RoboGuice.util.reset();
		}
	}

	// ---------------------------------------------------------------- running

	/** Runs the main looper and follows started activities until the screen stays the same and no work is under way */
	public AppHarness settle() {
		// The screen counts as reached once the stack, the description and the busy check stay
		// unchanged for QUIET_MS. At 20 ms a pass, that is about 20 quiet passes.
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		long quietSince = System.currentTimeMillis();
		String last = null;
		while (true) {
			run();
			relayout();
			boolean moved = follow();
			// An empty stack describes as "", so a closed app settles too.
			String now = stack.isEmpty() ? "" : describe();
			if (moved || !now.equals(last) || busy()) {
				last = now;
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= QUIET_MS) {
				break;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not settle in " + TIMEOUT_MS / 1000 + " s:\n" + describe());
			}
			pause(20);
		}
		// last is never null here: the first pass always sets it, because null never equals now.
		if (echo != null && !last.equals(lastPrinted)) {
			echo.println(stack.isEmpty() ? "(the app is closed)\n" : last);
			lastPrinted = last;
		}
		return this;
	}

	/** Settles, then waits (running the app) until the given activity is on top */
	public <T extends Activity> T waitFor(Class<T> activity) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		// Returns at once when the activity is already on top.
		while (!activity.isInstance(top())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for " + activity.getSimpleName() + ", the screen is:\n" + describe());
			}
			settle();
			pause(50);
		}
		return activity.cast(top());
	}

	/** Settles, then waits (running the app) until a visible text on the screen contains the given text */
	public AppHarness waitForText(String text) {
		return waitForText(text, TIMEOUT_MS, true);
	}

	/** Waits up to ms until a visible text contains the text (shown), or until none does (e.g. a "Synchronizing…" that ends) */
	public AppHarness waitForText(String text, long ms, boolean shown) {
		long end = System.currentTimeMillis() + ms;
		// The text is sought in the list's string form, so it can also match across two
		// neighbouring texts joined by ", ".
		while (texts().toString().contains(text) != shown) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for the text \"" + text + "\"" + (shown ? "" : " to go") + ", the screen is:\n" + describe());
			}
			settle();
			pause(50);
		}
		return this;
	}

	/** Lets the app run for ms with nothing done, as a user who waits a while does (e.g. for the next download round) */
	public AppHarness idle(long ms) {
		note("idle " + ms / 1000 + " s");
		// Each settle takes at least QUIET_MS, so the time run can go past ms by up to a settle.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			settle();
			pause(50);
		}
		return this;
	}

	// ---------------------------------------------------------------- acting

	/**
	 * Types into a field found by id name or by its text or hint. A PIN field (a group of one-digit fields) gets
	 * the digits one by one, as a keyboard gives them.
	 */
	public AppHarness type(String field, String text) {
		View v = find(field);
		note("type \"" + text + "\" into " + field);
		List<View> edits = new ArrayList<View>();
		if (v instanceof ViewGroup) {
			collect(v, EditText.class, edits);
		}
		// A group with exactly one EditText is treated as a plain field. A group of several is
		// typed into digit by digit.
		if (v instanceof EditText || edits.size() == 1) {
			// a field, or a group of one field (a search box): its text is replaced
			EditText e = (EditText) (edits.size() == 1 ? edits.get(0) : v);
			typing = e;
			e.requestFocus();
			if (e instanceof AutoCompleteTextView) {
				// its suggestions show only in a window that is shown and has focus, as a device's screen on top
				Object window = ReflectionHelpers.getField(e, "mAttachInfo");
				ReflectionHelpers.setField(window, "mWindowVisibility", View.VISIBLE);
				ReflectionHelpers.setField(window, "mHasWindowFocus", true);
			}
			e.setText(text);
		} else if (v instanceof ViewGroup) {
			if (edits.isEmpty()) {
				throw new AssertionError(field + " is no text field:\n" + describe());
			}
			edits.get(0).requestFocus();
			// Each digit goes to the field holding focus, as the app moves focus on. If focus is
			// outside the group, the i-th field gets it, and the last field gets any extra digits.
			// Example: "135792" into six fields, one digit each.
			for (int i = 0; i < text.length(); i++) {
				View focused = v.getRootView().findFocus();
				EditText e = (EditText) (edits.contains(focused) ? focused : edits.get(Math.min(i, edits.size() - 1)));
				e.append(text.substring(i, i + 1));
				// The looper runs after each digit, so the app's watchers move the focus before
				// the next digit.
				run();
			}
		} else {
			throw new AssertionError(field + " is no text field:\n" + describe());
		}
		return settle();
	}

	/** The keyboard's action key (Done, Go, Next... as the field's imeOptions say) on the field last typed into */
	public AppHarness done() {
		if (typing == null || !typing.isShown()) {
			throw new AssertionError("no field typed into is on the screen:\n" + describe());
		}
		note("done on the keyboard");
		int action = typing.getImeOptions() & EditorInfo.IME_MASK_ACTION;
		// A field with no action set gets Done, as a keyboard's default key.
		typing.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
		return settle();
	}

	/** Presses a view (button, check box, list row...) found by id name or by its text */
	public AppHarness press(String target) {
		return tap(target, 1, null, false);
	}

	/**
	 * A finger on the n-th view (from 1) of that id name or text, or on the one in the list row (or the group)
	 * that shows the text "in" (not null); hold: a long press. As Android delivers it: the innermost view under
	 * the finger that reads touches (its own touch listener, or a view of the app's that handles touches itself)
	 * gets them; else the innermost clickable (long-clickable) one is clicked; else the list row it is in gets
	 * the item click (long click).
	 */
	public AppHarness tap(String target, int nth, String in, boolean hold) {
		View v = in != null ? findIn(target, in) : find(target, nth);
		note((hold ? "hold " : "press ") + target + (in != null ? " in " + in : nth > 1 ? " " + nth : ""));
		if (!v.isEnabled()) {
			throw new AssertionError(target + " is disabled:\n" + describe());
		}
		// a touch outside a drop-down list closes it
		for (View popup : popups()) {
			if (!inside(v, popup)) {
				((PopupWindow) ReflectionHelpers.getField(popup, "this$0")).dismiss();
			}
		}
		View child = v;
		// child is the view just below p, so when p is a list, child is the row that holds v.
		for (View p = v; p != null; child = p, p = parent(p)) {
			// a drop-down (spinner) is clicked: it opens its list
			if (p instanceof AdapterView && p != v && !(p instanceof AbsSpinner)) {
				AdapterView<?> list = (AdapterView<?>) p;
				int position = list.getPositionForView(child);
				long id = list.getItemIdAtPosition(position);
				if (!hold) {
					list.performItemClick(child, position, id);
				} else if (list instanceof AbsListView) {
					// the list's own long press: the item long click, else (not handled) the context menu, once
					ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "performLongPress", ReflectionHelpers.ClassParameter.from(View.class, child),
							ReflectionHelpers.ClassParameter.from(int.class, position), ReflectionHelpers.ClassParameter.from(long.class, id));
				} else if (list.getOnItemLongClickListener() == null || !list.getOnItemLongClickListener().onItemLongClick(list, child, position, id)) {
					list.showContextMenuForChild(child);
				}
				return settle();
			}
			// A view with a touch listener, or an app view that reads touches itself, gets a real
			// touch rather than a click, as on a device.
			if (!hold && (touchListener(p) || readsTouches(p))) {
				// Two equal points give ACTION_DOWN and then ACTION_UP at the view's centre.
				stroke(p, new float[] { 0.5f, 0.5f, 0.5f, 0.5f }, 50);
				return settle();
			}
			if (hold ? p.isLongClickable() : p.isClickable()) {
				if (hold) {
					p.performLongClick();
				} else {
					p.performClick();
				}
				return settle();
			}
		}
		// When nothing up the chain is clickable, v itself is clicked anyway.
		if (hold) {
			v.performLongClick();
		} else {
			v.performClick();
		}
		return settle();
	}

	/**
	 * A finger drawn across the view of that id name or text: "left", "right", "up" or "down", from one side to
	 * the other, as when a page is turned or a signature drawn.
	 */
	public AppHarness swipe(String target, String direction) {
		View v = find(target);
		note("swipe " + target + " " + direction);
		// Three points (x, y as parts of the width and height) per direction. Left runs from 0.9
		// to 0.1 of the width through (0.5, 0.3), so the stroke bends.
		float[] path = direction.equals("left") ? new float[] { 0.9f, 0.5f, 0.5f, 0.3f, 0.1f, 0.5f }
				: direction.equals("right") ? new float[] { 0.1f, 0.5f, 0.5f, 0.7f, 0.9f, 0.5f }
				: direction.equals("up") ? new float[] { 0.5f, 0.9f, 0.3f, 0.5f, 0.5f, 0.1f }
				: direction.equals("down") ? new float[] { 0.5f, 0.1f, 0.7f, 0.5f, 0.5f, 0.9f } : null;
		if (path == null) {
			throw new IllegalArgumentException("swipe left, right, up or down, not " + direction);
		}
		stroke(v, path, 50);
		return settle();
	}

	/**
	 * Touches the view down at the first point of the path (parts of its width and height), moves on, lifts at the
	 * last; a finger's moves run through the points in small steps
	 */
	private void stroke(View v, float[] path, long stepMs) {
		// At least 40 px, so a view not laid out (size 0) still gets distinct points. Example: x
		// 0.9 to 0.1 gives 36 px to 4 px.
		float w = Math.max(v.getWidth(), 40), h = Math.max(v.getHeight(), 40);
		long down = SystemClock.uptimeMillis(), t = down;
		for (int i = 0; i < path.length; i += 2) {
			// A repeated point is one step; otherwise the segment is split into 8 moves.
			int steps = i == 0 || (path[i] == path[i - 2] && path[i + 1] == path[i - 1]) ? 1 : 8;
			for (int k = 1; k <= steps; k++) {
				float x = i == 0 ? path[0] : path[i - 2] + (path[i] - path[i - 2]) * k / steps;
				float y = i == 0 ? path[1] : path[i - 1] + (path[i + 1] - path[i - 1]) * k / steps;
				int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 2 && k == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
				// Integer time per step: 50 ms over 8 steps gives 6 ms each, so 48 ms per segment.
				t += i == 0 ? 0 : stepMs / steps;
				// The coordinates are relative to v, because the event is dispatched to v itself.
				MotionEvent e = MotionEvent.obtain(down, t, action, w * x, h * y, 0);
				v.dispatchTouchEvent(e);
				e.recycle();
				run();
			}
		}
	}

	private static boolean touchListener(View v) {
		Object info = ReflectionHelpers.getField(v, "mListenerInfo");
		// mListenerInfo stays null until a listener of any kind is set.
		return info != null && ReflectionHelpers.getField(info, "mOnTouchListener") != null;
	}

	/** A view of the app's own that handles touches itself (pop-up fields, drawing and page views) */
	private static boolean readsTouches(View v) {
		try {
			// getMethod gives the most derived public onTouchEvent. If an app class declares it,
			// the view handles touches itself.
			return v.getClass().getMethod("onTouchEvent", MotionEvent.class).getDeclaringClass().getName().startsWith("com.nordenia.");
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/** Turns the device (portrait to landscape and back): the screen on top gets the configuration change */
	public AppHarness turn() {
		boolean land = application.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		note("turn the device to " + (land ? "portrait" : "landscape"));
		// The "+" qualifier changes only the orientation of the current configuration.
		RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
		if (!stack.isEmpty()) {
			// Only the top screen turns now. The ones below catch up in show() when they come
			// back.
			stack.get(stack.size() - 1).turned();
		}
		return settle();
	}

	/** The SD card is taken out (eject) or put back: the storage state changes and the host's broadcasts are sent */
	public AppHarness card(boolean in) {
		note(in ? "the SD card is put in" : "the SD card is taken out");
		Uri card = Uri.fromFile(Environment.getExternalStorageDirectory());
		if (!in) {
			// EJECT is sent while the card still counts as mounted, and REMOVED after the state
			// changed, in the order the host sends them.
			application.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, card));
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			application.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, card));
		} else {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			application.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
		}
		return settle();
	}

	/** Opens the menu (the left drawer), as the menu button of the action bar does */
	public AppHarness menu() {
		note("menu");
		View v = top() == null ? null : top().findViewById(R.id.drawer_layout);
		if (!(v instanceof DrawerLayout)) {
			throw new AssertionError("no menu on the screen:\n" + describe());
		}
		((DrawerLayout) v).openDrawer(Gravity.LEFT);
		return settle();
	}

	/**
	 * Logs in from the start with a user name and PIN, as a user on this device does: launches the app, goes
	 * from the first-run screen back to the login screen when the device has no known user, types the user
	 * name and the PIN and waits for the screen after the login.
	 */
	public AppHarness login(String username, String pin) {
		if (top() == null) {
			start();
		}
		if (!has("stencil__authenticator_login_pin_edit")) {
			back();
		}
		type("stencil__authenticator_login_username_edit", username);
		// No button is pressed: typing the full PIN starts the login. The tests rely on this.
		return type("stencil__authenticator_login_pin_edit", pin);
	}

	/**
	 * {@link #login} and on to the main screen: the messages to the user shown after the login are read
	 * through (their Next/Close buttons pressed). Returns the main activity; a dialog it opens stays shown.
	 */
	public MainActivity loginToMain(String username, String pin) {
		login(username, pin);
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		// Bounded by the timeout; waitFor afterwards fails with the screen described.
		while (!(top() instanceof MainActivity) && System.currentTimeMillis() < end) {
			// Close is tried first, so the last page ends the messages instead of going back.
			if (top() instanceof MessageToUserActivity && dialog() != null && (has("Close") || has("Next"))) {
				press(has("Close") ? "Close" : "Next");
			} else {
				settle();
			}
		}
		return waitFor(MainActivity.class);
	}

	/** The home key: the app goes to the background (its screen on top is stopped) */
	public AppHarness leave() {
		note("leave the app");
		if (!stack.isEmpty()) {
			// Only the top is stopped; the screens below were stopped when the next one launched.
			stack.get(stack.size() - 1).stop();
		}
		away = true;
		return settle();
	}

	/** Back to the app from the background: its screen on top is shown again */
	public AppHarness comeBack() {
		note("come back to the app");
		away = false;
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).show();
		}
		return settle();
	}

	/**
	 * Lets the alarms the app set go off (e.g. the session timeout set when the app went to the background),
	 * as if their time had come.
	 */
	public AppHarness fireAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a; (a = alarms.peekNextScheduledAlarm()) != null;) {
			note("alarm goes off");
			alarms.fireAlarm(a);
		}
		return settle();
	}

	/** The back key: to the dialog on top, else to the activity on top */
	public AppHarness back() {
		note("back");
		Dialog d = dialog();
		if (d != null) {
			// Back goes to the dialog when one is shown, as the key reaches the front window.
			d.onBackPressed();
		} else if (top() != null) {
			top().onBackPressed();
		}
		return settle();
	}

	// ---------------------------------------------------------------- what is on the screen

	/** The activity on top, or null when the app is closed */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
	}

	/** The dialog shown on top, or null */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Newest first. The list can hold dismissed dialogs, so isShowing picks the one still
		// shown.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** Whether the app ended its process (System.exit) or closed its last screen */
	public boolean closed() {
		return exited || stack.isEmpty();
	}

	/** The visible texts of the screen on top (the dialog's when one is shown, after a drop-down list's), in layout order */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		for (View root : roots()) {
			texts(root, out);
		}
		return out;
	}

	/** The screen as the start command prints it */
	public String describe() {
		StringBuilder s = new StringBuilder();
		Activity a = top();
		if (a == null) {
			return "(the app is closed)\n";
		}
		s.append("== ").append(a.getClass().getSimpleName());
		if (a instanceof FragmentActivity) {
			List<Fragment> fragments = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
			// getFragments can be null, so null is checked before the loop.
			for (int i = 0; fragments != null && i < fragments.size(); i++) {
				Fragment f = fragments.get(i);
				// Dialog fragments are left out here; their dialog is described on its own below.
				if (f != null && f.isAdded() && !(f instanceof android.support.v4.app.DialogFragment)) {
					s.append(" / ").append(f.getClass().getSimpleName());
				}
			}
		}
		s.append('\n');
		List<String> body = new ArrayList<String>();
		texts(a.getWindow().getDecorView(), body);
		for (String t : body) {
			s.append("   ").append(t).append('\n');
		}
		Dialog d = dialog();
		if (d != null) {
			List<String> dt = new ArrayList<String>();
			texts(d.getWindow().getDecorView(), dt);
			s.append("   +- dialog").append(d instanceof ProgressDialog ? " (progress)" : "").append(":\n");
			for (String t : dt) {
				s.append("   |  ").append(t).append('\n');
			}
		}
		for (View popup : popups()) {
			List<String> pt = new ArrayList<String>();
			texts(popup, pt);
			s.append("   +- drop-down list:\n");
			for (String t : pt) {
				s.append("   |  ").append(t).append('\n');
			}
		}
		return s.toString();
	}

	/** What the harness did and saw, in order (starts, actions, activities started) */
	public List<String> log() {
		return Collections.unmodifiableList(log);
	}

	/** A view of the screen on top (the dialog's first) by id name or text; fails when there is none */
	public View find(String target) {
		return find(target, 1);
	}

	/** "TARGET@N": the n-th view of that id name or text */
	private static final Pattern NTH = Pattern.compile("(.+)@(\\d+)");

	/**
	 * The n-th view (from 1) of the screen on top (the dialog's first) by id name or text. When fewer are laid
	 * out, a list that holds more of them in its rows is scrolled to the row, as a finger does. Fails when there is none.
	 */
	public View find(String target, int nth) {
		Matcher n = NTH.matcher(target);
		// Parsed only for nth 1, so a target with an explicit nth above 1 is taken literally.
		// Example: "Delete@2" is the second "Delete".
		if (nth == 1 && n.matches()) {
			return find(n.group(1), Integer.parseInt(n.group(2)));
		}
		// Runs the looper and takes started activities first, so a screen opened by the last step
		// is the one searched.
		settleIfIdle();
		List<View> found = matches(target);
		View v = found.size() >= nth ? found.get(nth - 1) : scrollTo(target, nth, found, null);
		if (v == null) {
			throw new AssertionError("no \"" + target + "\"" + (nth > 1 ? " " + nth : "") + " on the screen:\n" + describe());
		}
		return v;
	}

	/**
	 * The view by id name or text in the list row (else the nearest group) that also holds the view or text "in";
	 * "in" a list (by id name): the view in that list. A list row laid out comes first, then a row of a list
	 * scrolled to (not laid out yet), then a group outside the lists.
	 */
	public View findIn(String target, String in) {
		settleIfIdle();
		List<View> places = matches(in);
		// Rows laid out come first, then rows scrolled to, then the nearest group.
		View v = within(places, target, true);
		if (v == null) {
			v = scrollTo(target, 1, new ArrayList<View>(), in);
		}
		if (v == null) {
			if (places.isEmpty()) {
				// find fails here when "in" is nowhere on the screen.
				places.add(find(in));
			}
			v = within(places, target, false);
		}
		if (v != null) {
			return v;
		}
		throw new AssertionError("no \"" + target + "\" with \"" + in + "\" on the screen:\n" + describe());
	}

	/** The target in the list row (or the list) of one of the places, else (not rowsOnly) in its nearest group; null when none holds it */
	private static View within(List<View> places, String target, boolean rowsOnly) {
		for (View place : places) {
			boolean row = false;
			for (View g = place; g != null && !row; g = parent(g)) {
				row = g instanceof AdapterView;
			}
			// Climbs from place and stops below the first enclosing list, so a row is searched
			// before the whole list. A place that is itself a list is searched whole.
			for (View g = place; g != null && (row || !rowsOnly) && (g == place || !(g instanceof AdapterView)); g = parent(g)) {
				List<View> found = new ArrayList<View>();
				matches(g, target, found, true);
				if (!found.isEmpty()) {
					return found.get(0);
				}
			}
		}
		return null;
	}

	/** Whether a view by id name or text is on the screen */
	public boolean has(String target) {
		return !matches(target).isEmpty();
	}

	// ---------------------------------------------------------------- internals

	/**
	 * Lays a window out again when a layout request stopped short of it (a view asked for layout while a layout
	 * pass ran): the window is asked again, as the next frame does.
	 */
	private void relayout() {
		for (View root : roots()) {
			if (root.isLayoutRequested()) {
				// Asking again reaches the root, so the next looper pass lays it out.
				root.requestLayout();
			}
		}
	}

	private void settleIfIdle() {
		run();
		follow();
	}

	/** Runs the main looper, its clock kept in step with the time that passed (so delayed work and frames run) */
	private void run() {
		long now = System.currentTimeMillis();
		// Clamped to 1..1000 ms. A 3 s gap advances the looper only 1 s, and each run advances it
		// at least 1 ms.
		long step = Math.max(1, Math.min(now - clock, 1000));
		clock = now;
		try {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			// the drawing pass the host would do: drawers slide on computeScroll
			if (top() != null) {
				List<View> drawers = new ArrayList<View>();
				collect(top().getWindow().getDecorView(), DrawerLayout.class, drawers);
				for (View d : drawers) {
					d.computeScroll();
				}
			}
		} catch (ExitTrap.Exit e) {
			// System.exit inside a posted task lands here and marks the app as ended.
			exited = true;
		}
	}

	/** The shown views of that id name or text: the dialog's, then the screen's; by id before by text */
	private List<View> matches(String target) {
		List<View> found = new ArrayList<View>();
		for (View root : roots()) {
			matches(root, target, found, true);
		}
		return found;
	}

	/**
	 * The windows a step acts on: a drop-down list shown (a spinner's, a field's suggestions), then the dialog on
	 * top, else the screen (a user can't reach the screen under a dialog)
	 */
	private List<View> roots() {
		// Drop-down lists come first, the last opened first, so they win over the screen under
		// them.
		List<View> roots = popups();
		Dialog d = dialog();
		if (d != null) {
			roots.add(d.getWindow().getDecorView());
		} else if (top() != null) {
			roots.add(top().getWindow().getDecorView());
		}
		return roots;
	}

	/** The drop-down lists (popup windows of a list; not a field's error) shown, the last opened first */
	private static List<View> popups() {
		List<View> popups = new ArrayList<View>();
		try {
			Object windows = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
			for (View root : ReflectionHelpers.<List<View>>getField(windows, "mViews")) {
				// PopupWindow's decor view. A field's error popup holds no list, so it is skipped.
				if (root.getClass().getName().endsWith("PopupDecorView") && root.isShown()) {
					List<View> lists = new ArrayList<View>();
					collect(root, AbsListView.class, lists);
					if (!lists.isEmpty()) {
						popups.add(0, root);
					}
				}
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return popups;
	}

	/** Adds the views under root of that id name, then those of that text (or hint); shown: on the screen, else visible in root */
	private static void matches(View root, String target, List<View> out, boolean shown) {
		List<View> all = new ArrayList<View>();
		collect(root, View.class, all);
		for (View v : all) {
			// Id matches are added before text matches, so a view matched by id comes first.
			if ((shown ? v.isShown() : visibleIn(v, root)) && v.getId() != View.NO_ID && target.equals(idName(v))) {
				out.add(v);
			}
		}
		for (View v : all) {
			if ((shown ? v.isShown() : visibleIn(v, root)) && v instanceof TextView) {
				TextView t = (TextView) v;
				// Case-insensitive and trimmed. The hint counts only while the field is empty.
				if (target.equalsIgnoreCase(String.valueOf(t.getText()).trim())
						|| (t.getText().length() == 0 && t.getHint() != null && target.equalsIgnoreCase(t.getHint().toString().trim()))) {
					out.add(v);
				}
			}
		}
	}

	private static boolean visibleIn(View v, View root) {
		// Checks visibility only up to root, because rows built off screen are not attached and
		// isShown is false for them.
		for (; v != null; v = v == root ? null : parent(v)) {
			if (v.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Scrolls a list (or grid) of the screen to the row that holds the n-th view of that id name or text (in: in
	 * a row that also shows "in"), when the rows laid out don't (found: the views laid out), and returns it; null
	 * when no list holds it.
	 */
	private View scrollTo(String target, int nth, List<View> found, String in) {
		for (View root : roots()) {
			List<View> lists = new ArrayList<View>();
			collect(root, AdapterView.class, lists);
			for (View l : lists) {
				// Spinners are skipped: their rows live in a popup, not in the view itself.
				if (l instanceof AbsSpinner) {
					continue;
				}
				AdapterView<?> list = (AdapterView<?>) l;
				int needed = nth;
				// Matches laid out outside this list count toward nth. Example: nth 5 with 3
				// found, 1 of them outside the list, leaves 4 to find in the list's rows.
				for (View f : found) {
					needed -= inside(f, list) ? 0 : 1;
				}
				Adapter adapter = list.getAdapter();
				for (int i = 0; list.isShown() && adapter != null && needed > 0 && i < adapter.getCount(); i++) {
					List<View> inRow = new ArrayList<View>();
					// A row built off screen with no view to reuse, only to test whether it
					// matches; hence shown is false.
					View row = adapter.getView(i, null, list);
					matches(row, target, inRow, false);
					if (in != null && !inRow.isEmpty()) {
						List<View> shows = new ArrayList<View>();
						matches(row, in, shows, false);
						// With "in" given, a row that does not also show it counts as no match.
						inRow = shows.isEmpty() ? shows : inRow;
					}
					if (!inRow.isEmpty() && --needed == 0) {
						// setSelection scrolls to the row, and settle lays it out, before the
						// laid-out children are searched for position i.
						list.setSelection(i);
						list.requestLayout();
						settle();
						inRow.clear();
						for (int c = 0; c < list.getChildCount(); c++) {
							if (list.getPositionForView(list.getChildAt(c)) == i) {
								matches(list.getChildAt(c), target, inRow, true);
							}
						}
						return inRow.isEmpty() ? null : inRow.get(0);
					}
				}
			}
		}
		return null;
	}

	private static boolean inside(View v, View group) {
		for (; v != null; v = parent(v)) {
			if (v == group) {
				return true;
			}
		}
		return false;
	}

	private static View parent(View v) {
		// The root's parent is the view root, which is not a View, so the walk ends there.
		return v.getParent() instanceof View ? (View) v.getParent() : null;
	}

	private static void collect(View v, Class<?> type, List<View> out) {
		if (type.isInstance(v)) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), type, out);
			}
		}
	}

	private static void texts(View v, List<String> out) {
		texts(v, out, false);
	}

	/** Adds the texts of v's visible views; inDrawer: v is a closed drawer, whose own hiding is passed over */
	private static void texts(View v, List<String> out, boolean inDrawer) {
		// A closed drawer is INVISIBLE, not GONE, so inDrawer passes over its hiding but still
		// skips GONE views.
		if (inDrawer ? v.getVisibility() == View.GONE : !v.isShown()) {
			return;
		}
		if (v instanceof DrawerLayout) {
			// a closed drawer (the menu) is hidden: say what it holds in one line
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View c = g.getChildAt(i);
				// Gravity 0 marks the drawer's content; any other gravity is a drawer.
				if (((DrawerLayout.LayoutParams) c.getLayoutParams()).gravity == 0) {
					texts(c, out);
				} else if (c.getVisibility() != View.GONE) {
					List<String> items = new ArrayList<String>();
					texts(c, items, true);
					if (!items.isEmpty()) {
						out.add((c.getVisibility() == View.VISIBLE ? "(menu, open: " : "(menu: ") + join(items) + ")");
					}
				}
			}
			return;
		}
		// A PIN group prints as one line with its id, not one line per digit.
		if (v instanceof ViewGroup && v.getId() != View.NO_ID && isPin((ViewGroup) v)) {
			out.add("[PIN] #" + idName(v));
			return;
		}
		if (v instanceof WebView) {
			out.add("(web page " + ((WebView) v).getUrl() + ")");
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = String.valueOf(t.getText()).trim();
			if (v instanceof EditText) {
				out.add((text.length() > 0 ? "[" + text + "]" : t.getHint() != null ? "[(" + t.getHint() + ")]" : "[ ]")
						+ (v.getId() != View.NO_ID ? " #" + idName(v) : ""));
			} else if (v instanceof CompoundButton) {
				out.add((((CompoundButton) v).isChecked() ? "(x) " : "( ) ") + text);
			} else if (text.length() > 0) {
				// Clickable texts are put in angle brackets; the tests compare strings such as
				// "<OK>".
				out.add(v.isClickable() ? "<" + text + ">" : text);
			}
			if (t.getError() != null) {
				out.add("  ! " + t.getError());
			}
		}
		if (v instanceof ViewGroup && !(v instanceof EditText)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (!inDrawer || g.getChildAt(i).getVisibility() == View.VISIBLE) {
					texts(g.getChildAt(i), out, inDrawer);
				}
			}
		}
	}

	/** A group of one-character fields only, as a PIN field is */
	private static boolean isPin(ViewGroup g) {
		int edits = 0;
		for (int i = 0; i < g.getChildCount(); i++) {
			if (!(g.getChildAt(i) instanceof EditText)) {
				return false;
			}
			edits++;
		}
		// More than one field, so a group with a single field, or an empty group, is not a PIN.
		return edits > 1;
	}

	private static String join(List<String> texts) {
		StringBuilder s = new StringBuilder();
		for (String t : texts) {
			// Example: "<Home>" joins as "Home".
			s.append(s.length() > 0 ? " | " : "").append(t.replaceAll("^<(.*)>$", "$1"));
		}
		return s.toString();
	}

	private static String idName(View v) {
		try {
			// Views with ids that have no resource name throw here, and get null.
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return null;
		}
	}

	/** Work under way: a progress dialog shown, or one of the app's background tasks running */
	private boolean busy() {
		if (dialog() instanceof ProgressDialog) {
			return true;
		}
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			if (t == Thread.currentThread()) {
				continue;
			}
			// a task of the app (AsyncTask, RoboAsyncTask executor) in any state, or any thread of it running
			boolean task = t.getName().startsWith("AsyncTask") || t.getName().startsWith("pool-");
			if (task || t.getState() == Thread.State.RUNNABLE) {
				for (StackTraceElement f : e.getValue()) {
					String c = f.getClassName();
					// The platform server's and the harness's own code is left out, so their
					// threads never keep the app busy.
					if (c.startsWith("com.nordenia.") && !c.startsWith("com.nordenia.stubs.") && !c.startsWith("com.nordenia.testing.")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Takes the activities started and finished since the last look; true when the stack changed */
	private boolean follow() {
		boolean moved = false;
		// After an exit, all screens are closed once; the stack is then empty, so this does not
		// repeat.
		if (exited && !stack.isEmpty()) {
			note("the app ended its process");
			closeScreens();
			return true;
		}
		org.robolectric.shadows.ShadowApplication instrumentation = shadowOf(application);
		List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
		for (ShadowActivity.IntentForResult r; (r = instrumentation.getNextStartedActivityForResult()) != null;) {
			// Inserted at the front, so the list is the reverse of the order they are taken.
			started.add(0, r);
		}
		// The plain started-intent queue is emptied too, so no intent is taken again later.
		instrumentation.clearNextStartedActivities();
		for (ShadowActivity.IntentForResult r : started) {
			// The caller is the top at launch time, so a second intent in the same batch has the
			// first as its caller.
			Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			launch(r.intent, caller, r.requestCode);
			moved = true;
		}
		// Walks from the top down, so removing an entry keeps the lower indexes valid.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			if (e.activity().isFinishing() || e.activity().isDestroyed()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				note("finished " + e.activity().getClass().getSimpleName());
				end(e);
				// The result goes only to a caller still on the stack that asked with a code of 0
				// or more.
				if (e.caller != null && e.requestCode >= 0 && stack.contains(e.caller)) {
					ShadowActivity s = shadowOf(e.activity());
					shadowOf(e.caller.activity()).callOnActivityResult(e.requestCode, s.getResultCode(), s.getResultIntent());
				}
				if (wasTop && !stack.isEmpty() && !away) {
					stack.get(stack.size() - 1).show();
				}
				moved = true;
			}
		}
		return moved;
	}

	private void launch(Intent intent, Entry caller, int requestCode) {
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
		// Implicit intents are resolved through the package manager.
		if (name == null) {
			ResolveInfo r = application.getPackageManager().resolveActivity(intent, 0);
			name = r != null && r.activityInfo != null ? r.activityInfo.name : null;
		}
		Class<? extends Activity> type = null;
		try {
			type = name == null ? null : Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			type = null;
		}
		if (type == null) {
			// Intents that resolve to no activity class of the test classpath are only logged.
			note("outside the app: " + intent);
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			// CLEAR_TASK: all screens go before the new one starts.
			closeScreens();
		}
		note("started " + type.getSimpleName());
		if (!stack.isEmpty()) {
			// the screen below stops before the next one runs, also one that finished as it started it (stopped later,
			// its onStop saw what the next one had done meanwhile)
			stack.get(stack.size() - 1).stop();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		Entry entry = new Entry(controller, caller, requestCode);
		stack.add(entry);
		try {
			// as Android does: an activity that finishes in onCreate is destroyed without being started
			controller.create();
			if (!controller.get().isFinishing()) {
				controller.start().postCreate(null).resume().visible().topActivityResumed(true);
				entry.started = true;
			}
		} catch (ExitTrap.Exit e) {
			exited = true;
		}
	}

	private void end(Entry e) {
		try {
			// An activity already destroyed is not driven again.
			if (!e.activity().isDestroyed()) {
				e.stop();
				e.controller.destroy();
			}
		} catch (ExitTrap.Exit x) {
			exited = true;
		} catch (RuntimeException x) {
			// an activity that was never resumed can't be paused: destroy it as it is
			try {
				e.controller.destroy();
			} catch (RuntimeException ignored) {
				note("could not destroy " + e.activity().getClass().getSimpleName() + ": " + ignored);
			}
		}
	}

	private void closeScreens() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.remove(i);
			// Finished first, so its teardown sees isFinishing true, as on a device.
			if (!e.activity().isFinishing()) {
				e.activity().finish();
			}
			end(e);
		}
		// Lets the work posted by the teardown run.
		run();
	}

	private void shutdownLibrary() throws InterruptedException {
		MobileLibraryManager library = MobileLibraryFactory.getInstance();
		// Nothing to shut down when the library never started.
		if (!library.isInitialized()) {
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		library.shutdown(new MobileLibraryManagerDelegate() {
			public void startupSuccessful() {
			}

			public void startupFailed(LeapError error) {
			}

			public void startupDetectedNonCriticalError(LeapError error) {
			}

			public void shutdownSuccessful() {
				done.countDown();
			}

			public void shutdownFailed(LeapError error) {
				done.countDown();
			}
		});
		// Waits at most 30 s and goes on whether the shutdown succeeded, failed or never answered.
		done.await(30, TimeUnit.SECONDS);
	}

	/**
	 * Ends the threads still running the app's code, as the end of its process does (the library leaves its
	 * download and notification loops running after shutdown).
	 */
	@SuppressWarnings({ "deprecation", "removal" })
	private void endThreads() {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			if (t == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement f : e.getValue()) {
				String c = f.getClassName();
				if (c.startsWith("com.nordenia.") && !c.startsWith("com.nordenia.stubs.") && !c.startsWith("com.nordenia.testing.")) {
					// The first app frame found is enough; the thread is stopped once.
					t.stop();
					break;
				}
			}
		}
	}

	private void note(String what) {
		log.add(what);
		if (echo != null) {
			echo.println("-- " + what);
		}
	}

	static String simple(String className) {
		return className.substring(className.lastIndexOf('.') + 1);
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Turns the app's System.exit into an "app ended" the harness sees; the test JVM goes on */
	static final class ExitTrap extends SecurityManager {
		static final class Exit extends SecurityException {
			private static final long serialVersionUID = 1L;

			Exit() {
				super("the app called System.exit");
			}
		}

		/**
		 * volatile: checkExit reads it on whichever thread calls System.exit.
		 */
		private static volatile AppHarness current;

		@SuppressWarnings("removal")
		static synchronized void arm(AppHarness harness) {
			current = harness;
			// The manager is installed once per JVM; later harnesses only set current.
			if (!(System.getSecurityManager() instanceof ExitTrap)) {
				System.setSecurityManager(new ExitTrap());
			}
		}

		static void disarm() {
			// The manager stays installed; with current null, an exit goes through as usual.
			current = null;
		}

		@Override
		public void checkExit(int status) {
			AppHarness h = current;
			if (h != null) {
				h.exited = true;
				// Thrown up the app's stack; run, launch and end catch it.
				throw new Exit();
			}
		}

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}
	}
}
