/*
 * Loads every screen text from one stream: load decodes the bytes as UTF-8, then assigns the
 * fields by consuming lines in a fixed sequence, so that sequence is the file format and a new
 * field needs its line at the matching point. next, list and ints share the cursor pos over data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Every text the screens show, read from /lang.dat: UTF-8, one string a line in the order of
 * load; an array is a line with its count, then its items.
 */
public final class Strings {

	public static String okLabel, menuLabel, backLabel, retryLabel, quitLabel;
	public static String newGameItem, continueItem, scoresItem, optionsItem, helpItem, aboutItem,
			exitItem;
	public static String splashText, exitAppTitle, exitGameTitle, gameTitle, savedText, savedTitle,
			saveFailedText, saveFailedTitle, aboutText, helpTitle, difficultyTitle, saveConfirmText,
			saveItem, howToPlayText, howToPlayItem, pauseTitle, levelTitle, connectingText,
			gameOverTitle, restartText;
	public static String characterTitle, firstCharacterItem, secondCharacterItem,
			firstCharacterTitle, secondCharacterTitle, firstCharacterText, secondCharacterText,
			characterTextSuffix, goodbyeText;
	public static String resumeItem, quitItem, retryItem, mainMenuItem;
	public static String scoresTitle, scoresSubtitle, scoresFooter, firstScoreLabel,
			secondScoreLabel, scoresErrorText, loadErrorText, storageErrorText, genericErrorText,
			miss;
	public static String[] exitConfirmItems, mainMenuItems, optionOnLabels, optionOffLabels,
			helpItems, helpTexts, difficultyItems, pauseMenuItems, continueItems, gameOverItems,
			levels;
	public static int[] soundFiles, soundTypes;

	private static String data;
	/**
	 * Index of the next unread character in data.
	 */
	private static int pos;

	public static final void load(DataInputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Read byte by byte to the end, since the stream's length isn't known.
		for (int b; (b = is.read()) != -1;) {
			bos.write(b);
		}
		// Decoded as a whole so multi-byte characters are never split.
		data = new String(bos.toByteArray(), "UTF-8");
		pos = 0;
		okLabel = next(); menuLabel = next(); backLabel = next(); retryLabel = next();
		quitLabel = next();
		newGameItem = next(); continueItem = next(); scoresItem = next(); optionsItem = next();
		helpItem = next(); aboutItem = next(); exitItem = next();
		splashText = next(); exitAppTitle = next(); exitGameTitle = next(); gameTitle = next();
		savedText = next(); savedTitle = next(); saveFailedText = next();
		saveFailedTitle = next(); aboutText = next(); helpTitle = next();
		difficultyTitle = next(); saveConfirmText = next(); saveItem = next();
		howToPlayText = next(); howToPlayItem = next(); pauseTitle = next();
		levelTitle = next(); connectingText = next(); gameOverTitle = next();
		restartText = next();
		characterTitle = next(); firstCharacterItem = next(); secondCharacterItem = next();
		firstCharacterTitle = next(); secondCharacterTitle = next();
		firstCharacterText = next(); secondCharacterText = next();
		characterTextSuffix = next(); goodbyeText = next();
		resumeItem = next(); quitItem = next(); retryItem = next(); mainMenuItem = next();
		scoresTitle = next(); scoresSubtitle = next(); scoresFooter = next();
		firstScoreLabel = next(); secondScoreLabel = next(); scoresErrorText = next();
		loadErrorText = next(); storageErrorText = next(); genericErrorText = next();
		miss = next();
		exitConfirmItems = list(); mainMenuItems = list(); optionOnLabels = list();
		optionOffLabels = list(); helpItems = list(); helpTexts = list();
		difficultyItems = list(); pauseMenuItems = list(); continueItems = list();
		gameOverItems = list(); levels = list();
		soundFiles = ints();
		soundTypes = ints();
		// The decoded text is released once parsed.
		data = null;
	}

	/**
	 * Every string, the last included, must end with '\n': without one indexOf gives -1 and
	 * substring throws. A '\r' before it would stay in the string.
	 */
	private static String next() {
		int end = data.indexOf('\n', pos);
		String s = data.substring(pos, end);
		pos = end + 1;
		return s;
	}

	private static String[] list() {
		// A count line that isn't a decimal number throws NumberFormatException; "0" gives an
		// empty array.
		String[] items = new String[Integer.parseInt(next())];
		for (int i = 0; i < items.length; i++) {
			items[i] = next();
		}
		return items;
	}

	/**
	 * Same layout as list, each item then parsed as a decimal int.
	 */
	private static int[] ints() {
		String[] items = list();
		int[] values = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			values[i] = Integer.parseInt(items[i]);
		}
		return values;
	}
}
