import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class LoseAndRetryTest {
	@BeforeClass
	public static void stage() throws Exception {
		Emulator.toTimedStage();
	}

	/**
	 * Nobody served: the timed day runs out and the failed day's question opens (the stage is
	 * started from the map when an earlier "No" left it).
	 */
	private static void lose() throws Exception {
		Emulator.fireUntil(43, 60000);
		Emulator.waitForPhase(5, 20000);
		Emulator.waitForPhase(8, 240000);
		for (long end = System.currentTimeMillis() + 5000; !(Boolean) Emulator.get("isMenuReady")
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		assertEquals(464, Emulator.get("difficulty"));
	}

	/**
	 * Whether a soft key's frame (sprite 168's, 404040 in tools/sprites.txt, on the device's
	 * 16-bit screen) shows in a bottom corner within 3 s.
	 */
	private static boolean softKeyShown() throws Exception {
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
					.getDisplayImage()).getImage();
			if ((screen.getRGB(12, 196) & 0xF8FCF8) == 0x404040 || (screen.getRGB(163, 196) & 0xF8FCF8) == 0x404040) {
				return true;
			}
		}
		return false;
	}

	/** The stage is failed, and retry restarts it in place with its soft keys. */
	@Test
	public void anUnservedDayIsLostAndRetried() throws Exception {
		lose();
		Emulator.key(Emulator.FIRE);
		Emulator.waitForPhase(5, 30000);
		assertEquals(43, Emulator.state());
		assertTrue((Integer) Emulator.get("countdownLeft") > 100000);
		assertTrue("soft keys drawn", softKeyShown());
	}

	/**
	 * "No" leads to the loader, which runs on with no question over it and no key, then to the
	 * stage map, whose soft keys show again.
	 */
	@Test
	public void noLeavesForTheMap() throws Exception {
		lose();
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(4, 5000);
		Thread.sleep(1000);
		for (long end = System.currentTimeMillis() + 20000; !(Boolean) Emulator.get("loadFinished")
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		assertFalse("no question open", (Boolean) Emulator.get("isMenuReady"));
		assertTrue("the load ran to its end", (Boolean) Emulator.get("loadFinished"));
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor(13, 5000);
		assertTrue("soft keys drawn", softKeyShown());
	}
}
