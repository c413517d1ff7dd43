/*
 * 魔法列表
 */
public class MagicTable {
	/**
	 * Filled in file order by loadMagics and null until it runs; lookups here go through
	 * Wave.findWaveEntry rather than indexing this array.
	 */
	static ItemInfo[] magics = null;

	GameScreen state;

	public MagicTable(GameScreen state_) {
		this.state = state_;
	}

	/**
	 * 加载所有魔法信息
	 * 
	 */
	static void loadMagics(GameCanvas gc_) {
		// The file needs CRLF line ends, a @count= header, and then that many @magic records whose
		// fields appear in the fixed order searched below, the last being |@intro=.
		String str = gc_.readTextResource("/option/magic.txt");
		int begin = str.indexOf("@count=");
		int end = str.indexOf("=", begin);
		int count = Integer.parseInt(str.substring(end + 1, str.indexOf("\r\n",
				end)));
		magics = new ItemInfo[count];
		for (int c = 0; c < magics.length; c++) {
			begin = str.indexOf("@magic", end);
			begin = str.indexOf("|@id=", begin);
			end = str.indexOf("=", begin);
			int id = Integer.parseInt(str.substring(end + 1, str.indexOf("|",
					end)));
			begin = str.indexOf("|@atID=", end);
			end = str.indexOf("=", begin);
			int atid = Integer.parseInt(str.substring(end + 1, str.indexOf("|",
					end)));

			begin = str.indexOf("|@useType=", end);
			end = str.indexOf("=", begin);
			int useType = Integer.parseInt(str.substring(end + 1, str.indexOf(
					"|", end)));

			begin = str.indexOf("|@mApp=", end);
			end = str.indexOf("=", begin);
			int app = Integer.parseInt(str.substring(end + 1, str.indexOf("|",
					end)));

			// @attack is matched without the leading bar.
			begin = str.indexOf("@attack", end);
			end = str.indexOf("=", begin);
			int attack = Integer.parseInt(str.substring(end + 1, str.indexOf("|",
					end)));

			begin = str.indexOf("|@value=", end);
			end = str.indexOf("=", begin);
			String valueStr = str.substring(end + 1, str.indexOf("|", end));
			int ratio = 0;
			int value = 0;
			// @value holds ratio, ratio&value or ratio&value&times, where value defaults to 0 and
			// times to 10. Example: "30&5&3" gives ratio 30, value 5, times 3, while "30" gives
			// 30, 0, 10.
			int times = 10;
			int temp = valueStr.indexOf("&");
			if (temp != -1) {
				ratio = Integer.parseInt(valueStr.substring(0, temp));
				int endTmp = valueStr.indexOf("&", temp + 1);
				if (endTmp == -1) {
					value = Integer.parseInt(valueStr.substring(temp + 1, valueStr
							.length()));
				} else {
					value = Integer.parseInt(valueStr.substring(temp + 1, endTmp));
					times = Integer.parseInt(valueStr.substring(endTmp + 1, valueStr
							.length()));
				}
			} else {
				ratio = Integer.parseInt(valueStr);
			}
			begin = str.indexOf("|@name=", end);
			end = str.indexOf("=", begin);
			String name = str.substring(end + 1, str.indexOf("|", end));

			begin = str.indexOf("|@script=", end);
			end = str.indexOf("=", begin);
			String script = str.substring(end + 1, str.indexOf("|", end));

			begin = str.indexOf("|@magicCost", end);
			end = str.indexOf("=", begin);
			int magicCost = Integer.parseInt(str.substring(end + 1, str.indexOf("|", end)));

			begin = str.indexOf("|@intro=", end);
			end = str.indexOf("=", begin);
			// The intro runs to the end of its line, and the next record's @magic search starts
			// from its = sign.
			String desc = str.substring(end + 1, str.indexOf("\r\n", end));

			ItemInfo info = new ItemInfo();
			info.attack = attack;
			// The config @id is stored in offsetX and @atID in level.
			info.offsetX = id;
			info.level = atid;
			info.ratio = ratio;
			info.value = value;
			info.name = name;
			info.intro = desc;
			info.times = times;
			info.script = script;

			info.app = app;
			info.useType = useType;

			info.magicCost = magicCost;

			magics[c] = info;
		}
	}

