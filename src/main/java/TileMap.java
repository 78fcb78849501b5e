import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Layer 0 holds the ground tiles, layer 1 the blocking cells and layer 2 the slot of the unit that
 * stands on a cell (-1 for none).
 */
public final class TileMap {
	private static final int[] TILE_COLORS = {0x5a9a3a, 0x6e5a3c, 0x3a6ab0, 0xb09a6a};
	private static final boolean[] TILE_BLOCKS = {false, true, true, false};

	public static int width, height;
	private static byte[][] layers;

	public static final void load(DataInputStream in) throws Exception {
		width = in.readShort();
		height = in.readShort();
		layers = new byte[3][width * height];
		in.readFully(layers[0]);
		for (int i = 0; i < layers[0].length; i++) {
			layers[1][i] = (byte) (TILE_BLOCKS[layers[0][i]] ? 1 : 0);
			layers[2][i] = -1;
		}
	}

	public static final int tileWidth() {
		return 16;
	}

	public static final int tileHeight() {
		return 16;
	}

	/** 0 when the point is free; outside the map, walls and units on layer 2 block. */
	public static final int blockAt(int x, int y) {
		if (getLayer((byte) 1, x, y) != 0)
			return 1;
		return getLayer((byte) 2, x, y) >= 0 ? 2 : 0;
	}

	private static int cell(int x, int y) {
		return y / tileHeight() * width + x / tileWidth();
	}

	/** -1 outside the map. */
	public static final int getLayer(byte layer, int x, int y) {
		return x < 0 || y < 0 || x >= width * tileWidth() || y >= height * tileHeight() ? -1 : layers[layer][cell(x, y)];
	}

	public static final void setLayer(byte layer, int x, int y, byte value) {
		layers[layer][cell(x, y)] = value;
	}

	public static final void paint(Graphics g) {
		int x0 = Camera.getX() / tileWidth(), y0 = Camera.getY() / tileHeight();
		for (int ty = y0; ty < height && ty <= y0 + Game.screenHeight / tileHeight(); ty++)
			for (int tx = x0; tx < width && tx <= x0 + Game.screenWidth / tileWidth(); tx++) {
				g.setColor(TILE_COLORS[layers[0][ty * width + tx]]);
				g.fillRect(tx * tileWidth() - Camera.getX(), ty * tileHeight() - Camera.getY(), tileWidth(), tileHeight());
			}
	}
}
