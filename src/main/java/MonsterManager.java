/**
 * Loads monster image entries from a text resource into a shared static array, then answers
 * lookups over it and over BattleMonster.monsterTable. loadMonsters must run before findMonster or
 * getMonsterImage, since monsters stays null until then. getMonsterImage builds each AnimationData
 * on first request and caches it in the entry. The stat methods work on a copy of a table row's
 * stats to derive per-stat ranges and a threat tier.
 */
public class MonsterManager {

	GameScreen gameContext;
	static Label[] monsters;

	public MonsterManager(GameScreen ui) {
		gameContext = ui;
	}

	// Parses "@count=" followed by "@monsterimg...@id=<id>|@src=<path>" lines
	static void loadMonsters(GameCanvas gameCanvas) {
		String res = gameCanvas.readTextResource("/option/monsterimg.txt");
		// pos lands on the '=' after @count; each later search starts from pos, so entries are
		// read in file order and each line must end with \r\n.
		int pos = res.indexOf("=", res.indexOf("@count", 0));
		int end = res.indexOf("\r\n", pos);

		int count = Integer.parseInt(res.substring(pos + 1, end));

		monsters = new Label[count];

		for (int index = 0; index < monsters.length; index++) {

			pos = res.indexOf("=", res.indexOf("@id=",
					res.indexOf("@monsterimg", pos)));

			end = res.indexOf("|", pos);
			int id = Integer.parseInt(res.substring(pos + 1, end));
			pos = res.indexOf("=", res.indexOf("|@src=", pos));
			end = res.indexOf("\r\n", pos);
			String pic = res.substring(pos + 1, end);

			Label label = new Label();
			// align keeps the image id and text the image path; findMonster and getMonsterImage
			// read them back.
			label.align = id;
			label.text = pic;
			monsters[index] = label;
		}
	}

	static Label findMonster(int id) {
		int i;
		// Linear scan returning the first entry whose align matches, or null when none does.
		for (i = 0; i < monsters.length; i++) {
			if (monsters[i].align == id)
				return monsters[i];
		}
		return null;
	}

	AnimationData getMonsterImage(int id) {
		// The table row's width value is the image id matched against align.
		Label entry = findMonster(BattleMonster.monsterTable[id].width);
		if (entry.style == null)
			entry.style = new AnimationData(entry.text);
		return entry.style;
	}

	int[] getMonsterStats(int id) {
		// Copied element by element, so callers can change the result without touching the table.
		int[] copy = new int[BattleMonster.monsterTable[id].statValues.length];
		int index;
		for (index = 0; index < copy.length; index++) {
			copy[index] = BattleMonster.monsterTable[id].statValues[index];
		}

		return copy;
	}

	// Each row holds a lower bound and a value clamped to 20..80
	int[][] computeDamageRanges(int monsterType) {
		// Needs at least eight stats. Example for row 0 with stats[0] = 100: lower bound 100/4 =
		// 25, value 100 - 40 = 60.
		int[][] range = new int[8][2];

		int[] stats = getMonsterStats(monsterType);

		int min = stats[0] / 4;
		if (min < 20) {
			min = 20;
		}
		if (min <= 5)
			min = 5;

		range[0][0] = min;

		int max = stats[0] - 60 + 20;
		if (max < 20) {
			max = 20;
		}
		if (max > 80)
			max = 80;
		range[0][1] = max;

		// Rows 1 to 7 floor their lower bounds at 10, 20, 15, 10, 10, 8 and 10, and rows 4 to 7
		// add 10 to the stat, so row 4 with stat 50 gives 60.
		min = stats[1] / 4;
		if (min <= 10)
			min = 10;

		range[1][0] = min;
		max = stats[1] - 40 + 10;
		if (max < 20) {
			max = 20;
		}
		if (max > 80)
			max = 80;
		range[1][1] = max;

		min = stats[2] / 4;
		if (min <= 20)
			min = 20;

		range[2][0] = min;
		max = stats[2] - 25 + 20;
		if (max < 20) {
			max = 20;
		}
		if (max > 80)
			max = 80;
		range[2][1] = max;

		min = stats[3] / 4;
		if (min <= 15)
			min = 15;

		range[3][0] = min;
		max = stats[3] - 25 + 20;
		if (max < 20) {
			max = 20;
		}
		if (max > 80)
			max = 80;
		range[3][1] = max;

		min = stats[4] / 4;
		if (min <= 10)
			min = 10;

		range[4][0] = min;
		max = stats[4] - 10 + 20;
		if (max < 20) {
			max = 20;
		}
		if (max > 80)
			max = 80;
		range[4][1] = max;

		min = stats[5] / 4;
		if (min < 10)
			min = 10;

		range[5][0] = min;
		max = stats[5] - 10 + 20;
		if (max < 20) {
			max = 20;
		}
		if (max > 80)
			max = 80;

		range[5][1] = max;

		min = stats[6] / 4;
		if (min < 8)
			min = 8;

		range[6][0] = min;
		max = stats[6] - 10 + 20;
		if (max < 20) {
			max = 20;
		}
		if (max > 80)
			max = 80;
		range[6][1] = max;

		min = stats[7] / 4;
		if (min < 10)
			min = 10;

		range[7][0] = min;
		max = stats[7] - 10 + 20;
		if (max < 20) {
			max = 20;
		}
		if (max > 80)
			max = 80;
		range[7][1] = max;
		return range;

	}

	int getThreatTier(int id)

	{

		int level = 0;

		int[] stats = this.getMonsterStats(id);

		int index;

		int max = 0;

		// Stats 0 and 1 are skipped; max starts at 0, so all-negative stats give tier 0.
		for (index = 2; index < stats.length; index++) {

			if (stats[index] > max)

				max = stats[index];

		}

		// Example: a highest stat of 85 falls in 80..94 and gives tier 2; 95 or more gives 3.
		if (max < 60)

			level = 0;

		else if (max >= 60 && max < 80)

			level = 1;

		else if (max >= 80 && max < 95)

			level = 2;

		else

			level = 3;

		return level;

	}

}
