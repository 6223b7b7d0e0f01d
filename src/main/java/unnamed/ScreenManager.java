package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

/**
 * Starts the screens: the menu screen with the splash text, then loads the game in its own
 * thread and keeps the loading bar's progress.
 */
public final class ScreenManager implements Runnable {

	private final GameMIDletSMITH midlet;

	public int step;

	/** The loading bar, 0 to 100. */
	public int percent;

	public ScreenManager(GameMIDletSMITH midlet, GameState state, SoundManager canvas) {
		this.midlet = midlet;
	}

	public final void begin() {
		GameMIDletSMITH.display.setCurrent(midlet.menu);
		midlet.navigate(-3);
		new Thread(this).start();
	}

	public final void run() {
		try {
			// A store that can't be opened has no room at all.
			if (RecordStore.sizeAvailable("s.dat") <= 0) {
				midlet.onLoadResult(2, null);
				return;
			}
			midlet.onLoadResult(0, null);
		} catch (Throwable e) {
			midlet.onLoadResult(1, e.getMessage());
			return;
		}
		midlet.awaitLoading();
	}

	public final void progress(int step, int percent) {
		this.step = step;
		this.percent = percent;
		midlet.menu.repaint();
	}
}
