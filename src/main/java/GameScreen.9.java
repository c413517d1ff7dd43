import java.lang.reflect.Array;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen {
	static GameScreen instance = null;
	static GameCanvas canvas = null;
	static MusicPlayer musicPlayer = null;
	static boolean paused = false;
	static long gold = 0L;
	static int tickCount = 0;
	static String currentMessage = null;
	static int redLevel = -1;
	static int greenLevel = -1;
	static int blueLevel = -1;
	static String[] menuLabels = null;
	static int menuCursor = 0;
	static Random random = new Random();
	static int animTick2 = 0;
	static int screenState = 0;
	static Image cursorImage4 = null;
	static Vector history = new Vector();
	static StorageMenu itemSelection = null;
	static int eventIndex = 0;
	static int cursorMode = 1;
	static Image backgroundImage = null;
	static int[][] cellFlags = null;
	static Image overlayImage = null;
	static int[][] cellStates = null;
	static boolean confirmPending = false;
	static int playerLevel = 0;
	static String inputBuffer = "";
	BattleMonster activeBlock;
	BattleMonster activeMember;
	BattleMonster otherUnit;
	RecordTable[] actors;
	byte phase;
	HomeScreen backdrop;
	int barLength;
	int frameStep;
	int gridX;
	int pendingScreenB;
	BattleController activeDialog = null;
	boolean needsRedraw = true;
	Image cursorImage = null;
	int cursorRow = 0;
	int selectedIndex2 = 0;
	BattleMonster[] buttonList = null;
	Image buttonImage = null;
	Image frameImage = null;
	Image iconImage2 = null;
	AnimationData leftPanel = null;
	AnimationData rightPanel = null;
	Image panelImage = null;
	AnimationData topPanel = null;
	AnimationData bottomPanel = null;
	BattleMonster[] leftButtons = new BattleMonster[slotCount];
	BattleMonster[] enemyUnits = new BattleMonster[slotCount];
	Vector activeBlocks = new Vector();
	Vector allyUnits = new Vector();
	Vector dirtyUnits = new Vector();
	Vector effectList = new Vector();
	Vector encounterGroups = new Vector();
	int scrollOffset = 0;
	boolean gameWon = false;
	String[] menuItems = null;
	int[] actionFlags = null;
	int stepCount = 0;
	PatrolActor player = null;
	int clickCount = 0;
	Vector eventList = new Vector();
	Vector highlightRects = null;
	String[] choices = null;
	int choiceIndex = 0;
	int detailPage = 0;
	AnimationData backdropTile = null;
	int movePathIndex = -1;
	/**
	 * Set by event 72. It doubles the range of the encounter roll.
	 */
	boolean dragging = false;
	Vector aiSnakes = new Vector();
	Image[] choiceImages = null;
	int[] choiceIds = null;
	/**
	 * Steps needed before random encounters can be rolled.
	 */
	int stepThreshold = 120;
	Image cloudImage = null;
	Image bannerImage = null;
	Image headerImage = null;
	Image footerImage = null;
	int defaultKeyCode = -11;
	int menuDepth = 5;

	void finishAutoSave(Entity evt) {
		SaveManager sm = new SaveManager(instance, canvas);
		// Saved with the false flag, then the event is cleared before the notice is shown.
		sm.save(false);
		clearCurrent(evt);
		LabelItem labelEntry = new LabelItem(5, "自动保存进度完毕！", null);
		showLabel(labelEntry.label, labelEntry);
	}

	void advanceByRank(ListEntry evt) {
		int threshold = evt.total;
		int nextId = evt.pageSize;
		int fallbackId = evt.index;
		ListEntry nextEvent;
		// Reaching the threshold exactly counts as passing. Either way the follow-up runs as event
		// 37.
		if (playerLevel >= threshold) {
			nextEvent = new ListEntry(37, nextId);
		} else {
			nextEvent = new ListEntry(37, fallbackId);
		}
		// The current event is cleared before the next one runs, so the next one does not see it
		// as still active.
		clearCurrent((Entity) evt);
		runListEntry(nextEvent);
	}

	void openUnitDetail(BattleMonster monster) {
		// The current state is pushed as "state@0" so the previous screen can be restored from
		// history.
		String key = String.valueOf(String.valueOf(screenState)).concat("@0");
		history.addElement(key);
		activeBlock = monster;
		detailPage = 0;
		screenState = 36;
	}

	void checkRandomEncounter() {
		// 步数达到阈值后按概率随机触发
		if (encounterGroups != null && encounterGroups.size() > 0 && stepCount >= stepThreshold) {
			// Fast mode doubles the roll range, which halves the odds of rolling 0 and so of an
			// encounter.
			int chance = dragging ? 26 : 13;
			if (Util.nextInt(random, chance) == 0) {
				triggerEncounter();
			}
		}
	}

	void removeFollowNpc(int npcId) {
		int n = aiSnakes.size();
		for (byte j = 0; j < n; ++j) {
			int np = ((PatrolActor) aiSnakes.elementAt(j)).id;
			if (np == npcId) {
				System.out.println("in the delFollowNpc");
				// Returns right after removing, so only the first matching id goes and the shifted
				// indices are never revisited.
				aiSnakes.removeElementAt(j);
				return;
			}
		}
	}

	// 按事件类型分派处理
	void dispatchEvent(Entity evt) {
		// Each type casts to the entry class its handler needs. Types 33 and 34 share a handler,
		// and unknown types are ignored.
		switch (evt.type) {
			case 0:
				handleEvent0((LabelItem) evt, ((LabelItem) evt).payload);
				break;
			case 1:
				handleEvent1(false, evt);
				break;
			case 2:
				handleEvent2(evt);
				break;
			case 3:
				handleEvent3((SceneEvent) evt);
				break;
			case 4:
				handleEvent4((ActorEvent) evt);
				break;
			case 5:
				showLabel(((LabelItem) evt).label, evt);
				break;
			case 6:
				handleEvent6(((ParamEvent) evt).firstParam, ((ParamEvent) evt).secondParam, evt);
				break;
			case 7:
				handleEvent7((EffectEvent) evt);
				break;
			case 8:
				handleEvent8(evt);
				break;
			case 9:
				handleEvent9(evt);
				break;
			case 10:
				handleEvent10(evt);
				break;
			case 11:
				handleEvent11(evt);
				break;
			case 12:
				handleEvent12(evt);
				break;
			case 13:
				handleEvent13(evt);
				break;
			case 14:
				handleEvent14(evt);
				break;
			case 15:
				handleEvent15(evt);
				break;
			case 20:
				handleEvent20((ListEntry) evt);
				break;
			case 21:
				handleEvent21((ListEntry) evt);
				break;
			case 22:
				handleEvent22((ListEntry) evt);
				break;
			case 24:
				handleEvent24(evt);
				break;
			case 25:
				handleEvent25((ListEntry) evt);
				break;
			case 26:
				handleEvent26((ListEntry) evt);
				break;
			case 28:
				handleEvent28(evt);
				break;
			case 30:
				handleEvent30((ListEntry) evt);
				break;
			case 31:
				handleEvent31((ListEntry) evt);
				break;
			case 33:
			case 34:
				handleEvent33(evt);
				break;
			case 35:
				handleEvent35((ListEntry) evt);
				break;
			case 36:
				handleEvent36((ListEntry) evt);
				break;
			case 37:
				runListEntry((ListEntry) evt);
				break;
			case 38:
				handleEvent38((ListEntry) evt);
				break;
			case 39:
				handleEvent39((ListEntry) evt);
				break;
			case 40:
				handleEvent40(evt);
				break;
			case 41:
				handleEvent41((ListEntry) evt);
				break;
			case 42:
				handleEvent42((ListEntry) evt);
				break;
			case 43:
				handleEvent43((ListEntry) evt);
				break;
			case 44:
				handleEvent44((ListEntry) evt);
				break;
			case 45:
				handleEvent45((ListEntry) evt);
				break;
			case 46:
				handleEvent46((ListEntry) evt);
				break;
			case 47:
				checkGold((ListEntry) evt);
				break;
			case 48:
				handleEvent48((ListEntry) evt);
				break;
			case 49:
				handleEvent49(evt);
				break;
			case 50:
				handleEvent50(evt);
				break;
			case 51:
				handleEvent51(evt);
				break;
			case 52:
				handleProgressEvent((ListEntry) evt);
				break;
			case 53:
				advanceByRank((ListEntry) evt);
				break;
			case 54:
				handleEvent54((ListEntry) evt);
				break;
			case 55:
				handleEvent55((ListEntry) evt);
				break;
			case 56:
				handleEvent56((LabelItem) evt);
				break;
			case 57:
				handleEvent57((ListEntry) evt);
				break;
			case 58:
				handleEvent58(evt);
				break;
			case 59:
				handleEvent59((ListEntry) evt);
				break;
			case 60:
				handleEvent60((ListEntry) evt);
				break;
			case 61:
				handleEvent61(evt);
				break;
			case 62:
				handleEvent62(evt, ((ListEntry) evt).total);
				break;
			case 65:
				handleEvent65(evt, ((LabelItem) evt).label);
				break;
			case 66:
				handleEvent66((ListEntry) evt);
				break;
			case 67:
				handleEvent67((LabelItem) evt);
				break;
			case 68:
				handleEvent68((LabelItem) evt);
				break;
			case 69:
				handleEvent69((LabelItem) evt);
				break;
			case 70:
				handleEvent70(evt);
				break;
			case 71:
				handleEvent71(evt);
				break;
			case 72:
				onToggleFastMode(evt);
				break;
			case 73:
				handleEvent73(evt);
				break;
			case 74:
				handleEvent74(evt);
				break;
			case 75:
				handleEvent75((ListEntry) evt);
				break;
			case 76:
				handleEvent76((ListEntry) evt);
				break;
			case 77:
				handleEvent77(evt);
				break;
			case 78:
				handleEvent78(evt);
				break;
			case 79:
				handleEvent79((ListEntry) evt);
				break;
			case 80:
				handleEvent80((ListEntry) evt);
				break;
			case 82:
				handleEvent82((ListEntry) evt);
				break;
			case 84:
				handleEvent84((ListEntry) evt);
				break;
			case 85:
				handleEvent85((ListEntry) evt);
				break;
			case 86:
				handleEvent86((ListEntry) evt);
				break;
			case 87:
				handleEvent87((ListEntry) evt, -1);
				break;
			case 88:
				handleEvent88((ListEntry) evt);
				break;
			case 89:
				handleEvent89((ListEntry) evt);
				break;
			case 90:
				handleEvent90((ListEntry) evt);
				break;
			case 91:
				finishAutoSave(evt);
				break;
			case 92:
				handleEvent92((ListEntry) evt);
				break;
			case 93:
				handleEvent93((ListEntry) evt);
				break;
			default:
				break;
		}
	}

	void drawFlashScreen(Graphics g) {
		int oldColor = g.getColor();
		// Black or white is picked at random on each call, which makes the screen flicker.
		if (Util.nextInt(random, 2) == 0) {
			g.setColor(0, 0, 0);
		} else {
			g.setColor(255, 255, 255);
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// Subtraction binds tighter than >>, so this centers the rectangle. Since it spans the
		// whole canvas, the offset is 0.
		g.fillRect(canvas.getWidth() - width >> 1, canvas.getHeight() - height >> 1, width, height);
		g.setColor(oldColor);
	}

	void onMenuSelect(String selectedItem) {
		// This first chain is separate from the one below. The labels all differ, so still only
		// one action runs per selection.
		if (selectedItem.equals("我的家宅")) {
			openHomeScreen();
		} else if (selectedItem.equals("我的伙伴")) {
			enterResultScreen();
		}
		if (selectedItem.equals("游戏帮助")) {
			MenuScreen.openHelp(canvas);
		} else if (selectedItem.equals("退出游戏")) {
			// Two-step exit: the first call only asks. The exit runs once confirmPending is set.
			if (!confirmPending) {
				showConfirm("是否确定退出游戏？");
			} else {
				confirmPending = false;
				dropMember();
				canvas.pendingAction = 1;
				canvas.pendingScene = 21;
				screenState = 21;
				canvas.updateScene();
			}
		} else if (selectedItem.equals("查看任务")) {
			enterStatsScreen();
		} else if (selectedItem.equals("我的仓库")) {
			openWarehouse();
		} else if (selectedItem.equals("我的队伍")) {
			enterHelpScreen();
		} else if (selectedItem.equals("收集图鉴")) {
			enterRecordScreen();
		} else if (selectedItem.equals("世界地图")) {
			BigWorldMap.openMap(this, cursorRow, clickCount, 0, -1, screenState);
		} else if (selectedItem.equals("游戏存储")) {
			if (!confirmPending) {
				showConfirm("存储游戏将会覆盖之前的进度，是否确定？");
			} else {
				confirmPending = false;
				// The current screen is kept and restored around the save, so the menu stays where
				// it was whatever save changes.
				int tmpScene = screenState;
				(new SaveManager(this, canvas)).save(true);
				screenState = tmpScene;
				showLabel("存储完毕", null);
			}
		} else if (selectedItem.equals("游戏设置")) {
			MenuScreen.openOptions(screenState);
		}
	}

	void handleProgressEvent(ListEntry evt) {
		int threshold = evt.total;
		int nextId = evt.pageSize;
		int fallbackId = evt.index;
		// Integer percentage, truncated: 7 occupied of 9 flags gives 77. An empty actionFlags
		// array makes this divide by zero.
		int progress = countOccupiedCells() * 100 / actionFlags.length;
		ListEntry nextEvent;
		if (progress >= threshold) {
			nextEvent = new ListEntry(37, nextId);
		} else {
			nextEvent = new ListEntry(37, fallbackId);
		}
		clearCurrent((Entity) evt);
		runListEntry(nextEvent);
	}

	/**
	 * Returns every tile touched by the pixel box as [col, row] pairs, column by column with all
	 * rows of a column together. With 16-pixel tiles, x=20 and w=30 give columns 1 to 3.
	 */
	int[][] computeTileRegion(int x, int y, int w, int h) {
		int startCol = x / TileMap.tileWidth;
		int endCol;
		if (x % TileMap.tileWidth == 0) {
			if (w > TileMap.tileWidth) {
				endCol = w / TileMap.tileWidth + startCol;
			} else {
				endCol = startCol;
			}
		} else {
			endCol = (x + w) / TileMap.tileWidth;
		}
		int startRow = y / TileMap.tileHeight;
		int endRow;
		if (y % TileMap.tileHeight == 0) {
			if (h > TileMap.tileHeight) {
				endRow = h / TileMap.tileHeight + startRow;
			} else {
				endRow = startRow;
			}
		} else {
			endRow = (y + h) / TileMap.tileHeight;
		}
		int[] dims = new int[2];
		// Rows times columns cells, each two ints wide, so the array has exactly as many entries
		// as the loop below fills.
		dims[0] = (endRow - startRow + 1) * (endCol - startCol + 1);
		dims[1] = 2;
		int[][] cells = (int[][]) Array.newInstance(int.class, dims);
		int idx = 0;
		int c = startCol;
		while (true) {
			if (c <= endCol) {
				for (int r = startRow; r <= endRow; ++r) {
					cells[idx][0] = c;
					cells[idx][1] = r;
					++idx;
				}
				++c;
				continue;
			}
			break;
		}
		return cells;
	}

	void cleanupNpcs() {
		if (actors != null && actors.length > 0) {
			for (int i2 = 0; i2 < actors.length; ++i2) {
				PatrolActor patrolActor = (PatrolActor) actors[i2];
				// Only actors below stage 3 update, except on screen state 2, where all of them
				// do.
				if (patrolActor.stage < 3 || screenState == 2) {
					PatrolActor.updateState(patrolActor);
				}
			}
		}
		if (eventList != null) {
			int n = eventList.size();
			for (int m = 0; m < n; ++m) {
				Sprite sprite = (Sprite) eventList.elementAt(m);
			}
		}
	}

	void advanceMode(int id) {
		// A deeper menu first collapses to depth 1. The result only ends when the depth is already
		// 1 or less, and applyMode runs either way.
		if (menuDepth > 1) {
			menuDepth = 1;
		} else {
			endResult();
		}
		applyMode(id);
	}

	void buildSpawnPoints(int baseX, int baseY, int width, int height) {
		int y = 0;
		highlightRects = new Vector();
		// One rect for every 10 pixels of height, starting 10 below baseY. Height 55 gives rows at
		// +10 through +40, four rects, and a height under 20 gives none.
		int count = height / 10;
		for (int j2 = 1; j2 < count; ++j2) {
			int x;
			x = Util.nextInt(random, width) + baseX;
			y = j2 * 10 + baseY;
			int scopeW = Util.nextInt(random, 20) + 10;
			int scopeH = Util.nextInt(random, 2) + 2;
			int k4 = Util.nextInt(random, 10) + 10;
			int l4 = Util.nextInt(random, 2);
			// Layout: x, y, width, height, then two more random values, kept in this order for
			// whatever reads highlightRects.
			int[] rect = new int[6];
			rect[0] = x;
			rect[1] = y;
			rect[2] = scopeW;
			rect[3] = scopeH;
			rect[4] = k4;
			rect[5] = l4;
			highlightRects.addElement(rect);
		}
	}

	void onToggleFastMode(Entity e) {
		int mode = ((ListEntry) e).total;
		// Only 0 and 1 change the mode. Other values leave it as it was.
		if (mode == 0) {
			dragging = false;
		} else if (mode == 1) {
			dragging = true;
		}
		clearCurrent(e);
		advancePage();
	}

	void drawInfoBox(Graphics g) {
		int screenW = canvas.getWidth();
		int charHeight = GameCanvas.font.getHeight();
		if (choices != null) {
			if (menuLabels == null) {
				if (currentMessage == null) {
					return;
				}
				// The wrapped text is cached in a static field and reused until menuLabels is
				// cleared.
				menuLabels = Util.wrapText(currentMessage, screenW - 10, canvas);
			}
			// Text lines plus choices, with 10 pixels of padding above and below. Two lines and
			// two choices at 12-pixel height give 68.
			int textRegionHeight = menuLabels.length * charHeight + 10 + 10 + choices.length * charHeight;
			int infoBoxX = canvas.getWidth() - screenW >> 1;
			int infoBoxY = canvas.getHeight() - textRegionHeight >> 1;
			drawPanel(g, infoBoxX, infoBoxY, screenW, textRegionHeight, 0, 0, 100, -1, -1, 200, 3, 3, true, false, 0);
			int oldColor = g.getColor();
			g.setColor(redLevel, greenLevel, blueLevel);
			int l1 = infoBoxY + 10;
			for (int j1 = 0; j1 < menuLabels.length; ++j1) {
				String lineStr = menuLabels[j1];
				Util.drawStyledText(g, lineStr, canvas.getWidth() - GameCanvas.font.stringWidth(lineStr) >> 1, l1, redLevel, greenLevel, blueLevel, 14, 18, 0, GameCanvas.font, 0);
				l1 += charHeight;
			}
			++l1;
			for (int msgY = 0; msgY < choices.length; ++msgY) {
				int textX = canvas.getWidth() - GameCanvas.font.stringWidth(choices[msgY]) >> 1;
				Util.drawText(canvas, g, choices[msgY], textX, l1, 0);
				if (msgY == choiceIndex) {
					// animTick2 / 3 % 2 moves the cursor one pixel back and forth every three
					// ticks.
					g.drawImage(cursorImage4, textX - 20 + animTick2 / 3 % 2, l1, 0);
				}
				l1 += charHeight;
			}
			g.setColor(oldColor);
		}
	}

	void checkGold(ListEntry evt) {
		int threshold = evt.total;
		int nextId = evt.pageSize;
		int fallbackId = evt.index;
		ListEntry nextEvent;
		// Same branch rule as advanceByRank, with gold as the value being tested.
		if (gold >= threshold) {
			nextEvent = new ListEntry(37, nextId);
		} else {
			nextEvent = new ListEntry(37, fallbackId);
		}
		clearCurrent((Entity) evt);
		runListEntry(nextEvent);
	}

	void stopMusic() {
		if (paused) {
			musicPlayer.play(0);
		}
	}

	void resetGameState() {
		ListEntry nextEvent = null;
		refreshMapView(false);
		// The saved key code goes back to the player before defaultKeyCode returns to its resting
		// value of -11.
		player.keyCode = defaultKeyCode;
		defaultKeyCode = -11;
		PatrolActor.updateWalkFrame(player);
		activeDialog = null;
		if (topPanel != null) {
			AnimationData.unload(topPanel);
		}
		topPanel = null;
		if (bottomPanel != null) {
			AnimationData.unload(bottomPanel);
		}
		bottomPanel = null;
		if (backdropTile != null) {
			AnimationData.unload(backdropTile);
		}
		backdropTile = null;
		System.gc();
		if (paused) {
			musicPlayer.play(0);
		}
		needsRedraw = true;
		if (buttonList != null) {
			for (int i = 0; i < buttonList.length; ++i) {
				buttonList[i] = null;
			}
		}
		buttonList = null;
		effectList.removeAllElements();
		System.gc();
		int j = allyUnits.size();
		for (int i = 0; i < j; ++i) {
			BattleMonster ally = (BattleMonster) allyUnits.elementAt(i);
			if (ally != null && ally.statusSkill != null) {
				ally.statusSkill = null;
				BattleMonster.refreshStats(ally);
			}
			int n = ally.pendingSkills.size();
			BattleMonster target = null;
			// Each pending entry is {templateIndex, sbid}. It is matched against activeBlocks, and
			// target stays null when nothing matches.
			for (int i2 = 0; i2 < n; ++i2) {
				int[] values = (int[]) ally.pendingSkills.elementAt(i2);
				int templateId = values[0];
				int sbid = values[1];
				int m = 0;
				while (m < activeBlocks.size()) {
					target = (BattleMonster) activeBlocks.elementAt(m);
					if (target.templateIndex == templateId && target.sbid == sbid) {
						break;
					}
					m++;
					target = null;
				}
				if (target != null && target.buffSkill != null) {
					ally.buffSkill = null;
					BattleMonster.refreshStats(target);
				}
			}
		}
		allyUnits.removeAllElements();
		dirtyUnits.removeAllElements();
		System.gc();
		buttonImage = null;
		cloudImage = null;
		bannerImage = null;
		headerImage = null;
		footerImage = null;
		iconImage2 = null;
		System.gc();
		ItemTable.clearCache();
		doNothing();
		System.gc();
		BattleMonster.releaseAllImages();
		StatusEffect.releaseAnimations();
		System.gc();
		for (int i = 0; i < leftButtons.length; ++i) {
			if (leftButtons[i] != null) {
				leftButtons[i].statusSkill = null;
				BattleMonster.refreshStats(leftButtons[i]);
				leftButtons[i] = null;
			}
		}
		for (int i = 0; i < enemyUnits.length; ++i) {
			enemyUnits[i] = null;
		}
		System.gc();
		frameImage = null;
		if (leftPanel != null) {
			AnimationData.unload(leftPanel);
		}
		leftPanel = null;
		System.gc();
		if (rightPanel != null) {
			AnimationData.unload(rightPanel);
		}
		rightPanel = null;
		System.gc();
		cloudImage = null;
		cursorImage = null;
		panelImage = null;
		System.gc();
		overlayImage = null;
		cellStates = null;
		backgroundImage = null;
		cellFlags = null;
		System.gc();
		if (activeBlock != null && activeBlock.moveRoute != null) {
			activeBlock.moveRoute.dispose();
			activeBlock.moveRoute = null;
		}
		activeBlock = null;
		System.gc();
		if (otherUnit != null && otherUnit.moveRoute != null) {
			otherUnit.moveRoute.dispose();
			otherUnit.moveRoute = null;
		}
		otherUnit = null;
		System.gc();
		// A won fight continues the script through event 37, using gridX from state 31 or
		// pendingScreenB from state 32. Otherwise the screen goes back to the one saved in
		// barLength.
		if (gameWon) {
			if (screenState == 31) {
				nextEvent = new ListEntry(37, gridX);
			} else if (screenState == 32) {
				nextEvent = new ListEntry(37, pendingScreenB);
			}
			dispatchEvent((Entity) (nextEvent));
		} else {
			screenState = barLength;
			onScreenEntered();
		}
		// Cleared last, so the next reset starts from a lost-or-neutral result.
		gameWon = false;
	}

	void onScreenEntered() {
	}

	void openHomeScreen() {
		// Old resources are released before the home screen is built on top of this one.
		releaseResources(true);
		releaseSprites();
		String key = String.valueOf(String.valueOf(screenState)).concat("@" + 0);
		history.addElement(key);
		backdrop = new HomeScreen(instance);
		// The player's key code is kept so it can be restored on return.
		backdrop.savedField = instance.player.keyCode;
		screenState = 109;
	}

	void resetListSelection() {
		selectedIndex2 = 0;
		refreshView();
	}

	void clearChoices() {
		choiceImages = null;
		inputBuffer = "";
		choiceIds = null;
		refreshView();
	}

	void openUnitMenu() {
		String lastState = String.valueOf(String.valueOf(screenState)).concat("@" + 0);
		history.addElement(lastState);
		activeMember = (BattleMonster) activeBlocks.elementAt(selectedIndex2);
		ItemTable targetItem = itemSelection.selectedItem;
		BattleMonster target = this.activeMember;
		Vector availableMenu = new Vector();
		menuItems = null;
		menuCursor = 0;
		// Forging and giving for use are mutually exclusive. Status and cancel always come last.
		if (ItemTable.isUsable(targetItem.index, this)) {
			availableMenu.addElement("锻造装备");
		} else if (canUseSkill(target, targetItem)) {
			availableMenu.addElement("给予使用");
		}
		availableMenu.addElement("状态属性");
		availableMenu.addElement("取消");
		menuItems = new String[availableMenu.size()];
		availableMenu.copyInto(menuItems);
		availableMenu.removeAllElements();
		screenState = 30;
	}

	void openEquipMenu() {
		String lastState = String.valueOf(String.valueOf(screenState)).concat("@" + 0);
		history.addElement(lastState);
		activeMember = (BattleMonster) activeBlocks.elementAt(selectedIndex2);
		ItemTable targetItem = itemSelection.selectedItem;
		BattleMonster target = this.activeMember;
		Vector availableMenu = new Vector();
		menuItems = null;
		menuCursor = 0;
		// Give-equipment is offered only when canSummon allows it for this member and item.
		if (canSummon(target, targetItem)) {
			availableMenu.addElement("给予装备");
		}
		availableMenu.addElement("状态属性");
		availableMenu.addElement("取消");
		menuItems = new String[availableMenu.size()];
		availableMenu.copyInto(menuItems);
		availableMenu.removeAllElements();
		screenState = 29;
	}

	void handleMenuChoice() {
		// 根据当前光标位置取出菜单项文本
		String selectedMenu = menuItems[menuCursor];
		// Labels are matched by exact text, so they must stay identical to the strings added in
		// openUnitMenu and openEquipMenu.
		if (selectedMenu.equals("状态属性")) {
			openTrade(activeMember);

		} else if (selectedMenu.equals("取消")) {
			clearRound();
		} else if (selectedMenu.equals("给予使用")) {
			if (confirmPending == false) { // 显示是否确认使用物品的确认框
				int chooseType = ItemTable.getSubIndex(itemSelection.selectedItem.index, this);
				if (chooseType == 1) {
					showConfirm("是否确定让 " + instance.cardName(activeMember, true) + " 学习 "
							+ ItemTable.getDesc(itemSelection.selectedItem, itemSelection.selectedItem.index, this)
							+ " ?");
				} else {
					showConfirm("是否确定对 " + instance.cardName(activeMember, true) + " 使用 "
							+ ItemTable.getDesc(itemSelection.selectedItem, itemSelection.selectedItem.index, this)
							+ " ?");
				}

			} else {
				confirmPending = false;
				int itemRealIndex = itemSelection.selectedItem.index;
				int subType = ItemTable.getSubIndex(itemRealIndex, this);

				if (subType == 1) { // 学习技能
					if (activeMember.skillCount == 1) {
						int needToBeReplaced = activeMember.skillSlots[0][0];
						// A skill item's index is offset by sellLimit. If sellLimit were 100, item
						// 105 would teach skill 5.
						int newIndex = itemRealIndex - ItemTable.sellLimit * 1;
						// With only one skill slot, phase 1 asks again before the single existing
						// skill is overwritten. Any other phase replaces it at once.
						if (phase == 1) {
							showConfirm("是否确定将 " + cardName(activeMember, true) + " 的特技 "
									+ Wave.getWaveHint(needToBeReplaced, this) + " 替换成 "
									+ Wave.getWaveHint(newIndex, this));
						} else {
							activeMember.skillSlots[0][0] = newIndex;
							activeMember.skillSlots[0][1] = 1;
							activeMember.skillSlots[0][2] = 0;
							refreshView();
							refreshView();
							if (decayItem(itemSelection.selectedItem)) {
								// The last item of this kind was used up, so the list returns to
								// its first mode and clears the cursor and description.
								if (slotsFor(ItemTable.getSubIndex(itemSelection.selectedItem.index, this)).size() <= 0) {
									itemSelection.goBack();
									itemSelection.mode = 0;
									itemSelection.itemIndex = 0;
									itemSelection.descLines = null;
								} else {
									// More items of this kind remain, so the cursor steps back one
									// and is clamped at 0. This keeps it on a valid entry after
									// the used one is gone.
									itemSelection.itemIndex--;
									if (itemSelection.itemIndex < 0)
										itemSelection.itemIndex = 0;
									itemSelection.goBack();
								}
							}
							phase = 0;
							showLabel("替换完成", null);
						}
					} else {
						learnSkill(itemRealIndex);
					}
				} else {
					ItemTable.useWith(itemSelection.selectedItem, this, activeMember);
					if (decayItem(itemSelection.selectedItem)) {
						if (slotsFor(ItemTable.getSubIndex(itemSelection.selectedItem.index, this)).size() <= 0) {
							itemSelection.goBack();
							itemSelection.mode = 0;
							itemSelection.itemIndex = 0;
							itemSelection.descLines = null;
						} else {
							itemSelection.itemIndex--;
							if (itemSelection.itemIndex < 0)
								itemSelection.itemIndex = 0;
							itemSelection.goBack();
						}
					}
					clearRound();
					resetListSelection();
				}
			}
		} else if (selectedMenu.equals("给予装备")) {
			ItemTable curTs = itemSelection.selectedItem;
			int type = ItemTable.getSubIndex(curTs.index, this);
			ItemTable oldTs = null;
			// Items that pass isSoldOut go in the weapon slot. Others go in the armor slot that
			// findSlot picks for their sub type.
			if (ItemTable.isSoldOut(curTs.index, this)) {
				oldTs = activeMember.equipWeapon;
			} else {
				oldTs = activeMember.equipArmor[BattleMonster.findSlot(activeMember, type)];
			}
			String msg = "是否确定 为 " + cardName(activeMember, true) + " 装备 "
					+ ItemTable.getDesc(curTs, curTs.index, this) + " ?";
			if (oldTs != null) {
				msg += " 将替换原先已有装备";
			}
			if (confirmPending == false) { // 显示是否确认装备的确认框
				showConfirm(msg);
			} else {
				itemSelection.descLines = null;
				confirmPending = false;
				equipSkill(activeMember, itemSelection.selectedItem);
				// Counted after equipping and before the round is cleared, so the count reflects
				// the item that was just given away.
				int genCnt = slotsFor(ItemTable.getSubIndex(itemSelection.selectedItem.index, this)).size();
				clearRound();
				resetListSelection();
				if (genCnt <= 0) {
					itemSelection.goBack();
					itemSelection.mode = 0;
					itemSelection.itemIndex = 0;
					itemSelection.descLines = null;
				} else {
					itemSelection.itemIndex--;
					if (itemSelection.itemIndex < 0) {
						itemSelection.itemIndex = 0;
					}
					itemSelection.goBack();
				}
				showLabel("已经装备完毕", null);
			}
		}
	}

}
