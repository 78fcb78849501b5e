/**
 * A townsperson: script params[25] runs when the hero talks to it.
 */
public final class Npc extends ScriptedSprite {
	public final void talk() {
		byte side = directionTo(Game.player, 0);
		if (side != 15)
			setDirection(side);
		ScriptEngine.start(params[25]);
	}
}
