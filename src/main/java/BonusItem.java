/**
 * An entity that also holds a start position and an offset, both set by the constructor.
 */
public class BonusItem extends Entity
{
	int offsetX = 0;
	int offsetY = 0;
	int startX;
	int startY;

	BonusItem(int id, int startX, int startY, int offsetX, int offsetY)
	{
		super(id);
		this.startX = startX;
		this.startY = startY;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
