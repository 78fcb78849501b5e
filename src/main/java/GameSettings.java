public final class GameSettings {
	public static int fxSprite = 85;
	/** Step of each quest by quest id. */
	public static short[] questIds = new short[8];
}