	/**
	 * 根据配表ID查询法术的比率值
	 * 
	 * @param index
	 * @return
	 */
	int getRatio(int index) {
		// Each of these getters reads the entry that Wave.findWaveEntry returns; only getUseType
		// maps a missing entry to a default, 0.
		ItemInfo info = Wave.findWaveEntry(index);
		return info.ratio;
	}

	/**
	 * 根据配表ID查询法术的攻击值
	 * 
	 * @param index
	 * @return
	 */
	int getAttack(int index) {
		ItemInfo info = Wave.findWaveEntry(index);
		return info.attack;
	}

	/**
	 * 根据配表ID查询法术的使用类型
	 * 
	 * @param index
	 * @return 找不到时返回0
	 */
	int getUseType(int index) {
		ItemInfo info = Wave.findWaveEntry(index);
		if (info == null)
			return 0;
		return info.useType;
	}

	/**
	 * 根据配表ID查询法术的脚本
	 * 
	 * @param index
	 * @return
	 */
	String getScript(int index) {
		ItemInfo info = Wave.findWaveEntry(index);
		return info.script;
	}

	/**
	 * 根据配表ID查询法术的mApp值
	 * 
	 * @param index
	 * @return
	 */
	int getApp(int index) {
		ItemInfo info = Wave.findWaveEntry(index);
		return info.app;
	}

	/**
	 * 查询法术名称
	 * 
	 * @param index
	 * @return
	 */
	String getName(int index) {
		ItemInfo info = Wave.findWaveEntry(index);
		return info.name;
	}

	/**
	 * 查询法术的次数值
	 * 
	 * @param index
	 * @return
	 */
	int getTimes(int index) {
		ItemInfo info = Wave.findWaveEntry(index);
		return info.times;
	}

	/**
	 * 查询法术的数值
	 * 
	 * @param index
	 * @return
	 */
	int getValue(int index) {
		ItemInfo info = Wave.findWaveEntry(index);
		return info.value;
	}

	/**
	 * 查询法术的内力消耗
	 * 
	 * @param index
	 * @return
	 */
	int getMagicCost(int index) {
		ItemInfo info = Wave.findWaveEntry(index);
		return info.magicCost;
	}

	/**
	 * 查询法术的说明文字
	 * 
	 * @param index
	 * @return
	 */
	String getDescription(int index) {
		String str = null;
		// Indexes 49 to 58 are described through the item table at 900 plus the index, so 52 reads
		// item 952; these skip the cost and effect lines built below.
		if (index >= 49 && index <= 58) {
			str = ItemTable.getInfoText(null, 900 + index,state);
		} else {
			str = "";
			ItemInfo info = Wave.findWaveEntry(index);

			str += info.intro + "&";

			int cost = getMagicCost(index);

			// The value from Wave.getWaveCount picks a single-target or all-target attack or
			// recovery label for 0 to 3; any other value adds no label.
			int atid = Wave.getWaveCount(index,state);
			if (atid == 1) {
				str += "#全体攻击特技/&";
			} else if (atid == 0) {
				str += "#单体攻击特技/&";
			} else if (atid == 2) {
				str += "$单体恢复特技/&";
			} else if (atid == 3) {
				str += "*全体恢复特技/&";
			}
			str += "消耗内力#" + cost + "/";
			// The effect text is built from a temporary StatusEffect holding this entry's value,
			// ratio, mApp, times and attack.
			StatusEffect ef = new StatusEffect();
			ef.percent = info.value;
			ef.successRate = info.ratio;
			ef.type = info.app;
			ef.turns = info.times;
			ef.amount = info.attack;
			return str + "&" + StatusEffect.getDetailText(ef);
		}
		return str;
	}
}
