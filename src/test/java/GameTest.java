/*
 * These tests start the game MIDlet once in MicroEmulator's headless host and share that one
 * instance across every test, along with static fields such as SaveHelper.lives and
 * GameMIDletSMITH.options and the "s.dat" record store. Before each test, home() stops the canvas
 * and returns the game to state 1. Tests then drive it through commandAction, emulator key presses
 * and direct field writes. Changes made on other threads are polled with waitFor, and the scores
 * test runs a local ScoreServer on port 8765 that it stops in a finally block.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.ixvovio.game.GameMIDletSMITH;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import unnamed.*;

/** The MIDlet started once in MicroEmulator's headless host, driven through its commands. */
class GameTest {
	static GameMIDletSMITH midlet;

	@BeforeAll
	static void start() {
		// The host starts the MIDlet on its own, so the next step polls until the current MIDlet
		// is a GameMIDletSMITH that has reached state 1.
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
				"com.ixvovio.game.GameMIDletSMITH", "--propertiesjad", "game.jad" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDletSMITH
				&& ((GameMIDletSMITH) MIDletBridge.getCurrentMIDlet()).state == 1);
		midlet = (GameMIDletSMITH) MIDletBridge.getCurrentMIDlet();
	}

	@BeforeEach
	void home() {
		// Stopping the canvas first keeps a game left running by the previous test from changing
		// state while the menu is being restored.
		midlet.canvas.stop();
		midlet.navigate(1);
		waitFor(() -> current() == midlet.menu);
	}

	/**
	 * Polls every 20 ms and fails with "timed out" once 5000 ms have passed. The condition is
	 * checked before the deadline, so it can still pass on the last poll. An interrupt is
	 * swallowed and polling goes on.
	 */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void ok() {
		// In state 24 the command is sent as coming from the canvas; in every other state it comes
		// from the menu.
		midlet.commandAction(midlet.okCommand, midlet.state == 24 ? midlet.canvas : midlet.menu);
	}

	static void choose(String label) {
		// An absent label gives index -1, and ok() is still sent with that selection.
		midlet.menu.selected = java.util.Arrays.asList(midlet.menu.items).indexOf(label);
		ok();
	}

	static void newGame(int character) {
		choose(Strings.newGameItem);
		midlet.menu.selected = character;
		ok();
		// Each ok() must land in the next of these states, in this order, before the game canvas
		// appears in phase 2.
		for (int s : new int[] { 91, 22, 15, 26 }) {
			assertEquals(s, midlet.state);
			ok();
		}
		waitFor(() -> current() == midlet.canvas && midlet.board.phase == 2);
	}

	@Test
	void startShowsTheMainMenuAndKeysMoveIt() {
		assertArrayEquals(Strings.mainMenuItems, midlet.menu.items);
		// The key goes through the emulator display and is handled asynchronously, so the
		// selection is awaited instead of asserted.
		display().keyPressed(-2);
		waitFor(() -> midlet.menu.selected == 1);
	}

	@Test
	void optionsSavedToRecordTwoAndBackRestores() {
		choose(Strings.optionsItem);
		assertEquals(4, midlet.state);
		// SELECT flips option 0 to false and relabels it, and ok() writes 0 into record 2. Next
		// followed by back discards the change, so the record still reads 0. The last
		// select-and-ok flips the option again and saves it.
		midlet.commandAction(List.SELECT_COMMAND, midlet.menu);
		assertFalse(GameMIDletSMITH.options[0]);
		assertEquals(Strings.optionOffLabels[0], midlet.menu.items[0]);
		ok();
		assertEquals(1, midlet.state);
		assertEquals(0, RecordStore.readRecord("s.dat", 2)[0]);
		assertFalse(GameMIDletSMITH.sound.enabled);
		choose(Strings.optionsItem);
		midlet.commandAction(midlet.nextCommand, midlet.menu);
		assertTrue(GameMIDletSMITH.options[0]);
		midlet.commandAction(midlet.backCommand, midlet.menu);
		assertFalse(GameMIDletSMITH.options[0]);
		assertEquals(0, RecordStore.readRecord("s.dat", 2)[0]);
		choose(Strings.optionsItem);
		midlet.commandAction(List.SELECT_COMMAND, midlet.menu);
		ok();
	}

	@Test
	void helpTopicThenBackAndAbout() {
		choose(Strings.helpItem);
		midlet.menu.selected = 1;
		ok();
		assertEquals(44, midlet.state);
		assertEquals(Strings.helpItems[1], midlet.menu.title);
		ok();
		assertEquals(13, midlet.state);
		midlet.commandAction(midlet.backCommand, midlet.menu);
		assertEquals(1, midlet.state);
		choose(Strings.aboutItem);
		assertEquals(9, midlet.state);
		ok();
		assertEquals(1, midlet.state);
	}

	@Test
	void exitConfirmStaysOrSaysGoodbye() {
		choose(Strings.exitItem);
		assertEquals(Strings.exitAppTitle, midlet.menu.title);
		choose(Strings.exitConfirmItems[0]);
		assertEquals(1, midlet.state);
		choose(Strings.exitItem);
		choose(Strings.exitConfirmItems[1]);
		assertEquals(92, midlet.state);
	}

	@Test
	void newGameHitThenKill() {
		newGame(1);
		BoardScreen b = midlet.board;
		// Pausing holds the board still while the marker and targets are read and changed
		// directly.
		midlet.canvas.pause();
		Target t = b.targets[1];
		Marker m = b.getPlayer().marker;
		m.x = t.button.x + 8;
		m.y = t.button.y + 10;
		// The marker sits inside target 1's button. The first hit leaves it with 1 hp, and the
		// second kills it: one life is spent, the level moves to 2, the score becomes 100 and a
		// new Target takes slot 1.
		assertTrue(m.attackTarget(1, true));
		assertEquals(1, t.stats.hp);
		int lives = SaveHelper.lives;
		assertTrue(m.attackTarget(1, true));
		assertEquals(lives - 1, SaveHelper.lives);
		assertEquals(2, b.levelNumber);
		assertEquals(100, b.score);
		assertNotSame(t, b.targets[1]);
	}

	@Test
	void threeMissesLoseThenRetryPlaysAgain() {
		newGame(0);
		// Key -5 moves the board from phase 2 to 3, then to 4, where attacks count.
		display().keyPressed(-5);
		waitFor(() -> midlet.board.phase == 3);
		display().keyPressed(-5);
		waitFor(() -> midlet.board.phase == 4);
		midlet.canvas.pause();
		Marker m = midlet.board.getPlayer().marker;
		// Three misses in a row end the round. After resume, phase 5 is awaited while busy is
		// false, so ok() is not sent mid-animation.
		for (int i = 0; i < 3; i++) {
			assertFalse(m.attackTarget(0, true));
		}
		midlet.canvas.resume();
		waitFor(() -> midlet.board.phase == 5 && !midlet.board.busy);
		ok();
		waitFor(() -> midlet.state == 37 && current() == midlet.menu);
		choose(Strings.retryItem);
		assertEquals(26, midlet.state);
		ok();
		waitFor(() -> current() == midlet.canvas && midlet.board.phase == 2);
	}

	@Test
	void rulesLockedDifficultyAndInclusiveHitBounds() {
		newGame(0);
		BoardScreen b = midlet.board;
		midlet.canvas.pause();
		b.difficulty = 0;
		midlet.navigate(15);
		midlet.menu.selected = 2;
		ok();
		assertEquals(0, b.activeDifficulty);
		Target t = b.targets[1];
		Marker m = b.getPlayer().marker;
		// With x = button.x + w + 1 the attack misses, and with x = button.x + w it hits, which
		// shows the right edge and the top edge both count.
		m.x = t.button.x + t.button.w + 1;
		m.y = t.button.y;
		assertFalse(m.attackTarget(1, false));
		m.x--;
		assertTrue(m.attackTarget(1, false));
	}

	@Test
	void continueWithoutSaveThenSaveAndContinue() {
		choose(Strings.continueItem);
		// With no save yet, Continue leads to state 90.
		assertEquals(90, midlet.state);
		midlet.navigate(1);
		choose(Strings.continueItem);
		for (int i = 0; i < 4; i++) {
			ok();
		}
		waitFor(() -> current() == midlet.canvas && midlet.board.phase == 2);
		BoardScreen b = midlet.board;
		b.score = 500;
		SaveHelper.lives = 1;
		String level = b.levelText;
		midlet.commandAction(midlet.menuCommand, midlet.canvas);
		choose(Strings.saveItem);
		assertEquals(7, midlet.state);
		ok();
		choose(Strings.quitItem);
		choose(Strings.exitConfirmItems[1]);
		assertEquals(1, midlet.state);
		// The live values are overwritten after saving, so the asserts can only pass if loading
		// restores 500 and 1.
		b.score = 0;
		SaveHelper.lives = 9;
		choose(Strings.continueItem);
		assertEquals(28, midlet.state);
		choose(Strings.continueItems[0]);
		assertEquals(level, String.join(" ", midlet.menu.lines));
		ok();
		waitFor(() -> current() == midlet.canvas && midlet.board.phase == 2);
		assertEquals(500, b.score);
		assertEquals(1, SaveHelper.lives);
	}

	@Test
	void hostPauseKeepsTheClockStill() throws Exception {
		newGame(0);
		display().keyPressed(-5);
		waitFor(() -> midlet.board.phase == 3);
		// A host pause followed by a restart leaves the game in state 25 with phase 6, and the
		// clock does not advance over 300 ms.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals(25, midlet.state);
		assertEquals(6, midlet.board.phase);
		int clock = midlet.board.clock;
		Thread.sleep(300);
		assertEquals(clock, midlet.board.clock);
		choose(Strings.resumeItem);
		waitFor(() -> midlet.board.phase == 3 && midlet.board.clock > clock);
		// After resume the clock moves on, but by less than 250, so the paused time is not
		// counted.
		assertTrue(midlet.board.clock < clock + 250);
	}

	@Test
	void scoresUnreachableThenTallyFromTheServer() throws Exception {
		// With no server listening, the request fails and the game shows state 34 with the error
		// text.
		choose(Strings.scoresItem);
		waitFor(() -> midlet.state == 34);
		assertEquals(Strings.scoresErrorText, midlet.message);
		HttpServer server = ScoreServer.start(8765);
		try {
			ScoreStore store = new ScoreStore(new GameState(1, (byte) 0, (byte) 5, (byte) 1, 57,
					(byte) 1, 132, "sioux", GameMIDletSMITH.serverName));
			store.saveEntry("Jane", 1);
			store.saveEntry("John", 1);
			store.saveEntry("Jane", 1);
			midlet.navigate(1);
			choose(Strings.scoresItem);
			waitFor(() -> midlet.state == 3);
			assertEquals("2", midlet.menu.lines[1]);
			assertEquals("1", midlet.menu.lines[4]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void effectsPlayByPriority() throws Exception {
		SoundManager2 sound = GameMIDletSMITH.sound;
		Object[] players = (Object[]) field("players").get(sound);
		for (int i = 0; i < players.length; i++) {
			// A player exists exactly for the effects whose sound file index is 0 or more.
			assertEquals(Strings.soundFiles[i] >= 0, players[i] != null, "player " + i);
		}
		sound.enabled = true;
		field("currentIndex").set(sound, -1);
		GameMIDletSMITH.playEffect(6, 0);
		assertEquals(6, field("currentIndex").get(sound));
		// Once effect 1 is playing, effect 6 does not replace it. While sound is disabled, effect
		// 2 is ignored. After stopCurrent, effect 6 plays again.
		GameMIDletSMITH.playEffect(1, 0);
		GameMIDletSMITH.playEffect(6, 0);
		assertEquals(1, field("currentIndex").get(sound));
		sound.enabled = false;
		GameMIDletSMITH.playEffect(2, 0);
		assertEquals(1, field("currentIndex").get(sound));
		sound.enabled = true;
		sound.stopCurrent();
		GameMIDletSMITH.playEffect(6, 0);
		assertEquals(6, field("currentIndex").get(sound));
	}

	static Field field(String name) throws Exception {
		// The players and currentIndex fields are private, so they are read and set through
		// reflection.
		Field f = SoundManager2.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
