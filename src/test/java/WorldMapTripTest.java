import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A map script's world-map trip played live: the key that confirms the trip arrives while the game
 * loop ticks on its own thread, as on a phone.
 */
public class WorldMapTripTest {
	private static final String SCRIPT = "@roleStart\r\n@objID=2\r\n@id=9\r\n@x=3\r\n@y=3\r\n@roleEnd\r\n"
			+ "@roleEventStart\r\n@id=9\r\n@beS\r\n@beid=901\r\n@imgHint=0\r\n@eid=OPEN_MAPPOINT_EVENT|@a=1\r\n"
			+ "@eid=MAP_GOTO_EVENT\r\n@eid=GET_MONEY_EVENT|@money=50\r\n@beE\r\n@roleEventEnd\r\n";

	@Test
	public void theTripArrivesOnTheMapAndTheScriptGoesOn() throws Exception {
		MenuPlay.liveTitle();
		MenuPlay.startGame();
		GameScreen game = GameScreen.instance;
		long gold = GameScreen.gold;
		synchronized (GameMidlet.canvas) { // between two frames, as an interaction starts a block
			game.getHelpScreen().parseScript(SCRIPT);
			game.listH = ((PatrolActor) game.getHelpScreen().findById(9, 16)).items;
			game.cycleTaskStep();
		}
		MenuPlay.dismiss(message("场景 青石野外 已可进入"));
		assertTrue("world map", MenuPlay.waitState(72));
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return BigWorldMap.currentMap != null; // openScreen enters 72 before openMap builds it
			}
		}, 5000);
		synchronized (GameMidlet.canvas) { // the cursor onto 青石野外, as the map opens on a point
			BigWorldMap.currentMap.reset(1, 0);
		}
		MenuPlay.key(-5);
		MenuPlay.confirm("是否前往 青石野外 ?");
		String paid = message("得到 50金币 !");
		assertEquals(gold + 50, GameScreen.gold);
		assertEquals("青石野外", game.currentMapName);
		assertEquals(3 * 16, game.activeMember.originX);
		assertEquals(15 * 16, game.activeMember.originY);
		MenuPlay.dismiss(paid);
		assertTrue("field", MenuPlay.waitState(2));
		assertEquals("[]", GameScreen.history.toString());
		assertEquals("no exception on a game thread", "[]", EmulatorHarness.failures.toString());
	}

	/** The message once it shows. */
	private static String message(final String text) throws InterruptedException {
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return text.equals(GameScreen.currentMessage);
			}
		}, 5000);
		return GameScreen.currentMessage;
	}
}
