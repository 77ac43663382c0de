import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChapterModeTest {
	/**
	 * The chapter mode starts the first area at its first chapter; once the chapter's served goal
	 * (byte 1 of its level data) is met, the served customer's leaving raises the chapter. The
	 * count is set as the chapter's customers but one leave it, the last one is served by play
	 * (moving the selection about, as a player does, must not touch the count).
	 */
	@Test
	public void servingAChaptersGoalRaisesTheChapter() throws Exception {
		Emulator.toChapterStage();
		Emulator.waitForPhase(5, 30000);
		assertEquals(0, Emulator.get("currentLevel"));
		Emulator.set("chapterServedCount", ((byte[]) Emulator.unitField(null, "levelData"))[1] - 1);
		ServeTest.serveOne();
		for (long end = System.currentTimeMillis() + 20000; (Integer) Emulator.get("currentLevel") == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		assertEquals("the next chapter", 1, Emulator.get("currentLevel"));
	}
}
