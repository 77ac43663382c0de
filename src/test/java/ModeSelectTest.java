import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModeSelectTest {
	@Test
	public void theSecondModeSetsPlayMode1AndLoadsTheStageMap() throws Exception {
		Emulator.toMainMenu();
		Emulator.choose(6, 37);
		Emulator.choose(37, 79);
		Emulator.waitFor(4, 5000);
		assertEquals(1, Emulator.get("gameMode2"));
		assertEquals(13, Emulator.get("nextScreen"));
	}
}
