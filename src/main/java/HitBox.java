/**
 * Mutable record of box bounds plus kind, level, flag and damage.
 */
public final class HitBox {
	public byte kind;
	public byte level;
	public short minX;
	public short minY;
	public short maxX;
	public short maxY;
	public byte flag;
	public short damage;
}
