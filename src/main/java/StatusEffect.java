/**
 * Describes one battle status effect as a numeric type code plus its turn count, percentage, flat
 * amount and success rate, and turns such a record into display text and an animation.
 * getShortText and getDetailText read an instance's fields and build Chinese descriptions; the
 * detail form keeps extra marker characters and ends with a success-rate suffix. getAnimation maps
 * a type code to an AnimationData that is loaded on first request and cached in static fields
 * shared by every instance. releaseAnimations unloads that cache and clears it, so the next
 * request loads again. Several codes share one cached animation, and some codes get no text or
 * animation.
 */
public class StatusEffect
{
	/**
	 * Filled lazily by getAnimation, where null means not loaded yet. animLuckUp and animLuckDown
	 * each serve both the crit and magic-defend codes, and animMagicDown serves SPIRIT_DOWN.
	 */
	static AnimationData animFrozen = null;
	static AnimationData animSleep = null;
	static AnimationData animPoison = null;
	static AnimationData animFire = null;
	static AnimationData animCure = null;
	static AnimationData animDefendUp = null;
	static AnimationData animPowerUp = null;
	static AnimationData animPowerDown = null;
	static AnimationData animDefendDown = null;
	static AnimationData animLuckUp = null;
	static AnimationData animLuckDown = null;
	static AnimationData animTecUp = null;
	static AnimationData animTecDown = null;
	static AnimationData animSpeedUp = null;
	static AnimationData animSpeedDown = null;
	static AnimationData animMagicDown = null;
	/**
	 * Some switches elsewhere match these values as literal numbers, not by name. Renumbering a
	 * constant means editing every switch as well.
	 */
	static final int NONE = 0;
	static final int RECOVER_STAMINA = 1;
	static final int SLEEP = 2;
	static final int POISON = 3;
	static final int FROZEN = 4;
	static final int BURN = 5;
	static final int CURE = 6;
	static final int CURE_SLEEP = 7;
	static final int CURE_POISON = 8;
	static final int CURE_FROZEN = 9;
	static final int CURE_BURN = 10;
	static final int RESIST_SLEEP = 11;
	static final int RESIST_POISON = 12;
	static final int RESIST_FROZEN = 13;
	static final int RESIST_BURN = 14;
	static final int POWER_UP = 15;
	static final int DEFEND_UP = 16;
	static final int CRIT_UP = 17;
	static final int POWER_DOWN = 18;
	static final int DEFEND_DOWN = 19;
	static final int CRIT_DOWN = 20;
	static final int AGILITY_UP = 21;
	static final int AGILITY_DOWN = 22;
	static final int TECH_UP = 23;
	static final int TECH_DOWN = 24;
	static final int SPIRIT_DOWN = 25;
	/**
	 * The magic-defend codes take 33 and 34, after the public codes 26 to 32, so declaration order
	 * is not numeric order; check every constant here before choosing a new value.
	 */
	static final int MAGIC_DEFEND_DOWN = 33;
	static final int MAGIC_DEFEND_UP = 34;
	/**
	 * Codes 26 to 32 get the empty string from getShortText, no type-specific detail text (only
	 * the success-rate suffix) and a null animation.
	 */
	public static final int WEAPON_UP = 26;
	public static final int WEAPON_DOWN = 27;
	public static final int SOUL_UP = 28;
	public static final int SOUL_DOWN = 29;
	public static final int LUCK_UP_EXTRA = 30;
	public static final int LUCK_DOWN_EXTRA = 31;
	public static final int SPIRIT_UP = 32;
	/**
	 * Duration in rounds. FROZEN with turns 0 gets a fixed this-turn message in both text methods
	 * instead of a count.
	 */
	int turns;
	/**
	 * Used for stat changes and per-round damage or healing; getShortText also uses it for
	 * RECOVER_STAMINA, where getDetailText uses amount.
	 */
	int percent;
	/**
	 * Read only by getDetailText, for the NONE and RECOVER_STAMINA cases.
	 */
	int amount;
	/**
	 * Zero suppresses the success-rate clause in getDetailText.
	 */
	int successRate;
	/**
	 * NONE yields the empty string from getShortText but a damage description from getDetailText.
	 */
	int type = NONE;
	boolean active = false;

