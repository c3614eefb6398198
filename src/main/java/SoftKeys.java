import javax.microedition.lcdui.Canvas;

/**
 * Key codes of the soft keys, as the phone host sends them to a canvas.
 */
public final class SoftKeys {

	static int leftSoftKey(Canvas canvas) {
		// These codes are fixed, and the canvas argument is not read.
		return -6;
	}

	static int rightSoftKey(Canvas canvas) {
		return -7;
	}
}
