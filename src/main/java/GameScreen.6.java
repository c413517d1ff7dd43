import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen {
    static GameScreen instance = null;
    static GameCanvas canvas = null;
    static int scale = 1;
    static long gold = 0;
    static int tickCount = 0;
    static int selectedIndex3 = -1;
    static String[] menuLabels = null;
    static int menuCursor = 0;
    static int selectedIndex = 0;
    static int hintIndex = 0;
    static Random random = new Random();
    static int screenState = 0;
    static Image digitImage = null;
    static Image cursorImage3 = null;
    static Vector history = new Vector();
    static StorageMenu itemSelection = null;
    static Entity pendingAction = null;
    static int eventIndex = 0;
    static int delay = 0;
    static int cursorMode = 1;
    static Vector[] groups = new Vector[0];
    // 用于判断是否为 确定->确定 操作
    static boolean confirmPending = false;
    static int pageIndex = 0;
    BattleMonster activeBlock;
    BattleMonster hero;
    RecordTable[] actors;
    RecordTable[] animators;
    byte phase;
    HomeScreen backdrop;
    BattleMonster focusButton;
    int bCount;
    Vector deadCards = new Vector();
    int cellSize = 2;
    TileMap map = new TileMap();
    int selectedIndex2 = 0;
    int ctrlCount = 0;
    int lastKey = -99;
    Image expImage = null;
    Image pauseImage = null;
    Vector activeBlocks = new Vector();
    int scrollOffset = 0;
    int counter = 0;
    GeneralMenuScreen combatEngine = null;
    String[] dialogLines = null;
    String[] menuItems = null;
    int[] actionFlags = null;
    int sessionId = 0;
    Vector achievements = new Vector();
    Vector resultList = null;
    PatrolActor activeMember = null;
    int clickCount = 0;
    Vector activeTasks = new Vector();
    Vector choiceList = new Vector();
    Vector killLog = new Vector();
    Vector doneKeys = new Vector();
    Vector eventList = new Vector();
    Vector highlightRects = null;
    String[] choices = null;
    int choiceIndex = 0;
    Vector aiSnakes = new Vector();
    int extraCount = 0;
    boolean pendingTransition = false;
    /**
     * The static canvas must be assigned before any GameScreen is built, since this initializer
     * reads its height. Lines then start at the bottom edge of the screen.
     */
    int lineStartY = canvas.getHeight();
    String[] creditLines = null;
    Vector pendingActions = new Vector();

    boolean overlaps(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        // Arguments are (x, y, w, h) of the first rect, then of the second. Each axis needs an
        // edge strictly inside the other span or full containment, so rects that only share an
        // edge do not overlap.
        if (i + k > i1 && i + k < i1 + k1 || i1 + k1 > i && i1 + k1 < i + k || i >= i1 && i + k <= i1 + k1 || i1 >= i && i1 + k1 <= i + k)
            if (j + l > j1 && j + l < j1 + l1 || j1 + l1 > j && j1 + l1 < j + l || j >= j1 && j + l <= j1 + l1 || j1 >= j && j1 + l1 <= j + l)
                return true;
        return false;
    }

    // 判断任务是否完成
    boolean hasEffect(int id, boolean done, boolean started) {
        Vector vector;
        if (id < 100)
            vector = activeTasks;
        else
            vector = choiceList;
        // Ids below 100 are looked up in activeTasks, the rest in choiceList. The first entry with
        // the id decides, and a missing id gives false.
        int i = vector.size();
        for (int l = 0; l < i; l++) {
            TaskEntry task = (TaskEntry) vector.elementAt(l);
            if (task.id != id)
                continue;
            return task.done == done && task.started == started;
        }

        return false;
    }

    public boolean rollSuccess(ItemTable item, BattleMonster actor) {
        int rate = 90;
        // Integer division buckets HP into tenths before scaling: at 50/100 HP, 50*100/100=50,
        // /10=5, *3=15, so delta is 65; at full HP delta is 50; at 0 HP it is 80. Lower HP gives a
        // higher rate.
        int delta = 80 - actor.hp * 100 / actor.maxHp / 10 * 3;
        // A non-positive delta still leaves a 2 percent floor, and the rate stays 90 when delta is
        // 90 or more.
        if (delta <= 0)
            rate = 2;
        else if (delta < 90)
            rate = delta;
        // Success when the roll is at most the rate, so the boundary value counts as a success.
        return GraphicsUtil.randomIndex(random, 100) <= rate;
    }

    boolean addExp(BattleMonster actor, int exp, boolean toast) {
        boolean result = false;
        actor.usedMp += exp;
        // Each pass levels up once. The loop ends only when growStats brings usedMp to at most
        // costPerTurn, or when the turn cap is hit. Surplus exp stays in usedMp.
        while (actor.usedMp > actor.costPerTurn)
            if (actor.turnCount < BattleMonster.turnLimit || BattleMonster.unlimitedTurns) {
                if (actor.usedMp > actor.costPerTurn) {
                    // Queue each ready actor at most once.
                    if (isReadyToAssign(actor) && deadCards.indexOf(actor) == -1)
                        deadCards.addElement(actor);
                }
                BattleMonster.growStats(actor, true);
                actor.hp = actor.maxHp;
                actor.mp = actor.maxMp;
                if (toast)
                    showInfo(cardName(actor, true) + "\u5347\u7ea7\u4e86!", null);
                result = true;
            } else {
                if (pendingActions.indexOf(actor) == -1)
                    pendingActions.addElement(actor);
                return result;
            }
        return result;
    }

    boolean hasMaterials(int itemIds[], int counts[]) {
        boolean flag = false;
        boolean achieved[] = new boolean[itemIds.length];
        for (int i = 0; i < achieved.length; i++)
            achieved[i] = false;

        for (int j = 0; j < itemIds.length; j++) {
            int needId = itemIds[j];
            int sub = ItemTable.getSubIndex(needId, this);
            Vector items = slotsFor(sub);
            int cnt = 0;
            int itemsSz = items.size();

            for (int k = 0; k < itemsSz; k++) {
                ItemTable item = (ItemTable) items.elementAt(k);
                if (item.index != needId)
                    continue;
                // Stackable kinds hold their count in level, so only the first matching entry is
                // checked. Other kinds count one per matching entry.
                if (ItemTable.isDroppable(item.index, instance) || ItemTable.getItemName(ItemTable.getSubIndex(needId, this)).indexOf("\u4efb\u52a1\u9053\u5177") != -1 || ItemTable.getItemName(ItemTable.getSubIndex(needId, this)).indexOf("\u751f\u4ea7\u539f\u6599") != -1) {
                    if (item.level >= counts[j])
                        achieved[j] = true;
                    break;
                }
                cnt++;
                // The count is tested only after a match, so an id with no entries fails even when
                // its required count is 0 or less. An empty itemIds returns true, and counts must
                // be at least as long as itemIds.
                if (cnt >= counts[j])
                    achieved[j] = true;
            }

        }

        for (int l = 0; l < achieved.length; l++)
            if (!achieved[l])
                return flag;

        flag = true;
        return flag;
    }

    RecordTable[] sortCards(RecordTable[] cards) {
        if(cards == null) return cards;
        Vector sorted = new Vector();
        for (int i = 0; i < cards.length; i++) {
            RecordTable card = cards[i];
            int size = sorted.size();
            boolean added = false;
            for (int j = 0; j < size; j++) {
                RecordTable sortedCard = (RecordTable) sorted.elementAt(j);
                // Insertion by ascending originY. A card with the same originY goes before the one
                // already placed, so ties come out in reverse input order.
                if (card.originY <= sortedCard.originY) {
                    sorted.insertElementAt(card, j);
                    added = true;
                    break;
                }
            }
            if (!added)
                sorted.addElement(card);
        }
        // Always returns a new array; the input array is left as it was.
        cards = new RecordTable[sorted.size()];
        sorted.copyInto(cards);
        return cards;
    }

    // unique 为 true 时不添加重复项
    RecordTable[] addCard(RecordTable[] arr, RecordTable card, boolean unique) {
        if (unique && arr != null && arr.length > 0) {
            // Duplicates are judged by the height field, not by identity.
            for (int i = 0; i < arr.length; i++)
                if (arr[i].height == card.height)
                    return arr;

        }
        // A new array is always built, so callers must keep the returned value. A null or empty
        // arr gives a one-element array.
        if (arr != null && arr.length > 0)
        {
            int len = arr.length + 1;
            RecordTable[] newArr = new RecordTable[len];
            newArr[len - 1] = card;
            for (int i = 0; i < len - 1; i++)
                newArr[i] = arr[i];
            return newArr;
        }
        return new RecordTable[] { card };
    }

    RecordTable[] mergeCards(RecordTable a[], RecordTable b[]) {
        if (a == null && b == null)
            return null;
        if (a != null) {
            // When either side is null, the other array itself is returned, not a copy.
            if (b == null)
                return a;
            RecordTable[] arr3 = new RecordTable[a.length + b.length];
            for (int i = 0; i < a.length; i++)
                arr3[i] = a[i];

            for (int j = a.length; j < b.length + a.length; j++)
                arr3[j] = b[j - a.length];

            return arr3;
        } else {
            return b;
        }
    }

    // 坐标是否已记录
    boolean isDone(int x, int y) {
        int size = doneKeys.size();
        for (int i = 0; i < size; i++) {
            // Keys take the form "x&y", e.g. (3, 4) is stored as "3&4".
            if (((String) doneKeys.elementAt(i)).equals(new StringBuffer("").append(x).append("&").append(y).toString()))
                return true;
        }
        return false;
    }

    // 坐标是否在地图范围内
    boolean inBounds(int x, int y) {
        // Both ends are inclusive, so x equal to pixelWidth still counts as inside.
        return x >= 0 && x <= map.pixelWidth && y >= 0 && y <= map.pixelHeight;
    }

    void enterSession(int sessionId) {
        this.sessionId = sessionId;
        // The current state is pushed as "<state>@0" before switching.
        String key = String.valueOf(screenState) + "@0";
        history.addElement(key);
        screenState = 41;
        GeneralMenuScreen.wrappedLines = null;
    }

    // 处理特技项的按键事件
    void handleSkillKey(int key) {
        switch (key) {
            case -1:
            case 50: // '2'
                selectedIndex--;
                // Up keys wrap to the last slot and down keys wrap to the first.
                if (selectedIndex < 0)
                    selectedIndex = hero.skillCount - 1;
                break;

            case -2:
            case 56: // '8'
                selectedIndex++;
                if (selectedIndex >= hero.skillCount)
                    selectedIndex = 0;
                break;

            case -5:
            case -6:
            case 53: // '5'
                int oldSkill = hero.skillSlots[selectedIndex][0];
                // The skill id is the item index minus ItemTable.sellLimit.
                int newSkill = itemSelection.selectedItem.index - ItemTable.sellLimit * 1;
                // 第一次进入
                if (!confirmPending) {
                    showConfirm(("\u662f\u5426\u786e\u5b9a\u5c06 " + cardName(hero, true) + " \u7684\u7279\u6280 " + Wave.getWaveHint(oldSkill, this) + " \u66ff\u6362\u6210 " + Wave.getWaveHint(newSkill, this)));
                }
                // 第二次进入
                else {
                    confirmPending = false;
                    // Slot row: [0] skill id, [1] set to 1, [2] reset to 0 for the new skill.
                    hero.skillSlots[selectedIndex][0] = newSkill;
                    hero.skillSlots[selectedIndex][1] = 1;
                    hero.skillSlots[selectedIndex][2] = 0;
                    // Three pops, the same count as on cancel, to leave the nested screens.
                    popState();
                    popState();
                    popState();

                    if (decayItem(itemSelection.selectedItem)) {
                        // When the item's group is empty, the storage menu is reset. Otherwise the
                        // cursor steps back one, clamped at 0.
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
                    showInfo("\u66ff\u6362\u5b8c\u6210", null);
                }
                break;

            // 取消
            case -7:
                popState();
                popState();
                popState();
                break;
        }
    }

    int drawLabel(Graphics g, int value, int x, int y) {
        GraphicsUtil.drawSpriteCell(canvas, g, cursorImage3, x, y, 27, 14, 7);
        // The label cell is 27 px wide and the number starts 29 px right. The result is the number
        // width plus 29.
        return drawNumber(g, value, x + 29, y + 2) + 29;
    }

    // 获取我方卡牌存在于列表的下标 敌方卡牌
    int indexOfCard(BattleMonster block, boolean flag) {
        int i = 0;
        if (flag) {
            // Searches the shared instance, not this. A true flag means leftButtons, otherwise
            // enemyUnits. Matching is by identity, and -1 means not found.
            for (; i < instance.leftButtons.length; i++)
                if (instance.leftButtons[i] == block)
                    return i;

        } else {
            for (; i < instance.enemyUnits.length; i++)
                if (instance.enemyUnits[i] == block)
                    return i;

        }
        return -1;
    }

    ItemTable findEntry(Vector vector, int id) {
        int j = vector.size();
        for (int k = 0; k < j; k++) {
            ItemTable entry = (ItemTable) vector.elementAt(k);
            if (entry.index == id)
                return entry;
        }

        return null;
    }

    @Override
    public void confirm() {
    }

    void addWindow(int type, int x, int y, int player, int remaining, int turns, int currentTurn) {
        PatrolActor outlaw = new PatrolActor(this, x, y, remaining, cellSize * scale, 0, 0, turns);
        outlaw.actorType = type;
        outlaw.player = player;
        outlaw.mode = 4;
        PatrolActor.updateIdleFrame(outlaw);
        // -1 appends. Any other value is an insert position and must not exceed the current size.
        if (currentTurn == -1)
            aiSnakes.addElement(outlaw);
        else
            aiSnakes.insertElementAt(outlaw, currentTurn);
    }

    // 菜单分支处理
    void applyAction(Entity entity) {
        MenuItem menuInfo = (MenuItem) entity;
        showMenu(menuInfo.title, menuInfo.options, entity);
    }

    void openScreen(Entity entity, int i) {
        // Without an entity, the current state goes onto history. With one, the entity is kept in
        // pendingAction instead and nothing is pushed.
        if (entity == null) {
            String key = String.valueOf(screenState) + "@0";
            history.addElement(key);
        } else { pendingAction = entity; }
        // Map images are released before the world map opens.
        map.releaseImages();
        screenState = 72;
        BigWorldMap.openMap(this, i, clickCount, 1, -1, screenState);
    }

    void drawHelp(Graphics g) {
        int originalColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        int lineHeight = GameCanvas.smallFont.getHeight();
        g.setColor(0xff, 0xff, 0xff);
        for (int l = 0; l < creditLines.length; l++)
            g.drawString(creditLines[l], 5, lineStartY + l * lineHeight, 0);

        // Restore the caller's color.
        g.setColor(originalColor);
        drawCornerIcons(g, true, true);
    }

    void logKill(LabelItem lb) {
        int cnt = lb.value;
        String unit = lb.label;
        String desc = cnt + "*" + unit;
        killLog.addElement(desc);
        recordAmount(cnt, unit);
        clearCurrent(lb);
        advancePage();
    }

    // 加减声望
    void addReputation(ListEntry li) {
        int delta = li.total;
        pageIndex += delta;
        // Reputation never drops below 0. The message shows the raw delta but the clamped total,
        // e.g. 3 with delta -5 reports a loss of 5 and a total of 0.
        if (pageIndex < 0)
            pageIndex = 0;
        clearCurrent(li);

        LabelItem lb = null;
        if (delta >= 0) {
            lb = new LabelItem(7, "\u589e\u52a0 " + delta + "\u58f0\u671b!\u5f53\u524d\u4e3a " + pageIndex, null);
        } else {
            lb = new LabelItem(7, "\u51cf\u5c11 " + (-delta) + "\u58f0\u671b!\u5f53\u524d\u4e3a " + pageIndex, null);
        }
        showInfo(lb.label, lb);
    }

    void openTrade(BattleMonster general) {
        if (combatEngine == null)
            combatEngine = new GeneralMenuScreen(this);
        combatEngine.currentGeneral = general;
        String key = String.valueOf(screenState) + "@0";
        history.addElement(key);
        screenState = 20;
        combatEngine.viewState = 0;
        combatEngine.generalPortrait = BattleMonster.loadSprite(general.templateIndex, this);
    }

    boolean inRange(int range, int x, int y, int x2, int y2) {
        return distanceX(x, y, x2, y2) <= range && axisDistance(x, y, x2, y2) <= range;
    }

    boolean containsWindow(RecordTable actor) {
        return aiSnakes.indexOf(actor) != -1;
    }


    // 能否使用技能
    boolean canUseSkill(BattleMonster character, ItemTable specialItem) {
        // Item 8 with a positive level passes without any check on the character.
        if (specialItem.index == 8 && specialItem.level > 0)
            return true;
        if (character == null || specialItem == null || !character.isAlive || specialItem.level <= 0 || !ItemTable.isDroppable(specialItem.index, this))
            return false;
        return true;
    }

    int drawStat(Graphics g, int x, int y, int hp, int maxHp) {
        g.drawImage(expImage, x, y, 0);
        int width = expImage.getWidth() + 2 + 0;
        width += drawNumber(g, hp, x + width, y);
        GraphicsUtil.drawSpriteCell(canvas, g, digitImage, x + width, y, 6, 9, 10);
        width += 6;
        width += drawNumber(g, maxHp, x + width, y);
        return width;
    }

    // 获取武将名称
    String cardName(BattleMonster general, boolean honorific) {
        String cardName = "";
        // 自定义名称
        if (general.nameText != null && !general.nameText.equals(""))
            cardName = (!honorific) ? general.nameText :
                    (general.nameText + "(" + BattleMonster.getMonsterName(general.templateIndex, this) + ")");
        else    cardName = (!honorific) ? "" : BattleMonster.getMonsterName(general.templateIndex, this);
        return cardName;
    }

    @Override
    public void select(int i) {
        lastKey = i;
    }

    void applyEnchant(Entity entity) {
        ListEntry enchant = (ListEntry) entity;
        PatrolActor actor = (PatrolActor) enchant.listener;
        int count = enchant.total;
        PatrolActor.setWaitLimit(actor, count);
        switchActiveMember(actor);
        clearCurrent(entity);
        openDialog(new ListEntry(15, 30, actor));
    }

    void openGame(Entity entity, int delayTime) {
        if (entity == null) {
            String key = String.valueOf(screenState) + "@0";
            history.addElement(key);
        } else {
            pendingAction = entity;
        }
        delay = delayTime;
        eventIndex = 0;
        screenState = 96;
    }

    void drawHighlights(Graphics g) {
        int j = highlightRects.size();
        for (int k = 0; k < j; k++) {
            int rect[] = (int[]) highlightRects.elementAt(k);
            if (rect[5] == 0)
                g.setColor(0, 0, 0xff);
            else
                g.setColor(0xff, 0xff, 0);
            g.fillRect(rect[0], rect[1], rect[2], rect[3]);
        }
    }

    void removeEntry(Vector vector, int id) {
        if (vector != null) {
            int j = vector.size();
            int k = -1;
            // Only the first entry with the id is removed. A null vector is ignored.
            for (int l = 0; l < j; l++)
                if (((ItemTable) vector.elementAt(l)).index == id) {
                    k = l;
                    break;
                }

            if (k != -1)
                vector.removeElementAt(k);
            return;
        } else {
            return;
        }
    }

    void onCardSold(LabelItem lb) {
        RecordTable block = lb.handler;
        String result = lb.label;
        setLabel(block.width, result);
        clearCurrent(lb);
        advancePage();
    }

    // 获得金币
    void addGold(ListEntry li) {
        int count = li.total;
        // Gold is a long, so large totals do not wrap as an int would.
        gold += count;
        clearCurrent(li);
        LabelItem lb = new LabelItem(7, "\u5f97\u5230 " + count + "\u91d1\u5e01 !", null);
        showInfo(lb.label, lb);
    }

    boolean canSummon(BattleMonster character, ItemTable specialItem) {
        if (character != null && specialItem != null && character.isAlive && specialItem.level > 0 && ItemTable.isEquippable(specialItem.index, this)) {
            // Besides the base checks, summoning is allowed when the item is not sold out, when
            // the monster's bonus stat is -1, or when that stat equals the item's sub index.
            if (!ItemTable.isSoldOut(specialItem.index, this) || BattleMonster.getMonsterBonusStat(character.templateIndex, this) == -1 || BattleMonster.getMonsterBonusStat(character.templateIndex, this) == ItemTable.getSubIndex(specialItem.index, this))
                return true;
            return false;
        }
        return false;
    }

    Vector slotsFor(int idx) {
        // idx must be within groups, which starts as an empty array.
        return groups[idx];
    }

    // 获取性别名称
    String getRaceName(int type) {
        // Types other than 0 and 1 give an empty string.
        String name = "";
        switch (type) {
            case 0:
                name = "\u96c4";
                break;
            case 1:
                name = "\u96cc";
                break;
        }
        return name;
    }

    void unlockFlag(int idx) {
        // Indices of 81 and above are ignored.
        if (idx < 81)
            actionFlags[idx] = 1;
    }

    void resetBoard(int stage) {
        if (eventList == null)
            eventList = new Vector();
        else
            eventList.removeAllElements();
        // Clear old references, then rebuild actors holding only activeMember.
        if (actors != null)
            for (int i = 0; i < actors.length; i++)
                actors[i] = null;

        actors = null;
        actors = addCard(actors, activeMember, true);
        animators = null;
        achievements.removeAllElements();
        activeMember.records = null;
        activeMember.listener = null;

        // Script, then events, then static data are loaded, and only then is the scene rebuilt.
        getHelpScreen().loadMapScript(stage);
        getHelpScreen().loadMapEvents(stage);
        getHelpScreen().loadMapStatic(stage);
        rebuildScene();
        // Only a hint to the VM to collect.
        System.gc();
    }

    void handleListKey(int key) {
        Vector result = null;
        switch (key) {
            case -5:
            case -6:
            case 53:
                // Confirm does nothing unless pendingAction is set, and it must be a MenuItem. The
                // code at choiceIndex is resolved, then the result list is shown.
                if(pendingAction != null) {
                    result = ((MenuItem) pendingAction).callback.resolve(((MenuItem) pendingAction).codes[choiceIndex]);
                    clearCurrent(pendingAction);
                    advancePage();
                    resultList = result;
                    showResultList();
                }
                break;
            case -1:
            case 50: // '2'
                choiceIndex--;
                if(choiceIndex < 0)
                    choiceIndex = choices.length - 1;
                break;
            case -2:
            case 56: // '8'
                choiceIndex++;
                if(choiceIndex >= choices.length)
                    choiceIndex = 0;
                break;
        }
        // Every key is also passed on to handleKey, including ones handled above.
        handleKey(key);
    }

    void handleKey3(int key) {
        // Keys are dropped while input is not ready.
        if (!isInputReady())
            return;
        switch (key) {
            case -1:
            case 50: // '2'
                if (menuLabels != null) {
                    hintIndex--;
                    if (hintIndex < 0)
                        hintIndex = menuLabels.length - 1;
                }
                break;

            case -2:
            case 56: // '8'
                if (menuLabels != null) {
                    hintIndex++;
                    if (hintIndex > menuLabels.length - 1)
                        hintIndex = 0;
                }
                break;

            case -5:
            case -6:
            case 53: // '5'
                // Return to the state that opened the confirmation before dispatching, so the
                // handler below runs in that state.
                screenState = selectedIndex3;
                confirmPending = true;

                // A pending transition takes priority over the per-state dispatch.
                if(pendingTransition) {
                    pendingTransition = false;
                    enterUnitDetail(activeBlock);
                    handleKey(key);
                    break;
                }

                switch (selectedIndex3) {
                    case 109:
                        switch (HomeScreen.menuMode) {
                            case 4:
                                backdrop.storeItem();
                                break;

                            case 5:
                                backdrop.moveToHome();
                                break;

                            case 6:
                                backdrop.takeOutPet();
                                break;
                        }
                        break;

                    case 103:
                        applyConfirmation();
                        break;

                    case 13:
                        handleSkillKey(key);
                        handleKey(key);
                        break;

                    case 74:
                    case 75:
                        itemSelection.handleKey(key);
                        break;

                    case 20:
                        combatEngine.dispatchKey(key);
                        break;

                    case 29:
                    case 30:
                        // Only state 30 advances phase before the shared info handling.
                        if (selectedIndex3 == 30)
                            phase++;
                        handleInfoKey(key);
                        break;

                    case 72:
                        BigWorldMap.currentMap.handleKey(key);
                        break;

                    case 35:
                        getInfoPanel().handleSubMenuKey(key);
                        break;

                    case 21:
                    case 99:
                        handleOptionKey(key);
                        break;

                    case 23:
                        handleHelpKey(key);
                        break;

                    case 16:
                        getInfoPanel().handleMenuKey(key);
                        break;
                }
                break;

            case -7:
                // Cancel drops the pending home item and goes back without running any action.
                if (backdrop != null)
                    backdrop.pendingItem = null;
                pendingTransition = false;
                screenState = selectedIndex3;
                break;
        }
    }

    void handleOptionKey(int i) {
        switch (i) {
            case -1:
            case 50: // '2'
                selectedIndex2--;
                if (selectedIndex2 < 0)
                    selectedIndex2 = dialogLines.length - 1;
                break;

            case -2:
            case 56: // '8'
                selectedIndex2++;
                if (selectedIndex2 >= dialogLines.length)
                    selectedIndex2 = 0;
                break;

            case -5:
            case -6:
            case 53: // '5'
                onMenuSelect(dialogLines[selectedIndex2]);
                break;

            case -7: 
                popState();
                // Clear the dialog data before the screen is re-entered and redrawn.
                pauseImage = null;
                dialogLines = null;
                onScreenEntered();
                refreshView();
                break;
        }
    }

    void handleMenuListKey(int i) {
        int j = activeBlocks.size();
        switch (i) {
            case -1:
            case 50: // '2'
                // With an empty list the cursor is left unchanged.
                if (j > 0) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0)
                        selectedIndex2 = j - 1;
                }
                break;

            case -2:
            case 56: // '8'
                if (j > 0) {
                    selectedIndex2++;
                    if (selectedIndex2 >= j)
                        selectedIndex2 = 0;
                }
                break;

            case -5:
            case -6:
            case 53: { // '5'
                // A focused button means appointing a deputy; otherwise the partner menu is built.
                if (focusButton != null) { appointDeputy();break; } 
                buildPartnerMenu();
                break;
            }
            case -7: {
                popState();
                selectedIndex2 = 0;
                if (focusButton != null) focusButton = null;
                break;
            }
        }
    }

    void handleHelpKey(int i) {
        switch (i) {
            case -1:
            case 50: // '2'
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = menuItems.length - 1;
                break;
            case -2:
            case 56: // '8'
                menuCursor++;
                if (menuCursor >= menuItems.length)
                    menuCursor = 0;
                break;
            case -5:
            case -6:
            case 53: // '5'
                processCommand();
                break;
            case -7:
                selectedIndex = 0;
                menuCursor = 0;
                menuItems = null;
                popState();
                break;
        }
    }

    void handleInfoKey(int i) {
        switch (i) {
            case -1:
            case 50: // '2'
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = menuItems.length - 1;
                break;

            case -2:
            case 56: // '8'
                menuCursor++;
                if (menuCursor >= menuItems.length)
                    menuCursor = 0;
                break;

            case -5:
            case -6:
            case 53: // '5'
                handleMenuChoice();
                break;

            case -7: 
                clearRound();
                break;
        }
    }
}
