public class BattleAction
{
	/**
	 * One queued battle action; critical starts false.
	 */
	int side;
	int[] hpChanges;
	StatusEffect[] effects;
	BattleMonster actor;
	BattleMonster reserveUnit;
	BattleMonster helper;
	int skillLevel;
	int hpChange;
	int skillId;
	int kind;
	boolean critical = false;
}
