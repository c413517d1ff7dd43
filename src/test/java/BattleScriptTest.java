/*
 * Fights the scripted bandit of map 2 twice. After a loss the script goes on at its lose block;
 * after a win it goes on at its win block. Between the two fights it checks that a fixed battle
 * charges for a capture attempt but refuses it, and refuses escape. talkToTheBandit walks under
 * the bandit, talks and plays up to the player's first turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleScriptTest {
	/** Onto the road below the bandit of map 2 (role 3 at tile 20,13), facing him, and fire. */
	private static void talkToTheBandit(GameScreen game) {
		// The walk is skipped when the hero already stands at column 20.
		if (game.activeMember.originX != 20 * 16) {
			GameMidlet.canvas.keyPressed(-4);
			// Right until x reaches 20 * 16 = 320, for at most 400 frames.
			for (int i = 0; i < 400 && game.activeMember.originX != 20 * 16; i++)
				BattlePlay.tick(1);
			GameMidlet.canvas.keyReleased(-4);
			GameMidlet.canvas.keyPressed(-1);
			// Up to row 14, the tile just below the bandit at row 13.
			for (int i = 0; i < 100 && game.activeMember.originY > 14 * 16; i++)
				BattlePlay.tick(1);
			GameMidlet.canvas.keyReleased(-1);
			BattlePlay.tick(1);
		}
		BattlePlay.key(-5);
		// State 3 shows the bandit's speech.
		assertEquals(3, GameScreen.screenState);
		assertEquals("此路是我开！想过青石野外，先过我这一关！", ((LabelItem) GameScreen.pendingAction).label);
		BattlePlay.fireWhile(3);
		// GOTO_FIGHT_EVENT: state 6, then the battle with the script's enemy (monster 0 at level 2).
		for (int i = 0; i < 200 && GameScreen.screenState != 16; i++)
			BattlePlay.tick(1);
		BattlePlay.untilPlayerTurn();
		assertEquals(16, GameScreen.screenState);
		// gameWon is true in this script battle, where the random battle of BattleEncounterTest
		// has it false.
		assertTrue(game.gameWon);
		assertEquals(0, game.enemyUnits[0].templateIndex);
		assertEquals(2, game.enemyUnits[0].turnCount);
	}

	@Test
	public void theBanditsFightGoesOnAtItsLoseBlockThenAtItsWinBlock() throws Exception {
		BattlePlay.newGame();
		GameScreen game = BattlePlay.game;
		GameScreen.random.setSeed(38);
		BattlePlay.walkToMap2();
		BattleMonster hero = BattlePlay.hero();
		// Saved to check the 200-gold capture charge and the 100-gold reward.
		long gold = GameScreen.gold;

		BattlePlay.makeWeak(hero);
		talkToTheBandit(game);
		assertEquals("战斗失败！", BattlePlay.fightOut());
		// @lose=204: the script goes on with the bandit's taunt; the first member stands with 1 HP.
		assertEquals(3, GameScreen.screenState);
		assertEquals("哼，回去再练几年吧！", ((LabelItem) GameScreen.pendingAction).label);
		BattlePlay.fireWhile(3);
		assertEquals(2, GameScreen.screenState);
		assertEquals(1, hero.hp);
		// Block 202 is marked done only by the win block, so a loss leaves it unused.
		assertFalse(game.hasUsedFlag(202));
		assertEquals(gold, GameScreen.gold);

		BattlePlay.makeStrong(hero);
		talkToTheBandit(game);
		// A fixed battle refuses capture and escape.
		BattlePlay.command(2);
		assertEquals(7, GameScreen.screenState);
		BattlePlay.tick(2);
		assertEquals("只能控制野生怪物！", GameScreen.currentMessage);
		assertEquals(gold - 200, GameScreen.gold);
		BattlePlay.fireWhile(7);
		assertEquals(88, GameScreen.screenState);
		// After the refusal the ring is open again in state 88, and -7 backs out to the turn.
		BattlePlay.key(-7);
		assertEquals(16, GameScreen.screenState);
		// From 收服 (2), three left turns go to 1, then 0, then round to 逃跑 (6).
		BattlePlay.key(-3);
		BattlePlay.key(-3);
		BattlePlay.key(-3);
		BattlePlay.key(-5);
		assertEquals(8, GameScreen.screenState);
		BattlePlay.tick(2);
		assertEquals("是否确定逃跑？", GameScreen.currentMessage);
		BattlePlay.fireWhile(8);
		assertEquals(16, GameScreen.screenState);
		// The refused escape keeps the turn in state 16, with its message in pendingText.
		assertEquals("固定战斗中不能逃脱！", game.pendingText);
		assertTrue(game.gameWon);

		String result = BattlePlay.fightOut();
		assertTrue(result, result.startsWith("战斗胜利！&少侠 获得经验 "));
		// @win=203: thanks, 100 gold and block 202 marked done.
		assertEquals(3, GameScreen.screenState);
		assertEquals("好汉饶命！这些银两孝敬您。", ((LabelItem) GameScreen.pendingAction).label);
		// Fire through each message of the win block until the field, at most 10 times.
		for (int i = 0; i < 10 && GameScreen.screenState != 2; i++)
			BattlePlay.fireWhile(GameScreen.screenState);
		assertEquals(2, GameScreen.screenState);
		assertNull(game.getInfoPanel());
		// Net gold is -200 for the capture and +100 from the bandit.
		assertEquals(gold - 200 + 100, GameScreen.gold);
		assertTrue(game.hasUsedFlag(202));
		assertEquals("[]", GameScreen.history.toString());
		assertEquals("[]", EmulatorHarness.failures.toString());
	}
}
