import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The tutorial level played to its end with the keypad, as its pages ask: two customers led to
 * their stations and served (the mini-games played), the power-up picked, the pay taken at the
 * counter; the stage follows and the tutorial is saved as done.
 */
public class TutorialTest {
	@Test
	public void theTutorialIsPlayedToItsEnd() throws Exception {
		Emulator.toMainMenu();
		Emulator.choose(6, 21); // quick start
		Emulator.waitFor(4, 5000);
		Emulator.fireUntil(44, 30000);
		for (long end = System.currentTimeMillis() + 180000; Emulator.state() == 44 && System.currentTimeMillis() < end;) {
			Thread.sleep(500);
			int stage = (Integer) Emulator.get("stage");
			Object customer = Emulator.get("tutorialCustomer"), powerUp = ServeTest.find(16, -1);
			int mode = customer == null ? -1 : Emulator.unitInt(customer, "mode");
			if ((Boolean) Emulator.get("miniGameActive")) {
				ServeTest.playMiniGame();
			} else if (stage == 1 || stage == 11 || stage == 17) { // pages closed with fire
				Emulator.key(Emulator.FIRE);
			} else if (stage == 10) { // the power-up: its picker, then its icon
				if (Emulator.unitInt(powerUp, "action") != 16) {
					ServeTest.moveTo(powerUp);
				} else {
					Emulator.key(Emulator.UP);
				}
				Emulator.key(Emulator.FIRE);
				Thread.sleep(1000);
			} else if (mode == 2 && (Integer) Emulator.unitField(null, "queueSize") == 0) { // send the worker
				ServeTest.moveTo(Emulator.unitField(customer, "target"));
				Emulator.key(Emulator.FIRE);
			} else if ((mode == 1 || mode == 4) && ServeTest.freeStation(Emulator.unitInt(customer, "wishedStation")) != null) {
				ServeTest.moveTo(Emulator.unitField(customer, "target"));
				Emulator.key(Emulator.FIRE);
				ServeTest.moveTo(ServeTest.freeStation(Emulator.unitInt(customer, "wishedStation")));
				Emulator.key(Emulator.FIRE);
			} else if (mode == 7 && Emulator.unitInt(customer, "action") == 11) { // the pay
				ServeTest.moveTo(ServeTest.find(12, -1));
				Emulator.key(Emulator.FIRE);
			}
		}
		assertEquals(43, Emulator.state());
		assertEquals(0, Emulator.get("stage")); // the steps start again for the next tutorial
		assertEquals(1, ((int[][]) Emulator.get("slotData"))[0][357]);
	}
}
