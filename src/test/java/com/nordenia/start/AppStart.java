package com.nordenia.start;

import com.nordenia.testing.AppHarness;
import com.nordenia.testing.AppTest;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (not part of the test suite; run it by name):
 *
 * <pre>
 * mvn -B -q test -Dtest=AppStart [-Dstart.data=FILE] [-Dstart.script=FILE|"STEP; STEP..."] [-Dstart.verbose=true]
 *     [-Dstart.qualifiers=DEVICE]
 * </pre>
 *
 * Starts the platform stand-in with the data file (default src/test/resources/start/data.json), launches the
 * app's launcher activity and prints each screen it reaches; then does the steps of the script, one a line
 * (or separated by ";"), printing the screens they lead to. Steps: {@code type FIELD TEXT}, {@code press
 * TARGET [N|IN]} (a view's id name or text, quoted when it has spaces; TARGET@N or N: the n-th of them; IN: the
 * one in the list row or group that shows IN), {@code hold TARGET [N|IN]}, {@code swipe TARGET left|right|up|down},
 * {@code done} (the keyboard's action key), {@code back}, {@code menu}, {@code leave}, {@code return},
 * {@code alarms}, {@code wait TEXT} ({@code wait !TEXT}: until the text is gone), {@code idle SECONDS} (the app runs
 * that long), {@code turn}, {@code eject}, {@code insert}, {@code restart}; "#" starts a comment. The app runs on
 * the host parts the tests have (AppTest).
 */
public class AppStart extends AppTest {

	/** How long "wait" waits: the library's download loop wakes every two minutes, a first session takes a few rounds */
	private static final long WAIT_MS = 8 * 60 * 1000;

	/**
	 * A test only so the test runner sets the app up; it is run by name, as the class comment
	 * shows.
	 */
	@Test
	public void start() throws Exception {
		// the screens go to the console; what the app itself prints only with -Dstart.verbose=true
		PrintStream console = System.out;
		PrintStream err = System.err;
		boolean verbose = Boolean.getBoolean("start.verbose");
		if (!verbose) {
			// Discards every byte, so the app's own output is dropped unless start.verbose is set.
			PrintStream quiet = new PrintStream(new OutputStream() {
				@Override
				public void write(int b) {
				}
			});
			System.setOut(quiet);
			System.setErr(quiet);
		}
		// The harness prints the screens to the saved console, which stays visible while
		// System.out is silenced.
		app.echo(console);
		try {
			// An empty property selects the data bundled under start/.
			String data = System.getProperty("start.data", "");
			if (data.length() > 0) {
				app.load(new File(data));
			} else {
				app.load("start/data.json");
			}
			app.server.setVerbose(verbose);
			// the device: e.g. a tablet's qualifiers (the order tables, private orders)
			String device = System.getProperty("start.qualifiers", "");
			if (device.length() > 0) {
				// Set before app.start so the launched activity already gets the device's
				// resources.
				RuntimeEnvironment.setQualifiers(device);
			}
			app.start();
			for (String step : steps(System.getProperty("start.script", ""))) {
				step(app, step);
			}
			console.println(app.closed() ? "(the app is closed)" : "(end of the script)");
		} catch (Throwable e) {
			console.println("!! " + e.getMessage());
			// Rethrown so the run still fails; finally puts the streams back either way.
			throw e;
		} finally {
			System.setOut(console);
			System.setErr(err);
		}
	}

	/** The steps of a script file, or of a text with steps separated by ";" */
	static List<String> steps(String script) throws Exception {
		List<String> steps = new ArrayList<String>();
		if (script.length() == 0) {
			return steps;
		}
		File file = new File(script);
		// A path to an existing file is read as UTF-8; any other text is the script itself, with
		// ";" as the line break, so a ";" cannot occur inside a step.
		String text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : script.replace(';', '\n');
		for (String line : text.split("\n")) {
			line = line.trim();
			// "#" marks a comment only at the start of a line.
			if (line.length() > 0 && !line.startsWith("#")) {
				steps.add(line);
			}
		}
		return steps;
	}

	static void step(AppHarness app, String step) {
		List<String> words = words(step);
		String verb = words.get(0).toLowerCase();
		// The whole text after the verb, unquoted: "press Log out" gives arg "Log out", words[1]
		// "Log" and in "out".
		String arg = words.size() > 1 ? unquote(step.trim().substring(verb.length()).trim()) : null;
		String in = words.size() > 2 ? words.get(2) : null;
		boolean hold = verb.equals("hold");
		if (verb.equals("type") && words.size() == 3) {
			app.type(words.get(1), words.get(2));
		} else if ((verb.equals("press") || hold) && arg != null) {
			// TARGET N: the n-th; TARGET IN: the target in the row that shows IN (a target with spaces is quoted, or
			// the whole text is one)
			boolean numbered = in != null && in.matches("\\d+");
			// The tail is a row text only when the whole text is not a view, and the first word or
			// the tail names one, or quotes mark the target.
			boolean within = in != null && !numbered && !app.has(arg)
					&& (app.has(words.get(1)) || app.has(in) || step.trim().startsWith(verb + " \"") || step.trim().endsWith("\""));
			// Numbered and row steps tap words[1]; otherwise the whole text is the target, and the
			// first such view is taken.
			app.tap(numbered || within ? words.get(1) : arg, numbered ? Integer.parseInt(in) : 1, within ? in : null, hold);
		} else if (verb.equals("swipe") && in != null) {
			app.swipe(words.get(1), in);
		} else if (verb.equals("turn")) {
			app.turn();
		} else if (verb.equals("eject") || verb.equals("insert")) {
			app.card(verb.equals("insert"));
		} else if (verb.equals("wait") && arg != null && arg.startsWith("!")) {
			app.waitForText(arg.substring(1), WAIT_MS, false);
		} else if (verb.equals("idle") && arg != null && arg.matches("\\d+")) {
			// Seconds in the script; idle takes milliseconds.
			app.idle(Long.parseLong(arg) * 1000);
		} else if (verb.equals("wait") && arg != null) {
			app.waitForText(arg, WAIT_MS, true);
		} else if (verb.equals("done")) {
			app.done();
		} else if (verb.equals("back")) {
			app.back();
		} else if (verb.equals("menu")) {
			app.menu();
		} else if (verb.equals("leave")) {
			app.leave();
		} else if (verb.equals("return")) {
			app.comeBack();
		} else if (verb.equals("alarms")) {
			app.fireAlarms();
		} else if (verb.equals("restart")) {
			try {
				app.restart();
			} catch (Exception e) {
				// step declares no checked exceptions, so the failure of a restart is wrapped.
				throw new IllegalStateException(e);
			}
		} else {
			throw new IllegalArgumentException("unknown step: " + step);
		}
	}

	/** The words of a step: the verb, then the target, then the rest of the line (a word may be quoted) */
	static List<String> words(String step) {
		List<String> words = new ArrayList<String>();
		String rest = step.trim();
		// Only the verb and target are split off; the rest stays whole, so "type note Call me
		// later" gives [type, note, Call me later].
		while (rest.length() > 0 && words.size() < 2) {
			int end;
			if (rest.startsWith("\"")) {
				// A quote with no closing mark runs to the end of the step.
				end = rest.indexOf('"', 1);
				words.add(rest.substring(1, end < 0 ? rest.length() : end));
				end = end < 0 ? rest.length() : end + 1;
			} else {
				end = rest.indexOf(' ');
				end = end < 0 ? rest.length() : end;
				words.add(rest.substring(0, end));
			}
			rest = rest.substring(end).trim();
		}
		if (rest.length() > 0) {
			words.add(unquote(rest));
		}
		return words;
	}

	private static String unquote(String s) {
		// The length check keeps a lone quote mark as it is.
		return s.startsWith("\"") && s.endsWith("\"") && s.length() > 1 ? s.substring(1, s.length() - 1) : s;
	}
}
