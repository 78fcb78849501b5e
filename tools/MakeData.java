/*
 * Generates the game's binary resources with big-endian DataOutputStream writes: a sprite pack of
 * animation paths followed by one single-colour sheet per colour, two tile maps with their units,
 * one quest, five scripts and plain HUD PNGs. Records are preceded by counts, lengths or offset
 * tables so a reader can step through them. The Script class builds command bytes that scripts()
 * then frames with lengths.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources: the sprite pack with plain single-colour
 * placeholder sheets, the maps, the quests, the scripts and the HUD images. Run from the project
 * root: java tools/MakeData.java
 */
public class MakeData {
	static final String OUT = "src/main/resources/";
	/**
	 * One placeholder sheet is written per colour, so sheet indices run 0 to 9.
	 */
	static final int[] SHEET_COLORS = {0x3060e0, 0xd03030, 0xe0c020, 0x30b040, 0x909090, 0xf0f0f0, 0x30d0d0, 0xe08030, 0xe040e0, 0x8a5a2a};
	/**
	 * Frame sizes as width and height, picked by the size index in each frame; size 0 is 16 by 44.
	 */
	static final int[][] SIZES = {{16, 44}, {20, 20}, {8, 8}, {12, 12}, {32, 32}, {24, 16}, {4, 4}, {16, 16}, {16, 8}};
	static final int[] NO_HIT = {0, 0, 0, 0};

	public static void main(String[] args) throws Exception {
		sprites();
		maps();
		quests();
		scripts();
		image("red", 80, 6, 0xd02020);
		image("lv", 20, 12, 0xf0d040);
		image("level_num", 80, 12, 0xf0f0f0);
		image("jian", 50, 100, 0x40c0f0);
		image("priceNumber", 70, 10, 0xf0d040);
		image("propertyNumber", 70, 10, 0xf0f0f0);
		image("ok", 35, 26, 0x40a040);
		image("back", 35, 26, 0xa04040);
		image("range", 32, 32, 0x40f040);
		image("brange", 48, 48, 0x40f040);
	}

	static byte[] png(int w, int h, int color) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void image(String name, int w, int h, int color) throws Exception {
		try (FileOutputStream f = new FileOutputStream(OUT + name + ".png")) {
			f.write(png(w, h, color));
		}
	}

	/** One frame: sheet, size, dx, dy, ticks, id, hit box. */
	static short[] frame(int sheet, int size, int dx, int dy, int ticks, int id, int[] hit) {
		return new short[] {(short) sheet, (short) size, (short) dx, (short) dy, (short) ticks, (short) id,
				(short) hit[0], (short) hit[1], (short) hit[2], (short) hit[3]};
	}

	/** An animation of n frames; frame hitFrame (if >= 0) carries hit and id. */
	static List<short[]> anim(int n, int sheet, int size, int ticks, int hitFrame, int id, int[] hit) {
		List<short[]> frames = new ArrayList<>();
		int w = SIZES[size][0], h = SIZES[size][1];
		boolean feet = size == 0 || size == 7 && sheet == 9;
		// Size 0, and size 7 on sheet 9, anchor at the feet with dy of -h; other sizes are
		// centred. For example, size 0 gives dx -8 and dy -44, and size 2 gives -4 and -4. Only
		// frame hitFrame carries the id and hit box, so -1 yields an animation with neither.
		for (int i = 0; i < n; i++)
			frames.add(frame(sheet, size, -w / 2, feet ? -h : -h / 2, ticks, i == hitFrame ? id : 0, i == hitFrame ? hit : NO_HIT));
		return frames;
	}

