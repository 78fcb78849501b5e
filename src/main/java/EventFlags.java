/**
 * Sixty-four shared event values, cleared by Game.endGame and stored in saves.
 */
public final class EventFlags {
	public static short[] values = new short[64];
}
