import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FieldChestTest {
	@Test
	public void aKeyOpensTheChestForItsItemAndTheChestStaysOpened() throws Exception {
		FieldPlay.newGame();
		GameScreen game = FieldPlay.game;
		assertEquals(1, game.eventList.size());
		// The new game's five keys (item 9) stack in one entry of the medicine group.
		assertEquals(5, game.findEntry(game.slotsFor(0), 9).level);
		assertNull(game.findEntry(game.slotsFor(0), 0));

		// Onto the chest at tile (18,18): fire opens it.
		FieldPlay.hold(-4, 11);
		FieldPlay.key(-2);
		FieldPlay.tick(1);
		assertEquals(game.eventList.elementAt(0), game.currentChest);
		FieldPlay.key(-5);
		assertEquals(7, GameScreen.screenState);
		assertEquals("得到 小还丹 !", GameScreen.currentMessage);
		assertEquals(4, game.findEntry(game.slotsFor(0), 9).level);
		assertEquals(1, game.findEntry(game.slotsFor(0), 0).level);
		assertEquals(0, game.eventList.size());
		assertEquals("[1]", game.cachedItems.toString());
		FieldPlay.fireWhile(7);
		FieldPlay.tick(1);
		assertEquals(2, GameScreen.screenState);

		// The scene loaded again leaves the opened box out, and fire there does nothing.
		game.resetBoard(1);
		FieldPlay.tick(1);
		assertEquals(0, game.eventList.size());
		FieldPlay.key(-5);
		assertEquals(2, GameScreen.screenState);
		assertEquals(4, game.findEntry(game.slotsFor(0), 9).level);
		assertEquals("[]", EmulatorHarness.failures.toString());
	}
}
