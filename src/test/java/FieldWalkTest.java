import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldWalkTest {
	@Test
	public void aHeldKeyWalksTheHeroAndTheViewUntilABlockedTileStopsIt() throws Exception {
		FieldPlay.newGame();
		GameScreen game = FieldPlay.game;
		assertEquals(240, game.activeMember.originX);
		assertEquals(288, game.activeMember.originY);
		int boardY = game.boardY;
		// An open column 10 tiles long is walked straight, end first.
		int[][] path = new PathFinder(game, game.activeMember).findPath(15, 18, 15, 8);
		assertEquals(10, path.length);
		assertEquals(8, path[0][1]);

		// Held up for 10 frames: one step on the press and one per frame, 4 px each (moveSpeed).
		FieldPlay.hold(-1, 10);
		assertEquals(0, game.activeMember.direction);
		assertEquals(240, game.activeMember.originX);
		assertEquals(288 - 11 * 4, game.activeMember.originY);
		assertEquals(game.activeMember.originY, game.cameraY);
		assertEquals(boardY - 11 * 4, game.boardY);

		// Down then: row 29 is a wall (a tile of a blocking kind in mapValue.txt): the hero stops
		// with its feet just above it and stays there while the key is held.
		assertTrue(game.map.lookupMapTile(game.map.layers[0][15][29]) != 0);
		FieldPlay.hold(-2, 70);
		int stop = game.activeMember.originY;
		assertTrue("stopped above row 29, at " + stop, stop < 29 * 16 && stop > 29 * 16 - 8);
		FieldPlay.hold(-2, 10);
		assertEquals(stop, game.activeMember.originY);
		assertEquals(240, game.activeMember.originX);
		assertEquals(2, GameScreen.screenState);
		assertEquals("[]", EmulatorHarness.failures.toString());
	}

	@Test(timeout = 5000)
	public void replaceSubstringEndsWhenTheReplacementHoldsTheTarget() {
		assertEquals("a&&b&&c", GraphicsUtil.replaceSubstring("a&b&c", "&", "&&"));
		assertEquals("abc", GraphicsUtil.replaceSubstring("abc", "", "x"));
	}
}
