import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts a new game the way a player does (title, 开始游戏, intro) and stops on the field of map 1.
 * From there the game loop is stopped and the test plays it by hand: each tick paints the canvas
 * and updates the scene, as GameCanvas.run does, so every step is deterministic.
 */
class FieldPlay {
	static GameScreen game;
	private static Graphics graphics;

	static void newGame() throws Exception {
		EmulatorHarness.start();
		assertTrue("title menu", EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return GameMidlet.canvas.scene instanceof MenuScreen && GameScreen.screenState == 21
						&& MenuScreen.instance.menuItems != null;
			}
		}, 30000));
		Thread.sleep(300);
		pressLive(-5); // skips the title animation
		pressLive(-5); // 开始游戏
		assertTrue("intro", waitState(77));
		// The skip key counts once the intro text is laid out, after its fade.
		assertTrue("intro text", EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return MenuScreen.instance.lines != null;
			}
		}, 5000));
		pressLive(-5);
		assertTrue("field", EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return GameScreen.screenState == 2 && GameMidlet.canvas.scene instanceof GameScreen;
			}
		}, 20000));
		Thread.sleep(300);
		GameMidlet.canvas.stopRunning();
		// The loop ends by quitting, and the emulator pauses the canvas (state 108); any key resumes.
		waitState(108);
		GameMidlet.canvas.keyPressed(49);
		GameMidlet.canvas.keyReleased(49);
		game = GameScreen.instance;
		graphics = Image.createImage(240, 320).getGraphics();
		tick(1);
	}

	private static void pressLive(int key) throws InterruptedException {
		GameMidlet.canvas.keyPressed(key);
		Thread.sleep(60);
		GameMidlet.canvas.keyReleased(key);
		Thread.sleep(300);
	}

	private static boolean waitState(final int state) throws InterruptedException {
		return EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return GameScreen.screenState == state;
			}
		}, 5000);
	}

	/** One frame of GameCanvas.run: paint, then update. */
	static void tick(int frames) {
		for (int i = 0; i < frames; i++) {
			GameMidlet.canvas.paint(graphics);
			GameMidlet.canvas.updateScene();
		}
	}

	/** A key pressed and released between two frames. */
	static void key(int key) {
		GameMidlet.canvas.keyPressed(key);
		GameMidlet.canvas.keyReleased(key);
		tick(1);
	}

	/** A key held down for the given number of frames. */
	static void hold(int key, int frames) {
		GameMidlet.canvas.keyPressed(key);
		tick(frames);
		GameMidlet.canvas.keyReleased(key);
		tick(1);
	}

	/** Fire, a few frames apart, until the game leaves the state (a chat or a message). */
	static void fireWhile(int state) {
		for (int i = 0; i < 40 && GameScreen.screenState == state; i++) {
			key(-5);
			tick(4);
		}
	}
}
