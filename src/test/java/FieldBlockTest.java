/*
 * Builds a role from a parsed script with two behaviour blocks. The first block ends by deleting
 * itself with DEL_EVENT_EVENT, so its id 801 is recorded after one talk. Later talks fall through
 * to block 802, which has no delete and so repeats.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FieldBlockTest {
	@Test
	public void aBlockMarkedUsedGivesWayToTheOwnersNextBlock() throws Exception {
		FieldPlay.newGame();
		GameScreen game = FieldPlay.game;
		// A role just above the hero, who faces up at the start: fire talks to it.
		game.getHelpScreen().parseScript("@roleStart\r\n@objID=2\r\n@id=8\r\n@x=15\r\n@y=17\r\n@roleEnd\r\n"
				+ "@roleEventStart\r\n@id=8\r\n"
				+ "@beS\r\n@beid=801\r\n@imgHint=0\r\n@eid=SPEAK_EVENT|@mID=1|@str=第一次。\r\n"
				+ "@eid=DEL_EVENT_EVENT|@a=801\r\n@beE\r\n"
				+ "@beS\r\n@beid=802\r\n@imgHint=0\r\n@eid=SPEAK_EVENT|@mID=1|@str=以后。\r\n@beE\r\n"
				+ "@roleEventEnd\r\n");
		FieldPlay.tick(1);

		FieldPlay.key(-5);
		assertEquals("第一次。", GameScreen.chatLines[0]);
		FieldPlay.fireWhile(3);
		FieldPlay.tick(2);
		assertEquals(2, GameScreen.screenState);
		// 801 is now recorded as used, which makes the role skip block 801.
		assertEquals("[801]", GameScreen.eventQueue.toString());

		FieldPlay.key(-5);
		assertEquals("以后。", GameScreen.chatLines[0]);
		FieldPlay.fireWhile(3);
		FieldPlay.tick(2);
		FieldPlay.key(-5);
		// Block 802 never deletes itself, so it answers every later talk.
		assertEquals("以后。", GameScreen.chatLines[0]);
		assertEquals("[]", EmulatorHarness.failures.toString());
	}
}
