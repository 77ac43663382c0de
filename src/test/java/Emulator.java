import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless runner (once a JVM: each test class runs in its
 * own) and drives it as a user would, through the phone's keys.
 */
final class Emulator {
	static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, STAR = 42;
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static Class<?> game;

	static void start() throws Exception {
		if (game != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--propertiesjad", "target/game.jad", "GloftSALL" });
		MIDlet midlet = null;
		for (int i = 0; i < 100 && midlet == null; i++) {
			Thread.sleep(100);
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
	}

	static Object get(String name) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Sets a field of the game, as a fixture. */
	static void set(String name, Object value) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A field of a Unit (a static one when unit is null). */
	static Object unitField(Object unit, String name) throws Exception {
		Class<?> c = unit == null ? game.getClassLoader().loadClass("Unit") : unit.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(unit);
	}

	static int unitInt(Object unit, String name) throws Exception {
		return (Integer) unitField(unit, name);
	}

	static int state() throws Exception {
		return (Integer) get("screenId");
	}

	static void waitFor(int state, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (state() != state && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(state, state());
	}

	/** Waits for the play phase ("mode": 5 play, 6 end of the day, 8 failed, 9 results). */
	static void waitForPhase(int phase, long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; (Integer) get("mode") != phase
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		assertEquals(phase, get("mode"));
	}

	/** Waits for the tutorial level's step ("stage"). */
	static void waitForTutorialStep(int step) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; (Integer) get("stage") != step && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		assertEquals(step, get("stage"));
	}

	static void key(int code) throws Exception {
		Object canvas = get("instance");
		Method pressed = game.getDeclaredMethod("keyPressed", int.class);
		Method released = game.getDeclaredMethod("keyReleased", int.class);
		pressed.setAccessible(true);
		released.setAccessible(true);
		pressed.invoke(canvas, code);
		Thread.sleep(150);
		released.invoke(canvas, code);
		Thread.sleep(150);
	}

	/** Presses fire (the loader waits for it) until the screen is the given state. */
	static void fireUntil(int state, long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; state() != state && System.currentTimeMillis() < end;) {
			key(FIRE);
			Thread.sleep(500);
		}
		assertEquals(state, state());
	}

	/** From the start through the splash, the loader, the sound question and the title. */
	static void toMainMenu() throws Exception {
		toTitle();
		key(FIRE);
		waitFor(6, 5000);
	}

	/** From the start through the splash, the loader and the sound question to the title. */
	static void toTitle() throws Exception {
		start();
		waitFor(3, 15000);
		key(FIRE);
		waitFor(5, 5000);
	}

	/** Waits until the menu of the given state has faded in, then moves down to item id and fires. */
	static void choose(int state, int id) throws Exception {
		waitFor(state, 5000);
		while ((Integer) get("fadeDirection") != 0) {
			Thread.sleep(20);
		}
		for (int i = 0; i < 20 && (((int[]) get("menuItemIds"))[(Integer) get("selectedItem")] & 0xFFFFFFF) != id; i++) {
			key(DOWN);
		}
		key(FIRE);
	}

	/** Chooses an item of the pause menu and answers its question yes. */
	static void confirm(int id) throws Exception {
		choose(10, id);
		Thread.sleep(1500);
		key(DOWN); // the question: yes
		key(FIRE);
	}

	/** Main menu, mode select, the timed mode, then fire through the map until the stage plays. */
	static void toTimedStage() throws Exception {
		toModeStage(78);
	}

	/** The same with the chapter mode: its first area's first chapter. */
	static void toChapterStage() throws Exception {
		toModeStage(79);
	}

	private static void toModeStage(int mode) throws Exception {
		toMainMenu();
		choose(6, 37);
		choose(37, mode);
		fireUntil(43, 60000);
	}

	/**
	 * Slot 0 as an earlier run leaves it, with the stages before the given one won and both
	 * tutorials done; continued from the main menu, the map opens on that stage and it starts.
	 */
	static void toSavedStage(int stage) throws Exception {
		int[] fields = new int[2 * stage + 6];
		fields[0] = 357;
		fields[1] = 1;
		fields[2] = 362;
		fields[3] = 1;
		for (int s = 0; s <= stage; s++) {
			fields[4 + 2 * s] = 322 + s;
			fields[5 + 2 * s] = s < stage ? 2 : 1;
		}
		storeSlot(0, "AB", fields);
		toMainMenu();
		choose(6, 23);
		choose(36, 32);
		waitFor(4, 5000);
		fireUntil(13, 30000);
		Thread.sleep(2000);
		key(FIRE); // the area
		Thread.sleep(1500);
		key(FIRE); // the stage
		fireUntil(43, 60000);
	}

	/**
	 * A slot as an earlier run leaves it: once the loader has read the slot store (at the sound
	 * question), the slot's name and its fields (index, value pairs) are saved through the game's
	 * own saveSlot and read back through its loadSlot.
	 */
	static void storeSlot(int slot, String name, int... fields) throws Exception {
		start();
		waitFor(3, 15000);
		System.arraycopy(name.getBytes(), 0, ((byte[][]) get("slotRecords"))[slot], 363, name.length());
		for (int i = 0; i < fields.length; i += 2) {
			((int[][]) get("slotData"))[slot][fields[i]] = fields[i + 1];
		}
		call("saveSlot", slot);
		call("loadSlot", slot);
	}

	/** Calls a static method of the game that takes no argument or one int. */
	static void call(String name, Integer... arg) throws Exception {
		Method m = arg.length == 0 ? game.getDeclaredMethod(name) : game.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		m.invoke(null, (Object[]) arg);
	}

	/** Main menu, new game, a one-letter name and OK, through the loader to the stage map. */
	static void newGameToMap() throws Exception {
		toMainMenu();
		key(DOWN);
		key(FIRE);
		nameToMap();
	}

	/** New game's name entry: a one-letter name and OK, through the loader to the stage map. */
	static void nameToMap() throws Exception {
		waitFor(35, 5000);
		key(FIRE);
		for (int i = 0; i < 7; i++) {
			key(DOWN);
		}
		key(FIRE);
		waitFor(4, 5000);
		Thread.sleep(10000);
		key(FIRE);
		waitFor(13, 5000);
	}
}
