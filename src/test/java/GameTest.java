import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless runner and drives it as a user would.
 */
public class GameTest {
	private static Class<?> game;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "GloftSALL" });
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

	static void waitFor(String name, Object value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!value.equals(get(name)) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(value, get(name));
	}

	@Test
	public void startLeavesBootForSplash() throws Exception {
		waitFor("screenId", 2, 10000);
	}
}
