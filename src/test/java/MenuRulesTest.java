import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules the menus rest on: the save record (SaveManager), the item table (ItemTable.loadItems) and
 * text wrapping (GraphicsUtil.wrapText), each on a real case of this game's data.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest {
	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		MenuPlay.newGame();
		game = MenuPlay.game;
	}

	/**
	 * The record is a row of length-prefixed chunks; one member, one item and one task each go in
	 * a chunk of their own, written and read field by field in the same order.
	 */
	@Test
	public void a_saveChunksGiveBackAMemberAnItemAndATask() {
		SaveManager save = new SaveManager(game, GameMidlet.canvas);
		save.chunks = new Vector();
		BattleMonster hero = (BattleMonster) game.activeBlocks.elementAt(0);
		hero.nameText = "阿青";
		hero.turnCount = 7;
		hero.hp = 3;
		hero.pendingSkills.addElement(new int[] { 42, 9 });
		ItemTable sword = new ItemTable(game, 301, 1);
		sword.entries.addElement(game.createSkillRef(10));
		hero.equipWeapon = sword;
		save.writeLevel(hero);
		ItemTable keys = (ItemTable) GameScreen.groups[0].elementAt(0);
		save.writeNode(sword);
		TaskEntry task = new TaskEntry(game, 2);
		task.started = true;
		save.writeEntry(task);
		assertEquals(3, save.chunks.size());

		BattleMonster back = save.readLevel((byte[]) save.chunks.elementAt(0));
		assertEquals("阿青", back.nameText);
		assertEquals(107, back.templateIndex);
		assertEquals(7, back.turnCount);
		assertEquals(3, back.hp);
		assertEquals(hero.maxHp, back.maxHp);
		assertArrayEquals(new int[] { 42, 9 }, (int[]) back.pendingSkills.elementAt(0));
		assertEquals(11, back.skillSlots[0][0]);
		assertEquals(301, back.equipWeapon.index);
		assertEquals("the forged stone", 10, ((ItemTable) back.equipWeapon.entries.elementAt(0)).index);
		assertEquals(null, back.equipArmor[0]);

		ItemTable item = save.readNode((byte[]) save.chunks.elementAt(1));
		assertEquals(301, item.index);
		assertEquals(1, item.level);
		assertEquals(10, ((ItemTable) item.entries.elementAt(0)).index);
		assertEquals("5 keys", 5, keys.level);

		TaskEntry taskBack = save.readEntry((byte[]) save.chunks.elementAt(2));
		assertEquals(2, taskBack.id);
		assertTrue(taskBack.started);
		assertFalse(taskBack.done);
	}

	@Test
	public void b_itemTableReadsTypesFlagsAndForging() {
		ItemTable.loadItems(GameMidlet.canvas);
		assertEquals(7, ItemTable.itemTypes.length);
		assertEquals("/item/icon.png", ItemTable.imagePath);
		assertEquals(7, GameScreen.groups.length);
		assertEquals("技能书", ItemTable.getTypeName(1));
		assertEquals("药品 holds 11 entries", 11, ItemTable.itemTypes[0].stages.length);
		assertTrue("强化石 is a forging stone", ItemTable.isForgingStone(10, game));
		assertFalse(ItemTable.isForgingStone(0, game));
		assertEquals("强化石 adds 3 attack", 3, ItemTable.itemTypes[0].getEntry(10).slots[2]);
		assertEquals("铁剑 takes 3 forgings", 3, ItemTable.getForgeLimit(301, game));
		assertEquals("木剑 takes none", 0, ItemTable.getForgeLimit(300, game));
		assertTrue("武器 goes in the weapon slot", ItemTable.isSoldOut(300, game));
		assertFalse(ItemTable.isSoldOut(200, game));
		assertFalse("skill books cannot be thrown away", ItemTable.itemTypes[1].repeatable);
		assertTrue(ItemTable.itemTypes[0].repeatable);
	}

	/** A producing pet one tick short delivers on the next call, then produces nothing. */
	@Test
	public void b_productionDeliversOnItsLastTick() {
		BattleMonster pet = (BattleMonster) HomeScreen.storedPets.elementAt(0);
		assertEquals("木剑", pet.productName);
		pet.spawnDelay = HomeScreen.getTrainingTicks("木剑") - 1;
		HomeScreen.updateProduction();
		assertFalse(pet.isProducing);
		assertEquals(null, pet.productName);
		assertEquals(0, pet.spawnDelay);
		MenuPlay.tick(1);
		MenuPlay.dismiss("宠物“" + BattleMonster.getMonsterName(pet.templateIndex, game) + "”已生产出木剑");
		assertEquals(2, GameScreen.screenState);
		Vector stored = HomeScreen.categoryLists[ItemTable.getSubIndex(300, game)];
		assertEquals("木剑 is stored at home", 300, ((ItemTable) stored.lastElement()).index);
	}

	/** Production that takes all of a material leaves no entry of count 0 to be taken out again. */
	@Test
	public void b_productionUsesUpTheLastMaterial() {
		StageState herb = ItemTable.itemTypes[5].getEntry(500);
		String label = herb.label;
		herb.label = "木材"; // the material 木剑 asks for; the shipped table has only 草药
		ItemTable wood = new ItemTable(game, 500, HomeScreen.getTrainingTicks("木剑"));
		HomeScreen.categoryLists[5].addElement(wood);
		HomeScreen home = new HomeScreen(game);
		home.selectedPet = (BattleMonster) HomeScreen.storedPets.elementAt(0);
		home.selectedPetIndex = 0;
		home.startProduction("木剑");
		herb.label = label;
		assertTrue(home.selectedPet.isProducing);
		assertFalse(HomeScreen.categoryLists[5].contains(wood));
	}

	/** Group 4 reaches the top level even when the span is no multiple of five. */
	@Test
	public void b_topLevelBandHoldsTheTopItem() {
		StageState ironSword = ItemTable.itemTypes[3].getEntry(301);
		int level = ironSword.level;
		ironSword.level = 203; // with 木剑 at 50 the span is 153
		int[] top = ItemTable.listIds(3, 4, game);
		ironSword.level = level;
		assertArrayEquals(new int[] { 301 }, top);
	}

	@Test
	public void c_wrapTextBreaksOnAmpersandAndCarriesTheColour() {
		assertArrayEquals("a double break makes no blank line", new String[] { "初入江湖", "村长" },
				GraphicsUtil.wrapText("初入江湖&&村长", 200, GameMidlet.canvas));
		String skill = "用尽全力攻击一名敌人&#单体攻击特技/&消耗内力#5/";
		assertArrayEquals(new String[] { "用尽全力攻击一名敌人", "#单体攻击特技/", "消耗内力#5/" },
				GraphicsUtil.wrapText(skill, 200, GameMidlet.canvas));
		String[] lines = GraphicsUtil.wrapText("减少敌人体力#百分之十二/", width("减少敌人体力#百"), GameMidlet.canvas);
		assertEquals("减少敌人体力#百", lines[0]);
		assertEquals("the next line keeps the colour", "#分之十二/", lines[1]);
		assertEquals("a text that starts coloured carries nothing", "丁戊己/",
				GraphicsUtil.wrapText("#甲乙丙丁戊己/", width("#甲乙丙"), GameMidlet.canvas)[1]);
	}

	/** The width wrapText gives a line: each character measured on its own. */
	private static int width(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++)
			width += GameCanvas.smallFont.stringWidth(text.substring(i, i + 1));
		return width;
	}
}
