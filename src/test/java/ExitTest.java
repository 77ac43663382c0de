/*
 * Picks item 28 on the main menu, then up and fire answer the exit question yes, which ends the
 * game loop.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
	@Test
	public void yesToTheExitQuestionEndsTheGameLoop() throws Exception {
		Emulator.toMainMenu();
		Emulator.choose(6, 28);
		Thread.sleep(1000);
		assertEquals(17, Emulator.get("difficulty"));
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		Thread.sleep(1500);
		assertEquals(-1, Emulator.get("loopState"));
	}
}
