package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game board: the level's targets, the phases of play and the game's save.
 * Phases: 1 level start, 2 overview, 3 target chosen, 4 aiming, 5 game ended, 6 paused, 8 menu
 * scene.
 */
public final class BoardScreen {

	/** The screen id of each scene; the last scene is the menu's. */
	private static final int[] SCREENS = { 4, 9, 0, 0 };

	public static int boardWidth;
	public static int screenWidth;
	public static int screenHeight;
	public static int lastHitClock;

	public int clock;
	public int phase;
	public int previousPhase;
	public Target[] targets = new Target[0];
	/** Shots drift with the target's age; off on the easiest difficulty. */
	public boolean armed;
	public int progress;
	public Assets assets;
	public Image imageAlt;
	public Image imageDefault;
	public int keyPressed;
	public int keyHeld;
	public int keyReleased;
	/** True while a shot's recoil runs. */
	public boolean busy;
	public boolean loadPending;
	public boolean newGameMode;
	public int gameScene;
	public int menuScene = 3;
	public int loadStage;
	public boolean[] unlocked = { true, false, false };
	public int unlockedCount;
	public int difficulty;
	public int savedDifficulty;
	public int activeDifficulty;
	public int score;
	public Popup popup = new Popup();
	public boolean secondOption;
	public boolean thirdOption;
	public int scene;
	public String levelText;
	public int levelNumber = 1;
	public String message;
	public boolean won;
	/** Lives and bonus of the last loaded save. */
	public int[] savedCounters = new int[2];

	private final GameMIDletSMITH midlet;
	private Session session;
	private boolean started;
	private int messageClock;

	public BoardScreen(GameMIDletSMITH midlet) {
		this.midlet = midlet;
	}

	/** Sine of the angle in degrees, times 1024. */
	public static final int sin(int degrees) {
		return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
	}

	/** Draws the image region at srcX, srcY, w by h to x, y, clipped to the bounds. */
	public static final void blit(Graphics g, Image image, int[][] clip, int x, int y, int w, int h,
			int srcX, int srcY) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(clip[0][0], clip[0][1], clip[1][0] - clip[0][0], clip[1][1] - clip[0][1]);
		g.clipRect(x, y, w, h);
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	public final void initialize() {
		session = new Session(this);
		setScene(menuScene);
	}

	public final void loadData() {
		try {
			assets = new Assets();
			assets.images[8] = Image.createImage("/8.png");
			assets.images[9] = Image.createImage("/9.png");
			imageDefault = Image.createImage("/shooter.png");
			imageAlt = Image.createImage("/shooter_alt.png");
		} catch (java.io.IOException e) {
			throw new RuntimeException(e.toString());
		}
		assets.bottomPad = GameMIDletSMITH.defaultFont.getHeight() + 4;
		midlet.canvas.loading = false;
	}

	public final Session session() {
		return session;
	}

	public final Session getPlayer() {
		return session;
	}

	public final int boardHeight() {
		return screenHeight - assets.bottomPad;
	}

	public final int bottomEdge() {
		return boardHeight();
	}

	/**
	 * Sets out the level's targets: a bystander, then targets to clear, the third a bonus. next
	 * counts a cleared level and its score, announce shows the text, fresh starts the level over
	 * at the overview.
	 */
	public final void loadLevel(String text, boolean next, boolean announce, boolean fresh) {
		levelText = text;
		started = true;
		if (next) {
			levelNumber++;
			score += 100 * (activeDifficulty + 1);
		}
		targets = new Target[2 + activeDifficulty];
		for (int i = 0; i < targets.length; i++) {
			Target t = targets[i] = new Target();
			t.stats.type = i == 0 ? 0 : 2;
			t.stats.hp = 2;
			t.kind = i == 2 ? 1 : 0;
			t.button.w = 16;
			t.button.h = 20;
			t.button.clickable = true;
			place(t);
		}
		if (announce) {
			showMessage(text);
		}
		if (fresh) {
			Session s = session;
			s.flipped = s.female;
			s.marker.type = s.female ? 3 : 1;
			s.damage = s.female ? 1 : 2;
			s.weights[4] = s.female ? 40000 : 0;
			s.streak = s.selected = 0;
			s.ready = false;
			s.marker.reset();
			popup.dismiss();
			setPhase(2);
		}
	}

	private void place(Target t) {
		t.button.x = RecordStore.nextRandom(boardWidth - t.button.w);
		t.button.y = RecordStore.nextRandom(boardHeight() - t.button.h);
		t.born = clock;
		t.age = 0;
		t.visible = true;
	}

