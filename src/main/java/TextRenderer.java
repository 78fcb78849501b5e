/*
 * Small helpers for length-prefixed stream I/O, resource loading, integer maths, random numbers,
 * rect tests and MIDP drawing. Each write method mirrors a read method, so a table written by
 * writeShortTable reads back with readShortTable. Angles come in two scales: angle gives screen
 * degrees, while angleOf, dirX and dirY share 256 steps a turn. Text drawing builds on drawText,
 * which drawScrollingText calls once per wrapped line.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing, maths and stream helpers. Unit rects are {x1, y1, x2, y2}; panel rects {x, y, w, h}.
 */
public final class TextRenderer {
	/**
	 * One generator serves both random and randomRange.
	 */
	private static final Random RANDOM = new Random();

	private TextRenderer() {
	}

	/**
	 * The format is a signed short count followed by that many shorts. The write side stores the
	 * length as a short, so only arrays of up to 32767 elements read back.
	 */
	public static final short[] readShorts(DataInputStream dis) throws Exception {
		short[] a = new short[dis.readShort()];
		for (int i = 0; i < a.length; i++)
			a[i] = dis.readShort();
		return a;
	}

	public static final int[] readInts(DataInputStream dis) throws Exception {
		int[] a = new int[dis.readShort()];
		for (int i = 0; i < a.length; i++)
			a[i] = dis.readInt();
		return a;
	}

	/**
	 * Each row carries its own count, so rows may differ in length.
	 */
	public static final short[][] readShortTable(DataInputStream dis) throws Exception {
		short[][] a = new short[dis.readShort()][];
		for (int i = 0; i < a.length; i++)
			a[i] = readShorts(dis);
		return a;
	}

	public static final void writeShorts(short[] a, DataOutputStream dos) throws Exception {
		dos.writeShort(a.length);
		for (int i = 0; i < a.length; i++)
			dos.writeShort(a[i]);
	}

	public static final void writeInts(int[] a, DataOutputStream dos) throws Exception {
		dos.writeShort(a.length);
		for (int i = 0; i < a.length; i++)
			dos.writeInt(a[i]);
	}

	public static final void writeShortTable(short[][] a, DataOutputStream dos) throws Exception {
		dos.writeShort(a.length);
		for (int i = 0; i < a.length; i++)
			writeShorts(a[i], dos);
	}

	/**
	 * A missing resource gives a null stream, so the failure shows on the first read rather than
	 * here.
	 */
	public static final DataInputStream openStream(String path) {
		return new DataInputStream(TextRenderer.class.getResourceAsStream(path));
	}

	/**
	 * The name has no slash or extension: "hero" loads "/hero.png". On failure this prints the
	 * trace and returns null, so callers must check the result.
	 */
	public static final Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Insertion sort, ascending and in place. Each value shifts left past larger ones, so equal
	 * values keep their order.
	 */
	public static final void sort(int[] a) {
		for (int i = 1; i < a.length; i++)
			for (int j = i; j > 0 && a[j - 1] > a[j]; j--) {
				int t = a[j];
				a[j] = a[j - 1];
				a[j - 1] = t;
			}
	}

	public static final int sqrt(int v) {
		// The cast truncates: sqrt(8) gives 2.
		return (int) Math.sqrt(v);
	}

	public static final int distance(int dx, int dy) {
		// distance(3, 4) is 5, but distance(1, 1) is 1 because of the truncation.
		return sqrt(dx * dx + dy * dy);
	}

	/** Degrees 0..359 on the screen: 0 right, 90 down. */
	public static final int angle(int dx, int dy) {
		// atan2 gives -180..180 and the cast truncates, so dx 0, dy -1 (straight up) gives -90,
		// which becomes 270.
		int a = (int) Math.toDegrees(Math.atan2(dy, dx));
		return a < 0 ? a + 360 : a;
	}

	/** 256 steps a turn, y up, as dirX and dirY take it. */
	public static final int angleOf(int dx, int dy) {
		// -PI..PI maps to -128..128, and & 255 folds negatives, so -64 becomes 192. Both ends land
		// on 128.
		return (int) Math.round(Math.atan2(dy, dx) * 128 / Math.PI) & 255;
	}

	public static final int dirX(int length, int angle) {
		// dirX(10, 64) is round(10 * cos(PI / 2)), which is 0.
		return (int) Math.round(length * Math.cos(angle * Math.PI / 128));
	}

	public static final int dirY(int length, int angle) {
		return (int) Math.round(length * Math.sin(angle * Math.PI / 128));
	}

