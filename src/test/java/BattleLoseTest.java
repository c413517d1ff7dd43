/*
 * Plays random battles on map 2 with a hero that falls at the first hit and checks both ways a
 * loss can end. Normally the party stays on map 2 and the first member revives. Once @unRelive is
 * parsed into the current map's script, the loss instead closes the game onto the title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleLoseTest {
	@Test
	public void aLostRandomBattleRevivesTheFirstMemberWithOneHp() throws Exception {
		BattlePlay.newGame();
		GameScreen game = BattlePlay.game;
		GameScreen.random.setSeed(20);
		BattlePlay.walkToMap2();
		BattleMonster hero = BattlePlay.hero();
		BattlePlay.makeWeak(hero);
		BattlePlay.walkUntilEncounter();

		assertEquals("战斗失败！", BattlePlay.fightOut());
		assertEquals(2, GameScreen.screenState);
		assertNull(game.getInfoPanel());
		// clickCount 2 means the field is still map 2, as walkToMap2 left it.
		assertEquals(2, game.clickCount);
		assertTrue(hero.isAlive);
		assertEquals(1, hero.hp);
		// The loss also clears the exp the hero had gathered toward the next level.
		assertEquals(0, hero.usedMp);
		assertEquals("[]", EmulatorHarness.failures.toString());

		// On a map whose script holds @unRelive a lost random battle ends the game: back to the title.
		game.getHelpScreen().parseScript("@unRelive\r\n");
		// Parsing @unRelive shows up here as hasSound turning false.
		assertFalse(game.hasSound);
		GameScreen.random.setSeed(21);
		BattlePlay.walkUntilEncounter();
		BattlePlay.fightOut();
		BattlePlay.tick(2);
		assertTrue(GameMidlet.canvas.scene instanceof MenuScreen);
		// The title menu stands in state 21 with its cursor on 开始游戏.
		assertEquals(21, GameScreen.screenState);
		assertEquals("开始游戏", MenuScreen.instance.menuItems[MenuScreen.instance.cursor]);
		assertEquals("[]", GameScreen.history.toString());
		assertEquals("[]", EmulatorHarness.failures.toString());
	}
}
