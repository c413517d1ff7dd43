/*
 * Drives the title menu with MenuPlay key presses and checks the cursor of MenuScreen.instance or
 * the screen state after each step. The title is opened once in start, and the tests run in name
 * order, so each one begins on the screen the last left; moveTo steps forward to the entry a test
 * needs. e_ stops the game loop, so it comes after the menu-entry tests. f_ drives OptionsMenu
 * directly instead of through keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu: moving over its entries, 游戏设置, 关于我们, 游戏帮助 and 退出游戏 (last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	@BeforeClass
	public static void start() throws Exception {
		MenuPlay.title();
	}

	/**
	 * Presses forward at most 8 times. The cursor passes over 更多游戏, so an entry it never lands on
	 * leaves the cursor elsewhere and the asserts that follow fail.
	 */
	private static void moveTo(int entry) {
		for (int i = 0; i < 8 && MenuScreen.instance.cursor != entry; i++)
			MenuPlay.key(-2);
	}

	@Test
	public void a_cursorWrapsAndSkipsMoreGames() {
		assertEquals(0, MenuScreen.instance.cursor);
		MenuPlay.key(-3);
		assertEquals("left from the first entry wraps to 退出游戏", 6, MenuScreen.instance.cursor);
		// Right from 退出游戏 wraps back to entry 0, so the forward step after it lands on 1.
		MenuPlay.key(-4);
		MenuPlay.key(-2);
		assertEquals(1, MenuScreen.instance.cursor);
		MenuPlay.key(-2);
		assertEquals("更多游戏 is passed over", "游戏设置", MenuScreen.instance.menuItems[MenuScreen.instance.cursor]);
		MenuPlay.key(-1);
		assertEquals("继续游戏", MenuScreen.instance.menuItems[MenuScreen.instance.cursor]);
		MenuPlay.key(-1);
		assertEquals(21, GameScreen.screenState);
	}

	@Test
	public void b_settingsTurnMusicOnAndOff() {
		moveTo(3);
		MenuPlay.key(-5);
		assertEquals("sound menu", 80, GameScreen.screenState);
		// The flag is read first, so the checks hold whichever way the setting started.
		boolean before = GameScreen.paused;
		MenuPlay.key(-5);
		assertEquals("fire toggles music", !before, GameScreen.paused);
		MenuPlay.key(-4);
		assertEquals("right toggles it back", before, GameScreen.paused);
		// 返回 is the next entry of the sound menu.
		MenuPlay.key(-2);
		MenuPlay.key(-5);
		assertEquals("返回 goes back to the title", 21, GameScreen.screenState);
	}

	@Test
	public void c_aboutShowsTheAboutTextOfTt() {
		moveTo(4);
		MenuPlay.key(-5);
		assertEquals(79, GameScreen.screenState);
		assertTrue(GameScreen.currentMessage, GameScreen.currentMessage.startsWith("关于本游戏"));
		MenuPlay.tick(1);
		MenuPlay.key(-5);
		assertEquals(21, GameScreen.screenState);
	}

	@Test
	public void d_helpShowsTheHelpTextAndScrolls() {
		moveTo(5);
		MenuPlay.key(-5);
		assertEquals(78, GameScreen.screenState);
		MenuPlay.tick(1);
		assertEquals("游戏帮助", MenuScreen.lines[0]);
		MenuPlay.key(-2);
		assertEquals(1, MenuScreen.scrollIndex);
		// This key leaves help for the title straight away.
		MenuPlay.key(-7);
		assertEquals(21, GameScreen.screenState);
	}

	@Test
	public void e_quitAsksThenStopsTheGame() throws Exception {
		moveTo(6);
		MenuPlay.key(-5);
		assertEquals(8, GameScreen.screenState);
		assertEquals("是否退出游戏？", GameScreen.currentMessage);
		MenuPlay.key(-7);
		assertEquals("cancel keeps the title", 21, GameScreen.screenState);
		assertTrue(GameMidlet.canvas.scene instanceof MenuScreen);
		// Fire reopens the quit prompt, since the cursor is still on 退出游戏. Setting running to true
		// first means the false read below can only come from the second fire.
		MenuPlay.key(-5);
		GameMidlet.canvas.startRunning(); // the flag only: the loop itself was stopped by MenuPlay
		MenuPlay.key(-5);
		// The field is read through reflection with setAccessible.
		java.lang.reflect.Field running = GameCanvas.class.getDeclaredField("running");
		running.setAccessible(true);
		assertFalse("the game loop is told to stop", running.getBoolean(GameMidlet.canvas));
		assertEquals("[]", EmulatorHarness.failures.toString());
	}

	@Test
	public void f_soundFormOkAppliesTheChoiceAndCloses() {
		GameCanvas canvas = GameMidlet.canvas;
		// sceneState is restored at the end, so later code sees it unchanged. It is set to 4 so
		// that the 0 checked below shows the form was closed.
		byte state = canvas.sceneState;
		canvas.sceneState = 4;
		OptionsMenu menu = OptionsMenu.getInstance(canvas);
		menu.showScreen();
		boolean before = GameScreen.paused;
		// The opposite choice is selected: when paused is false, index 0 is chosen and 确定 must
		// turn paused on.
		menu.soundChoice.setSelectedIndex(before ? 1 : 0, true);
		menu.commandAction(menu.okCommand, menu.mainMenu);
		assertEquals("确定 applies the choice", !before, GameScreen.paused);
		assertEquals("the form is closed", 0, canvas.sceneState);
		canvas.sceneState = state;
	}
}
