package com.nordenia.testing;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Puts the process-wide state the app keeps in statics back as a fresh process has it: every static field of
 * the app's initialised classes (main code and stand-ins) gets the value its class initialiser gives it, read
 * from a copy of the class loaded afresh in a throw-away class loader; static final collections get their
 * fresh content. Classes not yet initialised are left alone.
 */
final class Statics {

	private static File root;
	private static List<String> names;

	private Statics() {
	}

	static void reset(Class<?> anyAppClass) throws Exception {
		ClassLoader live = anyAppClass.getClassLoader();
		if (names == null) {
			String resource = anyAppClass.getName().replace('.', '/') + ".class";
			String path = new File(live.getResource(resource).toURI()).getPath();
			// Strips the class's relative path to leave the classes directory. For example,
			// ".../classes/com/nordenia/App.class" minus "com/nordenia/App.class" leaves
			// ".../classes/". This needs a file: URL, not one inside a jar.
			root = new File(path.substring(0, path.length() - resource.length()));
			names = new ArrayList<String>();
			list(root, "", names);
		}
		// A new loader for each reset, so every fresh class runs its initialiser again.
		Fresh fresh = new Fresh(new URL[] { root.toURI().toURL() }, live, names);
		sun.misc.Unsafe unsafe = unsafe();
		for (String name : names) {
			Class<?> c;
			try {
				// Passing false here keeps the lookup from running the live class's initialiser.
				c = Class.forName(name, false, live);
			} catch (Throwable e) {
				continue;
			}
			// When this is true the live class is not yet initialised, and its initialiser will
			// set its statics itself.
			if (unsafe.shouldBeInitialized(c)) {
				continue;
			}
			Class<?> f = null;
			for (Field field : c.getDeclaredFields()) {
				int m = field.getModifiers();
				if (!Modifier.isStatic(m) || field.isSynthetic() || field.isEnumConstant()) {
					continue;
				}
				boolean isFinal = Modifier.isFinal(m);
				// Other finals cannot be set, so only collections and maps are refilled in place.
				if (isFinal && !Collection.class.isAssignableFrom(field.getType()) && !Map.class.isAssignableFrom(field.getType())) {
					continue;
				}
				try {
					if (f == null) {
						// Initialising the fresh copy runs its static initialiser, once per class
						// and only when a field needs it.
						f = Class.forName(name, true, fresh);
					}
					Field ff = f.getDeclaredField(field.getName());
					ff.setAccessible(true);
					field.setAccessible(true);
					Object value = ff.get(null);
					if (isFinal) {
						refill(field.get(null), value);
					} else {
						// An object of a class loaded by fresh is of a different class to live
						// code, so null is stored instead.
						field.set(null, value == null || value.getClass().getClassLoader() != fresh ? value : null);
					}
				} catch (Throwable e) {
					// A failing field is reported and skipped; the remaining fields are still
					// reset.
					System.err.println("harness: could not reset " + name + "." + field.getName() + ": " + e);
				}
			}
		}
		fresh.close();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void refill(Object target, Object content) {
		if (target instanceof Collection && content instanceof Collection) {
			((Collection) target).clear();
			((Collection) target).addAll((Collection) content);
		} else if (target instanceof Map && content instanceof Map) {
			((Map) target).clear();
			((Map) target).putAll((Map) content);
		}
	}

	private static void list(File dir, String prefix, List<String> out) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String n = files[i].getName();
			if (files[i].isDirectory()) {
				list(files[i], prefix + n + ".", out);
			} else if (n.endsWith(".class") && !n.equals("R.class") && !n.startsWith("R$") && !prefix.startsWith("android")) {
				out.add(prefix + n.substring(0, n.length() - 6));
			}
		}
	}

	private static sun.misc.Unsafe unsafe() throws Exception {
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return (sun.misc.Unsafe) f.get(null);
	}

	/**
	 * Loads the app's classes itself (child first), everything else (the support library unpacked next to them
	 * too) through the app's loader
	 */
	private static final class Fresh extends URLClassLoader {
		private final Set<String> own;

		Fresh(URL[] urls, ClassLoader parent, List<String> own) {
			super(urls, parent);
			this.own = new HashSet<String>(own);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				// App classes are defined anew here even though the parent already has them; this
				// is what gives them separate statics.
				if (c == null && own.contains(name)) {
					c = findClass(name);
				}
				if (c == null) {
					return super.loadClass(name, resolve);
				}
				if (resolve) {
					resolveClass(c);
				}
				return c;
			}
		}
	}
}
