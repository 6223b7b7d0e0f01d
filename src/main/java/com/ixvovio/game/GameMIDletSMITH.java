/*
 * Runs a MIDlet as a numbered state machine, where each state number is one screen. On its first
 * start, startApp reads the JAD properties, loads strings and commands, builds the game and screen
 * objects and calls screens.begin; once onLoadResult reports success, it builds the board and
 * sound and clears the loading flag that awaitLoading polls before opening the main menu (state
 * 1). After that, commandAction turns each command and the current state into a next state, and
 * navigate fills the shared menu or shows the game canvas for it. The fields state and
 * previousState, which decide where Back leads, are shared by both, and a background thread runs
 * score loading. The options array is persisted as record 2 of the "s.dat" store, and the save
 * data is record 3.
 */
package com.ixvovio.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.RecordStore;
import unnamed.SoundManager;
import unnamed.GameState;
import unnamed.ScreenManager;
import unnamed.SaveHelper;
import unnamed.MenuScreen;
import unnamed.Marker;
import unnamed.SoundManager2;
import unnamed.Strings;
import unnamed.BoardScreen;
import unnamed.ScoreStore;

/**
 * Implements Runnable only so that score saving and loading can run on a separate thread started
 * from commandAction and stateForLabel.
 */
public final class GameMIDletSMITH extends MIDlet implements CommandListener, Runnable {
	/**
	 * A null value makes startApp treat the call as a first start; shutdown sets it back to null.
	 */
	public static Display display;

	public static ScreenManager screens;

	public static SoundManager2 sound;

	private GameState game;

	public MenuScreen menu;

	public boolean paused = false;

	public BoardScreen board;

	/**
	 * Starts at -4, and commandAction ignores every command while the state is -4 or -3.
	 */
	public int state = -4;

	/**
	 * Holds the state to return to on Back; navigate updates it only when the state actually
	 * changes, and several navigate cases overwrite it to fix a Back target.
	 */
	private int previousState;

	/**
	 * The displayable shown for state 24; its mode, paused and suspendable fields steer pauseApp
	 * and startApp.
	 */
	public SoundManager canvas;

	public static Font defaultFont;

	public Command quitCommand;

	public Command okCommand;

	public Command menuCommand;

	public Command backCommand;

	public Command retryCommand;

	/**
	 * Has an empty label and priority 2000, and it only acts in state 4, where it flips the
	 * selected option.
	 */
	public final Command prevCommand = new Command("", Command.SCREEN,
			2000);

	public final Command nextCommand = new Command("", Command.SCREEN,
			2000);

	/**
	 * Volatile, so that the write in onLoadResult is seen by the polling loop in awaitLoading.
	 */
	private volatile boolean loading = true;

	/**
	 * Holds the timestamp taken at pause; startApp turns it into the paused duration.
	 */
	private long pauseTime;

	/**
	 * Set by the Continue item; in the pause menu, true sends Save to the confirmation state 21
	 * instead of writing at once.
	 */
	private boolean hasSave = false;

	/**
	 * Set on every navigate call and cleared only when entering state 24.
	 */
	public static boolean transitioning = false;

	public String message;

	public String detail;

	public boolean showDetail = false;

	/**
	 * Index 0 mirrors the sound switch (see toggleSound), and indices 1 and 2 are handed to the
	 * board; the three values are stored as booleans in record 2.
	 */
	public static boolean[] options = { true, true, false };

	/**
	 * Copy of the options taken on entering state 4, restored if the options screen is left with
	 * Back.
	 */
	public boolean[] optionsBackup = new boolean[options.length];

	/**
	 * Checked by run before and after loading scores; pauseApp and Retry set it to stop a pending
	 * score screen from showing.
	 */
	public boolean scoresCancelled;

	/**
	 * When true, run stores a score entry before loading the scores, then clears the flag.
	 */
	public boolean newGame;

	/**
	 * Filled by run and rendered by showScores, in step with names.
	 */
	public int[] scores = new int[2];

	public String[] names = new String[2];

	/**
	 * When true, playEffect plays nothing.
	 */
	public static boolean suppressed;

	public static boolean introShown;

	public static String appVersion;

	public static String serverName;

	public static int deviceId;

	public static int carrierId;

	/**
	 * Read from JAD_SK_PLACEMENT; zero gives the commands priority 2, and any other value gives
	 * priority 1.
	 */
	public static int placement = 0;

	/**
	 * When set from the JAD, playEffect only lets index 0 through.
	 */
	public static boolean soundDisabled;

	public static boolean allTimeBest = true;

