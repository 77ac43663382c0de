import javax.microedition.lcdui.Graphics;

// Stand-in for the promotional links service's page (not the real one): draws a plain page and
// hands back on a key or a tap.
final class Hud {
	private static boolean visible = true, shown, down, tapped;

	static boolean activate(int key) {
		if (key == 0 && !tapped) {
			return false;
		}
		shown = down = tapped = false;
		return true;
	}

	static void draw(Graphics g) {
		if (visible) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 176, 205);
			shown = true;
		}
	}

	static void setVisible(boolean visible) {
		Hud.visible = visible;
	}

	static void pointerPressed(int x, int y) {
		down = shown;
	}

	static void pointerDragged(int x, int y) {
	}

	static void pointerReleased(int x, int y) {
		tapped = down;
		down = false;
	}
}
