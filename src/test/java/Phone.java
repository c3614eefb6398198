import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as a phone does: GameMIDlet in headless MicroEmulator with the suite's JAD, and the
 * picture server's stand-in from stubs/ on this machine. Each start replaces the MIDlet before it.
 */
final class Phone {

	static final String JAD = "src/main/jad/game.jad";

	/** Starts the stand-in, unless it runs already, then the MIDlet; returns its canvas. */
	static GameCanvas start(String jad) throws Exception {
		// One server serves all tests in the run; the shutdown hook stops it when the JVM exits.
		if (!pictureServerRuns()) {
			final Process server = new ProcessBuilder("python3", "-m", "http.server", "--bind",
					"127.0.0.1", "--directory", "stubs", "18765")
					.redirectError(new File("target/picture-server.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			waitFor(Phone::pictureServerRuns, 10000);
		}
		// Remembering the old canvas keeps the wait below from returning the one being replaced.
		final Object before = current();
		Thread host = new Thread(() -> Headless.main(new String[] { "--appclassloader", "system",
				"--resizableDevice", "240", "320", "GameMIDlet", "--propertiesjad", jad }));
		// Daemon, so the host thread does not keep the test JVM alive.
		host.setDaemon(true);
		host.start();
		// Waits for a new canvas still at the logo, state -1.
		waitFor(() -> current() instanceof GameCanvas && current() != before
				&& ((GameCanvas) current()).screenState == -1, 10000);
		return (GameCanvas) current();
	}

	/** A JAD whose picture server setting names a path that the stand-in does not serve. */
	static String jadWithoutPictures() throws Exception {
		File jad = new File("target/no-pictures.jad");
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: Bubbles,,GameMIDlet\n"
					+ "Picture-Base-URL: http://127.0.0.1:18765/missing/\n");
		}
		return jad.getPath();
	}

	/** Starts the MIDlet and waits, through logo and splash, for the play menu. */
	static GameCanvas atPlayMenu(String jad) throws Exception {
		final GameCanvas canvas = start(jad);
		waitFor(() -> canvas.screenState == 1, 8000);
		return canvas;
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static Object current() {
		try {
			// Only reads: Display.getDisplay could race the starting MIDlet and give it a second display.
			return input().getCurrent();
		} catch (NullPointerException e) {
			return null; // no MIDlet, or one being started or destroyed
		}
	}

	/** Input as the host delivers it to the current screen. */
	static DisplayAccess input() {
		// Keys and pointers go through MicroEmulator's display access, the way the device delivers
		// them.
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	/** Paints the canvas off screen, so that a failing paint fails the test. */
	static void paint(GameCanvas canvas) {
		// The 240x320 image matches the screen size the host is started with.
		canvas.paint(Image.createImage(240, 320).getGraphics());
	}

	static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 10 ms; an exception thrown by the condition fails the wait at once.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("not reached in " + millis + " ms");
			Thread.sleep(10);
		}
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared on the owner's own class, not inherited
		// ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static boolean pictureServerRuns() {
		// Any connection accepted on port 18765 is taken to mean the server is up.
		try (Socket socket = new Socket("127.0.0.1", 18765)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
