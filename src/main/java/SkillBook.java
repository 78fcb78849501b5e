/**
 * progress[slot][0] is the level of each of the four skills. Column values grow by their base each
 * level: 11 attack, 17 hit cap.
 */
public final class SkillBook {
	private static final short[] BASE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 10};
	private static final int MAX_LEVEL = 5;

	public static short[][] progress = {{0}, {0}, {0}, {0}};

	public static final boolean isMaxed(int slot) {
		return getLevel(slot) >= MAX_LEVEL;
	}

	public static final int getLevel(int slot) {
		return progress[slot][0];
	}

	public static final int getValue(int slot, int column) {
		return getValueAt(slot, getLevel(slot), column);
	}

	public static final int getValueAt(int slot, int level, int column) {
		return BASE[column] * (level + 1);
	}
}
