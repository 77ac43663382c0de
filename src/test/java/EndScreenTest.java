import org.junit.Test;

public class EndScreenTest {
	/**
	 * The last stage of the map (24: the areas after it are left out) won ends the story: its day
	 * (the served count and money set as seven served customers leave them, the eighth served by
	 * play) shows its results, then the end screen instead of the map; fire leads to the main menu.
	 */
	@Test
	public void theLastStageWonLeadsToTheEndScreenAndTheMainMenu() throws Exception {
		Emulator.toSavedStage(24);
		Emulator.waitForPhase(5, 30000);
		Emulator.set("servedCount", (Integer) Emulator.get("customerTotal") - 1);
		Emulator.set("dayMoney", Emulator.get("goalMoney"));
		ServeTest.serveOne();
		Emulator.waitForPhase(9, 20000);
		Thread.sleep(3000);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(4, 5000);
		Emulator.fireUntil(48, 30000);
		Thread.sleep(2000);
		Emulator.key(Emulator.FIRE);
		Emulator.fireUntil(6, 30000);
	}
}
