/*
 * Spawns pickups that scatter and then wait to be collected. handleEvent dispatches on params[3]:
 * state 0 waits for its animation to end, state 1 moves one step per call, and state 2 checks
 * pickup and lifetime. Movement starts at the fastest entry in speeds and steps down the table
 * each call. Gold moves only two steps, at a fixed speed. params[8] and params[9] hold the
 * position, and params[1] holds the owning Game.units slot.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Unit placed in a free Game.units slot that scatters and then waits for the player. Kind 0 gives
 * a Building, kind 1 applies a Gem, kind 2 pays gold.
 */
public final class Merchant extends Unit {

	private Building item;
	private Gem effect;
	private int goldAmount;
	private int kind; // 商人的类型
	private int subType; // 类型
	private int angle;
	private int dx, dy;
	private int stepIndex;
	/**
	 * Read from the end backwards through stepIndex, so non-gold pickups slow from 16 down to 1
	 * over six steps.
	 */
	public static final int[] speeds = new int[] { 1, 2, 3, 4, 8, 16 };
	/**
	 * Counted down only while waiting. The post-decrement test in interact removes the unit on the
	 * 10002nd waiting call.
	 */
	private int lifetime = 10000; // 存在的时间
	private boolean retreating;
	private static final short[] defaultState;

	static {
		defaultState = new short[0X10];
		defaultState[4] = 0;
		defaultState[5] = -1;
		defaultState[6] = Game.paletteOffsets[1];
		defaultState[7] = 0;
		defaultState[8] = 0;
		defaultState[9] = 0;
	}

	public static final Merchant create(byte kind, int subType) {
		int slot;
		// Returns null when Game.units has no free slot. Callers must handle that.
		if ((slot = Game.findFreeSlot()) == -1)
			return null;
		Merchant merchant = new Merchant();
		Game.units[slot] = merchant;
		merchant.params = new short[0X10];
		merchant.params[0] = 4;
		// interact removes the unit by clearing Game.units at this index.
		merchant.params[1] = (short) slot; // 数组索引
		merchant.params[4] = 50;
		merchant.params[5] = -1;
		merchant.params[6] = Game.paletteOffsets[merchant.params[0]];
		merchant.params[7] = 0; // 帧
		merchant.params[8] = 0;
		merchant.params[9] = 0;
		merchant.setFlag(Unit.FLAG_BLOCK);
		merchant.setFlag(Unit.FLAG_INTERACT);
		merchant.loopAnimation = false;
		merchant.retreating = true;
		// The angle is on a 256-step circle, the same scale that dirX, dirY and the bounce in
		// wander use.
		merchant.angle = TextRenderer.random(256); // 随机方向
		merchant.stepIndex = speeds.length - 1;
		merchant.dx = TextRenderer.dirX(speeds[merchant.stepIndex], merchant.angle); // 每步的X位移
		merchant.dy = TextRenderer.dirY(speeds[merchant.stepIndex], merchant.angle); // 每步的Y位移

		merchant.kind = kind;
		merchant.subType = subType;
		switch (kind) {
		case 0:
			merchant.setState((short) 1);
			// The displayed frame is one below the building's icon frame count.
			merchant.params[7] = (short) (Building.iconFrames[subType] - 1); // 帧
			merchant.item = Building.create(subType);
			merchant.item.acquiredTime = (int) System.currentTimeMillis();
			break;
		case 1:
			merchant.setState((short) 1);
			switch (subType) {
			case 0:
				merchant.params[7] = 4;
				break;
			case 1:
				merchant.params[7] = 6;
				break;
			case 2:
				merchant.params[7] = 20;
				break;
			case 3:
				merchant.params[7] = 22;
				break;
			case 4:
				merchant.params[7] = 16;
				break;
			case 5:
				merchant.params[7] = 18;
				break;
			case 6:
				merchant.params[7] = 12;
				break;
			case 7:
				merchant.params[7] = 14;
				break;
			case 8:
				merchant.params[7] = 8;
				break;
			case 9:
				merchant.params[7] = 10;
				break;
			case 10:
				merchant.params[7] = 24;
				break;
			}
			merchant.effect = Gem.create(subType);
			break;
		case 2: // 金币
			merchant.setState((short) 0);
			merchant.goldAmount = subType;
			merchant.params[7] = 26; // 帧
			// stepIndex 1 gives gold two moves before it waits.
			merchant.stepIndex = 1;
			// Reuses subType as a size tier for the animation that wander chooses. For example, 12
			// gives tier 0, 20 gives tier 1 and 50 gives tier 2.
			if (merchant.goldAmount <= 12)
				merchant.subType = 0;
			else if (merchant.goldAmount <= 34)
				merchant.subType = 1;
			else
				merchant.subType = 2;
			break;
		}
		return merchant;
	}

