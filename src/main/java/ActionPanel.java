import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a sprite set at a screen position. Panels shown in a frame are drawn
 * together by flush, above the units.
 */
public class ActionPanel {
	private static Graphics graphics;
	private static Vector shown = new Vector();

	public int animGroup;
	public int frame;
	public int state;
	public boolean flipped;

	private short[] position = new short[2];
	private int screenX, screenY;
	private int playing = -1;
	private int stepped = -1;
	private boolean finished;

	public static final Graphics getGraphics() {
		return graphics;
	}

	public static final void setGraphics(Graphics g) {
		graphics = g;
	}

	public static final void flush() {
		for (int i = 0; i < shown.size(); i++) {
			ActionPanel p = (ActionPanel) shown.elementAt(i);
			ResourceManager.sprites[p.animGroup].drawFrame(graphics, p.frame, p.position[0], p.screenX,
					p.screenY, p.flipped);
		}
		shown.removeAllElements();
	}

	public final void setScreenPos(int x, int y) {
		screenX = x;
		screenY = y;
		show();
	}

	public final void reset() {
		position[0] = position[1] = 0;
		playing = frame;
		finished = false;
	}

	public final void start(int x, int y) {
		setScreenPos(x, y);
	}

	public final Path advance() {
		show();
		return ResourceManager.sprites[animGroup];
	}

	/** Steps the animation once a frame, restarting it when frame changed, and queues it for flush. */
	private void show() {
		if (playing != frame)
			reset();
		if (stepped != Game.ticks) {
			stepped = Game.ticks;
			if (ResourceManager.sprites[animGroup].step(frame, position))
				finished = true;
		}
		if (!shown.contains(this))
			shown.addElement(this);
	}

	public final boolean isFinished() {
		return finished;
	}

	public final int getFrameIndex() {
		return position[0];
	}

	public final void setFrameIndex(int index) {
		playing = frame;
		position[0] = (short) Math.min(index, ResourceManager.sprites[animGroup].frameCount(frame) - 1);
		position[1] = 0;
	}

	public final boolean hasHitBox() {
		return ResourceManager.sprites[animGroup].hasHitBox(frame, position[0]);
	}

	/** Hit box of the current frame in screen coordinates, a fresh array. */
	public final short[] getHitBox() {
		short[] r = ResourceManager.sprites[animGroup].getRect(frame, position[0], flipped, true);
		TextRenderer.offsetRect(r, screenX, screenY);
		return r;
	}

	public final void paintAt(int x, int y) {
		setScreenPos(x, y);
	}

	/** Shows the panel and returns its drawn rect {left, top, right, bottom} on the screen. */
	public final short[] buildParts() {
		show();
		short[] r = ResourceManager.sprites[animGroup].getRect(frame, position[0], flipped, false);
		TextRenderer.offsetRect(r, screenX, screenY);
		return r;
	}
}
