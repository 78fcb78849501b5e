/**
 * Callback run when a level changes, given the level held before the change.
 */
public interface LevelListener {
	void levelChanged(int previousLevel);
}
