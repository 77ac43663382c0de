import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class WinTest {
	/**
	 * A new slot's first stage, its tutorial skipped, is won by serving the day's customers: the
	 * results show, and the grade, the money and the next stage's opening are in the record store
	 * (what a restart reads back) when the map is back. The next stage, through the shop, is played:
	 * a customer is served there.
	 */
	@Test
	public void aStageIsWonByServingItsCustomersAndTheNextStageIsPlayed() throws Exception {
		Emulator.newGameToMap();
		for (int page = 0; page < 5; page++) {
			Emulator.key(Emulator.FIRE);
		}
		Thread.sleep(1500);
		Emulator.key(Emulator.FIRE); // the first area
		Thread.sleep(1500);
		Emulator.key(Emulator.FIRE); // its first stage: the tutorial level
		Emulator.waitFor(4, 3000);
		Emulator.fireUntil(44, 30000);
		Emulator.waitForTutorialStep(1);
		Emulator.key(Emulator.FIRE);
		Thread.sleep(2000);
		Emulator.key(Emulator.RIGHT_SOFT); // skipped
		Emulator.waitFor(43, 5000);
		Emulator.waitForPhase(3, 20000);
		Thread.sleep(1000);
		Emulator.key(Emulator.FIRE); // the first area's card
		Emulator.waitForPhase(5, 20000);

		for (int i = 0; i < 3; i++) { // the first stage's customers
			ServeTest.serveOne();
		}
		Emulator.waitForPhase(9, 20000);
		int money = (Integer) Emulator.get("dayMoney");
		assertTrue("the goal reached: " + money, money >= (Integer) Emulator.get("goalMoney"));
		Thread.sleep(3000);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(4, 5000);
		Emulator.fireUntil(13, 30000);

		int slot = (Integer) Emulator.get("activeSlot");
		int[][] slots = (int[][]) Emulator.get("slotData");
		java.util.Arrays.fill(slots[slot], 0);
		Method load = Emulator.get("instance").getClass().getDeclaredMethod("loadSlot", int.class);
		load.setAccessible(true);
		load.invoke(null, slot);
		assertEquals(money, slots[slot][7]);
		assertTrue("graded", slots[slot][322] >= 2);
		assertEquals("the next stage open", 1, slots[slot][323]);

		Thread.sleep(2000);
		Emulator.key(Emulator.FIRE); // the first area
		Thread.sleep(1500);
		Emulator.key(Emulator.FIRE); // its second stage
		Emulator.fireUntil(42, 30000); // the shop's tutorial
		Thread.sleep(4000);
		Emulator.key(Emulator.RIGHT_SOFT); // skipped
		Emulator.waitFor(41, 3000);
		Thread.sleep(2000);
		Emulator.key(Emulator.RIGHT_SOFT); // the shop left
		Emulator.fireUntil(43, 60000);
		Emulator.waitForPhase(3, 20000);
		Thread.sleep(1000);
		Emulator.key(Emulator.FIRE); // the stage's card
		Emulator.waitForPhase(5, 20000);
		ServeTest.serveOne();
	}
}
