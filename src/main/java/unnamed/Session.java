package unnamed;

/**
 * The player: the chosen character, the marker, and the counters of the shots.
 */
public final class Session {

	public boolean female;
	/** Plays the second half of the levels: set from the character when a level starts. */
	public boolean flipped;
	/** True once the marker is set up. */
	public boolean ready;
	public int[] weights = new int[5];
	/** Hit points a hit takes. */
	public int damage;
	/** Misses in a row. */
	public int streak;
	public int hits;
	public int shots;
	/** The scene's screen: 4 and 9 have their own shooters. */
	public int screenId;
	/** The chosen target's index. */
	public int selected;
	public Marker marker;

	public Session(BoardScreen board) {
		marker = new Marker(board);
	}

	/** A new player: counters cleared, kills needed from the difficulty. */
	public final void reset() {
		streak = hits = shots = selected = 0;
		ready = false;
		weights[0] = 40000;
		SaveHelper.lives = 3 + marker.game.activeDifficulty;
		SaveHelper.bonus = 0;
		marker.reset();
	}

	/** Sway amplitudes in px, growing with weights[0]. */
	public final void getSway(int[] sway) {
		sway[0] = weights[0] / 8000;
		sway[1] = weights[0] / 10000;
	}

	/** Recoil height in px: a heavier hit kicks higher. */
	public final int currentRate() {
		return 8 + 4 * damage;
	}
}
