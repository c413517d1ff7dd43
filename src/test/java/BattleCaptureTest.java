import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleCaptureTest {
	@Test
	public void aCapturedWildMonsterJoinsTheTeamUnderTheNameGivenInTheForm() throws Exception {
		BattlePlay.newGame();
		GameScreen game = BattlePlay.game;
		GameScreen.random.setSeed(20);
		BattlePlay.walkToMap2();
		BattlePlay.makeStrong(BattlePlay.hero());
		BattlePlay.walkUntilEncounter();
		BattlePlay.untilPlayerTurn();
		BattleMonster wild = game.enemyUnits[0];
		long gold = GameScreen.gold;

		// 收服 on the first enemy until an attempt succeeds; each costs 200 gold and a turn.
		int tries = 0;
		while (GameScreen.screenState != 8 && tries < 8) {
			tries++;
			BattlePlay.command(2);
			assertEquals(gold - 200 * tries, GameScreen.gold);
			// "开始控制", then state 34 shakes the monster for 100 frames.
			BattlePlay.tick(2);
			assertEquals("开始控制", GameScreen.currentMessage);
			BattlePlay.fireWhile(7);
			assertEquals(34, GameScreen.screenState);
			for (int i = 0; i < 120 && GameScreen.screenState == 34; i++)
				BattlePlay.tick(1);
			BattlePlay.tick(2);
			if (GameScreen.screenState == 7) {
				assertEquals("控制失败", GameScreen.currentMessage);
				BattlePlay.fireWhile(7);
			}
			// The attempt closed the target cursor: nothing of it stays in history.
			assertEquals("[]", GameScreen.history.toString());
		}
		assertEquals("控制成功，是否要为你的新伙伴取名字？", GameScreen.currentMessage);
		assertEquals(2, game.activeBlocks.size());
		assertSame(wild, game.activeBlocks.elementAt(1));
		assertTrue(game.dirtyUnits.indexOf(wild) == -1);

		// Yes: the canvas gives way to the name form (OptionsMenu); its 确定 names the newcomer.
		BattlePlay.fireWhile(8);
		assertEquals(35, GameScreen.screenState);
		BattlePlay.key(-5);
		BattlePlay.tick(1);
		assertEquals(9, GameMidlet.canvas.sceneState);
		OptionsMenu form = OptionsMenu.instance;
		assertNotNull(form);
		assertEquals("请输入你的战士名字", form.mainMenu.getTitle());
		form.nameField.setString("小白");
		form.commandAction(form.okCommand, form.mainMenu);
		assertEquals(0, GameMidlet.canvas.sceneState);
		assertEquals("小白(" + BattleMonster.getMonsterName(wild.templateIndex, game) + ")", game.cardName(wild, true));

		// The battle goes on with the other enemies, if any, and ends on the field.
		String result = BattlePlay.fightOut();
		assertTrue(result, result.startsWith("战斗胜利！"));
		assertEquals(2, GameScreen.screenState);
		assertEquals(2, game.activeBlocks.size());
		assertEquals("[]", GameScreen.history.toString());
		assertEquals("[]", EmulatorHarness.failures.toString());
	}
}
