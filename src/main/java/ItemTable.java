/*
 * Loads the item-type table from /option/itemType.txt into the shared static itemTypes array, one
 * Chapter per type, each holding one StageState per item of that type. loadItems must run before
 * any static lookup here, because getShopItemIds, getValues, getShownIds, getTypeName and
 * isSoldOut index itemTypes directly. Most other static helpers build an ItemHelper on the given
 * GameScreen and forward the call to it. An instance holds only a per-owner record: its index, its
 * level, a limit derived from the level, and an entries vector whose size forgeCount reports.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/*
 * 道具类型分类列表
 */
public class ItemTable {
	/**
	 * 所有道具类型配置
	 */
	static Chapter[] itemTypes = null;
	/**
	 * 道具图片路径
	 */
	static String imagePath = null;
	/**
	 * forgeCount reports the size of this vector; nothing else in this class adds to it.
	 */
	Vector entries = new Vector();
	GameScreen owner;
	int index = 0;
	int level = 0;
	int limit = 0;
	/**
	 * itemType.txt中的@onePrice
	 */
	static int onePrice = 40;    
	static int sellLimit = 100;

	public static final int TYPE_NONE = 0;
	public static final int TYPE_WEAPON = 1;
	public static final int TYPE_ARMOR = 2;
	public static final int TYPE_POTION = 3;
	public static final int TYPE_SCROLL = 4;

	public static final int KIND_NONE = 1;
	public static final int KIND_BASIC = 0;

	public static final int FLAG_ONE = 1;
	public static final int FLAG_TWO = 2;
	public static final int FLAG_FOUR = 4;
	public static final int FLAG_FIVE = 5;
	public static final int FLAG_THREE = 3;
	public static final int FLAG_SIX = 6;
	public static final int FLAG_SEVEN = 7;

	/**
	 * 构造
	 * 
	 * @param gs
	 *            游戏主类
	 * @param index
	 * @param level
	 */
	public ItemTable(GameScreen gs, int index, int level) {
		owner = gs;
		this.index = index;
		this.level = level;
		// The limit grows by five per level, so level 3 gives 15 and level 0 gives 0.
		limit = level * 5;
	}

	/**
	 * 获得@isE为true且@isW为false的道具类型ID
	 * 
	 * @return 道具类型ID
	 */
	static int[] getShopItemIds() {
		// Keeps ids of types whose visited flag (loaded from @isE) is true and whose completed
		// flag (loaded from @isW) is false, in itemTypes order.
		Vector itemID = new Vector();
		for (int c = 0; c < itemTypes.length; c++) {
			if (itemTypes[c].visited && !itemTypes[c].completed) {
				itemID.addElement("".concat(String.valueOf(itemTypes[c].id)));
			}
		}
		// The ids are buffered as decimal strings and parsed back here; if no type matches, the
		// result has length 0.
		int[] ids = new int[itemID.size()];
		for (int c = 0; c < ids.length; c++) {
			ids[c] = Integer.parseInt((String) itemID.elementAt(c));
		}
		return	 ids;
	}

	/**
	 * 在指定类型和种类的道具ID中随机取一个
	 * 
	 * @param index
	 *            道具类型
	 * @param random
	 *            随机
	 * @return 道具ID
	 */
	static int pickRandom(int index, int level, Random random,GameScreen state) {
		// The level argument is passed to listIds as its kind parameter, so the id is drawn from
		// the type/kind list that listIds returns.
		int[] ids = ItemTable.listIds(index, level,state);
		return ids[GraphicsUtil.randomIndex(random, ids.length)];
	}

