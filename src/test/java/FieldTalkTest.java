import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FieldTalkTest {
	@Test
	public void theChiefSpeaksPageByPageGivesTask1AndThenSpeaksItsUnfinishedLine() throws Exception {
		FieldPlay.newGame();
		GameScreen game = FieldPlay.game;
		// Up to the chief (tile 15,10), facing him from below, within reach of his box.
		FieldPlay.hold(-1, 25);
		assertEquals(184, game.activeMember.originY);

		FieldPlay.key(-5);
		assertEquals(3, GameScreen.screenState);
		assertEquals("村长", game.getItemText(game.currentDialog.height));
		assertEquals("少侠，你终于来了。", GameScreen.chatLines[0]);
		assertEquals("最近村外的青石野外常有妖怪出没。", GameScreen.chatLines[1]);
		// The first key only finishes opening the box; then one key shows the whole page and the
		// next one turns it.
		FieldPlay.key(-5);
		FieldPlay.key(-5);
		assertEquals(GameScreen.chatLines[0].length(), game.chatCharCount);
		FieldPlay.key(-5);
		FieldPlay.tick(1);
		assertEquals(1, game.chatLine);
		for (int i = 0; i < 10 && !"你去那里看看吧。从村子东边出去就是。".equals(GameScreen.chatLines[0]); i++) {
			FieldPlay.key(-5);
			FieldPlay.tick(1);
		}
		assertEquals(3, GameScreen.screenState);

		// After the last page the script goes on: GET_TASK_EVENT accepts task 1 with a message.
		FieldPlay.fireWhile(3);
		assertEquals(7, GameScreen.screenState);
		assertEquals("接受了 [初入江湖] 任务,0键可以查看任务清单", GameScreen.currentMessage);
		assertEquals(1, game.activeTasks.size());
		assertEquals(1, ((TaskEntry) game.activeTasks.elementAt(0)).id);
		FieldPlay.fireWhile(7);
		FieldPlay.tick(2);
		assertEquals(2, GameScreen.screenState);
		assertEquals("[]", GameScreen.history.toString());

		// The scene was loaded again with task 1 taken: the chief now runs his @phase1UnFinish block.
		FieldPlay.key(-5);
		assertEquals(3, GameScreen.screenState);
		assertEquals("青石野外在村子东边，路上小心。", GameScreen.chatLines[0]);
		FieldPlay.fireWhile(3);
		FieldPlay.tick(2);
		assertEquals(2, GameScreen.screenState);
		assertEquals(1, game.activeTasks.size());
		assertEquals("[]", EmulatorHarness.failures.toString());
	}
}
