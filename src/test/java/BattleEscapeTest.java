import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A wild battle's escape played live: the keys that confirm 逃跑 arrive while the game loop ticks
 * on its own thread, as the start runs it.
 */
public class BattleEscapeTest {
	@Test
	public void aSuccessfulEscapeBringsTheFieldBackWithTheLoopAlive() throws Exception {
		MenuPlay.liveTitle();
		MenuPlay.startGame();
		GameScreen game = BattlePlay.game = GameScreen.instance;
		BattlePlay.walkToMap2();
		BattlePlay.makeStrong(BattlePlay.hero());
		for (int escapes = 0; escapes < 2; escapes++) {
			BattlePlay.walkUntilEncounter();
			// A failed escape (逃跑失败!) costs the turn: the enemy acts, and the next turn tries again.
			for (int turn = 0; turn < 20 && BattlePlay.inBattle(); turn++) {
				BattlePlay.command(6);
				assertEquals("是否确定逃跑？", GameScreen.currentMessage);
				MenuPlay.untilShown();
				MenuPlay.key(-5);
			}
			assertEquals("back on the field", 2, GameScreen.screenState);
			assertNull(game.getInfoPanel());
			int x = game.activeMember.originX;
			MenuPlay.hold(escapes % 2 == 0 ? -4 : -3, 15); // right, then back left along the road
			assertTrue("the loop walks the hero on a held key", Math.abs(game.activeMember.originX - x) > 16);
			assertEquals("no exception on a game thread", "[]", EmulatorHarness.failures.toString());
		}
	}
}