	/**
	 * Unloads each animation that is loaded and resets its field to null, so a later getAnimation
	 * call builds a new one. A second call in a row does nothing, because the null fields are
	 * skipped. Shared entries such as animLuckUp are unloaded only once.
	 */
	static void releaseAnimations()
	{
		if(animFrozen != null)
			AnimationData.unload(animFrozen);
		if(animSleep != null)
			AnimationData.unload(animSleep);
		// Both fields are cleared together, only after both unload checks above have run.
		animFrozen = animSleep = null;
		if(animPoison != null)
			AnimationData.unload(animPoison);
		animPoison = null;
		if(animFire != null)
			AnimationData.unload(animFire);
		animFire = null;
		if(animCure != null)
			AnimationData.unload(animCure);
		animCure = null;
		if(animDefendUp != null)
			AnimationData.unload(animDefendUp);
		animDefendUp = null;
		if(animPowerUp != null)
			AnimationData.unload(animPowerUp);
		animPowerUp = null;
		if(animPowerDown != null)
			AnimationData.unload(animPowerDown);
		animPowerDown = null;
		if(animDefendDown != null)
			AnimationData.unload(animDefendDown);
		animDefendDown = null;
		if(animLuckUp != null)
			AnimationData.unload(animLuckUp);
		animLuckUp = null;
		if(animLuckDown != null)
			AnimationData.unload(animLuckDown);
		animLuckDown = null;
		if(animTecDown != null)
			AnimationData.unload(animTecDown);
		animTecDown = null;
		if(animTecUp != null)
			AnimationData.unload(animTecUp);
		animTecUp = null;
		if(animSpeedUp != null)
			AnimationData.unload(animSpeedUp);
		animSpeedUp = null;
		if(animSpeedDown != null)
			AnimationData.unload(animSpeedDown);
		animSpeedDown = null;
		if(animMagicDown != null)
			AnimationData.unload(animMagicDown);
		animMagicDown = null;
	}

	/**
	 * Builds a compact description from type, turns and percent. Codes without a case, including
	 * the resist codes and 26 to 32, return the empty string. For POISON with turns 3 and percent
	 * 10, the result is 中毒3回合，每回合损耗体力10%.
	 */
	static String getShortText(StatusEffect effect)
	{
		String text = "";
		switch(effect.type)
		{
			case RECOVER_STAMINA:
				// Concatenating with an empty StringBuffer adds an empty string, so the text
				// starts with the literal that follows.
				text = new StringBuffer() + "回复体力" + effect.percent + "%";
				break;
			case SLEEP:
				text = new StringBuffer() + "催眠" + effect.turns + "回合不可行动";
				break;
			case POISON:
				text = new StringBuffer() + "中毒" + effect.turns + "回合，每回合损耗体力" + effect.percent + "%";
				break;
			case FROZEN:
				text = new StringBuffer() + "冰冻" + effect.turns + "回合不可行动";
				// With zero turns, the counted text built just above is discarded for a fixed
				// message that shows no number.
				if(effect.turns == 0)
					text = "当前回合不可行动";
				break;
			case BURN:
				text = new StringBuffer() + "燃烧" + effect.turns + "回合，每回合损耗体力" + effect.percent + "%";
				break;
			case CURE:
				// CURE uses both turns and percent, like POISON and BURN.
				text = new StringBuffer() + "恢复体力" + effect.turns + "回合，每回合恢复体力" + effect.percent + "%";
				break;
			case CURE_SLEEP:
				text = "解除睡眠";
				break;
			case CURE_POISON:
				text = "解除中毒";
				break;
			case CURE_FROZEN:
				text = "解除冰冻";
				break;
			case CURE_BURN:
				text = "解除燃烧";
				break;
			case POWER_UP:
				text = new StringBuffer() + "增加力量" + effect.percent + "%," + effect.turns + "回合";
				break;
			case DEFEND_UP:
				text = new StringBuffer() + "增加防御" + effect.percent + "%," + effect.turns + "回合";
				break;
			case CRIT_UP:
				text = new StringBuffer() + "增加爆击" + effect.percent + "%," + effect.turns + "回合";
				break;
			case POWER_DOWN:
				text = new StringBuffer() + "降低力量" + effect.percent + "%," + effect.turns + "回合";
				break;
			case DEFEND_DOWN:
				text = new StringBuffer() + "降低防御" + effect.percent + "%," + effect.turns + "回合";
				break;
			case CRIT_DOWN:
				text = new StringBuffer() + "降低爆击" + effect.percent + "%," + effect.turns + "回合";
				break;
			case AGILITY_UP:
				text = new StringBuffer() + "增加敏捷" + effect.percent + "%," + effect.turns + "回合";
				break;
			case AGILITY_DOWN:
				text = new StringBuffer() + "降低敏捷" + effect.percent + "%," + effect.turns + "回合";
				break;
			case TECH_UP:
				text = new StringBuffer() + "增加技术" + effect.percent + "%," + effect.turns + "回合";
				break;
			case TECH_DOWN:
				text = new StringBuffer() + "降低技术" + effect.percent + "%," + effect.turns + "回合";
				break;
			case SPIRIT_DOWN:
				text = new StringBuffer() + "降低精神力" + effect.percent + "%," + effect.turns + "回合";
				break;
			case MAGIC_DEFEND_DOWN:
				text = new StringBuffer() + "降低法术防御" + effect.percent + "%," + effect.turns + "回合";
				break;
			case MAGIC_DEFEND_UP:
				text = new StringBuffer() + "增加法术防御" + effect.percent + "%," + effect.turns + "回合";
				break;
			// These codes fall through to default and keep the empty text.
			case RESIST_SLEEP:
			case RESIST_POISON:
			case RESIST_FROZEN:
			case RESIST_BURN:
			case WEAPON_UP:
			case WEAPON_DOWN:
			case SOUL_UP:
			case SOUL_DOWN:
			case LUCK_UP_EXTRA:
			case LUCK_DOWN_EXTRA:
			case SPIRIT_UP:
			default:
				break;
		}
		return text;
	}

