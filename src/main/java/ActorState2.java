public class ActorState2
{
	/**
	 * Plain holder for a character's numbers; dirty starts false.
	 */
	int maxMana;
	int[] statValues;
	StatusEffect[] equipment;
	BattleMonster weapon;
	BattleMonster armor;
	BattleMonster accessory;
	int level;
	int experience;
	int gold;
	int hitPoints;
	boolean dirty = false;
}
