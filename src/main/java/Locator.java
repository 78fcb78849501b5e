public final class Locator {
	/** Dash target: three tiles ahead in the facing. */
	public static final int[] targetFor(short dir, short x, short y, int classId) {
		return new int[] {x + Direction.dx[dir] * 3 * TileMap.tileWidth(), y + Direction.dy[dir] * 3 * TileMap.tileHeight()};
	}
}
