/**
 * An Entity holding a title, option strings, an int code array and a RecordTable callback, all
 * stored as passed.
 */
public class MenuItem extends Entity {
	String title = "";
	String[] options = null;
	int[] codes;
	RecordTable callback;

	MenuItem(int id, String title, String[] optionStrings, RecordTable callback,
			int[] optionCodes) {
		super(id);
		this.title = title;
		options = optionStrings;
		this.callback = callback;
		codes = optionCodes;
	}
}
