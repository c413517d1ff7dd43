/**
 * Holds a priority, sort order, title and description, with both texts defaulting to empty.
 */
public class Profile
{
	int priority;
	int sortOrder;
	String title = "";
	String description = "";

	public Profile()
	{
	}
}
