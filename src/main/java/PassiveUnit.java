/**
 * A breakable object: hit like an enemy, never aimed at, never moves.
 */
public final class PassiveUnit extends Enemy {
}
