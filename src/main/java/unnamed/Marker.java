/*
 * Moves an aiming cursor over the board and resolves shots fired from it. The cursor keeps a home
 * point (homeX, homeY) and a drawn position (x, y): updatePosition sways x and y around home over
 * the game clock, the move methods shift both by the same clamped amount, and for 400 clock units
 * after a shot returnHome drives y instead. setup sizes the cursor from the shooter image and must
 * run before moving or clamping, since width and height come from it. attackTarget tests the
 * cursor against a target's button and updates hit points, streak, progress and weights.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Encapsulates the user cursor/targeting reticle used to aim and interact on
 * the board screen. Handles cursor sway and movement, hover detection over
 * targets, shots, drawing of the shooter and reset/activation. It references
 * {@link BoardScreen}
 */
public final class Marker {

	/**
	 * Distance each move call tries to travel; clamping can shorten it, and home then moves only
	 * by the distance actually travelled.
	 */
	private static final int STEP = 9; // (px)

	private static final int TYPE_SMITH = 1;
	private static final int TYPE_MINE = 3;

	public BoardScreen game;
	public int x;
	public int y;
	/**
	 * Current home in X.
	 */
	public int homeX;
	/**
	 * Current home in Y.
	 */
	public int homeY;
	public int width;
	public int height;
	public int drawOffset;
	public boolean active;
	public int type;
	public boolean hovered;
	public int lastShotTick;

	public Marker(BoardScreen game) {
		this.game = game;
	}

	/**
	 * The product of sway amplitude and BoardScreen.sin is shifted right by 10 bits before being
	 * added to home. The periods differ (3000 and 3500), so the X and Y oscillations drift in and
	 * out of phase. For example, clock 750 gives an X angle of 360*750/3000 = 90.
	 */
	public final void updatePosition() {
		int[] sway = new int[2];
		Session session = game.session();

		if (!session.ready) {
			return;
		}
		if (returnHome()) {
			return;
		}
		// X COORDINATE
		int period = 3000;
		int phaseX = game.clock % period;
		// Y COORDINATE
		int periodY = 3500;
		int phaseY = game.clock % periodY;
		// OFFSET
		session.getSway(sway);
		// CALC X
		x = homeX
				+ ((sway[0] * BoardScreen.sin(360 * phaseX / period)) >> 10);

		// Clamps so the cursor's full width stays on the board; the Y clamp below does the same
		// against boardHeight.
		if (x < width / 2) {
			x = width / 2;
		}
		if (x > BoardScreen.boardWidth - width / 2) {
			x = BoardScreen.boardWidth - width / 2;
		}
		// CALC Y
		y = homeY
				+ ((sway[1] * BoardScreen.sin(360 * phaseY / periodY)) >> 10);

		if (y < height / 2) {
			y = height / 2;
		}
		if (y > game.boardHeight() - height / 2) {
			y = game.boardHeight() - height / 2;
		}
	}

	/**
	 * While at most 400 clock units have passed since the last shot, y follows homeY minus
	 * rate*sin(180*t/400)>>10 and x is left alone. The angle runs from 0 to 180, so the lift rises
	 * and falls back to home; at t=200 the angle is 90. Returning true makes updatePosition skip
	 * sway.
	 */
	public final boolean returnHome() {
		// RETURN HOME AFTER LAST SHOT
		Session session = game.session();
		int time = 400;
		int timeLapsed = game.clock - lastShotTick;

		if (timeLapsed > time) {
			return false;
		}
		int rate = session.currentRate();

		y = homeY - ((rate * BoardScreen.sin(180 * timeLapsed / time)) >> 10);
		return true;
	}

