import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleEncounterTest {
	@Test
	public void walkingMap2PastTheStepThresholdMeetsItsWildMonsters() throws Exception {
		BattlePlay.newGame();
		GameScreen game = BattlePlay.game;
		GameScreen.random.setSeed(18);
		// The village (@noAttack) has no encounters.
		assertTrue(game.boardReady);
		BattlePlay.walkToMap2();
		// The exit ran GAME_START before the stage change, so map 2's rs script arms encounters.
		assertTrue(game.showHud);
		assertFalse(game.boardReady);
		assertEquals(3, game.encounterGroups.size());

		BattlePlay.walkUntilEncounter();
		// 1 to @maxCount=3 monsters of @appearEnemy (ids 1, 0, 5) at a level of @level=1,2.
		int count = game.dirtyUnits.size();
		assertTrue(count >= 1 && count <= 3);
		for (int i = 0; i < count; i++) {
			BattleMonster e = (BattleMonster) game.dirtyUnits.elementAt(i);
			assertTrue("id " + e.templateIndex, e.templateIndex == 1 || e.templateIndex == 0 || e.templateIndex == 5);
			assertTrue("level " + e.turnCount, e.turnCount == 1 || e.turnCount == 2);
		}

		// The fade of state 5 builds the battle; the units slide in and the command panel rises.
		BattlePlay.untilPlayerTurn();
		assertEquals(16, GameScreen.screenState);
		assertNotNull(game.getInfoPanel());
		assertFalse(game.gameWon);
		assertSame(BattlePlay.hero(), game.leftButtons[0]);
		assertSame(game.dirtyUnits.elementAt(0), game.enemyUnits[0]);
		assertEquals("[]", EmulatorHarness.failures.toString());
	}
}
