/**
 * A townsperson: script params[25] runs when the hero talks to it.
 */
public final class Npc extends ScriptedSprite {
	public final void talk() {
		setDirection((short) directionTo(Game.player, 0));
		ScriptEngine.start(params[25]);
	}
}
