/*
 * Plays a save-and-continue round trip on a live game. It walks the hero, sets gold, a partner and
 * a task, saves through the in-game menu, and expects one record in the store. It then quits to
 * the title, continues, and checks that each value comes back. Last, it makes building the save
 * throw by nulling GameScreen.groups, and checks that the failure is shown and the earlier record
 * stays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** 游戏存储 in the in-game menu writes the record store; 继续游戏 on the title reads it back. */
public class SaveContinueTest {
	@Test
	public void savedGameContinuesFromTheTitle() throws Exception {
		MenuPlay.liveTitle();
		MenuPlay.startGame();
		GameScreen game = MenuPlay.game;
		MenuPlay.hold(-2, 6);
		MenuPlay.tick(5);
		// The walked position is kept here so that the rounding check after continuing can compare
		// against it.
		int x = game.activeMember.originX;
		int y = game.activeMember.originY;
		assertTrue("the hero walked", y > 288);
		GameScreen.gold = 1234;
		game.attributeList.addElement(new RoleElement(1, 3));
		game.activeTasks.addElement(new TaskEntry(game, 1));

		MenuPlay.menu("游戏存储");
		assertEquals("存储完毕", MenuPlay.confirm("存储游戏将会覆盖之前的进度，是否确定？"));
		MenuPlay.dismiss("存储完毕");
		assertEquals("back in the menu", 21, GameScreen.screenState);
		RecordStore store = RecordStore.openRecordStore(GameCanvas.gameName + "Game", false);
		assertEquals("one record", 1, store.getNumRecords());
		store.closeRecordStore();

		// Steps the menu forward until 退出游戏 is selected; the bound of 11 presses stops the loop if
		// that entry never comes up.
		for (int i = 0; i < 11 && !game.dialogLines[game.listSelection].equals("退出游戏"); i++)
			MenuPlay.key(-2);
		MenuPlay.key(-5);
		MenuPlay.confirm("是否确定退出游戏？");
		assertTrue("title", GameMidlet.canvas.scene instanceof MenuScreen);
		// Zeroing gold means the 1234 seen after continuing can only come from the saved record.
		GameScreen.gold = 0;

		MenuPlay.key(-5); // skips the title animation
		MenuPlay.key(-2);
		assertEquals("继续游戏", MenuScreen.instance.menuItems[MenuScreen.instance.cursor]);
		MenuPlay.key(-5);
		MenuPlay.tick(2);
		assertEquals("field", 2, GameScreen.screenState);
		game = GameScreen.instance;
		assertEquals(1234, GameScreen.gold);
		assertEquals(1, game.clickCount);
		// the save keeps the hero on the nearest 16-pixel tile
		assertEquals((x + 7) / 16 * 16, game.activeMember.originX);
		// For example, y = 300 gives 307 / 16 = 19, so 19 * 16 = 304.
		assertEquals((y + 7) / 16 * 16, game.activeMember.originY);
		assertEquals("hero", 107, ((BattleMonster) game.activeBlocks.elementAt(0)).templateIndex);
		assertEquals("partner", 3, ((RoleElement) game.attributeList.elementAt(0)).level);
		assertEquals("task", 1, ((TaskEntry) game.activeTasks.elementAt(0)).id);

		// A save that fails while its data is built says so and keeps the save before it.
		java.util.Vector[] groups = GameScreen.groups;
		// Restored before the dismiss below, so the game goes on with its real groups.
		GameScreen.groups = null;
		// Points MenuPlay at the game that continuing created, so the menu is opened on that one.
		MenuPlay.game = game;
		MenuPlay.menu("游戏存储");
		assertEquals("存储失败", MenuPlay.confirm("存储游戏将会覆盖之前的进度，是否确定？"));
		GameScreen.groups = groups;
		MenuPlay.dismiss("存储失败");
		store = RecordStore.openRecordStore(GameCanvas.gameName + "Game", false);
		assertEquals("the earlier save stays", 1, store.getNumRecords());
		store.closeRecordStore();
		assertEquals("[]", EmulatorHarness.failures.toString());
	}
}
