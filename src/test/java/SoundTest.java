import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class SoundTest {
	private static boolean musicPlaying() throws Exception {
		Class<?> sound = Emulator.get("instance").getClass().getClassLoader().loadClass("SoundPlayer");
		Method playing = sound.getDeclaredMethod("isPlaying", int.class);
		playing.setAccessible(true);
		return (Boolean) playing.invoke(null, 0);
	}

	private static void call(String name) throws Exception {
		Method m = Emulator.get("instance").getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(Emulator.get("instance"));
	}

	@Test
	public void musicPlaysAfterYesPausesWhileHiddenAndStopsWithTheOptionsSoundToggle() throws Exception {
		Emulator.start();
		Emulator.waitFor(3, 15000);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(5, 5000);
		Thread.sleep(300);
		assertEquals(true, musicPlaying());
		// Hidden (a call, another application) the music stops; shown again it restarts 2 s later.
		call("hideNotify");
		assertEquals(false, musicPlaying());
		call("showNotify");
		for (long end = System.currentTimeMillis() + 8000; !musicPlaying() && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		assertEquals(true, musicPlaying());
		Emulator.key(Emulator.FIRE);
		Emulator.choose(6, 27);
		Emulator.choose(8, 10);
		Thread.sleep(300);
		assertEquals(false, Emulator.get("soundOn"));
		assertEquals(false, musicPlaying());
	}
}
