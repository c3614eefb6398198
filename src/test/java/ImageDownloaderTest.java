/*
 * Each test starts the game afresh at the play menu through Phone, drives it with keys or touches
 * as the host delivers them, and waits on screenState: 1 the play menu, 2 play, 3 the level's end,
 * 4 loading. Private fields such as bubbles, level and targetPercent are read through reflection.
 * Some tests write into pixels or bubbles to force an outcome. Picture requests go to a local HTTP
 * server on port 18765.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A level's picture: its download from the stand-in, shots that reveal it, and the level's end. */
public class ImageDownloaderTest {

	@Test
	public void aKeyStartsEasyPlayOverTheDownloadedPictureCoveredInBlack() throws Exception {
		final GameCanvas canvas = Phone.atPlayMenu(Phone.JAD);
		assertNull(canvas.levelImage);
		Phone.input().keyPressed(Canvas.KEY_NUM1);
		Phone.waitFor(() -> canvas.screenState == 2, 5000);
		// The URL names a level picture numbered 1 to 26, sized for the 240 by 320 screen.
		assertTrue(GameCanvas.getImageUrl(canvas).matches(
				"http://127\\.0\\.0\\.1:18765/childgame/eggblast/([1-9]|1[0-9]|2[0-6])_EGGBLAST_240X320\\.jpg"));
		assertEquals(240 * 320, canvas.originalPixels.length);
		// The kept pixels must differ from the black cover, at least at index 0.
		assertTrue((canvas.originalPixels[0] & 0xFFFFFF) != 0);
		for (int i = 0; i < canvas.pixels.length; i++)
			assertEquals(0xFF000000, canvas.pixels[i]);
		// A key press gives a reveal target of 51 percent, where the touch start below gives 61.
		Phone.waitFor(() -> (Integer) Phone.field(canvas, "targetPercent") == 51, 1000);
		Phone.paint(canvas);
	}

	@Test
	public void onlyATouchOnThePlayButtonStartsHardPlay() throws Exception {
		final GameCanvas canvas = Phone.atPlayMenu(Phone.JAD);
		Phone.input().pointerPressed(5, 5);
		// A corner touch misses the play button, so after a pause the game must still be at the
		// play menu.
		Thread.sleep(300);
		assertEquals(1, canvas.screenState);
		// The centre of the 240 by 320 screen falls on the play button.
		Phone.input().pointerPressed(120, 160);
		Phone.waitFor(() -> canvas.screenState == 2, 5000);
		Phone.waitFor(() -> (Integer) Phone.field(canvas, "targetPercent") == 61, 1000);
	}

	@Test
	public void aTouchAheadOfARisingBubbleBurstsItAndRevealsThePicture() throws Exception {
		final GameCanvas canvas = Phone.atPlayMenu(Phone.JAD);
		Phone.input().keyPressed(Canvas.KEY_NUM1);
		Phone.waitFor(() -> canvas.screenState == 2, 5000);
		final int[][] bubbles = (int[][]) Phone.field(canvas, "bubbles");
		final int[] bubble = new int[1];
		Phone.waitFor(() -> {
			for (int i = 0; i < bubbles.length; i++) {
				// Picks a bubble well inside the screen whose index 2 is positive, the case this
				// test treats as rising.
				if (bubbles[i][1] > 120 && bubbles[i][1] < 300 && bubbles[i][2] > 0) {
					bubble[0] = i;
					return true;
				}
			}
			return false;
		}, 5000);
		int[] target = bubbles[bubble[0]];
		// Touches above the bubble's y by 3 times index 2 over 1000, so 60 pixels for a value of
		// 20000, landing ahead of it as it rises.
		Phone.input().pointerPressed(target[0], target[1] - 3 * target[2] / 1000);
		// Index 4 reaching 3 marks the burst that the touch should cause.
		Phone.waitFor(() -> bubbles[bubble[0]][4] == 3, 3000);
		Method share = GameCanvas.class.getDeclaredMethod("getCoveragePercent");
		share.setAccessible(true);
		// Calls the private getCoveragePercent until the burst has revealed some of the picture.
		Phone.waitFor(() -> (Integer) share.invoke(canvas) > 0, 1000);
		Phone.paint(canvas);
	}