	// 动画播放完毕
	public final void onAnimEnd() {
		// Moves the unit from the initial state into state 1 only once isReady allows it.
		// Otherwise the same check repeats on the next event.
		if (isReady())
			setState((short) 1);
	}

	// 行进中
	public final void wander() {
		short baseX = params[8];
		short baseY = params[9];
		int nextX = baseX + dx;
		int nextY = baseY + dy;
		if (kind == 2) {
			switch (subType) { // 按金额大小使用不同的动画
			case 0:
				setAnimation((short) 27);
				break;
			case 1:
				setAnimation((short) 28);
				break;
			case 2:
				setAnimation((short) 29);
				break;
			}
		}
		// Moves only onto a free tile. A blocked step leaves the position unchanged.
		if (TileMap.blockAt(nextX, nextY) == 0) { // 如果可以移动
			params[8] = (short) nextX;
			params[9] = (short) nextY;
		} else { // 不能移动则调转方向
			// Reflects the angle around 128. For example, 32 becomes 96 and 200 becomes 72. The
			// new direction takes effect through the dx and dy that are recomputed below.
			angle = 128 > angle ? 128 - angle : angle - 128;
		}
		stepIndex--;
		// Once the steps run out, the unit switches to the waiting state and advances its frame by
		// one. If isReady is false it stays in state 1, and the next call comes back here.
		if (stepIndex < 0) { // 移动结束
			if (isReady()) {
				setState((short) 2);
				params[7]++; // 帧
			}
			return;
		} else {
			if (kind == 2) {
				// Gold ignores the speeds table and always moves 8 per step.
				dx = TextRenderer.dirX(8, angle);
				dy = TextRenderer.dirY(8, angle);
			} else {
				dx = TextRenderer.dirX(speeds[stepIndex], angle);
				dy = TextRenderer.dirY(speeds[stepIndex], angle);
			}
		}
	}

	// 玩家靠近时交互, 存在时间耗尽后移除
	public final void interact() {
		boolean remove = false;
		boolean pickedUp = false;
		// Pickup range is less than one tile on each axis.
		if (Math.abs(Game.player.params[8] - params[8]) < TileMap.tileWidth() && Math.abs(Game.player.params[9] - params[9]) < TileMap.tileHeight()) { // 如果玩家在附近
			pickedUp = true;
			switch (kind) {
			case 0:
				Game.player.addItem(item);
				break;
			case 1:
				effect.applyEffect(Game.player);
				break;
			case 2:
				// For gold, a failed addGold leaves pickedUp false. With goldBonus set, the message
				// shows double the amount.
				if (pickedUp = Game.player.addGold(goldAmount))
					if (Hero.goldBonus)
						Game.player.showText(0, new StringBuffer().append("金").append(goldAmount * 2).toString());
					else
						Game.player.showText(0, new StringBuffer().append("金").append(goldAmount).toString());
				break;
			}
			if (!pickedUp && retreating) {
				remove = false;
				retreating = false;
			} else if (pickedUp)
				remove = true;
		}
		// The value is compared before the decrement.
		if (lifetime-- < 0) // 存在时间耗尽
			remove = true;
		if (remove)
			Game.units[params[1]] = null;
	}

	public final boolean handleEvent() {
		switch (params[3]) { // 标志位
		case 0:
            onAnimEnd();
			break;

		case 1: // 移动
            wander();
			break;

		case 2: // 等待
            interact();
			break;
		}
		// Always reports the event as handled.
		return true;
	}

	@Override
	public final void init() {
		super.init();
	}

	public final Path render(Graphics g, int x, int y) {
		return super.render(g, x, y);
	}

}
