/*
 * Plays the in-game menu through MenuPlay's by-hand frames, on one GameScreen that start sets once
 * and every test shares. Because the methods run in name order on that same game, a test may rely
 * on what an earlier one left: b_ takes the stored pet out as the second team member that c_ then
 * swaps, and the bag and shop tests read the groups vectors that earlier steps changed. Each test
 * drives the screens with key codes (-1 up, -2 down, -3 left, -4 right, -5 fire, -6 and -7 the
 * soft keys, 48 the 0 key), checks the model and the screenState number, and returns to the field
 * with backToField.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Key 0 on the field and each entry of the in-game menu, played on one new game in name order:
 * every test starts and ends on the field of map 1 (travel, last, ends on map 2).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
	/**
	 * Shared by all tests, so gold, the bag groups, the team and the tasks carry over from one
	 * test to the next.
	 */
	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		// The title and the new game are played live; after that the loop is stopped, so every
		// later key is one deterministic frame.
		MenuPlay.newGame();
		game = MenuPlay.game;
	}

	@After
	public void noThreadDied() {
		// A failure recorded by any game thread fails the test here, even when each of its
		// assertions passed.
		assertEquals("[]", EmulatorHarness.failures.toString());
	}

	private static BattleMonster member(int i) {
		// Team members sit in activeBlocks in order; index 0 is the member whose status page opens
		// first, as d_ checks against currentGeneral.
		return (BattleMonster) game.activeBlocks.elementAt(i);
	}

	/** Down to the entry of a list menu (menuItems, menuCursor) and fire. */
	private static void choose(String entry) {
		// At most 8 presses, so a missing entry cannot loop for ever: the cursor stops where it
		// is, fire runs there, and the assertions that follow catch it.
		for (int i = 0; i < 8 && !game.menuItems[game.menuCursor].equals(entry); i++)
			MenuPlay.key(-2);
		MenuPlay.key(-5);
	}

	@Test
	public void a_menuOpensWithKeyZeroAndClosesWithTheRightSoftKey() {
		MenuPlay.key(48);
		assertEquals(21, GameScreen.screenState);
		assertEquals(11, game.dialogLines.length);
		assertEquals("我的队伍", game.dialogLines[game.listSelection]);
		// Up from the first entry wraps to the last one; the down press after it brings the cursor
		// back before -7 closes the menu.
		MenuPlay.key(-1);
		assertEquals("up wraps to the last entry", "游戏帮助", game.dialogLines[game.listSelection]);
		MenuPlay.key(-2);
		MenuPlay.key(-7);
		assertEquals(2, GameScreen.screenState);
		assertEquals("[]", GameScreen.history.toString());
	}

	@Test
	public void b_homeGivesBackTheStoredSwordAndPet() {
		MenuPlay.menu("我的家宅");
		assertEquals(109, GameScreen.screenState);
		MenuPlay.key(-5); // 仓库选项 / 宠物选项
		MenuPlay.key(-5); // 仓库选项
		MenuPlay.key(-2);
		MenuPlay.key(-5); // 取出资源
		assertEquals(4, HomeScreen.menuMode);
		MenuPlay.keys(-4, 2); // the 武器 category
		MenuPlay.key(-5);
		MenuPlay.key(-5);
		assertEquals("已存入“我的仓库”。", MenuPlay.confirm("是否确定将“木剑”放入“我的仓库”?"));
		MenuPlay.dismiss("已存入“我的仓库”。");
		// After the answer the home's weapon list (category 3) is empty and the bag's weapon group
		// starts with item 300.
		assertEquals(0, HomeScreen.categoryLists[3].size());
		assertEquals(300, ((ItemTable) GameScreen.groups[3].elementAt(0)).index);

		MenuPlay.keys(-7, 3); // back to the bare home view
		MenuPlay.key(-5);
		MenuPlay.key(-2);
		MenuPlay.key(-5); // 宠物选项
		MenuPlay.key(-2);
		MenuPlay.key(-5); // 取出宠物
		MenuPlay.key(-5);
		MenuPlay.confirm("是否确定将“灵狐”从宠物仓库中取出?");
		MenuPlay.dismiss("“灵狐”已从宠物仓库取出");
		assertEquals(0, HomeScreen.storedPets.size());
		// The pet joins as the second team member, template 42, next to the hero's template 107.
		assertEquals(2, game.activeBlocks.size());
		assertEquals(42, member(1).templateIndex);
		MenuPlay.backToField();
	}

	@Test
	public void c_teamSwapsTwoWarriors() {
		MenuPlay.menu("我的队伍");
		assertEquals(22, GameScreen.screenState);
		MenuPlay.key(-5);
		assertEquals(23, GameScreen.screenState);
		// 选中 marks the first warrior and returns to the team list (state 22); 选中换位 on the second
		// warrior then swaps the pair.
		choose("选中");
		assertEquals(22, GameScreen.screenState);
		MenuPlay.key(-2);
		MenuPlay.key(-5);
		choose("选中换位");
		assertEquals(42, member(0).templateIndex);
		assertEquals(107, member(1).templateIndex);
		MenuPlay.key(-5);
		choose("选中");
		// Up to the first slot and swap again, so the hero (107) is member 0 once more, as every
		// later test expects.
		MenuPlay.key(-1);
		MenuPlay.key(-5);
		choose("选中换位");
		assertEquals("swapped back", 107, member(0).templateIndex);
		MenuPlay.backToField();
	}

	@Test
	public void d_statusShowsSkillsAndEquipment() {
		MenuPlay.menu("我的队伍");
		MenuPlay.key(-5);
		choose("状态属性");
		assertEquals(20, GameScreen.screenState);
		assertSame(member(0), game.combatEngine.currentGeneral);
		MenuPlay.key(-4);
		assertEquals("skill page", 1, game.combatEngine.viewState);
		MenuPlay.key(-5);
		assertEquals("skill description", 8, game.combatEngine.viewState);
		// One more frame lays the skill description out into wrappedLines before it is read.
		MenuPlay.tick(1);
		assertEquals("用尽全力攻击一名敌人", GeneralMenuScreen.wrappedLines[0]);
		MenuPlay.key(-7);
		MenuPlay.key(-2);
		assertEquals("equipment page", 2, game.combatEngine.viewState);
		MenuPlay.key(-7);
		assertEquals(23, GameScreen.screenState);
		// currentGeneral is set only while the status view is open and is cleared on the way back
		// to state 23.
		assertNull(game.combatEngine.currentGeneral);
		MenuPlay.key(-7);
		MenuPlay.key(-7);
		MenuPlay.key(-7);
		MenuPlay.tick(3); // the follower's sprite is shared with the portrait that was released
		assertEquals(2, GameScreen.screenState);
	}

	/** Unequipping from a deputy's equipment page takes the deputy's weapon, not the general's. */
	@Test
	public void da_deputyUnequipsItsOwnWeapon() {
		BattleMonster hero = member(0);
		BattleMonster deputy = member(1);
		ItemTable heroWeapon = hero.equipWeapon;
		ItemTable sword = new ItemTable(game, 301, 1);
		deputy.equipWeapon = sword;
		// The pair of the deputy's template index and sbid, added to the hero's pendingSkills, is
		// what lists the deputy under the hero here; the pair and the sword are removed at the end
		// so later tests see the team as before.
		int[] pair = new int[] { deputy.templateIndex, deputy.sbid };
		hero.pendingSkills.addElement(pair);
		MenuPlay.menu("我的队伍");
		MenuPlay.key(-5);
		choose("状态属性");
		MenuPlay.key(-2);
		MenuPlay.key(-5);
		assertEquals("deputy list", 10, game.combatEngine.viewState);
		MenuPlay.key(-5);
		MenuPlay.key(-3);
		assertEquals("deputy equipment", 13, game.combatEngine.viewState);
		MenuPlay.key(-5);
		MenuPlay.key(-5);
		MenuPlay.dismiss(MenuPlay.confirm("是否确定卸下 铁剑 ?"));
		assertNull(deputy.equipWeapon);
		assertSame(heroWeapon, hero.equipWeapon);
		// The unequipped sword goes back into the bag's weapon group as the same object.
		assertSame(sword, find(3, 301));
		assertEquals("back on the deputy's page", 13, game.combatEngine.viewState);
		GameScreen.groups[3].removeElement(sword);
		hero.pendingSkills.removeElement(pair);
		MenuPlay.backToField();
	}

	/** With more skills than the top-third panel holds, the selected one is still drawn. */
	@Test
	public void db_skillListScrollsToTheCursor() {
		BattleMonster hero = member(0);
		int[][] skills = hero.skillSlots;
		// Eight copies of the first skill overflow the panel; six downs put the cursor on the
		// seventh, below the rows an unscrolled panel shows.
		hero.skillSlots = new int[8][];
		for (int i = 0; i < 8; i++)
			hero.skillSlots[i] = skills[0];
		MenuPlay.menu("我的队伍");
		MenuPlay.key(-5);
		choose("状态属性");
		MenuPlay.key(-4);
		MenuPlay.keys(-2, 6);
		GeneralMenuScreen screen = game.combatEngine;
		assertEquals(6, screen.cursorIndex);
		int[] withCursor = pixels(screen, hero);
		screen.viewState = 0; // no cursor drawn
		int[] without = pixels(screen, hero);
		// The original viewState and slots are put back before the assertion, so a failing check
		// does not leave the hero altered for later tests.
		screen.viewState = 1;
		hero.skillSlots = skills;
		MenuPlay.backToField();
		// The two drawings differ only if the cursor row was drawn, which needs the list scrolled
		// to it.
		assertFalse("the cursor shows", Arrays.equals(withCursor, without));
	}

	private static int[] pixels(GeneralMenuScreen screen, BattleMonster m) {
		// 240 x 320 matches MenuPlay's off-screen image; the scan length of 240 reads the pixels
		// row by row.
		Image image = Image.createImage(240, 320);
		screen.drawSkillPanel(image.getGraphics(), m);
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	/** Into the bag's category of the given item type, the list and that item's options. */
	private static ItemTable bagItem(int type, int itemId) {
		if (game.itemSelection.mode == 1)
			MenuPlay.key(-7); // from the item list back to the category strip
		// Right along the category strip until the selected id equals the item type, fire, then
		// down through that group until the item at itemIndex has the wanted id.
		for (int i = 0; i < 8 && game.itemSelection.itemIds[game.itemSelection.selectedIndex] != type; i++)
			MenuPlay.key(-4);
		MenuPlay.key(-5);
		for (int i = 0; i < 8 && ((ItemTable) GameScreen.groups[type].elementAt(game.itemSelection.itemIndex)).index != itemId; i++)
			MenuPlay.key(-2);
		MenuPlay.key(-5);
		assertEquals("item options", 6, game.itemSelection.state);
		return game.itemSelection.selectedItem;
	}

	private static ItemTable find(int type, int itemId) {
		// Linear search by id; null when the item is absent, which the tests use to show an item
		// was used up or sold.
		for (int i = 0; i < GameScreen.groups[type].size(); i++)
			if (((ItemTable) GameScreen.groups[type].elementAt(i)).index == itemId)
				return (ItemTable) GameScreen.groups[type].elementAt(i);
		return null;
	}

	private static void option(String entry) {
		for (int i = 0; i < 8 && !game.itemSelection.menuOptions[game.itemSelection.menuIndex].equals(entry); i++)
			MenuPlay.key(-2);
		MenuPlay.key(-5);
	}

	@Test
	public void e_bagUsesEquipsForgesAndDiscards() {
		game.addItem(new ItemTable(game, 0, 3)); // 小还丹 x3
		game.addItem(new ItemTable(game, 10, 1)); // 强化石
		game.addItem(new ItemTable(game, 301, 1)); // 铁剑
		BattleMonster hero = member(0);
		// HP 1 makes the healing visible: the pill adds maxHp / 10 * 2, so with maxHp 100 the hero
		// ends at 1 + 20 = 21.
		hero.hp = 1;
		MenuPlay.menu("我的仓库");
		assertEquals(74, GameScreen.screenState);

		ItemTable pill = bagItem(0, 0);
		option("给予使用");
		assertEquals("who gets it", 28, GameScreen.screenState);
		MenuPlay.key(-5);
		assertEquals(30, GameScreen.screenState);
		choose("给予使用");
		MenuPlay.confirm("是否确定对 少侠 使用 小还丹 ?");
		assertEquals(1 + hero.maxHp / 10 * 2, hero.hp);
		// level is the stack count: three pills less the one used leaves 2.
		assertEquals(2, pill.level);
		assertEquals("the log line", "少侠体力恢复了20%", game.pendingText);
		MenuPlay.key(-7);
		MenuPlay.key(-7);

		// The stone's forge option first shows a message, then the forge list (state 8) where the
		// weapon is picked.
		bagItem(0, 10);
		option("锻造装备");
		MenuPlay.dismiss("选择您要锻造的装备!");
		assertEquals("forge list", 8, game.itemSelection.state);
		MenuPlay.key(-4); // 武器
		MenuPlay.key(-5);
		// The same search as in bagItem, run on the weapon group of the forge list.
		for (int i = 0; i < 8 && ((ItemTable) GameScreen.groups[3].elementAt(game.itemSelection.itemIndex)).index != 301; i++)
			MenuPlay.key(-2);
		MenuPlay.key(-5);
		option("开始锻造");
		assertEquals("已经锻造完成！", MenuPlay.confirm("是否确定用 强化石 对 铁剑 进行锻造?"));
		MenuPlay.dismiss("已经锻造完成！");
		ItemTable sword = find(3, 301);
		// The forged sword keeps the stone in its entries, and the stone's own bag entry is gone.
		assertEquals("the stone is set in the sword", 10, ((ItemTable) sword.entries.elementAt(0)).index);
		assertNull("the stone is used up", find(0, 10));

		bagItem(3, 301);
		option("给予装备");
		assertEquals(27, GameScreen.screenState);
		MenuPlay.key(-5);
		choose("给予装备");
		// The sword's name now carries +1 from the forging.
		assertEquals("已经装备完毕", MenuPlay.confirm("是否确定 为 少侠 装备 铁剑+1 ?"));
		MenuPlay.dismiss("已经装备完毕");
		assertSame(sword, hero.equipWeapon);

		bagItem(0, 9);
		option("丢弃");
		assertEquals("已经丢弃", MenuPlay.confirm("是否确定丢弃 钥匙 ?"));
		MenuPlay.dismiss("已经丢弃");
		// The key stack loses one per discard, ending at 4.
		assertEquals("one key less", 4, find(0, 9).level);
		MenuPlay.backToField();
	}

	@Test
	public void f_skillBookReplacesTheOnlySkill() {
		game.addItem(new ItemTable(game, 101, 1)); // 火球术秘籍
		BattleMonster hero = member(0);
		assertEquals("猛击", 11, hero.skillSlots[0][0]);
		MenuPlay.menu("我的仓库");
		bagItem(1, 101);
		option("给予使用");
		MenuPlay.key(-5);
		choose("给予使用");
		MenuPlay.confirm("是否确定让 少侠 学习 火球术秘籍 ?");
		// A second confirm names the skill to be replaced, 猛击, before the slot takes 火球术.
		assertEquals("替换完成", MenuPlay.confirm("是否确定将 少侠 的特技 猛击 替换成 火球术"));
		MenuPlay.dismiss("替换完成");
		assertEquals("火球术", 1, hero.skillSlots[0][0]);
		assertNull("the book is used up", find(1, 101));
		MenuPlay.backToField();
	}

	@Test
	public void g_partnersChangeTheirTeamBonus() {
		// partners come only from a save: the list as SaveManager rebuilds it
		game.attributeList.addElement(new RoleElement(0, 0));
		// level reads back the second value given here: 0 for the first partner and 5 for the
		// second.
		game.attributeList.addElement(new RoleElement(2, 5));
		MenuPlay.menu("我的伙伴");
		assertEquals(102, GameScreen.screenState);
		MenuPlay.key(-5);
		assertEquals(103, GameScreen.screenState);
		MenuPlay.key(-2);
		MenuPlay.key(-5);
		String changed = MenuPlay.confirm("是否确定更改属性？");
		// Picking the second bonus in the list changes the first partner's level from 0 to 1.
		assertEquals("伙伴 墨灵 的属性已更改为 全员智力上升20%", changed);
		MenuPlay.dismiss(changed);
		assertEquals(1, ((RoleElement) game.attributeList.elementAt(0)).level);
		assertEquals(102, GameScreen.screenState);

		MenuPlay.key(-2);
		MenuPlay.key(-5);
		MenuPlay.keys(-1, 4); // from 全员 bonus 5 up to 1, held by 墨灵
		MenuPlay.key(-5);
		// A bonus already held by another partner is refused, so the second partner keeps level 5.
		MenuPlay.dismiss("已有伙伴拥有该属性，不能重复");
		assertEquals(5, ((RoleElement) game.attributeList.elementAt(1)).level);
		MenuPlay.backToField();
	}

	@Test
	public void h_collectionShowsAMetMonster() {
		// Marks the monster of entry 1 as met; entry 0 stays unknown and fire on it keeps the list
		// open.
		game.unlockFlag(1);
		MenuPlay.menu("收集图鉴");
		assertEquals(24, GameScreen.screenState);
		assertEquals("opens on the first entry", 0, game.listSelection);
		MenuPlay.key(-5);
		assertEquals("entry 0 is unknown", 24, GameScreen.screenState);
		MenuPlay.key(-2);
		MenuPlay.key(-5);
		assertEquals("the met monster is shown", 105, GameScreen.screenState);
		MenuPlay.tick(3);
		MenuPlay.key(-5);
		assertEquals(24, GameScreen.screenState);
		MenuPlay.backToField();
	}

	@Test
	public void i_taskListShowsTheTaskText() {
		// what GET_TASK_EVENT adds (acceptTask)
		game.activeTasks.addElement(new TaskEntry(game, 1));
		MenuPlay.key(-6);
		// The left soft key reaches the task menu straight from the field; -7 leaves it so the
		// same menu can be opened through the in-game menu.
		assertEquals("the left soft key opens the task menu", 38, GameScreen.screenState);
		MenuPlay.key(-7);
		MenuPlay.menu("查看任务");
		assertEquals(38, GameScreen.screenState);
		MenuPlay.key(-5);
		assertEquals("剧情任务", 39, GameScreen.screenState);
		MenuPlay.key(-5);
		assertEquals(41, GameScreen.screenState);
		MenuPlay.tick(1);
		assertEquals("初入江湖", GeneralMenuScreen.wrappedLines[0]);
		MenuPlay.key(-5);
		MenuPlay.key(-7);
		MenuPlay.key(-2);
		MenuPlay.key(-5);
		assertEquals("赏金任务", 106, GameScreen.screenState);
		MenuPlay.key(-5);
		// No bounty task is held, so fire leaves the empty board open.
		assertEquals("empty board", 106, GameScreen.screenState);
		MenuPlay.backToField();
	}

	@Test
	public void j_settingsAndHelpInGame() {
		// The first settings entry flips GameScreen.paused; its value is read first to compare
		// after one fire.
		boolean music = GameScreen.paused;
		MenuPlay.menu("游戏设置");
		assertEquals(80, GameScreen.screenState);
		MenuPlay.key(-5);
		assertEquals(!music, GameScreen.paused);
		MenuPlay.key(-7);
		assertEquals(21, GameScreen.screenState);
		// From 游戏设置 two downs reach 游戏帮助, the last entry, as a_ shows.
		MenuPlay.keys(-2, 2);
		MenuPlay.key(-5);
		assertEquals(78, GameScreen.screenState);
		MenuPlay.tick(1);
		assertEquals("游戏帮助", MenuScreen.lines[0]);
		MenuPlay.key(-7);
		assertEquals(21, GameScreen.screenState);
		MenuPlay.backToField();
	}

	@Test
	public void k_shopSellsAndBuys() {
		GameScreen.gold = 500;
		game.enterMode(null, 75); // GOTO_ITEMSHOP_EVENT, here without a script around it
		assertEquals(0, game.itemSelection.state);
		MenuPlay.key(-5); // 购买装备
		MenuPlay.key(-5); // 防具
		MenuPlay.key(-5); // 布衣
		assertEquals("购买成功！已经放入行囊", MenuPlay.confirm("是否确定购买 布衣 ? 价格 60 金币!"));
		MenuPlay.dismiss("购买成功！已经放入行囊");
		assertEquals(440, GameScreen.gold);
		ItemTable cloth = find(2, 200);
		assertNotNull(cloth);

		MenuPlay.keys(-7, 2);
		assertEquals("shop menu", 0, game.itemSelection.state);
		// Two downs from 购买装备 reach 卖出物品.
		MenuPlay.keys(-2, 2);
		MenuPlay.key(-5); // 卖出物品
		for (int i = 0; i < 8 && game.itemSelection.itemIds[game.itemSelection.selectedIndex] != 2; i++)
			MenuPlay.key(-4);
		MenuPlay.key(-5);
		MenuPlay.key(-5);
		// The 布衣 sells for 30, half its price of 60, so gold goes from 440 to 470.
		String sold = MenuPlay.confirm("是否确定出售 布衣 价格为30?");
		MenuPlay.dismiss(sold);
		assertEquals(470, GameScreen.gold);
		assertNull(find(2, 200));
		MenuPlay.backToField();
	}

	@Test
	public void l_worldMapIsViewedAndClosed() {
		MenuPlay.menu("世界地图");
		assertEquals(72, GameScreen.screenState);
		BigWorldMap map = BigWorldMap.currentMap;
		// The selected point starts on 小村, the map the team stands on.
		assertEquals("小村", BigWorldMap.mapPoints[BigWorldMap.selectedIndex].slotLabel);
		int x = map.cursorX;
		MenuPlay.keys(-4, 10);
		// Ten rights move the cursor 2 pixels each, off every point, so nothing is selected.
		assertEquals(x + 20, map.cursorX);
		assertEquals("off every point", -1, BigWorldMap.selectedIndex);
		MenuPlay.key(-7);
		assertEquals(21, GameScreen.screenState);
		// Closing the world map releases currentMap and goes back to the in-game menu.
		assertNull(BigWorldMap.currentMap);
		MenuPlay.tick(2);
		MenuPlay.backToField();
	}

	@Test
	public void m_worldMapTravelsToAnOpenPoint() {
		GameScreen.regionFlags[1] = true; // OPEN_MAPPOINT_EVENT
		game.openScreen(null, 0); // MAP_GOTO_EVENT
		assertEquals(72, GameScreen.screenState);
		BigWorldMap map = BigWorldMap.currentMap;
		// Right until the cursor is 4 pixels past point 1, then down until point 1 is selected;
		// both loops are capped at 100 presses.
		for (int i = 0; i < 100 && map.cursorX < BigWorldMap.mapPoints[1].slotX + 4; i++)
			MenuPlay.key(-4);
		for (int i = 0; i < 100 && BigWorldMap.selectedIndex != 1; i++)
			MenuPlay.key(-2);
		assertEquals("青石野外", BigWorldMap.mapPoints[BigWorldMap.selectedIndex].slotLabel);
		MenuPlay.key(-5);
		MenuPlay.confirm("是否前往 青石野外 ?");
		MenuPlay.tick(2);
		assertEquals(2, GameScreen.screenState);
		// clickCount follows the map: 2 on 青石野外, as in FieldExitTest, so this test leaves the game
		// on map 2.
		assertEquals(2, game.clickCount);
		assertEquals("青石野外", game.currentMapName);
		assertEquals("[]", GameScreen.history.toString());
	}
}
