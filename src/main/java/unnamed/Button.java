package unnamed;

/**
 * A target's area on the board.
 */
public final class Button {

	public int x;
	public int y;
	public int w;
	public int h;
	public boolean clickable;
}
