/**
 * Facings: 0 left, 1 right, 2 up, 3 down, 4 up-left, 5 up-right, 6 down-left, 7 down-right.
 */
public final class Direction {
	public static final short[] angles = {180, 0, 270, 90, 225, 315, 135, 45};
	public static final byte[] dx = {-1, 1, 0, 0, -1, 1, -1, 1};
	public static final byte[] dy = {0, 0, -1, 1, -1, -1, 1, 1};
	/** Facing of each 45 degree sector, starting at 0 degrees (right) and turning clockwise. */
	public static final byte[] sectors = {1, 7, 3, 6, 0, 4, 2, 5};

	public static final int opposite(int dir) {
		return dir ^ 1;
	}
}
