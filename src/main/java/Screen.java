/*
 * Contract for a screen: update, rendering, key handling and lifecycle calls.
 */
import javax.microedition.lcdui.Graphics;


public interface Screen {
	void update();

	void render(Graphics graphics);

	void handleKey(int keyCode);

	void reset();

	void release();

	void confirm();

	void close();

	void select(int keyCode);
}
