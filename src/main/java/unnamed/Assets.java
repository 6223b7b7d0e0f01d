package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The game's images, and the height of the status line under the board.
 */
public final class Assets {

	public Image[] images = new Image[10];
	public int bottomPad;
}
