package unnamed;

/**
 * The chosen target's hit points, shown over it in phase 3.
 */
public final class Popup {

	public Target target;
	public boolean visible;

	public final void show(Target target) {
		this.target = target;
		visible = true;
	}

	public final void dismiss() {
		visible = false;
	}
}