	/**
	 * 读取itemType配表
	 * 
	 */
	static void loadItems(GameCanvas gameCanvas) {
		String str = gameCanvas.readTextResource("/option/itemType.txt");
		// The file needs CRLF line ends and this fixed order: @count, then @imgPath, then
		// @onePrice, then @count @itemType| blocks. Each search starts from the previous match, so
		// a missing key makes indexOf return -1 and the following substring or parseInt throws.
		int begin = str.indexOf("@count");
		int end = str.indexOf("=", begin);
		int count = Integer.parseInt(str.substring(end + 1, str.indexOf("\r\n",
				end)));
		itemTypes = new Chapter[count];

		// Both lists get one empty Vector per item type, so their indexes line up with itemTypes.
		GameScreen.groups = new Vector[itemTypes.length];
		HomeScreen.categoryLists = new Vector[itemTypes.length];
		for (int c = 0; c < GameScreen.groups.length; c++) {
			GameScreen.groups[c] = new Vector();
			HomeScreen.categoryLists[c] = new Vector();

		}

		// The global @imgPath value runs to the end of its line and is kept apart from each type's
		// own |@imgPath= value.
		begin = str.indexOf("@imgPath", end);
		end = str.indexOf("=", begin);
		imagePath = str.substring(end + 1, str.indexOf("\r\n", end));



		begin = str.indexOf("@onePrice", end);
		end = str.indexOf("=", begin);
		int lineEnd = str.indexOf("\r\n", end);
		// lineEnd marks the end of the last line read, and the next @itemType search starts there.
		onePrice = Integer.parseInt(str.substring(end + 1, lineEnd));

		// Each pass reads one type header and then exactly @itemCount detail records, advancing
		// lineEnd so the next header search starts after them.
		for (int c = 0; c < itemTypes.length; c++) {

			begin = str.indexOf("@itemType|", lineEnd);
			begin = str.indexOf("@id", begin);
			end = str.indexOf("=", begin);
			int id = Integer.parseInt(str.substring(end + 1, str.indexOf("|",
					end)));

			begin = str.indexOf("@isU=", end);
			end = str.indexOf("=", begin);
			// For the flags in this block, a value other than the exact text true or false keeps
			// the default: false for @isU, @isE and @isW, true for @isShopShow.
			boolean isUse = false;
			String isUseStr = str.substring(end + 1, str.indexOf("|", end));
			if (isUseStr.equals("false")) {
				isUse = false;
			} else if (isUseStr.equals("true")) {
				isUse = true;
			}

			begin = str.indexOf("@isE=", end);
			end = str.indexOf("=", begin);
			boolean isEquip = false;
			String isEquipStr = str.substring(end + 1, str.indexOf("|", end));
			if (isEquipStr.equals("false")) {
				isEquip = false;
			} else if (isEquipStr.equals("true")) {
				isEquip = true;
			}

			begin = str.indexOf("@isW=", end);
			end = str.indexOf("=", begin);
			boolean isWeapon = false;
			String isWeaponStr = str.substring(end + 1, str.indexOf("|", end));
			if (isWeaponStr.equals("false")) {
				isWeapon = false;
			} else if (isWeaponStr.equals("true")) {
				isWeapon = true;
			}

			begin = str.indexOf("@isDrop=", end);
			end = str.indexOf("=", begin);
			boolean isDrop = false;
			String isDropStr = str.substring(end + 1, str.indexOf("|", end));
			// @isDrop is true only for the exact text true; anything else gives false.
			isDrop = isDropStr.equals("true");

			begin = str.indexOf("@isShopShow=", end);
			end = str.indexOf("=", begin);
			boolean isShopShow = true;
			String isShopShowStr = str.substring(end + 1, str.indexOf("|", end));
			if (isShopShowStr.equals("false")) {
				isShopShow = false;
			} else if (isShopShowStr.equals("true")) {
				isShopShow = true;
			}

			begin = str.indexOf("@imgID=", end);
			end = str.indexOf("=", begin);
			int imgID = Integer.parseInt(str.substring(end + 1, str.indexOf(
					"|", end)));

			begin = str.indexOf("|@name=", end);
			end = str.indexOf("=", begin);
			String name = str.substring(end + 1, str.indexOf("|", end));

			begin = str.indexOf("|@imgPath=", end);
			end = str.indexOf("=", begin);
			String path = str.substring(end + 1, str.indexOf("|", end));

			begin = str.indexOf("|@itemCount", end);
			end = str.indexOf("=", begin);
			lineEnd = str.indexOf("\r\n", end);
			int detailLength = Integer.parseInt(str.substring(end + 1, lineEnd));

			// Header fields go into Chapter fields by position rather than by name: |@imgPath=
			// becomes title, @isE visited, @isW completed, @isShopShow cleared, @isU locked and
			// @isDrop repeatable.
			itemTypes[c] = new Chapter();
			itemTypes[c].id = id;
			itemTypes[c].title = path;
			itemTypes[c].visited = isEquip;
			itemTypes[c].name = name;
			itemTypes[c].imageId = imgID;
			itemTypes[c].completed = isWeapon;
			// The array length comes from |@itemCount, so a count that is too large makes the
			// detail searches run past the block and throw.
			itemTypes[c].stages = new StageState[detailLength];
			itemTypes[c].cleared = isShopShow;
			itemTypes[c].locked = isUse;
			itemTypes[c].repeatable = isDrop;

			for (int i = 0; i < itemTypes[c].stages.length; i++) {
				// Each detail record is read field by field in the fixed order @id, @isShow,
				// @isStone, @duanCount, @att, @magic, @useCount, @imgID, @r, @g, @b, @price,
				// @name, @intro.
				begin = str.indexOf("@itemDetail|", end);
				begin = str.indexOf("@id=", begin);
				end = str.indexOf("=", begin);
				int itemID = Integer.parseInt(str.substring(end + 1, str
						.indexOf("|", end)));

				begin = str.indexOf("|@isShow=", end);
				end = str.indexOf("=", begin);
				String show = str.substring(end + 1, str.indexOf("|", end));
				// A @isShow value other than true or false leaves the item shown, while an unknown
				// @isStone value leaves it false.
				boolean isShow = true;
				if (show.equals("true")) {
					isShow = true;
				} else if (show.equals("false")) {
					isShow = false;
				}

				begin = str.indexOf("|@isStone=", end);
				end = str.indexOf("=", begin);
				String stone = str.substring(end + 1, str.indexOf("|", end));
				boolean isStone = false;
				if (stone.equals("true")) {
					isStone = true;
				} else if (stone.equals("false")) {
					isStone = false;
				}

				begin = str.indexOf("|@duanCount=", end);
				end = str.indexOf("=", begin);
				int duan = Integer.parseInt(str.substring(end + 1, str.indexOf(
						"|", end)));

				begin = str.indexOf("@att=", end);
				end = str.indexOf("=", begin);
				String att = str.substring(end + 1, str.indexOf("|", end));

				int temp = 0;
				// @att must hold at least eight comma-separated integers. When no comma remains,
				// the rest of the string becomes the last number. With only seven values the
				// eighth substring starts past the end and throws, and values past the eighth are
				// ignored.
				int[] attack = new int[8];
				int pos = 0;
				for (int j = 0; j < attack.length; j++) {
					temp = att.indexOf(",", pos);
					if (temp == -1) {
						// 最后一个数
						temp = att.length();
					}
					attack[j] = Integer.parseInt(att.substring(pos, temp));
					pos = temp + 1;
				}

				begin = str.indexOf("|@magic=", end);
				end = str.indexOf("=", begin);
				String magic = str.substring(end + 1, str.indexOf("|", end));

				StatusEffect effect = null;
				// An empty @magic leaves target null. Otherwise it is split on &: for example
				// 2&50&10&3 gives type 2, successRate 50, percent 10, turns 3, while 2&50 leaves
				// percent and turns at 0. Parts after the fourth are ignored.
				if (magic != null && !magic.equals("")) {
					temp = 0;
					Vector vecs = new Vector();
					while (true) {
						int sep = magic.indexOf("&", temp);
						if (sep == -1) {
							break;
						}
						vecs.addElement(magic.substring(temp, sep));
						temp = sep + 1;
					}
					vecs.addElement(magic.substring(temp, magic.length()));

					effect = new StatusEffect();
					int len = vecs.size();
					int parsed = 0;
					for (int m = 0; m < 4; m++) {
						parsed = 0;
						// 缺少的项按0处理
						if (m < len) {
							parsed = Integer.parseInt((String) vecs
									.elementAt(m));
						}
						switch (m) {
						case 0:
							effect.type = parsed;
							break;
						case 1:
							effect.successRate = parsed;
							break;
						case 2:
							effect.percent = parsed;
							break;
						case 3:
							effect.turns = parsed;
							break;
						}
					}
				}
				begin = str.indexOf("@useCount", end);
				end = str.indexOf("=", begin);
				int useCount = Integer.parseInt(str.substring(end + 1, str
						.indexOf("|", end)));

				begin = str.indexOf("|@imgID=", end);
				end = str.indexOf("=", begin);
				int icon = Integer.parseInt(str.substring(end + 1, str.indexOf(
						"|", end)));

				begin = str.indexOf("@r=", end);
				end = str.indexOf("=", begin);
				int r = Integer.parseInt(str.substring(end + 1, str.indexOf("|",
						end)));

				begin = str.indexOf("@g=", end);
				end = str.indexOf("=", begin);
				int g = Integer.parseInt(str.substring(end + 1, str.indexOf("|",
						end)));

				begin = str.indexOf("@b=", end);
				end = str.indexOf("=", begin);
				int b = Integer.parseInt(str.substring(end + 1, str.indexOf("|",
						end)));

				begin = str.indexOf("@price=", end);
				end = str.indexOf("=", begin);
				int price = Integer.parseInt(str.substring(end + 1, str
						.indexOf("|", end)));

				begin = str.indexOf("@name=", end);
				end = str.indexOf("=", begin);
				String nm = str.substring(end + 1, str.indexOf("|", end));

				begin = str.indexOf("@intro=", end);
				end = str.indexOf("=", begin);
				// lineEnd is left at this intro's line end, so the next @itemType search begins after
				// the last detail, and each type's details must come before the next type header.
				lineEnd = str.indexOf("\r\n", end);
				String intro = str.substring(end + 1, lineEnd);

				// Detail fields also go in by position: @r, @g and @b become timer, kind and
				// order, @duanCount becomes radius, @att slots, @isStone reversed, @magic target
				// and @price level.
				itemTypes[c].stages[i] = new StageState();
				itemTypes[c].stages[i].itemId = itemID;
				itemTypes[c].stages[i].timer = r;
				itemTypes[c].stages[i].kind = g;
				itemTypes[c].stages[i].order = b;
				itemTypes[c].stages[i].radius = duan;
				itemTypes[c].stages[i].slots = attack;
				itemTypes[c].stages[i].label = nm;
				itemTypes[c].stages[i].reversed = isStone;
				itemTypes[c].stages[i].text = intro;
				itemTypes[c].stages[i].target = effect;
				// 道具使用次数
				itemTypes[c].stages[i].id = useCount;
				itemTypes[c].stages[i].level = price;
				// 道具icon在图片中对应的序号
				itemTypes[c].stages[i].index = icon;
				itemTypes[c].stages[i].isShow = isShow;
			}
		}
	}

