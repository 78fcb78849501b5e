/*
 * Exercises village interactions through fire taps. standBelow puts the hero 16 pixels below a
 * unit facing direction 2, and talk taps fire, then waits until no script runs and the game is
 * unlocked. The tests cover pushing the block, the chief's quest through steps 0, 2, 99 and 100,
 * the guard's route, the shop and save screens, the gate to the forest and TaskManager's lists.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest extends GameTestBase {
	private static void standBelow(Unit unit) throws Exception {
		Game.player.params[8] = unit.params[8];
		Game.player.params[9] = (short) (unit.params[9] + 16);
		Game.player.setDirection((short) 2);
		frames(2);
	}

	private static void talk() throws Exception {
		tap(-5);
		waitUntil(() -> ScriptEngine.instance == null && !Game.locked);
	}

	@Test
	public void theHeroPushesAndPullsTheBlock() throws Exception {
		newGame();
		Unit block = Game.units[4];
		int y = block.params[9];
		// Holding down until the block becomes the target grabs it, shown by params[3] of 13.
		KeyInput.keyDown(-2);
		waitUntil(() -> Game.player.target == block);
		KeyInput.keyUp(-2);
		frames(2);
		assertEquals(13, Game.player.params[3]);
		tap(-2);
		// Pushing moves the block one 16-pixel tile, and its blocking value 2 moves with it.
		assertEquals(y + 16, block.params[9]);
		assertEquals(2, TileMap.blockAt(block.params[8], block.params[9]));
		assertEquals(0, TileMap.blockAt(block.params[8], y));
		tap(-1);
		assertEquals(y, block.params[9]);
		tap(-5);
		assertNull(Game.player.target);
	}

	@Test
	public void theChiefGivesTheQuestTheGuardPatrolsTheWellAndTheChiefCloseIt() throws Exception {
		newGame();
		Unit chief = Game.units[1];
		ScriptedSprite guard = (ScriptedSprite) Game.units[6];
		int gx = guard.params[8], gy = guard.params[9];
		// Cleared so the wait below sees a panel set after the talk.
		Unit.actionPanel = null;
		standBelow(chief);
		tap(-5);
		assertTrue(Game.locked);
		waitUntil(() -> guard.params[8] != gx);
		talk();
		assertTrue(TaskManager.contains(0));
		assertEquals(2, GameSettings.questIds[0]);
		// The guard's patrol ends back on its starting tile, compared in 16-pixel tile units.
		assertEquals(gx / 16, guard.params[8] / 16);
		assertEquals(gy / 16, guard.params[9] / 16);
		assertEquals(-1, guard.stats[56]);
		waitUntil(() -> Unit.actionPanel != null);
		assertEquals(83, Unit.actionPanel.animGroup);
		talk();
		assertEquals(2, GameSettings.questIds[0]);
		standBelow(Game.units[8]);
		talk();
		assertEquals(99, GameSettings.questIds[0]);
		assertEquals(1, EventFlags.values[1]);
		assertEquals(0, Stage.states[0]);
		standBelow(chief);
		talk();
		assertFalse(TaskManager.contains(0));
		assertEquals(100, GameSettings.questIds[0]);
	}

	@Test
	public void theWalkingHeroSetsOffTheGuardsRouteAfterItsDelay() throws Exception {
		newGame();
		ScriptedSprite guard = (ScriptedSprite) Game.units[6];
		int gx = guard.params[8], gy = guard.params[9];
		guard.stats[51] = 0;
		guard.stats[50] = 3;
		guard.stats[48] = 1;
		hold(-4, 4);
		waitUntil(() -> guard.params[8] != gx || guard.params[9] != gy);
	}

	@Test
	public void theShopkeeperOpensTheShopAndTheSavePointTheSaveScreen() throws Exception {
		newGame();
		standBelow(Game.units[2]);
		talk();
		assertEquals(7, GameMenu.currentScreen);
		assertEquals(0, GameMenu.menuState);
		tap(-7);
		assertEquals(-1, GameMenu.currentScreen);
		standBelow(Game.units[3]);
		talk();
		assertEquals(6, GameMenu.currentScreen);
		tap(-7);
		assertEquals(-1, GameMenu.currentScreen);
	}

	@Test
	public void aDestinationLeadsToTheOtherMap() throws Exception {
		newGame();
		Unit gate = Game.units[5];
		Game.player.params[8] = gate.params[8];
		Game.player.params[9] = gate.params[9];
		// Fire only counts once the gate carries FLAG_INTERACT.
		waitUntil(() -> gate.hasFlag(Unit.FLAG_INTERACT));
		tap(-5);
		waitUntil(() -> Game.mode == Game.runningState && Game.mapId == 1);
		// Arrival is the forest's tile row 2: 2 * 16 + 14 = 46, the same bottom-of-tile offset
		// units are placed at.
		assertEquals(2 * 16 + 14, Game.player.params[9]);
	}

	@Test
	public void questsGoInTheirTypeListsOnce() throws Exception {
		Game.setState((byte) 2);
		frames(2);
		TaskManager.clear();
		TaskManager.add(0);
		// The second add of quest 0 is ignored.
		TaskManager.add(0);
		assertEquals(1, TaskManager.allQuests.size());
		assertEquals(1, TaskManager.type0Quests.size());
		assertEquals(0, TaskManager.type1Quests.size());
		TaskManager.remove(0);
		assertEquals(0, TaskManager.allQuests.size());
		assertEquals(0, TaskManager.type0Quests.size());
	}
}
