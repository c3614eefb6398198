/*
 * Starts the MIDlet, checks it begins in state -1, and paints each state while waiting for 0 and
 * then 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameMIDletTest {

	@Test
	public void startsAtTheLogoAndReachesThePlayMenuThroughTheSplash() throws Exception {
		final GameCanvas canvas = Phone.start(Phone.JAD);
		assertEquals(-1, canvas.screenState);
		Phone.paint(canvas);
		Phone.waitFor(() -> canvas.screenState == 0, 5000);
		Phone.paint(canvas);
		Phone.waitFor(() -> canvas.screenState == 1, 5000);
		Phone.paint(canvas);
	}
}