	/**
	 * Builds the longer description and keeps the marker characters in the literals, such as $, #,
	 * * and /, exactly as written. It then always appends the optional success-rate clause and a
	 * final &. For POWER_UP with percent 20, turns 2 and successRate 0, the result is
	 * *增加力量20%,2回合。/&.
	 */
	static String getDetailText(StatusEffect effect)
	{
		String text = "";
		switch(effect.type)
		{
			case NONE:
				// This default type reports amount, not percent, as the damage figure.
				text = new StringBuffer("造成特技伤害，减少敌人体力#").append(effect.amount).append("%/").toString();
				break;
			case RECOVER_STAMINA:
				text = new StringBuffer("回复体力$").append(effect.amount).append("/%").toString();
				break;
			case SLEEP:
				text = new StringBuffer("带有$催眠效果/,敌人#").append(effect.turns).append("/回合不可行动,被攻击后复原。").toString();
				break;
			case POISON:
				text = new StringBuffer("带有$施毒效果/，#").append(effect.turns).append("/回合,每回合损耗敌人体力#").append(effect.percent).append("%/。").toString();
				break;
			case FROZEN:
				text = new StringBuffer("带有*冰冻效果/，敌人#").append(effect.turns).append("/回合不可行动。").toString();
				// As in getShortText, zero turns replaces the whole frozen text, so the marker
				// characters are dropped too.
				if(effect.turns == 0)
					text = "当前回合不可行动";
				break;
			case BURN:
				// The burn detail shows only percent; turns does not appear, unlike in the short
				// text.
				text = new StringBuffer("带有#燃烧效果/,每回合损耗敌人体力#").append(effect.percent).append("%/。").toString();
				break;
			case CURE:
				text = new StringBuffer("带有$体力回复效果/,#").append(effect.turns).append("/回合,每回合回复体力#").append(effect.percent).append("%/").toString();
				break;
			case CURE_SLEEP:
				text = "$解除睡眠效果。/";
				break;
			case CURE_POISON:
				text = "$解除中毒效果。/";
				break;
			case CURE_FROZEN:
				text = "$解除冰冻效果。/";
				break;
			case CURE_BURN:
				text = "$解除燃烧效果。/";
				break;
			// Resist codes have detail text here but return empty from getShortText.
			case RESIST_SLEEP:
				text = "$抗睡眠状态。/";
				break;
			case RESIST_POISON:
				text = "$抗中毒状态。/";
				break;
			case RESIST_FROZEN:
				text = "$抗冰冻状态。/";
				break;
			case RESIST_BURN:
				text = "$抗燃烧状态。/";
				break;
			case POWER_UP:
				text = new StringBuffer("*增加力量").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;
			case DEFEND_UP:
				text = new StringBuffer("*增加防御力").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;
			case CRIT_UP:
				text = new StringBuffer("*增加爆击").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;
			case POWER_DOWN:
				text = new StringBuffer("*降低力量").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;
			case DEFEND_DOWN:
				text = new StringBuffer("*降低防御力").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;
			case CRIT_DOWN:
				text = new StringBuffer("*降低爆击").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;
			case AGILITY_UP:
				text = new StringBuffer("*增加敏捷").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;
			case AGILITY_DOWN:
				text = new StringBuffer("*降低敏捷").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;
			case TECH_UP:
				text = new StringBuffer("*增加技术").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;
			case TECH_DOWN:
				text = new StringBuffer("*降低技术").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;
			case SPIRIT_DOWN:
				text = new StringBuffer("*降低精神力").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;
			case MAGIC_DEFEND_DOWN:
				text = new StringBuffer("*降低法术防御力").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;
			case MAGIC_DEFEND_UP:
				text = new StringBuffer("*增加法术防御力").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;
			// Unknown codes leave text empty, so the result is only the suffix, for example & when
			// successRate is 0.
			default:
				break;
		}
		// With successRate 75, &成功率为75%。 is inserted before the closing &, giving text&成功率为75%。&.
		return new StringBuffer(text).append(effect.successRate != 0 ? "&成功率为" + effect.successRate + "%。" : "").append("&").toString();
	}

