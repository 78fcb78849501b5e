/*
 * Creates the Game canvas on the first startApp, shows it and starts its loop thread; later calls
 * do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	private Game game;

	protected void startApp() {
		if (game == null) {
			game = new Game();
			Display.getDisplay(this).setCurrent(game);
			game.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
