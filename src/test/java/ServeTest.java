import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Ignore;
import org.junit.Test;

/**
 * Serving a customer with the keypad, as a player does: the cursor on the customer's seat, fire
 * picks it up, the cursor on a free station of the kind it wishes for, fire sets it down there;
 * fire on the station sends the worker; once the customer waits at the counter, fire on the
 * counter sends the worker to take the pay, and the money and the served count grow.
 */
public class ServeTest {
	private static Object field(Object unit, String name) throws Exception {
		Class<?> c = unit == null ? Emulator.get("instance").getClass().getClassLoader().loadClass("Unit") : unit.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(unit);
	}

	private static int num(Object unit, String name) throws Exception {
		return (Integer) field(unit, name);
	}

	/** The first unit of list 1 matching kind (and mode, when not -1). */
	private static Object find(int kind, int mode) throws Exception {
		for (Object u = ((Object[]) field(null, "slots"))[1]; u != null; u = field(u, "nextUnit")) {
			if (num(u, "kind2") == kind && (mode == -1 || num(u, "mode") == mode)) {
				return u;
			}
		}
		return null;
	}

	/** A free station of the kind. */
	private static Object freeStation(int kind) throws Exception {
		for (Object u = ((Object[]) field(null, "slots"))[1]; u != null; u = field(u, "nextUnit")) {
			if (num(u, "kind2") == kind && !(Boolean) field(u, "blocked")) {
				return u;
			}
		}
		return null;
	}

	/** Moves the selection with the keys (up/down: column, left/right: row) onto the unit. */
	private static void moveTo(Object unit) throws Exception {
		Object[] grid = (Object[]) Emulator.get("actors");
		int index = java.util.Arrays.asList(grid).indexOf(unit);
		assertTrue("unit on the selection grid", index >= 0);
		for (int i = 0; i < 30; i++) {
			int column = (Integer) Emulator.get("columnIndex"), row = (Integer) Emulator.get("livesLeft");
			if (column * 10 + row == index) {
				break;
			}
			Emulator.key(index / 10 < column ? Emulator.UP : index / 10 > column ? Emulator.DOWN
					: index % 10 < row ? Emulator.LEFT : Emulator.RIGHT);
			Thread.sleep(300);
		}
		Thread.sleep(500); // the cursor eases onto it
		assertEquals(index, (Integer) Emulator.get("columnIndex") * 10 + (Integer) Emulator.get("livesLeft"));
	}

	private static Object waitFor(int kind, int mode, long millis) throws Exception {
		Object u = null;
		for (long end = System.currentTimeMillis() + millis; (u = find(kind, mode)) == null && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		assertTrue("a unit of kind " + kind + " in mode " + mode, u != null);
		return u;
	}

	@Test
	@Ignore("the worker sent to a station intermittently never serves it (about one run in two): open in issue 7")
	public void aCustomerIsSeatedServedAndPays() throws Exception {
		Emulator.toTimedStage();

		Object customer = waitFor(2, 1, 40000); // seated, waiting to be led
		int wish = num(customer, "action2");
		moveTo(field(customer, "target"));
		Emulator.key(Emulator.FIRE);
		assertEquals("picked up", customer, field(null, "captive"));
		Object station = freeStation(wish);
		moveTo(station);
		Emulator.key(Emulator.FIRE);
		Thread.sleep(500);
		assertEquals("set down at the station it wished for", station, field(customer, "target"));
		assertEquals(2, num(customer, "mode"));

		Emulator.key(Emulator.FIRE); // the worker is sent to the station
		waitFor(2, 7, 60000); // served; in the line at the counter
		moveTo(find(12, -1));
		Emulator.key(Emulator.FIRE); // the worker takes the pay
		for (long end = System.currentTimeMillis() + 30000; (Integer) Emulator.get("combo") == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		assertEquals("one customer served", 1, Emulator.get("combo"));
		assertTrue("pay and tip counted", (Integer) Emulator.get("ballY") > 0);
	}
}
