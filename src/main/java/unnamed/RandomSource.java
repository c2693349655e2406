package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Random numbers, the shared drawing helpers (outlined text, sprite digits, paragraphs) and the
 * text and choice dialog shown at the bottom of the screen. A dialog shows title, then a page of
 * text lines, then a row for the page mark or the choices.
 */
public final class RandomSource {
	private static Random random = new Random();
	/**
	 * Set by the script that opens the dialog; a choice can act on it (confirmAction).
	 */
	public static int dialogId;
	/**
	 * The label set of GameScene.setMenuLabels shown by a choice dialog; it selects what a choice
	 * does.
	 */
	public static int labelSet;
	/**
	 * Index of the highlighted choice.
	 */
	public static int dialogCursor;
	public static String text;
	public static String title;
	private static Vector lines = new Vector();
	private static int firstLine;
	private static int pageLines;

	private RandomSource() {
	}

	/**
	 * 0 to n - 1; n must be positive.
	 */
	public static int nextInt(int n) {
		return (random.nextInt() >>> 1) % n;
	}

	public static void fillRect(Graphics g, int x, int y, int width, int height, int rgb) {
		g.setColor(rgb);
		g.fillRect(x, y, width, height);
	}

	/**
	 * The text in the outline colour at four one-pixel offsets, then in its own colour on top.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int anchor, int outlineRgb, int rgb) {
		g.setColor(outlineRgb);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(rgb);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Digit d is region firstRegion + d of the sprite, drawn from top y. The number starts at x
	 * when leftAligned, is centred on x when centered and otherwise ends at x. A minus sign is not
	 * drawn.
	 */
	public static void drawNumber(Graphics g, Sprite2 digits, int x, int y, int value, int firstRegion, boolean centered, boolean leftAligned) {
		String s = String.valueOf(value);
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != '-') {
				width += digits.getRegionWidth(firstRegion + s.charAt(i) - '0');
			}
		}
		if (centered) {
			x -= width / 2;
		} else if (!leftAligned) {
			x -= width;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != '-') {
				int region = firstRegion + s.charAt(i) - '0';
				digits.drawSprite(g, x, y, region);
				x += digits.getRegionWidth(region);
			}
		}
	}

	/**
	 * Draws lines first to first + count - 1 of the text wrapped to width, one font height
	 * apart from y.
	 */
	public static void drawParagraph(Graphics g, String s, int first, int count, int x, int y, int width, int rgb, int anchor) {
		Vector wrapped = wrap(s, g.getFont(), width);
		int height = g.getFont().getHeight();
		g.setColor(rgb);
		for (int i = first; i < first + count && i < wrapped.size(); i++) {
			g.drawString((String) wrapped.elementAt(i), x, y + (i - first) * height, anchor);
		}
	}

	/**
	 * Breaks at each '\n' and before the character that would pass width, so Chinese text wraps
	 * anywhere. ByteReader.loadText counts lines with it too.
	 */
	static Vector wrap(String s, Font font, int width) {
		Vector result = new Vector();
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				result.addElement(s.substring(start, i));
				start = i + 1;
				lineWidth = 0;
				continue;
			}
			int w = font.charWidth(c);
			if (lineWidth + w > width && i > start) {
				result.addElement(s.substring(start, i));
				start = i;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		if (start < s.length()) {
			result.addElement(s.substring(start));
		}
		return result;
	}

	/**
	 * Starts a dialog on text and title; prepare shows the first page.
	 */
	public static void open() {
		lines = new Vector();
		firstLine = 0;
		pageLines = 0;
	}

	/**
	 * Moves on to the next page of count lines (the first call after open shows page one) and
	 * tells whether more text follows it.
	 */
	public static boolean prepare(Graphics g, int count) {
		if (pageLines == 0) {
			lines = wrap(text, g.getFont(), 160);
		} else {
			firstLine += pageLines;
		}
		pageLines = count;
		return firstLine + pageLines < lines.size();
	}

	/**
	 * Top of the dialog box: its last row ends at y 215.
	 */
	private static int boxTop(Graphics g) {
		return 218 - (pageLines + 2) * g.getFont().getHeight() - 6;
	}

	/**
	 * The box with the title and the current page.
	 */
	public static void drawBackdrop(Graphics g) {
		int top = boxTop(g);
		int height = g.getFont().getHeight();
		fillRect(g, 2, top, 172, 218 - top, 807229);
		g.setColor(13601056);
		g.drawRect(2, top, 171, 217 - top);
		drawText(g, title, 8, top + 3, 20, 7949, 16766551);
		for (int i = 0; i < pageLines && firstLine + i < lines.size(); i++) {
			drawText(g, (String) lines.elementAt(firstLine + i), 8, top + 3 + height * (i + 1), 20, 7949, 16777198);
		}
	}

	/**
	 * While more pages follow, a mark blinks in the bottom right corner.
	 */
	public static void drawPageMark(Graphics g) {
		if (firstLine + pageLines < lines.size() && GameScreen2.frameCounter % 6 < 3) {
			g.setColor(16766551);
			g.fillTriangle(160, 207, 170, 207, 165, 213);
		}
	}

	/**
	 * The labels side by side in one row whose bottom is at y, the one under dialogCursor in
	 * selectedRgb.
	 */
	public static void drawChoices(Graphics g, int y, String[] labels, int selectedRgb, int rgb) {
		for (int i = 0; i < labels.length; i++) {
			drawText(g, labels[i], 176 * (2 * i + 1) / (2 * labels.length), y, 33, 7949, i == dialogCursor ? selectedRgb : rgb);
		}
	}
}
