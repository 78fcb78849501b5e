/*
 * Holds the item catalogue and item instances. A static table keyed by id supplies defaults, and
 * create copies a row into a new item with its own uid. read and write carry an item through a
 * save, and enhance spends materials from Game.player.stats to raise an item's level.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * An item. Columns of itemData and attributes: 0 id, 1 slot, 2 price, 3 top level, 4 soul value,
 * 5 sword attack, 6 defence, 7 level, 8 bow attack, 12 HP, 13 weapon type, 14..22 materials needed
 * to refine.
 */
public final class Building {
	private static final short[][] ITEMS = {
			{0, 0, 100, 3, 5, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
			{1, 0, 300, 3, 10, 20, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 3, 1, 0, 0, 0, 0, 0},
			{2, 0, 600, 3, 20, 35, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 4, 2, 1, 0, 0, 0, 0},
			{3, 0, 900, 3, 30, 50, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 4, 2, 2, 0, 0, 0, 1},
			{20, 1, 150, 3, 5, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 1, 0},
			{21, 1, 500, 3, 15, 0, 0, 0, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 0, 2, 0},
			{40, 2, 120, 3, 5, 0, 3, 0, 0, 0, 0, 0, 20, 0, 2, 0, 0, 0, 0, 0, 1, 0, 0},
			{41, 2, 450, 0, 15, 0, 6, 0, 0, 0, 0, 0, 60, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0}};
	private static final String[] NAMES = {"铁剑", "青铜剑", "钢刀", "战斧", "猎弓", "长弓", "护身符", "玉佩"};
	private static final String[] DESCRIPTIONS = {"普通的铁剑", "青铜铸成的剑", "锋利的钢刀", "沉重的战斧",
			"猎人用的弓", "射程很远的长弓", "能保护主人的护符", "温润的玉佩"};

	/**
	 * itemData is indexed by item id, so ids up to 41 fit; ids missing from the table stay null.
	 */
	public static final short[][] itemData = new short[42][];
	public static final byte[][] slotStats = {{5}, {8}, {12, 6}};
	public static final byte[] statIndex = new byte[23];
	public static final short[] spriteIds = new short[42];
	public static final short[] iconFrames = new short[42];
	public static final byte[] materialSlots = new byte[23];
	public static final String[] materialNames = new String[23];
	private static int nextUid;

	static {
		for (int i = 0; i < ITEMS.length; i++) {
			itemData[ITEMS[i][0]] = ITEMS[i];
			// spriteIds maps an id back to its table row, and that row number indexes NAMES and
			// DESCRIPTIONS.
			spriteIds[ITEMS[i][0]] = (short) i;
			iconFrames[ITEMS[i][0]] = 1;
		}
		statIndex[5] = 19;
		statIndex[6] = 85;
		statIndex[8] = 20;
		statIndex[12] = 5;
		// Material columns 14 to 22 take Gem entries 2 to 10 for their player stat slot and name.
		for (int i = 14; i <= 22; i++) {
			materialSlots[i] = (byte) Gem.stackOffsets[i - 12];
			materialNames[i] = Gem.gemNames[i - 12];
		}
	}

	public short id;
	public int slot;
	public int uid;
	public int acquiredTime;
	public short[] attributes;

	public static final Building create(int id) {
		Building b = new Building();
		b.id = (short) id;
		b.attributes = new short[itemData[id].length];
		// The row is copied so that enhance changes this item only, not the shared table.
		System.arraycopy(itemData[id], 0, b.attributes, 0, b.attributes.length);
		b.slot = b.attributes[1];
		b.uid = ++nextUid;
		return b;
	}

	/** A fresh item of every id that goes in the slot. */
	public static final Vector listByType(short type) {
		Vector v = new Vector();
		for (int i = 0; i < ITEMS.length; i++)
			if (ITEMS[i][1] == type)
				v.addElement(create(ITEMS[i][0]));
		return v;
	}

	public final void read(DataInputStream dis) throws Exception {
		uid = dis.readInt();
		acquiredTime = dis.readInt();
		attributes = TextRenderer.readShorts(dis);
		// Keeping nextUid at the highest loaded uid stops items created later from reusing a saved
		// uid.
		nextUid = Math.max(nextUid, uid);
	}

	public final void write(DataOutputStream dos) throws Exception {
		dos.writeInt(uid);
		dos.writeInt(acquiredTime);
		TextRenderer.writeShorts(attributes, dos);
	}

	public final String getName() {
		return NAMES[spriteIds[id]];
	}

	public final String getDescription() {
		return DESCRIPTIONS[spriteIds[id]] + "，" + getAttributeText();
	}

	public final String getStatusText() {
		return attributes[7] > 0 ? "强化+" + attributes[7] : "未强化";
	}

	public final String getAttributeText() {
		switch (slot) {
			case 0:
				return "攻击+" + attributes[5];
			case 1:
				return "攻击+" + attributes[8];
			default:
				return "防御+" + attributes[6] + " 生命+" + attributes[12];
		}
	}

	public final int getPrice() {
		return attributes[2];
	}

	public final int getStat(byte stat) {
		return attributes[stat];
	}

	public final short getSoulValue() {
		// Soul value grows with level: base 5 at level 2 gives 5 * 3 = 15.
		return (short) (attributes[4] * (attributes[7] + 1));
	}

	/**
	 * Spends the materials, then succeeds with 70% less 10% per level. Codes: 0 failed, 1 already
	 * at top level, 2 success, 3 cannot upgrade.
	 */
	public final int enhance() {
		if (attributes[3] == 0)
			return 3;
		if (attributes[7] >= attributes[3])
			return 1;
		// Materials are taken before the roll, so a failed attempt still costs them.
		for (int i = 14; i <= 22; i++)
			Game.player.stats[materialSlots[i]] -= attributes[i];
		// At level 2 the threshold is 50, so a roll from TextRenderer.random(100) of 50 or more
		// fails.
		if (TextRenderer.random(100) >= 70 - attributes[7] * 10)
			return 0;
		attributes[7]++;
		// Each stat rises by a fifth, rounded down: attack 50 becomes 60, while a defence of 3
		// stays 3.
		attributes[5] += attributes[5] / 5;
		attributes[6] += attributes[6] / 5;
		attributes[8] += attributes[8] / 5;
		return 2;
	}
}
