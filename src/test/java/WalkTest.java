/*
 * Walks the hero with held and tapped keys and checks its position in params[8] and [9], its
 * facing in params[15], the camera and blocking tiles.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest extends GameTestBase {
	@Test
	public void arrowsAndDigitsWalkTheHeroAndTheCameraFollows() throws Exception {
		newGame();
		int x = Game.player.params[8], y = Game.player.params[9], camX = Camera.getX();
		hold(-3, 10);
		assertTrue(Game.player.params[8] < x - 20);
		assertEquals(0, Game.player.params[15]);
		assertTrue(Camera.getX() < camX);
		x = Game.player.params[8];
		// Key code 57, the digit 9, moves the hero right and down and sets facing 7.
		hold(57, 6);
		assertEquals(7, Game.player.params[15]);
		assertTrue(Game.player.params[8] > x && Game.player.params[9] > y);
	}

	@Test
	public void diagonalNeedsBothKeysHeldAndATapStillMoves() throws Exception {
		newGame();
		KeyInput.keyDown(-1);
		KeyInput.keyDown(-3);
		frames(4);
		// Up and left held together give facing 4; releasing left drops back to up's 2.
		assertEquals(4, Game.player.params[15]);
		KeyInput.keyUp(-3);
		frames(4);
		assertEquals(2, Game.player.params[15]);
		KeyInput.keyUp(-1);
		frames(3);
		int x = Game.player.params[8];
		tap(-4);
		assertTrue(Game.player.params[8] > x);
	}

	@Test
	public void wallsAndStandingUnitsBlock() throws Exception {
		newGame();
		hold(-1, 60);
		int y = Game.player.params[9];
		// After 60 frames up, the tile above is blocking, so five more frames leave y unchanged.
		assertTrue(TileMap.blockAt(Game.player.params[8], y - TileMap.tileHeight()) != 0);
		hold(-1, 5);
		assertEquals(y, Game.player.params[9]);
		Unit chief = Game.units[1];
		assertEquals(2, TileMap.blockAt(chief.params[8], chief.params[9]));
	}
}
