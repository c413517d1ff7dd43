import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FieldExitTest {
	@Test
	public void theEastExitTriggersFacingRightAndLeadsToMap2AndBack() throws Exception {
		FieldPlay.newGame();
		GameScreen game = FieldPlay.game;
		// Up, then east along rows 12-13 to column 28, then down into the exit area (28,14 .. 28,16).
		FieldPlay.hold(-1, 18);
		FieldPlay.hold(-4, 52);
		assertEquals(452, game.activeMember.originX);
		FieldPlay.hold(-2, 3);
		assertEquals(228, game.activeMember.originY);
		// The area is named "right": standing in it facing down runs nothing.
		FieldPlay.tick(3);
		assertEquals(2, GameScreen.screenState);
		assertEquals(1, game.clickCount);

		// Facing right the @auto block runs: the transition of state 96, then STAGECHANGE_EVENT.
		FieldPlay.key(-4);
		assertEquals(96, GameScreen.screenState);
		FieldPlay.tick(30);
		assertEquals(2, GameScreen.screenState);
		assertEquals(2, game.clickCount);
		assertEquals("青石野外", game.currentMapName);
		assertEquals(3 * 16, game.activeMember.originX);
		assertEquals(15 * 16, game.activeMember.originY);
		assertEquals(1, game.activeMember.direction);
		assertEquals("[]", GameScreen.history.toString());

		// Map 2's west exit leads back to map 1 at (26,15).
		FieldPlay.hold(-3, 3);
		assertEquals(96, GameScreen.screenState);
		FieldPlay.tick(30);
		assertEquals(2, GameScreen.screenState);
		assertEquals(1, game.clickCount);
		assertEquals("小村", game.currentMapName);
		assertEquals(26 * 16, game.activeMember.originX);
		assertEquals(15 * 16, game.activeMember.originY);
		assertEquals("[]", GameScreen.history.toString());
		assertEquals("[]", EmulatorHarness.failures.toString());
	}
}
