import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts a new game the way a player does (title, 开始游戏, intro), stops the game loop on the
 * field of map 1 and then plays frame by frame: each tick paints the canvas and updates the scene,
 * as GameCanvas.run does, so every step (and every draw of GameScreen.random) is deterministic.
 */
class BattlePlay {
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
		assertTrue("intro", waitFor(77));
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
		waitFor(108);
		// With the MIDlet gone nothing services repaints, so serviceRepaints (BattleController
		// calls it when a capture starts) paints at once only on the thread named "event-thread".
		Thread.currentThread().setName("event-thread");
		GameMidlet.canvas.keyPressed(49);
		GameMidlet.canvas.keyReleased(49);
		game = GameScreen.instance;
		graphics = Image.createImage(240, 320).getGraphics();
		tick(1);
		assertEquals(2, GameScreen.screenState);
	}

	private static void pressLive(int key) throws InterruptedException {
		GameMidlet.canvas.keyPressed(key);
		Thread.sleep(60);
		GameMidlet.canvas.keyReleased(key);
		Thread.sleep(300);
	}

	private static boolean waitFor(final int state) throws InterruptedException {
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

	/** Fire, a few frames apart, while the game stays in the state (a chat, a message, a confirm). */
	static void fireWhile(int state) {
		for (int i = 0; i < 40 && GameScreen.screenState == state; i++) {
			key(-5);
			tick(4);
		}
	}

	/** From the start on map 1: up to the road (row 15) and east through the exit onto map 2. */
	static void walkToMap2() {
		GameMidlet.canvas.keyPressed(-1);
		for (int i = 0; i < 200 && game.activeMember.originY > 15 * 16; i++)
			tick(1);
		GameMidlet.canvas.keyReleased(-1);
		GameMidlet.canvas.keyPressed(-4);
		for (int i = 0; i < 400 && game.clickCount == 1; i++)
			tick(1);
		GameMidlet.canvas.keyReleased(-4);
		for (int i = 0; i < 100 && !(GameScreen.screenState == 2 && game.clickCount == 2); i++)
			tick(1);
		assertEquals(2, game.clickCount);
		assertEquals(2, GameScreen.screenState);
	}

	/** Back and forth along the road of map 2 until a random encounter starts (state 5). */
	static void walkUntilEncounter() {
		int dir = -3;
		for (int i = 0; i < 4000 && GameScreen.screenState == 2; i++) {
			if (i % 40 == 0) {
				GameMidlet.canvas.keyReleased(dir);
				dir = dir == -4 ? -3 : -4;
				GameMidlet.canvas.keyPressed(dir);
			}
			tick(1);
		}
		GameMidlet.canvas.keyReleased(dir);
		assertEquals("encounter", 5, GameScreen.screenState);
	}

	/** Frames until the player may choose (stage 1 of state 16), a message shows or the battle has ended. */
	static void untilPlayerTurn() {
		for (int i = 0; i < 600 && inBattle() && GameScreen.screenState != 7 && GameScreen.screenState != 8
				&& !(GameScreen.screenState == 16 && game.stage == 1 && game.visible); i++) {
			tick(1);
		}
	}

	static boolean inBattle() {
		int s = GameScreen.screenState;
		return s == 5 || s == 6 || s == 16 || s == 88 || s == 34 || s == 35 || s == 7 && game.getInfoPanel() != null;
	}

	/**
	 * One player turn: fire on the first unit that may act opens the command ring, the ring is
	 * turned right `ring` times (0 普通攻击, 1 特技攻击, 2 收服, 6 逃跑 is one turn left), fire picks
	 * the command and, for a target cursor, fire takes the enemy under it.
	 */
	static void command(int ring) {
		untilPlayerTurn();
		assertEquals(16, GameScreen.screenState);
		for (int i = 0; i < 3 && game.leftButtons[game.counter] == null; i++)
			key(-2);
		key(-5);
		assertTrue("command ring", game.slotsLocked);
		if (ring == 6)
			key(-3);
		for (int i = 0; i < ring && ring != 6; i++)
			key(-4);
		key(-5);
		if (GameScreen.screenState == 19)
			key(-5);
		if (GameScreen.screenState == 88)
			key(-5);
	}

	/**
	 * Normal attacks until the battle is over; returns the last message shown before the
	 * battle screen closed (the win or loss text).
	 */
	static String fightOut() {
		String last = null;
		for (int i = 0; i < 60 && inBattle(); i++) {
			untilPlayerTurn();
			if (GameScreen.screenState == 7) {
				tick(2);
				last = GameScreen.currentMessage;
				fireWhile(7);
			} else if (GameScreen.screenState == 16 && game.stage == 1) {
				command(0);
			}
		}
		return last;
	}

	/** A unit that wins every exchange: strong, tough and fast. */
	static void makeStrong(BattleMonster m) {
		m.baseAtk = 400;
		m.baseDef = 300;
		m.baseSpd = 300;
		m.baseHp = 5000;
		BattleMonster.refreshStats(m);
		m.hp = m.maxHp;
	}

	/** A unit that falls at the first hit: no HP to spare, no defence, no speed to dodge. */
	static void makeWeak(BattleMonster m) {
		m.baseAtk = 0;
		m.baseDef = 0;
		m.baseSpd = 0;
		BattleMonster.refreshStats(m);
		m.hp = 1;
	}

	static BattleMonster hero() {
		return (BattleMonster) game.activeBlocks.elementAt(0);
	}
}
