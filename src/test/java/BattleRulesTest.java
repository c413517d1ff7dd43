import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleRulesTest {
	private final BattleController battle = new BattleController(null, null);

	@Test
	public void racesBeatEachOtherInTheCycle1Over3Over4Over2Over1() {
		int[][] wins = { { 1, 3 }, { 3, 4 }, { 4, 2 }, { 2, 1 } };
		for (int i = 0; i < wins.length; i++) {
			assertEquals(1, battle.elementAdvantage(wins[i][0], wins[i][1]));
			assertEquals(-1, battle.elementAdvantage(wins[i][1], wins[i][0]));
		}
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
			int base = hit[1] == 1 ? hit[0] / 2 : hit[0];
			assertTrue("damage " + hit[0], base >= 80 && base < 80 + 80 / 3);
			criticals += hit[1];
			// Race 3 on race 1: the defence gains a third, margin 60.
			hit = battle.calcDamageRange(100, 0, 10, 0, 0, 3, 0, 30, 5, 0, 0, 1);
			base = hit[1] == 1 ? hit[0] / 2 : hit[0];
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
			int[] hit = battle.calcDamageRange(100, 0, 10, 0, 0, 1, 0, 30, 40, 0, 0, 1);
			if (hit[0] < 15) {
				dodged++;
				assertEquals(0, hit[1]);
			}
		}
		// A lead of 30 dodges about 31% of the time (a roll of 0..30 out of 100).
		assertTrue("dodged " + dodged, dodged > 250 && dodged < 370);
	}
}