	/**
	 * Returns the cached animation for a type code and builds it from its resource path on first
	 * use. Callers get the same object for that code until releaseAnimations clears the field.
	 */
	static AnimationData getAnimation(int type)
	{
		// Codes with no case return null.
		AnimationData anim = null;
		switch(type)
		{
			default:
				break;
			case SLEEP:
				if(animSleep == null)
					animSleep = new AnimationData("/state/sleep.ani");
				anim = animSleep;
				break;
			case POISON:
				if(animPoison == null)
					animPoison = new AnimationData("/state/zhongdu.ani");
				anim = animPoison;
				break;
			case FROZEN:
				if(animFrozen == null)
					animFrozen = new AnimationData("/state/bingdong.ani");
				anim = animFrozen;
				break;
			case BURN:
				if(animFire == null)
					animFire = new AnimationData("/state/fire.ani");
				anim = animFire;
				break;
			case CURE:
				if(animCure == null)
					animCure = new AnimationData("/state/cure.ani");
				anim = animCure;
				break;
			case POWER_UP:
				if(animPowerUp == null)
					animPowerUp = new AnimationData("/state/powerup.ani");
				anim = animPowerUp;
				break;
			case DEFEND_UP:
				if(animDefendUp == null)
					animDefendUp = new AnimationData("/state/defendup.ani");
				anim = animDefendUp;
				break;
			// Crit and magic-defend increases share one animation, loaded once by whichever code
			// asks first.
			case CRIT_UP:
			case MAGIC_DEFEND_UP:
				if(animLuckUp == null)
					animLuckUp = new AnimationData("/state/luckup.ani");
				anim = animLuckUp;
				break;
			case POWER_DOWN:
				if(animPowerDown == null)
					animPowerDown = new AnimationData("/state/powerdown.ani");
				anim = animPowerDown;
				break;
			case DEFEND_DOWN:
				if(animDefendDown == null)
					animDefendDown = new AnimationData("/state/defenddown.ani");
				anim = animDefendDown;
				break;
			// Crit and magic-defend decreases likewise share one animation.
			case CRIT_DOWN:
			case MAGIC_DEFEND_DOWN:
				if(animLuckDown == null)
					animLuckDown = new AnimationData("/state/luckdown.ani");
				anim = animLuckDown;
				break;
			case AGILITY_UP:
				if(animSpeedUp == null)
					animSpeedUp = new AnimationData("/state/speedup.ani");
				anim = animSpeedUp;
				break;
			case AGILITY_DOWN:
				if(animSpeedDown == null)
					animSpeedDown = new AnimationData("/state/speeddown.ani");
				anim = animSpeedDown;
				break;
			case TECH_UP:
				if(animTecUp == null)
					animTecUp = new AnimationData("/state/tecup.ani");
				anim = animTecUp;
				break;
			case TECH_DOWN:
				if(animTecDown == null)
					animTecDown = new AnimationData("/state/tecdown.ani");
				anim = animTecDown;
				break;
			// SPIRIT_DOWN is stored in animMagicDown; no other code reads that field here.
			case SPIRIT_DOWN:
				if(animMagicDown == null)
					animMagicDown = new AnimationData("/state/magicdown.ani");
				anim = animMagicDown;
				break;
		}
		return anim;
	}

	public StatusEffect()
	{
	}
}
