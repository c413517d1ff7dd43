/*
 * Reads item data from the static ItemTable.itemTypes tables: an item id divided by
 * ItemTable.sellLimit gives a type index, and that type's getEntry gives the StageState record for
 * the id. Derived values build on one another: getItemStats adds bonuses from an ItemTable's
 * entries to the base slots, getItemSellPrice weighs those stats, getItemLevel falls back to that
 * price, and pickItemsInRange bands ids by that level. useItemEffect applies a consumable to a
 * BattleMonster and logs the result through GameScreen, and getItemInfoText builds display text
 * with '#', '/$' and '&' markers.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class ItemHelper
{
	/**
	 * Passed to ItemTable.getStats, getMagicInfo, getSubIndex and getDisplayName, and holds the
	 * shared openIcon; useItemEffect uses its own GameScreen parameter instead.
	 */
	GameScreen game;

	public ItemHelper(GameScreen gs)
	{
		this.game = gs;
	}

	void useNothing(ItemTable item, GameScreen game)
	{
	}

	/**
	 * The item's index picks the effect. Restores take maxHp/10 or maxMp/10 before multiplying, so
	 * the tenth is truncated first: maxHp 95 with index 0 adds 9*2=18, not 19. The result is then
	 * capped at the maximum. Any index outside 0..9 leaves resultMsg empty, so nothing changes and
	 * nothing is logged.
	 */
	void useItemEffect(ItemTable item, GameScreen game, BattleMonster awCard)
	{
		String resultMsg = "";		
		switch (item.index)
		{
			case 0:
				awCard.hp += (awCard.maxHp / 10) * 2;

				if (awCard.hp > awCard.maxHp)
				{
					awCard.hp = awCard.maxHp;
				}

				resultMsg = new StringBuilder().append(game.cardName(awCard,
					true)).append("体力恢复了20%").toString();
				break;
			case 1:
				// 大量回复生命值
				awCard.hp += (awCard.maxHp / 10) * 5;

				if (awCard.hp > awCard.maxHp)
				{
					awCard.hp = awCard.maxHp;
				}

				resultMsg = new StringBuilder().append(game.cardName(awCard,
					true)).append("体力恢复了50%").toString();
				break;
			case 2:
				awCard.hp += (awCard.maxHp / 10) * 7;

				if (awCard.hp > awCard.maxHp)
				{
					awCard.hp = awCard.maxHp;
				}

				resultMsg = new StringBuilder().append(game.cardName(awCard,
					true)).append("体力恢复了70%").toString();
				break;
			case 3:
				awCard.hp = awCard.maxHp;
				resultMsg = new StringBuilder().append(game.cardName(awCard,
					true)).append("体力全部恢复了").toString();
				break;
			case 4:
				// 少量回复法术值
				awCard.mp += (awCard.maxMp / 10) * 2;

				if (awCard.mp > awCard.maxMp)
				{
					awCard.mp = awCard.maxMp;
				}

				resultMsg = new StringBuilder().append(game.cardName(awCard,
					true)).append("法力恢复20%").toString();

				break;
			case 5:
				// 大量回复法术值
				awCard.mp += (awCard.maxMp / 10) * 5;

				if (awCard.mp > awCard.maxMp)
				{
					awCard.mp = awCard.maxMp;
				}

				resultMsg = new StringBuilder().append(game.cardName(awCard,
					true)).append("法力恢复50%").toString();
				break;
			case 6:
				// 大量回复法术值
				awCard.mp += (awCard.maxMp / 10) * 7;

				if (awCard.mp > awCard.maxMp)
				{
					awCard.mp = awCard.maxMp;
				}

				resultMsg = new StringBuilder().append(game.cardName(awCard,
					true)).append("法力恢复70%").toString();
				break;
			case 7:
				// 完全回复法术值
				awCard.mp = awCard.maxMp;
				resultMsg = new StringBuilder().append(game.cardName(awCard,
					true)).append("法力全部恢复").toString();
				break;
			// Revival does not check isAlive. It sets hp and mp to 70% by the same truncated tenth
			// and clears buffSkill and statusSkill.
			case 8:
				awCard.isAlive = true;
				awCard.hp = (awCard.maxHp / 10) * 7;
				awCard.mp = (awCard.maxMp / 10) * 7;
				awCard.buffSkill = null;
				awCard.statusSkill = null;
				// 复活
				resultMsg = new StringBuilder().append(game.cardName(awCard,
					true)).append("已经复活").toString();
				break;
			case 9:
				// 这是钥匙
				resultMsg = "钥匙无法直接使用";
				break;
		}
		
		if (!resultMsg.equals(""))
		{
			game.logMessage(resultMsg);
		}
	}

	/*
	 * 获得物品属性值
	 */
	int[] getItemStats(ItemTable item, int itemId)
	{
		// Copies the base slots, then adds each entry's bonus array element by element. A bonus
		// array must not be longer than the slots array.
		int subIndex = getItemTypeIndex(itemId);
		int[] itemVals = new int[ItemTable.itemTypes[subIndex].getEntry(itemId).slots.length];

		for (int i = 0; i < itemVals.length; i++)
		{
			itemVals[i] = ItemTable.itemTypes[subIndex].getEntry(itemId).slots[i];
		}

		// A null item gives the base stats only; getItemSellPrice relies on this.
		if (item != null)
		{
			int it_len = item.entries.size();
			for (int i = 0; i < it_len; i++)
			{
				ItemTable it = (ItemTable) item.entries.elementAt(i);
				int[] bonus = ItemTable.getStats(it, it.index, game);
				int ivLen = bonus.length;
				for (int z = 0; z < ivLen; z++)
				{
					itemVals[z] += bonus[z];
				}
			}
		}

		return itemVals;
	}

	/*
	 * 获得属性名字
	 */
	String getStatName(int i)
	{
		// Indexes 0..7 name the stat slots; any other index gives an empty string.
		String result;
		switch (i)
		{
			case 0:
				result = "体力";
				break;
			case 1:
				result = "内力";
				break;
			case 2:
				result = "武力";
				break;
			case 3:
				result = "智力";
				break;
			case 4:
				result = "物防";
				break;
			case 5:
				result = "敏捷";
				break;
			case 6:
				result = "爆击";
				break;
			case 7:
				result = "法防";
				break;
			default:
				result = "";
		}

		return result;
	}

	/*
	 * 获得物品图标序号
	 */
	int getItemIconIndex(int itemId)
	{
		// Looks the type up with ItemTable.getSubIndex, not getItemTypeIndex. The entry's index is
		// the value getItemSellPrice weights double.
		int subIndex = ItemTable.getSubIndex(itemId, game);

		return ItemTable.itemTypes[subIndex].getEntry(itemId).index;
	}

	/*
	 * 获得等级要求
	 */
	int getLevelRequirement(int itemId)
	{
		// Ids 0 and 4 keep the default 200. Ids above 22, and negative ids, give 0.
		int levelLimit = 200;
		switch (itemId)
		{
			case 0:
			case 4:
				break;
			case 1:
				levelLimit = 400;
				break;
			case 2:
				levelLimit = 700;
				break;
			case 3:
				levelLimit = 1000;
				break;
			case 5:
				levelLimit = 400;
				break;
			case 6:
				levelLimit = 700;
				break;
			case 7:
			case 8:
			case 9:
			case 10:
				levelLimit = 1000;
				break;
			case 11:
				levelLimit = 1300;
				break;
			case 12:
				levelLimit = 1200;
				break;
			case 13:
			case 14:
			case 15:
				levelLimit = 1500;
				break;
			case 16:
			case 17:
				levelLimit = 1000;
				break;
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				levelLimit = 800;
				break;
			default:
				levelLimit = 0;
		}
		return levelLimit;
	}

	/*
	 * 获得物品的介绍
	 */
	String getItemIntro(int itemId)
	{
		int itemType = getItemTypeIndex(itemId);
		return ItemTable.itemTypes[itemType].getEntry(itemId).text;
	}

	/*
	 * 获得锻造次数上限
	 */
	int getItemForgeLimit(int itemId)
	{
		int itemType = getItemTypeIndex(itemId);
		return ItemTable.itemTypes[itemType].getEntry(itemId).radius;
	}

	/*
	 * 获得物品图标
	 */
	Image getItemIcon(int itemId)
	{
		// The icon is loaded once and cached on the type table. A type with no title path instead
		// loads the shared game.openIcon from ItemTable.imagePath, and that result is not cached
		// on the type.
		int itemType = getItemTypeIndex(itemId);
		Image result = ItemTable.itemTypes[itemType].icon;
		String imagePath = ItemTable.itemTypes[itemType].title;
		if (result == null)
		{
			if (imagePath != null && !imagePath.equals(""))
			{
				ItemTable.itemTypes[itemType].icon = GraphicsUtil.loadImage(ItemTable.itemTypes[itemType].icon, imagePath);
				result = ItemTable.itemTypes[itemType].icon;
			} else
			{
				game.openIcon = GraphicsUtil.loadImage(game.openIcon, ItemTable.imagePath);
				result = game.openIcon;
			}
		}
		return result;
	}

	/*
	 * 获得物品标签
	 */
	String getItemLabel(int itemId)
	{
		int itemType = getItemTypeIndex(itemId);
		// Passes the id's position within its type: with sellLimit 100, id 205 gives type 2 and
		// position 5.
		return Wave.getWaveHint(itemId - (itemType * ItemTable.sellLimit), game);
	}

	/*
	 * 获得名称颜色
	 */
	int[] getItemColor(int itemId)
	{
		int[] result = null;
		int itemIndex = getItemTypeIndex(itemId);
		StageState itemTab = ItemTable.itemTypes[itemIndex].getEntry(itemId);
		// Returns the entry's timer, kind and order, in that order.
		result = new int[]{itemTab.timer, itemTab.kind, itemTab.order};
		return result;
	}

	/*
	 * 获得出售价格基本数值
	 */
	int getItemSellPrice(int itemId)
	{
		int itemType = getItemTypeIndex(itemId);
		// Stats 0 and 1 weigh onePrice/5 each and the other stats weigh onePrice, the entry index
		// weighs 2*onePrice, and an effect adds 40*onePrice. Example: stats [50,0,3,0,0,0,0,0],
		// onePrice 10, index 1, no effect gives 50*10/5=100, plus 30, plus 20, for 150.
		// Multiplying before dividing keeps 50*10/5 exact.
		int base = 0;
		int[] itemVals = getItemStats(null, itemId);
		base += (itemVals[0] * ItemTable.onePrice / 5);
		base += (itemVals[1] * ItemTable.onePrice / 5);
		base += (itemVals[2] * ItemTable.onePrice);
		base += (itemVals[4] * ItemTable.onePrice);
		base += (itemVals[5] * ItemTable.onePrice);
		base += (itemVals[3] * ItemTable.onePrice);
		base += (itemVals[6] * ItemTable.onePrice);
		base += (itemVals[7] * ItemTable.onePrice);
		base += (getItemIconIndex(itemId) * ItemTable.onePrice * 2);
		// With a null item, copyItemEffect checks only the table's base effect.
		StatusEffect effect = copyItemEffect(null, itemId);
		if (effect != null)
		{
			base += (ItemTable.onePrice * 40);
		}
		return base;
	}

	/*
	 * 获得物品的等级要求
	 */
	int getItemLevel(int itemId)
	{
		int result = 0;
		int itemType = getItemTypeIndex(itemId);
		System.out.println("itemType =======" + String.valueOf(itemType));
		// In both branches a zero entry level falls back to the sell price, so pickItemsInRange
		// bands items by that price.
		if (ItemTable.itemTypes[itemType].visited)
		{
			result = ItemTable.itemTypes[itemType].getEntry(itemId).level;
			if (result == 0)
			{
				result = getItemSellPrice(itemId);
			}
		} else
		{
			result = ItemTable.itemTypes[itemType].getEntry(itemId).level;
			if (result == 0)
			{
				result = getItemSellPrice(itemId);
			}
		}
		return result;
	}

	/*
	 * 是否强化石
	 */
	boolean isForgeStone(int itemId)
	{
		int itemType = getItemTypeIndex(itemId);
		
		// A forge stone is marked by the entry's reversed flag; equippable is the type's visited
		// flag, and usable is its locked flag.
		return ItemTable.itemTypes[itemType].getEntry(itemId).reversed;
	}

	/*
	 * 是否可装备
	 */
	boolean isItemEquippable(int itemId)
	{
		int itemType = getItemTypeIndex(itemId);
		return ItemTable.itemTypes[itemType].visited;
	}

	/*
	 * 是否可使用
	 */
	boolean isItemUsable(int itemId)
	{
		int itemType = getItemTypeIndex(itemId);
		return ItemTable.itemTypes[itemType].locked;
	}

	/**
	 * 获得物品类型索引标识
	 */
	int getItemTypeIndex(int itemId)
	{
		// Integer division: with sellLimit 100, id 205 gives type 2; negative ids round toward
		// zero.
		return itemId / ItemTable.sellLimit;
	}

	/*
	 * 获得使用次数
	 */
	int getItemUseCount(int itemId)
	{
		int itemType = getItemTypeIndex(itemId);
		return ItemTable.itemTypes[itemType].getEntry(itemId).id;
	}

	/*
	 * 获得物品信息
	 */
	String getItemInfoText(ItemTable item, int itemId)
	{
		// Each nonzero stat adds '#name/$+value/', in the same order 0,1,2,4,5,3,6,7 that the sell
		// price uses. Entries are paired two to a row: an odd count adds a space and an even count
		// adds '&'.
		String itemInfo = "";
		int subIndex = getItemTypeIndex(itemId);
		StageState entry = ItemTable.itemTypes[subIndex].getEntry(itemId);
		StatusEffect effect = ItemTable.getMagicInfo(item, itemId, game);
		
		// Only equippable types and forge stones list stats; other items get the effect text and
		// the intro.
		if (ItemTable.itemTypes[subIndex].visited || entry.reversed)
		{
			int[] stats = getItemStats(item, itemId);
			if (effect != null)
			{
				itemInfo += (StatusEffect.getDetailText(effect) + "&");
			}

			int showIfCount = 0;
			if (stats[0] != 0)
			{
				int value = stats[0];
				// The sign and the absolute value are written separately: -3 becomes "-3" and 3
				// becomes "+3".
				String prefix = value > 0 ? "+" : "-";
				itemInfo += ("#" + getStatName(0) + "/$" + prefix + Math.abs(value) + "/");
				showIfCount++;
				// Stat 0 is always the first shown, so its count is 1 and it always takes the
				// space.
				itemInfo += " ";//      由于用"&"占行，所以用" "补行位
			}

			if (stats[1] != 0)
			{
				showIfCount++;
				int value = stats[1];
				String prefix = value > 0 ? "+" : "-";
				itemInfo += "#" + getStatName(1) + "/$" + prefix + Math.abs(value) + "/";
				if ((showIfCount % 2) == 0)
				{
					itemInfo += "&";
				} else
				{
					itemInfo += " ";
				}
			}

			if (stats[2] != 0)
			{
				showIfCount++;
				int value = stats[2];
				String prefix = value > 0 ? "+" : "-";
				itemInfo += "#" + getStatName(2) + "/$" + prefix + Math.abs(value) + "/";
				if ((showIfCount % 2) == 0)
				{
					itemInfo += "&";
				} else
				{
					itemInfo += " ";
				}
			}

			if (stats[4] != 0)
			{
				showIfCount++;
				int value = stats[4];
				String prefix = value > 0 ? "+" : "-";
				itemInfo += "#" + getStatName(4) + "/$" + prefix + Math.abs(value) + "/";
				if ((showIfCount % 2) == 0)
				{
					itemInfo += "&";
				} else
				{
					itemInfo += " ";
				}
			}

			if (stats[5] != 0)
			{
				showIfCount++;
				int value = stats[5];
				String prefix = value > 0 ? "+" : "-";
				itemInfo += "#" + getStatName(5) + "/$" + prefix + Math.abs(value) + "/";
				if ((showIfCount % 2) == 0)
				{
					itemInfo += "&";
				} else
				{
					itemInfo += " ";
				}
			}

			if (stats[3] != 0)
			{
				showIfCount++;
				int value = stats[3];
				String prefix = value > 0 ? "+" : "-";
				itemInfo += "#" + getStatName(3) + "/$" + prefix + Math.abs(value) + "/";
				if ((showIfCount % 2) == 0)
				{
					itemInfo += "&";
				} else
				{
					itemInfo += " ";
				}
			}

			if (stats[6] != 0)
			{
				showIfCount++;
				int value = stats[6];
				String prefix = value > 0 ? "+" : "-";
				itemInfo += "#" + getStatName(6) + "/$" + prefix + Math.abs(value) + "/";
				if ((showIfCount % 2) == 0)
				{
					itemInfo += "&";
				} else
				{
					itemInfo += " ";
				}
			}

			if (stats[7] != 0)
			{
				showIfCount++;
				int value = stats[7];
				String prefix = value > 0 ? "+" : "-";
				itemInfo += "#" + getStatName(7) + "/$" + prefix + Math.abs(value) + "/";
				if ((showIfCount % 2) == 0)
				{
					itemInfo += "&";
				} else
				{
					itemInfo += " ";
				}
			}

			// The intro always starts on a new row after '&'.
			if ((showIfCount % 2) == 0)
			{
				itemInfo += "&" + getItemIntro(itemId);
			} else
			{
				itemInfo += "&" + getItemIntro(itemId);
			}

		} else
		{
			if (effect != null)
			{
				itemInfo += (StatusEffect.getDetailText(effect) + "&");
			}
			itemInfo += getItemIntro(itemId);
		}

		// Only the non-stat branch can leave the text empty, when there is no effect and the intro
		// is an empty string.
		if (itemInfo == null || itemInfo.equals(""))
		{
			itemInfo = ItemTable.getDisplayName(item, itemId, game);
		}
		return itemInfo;
	}

	/**
	 * For a non-null item, each entry overwrites effect in turn, so only the last entry's
	 * getMagicInfo result can be returned, as is. Otherwise a new StatusEffect is built from the
	 * table's target with type, turns, percent and successRate, so the caller can change it
	 * without touching the table.
	 */
	StatusEffect copyItemEffect(ItemTable item, int itemId)
	{
		if (item != null)
		{
			StatusEffect effect = null;
			int it_len = item.entries.size();
			for (int i = 0; i < it_len; i++)
			{
				ItemTable it = (ItemTable) item.entries.elementAt(i);
				effect = ItemTable.getMagicInfo(it, it.index, game);
			}

			if (effect != null)
			{
				return effect;
			}
		}
		int itemType = getItemTypeIndex(itemId);
		StatusEffect baseEffect = ItemTable.itemTypes[itemType].getEntry(itemId).target;

		if (baseEffect == null)
		{
			return null;
		}
		StatusEffect result = new StatusEffect();
		result.type = baseEffect.type;
		result.turns = baseEffect.turns;
		result.percent = baseEffect.percent;
		result.successRate = baseEffect.successRate;

		return result;
	}

	/**
	 * 获得Label标签文本
	 */
	String getItemDisplayName(ItemTable item, int itemId)
	{
		String label = "";
		int subIndex = getItemTypeIndex(itemId);
		// An item with entries gets "+count" appended: three entries turn "label" into "label+3".
		label = ItemTable.itemTypes[subIndex].getEntry(itemId).label;
		if (item != null && item.entries.size() > 0)
		{
			label += "+" + item.entries.size();
		}
		return label;
	}

	/**
	 * Stat 0 counts a tenth and the rest count in full, then the sum is scaled by onePrice.
	 * Example: stats [120,30,4,0,0,0,0,0] with onePrice 10 gives (12+30+4)*10 = 460.
	 */
	int getItemPower(ItemTable item, int itemId)
	{
		int[] stats = getItemStats(item, itemId);
		int result = stats[0] / 10;
		for (int i = 0; i < stats.length; i++)
		{
			if (i != 0)
			{
				result += stats[i];
			}
		}
		return ItemTable.onePrice * result;
	}

	/**
	 * 按等级区间挑选
	 * @param itemCategory 大类
	 * @param group 组内排序
	 * @return 等级在区间内的物品编号
	 */
	int[] pickItemsInRange(int itemCategory, int group)
	{
		// getItemLevel is computed once per id here and again in the filter loop below. minLevel
		// starts at 9999 and maxLevel at 0.
		int[] groupIDs = ItemTable.getValues(itemCategory);
		int maxLevel = 0;
		int minLevel = 9999;
		for (int i = 0; i < groupIDs.length; i++)
		{
			int price = this.getItemLevel(groupIDs[i]);
			if (price < minLevel)
			{
				minLevel = price;
			}
			if (price >= maxLevel)
			{
				maxLevel = price;
			}
		}
		// Splits the level span into five bands, and group 0..4 picks one band. For levels
		// 200..1213, blockSpace is 202, so group 4 runs from 1008 to maxLevel 1213 and takes the
		// remainder that the division drops.
		int blockSpace = (maxLevel - minLevel) / 5;
		int minRange = minLevel + blockSpace * group;
		int maxRange = (group == 4) ? maxLevel : minLevel + blockSpace * (group + 1);

		Vector result = new Vector();
		for (int i = 0; i < groupIDs.length; i++)
		{
			int itemPrice = this.getItemLevel(groupIDs[i]);
			// Both bounds are inclusive, so an item on a band edge falls into both groups: with
			// min 200 and space 202, level 402 is in groups 0 and 1.
			if (itemPrice >= minRange && itemPrice <= maxRange)
			{
				// Ids go through the Vector as strings and are parsed back into the array in the
				// same order.
				result.addElement("" + groupIDs[i]);
			}
		}
		int[] matchIDs = new int[result.size()];
		for (int i = 0; i < matchIDs.length; i++)
		{
			matchIDs[i] = Integer.parseInt((String) result.elementAt(i));
		}
		result.removeAllElements();
		return matchIDs;
	}

	/**
	 * Type 1 returns every id from ItemTable.getValues(1) whatever the group; every other type is
	 * banded by level.
	 */
	int[] pickItemsByType(int itemType, int group)
	{
		int[] result;
		switch (itemType)
		{
			case 1:
				result = ItemTable.getValues(1);
				break;
			default:
				result = this.pickItemsInRange(itemType, group);
		}
		return result;
	}

	int getTypeIconIndex(int typeIndex)
	{
		return ItemTable.itemTypes[typeIndex].imageId;
	}
}
