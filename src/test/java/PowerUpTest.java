import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The power-ups' rules on stage 3, its picker opened and an icon fired with the keypad: power-up
 * 1 gives each seated customer one heart more (once); power-up 4 shields a customer, so a
 * failed wish leaves it at its last heart. The item rack is bought too: a customer who turned
 * angry (its patience out at two hearts) still takes the rack's item.
 */
public class PowerUpTest {
	private static final MiniGameTest.Dice dice = new MiniGameTest.Dice();

	@BeforeClass
	public static void stage() throws Exception {
		Emulator.start();
		Emulator.set("random", dice);
		dice.value = 1; // every customer's first wish is the dial's station
		Emulator.storeSlot(0, "AB", 30, 0, 31, 0); // the machine and the item rack (one item) bought
		Emulator.toSavedStage(3);
	}

	private static Class<?> unit() throws Exception {
		return ((Object[]) Emulator.unitField(null, "slots")).getClass().getComponentType();
	}

	/** Sets a Unit's field (a static one when unit is null), as a fixture. */
	static void set(Object unit, String name, Object value) throws Exception {
		Field f = unit().getDeclaredField(name);
		f.setAccessible(true);
		f.set(unit, value);
	}

	/** Waits until no power-up runs (one lasts 15 s). */
	private static void idle() throws Exception {
		for (long end = System.currentTimeMillis() + 30000; Emulator.unitInt(null, "activePowerUp") != -1 && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
	}

	/**
	 * The slot owns power-ups 1 and 4 (at level 2); the picker opens on their two icons and the
	 * given one's is fired (right moves to the second).
	 */
	private static void pick(int powerUp) throws Exception {
		idle();
		int[] counters = (int[]) Emulator.unitField(null, "powerUpStates");
		java.util.Arrays.fill(counters, -1);
		counters[1] = 2;
		counters[4] = 2;
		Object box = ServeTest.find(16, -1);
		ServeTest.moveTo(box);
		Emulator.key(Emulator.FIRE);
		Thread.sleep(1500); // the picker opens
		assertEquals(16, Emulator.unitInt(box, "action"));
		int x = (Integer) Emulator.get("optionsRowX") - (Integer) Emulator.get("scrollX");
		assertTrue("its icon on the screen", x > 0 && x < 176);
		Emulator.key(Emulator.UP);
		if (powerUp == 4) {
			Emulator.key(Emulator.RIGHT);
		}
		Emulator.key(Emulator.FIRE);
		Thread.sleep(500);
		assertEquals(powerUp, Emulator.unitInt(null, "activePowerUp"));
	}

	/** Once a fired power-up is over, a failed day's "Yes" restarts the day. */
	@Test
	public void aFailedDayIsRetriedAfterAPowerUp() throws Exception {
		pick(1);
		idle();
		Emulator.call("applyState", 8); // the day fails, as the timed mode's clock fails it
		Thread.sleep(1000);
		assertEquals(464, Emulator.get("difficulty"));
		Emulator.key(Emulator.FIRE);
		Emulator.waitForPhase(5, 30000);
	}

	@Test
	public void powerUpOneGivesOneHeartMore() throws Exception {
		Object customer = ServeTest.waitFor(2, 1, 40000);
		int hearts = Emulator.unitInt(customer, "heartCount");
		pick(1);
		Thread.sleep(5000);
		assertEquals(hearts + 1, Emulator.unitInt(customer, "heartCount"));
	}

	@Test
	public void theShieldKeepsTheLastHeartAfterAFailedWish() throws Exception {
		Object customer = ServeTest.waitFor(2, 1, 40000);
		pick(4);
		Thread.sleep(500);
		assertTrue("shielded", (Boolean) Emulator.unitField(customer, "shielded"));
		set(customer, "heartCount", 1);
		ServeTest.moveTo(Emulator.unitField(customer, "target"));
		Emulator.key(Emulator.FIRE);
		ServeTest.moveTo(ServeTest.freeStation(Emulator.unitInt(customer, "wishedStation")));
		Emulator.key(Emulator.FIRE);
		Thread.sleep(500);
		Emulator.key(Emulator.FIRE); // the worker goes to the dial
		for (long end = System.currentTimeMillis() + 30000; Emulator.unitInt(customer, "wishResult") != 2 && System.currentTimeMillis() < end;) {
			Thread.sleep(1000);
			if ((Boolean) Emulator.get("miniGameActive")) {
				Emulator.key(Emulator.FIRE); // the dial as it stands: a miss
			}
		}
		for (long end = System.currentTimeMillis() + 15000; (Emulator.unitInt(customer, "mode") == 2 || Emulator.unitInt(customer, "mode") == 3)
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		assertEquals("the wish failed", 2, Emulator.unitInt(customer, "wishResult"));
		assertEquals("at its last heart", 1, Emulator.unitInt(customer, "heartCount"));
		assertTrue("still there", Emulator.unitInt(customer, "action") != 13);
	}

	@Test
	public void anAngryCustomerTakesTheRacksItem() throws Exception {
		idle();
		Object customer = ServeTest.waitFor(2, 1, 40000);
		set(customer, "heartCount", 2);
		set(customer, "patienceTime", 1); // its patience runs out at two hearts: it turns angry
		for (long end = System.currentTimeMillis() + 5000; !(Boolean) Emulator.unitField(customer, "isAngry") && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		assertTrue("angry", (Boolean) Emulator.unitField(customer, "isAngry"));
		ServeTest.moveTo(ServeTest.find(11, -1));
		Emulator.key(Emulator.FIRE); // the rack's item picked up
		ServeTest.moveTo(Emulator.unitField(customer, "target"));
		Emulator.key(Emulator.FIRE); // dropped on the customer
		Thread.sleep(500);
		assertTrue("the item reached it", Emulator.unitField(customer, "givenItem") != null);
	}
}
