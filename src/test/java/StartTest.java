/*
 * Checks that the MIDlet's current screen is a 240 by 320 Game canvas and that a new game runs map
 * 0 with the hero at full HP in units[0]. It then reads a sprite sheet through a stream that hands
 * over at most 16 bytes per bulk read.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;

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

	/** Reads one sheet, with no palette or with one, from a stream that gives at most 16 bytes a read. */
	private static void readInSmallPieces(int paletteLength, byte[] png) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The header is written with the field widths SpriteSheet.read consumes, ending in the
		// palette bytes and the length-prefixed PNG.
		out.writeByte(1);
		out.writeShort(1);
		out.writeByte(1);
		out.writeShort(paletteLength);
		out.write(new byte[paletteLength]);
		out.writeInt(png.length);
		out.write(png);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 16));
			}
		});
		SpriteSheet.read(in);
		// End of stream proves read took every byte, neither stopping short nor reading past the
		// sheet.
		assertEquals(-1, in.read());
	}

	@Test
	public void aSpriteSheetIsReadWholeFromAStreamThatGivesFewerBytesThanAsked() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_INDEXED), "png", png);
		readInSmallPieces(0, png.toByteArray());
		// A 768-byte palette needs 48 capped reads, so a single read call could not fill it.
		readInSmallPieces(768, png.toByteArray());
	}
}
