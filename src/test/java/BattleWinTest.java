import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleWinTest {
	@Test
	public void aWonBattlePaysExpLevelsUpAndReturnsToTheField() throws Exception {
		BattlePlay.newGame();
		GameScreen game = BattlePlay.game;
		GameScreen.random.setSeed(19);
		BattlePlay.walkToMap2();
		BattleMonster hero = BattlePlay.hero();
		BattlePlay.makeStrong(hero);
		// One point short of level 6: any exp from the fight levels the hero up.
		assertEquals(5, hero.turnCount);
		hero.usedMp = hero.costPerTurn - 1;
		BattlePlay.walkUntilEncounter();
		int enemies = game.dirtyUnits.size();
		int enemyHp = 0;
		for (int i = 0; i < enemies; i++)
			enemyHp += ((BattleMonster) game.dirtyUnits.elementAt(i)).maxHp;

		// 物品行囊 (ring 4): the bag, 药品, the potion after the keys, 给予使用 on the hero.
		game.addItem(game.createSkillRef(0));
		hero.hp = 100;
		BattlePlay.command(4);
		assertEquals(74, GameScreen.screenState);
		BattlePlay.key(-5);
		BattlePlay.key(-2);
		BattlePlay.key(-5);
		BattlePlay.key(-5);
		assertEquals(28, GameScreen.screenState);
		BattlePlay.key(-5);
		assertEquals(30, GameScreen.screenState);
		BattlePlay.key(-5);
		assertEquals(8, GameScreen.screenState);
		BattlePlay.tick(2);
		assertEquals("是否确定对 少侠 使用 小还丹 ?", GameScreen.currentMessage);
		BattlePlay.fireWhile(8);
		assertEquals(100 + hero.maxHp / 10 * 2, hero.hp);
		assertEquals("少侠体力恢复了20%", game.pendingText);
		assertEquals(74, GameScreen.screenState);
		BattlePlay.key(-7);
		BattlePlay.key(-7);
		assertEquals(16, GameScreen.screenState);
		BattlePlay.key(-7);
		assertFalse(game.slotsLocked);

		BattleMonster pet = (BattleMonster) HomeScreen.storedPets.elementAt(0);
		int production = pet.spawnDelay;
		String result = BattlePlay.fightOut();
		assertTrue(result, result.startsWith("战斗胜利！&少侠 获得经验 "));
		assertTrue(result, result.indexOf("&少侠升级了!") != -1);
		// Exp is the damage dealt, each hit counted up to the HP it took (calcDamage).
		int exp = Integer.parseInt(result.substring("战斗胜利！&少侠 获得经验 ".length(), result.indexOf("&少侠升级了!")));
		assertEquals(enemyHp, exp);
		assertEquals(6, hero.turnCount);
		assertEquals(hero.maxHp, hero.hp);

		// The battle is gone and the field of map 2 is back where the fight began.
		assertEquals(2, GameScreen.screenState);
		assertNull(game.getInfoPanel());
		assertEquals(2, game.clickCount);
		assertEquals("[]", GameScreen.history.toString());
		assertEquals(0, game.dirtyUnits.size());
		assertEquals("the home pet's production moved on", production + 1, pet.spawnDelay);
		BattlePlay.tick(5);
		assertEquals(2, GameScreen.screenState);
		assertEquals("[]", EmulatorHarness.failures.toString());
	}
}
