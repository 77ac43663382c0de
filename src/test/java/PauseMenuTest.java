import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause menu of a stage: sound toggles in place and its item reads on or off, help opens and
 * returns to the pause menu, restart (answered yes) starts the stage again in place with the
 * worker walking in, and the main menu item (answered yes) leads to the main menu.
 */
public class PauseMenuTest {
	@Test
	public void soundHelpRestartAndMainMenu() throws Exception {
		Emulator.toTimedStage();
		Emulator.waitForPhase(5, 20000);

		Emulator.key(Emulator.LEFT_SOFT);
		boolean sound = (Boolean) Emulator.get("soundOn");
		Emulator.choose(10, 283);
		Thread.sleep(300);
		assertEquals("sound toggled", !sound, Emulator.get("soundOn"));
		assertEquals("its item reads its state", "Sound: " + (sound ? "Off" : "On"), ((String[]) Emulator.get("labels"))[1]);
		assertEquals(10, Emulator.state());

		Emulator.choose(10, 288);
		Emulator.waitFor(4, 3000);
		Emulator.fireUntil(34, 20000);
		Thread.sleep(1000);
		Emulator.key(Emulator.RIGHT_SOFT); // back
		Emulator.fireUntil(10, 20000); // through the loader: help returns to the pause menu

		Emulator.confirm(290);
		Emulator.waitFor(43, 5000);
		assertTrue("the stage starts again with the worker walking in", (Integer) Emulator.get("mode") <= 3);

		Emulator.waitForPhase(5, 20000);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.confirm(292);
		Emulator.waitFor(4, 5000);
		Emulator.fireUntil(6, 20000); // the main menu item leads to the main menu
	}
}
