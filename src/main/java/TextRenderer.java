import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in white, anchored at its top left; the font number picks the size, 0
 * small and any other medium.
 */
public final class TextRenderer {

	private static Font font(int font) {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				font == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
	}

	void drawText(Graphics graphics, String text, int x, int y, int font) {
		graphics.setFont(font(font));
		graphics.setColor(255, 255, 255);
		// TOP|LEFT means y is the top of the text, not its baseline.
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Static, so a width can be measured without a Graphics or an instance.
	 */
	static int measureWidth(String text, int font) {
		return font(font).stringWidth(text);
	}

	int lineHeight(int font) {
		return font(font).getHeight();
	}
}
