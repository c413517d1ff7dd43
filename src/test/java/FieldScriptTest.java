import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/**
 * A short map script runs through EventScriptParser and GameScreen's dispatcher as the game runs
 * it: the blocks are parsed for a role as a map's rs script is, and a block starts as an
 * interaction starts it (the owner's block moves into listH, then cycleTaskStep).
 */
public class FieldScriptTest {
	private static final String SCRIPT = lines(
			"@roleStart", "@objID=2", "@id=9", "@x=3", "@y=3", "@roleEnd",
			"@roleEventStart", "@id=9",
			"@beS", "@beid=901", "@imgHint=0",
			"@eid=GET_MONEY_EVENT|@money=300",
			"@eid=LOSE_MONEY|@a=100",
			"@eid=IS_HAVE_ENOUGH_MONEY|@a=1000|@yes=902|@no=903", "@beE",
			"@beS", "@beid=902", "@imgHint=0", "@eid=SPEAK_EVENT|@mID=1|@str=钱够了。", "@beE",
			"@beS", "@beid=903", "@imgHint=0", "@eid=SPEAK_EVENT|@mID=1|@str=钱不够。", "@beE",
			"@beS", "@beid=904", "@imgHint=0", "@eid=SEND_SMS_EVENT|@yes=905|@no=906", "@beE",
			"@beS", "@beid=905", "@imgHint=0", "@eid=GET_MONEY_EVENT|@money=5000", "@beE",
			"@beS", "@beid=906", "@imgHint=0", "@eid=SPEAK_EVENT|@mID=1|@str=没有付费。", "@beE",
			"@beS", "@beid=907", "@imgHint=0", "@eid=DEL_ALL_MONSTER_EVENT", "@beE",
			"@roleEventEnd");

	private static String lines(String... lines) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			text.append(lines[i]).append("\r\n");
		return text.toString();
	}

	@Test
	public void goldEventsTheMoneyBranchBothWaysTheSmsBranchesAndTheTeamLeaving() throws Exception {
		FieldPlay.newGame();
		GameScreen game = FieldPlay.game;
		game.getHelpScreen().parseScript(SCRIPT);
		PatrolActor owner = (PatrolActor) game.getHelpScreen().findById(9, 16);
		assertEquals(7, owner.records.size());

		// Not enough: 0 + 300 - 100 < 1000 goes to block 903.
		GameScreen.gold = 0;
		start(game, owner.items);
		assertEquals(7, GameScreen.screenState);
		assertEquals(300, GameScreen.gold);
		assertEquals("得到 300金币 !", GameScreen.currentMessage);
		FieldPlay.key(-5);
		FieldPlay.tick(1);
		assertEquals(7, GameScreen.screenState);
		assertEquals(200, GameScreen.gold);
		assertEquals("失去100金币", GameScreen.currentMessage);
		FieldPlay.fireWhile(7);
		assertEquals(3, GameScreen.screenState);
		assertEquals("钱不够。", GameScreen.chatLines[0]);
		FieldPlay.fireWhile(3);
		FieldPlay.tick(2);
		assertEquals(2, GameScreen.screenState);
		assertEquals("[]", GameScreen.history.toString());

		// Enough: 1000 + 300 - 100 goes to block 902.
		GameScreen.gold = 1000;
		start(game, owner.items);
		FieldPlay.fireWhile(7);
		assertEquals(1200, GameScreen.gold);
		assertEquals(3, GameScreen.screenState);
		assertEquals("钱够了。", GameScreen.chatLines[0]);
		FieldPlay.fireWhile(3);
		FieldPlay.tick(2);
		assertEquals(2, GameScreen.screenState);

		// The billing stand-in answers unpaid: the script goes on at @no.
		start(game, game.findBlock(904));
		assertEquals(3, GameScreen.screenState);
		assertEquals("没有付费。", GameScreen.chatLines[0]);
		FieldPlay.fireWhile(3);
		FieldPlay.tick(2);
		assertEquals(2, GameScreen.screenState);
		assertEquals(1200, GameScreen.gold);

		// Paid: @yes.
		SmsBilling.setPaid(true);
		try {
			start(game, game.findBlock(904));
		} finally {
			SmsBilling.setPaid(false);
		}
		assertEquals(7, GameScreen.screenState);
		assertEquals(6200, GameScreen.gold);
		FieldPlay.fireWhile(7);
		FieldPlay.tick(2);
		assertEquals(2, GameScreen.screenState);
		assertNull(game.currentPage);
		assertEquals("[]", GameScreen.history.toString());

		// The whole team leaves: the team page shows no warrior.
		start(game, game.findBlock(907));
		FieldPlay.tick(2);
		assertEquals(0, game.activeBlocks.size());
		MenuPlay.game = game;
		MenuPlay.menu("我的队伍");
		assertEquals(22, GameScreen.screenState);
		FieldPlay.tick(2);
		MenuPlay.backToField();
		assertEquals("[]", EmulatorHarness.failures.toString());
	}

	/** As updateInteractions starts a block it found, then one frame. */
	private static void start(GameScreen game, Vector block) {
		game.listH = block;
		game.cycleTaskStep();
		FieldPlay.tick(1);
	}
}
