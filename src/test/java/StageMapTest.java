import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageMapTest {
	/** New game, a one-letter name, the story pages, area 1, its first stage: the tutorial level. */
	@Test
	public void aNewSlotOpensTheFirstAreaAndStartsItsFirstStage() throws Exception {
		Emulator.newGameToMap();
		// The map's 7 cells come from "/8"; only the first area is open.
		assertEquals(7, Emulator.get("levelCellCount"));
		for (int page = 0; page < 5; page++) {
			Emulator.key(Emulator.FIRE);
		}
		assertEquals(false, Emulator.get("introShowing"));
		Thread.sleep(1500);
		Emulator.key(Emulator.FIRE);
		Thread.sleep(1500);
		assertEquals(1, Emulator.get("mapView"));
		assertEquals(0, Emulator.get("selectedArea"));
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(4, 3000);
		assertEquals(44, Emulator.get("nextScreen"));
		assertTrue(((int[]) Emulator.get("stageStates"))[1] == 0);
	}
}
