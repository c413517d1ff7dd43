import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FieldChoiceTest {
	@Test
	public void theMerchantsChoiceRunsTheBlockOfTheChosenAnswer() throws Exception {
		FieldPlay.newGame();
		GameScreen game = FieldPlay.game;
		// Up to the merchant at tile (12,13), facing him from below.
		FieldPlay.hold(-3, 11);
		FieldPlay.hold(-1, 16);
		assertEquals(192, game.activeMember.originX);
		assertEquals(220, game.activeMember.originY);

		FieldPlay.key(-5);
		assertEquals(12, GameScreen.screenState);
		assertEquals("要看看我的货物吗？", GameScreen.currentMessage);
		assertEquals("[看看, 不用了]", java.util.Arrays.asList(game.choices).toString());
		// Up wraps to the last answer: 不用了 runs block 303, the merchant's farewell.
		FieldPlay.key(-1);
		assertEquals(1, game.choiceIndex);
		FieldPlay.key(-5);
		assertEquals(3, GameScreen.screenState);
		assertEquals("欢迎下次再来。", GameScreen.chatLines[0]);
		assertEquals("商人", game.getItemText(game.currentDialog.height));
		FieldPlay.fireWhile(3);
		FieldPlay.tick(2);
		assertEquals(2, GameScreen.screenState);

		// 看看 runs block 302: the shop opens after its transition, and -7 leaves it to the field.
		FieldPlay.key(-5);
		assertEquals(12, GameScreen.screenState);
		assertEquals(0, game.choiceIndex);
		FieldPlay.key(-5);
		FieldPlay.tick(30);
		assertEquals(75, GameScreen.screenState);
		FieldPlay.key(-7);
		FieldPlay.tick(2);
		assertEquals(2, GameScreen.screenState);
		assertEquals("[]", GameScreen.history.toString());
		assertEquals("[]", EmulatorHarness.failures.toString());
	}
}