	/** One step of the game loop, on the clock the canvas has set. */
	public final void tick() {
		Session s = session;
		Marker m = s.marker;
		int key = keyPressed;
		keyPressed = 0;
		if (phase == 1) {
			loadLevel(levelText, false, false, true);
		}
		for (int i = 0; i < targets.length; i++) {
			Target t = targets[i];
			t.age = clock - t.born;
			t.visible = t.age < 12000;
			if (t.age >= 13000) {
				place(t);
			}
		}
		if (message != null && phase != 5 && clock - messageClock > 1500) {
			message = null;
		}
		busy = m.lastShotTick >= 0 && clock - m.lastShotTick < 400;
		if (phase == 2 && (key == Canvas.LEFT || key == Canvas.RIGHT)) {
			s.selected = (s.selected + (key == Canvas.LEFT ? targets.length - 1 : 1)) % targets.length;
		} else if (phase == 2 && key == Canvas.FIRE) {
			popup.show(targets[s.selected]);
			setPhase(3);
		} else if (phase == 3 && key == Canvas.FIRE) {
			popup.dismiss();
			m.setup();
			s.ready = true;
			setPhase(4);
		} else if (phase == 4) {
			int move = key != 0 ? key : keyHeld;
			if (move == Canvas.LEFT) {
				m.moveLeft();
			} else if (move == Canvas.RIGHT) {
				m.moveRight();
			} else if (move == Canvas.UP) {
				m.moveUp();
			} else if (move == Canvas.DOWN) {
				m.moveDown();
			}
			m.updatePosition();
			m.checkHover();
			if (key == Canvas.FIRE && !busy) {
				m.attackTarget(s.selected, true);
			}
			if (s.streak >= 3 || SaveHelper.lives <= 0) {
				won = SaveHelper.lives <= 0;
				if (won) {
					unlockedCount = Math.max(unlockedCount, activeDifficulty + 1);
				}
				showMessage(won ? Strings.okLabel : Strings.gameOverTitle);
				setPhase(5);
			}
		}
	}

	/** Restarts the age of the chosen target, or of every target. */
	public final void syncTimer(boolean all) {
		for (int i = 0; i < targets.length; i++) {
			if (all || i == session.selected) {
				targets[i].born = clock;
			}
		}
	}

	public final void redraw(boolean now) {
		midlet.canvas.repaint();
		if (now) {
			midlet.canvas.serviceRepaints();
		}
	}

	/** Shows the text over the board for 1500 ticks, or until the game's end is left. */
	public final void showMessage(String text) {
		message = text;
		messageClock = clock;
	}

	public final void setScene(int scene) {
		this.scene = scene;
		session.screenId = SCREENS[scene];
	}

	/** Back to the level's start; in a new game, to the first level. */
	public final void resetLevel() {
		setPhase(1);
		targets = new Target[0];
		if (newGameMode) {
			levelNumber = 1;
		}
	}

	public final void resetGame() {
		progress = 0;
		session.reset();
	}

	public final void refresh(boolean full) {
		message = null;
		popup.dismiss();
		if (full) {
			session.marker.reset();
		}
		redraw(false);
	}

	/** Changes the phase, keeping the one left in previousPhase. */
	public final void setPhase(int phase) {
		if (phase != this.phase) {
			previousPhase = this.phase;
			this.phase = phase;
		}
	}

	/** Puts the game's commands on the canvas; inactive, without Back. */
	public final void setActive(boolean active) {
		SoundManager c = midlet.canvas;
		c.addCommand(midlet.menuCommand);
		c.addCommand(midlet.okCommand);
		if (active) {
			c.addCommand(midlet.backCommand);
		} else {
			c.removeCommand(midlet.backCommand);
		}
	}

	/** False makes the next level text pick a new level. */
	public final void setStarted(boolean started) {
		this.started = started;
	}

	public final void applyDifficulty() {
		activeDifficulty = savedDifficulty = difficulty;
		armed = activeDifficulty > 0;
	}

	/** Takes in what loadSave read: the difficulty, the scene and the level. */
	public final void applySave() {
		difficulty = activeDifficulty;
		applyDifficulty();
		setScene(gameScene);
		started = true;
	}

	public final String getLevelText() {
		if (!started) {
			int half = Strings.levels.length / 2;
			levelText = Strings.levels[RecordStore.randomIndex(half) + (session.female ? half : 0)];
			started = true;
		}
		return levelText;
	}

	/** Back to the game in the given phase, or in the one before the pause for 0. */
	public final void cancelExit(int phase) {
		setPhase(phase > 0 ? phase : previousPhase);
		midlet.navigate(24);
	}

	/**
	 * The state to go to on OK in 24 or 44, or fallback while the game goes on: 37 after a lost
	 * game; after a won one the message (44) with the level text and score, then 32.
	 */
	public final int nextState(int fallback) {
		if (phase != 5) {
			return fallback;
		}
		if (!won) {
			return 37;
		}
		if (midlet.state == 24) {
			midlet.message = getLevelText() + " " + score;
			midlet.detail = Strings.levelTitle;
			return 44;
		}
		return 32;
	}

	public final void setOptions(boolean second, boolean third) {
		secondOption = second;
		thirdOption = third;
	}

	/** True when the stream holds a save; with load, the board takes it in. */
	public final boolean loadSave(DataInputStream in, boolean load) {
		try {
			if (in.readByte() != 1) {
				return false;
			}
			if (load) {
				levelText = in.readUTF();
				levelNumber = in.readInt();
				progress = in.readInt();
				score = in.readInt();
				session.female = in.readBoolean();
				savedDifficulty = in.readByte();
				gameScene = in.readByte();
				savedCounters[0] = in.readInt();
				savedCounters[1] = in.readInt();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The save record; blank gives one that holds no save. */
	public final byte[] serialize(boolean blank) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bos);
		try {
			os.writeByte(blank ? 0 : 1);
			if (!blank) {
				os.writeUTF(levelText);
				os.writeInt(levelNumber);
				os.writeInt(progress);
				os.writeInt(score);
				os.writeBoolean(session.female);
				os.writeByte(activeDifficulty);
				os.writeByte(scene);
				os.writeInt(SaveHelper.lives);
				os.writeInt(SaveHelper.bonus);
			}
		} catch (Exception e) {
		}
		return bos.toByteArray();
	}
}
