import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoseAndRetryTest {
	private static void waitForPhase(int phase, long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; (Integer) Emulator.get("mode") != phase
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		assertEquals(phase, Emulator.get("mode"));
	}

	/** Nobody served: the timed day runs out, the stage is failed, and retry restarts it in place. */
	@Test
	public void anUnservedDayIsLostAndRetried() throws Exception {
		Emulator.toTimedStage();
		waitForPhase(5, 20000);
		waitForPhase(8, 240000);
		for (long end = System.currentTimeMillis() + 5000; !(Boolean) Emulator.get("isMenuReady")
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		assertEquals(464, Emulator.get("difficulty"));
		Emulator.key(Emulator.FIRE);
		waitForPhase(5, 30000);
		assertEquals(43, Emulator.state());
		assertTrue((Integer) Emulator.get("bestTime") > 100000);
	}
}
