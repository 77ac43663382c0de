import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecondDayTest {
	/** A timed day whose pay reached its first goal, left for the map: the next day's clock runs. */
	@Test
	public void theNextDaysClockRuns() throws Exception {
		Emulator.toTimedStage();
		Emulator.waitForPhase(5, 20000);
		Emulator.set("dayMoney", (Integer) Emulator.get("customerTotal") * (Integer) Emulator.get("goalPerCustomer"));
		for (long end = System.currentTimeMillis() + 15000; (Integer) Emulator.get("goalBadgeStep") != 2
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(200); // the goal's badge drops in and out
		}
		assertEquals("the first goal reached", 2, Emulator.get("goalBadgeStep"));

		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.choose(10, 291); // the map, answered yes
		Thread.sleep(1500);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(4, 5000);
		Emulator.fireUntil(13, 30000);
		Emulator.fireUntil(43, 60000);
		Emulator.waitForPhase(5, 20000);
		Thread.sleep(5000);
		int clock = (Integer) Emulator.get("countdownLeft");
		assertTrue("the clock runs: " + clock, clock < 2 * (Integer) Emulator.get("dayLength"));
	}
}
