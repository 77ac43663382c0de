import org.junit.Test;

/**
 * A story stage whose spawn table has a pair row (stage 24), played with one seat owned after an
 * earlier stage of the run: its first refresh can't seat a pair, and a customer comes in alone.
 */
public class PairStageTest {
	@Test
	public void aCustomerComesWhenAPairCantBeSeated() throws Exception {
		Emulator.storeSlot(0, "AB", 14, 0, 15, -1, 16, -1); // seat 0 owned, seats 1 and 2 not
		java.util.Arrays.fill((int[]) Emulator.unitField(null, "typeCounts"), 1); // an earlier stage's station tally
		Emulator.toSavedStage(24);
		for (long end = System.currentTimeMillis() + 20000; (Integer) Emulator.get("mode") != 5 && System.currentTimeMillis() < end;) {
			Emulator.key(Emulator.FIRE); // the stage's card
			Thread.sleep(1000);
		}
		ServeTest.waitFor(2, 1, 40000); // a customer seated
	}
}
