package unnamed;

/**
 * A target's type (0 and 1 can't be hit) and hit points.
 */
public final class Stats {

	public int type;
	public int hp;
}
