import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleGrowthTest {
	@BeforeClass
	public static void newGame() throws Exception {
		BattlePlay.newGame();
	}

	/** The field confirms the evolution addExp queued, plays state 36 and reports the new form. */
	private static void evolveOnTheField(GameScreen game, BattleMonster m, String from, String to) {
		BattlePlay.tick(1);
		assertEquals(8, GameScreen.screenState);
		BattlePlay.tick(2);
		assertEquals(from + "可以进化，是否进化？", GameScreen.currentMessage);
		BattlePlay.fireWhile(8);
		assertEquals(36, GameScreen.screenState);
		for (int i = 0; i < 120 && GameScreen.screenState == 36; i++)
			BattlePlay.tick(1);
		BattlePlay.tick(2);
		assertEquals(from + " 已经进化成 " + to, GameScreen.currentMessage);
		BattlePlay.fireWhile(7);
		assertEquals(2, GameScreen.screenState);
		assertEquals("[]", GameScreen.history.toString());
		// The new form starts again at level 1 and keeps the exp left over.
		assertEquals(1, m.turnCount);
		assertEquals(game.calcCost(m, 1), m.costPerTurn);
	}

	@Test
	public void aMonsterLevellingPast29EvolvesUntilItsLineEnds() throws Exception {
		GameScreen game = BattlePlay.game;
		// A 山贼 (template 0) at level 29 in the team, as a capture adds it.
		BattleMonster m = game.createMonster(0, 29, null, -1, 0);
		game.activeBlocks.addElement(m);
		assertEquals(29, m.turnCount);

		// Exp up to the cost does not level up; one point more does, with a full heal, and a
		// monster that was at 29 or more is queued for evolution.
		m.hp = 1;
		assertFalse(game.addExp(m, m.costPerTurn - m.usedMp, false));
		assertEquals(29, m.turnCount);
		assertTrue(game.addExp(m, 1, false));
		assertEquals(30, m.turnCount);
		assertEquals(m.maxHp, m.hp);
		assertEquals(game.calcCost(m, 30), m.costPerTurn);
		assertTrue(game.deadCards.contains(m));
		evolveOnTheField(game, m, "山贼", "野狼");
		assertEquals(1, m.templateIndex);

		// Enough exp for many levels at once: 野狼 levels past 29 again and becomes 花妖.
		int exp = 0;
		for (int lv = 1; lv <= 29; lv++)
			exp += game.calcCost(m, lv);
		assertTrue(game.addExp(m, exp, false));
		assertEquals(30, m.turnCount);
		evolveOnTheField(game, m, "野狼", "花妖");
		assertEquals(2, m.templateIndex);

		// A third form (template + 1 a multiple of 3) ends the line: no more evolutions.
		exp = 0;
		for (int lv = 1; lv <= 30; lv++)
			exp += game.calcCost(m, lv);
		assertTrue(game.addExp(m, exp, false));
		assertEquals(31, m.turnCount);
		assertEquals(0, game.deadCards.size());
		BattlePlay.tick(3);
		assertEquals(2, GameScreen.screenState);
		assertEquals("[]", EmulatorHarness.failures.toString());
	}

	@Test
	public void atTheLevelCapExpStopsAndTheFieldSaysSo() throws Exception {
		GameScreen game = BattlePlay.game;
		assertEquals(50, BattleMonster.maxLevelSetting);
		BattleMonster m = game.createMonster(2, 49, null, -1, 0);
		game.activeBlocks.addElement(m);
		int exp = game.calcCost(m, 49) + game.calcCost(m, 50) + 10;
		assertTrue(game.addExp(m, exp, false));
		assertEquals(50, m.turnCount);
		assertTrue(game.pendingActions.contains(m));
		BattlePlay.tick(3);
		assertEquals(7, GameScreen.screenState);
		assertEquals("花妖已达到等级上限!", GameScreen.currentMessage);
		// The surplus is dropped down to one level's worth.
		assertEquals(m.costPerTurn, m.usedMp);
		BattlePlay.fireWhile(7);
		assertEquals(2, GameScreen.screenState);
		assertEquals("[]", EmulatorHarness.failures.toString());
	}
}
