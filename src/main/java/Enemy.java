/*
 * Runs a map-placed enemy. init copies its map values into stats, and handleEvent makes the
 * chase-or-strike choice once per world update. render draws it and pins its hit effects above it,
 * and receiveHit applies the hero's blows, including death, drop and experience.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A hittable unit. Map values: params[25] HP, [26] speed, [27] attack, [28] defence, [29] experience,
 * [30] height, [31] priority, [32] drop kind (-1 none), [33] drop value, [34] attack direction.
 * Hostile types (kind bit 2) chase the hero and strike; animations 0 idle, 1 walk, 2 strike, 3 hurt,
 * 4 die.
 */
public class Enemy extends Unit {
	private static final Hit HIT = new Hit();

	public Path currentPath;
	public int pathFrame;
	public ActionPanel marker;
	private ActionPanel hitEffect, hitSpark;
	private int hurtTimer, cooldown, aggroTimer;

	public void init() {
		super.init();
		// Current and maximum HP both start at the map's HP value.
		stats[5] = stats[6] = params[25];
		stats[16] = params[26];
		stats[17] = params[27];
		stats[18] = params[28];
		stats[10] = params[29];
		stats[4] = params[30];
		stats[47] = params[31];
		ready = true;
	}

	public Path render(Graphics g, int x, int y) {
		currentPath = super.render(g, x, y);
		pathFrame = animState[0];
		if (hitEffect != null) {
			// Both effects sit stats[4] px above the foot point, and both are dropped once the
			// main effect finishes.
			hitEffect.setScreenPos(x, y - stats[4]);
			hitSpark.setScreenPos(x, y - stats[4]);
			if (hitEffect.isFinished())
				hitEffect = hitSpark = null;
		}
		return currentPath;
	}

	public boolean handleEvent() {
		if (hurtTimer > 0)
			hurtTimer--;
		if (hasFlag(FLAG_DEAD)) {
			// A dead enemy keeps its slot until isReady; then it flags itself removed and clears
			// its own entry in Game.units.
			if (isReady()) {
				setFlag(FLAG_REMOVED);
				Game.units[params[1]] = null;
			}
			return true;
		}
		if (!hasKind(2))
			return false;
		Hero hero = Game.player;
		int d = TextRenderer.distance(hero.params[8] - params[8], hero.params[9] - params[9]);
		if (cooldown > 0)
			cooldown--;
		// State 5 is the strike, and the hero takes the blow only within 28 px.
		if (params[3] == 5) {
			if (isAttackReady() && d < 28 && hero.canTakeHit(HIT))
				hero.receiveAttack(this);
			if (isReady())
				act((short) 0, (short) 0);
		} else if (hurtTimer > 0) {
			act((short) 6, (short) 3);
		} else if (d < 24 && cooldown == 0) {
			setDirection(directionTo(hero, 1));
			act((short) 5, (short) 2);
			cooldown = 30;
		} else if (d >= 24 && (d < 120 || aggroTimer > 0)) {
			setDirection(directionTo(hero, 1));
			// Each axis is the offset scaled by stats[16] / d, giving a step of about stats[16] px
			// toward the hero; d is at least 24 here, so the division is never by zero.
			moveBy((hero.params[8] - params[8]) * stats[16] / d, (hero.params[9] - params[9]) * stats[16] / d);
			act((short) 3, (short) 1);
		} else {
			act((short) 0, (short) 0);
		}
		if (aggroTimer > 0)
			aggroTimer--;
		return true;
	}

	private void act(short state, short anim) {
		// Entering the current state again on every update would restart it, so setState runs only
		// on a change.
		if (params[3] != state)
			setState(state);
		setAnimation(anim);
	}

	public void stop() {
		marker = null;
	}

	public final int getAttackDir() {
		return params[34];
	}

	/** An aimed-at enemy chases the hero from any distance for a while. */
	public final void markTargeted() {
		aggroTimer = 60;
	}

	/** The hero's strike lands unless the enemy is dead or still hurt; a kill pays out. */
	public final boolean receiveHit(Hero attacker) {
		if (hasFlag(FLAG_DEAD) || hurtTimer > 0)
			return false;
		// For eight updates hurtTimer makes the enemy ignore further hits and keeps it in the hurt
		// state.
		hurtTimer = 8;
		markTargeted();
		takeDamage(attacker.getRange(), stats[18], attacker);
		if (hasFlag(FLAG_DEAD)) {
			loopAnimation = false;
			act((short) 8, (short) 4);
			attacker.gainExp(this);
			// Drop kind -1 means no drop; any other kind appears at the enemy's spot.
			if (params[32] >= 0) {
				Merchant drop = Merchant.create((byte) params[32], params[33]);
				if (drop != null) {
					drop.params[8] = params[8];
					drop.params[9] = params[9];
					drop.init();
				}
			}
			Projectile.spawn(attacker, this, 3, (byte) 0);
			Projectile.spawn(attacker, this, 1, (byte) 1);
		}
		return true;
	}

	public final void showHitEffect(int group, int anim) {
		hitEffect = new ActionPanel();
		hitEffect.animGroup = group;
		hitEffect.frame = anim;
	}

	public final void setHitSlot(int group, int slot) {
		hitSpark = new ActionPanel();
		hitSpark.animGroup = group;
		hitSpark.frame = slot;
	}
}
