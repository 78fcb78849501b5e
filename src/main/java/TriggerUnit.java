/**
 * A spot on the map that reacts to the hero; FIRE next to it runs script params[25].
 */
public class TriggerUnit extends Unit {
	public final boolean isPlayerNear() {
		return TextRenderer.distance(Game.player.params[8] - params[8], Game.player.params[9] - params[9]) < 2 * TileMap.tileWidth();
	}

	/** True while the other unit's feet stand on this trigger's tile. */
	public final boolean overlaps(Unit other) {
		return other.params[8] / TileMap.tileWidth() == params[8] / TileMap.tileWidth()
				&& other.params[9] / TileMap.tileHeight() == params[9] / TileMap.tileHeight();
	}
}