	public static final int random(int n) {
		// n must be positive. The result is 0..n-1.
		return RANDOM.nextInt(n);
	}

	public static final int randomRange(int min, int max) {
		// Both bounds are inclusive: randomRange(2, 4) yields 2, 3 or 4.
		return min + RANDOM.nextInt(max - min + 1);
	}

	public static final boolean intersects(short[] a, short[] b) {
		// The comparisons are strict, so {0,0,10,10} and {10,0,20,10}, which only share an edge,
		// do not intersect.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	public static final boolean contains(int x, int y, short[] rect) {
		// Half-open: the left and top edges are inside, the right and bottom edges outside.
		return x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
	}

	public static final void offsetRect(short[] rect, int dx, int dy) {
		rect[0] += dx;
		rect[1] += dy;
		rect[2] += dx;
		rect[3] += dy;
	}

	/** A negative outline colour draws no outline. */
	public static final void drawText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
		// The outline is drawn at four 1 px offsets first, so the main text lands on top.
		if (outline >= 0) {
			g.setColor(outline);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** img is a strip of equal digit cells; gap px between digits, first is the cell of '0'. */
	public static final void drawImageNumber(Graphics g, Image img, String digits, int x, int y, int anchor,
			int gap, int first, int cells) {
		int w = img.getWidth() / cells, h = img.getHeight();
		// Gaps fall only between digits: 3 digits with w 8 and gap 2 give 3 * 10 - 2 = 28.
		int total = digits.length() * (w + gap) - gap;
		// The anchor is applied by hand because drawRegion below is always placed TOP | LEFT. In
		// the example above, HCENTER moves x left by 14.
		x -= (anchor & Graphics.HCENTER) != 0 ? total >> 1 : (anchor & Graphics.RIGHT) != 0 ? total : 0;
		y -= (anchor & Graphics.VCENTER) != 0 ? h >> 1 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
		// The cell is (digit + first) % cells: with first 2 and 10 cells, '9' picks cell 1.
		for (int i = 0; i < digits.length(); i++)
			g.drawRegion(img, (digits.charAt(i) - '0' + first) % cells * w, 0, w, h, Sprite.TRANS_NONE,
					x + i * (w + gap), y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Wraps the text ('&' breaks a line) to the rect {x, y, w, h}, draws it moved down by scroll and
	 * clipped to the rect, and returns the height of the whole text.
	 */
	public static final int drawScrollingText(Graphics g, String s, int scroll, short[] rect, int anchor,
			int color, int outline) {
		Font font = g.getFont();
		int lineH = font.getHeight(), lines = 0, start = 0;
		int x = (anchor & Graphics.HCENTER) != 0 ? rect[0] + (rect[2] >> 1) : rect[0];
		g.setClip(rect[0], rect[1], rect[2], rect[3]);
		// The loop runs to s.length() inclusive so the last line is flushed.
		for (int i = 0; i <= s.length(); i++) {
			boolean end = i == s.length() || s.charAt(i) == '&';
			// The || stops before substringWidth at the end of the string. A line breaks before
			// the character that would overflow, and that character starts the next line.
			if (end || font.substringWidth(s, start, i - start + 1) > rect[2]) {
				drawText(g, s.substring(start, i), x, rect[1] + scroll + lines++ * lineH,
						Graphics.TOP | ((anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : Graphics.LEFT), color, outline);
				// After an '&', the next line starts past it, so the '&' is never drawn.
				start = end ? i + 1 : i;
			}
		}
		// This resets the clip to the full screen rather than to whatever it was before.
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		// Every flushed line counts, including the empty ones from "&&".
		return lines * lineH;
	}

	public static final void fillPanel(Graphics g, short[] rect, int color) {
		fillBox(g, rect[0], rect[1], rect[2], rect[3], color);
	}

	public static final void fillScreen(Graphics g, int color) {
		fillBox(g, 0, 0, Game.screenWidth, Game.screenHeight, color);
	}

	public static final void fillBox(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/** A negative scale mirrors that axis. */
	public static final void drawImage(Graphics g, Image img, int srcX, int srcY, int w, int h, int x, int y,
			int scaleX, int scaleY) {
		// A mirrored x gives MIRROR, a mirrored y gives MIRROR_ROT180 (a vertical flip), and both
		// give ROT180. Only the signs of the scales matter.
		int t = scaleX < 0 ? (scaleY < 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
				: scaleY < 0 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
		g.drawRegion(img, srcX, srcY, w, h, t, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