	static byte[] path(List<List<short[]>> anims) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Path layout: a short animation count, then for each animation a byte frame count and ten
		// shorts per frame; the byte caps an animation at 255 frames.
		out.writeShort(anims.size());
		for (List<short[]> a : anims) {
			out.writeByte(a.size());
			for (short[] f : a)
				for (short v : f)
					out.writeShort(v);
		}
		return bytes.toByteArray();
	}

	static List<List<short[]>> many(int count, int n, int sheet, int size, int ticks) {
		List<List<short[]>> anims = new ArrayList<>();
		for (int i = 0; i < count; i++)
			anims.add(anim(n, sheet, size, ticks, -1, 0, NO_HIT));
		return anims;
	}

	static List<List<short[]>> fighter(int sheet, int size) {
		// Five two-frame animations, then slot 2 becomes three frames with a hit box on frame 1,
		// slot 3 a single frame and slot 4 three frames.
		List<List<short[]>> a = many(5, 2, sheet, size, 3);
		a.set(2, anim(3, sheet, size, 3, 1, 0, new int[] {-14, -44, 14, 2}));
		a.set(3, anim(1, sheet, size, 2, -1, 0, NO_HIT));
		a.set(4, anim(3, sheet, size, 3, -1, 0, NO_HIT));
		return a;
	}

	static void sprites() throws Exception {
		// 86 slots; only those set below get data, and each null one is written as an empty path.
		byte[][] paths = new byte[86][];
		paths[0] = path(many(31, 1, 7, 3, 4));
		List<List<short[]>> hero = many(94, 2, 0, 0, 3);
		// Animations 9 to 33 and 80 to 84 get three frames, with id 39 and a hit box on the middle
		// frame.
		for (int i = 0; i < 94; i++)
			if (i >= 9 && i <= 33 || i >= 80 && i <= 84)
				hero.set(i, anim(3, 0, 0, 3, 1, 39, new int[] {-12, -44, 12, 4}));
		for (int i = 43; i <= 45; i++)
			hero.set(i, anim(3, 0, 0, 4, -1, 0, NO_HIT));
		paths[1] = path(hero);
		paths[2] = path(many(1, 6, 5, 1, 2));
		paths[3] = path(fighter(1, 0));
		List<List<short[]>> drops = many(31, 1, 2, 2, 3);
		for (int i = 0; i < 30; i += 2)
			drops.set(i, anim(2, 2, 2, 2, -1, 0, NO_HIT));
		paths[4] = path(drops);
		paths[5] = path(many(3, 2, 3, 0, 4));
		paths[6] = path(many(1, 1, 4, 7, 4));
		paths[7] = path(many(1, 2, 6, 3, 5));
		paths[8] = path(many(1, 2, 6, 8, 5));
		paths[9] = path(many(1, 1, 8, 6, 5));
		paths[10] = path(fighter(9, 7));
		List<List<short[]>> bubbles = many(11, 2, 8, 2, 3);
		for (int i = 8; i <= 10; i++)
			bubbles.set(i, anim(1, 8, 5, 3, -1, 0, NO_HIT));
		paths[83] = path(bubbles);
		paths[84] = path(many(7, 2, 8, 2, 3));
		List<List<short[]>> fx = many(40, 3, 5, 3, 2);
		// Among 12 to 38 this skips 18, 25 and 32, which keep the default three frames with no hit
		// box.
		for (int i = 12; i <= 38; i++)
			if (i % 7 != 4)
				fx.set(i, anim(3, 5, 4, 2, 1, 0, new int[] {-20, -20, 20, 20}));
		for (int i = 7; i <= 10; i++)
			fx.set(i, anim(2, 5, 2, 2, -1, 0, NO_HIT));
		fx.set(39, anim(1, 5, 6, 2, -1, 0, NO_HIT));
		paths[85] = path(fx);
		// An empty list serialises to the two bytes of a zero count.
		byte[] empty = path(new ArrayList<>());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(paths.length);
		out.writeShort(SHEET_COLORS.length);
		int offset = 0;
		// The offset table has one more entry than there are paths, the last being the total. For
		// example, it starts 0, len0, len0+len1, so path i spans entries i and i+1.
		for (int i = 0; i <= paths.length; i++) {
			out.writeInt(offset);
			if (i < paths.length)
				offset += (paths[i] == null ? empty : paths[i]).length;
		}
		// Bodies follow in the same order the offsets were summed.
		for (byte[] p : paths)
			out.write(p == null ? empty : p);
		List<byte[]> sheets = new ArrayList<>();
		for (int color : SHEET_COLORS) {
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(s);
			// Each sheet holds a byte 0, the size count and every width and height, a zero pair
			// per size, then a byte 1, a short 0 and the length-prefixed 32 by 48 PNG.
			d.writeByte(0);
			d.writeShort(SIZES.length);
			for (int[] size : SIZES) {
				d.writeShort(size[0]);
				d.writeShort(size[1]);
			}
			for (int i = 0; i < SIZES.length; i++) {
				d.writeShort(0);
				d.writeShort(0);
			}
			d.writeByte(1);
			d.writeShort(0);
			byte[] png = png(32, 48, color);
			d.writeInt(png.length);
			d.write(png);
			sheets.add(s.toByteArray());
		}
		offset = 0;
		// Sheets get the same count-plus-one offset table, restarted from 0, after all path
		// bodies.
		for (int i = 0; i <= sheets.size(); i++) {
			out.writeInt(offset);
			if (i < sheets.size())
				offset += sheets.get(i).length;
		}
		for (byte[] s : sheets)
			out.write(s);
		try (FileOutputStream f = new FileOutputStream(OUT + "sprites.bin")) {
			f.write(bytes.toByteArray());
		}
	}

	/**
	 * SPRITE_OF_TYPE picks the path index written to params[6] for each unit type; CLASS_OF_TYPE
	 * gives the class byte map() writes before each unit.
	 */
	static final int[] SPRITE_OF_TYPE = {1, 3, 10, 5, 4, 6, 7, 8, 9};
	static final int[] CLASS_OF_TYPE = {0, 1, 2, 3, 4, 5, 6, 7, 8};

	/** A unit of type at tile tx, ty with flags and the values from params[16] on. */
	static short[] unit(int type, int tx, int ty, int flags, int... values) {
		// 35 shorts per unit; unset fields stay 0.
		short[] p = new short[35];
		p[0] = (short) type;
		p[2] = (short) flags;
		p[6] = (short) SPRITE_OF_TYPE[type];
		// Units sit at the tile's horizontal centre and 14 pixels down, or 8 for type 5; tile (10,
		// 13) for type 5 gives (168, 216).
		p[8] = (short) (tx * 16 + 8);
		p[9] = (short) (ty * 16 + (type == 5 ? 8 : 14));
		p[15] = 3;
		for (int i = 0; i < values.length; i++)
			p[16 + i] = (short) values[i];
		return p;
	}

	static byte[] map(String rows, int start, List<short[]> units) throws Exception {
		String[] lines = rows.split("\n");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Width comes from the first row; each character is written as its index in .#~=, so any
		// other character becomes -1.
		out.writeShort(lines[0].length());
		out.writeShort(lines.length);
		for (String line : lines)
			for (char c : line.toCharArray())
				out.writeByte(".#~=".indexOf(c));
		// Start is a tile index, row times 20 plus column, so 10 * 20 + 10 is tile (10, 10).
		out.writeShort(start);
		out.writeShort(units.size());
		for (short[] u : units) {
			out.writeByte(CLASS_OF_TYPE[u[0]]);
			out.writeShort(u.length);
			for (short v : u)
				out.writeShort(v);
		}
		return bytes.toByteArray();
	}

	static void maps() throws Exception {
		// Flags 1, 8 and 16 combine to 25.
		int talk = 1 | 8 | 16;
		// params[16..24]: trigger, talkable after, 0, 0, 0, own animation, marker group, marker
		// animation, route; [25] script, [26] step length.
		List<short[]> village = new ArrayList<>();
		village.add(unit(3, 8, 6, talk, 6, 0, 0, 0, 0, -1, -1, -1, -1, 0, 2));
		village.add(unit(3, 12, 6, talk, 6, 0, 0, 0, 0, -1, -1, -1, -1, 1, 2));
		village.add(unit(6, 4, 9, 1 | 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2));
		village.add(unit(5, 10, 13, 1 | 16));
		// The gate's params[17] of 2 * 20 + 10 is forest tile (10, 2), where the hero arrives.
		village.add(unit(7, 10, 22, 1, 1, 2 * 20 + 10));
		// This unit carries marker group 83 and marker animation 8 in params[22] and [23], and
		// script 3.
		village.add(unit(3, 15, 15, talk, 6, 1, 0, 0, 0, 2, 83, 8, 0, 3, 2));
		village.add(unit(8, 4, 18, 1, 0, 2));
		village.add(unit(6, 4, 18, 1 | 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4));
		village.add(unit(8, 8, 6, 1, 0, 99));
		String villageRows = ""
				+ "####################\n"
				+ "#..................#\n"
				+ "#..####....####....#\n"
				+ "#..####....####....#\n"
				+ "#..................#\n"
				+ "#..................#\n"
				+ "#..................#\n"
				+ "#.........=........#\n"
				+ "#.........=........#\n"
				+ "#.........=........#\n"
				+ "#.........=........#\n"
				+ "#.........=........#\n"
				+ "#..................#\n"
				+ "#..................#\n"
				+ "#..................#\n"
				+ "#..................#\n"
				+ "#..................#\n"
				+ "#..................#\n"
				+ "#..................#\n"
				+ "#......~~~.........#\n"
				+ "#......~~~.........#\n"
				+ "#.........=........#\n"
				+ "#.........=........#\n"
				+ "##########=#########";
		// Enemies: params[25] HP, speed, attack, defence, experience, height, priority, drop kind,
		// drop value, attack direction.
		List<short[]> forest = new ArrayList<>();
		// The forest gate leads back to village tile (10, 20).
		forest.add(unit(7, 10, 1, 1, 0, 20 * 20 + 10));
		// Values fill params[16] on: nine zeros, then HP 120, and drop kind 2 with value 20 in
		// params[32] and [33].
		forest.add(unit(1, 6, 8, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 120, 2, 25, 2, 40, 20, 0, 2, 20, 1));
		forest.add(unit(1, 14, 10, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 120, 2, 25, 2, 40, 20, 1, 1, 4, 1));
		forest.add(unit(1, 10, 16, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 600, 2, 70, 10, 150, 20, 2, 0, 1, 2));
		forest.add(unit(2, 4, 14, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 5, 8, 0, 2, 10, 1));
		String forestRows = ""
				+ "##########=#########\n"
				+ "#..................#\n"
				+ "#..#.........#.....#\n"
				+ "#..................#\n"
				+ "#.....#......#.....#\n"
				+ "#..................#\n"
				+ "#..#...............#\n"
				+ "#..................#\n"
				+ "#..................#\n"
				+ "#..........#.......#\n"
				+ "#..................#\n"
				+ "#....#.............#\n"
				+ "#..................#\n"
				+ "#..............#...#\n"
				+ "#..................#\n"
				+ "#..................#\n"
				+ "#........#.........#\n"
				+ "#..................#\n"
				+ "#..#...............#\n"
				+ "#..................#\n"
				+ "#.........~~~......#\n"
				+ "#.........~~~......#\n"
				+ "#..................#\n"
				+ "####################";
		byte[][] maps = {map(villageRows, 10 * 20 + 10, village), map(forestRows, 3 * 20 + 10, forest)};
		DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "maps.bin"));
		// maps.bin holds each map as an int length followed by its bytes, village first.
		for (byte[] m : maps) {
			out.writeInt(m.length);
			out.write(m);
		}
		out.close();
	}

	static void quests() throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "quests.bin"));
		// One quest; writeUTF prefixes each string with its two-byte length, so the two empty
		// strings still take two bytes each.
		out.writeShort(1);
		out.writeByte(0);
		out.writeByte(0);
		out.writeUTF("井边的秘密");
		out.writeUTF("村长请你去村子西南的古井看看。&找到线索后回来告诉村长。");
		out.writeUTF("");
		out.writeUTF("");
		out.writeByte(0);
		out.writeByte(0);
		for (int i = 0; i < 4; i++)
			out.writeByte(0);
		out.close();
	}

	/** Script commands as ScriptEngine reads them. */
	static class Script {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		Script msg(String s) throws Exception {
			// Each builder returns this so commands chain; msg counts the length in UTF-8 bytes,
			// not characters.
			byte[] b = s.getBytes("UTF-8");
			out.writeByte(1);
			out.writeShort(b.length);
			out.write(b);
			return this;
		}

		Script op(int... b) throws Exception {
			for (int v : b)
				out.writeByte(v);
			return this;
		}

		Script opShort(int code, int b, int s) throws Exception {
			out.writeByte(code);
			out.writeByte(b);
			out.writeShort(s);
			return this;
		}

		/** Runs body only while quest is at step. */
		Script ifStep(int quest, int step, Script body) throws Exception {
			// The body is serialised first so its byte length can be written ahead of it, after
			// opcode 10, the quest byte and the step short.
			byte[] b = body.bytes.toByteArray();
			opShort(10, quest, step);
			out.writeShort(b.length);
			out.write(b);
			return this;
		}
	}

	static void scripts() throws Exception {
		// Script order matches the params[25] values of the village units: 0 and 1 for the type 3
		// units on row 6, 2 and 4 for the type 6 units, and 3 for the one at (15, 15). In script 0
		// the step 0 branch ends with opShort(4, 0, 2) and the step 99 branch with opShort(4, 0,
		// 100), the steps the world tests read after those talks. Script 4's step 2 branch carries
		// opShort(4, 0, 99).
		Script[] s = {
				new Script().ifStep(0, 0, new Script().msg("村长：井边好像有什么东西").msg("请你去西南的古井看看").op(2, 0)
						.opShort(4, 0, 2).op(9, 6).msg("卫兵已经巡逻回来了").op(0))
						.ifStep(0, 99, new Script().msg("村长：原来如此，多谢你了！").op(3, 0).opShort(4, 0, 100).op(0))
						.msg("村长：愿你一路平安").op(0),
				new Script().op(7, 0, 1, 0),
				new Script().op(8, 0),
				new Script().msg("卫兵：村子很安全").op(0),
				new Script().ifStep(0, 2, new Script().msg("井里有一封旧信").opShort(4, 0, 99).opShort(5, 1, 1)
						.opShort(6, 0, 0).op(0)).msg("一口古井").op(0)};
		DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "scripts.bin"));
		// scripts.bin holds a short count, then each script as a short length and its bytes.
		out.writeShort(s.length);
		for (Script script : s) {
			byte[] b = script.bytes.toByteArray();
			out.writeShort(b.length);
			out.write(b);
		}
		out.close();
	}
}
