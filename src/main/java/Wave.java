/*
 * Runs one magic effect in battle: static helpers read magic data through MagicTable, and an
 * instance plays the effect's animation over a set of target monsters. The call order is start,
 * which loads the scene script and builds staggered actors for every target, then activate, then
 * tick and draw each frame, and dispose at the end. While running, tick steers each actor's target
 * into defend or recover and returns the wave to idle once every actor has finished.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class Wave {

	GameScreen gameContext = null;
	SceneConfig config;
	int waveId;

	static final int KIND_NONE = 0;

	static final int FLAG_ONE = 1;
	static final int FLAG_TWO = 2;
	static final int FLAG_THREE = 3;

	static final int STATE_IDLE = 0;
	static final int STATE_RUNNING = 1;
	static final int STATE_READY = 2;

	/**
	 * Each of these helpers builds a new MagicTable over ui and returns one of its values for id.
	 */
	static int getManaCost(int id, GameScreen ui) {
		MagicTable mi = new MagicTable(ui);
		return mi.getMagicCost(id);
	}

	static String getWaveName(int id, GameScreen ui) {
		MagicTable mi = new MagicTable(ui);
		return mi.getScript(id);
	}

	static int getWaveCount(int id, GameScreen ui) {
		MagicTable mi = new MagicTable(ui);
		return mi.getUseType(id);
	}

	static int getWaveLevel(int id, GameScreen ui) {
		MagicTable mi = new MagicTable(ui);
		return mi.getRatio(id);
	}

	static String getWaveTitle(int id, GameScreen ui) {
		MagicTable mi = new MagicTable(ui);
		return mi.getDescription(id);
	}

	static String getWaveHint(int id, GameScreen ui) {
		MagicTable mi = new MagicTable(ui);
		return mi.getName(id);
	}

	static int[] getWaveUnitIds(int level) {

		// Collects offsetX of every magic at the given level; ids pass through the Vector as
		// strings and are parsed back, and the result is null, not an empty array, when none
		// match.
		Vector items = new Vector();
		int index;
		int[] itemids;

		for (index = 0; index < MagicTable.magics.length; index++) {
			if (MagicTable.magics[index].level == level) {
				items.addElement(MagicTable.magics[index].offsetX + "");
			}
		}
		int newsize = items.size();
		if (newsize > 0) {
			itemids = new int[newsize];

			index = 0;
			while (index < newsize)

			{
				itemids[index] = Integer.parseInt((String) items.elementAt(index));
				index++;

			}
		} else
			itemids = null;

		return itemids;
	}

	static int getWaveSpeed(int id, GameScreen ui) {
		MagicTable mi = new MagicTable(ui);
		return mi.getApp(id);
	}

	/**
	 * Matches on offsetX and returns the first hit, or null.
	 */
	static ItemInfo findWaveEntry(int id) {
		int i;
		for (i = 0; i < MagicTable.magics.length; i++) {
			if (MagicTable.magics[i].offsetX == id)
				return MagicTable.magics[i];
		}
		return null;
	}

	static int getWaveEntryLevel(int id) {
		// Requires an entry with that id to exist.
		return findWaveEntry(id).level;
	}

	static int getWaveSize(int id, GameScreen ui) {
		MagicTable mi = new MagicTable(ui);
		return mi.getTimes(id);
	}

	static int normalizeIndex(int id) {
		return ItemTable.sellLimit * 0 + id;
	}

	static int getWaveBonus(int id, GameScreen ui) {
		MagicTable mi = new MagicTable(ui);
		return mi.getAttack(id);
	}

	static int getWaveCost(int id, GameScreen ui) {
		MagicTable mi = new MagicTable(ui);
		return mi.getValue(id);
	}

	int state;
	int direction;
	int multiplier = 1;
	int tick = 0;
	/**
	 * count multiplies how many actors each target gets; state starts at STATE_IDLE.
	 */
	public Wave(GameScreen ui, int magicid, int count) {
		gameContext = ui;
		waveId = magicid;
		multiplier = count;
	}

	void reset() {
		state = STATE_IDLE;
	}

	boolean allUnitsDone() {
		int counter = 0;
		int j;
		for (j = 0; j < units.length; j++) {
			if (units[j].dead)
				counter++;
		}
		if (counter == units.length)
			return true;
		return false;
	}

	void tick() {
		// tick wraps to 0 after 1000 to stay small; frames advance when it is a multiple of 3.
		tick++;

		if (tick > 1000) {
			tick = 0;
		}
		if (state == STATE_RUNNING) {
			int j;
			for (j = 0; j < units.length; j++) {
				if (units[j].dead)
					continue;
				// Actors wait out their stagger delay before animating.
				if (units[j].timer > 0) {
					units[j].timer--;

					continue;
				}
				ActorState unit = units[j];
				if (unit.state < AnimationData.getFrameCount(config.scriptName, 0)) {
					Rect range = AnimationData
							.getFrameBox(config.scriptName, unit.phase, unit.state);
					// A missing or empty frame box, or a hidden actor, sends the target to
					// recover; otherwise it defends. The target goes to activeBlock when direction
					// is -1, else to otherUnit.
					if (range == null || range.width <= 0 || range.height <= 0
							|| unit.hidden) {
						if (direction == -1) {
							gameContext.activeBlock = unit.targetUnit;
						} else {
							gameContext.otherUnit = unit.targetUnit;
						}
						BattleMonster.startRecover(unit.targetUnit);
					} else {
						if (direction == -1) {
							gameContext.activeBlock = unit.targetUnit;
						} else {
							gameContext.otherUnit = unit.targetUnit;
						}
						BattleMonster.startDefend(unit.targetUnit);
					}

					// advance one animation frame every third tick
					if (tick % 3 == 0)
						unit.state = unit.state + 1;
					// Frame count comes from animation 0 of the script; an actor past its last
					// frame is marked dead and skipped from then on.
					if (unit.state >= AnimationData.getFrameCount(config.scriptName, 0)) {
						unit.dead = true;
					}
				}
			}
			if (allUnitsDone()) {
				reset();
			}
		}
	}

	void start(int fromDir, BattleMonster[] monsters) {
		slots = monsters;
		config = new SceneConfig(gameContext);
		config.loadFromResource(Wave.getWaveName(waveId, gameContext));
		direction = fromDir;
		// Left in STATE_READY; tick and draw do nothing until activate sets STATE_RUNNING.
		state = STATE_READY;

		// Example: config.count 2 and multiplier 3 give 6 actors per target; target 1, copy 4 sits
		// at 2*1*3+4 = 10 with timer 4*frameCount, so copies start one after another.
		units = new ActorState[config.count * multiplier * slots.length];

		// effects using their own layout play from the opposite side
		if (config.useOwnLayout) {
			if (direction == -1)
				direction = 1;
			else if (direction == 1)
				direction = -1;
		}

		for (int index = 0; index < slots.length; index++) {
			for (int count = 0; count < config.count * multiplier; count++) {
				ActorState actor = new ActorState();
				actor.timer = config.frameCount * count;
				// Own-layout actors are hidden, so tick sends their target to recover rather than
				// defend.
				actor.hidden = config.useOwnLayout;
				actor.targetUnit = slots[index];
				units[config.count * index * multiplier + count] = actor;
				placeUnit(units[config.count * index * multiplier + count],
						slots[index]);
			}
		}
	}

	void placeUnit(ActorState actor, BattleMonster monster) {
		// The result is stored in screenX and screenY as x and y.
		int xOffset = monster.posX;
		int yOffset = monster.posY;
		int width = monster.frameWidth;
		int height = monster.frameHeight;

		// Modes not matched below, and middle, keep the monster's own position. Example:
		// randomBottom on a 90-high frame adds 60 to y, randomMiddle adds 45.
		if (config.randomMode.equals("middle")) {

		} else if (config.randomMode.equals("randomall")) {
			xOffset += GraphicsUtil.randomIndex(GameScreen.random, width);
			yOffset += GraphicsUtil.randomIndex(GameScreen.random, height / 3
					* 2);
		} else if (config.randomMode.equals("randomTop")) {
			xOffset += GraphicsUtil.randomIndex(GameScreen.random, width);
			yOffset += 0;
		} else if (config.randomMode.equals("randomBottom")) {
			xOffset += GraphicsUtil.randomIndex(GameScreen.random, width);
			yOffset += (height / 3) * 2;
		} else if (config.randomMode.equals("randomMiddle")) {
			xOffset += GraphicsUtil.randomIndex(GameScreen.random, width);
			yOffset += height / 2;
		} else if (config.randomMode.equals("randomTopLeft")) {
			// Shifts right by the frame width only when direction is -1.
			if (direction == -1) {
				xOffset += width;
			}
		}
		actor.screenX = xOffset;
		actor.screenY = yOffset;
	}

	void activate() {
		state = STATE_RUNNING;
	}

	void dispose() {
		int i = 0;
		// Clears every actor, then releases the script; start must run again before the wave can
		// be used.
		while (i < units.length) {
			units[i] = null;
			i++;
		}
		units = null;
		config.releaseScript();
		config = null;
	}

	void draw(Graphics g) {
		int j;

		// Skips dead and still-waiting actors, as tick does; the flip flag is derived from
		// direction.
		if (state == STATE_RUNNING) {
			for (j = 0; j < units.length; j++) {
				if (units[j].dead)
					continue;
				if (units[j].timer > 0) {
					continue;
				}
				ActorState unit = units[j];
				AnimationData.drawFrame(config.scriptName, g, unit.screenX,
						unit.screenY, unit.phase, unit.state,
						GraphicsUtil.isNone(direction));
			}
		}
	}

	/**
	 * units and slots stay null until start; tick, draw, allUnitsDone and dispose need them set.
	 */
	ActorState[] units = null;
	BattleMonster[] slots = null;

}