	/**
	 * Attack a target.
	 */
	public final boolean attackTarget(int id, boolean shotFired) {
		// type picks the shot window and drift. Any other type leaves timeToShot at 0, so a
		// non-negative age fails the window check and the shot counts as a miss.
		Session session = game.session();
		Target target = game.targets[id];
		Stats ts = target.stats;
		int timeToShot = 0;
		int xDrift = 0, yDrift = 0;
		boolean hit = false;
		int soundId = -1;

		switch (type) {
		case TYPE_SMITH:
			timeToShot = SHOT_DELTA_TICKS;
			yDrift = SMITH_DRIFT_Y;
			soundId = 1;
			break;
		case TYPE_MINE:
			timeToShot = SHOT_DELTA_TICKS;
			xDrift = 0;
			yDrift = SMITH_DRIFT_Y;
			soundId = 2;
			break;
		}
		// SFX
		if (shotFired && soundId != -1) {
			GameMIDletSMITH.playEffect(soundId, 0);
		}
		if (target.age < timeToShot) {
			// Drift grows with target age: age 6000 of 12000 with yDrift 3 gives 3*6000/12000 = 1.
			xDrift = xDrift * target.age / timeToShot;
			yDrift = yDrift * target.age / timeToShot;
			// With weights[4] at 40000 the scale is 10-5 = 5; at 0 it stays 10.
			int scale = SMITH_SCALE + SMITH_SCALE_DELTA
					* session.weights[4]
					/ FULL_WEIGHT;
			int rate = session.currentRate();

			// Unarmed, the shot lands exactly on the cursor point.
			if (!game.armed) {
				xDrift = scale = yDrift = 0;
			}
			int shotX = x + xDrift;
			// Raises the shot point by scale*rate/100, e.g. scale 10 and rate 50 give 5 px up.
			int shotY = y - scale * rate / 100 + yDrift;
			int bx = target.button.x, by = target.button.y, bw = target.button.w, bh = target.button.h;

			hit = shotX >= bx && shotX <= bx + bw && shotY >= by
					&& shotY <= by + bh;
			// Stats types 0 and 1 can never be hit.
			if (ts.type == 1 || ts.type == 0) {
				hit = false;
			}
			if (hit) {
				// TARGET HIT
				int damageInflicted = session.damage;
				session.streak = 0;
				target.stats.hp = Math.max(0, target.stats.hp
						- damageInflicted);
				if (target.stats.hp <= 0) {
					if (target.kind == 1) {
						SaveHelper.bonus++;
					} else {
						SaveHelper.lives--;
						session.hits++;
						session.shots++;
						// The level list is split in halves; flipped sessions pick from the second
						// half. With 8 levels, the offset of 4 moves a pick of 0..3 into 4..7.
						int max = Strings.levels.length / 2;
						int ilevel = RecordStore.randomIndex(max);

						if (session.flipped) {
							ilevel += Strings.levels.length / 2;
						}
						game.loadLevel(Strings.levels[ilevel], true, true,
								false);
					}
					BoardScreen.lastHitClock = game.clock;
				}
				// Progress stops at 270. weights[0] is rebuilt from it, e.g. progress 135 gives
				// 40000+60000 = 100000, then the other four weights are subtracted.
				if (game.progress < 270) {
					game.progress++;
					session.weights[0] = 40000
							+ 120000 * game.progress
							/ 270;
					session.weights[0] -= session.weights[1]
							+ session.weights[2] + session.weights[3]
							+ session.weights[4];
					game.syncTimer(false);
				}
				// REDRAW
				game.redraw(false);
			} else {
				// MISS
				session.streak++;
				game.showMessage(Strings.miss);
			}
		} else {
			session.streak++;
			game.showMessage(Strings.miss);
		}
		// Recorded on hits and misses alike, so every shot starts the returnHome arc.
		lastShotTick = game.clock;
		return hit;
	}

	public final void reset() {
		lastShotTick = -1;
		// Centres on the screen size, not the board size.
		homeX = x = (BoardScreen.screenWidth) / 2;
		homeY = y = (BoardScreen.screenHeight) / 2;
		active = false;
		hovered = false;
	}

	/**
	 * Fills row 0 with the top-left corner and row 1 with the bottom-right; x 10 and width 5 give
	 * 8 to 13.
	 */
	public final void getBounds(int[][] bounds) {
		bounds[0][0] = x - width / 2;
		bounds[0][1] = y - height / 2;
		bounds[1][0] = bounds[0][0] + width;
		bounds[1][1] = bounds[0][1] + height;
	}

	public final void moveLeft() {
		int oldX = x;

		x -= STEP;
		if (x < width / 2) {
			x = width / 2;
		}
		int diff = x - oldX;

		// Shifting home by the clamped difference keeps sway centred on the new spot.
		homeX += diff; // MOVE HOME TOO
	}

	public final void moveRight() {
		int oldX = x;
		int penalty = 0;

		// An active TYPE_MINE cursor stops short of the right edge by the asset's bottom pad.
		if (active && type == Marker.TYPE_MINE) {
			penalty = game.assets.bottomPad;
		}
		x += STEP;
		if (x > BoardScreen.boardWidth - width / 2 - penalty) {
			// Subtracting width % 2 pulls an odd-width cursor back one pixel.
			x = BoardScreen.boardWidth - width / 2
					- width % 2 - penalty;
		}
		int diff = x - oldX;

		homeX += diff; // MOVE HOME TOO
	}

