import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Image drawing helper. */
final class GraphicsUtil {
	static boolean drawImage(Graphics g, Image image, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
		return true;
	}
}
