package main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs the game's classes as MicroEmulator runs a MIDlet: through its MIDlet class loader,
 * and (boot) the real MIDlet on MicroEmulator's headless 320x240 phone, pressing keys on its canvas.
 */
final class Phone {
	/**
	 * MIDP key codes as the canvas receives them: soft keys -6 and -7, FIRE -5, arrows -1 to -4.
	 */
	static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static ClassLoader loader;

	static Class<?> cls(String name) throws Exception {
		// One loader serves the whole run. It is also stored in MIDletResourceLoader.classLoader,
		// so the game's resources load through the same loader as its classes.
		if (loader == null) {
			MIDletClassLoader midletLoader = new MIDletClassLoader(Phone.class.getClassLoader());
			MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
			config.addAppClassPath("target/classes");
			midletLoader.configure(config, true);
			midletLoader.disableClassPreporcessing(Injected.class);
			MIDletResourceLoader.classLoader = loader = midletLoader;
		}
		return loader.loadClass(name);
	}

	/** Starts the real MIDlet (main.cMIDlet) in MicroEmulator, headless, with a fresh record store. */
	static void boot() throws Exception {
		// The emulator runs on its own thread, so this method can poll while the phone starts.
		new Thread(() -> Headless.main(new String[] { "--resizableDevice", "320", "240", "--impl", "phone.sms.SmsBilling", "--appclasspath",
				"target/classes", "main.cMIDlet" })).start();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Switches to the emulator's loader and drops any loader cls made before. This way get
			// reads the running MIDlet's statics, not those of a second copy of the classes.
			if (MIDletResourceLoader.classLoader != null) {
				loader = MIDletResourceLoader.classLoader;
				if ((Boolean) get("main.GameState", "started")) {
					return;
				}
			}
			Thread.sleep(20);
		}
		// Fails after 20 seconds without GameState.started.
		throw new AssertionError("the MIDlet did not start");
	}

	/**
	 * Static methods only, matched by name and argument count; the first match wins.
	 */
	static Object call(String className, String method, Object... args) throws Exception {
		for (Method m : cls(className).getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + method);
	}

	static Object get(String className, String field) throws Exception {
		Field f = cls(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String className, String field, Object value) throws Exception {
		Field f = cls(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A field of o's class or of a superclass (Player extends Actor). */
	static Field field(Object o, String name) throws Exception {
		// Walks up to Object and rethrows there if no class declares the field.
		for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	static Object actor(int slot) throws Exception {
		return ((Object[]) get("main.GameState", "actors"))[slot];
	}

	static int state() throws Exception {
		return (Integer) get("main.GameState", "state");
	}

	/** Waits for n frames of the game loop. */
	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// A frame is counted when lastFrameTime changes. Each wait gives up after 5 seconds,
			// so a stopped loop slows the test down instead of hanging it.
			long last = (Long) get("main.GameState", "lastFrameTime");
			long end = System.currentTimeMillis() + 5000;
			while ((Long) get("main.GameState", "lastFrameTime") == last && System.currentTimeMillis() < end) {
				Thread.sleep(2);
			}
		}
	}

	/** Presses and releases a key on the canvas, then lets the game run a few frames. */
	static void press(int keyCode) throws Exception {
		hold(keyCode, 2);
	}

	/** Holds a key down for n frames, then releases it. */
	static void hold(int keyCode, int n) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		// Waits until the press has reached the canvas, so the held frames are counted from when
		// the game sees it.
		delivered(display);
		frames(n);
		display.keyReleased(keyCode);
		delivered(display);
		frames(2);
	}

	/** Waits until the phone's event thread has handed the key event (or the repaint) queued before to the canvas. */
	static void delivered(DisplayAccess display) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events queued before it. On a 5-second timeout the wait ends
		// without an error.
		display.getDisplay().callSerially(done::countDown);
		done.await(5, TimeUnit.SECONDS);
	}

	/** Answers "Mở âm thanh?" with the key (LSK yes, RSK no) once it shows, and waits for the title. */
	static void title(int soundKey) throws Exception {
		// Waits until stateTimer reaches 42, when the question shows.
		while ((Integer) get("main.GameState", "stateTimer") < 42) {
			frames(1);
		}
		press(soundKey);
		waitState(5);
	}

	/** From the title: a new game in the first save slot, through the stage loader and its dialogs, into play. */
	static void newGame() throws Exception {
		waitState(5);
		// At most 20 presses, stopping once the title is left.
		for (int i = 0; i < 20 && state() == 5; i++) {
			press(FIRE);
		}
		waitState(18);
		for (int i = 0; i < 20 && state() == 18; i++) {
			press(FIRE); // the empty slot, then "Bắt đầu chơi game mới?" "Đồng ý"
		}
		toPlay();
	}

	/** Through the stage loader and its dialogs into play, until the player stands (a new game drops him in from (0, 0)). */
	static void toPlay() throws Exception {
		for (int i = 0; i < 400 && state() != 7; i++) {
			if ((Boolean) get("main.GameState", "dialogActive")) {
				press(FIRE);
			}
			frames(1);
		}
		waitState(7);
		// Up to 100 frames for the drop from (0, 0) to end on a floor.
		for (int i = 0; i < 100 && number(actor(0), "floorBlock") <= 1; i++) { // 1: in the air
			frames(1);
		}
	}

	static void keys(int... codes) throws Exception {
		for (int code : codes) {
			press(code);
		}
	}

	/** Pages the purchase offer shown (DOWN) to its last page, where "Chấp nhận" / "Không" stand (PurchaseFlow state 1). */
	static void pageOffer() throws Exception {
		// At most 30 pages, then fails with a message instead of going on past the offer.
		for (int i = 0; i < 30 && (Integer) get("main.PurchaseFlow", "state") != 1; i++) {
			press(DOWN);
		}
		if ((Integer) get("main.PurchaseFlow", "state") != 1) {
			throw new AssertionError("the offer's last page is not shown");
		}
	}

	/** An int field of o (an actor, the Director). */
	static int number(Object o, String name) throws Exception {
		return ((Number) field(o, name).get(o)).intValue();
	}

	/** Runs frames until the game is in the given state. */
	static void waitState(int state) throws Exception {
		// Up to 400 frames. The error reports the state actually reached.
		for (int i = 0; i < 400 && state() != state; i++) {
			frames(1);
		}
		if (state() != state) {
			throw new AssertionError("state " + state() + ", expected " + state);
		}
	}
}
