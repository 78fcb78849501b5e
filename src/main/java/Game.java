/*
 * Runs the MIDP canvas and the whole game loop: a thread calls frame about every 60 ms into an
 * off-screen image, and frame reads keys, then updates and draws the current mode. load fills the
 * static units array, with the hero put in slot 0. updateWorld rebuilds the active and visible
 * index lists that units, arrows and painting read. endGame, saveGame and loadGame reset, write
 * and read the same shared state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas and its loop. States: 2 title, 3 loading, 4 running, 5 game over. Unit types: 0 hero,
 * 1 enemy, 2 breakable, 3 townsperson, 4 drop, 5 block, 6 trigger, 7 destination, 8 quest hint.
 */
public final class Game extends Canvas implements Runnable, LevelListener {
	public static final byte loadingState = 3;
	public static final byte runningState = 4;
	public static final int screenWidth = 240, screenHeight = 320;
	public static final int centerX = screenWidth >> 1, centerY = screenHeight >> 1;

	/**
	 * Tables indexed by unit type as listed above; paletteOffsets[0] becomes the hero's sprite
	 * group in newHero.
	 */
	public static final byte[] kindFlags = {0, 3, 1, 0, 0, 0, 0, 0, 0};
	public static final short[] groupTypes = {98, 0, 0, 0, 0, 0, 0, 0, 0};
	public static final short[] paletteOffsets = {1, 3, 10, 5, 4, 6, 7, 8, 9};
	public static final String[] placeNames = {"晴空村", "幽暗森林"};
	/**
	 * Sprite indices handed to ResourceManager.loadResources on the first load.
	 */
	private static final int[] SPRITES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 83, 84, 85};
	private static final String[] TITLE_ITEMS = {"新游戏", "读取游戏"};

	public static int mode;
	public static int ticks;
	public static Hero player;
	/**
	 * Slot 0 holds the hero, and map units take slots from 1 in file order.
	 */
	public static Unit[] units = new Unit[48];
	public static boolean locked;
	public static long scriptTimer;
	public static int activeCount, visibleCount;
	/**
	 * updateWorld rebuilds these on every running frame: activeIds lists every filled slot in
	 * order, and visibleIndices lists those near the view.
	 */
	public static short[] activeIds = new short[48], visibleIndices = new short[48];
	public static boolean[] slotExists = new boolean[2];
	/**
	 * An entry of -1 places the hero at the map's own start cell.
	 */
	public static int mapId, entry = -1;

	private static Game instance;
	private static boolean restored, poolsReady;
	private static int titleCursor, stateTimer;
	private final Image buffer = Image.createImage(screenWidth, screenHeight);

	public Game() {
		instance = this;
		setFullScreenMode(true);
		try {
			TaskManager.load(TextRenderer.openStream("/quests.bin"));
			ScriptEngine.load(TextRenderer.openStream("/scripts.bin"));
		} catch (Exception e) {
			// A failure here is printed, and the game goes on without the data.
			e.printStackTrace();
		}
		GameMenu.popScreen();
		setState((byte) 2);
	}

	public final void start() {
		new Thread(this).start();
	}

	public final void run() {
		while (true) {
			long time = System.currentTimeMillis();
			frame(buffer.getGraphics());
			repaint();
			serviceRepaints();
			try {
				// The sleep pads each frame to 60 ms, with at least 5 ms: a 20 ms frame sleeps 40
				// ms, and a 70 ms frame sleeps 5 ms.
				Thread.sleep(Math.max(5, 60 - (System.currentTimeMillis() - time)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected final void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected final void keyPressed(int keyCode) {
		KeyInput.keyDown(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		KeyInput.keyUp(keyCode);
	}

	public static final void setState(byte state) {
		mode = state;
		stateTimer = 0;
	}

	private void frame(Graphics g) {
		ticks++;
		// Keys are sampled first so every handler in this frame sees the same presses.
		KeyInput.update();
		ActionPanel.setGraphics(g);
		if (GameMenu.dialogPending)
			GameMenu.updateMessage();
		switch (mode) {
			case 2:
				paintTitle(g);
				if (GameMenu.currentScreen < 0)
					updateTitle();
				break;
			case loadingState:
				TextRenderer.fillScreen(g, 0);
				load();
				break;
			case runningState:
				if (GameMenu.currentScreen < 0) {
					// The world stands still behind a menu or a pending dialog.
					if (!GameMenu.dialogPending)
						updateWorld();
					paintBackground(g);
					for (int i = 0; i < units.length; i++)
						if (units[i] instanceof QuestHint)
							((QuestHint) units[i]).drawHint();
					// Flushing here draws the queued panels over the units but under the HUD and
					// messages.
					ActionPanel.flush();
					GameMenu.paintHud(g, 0);
					TaskManager.drawMessage(g);
				}
				break;
			case 5:
				TextRenderer.fillScreen(g, 0);
				TextRenderer.drawText(g, "游戏结束", centerX, centerY, Graphics.TOP | Graphics.HCENTER, 0xff0000, -1);
				// 20480 is fire or the left soft key; after 40 frames the screen returns to the
				// title anyway.
				if (++stateTimer > 40 || KeyInput.isPressed(20480)) {
					endGame();
					setState((byte) 2);
				}
				break;
		}
		if (GameMenu.currentScreen >= 0)
			GameMenu.paintMenu(g);
		if (GameMenu.dialogPending)
			GameMenu.paintMessage(g);
		ActionPanel.flush();
	}

	private static void paintTitle(Graphics g) {
		TextRenderer.fillScreen(g, 0x101830);
		for (int i = 0; i < TITLE_ITEMS.length; i++)
			TextRenderer.drawText(g, TITLE_ITEMS[i], centerX, 180 + i * 30, Graphics.TOP | Graphics.HCENTER,
					i == titleCursor ? 0xffff00 : 0xffffff, 0);
	}

	private static void updateTitle() {
		if (KeyInput.isPressed(1))
			titleCursor = 0;
		else if (KeyInput.isPressed(2))
			titleCursor = 1;
		// Fire, the left soft key or key 5 picks the highlighted item, and clearing the keys keeps
		// the same press from reaching the next screen.
		if (KeyInput.isPressed(20480 | 128)) {
			KeyInput.clear();
			if (titleCursor == 0)
				newGame();
			else
				GameMenu.pushScreen(8);
		}
	}

	private static void newGame() {
		endGame();
		mapId = 0;
		entry = -1;
		setState(loadingState);
	}

	/**
	 * Replaces all per-run state with fresh arrays, so nothing from the last game carries into a
	 * new or loaded one.
	 */
	public static final void endGame() {
		player = null;
		restored = false;
		units = new Unit[48];
		TaskManager.clear();
		GameSettings.questIds = new short[8];
		EventFlags.values = new short[64];
		Stage.reset();
		ScriptEngine.instance = null;
		locked = false;
		GameMenu.dialogVisible = false;
	}

	/** Goes to map at the cell index spot of that map. */
	public static final void travel(int map, int spot) {
		mapId = map;
		entry = spot;
		setState(loadingState);
	}

	private static Hero newHero() {
		Hero hero = new Hero();
		hero.params = new short[21];
		hero.params[6] = paletteOffsets[0];
		hero.params[15] = 3;
		hero.params[16] = 4;
		hero.levelListener = instance;
		return hero;
	}

	/** Loads the sprites once, then map mapId with its units, and places the hero. */
	private static void load() {
		try {
			// Sprites and pools are built once per run, and later loads only read the map.
			if (ResourceManager.sprites == null)
				ResourceManager.sprites = ResourceManager.loadResources("/sprites.bin", SPRITES, new Path[86],
						ResourceManager.tiles = new SpriteSheet[16]);
			if (!poolsReady) {
				Projectile.initPools();
				poolsReady = true;
			}
			DataInputStream in = TextRenderer.openStream("/maps.bin");
			// maps.bin stores each map after an int length, so earlier maps are skipped whole and
			// the current map's length is read and dropped.
			for (int i = 0; i < mapId; i++)
				in.skipBytes(in.readInt());
			in.readInt();
			TileMap.load(in);
			int start = in.readShort();
			units = new Unit[units.length];
			for (int slot = 1, n = in.readShort(); slot <= n; slot++) {
				Unit unit = createUnit(in.readByte());
				unit.params = TextRenderer.readShorts(in);
				unit.params[1] = (short) slot;
				units[slot] = unit;
				unit.init();
				// Block units write their slot into tile layer 2, so walking into them finds them
				// through findUnit.
				if (unit.hasFlag(Unit.FLAG_BLOCK))
					TileMap.setLayer((byte) 2, unit.params[8], unit.params[9], (byte) slot);
			}
			if (player == null) {
				player = newHero();
				player.init();
			}
			if (!restored) {
				// A cell index counts tiles row by row. With 20 columns and 16 by 16 tiles, cell
				// 45 is column 5, row 2, giving x 88 (tile centre) and y 46 (2 px above the tile
				// bottom).
				int cell = entry >= 0 ? entry : start;
				player.params[8] = (short) (cell % TileMap.width * TileMap.tileWidth() + (TileMap.tileWidth() >> 1));
				player.params[9] = (short) (cell / TileMap.width * TileMap.tileHeight() + TileMap.tileHeight() - 2);
			}
			restored = false;
			player.params[1] = 0;
			units[0] = player;
			player.setState((short) 0);
			Camera.follow(player);
			setState(runningState);
		} catch (Exception e) {
			// On failure the mode stays at loading, so the next frame calls load again.
			e.printStackTrace();
		}
	}

	private static Unit createUnit(byte kind) {
		switch (kind) {
			case 1:
				return new Enemy();
			case 2:
				return new PassiveUnit();
			case 3:
				return new Npc();
			case 5:
				return new Pushable();
			case 6:
				return new TriggerUnit();
			case 7:
				return new ItemDestinationSprite((byte) 1);
			default:
				// Types 0, 4, 8 and any type not listed become a QuestHint.
				return new QuestHint();
		}
	}

	public static final Unit findUnit(int id) {
		// Ids outside the array, such as -1, give null.
		return id >= 0 && id < units.length ? units[id] : null;
	}

	public static final int findFreeSlot() {
		// Slot 0 belongs to the hero, so the search starts at 1; -1 means every slot is taken.
		for (int i = 1; i < units.length; i++)
			if (units[i] == null)
				return i;
		return -1;
	}

	private static void updateWorld() {
		Camera.follow(player);
		ScriptEngine.step();
		if (locked) {
			// While a script holds the game, input is dropped so the hero does not act.
			KeyInput.clear();
		} else if (KeyInput.isPressed(4096)) {
			GameMenu.pushScreen(9);
			KeyInput.clear();
			return;
		} else if (KeyInput.isPressed(8192)) {
			GameMenu.pushScreen(10);
			KeyInput.clear();
			return;
		} else if (KeyInput.isPressed(2048) && player.stats[98] > 0) {
			player.stats[98]--;
			player.stats[5] = Math.min(player.stats[5] + Gem.gemStats[0][2], player.getMaxHp());
		}
		activeCount = visibleCount = 0;
		for (int i = 0; i < units.length; i++) {
			Unit unit = units[i];
			if (unit == null)
				continue;
			activeIds[activeCount++] = (short) i;
			// A unit counts as visible up to 32 px outside the camera rectangle.
			if (unit.params[8] > Camera.bounds[0] - 32 && unit.params[8] < Camera.bounds[2] + 32
					&& unit.params[9] > Camera.bounds[1] - 32 && unit.params[9] < Camera.bounds[3] + 32)
				visibleIndices[visibleCount++] = (short) i;
		}
		if (!locked && KeyInput.isPressed(16384 | 128) && player.isFreeState())
			for (int i = 1; i < activeCount; i++) {
				Unit unit = units[activeIds[i]];
				if (unit.hasFlag(Unit.FLAG_INTERACT) && (unit instanceof Npc || unit instanceof TriggerUnit)
						&& TextRenderer.distance(unit.params[8] - player.params[8], unit.params[9] - player.params[9]) < 28) {
					KeyInput.clear();
					if (unit instanceof ItemDestinationSprite)
						travel(unit.stats[15], unit.stats[12]);
					else if (unit instanceof Npc)
						((Npc) unit).talk();
					else
						ScriptEngine.start(unit.params[25]);
					// The script gets its first step in the same frame it starts.
					ScriptEngine.step();
					return;
				}
			}
		for (int i = 1; i < activeCount; i++) {
			Unit unit = units[activeIds[i]];
			// A slot may have been emptied earlier in this loop, for example by a dead enemy
			// clearing itself.
			if (unit != null) {
				unit.tick();
				unit.handleEvent();
				unit.postUpdate();
				if (unit instanceof QuestHint)
					((QuestHint) unit).refreshTargetFlag();
			}
		}
		// The hero updates after the other units and the arrows come last, so arrows test against
		// this frame's positions.
		player.tick();
		player.update();
		player.updateState();
		player.postUpdate();
		Arrow.updateAll();
	}

	/** The map and the units in view. */
	public static final void paintBackground(Graphics g) {
		TileMap.paint(g);
		for (int i = 0; i < visibleCount; i++) {
			Unit unit = units[visibleIndices[i]];
			if (unit != null && !unit.hasFlag(Unit.FLAG_REMOVED))
				unit.render(g, unit.params[8] - Camera.getX(), unit.params[9] - Camera.getY());
		}
	}

	public final void levelChanged(int previousLevel) {
		player.setEffectIndex(0);
	}

	public static final void checkSaveSlots() {
		for (int i = 0; i < slotExists.length; i++) {
			try {
				RecordStore rs = RecordStore.openRecordStore("ST2_RMS_GAME", false);
				// Save slot i lives in record i + 1. It counts only if that record id was handed
				// out and holds data, and any error, such as a missing store, means no save.
				slotExists[i] = rs.getNextRecordID() > i + 1 && rs.getRecordSize(i + 1) > 0;
				rs.closeRecordStore();
			} catch (Exception e) {
				slotExists[i] = false;
			}
		}
	}

	public static final void selectSaveSlot(int slot) {
		checkSaveSlots();
	}

	/** Map id and position, Hero.save, TaskManager.save, Hero.saveFlags, EventFlags, quest steps. */
	public static final boolean saveGame(String store, int record) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			// The write order here must match the read order in loadGame exactly.
			dos.writeShort(mapId);
			dos.writeShort(player.params[8]);
			dos.writeShort(player.params[9]);
			player.save(dos);
			TaskManager.save(dos);
			player.saveFlags(dos);
			TextRenderer.writeShorts(EventFlags.values, dos);
			TextRenderer.writeShorts(GameSettings.questIds, dos);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(store, true);
			// Record ids start at 1 and setRecord needs an existing id, so empty records are added
			// first: saving record 2 to an empty store adds records 1 and 2.
			while (rs.getNextRecordID() <= record)
				rs.addRecord(new byte[0], 0, 0);
			rs.setRecord(record, data, 0, data.length);
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static final boolean loadGame(String store, int record) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			byte[] data = rs.getRecord(record);
			rs.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// All state is reset before reading, so old quests and flags do not leak into the
			// loaded game.
			endGame();
			mapId = in.readShort();
			short x = in.readShort(), y = in.readShort();
			player = newHero();
			player.load(in);
			player.params[8] = x;
			player.params[9] = y;
			TaskManager.restore(in);
			player.loadFlags(in);
			EventFlags.values = TextRenderer.readShorts(in);
			GameSettings.questIds = TextRenderer.readShorts(in);
			// restored tells the next load to keep the saved position instead of using the entry
			// or start cell.
			restored = true;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
