/*
 * Fills a fixed table of element rects for each menu page once, in the static block, then draws
 * outlines, highlights, a shrinking-box animation and text inside those rects. Each element has
 * its own animation counter at slot page * 24 + element. drawAnimation advances the counter, and
 * isAnimationDone or initSelectorLayout clears it. Text is routed to TextRenderer, which wraps it
 * inside the rect or anchors it to one of the rect's edges.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Layout of the menu pages: PAGES[page][element] = {x, y, w, h} on the 240x320 screen. Elements
 * are drawn as plain panels.
 */
public final class UiDraw {
	/**
	 * Slots that put never fills stay null, and looking one up throws a NullPointerException.
	 * Element indices must stay below 24.
	 */
	private static final short[][][] PAGES = new short[18][24][];
	private static final int[] ANIM_COLORS = {0x404040, 0x2060c0, 0xe0a020, 0x30a030};
	/**
	 * A flat array indexed by page * 24 + element.
	 */
	private static final short[] animTicks = new short[18 * 24];

	static {
		put(0, 1, 1, 40, 80, 160, 160, 0);
		put(0, 2, 1, 40, 80, 160, 24, 0);
		// put(0, 3, 4, ...) with step 30 gives elements 3..6 at y 110, 140, 170 and 200. Elements
		// 7..10 get the same positions.
		put(0, 3, 4, 50, 110, 140, 26, 30);
		put(0, 7, 4, 50, 110, 140, 26, 30);
		put(1, 1, 3, 20, 100, 200, 120, 0);
		put(1, 10, 1, 20, 110, 200, 110, 0);
		put(1, 12, 1, 30, 120, 180, 60, 0);
		put(2, 1, 4, 4, 4, 40, 40, 0);
		put(2, 6, 1, 0, 296, 40, 24, 0);
		put(2, 7, 4, 185, 220, 55, 100, 0);
		put(2, 12, 1, 0, 264, 79, 27, 0);
		put(2, 13, 1, 98, 296, 20, 20, 0);
		put(4, 1, 1, 30, 130, 180, 50, 0);
		put(5, 1, 1, 10, 40, 220, 240, 0);
		put(5, 2, 1, 10, 40, 220, 24, 0);
		put(5, 3, 2, 100, 200, 120, 4, 28);
		put(5, 5, 7, 20, 70, 200, 20, 28);
		put(6, 1, 1, 10, 40, 220, 240, 0);
		put(6, 2, 1, 10, 40, 220, 24, 0);
		put(6, 3, 1, 20, 70, 80, 90, 0);
		// A negative step spreads the elements right: x 120, 150 and 180.
		put(6, 4, 3, 120, 70, 24, 24, -30);
		put(6, 7, 1, 20, 200, 200, 40, 0);
		put(6, 9, 1, 150, 250, 60, 20, 0);
		put(6, 10, 3, 116, 66, 32, 32, -30);
		// The step jumps from 9 to 15, so this layout goes to pages 7, 8, 9 and 15.
		for (int page = 7; page <= 15; page += page == 9 ? 6 : 1) {
			put(page, 1, 1, 10, 40, 220, 240, 0);
			put(page, 2, 1, 10, 40, 220, 24, 0);
			put(page, 3, 4, 14, 70, 190, 34, 36);
			put(page, 7, 4, 18, 74, 24, 24, 36);
			put(page, 11, 4, 48, 72, 100, 16, 36);
			put(page, 15, 4, 48, 88, 100, 16, 36);
			put(page, 19, 1, 14, 216, 200, 40, 0);
			put(page, 20, 1, 208, 70, 10, 140, 0);
			put(page, 23, 1, 208, 70, 10, 12, 0);
		}
		put(11, 1, 1, 10, 40, 220, 240, 0);
		put(11, 2, 3, 10, 40, 73, 24, 0);
		put(11, 5, 2, 20, 80, 190, 20, 30);
		put(11, 7, 1, 20, 140, 200, 120, 0);
		put(12, 1, 1, 10, 40, 220, 24, 0);
		put(12, 2, 1, 10, 40, 220, 240, 0);
		put(12, 3, 4, 18, 74, 24, 24, 36);
		put(12, 7, 4, 48, 72, 150, 30, 36);
		put(12, 11, 1, 14, 216, 200, 40, 0);
		put(12, 12, 1, 208, 70, 10, 140, 0);
		put(12, 13, 1, 120, 256, 100, 20, 0);
		put(12, 14, 1, 208, 70, 10, 12, 0);
		put(12, 16, 4, 14, 70, 190, 34, 36);
		// Step -204 places the two elements at x 12 and 216.
		put(12, 20, 2, 12, 44, 12, 16, -204);
		for (int page = 16; page <= 17; page++) {
			put(page, 1, 2, 50, 120, 140, 80, 0);
			put(page, 3, 1, 50, 120, 140, 20, 0);
			put(page, 4, 2, 60, 150, 120, 20, 24);
		}
	}

