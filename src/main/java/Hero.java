/*
 * Runs the player-controlled hero: it writes its state to a data stream and reads it back in the
 * same order, keeps three item lists plus three equipped slots whose values are copied into the
 * shared stats array, and draws effect overlays, afterimages and buff sprites around the body.
 * Each update, key presses become action codes in pendingAction, and updateActions turns those
 * codes into states in params[3]. updateState and postUpdate then run melee swings, combo stages
 * and sword trails, while the charge and arrow code handles ranged attacks on an enemy picked from
 * an arc in front of the hero. Kills, hits and experience feed the gauge in stats[66] and the
 * level-up loop.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {
	/**
	 * Hero-only flag bits start at Unit.FLAG_SHIFT and live in params[2], which receiveAttack and
	 * update test directly and hasFlag reads.
	 */
	public static final int FLAG_SHIELD = 1 << Unit.FLAG_SHIFT;
	public static final int FLAG_HASTE = 1 << (Unit.FLAG_SHIFT + 1);
	public static final int FLAG_SLOW = 1 << (Unit.FLAG_SHIFT + 2);
	public static final int FLAG_CURSE = 1 << (Unit.FLAG_SHIFT + 3);

	/**
	 * One row per state in params[3]; updateFrame reads entry (idx << 3) + direction, so each
	 * block of eight is one sub-animation across eight directions. Example: state 5, stage 2,
	 * direction 3 gives index 19, frame 17; the empty rows make updateFrame leave the animation
	 * unchanged.
	 */
	public static final short[][] animFrames = {
			{0, 0, 1, 2, 0, 0, 0, 0},
			{0, 0, 1, 2, 0, 0, 0, 0},
			{0, 0, 1, 2, 0, 0, 0, 0},
			{3, 3, 4, 5, 3, 3, 3, 3},
			{3, 3, 4, 5, 3, 3, 3, 3},
			{9, 9, 10, 11, 9, 9, 9, 9, 12, 12, 13, 14, 12, 12, 12, 12, 15,
					15, 16, 17, 15, 15, 15, 15, 18, 18, 19, 20, 18, 18, 18, 18, 21,
					21, 22, 23, 21, 21, 21, 21, 24, 24, 25, 26, 24, 24, 24, 24},
			{34, 34, 35, 36, 34, 34, 34, 34, 37, 37, 38, 39, 37, 37, 37, 37},
			{0, 0, 1, 2, 0, 0, 0, 0},
			{43, 43, 44, 45, 43, 43, 43, 43},
			new short[0],
			new short[0],
			{40, 40, 41, 42, 40, 40, 40, 40}, {50, 50, 50, 50, 50, 50, 50, 50},
			{91, 91, 92, 93, 91, 91, 91, 91, 85, 85, 86, 87, 85, 85, 85, 85,
					88, 88, 89, 90, 88, 88, 88, 88},
			{91, 91, 92, 93, 91, 91, 91, 91},
			{80, 80, 81, 82, 83, 83, 84, 84, 27, 27, 28, 29, 30, 30, 31, 31},
			{75, 75, 76, 77, 78, 78, 79, 79}};

	/**
	 * Reads fields in exactly the order save writes them, so both methods must change together.
	 * SkillBook.progress is static and is replaced here for the whole game.
	 */
	public final void load(DataInputStream dis) throws Exception {
		params = TextRenderer.readShorts(dis);
		stats = TextRenderer.readInts(dis);

		tickCount = dis.readInt();
		ready = dis.readBoolean();

		loadList(rareItems, dis);
		loadList(commonItems, dis);
		loadList(questItems, dis);
		// equip runs for each loaded item after stats were restored, so slot stats are applied
		// again on top of the saved values.
		loadArray(equipped, dis);
		SkillBook.progress = TextRenderer.readShortTable(dis);
		buffPositions = TextRenderer.readShortTable(dis);
		buffTimers = TextRenderer.readShorts(dis);
		cooldowns = TextRenderer.readShorts(dis);
		buffStats = TextRenderer.readShortTable(dis);
		statCounters = TextRenderer.readInts(dis);
		paused = dis.readBoolean();
	}

	/**
	 * Reads a count, then one tag byte per entry: tag 2 is followed by an item id and the item's
	 * own data, and the item is appended to the vector; tag 0 and unknown tags add nothing.
	 */
	public final void loadList(Vector vector, DataInputStream dis) throws Exception {
		Building item = null;

		for (int length = dis.readInt(), i = 0; i < length; i++)
			switch (dis.readByte()) {
				case 2:
					item = Building.create(dis.readShort());
					item.read(dis);
					vector.addElement(item);
					break;
				case 0:
				default:
					break;
			}
	}

	/**
	 * No count is stored; one tag is read per array slot, so the array must be as long as the one
	 * saveArray wrote. Tag 0 empties the slot and other non-2 tags leave it as it was.
	 */
	public final void loadArray(Object[] array, DataInputStream dis) throws Exception {
		Building item = null;

		for (int i = 0; i < array.length; i++) {
			switch (dis.readByte()) {
				case 2:
					item = Building.create(dis.readShort());
					item.read(dis);
					array[i] = item;
					break;
				case 0:
					array[i] = null;
				default:
					break;
			}

			if (array[i] != null)
				this.equip((Building) array[i]);
		}
	}

	/**
	 * -1 marks an empty afterimage record; render skips records whose first short is -1.
	 */
	private void clearRingBuffer() {
		for (int i = 0; i < ringBuffer.length; i++)
			ringBuffer[i] = -1;
	}

	public LevelListener levelListener;

	public int classId;

	/**
	 * When set, gainExp doubles every experience reward before level-up checks.
	 */
	public static boolean doubleExp = false;
	public static boolean goldBonus;
	/**
	 * Saved and loaded with the hero; while set, updateFrame keeps the current animation, swings
	 * cannot start and updateState queues action -1.
	 */
	public static boolean paused;

	public static boolean noCooldown = false;
	private ActionPanel trail = new ActionPanel();
	private boolean trailActive = false;
	private int activeSlot = -1;
	/**
	 * Kept outside save/load and written or read only through saveFlags and loadFlags.
	 */
	public static int[] savedFlags = {0, 1, 2, 3};
	public static short[][] grid;

	/**
	 * Field order here is the stream format read by load.
	 */
	public final void save(DataOutputStream dos) throws Exception {
		TextRenderer.writeShorts(params, dos);
		TextRenderer.writeInts(stats, dos);

		dos.writeInt(tickCount);
		dos.writeBoolean(ready);

		saveList(rareItems, dos);
		saveList(commonItems, dos);
		saveList(questItems, dos);
		saveArray(equipped, dos);
		TextRenderer.writeShortTable(SkillBook.progress, dos);
		TextRenderer.writeShortTable(buffPositions, dos);
		TextRenderer.writeShorts(buffTimers, dos);
		TextRenderer.writeShorts(cooldowns, dos);
		TextRenderer.writeShortTable(buffStats, dos);
		TextRenderer.writeInts(statCounters, dos);
		dos.writeBoolean(paused);
	}

	/**
	 * Writes the vector size first, then a tag per element: 2 plus id plus item data for items, 0
	 * for null entries.
	 */
	public final void saveList(Vector vector, DataOutputStream dos) throws Exception {
		dos.writeInt(vector.size());

		for (int i = 0; i < vector.size(); i++) {
			Object object;
			if ((object = vector.elementAt(i)) != null) {
				if (object instanceof Building) {
					dos.writeByte(2);
					dos.writeShort(((Building) object).id);
					((Building) object).write(dos);
				}
			} else
				dos.writeByte(0);
		}
	}

	/**
	 * Writes no count, so the reader relies on the array length matching.
	 */
	public final void saveArray(Object[] array, DataOutputStream dos)
			throws Exception {
		for (int i = 0; i < array.length; i++) {
			Object object;
			if ((object = array[i]) != null) {
				if (object instanceof Building) {
					dos.writeByte(2);
					dos.writeShort(((Building) object).id);
					((Building) object).write(dos);
				}
			} else
				dos.writeByte(0);
		}
	}

	/**
	 * Indexed by Building.slot; equip also mirrors slot 0 into stats[51], slot 1 into stats[50]
	 * and slot 2 into stats[52].
	 */
	public Building[] equipped = new Building[3];

	/**
	 * createItem, addItem and getListFor route by slot: 0 goes to commonItems, 1 to rareItems, 2
	 * to questItems.
	 */
	public Vector rareItems = new Vector();

	public Vector commonItems = new Vector();

	public Vector questItems = new Vector();

	/**
	 * Per buff, a two-short frame cursor that readFrame advances; entry 0 is the frame drawn.
	 */
	public short[][] buffPositions = new short[4][2];

	private short[] fxPosition = new short[2];
	/**
	 * Counted down once per render call in renderBuffs; reaching 0 removes the buff through
	 * clearBuff.
	 */
	public short[] buffTimers = new short[4];

	public short[] cooldowns = new short[4];

	/**
	 * Five bonuses per buff; clearBuff subtracts [0] from stats[17], [1] from stats[18], [2] from
	 * stats[16], [3] from stats[59] and [4] from stats[58], and setLevel adds [0] and [1] back
	 * while a buff runs.
	 */
	public short[][] buffStats = new short[4][5];

	/**
	 * -1 means the buff has no overlay; as initialised every entry is -1, so renderBuffs only
	 * counts timers down.
	 */
	public static final short[] BUFF_EFFECTS = {-1, -1, -1, -1};

	/**
	 * Set by receiveAttack and read by updateHurt, where a value of 2 knocks the hero down.
	 */
	public static byte direction = 0;

	/**
	 * Defence passed to takeDamage when a hit lands.
	 */
	public final int getArmor() {
		return stats[58] + stats[85];
	}

	public Hero() {
		animSet = animFrames;
	}

	/**
	 * Clamps the total to 0..999999. Example: 999990 plus 20 stores 999999, and 5 minus 10 stores
	 * 0. Always reports success.
	 */
	public final boolean addGold(int nGold) {
		int gold = getGold();

		if ((gold += nGold) > 999999)
			gold = 999999;
		else if (gold < 0)
			gold = 0;

		stats[11] = gold;
		return true;
	}

	/** A large soul refills the growth gauge by amount, up to stats[67]. */
	public final void collect(int amount) {
		stats[66] = Math.min(stats[66] + amount, stats[67]);
	}

	public final int getGold() {
		return stats[11];
	}

	/**
	 * Slot 2 first removes the old slot-2 item's column 12 bonus from stats[5] and then records
	 * the new id. Slot stats whose index is 5 are added, and all others overwrite the stat.
	 */
	public final void equip(Building building) {
		switch (building.slot) {
			case 0:
				stats[51] = building.id;
				break;
			case 1:
				stats[50] = building.id;
				break;

			case 2:
				stats[5] -= Building.itemData[stats[52]][12];

				stats[52] = building.id;
				break;
		}

		for (int i = 0; i < Building.slotStats[building.slot].length; i++) {
			byte item = Building.slotStats[building.slot][i];

			if (Building.statIndex[item] == 5) {
				stats[Building.statIndex[item]] += building.getStat(item);
			} else
				stats[Building.statIndex[item]] = building.getStat(item);
		}

		// Keeps stats[5] at least 1, so changing equipment cannot drop it to zero or below.
		stats[5] = stats[5] > 0 ? stats[5] : 1;

		equipped[building.slot] = building;
	}

	/**
	 * Creates the item, stamps it with the low 32 bits of the current time and files it by slot;
	 * ids 1 to 3 also show a pickup message naming the item.
	 */
	public final Building createItem(int id) {
		Building building = Building.create(id);

		building.acquiredTime = (int) System.currentTimeMillis();

		switch (building.slot) {
			case 0:
				commonItems.addElement(building);
				break;
			case 1:
				rareItems.addElement(building);
				break;

			case 2:
				questItems.addElement(building);
				break;
		}

		if (id > 0 && id <= 3)
			GameMenu.showMessage("获得\u201c" + building.getName() + "\u201d", null,
					null, 0);
		return building;
	}

	public final void addItem(Building building) {
		switch (building.slot) {
			case 0:
				commonItems.addElement(building);
				break;
			case 1:
				rareItems.addElement(building);
				break;

			case 2:
				questItems.addElement(building);
				break;
		}
	}

	/**
	 * Returns null for a slot outside 0..2.
	 */
	public final Vector getListFor(Building building) {
		Vector data = null;

		switch (building.slot) {
			case 0:
				data = commonItems;
				break;
			case 1:
				data = rareItems;
				break;

			case 2:
				data = questItems;
				break;
		}

		return data;
	}

	public static boolean levelledUp = false;

	public int tickCount;

	/**
	 * Every eighth tick with an empty gauge, stats[51] leaves value 20, the mode that routes the
	 * attack button to ranged attacks, and goes back to the slot-0 item. Example: tickCount 16 and
	 * stats[66] 0 switch modes.
	 */
	public final void regen() {
		tickCount++;

		if ((tickCount % 8) == 0 && stats[66] <= 0) {
			stats[51] = equipped[0].id;
		}
	}

	/**
	 * Allocates a fresh 99-entry stats array, which discards all earlier stats, then runs
	 * Actor.init before filling defaults.
	 */
	public final void init() {
		stats = new int[99];

		super.init();

		stats[15] = stats[16] = params[16];
		stats[59] = params[16];

		stats[10] = 0;
		stats[11] = 1;
		stats[1] = params[17];
		stats[2] = params[18];
		stats[46] = 10;

		stats[53] = stats[54] = stats[55] = -1;
		stats[56] = stats[57] = 0;

		stats[63] = 100;
		stats[26] = stats[27] = stats[28] = 0;
		stats[32] = stats[33] = stats[34] = 0;
		stats[29] = stats[30] = stats[31] = 0;
		stats[37] = stats[35] = stats[36] = 0;
		stats[13] = 0;

		stats[66] = 100;
		stats[67] = 100;
		stats[73] = 3;

		stats[71] = 3;
		stats[67] = 100;
		stats[84] = 0;
		stats[65] = -1;

		stats[86] = 100;
		// setLevel(1) sets hp 200, stats[58] 15 and an experience threshold of 100 before the
		// starting items are equipped.
		setLevel(1);

		stats[50] = 20;
		stats[51] = 0;

		// Creates and equips items 20, 0 and 40; each equip overwrites stats[50..52] according to
		// the item's own slot.
		equip(createItem(stats[50]));
		equip(createItem(stats[51]));
		equip(createItem(40));

		stats[89] = 0;
		stats[90] = 0;
		stats[91] = 0;
		stats[92] = 0;
		stats[93] = 0;
		stats[94] = 0;
		stats[95] = 0;
		stats[96] = 0;
		stats[97] = 0;
		stats[98] = 3;

		// Drops any afterimages left from a previous run.
		clearRingBuffer();

		stats[60] = params[20];
		stats[62] = 15;
		stats[64] = 0;
		stats[65] = -1;

		ready = true;
	}

	/**
	 * render draws sprite-set 2 frame index until readFrame reports position 0,0, and then resets
	 * stats[65] to -1.
	 */
	public final void setEffectIndex(int index) {
		stats[65] = index;
	}

	/**
	 * Three afterimage records of five shorts each: frame id, animation state, x, y and a flip
	 * flag (1 means flipped).
	 */
	private short[] ringBuffer = new short[15];

	private byte ringHead, ringCount;

	/**
	 * Runs once per render call, so buff timers and cooldowns count rendered frames.
	 */
	public final void renderBuffs(Graphics g, int x, int y) {
		for (int i = 0; i < buffTimers.length; i++) {
			if (buffTimers[i] > 0) {
				if (BUFF_EFFECTS[i] != -1) {
					Path seq;

					(seq = ResourceManager.sprites[2]).readFrame(
							BUFF_EFFECTS[i], this.buffPositions[i]);
					seq.drawFrame(g, BUFF_EFFECTS[i], this.buffPositions[i][0], x, y,
							false);
				}

				buffTimers[i]--;

				if (buffTimers[i] == 0) {
					// Any buff ending clears the stored afterimages.
					clearRingBuffer();
					clearBuff(i);
				}
			}
		}

		for (int i = 0; i < cooldowns.length; i++) {
			if (cooldowns[i] > 0)
				cooldowns[i]--;
		}
	}

	/**
	 * Buff 3 carries the shield: ending it clears FLAG_SHIELD and shows a message. Resetting
	 * stats[61] also stops afterimage recording in render.
	 */
	public final void clearBuff(int index) {
		if (index == 3 && hasFlag(FLAG_SHIELD)) {
			clearFlag(FLAG_SHIELD);
			showText(0, "\u65e0\u654c\u6548\u679c\u7ed3\u675f");
		}
		if (buffTimers[index] >= 0) {
			buffTimers[index] = 0;
			stats[58] -= buffStats[index][4];
			stats[59] -= buffStats[index][3];
			stats[16] -= buffStats[index][2];
			stats[17] -= buffStats[index][0];
			stats[18] -= buffStats[index][1];
			stats[61] = 0;
		}
	}

	/**
	 * Draws the one-shot effect in stats[65] first, then afterimages, then buffs and body in an
	 * order set by the shield flag.
	 */
	public final Path render(Graphics g, int x, int y) {
		Path seq = null;

		if (stats[65] >= 0) {
			(seq = ResourceManager.sprites[2]).readFrame((short) stats[65], fxPosition);

			// A cursor of 0,0 means the effect sequence has ended.
			if (fxPosition[0] == 0 && fxPosition[1] == 0)
				stats[65] = -1;
			else
				seq.drawFrame(g, stats[65], fxPosition[0], x, y, false);
		}
		// Records the latest poses and draws them again as afterimages
		if (stats[61] == 2) {
			// One pose is stored per render in world coordinates and converted to screen
			// coordinates when drawn. ringHead wraps after 15, so only the three newest poses
			// stay; for example, a head of 10 writes 10..14 and then wraps to 0.
			ringCount++;
			ringBuffer[ringHead++] = params[7];
			ringBuffer[ringHead++] = animState[0];
			ringBuffer[ringHead++] = params[8];
			ringBuffer[ringHead++] = params[9];
			ringBuffer[ringHead++] = params[15];
			ringHead = ringHead == ringBuffer.length ? 0 : ringHead;

			for (int i = 0; i < ringBuffer.length; i += 5) {
				if (ringBuffer[i] != -1)
					ResourceManager.sprites[params[6]].drawFrame(g, ringBuffer[i],
							ringBuffer[i + 1], ringBuffer[i + 2]
									- Camera.getX(), ringBuffer[i + 3]
									- Camera.getY(), ringBuffer[i + 4] == 1, spriteFlags);
			}
		}

		// With the shield up, buffs are drawn before the body and so appear beneath it; without it
		// they are drawn on top.
		boolean shield = hasFlag(FLAG_SHIELD);
		if (shield)
			renderBuffs(g, x, y);
		seq = super.render(g, x, y);

		if (!shield)
			renderBuffs(g, x, y);
		return seq;
	}

	/**
	 * State 5 ignores hits during breakthrough stages 2..5. In the listed states an unshielded
	 * hero takes damage, then dies into state 8 or is knocked back into state 6. Any accepted hit
	 * adds 5 to the gauge while it is below stats[67], and the method returns true.
	 */
	public final boolean receiveAttack(Enemy enemy) {
		if (params[3] == 5
				&& (stage == 2 || stage == 3 || stage == 4 || stage == 5))
			return false;

		switch (params[3]) {
			case 0:
			case 2:
			case 3:
			case 5:
			case 9:
			case 14:
			case 15:
			case 16:
				if ((params[2] & Hero.FLAG_SHIELD) != Hero.FLAG_SHIELD) {
					takeDamage(enemy.getRange(), getArmor(), enemy);

					if (hasFlag(Unit.FLAG_DEAD)) {
						setState((short) 8);
					} else {
						knockbackDir = enemy.params[15];
						direction = (byte) enemy.getAttackDir();
						attack(enemy, direction);
						setState((short) 6);
					}
				}
				if (stats[66] < stats[67]) {
					stats[66] += 5;
				}
				return true;
		}
		return false;
	}

	/**
	 * Uses the same list of states as receiveAttack, and also refuses hits while Game.locked is
	 * set.
	 */
	public final boolean canTakeHit(Hit hit) {
		if (params[3] == 0 || params[3] == 3 || params[3] == 9
				|| params[3] == 2 || params[3] == 5 || params[3] == 16
				|| params[3] == 15 || params[3] == 14) {
			if (Game.locked)
				return false;
			return super.canTakeHit(hit);
		}
		return false;
	}

	/**
	 * State 9 precomputes the dash target through Locator. All states but 8 restart the buff timer
	 * at 50, and releasing is cleared, so a combo continues only after a fresh press in the new
	 * state.
	 */
	public final void setState(short state) {
		if (state == 9) {
			int[] point = Locator.targetFor(params[15], params[8],
					params[9], classId);
			targetX = point[0];
			targetY = point[1];
		}

		if (state != 8)
			setBuffTimer((short) 50);
		super.setState(state);
		releasing = false;
	}

	/**
	 * Trail start frames indexed by weapon type (itemData column 13, 0..3) and then by
	 * getDirIndex(), as used by startTrail.
	 */
	private static final short[][] frameOffsets = {
			{12, 12, 13, 14, 12, 12, 12, 12, 15, 15, 16, 17, 15, 15, 15, 15},
			{26, 26, 27, 28, 26, 26, 26, 26, 29, 29, 30, 31, 29, 29, 29, 29},
			{19, 19, 20, 21, 19, 19, 19, 19, 22, 22, 23, 24, 22, 22, 22, 22},
			{33, 33, 34, 35, 33, 33, 33, 33, 36, 36, 37, 38, 36, 36, 36, 36}};

	public int power;
	public boolean critPending;

	/**
	 * The sub-animation index comes from whichever field drives the current state, such as power,
	 * combo stage, charge state, push action or subAction; idleCounter is reset first, even while
	 * paused.
	 */
	public final void updateFrame() {
		int idx = 0;

		idleCounter = 0;

		switch (params[3]) {
			case 10:
				idx = power;
				break;
			case 5:
				idx = stage;
				break;

			case 15:
				idx = chargeState;
				break;
			case 13:
				idx = lastAction;
				break;
			case 6:
				idx = subAction;
				break;
		}

		if (paused)
			return;

		// A negative state plays params[7] directly rather than an animFrames entry.
		if (params[3] < 0) {
			setAnimation(params[7]);
			return;
		} else if (animFrames[params[3]].length <= 0) {
			return;
		}
		setAnimation(animFrames[params[3]][(idx << 3) + params[15]]);
	}

	/**
	 * Action code consumed by updateActions: -1/0 idle, 1 move, 2 dash, 3 swing, 9 hurt, 11 and
	 * 13/14 push or ranged modes. Code 4 is read only by updateState, as a combo press.
	 */
	private short pendingAction;

	public final void queueAction(byte action) {
		pendingAction = action;
	}

	public final void queueActionWith(byte action, short dir) {
		queueAction(action);
		setDirection(dir);
	}

	public final void clearPendingAction() {
		pendingAction = -1;
	}

	private void updateActions() {
		switch (pendingAction) {
			case -1:
			case 0:
				// In ranged mode (stats[51] 20) an idle hero without a live enemy rescans for
				// targets.
				if ((enemy == null || !enemy.ready)
						&& stats[51] == 20) {
					findTargets();
				}
				// Idle does not cut off a running swing (state 5).
				if (!inState((short) 0))
					if (!inState((short) 5))
						setState((short) 0);
				break;
			case 11:
				if (!inState((short) 13)) {
					setState((short) 13);
				}
				break;
			case 13:
				if (enemy == null || !enemy.ready) {
					findTargets();
				}
				if (!inState((short) 15))
					setState((short) 15);
				refreshTarget();
				break;
			case 14:
				if (enemy == null || !enemy.ready) {
					findTargets();
				}
				if (!inState((short) 16))
					setState((short) 16);
				refreshTarget();
				break;
			case 9:
				if (!inState((short) 6))
					setState((short) 6);
				break;

			case 1:
				if (!inState((short) 3))
					setState((short) 3);
				break;
			case 2:
				if (!inState((short) 9))
					setState((short) 9);
				break;

			case 3:
				// A slowed or paused hero cannot start a swing.
				if (!hasFlag(FLAG_SLOW) && !paused) {
					stage = 0;
					setState((short) 5);
				}
				break;
		}
		// A direction change since the last frame needs a new animation entry.
		if (params[15] != prevDir)
			updateFrame();
	}

	/**
	 * Per-slot counters that tick down once per update while actionTimer is zero or less; they are
	 * saved with the hero.
	 */
	private int[] statCounters = new int[4];

	/**
	 * Projectiles move first. Input is read only when no action timer runs, the hero is alive, the
	 * game is running, FLAG_HASTE is clear, the state is not 12 and blocked[2] is false. The
	 * per-state handlers run only when Actor.update returns false, and state 9 always reports
	 * true.
	 */
	public final boolean update() {
		Projectile.updateAll();

		if (actionTimer <= 0) {
			for (int i = 0; i < statCounters.length; i++) {
				if (statCounters[i] > 0)
					statCounters[i]--;
			}
			if (!hasFlag(Unit.FLAG_DEAD) && !hasFlag(Unit.FLAG_REMOVED)) {
				regen();

				if (Game.mode == Game.runningState
						&& (params[2] & FLAG_HASTE) != FLAG_HASTE) {
					if (!inState((short) 12) && !this.blocked[2])
						handleInput();
				}
			}
		}

		if (super.update())
			return true;

		switch (params[3]) {
			case 11:
				handleRelease();
				break;
			case 12:
				handleWait();
				break;
			case 16:
				updateIdleTarget();
				break;
			case 9:
				updateAttack();
				return true;
			case 15:
				updateCharge();
				break;
		}
		return false;
	}

	public Pushable target = null;

	/**
	 * A non-null target puts the hero into the push state 13.
	 */
	public final void setTarget(Pushable target) {
		this.target = target;
		if (this.target != null)
			setState((short) 13);
	}

	public final void tick() {
		super.tick();
	}

	/**
	 * Switches the game to state 5 once the current animation is ready.
	 */
	public final void handleLeave() {
		if (isReady())
			Game.setState((byte) 5);
	}

	public final void handleWait() {
		if (isReady()) {
			setState((short) 0);
		}
	}

	public final void onReset() {
	}

	/**
	 * arrow.frame minus 4, so 0..2, and used by fireArrow as an index into ARROW_SPEEDS; frame 6
	 * gives index 2, speed 40.
	 */
	private byte arrowFrame = 0;
	private ActionPanel arrow = null;

	private byte chargeState = 0;
	public boolean canAttack = true;

	/**
	 * Static push result: 0 holding, 1 pushing toward the target, 2 pulling away, -1 released;
	 * state 13 uses it as its animation index.
	 */
	private static byte lastAction;

	/**
	 * First normalises the queued action: 11 stays, 13 becomes 14 unless charged, outside ranged
	 * mode a queued 13 falls back to idle, and everything else is cleared.
	 */
	public final void handleInput() {
		switch (pendingAction) {
			case 11:
				pendingAction = 11;
				break;
			case 13:
				if (chargeState != 1) {
					pendingAction = 14;
				}
				if (stats[51] != 20) {
					queueAction((byte) 0);
					setState((short) 0);
				}
				break;
			default:
				clearPendingAction();
				break;
		}

		// Key 1024 toggles between ranged mode (stats[51] 20) and the slot-0 item; leaving ranged
		// mode drops the current enemy.
		if (params[3] != 13 && KeyInput.wasPressed(1024)) {

			if (params[3] == 15 || params[3] == 5
					|| params[3] == 16) {
				setState((short) 0);
			}

			stats[51] = stats[51] == 20 ? equipped[0].id
					: 20;

			if (stats[51] == 20) {
				queueAction((byte) 14);
			} else {

				this.enemy = null;
				queueAction((byte) 0);
			}

			updateActions();
			return;
		}

		// Per-state input: attack keys start a ranged shot or queue a swing (code 3) depending on
		// mode, and otherwise movement keys are read.
		switch (params[3]) {
			case 16:
				queueAction((byte) 14);
				if (KeyInput.isPressed(16384)
						|| (KeyInput.wasPressed(16384))) {
					handleAttackButton();
				} else {
					handleMoveInput();
				}
				break;

			case 15:
				if (KeyInput.wasPressed(16384)) {
					handleAttackButton();
				} else if (isReady()) {
					queueAction((byte) 14);
					handleMoveInput();
				} else {
					queueAction((byte) 13);
				}
				break;

			case 0:
				if (KeyInput.wasPressed(16384)
						|| KeyInput.isPressed(128)) {
					if (stats[51] == 20) {
						handleAttackButton();
					} else {
						queueActionWith((byte) 3, params[15]);
					}
				} else {
					handleMoveInput();
				}
				break;

			case 3:
				if (KeyInput.wasPressed(128)
						|| KeyInput.wasPressed(16384)) {
					if (stats[51] == 20) {
						handleAttackButton();
					} else {
						queueActionWith((byte) 3, params[15]);
					}
				} else {
					handleMoveInput();
				}
				break;

			case 5:
				if ((KeyInput.isPressed(16384) || KeyInput
						.wasPressed(16384))
						&& (stage == 0 || stage == 1)) {
					// A press in the first two combo stages queues code 4, which updateState turns
					// into releasing so the combo continues.
					if (stage >= 2)
						queueActionWith((byte) 3, params[15]);
					else
						queueActionWith((byte) 4, params[15]);
				} else if (isReady()) {
					handleMoveInput();
				}
				break;

			case 13:
				handleTargetAction();
				break;

			case 6:
				queueAction((byte) 9);
				break;
		}
		if (KeyInput.wasPressed(16)) {
			cycleTarget();
		}

		// In ranged mode with an enemy and nothing queued, the hero stays in the aiming state 16.
		if (stats[51] == 20 && chargeState != 1) {
			if (enemy != null && (pendingAction == 0 || pendingAction == -1)) {
				queueAction((byte) 14);
			}
		}

		updateActions();
	}

	/**
	 * With an empty gauge the hero goes idle only if it owns no objects, and otherwise nothing is
	 * queued. With gauge left it queues a ranged attack and faces the enemy unless already
	 * charged.
	 */
	private final void handleAttackButton() {
		if (stats[66] <= 0) {
			if (ownedObjects.size() <= 0) {
				queueAction((byte) 0);
				return;
			}
		} else {
			queueActionWith((byte) 13, params[15]);
			if (chargeState != 1)
				refreshTarget();
		}
	}

	/**
	 * Combined masks 5, 9, 6 and 10 and their own keys are tested before single directions, so a
	 * diagonal (directions 4..7) wins over its parts (0..3). A queued dash (code 2) blocks
	 * movement.
	 */
	private void handleMoveInput() {
		if (pendingAction == 2)
			return;

		if (KeyInput.isHeld(5) || KeyInput.isHeld(32))
			queueActionWith((byte) 1, (short) 4);
		else if (KeyInput.isHeld(9) || KeyInput.isHeld(64))
			queueActionWith((byte) 1, (short) 5);
		else if (KeyInput.isHeld(6) || KeyInput.isHeld(256))
			queueActionWith((byte) 1, (short) 6);
		else if (KeyInput.isHeld(10) || KeyInput.isHeld(512))
			queueActionWith((byte) 1, (short) 7);
		else if (KeyInput.isHeld(1))
			queueActionWith((byte) 1, (short) 2);
		else if (KeyInput.isHeld(2))
			queueActionWith((byte) 1, (short) 3);
		else if (KeyInput.isHeld(4))
			queueActionWith((byte) 1, (short) 0);
		else if (KeyInput.isHeld(8))
			queueActionWith((byte) 1, (short) 1);
	}

	/**
	 * Only the keys along the axis toward the target count; key mask 20480 releases it. Pushing
	 * toward it records 1, pulling away records 2, and a change re-selects the animation.
	 */
	private void handleTargetAction() {
		if (target == null) {
			queueAction((byte) 0);
		} else {
			queueAction((byte) 11);

			byte side = directionTo(target, 0);
			int dir = -1;
			boolean canInput = false;
			byte lastTemp = lastAction;

			if (KeyInput.wasPressed(20480)) {
				queueAction((byte) 0);
				target = null;
				lastAction = -1;
			}

			if ((side == 0) || (side == 1)) {
				if (KeyInput.isPressed(4)) {
					dir = 0;
					canInput = true;
				} else if (KeyInput.isPressed(8)) {
					dir = 1;
					canInput = true;
				}
			}
			if ((side == 2) || (side == 3)) {
				if (KeyInput.isPressed(1)) {
					dir = 2;
					canInput = true;
				} else if (KeyInput.isPressed(2)) {
					dir = 3;
					canInput = true;
				}
			}

			// After a pull, the hero turns back to face the target.
			if (lastTemp == 2) {
				this.setDirection(side);
			}
			lastAction = 0;

			// Only the target's axis counts: toward it or away from it
			if (canInput && (dir == side || dir == Direction.opposite(side))) {
				if (side == dir)
					lastAction = 1;
				else
					lastAction = 2;

				if (target != null)
					target.push(this, (byte) dir);
			}
			if (dir >= 0) {
				prevDir = params[15] = (short) dir;
			}
			if (lastTemp != lastAction) {
				updateFrame();
			}
		}
	}

	/**
	 * Up to four candidate enemies, filled by findTargets and stepped through by cycleTarget.
	 */
	private short[] candidateIds = new short[4];
	private short[] candidateScores = new short[4];
	private byte candidateCount;
	private byte candidateIndex;

	/**
	 * Closer enemies score higher, and each point of stats[47] adds 1000. Example: distance 120
	 * and stats[47] 1 give 1880.
	 */
	private short score(Unit e) {
		return (short) (1000 - TextRenderer.distance(Math.abs(e.params[8]
				- params[8]), Math.abs(e.params[9] - params[9])) + e.stats[47]
				* 1000);
	}

	/**
	 * Collects up to four live, active, non-passive units of kind 1 inside the arc, clamps the
	 * index back to 0 when it falls outside the new count, and drops the chosen enemy if it is
	 * dead, removed or out of the arc.
	 */
	private void findTargets() {
		Unit e = null;

		candidateCount = 0;

		for (int i = 0; i < Game.activeCount && candidateCount < candidateIds.length; i++) {
			if ((e = Game.findUnit(Game.activeIds[i])) != null
					&& e.hasKind(1)
					&& e.hasFlag(Unit.FLAG_ACTIVE)
					&& !e.hasFlag(Unit.FLAG_DEAD
							| Unit.FLAG_REMOVED) && isInArc(e)
					&& !(e instanceof PassiveUnit)) {
				candidateIds[candidateCount] = e.params[1];
				candidateScores[candidateCount] = score(e);
				candidateCount++;
			}
		}
		if (candidateIndex >= candidateCount)
			candidateIndex = 0;
		enemy = currentEnemy();

		if (enemy != null
				&& (enemy.hasFlag(Unit.FLAG_DEAD
						| Unit.FLAG_REMOVED) || !isInArc(enemy))) {
			enemy = null;
		}
		refreshTarget();
	}

	public static int aimDelay;

	/**
	 * Entries 0..2 are arrow speeds chosen by arrowFrame, 3 and 4 are aimDelay values, and 5 is
	 * the random angle spread.
	 */
	public static short[] ARROW_SPEEDS = {20, 30, 40, 16, 8, 3};

	/**
	 * Example: three candidates with index 2 wrap to 0. The aim delay restarts at 16 even when
	 * there is nothing to cycle.
	 */
	private void cycleTarget() {
		if (candidateCount > 1) {
			Enemy next = null;
			int steps = candidateCount;

			// Steps until a different candidate is found, at most once round, which is why more
			// than one candidate is required.
			do {
				if (++candidateIndex >= candidateCount) {
					candidateIndex = 0;
				}
			} while ((next = currentEnemy()) == enemy && --steps > 0);
			this.enemy = next;
			updateArrowAnim();
		}
		aimDelay = ARROW_SPEEDS[3];
		refreshTarget();
	}

	private Enemy currentEnemy() {
		if (candidateCount <= 0) {
			return null;
		}
		Unit e = null;

		if ((e = Game.findUnit(candidateIds[candidateIndex])) instanceof Enemy) {
			return (Enemy) e;
		}
		return null;
	}

	/**
	 * The arc is centred on the facing angle and is stats[86] degrees wide (100 after init).
	 * Example: facing 340 gives min 290 and max 390, shifted to -70 and 30, so angles up to 30 or
	 * from 290 pass. Wrapped arcs include their ends, but unwrapped ones exclude them.
	 */
	private boolean isInArc(Unit target) {
		short dir = params[15];
		int min = Direction.angles[dir] - (stats[86] >> 1);
		int max = Direction.angles[dir] + (stats[86] >> 1);
		int angle = 0;

		angle = TextRenderer.angle(target.params[8] - params[8],
				target.params[9] - params[9]);

		// Shift the arc so that it may wrap around 0 degrees
		if (max >= 360) {
			max -= 360;
			min -= 360;
		}

		if (min < 0) {
			if (angle <= max || angle >= min + 360) {
				return true;
			}
		} else if (angle > min && angle < max) {
			return true;
		}

		return false;
	}

	/**
	 * The marker panel is created lazily on first use.
	 */
	private void ensureArrow() {
		if (arrow == null) {
			arrow = new ActionPanel();
			arrow.animGroup = 84;
			updateArrowAnim();
		}
	}

	/**
	 * Restarts the marker animation at frame 4, the smallest aim step.
	 */
	private void updateArrowAnim() {
		if (arrow == null) {
			return;
		}
		arrow.frame = 4;
		arrow.setFrameIndex(arrow.getFrameIndex());
	}

	/**
	 * Each time the marker animation finishes, its frame grows by one up to 6, so arrowFrame rises
	 * 0, 1, 2 the longer one enemy stays targeted; it is drawn stats[4] above the enemy.
	 */
	private void positionArrow(Enemy e) {
		if (e == null) {
			return;
		}
		ensureArrow();

		if (arrow.isFinished()) {
			if (arrow.frame++ >= 6) {
				arrow.frame = 6;
			}
		}

		arrowFrame = (byte) (arrow.frame - 4);

		arrow.setScreenPos(e.getPosX() - Camera.getX(), e.getPosY()
				- Camera.getY() - enemy.stats[4]);
	}

	/**
	 * Only in ranged mode; the enemy is marked as targeted when onInterval(2) holds.
	 */
	private void updateEnemyLink() {
		if (enemy == null || stats[51] != 20) {
			return;
		}
		if (onInterval(2)) {
			enemy.markTargeted();
		}
		positionArrow(enemy);
	}

	/**
	 * Moves only in the walking state 3 and only while canAttack is set.
	 */
	public final void updateWalk() {
		if (params[3] != 3) {
			return;
		}
		if (canAttack)
			walk(params[15]);
	}

	/**
	 * Arrows start from the bottom centre of the hero's bounds. With an enemy and a running aim
	 * delay, speed depends on arrowFrame and the angle gets ±3 spread; without an enemy the shot
	 * follows the facing angle with spread. Each shot costs 2 gauge (floored at 0) and sets
	 * aimDelay to 8.
	 */
	private final boolean fireArrow() {
		int startX = 0, startY = 0;
		int startZ = 0;

		refreshTarget();

		if (stats[88] > 0)
			stats[88]--;

		computeArrowOffset();

		startX = params[8] + offsetX;
		startY = params[9] + offsetY;
		startZ = arrowHeight;
		short speed = ARROW_SPEEDS[2];
		int range = 50;

		int frame = getSprite().getFrameId(params[7],
				animState[0]);
		int shootAngle;

		if (enemy != null) {
			shootAngle = TextRenderer
							.angle(enemy.getPosX() - startX,
									enemy.getPosY() - enemy.stats[4]
											- startY + startZ);

			if (aimDelay != 0) {

				speed = ARROW_SPEEDS[arrowFrame];

				shootAngle += TextRenderer.randomRange(-ARROW_SPEEDS[5],
						ARROW_SPEEDS[5]);
				range = 50 + TextRenderer.random(16);
			}

		} else {
			shootAngle = getFacingAngle()
					+ TextRenderer.randomRange(-ARROW_SPEEDS[5],
							ARROW_SPEEDS[5]);
			range = 50 + TextRenderer.random(16);
		}

		Arrow.spawn(this, startX, startY, startZ, shootAngle,
				range, speed, frame);

		stats[66] -= 2;
		stats[66] = stats[66] <= 0 ? 0 : stats[66];

		aimDelay = ARROW_SPEEDS[4];
		return true;
	}

	private int offsetX = 0;
	private int offsetY = 0;
	private int arrowHeight = 0;

	/**
	 * Every weapon type uses the same fx sprite; the weapon type and direction pick the start
	 * frame. The trail starts at the screen centre of the hero's bounds, and postUpdate applies
	 * its hit box while trailActive stays set.
	 */
	private void startTrail() {
		int seq = 0, frame = 0;

		switch (Building.itemData[stats[51]][13]) {
			case 0:
				seq = GameSettings.fxSprite;
				break;

			case 1:
				seq = GameSettings.fxSprite;
				break;
			case 2:
				seq = GameSettings.fxSprite;
				break;
			case 3:
				seq = GameSettings.fxSprite;
				break;
		}

		if (trail == null)
			return;
		frame = frameOffsets[Building.itemData[stats[51]][13]][getDirIndex()];
		trail.animGroup = (short) seq;
		trail.frame = (short) frame;
		trail.flipped = params[15] == 1
				|| params[15] == 7
				|| params[15] == 11
				|| params[15] == 13
				|| params[15] == 5
				|| params[15] == 9
				|| params[15] == 14;
		trail.reset();
		short[] rect = getBounds();

		trail.start(
				(rect[0] + ((rect[2] - rect[0]) >> 1)) - Camera.getX(),
				(rect[1] + ((rect[3] - rect[1]) >> 1)) - Camera.getY());
		trailActive = true;
	}

	/**
	 * Turns toward the enemy only when the direction actually changes.
	 */
	private void refreshTarget() {
		if (enemy != null) {
			short newDir = directionTo(enemy, 1);
			if (params[15] != newDir) {
				turnTo(newDir);
			}
		}
	}

	/**
	 * Offsets are relative to the hero's position. Example: bounds 10,20,30,60 at position 18,60
	 * give offsetX 2, offsetY 0 and arrowHeight 40.
	 */
	private void computeArrowOffset() {
		short[] rect = getBounds();
		offsetX = (rect[0] + ((rect[2] - rect[0]) >> 1))
				- params[8];
		offsetY = rect[3] - params[9];
		arrowHeight = rect[3] - rect[1];
	}

	/**
	 * Uncharged, the shared chargeTime counts down from 60 and then sets the charge; once charged
	 * and ready, it starts over. A shot fires whenever the attack frame is reached, charged or
	 * not.
	 */
	private void updateCharge() {
		if (chargeState == 0) {
			chargeTime--;
			if (chargeTime <= 0) {
				chargeState = 1;
			}
		} else if (chargeState == 1) {
			if (isReady()) {
				chargeState = 0;
				chargeTime = 60;
			}
		}

		if (isAttackReady()) {
			fireArrow();
		}
	}

	/**
	 * With no enemy, the aiming state gives up on the 17th call since updateFrame last reset
	 * idleCounter.
	 */
	private void updateIdleTarget() {
		if (enemy == null) {
			if (idleCounter++ > 15) {
				setState((short) 0);
			}
		}
	}

	private int idleCounter = 0;

	/**
	 * The dash toward the Locator target runs on attack frames, and the area attack hits once the
	 * dash is done.
	 */
	public final void updateAttack() {
		if (pendingAction == -1 && isReady())
			setState((short) 0);
		if (isAttackReady()) {
			dashTo(params[15], getZ(), targetX, targetY);
			if (isDone()) {
				attackNearby();
			}
		}
	}

	/**
	 * direction is the static value set by receiveAttack. When the reaction ends, subAction picks
	 * idle or state 11, and both subAction and stage are reset.
	 */
	public final void updateHurt() {
		switch (direction) {
			case 2:
				knockDown();
				break;
			default:
				recoil();
				break;
		}
		if (isReady()) {
			if (subAction == 0) {
				setState((short) 0);
			} else {
				setState((short) 11);
			}
			subAction = stage = 0;
		}
	}

	public final void handleRelease() {
		if (isReady()) {
			setState((short) 0);
		}
	}

	/**
	 * Loops so one large gain can raise several levels. Example: 250 experience at level 1
	 * (threshold 100) reaches level 2 (threshold 105) and level 3 (threshold 120), leaving 45. At
	 * level 45 experience is still consumed without a rise. Returns the last level, or -1 if none.
	 */
	public final int levelUpCheck() {
		short level = -1;

		while ((stats[10] >= stats[48] && stats[48] > 0)) {
			stats[10] -= stats[48];

			if ((level = (short) stats[9]) < 45) {
				level++;
				showText(0, "升至" + level + "级");
			} else
				showText(0, "已升至最高45等级");

			setLevel(level);
			if (levelListener != null)
				levelListener.levelChanged(level - 1);
			if (params[3] != 12)
				setState((short) 12);
			stats[49]++;
		}

		return level;
	}

	/**
	 * Clears the two per-skill counters for a slot: stats[76+slot] and the hit stack
	 * stats[80+slot].
	 */
	public final void resetSkillCounters(int slot) {
		stats[76 + slot] = 0;
		stats[80 + slot] = 0;
	}

	/**
	 * The defeated unit's stats[10] is the reward.
	 */
	public final void gainExp(Unit unit) {
		int exp = unit.stats[10];

		if (doubleExp)
			exp <<= 1;
		stats[10] += exp;
		levelUpCheck();
	}

	public static int chargeTime = 60;

	/**
	 * Example: level 5 gives stats[6] 480 and stats[5] the full getMaxHp(), stats[17] 50 and
	 * stats[18] 9 plus the bonuses of running buffs, and stats[48] 180. Only level 1 sets stats[58].
	 */
	public final void setLevel(int target) {
		stats[9] = target;

		if (target == 1) {
			stats[6] = 200;
			stats[5] = 200;
			stats[58] = 15;
		} else {
			stats[6] = 200 + (target - 1) * 70;
			stats[5] = getMaxHp();
		}
		stats[17] = 30 + (target - 1) * 5;
		stats[18] = 5 + (target - 1) * 1;
		for (int i = 0; i < buffTimers.length; i++)
			if (buffTimers[i] > 0) {
				stats[17] += buffStats[i][0];
				stats[18] += buffStats[i][1];
			}
		// Example: level 10 needs 100 + 5 × 81 = 505 experience.
		stats[48] = 100 + 5 * (target - 1) * (target - 1);
	}

	/**
	 * Compared by identity in attackInArea, where it means the hero's own bounds.
	 */
	private static final short[] EMPTY_SHORTS = new short[0];

	/**
	 * Skips inactive, dead, removed or non-kind-1 units, hurt boxes with zero width or height, and
	 * units off screen. Each hit shows an effect chosen by weapon type, and each kill adds 5
	 * gauge. Any hit adds 1 more gauge and raises the active skill's hit stack toward its
	 * next-level value 17.
	 */
	private int attackInArea(short[] area) {
		short[] targets = null;
		short[] targetRect = null;

		int applied = 0;

		if (area == EMPTY_SHORTS)
			targets = getBounds();
		else
			targets = area;
		for (int i = 0; i < Game.visibleCount; i++) {
			Unit unit = null;

			if ((unit = Game.units[Game.visibleIndices[i]]) != null) {
				if (!unit.hasFlag(Unit.FLAG_ACTIVE)
						|| (Game.kindFlags[unit.params[0]] & 1) != 1
						|| unit.hasFlag(Unit.FLAG_DEAD)
						|| unit.hasFlag(Unit.FLAG_REMOVED)
						|| ((targetRect = unit.getHurtBox())[0] == targetRect[2] || targetRect[1] == targetRect[3])) {
					continue;
				}
				if (!TextRenderer.intersects(targets, targetRect)) {
					continue;
				}

				if (!TextRenderer.contains(unit.getPosX(), unit.getPosY(),
						Camera.bounds)) {
					continue;
				}

				enemy = (Enemy) unit;

				if (enemy.receiveHit(this)) {
					applied++;

					int str = 0, dex = 0;

					switch (Building.itemData[stats[51]][13]) {
						case 0:
							str = 11;
							dex = 0;
							break;

						case 1:
							str = 25;
							dex = 2;
							break;

						case 2:
							str = 18;
							dex = 1;
							break;

						case 3:
							str = 32;
							dex = 3;
							break;
					}
					enemy.showHitEffect(GameSettings.fxSprite, str);
					enemy.setHitSlot(GameSettings.fxSprite, dex);
					if (unit.hasFlag(Unit.FLAG_DEAD)) {
						stats[66] = Math.min(stats[66] + 5, stats[67]);
						enemy = null;
					}
				}
			}
		}

		if (applied > 0) {
			if (stats[66] < stats[67])
				stats[66]++;

			if (activeSlot >= 0) {
				if (!SkillBook.isMaxed(activeSlot)) {
					int maxStack = SkillBook.getValueAt(activeSlot,
							SkillBook.getLevel(activeSlot) + 1, 17);
					if (stats[80 + activeSlot] < maxStack) {
						stats[80 + activeSlot] += applied;
					} else {
						stats[80 + activeSlot] = maxStack;
					}
				}
			}
		}

		return applied;
	}

	public final int attackNearby() {
		return attackInArea(EMPTY_SHORTS);
	}

	/**
	 * States 0, 2, 3, 4 and 9 count as free; all others do not.
	 */
	public final boolean isFreeState() {
		switch (params[3]) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 9:
				return true;
			default:
				return false;
		}
	}

	/**
	 * An active skill slot supplies its value 11; otherwise the value is stats[17] plus stats[19].
	 */
	public final int getRange() {
		if (activeSlot >= 0) {
			return SkillBook.getValue(activeSlot, 11);
		}
		return stats[17] + stats[19];
	}

	public static final void initGrid() {
		grid = new short[4][4];
	}

	public final void clearSavedFlags() {
		for (int i = 0; i < savedFlags.length; i++)
			savedFlags[i] = -1;
	}

	public final void saveFlags(DataOutputStream dos) throws Exception {
		TextRenderer.writeInts(savedFlags, dos);
	}

	/**
	 * Clears the current array, then replaces it with the array read from the stream.
	 */
	public final void loadFlags(DataInputStream dis) throws Exception {
		clearSavedFlags();
		savedFlags = TextRenderer.readInts(dis);
	}

	/**
	 * Only a full gauge in stage 0 or 1 promotes the combo to stage 2..5 according to weapon type,
	 * and it sets the static levelledUp flag.
	 */
	private boolean tryBreakthrough() {
		chargeState = 0;
		stage = stage >= 2 ? 0 : stage;
		if (stats[66] >= stats[67] && stage < 2) {
			switch (Building.itemData[stats[51]][13]) {
				case 0:
					stage = 2;
					break;

				case 1:
					stage = 3;
					break;

				case 2:
					stage = 4;
					break;

				case 3:
					stage = 5;
					break;
			}

			levelledUp = true;
			return true;
		}
		return false;
	}

	private boolean releasing = false;

	/**
	 * Attacks each update while swinging or ready; hit pause lengthens the animation. On the last
	 * frame of a swing, a press during it advances stage 0 to 1 or tries the breakthrough from
	 * stage 1, and otherwise the swing ends. On the attack frame, breakthrough stages hit directly
	 * and hold actionTimer for the hit pause, while normal stages start a trail.
	 */
	public final void updateState() {
		if (paused)
			queueAction((byte) -1);
		if (pendingAction == 4)
			releasing = true;
		if (this.inState((short) 5) || isReady())
			attackNearby();
		if (!isStopped() && getHitPause() > 0) {
			animState[1] += getHitPause();
		}
		if (params[3] != 5)
			return;
		if (isLastFrame()) {
			if (releasing) {
				if (stage == 0) {
					stage++;
				} else if (stage == 1 && !tryBreakthrough()) {
					stage = 0;
				}
				setState((short) 5);
			} else {
				if (critPending)
					critPending = false;
				// Skill slot 3 restores the stored facing when it finishes.
				if (activeSlot == 3)
					turnTo((short) getStoredDir());
				activeSlot = -1;
				setState((short) 0);
				stage = 0;
			}
		}
		if (isAttackReady()) {
			startStrike();
			if (stage >= 2) {
				int d = 0;
				if (attackNearby() > 0) {
					if ((d = getHitPause()) > 0) {
						actionTimer = d;
					}
				}
			} else {
				startTrail();
			}
		}
		super.updateState();
	}

	/**
	 * Runs after update: syncs projectiles, keeps the target marker on the enemy, and moves the
	 * trail hit box from screen to world coordinates before applying it. Leaving state 5 or
	 * becoming ready ends the trail.
	 */
	public final void postUpdate() {
		Projectile.syncAll();
		updateEnemyLink();

		if (inState((short) 5) && trailActive && !isReady()) {
			trail.advance();
			if (trail.hasHitBox()) {
				short[] box;
				TextRenderer.offsetRect(box = trail.getHitBox(), Camera.getX(),
						Camera.getY());
				attackInArea(box);
			}
			return;
		}
		trailActive = false;
	}
}
