import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Brings the game to the title menu or to the field of a new game, stops the game loop there and
 * plays on by hand: each tick paints the canvas into an off-screen image and updates the scene, as
 * GameCanvas.run does, so a screen that cannot be drawn fails the test and every step is
 * deterministic. Once the loop has stopped the MIDlet is gone and the loading bar
 * (Canvas.serviceRepaints) would wait for ever, so a switch between the title and the game is
 * played live: keys are pressed while the game loop runs, and a tick is one frame's wait.
 */
class MenuPlay {
	static GameScreen game;
	private static Graphics graphics;
	private static boolean live = false;

	/** The title menu with the game loop running, the animation skipped. */
	static void liveTitle() throws Exception {
		live = true;
		waitForTitle();
		key(-5);
	}

	/** The title menu played by hand, the animation skipped. */
	static void title() throws Exception {
		waitForTitle();
		byHand();
		key(-5);
		assertEquals(21, GameScreen.screenState);
	}

	static void waitForTitle() throws Exception {
		EmulatorHarness.start();
		assertTrue("title menu", EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return GameMidlet.canvas.scene instanceof MenuScreen && GameScreen.screenState == 21
						&& MenuScreen.instance.menuItems != null;
			}
		}, 30000));
		Thread.sleep(300);
	}

	/** A new game played live up to the field of map 1, then by hand. */
	static void newGame() throws Exception {
		liveTitle();
		startGame();
		byHand();
		tick(2);
	}

	/** Stops the game loop where it is; from now on a tick is one frame played by hand. */
	static void byHand() throws Exception {
		int state = GameScreen.screenState;
		GameMidlet.canvas.stopRunning();
		// The loop ends by quitting, and the emulator pauses the canvas (state 108); any key resumes.
		assertTrue("paused", waitState(108));
		GameMidlet.canvas.keyPressed(49);
		GameMidlet.canvas.keyReleased(49);
		assertEquals(state, GameScreen.screenState);
		graphics = Image.createImage(240, 320).getGraphics();
		live = false;
	}

	/** Waits, with the game loop running, until the game is in the state (at most 5 s). */
	static boolean waitState(final int state) throws InterruptedException {
		return EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return GameScreen.screenState == state;
			}
		}, 5000);
	}

	static void startGame() throws Exception {
		key(-5);
		assertEquals("intro", 77, GameScreen.screenState);
		tick(15);
		key(-5);
		for (int i = 0; i < 100 && GameScreen.screenState != 2; i++)
			tick(1);
		assertEquals("field", 2, GameScreen.screenState);
		game = GameScreen.instance;
		tick(2);
	}

	static void tick(int frames) {
		if (live) {
			sleep(40 * frames);
			return;
		}
		for (int i = 0; i < frames; i++) {
			GameMidlet.canvas.paint(graphics);
			GameMidlet.canvas.updateScene();
		}
	}

	/** A key pressed and released between two frames. */
	static void key(int key) {
		if (live) {
			GameMidlet.canvas.keyPressed(key);
			sleep(60);
			GameMidlet.canvas.keyReleased(key);
			sleep(200);
			return;
		}
		GameMidlet.canvas.keyPressed(key);
		GameMidlet.canvas.keyReleased(key);
		tick(1);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A key held down for the given number of frames. */
	static void hold(int key, int frames) {
		GameMidlet.canvas.keyPressed(key);
		tick(frames);
		GameMidlet.canvas.keyReleased(key);
		tick(1);
	}

	static void keys(int key, int times) {
		for (int i = 0; i < times; i++)
			key(key);
	}

	/** Key 0 on the field, then down to the entry and fire. */
	static void menu(String entry) {
		assertEquals("on the field", 2, GameScreen.screenState);
		key(48);
		assertEquals("in-game menu", 21, GameScreen.screenState);
		for (int i = 0; i < 11 && !game.dialogLines[game.listSelection].equals(entry); i++)
			key(-2);
		key(-5);
	}

	/** A message or confirm takes keys once it has faded in. */
	static void untilShown() {
		for (int i = 0; i < 50 && !GameScreen.isFadeWhite(); i++)
			tick(1);
	}

	/** Fire on a confirm (state 8) and return the message it leads to. */
	static String confirm(String question) {
		assertEquals(8, GameScreen.screenState);
		assertEquals(question, GameScreen.currentMessage);
		untilShown();
		key(-5);
		for (int i = 0; live && i < 50 && GameScreen.screenState != 7 && GameMidlet.canvas.scene == game; i++)
			tick(1);
		return GameScreen.currentMessage;
	}

	/** Dismisses the message on screen (state 7). */
	static void dismiss(String message) {
		assertEquals(7, GameScreen.screenState);
		assertEquals(message, GameScreen.currentMessage);
		untilShown();
		key(-5);
		tick(2);
	}

	/** Right soft key until the field shows again. */
	static void backToField() {
		for (int i = 0; i < 8 && GameScreen.screenState != 2; i++)
			key(-7);
		assertEquals("back on the field", 2, GameScreen.screenState);
		assertEquals("[]", GameScreen.history.toString());
	}
}
