/*
 * One Canvas serves every menu and text page. Callers fill title, subtitle and either items or
 * lines through showList or showText, and paint lays them out under a title band. On a list, UP
 * and DOWN move a wrapping selection; on text they scroll the wrapped lines. FIRE, LEFT and RIGHT
 * go to listener as the select, previous and next commands. setToggles must come before showList
 * for its chosen entry to be selected.
 */
package unnamed;

import com.ixvovio.game.GameMIDletSMITH;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The canvas that draws every menu, list and text screen: a title, an optional subtitle, then
 * a list with a selection or a wrapped text that scrolls.
 */
public final class MenuScreen extends Canvas {

	public int screenWidth;
	public int screenHeight;
	public Displayable returnScreen;
	public CommandListener listener;

	public String title;
	public String subtitle;
	/** The list's entries, or null on a text screen. */
	public String[] items;
	/** The wrapped text's lines, or null on a list screen. */
	public String[] lines;
	public int selected;
	public int scroll;

	private final GameMIDletSMITH midlet;
	private final ScreenManager screens;
	private boolean[] enabled;
	private int toggleSelected = -1;
	private Image onIcon, offIcon;
	private Command secondary, primary;

	public MenuScreen(GameMIDletSMITH midlet, ScreenManager screens) {
		this.midlet = midlet;
		this.screens = screens;
		// Key events go to the midlet unless a caller replaces listener; the size is read once
		// here.
		this.listener = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/** Selection and scroll back to the top. */
	public final void reset() {
		selected = 0;
		scroll = 0;
	}

	public final void clear() {
		title = subtitle = null;
		items = lines = null;
		enabled = null;
		reset();
	}

	public final void showText(String title, String subtitle, String text) {
		this.title = title;
		this.subtitle = subtitle;
		items = null;
		scroll = 0;
		updateText(text);
	}

	public final void showList(String title, String subtitle, String[] items, boolean keep) {
		this.title = title;
		this.subtitle = subtitle;
		lines = null;
		// Keeping holds the old selection and scroll; otherwise the entry given to setToggles is
		// chosen, or 0 when it is -1.
		if (!keep) {
			selected = Math.max(0, toggleSelected);
			scroll = 0;
		}
		updateItems(items);
	}

	public final void updateItems(String[] items) {
		this.items = items;
		selected = Math.min(selected, items.length - 1);
		repaint();
	}

	public final void updateText(String text) {
		Font f = GameMIDletSMITH.defaultFont;
		Vector v = new Vector();
		int start = 0;
		int space = -1;
		// Greedy word wrap: the loop runs one step past the end with a made-up newline so the last
		// line is emitted, and width is measured only at spaces and newlines.
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c != '\n' && c != ' ') {
				continue;
			}
			// On overflow, break at the last space seen and rewind i so the next line is rescanned
			// from its start. With 92 px free, 40 px words and 4 px spaces, the end of "aaa bbb
			// ccc" measures 128, so "aaa bbb" is emitted and scanning restarts at "ccc". A word
			// wider than the screen with no earlier space stays whole.
			if (f.substringWidth(text, start, i - start) > screenWidth - 8 && space > start) {
				v.addElement(text.substring(start, space));
				start = space + 1;
				i = start - 1;
				space = -1;
			} else if (c == '\n') {
				v.addElement(text.substring(start, i));
				start = i + 1;
			} else {
				space = i;
			}
		}
		lines = new String[v.size()];
		v.copyInto(lines);
		repaint();
	}

	/**
	 * Marks entries enabled or not (null: all) and the entry selected by the next showList;
	 * the icons, when given, are drawn beside enabled and disabled entries.
	 */
	public final void setToggles(Image on, Image off, boolean[] enabled, int selected) {
		onIcon = on;
		offIcon = off;
		this.enabled = enabled;
		toggleSelected = selected;
	}

	public final void setCommands(Command secondary, Command primary) {
		// The previous pair is removed first so only the latest pair stays on the canvas.
		if (this.secondary != null) {
			removeCommand(this.secondary);
		}
		if (this.primary != null) {
			removeCommand(this.primary);
		}
		this.secondary = secondary;
		this.primary = primary;
		if (secondary != null) {
			addCommand(secondary);
		}
		if (primary != null) {
			addCommand(primary);
		}
	}

	public final int getSelectedIndex() {
		return selected;
	}

	public final String getSelectedString() {
		return items == null ? null : items[selected];
	}

	private boolean isEnabled(int i) {
		// No array, or an index past its end, counts as enabled.
		return enabled == null || i >= enabled.length || enabled[i];
	}

	private int rows(int top) {
		return (screenHeight - top) / (GameMIDletSMITH.defaultFont.getHeight() + 2);
	}

	protected final void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		int count = items != null ? items.length : lines == null ? 0 : lines.length;
		if (action == UP || action == DOWN) {
			int d = action == UP ? -1 : 1;
			if (items != null) {
				// Adding count keeps the sum non-negative: UP from 0 in five entries gives (0 - 1
				// + 5) % 5 = 4.
				selected = (selected + d + count) % count;
			} else {
				// Text scrolls no further than leaves the last page full; when all lines fit the
				// bound is negative and max holds scroll at 0.
				scroll = Math.max(0, Math.min(scroll + d, count - rows(top())));
			}
			repaint();
		} else if (listener != null) {
			// A disabled entry swallows FIRE; text pages pass it on.
			if (action == FIRE && (items == null || isEnabled(selected))) {
				listener.commandAction(List.SELECT_COMMAND, this);
			} else if (action == LEFT) {
				listener.commandAction(midlet.prevCommand, this);
			} else if (action == RIGHT) {
				listener.commandAction(midlet.nextCommand, this);
			}
		}
	}

	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	private int top() {
		int h = GameMIDletSMITH.defaultFont.getHeight() + 4;
		return (title != null ? h : 0) + (subtitle != null ? h : 0) + 2;
	}

	protected final void paint(Graphics g) {
		Font f = GameMIDletSMITH.defaultFont;
		int h = f.getHeight() + 2;
		g.setFont(f);
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (title != null) {
			g.setColor(0x203060);
			g.fillRect(0, 0, screenWidth, h + 2);
			g.setColor(0xffffff);
			g.drawString(title, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
		}
		if (subtitle != null) {
			g.setColor(0x203060);
			g.drawString(subtitle, screenWidth / 2, (title != null ? h + 2 : 0) + 2,
					Graphics.TOP | Graphics.HCENTER);
		}
		int y = top();
		String[] shown = items != null ? items : lines;
		if (shown == null) {
			return;
		}
		int rows = rows(y);
		if (items != null) {
			// Scrolls just enough to keep the selection in view: with 5 rows, selection 7 and
			// scroll 0, scroll becomes max(min(0, 7), 7 - 5 + 1) = 3.
			scroll = Math.max(Math.min(scroll, selected), selected - rows + 1);
		}
		for (int i = scroll; i < shown.length && i < scroll + rows; i++, y += h) {
			int x = items != null ? screenWidth / 2 : 4;
			int anchor = Graphics.TOP | (items != null ? Graphics.HCENTER : Graphics.LEFT);
			if (items != null && i == selected) {
				g.setColor(0xf0c040);
				g.fillRect(2, y, screenWidth - 4, h);
			}
			g.setColor(items != null && !isEnabled(i) ? 0xa0a0a0 : 0);
			g.drawString(shown[i], x, y + 1, anchor);
			if (items != null && onIcon != null) {
				g.drawImage(isEnabled(i) ? onIcon : offIcon, 4, y + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		// State -3 is the one ScreenManager.begin navigates to; at 50 percent on a 176 px screen
		// the bar fills 80 px of the 160 px outline.
		if (midlet.state == -3) {
			// The loading bar, under the splash text.
			g.setColor(0x203060);
			g.drawRect(8, y + 4, screenWidth - 17, 8);
			g.fillRect(8, y + 4, (screenWidth - 16) * screens.percent / 100, 8);
		}
	}
}
