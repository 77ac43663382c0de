import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FourthHelperTest {
	/**
	 * With the fourth helper bought (at level 1), the day begins and a customer sits down; the
	 * helper runs the shop's machine by itself, and its item, dropped on the seated customer,
	 * marks it, and the mark becomes done, which slows its patience.
	 */
	@Test
	public void theFourthHelpersItemDroppedOnACustomerMarksIt() throws Exception {
		Emulator.storeSlot(0, "AB", 30, 0, 35, 1); // the machine and the fourth helper bought
		Emulator.toSavedStage(3);
		Object customer = ServeTest.waitFor(2, 1, 40000);
		for (long end = System.currentTimeMillis() + 20000; Emulator.unitInt(null, "machineItemCount") == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		int items = Emulator.unitInt(null, "machineItemCount");
		assertTrue("items out", items > 0);
		ServeTest.moveTo(ServeTest.find(10, -1));
		Emulator.key(Emulator.FIRE); // an item picked up
		ServeTest.moveTo(Emulator.unitField(customer, "target"));
		Emulator.key(Emulator.FIRE); // dropped on the customer
		Thread.sleep(500);
		assertEquals(items - 1, Emulator.unitInt(null, "machineItemCount"));
		for (long end = System.currentTimeMillis() + 10000; !(Boolean) Emulator.unitField(customer, "done") && System.currentTimeMillis() < end;) {
			Thread.sleep(200); // the heart it gains rises and fades, then the mark turns to done
		}
		assertTrue("done", (Boolean) Emulator.unitField(customer, "done"));
	}
}
