import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The menu that the game leaves to: "Play" goes back to the game's play menu, "Exit" ends the
 * MIDlet.
 */
public final class MenuScreen extends List implements CommandListener {

	private MIDlet midlet;
	private GameCanvas game;

	MenuScreen(MIDlet midlet) {
		super("Menu", List.IMPLICIT, new String[] { "Play", "Exit" }, null);
		this.midlet = midlet;
		setCommandListener(this);
	}

	/** Shows the menu in place of the game canvas, which is the current screen. */
	static void show(MIDlet midlet, MenuScreen menu) {
		Display display = Display.getDisplay(midlet);
		// The cast holds only while the game canvas is current; any other screen throws
		// ClassCastException.
		menu.game = (GameCanvas) display.getCurrent();
		display.setCurrent(menu);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Index 0 is "Play"; any other index, including -1 for no selection, exits.
		if (getSelectedIndex() == 0) {
			// State 1 is the play menu, so play restarts from the menu rather than mid-level.
			game.screenState = 1;
			Display.getDisplay(midlet).setCurrent(game);
		} else {
			midlet.notifyDestroyed();
		}
	}
}
