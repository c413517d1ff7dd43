/**
 * Entity with a label, an optional sub-label, a value and a handler. It starts visible and
 * unselected.
 */
public class LabelItem extends Entity {
	String label = "", subLabel = "";
	int value;
	RecordTable handler = null;
	boolean visible = true, selected = false;

	LabelItem(int id, int i, String string) {
		super(id);
		label = string;
		value = i;
	}

	LabelItem(int i, String string, RecordTable handler) {
		super(i);
		label = string;
		this.handler = handler;
	}

	LabelItem(int id, String string, String secondString, int i) {
		super(id);
		label = string;
		subLabel = secondString;
		value = i;
	}

	/**
	 * A PatrolActor is stored through the RecordTable field.
	 */
	void setHandler(PatrolActor handler) {
		this.handler = handler;
	}
}
