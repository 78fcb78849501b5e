/*
 * Saves at the village save point and loads the save back through the title menu. loadFromTitle
 * taps DOWN and fire to reach slot screen 8, then fire again to load. The second test checks that
 * a missing store, or one holding a 3-byte record, leaves the game at the title with no player.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends GameTestBase {
	private static void loadFromTitle() throws Exception {
		Game.setState((byte) 2);
		frames(2);
		tap(-2);
		tap(-5);
		assertEquals(8, GameMenu.currentScreen);
		tap(-5);
	}

	@Test
	public void aSaveAtTheSavePointLoadsBackFromTheTitle() throws Exception {
		newGame();
		Hero hero = Game.player;
		hero.stats[11] = 500;
		hero.stats[10] = 250;
		// 250 in stats[10] is enough for levelUpCheck to lift stats[9] to 3, which the load must
		// keep.
		hero.levelUpCheck();
		hero.createItem(21);
		TaskManager.add(0);
		GameSettings.questIds[0] = 2;
		Unit savePoint = Game.units[3];
		hero.params[8] = savePoint.params[8];
		hero.params[9] = (short) (savePoint.params[9] + 16);
		// Position is read only after params[3] returns to 0, so it matches what the save records.
		waitUntil(() -> hero.params[3] == 0);
		int x = hero.params[8], y = hero.params[9];
		tap(-5);
		waitUntil(() -> GameMenu.currentScreen == 6);
		tap(-5);
		assertEquals(-1, GameMenu.currentScreen);
		assertTrue(Game.slotExists[0] || RecordStore.openRecordStore("ST2_RMS_GAME", false).getRecordSize(1) > 0);

		loadFromTitle();
		waitUntil(() -> Game.mode == Game.runningState);
		Hero loaded = Game.player;
		assertNotSame(hero, loaded);
		assertEquals(3, loaded.stats[9]);
		assertEquals(500, loaded.getGold());
		assertEquals(2, loaded.rareItems.size());
		assertEquals(20, loaded.equipped[1].id);
		assertEquals(hero.equipped[0].uid, loaded.equipped[0].uid);
		assertTrue(TaskManager.contains(0));
		assertEquals(2, GameSettings.questIds[0]);
		assertEquals(0, Game.mapId);
		assertEquals(x, loaded.params[8]);
		assertEquals(y, loaded.params[9]);
	}

	@Test
	public void noSaveOrABrokenOneReturnsToTheTitle() throws Exception {
		Game.setState((byte) 2);
		frames(2);
		try {
			// Deleting fails when no store exists yet; either way the load below finds no save.
			RecordStore.deleteRecordStore("ST2_RMS_GAME");
		} catch (Exception e) {
		}
		loadFromTitle();
		assertTrue(GameMenu.dialogPending);
		waitUntil(() -> GameMenu.currentScreen == -1);
		assertEquals(2, Game.mode);
		RecordStore rs = RecordStore.openRecordStore("ST2_RMS_GAME", true);
		rs.addRecord(new byte[] {0, 0, 1}, 0, 3);
		rs.closeRecordStore();
		loadFromTitle();
		waitUntil(() -> GameMenu.currentScreen == -1);
		assertEquals(2, Game.mode);
		assertNull(Game.player);
	}
}
