/**
 * An Entity holding an x/y offset, a step value and a looping flag.
 */
public class PositionedAction extends Entity {
	int offsetX;
	int offsetY;
	int step;
	boolean looping = false;

	PositionedAction(int id, int offsetX, int offsetY, int step,
			boolean looping) {
		super(id);
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.step = step;
		this.looping = looping;
	}
}
