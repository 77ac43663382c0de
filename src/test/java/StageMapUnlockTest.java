import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageMapUnlockTest {
	/**
	 * A slot as an earlier run leaves it (area 1's first four stages won, its trophy too, 100 served
	 * in all); area 1 picked in the * panel and its last stage won (the day's last customer leaves,
	 * the goal's money made). The day's served add to the slot's total (the map's "n/500"); back on
	 * the map, area 2's card shows, fire closes it and the map goes on to area 2.
	 */
	@Test
	public void anAreaPickedInThePanelAndTheNextUnlockedShowsItsCardAndTheMapGoesOn() throws Exception {
		Emulator.storeSlot(0, "AB", 357, 1, 362, 1, 322, 2, 323, 2, 324, 2, 325, 2, 326, 1, 377, 100, 382, 1);
		Emulator.toMainMenu();
		Emulator.choose(6, 23);
		Emulator.choose(36, 32);
		Emulator.waitFor(4, 5000);
		Emulator.fireUntil(13, 30000);
		Thread.sleep(2000);
		Emulator.key(Emulator.STAR);
		Thread.sleep(1500);
		Emulator.key(Emulator.FIRE); // area 1 in the panel
		Thread.sleep(1500);
		for (int i = 0; i < 4; i++) {
			Emulator.key(Emulator.RIGHT);
		}
		Emulator.key(Emulator.FIRE); // its last stage
		Emulator.fireUntil(43, 60000);
		Emulator.waitForPhase(3, 30000);
		Thread.sleep(2000);
		Emulator.key(Emulator.FIRE); // the stage's card
		Emulator.waitForPhase(5, 20000);
		Emulator.set("servedCount", (Integer) Emulator.get("customerTotal") - 1);
		Emulator.set("dayMoney", Emulator.get("goalMoney"));
		PowerUpTest.set(ServeTest.waitFor(2, 1, 40000), "heartCount", 0); // the day's last customer leaves
		Emulator.waitForPhase(9, 20000);
		int served = (Integer) Emulator.get("servedCount");
		Thread.sleep(3000);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(4, 5000);
		Emulator.fireUntil(13, 30000);
		assertEquals("the served total", 100 + served, ((int[][]) Emulator.get("slotData"))[0][377]);
		Thread.sleep(3000);
		Emulator.key(Emulator.FIRE); // area 2's card
		Thread.sleep(1500);
		assertEquals("the card closed", false, Emulator.get("fullscreen"));
		assertEquals(1, Emulator.get("selectedArea"));
	}
}
