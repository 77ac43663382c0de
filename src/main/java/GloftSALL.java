import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas and starts its loop; pause and destroy hand on to the canvas.
 */
public final class GloftSALL extends MIDlet {
	static GloftSALL midlet;
	private GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			midlet = this;
			canvas = new GameCanvas(this, Display.getDisplay(this));
			canvas.startGameLoop();
		} else {
			canvas.resumeGame();
		}
	}

	protected void pauseApp() {
		canvas.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.stopGameLoop();
	}
}
