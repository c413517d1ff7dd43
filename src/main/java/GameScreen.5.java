import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameScreen implements Screen {
	static boolean[] regionFlags;
	static GameScreen cur = null;
	static GameCanvas ec = null;
	public static int levelLimit = 3;
	public static int cardLimit = 5;
	static int scale = 1;
	static int[] brotherTalk = new int[4];
	static int difficulty = 0;
	static int globalCounter = 0;
	static Random random = new Random();
	static int animTick2 = 0;
	static int screenState = 0;
	static ItemDef[] itemDefs = null;
	static Vector history = new Vector();
	static StorageMenu itemSelection = null;
	static Entity activeAction = null;
	static int cursorMode = 1;
	static int difficulty2 = 1;
	static boolean[] cleared = new boolean[5];
	RecordTable[] animators;
	int dialogIndex;
	int lastRecord;
	AnimationData snowData;
	int SkipScreen;
	int storedValue;
	int footMax;
	int skip_footMax;
	int expnumDuration;
	int puzzleStepCount = 26;
	int cellSize = 2;
	TileMap map = new TileMap();
	int cursorRow = 0;
	int cameraX = 10;
	int cameraY = 10;
	int targetX = 0;
	int targetY = 0;
	int lastKey = -99;
	Vector party = new Vector();
	Vector allLiveFriends = new Vector();
	Vector dirtyUnits = new Vector();
	int activeIndex = 0;
	int currentItemValue = 0;
	int[] gridValues = null;
	int indexAni = 0;
	Vector activeTasks = null;
	int menuRow = 0;
	PatrolActor activeMember = null;
	String currentMapName = "";
	int clickCount = 0;
	Vector allyUnits = new Vector();
	Vector choiceList = new Vector();
	Vector cachedItems = new Vector();
	Chest activeChest = null;
	AnimationData backdropTile = null;
	int cursorIndex = -1;
	boolean dragging = false;
	boolean isDragging = false;
	Vector activeBlocks = new Vector();
	int stepState = 0;
	AnimationData g_message = null;
	int arrowY = 0;
	int arrowAni = 0;
	int arrowX = 0;
	Projectile[] arrowLines = null;
	int extraCounter = 0;

	/**
	 * True if any unit in the chosen list is alive; an empty list gives false.
	 */
	boolean anyFlagged(boolean isHero) {
		Vector targets;
		if (isHero) {
			targets = this.allLiveFriends;
		} else {
			targets = this.dirtyUnits;
		}
		int i = 0;
		for (int cnt = targets.size(); i < cnt; i++) {
			BattleMonster m = (BattleMonster) targets.elementAt(i);
			if (m.isAlive) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 1 when any cell of the box is blocked. Cells in the outermost column or row count as
	 * blocked, as does an empty tile (0) on layer 0. Any tile whose kind is nonzero also blocks,
	 * except kind 1 for the active member while dragging. The map is indexed [layer][column][row].
	 */
	int isBlockedAt(int targetX, int targetY, int width, int height, RecordTable stepper) {
		int outside = 0;
		int[][] cells = computeTileRegion(targetX, targetY, width, height);
		for (int ci = 0; ci < cells.length; ci++) {
			if (cells[ci][0] < 1 || cells[ci][0] >= map.columns - 1 || cells[ci][1] < 1 || cells[ci][1] >= map.rows - 1) {
				outside = 1;
				break;
			}
			for (int layer = 0; layer < map.layers.length; layer++) {
				short tile = map.layers[layer][cells[ci][0]][cells[ci][1]];
				if (0 == layer && tile == 0) {
					return 1;
				}
				// tile kind 1 lets the active member pass while dragging
				if (0 != map.lookupMapTile(tile) && (stepper != activeMember || !dragging || 1 != map.lookupMapTile(tile))) {
					return 1;
				}
			}
		}
		return outside;
	}

	// dir: -1 left, 0 up, 1 right, 2 down
	int isBlockedMove(int dir, int moving, int targetX, int targetY, PatrolActor stepper) {
		switch (dir) {
		case -1:
			targetX -= moving;
			break;
		case 0:
			targetY -= moving;
			break;
		case 1:
			targetX += moving;
			break;
		case 2:
			targetY += moving;
			break;
		default:
			break;
		}
		Rect rcNow = AnimationData.getFrameBox(getTileOf(stepper), stepper.currentIndex, stepper.step);
		int toX = targetX + rcNow.x;
		int toY = targetY + rcNow.y;
		if (animators != null) {
			for (int ai = 0; ai < animators.length; ai++) {
				Rect r = AnimationData.getFrameBox(getTileOf(animators[ai]), animators[ai].currentIndex, animators[ai].step);
				if (overlaps(toX, toY, rcNow.width, rcNow.height, r.x + animators[ai].originX, r.y + animators[ai].originY, r.width, r.height)) {
					return 1;
				}
			}
		}
		return isBlockedAt(toX, toY, rcNow.width, rcNow.height, stepper);
	}

	int countWithValue(int value, Vector items) {
		int i = 0;
		int result = 0;
		for (int cnt = items.size(); i < cnt; i++) {
			if (((ItemTable) items.elementAt(i)).index == value) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Returns the direction code (as in isBlockedMove) that points from target toward moving. A
	 * tie on the two axes goes to the horizontal branch, and equal positions give -1. For moving
	 * (10,10) and target (10,4), dy is -6, so the result is 2.
	 */
	int directionTo(RecordTable moving, RecordTable target) {
		int directionX = target.originX - moving.originX;
		int directionY = target.originY - moving.originY;
		if (Math.abs(moving.originX - target.originX) < Math.abs(moving.originY - target.originY)) {
			if (directionY < 0) {
				return 2;
			} else {
				return 0;
			}
		} else if (directionX < 0) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Power is first capped at enemy hp. It is then multiplied by a tenth of the turnCount lead,
	 * which is at least 1, raised to a floor of 10, and scaled by difficulty2. Because the floor
	 * comes after the cap, the result can exceed the enemy's hp.
	 */
	int calcDamage(BattleMonster monster, int power, BattleMonster enemy) {
		if (power > enemy.hp) {
			power = enemy.hp;
		}
		int deltaLevel = enemy.turnCount - monster.turnCount;
		if (deltaLevel / 10 <= 0) {
			deltaLevel = 1;
		} else {
			deltaLevel /= 10;
		}
		int finalPower = deltaLevel * power;
		int min = 10;
		if (finalPower < 10) {
			finalPower = min;
		}
		finalPower = difficulty2 * finalPower;
		if (difficulty2 > 2) {
			// Divides before multiplying, so it rounds down to a multiple of 7. Power 40 with a
			// lead of 25 and difficulty2 3 gives 40 * 2 * 3 = 240, then 24 * 7 = 168.
			finalPower = finalPower / 10 * 7;
		}
		return finalPower;
	}

	/**
	 * actor.width serves as the item id here.
	 */
	AnimationData getTileOf(RecordTable actor) {
		return getSpriteSheet(itemValueById(actor.width)).image;
	}

	BattleMonster createUnit(int template, int level, int[] skills, int eqType, int side) {
		BattleMonster m = new BattleMonster(this, template, side, -1);
		// A level of -1 asks for a random level based on maxLevel(). An eqType of -1 means no
		// equipment.
		if (level == -1) {
			level = maxLevel() + GraphicsUtil.randomIndex(random, 5);
		}
		BattleMonster.initStats(m, level);
		if (eqType != -1) {
			ItemTable e = new ItemTable(this, eqType, ItemTable.getAppIndex(eqType, this));
			if (null != e) {
				equipSkill(m, e);
			}
		}
		if (skills != null) {
			for (int i = 0; i < skills.length; i++) {
				BattleMonster.tryApplySkill(m, skills[i], 1);
			}
		}
		return m;
	}

	/**
	 * Returns the first living unit in pool that is neither in excluded nor the armor of any busy
	 * squad, or null. excluded must not be null; busySquads may be.
	 */
	BattleMonster findIdleUnit(Vector pool, BattleMonster[] excluded, Vector busySquads) {
		int i = 0;
		BattleMonster unit = null;
		for (int cntUsable = pool.size(); i < cntUsable; i++) {
			unit = (BattleMonster) pool.elementAt(i);
			if (unit.isAlive) {
				boolean candidate = true;
				int ej = 0;
				for (int cntVj = excluded.length; ej < cntVj; ej++) {
					if (excluded[ej] == unit) {
						candidate = false;
						break;
					}
				}
				if (busySquads != null) {
					int ij = 0;
					for (int cntEs = busySquads.size(); ij < cntEs; ij++) {
						if (((ActorState2) busySquads.elementAt(ij)).armor == unit) {
							candidate = false;
							break;
						}
					}
				}
				if (candidate) {
					return unit;
				}
			}
		}
		return null;
	}

	@Override
	public void close() {
		setSlotValue(1, 1);
		regionFlags = new boolean[BigWorldMap.mapPoints.length];
		for (int i = 0; i < regionFlags.length; i++) {
			regionFlags[i] = false;
		}
		// Only the first region and the first cleared slot start open.
		regionFlags[0] = true;
		String config = ec.readTextResource("/option/init.txt");
		GameCanvas.soundEnabled = parseIsDebug(config);
		dragging = false;
		isDragging = false;
		cellSize = parseMoveSpeed(config);
		// The configured speed is in unscaled pixels.
		cellSize *= scale;
		for (int i = 0; i < cleared.length; i++) {
			cleared[i] = false;
		}
		cleared[0] = true;
		lastKey = -99;
		difficulty = 0;
		for (int i = 0; i < brotherTalk.length; i++) {
			brotherTalk[i] = 0;
		}
		difficulty2 = 1;
		cursorMode = 1;
		setStartingGold();
		gridValues = new int[81];
		activeMember = new PatrolActor(this, cameraX, cameraY, 0, scale * cellSize, 1, 1, 2);
		activeBlocks.removeAllElements();
		allyUnits.removeAllElements();
		BattleMonster m1 = new BattleMonster(this, 107, 2, -1);
		BattleMonster.initStats(m1, 5);
		BattleMonster.tryApplySkill(m1, 11, 1);
		unlockFlag(m1.templateIndex);
		party.addElement(m1);
		int appId = 300;
		int appIdx = ItemTable.getAppIndex(appId, this) * 2;
		HomeScreen.addItemToList(new ItemTable(this, appId, appIdx), false);
		BattleMonster pet = new BattleMonster(this, 42, 2, -1);
		BattleMonster.initStats(pet, 1);
		pet.unusedFlag3 = true;
		pet.delayTicks = 0;
		pet.unusedText = "木剑";
		BattleMonster.tryApplySkill(pet, 20, 1);
		HomeScreen.storedPets.addElement(pet);
		cachedItems.removeAllElements();
		setTickMode(5, false);
		choiceList.removeAllElements();
		clickCount = parseInitScene(config);
		cursorRow = parseInitPlace(config);
		BattleMonster.maxLevelSetting = parseMaxLevel(config);
		levelLimit = parseLevelLimit(config);
		cardLimit = parseCardLimit(config);
		int[] coord = parseInitPos(config);
		int tilex = initTileX(coord[0]);
		int tiley = initTileY(coord[1]);
		setTickMode(5, false);
		int direction = parseInitDir(config);
		placeOnMap(clickCount, tilex, tiley, direction);
		activeMember.originX = cameraX;
		activeMember.originY = cameraY;
		loadImages();
		// The tick mode stays off while the map and images load.
		setTickMode(5, true);
		resetBattleState();
		// Adds five items of kind 9; if that kind stacks, they merge into one entry.
		for (int i2 = 0; i2 < 5; i2++) {
			int itemkind = 9;
			int itemi = ItemTable.getAppIndex(itemkind, this);
			addItem(new ItemTable(this, itemkind, itemi));
		}
		logMessage(currentMapName);
	}

	/**
	 * With no entity, the current state is pushed to history as "state@0" so it can be returned
	 * to. With an entity, that entity becomes activeAction instead. A step of 0 falls back to
	 * cellSize.
	 */
	void enterScene(int nkind, int value, Entity ntode) {
		if (ntode == null) {
			Integer numSState = new Integer(screenState);
			history.addElement(numSState.toString() + "@0");
			menuRow = cellSize;
		} else {
			activeAction = ntode;
			menuRow = ((PositionedAction) ntode).step;
			if (menuRow == 0) {
				menuRow = cellSize;
			}
		}
		// A looping action targets the member's current position.
		if (ntode != null && ((PositionedAction) ntode).looping) {
			targetX = activeMember.originX;
			targetY = activeMember.originY;
		} else {
			targetX = nkind;
			targetY = value;
		}
		screenState = 9;
	}

	void queueAction(int npc, int eid, Entity entry, boolean PositionNpc) {
		ListEntry ne2;
		if (PositionNpc) {
			ne2 = new ListEntry(37, npc);
		} else {
			ne2 = new ListEntry(37, eid);
		}
		clearCurrent(entry);
		enqueueEvent(ne2);
	}

	void openDialog(int index, Entity entry) {
		dialogIndex = index;
		if (entry != null) {
			activeAction = entry;
		} else {
			Integer numSState = new Integer(screenState);
			history.addElement(numSState.toString() + "@0");
		}
		screenState = 105;
	}

	void setLabel(int i, String s) {
		// Does nothing until itemDefs is loaded.
		if (itemDefs != null) {
			itemDefs[indexOfItem(i)].speaker = s;
		}
	}

	void handleKey(int key, PatrolActor actor) {
		// 50, 52, 54 and 56 are the character codes of '2', '4', '6' and '8'; 53 is '5' and 48 is
		// '0'. Each arrow sets colWidth to the same direction code that isBlockedMove uses.
		switch (key) {
		case -7: {
			consumeKey(key);
			break;
		}
		case -6: {
			enterStatsScreen();
			consumeKey(key);
			break;
		}
		case -5:
		case 53: {
			if (null != activeTasks) {
				cycleTaskStep();
				consumeKey(key);
			} else if (null != activeChest) {
				clearCurrent(activeChest);
				consumeKey(key);
			}
			break;
		}
		case -4:
		case 54: {
			indexAni++;
			actor.colWidth = 1;
			PatrolActor.updateWalkFrame(actor);
			PatrolActor.advanceFrame(actor);
			int messKey = isBlockedMove(1, cellSize * scale, actor.originX, actor.originY, actor);
			if (messKey == 99) {
				break;
			}
			// When the straight step is blocked, snap the box top to its tile row and retry, then
			// the box bottom. A free result slides the actor along the wall. With tileHeight 16,
			// originY 37 and rc.y 4: (41 / 16) * 16 - 4 = 28.
			if (messKey != 0) {
				Rect rc = AnimationData.getFrameBox(getTileOf(actor), actor.currentIndex, actor.step);
				if (0 == isBlockedMove(1, cellSize * scale, actor.originX, (actor.originY + rc.y) / TileMap.tileHeight * TileMap.tileHeight - rc.y, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					// The actor moves by how far the camera actually changed, not by the step
					// size.
					scrollUp(cellSize * scale);
					actor.originX += lpx - cameraX;
					actor.originY -= lpy - cameraY;
				} else if (0 == isBlockedMove(1, cellSize * scale, actor.originX, (actor.originY + rc.y + rc.height) / TileMap.tileHeight * TileMap.tileHeight - rc.y, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					scrollDown(cellSize * scale);
					actor.originX += lpx - cameraX;
					actor.originY += cameraY - lpy;
				}
				break;
			}
			int lpx = cameraX;
			int lpy = cameraY;
			scrollRight(cellSize * scale);
			actor.originX += cameraX - lpx;
			actor.originY += cameraY - lpy;
			break;
		}
		case -3:
		case 52: {
			indexAni++;
			actor.colWidth = -1;
			PatrolActor.updateWalkFrame(actor);
			PatrolActor.advanceFrame(actor);
			int messKey = isBlockedMove(-1, cellSize * scale, actor.originX, actor.originY, actor);
			if (messKey == 99) {
				break;
			}
			if (messKey != 0) {
				Rect rc = AnimationData.getFrameBox(getTileOf(actor), actor.currentIndex, actor.step);
				if (0 == isBlockedMove(-1, cellSize * scale, actor.originX, (actor.originY + rc.y) / TileMap.tileHeight * TileMap.tileHeight - rc.y, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					scrollUp(cellSize * scale);
					actor.originX += lpx - cameraX;
					actor.originY -= lpy - cameraY;
				} else if (0 == isBlockedMove(-1, cellSize * scale, actor.originX, (actor.originY + rc.y + rc.height) / TileMap.tileHeight * TileMap.tileHeight - rc.y, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					scrollDown(cellSize * scale);
					actor.originX += lpx - cameraX;
					actor.originY += cameraY - lpy;
				}
				break;
			}
			int lpx = cameraX;
			int lpy = cameraY;
			scrollLeft(cellSize * scale);
			actor.originX -= lpx - cameraX;
			actor.originY += cameraY - lpy;
			break;
		}
		case -2:
		case 56: {
			indexAni++;
			actor.colWidth = 2;
			PatrolActor.updateWalkFrame(actor);
			PatrolActor.advanceFrame(actor);
			int messKey = isBlockedMove(2, cellSize * scale, actor.originX, actor.originY, actor);
			if (messKey == 99) {
				break;
			}
			// A blocked vertical step tries snapping the box to the column of its left edge, then
			// of its right edge, and slides sideways.
			if (messKey != 0) {
				Rect rc = AnimationData.getFrameBox(getTileOf(actor), actor.currentIndex, actor.step);
				if (0 == isBlockedMove(2, cellSize * scale, (actor.originX + rc.x) / TileMap.tileWidth * TileMap.tileWidth - rc.x, actor.originY, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					scrollLeft(cellSize * scale);
					actor.originX -= lpx - cameraX;
					actor.originY += cameraY - lpy;
				} else if (0 == isBlockedMove(2, cellSize * scale, (actor.originX + rc.x + rc.width) / TileMap.tileWidth * TileMap.tileWidth - rc.x, actor.originY, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					scrollRight(cellSize * scale);
					actor.originX += cameraX - lpx;
					actor.originY += cameraY - lpy;
				}
				break;
			}
			int lpx = cameraX;
			int lpy = cameraY;
			scrollDown(cellSize * scale);
			actor.originX += lpx - cameraX;
			actor.originY += cameraY - lpy;
			break;
		}
		case -1:
		case 50: {
			indexAni++;
			actor.colWidth = 0;
			PatrolActor.updateWalkFrame(actor);
			PatrolActor.advanceFrame(actor);
			int messKey = isBlockedMove(0, scale * cellSize, actor.originX, actor.originY, actor);
			if (messKey == 99) {
				break;
			}
			if (messKey != 0) {
				Rect rc = AnimationData.getFrameBox(getTileOf(actor), actor.currentIndex, actor.step);
				if (0 == isBlockedMove(0, scale * cellSize, (actor.originX + rc.x) / TileMap.tileWidth * TileMap.tileWidth - rc.x, actor.originY, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					scrollLeft(cellSize * scale);
					actor.originX -= lpx - cameraX;
					actor.originY += cameraY - lpy;
				} else if (0 == isBlockedMove(0, scale * cellSize, (actor.originX + rc.x + rc.width) / TileMap.tileWidth * TileMap.tileWidth - rc.x, actor.originY, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					scrollRight(cellSize * scale);
					actor.originX += cameraX - lpx;
					actor.originY += cameraY - lpy;
				}
				break;
			}
			int lpx = cameraX;
			int lpy = cameraY;
			scrollUp(cellSize * scale);
			actor.originX += lpx - cameraX;
			actor.originY -= lpy - cameraY;
			break;
		}
		case 48: {
			buildMainMenu();
			consumeKey(key);
			break;
		}
		default: {
			break;
		}
		}
	}

	void scrollBackground(GameCanvas c) {
		// Scrolls the marquee left one pixel per call. It wraps to the right edge once the
		// separator has fully left the screen.
		GameCanvas.lastEvent--;
		if (GameCanvas.lastEvent < GameCanvas.smallFont.stringWidth(GameCanvas.separator) * -1) {
			GameCanvas.lastEvent = c.getWidth();
		}
	}

	/**
	 * startY is passed as placeOnMap's direction argument. The camera is copied into activeMember
	 * after placement.
	 */
	void onLoadComplete(BonusItem bib) {
		int blk = bib.startX;
		int offmx = bib.startY;
		int offbx = bib.offsetX;
		int offby = bib.offsetY;
		placeOnMap(blk, offbx, offby, offmx);
		activeMember.originX = cameraX;
		activeMember.originY = cameraY;
		logMessage(currentMapName);
		clearCurrent(bib);
		advancePage();
	}

	/**
	 * Null is ignored. The cleared entity also stops being activeAction.
	 */
	void clearCurrent(Entity e) {
		if (null != e) {
			e.active = false;
			if (e == activeAction) {
				activeAction = null;
			}
		}
	}

	/**
	 * Entering from state 74 or 75 without an entity pushes no history entry, so switching between
	 * those two does not stack.
	 */
	void enterMode(Entity entiy, int i) {
		if (null != entiy) {
			activeAction = entiy;
		} else if (screenState != 74 && screenState != 75) {
			Integer numSState = new Integer(screenState);
			history.addElement(numSState.toString() + "@0");
		}
		itemSelection = new StorageMenu(this, ec, i);
		screenState = i;
	}

	void showText(Entity entity, String text) {
		arrowLines = null;
		if (entity == null) {
			Integer numSState = new Integer(screenState);
			history.addElement(numSState.toString() + "@0");
		} else {
			activeAction = entity;
		}
		if (snowData == null) {
			snowData = new AnimationData(text);
		}
		arrowAni = 0;
		arrowX = 0;
		// arrowY starts at h - w.
		int h = AnimationData.getFrameSize(snowData, arrowAni, arrowX)[1];
		int w = AnimationData.getFrameSize(snowData, arrowAni, arrowX)[0];
		arrowY = w * -1 + h;
		ec.getWidth();
		// One streak is made per 5 pixels of text height. Each streak sits in its own 5-pixel band
		// below yMin, the top of the vertically centred text. With h 40 that is 8 streaks.
		int dp = h / 5;
		int yMin = (ec.getHeight() - h) / 2;
		arrowLines = new Projectile[dp];
		for (int i = 0; i < dp; i++) {
			arrowLines[i] = new Projectile(ec, 2);
			arrowLines[i].x = GraphicsUtil.randomIndex(random, w);
			arrowLines[i].y = i * 5 + yMin + GraphicsUtil.randomIndex(random, 5);
			arrowLines[i].size = 30 + GraphicsUtil.randomIndex(random, 10);
			arrowLines[i].speedX = 15 + GraphicsUtil.randomIndex(random, 10);
		}
		screenState = 97;
	}

	/**
	 * keyState, targetScreen, RegressTime and color are stored for state 101 to read.
	 */
	void showMessage(Entity entry, String msgSId, int keyState, int targetScreen, int RegressTime, int color) {
		if (null != entry) {
			activeAction = entry;
		} else {
			Integer numSState = new Integer(screenState);
			history.addElement(numSState.toString() + "@0");
		}
		g_message = new AnimationData(msgSId);
		lastRecord = keyState;
		SkipScreen = 0;
		skip_footMax = targetScreen;
		footMax = RegressTime;
		expnumDuration = color;
		screenState = 101;
	}

	void completeAction(CommandList actionEntity) {
		actionEntity.handler.items = actionEntity.items;
		clearCurrent(actionEntity);
		advancePage();
	}

	/**
	 * Pixel positions become tiles by integer division. A selected choice walks to the camera
	 * position instead of its own width/height target. An empty path ends the action at once.
	 */
	void moveActor(ChoiceItem targets) {
		screenState = 1;
		PatrolActor alg = (PatrolActor) targets.action;
		int targetX;
		int targetY;
		if (!targets.selected) {
			targetX = targets.width;
			targetY = targets.height;
		} else {
			targetX = cameraX;
			targetY = cameraY;
		}
		PathFinder pf = new PathFinder(this, alg);
		PatrolActor.loadWaypoints(alg, pf.findPath(alg.originX / TileMap.tileWidth, alg.originY / TileMap.tileHeight, targetX / TileMap.tileWidth, targetY / TileMap.tileHeight));
		if (alg.waypoints != null && alg.waypoints.size() > 0) {
			// each waypoint is stored as "column&row"
			String desXY = (String) alg.waypoints.elementAt(0);
			// The first waypoint is consumed here, and the rest stay queued on the actor.
			alg.waypoints.removeElementAt(0);
			int d = desXY.indexOf("&");
			String x = desXY.substring(0, d);
			String y = desXY.substring(d + 1, desXY.length());
			PatrolActor.startPushMove(alg, Integer.parseInt(x) * TileMap.tileWidth, Integer.parseInt(y) * TileMap.tileHeight, targets, targets.enabled);
		} else {
			clearCurrent(targets);
			advancePage();
		}
	}

	/**
	 * Stackable items add their level to an existing entry with the same index instead of taking a
	 * new slot. An item is stackable when it is droppable or its name contains "任务道具" or "生产原料".
	 */
	void addItem(ItemTable it) {
		int AppId = ItemTable.getSubIndex(it.index, this);
		Vector items = slotsFor(AppId);
		if (ItemTable.isDroppable(it.index, cur) || ItemTable.getItemName(AppId).indexOf("任务道具") != -1 || ItemTable.getItemName(AppId).indexOf("生产原料") != -1) {
			int i = 0;
			for (int cnt = items.size(); i < cnt; i++) {
				ItemTable j = (ItemTable) items.elementAt(i);
				if (j.index == it.index) {
					j.level += it.level;
					return;
				}
			}
		}
		items.addElement(it);
	}

	void drawBackdrop(Graphics g) {
		int midx = ec.getWidth() / 2;
		int midy = ec.getHeight() / 2;
		int w = ec.getWidth();
		int h = ec.getHeight();
		int c = g.getColor();
		// The backdrop alternates black and red every two ticks of animTick2.
		if (animTick2 / 2 % 2 == 0) {
			g.setColor(0, 0, 0);
		} else {
			g.setColor(255, 0, 0);
		}
		g.fillRect(0, (ec.getHeight() - h) / 2, w, h);
		AnimationData.drawFrame(backdropTile, g, midx, midy, 0, cursorIndex, false);
		g.setColor(c);
	}

	/**
	 * Draws a 1-pixel black border, a white border inset by 1, and a colour fill inset by 2. For x
	 * 10 and w 50, black spans 10..60, white 11..59, and the fill starts at 12 with width 47.
	 */
	void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
		int cc = g.getColor();
		int left = x;
		int top = y;
		int width = w;
		int height = h;
		g.setColor(0, 0, 0);
		g.drawRect(left, top, width, height);
		left += 1;
		top += 1;
		width -= 2;
		height -= 2;
		g.setColor(255, 255, 255);
		g.drawRect(left, top, width, height);
		left += 1;
		top += 1;
		width -= 1;
		height -= 1;
		g.setColor(color);
		g.fillRect(left, top, width, height);
		g.setColor(cc);
	}

	void drawStats(Graphics g, AnimationData image, int id) {
		int HEIGHT = GameCanvas.smallFont.getHeight();
		int v2p = ec.getWidth() - 150 >> 1;
		int v2pp = ec.getHeight() - HEIGHT * 7 >> 1;
		drawPanel(g, 5, v2pp, ec.getWidth() - 10, HEIGHT * 7, 0, 0, 0, 100, 100, 100, 2, 2, true, false, 0);
		int y = v2pp + 10;
		int frmid = 0;
		int frame = animTick2 / 3 % AnimationData.getFrameCount(image, frmid);
		AnimationData.drawFrame(image, g, v2p + 32, y + 65, frmid, frame, false);
		int x = v2p + 65;
		String s3 = BattleMonster.getMonsterName(id, this);
		int[] values = new MonsterManager(this).getMonsterStats(id);
		// Stat values are halved and used directly as bar widths in pixels.
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i] / 2;
		}
		int barH = 5;
		x += 5;
		g.setColor(255, 255, 0);
		GraphicsUtil.drawClippedShadowText(g, s3, x, y, 255, 255, 0, 55, 55, 0, GameCanvas.smallFont, 0);
		// barSt centres the 5-pixel bar within a text line.
		int barSt = (HEIGHT - barH) / 2;
		y += HEIGHT;
		g.setColor(255, 255, 255);
		GraphicsUtil.drawOutlinedText(ec, g, "武力", x, y, 0);
		int xs = x;
		// Every bar starts after the width of the first label; the later labels are assumed to be
		// no wider.
		int xc = GameCanvas.smallFont.stringWidth("武力");
		xs += xc;
		g.setColor(255, 0, 0);
		g.fillRect(xs, y + barSt, values[2], barH);
		g.setColor(255, 255, 255);
		g.drawRect(xs, y + barSt, values[2], barH);
		y += HEIGHT;
		g.setColor(255, 255, 255);
		GraphicsUtil.drawOutlinedText(ec, g, "智力", x, y, 0);
		xs = x;
		g.setColor(0, 255, 0);
		g.fillRect(xc + xs, y + barSt, values[3], barH);
		g.setColor(255, 255, 255);
		g.drawRect(xc + xs, y + barSt, values[3], barH);
		y += HEIGHT;
		g.setColor(255, 255, 255);
		GraphicsUtil.drawOutlinedText(ec, g, "敏捷", x, y, 0);
		xs = x;
		g.setColor(0, 0, 255);
		g.fillRect(xc + xs, y + barSt, values[5], barH);
		g.setColor(255, 255, 255);
		g.drawRect(xc + xs, y + barSt, values[5], barH);
		y += HEIGHT;
		g.setColor(255, 255, 255);
		GraphicsUtil.drawOutlinedText(ec, g, "物防", x, y, 0);
		xs = x;
		g.setColor(0, 255, 255);
		g.fillRect(xc + xs, y + barSt, values[4], barH);
		g.setColor(255, 255, 255);
		g.drawRect(xc + xs, y + barSt, values[4], barH);
		drawCornerIcons(g, true, true);
	}
}
