public final class Camera {
	/** The view in world coordinates {x1, y1, x2, y2}. */
	public static short[] bounds = new short[4];

	public static final int getX() {
		return bounds[0];
	}

	public static final int getY() {
		return bounds[1];
	}

	/** Centres the view on the unit, kept inside the map. */
	public static final void follow(Unit unit) {
		int x = Math.max(0, Math.min(unit.params[8] - (Game.screenWidth >> 1), TileMap.width * TileMap.tileWidth() - Game.screenWidth));
		int y = Math.max(0, Math.min(unit.params[9] - (Game.screenHeight >> 1), TileMap.height * TileMap.tileHeight() - Game.screenHeight));
		bounds[0] = (short) x;
		bounds[1] = (short) y;
		bounds[2] = (short) (x + Game.screenWidth);
		bounds[3] = (short) (y + Game.screenHeight);
	}
}
