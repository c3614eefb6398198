/*
 * Runs a bubble-bursting picture-reveal game on a full-screen canvas. Rising bubbles are shot by
 * touch or key, grow, burst, and copy pixels of a downloaded picture into a black mask, and a
 * round is passed when the revealed share reaches a level-dependent target. The int screenState is
 * shared by paint, run, pointerPressed and keyPressed: -1 logo, 0 splash, 1 start screen, 2 play,
 * 3 result, 4 loading, 6 exit confirmation. run ticks about every 80 ms, advancing timers and
 * bubble physics before requesting a repaint. startGame must set up bubbles and the mask before
 * play, and the static loadImage fills levelImage from an HTTP URL.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Time spent in repaint() during one tick, subtracted from the 80 ms sleep so ticks stay
	 * roughly evenly spaced.
	 */
	private long frameStart;
	private long frameTime = 0L;

	/**
	 * Source of the random picture index in startGame; run resets it to 0 on every play tick.
	 */
	private int randomValue;
	/**
	 * 1 when play was started by touch, 0 when started by a key; updateTarget adds 10 points to
	 * the target in mode 1.
	 */
	private int hardMode;
	private MIDlet midlet;

	private TextRenderer textRenderer = new TextRenderer();

	// tunables
	private int bubbleCount = (getWidth() * getHeight() * 50) / (240 * 320);
	/**
	 * One row per bubble, using bubbleCount rows, which is 50 on a 240x320 screen and scales with
	 * area (480x640 gives 200). Velocity is positive while rising, because run subtracts vy /
	 * speedScale from y.
	 */
	private int[][] bubbles; // x,y,vy,startR,state,currR
	/**
	 * A bubble moves Normal, then Hit (growing), then Burst (shrinking), then Empty; only Normal
	 * bubbles can be shot or chained.
	 */
	private int stateNormal = 1;

	private int stateEmpty = 0;
	private int stateHit = 2;
	private int stateBurst = 3;

	/**
	 * A vy of 5000 moves a bubble 5 px per tick; integer division drops the remainder, so 5980
	 * also moves 5 px.
	 */
	private int speedScale = 1000; // fixed-point velocity scale
	/**
	 * Selects what paint draws and how input and run behave; see the state list in the file
	 * opening.
	 */
	int screenState = -1;

	/**
	 * A shot in flight is a growing disc at (aimX, aimY); -1 in aimX and aimY means no shot, and a
	 * new shot is only accepted then.
	 */
	private int aimX = -1;
	private int aimY = -1;
	private int aimRadius = -1;
	private int maxAimRadius = 100;

	/**
	 * The downloaded picture; originalPixels holds its full ARGB colours and pixels the shown
	 * mask, both indexed y * width + x.
	 */
	Image levelImage = null;
	int[] originalPixels;
	int[] pixels;

	private int level = 1;
	/**
	 * The level at the end of the last round; startGame fetches a new picture only when it differs
	 * from level (a passed round) or when no picture exists yet, so a failed level replays the
	 * same picture.
	 */
	private int levelStart = 1;
	/**
	 * Index of the highlighted bubble that a key shot aims at; re-picked every 10 play ticks.
	 */
	private int targetBubble = 0;

	/**
	 * Download state written by loadImage and shared through this canvas.
	 */
	private byte[] imageBytes;
	private int imageLength;
	private DataInputStream dataStream;
	private HttpConnection connection = null;

	/**
	 * Default picture server; the constructor replaces it with the application property when that
	 * is set.
	 */
	private String baseUrl = "http://downloads.example/childgame/eggblast/";
	private String imageUrl;

	/**
	 * Inclusive range of picture indexes, giving 26 possible pictures.
	 */
	private int maxImageIndex = 26;
	private int minImageIndex = 1;
	private Random random = new Random();

	/**
	 * Loading-screen animation: animFrame indexes frameOffsets and animOffset cycles 0, 10, 20.
	 */
	private int animFrame = 0;
	private int animOffset = 0;

	private Image background;
	private Image buttonImage;
	private Image playButtonImage;
	private Image loadingStrip;
	private Image heartImage;
	private Image topImage;
	private Image textImage;
	private Image logoImage;
	private Image splashImage;

	/**
	 * Coverage percent needed to pass, recomputed each play tick by updateTarget.
	 */
	private int targetPercent;

	/**
	 * Left edges of the eight spinner frames in loadingStrip, 42 px apart; paint draws 39 px of
	 * each.
	 */
	private int[] frameOffsets = new int[] { 0, 42, 84, 126, 168, 210, 252,
			294 };

	private MenuScreen menu;

	/**
	 * Begins a round: either starts a picture download behind the loading screen or, when the
	 * current picture is reused, resets the mask to all hidden; in both cases it creates a fresh
	 * set of bubbles.
	 */
	private void startGame() {
		try {
			if (levelStart != level || levelImage == null) {
				screenState = 4;

				randomValue = Math.abs(random.nextInt());
				if (randomValue < 0)
					randomValue = -randomValue;
				// With 1 and 26 the range is 26, so randomValue % 26 is 0..25 and the index 1..26.
				int range = maxImageIndex - minImageIndex + 1;
				int targetIndex = randomValue % range + minImageIndex;

				// For index 7 this gives baseUrl followed by "7_EGGBLAST_240X320.jpg".
				imageUrl = (new StringBuffer().append(baseUrl)
						.append(targetIndex).append("_")
						.append("EGGBLAST_240X320.jpg")).toString();
				// The loader gets this canvas, so it can reach getImageUrl and loadImage; state 4
				// keeps the loading screen up meanwhile.
				ImageDownloader loader = new ImageDownloader(this);
				loader.start();
			} else {

				// Every pixel starts black, which counts as hidden; bursts reveal
				// originalPixels over it.
				pixels = new int[levelImage.getWidth() * levelImage.getHeight()];
				for (int pixelIndex = 0; pixelIndex < levelImage.getHeight()
						* levelImage.getWidth(); pixelIndex++) {
					pixels[pixelIndex] = 0xFF000000;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// x lies in 0..width-1. y is height plus a remainder within ±height/2, so on a 320-high
		// screen bubbles start between 161 and 479, mostly below the screen. vy is 5000..7000,
		// startR 5..9, and currR begins equal to startR.
		bubbles = new int[bubbleCount][6];
		for (int i = 0; i < bubbleCount; i++) {
			bubbles[i][0] = Math.abs(random.nextInt() % getWidth());
			bubbles[i][1] = Math.abs(getHeight() + random.nextInt()
					% (getHeight() / 2));
			bubbles[i][2] = (Math.abs(random.nextInt() % 3) + 5) * speedScale;
			bubbles[i][3] = Math.abs(random.nextInt() % 5) + 5;
			bubbles[i][4] = stateNormal;
			bubbles[i][5] = bubbles[i][3];
		}
		// Play resumes only over the new bubbles, so the run loop can't end it on the old ones.
		if (screenState != 4)
			screenState = 2;
	}

	/**
	 * Images come from the application archive; if one fails to load, the trace is printed and
	 * that and later images stay null.
	 */
	GameCanvas(MIDlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		// The JAD's Picture-Base-URL, where set, points the game at another picture server.
		String pictureServer = midlet.getAppProperty("Picture-Base-URL");
		if (pictureServer != null)
			baseUrl = pictureServer;
		// The menu is built once here and reused whenever a screen returns to it.
		menu = new MenuScreen(this.midlet);
		try {
			background = Image.createImage("/bg.png");
			buttonImage = Image.createImage("/button.png");
			playButtonImage = Image.createImage("/playbutton.png");
			loadingStrip = Image.createImage("/loadingstrip.png");
			splashImage = Image.createImage("/splash.png");
			logoImage = Image.createImage("/logoimg.png");
			heartImage = Image.createImage("/heart.png");
			topImage = Image.createImage("/topimage.png");
			textImage = Image.createImage("/text.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Clears to white, then draws the screen chosen by screenState; any other state value leaves a
	 * blank white screen.
	 */
	protected final void paint(Graphics graphics) {

		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(0, 0, 0);

		switch (screenState) {
		case -1:
			graphics.drawImage(logoImage, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 0:
			graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 1:

			graphics.drawImage(background, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);

			// The play button is two slices of one sprite sheet drawn centred on the same point.
			graphics.drawRegion(playButtonImage, 0, 0, 112, playButtonImage
					.getHeight(), 0, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawRegion(playButtonImage, 233, 0, 67, playButtonImage
					.getHeight(), 0, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 2:
			// Draws the mask with scanlength equal to the picture width, so pixels must hold width
			// * height entries.
			graphics.drawRGB(pixels, 0, levelImage.getWidth(), 0, 0, levelImage
					.getWidth(), levelImage.getHeight(), false);

			for (int i = 0; i < bubbleCount; i++) {
				if (bubbles[i][4] == stateNormal) {
					// The target is drawn yellow with diameter 2 * currR only while no shot is in
					// flight; other normal bubbles are red with diameter currR, so a 7 px bubble
					// shows as 14 px when targeted.
					if (targetBubble == i && aimX == -1 && aimY == -1) {
						graphics.setColor(255, 255, 0);
						graphics.fillArc(bubbles[i][0] - bubbles[i][5],
								bubbles[i][1] - bubbles[i][5],
								bubbles[i][5] << 1, bubbles[i][5] << 1, 0, 360);
					} else {
						graphics.setColor(255, 0, 0);
						graphics.fillArc(bubbles[i][0] - bubbles[i][5] / 2,
								bubbles[i][1] - bubbles[i][5] / 2,
								bubbles[i][5], bubbles[i][5], 0, 360);
					}
				}

				// green is 155 + currR clamped to 0..255, so larger hit or burst bubbles look more
				// yellow, for example 60 gives 215.
				int green = 255 - (100 - bubbles[i][5]);
				if (green < 0)
					green = 0;
				if (green > 255)
					green = 255;
				graphics.setColor(255, green, 0);

				if (bubbles[i][4] == stateHit) {
					graphics.fillArc(bubbles[i][0] - bubbles[i][5] / 2,
							bubbles[i][1] - bubbles[i][5] / 2, bubbles[i][5],
							bubbles[i][5], 0, 360);
				}

				if (bubbles[i][4] == stateBurst) {
					graphics.fillArc(bubbles[i][0] - bubbles[i][5] / 2,
							bubbles[i][1] - bubbles[i][5] / 2, bubbles[i][5],
							bubbles[i][5], 0, 360);
				}
			}

			// The shot's green is 154 + aimRadius: 155 at radius 1, 250 at 96.
			if (aimX != -1 && aimY != -1) {
				graphics.setColor(255, 255
						- (maxAimRadius - aimRadius + 1), 0);
				graphics.fillArc(aimX - aimRadius / 2, aimY - aimRadius / 2,
						aimRadius, aimRadius, 0, 360);
			}

			textRenderer.drawText(graphics, (new StringBuffer()).append(
					"Target: ").append(targetPercent).append("%").toString(),
					10, 10, 1);

			textRenderer.drawText(graphics, (new StringBuffer()).append("Your: ")
					.append(getCoveragePercent()).append("%").toString(), 10,
					25, 1);

			// The level label is right-aligned by subtracting its measured width from the screen
			// width.
			int levelWidth = TextRenderer.measureWidth((new StringBuffer())
					.append("LEVEL: ").append(level).toString(), 1);

			textRenderer.drawText(graphics, (new StringBuffer()).append(
					"LEVEL: ").append(level).toString(), getWidth() - levelWidth,
					10, 1);
			break;
		case 3:
			graphics.drawImage(background, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);

			textRenderer.drawText(graphics, (new StringBuffer()).append(
					"TARGET: ").append(targetPercent).append("%").toString(),
					10, 10, 1);

			textRenderer.drawText(graphics, (new StringBuffer()).append("YOUR: ")
					.append(getCoveragePercent()).append("%").toString(), 10,
					25, 1);

			int resultLevelWidth = TextRenderer.measureWidth((new StringBuffer())
					.append("LEVEL: ").append(level).toString(), 1);
			// run sets levelStart before incrementing level on a pass, so the difference is 1
			// after a pass and the level just played is level - 1.
			if (level - levelStart == 0) {
				textRenderer.drawText(graphics, (new StringBuffer()).append(
						"LEVEL: ").append(level).toString(),
						getWidth() - resultLevelWidth, 10, 1);
			} else {
				textRenderer.drawText(graphics, (new StringBuffer()).append(
						"LEVEL: ").append(level - 1).toString(),
						getWidth() - resultLevelWidth, 10, 1);
			}

			// The centre graphic and right button show the failed or passed result; each button is
			// a frame slice plus a label slice overlaid at the bottom right.
			if (getCoveragePercent() < targetPercent) {
				graphics.drawRegion(textImage, 0, 0, 115, textImage
						.getHeight(), 0, getWidth() / 2, getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
				graphics.drawRegion(buttonImage, 0, 0, 48, buttonImage
						.getHeight(), 0, getWidth() - 24, getHeight()
						- buttonImage.getHeight() / 2, Graphics.HCENTER
						| Graphics.VCENTER);
				graphics.drawRegion(buttonImage, 131, 0, 18, buttonImage
						.getHeight(), 0, getWidth() - 24, getHeight()
						- buttonImage.getHeight() / 2, Graphics.HCENTER
						| Graphics.VCENTER);
			} else {
				graphics.drawRegion(textImage, 118, 0, 77, textImage
						.getHeight(), 0, getWidth() / 2, getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
				// Level 100 is the last one; once it is passed no next-level button is drawn.
				if (level <= 100) {
					graphics.drawRegion(buttonImage, 0, 0, 48, buttonImage
							.getHeight(), 0, getWidth() - 24, getHeight()
							- buttonImage.getHeight() / 2, Graphics.HCENTER
							| Graphics.VCENTER);
					graphics.drawRegion(buttonImage, 102, 0, 25, buttonImage
							.getHeight(), 0, getWidth() - 24, getHeight()
							- buttonImage.getHeight() / 2, Graphics.HCENTER
							| Graphics.VCENTER);
				}
			}

			// The bottom-left button is drawn on every result; its touch leads to the exit
			// confirmation.
			graphics.drawRegion(buttonImage, 51, 0, 48, buttonImage
					.getHeight(), 0, 24, getHeight()
					- buttonImage.getHeight() / 2, Graphics.HCENTER
					| Graphics.VCENTER);
			graphics.drawRegion(buttonImage, 153, 0, 19, buttonImage
					.getHeight(), 0, 24, getHeight()
					- buttonImage.getHeight() / 2, Graphics.HCENTER
					| Graphics.VCENTER);
			break;
		// Loading screen: a spinner frame, three fixed dots at +50, +60 and +70 px, and a moving
		// dot at +50 + animOffset.
		case 4:
			graphics.drawImage(background, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawRegion(loadingStrip, frameOffsets[animFrame], 0, 39,
					loadingStrip.getHeight(), 0, getWidth() / 2,
					getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

			graphics.drawRegion(loadingStrip, 339, 0, 88, loadingStrip
					.getHeight(), 0, getWidth() / 2, getHeight() / 2
					+ loadingStrip.getHeight(), Graphics.HCENTER
					| Graphics.VCENTER);
			graphics.drawRegion(loadingStrip, 429, 0, 5, loadingStrip
					.getHeight(), 0, getWidth() / 2 + 50, getHeight() / 2
					+ loadingStrip.getHeight(), Graphics.HCENTER
					| Graphics.VCENTER);

			graphics.drawRegion(loadingStrip, 429, 0, 5, loadingStrip
					.getHeight(), 0, getWidth() / 2 + 60, getHeight() / 2
					+ loadingStrip.getHeight(), Graphics.HCENTER
					| Graphics.VCENTER);
			graphics.drawRegion(loadingStrip, 429, 0, 5, loadingStrip
					.getHeight(), 0, getWidth() / 2 + 70, getHeight() / 2
					+ loadingStrip.getHeight(), Graphics.HCENTER
					| Graphics.VCENTER);

			graphics.drawRegion(loadingStrip, 436, 0, 5, loadingStrip
					.getHeight(), 0, getWidth() / 2 + 50 + animOffset,
					getHeight() / 2 + loadingStrip.getHeight(),
					Graphics.HCENTER | Graphics.VCENTER);

			graphics.drawRegion(topImage, 0, 0, 234, topImage.getHeight(), 0,
					getWidth() / 2, topImage.getHeight() / 2, Graphics.HCENTER
							| Graphics.VCENTER);
			graphics.drawRegion(topImage, 300, 0, 141, topImage.getHeight(), 0,
					getWidth() / 2, topImage.getHeight() / 2, Graphics.HCENTER
							| Graphics.VCENTER);

			// The two hearts mirror each other: the right x is the screen width minus the left x.
			graphics.drawImage(heartImage, getWidth() / 2
					- heartImage.getWidth() - 71, topImage.getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage(heartImage, getWidth()
					- (getWidth() / 2 - heartImage.getWidth() - 71),
					topImage.getHeight() / 2, Graphics.HCENTER
							| Graphics.VCENTER);

			// The bottom-right button here returns to the menu by touch or the right soft key.
			graphics.drawRegion(buttonImage, 51, 0, 48, buttonImage.getHeight(),
					0, getWidth() - 24, getHeight() - buttonImage.getHeight()
							/ 2, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawRegion(buttonImage, 153, 0, 19, buttonImage
					.getHeight(), 0, getWidth() - 24, getHeight()
					- buttonImage.getHeight() / 2, Graphics.HCENTER
					| Graphics.VCENTER);
			break;
		// Exit confirmation on black; its bottom-left button goes to the menu.
		case 6:
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			int questionWidth = TextRenderer.measureWidth("Are you sure ?", 1);
			int messageWidth = TextRenderer.measureWidth(
					" you want to exit! ", 1);
			int lineHeight = textRenderer.lineHeight(1);
			textRenderer.drawText(graphics, "Are you sure ?", getWidth() / 2
					- questionWidth / 2, getHeight() / 2, 1);
			textRenderer.drawText(graphics, " you want to exit! ", getWidth()
					/ 2 - messageWidth / 2, getHeight() / 2 + lineHeight, 1);

			graphics.drawRegion(buttonImage, 51, 0, 48, buttonImage.getHeight(),
					0, 24, getHeight() - buttonImage.getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawRegion(buttonImage, 195, 0, 22, buttonImage
					.getHeight(), 0, 24, getHeight()
					- buttonImage.getHeight() / 2, Graphics.HCENTER
					| Graphics.VCENTER);
			break;
		}

	}

	/**
	 * Endless game loop on its own thread; each pass is one tick of state updates followed by a
	 * repaint request.
	 */
	public final void run() {
		int targetTimer = 0;
		Random rng = new Random();
		int splashTimer = 0;
		int menuTimer = 0;

		while (true) {

			// The logo stays for 26 ticks (about 2 s at 80 ms) before the splash, and the splash
			// the same time before the start screen.
			if (screenState == -1)
				splashTimer++;
			if (splashTimer > 25) {
				screenState = 0;
				splashTimer = 0;
			}

			if (screenState == 0)
				menuTimer++;
			if (menuTimer > 25) {
				screenState = 1;
				menuTimer = 0;
			}

			if (screenState == 2) {
				randomValue = 0;
				animFrame = 0;

				// Counts normal bubbles fully inside the screen, then picks the first one for
				// which rng.nextInt() % (n / 2) is zero, a chance of about one in n/2 each. n is
				// raised to at least 2 so the divisor is never zero; with 2 the first visible
				// bubble is always picked. If none is picked the old target stays.
				if (targetTimer % 10 == 0) {
					int numSelectable = 0;
					for (int i = 0; i < bubbleCount; i++) {
						if (bubbles[i][4] == stateNormal && bubbles[i][0] > 0
								&& bubbles[i][0] < getWidth()
								&& bubbles[i][1] > 0
								&& bubbles[i][1] < getHeight()) {
							numSelectable++;
						}
					}
					if (numSelectable < 3)
						numSelectable = 2;

					for (int i = 0; i < bubbleCount; i++) {
						if (bubbles[i][4] == stateNormal && bubbles[i][0] > 0
								&& bubbles[i][0] < getWidth()
								&& bubbles[i][1] > 0
								&& bubbles[i][1] < getHeight()) {
							int pick = rng.nextInt() % (numSelectable / 2);
							if (pick == 0) {
								targetBubble = i;
								break;
							}
						}
					}
					targetTimer = 0;
				}
				targetTimer++;

				// Rising bubbles lose 20 per tick, falling ones gain 200 per tick downward, so a
				// fall speeds up by 0.2 px per tick each tick.
				for (int i = 0; i < bubbleCount; i++) {
					if (bubbles[i][2] > 0)
						bubbles[i][2] = bubbles[i][2] - 20;
					else
						bubbles[i][2] = bubbles[i][2] - 200;

					bubbles[i][1] = bubbles[i][1] - bubbles[i][2] / speedScale;
					// A bubble turns down once above height/4 - |vy|*10/speedScale; on a 320-high
					// screen with vy 5000 that is y < 30, so faster bubbles turn higher.
					if (bubbles[i][1] < getHeight() / 4
							- Math.abs(bubbles[i][2]) * 10 / speedScale) {
						bubbles[i][2] = -Math.abs(bubbles[i][2]);
					}
				}

				// A shot grows from 1 by 5 per tick and reaches 101 after 20 ticks; it is cleared
				// in the same tick, so updateBubbles then skips shot hits.
				if (aimRadius < maxAimRadius && aimRadius != -1) {
					aimRadius += 5;
				}
				if (aimRadius >= maxAimRadius) {
					aimX = -1;
					aimY = -1;
					aimRadius = -1;
				}

				// updateBubbles uses this tick's positions and shot radius, and updateTarget sets
				// targetPercent before the end check compares against it.
				updateBubbles();
				updateTarget();
				// On round end, level rises only when the target was met; the shot is cleared so
				// it cannot carry into the next round.
				if (allBubblesDropped()) {
					targetTimer = 0;
					levelStart = level;
					if (getCoveragePercent() >= targetPercent) {
						level++;
					}
					screenState = 3;
					aimX = -1;
					aimY = -1;
					aimRadius = -1;
				}
			}

			// Spinner frames cycle 0..7 and the moving dot steps 0, 10, 20, then back.
			if (screenState == 4) {
				if (animFrame < frameOffsets.length - 1) {
					animFrame++;
				} else {
					animFrame = 0;
				}
				if (animOffset < 20)
					animOffset = animOffset + 10;
				else
					animOffset = 0;
			}

			// repaint() only queues a paint, so frameTime is normally small and the sleep close to
			// 80 ms.
			frameStart = System.currentTimeMillis();
			repaint();
			frameTime = System.currentTimeMillis() - frameStart;
			try {
				Thread.sleep(80 - frameTime);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Touch input, handled per screen.
	 */
	public final void pointerPressed(int touchX, int touchY) {
		switch (screenState) {
		case 1:
			// Any touch on the start screen selects hard targets; only touches within 105 px of
			// the centre horizontally and half the button height vertically start play.
			hardMode = 1;
			int playHeight = playButtonImage.getHeight();
			if (touchX < getWidth() / 2 + 105
					&& touchX >= getWidth() / 2 - 105
					&& touchY <= getHeight() / 2 + playHeight / 2
					&& touchY >= getHeight() / 2 - playHeight / 2) {
				startGame();
			}
			break;
		case 2:
			// The shot lands where the screen was touched.
			if (aimX == -1 && aimY == -1) {
				aimX = touchX;
				aimY = touchY;
				aimRadius = 1;
			}
			break;
		case 3:
			// Hit boxes are 100 px wide, centred at x 50 and width - 50, with the button image's
			// height; left opens the exit confirmation, right starts the next or repeated round.
			int leftBtnX = 50;
			int rightBtnX = getWidth() - 50;
			int btnY = getHeight() - buttonImage.getHeight() / 2;
			int btnW = 50;
			int btnH = buttonImage.getHeight() / 2;
			if (touchX < leftBtnX + btnW
					&& touchX >= leftBtnX - btnW
					&& touchY <= btnY + btnH && touchY >= btnY - btnH) {
				screenState = 6;
			}
			if (touchX <= rightBtnX + btnW && touchX >= rightBtnX - btnW
					&& touchY <= btnY + btnH && touchY >= btnY - btnH) {
				startGame();
			}
			break;
		case 4:
			// The loading screen's bottom-right box returns to the menu.
			rightBtnX = getWidth() - 50;
			btnY = getHeight() - buttonImage.getHeight() / 2;
			btnW = 50;
			btnH = buttonImage.getHeight() / 2;
			if (touchX <= rightBtnX + btnW && touchX >= rightBtnX - btnW
					&& touchY <= btnY + btnH && touchY >= btnY - btnH) {
				MenuScreen.show(midlet, menu);
			}
			break;
		case 6:
			// The exit confirmation's bottom-left box returns to the menu.
			leftBtnX = 50;
			btnY = getHeight() - buttonImage.getHeight() / 2;
			btnW = 50;
			btnH = buttonImage.getHeight() / 2;
			if (touchX < leftBtnX + btnW
					&& touchX >= leftBtnX - btnW
					&& touchY <= btnY + btnH && touchY >= btnY - btnH) {
				MenuScreen.show(midlet, menu);
			}
			break;
		default:
			return;
		}
	}

	/**
	 * Key input; on the start screen any key starts play with normal targets.
	 */
	public final void keyPressed(int keyCode) {
		switch (screenState) {
		case 1:
			hardMode = 0;
			startGame();
			break;
		case 2:
			// The shot lands on the current target bubble.
			if ((keyCode == Canvas.KEY_NUM5 || getGameAction(keyCode) == Canvas.FIRE)
					&& aimX == -1 && aimY == -1) {
				aimX = bubbles[targetBubble][0];
				aimY = bubbles[targetBubble][1];
				aimRadius = 1;
			}
			break;
		case 3:

			// Soft-key codes come from SoftKeys for this canvas; left returns to the menu, right
			// starts the next or repeated round.
			if (keyCode == SoftKeys.leftSoftKey(this)) {
				MenuScreen.show(midlet, menu);
			}
			if (keyCode == SoftKeys.rightSoftKey(this)) {
				startGame();
			}
			break;
		case 4:
			if (keyCode == SoftKeys.rightSoftKey(this)) {
				MenuScreen.show(midlet, menu);
			}
			break;
		}

	}

	/**
	 * A round ends when every non-empty bubble is falling (vy < 0) and at or below 110% of the
	 * screen height, for example y ≥ 352 on a 320-high screen.
	 */
	private boolean allBubblesDropped() {
		for (int idx = 0; idx < bubbleCount; idx++) {
			// An empty bubble does not count; every other one must be falling and off screen, so
			// a level whose bubbles have all burst ends too.
			if (bubbles[idx][4] == stateNormal
					|| bubbles[idx][4] == stateHit || bubbles[idx][4] == stateBurst) {
				if (bubbles[idx][2] >= 0 || bubbles[idx][1] < getHeight() * 110 / 100) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Alpha is ignored, so any pure black pixel counts as hidden, including black pixels copied
	 * from the picture.
	 */
	private static boolean isRevealed(int argb) {
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = (argb) & 0xFF;
		if (r == 0 && g == 0 && b == 0)
			return false;
		return true;
	}

	/**
	 * First pass: a normal bubble whose centre lies strictly inside half the shot's diameter is
	 * hit and its vy cut to a fifth. A hit bubble grows 25 per tick until currR reaches 12 *
	 * startR, then bursts, reveals a disc, and shrinks 10 per tick until currR ≤ 3 * startR, when
	 * it is emptied. Second pass: hit or burst bubbles chain-hit normal bubbles within half their
	 * diameter.
	 */
	private void updateBubbles() {
		for (int i = 0; i < bubbleCount; i++) {
			if (bubbles[i][4] == stateNormal && aimRadius >= 0) {
				if ((aimRadius / 2) > IntMath.sqrt((bubbles[i][0] - aimX)
						* (bubbles[i][0] - aimX) + (bubbles[i][1] - aimY)
						* (bubbles[i][1] - aimY))) {
					bubbles[i][4] = stateHit;
					bubbles[i][2] = bubbles[i][2] / 5;
				}
			}

			if (bubbles[i][4] == stateHit || bubbles[i][4] == stateBurst) {
				int currentRadius;

				if (bubbles[i][4] == stateHit) {
					// With startR 7 the limit is 84: currR goes 7, 32, 57, 82, 107 and bursts at
					// 107; it then shrinks to 17, the first value ≤ 21.
					if (bubbles[i][5] < bubbles[i][3] * 12) {
						bubbles[i][5] = bubbles[i][5] + 25;
					}

					if (bubbles[i][5] >= bubbles[i][3] * 12) {
						bubbles[i][4] = stateBurst;
						currentRadius = bubbles[i][5];

						// Scans the disc's bounding square, clipped to the picture, and copies
						// original colours only into still-hidden pixels strictly inside radius
						// currR/2.
						for (int j = bubbles[i][1] - currentRadius / 2; j < bubbles[i][1]
								+ currentRadius / 2; j++) {
							for (int k = bubbles[i][0] - currentRadius / 2; k < bubbles[i][0]
									+ currentRadius / 2; k++) {
								if (j >= 0 && j < levelImage.getHeight() && k >= 0
										&& k < levelImage.getWidth()) {
									if (!isRevealed(pixels[j
											* levelImage.getWidth() + k])) {
										if ((currentRadius / 2) > IntMath.sqrt((bubbles[i][0] - k)
												* (bubbles[i][0] - k)
												+ (bubbles[i][1] - j)
												* (bubbles[i][1] - j))) {
											pixels[j * levelImage.getWidth() + k] = originalPixels[j
													* levelImage.getWidth() + k];
										}
									}
								}
							}
						}
					}
				}

				if (bubbles[i][4] == stateBurst) {
					if (bubbles[i][5] > bubbles[i][3] * 3) {
						bubbles[i][5] = bubbles[i][5] - 10;
					}

					if (bubbles[i][5] <= bubbles[i][3] * 3) {
						bubbles[i][4] = stateEmpty;
					}
				}
			}
		}

		for (int i = 0; i < bubbleCount; i++) {
			for (int j = 0; j < bubbleCount; j++) {
				// A bubble hit here in this pass can already spread the hit to later bubbles in
				// the same pass.
				if (i != j
						&& (bubbles[i][4] == stateHit || bubbles[i][4] == stateBurst)
						&& bubbles[j][4] == stateNormal) {
					if ((bubbles[i][5] / 2) > IntMath.sqrt((bubbles[i][0] - bubbles[j][0])
							* (bubbles[i][0] - bubbles[j][0])
							+ (bubbles[i][1] - bubbles[j][1])
							* (bubbles[i][1] - bubbles[j][1]))) {
						bubbles[j][4] = stateHit;
						bubbles[j][2] = bubbles[j][2] / 5;
					}
				}
			}
		}
	}

	/**
	 * The share of revealed (non-black) pixels, as a whole-number percent.
	 */
	private int getCoveragePercent() {
		// The result is floored by integer division, so 76799 revealed of 76800 gives 99.
		int revealedCount = 0;
		int pixelCount = levelImage.getHeight() * levelImage.getWidth();

		for (int i = 0; i < pixelCount; i++) {

			if (isRevealed(pixels[i])) {
				revealedCount++;
			}

		}
		return (revealedCount * 100) / pixelCount;

	}

	/**
	 * Levels form groups of four: 1-4 use offset 0, 5-8 offset 1, up to 97-100 with offset 24.
	 * Normal mode needs 51 + offset (51..75) and hard mode 61 + offset (61..85); level 10 gives 53
	 * or 63. A level above 100 matches no group and keeps the previous target.
	 */
	private void updateTarget() {

		if (hardMode == 1) {
			int start = 1;
			int end = 4;
			int nextTarget = 0;
			while (end <= 100) {
				if (level >= start && level <= end) {

					targetPercent = 50 + 10 + 1 + nextTarget;
				}

				start = start + 4;
				end = end + 4;

				nextTarget++;
			}

		}

		if (hardMode == 0) {
			int start = 1;
			int end = 4;
			int nextTarget = 0;
			while (end <= 100) {
				if (level >= start && level <= end) {

					targetPercent = 50 + 1 + nextTarget;
				}

				start = start + 4;
				end = end + 4;
				nextTarget++;
			}

		}
	}

	/**
	 * Gives the picture URL last built by startGame.
	 */
	static String getImageUrl(GameCanvas canvas) {
		return canvas.imageUrl;
	}

	/**
	 * The whole body is read into one array sized by the reported length, or read to its end when
	 * the length is unknown (-1). An empty body leaves levelImage unchanged.
	 */
	static void loadImage(GameCanvas canvas, String url) throws IOException {
		// Writes the connection, stream, length and bytes into the canvas fields; exceptions
		// propagate to the caller after the finally block runs.
		try {
			canvas.connection = (HttpConnection) Connector.open(url);
			// getLength returns a long, narrowed here to int; -1 means the length is unknown.
			canvas.imageLength = (int) canvas.connection.getLength();

			canvas.dataStream = canvas.connection.openDataInputStream();
			if (canvas.imageLength < 0) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// With no length, the body is read one byte at a time into a growing buffer.
				for (int b = canvas.dataStream.read(); b != -1; b = canvas.dataStream.read())
					body.write(b);
				canvas.imageBytes = body.toByteArray();
				canvas.imageLength = canvas.imageBytes.length;
			} else {
				canvas.imageBytes = new byte[canvas.imageLength];

				// readFully blocks until all bytes arrive and throws if the body ends early.
				canvas.dataStream.readFully(canvas.imageBytes);
			}
			// Decoding failures from createImage propagate to the caller.
			if (canvas.imageLength > 0)
				canvas.levelImage = Image.createImage(canvas.imageBytes, 0,
						canvas.imageLength);
		} finally {
			// The connection is closed before the stream, each only if it was opened.
			if (canvas.connection != null)
				canvas.connection.close();
			if (canvas.dataStream != null)
				canvas.dataStream.close();
		}
	}
}
