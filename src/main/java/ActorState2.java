public class ActorState2
{
	/**
	 * One queued battle action; critical starts false.
	 */
	int side;
	int[] hpChanges;
	StatusEffect[] effects;
	BattleMonster actor;
	BattleMonster armor;
	BattleMonster helper;
	int skillLevel;
	int hpChange;
	int skillId;
	int kind;
	boolean critical = false;
}
