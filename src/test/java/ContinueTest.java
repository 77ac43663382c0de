import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void aSlotSavedInAnEarlierRunIsErasedWithStarOrPlayedWithItsProgress() throws Exception {
		Emulator.start();
		// The slot store as an earlier run leaves it, written before the loader reads it: slot 0
		// "AB" with stage 5 open, slot 1 "CD", slots 2 and 3 empty.
		RecordStore slots = RecordStore.openRecordStore("Sally_s_Studio", true);
		for (int slot = 0; slot < 4; slot++) {
			byte[] record = new byte[394];
			record[0] = 1;
			if (slot < 2) {
				System.arraycopy((slot == 0 ? "AB" : "CD").getBytes(), 0, record, 363, 2);
				record[322 + 5] = (byte) (slot + 1);
			}
			slots.addRecord(record, 0, record.length);
		}
		slots.closeRecordStore();
		Emulator.toMainMenu();
		Emulator.choose(6, 23);
		Emulator.waitFor(36, 5000);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.STAR);
		Thread.sleep(1500);
		assertEquals(177, Emulator.get("difficulty"));
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		Thread.sleep(1500);
		assertEquals("", ((String[]) Emulator.get("labels2"))[1]);
		Emulator.choose(36, 32);
		Emulator.waitFor(4, 5000);
		assertEquals(0, Emulator.get("currentLevel2"));
		assertEquals(1, ((int[]) Emulator.get("cellStates"))[5]);
	}
}
