import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The menu that the game leaves to: "Play" returns to the play menu, "Exit" ends the MIDlet. */
public class MenuScreenTest {

	/**
	 * The host's key codes for down and select in a list.
	 */
	private static final int DOWN = -2;
	private static final int SELECT = -5;

	/** Starts a level whose picture never comes, and leaves the loading screen to the menu. */
	private static GameCanvas leaveTheLoadingScreen() throws Exception {
		final GameCanvas canvas = Phone.atPlayMenu(Phone.jadWithoutPictures());
		Phone.input().keyPressed(Canvas.KEY_NUM1);
		Phone.waitFor(() -> canvas.screenState == 4, 2000);
		// The right soft key on the loading screen leaves to MenuScreen.
		Phone.input().keyPressed(SoftKeys.rightSoftKey(canvas));
		Phone.waitFor(() -> Phone.current() instanceof MenuScreen, 2000);
		return canvas;
	}

	@Test
	public void playReturnsFromTheMenuToThePlayMenu() throws Exception {
		final GameCanvas canvas = leaveTheLoadingScreen();
		// "Play" is selected first, so select alone picks it.
		Phone.input().keyPressed(SELECT);
		Phone.waitFor(() -> Phone.current() == canvas, 2000);
		assertEquals(1, canvas.screenState);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		leaveTheLoadingScreen();
		// One step down selects "Exit".
		Phone.input().keyPressed(DOWN);
		Phone.input().keyPressed(SELECT);
		// Once destroyed, the host no longer reports a GameMIDlet as current.
		Phone.waitFor(() -> !(Phone.midlet() instanceof GameMIDlet), 2000);
	}
}
