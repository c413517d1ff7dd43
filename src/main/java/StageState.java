/**
 * Plain state holder. Target and slots start null, and text starts empty.
 */
public class StageState{
	int id;
	int timer;
	int kind;
	int column;
	int radius;
	int count;
	boolean reversed;
	int index;
	int order;
	StatusEffect target = null;
	int[] slots = null;
	boolean active;
	String label;
	String text = "";
}
