/*
 * A new game from the main menu types the name AB in the grid, saves it in slot 0 with entry 390
 * set, and goes through the loader to the stage map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void aNameTypedInTheGridIsSavedInSlot0AndTheLoaderLeadsToTheStageMap() throws Exception {
		Emulator.toMainMenu();
		Emulator.choose(6, 22);
		Emulator.waitFor(35, 5000);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		// Fire, right, fire gave the two letters; six downs then fire end the entry.
		for (int i = 0; i < 6; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(4, 5000);
		assertEquals("AB", ((String[]) Emulator.get("slotNames"))[0]);
		assertEquals(1, ((int[][]) Emulator.get("slotData"))[0][390]);
		Thread.sleep(3000);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(13, 10000);
	}
}
