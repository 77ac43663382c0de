import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/**
 * The later stages' mini-games: on stage 16 a customer whose first wish is the dial's station
 * wishes next for the station of the pick-one-of-five (7), the guess (8) or the left/right
 * sequence (9); each opens when the worker gets there, is played with the keys, its first play is
 * saved in the slot, and the customer goes on to pay. The stage is restarted between them. The
 * pick-one-of-five's chosen card goes to the customer. Left for the map while the next dial is
 * open, the map answers its keys.
 */
public class MiniGameTest {
	/** Loaded dice for the customers' wishes (Unit.advance); every other roll stays random. */
	static final class Dice extends Random {
		volatile int value;

		@Override
		public int nextInt() {
			StackTraceElement[] stack = new Throwable().getStackTrace();
			return stack.length > 2 && stack[2].getMethodName().equals("advance") ? value : super.nextInt();
		}
	}

	@Test
	public void theWishesOfTheLaterStationsOpenTheirMiniGames() throws Exception {
		Dice dice = new Dice();
		Emulator.start();
		Emulator.set("random", dice);
		Emulator.toSavedStage(16);
		// The rows of the wish table on stage 16: 0 station 5, 1 station 6 (the dial), then 2-6
		// stations 7, 7, 8, 8, 9. An odd roll takes row 1 first; the second wish is row 2 + the
		// roll % 5: 3, 5 and 6 open the mini-games 7, 8 and 9.
		int[] rolls = { 1, 3, 9 };
		for (int game = 7; game <= 9; game++) {
			dice.value = rolls[game - 7];
			if (game > 7) {
				Emulator.key(Emulator.LEFT_SOFT);
				Emulator.confirm(290); // restart
				Emulator.waitFor(43, 5000);
			}
			Emulator.waitForPhase(3, 20000);
			Thread.sleep(1000);
			Emulator.key(Emulator.FIRE); // the stage's new-item card
			Emulator.waitForPhase(5, 20000);
			ServeTest.serveOne();
			assertEquals("mini-game " + game + " played", game, Emulator.get("miniGameType"));
			assertEquals("its first play saved", 1, ((int[][]) Emulator.get("slotData"))[0][358 + game - 7]);
			if (game == 7) {
				assertArrayEquals("the chosen card went to the customer", new int[] { 104, 155 }, (int[]) Emulator.get("choicePos"));
			}
		}
		// The next customer's dial opens; the stage is left for the map, whose keys answer.
		Object customer = ServeTest.waitFor(2, 1, 40000);
		ServeTest.moveTo(Emulator.unitField(customer, "target"));
		Emulator.key(Emulator.FIRE);
		ServeTest.moveTo(ServeTest.freeStation(Emulator.unitInt(customer, "wishedStation")));
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE); // the worker is sent
		for (long end = System.currentTimeMillis() + 30000; !(Boolean) Emulator.get("miniGameActive") && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		assertEquals("the dial open", true, Emulator.get("miniGameActive"));
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.confirm(291); // the map
		Emulator.waitFor(4, 5000);
		Emulator.fireUntil(13, 30000);
		Thread.sleep(2000);
		assertEquals("the map shows the area's stages", 1, Emulator.get("mapView"));
		assertEquals(1, Emulator.get("selectedStage"));
		Emulator.key(Emulator.LEFT);
		Thread.sleep(500);
		assertEquals("left goes to the stage before", 0, Emulator.get("selectedStage"));
	}
}