	/**
	 * 使用道具
	 * 
	 * @param it
	 * @param gs
	 */
	static void use(ItemTable it, GameScreen gs) {
		// Each helper of this kind creates a fresh ItemHelper on gs for every call and forwards to
		// it, so ItemTable keeps no helper state between calls.
		ItemHelper ch = new ItemHelper(gs);
		ch.useNothing(it, gs);
	}

	/**
	 * 对目标使用道具
	 * 
	 * @param it
	 * @param gs
	 * @param target
	 */
	static void useWith(ItemTable it, GameScreen gs, BattleMonster target) {
		ItemHelper ch = new ItemHelper(gs);
		ch.useItemEffect(it, gs, target);
	}

	/**
	 * 得到指定类型和种类的道具ID
	 * 
	 * @param type 道具类型
	 * @param kind 道具种类
	 * @param gs
	 */
	static int[] listIds(int type, int kind, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.pickItemsByType(type, kind);
	}

	/**
	 * 道具的属性
	 * 
	 * @param it
	 * @param sel
	 * @param gs
	 * @return 属性值
	 */
	static int[] getStats(ItemTable it, int sel, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.getItemStats(it, sel);
	}

	/**
	 * 道具类型图标序号
	 * 
	 * @param index
	 * @param gs
	 * @return 图标序号
	 */
	static int getTypeIcon(int index, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.getTypeIconIndex(index);
	}

