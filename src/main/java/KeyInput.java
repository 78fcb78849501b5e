/**
 * Key bits: 1 up, 2 down, 4 left, 8 right, 16 key 0, 32 key 1, 64 key 3, 128 key 5, 256 key 7,
 * 512 key 9, 1024 '*', 2048 '#', 4096 left soft, 8192 right soft, 16384 fire, 32768 clear.
 */
public final class KeyInput {
	private static final int[] CODES = {-1, -2, -3, -4, 50, 56, 52, 54, 48, 49, 51, 53, 55, 57, 42, 35, -6, -7, -5, -8};
	private static final int[] BITS = {1, 2, 4, 8, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};

	private static int down, latched, pressed, previous, held;

	private KeyInput() {
	}

	public static final int bitFor(int keyCode) {
		for (int i = 0; i < CODES.length; i++)
			if (CODES[i] == keyCode)
				return BITS[i];
		return 0;
	}

	public static final synchronized void keyDown(int keyCode) {
		int bit = bitFor(keyCode);
		down |= bit;
		latched |= bit;
	}

	public static final synchronized void keyUp(int keyCode) {
		down &= ~bitFor(keyCode);
	}

	/**
	 * Called once at the start of every frame. A key pressed and released between two frames still
	 * counts as pressed and held for one frame.
	 */
	public static final synchronized void update() {
		previous = pressed;
		pressed = latched;
		latched = 0;
		held = down | pressed;
	}

	public static final boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	/** True for a press in the frame before this one. */
	public static final boolean wasPressed(int mask) {
		return (previous & mask) != 0;
	}

	public static final boolean isHeld(int mask) {
		return (held & mask) == mask;
	}

	public static final synchronized void clear() {
		pressed = previous = latched = 0;
		held = down;
	}
}
