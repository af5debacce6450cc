import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless host (one emulator per JVM), sends it
 * key codes and reads its fields by reflection.
 */
public class Host {
	/** Distinct game states seen from the launch until the main menu, in order. */
	static final List<Integer> states = new ArrayList<>();
	/** Distinct logo images seen in the logo state. */
	static final Map<Object, Boolean> logos = new IdentityHashMap<>();
	private static boolean started;

	static synchronized void start() {
		if (started)
			return;
		started = true;
		System.setProperty("java.awt.headless", "true");
		Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "memory",
				"--resizableDevice", "240", "320", "--appclasspath",
				new File("target/classes").getAbsolutePath(), "X" }));
		host.setDaemon(true);
		host.start();
		waitFor("the game", 10000, () -> game() != null);
		waitFor("the main menu", 20000, () -> {
			int s = state();
			if (states.isEmpty() || states.get(states.size() - 1) != s)
				states.add(s);
			if (s == 100 && get("logoImg") != null)
				logos.put(get("logoImg"), true);
			return s == 101 && get("menuList") != null;
		});
	}

	/** Starts the MIDlet again in the same emulator, on the same record store. */
	static void restart() throws Exception {
		Object before = MIDletBridge.getCurrentMIDlet();
		Field common = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
		common.setAccessible(true);
		Object emulator = common.get(null);
		emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
		waitFor("the new MIDlet", 10000, () -> MIDletBridge.getCurrentMIDlet() != before && game() != null);
		waitMenu();
	}

	/** Waits for the main menu with its list of items. */
	static void waitMenu() {
		waitFor("the main menu", 20000, () -> state() == 101 && get("menuList") != null);
	}

	static Object game() {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		return midlet == null || !midlet.getClass().getName().equals("X") ? null
				: read(midlet.getClass(), null, "game");
	}

	static int state() {
		return ((Number) get("state")).intValue();
	}

	/** A field of the running Game, static or not. */
	static Object get(String name) {
		Object game = game();
		return read(game.getClass(), game, name);
	}

	/** A field of any object of the game. */
	static Object read(Object owner, String name) {
		return read(owner.getClass(), owner, name);
	}

	private static Object read(Class<?> c, Object owner, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses and releases a key as the emulator sends it: -1 to -7 for the first seven. */
	static void press(int code) {
		hold(code);
		pause(100);
		release(code);
		pause(60);
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(String what, int ms, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			pause(10);
		}
	}

	static void waitState(int state) {
		waitFor("state " + state, 10000, () -> state() == state);
	}

	static void hold(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code <= 7 ? -code : code);
	}

	static void release(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code <= 7 ? -code : code);
	}

	/**
	 * Opens mission n from the main menu's mission select and waits for play. Missions above the
	 * first are unlocked first, as a saved record store would have them.
	 */
	static void startMission(int n) {
		start();
		byte[] options = (byte[]) get("optionData");
		if (options[1] < n)
			options[1] = (byte) n;
		press(5);
		waitState(103);
		for (int i = 1; i < n; i++)
			press(2);
		press(5);
		waitPlay();
	}

	static void waitPlay() {
		waitFor("play", 20000, () -> state() == 11 && (Boolean) get("loadFinish")
				&& (Integer) get("scriptState") == 5);
	}

	static Object role() {
		return get("role");
	}

	static int roleInt(String field) {
		return (Integer) read(role(), field);
	}

	/** The map cell under the centre of the role's foot box, as roleMove reads it. */
	static int cellX() {
		return (roleInt("mapx") + roleInt("footX") + (roleInt("footWidth") >> 1)) >> 4;
	}

	static int cellY() {
		return (roleInt("mapy") + roleInt("footY") + (roleInt("footHeight") >> 1)) >> 4;
	}

	/** Holds one arrow key until the role's cell meets the goal. */
	static void walk(int key, BooleanSupplier reached) {
		hold(key);
		try {
			waitFor("the role to arrive", 30000, reached);
		} finally {
			release(key);
		}
	}

	/** The live sprites of the map whose resource ID is id. */
	static int count(int id) {
		int n = 0;
		for (Object s : (Object[]) get("aSprite"))
			if (s != null && (Integer) read(s, "resourceID") == id)
				n++;
		return n;
	}

	static int var(String name) {
		return (Integer) call("getValue", name);
	}

	static Object call(String method, String arg) {
		Object game = game();
		try {
			return game.getClass().getMethod(method, String.class).invoke(game, arg);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Uses the special attack (#) and waits until its picture has run. */
	static void special() {
		press('#');
		waitFor("the special attack", 15000, () -> !(Boolean) get("bBS"));
	}

	static void setRole(String field, int value) throws Exception {
		Field f = role().getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(role(), value);
	}

	/** Uses the special attack on a mission's boss and waits for the mission complete screen. */
	static void destroyBoss(int id) {
		if (count(id) != 1)
			throw new AssertionError("no boss " + id);
		press('#');
		waitFor("the mission's end", 15000, () -> state() == 21);
		if (count(id) != 0)
			throw new AssertionError("boss " + id + " still there");
	}

	static void nextMission(int n) {
		waitFor("mission " + n, 10000, () -> (Integer) get("missionS") == n);
		waitPlay();
	}

	/** Walks the role to a cell, first along y, then along x. */
	static void walkTo(int cx, int cy) {
		if (cellY() < cy)
			walk(2, () -> cellY() >= cy);
		if (cellY() > cy)
			walk(1, () -> cellY() <= cy);
		if (cellX() < cx)
			walk(4, () -> cellX() >= cx);
		if (cellX() > cx)
			walk(3, () -> cellX() <= cx);
	}
}