	/**
	 * 道具特技的详细信息
	 * 
	 * @param it
	 * @param index
	 * @param gs
	 * @return 道具特技
	 */
	static StatusEffect getMagicInfo(ItemTable it, int index, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.copyItemEffect(it, index);
	}

	/**
	 * 清空缓存
	 * 
	 */
	static void clearCache() {
		// Only the cached icon images are dropped, and the type and item data stay loaded. Before
		// loadItems has run this does nothing.
		if (itemTypes != null) {
			for (int c = 0; c < itemTypes.length; c++) {
				itemTypes[c].icon = null;
			}

			System.gc();
		}
	}

	/**
	 * 获取道具说明
	 * 
	 * @param it
	 * @param index
	 * @param gs
	 * @return 道具说明
	 */
	static String getDisplayName(ItemTable it, int index, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.getItemDisplayName(it, index);
	}

	/**
	 * 获取道具名称
	 * 
	 * @param it
	 * @param index
	 * @param gs
	 * @return 道具名称
	 */
	static String getInfoText(ItemTable it, int index, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.getItemInfoText(it, index);
	}

	/**
	 * 得到某道具类型下所有道具的id
	 * 
	 * @param index
	 *            道具类型
	 * @return 道具id
	 */
	static int[] getValues(int index) {
		// Returns every item id of the type in file order, including items whose isShow is false.
		int[] temp = new int[itemTypes[index].stages.length];
		for (int c = 0; c < temp.length; c++) {
			temp[c] = itemTypes[index].stages[c].itemId;
		}
		return temp;
	}

