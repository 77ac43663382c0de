import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void aSlotSavedInAnEarlierRunIsErasedWithStarOrPlayedWithItsProgress() throws Exception {
		// The slots as an earlier run leaves them: slot 0 "AB" with stage 5 open, slot 1 "CD",
		// slots 2 and 3 empty.
		Emulator.storeSlot(0, "AB", 327, 1);
		Emulator.storeSlot(1, "CD", 327, 2);
		Emulator.toMainMenu();
		Emulator.choose(6, 23);
		Emulator.waitFor(36, 5000);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.STAR);
		Thread.sleep(1500);
		assertEquals(177, Emulator.get("difficulty"));
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		Thread.sleep(1500);
		assertEquals("", ((String[]) Emulator.get("slotNames"))[1]);
		Emulator.choose(36, 32);
		Emulator.waitFor(4, 5000);
		assertEquals(0, Emulator.get("activeSlot"));
		assertEquals(1, ((int[]) Emulator.get("stageStates"))[5]);
	}
}
