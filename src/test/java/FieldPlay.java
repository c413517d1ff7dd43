import static org.junit.Assert.assertTrue;

/**
 * Starts a new game the way a player does (title, 开始游戏, intro) and stops on the field of map 1.
 * From there the game loop is stopped and the test plays it by hand (MenuPlay's frames): each tick
 * paints the canvas and updates the scene, as GameCanvas.run does, so every step is deterministic.
 */
class FieldPlay {
	static GameScreen game;

	static void newGame() throws Exception {
		MenuPlay.waitForTitle();
		pressLive(-5); // skips the title animation
		pressLive(-5); // 开始游戏
		assertTrue("intro", MenuPlay.waitState(77));
		// The skip key is pressed once the intro text is laid out, after its fade.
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
		MenuPlay.byHand();
		game = GameScreen.instance;
		tick(1);
	}

	private static void pressLive(int key) throws InterruptedException {
		GameMidlet.canvas.keyPressed(key);
		Thread.sleep(60);
		GameMidlet.canvas.keyReleased(key);
		Thread.sleep(300);
	}

	static void tick(int frames) {
		MenuPlay.tick(frames);
	}

	static void key(int key) {
		MenuPlay.key(key);
	}

	static void hold(int key, int frames) {
		MenuPlay.hold(key, frames);
	}

	/** Fire, a few frames apart, until the game leaves the state (a chat or a message). */
	static void fireWhile(int state) {
		for (int i = 0; i < 40 && GameScreen.screenState == state; i++) {
			key(-5);
			tick(4);
		}
	}
}
