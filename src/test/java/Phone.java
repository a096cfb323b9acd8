import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the built MIDlet jar under MicroEmulator's Headless host, as the phone does, in a class
 * loader of its own, so every launch starts with fresh statics. Keys go to the canvas through the
 * emulator's display; the game's state is read from the game's own classes.
 */
final class Phone {
	/**
	 * These are the MIDP key codes, with STAR and POUND being the char codes of '*' and '#'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, STAR = 42, POUND = 35;

	private final ClassLoader emulator;
	private Object midlet;

	/** Starts the game; home holds its record store, so two launches on one home share progress. */
	Phone(File home) throws Exception {
		// user.home is set before the emulator starts, so "--rms file" keeps the record store
		// under this home.
		System.setProperty("user.home", home.getPath());
		URL host = Class.forName("org.microemu.app.Headless").getProtectionDomain().getCodeSource()
				.getLocation();
		// A null parent means no game or emulator class is shared with the test's loader, so every
		// launch starts with fresh statics.
		emulator = new URLClassLoader(new URL[] { host }, null);
		final Method main = emulator.loadClass("org.microemu.app.Headless").getMethod("main",
				String[].class);
		final String[] args = { "--quiet", "--rms", "file", new File("target/gloftsuup.jar").getAbsolutePath() };
		// Headless.main runs on its own thread, and as a daemon it cannot keep the JVM alive after
		// the tests.
		Thread start = new Thread() {
			public void run() {
				try {
					main.invoke(null, (Object) args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		start.setDaemon(true);
		start.start();
		long end = System.currentTimeMillis() + 60000;
		// The bridge can report no MIDlet or another one at first, so it is polled until GloftSUUP
		// is running.
		while (midlet == null || !midlet.getClass().getName().equals("GloftSUUP")) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the MIDlet did not start");
			}
			Thread.sleep(50);
			midlet = bridge("getCurrentMIDlet");
		}
		waitFor("the canvas", new Check() {
			public boolean ok() throws Exception {
				return get("GloftSUUP", "controller") != null;
			}
		}, 20000);
	}

	private Object bridge(String method) throws Exception {
		return emulator.loadClass("org.microemu.MIDletBridge").getMethod(method).invoke(null);
	}

	/** Holds the key until a frame of the game has handled it, as a short press. */
	void press(int key) throws Exception {
		key("keyPressed", key);
		// The release comes only after a frame has taken the press, or both would fall in one
		// frame and the press would be lost.
		frameTakes("keyPressedBits");
		release(key);
	}

	void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/**
	 * Unlike press, this waits by time and not by frames.
	 */
	void hold(int key, long millis) throws Exception {
		key("keyPressed", key);
		Thread.sleep(millis);
		release(key);
	}

	/** Releases the key and waits for the next frame to take it, so the frames before it have run. */
	private void release(int key) throws Exception {
		key("keyReleased", key);
		frameTakes("keyReleasedBits");
	}

	/** Waits until a frame has taken these key bits in (or the game has stopped). */
	void frameTakes(final String bits) throws Exception {
		waitFor("a frame to take " + bits, new Check() {
			public boolean ok() throws Exception {
				// A stopped game also passes, so a key that ends the MIDlet does not time out.
				return getInt("GameCanvas", bits) == 0 || !(Boolean) get("GameCanvas", "running");
			}
		}, 30000);
	}

	/**
	 * Presses ("keyPressed") or releases ("keyReleased") a key on the emulator's display, and waits
	 * until its event thread has handed the key to the game. A release after the MIDlet has ended,
	 * when there is no display, is ignored.
	 */
	void key(String event, int key) throws Exception {
		Object access = bridge("getMIDletAccess");
		Object display = access == null ? null : access.getClass().getMethod("getDisplayAccess").invoke(access);
		if (display == null && event.equals("keyReleased")) {
			return;
		}
		Method m = display.getClass().getMethod(event, int.class);
		// The display access class may not be public, so the method is made accessible before it
		// is invoked.
		m.setAccessible(true);
		m.invoke(display, key);
		// The event thread runs its events in turn, so the key has been handed on when this has run.
		final AtomicBoolean handed = new AtomicBoolean();
		// callSerially runs after the events already queued, so the Runnable runs only once the
		// key has been handed to the game.
		game("javax.microedition.lcdui.Display").getMethod("callSerially", Runnable.class).invoke(midletDisplay(),
				new Runnable() {
					public void run() {
						handed.set(true);
					}
				});
		waitFor("the key to reach the game", new Check() {
			public boolean ok() throws Exception {
				return handed.get() || !(Boolean) get("GameCanvas", "running");
			}
		}, 30000);
	}

	/** The MIDlet's javax.microedition.lcdui.Display. */
	Object midletDisplay() throws Exception {
		return game("javax.microedition.lcdui.Display").getMethod("getDisplay", game("javax.microedition.midlet.MIDlet"))
				.invoke(null, midlet);
	}

	/**
	 * This reads a static field, and arrays come back as the game's own objects, so writes to them
	 * change the game.
	 */
	Object get(String className, String field) throws Exception {
		Field f = game(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	Object get(Object owner, String field) throws Exception {
		Class<?> c = owner.getClass();
		while (true) {
			try {
				// Fields are looked up through the superclasses, and the lookup fails only once
				// none of them declares the field.
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) {
					throw e;
				}
			}
		}
	}

	int getInt(String className, String field) throws Exception {
		return ((Number) get(className, field)).intValue();
	}

	void set(String className, String field, Object value) throws Exception {
		Field f = game(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	Class<?> game(String className) throws Exception {
		// The game's classes live in the emulator's MIDlet loader, not the test's.
		return Class.forName(className, true, midlet.getClass().getClassLoader());
	}

	int state() throws Exception {
		return getInt("GameCanvas", "state");
	}

	interface Check {
		boolean ok() throws Exception;
	}

	void waitFor(String what, Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				// The current state is part of the message, to show where the game stood when the
				// wait gave up.
				throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
			}
			Thread.sleep(20);
		}
	}

	void waitForState(final int state, long millis) throws Exception {
		waitFor("state " + state, new Check() {
			public boolean ok() throws Exception {
				return state() == state;
			}
		}, millis);
	}

	/** Through the start-up pages (choosing the first language on a first run) to the main menu. */
	void toMainMenu() throws Exception {
		waitForState(5, 60000);
		press(SOFT_RIGHT, 2);
		waitFor("the language menu or the sound prompt", new Check() {
			public boolean ok() throws Exception {
				return state() == 10 || state() == 9;
			}
		}, 10000);
		// The language menu appears only when no language has been saved yet.
		if (state() == 10) {
			press(SELECT);
			waitForState(9, 10000);
		}
		// On the sound prompt the right soft key leaves sound off.
		press(SOFT_RIGHT);
		waitForState(12, 5000);
		press(SELECT);
		waitForState(8, 5000);
	}

	int menu() throws Exception {
		return getInt("GameCanvas", "currentLevel");
	}

	/** The text ids of the menu's visible items. */
	java.util.List<Integer> items() throws Exception {
		short[] items = (short[]) get("GameCanvas", "items");
		java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
		for (int i = 0; i < items.length; i += 2) {
			ids.add((int) items[i]);
		}
		return ids;
	}

	/** Moves down the menu to the item with this text and selects it. */
	void choose(int textId) throws Exception {
		// After 20 steps the item counts as missing and the visible items are reported.
		for (int i = 0; i < 20; i++) {
			short[] items = (short[]) get("GameCanvas", "items");
			if (items[getInt("GameCanvas", "selectedIndex") * 2] == textId) {
				press(SELECT);
				return;
			}
			press(DOWN);
		}
		throw new AssertionError("no menu item " + textId + " in " + items());
	}

	/** Types the cheat sequence on the main menu. */
	void cheat() throws Exception {
		// The digits widen to their char codes (for example '6' is 54), which are the MIDP
		// number-key codes.
		for (int key : new int[] { POUND, '6', '7', '9', '6', '7', '9' }) {
			press(key);
		}
	}

	/**
	 * From the start to playing the level, at Normal: a new game for level 0, otherwise the cheat
	 * unlocks levels up to it and it is chosen from the level list. The intro dialog is skipped
	 * and the level's goal message dismissed.
	 */
	void play(int level) throws Exception {
		toMainMenu();
		if (level == 0) {
			choose(93);
		} else {
			cheat();
			// Each pound unlocks one more level, so pressing it level times reaches the level
			// wanted.
			press(POUND, level);
			choose(92);
			press(SELECT);
			choose(145 + level);
			waitFor("the difficulty menu", new Check() {
				public boolean ok() throws Exception {
					return state() == 8 && menu() == 10;
				}
			}, 5000);
		}
		choose(117);
		waitForState(17, 60000);
		// A currentTextId of -1 means no intro dialog is showing; otherwise the right soft key
		// skips it.
		if (getInt("GameCanvas", "currentTextId") != -1) {
			press(SOFT_RIGHT);
		}
		waitFor("the goal message", new Check() {
			public boolean ok() throws Exception {
				return getInt("GameCanvas", "messageTimer") >= 0;
			}
		}, 5000);
		// Select dismisses the goal message, and a negative messageTimer means play has begun.
		press(SELECT);
		waitFor("play", new Check() {
			public boolean ok() throws Exception {
				return getInt("GameCanvas", "messageTimer") < 0;
			}
		}, 5000);
	}

	Object player() throws Exception {
		return get("Actor", "player");
	}

	int player(String field) throws Exception {
		return ((Number) get(player(), field)).intValue();
	}

	int[] upgrades() throws Exception {
		return (int[]) get(player(), "upgrades");
	}

	/** Stops the game's frame thread. */
	void close() throws Exception {
		set("GameCanvas", "running", false);
	}
}
