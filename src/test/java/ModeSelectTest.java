/*
 * Item 37 of the main menu opens a mode list whose item 79 sets play mode 1 and starts the loader
 * bound for the stage map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ModeSelectTest {
	@Test
	public void theSecondModeSetsPlayMode1AndLoadsTheStageMap() throws Exception {
		Emulator.toMainMenu();
		Emulator.choose(6, 37);
		Emulator.choose(37, 79);
		Emulator.waitFor(4, 5000);
		assertEquals(1, Emulator.get("playMode"));
		assertEquals(13, Emulator.get("nextScreen"));
		// The loader gets time to run before fire moves on to the map.
		Thread.sleep(4000);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(13, 10000);
		// The map draws its picture (sprite 169) and its 7 cells from "/8".
		assertNotNull(((Object[]) Emulator.get("sprites"))[169]);
		assertEquals(7, Emulator.get("levelCellCount"));
	}
}
