package unnamed;

/**
 * A target on the board: it shows for 12000 ticks, hides for 1000 and shows again elsewhere.
 */
public final class Target {

	public Stats stats = new Stats();
	public Button button = new Button();
	/** Ticks since it showed. */
	public int age;
	/** The clock when it showed. */
	public int born;
	/** 1 = bonus. */
	public int kind;
	public boolean visible;

	public final boolean isSelectable() {
		return stats.hp > 0;
	}
}
