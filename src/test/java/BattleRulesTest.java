/*
 * Checks BattleController's combat rules directly and through BattleMonster's move playback, on
 * one new game shared by the whole class. A controller built over nulls serves the pure formulas.
 * Tests that read units or the team build one over BattlePlay.game after setting the game fields
 * it reads. Rules driven by GameScreen.random are checked as counts over many rolls from a fixed
 * seed, inside loose bounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleRulesTest {
	/**
	 * Built without a game; only the elementAdvantage and calcDamageRange tests call it.
	 */
	private final BattleController battle = new BattleController(null, null);

	/**
	 * Game state is shared across tests, so the helper test puts back what it adds, in a finally.
	 */
	@BeforeClass
	public static void newGame() throws Exception {
		BattlePlay.newGame();
	}

	@Test
	public void racesBeatEachOtherInTheCycle1Over3Over4Over2Over1() {
		// Each pair is {winner, loser}; the reversed pair must give -1.
		int[][] wins = { { 1, 3 }, { 3, 4 }, { 4, 2 }, { 2, 1 } };
		for (int i = 0; i < wins.length; i++) {
			assertEquals(1, battle.elementAdvantage(wins[i][0], wins[i][1]));
			assertEquals(-1, battle.elementAdvantage(wins[i][1], wins[i][0]));
		}
		// Races not next to each other in the cycle, equal races and race 0 give 0.
		assertEquals(0, battle.elementAdvantage(1, 4));
		assertEquals(0, battle.elementAdvantage(2, 2));
		assertEquals(0, battle.elementAdvantage(0, 3));
	}

	@Test
	public void aHitIsTheMarginOverDefencePlusUpToAThirdAndDoubledWhenCritical() {
		GameScreen.random.setSeed(1);
		int criticals = 0;
		for (int i = 0; i < 300; i++) {
			// Attacker race 1 on a race 3 target (1 beats 3): defence 30 loses a third, margin 80.
			int[] hit = battle.calcDamageRange(100, 0, 10, 0, 0, 1, 0, 30, 5, 0, 0, 3);
			// hit[1] is the critical flag, and a critical doubles the hit, so halving gets back
			// the uncritical roll.
			int base = hit[1] == 1 ? hit[0] / 2 : hit[0];
			// Target speed 5 is below the attacker's 10, so nothing is dodged. The base lies in
			// 80..105, since 80 / 3 is 26 in integer division.
			assertTrue("damage " + hit[0], base >= 80 && base < 80 + 80 / 3);
			criticals += hit[1];
			// Race 3 on race 1: the defence gains a third, margin 60.
			hit = battle.calcDamageRange(100, 0, 10, 0, 0, 3, 0, 30, 5, 0, 0, 1);
			base = hit[1] == 1 ? hit[0] / 2 : hit[0];
			// Defence 30 + 10 = 40 leaves margin 60, so the base lies in 60..79.
			assertTrue("damage " + hit[0], base >= 60 && base < 60 + 60 / 3);
			// A margin under 20 deals 20 to 39 and is never critical.
			hit = battle.calcDamageRange(10, 0, 10, 0, 0, 1, 0, 30, 5, 0, 0, 1);
			assertTrue("damage " + hit[0], hit[0] >= 20 && hit[0] < 40 && hit[1] == 0);
		}
		// About one hit in ten is critical when neither side leads in luck by 50.
		assertTrue("criticals " + criticals, criticals > 10 && criticals < 60);
	}

	@Test
	public void aFasterTargetDodgesAsOftenAsItsSpeedLeadUpTo50() {
		GameScreen.random.setSeed(2);
		int dodged = 0;
		for (int i = 0; i < 1000; i++) {
			// Target speed 40 against the attacker's 10 is the lead of 30.
			int[] hit = battle.calcDamageRange(100, 0, 10, 0, 0, 1, 0, 30, 40, 0, 0, 1);
			// A hit that lands here is at least 70 (100 - 30), so anything under 15 is a dodge,
			// and a dodge never counts as critical.
			if (hit[0] < 15) {
				dodged++;
				assertEquals(0, hit[1]);
			}
		}
		// A lead of 30 dodges about 31% of the time (a roll of 0..30 out of 100).
		assertTrue("dodged " + dodged, dodged > 250 && dodged < 370);
	}

	/** caster plays its skill move (猛击's animation) carrying effect onto target, to the end. */
	private static void playMove(BattleMonster caster, BattleMonster target, StatusEffect effect) {
		BattlePlay.game.buttonList = new BattleMonster[] { target };
		BattleMonster.startMove(caster, 11, new StatusEffect[] { effect }, 1, BattlePlay.game.buttonList);
		// Each step advances globalTick and updates the caster, at most 500 times, until its
		// moveRoute clears.
		for (int i = 0; i < 500 && caster.moveRoute != null; i++) {
			GameScreen.globalTick++;
			BattleMonster.updateMoves(caster);
		}
		assertNull(caster.moveRoute);
	}

	private static StatusEffect effect(int type, int amount) {
		StatusEffect e = new StatusEffect();
		e.type = type;
		e.amount = amount;
		e.turns = 3;
		e.active = true;
		return e;
	}

	@Test
	public void aSkillsBuffRaisesTheTargetAndAStatusIsResistedAsOftenAsTheGearSays() {
		GameScreen game = BattlePlay.game;
		// Same template and level with base attack 100 on both, so the buff's 150 is exactly 100
		// raised by 50%.
		BattleMonster caster = game.createMonster(0, 5, null, -1, 0);
		BattleMonster target = game.createMonster(0, 5, null, -1, 0);
		caster.baseAtk = target.baseAtk = 100;
		BattleMonster.refreshStats(caster);
		BattleMonster.refreshStats(target);
		// ATK up 50% on the other unit: its attack rises, the caster's stays.
		playMove(caster, target, effect(15, 50));
		assertEquals(150, target.atk);
		assertEquals(100, caster.atk);

		// An amulet that resists sleep half the time keeps sleep off in about half the moves.
		StageState amulet = ItemTable.itemTypes[ItemTable.getSubIndex(400, game)].getEntry(400);
		amulet.target = effect(11, 0);
		amulet.target.successRate = 50;
		target.equipArmor[BattleMonster.findSlot(target, 4)] = new ItemTable(game, 400, 1);
		GameScreen.random.setSeed(3);
		int slept = 0;
		for (int i = 0; i < 40; i++) {
			// Cleared before each move, so each of the 40 moves is counted on its own.
			target.statusSkill = null;
			playMove(caster, target, effect(2, 0));
			slept += target.statusSkill != null ? 1 : 0;
		}
		amulet.target = null;
		// About 20 of the 40 moves are expected.
		assertTrue("slept " + slept, slept > 10 && slept < 30);
	}

	@Test
	public void anMpDownCutsMpOnceHoweverOftenStatsAreRefreshedAndGivesItBackAtTheEnd() {
		BattleMonster m = BattlePlay.game.createMonster(0, 5, null, -1, 0);
		m.baseMp = 100;
		BattleMonster.refreshStats(m);
		m.mp = 60;
		m.buffSkill = effect(25, 20);
		BattleMonster.refreshStats(m);
		// 20% of the 60 MP left is 12, so 60 becomes 48.
		assertEquals(48, m.mp);
		BattleMonster.refreshStats(m);
		BattleMonster.refreshStats(m);
		// Further refreshes keep 48, so the cut is applied once.
		assertEquals(48, m.mp);
		m.buffSkill = null;
		BattleMonster.refreshStats(m);
		// Without the buff the 60 comes back, and maxMp never moved.
		assertEquals(60, m.mp);
		assertEquals(100, m.maxMp);
	}
	@Test
	public void skill50CutsAnEnemyHitTo1OnlyWhenItsRollSucceeds() {
		GameScreen game = BattlePlay.game;
		BattleController rules = new BattleController(game, null);
		// otherUnit attacks with base attack 300; activeBlock defends with skill 50 in its first
		// slot.
		game.otherUnit = game.createMonster(0, 5, null, -1, 0);
		game.activeBlock = game.createMonster(0, 5, null, -1, 0);
		game.otherUnit.baseAtk = 300;
		BattleMonster.refreshStats(game.otherUnit);
		game.otherUnit.skillCount = 0;
		game.activeBlock.skillSlots[0][0] = 50;
		GameScreen.random.setSeed(4);
		int cut = 0;
		for (int i = 0; i < 200; i++) {
			// computeStats gives the defender's seven values that buildEnemyAction takes in order;
			// an hpChange of -1 marks a hit cut to 1.
			int[] t = rules.computeStats(game.activeBlock);
			if (rules.buildEnemyAction(t[0], t[1], t[2], t[3], t[4], t[5], t[6], 0).hpChange == -1)
				cut++;
		}
		// 70% of the normal attacks are cut to 1; the rest hit in full.
		assertTrue("cut " + cut, cut > 110 && cut < 170);
	}

	@Test
	public void aHelperShareAddsToTheWeaponsAttack() {
		GameScreen game = BattlePlay.game;
		BattleController rules = new BattleController(game, null);
		BattleMonster unit = game.createMonster(0, 5, null, -1, 0);
		BattleMonster helper = game.createMonster(0, 5, null, -1, 0);
		helper.sbid = unit.sbid + 1;
		// Index 1 of computeStats is the attack the weapon raises.
		int bare = rules.computeStats(unit)[1];
		unit.equipWeapon = new ItemTable(game, 301, 1); // 铁剑
		int armed = rules.computeStats(unit)[1];
		assertTrue(armed > bare);
		game.activeBlocks.addElement(helper);
		// The {templateIndex, sbid} entry names the helper in the team; its sbid was set apart
		// from the unit's.
		unit.pendingSkills.addElement(new int[] { helper.templateIndex, helper.sbid });
		game.listSelection = 1;
		try {
			// A tenth of the helper's atk in integer division, so atk 57 would add 5.
			assertEquals(armed + helper.atk / 10, rules.computeStats(unit)[1]);
		} finally {
			game.listSelection = 0;
			game.activeBlocks.removeElement(helper);
		}
	}
}
