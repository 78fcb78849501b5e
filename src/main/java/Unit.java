import javax.microedition.lcdui.Graphics;

/**
 * params: [0] type, [1] slot in Game.units, [2] flags, [3] state, [6] sprite, [7] animation, [8] x,
 * [9] y, [15] facing, [16..] values from the map. stats: per-class values.
 */
public abstract class Unit {
	public static final int FLAG_ACTIVE = 1;
	public static final int FLAG_DEAD = 2;
	public static final int FLAG_REMOVED = 4;
	public static final int FLAG_INTERACT = 8;
	public static final int FLAG_BLOCK = 16;
	public static final int FLAG_DONE = 32;
	public static final int FLAG_SHIFT = 6;

	public static ActionPanel actionPanel;

	public short[] params;
	public int[] stats;
	public boolean ready;
	public boolean loopAnimation = true;
	public short[] animState = new short[2];
	private boolean animDone;

	public static final boolean isHidden(Unit unit) {
		return unit.hasFlag(FLAG_DEAD | FLAG_REMOVED);
	}

	public void init() {
		if (stats == null)
			stats = new int[57];
		setFlag(FLAG_ACTIVE);
	}

	public void tick() {
		animate();
	}

	/**
	 * Steps the animation. A looping one is ready on the frame it wraps; one that does not loop stays
	 * on its last frame, ready.
	 */
	public final void animate() {
		Path path = ResourceManager.sprites[params[6]];
		boolean wrapped = params[7] >= 0 && path.step(params[7], animState);
		if (loopAnimation)
			animDone = wrapped;
		else if (wrapped) {
			animDone = true;
			animState[0] = (short) (path.frameCount(params[7]) - 1);
		}
	}

	public Path render(Graphics g, int x, int y) {
		Path path = ResourceManager.sprites[params[6]];
		if (params[7] >= 0)
			path.drawFrame(g, params[7], animState[0], x, y, isFlipped());
		return path;
	}

	public final boolean isFlipped() {
		return params[15] == 1 || params[15] == 5 || params[15] == 7;
	}

	public boolean handleEvent() {
		return false;
	}

	public void postUpdate() {
	}

	public final boolean hasFlag(int mask) {
		return (params[2] & mask) != 0;
	}

	public final void setFlag(int mask) {
		params[2] |= mask;
	}

	public final void clearFlag(int mask) {
		params[2] &= ~mask;
	}

	public final boolean hasKind(int kindBit) {
		return (Game.kindFlags[params[0]] & kindBit) != 0;
	}

	public void setState(short state) {
		params[3] = state;
		animState[0] = animState[1] = 0;
		animDone = false;
	}

	public void setAnimation(short anim) {
		if (params[7] != anim) {
			params[7] = anim;
			animState[0] = animState[1] = 0;
			animDone = false;
		}
	}

	public final boolean isReady() {
		return animDone;
	}

	/** True on the first tick of a frame that carries a hit box. */
	public final boolean isAttackReady() {
		return animState[1] == 0 && ResourceManager.sprites[params[6]].hasHitBox(params[7], animState[0]);
	}

	public final boolean isLastFrame() {
		Path path = ResourceManager.sprites[params[6]];
		return animState[0] == path.frameCount(params[7]) - 1
				&& animState[1] >= path.ticks(params[7], animState[0]) - 1;
	}

	public final int getPosX() {
		return params[8];
	}

	public final int getPosY() {
		return params[9];
	}

	public final short[] getBounds() {
		short[] r = ResourceManager.sprites[params[6]].getRect(params[7], animState[0], isFlipped(), false);
		TextRenderer.offsetRect(r, params[8], params[9]);
		return r;
	}

	public final short[] getHurtBox() {
		return hasFlag(FLAG_DEAD) ? new short[4] : getBounds();
	}

	public int getRange() {
		return stats[17];
	}

	/** Takes at least 1 point; at 0 HP the unit is dead. */
	public final void takeDamage(int attack, int armor, Unit source) {
		stats[5] -= Math.max(1, attack - armor);
		if (stats[5] <= 0) {
			stats[5] = 0;
			setFlag(FLAG_DEAD);
		}
	}

	public final void setDirection(short dir) {
		params[15] = dir;
	}

	public final byte directionTo(Unit target, int mode) {
		return (byte) directionTo(target.params[8], target.params[9], mode);
	}

	/** Mode 0: side 0..3 of the point, 15 when the point is here; mode 1: 8-way facing, unchanged here. */
	public final int directionTo(int x, int y, int mode) {
		int dx = x - params[8], dy = y - params[9];
		if (dx == 0 && dy == 0)
			return mode == 0 ? 15 : params[15];
		if (mode == 0)
			return Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? 0 : 1) : (dy < 0 ? 2 : 3);
		return Direction.sectors[(TextRenderer.angle(dx, dy) + 22) / 45 % 8];
	}

	/** Moves by dx, dy when the feet land on a free cell; returns false when blocked. */
	public final boolean moveBy(int dx, int dy) {
		if (TileMap.blockAt(params[8] + dx, params[9] + dy) != 0)
			return false;
		params[8] += dx;
		params[9] += dy;
		return true;
	}
}
