/**
 * Base object with an id and an active flag that starts false.
 */
public class Entity
{
	boolean active = false;
	int id;

	public Entity(int id)
	{
		this.id = id;
		this.active = false;
	}
}
