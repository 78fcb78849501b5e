import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameTestBase {
	@Test
	public void aFullScreenCanvasOffersTheTitleAndANewGameRunsTheVillage() throws Exception {
		Displayable screen = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		assertTrue(screen instanceof Game);
		assertEquals(240, screen.getWidth());
		assertEquals(320, screen.getHeight());
		newGame();
		assertEquals(4, Game.mode);
		assertEquals(0, Game.mapId);
		assertSame(Game.player, Game.units[0]);
		assertTrue(Game.visibleCount > 1);
		assertEquals(Game.player.getMaxHp(), Game.player.stats[5]);
	}
}
