public final class Stage {
	public static boolean effectsActive;
	/** Story states; -1 until set by a script. */
	public static short[] states = new short[8];

	public static final void reset() {
		for (int i = 0; i < states.length; i++)
			states[i] = -1;
	}
}
