import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The suite's MIDlet: shows the game canvas and starts its run loop.
 */
public final class GameMIDlet extends MIDlet {

	protected void startApp() {
		GameCanvas canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		// The canvas runs its own loop on a new thread, so startApp returns at once.
		new Thread(canvas).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
