/**
 * Fetches the level's picture, keeps its pixels in originalPixels, covers the screen's copy in
 * black and starts play. A failed download leaves the game on the loading screen.
 */
final class ImageDownloader extends Thread {

	private GameCanvas canvas;

	ImageDownloader(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		try {
			GameCanvas.loadImage(canvas, GameCanvas.getImageUrl(canvas));
			int width = canvas.levelImage.getWidth();
			int height = canvas.levelImage.getHeight();
			canvas.originalPixels = new int[width * height];
			canvas.levelImage.getRGB(canvas.originalPixels, 0, width, 0, 0,
					width, height);
			canvas.pixels = new int[width * height];
			// The screen's copy starts as opaque black over the whole picture, which the tests
			// expect before any shot.
			for (int pixelIndex = 0; pixelIndex < width * height; pixelIndex++) {
				canvas.pixels[pixelIndex] = 0xFF000000;
			}
			// Set last, so play starts only once both pixel arrays are filled.
			canvas.screenState = 2;
		} catch (Exception e) {
			// The state is left unchanged here, so a failed download keeps the loading screen.
			e.printStackTrace();
		}
	}
}
