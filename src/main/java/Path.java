import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A set of animations. Each frame is 10 shorts: sheet, sheet frame, dx, dy, ticks, id and a hit box
 * x1, y1, x2, y2 relative to the anchor (empty when x1 == x2).
 */
public final class Path {
	private short[][] anims;

	public static final Path read(DataInputStream in) throws Exception {
		Path path = new Path();
		path.anims = new short[in.readShort()][];
		for (int i = 0; i < path.anims.length; i++) {
			path.anims[i] = new short[in.readByte() * 10];
			for (int j = 0; j < path.anims[i].length; j++)
				path.anims[i][j] = in.readShort();
		}
		return path;
	}

	public final void markTiles(long[] bits) {
		for (int i = 0; i < anims.length; i++)
			for (int j = 0; j < anims[i].length; j += 10)
				bits[anims[i][j] >> 6] |= 1L << (anims[i][j] % 64);
	}

	public final void release() {
		anims = null;
	}

	public final int frameCount(int anim) {
		return anims[anim].length / 10;
	}

	/** Moves state {frame, tick} on by one tick and returns true when the animation wraps to 0, 0. */
	public final boolean step(int anim, short[] state) {
		if (++state[1] < anims[anim][state[0] * 10 + 4])
			return false;
		state[1] = 0;
		if (++state[0] < frameCount(anim))
			return false;
		state[0] = 0;
		return true;
	}

	public final void readFrame(short anim, short[] out) {
		step(anim, out);
	}

	public final void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean flip) {
		drawFrame(g, anim, frame, x, y, flip, null);
	}

	/** offset, when given, moves the frame by {dx, dy}. */
	public final void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean flip, short[] offset) {
		short[] r = getRect(anim, frame, flip, false);
		int f = frame * 10;
		if (offset != null) {
			x += offset[0];
			y += offset[1];
		}
		ResourceManager.tiles[anims[anim][f]].draw(g, anims[anim][f + 1], x + r[0], y + r[1], -1, -1,
				flip ? -1 : 1, 1);
	}

	public final void drawSprite(Graphics g, int anim, short[] state, int x, int y, boolean flip) {
		drawFrame(g, anim, state[0], x, y, flip);
	}

	public final int getFrameId(int anim, int frame) {
		return anims[anim][frame * 10 + 5];
	}

	public final boolean matches(int anim, int frame) {
		return frame >= frameCount(anim) - 1;
	}

	public final boolean hasHitBox(int anim, int frame) {
		return anims[anim][frame * 10 + 6] != anims[anim][frame * 10 + 8];
	}

	public final int ticks(int anim, int frame) {
		return anims[anim][frame * 10 + 4];
	}

	/** The drawn rect, or with hit the hit box, {x1, y1, x2, y2} relative to the anchor. */
	public final short[] getRect(int anim, int frame, boolean flip, boolean hit) {
		short[] a = anims[anim];
		int f = frame * 10;
		SpriteSheet sheet = ResourceManager.tiles[a[f]];
		short[] r = hit ? new short[] {a[f + 6], a[f + 7], a[f + 8], a[f + 9]}
				: new short[] {a[f + 2], a[f + 3], (short) (a[f + 2] + sheet.getFrameWidth(a[f + 1])),
						(short) (a[f + 3] + sheet.getFrameHeight(a[f + 1]))};
		if (flip) {
			short x1 = r[0];
			r[0] = (short) -r[2];
			r[2] = (short) -x1;
		}
		return r;
	}
}
