import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

// Stand-in for the promotional links service's screen setup (not the real one): nothing to attach.
final class ScreenSetup {
	static void attach(MIDlet midlet, Canvas canvas, int width, int height) {
	}
}