	@Test
	public void aPassDownloadsTheNextLevelsPictureAndAFailCoversTheSameAgain() throws Exception {
		final GameCanvas canvas = Phone.atPlayMenu(Phone.JAD);
		Phone.input().keyPressed(Canvas.KEY_NUM1);
		Phone.waitFor(() -> canvas.screenState == 2, 5000);
		// Every pixel revealed, as if the shots had uncovered the whole picture.
		System.arraycopy(canvas.originalPixels, 0, canvas.pixels, 0, canvas.pixels.length);
		// With every pixel matching the picture, the level ends as a pass and level moves on to 2.
		Phone.waitFor(() -> canvas.screenState == 3, 20000);
		Phone.paint(canvas);
		assertEquals(2, Phone.field(canvas, "level"));
		Object passed = canvas.levelImage;
		// The right soft key after a pass fetches the next level's picture as a new Image object.
		Phone.input().keyPressed(SoftKeys.rightSoftKey(canvas));
		Phone.waitFor(() -> canvas.screenState == 2, 5000);
		assertNotSame(passed, canvas.levelImage);

		// Nothing is revealed this time, so the level ends as a fail and level stays at 2.
		Phone.waitFor(() -> canvas.screenState == 3, 20000);
		Phone.paint(canvas);
		assertEquals(2, Phone.field(canvas, "level"));
		Object failed = canvas.levelImage;
		Phone.input().keyPressed(SoftKeys.rightSoftKey(canvas));
		Phone.waitFor(() -> canvas.screenState != 3, 2000);
		assertEquals(2, canvas.screenState);
		// A fail reuses the same picture and covers it in black again without a new download.
		assertSame(failed, canvas.levelImage);
		for (int i = 0; i < canvas.pixels.length; i++)
			assertEquals(0xFF000000, canvas.pixels[i]);
	}

	@Test
	public void theLevelEndsOnlyOnceNoLiveBubbleIsLeftInPlay() throws Exception {
		final GameCanvas canvas = Phone.atPlayMenu(Phone.JAD);
		Phone.input().keyPressed(Canvas.KEY_NUM1);
		Phone.waitFor(() -> canvas.screenState == 2, 5000);
		int[][] bubbles = (int[][]) Phone.field(canvas, "bubbles");
		// One bubble has fallen off screen while the others still rise.
		bubbles[0] = new int[] { 100, 1000, -5000, 5, 1, 5 };
		Thread.sleep(500);
		// A fallen bubble alone does not end the level while others are still live.
		assertEquals(2, canvas.screenState);
		// Every bubble has burst.
		for (int i = 0; i < bubbles.length; i++)
			bubbles[i] = new int[] { 100, 100, 5000, 5, 0, 5 };
		Phone.waitFor(() -> canvas.screenState == 3, 1000);
	}

	@Test
	public void aPictureTheStandInCannotServeLeavesTheGameLoading() throws Exception {
		final GameCanvas canvas = Phone.atPlayMenu(Phone.jadWithoutPictures());
		Phone.input().keyPressed(Canvas.KEY_NUM1);
		Phone.waitFor(() -> canvas.screenState == 4, 2000);
		// A change in animOffset shows the loading screen keeps animating.
		final int frame = (Integer) Phone.field(canvas, "animOffset");
		Phone.waitFor(() -> (Integer) Phone.field(canvas, "animOffset") != frame, 1000);
		Thread.sleep(1000);
		// A second later the game is still loading and has no picture, since the download failed.
		assertEquals(4, canvas.screenState);
		assertNull(canvas.levelImage);
		Phone.paint(canvas);
	}
}
