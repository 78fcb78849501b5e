/*
 * Loads a sprite sheet from a stream, either as a single image or as one PNG plus a set of
 * palettes. In palette mode, setPalette rewrites the PNG's palette chunk with the chosen palette,
 * recomputes that chunk's CRC, creates the image and caches it per index. Once every palette is
 * cached, the raw bytes are dropped. draw cuts a frame from the current image, using the per-frame
 * size and source-position tables.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	/**
	 * True when the first byte read is 0. Only then are the frame size and source position tables
	 * read.
	 */
	private boolean compressed;
	private short num;
	/**
	 * Pairs of width and height, one pair per frame, at indexes 2i and 2i+1.
	 */
	private short[] frameRect;
	private short[] sourceRect;
	private byte numPalttes;
	private short palttePictureLength;
	/**
	 * numPalttes blocks of palttePictureLength bytes each. Block i starts at i * length.
	 */
	private byte[] palltteData;
	private byte[] pngRawData;
	private Image[] allPalttes;
	private Image[] frames;
	/**
	 * Index of the current palette. read sets it to -1 before the first switch.
	 */
	private int palette;
	private Image now;
	private boolean loaded;
	private static int[] crcLookupTable;

	public final void setPalette(int index) {
		if (palttePictureLength <= 0)
			return; // 不使用调色板图片的模式
		if (index == palette)
			return; // 无需切换
		if (index < 0 || index >= numPalttes) // 调色板图片索引超出了图片的总数
			throw new IllegalArgumentException(
					"ContractionMLG->setPallette():Pallette index is illegal!");
		if (index == palette) // 调色板图片索引没变
			return;
		palette = index;
		// now is cleared before the image for the new index is looked up or built.
		now = null;
		if (!loaded)
			if (allPalttes[palette] != null) { // 加载过的调色板
				now = allPalttes[palette];
			} else { // 未加载过的调色板
						// 将该调色板数据写入PNG数据
				patchPngPalette(pngRawData, palltteData, palette, palttePictureLength);
				// 创建新的调色板图片对象
				now = allPalttes[palette] = Image.createImage(pngRawData, 0, pngRawData.length);
				// 判断调色板是否都已经加载了，是的的话删除多余数据
				for (int i = 0; i < numPalttes; i++) {
					if (allPalttes[i] == null)
						return;
				}
				palltteData = null;
				pngRawData = null;
			}
	}

	/**
	 * @param data    PNG文件数据
	 * @param palette 调色板数据
	 * @param index   调色板图片的索引
	 * @param length  调色板段的长度
	 */
	private void patchPngPalette(byte[] data, byte[] palette, int index, int length) {
		// Offset 8 skips the PNG signature.
		int offset = 8;// 指向PNG文件头之后位置
		int chunkLength = 0;
		// 遍历块，找到调色段
		while (true) {
			// Chunk lengths are stored big-endian.
			chunkLength = ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16)
					+ ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
			if (data[offset + 4] == 80 && data[offset + 5] == 76 && data[offset + 6] == 84 && data[offset + 7] == 69) {
				// Overwrites the chunk data in place with one palette block, so each block must be
				// exactly chunkLength bytes. The data must contain this chunk, because the loop
				// has no other exit.
				System.arraycopy(palette, index * length, data, offset + 4 + 4, chunkLength);
				// The PNG chunk CRC covers the 4 type bytes plus the data.
				writeCrc(data, offset + 4, 4 + chunkLength);
				return;
			}
			// Each chunk is 4 length bytes, 4 type bytes, the data and 4 CRC bytes. A 13-byte
			// first chunk moves the offset from 8 to 33.
			offset += 8 + chunkLength + 4; // 指向下一个块的位置
		}
	}

	// 创建PNG CRC查找表
	private static void buildCrcTable() {
		// Standard reflected CRC-32 table, one entry per byte value.
		crcLookupTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int temp = i;
			for (int k = 0; k < 8; k++) {
				if ((temp & 1) == 1)
					temp = -306674912 ^ temp >>> 1;
				else
					temp >>>= 1;
			}
			crcLookupTable[i] = temp;
		}
	}

	// 计算标准CRC32并写到数据段之后
	private static void writeCrc(byte[] bytes, int offset, int length) {
		// Starts at all ones and is inverted at the end, as standard CRC-32 requires.
		int crc = -1;
		int max = length + offset;
		if (crcLookupTable == null)
			buildCrcTable();
		for (int k = offset; k < max; k++) {
			crc = crcLookupTable[((crc ^ bytes[k] & 255) & 255)] ^ crc >>> 8;
		}
		crc = crc ^ -1;
		// Writes the CRC big-endian right after the covered bytes, which is the chunk's CRC field.
		bytes[max] = (byte) ((crc & -16777216) >> 24);
		bytes[max + 1] = (byte) ((crc & 16711680) >> 16);
		bytes[max + 2] = (byte) ((crc & 65280) >> 8);
		bytes[max + 3] = (byte) (crc & 255);
	}

	public final void draw(Graphics g, int frameIndex, int scrX, int scrY, int clipWidth, int clipHeight,
			int scaleX, int scaleY) {
		// A negative clip size means use the frame's full width or height.
		if (clipWidth < 0)
			clipWidth = frameRect[frameIndex << 1];
		if (clipHeight < 0)
			clipHeight = frameRect[(frameIndex << 1) + 1];
		if (now == null) {
			// frames holds one block of num images per palette, so frame f under palette p is at f
			// + num * p.
			TextRenderer.drawImage(g, frames[frameIndex + num * palette], 0, 0, clipWidth, clipHeight, scrX, scrY,
					scaleX, scaleY);
			return;
		}
		short srcX = sourceRect[frameIndex << 1];
		short srcY = sourceRect[(frameIndex << 1) + 1];
		TextRenderer.drawImage(g, now, srcX, srcY, clipWidth, clipHeight, scrX, scrY, scaleX, scaleY);
	}

	public final int getFrameWidth(int frameIndex) {
		return frameRect[frameIndex << 1];
	}

	public final int getFrameHeight(int frameIndex) {
		return frameRect[(frameIndex << 1) + 1];
	}

	public static final SpriteSheet read(DataInputStream in) throws Exception {
		SpriteSheet sheet;
		(sheet = new SpriteSheet()).compressed = in.readByte() == 0;
		sheet.num = in.readShort();
		if (sheet.compressed) {
			// 读取 SpriteSheetData 矩形数据
			sheet.frameRect = new short[sheet.num << 1];
			for (int i = 0; i < sheet.num; i++) {
				sheet.frameRect[i << 1] = in.readShort();
				sheet.frameRect[(i << 1) + 1] = in.readShort();
			}
			// 读取 SpriteSheetData 坐标数据
			sheet.sourceRect = new short[sheet.num << 1];
			for (int i = 0; i < sheet.num; i++) {
				sheet.sourceRect[i << 1] = in.readShort();
				sheet.sourceRect[(i << 1) + 1] = in.readShort();
			}
		}
		// 读取调色板数量和长度
		sheet.numPalttes = in.readByte();
		sheet.allPalttes = new Image[sheet.numPalttes];
		sheet.palttePictureLength = in.readShort();
		if (sheet.palttePictureLength > 0) {
			// 读取调色板文件数据
			sheet.palltteData = new byte[sheet.numPalttes * sheet.palttePictureLength];
			in.readFully(sheet.palltteData);
			// 读取PNG数据
			sheet.pngRawData = new byte[in.readInt()];
			in.readFully(sheet.pngRawData);
			// 创建缓存SpriteSheet数据所需要的对象
			sheet.frames = new Image[sheet.num * sheet.numPalttes];
			// 使用调色板切换0号调色板
			sheet.palette = -1;
			sheet.setPalette(0);
		} else {
			// 读取文件数据
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			// Without palettes the sheet uses this one image, and setPalette returns at its first
			// check.
			sheet.now = Image.createImage(data, 0, data.length);
		}
		return sheet;
	}

    public final void release() {
		frameRect = null;
		sourceRect = null;
		palltteData = null;
		pngRawData = null;
		allPalttes = null;
		frames = null;
		palltteData = null;
		pngRawData = null;
		now = null;
		frames = null;
	}

}
