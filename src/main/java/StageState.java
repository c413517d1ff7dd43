/**
 * Mutable record of stage fields; text starts empty, target and slots null.
 */
public class StageState{
	int id;
	int timer;
	int kind;
	int level;
	int radius;
	int itemId;
	boolean reversed;
	int index;
	int order;
	StatusEffect target = null;
	int[] slots = null;
	boolean isShow;
	String label;
	String text = "";
}
