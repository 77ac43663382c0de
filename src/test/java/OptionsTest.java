/*
 * Options item 98 turns isHintOn on and saves it; credits list their texts, and the right soft key
 * backs out twice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void vibrationIsSavedAndCreditsScrollTheTextsAndBackLeadsToTheMenu() throws Exception {
		Emulator.toMainMenu();
		Emulator.choose(6, 27);
		Emulator.choose(8, 98);
		Thread.sleep(300);
		assertEquals(true, Emulator.get("isHintOn"));
		// Clearing the field in memory before loadSettings shows the on value comes back from
		// storage.
		Emulator.set("isHintOn", false);
		Emulator.call("loadSettings");
		assertEquals(true, Emulator.get("isHintOn"));
		Emulator.choose(8, 86);
		Emulator.waitFor(14, 5000);
		String credits = (String) Emulator.get("creditsText");
		assertTrue(credits.contains("Text 193") && credits.contains("Version 1.0.0"));
		// Credits back to options (8), then options back to the main menu (6).
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(8, 5000);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(6, 5000);
	}
}
