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

	/** Whether a sound has been started since the last stop. */
	private static boolean started() throws Exception {
		Class<?> sound = Emulator.get("instance").getClass().getClassLoader().loadClass("SoundPlayer");
		java.lang.reflect.Field channels = sound.getDeclaredField("channels");
		channels.setAccessible(true);
		return ((Object[]) channels.get(null))[0] != null;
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
		// Hidden (a call, another application) the music stops.
		call("hideNotify");
		assertEquals(false, musicPlaying());
		call("showNotify");
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(6, 5000);
		Thread.sleep(2500); // the menu's music ends
		Emulator.key(Emulator.DOWN); // a click
		// Hidden and shown again, the click is not replayed as if it were the music.
		call("hideNotify");
		call("showNotify");
		Thread.sleep(3000);
		assertEquals(false, started());
		Emulator.choose(6, 27);
		Emulator.choose(8, 10);
		Thread.sleep(300);
		assertEquals(false, Emulator.get("soundOn"));
		assertEquals(false, musicPlaying());
	}
}
