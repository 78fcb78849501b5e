/*
 * Drives the in-game menus by key taps and checks GameMenu.currentScreen and the hero's stats
 * after each sequence. settle waits until no dialog is pending before the next taps. One test
 * calls the enhance and equip rules directly on a standalone hero installed as Game.player.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameTestBase {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, F1 = -6, F2 = -7;

	private static void keys(int... codes) throws Exception {
		for (int code : codes)
			tap(code);
	}

	private static void settle() throws Exception {
		waitUntil(() -> !GameMenu.dialogPending);
	}

	@Test
	public void attributeTabsSwitchAndWrapAndBackReturnsToPlay() throws Exception {
		newGame();
		tap(F2);
		assertEquals(10, GameMenu.currentScreen);
		assertEquals(String.valueOf(Game.player.getRange()), GameMenu.infoTexts[0]);
		assertEquals(Game.player.stats[5] + "/" + Game.player.getMaxHp(), GameMenu.infoTexts[9]);
		// The RIGHT cycle runs 10, 11, 12, 14 and back to 10, skipping 13; LEFT from 10 wraps to
		// 14.
		int[] tabs = {11, 12, 14, 10};
		for (int tab : tabs) {
			tap(RIGHT);
			assertEquals(tab, GameMenu.currentScreen);
		}
		tap(LEFT);
		assertEquals(14, GameMenu.currentScreen);
		tap(F2);
		assertEquals(-1, GameMenu.currentScreen);
		assertEquals(4, Game.mode);
	}

	@Test
	public void theBagEquipsRefinesAndDecomposes() throws Exception {
		newGame();
		Hero hero = Game.player;
		hero.createItem(1);
		settle();
		keys(F2, RIGHT, FIRE);
		assertEquals(4, GameMenu.currentScreen);
		keys(DOWN, FIRE, FIRE);
		assertEquals(1, hero.equipped[0].id);
		assertEquals(11, GameMenu.currentScreen);
		assertEquals(Building.itemData[1][5], hero.stats[19]);
		keys(FIRE, DOWN, FIRE, DOWN, FIRE, FIRE);
		settle();
		assertEquals(0, hero.equipped[0].attributes[7]);
		// Both stacks are set so the next three FIREs have something to spend, and both must end
		// at 0.
		hero.stats[92] = 3;
		hero.stats[93] = 1;
		keys(FIRE, FIRE, FIRE);
		settle();
		assertEquals(0, hero.stats[92]);
		assertEquals(0, hero.stats[93]);
		keys(UP, FIRE, DOWN, FIRE, FIRE);
		settle();
		assertEquals(1, hero.commonItems.size());
		assertEquals(Building.itemData[0][4], hero.stats[89]);
	}

	@Test
	public void enhanceCodesAndEquipRules() throws Exception {
		// Back at the title, a fresh standalone hero replaces Game.player, so the rules below run
		// against known stats.
		Game.setState((byte) 2);
		frames(2);
		Hero hero = standaloneHero();
		Game.player = hero;
		// Return codes as traced below: 3 for item 41; 1 when attributes[7] is 3; 0 once
		// attributes[3] is 10 and [7] is 7; 2 when [7] is -3, which raises [7] to -2 and [5] to
		// 12.
		assertEquals(3, Building.create(41).enhance());
		Building sword = Building.create(0);
		sword.attributes[7] = 3;
		assertEquals(1, sword.enhance());
		sword.attributes[3] = 10;
		sword.attributes[7] = 7;
		assertEquals(0, sword.enhance());
		sword.attributes[7] = -3;
		assertEquals(2, sword.enhance());
		assertEquals(-2, sword.attributes[7]);
		assertEquals(12, sword.attributes[5]);
		int hp = hero.stats[5];
		hero.equip(Building.create(41));
		// Swapping in item 41 takes itemData[40][12] off stats[5] and adds item 41's value.
		assertEquals(hp - Building.itemData[40][12] + Building.itemData[41][12], hero.stats[5]);
		assertEquals(Building.itemData[41][6], hero.stats[85]);
		hero.equip(sword);
		assertEquals(12, hero.stats[19]);
	}

	@Test
	public void theQuestScreenListsActiveQuests() throws Exception {
		newGame();
		TaskManager.add(0);
		GameMenu.scrollOffset = 0;
		keys(F2, RIGHT, RIGHT);
		assertEquals(12, GameMenu.currentScreen);
		frames(5);
		assertTrue(GameMenu.scrollOffset > 0);
	}

	@Test
	public void materialsSellFromTheCursorsRow() throws Exception {
		newGame();
		Hero hero = Game.player;
		hero.stats[Gem.stackOffsets[7]] = 2;
		keys(F2, LEFT);
		assertEquals(14, GameMenu.currentScreen);
		keys(DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals(5, GameMenu.getListCursor());
		keys(FIRE, UP, UP, UP, FIRE, FIRE);
		// Both units of material 7 sell at gemStats[7][8] each, on top of the starting 1 gold.
		assertEquals(1 + 2 * Gem.gemStats[7][8], hero.getGold());
		assertEquals(0, hero.stats[Gem.stackOffsets[7]]);
		keys(UP, UP, UP, UP, UP, UP);
		assertEquals(7, GameMenu.getListCursor());
	}

	@Test
	public void theShopSellsForGoldOnly() throws Exception {
		newGame();
		Hero hero = Game.player;
		Game.player.params[8] = Game.units[2].params[8];
		// Standing 16 pixels below unit 2 and tapping fire opens the shop, screen 7.
		Game.player.params[9] = (short) (Game.units[2].params[9] + 16);
		keys(FIRE);
		assertEquals(7, GameMenu.currentScreen);
		// With only the starting gold the first purchase adds nothing; once gold is raised to
		// 1000, the purchase costs itemData[0][2].
		keys(FIRE, FIRE);
		settle();
		assertEquals(1, hero.commonItems.size());
		hero.stats[11] = 1000;
		keys(FIRE, FIRE);
		settle();
		assertEquals(2, hero.commonItems.size());
		assertEquals(1000 - Building.itemData[0][2], hero.getGold());
		// LEFT switches to menuState 3, where gem 2 is bought for gemStats[2][1].
		keys(LEFT);
		assertEquals(3, GameMenu.menuState);
		keys(FIRE, UP, FIRE, FIRE);
		assertEquals(1, hero.stats[Gem.stackOffsets[2]]);
		assertEquals(1000 - Building.itemData[0][2] - Gem.gemStats[2][1], hero.getGold());
	}

	@Test
	public void theSystemMenuContinuesShowsHelpAndReturnsToTheTitle() throws Exception {
		newGame();
		keys(F1);
		assertEquals(9, GameMenu.currentScreen);
		keys(FIRE);
		assertEquals(-1, GameMenu.currentScreen);
		// DOWN, DOWN, FIRE opens help, which stays on screen 9 even after F2; DOWN, FIRE, F1
		// leaves for the title and clears the player.
		keys(F1, DOWN, DOWN, FIRE);
		assertEquals(9, GameMenu.currentScreen);
		keys(F2);
		assertEquals(9, GameMenu.currentScreen);
		keys(DOWN, FIRE, F1);
		waitUntil(() -> Game.mode == 2);
		assertNull(Game.player);
		assertEquals(-1, GameMenu.currentScreen);
	}
}
