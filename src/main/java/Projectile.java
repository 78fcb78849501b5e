/**
 * Runs two fixed pools of homing projectiles, four small and six large. In each pool the entries
 * below the count are active. spawn fills the active prefix for one kind, clamped to the pool
 * size, and scatters the projectiles around a source unit. updateAll steps each active projectile
 * toward a point 50 above its target, combining a forward step, a sideways step and random jitter,
 * until it lands inside the target's hurt box. It then plays a hit phase, credits the player, and
 * swaps itself out of the active prefix. syncAll converts world positions to screen positions, and
 * both calls keep Stage.effectsActive in step with whether any projectile is active.
 */
public final class Projectile extends ActionPanel {

    private static final byte STATUS_FLYING = 0;
    private static final byte STATUS_HIT = 1;

    /**
     * One row per kind. Index 1 is the amount passed to player.collect on a hit, and index 2 must
     * be 0 or more for that credit to happen. Kind 0 therefore credits nothing, and kind 1 credits
     * 30.
     */
    public static final short[][] configs = new short[][]{{10, 10, -1}, {5, 30, 6}};
    private static Projectile[] smallPool = new Projectile[4];
    private static Projectile[] largePool = new Projectile[6];
    private static int smallCount = 0;
    private static int largeCount = 0;

    public int x, y;
    private Unit target;
    /**
     * The projectile's own slot in its pool. The swap in update keeps it correct for both entries
     * it moves.
     */
    private int poolIndex = 0;
    public byte state;
    public byte kind;
    /**
     * Picked at random as 0 or 1 for each instance, and used in update to choose the sideways
     * direction.
     */
    private int turnDir = 0;
    private short timer = 0;

    private Projectile(byte kind) {
        this.kind = kind;
        state = STATUS_FLYING;
        turnDir = TextRenderer.randomRange(0, 1); //拐弯方向(左或右)
        animGroup = GameSettings.fxSprite;
        reset();
        setState(STATUS_FLYING);
    }

    private void syncToView() {
        setScreenPos(x - Camera.getX(), y - Camera.getY());
    }

    private void update() {
        switch (state) {
            case STATUS_FLYING: {
                // Aims 50 units above the target's reported position.
                int dx = target.getPosX() - x;	//物体与目标相对距离
                int dy = target.getPosY() - 50 - y;
                int dist = TextRenderer.sqrt(dx * dx + dy * dy);
                int movX = 0, movY = 0;
                // A zero distance uses the raw delta, which is zero here, to avoid dividing by
                // zero.
                if (dist == 0) {
                    movX = dx;
                    movY = dy;
                } else {
                    // Scales the move to about 15 units per tick. With dx = 30, dy = 40 and dist
                    // 50, the move is (9, 12).
                    movX = 15 * dx / dist;	//单次移动的距离
                    movY = 15 * dy / dist;
                }
                // (-movY, movX) is the move turned a quarter circle, with the same length. In the
                // example it is (-12, 9), so each tick the projectile advances diagonally.
                int addX = -movY;	//垂直方向的偏移
                int addY = movX;
                int dir;
                // dir works out to movX² + movY², so it is never negative. With turnDir 0, any
                // nonzero move flips the sway to (movY, -movX). With turnDir 1, the sway stays as
                // it is.
                if (((dir = (movX * addY - addX * movY)) > 0 && turnDir == 0) || (dir < 0 && turnDir == 1)) {
                    addX = -addX;
                    addY = -addY;
                }
                x += movX + addX + TextRenderer.randomRange(-5, 5);
                y += movY + addY + TextRenderer.randomRange(-5, 5);
                if (reachedTarget()) {
                    setState(STATUS_HIT);
                }
                break;
            }
            case STATUS_HIT: {
                // Without the animation finishing, timer runs through 0 to 5 and the seventh check
                // ends the hit.
                if (isFinished() || timer++ > 5) {	//播放完
                    if (configs[kind][2] >= 0) {
                        Game.player.collect(configs[kind][1]);
                    }
                    // Counts hits landed on a Hero target.
                    if (target instanceof Hero)
                        ((Hero) target).stats[89]++;
                    // Removes by swapping: the count drops, the last active entry moves into this
                    // slot, and this projectile is parked just past the active prefix. For
                    // example, with count 3 and this projectile at index 0, it moves to index 2
                    // and the count becomes 2.
                    if (kind == 1) {
                        largeCount--;
                        largePool[poolIndex] = largePool[largeCount];
                        largePool[largeCount] = this;
                        largePool[poolIndex].poolIndex = poolIndex;
                        largePool[largeCount].poolIndex = largeCount;
                    } else {
                        smallCount--;
                        smallPool[poolIndex] = smallPool[smallCount];
                        smallPool[smallCount] = this;
                        smallPool[poolIndex].poolIndex = poolIndex;
                        smallPool[smallCount].poolIndex = smallCount;
                    }
                }
            }
        }
    }

