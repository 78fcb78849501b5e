/**
 * A strike handed to a unit's canTakeHit test.
 */
public final class Hit {
}
