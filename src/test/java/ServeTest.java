import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Serving a customer with the keypad, as a player does: the cursor on the customer (seated, or
 * at the station of its last wish), fire picks it up, the cursor on a free station of the kind
 * it wishes for, fire sets it down there; fire on the station sends the worker (a wish may open
 * a mini-game, played with the keys);
 * once the customer waits at the counter, fire on the counter sends the worker to take the pay,
 * and the money and the served count grow.
 */
public class ServeTest {
	/** The first unit of list 1 matching kind (and mode, when not -1). */
	static Object find(int kind, int mode) throws Exception {
		for (Object u = ((Object[]) Emulator.unitField(null, "slots"))[1]; u != null; u = Emulator.unitField(u, "nextUnit")) {
			if (Emulator.unitInt(u, "unitKind") == kind && (mode == -1 || Emulator.unitInt(u, "mode") == mode)) {
				return u;
			}
		}
		return null;
	}

	/** A free station of the kind. */
	static Object freeStation(int kind) throws Exception {
		for (Object u = ((Object[]) Emulator.unitField(null, "slots"))[1]; u != null; u = Emulator.unitField(u, "nextUnit")) {
			if (Emulator.unitInt(u, "unitKind") == kind && !(Boolean) Emulator.unitField(u, "isOccupied")) {
				return u;
			}
		}
		return null;
	}

	/** Moves the selection with the keys (up/down: column, left/right: row) onto the unit. */
	static void moveTo(Object unit) throws Exception {
		Object[] grid = (Object[]) Emulator.get("unitGrid");
		int index = java.util.Arrays.asList(grid).indexOf(unit);
		assertTrue("unit on the selection grid", index >= 0);
		for (int i = 0; i < 30; i++) {
			int column = (Integer) Emulator.get("selectedColumn"), row = (Integer) Emulator.get("selectedRow");
			if (column * 10 + row == index) {
				break;
			}
			Emulator.key(index / 10 < column ? Emulator.UP : index / 10 > column ? Emulator.DOWN
					: index % 10 < row ? Emulator.LEFT : Emulator.RIGHT);
			Thread.sleep(300);
		}
		Thread.sleep(500); // the cursor eases onto it
		assertEquals(index, (Integer) Emulator.get("selectedColumn") * 10 + (Integer) Emulator.get("selectedRow"));
	}

	static Object waitFor(int kind, int mode, long millis) throws Exception {
		Object u = null;
		for (long end = System.currentTimeMillis() + millis; (u = find(kind, mode)) == null && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		assertTrue("a unit of kind " + kind + " in mode " + mode, u != null);
		return u;
	}

	/** Plays the mini-game the worker opens at a station, if any: up, left, then fire settle all four. */
	static void playMiniGame() throws Exception {
		Thread.sleep(1500);
		if ((Boolean) Emulator.get("miniGameActive")) {
			Emulator.key(Emulator.UP);
			Emulator.key(Emulator.LEFT);
			Emulator.key(Emulator.FIRE);
		}
	}

	/**
	 * Leads the next waiting customer to a station of each wish it has in turn, sending the
	 * worker each time (and playing the mini-game a wish may open), then has the worker take its
	 * pay at the counter.
	 */
	static void serveOne() throws Exception {
		lead();
		pay();
	}

	/** Leads the next waiting customer through its wishes until it waits in the line at the counter. */
	static Object lead() throws Exception {
		Object customer = waitFor(2, 1, 40000); // seated, waiting to be led
		// Hearts enough to outlast a missed mini-game (the keys below don't always win one; at its
		// last heart a customer would leave).
		PowerUpTest.set(customer, "heartCount", 5);
		for (long end = System.currentTimeMillis() + 120000; Emulator.unitInt(customer, "mode") != 7 && System.currentTimeMillis() < end;) {
			if (Emulator.unitInt(customer, "mode") != 1 && Emulator.unitInt(customer, "mode") != 4) {
				playMiniGame();
				continue;
			}
			int wish = Emulator.unitInt(customer, "wishedStation");
			moveTo(Emulator.unitField(customer, "target"));
			Emulator.key(Emulator.FIRE);
			assertEquals("picked up", customer, Emulator.unitField(null, "heldUnit"));
			Object station = freeStation(wish);
			moveTo(station);
			Emulator.key(Emulator.FIRE);
			Thread.sleep(500);
			assertEquals("set down at the station it wished for", station, Emulator.unitField(customer, "target"));
			if (Emulator.unitInt(customer, "mode") == 2) { // (a helper may have served it already)
				Emulator.key(Emulator.FIRE); // the worker is sent to the station
			}
		}
		assertEquals("served; in the line at the counter", 7, Emulator.unitInt(customer, "mode"));
		return customer;
	}

	/** The worker takes the customer's pay at the counter. */
	static void pay() throws Exception {
		int served = (Integer) Emulator.get("servedCount");
		moveTo(find(12, -1));
		Emulator.key(Emulator.FIRE); // the worker takes the pay
		for (long end = System.currentTimeMillis() + 30000; (Integer) Emulator.get("servedCount") == served && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		assertEquals("one more customer served", served + 1, Emulator.get("servedCount"));
	}

	@Test
	public void aCustomerIsSeatedServedAndPays() throws Exception {
		Emulator.toTimedStage();
		Object customer = lead();
		PowerUpTest.set(customer, "heartCount", 5); // at full hearts, of a kind with branch 0: its sound plays
		PowerUpTest.set(customer, "boxKind", 203);
		pay();
		assertTrue("pay and tip counted", (Integer) Emulator.get("dayMoney") > 0);
		assertEquals("still in the stage", 43, Emulator.state());
	}
}
