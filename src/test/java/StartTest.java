import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase {
	@Test
	public void newGameGoesThroughLoadingToTheVillage() throws Exception {
		newGame();
		assertEquals(4, Game.mode);
		assertNotNull(Game.player);
		assertEquals(0, Game.mapId);
		assertTrue(Game.visibleCount > 1);
	}
}
