/*
 * Moves the hero's arrows. spawn turns angle and speed into a fixed step and a frame budget and
 * adds the arrow to a shared list. updateAll moves each arrow, tests it against visible enemies
 * and queues the rest for ActionPanel.flush.
 */
import java.util.Vector;

/**
 * A flying arrow: speed / 4 px a frame along angle (degrees) for up to range * 4 px, hurting the
 * first hittable unit it reaches.
 */
public final class Arrow extends ActionPanel {
	private static Vector flying = new Vector();

	private Hero owner;
	private int x, y, dx, dy, left;

	public static final void spawn(Hero owner, int x, int y, int z, int angle, int range, short speed, int frame) {
		Arrow arrow = new Arrow();
		arrow.owner = owner;
		arrow.x = x;
		arrow.y = y - z;
		// With speed 16 and angle 0, speed / 4 is 4, so dx is 4 and dy 0; range 10 then gives left
		// = 40 / 4 = 10 frames.
		arrow.dx = (int) Math.round(speed / 4 * Math.cos(Math.toRadians(angle)));
		arrow.dy = (int) Math.round(speed / 4 * Math.sin(Math.toRadians(angle)));
		arrow.left = range * 4 / (speed / 4);
		arrow.animGroup = GameSettings.fxSprite;
		arrow.frame = frame;
		flying.addElement(arrow);
	}

	public static final void updateAll() {
		// Walking the list backwards lets removeElementAt drop the current arrow without skipping
		// the next one.
		for (int i = flying.size() - 1; i >= 0; i--) {
			Arrow a = (Arrow) flying.elementAt(i);
			a.x += a.dx;
			a.y += a.dy;
			if (--a.left < 0 || a.hit())
				flying.removeElementAt(i);
			else
				a.setScreenPos(a.x - Camera.getX(), a.y - Camera.getY());
		}
	}

	private boolean hit() {
		for (int i = 0; i < Game.visibleCount; i++) {
			Unit unit = Game.units[Game.visibleIndices[i]];
			// The first enemy whose hurt box holds the tip uses up the arrow, even if receiveHit
			// refuses the blow.
			if (unit instanceof Enemy && unit.hasKind(1) && TextRenderer.contains(x, y, unit.getHurtBox())) {
				((Enemy) unit).receiveHit(owner);
				return true;
			}
		}
		return false;
	}
}
