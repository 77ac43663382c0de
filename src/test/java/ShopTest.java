import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class ShopTest {
	/**
	 * A slot that has money and has done the tutorial level (as a played stage leaves it) starts
	 * a stage: the shop tutorial comes first, its skip is saved, and an upgrade bought in the shop
	 * costs the price shown and is saved, and counted, in the slot's record.
	 */
	@Test
	public void aSlotWithMoneyBuysAnUpgradeThatIsSaved() throws Exception {
		Emulator.newGameToMap();
		for (int page = 0; page < 5; page++) {
			Emulator.key(Emulator.FIRE);
		}
		int slot = (Integer) Emulator.get("activeSlot");
		int[][] slots = (int[][]) Emulator.get("slotData");
		slots[slot][7] = 5000;
		slots[slot][357] = 1;
		Class<?> game = Emulator.get("instance").getClass();
		game.getDeclaredMethod("saveSlot", int.class).invoke(null, slot);
		Emulator.set("tutorialDone", true);
		Thread.sleep(1000);
		Emulator.key(Emulator.FIRE);
		Thread.sleep(1500);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(4, 3000);
		Thread.sleep(15000);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(42, 5000);
		Thread.sleep(4000);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(41, 3000);
		assertEquals(1, slots[slot][362]);
		Thread.sleep(2000);
		// Tab 0, its first row, the first spot of the grid, then "buy" on the dialog's left.
		Emulator.key(Emulator.FIRE);
		Thread.sleep(1000);
		// Up from the tab's first row goes back to the tab row, whose text the box shows; down
		// returns to the row.
		String row = (String) Emulator.get("descriptionText");
		Emulator.key(Emulator.UP);
		assertEquals(true, Emulator.get("onTabRow"));
		assertNotEquals(row, Emulator.get("descriptionText"));
		Emulator.key(Emulator.DOWN);
		assertEquals(row, Emulator.get("descriptionText"));
		Emulator.key(Emulator.FIRE);
		Thread.sleep(1000);
		Emulator.key(Emulator.RIGHT);
		Thread.sleep(800);
		// On the spot the box shows the spot's own text: its upgrade hint, then its state.
		String spot = (String) Emulator.get("descriptionText");
		assertTrue(spot, spot.contains("\n"));
		Emulator.key(Emulator.FIRE);
		Thread.sleep(2500);
		Emulator.key(Emulator.LEFT);
		Thread.sleep(800);
		Object item = Emulator.unitField(null, "unitToBuy"); // the dialog shows its price
		Method price = item.getClass().getDeclaredMethod("priceOf", item.getClass());
		price.setAccessible(true);
		int shown = (Integer) price.invoke(null, item);
		Emulator.key(Emulator.FIRE);
		Thread.sleep(2500);
		int money = (Integer) Emulator.get("totalMoney");
		assertTrue("price " + shown, shown > 0);
		assertEquals("money less the price", 5000 - shown, money);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(4, 3000);
		// What the record store holds now is what a restart reads back.
		Method load = game.getDeclaredMethod("loadSlot", int.class);
		load.setAccessible(true);
		slots[slot][7] = 0;
		slots[slot][11] = 0;
		load.invoke(null, slot);
		assertEquals(money, slots[slot][7]);
		assertEquals(1, slots[slot][11]);
		assertEquals("one purchase", 1, slots[slot][381]);
	}
}
