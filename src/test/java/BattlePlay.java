import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Battle steps on top of FieldPlay, which starts a new game, stops the game loop on the field of
 * map 1 and plays frame by frame, so every draw of GameScreen.random is deterministic.
 */
class BattlePlay {
	static GameScreen game;

	static void newGame() throws Exception {
		FieldPlay.newGame();
		// With the MIDlet gone nothing services repaints, so serviceRepaints (BattleController
		// calls it when a capture starts) paints at once only on the thread named "event-thread".
		Thread.currentThread().setName("event-thread");
		game = FieldPlay.game;
		assertEquals(2, GameScreen.screenState);
	}

	static void tick(int frames) {
		FieldPlay.tick(frames);
	}

	static void key(int key) {
		FieldPlay.key(key);
	}

	static void fireWhile(int state) {
		FieldPlay.fireWhile(state);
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
