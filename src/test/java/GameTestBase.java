import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once in MicroEmulator, headless, and drives it through its key input.
 */
public abstract class GameTestBase {
	private static boolean started;

	@BeforeClass
	public static void startGame() throws Exception {
		if (started)
			return;
		started = true;
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device",
				"org/microemu/device/large/device.xml", "GameMIDlet"});
		waitUntil(() -> Game.ticks > 2);
	}

	interface Condition {
		boolean met();
	}

	static void waitUntil(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.met()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	static void frames(int n) throws Exception {
		int target = Game.ticks + n;
		waitUntil(() -> Game.ticks >= target);
	}

	/** Presses and releases a key within one frame, as the emulator delivers a tap. */
	static void tap(int keyCode) throws Exception {
		KeyInput.keyDown(keyCode);
		KeyInput.keyUp(keyCode);
		frames(3);
	}

	static void hold(int keyCode, int n) throws Exception {
		KeyInput.keyDown(keyCode);
		frames(n);
		KeyInput.keyUp(keyCode);
		frames(2);
	}

	/** A hero outside the running game, for the rules alone. */
	static Hero standaloneHero() {
		Hero hero = new Hero();
		hero.params = new short[21];
		hero.params[6] = 1;
		hero.init();
		return hero;
	}

	/** Travels as a destination does, to tile tx, ty of the map. */
	static void goTo(int map, int tx, int ty) throws Exception {
		Game.travel(map, ty * 20 + tx);
		waitUntil(() -> Game.mode == Game.runningState);
		frames(2);
	}

	/** From the title: a new game, running on the village map. */
	static void newGame() throws Exception {
		Game.setState((byte) 2);
		frames(2);
		while (GameMenu.currentScreen >= 0)
			GameMenu.popScreen();
		GameMenu.dialogPending = false;
		frames(2);
		tap(-1);
		tap(-5);
		waitUntil(() -> Game.mode == Game.runningState);
		frames(2);
	}
}
