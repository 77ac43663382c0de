/*
 * Starts the emulator and waits up to ten seconds for state 2.
 */
import org.junit.Test;

public class StartTest {
	@Test
	public void startLeavesBootForSplash() throws Exception {
		Emulator.start();
		Emulator.waitFor(2, 10000);
	}
}