    private void setState(byte state) {
        this.state = state;
        switch (state) {
            case STATUS_FLYING:
                if (kind == 0) {
                    frame = 7; // 动画id
                } else {
                    frame = 9;
                }
                break;
            case STATUS_HIT:
                // The hit phase always starts its countdown from zero.
                timer = 0;
                if (kind == 0)
                    frame = 8;
                else
                    frame = 10;
                break;
        }
    }

    private boolean reachedTarget() { //到达目标?
        // A hit means the projectile's point lies inside the target's hurt box.
        return TextRenderer.contains(x, y, target.getHurtBox());
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Must run before spawn and after GameSettings.fxSprite is set, since the constructor reads it.
     */
    public static final void initPools() {
        int i;
        for (i = 0; i < 4; i++) {
            smallPool[i] = new Projectile((byte) 0);
            smallPool[i].poolIndex = i;
        }
        for (i = 0; i < 6; i++) {
            largePool[i] = new Projectile((byte) 1);
            largePool[i].poolIndex = i;
        }
    }

    public static final void updateAll() {
        // Recomputed on every call, and the loops are skipped when neither pool has active
        // entries.
        Stage.effectsActive = smallCount > 0 || largeCount > 0;
        if (!Stage.effectsActive)
            return;
        int i;
        for (i = 0; i < smallCount; i++) {
            smallPool[i].update();
        }
        for (i = 0; i < largeCount; i++) {
            largePool[i].update();
        }
    }

    public static final void syncAll() {
        Stage.effectsActive = smallCount > 0 || largeCount > 0;
        if (!Stage.effectsActive)
            return;
        int i;
        for (i = 0; i < smallCount; i++) {
            smallPool[i].syncToView();
        }
        for (i = 0; i < largeCount; i++) {
            largePool[i].syncToView();
        }
    }

    public static final void spawn(Unit target, Unit source, int count, byte kind) {
        int i;
        // Replaces the whole active set for that kind, so any projectiles of that kind still in
        // flight restart from the new source. A count of zero or less starts none.
        switch (kind) {
            case 0: // 小型抛射物
                smallCount = count > 4 ? 4 : count;
                for (i = 0; i < smallCount; i++) {
                    smallPool[i].target = target;
                    // Each start point is offset by randomRange(-20, 20) on each axis from the
                    // source position.
                    smallPool[i].setPosition(source.getPosX() + TextRenderer.randomRange(-20, 20), source.getPosY() + TextRenderer.randomRange(-20, 20));
                    smallPool[i].setState(STATUS_FLYING);
                }
                break;
            case 1: // 大型抛射物
                largeCount = count > 6 ? 6 : count;
                for (i = 0; i < largeCount; i++) {
                    largePool[i].target = target;
                    largePool[i].setPosition(source.getPosX() + TextRenderer.randomRange(-20, 20), source.getPosY() + TextRenderer.randomRange(-20, 20));
                    largePool[i].setState(STATUS_FLYING);
                }
                break;
        }
        // Reflects only this call's count, even if the other kind is still active. The next
        // updateAll or syncAll recomputes the flag from both pools.
        Stage.effectsActive = count > 0;
    }

}
