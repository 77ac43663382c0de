import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoseAndRetryTest {
	/** Nobody served: the timed day runs out, the stage is failed, and retry restarts it in place. */
	@Test
	public void anUnservedDayIsLostAndRetried() throws Exception {
		Emulator.toTimedStage();
		Emulator.waitForPhase(5, 20000);
		Emulator.waitForPhase(8, 240000);
		for (long end = System.currentTimeMillis() + 5000; !(Boolean) Emulator.get("isMenuReady")
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		assertEquals(464, Emulator.get("difficulty"));
		Emulator.key(Emulator.FIRE);
		Emulator.waitForPhase(5, 30000);
		assertEquals(43, Emulator.state());
		assertTrue((Integer) Emulator.get("bestTime") > 100000);
	}
}
