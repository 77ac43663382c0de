import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A stage started from the map loads its pack and runs: its units are there, customers come in
 * and walk to the seats, the pause menu resumes, and its "map" item (answered yes) leads back to
 * the map.
 */
public class StageTest {
	/** The units of list 1 (where the loader puts them) as kind, x, y, action. */
	private static java.util.List<int[]> units() throws Exception {
		java.util.List<int[]> list = new java.util.ArrayList<int[]>();
		for (Object u = ((Object[]) Emulator.unitField(null, "slots"))[1]; u != null; u = Emulator.unitField(u, "nextUnit")) {
			list.add(new int[] { (Integer) Emulator.unitField(u, "unitKind"), (Integer) Emulator.unitField(u, "posX"),
					(Integer) Emulator.unitField(u, "posY"), (Integer) Emulator.unitField(u, "action") });
		}
		return list;
	}

	private static boolean customerSeated() throws Exception {
		for (int[] c : units()) {
			for (int[] s : units()) {
				if (c[0] == 2 && c[3] == 3 && s[0] == 4 && c[1] == s[1] && c[2] == s[2]) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void stageRunsAndPauseMenuLeadsToTheMap() throws Exception {
		Emulator.toTimedStage();

		int workers = 0, seats = 0;
		for (int[] u : units()) {
			workers += u[0] == 3 ? 1 : 0;
			seats += u[0] == 4 ? 1 : 0;
		}
		assertEquals(1, workers);
		assertTrue(seats > 0);
		long end = System.currentTimeMillis() + 30000;
		while (!customerSeated() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue("a customer walked to a seat", customerSeated());

		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitFor(10, 3000);
		Emulator.key(Emulator.FIRE); // resume
		Emulator.waitFor(43, 3000);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitFor(10, 3000);
		for (int i = 0; i < 3; i++) {
			Emulator.key(Emulator.DOWN); // resume, sound, help, map
		}
		Emulator.key(Emulator.FIRE);
		Thread.sleep(1500);
		Emulator.key(Emulator.DOWN); // the question: yes
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(4, 5000);
		assertEquals(13, Emulator.get("nextScreen"));
		Emulator.fireUntil(13, 30000);
	}
}
