import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewItemCardTest {
	/**
	 * Stage 1 brings a new customer type: its intro opens on that type's card (entry 0), fire
	 * closes it, the stage's banner follows and the day starts.
	 */
	@Test
	public void aStageWithANewCustomerTypeOpensOnItsCard() throws Exception {
		Emulator.toSavedStage(1);
		Emulator.waitForPhase(3, 20000);
		Thread.sleep(2000);
		assertEquals(true, Emulator.get("overlayClosable"));
		assertEquals(0, Emulator.get("infoIndex"));
		assertEquals("the card holds the intro", 3, Emulator.get("mode"));
		Emulator.key(Emulator.FIRE);
		Thread.sleep(500);
		assertEquals(false, Emulator.get("overlayClosable"));
		Emulator.waitForPhase(5, 20000);
	}
}