	/**
	 * Must run after Strings.load, because the labels are read when the commands are built.
	 */
	public final void initCommands() {
		if (placement == 0) {
			okCommand = new Command(Strings.okLabel, Command.SCREEN, 2);
			menuCommand = new Command(Strings.menuLabel, Command.SCREEN, 2);
			backCommand = new Command(Strings.backLabel, Command.SCREEN, 2);
			retryCommand = new Command(Strings.retryLabel, Command.SCREEN, 2);
			quitCommand = new Command(Strings.quitLabel, Command.SCREEN, 2);

		} else {
			okCommand = new Command(Strings.okLabel, Command.SCREEN, 1);
			menuCommand = new Command(Strings.menuLabel, Command.SCREEN, 1);
			backCommand = new Command(Strings.backLabel, Command.SCREEN, 1);
			retryCommand = new Command(Strings.retryLabel, Command.SCREEN, 1);
			quitCommand = new Command(Strings.quitLabel, Command.SCREEN, 1);
		}
	}

	/**
	 * Resets the static intro and suppression flags and caches the default font in the static
	 * defaultFont.
	 */
	public GameMIDletSMITH() {
		suppressed = false;
		introShown = false;
		defaultFont = Font.getDefaultFont();
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	/**
	 * A null display means a first start; otherwise, resuming is only handled when the canvas is
	 * the current screen.
	 */
	public final void startApp() {
		if (display == null) {
			readAppProperties();
			initialize();
		} else if (canvas != null && display.getCurrent() == canvas) {
			if (canvas.suspendable) {
				canvas.suspended = false;
			}
			// Turns the stored timestamp into elapsed time; for example, a pause at 10000 ms and a
			// resume at 13000 ms gives 3000, which is added to canvas.pausedTime in mode 1.
			if (pauseTime > 0) {
				pauseTime = System.currentTimeMillis() - pauseTime;
			}
			if (canvas.mode == 1) {
				canvas.pausedTime = canvas.pausedTime + pauseTime;
				canvas.paused = false;

				playEffect(0, 0);
			} else if (state == 24) {
				canvas.resume();
				display.setCurrent(canvas);
			}
		}
	}

	/**
	 * The order matters: strings are loaded before initCommands, and the canvas exists before
	 * ScreenManager and MenuScreen receive it.
	 */
	public final void initialize() {
		display = Display.getDisplay(this);
		try {
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/lang.dat"));
			Strings.load(is);
			is.close();
		} catch (Exception e) {
		}
		initCommands();
		canvas = new SoundManager(this);

		// carrierId and deviceId come from readAppProperties, which startApp calls just before
		// this.
		game = new GameState(1, (byte) 0, (byte) carrierId,
				(byte) 1, 57, (byte) 1, deviceId, "sioux",
				serverName);

		screens = new ScreenManager(this, game, canvas);
		menu = new MenuScreen(this, screens);

		checkSaveFile();
		screens.begin();
	}

	/**
	 * Stops the current sound and records the pause time, then pauses the canvas only in the cases
	 * that pass the checks below.
	 */
	public final void pauseApp() {
		if (canvas.suspendable) {
			canvas.suspended = true;
		}

		if (sound != null) {
			sound.stopCurrent();
		}

		pauseTime = System.currentTimeMillis();
		// Stops a score thread that is still running from switching screens when it finishes.
		scoresCancelled = true;

		if (menu != null) {
			menu.reset();
		}

		if (board != null) {
			// Clears the key state so that no key stays pressed across the pause.
			board.keyPressed = board.keyHeld = board.keyReleased = 0;
			// In these board phases and states, the method returns before pausing the canvas.
			if (board.phase == 8 || board.phase == 2 || state == 14 || state == 46) {
				return;
			}
		}

		if (canvas == null || canvas.paused) {
			return;
		}

		if (canvas.mode == 1) {
			canvas.pause();
		} else if (canvas.mode == 2 && state != 13) {
			canvas.pause();
			navigate(25);
		}
	}

	public final void destroyApp(boolean unconditional) {
		shutdown();
		notifyDestroyed();
	}

	/**
	 * Drops the game and canvas references and clears display, so a later startApp would rebuild
	 * everything.
	 */
	public final void shutdown() {
		menu.returnScreen = null;
		game = null;
		if (canvas != null) {
			canvas.stop();
			canvas = null;
		}
		display = null;
	}

	/**
	 * Maps the selected main-menu label to a next state and prepares the board for it; a label
	 * that matches nothing returns -1.
	 */
	private int stateForLabel(String label) {
		int newState = -1;
		if (label.equals(Strings.newGameItem)) {
			newState = 90;
			board.loadPending = false;
			board.newGameMode = false;
			// Picks one of three scenes at random for the new game.
			board.gameScene = RecordStore.nextRandom(3);
			board.setScene(board.gameScene);
			board.loadStage = 0;
			board.newGameMode = true;
		} else if (label.equals(Strings.scoresItem)) {
			newState = 32;
			scoresCancelled = false;
			new Thread(this).start();
		} else if (label.equals(Strings.continueItem)) {
			// Checks the save without applying it; when a save is present, the Continue menu (28)
			// opens, and otherwise character selection (90).
			hasSave = hasSaveData(false);
			if (hasSave) {
				newState = 28;
			} else {
				newState = 90;
			}
			board.loadStage = 0;
			// newGameMode is true only while resetLevel runs, and it is left false afterwards.
			board.newGameMode = true;
			board.resetLevel();
			board.newGameMode = false;
			board.refresh(true);
			board.loadPending = false;
		} else if (label.equals(Strings.optionsItem)) {
			newState = 4;
		} else if (label.equals(Strings.helpItem)) {
			newState = 13;
		} else if (label.equals(Strings.aboutItem)) {
			newState = 9;
		} else if (label.equals(Strings.exitItem)) {
			newState = 0;
		}
		return newState;
	}

	public final void gotoStateWithMessage(int state, String msg) {
		message = msg;
		navigate(state);
	}

	public final void gotoStateWithDetail(int state, String msg,
			boolean showdetail, String detailmsg) {
		message = msg;
		showDetail = showdetail;
		detail = detailmsg;
		navigate(state);
	}

	/**
	 * Collects the title, text or list items and the command flags for the target state, then
	 * either shows the canvas, fills the menu, or, when breakAfter is set, leaves showing to the
	 * case itself.
	 */
	public final void navigate(int newState) {
		Displayable disp = null;
		Displayable gameView = null;

		String viewStrings[] = null;
		String messageString = null;
		String titleString = null;
		boolean breakAfter = false;
		boolean clearTitle = false;
		boolean[] switchStrings = null;
		int selectedIndex = -1;
		boolean reset = false;
		boolean addRetryCommand = false;
		boolean addQuitCommand = false;
		boolean addOkCommand = false;
		boolean addBackCommand = true;

		transitioning = true;
		menu.returnScreen = null;

		if (newState != state) {
			previousState = state;
		}
		// Coming from the game view forces a menu reset, so the menu is pushed to the display
		// again.
		if (previousState == 24) {
			reset = true;
		}

		switch (newState) {
		case -3:
			messageString = Strings.splashText;
			break;
		case 0:
			viewStrings = Strings.exitConfirmItems;
			// The exit confirmation title depends on whether it was opened from the main menu.
			if (previousState == 1) {
				titleString = Strings.exitAppTitle;
			} else {
				titleString = Strings.exitGameTitle;
			}
			addOkCommand = true;
			break;
		case 1:
			titleString = Strings.gameTitle;
			viewStrings = Strings.mainMenuItems;
			addQuitCommand = true;
			addOkCommand = true;
			addBackCommand = false;
			board.setScene(board.menuScene);
			board.newGameMode = true;
			board.loadPending = false;
			board.phase = 8;
			if (previousState == -4) {
				reset = true;
			}
			break;
		case 3:
			menu.clear();
			// showScores builds and shows the menu itself, so breakAfter skips the generic display
			// code below.
			showScores(false);
			breakAfter = true;
			break;
		case 4:
			if (state == 1 || state == 25) {
				// Keeps the first option value so that Back in state 4 can restore it; the backup
				// is only taken when coming from the main or pause menu.
				for (int i = 0; i < 1; i++) {
					optionsBackup[i] = options[i];
				}
			}
			titleString = Strings.optionsItem;
			viewStrings = new String[1];
			for (int i = 0; i < 1; i++) {
				viewStrings[i] = ((options[i]) ? Strings.optionOnLabels[i]
						: Strings.optionOffLabels[i]);
			}
			addOkCommand = true;
			addBackCommand = true;
			break;
		case 7:
			messageString = Strings.savedText;
			titleString = Strings.savedTitle;
			addOkCommand = true;
			addBackCommand = false;
			break;
		case 8:
			messageString = Strings.saveFailedText;
			titleString = Strings.saveFailedTitle;
			addOkCommand = true;
			addBackCommand = false;
			break;
		case 9:
			messageString = Strings.aboutText;
			titleString = Strings.aboutItem;
			previousState = 13;
			addOkCommand = true;
			addBackCommand = false;
			break;
		case 13:
			if (previousState == 14) {
				reset = true;
			}
			titleString = Strings.helpTitle;
			viewStrings = Strings.helpItems;
			previousState = 1;
			addOkCommand = true;
			break;
		case 15:
			titleString = Strings.difficultyTitle;
			// Derived from unlockedCount: a count of 1 marks index 1 as unlocked and index 2 as
			// locked, while index 0 is not changed here.
			board.unlocked[1] = board.unlockedCount > 0;
			board.unlocked[2] = board.unlockedCount > 1;
			switchStrings = board.unlocked;
			selectedIndex = board.difficulty;
			viewStrings = Strings.difficultyItems;
			previousState = 22;
			addOkCommand = true;
			break;
		case 21:
			messageString = Strings.saveConfirmText;
			titleString = Strings.saveItem;
			addOkCommand = true;
			break;
		case 22:
			messageString = Strings.howToPlayText;
			titleString = Strings.howToPlayItem;
			addOkCommand = true;
			addBackCommand = false;
			if (previousState == 91 || previousState == 15
					|| previousState == 26) {
				addBackCommand = true;
				previousState = 91;
			}
			break;
		case 24:
			transitioning = false;
			if (canvas == null) {
				cancelGame();
			} else if (!canvas.paused) {
				cancelGame();
			} else {
				canvas.resume();
			}
			gameView = canvas;
			addOkCommand = true;
			addBackCommand = false;
			break;
		case 25:

			board.setPhase(6);
			if (board.newGameMode) {
				viewStrings = Strings.pauseMenuItems;
			} else {
				// Inserts Save before the last pause item only for a game that is not in
				// newGameMode; four items [A,B,C,D] become [A,B,C,Save,D].
				int vscount = Strings.pauseMenuItems.length;
				viewStrings = new String[vscount + 1];
				System.arraycopy(Strings.pauseMenuItems, 0, viewStrings, 0, vscount);
				// the save entry goes just before the last item
				viewStrings[vscount - 1] = Strings.saveItem;
				viewStrings[vscount] = Strings.pauseMenuItems[vscount - 1];
			}

			titleString = Strings.pauseTitle;
			if (previousState == 24) {
				reset = true;
			}
			previousState = 24;
			addOkCommand = true;

			break;
		case 26:
			messageString = board.getLevelText();
			titleString = Strings.levelTitle;
			addOkCommand = true;
			if (previousState == 44 || previousState == 37) {
				addBackCommand = false;
			}
			break;
		case 28:

			titleString = Strings.continueItem;
			viewStrings = Strings.continueItems;
			previousState = 1;
			addOkCommand = true;
			break;
		case 33:
		case 32:
			addBackCommand = false;
			// The connecting screen has no title and offers Retry as its only secondary command.
			messageString = Strings.connectingText;
			clearTitle = true;
			addRetryCommand = true;
			break;
		case 34:
			previousState = 1;
			messageString = message;
			break;
		case 35:
			messageString = message;
			addBackCommand = false;
			reset = true;
			addQuitCommand = true;
			break;
		case 37:
			titleString = Strings.gameOverTitle;
			viewStrings = Strings.gameOverItems;
			addOkCommand = true;
			addBackCommand = false;
			break;
		case 38:
			messageString = Strings.restartText;
			addOkCommand = true;
			break;

		case 44:

			titleString = detail;
			messageString = message;
			addOkCommand = true;
			addBackCommand = false;
			if (previousState == 24) {
				reset = true;
			}
			// When no detail was requested, the menu is given the canvas as its return screen.
			if (!showDetail) {
				menu.returnScreen = canvas;
			}
			break;
		case 90:
			titleString = Strings.characterTitle;
			viewStrings = new String[2];
			viewStrings[0] = Strings.firstCharacterItem;
			viewStrings[1] = Strings.secondCharacterItem;
			// Preselects the second character only when the player is female and the screen was
			// not reached from the main menu or from the restart state 38.
			if (previousState != 1 && previousState != 38
					&& board.getPlayer().female) {
				selectedIndex = 1;
			}
			addBackCommand = true;
			addOkCommand = true;
			previousState = 1;

			break;

		case 91:
			String prefix;
			if (board.getPlayer().female) {
				titleString = Strings.secondCharacterTitle;
				prefix = Strings.secondCharacterText;
			} else {
				titleString = Strings.firstCharacterTitle;
				prefix = Strings.firstCharacterText;

			}
			messageString = new StringBuffer().append(prefix).append(
					Strings.characterTextSuffix).toString();
			addBackCommand = true;
			addOkCommand = true;
			previousState = 90;
			break;

		case 92:
			titleString = Strings.gameTitle;
			messageString = Strings.goodbyeText;
			addBackCommand = false;
			addOkCommand = true;
			break;
		}

		if (!breakAfter) {
			if (viewStrings == null && messageString == null) {
				if (gameView != null) {
					disp = gameView;
					// Entering the game view activates the board.
					if (newState == 24) {
						board.setActive(true);
					} else {
						if (addOkCommand) {
							disp.addCommand(okCommand);
						} else {
							disp.removeCommand(okCommand);
						}
						if (addBackCommand) {
							disp.addCommand(backCommand);
						} else {
							disp.removeCommand(backCommand);
						}
						if (addQuitCommand) {
							disp.addCommand(quitCommand);
						} else {
							disp.removeCommand(quitCommand);
						}
						disp.removeCommand(menuCommand);
					}
				}
			} else {
				// Re-entering the same state, apart from 44, updates the menu's items or text in
				// place instead of rebuilding it.
				if (newState == state && state != 44) {
					if (viewStrings != null) {
						menu.setToggles(null, null, switchStrings, selectedIndex);
						menu.updateItems(viewStrings);
					} else {
						menu.updateText(messageString);
					}
				} else {
					if (reset) {
						menu.reset();
					}
					if (clearTitle) {
						titleString = null;
					}
					if (viewStrings != null || messageString != null) {
						if (viewStrings != null) {
							menu.setToggles(null, null, switchStrings, selectedIndex);
							menu.showList(titleString, null, viewStrings, false);
							menu.repaint();
						} else {
							menu.showText(titleString, null, messageString);
						}
					}
				}

				Command secondaryCommand = null;
				Command primaryCommand = null;
				// Only one secondary command is shown, chosen in the order Back, Quit, Retry;
				// state 35 turns Back off, so it gets Quit.
				if (addBackCommand) {
					secondaryCommand = backCommand;
				} else if (addQuitCommand) {
					secondaryCommand = quitCommand;
				} else if (addRetryCommand) {
					secondaryCommand = retryCommand;
				}
				if (addOkCommand) {
					primaryCommand = okCommand;
				}

				menu.setCommands(secondaryCommand, primaryCommand);
				disp = menu;
			}
		}

		if (disp != null) {
			// The menu is only made current when reset is set; otherwise setCurrent is skipped and
			// just the menu content changes.
			if ((disp == menu && reset) || disp != menu) {
				state = newState;
				display.setCurrent(disp);
			}
		}

		if (disp != null) {
			disp.setCommandListener(this);
		}

		// The state is recorded even when nothing was displayed, for example for breakAfter or for
		// a state without a case.
		state = newState;
		showDetail = false;
	}

	/**
	 * Works out the next state from the command and the current state, then calls navigate unless
	 * a branch set breakAfter; every exception is swallowed.
	 */
	public final void commandAction(Command c, Displayable s) {
		if (state == -3 || state == -4) {
			return;
		}
		try {
			boolean breakAfter = false;
			int newState = state;
			String label = null;
			int index = -1;
			// The selection is read from a List or from the MenuScreen; for any other displayable,
			// label stays null and index stays -1.
			if (s instanceof List) {
				index = ((List) s).getSelectedIndex();
				label = ((List) s).getString(index);
			} else if (s instanceof MenuScreen) {
				index = ((MenuScreen) s).getSelectedIndex();
				label = ((MenuScreen) s).getSelectedString();
			}

			if (c == okCommand || c == List.SELECT_COMMAND) {
				switch (state) {
				case 0:
					// Index 0 cancels the exit, handled by turning the command into Back;
					// otherwise the previous state decides between the goodbye screen, the main
					// menu and cancelExit on the board.
					if (index == 0) {
						c = backCommand;
					} else if (previousState == 1) {
						newState = 92;
					} else if (previousState == 25) {
						canvas.stop();
						newState = 1;
					} else {
						board.cancelExit(0);
						breakAfter = true;
					}
					break;
				case 1:
					sound.stopCurrent();
					newState = stateForLabel(label);
					break;
				case 3:
					newState = 1;
					break;
				case 4:
					// SELECT flips the highlighted option, while OK keeps the choices, passes
					// options 1 and 2 to the board and persists them.
					if (c == List.SELECT_COMMAND) {
						toggleOption(index, -1);
					} else {
						if (previousState == 25) {
							newState = previousState;
						} else {
							newState = 1;
						}
						board.secondOption = options[1];
						board.thirdOption = options[2];
						saveOptions();
					}
					break;
				case 7:
				case 8:
					newState = 25;
					break;
				case 9:
					newState = 1;
					break;
				case 13:
					// showDetail is true, so navigate does not set the canvas as the return screen
					// for the help text.
					gotoStateWithDetail(44, Strings.helpTexts[index], true, label);
					return;
				case 15:
					// A locked difficulty index leaves the difficulty unchanged, but the
					// difficulty is still applied and the level screen opens.
					if (board.unlocked[index]) {
						board.difficulty = index;
					}
					board.setStarted(false);
					board.applyDifficulty();
					newState = 26;
					breakAfter = false;
					break;
				case 21:
					// canContinue writes the save; success leads to state 7 and failure to state
					// 8.
					if (canContinue()) {
						newState = 7;
					} else {
						newState = 8;
					}
					break;
				case 22:
					// Coming from the pause menu or help returns there; otherwise a new game goes
					// to difficulty selection (15) and a continued game to the level screen (26).
					if (previousState != 25 && previousState != 13) {
						if (board.newGameMode) {
							newState = 15;
						} else {
							newState = 26;
						}
					} else {
						newState = previousState;
					}
					break;
				case 24:
					// The board decides the next state when it is not busy; -1 means stay, so
					// navigate is skipped.
					newState = -1;
					if (!board.busy) {
						newState = board.nextState(-1);
					}
					if (newState == -1) {
						breakAfter = true;
					}
					break;
				case 25:
					// Resume is handled by the Back branch below, which restores the board phase.
					if (label.equals(Strings.resumeItem)) {
						c = backCommand;
					} else if (label.equals(Strings.quitItem)) {
						newState = 0;
					} else if (label.equals(Strings.howToPlayItem)) {
						newState = 22;
					} else if (label.equals(Strings.optionsItem)) {
						newState = 4;
					} else if (label.equals(Strings.saveItem)) {
						if (hasSave) {
							newState = 21;
						} else if (canContinue()) {
							newState = 7;
						} else {
							newState = 8;
						}
					}
					break;
				case 26:
					// The player is reset unless a save exists and the game is not in newGameMode.
					if (board.newGameMode || !hasSaveData(false)) {
						board.getPlayer().reset();
					}
					newState = 24;
					break;
				case 28:
					if (index == 0) {
						newState = 26;
						// Applies the stored save before the board takes the saved difficulty and
						// refreshes.
						hasSaveData(true);
						board.activeDifficulty = board.savedDifficulty;
						SaveHelper.write(board, SaveHelper.read(board));
						board.applySave();
						board.refresh(false);
					} else {
						newState = 38;
					}
					break;
				case 37:
					if (label.equals(Strings.retryItem)) {
						newState = 26;
						board.setPhase(1);
					} else if (label.equals(Strings.mainMenuItem)) {
						newState = 1;
					}
					break;
				case 38:
					// Keeps newGameMode while resetLevel runs with it set to true, then restores
					// the saved value.
					boolean newGameMode = board.newGameMode;
					board.score = 0;
					board.setStarted(false);
					board.resetGame();
					board.newGameMode = true;
					board.resetLevel();
					board.newGameMode = newGameMode;
					board.refresh(true);
					newState = 90;
					break;
				case 44:
					// Help detail returns to the help list; in other cases the board chooses the
					// next state.
					if (previousState == 13) {
						newState = previousState;
						break;
					}

					if ((newState = board.nextState(-1)) == -1) {
						breakAfter = true;
						break;
					}
					// Moving to the connecting screen starts a thread that first stores an entry
					// (newGame) and then loads the scores.
					if (newState == 32) {
						newGame = true;
						scoresCancelled = false;
						new Thread(this).start();
					}
					break;
				case 90:
					// Index 1 selects the female character.
					board.getPlayer().female = index == 1;
					newState = 91;
					break;
				case 91:
					newState = 22;
					break;
				case 92:
					destroyApp(true);
					break;
				default:
					breakAfter = true;
					break;
				}
			} else if (c == prevCommand || c == nextCommand) {
				breakAfter = true;
				if (c == prevCommand) {
					switch (state) {
					case 4:
						toggleOption(index, -1);
						breakAfter = false;
						break;
					}
				} else if (c == nextCommand) {
					switch (state) {
					case 4:
						toggleOption(index, 1);
						breakAfter = false;
						break;
					}
				}
			}

			if (c == menuCommand) {
				// The pause menu only opens while the board is not busy.
				if (!board.busy) {
					canvas.pause();
					newState = 25;
				} else {
					breakAfter = true;
				}
			} else if (c == backCommand) {
				switch (state) {
				case 15:
					board.difficulty = board.savedDifficulty;
					previousState = 22;
					breakAfter = false;
					break;
				// In game, Back in phase 3 or 4 steps back inside the game (deactivating the
				// marker or dismissing the popup) without leaving state 24; other phases go to
				// previousState.
				case 24:
					if (board.busy) {
						breakAfter = true;
						break;
					}
					Marker marker = board.getPlayer().marker;
					breakAfter = false;
					switch (board.phase) {
					case 3:
						previousState = 24;
						if (marker.active) {
							marker.deactivate();
							board.setActive(false);
						} else {
							board.popup.dismiss();
							board.setPhase(2);
						}
						breakAfter = true;
						break;
					case 4:
						previousState = 24;
						if (marker.active) {
							marker.deactivate();
						}
						board.setPhase(3);
						breakAfter = true;
						break;
					}
					break;
				case 25:
				case 27:
					board.setPhase(board.previousPhase);
					break;
				}
				newState = previousState;
				// Leaving the options screen with Back restores the backup, re-syncs sound and
				// persists the restored values.
				if (state == 4) {
					for (int pi = 0; pi < 1; pi++) {
						options[pi] = optionsBackup[pi];
					}
					toggleSound(false);
					saveOptions();
				}

			} else if (c == quitCommand) {
				// In the load-error state 35, Quit exits at once; elsewhere it asks for
				// confirmation through state 0.
				if (state == 35) {
					breakAfter = true;
					destroyApp(true);
				} else {
					newState = 0;
				}
			} else if (c == retryCommand) {
				if (state == 33 || state == 32) {
					// The score thread, if still running, sees scoresCancelled and drops its
					// result.
					scoresCancelled = true;
					newState = 1;
				}
			}

			if (!breakAfter) {
				navigate(newState);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Resets the canvas, ignoring any failure, and always sets mode 2.
	 */
	public final void cancelGame() {
		try {
			canvas.reset();
		} catch (Exception e) {
		}
		canvas.mode = 2;
	}

	/**
	 * Builds the text as a name line, a score line and a dash line for each of the two entries,
	 * then the footer; for example, names A and B with scores 10 and 7 give
	 * "A\n10\n----------\nB\n7\n----------\n" followed by the footer.
	 */
	private void showScores(boolean result) {
		String title = null;
		String sub = null;
		String[] names = null;
		int[] scores = null;
		if (!result) {
			title = Strings.scoresTitle;
			sub = Strings.scoresSubtitle;
			names = this.names;
			scores = this.scores;
		}
		String text = "";

		for (int i = 0; i < 2; i++) {
			text += names[i] + "\n";
			text += scores[i] + "\n" + "----------" + "\n";
		}
		text += Strings.scoresFooter;
		menu.showText(title, sub, text);
		menu.setCommands(null, okCommand);

		// The menu is pushed to the display only when coming from state 24 or 29.
		if (previousState == 24
				|| previousState == 29) {
			menu.reset();
			display.setCurrent(menu);
		}
		// Routes the OK on the score screen back to commandAction.
		menu.listener = this;
	}

	/**
	 * true flips the sound option and false persists the options; both paths end by setting
	 * sound.enabled from options[0], so sound must already exist.
	 */
	public final void toggleSound(boolean togglecheck) {
		if (togglecheck) {
			options[0] = !options[0];
		} else {
			saveOptions();
		}
		sound.enabled = options[0];
	}

	/**
	 * Record 1 holding four bytes of value 1 marks a prepared store; otherwise the store is set up
	 * by writing the options (record 2), two blank 1024-byte records (3 and 4) and then the
	 * marker.
	 */
	private boolean checkSaveFile() {
		boolean exists = false;
		// record 1 holds a four-byte marker once the store is set up
		byte[] header = RecordStore.readRecord("s.dat", 1);
		if (header != null && header.length == 4 && header[0] == 1
				&& header[1] == 1 && header[2] == 1 && header[3] == 1) {
			exists = true;
		} else {
			RecordStore.initStore("s.dat");
			if (saveOptions()) {
				byte[] blank = new byte[1024];
				if (RecordStore.writeRecord("s.dat", 3, blank)) {
					if (RecordStore.writeRecord("s.dat", 4, blank)) {
						exists = true;
					}
					byte[] mark = new byte[4];
					mark[0] = 1;
					mark[1] = 1;
					mark[2] = 1;
					mark[3] = 1;
					if (RecordStore.writeRecord("s.dat", 1, mark)) {
						exists = true;
					}
				}
			}
		}
		int saveRecordSize = 5120;

		// Even a prepared store counts as missing when fewer than 5120 bytes are free.
		if (exists && RecordStore.sizeAvailable("s.dat") < saveRecordSize) {
			exists = false;
		}

		return exists;
	}

	/**
	 * Writes one boolean per option, in array order, as record 2; the return is false when the
	 * write fails or any exception occurs.
	 */
	public final boolean saveOptions() {
		boolean saved = false;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			for (int i = 0; i < options.length; i++) {
				dos.writeBoolean(options[i]);
			}

			saved = RecordStore.writeRecord("s.dat", 2, bos.toByteArray());
		} catch (Exception e) {
		}
		return saved;
	}

	/**
	 * Reads the booleans back in the order saveOptions wrote them; a missing record keeps the
	 * current values, and an exception part-way leaves the rest unchanged and skips
	 * board.setOptions.
	 */
	private void loadOptions() {
		try {
			DataInputStream dis = RecordStore.readRecordStream("s.dat", 2);
			if (dis != null) {
				for (int i = 0; i < options.length; i++) {
					options[i] = dis.readBoolean();
				}
				dis.close();
			}

			board.setOptions(options[1], options[2]);

		} catch (Exception e) {
		}
	}

	/**
	 * Passes the record 3 stream to the board; load chooses between only checking the save and
	 * also applying it.
	 */
	private boolean hasSaveData(boolean load) {
		return board.loadSave(RecordStore.readRecordStream("s.dat", 3), load);
	}

	/**
	 * Serializes the board into record 3 and returns whether the write succeeded.
	 */
	public final boolean canContinue() {
		return RecordStore.writeRecord("s.dat", 3, board.serialize(false));

	}

	/**
	 * Started from the Scores item and from state 44 leading to 32. scoresCancelled is checked
	 * before and after the score load, so a Retry that set it in the meantime keeps this thread
	 * from switching screens.
	 */
	public final void run() {
		try {
			String name;
			// Both scoreStore calls run on this thread, so the menu only changes after they
			// return.
			ScoreStore scoreStore = new ScoreStore(game);
			if (newGame) {
				name = "John";
				if (board.getPlayer().female) {
					name = "Jane";
				}
				// The entry is stored before the scoresCancelled check, so it is sent even if the
				// player leaves the connecting screen.
				scoreStore.saveEntry(name, 1);
				newGame = false;
			}

			if (scoresCancelled) {
				return;
			}

			// Fills firstScore and secondScore, which are copied into the arrays shown by
			// showScores.
			scoreStore.loadScores(1);

			names[0] = Strings.firstScoreLabel;
			scores[0] = scoreStore.firstScore;
			names[1] = Strings.secondScoreLabel;
			scores[1] = scoreStore.secondScore;

			if (scoresCancelled) {
				return;
			}
			navigate(3);
		} catch (Exception e) {
			// Any failure, including errors that are not exceptions, shows the score error text in
			// state 34, whose Back leads to the main menu.
			gotoStateWithMessage(34, Strings.scoresErrorText);
		} catch (Throwable e) {
			gotoStateWithMessage(34, Strings.scoresErrorText);
		}
	}

	private void toggleOption(int index, int action) {
		// Flipping index 0 also syncs sound and plays effect 1; every flip is persisted, so index
		// 0 is written twice.
		options[index] = !options[index];
		if (index == 0) {
			toggleSound(false);
			playEffect(1, 0);
		}
		saveOptions();
	}

	/**
	 * On success, this builds the board before canvas.init and loadOptions, both of which use it,
	 * and sets loading to false last, so awaitLoading proceeds only after everything exists.
	 */
	public final void onLoadResult(int result, String errorMessage) {
		if (result == 0) {
			screens.progress(1, 1);
			board = new BoardScreen(this);
			canvas.init(board, this, menu.screenWidth, menu.screenHeight);
			board.initialize();
			board.loadData();
			loadOptions();
			sound = new SoundManager2(this, screens);
			sound.loadSounds(Strings.soundFiles,
					Strings.soundTypes);
			sound.enabled = options[0];
			canvas.onLoaded();
			loading = false;
		} else {
			String msg = null;
			// Codes 1, 3 and 4 share the load error, 2 gives the storage error and any other code
			// the generic text, all shown in state 35.
			switch (result) {
			case 1:
			case 3:
			case 4:
				msg = Strings.loadErrorText;
				break;
			case 2:
				msg = Strings.storageErrorText;
				break;

			default:
				msg = Strings.genericErrorText;
				break;
			}
			gotoStateWithMessage(35, msg);
		}
	}

	public static final void playEffect(int index, int del) {
		// Negative indices are ignored; with soundDisabled set, only index 0 passes, and
		// introShown is cleared for each request that passes.
		if (index >= 0) {
			if (soundDisabled && index != 0) {
				return;
			}
			introShown = false;
			if (sound != null && !suppressed) {
				sound.play(index, del);
			}
		}
	}

	/**
	 * Polls every 100 ms until onLoadResult clears loading, then resets the menu and opens the
	 * main menu.
	 */
	public final void awaitLoading() {
		screens.progress(1, 2);
		screens.progress(1, 53);
		while (loading) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		menu.reset();
		navigate(1);

		System.gc();
	}

	public final void readAppProperties() {
		deviceId = 132;
		String deviceIdProp = getAppProperty("JAD_DEVICE_ID");

		// A value of zero or less keeps the default; a non-numeric value makes parseInt throw out
		// of startApp.
		if (deviceIdProp != null) {
			int did = Integer.parseInt(deviceIdProp);
			if (did > 0) {
				deviceId = did;
			}
		}

		String str = getAppProperty("JAD_SERVER");
		if (str != null) {
			serverName = str;
		} else {
			serverName = "live";
		}

		str = getAppProperty("JAD_SK_PLACEMENT");
		if (str != null) {
			placement = Integer.parseInt(str);
		}

		str = getAppProperty("DISABLE-GAME-SOUND");
		// Values other than "true" or "false" leave soundDisabled as it was.
		if (str == null) {
			soundDisabled = false;
		} else if (str.equals("false")) {
			soundDisabled = false;
		} else if (str.equals("true")) {
			soundDisabled = true;
		}
		str = getAppProperty("JAD_ALL_TIME_BEST");
		// Only the exact value "false" clears allTimeBest; absence or any other value sets it.
		if (str != null && str.equals("false")) {
			allTimeBest = false;
		} else {
			allTimeBest = true;
		}
		// The local value is filled first and copied to the static field at the end, so the
		// default of 5 applies when the property is absent or not positive.
		int carrierId = 5;

		str = getAppProperty("JAD_CARRIER_ID");
		if (str != null) {
			int cid = Integer.parseInt(str);
			if (cid > 0) {
				carrierId = cid;
			}
		}
		GameMIDletSMITH.carrierId = carrierId;

		str = getAppProperty("MIDlet-Version");

		if (str != null) {
			appVersion = str;
		} else {
			appVersion = "1.0";
		}

	}
}
