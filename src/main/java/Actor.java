import java.util.Vector;

/**
 * A unit driven by states: walking, striking, being hurt and dying.
 */
public abstract class Actor extends Unit {
	public short[][] animSet;
	/** Offset {dx, dy} of the actor's drawings. */
	public short[] spriteFlags = new short[2];
	public int stage;
	public int subAction;
	public short knockbackDir;
	public int targetX, targetY;
	public Enemy enemy;
	public short prevDir;
	public int actionTimer;
	public boolean[] blocked = new boolean[3];
	public Vector ownedObjects = new Vector();
	private short buffTimer;
	private int ticks, lunge;

	public abstract void updateFrame();

	public abstract void updateWalk();

	public abstract void updateHurt();

	public abstract void handleLeave();

	/** Counts down the state timer; the animation steps in update. */
	public void tick() {
		ticks++;
		if (buffTimer > 0)
			buffTimer--;
	}

	/** Returns true while a hit pause holds the actor and its animation, skipping the state handlers. */
	public boolean update() {
		if (actionTimer > 0) {
			actionTimer--;
			return true;
		}
		animate();
		switch (params[3]) {
			case 3:
				updateWalk();
				break;
			case 6:
				updateHurt();
				break;
			case 8:
				handleLeave();
				break;
		}
		return false;
	}

	/** Carries the strike forward a few frames after startStrike. */
	public void updateState() {
		if (lunge > 0 && moveBy(Direction.dx[params[15]] * 2, Direction.dy[params[15]] * 2))
			lunge--;
		else
			lunge = 0;
	}

	public void setState(short state) {
		super.setState(state);
		updateFrame();
	}

	public void setAnimation(short anim) {
		prevDir = params[15];
		super.setAnimation(anim);
	}

	/** A strike is not taken while dead or in the first frames of a new state. */
	public boolean canTakeHit(Hit hit) {
		return !hasFlag(FLAG_DEAD) && buffTimer < 48;
	}

	/** dir 2 knocks the actor down (hurt block 1), any other recoils (block 0). */
	public final void attack(Unit target, int dir) {
		subAction = dir == 2 ? 1 : 0;
	}

	public final void setBuffTimer(short ticks) {
		buffTimer = ticks;
	}

	public final boolean inState(short state) {
		return params[3] == state;
	}

	public final boolean onInterval(int n) {
		return ticks % n == 0;
	}

	/** One step of stats[16]; walking into a pushable block takes it as the hero's target. */
	public final void walk(int dir) {
		int step = dir >= 4 ? stats[16] * 3 >> 2 : stats[16];
		int dx = Direction.dx[dir] * step, dy = Direction.dy[dir] * step;
		if (!moveBy(dx, dy) && (dx == 0 || dy == 0 || !moveBy(dx, 0) && !moveBy(0, dy))) {
			Unit unit = Game.findUnit(TileMap.getLayer((byte) 2, params[8] + dx, params[9] + dy));
			if (unit instanceof Pushable && this instanceof Hero)
				((Hero) this).setTarget((Pushable) unit);
		}
	}

	public final Path getSprite() {
		return ResourceManager.sprites[params[6]];
	}

	public final int getFacingAngle() {
		return Direction.angles[params[15]];
	}

	public final int getDirIndex() {
		return ((stage & 1) << 3) + params[15];
	}

	public final void dashTo(short dir, int z, int x, int y) {
		int d = TextRenderer.distance(x - params[8], y - params[9]);
		int step = Math.min(d, stats[16] * 2);
		if (d > 0 && !moveBy((x - params[8]) * step / d, (y - params[9]) * step / d)) {
			targetX = params[8];
			targetY = params[9];
		}
	}

	public final int getZ() {
		return 0;
	}

	public final boolean isDone() {
		return params[8] == targetX && params[9] == targetY;
	}

	public final void knockDown() {
		moveBy(Direction.dx[knockbackDir] * 4, Direction.dy[knockbackDir] * 4);
	}

	public final void recoil() {
		moveBy(Direction.dx[knockbackDir] * 2, Direction.dy[knockbackDir] * 2);
	}

	public final boolean isStopped() {
		return actionTimer > 0;
	}

	/** Breakthrough stages hurry their animation and pause the actor after a hit. */
	public final int getHitPause() {
		return stage >= 2 ? 2 : 0;
	}

	public final int getStoredDir() {
		return prevDir;
	}

	public final void turnTo(short dir) {
		setDirection(dir);
		updateFrame();
	}

	/** The strike lunges 2 px a frame for up to 3 frames. */
	public final void startStrike() {
		lunge = 3;
	}

	/** Puts the text on the HUD's scrolling strip. */
	public final void showText(int type, String text) {
		GameMenu.dialogText = text;
		GameMenu.dialogVisible = true;
		GameMenu.dialogRect[0] = 0;
	}

	public final int getMaxHp() {
		return stats[6] + Building.itemData[stats[52]][12];
	}

	public final int getMaxMp() {
		return stats[8];
	}
}
