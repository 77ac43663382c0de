/*
 * Item 25 of the main menu opens screen 49 with linkNotOpened false, and fire returns to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinkTest {
	@Test
	public void theLinkItemOpensScreen49AndAKeyLeadsBackToTheMenu() throws Exception {
		Emulator.toMainMenu();
		Emulator.choose(6, 25);
		Emulator.waitFor(49, 5000);
		assertEquals(false, Emulator.get("linkNotOpened"));
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(6, 5000);
	}
}
