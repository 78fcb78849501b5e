/**
 * A block on one cell of layer 2 that the hero pushes or pulls a tile at a time.
 */
public final class Pushable extends Unit {
	/** The block and its pusher move one tile in dir when both cells ahead are free. */
	public final void push(Unit pusher, byte dir) {
		int dx = Direction.dx[dir] * TileMap.tileWidth(), dy = Direction.dy[dir] * TileMap.tileHeight();
		TileMap.setLayer((byte) 2, params[8], params[9], (byte) -1);
		if (TileMap.blockAt(params[8] + dx, params[9] + dy) == 0
				&& TileMap.blockAt(pusher.params[8] + dx, pusher.params[9] + dy) == 0) {
			params[8] += dx;
			params[9] += dy;
			pusher.params[8] += dx;
			pusher.params[9] += dy;
		}
		TileMap.setLayer((byte) 2, params[8], params[9], (byte) params[1]);
	}
}
