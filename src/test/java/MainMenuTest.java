/*
 * Only walks the keys from the start to the main menu through Emulator.toMainMenu.
 */
import org.junit.Test;

public class MainMenuTest {
	@Test
	public void keysLeadFromTheStartToTheMainMenu() throws Exception {
		Emulator.toMainMenu();
	}
}
