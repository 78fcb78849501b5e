/*
 * Kills forest enemies with a real fire tap and checks what they drop. kill stands the hero one
 * tile above the enemy in a slot, lowers the enemy's stats[5] to 1, and waits for a Merchant drop
 * with params[3] of 2. pickUp steps onto that drop and waits until its slot no longer holds it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DropTest extends GameTestBase {
	/** Kills the forest enemy in slot, standing above it, and returns its drop once it has landed. */
	private static Merchant kill(int slot) throws Exception {
		newGame();
		goTo(1, 10, 3);
		Enemy enemy = (Enemy) Game.units[slot];
		Game.player.params[8] = enemy.params[8];
		Game.player.params[9] = (short) (enemy.params[9] - 16);
		enemy.stats[5] = 1;
		Game.player.setDirection((short) 3);
		tap(-5);
		waitUntil(() -> Game.units[slot] == null);
		// A one-element array lets the lambda hand back the drop it finds.
		Merchant[] drop = new Merchant[1];
		waitUntil(() -> {
			for (Unit u : Game.units)
				if (u instanceof Merchant && u.params[3] == 2)
					drop[0] = (Merchant) u;
			return drop[0] != null;
		});
		return drop[0];
	}

	private static void pickUp(Merchant drop) throws Exception {
		Game.player.params[8] = drop.params[8];
		Game.player.params[9] = drop.params[9];
		// The drop's params[1] is its own slot index.
		waitUntil(() -> Game.units[drop.params[1]] != drop);
	}

	@Test
	public void killedEnemiesDropGoldGemsAndItems() throws Exception {
		pickUp(kill(2));
		// 21 is the starting 1 gold plus the 20 shown in the dialog.
		assertEquals(21, Game.player.getGold());
		assertEquals("金20", GameMenu.dialogText);
		int ore = Game.player.stats[Gem.stackOffsets[4]];
		pickUp(kill(3));
		assertEquals(ore + 1, Game.player.stats[Gem.stackOffsets[4]]);
		int items = Game.player.commonItems.size();
		pickUp(kill(4));
		assertEquals(items + 1, Game.player.commonItems.size());
	}

	@Test
	public void soulsFlyToTheHeroAndThePoolsEmpty() throws Exception {
		kill(5);
		waitUntil(() -> !Stage.effectsActive);
		assertEquals(4, Game.player.stats[89]);
	}

	@Test
	public void goldIsClampedAndGemsAddToTheirStacks() throws Exception {
		Hero hero = standaloneHero();
		// Gold is clamped: 999990 + 50 stops at 999999, and 10 - 30 stops at 0.
		hero.stats[11] = 999990;
		hero.addGold(50);
		assertEquals(999999, hero.getGold());
		hero.stats[11] = 10;
		hero.addGold(-30);
		assertEquals(0, hero.getGold());
		Gem.create(10).applyEffect(hero);
		assertEquals(40, hero.stats[84]);
		assertEquals("魔石+40", GameMenu.dialogText);
		Gem.create(0).applyEffect(hero);
		assertEquals(4, hero.stats[98]);
	}
}
