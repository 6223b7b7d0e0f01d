package unnamed;

/**
 * The counters of a game that a save carries: kills still needed and bonus targets hit.
 */
public final class SaveHelper {

	public static int lives;
	public static int bonus;

	/** The counters that the board's last loaded save holds. */
	public static final int[] read(BoardScreen board) {
		return board.savedCounters;
	}

	public static final void write(BoardScreen board, int[] counters) {
		lives = counters[0];
		bonus = counters[1];
	}
}
