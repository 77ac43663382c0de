import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasserByTest {
	/**
	 * A tap on the shop's machine (kind 10), with no helper hired to run it, calls the passer-by
	 * customer (behaviour -22): the day's clock lets one in on a second that is a multiple of
	 * bonusInterval, until the worker, who stands by the machine, starts it a few frames later;
	 * so the tap is made early in such a second.
	 */
	@Test
	public void aTapOnTheMachineCallsThePasserBy() throws Exception {
		Emulator.storeSlot(0, "AB", 30, 0); // the machine bought (and no helper hired)
		Emulator.toSavedStage(1);
		Emulator.waitForPhase(3, 20000);
		Thread.sleep(1000);
		Emulator.key(Emulator.FIRE); // the stage's card
		Emulator.waitForPhase(5, 20000);
		ServeTest.moveTo(ServeTest.find(10, -1));
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			int time = (Integer) Emulator.get("dayElapsed"), second = time / 1000;
			if (second % (Integer) Emulator.get("bonusInterval") == 0 && second != (Integer) Emulator.get("lastSpawnSecond") && time % 1000 < 400) {
				break;
			}
		}
		Emulator.key(Emulator.FIRE);
		Object passerBy = null;
		for (long end = System.currentTimeMillis() + 3000; passerBy == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (Object u = ((Object[]) Emulator.unitField(null, "slots"))[1]; u != null; u = Emulator.unitField(u, "nextUnit")) {
				passerBy = Emulator.unitInt(u, "behaviorCode") == -22 ? u : passerBy;
			}
		}
		assertTrue("the passer-by came in", passerBy != null);
	}
}