	public final void moveUp() {
		int oldY = y;

		y -= STEP;
		// The top limit includes drawOffset, which setup sets only on screen 4.
		if (y < height / 2 + drawOffset) {
			y = height / 2 + drawOffset;
		}
		int diff = y - oldY;

		homeY += diff; // MOVE HOME TOO
	}

	public final void moveDown() {
		int oldY = y;

		y += STEP;
		if (y > game.boardHeight() - height / 2) {
			y = game.boardHeight() - height / 2;
		}
		int diff = y - oldY;

		homeY += diff; // MOVE HOME TOO
	}

	public final void setup() {
		Session session = game.session();
		Assets assets = game.assets;

		drawOffset = 0;
		Image shooter = null, shooterBottom = null;

		if (session.screenId == 4) {
			shooter = assets.images[8];
			shooterBottom = game.assets.images[9];
			int shooterHeight = shooter.getHeight()
					+ shooterBottom.getHeight();

			// Offset is screenHeight+30 minus both images' heights, never below 0; screen height
			// 320 with images of 200 and 100 gives 50.
			drawOffset = Math.max(0, BoardScreen.screenHeight
					+ 20
					+ 10 - shooterHeight);
		} else if (session.screenId == 9) {
			shooter = game.imageAlt;
		} else {
			shooter = game.imageDefault;
		}
		width = shooter.getWidth();
		height = shooter.getHeight();
		lastShotTick = -1;
		homeX = x = (BoardScreen.screenWidth) / 2;
		homeY = y = (BoardScreen.screenHeight) / 2;
		// On screen 9 the cursor stays inactive until activated elsewhere.
		if (session.screenId != 9) {
			active = true;
		}
		GameMIDletSMITH.playEffect(6, 0);
	}

	public final void deactivate() {
		active = false;
		GameMIDletSMITH.playEffect(6, 0);
	}

	public final void draw(Graphics g) {
		Session session = game.session();
		Image shooterTop = game.assets.images[8];
		Image shooterBottom = game.assets.images[9];
		int[][] bounds = new int[2][2];

		// DRAW SCREEN SHOOTER
		if (session.screenId == 4) {
			// Clip rectangle spans the screen width down to the board's bottom edge; the bottom
			// image is drawn at the top image's lower-right corner.
			bounds[0][0] = 0;
			bounds[0][1] = 0;
			bounds[1][0] = BoardScreen.screenWidth;
			bounds[1][1] = game.bottomEdge();
			// DRAW SHOOTER TOP
			BoardScreen.blit(g, shooterTop, bounds, x - shooterTop.getWidth()
					/ 2, y - shooterTop.getHeight() / 2, shooterTop.getWidth(),
					shooterTop.getHeight(), 0, 0);
			// DRAW SHOOTER BOTTOM
			BoardScreen.blit(g, shooterBottom, bounds,
					x + shooterTop.getWidth() / 2, y + shooterTop.getHeight()
							/ 2, shooterBottom.getWidth(), shooterBottom
							.getHeight(), 0, 0);
		}
	}

	private static final int SHOT_DELTA_TICKS = 12000;
	private static final int SMITH_SCALE = 10;
	private static final int SMITH_SCALE_DELTA = -5;
	private static final int FULL_WEIGHT = 40000;
	private static final int SMITH_DRIFT_Y = 3;

	/**
	 * Hover is tested against the home point, not the swayed position, and only clickable targets
	 * are considered. The first selectable visible match sets session.selected and stops the scan.
	 * If no target is clickable, hovered keeps its previous value.
	 */
	public final void checkHover() {
		for (int i = 0; i < game.targets.length; i++) {
			if (game.targets[i].button.clickable) {
				Target target = game.targets[i];
				Session session = game.session();

				if (!(active || game.phase == 4
						&& session.screenId == 9)) {
					hovered = false;
					break;
				}
				int bx = target.button.x, by = target.button.y, bw = target.button.w, bh = target.button.h;

				if (target.isSelectable() && target.visible && homeX >= bx
						&& homeX <= bx + bw && homeY >= by && homeY <= by + bh) {
					hovered = true;
					session.selected = i;
					break;
				} else {
					hovered = false;
				}
			}
		}
	}
}
