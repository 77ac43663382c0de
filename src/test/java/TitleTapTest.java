import java.lang.reflect.Method;

import org.junit.Test;

public class TitleTapTest {
	/** A tap on the title screen continues to the main menu, as the fire key does. */
	@Test
	public void aTapOnTheTitleContinues() throws Exception {
		Emulator.toTitle();
		Object canvas = Emulator.get("instance");
		for (String event : new String[] { "pointerPressed", "pointerReleased" }) {
			Method m = canvas.getClass().getDeclaredMethod(event, int.class, int.class);
			m.setAccessible(true);
			m.invoke(canvas, 88, 102);
			Thread.sleep(150);
		}
		Emulator.waitFor(6, 5000);
	}
}
