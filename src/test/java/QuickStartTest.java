import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Quick start, the first item of a new player's main menu, leads through the loader into the
 * tutorial level: its first page closes with fire, the next step waits until the customer is put
 * on a station, the pause menu's Resume goes back to it, and the right soft key skips to the
 * stage, saving the tutorial-done flag; a new game of another player then plays the tutorial
 * level again from its first step.
 */
public class QuickStartTest {
	private static int stage() throws Exception {
		return (Integer) Emulator.get("stage");
	}

	/** Moves the play cursor (columns up/down, rows left/right) onto the first unit of a kind, then fires. */
	private static void pick(int kind) throws Exception {
		Object[] grid = (Object[]) Emulator.get("unitGrid");
		int at = -1;
		for (int i = 0; i < grid.length && at < 0; i++) {
			at = grid[i] != null && Emulator.unitInt(grid[i], "unitKind") == kind ? i : -1;
		}
		for (int n = 0; n < 12; n++) {
			int column = (Integer) Emulator.get("selectedColumn"), row = (Integer) Emulator.get("selectedRow");
			if (column == at / 10 && row == at % 10) {
				break;
			}
			Emulator.key(column < at / 10 ? Emulator.DOWN : column > at / 10 ? Emulator.UP
					: row < at % 10 ? Emulator.RIGHT : Emulator.LEFT);
		}
		Thread.sleep(400);
		Emulator.key(Emulator.FIRE);
	}

	@Test
	public void quickStartRunsTheTutorialAndItsSkipIsSaved() throws Exception {
		Emulator.toMainMenu();
		assertEquals(21, ((int[]) Emulator.get("menuItemIds"))[0] & 0xFFFFFFF);
		Emulator.choose(6, 21);
		Emulator.waitFor(4, 5000);
		Emulator.fireUntil(44, 30000);

		Emulator.waitForTutorialStep(1);
		Emulator.key(Emulator.FIRE); // the welcome page closes
		Emulator.waitForTutorialStep(2);
		Thread.sleep(3000);
		assertEquals(2, stage()); // waits for the customer to be served
		pick(4); // the customer's seat: picks the customer up
		pick(5); // drops it on the first station
		Emulator.waitForTutorialStep(3);

		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.choose(10, 278); // Resume
		Emulator.waitFor(44, 5000); // the tutorial level goes on
		assertEquals(3, stage());
		Thread.sleep(1000);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitFor(43, 5000);
		assertEquals(1, ((int[][]) Emulator.get("slotData"))[0][357]);
		assertEquals(1, ((byte[][]) Emulator.get("slotRecords"))[0][357]);

		// Another player's new game, through the map's first stage, starts the tutorial level at
		// its first step again.
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.confirm(292);
		Emulator.fireUntil(6, 30000);
		Emulator.choose(6, 22);
		Emulator.nameToMap();
		for (int page = 0; page < 5; page++) {
			Emulator.key(Emulator.FIRE);
		}
		Thread.sleep(1500);
		Emulator.key(Emulator.FIRE); // the area
		Thread.sleep(1500);
		Emulator.key(Emulator.FIRE); // the stage
		Emulator.fireUntil(44, 30000);
		Emulator.waitForTutorialStep(1);
		Thread.sleep(1000);
		assertEquals(44, Emulator.state());
	}
}
