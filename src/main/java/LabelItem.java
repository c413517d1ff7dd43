/**
 * An Entity holding either a label, sub-label and int value, or a label and a RecordTable handler.
 * setHandler takes a PatrolActor, so PatrolActor must be a RecordTable type.
 */
public class LabelItem extends Entity {
	String label = "", subLabel = "";
	int value;
	RecordTable handler = null;
	boolean visible = true, selected = false;

	LabelItem(int id, int value, String label) {
		super(id);
		this.label = label;
		this.value = value;
	}

	LabelItem(int id, String label, RecordTable handler) {
		super(id);
		this.label = label;
		this.handler = handler;
	}

	LabelItem(int id, String label, String subLabel, int value) {
		super(id);
		this.label = label;
		this.subLabel = subLabel;
		this.value = value;
	}

	void setHandler(PatrolActor handler) {
		this.handler = handler;
	}
}
