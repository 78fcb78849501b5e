/*
 * JUnit tests that play the game through GameTestBase helpers: they start a game, place the hero,
 * press key codes, step frames and wait on conditions, then check unit stats and the game mode.
 * Most start beside the forest's first enemy and move units or overwrite stats to force one case.
 * Hero-only rules such as minimum damage and levelling are checked on a standalone hero, without
 * stepping frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest extends GameTestBase {
	/** The hero stands above the forest's first enemy, facing it. */
	private static Enemy besideEnemy() throws Exception {
		newGame();
		goTo(1, 6, 7);
		Enemy enemy = (Enemy) Game.units[2];
		// Direction 3 is the mode-0 side for a point below, as returned by Unit.directionTo.
		Game.player.setDirection((short) 3);
		return enemy;
	}

	@Test
	public void swordComboHurtsAndAFullGaugeBreaksThrough() throws Exception {
		Enemy enemy = besideEnemy();
		// Huge HP lets the enemy survive the whole combo loop.
		enemy.stats[5] = enemy.stats[6] = 5000;
		boolean stageOne = false, burst = false;
		for (int i = 0; i < 30 && !burst; i++) {
			KeyInput.keyDown(-5);
			KeyInput.keyUp(-5);
			frames(2);
			// The flags are OR-ed because stage changes between reads. The loop ends once a burst
			// is seen, after at most 30 presses.
			stageOne |= Game.player.stage == 1;
			burst |= Game.player.stage >= 2;
		}
		assertTrue(enemy.stats[5] < 5000);
		assertTrue(stageOne);
		assertTrue(burst);
		// Either result is accepted, because the hits may have levelled the hero.
		assertTrue(Hero.levelledUp || Game.player.stats[66] < Game.player.stats[67]);
	}

	@Test
	public void noBreakthroughWithoutAFullGauge() throws Exception {
		Enemy enemy = besideEnemy();
		enemy.stats[5] = enemy.stats[6] = 5000;
		// Raising stats[67] to 1000 is what the test relies on to keep stage below 2 for all 30
		// presses.
		Game.player.stats[67] = 1000;
		for (int i = 0; i < 30; i++) {
			KeyInput.keyDown(-5);
			KeyInput.keyUp(-5);
			frames(2);
			assertTrue(Game.player.stage < 2);
		}
	}

	@Test
	public void bowTargetsInTheArcAndEachShotCostsGrowth() throws Exception {
		Enemy enemy = besideEnemy();
		enemy.stats[16] = 0;
		Game.player.setDirection((short) 7);
		Game.player.params[8] -= 56;
		Game.player.params[9] -= 40;
		// Key 42 toggles the bow: stats[51] becomes 20 on the first tap and returns to 0 on the
		// second.
		tap(42);
		assertEquals(20, Game.player.stats[51]);
		waitUntil(() -> Game.player.enemy == enemy);
		int hp = enemy.stats[5], growth = Game.player.stats[66];
		KeyInput.keyDown(-5);
		KeyInput.keyUp(-5);
		// A shot lowers stats[66] by 2, then the test waits for the enemy's HP to drop.
		waitUntil(() -> Game.player.stats[66] == growth - 2);
		waitUntil(() -> enemy.stats[5] < hp);
		tap(42);
		assertEquals(0, Game.player.stats[51]);
	}

	@Test
	public void cyclingForestTargetsInTheVillageLeavesTheGameRunning() throws Exception {
		Enemy enemy = besideEnemy();
		Hero hero = Game.player;
		for (int i = 2; i <= 4; i++) {
			Game.units[i].stats[16] = 0;
			// Units 2..4 sit 40 px below the hero at x offsets -12, 0 and +12, while the enemy
			// sits 40 px above, so there are several candidates to cycle through.
			Game.units[i].params[8] = (short) (hero.params[8] + (i - 3) * 12);
			Game.units[i].params[9] = (short) (hero.params[9] + 40);
		}
		enemy.params[9] = (short) (hero.params[9] - 40);
		tap(42);
		waitUntil(() -> hero.enemy != null);
		tap(42);
		// The map changes while a target is held. Tap 48 must then leave no target rather than a
		// forest unit.
		goTo(0, 10, 10);
		tap(48);
		assertNull(hero.enemy);
	}

	@Test
	public void theArcWrapsAcrossZeroDegrees() throws Exception {
		Enemy enemy = besideEnemy();
		enemy.stats[16] = 0;
		Game.player.setDirection((short) 0);
		// From the hero, the enemy is at dx 60, dy -6. angle gives atan2 about -5.7, truncated to
		// -5, which becomes 355, just across zero.
		Game.player.params[8] = (short) (enemy.params[8] - 60);
		Game.player.params[9] = (short) (enemy.params[9] + 6);
		Game.player.stats[51] = 20;
		frames(2);
		// After the target is cleared, five more frames pass to show that facing 0 does not pick
		// it again.
		Game.player.enemy = null;
		frames(5);
		assertNull(Game.player.enemy);
		Game.player.setDirection((short) 1);
		waitUntil(() -> Game.player.enemy == enemy);
	}

	@Test
	public void enemiesStrikeAndDeathEndsTheGame() throws Exception {
		Enemy enemy = besideEnemy();
		enemy.stats[5] = 5000;
		int hp = Game.player.stats[5];
		waitUntil(() -> Game.player.stats[5] < hp);
		// The expected loss is the enemy's getRange minus the hero's armor.
		assertEquals(hp - (enemy.getRange() - Game.player.getArmor()), Game.player.stats[5]);
		Game.player.stats[5] = 1;
		// Death passes through mode 5 before the game reaches mode 2.
		waitUntil(() -> Game.mode == 5);
		assertTrue(Game.player.hasFlag(Unit.FLAG_DEAD));
		waitUntil(() -> Game.mode == 2);
	}

	@Test
	public void anEnemyOnTheHerosPointKnocksHimBackAndTheGameGoesOn() throws Exception {
		Enemy enemy = besideEnemy();
		enemy.stats[5] = 5000;
		int hp = Game.player.stats[5];
		for (int i = 0; i < 60; i++) {
			// The enemy is pinned onto the hero's point on each of 60 frames.
			enemy.params[8] = Game.player.params[8];
			enemy.params[9] = Game.player.params[9];
			frames(1);
		}
		assertTrue(Game.player.stats[5] < hp);
		assertTrue(Game.player.knockbackDir >= 0 && Game.player.knockbackDir < 8);
	}

	@Test
	public void damageIsAtLeastOne() throws Exception {
		Hero hero = standaloneHero();
		hero.stats[5] = 2;
		// 3 - 50 is clamped to 1: HP goes from 2 to 1, then the second hit takes it to 0 and sets
		// FLAG_DEAD.
		hero.takeDamage(3, 50, null);
		assertEquals(1, hero.stats[5]);
		hero.takeDamage(3, 50, null);
		assertTrue(hero.hasFlag(Unit.FLAG_DEAD));
	}

	@Test
	public void killsGiveExperienceAndLevels() throws Exception {
		Enemy enemy = besideEnemy();
		// With 70 points and a one-HP enemy, a single hit levels the hero to 2 with 10 left over,
		// so level 2 costs 60 here.
		Game.player.stats[10] = 70;
		enemy.stats[5] = 1;
		tap(-5);
		waitUntil(() -> Game.player.stats[9] == 2);
		assertEquals("升至2级", GameMenu.dialogText);
		assertEquals(10, Game.player.stats[10]);
		assertEquals(Game.player.getMaxHp(), Game.player.stats[5]);
	}

	@Test
	public void oneGainCanRaiseSeveralLevelsAndStopsAt45() throws Exception {
		Hero hero = standaloneHero();
		hero.setLevel(3);
		hero.stats[10] = 250;
		// From level 3, 250 points reach level 4 and leave 130. 1000 points then reach level 8.
		assertEquals(4, hero.levelUpCheck());
		assertEquals(130, hero.stats[10]);
		hero.stats[10] = 1000;
		assertEquals(8, hero.levelUpCheck());
		hero.setLevel(45);
		// At 45, even stats[48] points keep the level at 45 and show the cap message.
		hero.stats[10] = hero.stats[48];
		assertEquals(45, hero.levelUpCheck());
		assertEquals("已升至最高45等级", GameMenu.dialogText);
	}

	@Test
	public void hashDrinksARedPotionUpToMaxHp() throws Exception {
		newGame();
		Hero hero = Game.player;
		hero.stats[5] = 10;
		tap(35);
		assertEquals(10 + Gem.gemStats[0][2], hero.stats[5]);
		// One tap heals by gemStats[0][2] and lowers stats[98] to 2. The next heal stops at the
		// maximum, and with stats[98] at 0 HP stays unchanged.
		assertEquals(2, hero.stats[98]);
		tap(35);
		assertEquals(hero.getMaxHp(), hero.stats[5]);
		hero.stats[98] = 0;
		hero.stats[5] = 10;
		tap(35);
		assertEquals(10, hero.stats[5]);
	}
}