	/** count elements from first, each step below the one before, or -step right of it. */
	private static void put(int page, int first, int count, int x, int y, int w, int h, int step) {
		// With a negative step, x - i * step adds to x.
		for (int i = 0; i < count; i++)
			PAGES[page][first + i] = step < 0 ? new short[] {(short) (x - i * step), (short) y, (short) w, (short) h}
					: new short[] {(short) x, (short) (y + i * step), (short) w, (short) h};
	}

	/** Restarts the element animations for a newly opened screen. */
	public static final void initSelectorLayout() {
		// This clears the counters of every element on every page, not only the page being opened.
		for (int i = 0; i < animTicks.length; i++)
			animTicks[i] = 0;
	}

	public static final short[] getRect(int page, int element) {
		short[] r = PAGES[page][element];
		// A copy, so callers can offset it without moving the shared layout.
		return new short[] {r[0], r[1], r[2], r[3]};
	}

	public static final void drawElement(Graphics g, int page, int element) {
		drawElementAt(g, page, element, PAGES[page][element]);
	}

	public static final void drawElementAt(Graphics g, int page, int element, short[] rect) {
		g.setColor(0x8a6a3a);
		// drawRect covers w + 1 pixels, so the -1 keeps the outline inside the w by h rect.
		g.drawRect(rect[0], rect[1], rect[2] - 1, rect[3] - 1);
	}

	public static final void drawHighlight(Graphics g, int page, int element) {
		TextRenderer.fillPanel(g, PAGES[page][element], 0xd8c890);
	}

	/** Plays an element animation of 8 frames; the colour follows id 1000..1003. */
	public static final void drawAnimation(Graphics g, int page, int element, int id) {
		short[] r = PAGES[page][element];
		// t runs 0..7 and insets the box by t on each side: a width of 140 at t 3 draws 134 wide
		// from x + 3. The counter keeps rising until isAnimationDone clears it. An id outside
		// 1000..1003 throws.
		int t = animTicks[page * 24 + element]++ % 8;
		TextRenderer.fillBox(g, r[0] + t, r[1] + t, r[2] - 2 * t, r[3] - 2 * t, ANIM_COLORS[id - 1000]);
	}

	/** True once the animation has played 8 frames; it then starts again. */
	public static final boolean isAnimationDone(int page, int element) {
		// The counter only rises through drawAnimation, so this reports done after eight draws.
		if (animTicks[page * 24 + element] < 8)
			return false;
		animTicks[page * 24 + element] = 0;
		return true;
	}

	/** Anchor -1 or a TOP anchor wraps the text inside the element, '&' breaking lines. */
	public static final void drawText(Graphics g, String s, int page, int element, int color, int outline, int anchor) {
		short[] r = PAGES[page][element];
		// These anchors wrap the text inside the element, with -1 treated as LEFT. Other anchors
		// draw one line at a point on the rect's edge.
		if (anchor == -1 || (anchor & Graphics.TOP) != 0) {
			TextRenderer.drawScrollingText(g, s, 0, r, anchor == -1 ? Graphics.LEFT : anchor, color, outline);
			return;
		}
		// HCENTER picks the middle, RIGHT the right edge and anything else the left edge. BOTTOM
		// picks the bottom edge and anything else the top.
		int x = (anchor & Graphics.HCENTER) != 0 ? r[0] + (r[2] >> 1) : (anchor & Graphics.RIGHT) != 0 ? r[0] + r[2] : r[0];
		int y = (anchor & Graphics.BOTTOM) != 0 ? r[1] + r[3] : r[1];
		TextRenderer.drawText(g, s, x, y, anchor, color, outline);
	}

	public static final void drawTextAnchored(Graphics g, String s, int page, int element, int anchor, int color,
			int outline, int extra) {
		drawText(g, s, page, element, color, outline, anchor);
	}

	/** Draws the text moved up by offset and returns the offset moved on by speed, wrapping. */
	public static final int drawScrollText(Graphics g, String s, int page, int element, int anchor, int color,
			int outline, int offset, int speed) {
		short[] r = PAGES[page][element];
		// At offset 0 the text starts just below the element, then rises 1 px per 8 offset units.
		// With h 60 and r[3] 110, it restarts once offset / 8 exceeds 170.
		int h = TextRenderer.drawScrollingText(g, s, r[3] - offset / 8, r, anchor, color, outline);
		return offset / 8 > h + r[3] ? 0 : offset + speed;
	}

	public static final void drawLabel(Graphics g, int page, int element, String s) {
		short[] r = PAGES[page][element];
		// Inset 4 px, drawn in black with no outline.
		TextRenderer.drawText(g, s, r[0] + 4, r[1], Graphics.TOP | Graphics.LEFT, 0, -1);
	}
}
