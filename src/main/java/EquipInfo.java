/**
 * A quest template as TaskManager.load reads it.
 */
public final class EquipInfo {
	public byte type;
	public String name;
	public String description;
	public short paramA, paramB, paramC, paramD, paramE;
}
