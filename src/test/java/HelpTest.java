/*
 * Opens help from the main menu, turns its pages and leaves with the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
	@Test
	public void pagesTurnWithLeftAndRightAndBackReturnsToTheMenu() throws Exception {
		Emulator.toMainMenu();
		Emulator.choose(6, 26);
		Emulator.waitFor(34, 5000);
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, Emulator.get("helpPage"));
		Emulator.key(Emulator.LEFT);
		// From page 1, two lefts wrap past page 0 round to page 14.
		Emulator.key(Emulator.LEFT);
		assertEquals(14, Emulator.get("helpPage"));
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(6, 5000);
	}
}
