/*
 * Runs the game on its own thread: between 40 ms sleeps the loop sets board.clock from wall time
 * minus paused time, calls board.tick and repaints, skipping both while paused or suspended. Key
 * callbacks only record game actions in the board's key fields, which tick consumes on the loop
 * thread. init must supply the board before reset or resume start the loop.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: runs the game loop, draws the board and hands the keys to it.
 */
public final class SoundManager extends Canvas implements Runnable {

	private static final int[] SCENE_COLORS = { 0x405870, 0x506040, 0x604848, 0x202838 };

	public boolean suspendable;
	public boolean suspended;
	public boolean paused;
	/** True until the board's data is loaded; SoundManager2 waits for it. */
	public boolean loading = true;
	/** 1 once loaded, 2 while a game runs. */
	public int mode;
	/** The length of every pause, taken off the game clock. */
	public long pausedTime;

	private BoardScreen board;
	private long startTime;
	private long pauseStart;
	private Thread loop;

	public SoundManager(GameMIDletSMITH midlet) {
	}

	public final void init(BoardScreen board, GameMIDletSMITH midlet, int width, int height) {
		this.board = board;
		BoardScreen.screenWidth = width;
		BoardScreen.screenHeight = height;
		BoardScreen.boardWidth = width;
	}

	public final void onLoaded() {
		mode = 1;
		suspendable = true;
	}

	/** Starts the game clock from 0 and the game loop. */
	public final void reset() {
		startTime = System.currentTimeMillis();
		pausedTime = 0;
		paused = false;
		board.clock = 0;
		// Phase 1 makes the first tick lay out the level.
		board.setPhase(1);
		start();
	}

	private void start() {
		// Only one loop thread runs; once stop clears loop, a call here starts a fresh one.
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	public final void pause() {
		if (!paused) {
			paused = true;
			pauseStart = System.currentTimeMillis();
		}
	}

	/** Goes on after a pause; a canvas that runs no game starts one. */
	public final void resume() {
		suspended = false;
		if (mode != 2) {
			reset();
			mode = 2;
		} else if (paused) {
			// The pause's length is added so the clock resumes where it stopped: paused at 10000
			// ms for 3000 ms, the next tick still reads about 10000.
			pausedTime += System.currentTimeMillis() - pauseStart;
			paused = false;
		}
		start();
	}

	public final void stop() {
		// The running thread sees loop no longer points to it and leaves run after its sleep.
		loop = null;
		mode = 1;
		paused = false;
	}

	public final void run() {
		Thread me = Thread.currentThread();
		while (loop == me) {
			if (!paused && !suspended) {
				board.clock = (int) (System.currentTimeMillis() - startTime - pausedTime);
				board.tick();
				repaint();
			}
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		// Kept until tick reads and clears it, so one press acts once.
		board.keyPressed = getGameAction(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		// Repeats feed keyHeld, which aiming uses when no fresh press arrived; release clears it.
		board.keyHeld = getGameAction(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		board.keyReleased = getGameAction(keyCode);
		board.keyHeld = 0;
	}

	protected final void paint(Graphics g) {
		BoardScreen b = board;
		Session s = b.session();
		Marker m = s.marker;
		Font f = GameMIDletSMITH.defaultFont;
		g.setFont(f);
		g.setColor(SCENE_COLORS[b.scene]);
		g.fillRect(0, 0, getWidth(), getHeight());
		Target[] targets = b.targets;
		for (int i = 0; i < targets.length; i++) {
			Button t = targets[i].button;
			if (targets[i].visible && targets[i].isSelectable()) {
				g.setColor(targets[i].kind == 1 ? 0xe0b020 : targets[i].stats.type < 2 ? 0xa0a0a0
						: 0xc03020);
				g.fillRect(t.x, t.y, t.w, t.h);
				// The outline sits 2 px out, leaving a 1 px gap on each side since drawRect spans
				// w + 1 pixels.
				if (i == s.selected && (b.phase == 2 || b.phase == 3 || m.hovered)) {
					g.setColor(0xffffff);
					g.drawRect(t.x - 2, t.y - 2, t.w + 3, t.h + 3);
				}
			}
		}
		if (b.popup.visible) {
			Button t = b.popup.target.button;
			g.setColor(0xffffff);
			// A box above the target, wide enough for two digits, shows its hit points.
			g.fillRect(t.x, t.y - f.getHeight() - 2, f.stringWidth("00") + 4, f.getHeight());
			g.setColor(0);
			g.drawString(String.valueOf(b.popup.target.stats.hp), t.x + 2, t.y - f.getHeight() - 2,
					Graphics.TOP | Graphics.LEFT);
		}
		if (b.phase == 4) {
			// Screen 4 lets the marker draw itself; other screens centre a shooter image on the
			// marker, the alternate one for screen 9.
			if (s.screenId == 4) {
				m.draw(g);
			} else {
				Image shooter = s.screenId == 9 ? b.imageAlt : b.imageDefault;
				g.drawImage(shooter, m.x - m.width / 2, m.y - m.height / 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		int y = b.boardHeight();
		g.setColor(0);
		g.fillRect(0, y, getWidth(), getHeight() - y);
		g.setColor(0xffffff);
		g.drawString(Strings.levelTitle + " " + b.levelNumber + "  " + b.score + "  x" + SaveHelper.lives, 2,
				y + 2, Graphics.TOP | Graphics.LEFT);
		if (b.message != null) {
			// Centred on the board, its baseline at half the board height.
			g.drawString(b.message, BoardScreen.screenWidth / 2, y / 2, Graphics.BASELINE | Graphics.HCENTER);
		}
	}
}