	/**
	 * 得到某道具类型下@isShow不为false的道具id
	 * 
	 * @param index
	 *            道具类型
	 * @return 道具id
	 */
	static int[] getShownIds(int index) {
		// Like getValues, but items marked @isShow=false are skipped; ids are buffered as strings
		// and parsed back, and a type with none shown yields length 0.
		Vector vecs = new Vector();
		for (int c = 0; c < itemTypes[index].stages.length; c++) {
			if (itemTypes[index].stages[c].isShow) {
				vecs.addElement("".concat(String
						.valueOf(itemTypes[index].stages[c].itemId)));
			}
		}

		int[] temp = new int[vecs.size()];
		for (int c = 0; c < temp.length; c++) {
			temp[c] = Integer.parseInt((String) vecs.elementAt(c));
		}
		return temp;
	}

	/**
	 * 获得道具属性
	 * 
	 * @param index
	 * @param gs
	 * @return 道具属性
	 */
	static int getUseCount(int index, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.getItemUseCount(index);
	}

	/**
	 * 获得道具值
	 * 
	 * @param index
	 * @param gs
	 * @return 道具值
	 */
	static int getIconIndex(int index, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.getItemIconIndex(index);
	}

	/**
	 * 道具价格
	 * 
	 * @param index
	 * @param gs
	 * @return 道具价格
	 */
	static int getPrice(int index, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.getItemLevel(index);
	}

	/**
	 * 道具类型名称
	 * 
	 * @param index 道具类型, -1 表示全部
	 * @return 道具类型名称
	 */
	static String getTypeName(int index) {
		// -1 returns a fixed label instead of indexing itemTypes; any other value must be a valid
		// type index.
		if (index == -1) {
			return "所有武器";
		}
		return itemTypes[index].name;
	}

	/**
	 * 道具的锻造次数上限
	 * 
	 * @param index
	 * @param gs
	 * @return 锻造次数上限
	 */
	static int getForgeLimit(int index, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.getItemForgeLimit(index);
	}

	/**
	 * 道具所属的类型
	 * 
	 * @param index
	 * @param gs
	 * @return 道具类型在itemTypes中的索引
	 */
	static int getSubIndex(int index, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.getItemTypeIndex(index);
	}

	/**
	 * 道具图片
	 * 
	 * @param index
	 * @param gs
	 * @return 道具图片
	 */
	static Image getRecord(int index, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.getItemIcon(index);
	}

	/**
	 * 道具条件数组
	 * 
	 * @param index
	 * @param gs
	 * @return 条件
	 */
	static int[] getNameColor(int index, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.getItemColor(index);
	}

	/**
	 * 道具是否可用
	 * 
	 * @param index
	 * @param gs
	 * @return T,F
	 */
	static boolean isForgingStone(int index, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.isForgeStone(index);
	}

	/**
	 * 道具是否可穿戴
	 * 
	 * @param index
	 * @param gs
	 * @return T,F
	 */
	static boolean isEquippable(int index, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.isItemEquippable(index);
	}

	/**
	 * 道具是否可丢弃
	 * 
	 * @param index
	 * @param gs
	 * @return T,F
	 */
	static boolean isConsumable(int index, GameScreen gs) {
		ItemHelper ch = new ItemHelper(gs);
		return ch.isItemUsable(index);
	}

	/**
	 * 道具所属类型的@isW标志
	 * 
	 * @param index
	 * @param gs
	 * @return T,F
	 */
	static boolean isSoldOut(int index, GameScreen gs) {
		// The item index is first mapped to its type's position in itemTypes, and that type's
		// completed flag, loaded from @isW, is returned.
		index = getSubIndex(index, gs);
		return itemTypes[index].completed;
	}

	int forgeCount() {
		return entries.size();
	}
}
