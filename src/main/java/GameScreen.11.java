import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen for the collection, hero, task and story views. The advanceBy* handlers replace the
 * current op with an ACTION_GOTO_PAGE op whose target depends on a test.
 */
public class GameScreen implements Screen {
    static final int HEADER_H = 34;
    static final int SCROLL_ARROW_W = 14;
    static final int SCROLL_ARROW_H = 8;
    /**
     * Marker value for bestValue meaning the message timer has just been reset.
     */
    static final int minValue = 999;
    static final String pushEvent = "@";
    static final int ACTION_GOTO_PAGE = 37;
    static final int MENU_NEXT = 4;
    static GameScreen instance = null;
    static GameCanvas canvas = null;
    static long gold = 0L;
    static Vector itemList = null;
    static String pendingText = null;
    static String[] messageLines = null;
    static int menuCursor = 0;
    static int selectedIndex = 0;
    static Random random = new Random();
    static int animTick2 = 0;
    static int screenState = 0;
    static Image scrollArrowImage = null;
    static Image cursorImage4 = null;
    static Image leftRightArrowImage = null;
    static Image badgeImage2 = null;
    static Vector history = new Vector<>();
    static StorageMenu itemSelection = null;
    static Entity pendingAction = null;
    static int eventIndex = 0;
    static int dirFlag = 1;
    RecordTable[] actors;
    int barLength;
    int bCount;
    boolean hasLogMessage = false;
    int bestValue = minValue;
    boolean autoMove = false;
    int columnIndex = 0;
    int offsetY2 = 0;
    int selectedIndex2 = 0;
    int stateValue = 0;
    /**
     * Holds one slot per party member, so its length is always partySize.
     */
    BattleMonster[] leftButtons = new BattleMonster[partySize];
    Vector activeBlocks = new Vector<>();
    int[] actionFlags = null;
    int sessionId = 0;
    Vector achievements = new Vector<>();
    Vector listH = null;
    Vector currentPage = null;
    int menuPage = 0;
    Vector activeTasks = new Vector<>();
    String completedKey = "";
    Vector eventQueue = new Vector<>();
    Vector doneKeys = new Vector<>();
    int cursorIndex = -1;

    /**
     * Line-up view with the completion percentage in the header. actionFlags needs at least
     * monsterTable.length entries, because row i reads actionFlags[i].
     */
    void drawProgress(Graphics g) {
        int c = g.getColor();
        drawCheckerboard(g);
        g.setColor(255, 255, 255);
        int fHei = GameCanvas.smallFont.getHeight();
        drawPanel(g, 0, 0, canvas.getWidth(), HEADER_H, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        String str = new StringBuffer("当前图鉴完成度")
                .append(countOccupiedCells() * 100 / actionFlags.length)
                .append("%").toString();
        GraphicsUtil.drawClippedShadowText(g, str, (canvas.getWidth() - GameCanvas.smallFont.stringWidth(str)) / 2, (HEADER_H - fHei) / 2,
                169, 212, 251, 2, 42, 80, GameCanvas.smallFont, 0);
        int pW = canvas.getWidth() - 20;
        int pH = canvas.getHeight() / 3 * 2 + 20;
        int pX = (canvas.getWidth() - pW) / 2;
        int pY = (canvas.getHeight() - pH) / 3 * 2;
        drawPanel(g, pX, pY, pW, pH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        int len = BattleMonster.monsterTable.length;
        // Number of text rows that fit in the panel. With pH 220 and fHei 16, 13 rows show.
        int dRec = pH / fHei;
        int startRec;
        int endRec;
        // The view starts at row 0 until the cursor passes the last visible row. After that the
        // cursor stays on the bottom row: with dRec 10 and selectedIndex2 14, rows 5 to 14 are
        // drawn. endRec is then capped at len.
        if (selectedIndex2 < dRec) {
            startRec = 0;
            endRec = selectedIndex2;
            if (startRec + dRec < len) {
                endRec = startRec + dRec;
            } else {
                endRec = len;
            }
        } else {
            startRec = (selectedIndex2 - (dRec - 1));
            endRec = (dRec - 1);
            if ((startRec + dRec) < len) {
                endRec = (startRec + dRec);
            } else {
                endRec = len;
            }
        }
        int dy = (pY + 8);
        for (int i = startRec; i < endRec; i++) {
            if (selectedIndex2 == i) {
                // animTick2 / 6 % 2 flips between 0 and 1 every 6 ticks, so the cursor sways by 3
                // px.
                g.drawImage(cursorImage4, pX + (animTick2 / 6 % 2) * 3, dy + (fHei - cursorImage4.getHeight()) / 2, 0);
            }
            String s1 = new StringBuffer(String.valueOf(i + 1)).append(":").toString();
            // A zero flag marks an entry not yet met. Its name is hidden.
            if (actionFlags[i] == 0) {
                g.setColor(255, 255, 255);
                s1 = new StringBuffer(s1).append("??未知??").toString();
                GraphicsUtil.drawClippedShadowText(g, s1, (pW - GameCanvas.smallFont.stringWidth(s1)) / 2 + (pX + 3), dy, 255, 255, 255,
                        3, 65, 123, GameCanvas.smallFont, 0);
            } else {
                g.setColor(255, 0, 0);
                s1 = new StringBuffer(s1)
                        .append(String.valueOf(BattleMonster.getMonsterName(i, this))).toString();
                GraphicsUtil.drawClippedShadowText(g, s1, (pW - GameCanvas.smallFont.stringWidth(s1))
                        / 2 + (pX + 3), dy, 255, 0, 0, 64, 0, 0, GameCanvas.smallFont, 0);
            }
            dy += fHei;
        }
        // Up and down arrows appear only when rows are hidden above or below the window. ">> 1"
        // binds looser than "-", so the arrow is centred.
        if (startRec > 0) {
            GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, canvas.getWidth() - SCROLL_ARROW_W >> 1,
                    pY - 6 - (animTick2 / 6 % 2) * 2, SCROLL_ARROW_W, SCROLL_ARROW_H, 0);
        }
        if (endRec < len) {
            GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, canvas.getWidth() - SCROLL_ARROW_W >> 1,
                    pY + (pH - (animTick2 / 6 % 2) * 2), SCROLL_ARROW_W, SCROLL_ARROW_H, 1);
        }
        g.setColor(c);
        drawCornerIcons(g, true, true);
    }

    /**
     * Jumps to page pageSize if activeBlocks holds at least total entries, else to page index. The
     * current op is cleared before the jump runs.
     */
    void advanceTask(ListEntry op) {
        int i4 = op.total;
        int i1 = op.pageSize;
        int i2 = op.index;
        ListEntry nOp = activeBlocks.size() >= i4 ? new ListEntry(ACTION_GOTO_PAGE, i1)
                : new ListEntry(ACTION_GOTO_PAGE, i2);
        clearCurrent((Entity) op);
        executeAction(nOp);
    }

    // True only for a living monster that is not yet placed in leftButtons.
    boolean isInParty(BattleMonster mon) {
        boolean flag = false;
        if (mon != null && mon.isAlive) {
            int len = leftButtons.length;
            for (int i = 0; i < len; i++) {
                if (mon == leftButtons[i]) {
                    return flag;
                }
            }
            flag = true;
        }
        return flag;
    }

    int countLearned(BattleMonster mon) {
        int count = 0;
        for (int i = 0; i < mon.skillSlots.length; i++) {
            // A first column of -1 marks an empty skill slot.
            if (mon.skillSlots[i][0] != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * When a queued op exists (set by queueBattle), the script goes on past it. Otherwise the
     * screen is popped.
     */
    void resume() {
        if (pendingAction != null) {
            clearCurrent(pendingAction);
            advancePage();
        } else {
            popScreen();
        }
    }

    /**
     * Records the key "pageSize&index" (pageSize 3, index 7 gives "3&7") at most once, then moves
     * the script on.
     */
    void recordVisitedKey(Entity op) {
        int i1 = ((ListEntry) op).pageSize;
        int i4 = ((ListEntry) op).index;
        boolean contain = false;
        int len = doneKeys.size();
        for (int i = 0; i < len; i++) {
            if ((((String) doneKeys.elementAt(i)))
                    .equals(String.valueOf(String.valueOf(new StringBuffer("").append(i1).append("&").append(i4))))) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            doneKeys.addElement(String.valueOf(String.valueOf(new StringBuffer("").append(i1).append("&")
                    .append(i4))));
        }
        clearCurrent(op);
        advancePage();
    }

    /** Renders the hero list and the selected hero's equipment. */
    void drawHeroList(Graphics g) {
        drawCheckerboard(g);
        int c = g.getColor();
        int dx = 0;
        int dy = 0;
        g.setColor(255, 255, 255);
        int fontHei = GameCanvas.smallFont.getHeight();
        int len = activeBlocks.size();
        // bottom panel shows the selected hero's equipment
        int infoH = fontHei * 3 + 5;
        int listH = canvas.getHeight() - infoH - 5;
        int pw = canvas.getWidth() - 20;
        int px = (canvas.getWidth() - pw) / 2;
        drawPanel(g, px, 2, pw, listH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        int startRec, endRec;
        // Uses the same window rule as drawProgress, driven by selectedIndex2.
        if (len > 0) {
            int dRec = listH / fontHei;
            if (selectedIndex2 < dRec) {
                startRec = 0;
                endRec = selectedIndex2;
                if (startRec + dRec < len) {
                    endRec = startRec + dRec;
                } else {
                    endRec = len;
                }
            } else {
                startRec = (selectedIndex2 - (dRec - 1));
                endRec = (dRec - 1);
                if ((startRec + dRec) < len) {
                    endRec = (startRec + dRec);
                } else {
                    endRec = len;
                }
            }
            dy = 12;
            for (int i = startRec; i < endRec; i++) {
                BattleMonster mon = (BattleMonster) activeBlocks.elementAt(i);
                // The cursor shows only in screen states 27 and 28.
                if (selectedIndex2 == i && (screenState == 27 || screenState == 28)) {
                    g.drawImage(cursorImage4, px + (animTick2 / 6 % 2) * 3, dy + (fontHei - cursorImage4.getHeight()) / 2, 0);
                }
                String s1 = String.valueOf(cardName(mon, true));
                s1 = new StringBuffer(String.valueOf(s1)).append(" LV:").append(mon.turnCount).toString();
                g.setColor(255, 255, 255);
                GraphicsUtil.drawOutlinedText(canvas, g, s1, px + 6 + 12, dy, 0);
                if (itemSelection != null) {
                    int ptId = itemSelection.selectedItem.index;
                    String str2 = "";
                    ItemTable.getSubIndex(ptId, this);
                    // An item flagged by isSoldOut fits only a hero whose bonus stat equals the
                    // item's sub index, or is -1. Any other equippable item always fits.
                    if (ItemTable.isEquippable(ptId, this)) {
                        if (ItemTable.isSoldOut(ptId, this)) {
                            if (BattleMonster.getMonsterBonusStat(mon.templateIndex, this) == ItemTable
                                    .getSubIndex(ptId, this)
                                    || BattleMonster.getMonsterBonusStat(mon.templateIndex, this) == -1) {
                                str2 = "可以装";
                            } else {
                                str2 = "无法装";
                            }
                        } else {
                            str2 = "可以装";
                        }
                        g.setColor(255, 255, 255);
                        GraphicsUtil.drawOutlinedText(canvas, g, str2, px + 6 + 14
                                + GameCanvas.smallFont.stringWidth(s1), dy, 0);
                    }
                }
                dy += fontHei;
            }
            if (startRec > 0) {
                GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage,
                        canvas.getWidth() - 14 >> 1, -4 - (animTick2 / 6 % 2) * 2, 14, 8, 0);
            }
            if (endRec < len) {
                GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage,
                        canvas.getWidth() - 14 >> 1, 2 + listH - (animTick2 / 6 % 2) * 2, 14, 8, 1);
            }
        } else {
            GraphicsUtil.drawOutlinedText(canvas, g, "无战士", ((pw - GameCanvas.smallFont.stringWidth("无战士")) >> 1) + px, 22, 0);
        }
        dx = 0;
        dy = canvas.getHeight() - infoH;
        drawPanel(g, dx, dy, canvas.getWidth(), infoH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        // With entries present, selectedIndex2 must lie below activeBlocks.size() for this lookup.
        if (len > 0) {
            dy += 10;
            BattleMonster mon = (BattleMonster) activeBlocks.elementAt(selectedIndex2);
            g.setColor(255, 255, 255);
            GraphicsUtil.drawOutlinedText(canvas, g, "武器：", dx + 6 + 10, dy, 0);
            dx += 6 + 10 + 5 + GameCanvas.smallFont.stringWidth("武器:");
            if (mon.equipWeapon != null) {
                GraphicsUtil.drawSpriteCell(canvas, g, ItemTable.getRecord(
                        mon.equipWeapon.index, this), dx, dy, 16, 16, ItemTable
                        .getItemValue(mon.equipWeapon.index, this));
                g.drawImage(instance.backBuffer, dx, dy, 0);
                dx += 18;
                int[] transTileArray = ItemTable.getArray(mon.equipWeapon.index, this);
                g.setColor(transTileArray[0], transTileArray[1], transTileArray[2]);
                GraphicsUtil.drawOutlinedText(canvas, g, ItemTable.getDesc(mon.equipWeapon,
                        mon.equipWeapon.index, this), dx, dy, 0);
            } else {
                GraphicsUtil.drawOutlinedText(canvas, g, "无装备", dx, dy, 0);
            }
            // At most two extra slot rows are shown, however many sbidSlots the hero has.
            for (int i = 0; i < 2 && i < mon.sbidSlots.length; i++) {
                dy += fontHei;
                GraphicsUtil.drawOutlinedText(canvas, g, new StringBuffer(String.valueOf(
                        ItemTable.getItemName(mon.sbidSlots[i]))).append("：").toString(), 6 + 10, dy, 0);
                dx = 6 + 10 + 5 + GameCanvas.smallFont.stringWidth(new StringBuffer(String.valueOf(ItemTable.getItemName(mon.sbidSlots[i])))
                        .append(":").toString());
                // findSlot maps the slot id to the equipArmor position read here.
                int arrSub = BattleMonster.findSlot(mon, mon.sbidSlots[i]);
                if (mon.equipArmor[arrSub] != null) {
                    GraphicsUtil.drawSpriteCell(canvas, g, ItemTable.getRecord(mon.equipArmor[arrSub].index,
                            this), dx, dy, 16, 16, ItemTable.getItemValue(mon.equipArmor[arrSub].index,
                            this));
                    g.drawImage(instance.backBuffer, dx, dy, 0);
                    dx += 18;
                    int[] transTileArray = ItemTable.getArray(mon.equipArmor[arrSub].index, this);
                    g.setColor(transTileArray[0], transTileArray[1], transTileArray[2]);
                    GraphicsUtil.drawOutlinedText(canvas, g, ItemTable.getDesc(mon.equipArmor[arrSub],
                            mon.equipArmor[arrSub].index, this), dx, dy, 0);
                } else {
                    GraphicsUtil.drawOutlinedText(canvas, g, "无装备", dx, dy, 0);
                }
            }
        }
        g.setColor(c);
        drawCornerIcons(g, true, true);
    }

    /**
     * pointsX holds item ids and pointsY the matching counts. The two arrays are read in parallel,
     * so pointsY must be at least as long.
     */
    void consumeItems(ListEntry op) {
        int[] selectIds = op.pointsX;
        int[] counts = op.pointsY;
        for (int i = 0; i < selectIds.length; i++) {
            int ptId = selectIds[i];
            Vector vItem = slotsFor(ItemTable.getSubIndex(ptId, this));
            int subIndex = ItemTable.getSubIndex(ptId, this);
            // Droppable items, and items whose sub-index name contains "任务道具", are stacks: their
            // level is lowered by the count. The stack is removed once it reaches 0 or less. Other
            // items are removed one entry per unit.
            if (ItemTable.isDroppable(ptId, instance)
                    || (ItemTable.getItemName(subIndex)).indexOf("任务道具") != -1) {
                ItemTable item = findEntry(slotsFor(subIndex), ptId);
                if (item != null) {
                    item.level -= counts[i];
                    if (item.level <= 0) {
                        slotsFor(subIndex).removeElement(item);
                    }
                }
            } else {
                for (int j = 0; j < counts[i]; j++) {
                    removeEntry(vItem, ptId);
                }
            }
        }
        clearCurrent((Entity) op);
        advancePage();
    }

    void onIdle() {
    }

    /**
     * Adds the id to eventQueue once. Ids are stored as decimal strings, and every element is
     * parsed back with parseInt, so a non-numeric entry would throw.
     */
    void recordSeenId(Entity op) {
        int i = ((ListEntry) op).total;
        boolean contain = false;
        int len = eventQueue.size();
        for (int j = 0; j < len; j++) {
            if (i == Integer.parseInt((String) (eventQueue.elementAt(j)))) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            eventQueue.addElement(String.valueOf(String.valueOf(new StringBuffer("").append(i))));
        }
        clearCurrent(op);
        advancePage();
    }

    void drawBackdrop2(Graphics g) {
        // Each call picks one of three backdrops at random: the scene, solid white or solid black.
        int sel = GraphicsUtil.randomIndex(random, 3);
        int c = g.getColor();
        if (sel == 0) {
            if (barLength == 2) {
                drawFrame(g);
            } else {
                if (BigWorldMap.currentMap != null) {
                    BigWorldMap.currentMap.render(g);
                }
            }
        } else if (sel == 1) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        } else if (sel == 2) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        g.setColor(c);
    }

    /**
     * Goes to page pageSize when hasMaterials accepts the id and count arrays, else to page index.
     */
    void advanceByItems(ListEntry op) {
        int[] cIds = op.pointsX;
        int[] counts = op.pointsY;
        int i1 = op.pageSize;
        int i4 = op.index;
        ListEntry op1 = hasMaterials(cIds, counts) ? new ListEntry(ACTION_GOTO_PAGE, i1)
                : new ListEntry(ACTION_GOTO_PAGE, i4);
        clearCurrent((Entity) op);
        executeAction(op1);
    }

    void openTaskMenu() {
        // Saves the current state before switching to the task menu (state 27). For example, state
        // 5 is saved as "5@0".
        String strPush = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(screenState)).append(pushEvent)
                .append(0)));
        history.addElement(strPush);
        selectedIndex2 = 0;
        screenState = 27;
    }

    /**
     * Appends "*id&" to completedKey once, building keys like "*3&*12&". The closing "&" keeps
     * "*1&" from matching inside "*12&".
     */
    void markLayerCompleted(Entity op) {
        int i4 = ((ListEntry) op).total;
        if (completedKey.indexOf(String.valueOf(String.valueOf(new StringBuffer("*").append(i4).append("&")))) == -1) {
            completedKey = String
                    .valueOf(String
                            .valueOf(String
                                    .valueOf(String.valueOf(new StringBuffer(String.valueOf(completedKey)).append("*")
                                            .append(i4).append("&")))));
        }
        // Then drops the item lists of every achievement and every actor.
        int size = achievements.size();
        for (int i = 0; i < size; i++) {
            RecordTable layer = (RecordTable) (achievements.elementAt(i));
            if (layer != null) {
                layer.items = null;
            }
        }
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].items = null;
                }
            }
        }
        clearCurrent(op);
        advancePage();
    }

    void drawTaskMenu(Graphics g) {
        drawCheckerboard(g);
        drawFrame(g);
        canvas.getWidth();
        String[] menuItem = new String[3];
        menuItem[0] = "剧情任务";
        menuItem[1] = "赏金任务";
        menuItem[2] = "取消";
        int menuWid = GameCanvas.smallFont.stringWidth("剧情任务");
        // The width is twice that of the first label. The height is one font row per entry plus 20
        // px.
        menuWid *= 2;
        int menuHei = GameCanvas.smallFont.getHeight() * menuItem.length + 20;
        drawOptionMenu(g, menuItem, canvas.getWidth() - menuWid >> 1, canvas.getHeight() - menuHei >> 1,
                menuWid, menuHei, selectedIndex, null);
        drawCornerIcons(g, true, true);
    }

    /**
     * Goes to page extra if hasItems(pageSize, index) holds, else to page tag.
     */
    void advanceByLevel(ListEntry op) {
        int i1 = op.pageSize;
        int i2 = op.index;
        int i3 = op.extra;
        int i4 = op.tag;
        ListEntry op1;
        op1 = hasItems(i1, i2) ? new ListEntry(ACTION_GOTO_PAGE, i3) : new ListEntry(ACTION_GOTO_PAGE, i4);
        clearCurrent((Entity) op);
        executeAction(op1);
    }

    void cycleTaskStep() {
        if (listH != null) {
            if (listH.size() > 0) {
                // listH must hold at least three elements. Element 2 is reset to "0" before the
                // next page is fetched.
                listH.removeElementAt(2);
                listH.insertElementAt("0", 2);
                menuPage = MENU_NEXT;
                currentPage = nextPage();
                if (currentPage != null) {
                    // History is pushed only when a next page exists.
                    String strPush = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(screenState)).append(pushEvent).append(0)));
                    history.addElement(strPush);
                    processQueue(currentPage);
                }
            }
        }
    }

    void queueBattle(Entity op) {
        // The op is kept so resume and reload can continue the script after state 6.
        pendingAction = op;
        screenState = 6;
    }

    void drawTaskBoard(Graphics g) {
        int c = g.getColor();
        drawCheckerboard(g);
        drawFrame(g);
        g.setColor(255, 255, 255);
        int fontHei = GameCanvas.smallFont.getHeight();
        drawPanel(g, 0, 0, canvas.getWidth(), 34, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        String str = "剧情任务";
        if (screenState == 108) {
            str = "战役系任务";
        } else if (screenState == 106) {
            str = "赏金任务";
        } else if (screenState == 107) {
            str = "历史系任务";
        }

        GraphicsUtil.drawOutlinedText(canvas, g, str, (canvas.getWidth() - GameCanvas.smallFont.stringWidth(str)) / 2,
                (34 - fontHei) / 2, 0);
        int pH = canvas.getHeight() / 3 * 2;
        int pW = canvas.getWidth() - 20;
        int pX = (canvas.getWidth() - pW) / 2;
        int pY = (canvas.getHeight() - pH) / 3 * 2;
        drawPanel(g, pX, pY, pW, pH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        Vector plist1 = null;
        // State 39 lists activeTasks. Every other state lists tasks filtered by the state value.
        if (screenState != 39) {
            plist1 = filterSkillsByType(screenState);
        } else {
            plist1 = activeTasks;
        }
        int len = plist1.size();
        if (len > 0) {
            int dRec = pH / fontHei;
            int startRec, endRec;
            // Uses the same window rule as drawProgress, driven by menuCursor.
            if (menuCursor < dRec) {
                startRec = 0;
                endRec = menuCursor;
                if (startRec + dRec < len) {
                    endRec = startRec + dRec;
                } else {
                    endRec = len;
                }
            } else {
                startRec = (menuCursor - (dRec - 1));
                endRec = (dRec - 1);
                if ((startRec + dRec) < len) {
                    endRec = (startRec + dRec);
                } else {
                    endRec = len;
                }
            }
            int dy = (pY + 10);
            g.setColor(255, 255, 255);
            for (int i = startRec; i < endRec; i++) {
                if (menuCursor == i) {
                    g.drawImage(cursorImage4, pX + 10
                            + (animTick2 / 6 % 2) * 3, dy + (fontHei - cursorImage4.getHeight()) / 2, 0);
                }
                TaskEntry task = (TaskEntry) plist1.elementAt(i);
                String name = TaskEntry.getTaskName(task.id, this);
                GraphicsUtil.drawOutlinedText(canvas, g, name, (pW - (GameCanvas.smallFont.stringWidth(name)
                        + 12)) / 2 + (pX + 3), dy, 0);
                // started tasks get a badge after their name
                if (task.started) {
                    GraphicsUtil.drawSpriteCell(canvas, g, badgeImage2, pX + 3 + (pW - (GameCanvas.smallFont
                            .stringWidth(name) + 8))
                            / 2 + GameCanvas.smallFont.stringWidth(name), dy,
                            12, 12,
                            1);
                }
                dy += fontHei;
            }
            if (startRec > 0) {
                GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage,
                        canvas.getWidth() - 14 >> 1, pY - 6 - (animTick2 / 6 % 2) * 2, 14, 8, 0);
            }
            if (endRec < len) {
                GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage,
                        canvas.getWidth() - 14 >> 1, pY + (pH - (animTick2 / 6 % 2) * 2), 14, 8, 1);
            }
        } else {
            GraphicsUtil.drawOutlinedText(canvas, g, "暂无！", canvas
                    .getWidth()
                    - GameCanvas.smallFont.stringWidth("暂无！") >>
                    1, canvas.getHeight() - GameCanvas.smallFont.getHeight() >>
                    1, 0);
        }
        g.setColor(c);
        drawCornerIcons(g, true, true);
    }

    void advanceByValue(ListEntry op) {
        int i = op.total;
        int i1 = op.pageSize;
        int i4 = op.index;
        ListEntry op1;
        // Tests hasItems with a count of 1 for the id in total.
        op1 = hasItems(i, 1) ? new ListEntry(ACTION_GOTO_PAGE, i1) : new ListEntry(ACTION_GOTO_PAGE, i4);
        clearCurrent((Entity) op);
        executeAction(op1);
    }

    /**
     * Runs once per tick. It takes the next queued line when none is showing, and clears
     * everything once the queue is empty. bestValue is the display timer: values below 0 climb by
     * 2 per tick, others by 1. A line is dropped once the timer has left minValue and reached 25.
     * Starting from -10, that takes 5 + 25 = 30 ticks.
     */
    void updateMessage2() {
        if (pendingText != null || itemList != null) {
            if (pendingText == null) {
                if (itemList.size() > 0) {
                    pendingText = (String) itemList.elementAt(0);
                    bestValue = minValue;
                    itemList.removeElementAt(0);
                } else {
                    itemList = null;
                    pendingText = null;
                    messageLines = null;
                    hasLogMessage = false;
                    bestValue = minValue;
                }
            } else {
                if (bestValue != minValue && bestValue >= 25) {
                    pendingText = null;
                    messageLines = null;
                    bestValue = minValue;
                } else {
                    if (bestValue < 0) {
                        bestValue += 2;
                    } else {
                        bestValue += 1;
                    }
                }
            }
        }
    }

    /**
     * Turns autoMove on after moving the script past op, if one is given. The column and vertical
     * offset restart at 0.
     */
    public void openScreen(Entity op) {
        if (op != null) {
            clearCurrent(op);
            advancePage();
        }
        columnIndex = 0;
        offsetY2 = 0;
        autoMove = true;
    }

    void drawStoryPanel(Graphics g) {
        drawCheckerboard(g);
        int fontHei = GameCanvas.smallFont.getHeight();
        int pw = canvas.getWidth() - 10;
        int ph = canvas.getHeight() - 20;
        int px = canvas.getWidth() - pw >> 1;
        int py = canvas.getHeight() - ph >> 1;
        drawPanel(g, px, py, pw, ph, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        int c = g.getColor();
        g.setColor(255, 255, 255);
        // Story text is read from "/task/<sessionId>" and wrapped only once, while wrappedLines is
        // null. Set it back to null to load other text. The first character of the resource is
        // skipped.
        if (GeneralMenuScreen.wrappedLines == null) {
            String cont = canvas.readTextResource(
                    new StringBuffer("/task/").append(String.valueOf(sessionId))
                            .toString());
            GeneralMenuScreen.wrappedLines = GraphicsUtil.wrapText(cont.substring(1, cont.length()),
                    canvas.getWidth() - 28, canvas);
            GeneralMenuScreen.scrollOffset = 0;
        }
        if (GeneralMenuScreen.scrollOffset > 0) {
            GraphicsUtil.drawSpriteCell(canvas, g, leftRightArrowImage, px + (animTick2 / 4 % 2) * 2,
                    py + (ph - leftRightArrowImage.getHeight() >> 1),
                    8, 14, 0);
        }
        // The right arrow shows until the last wrapped line is at the top of the view.
        if (GeneralMenuScreen.scrollOffset < GeneralMenuScreen.wrappedLines.length - 1) {
            GraphicsUtil.drawSpriteCell(canvas, g, leftRightArrowImage, canvas.getWidth() - 8 - (animTick2 / 4 % 2) * 2,
                    py + (ph - leftRightArrowImage.getHeight() >> 1),
                    8, 14, 1);
        }
        // rowP is the pixel space left under the whole rows. Half of it is added above the text to
        // centre it: with ph 200 and fontHei 16, 12 rows fit, 5 px are left, and the shift is 2
        // px.
        int rowH = (ph - 3) / fontHei;
        int rowP = ph - 3 - rowH * fontHei;
        for (int i = 0; i < rowH; i++) {
            if (GeneralMenuScreen.scrollOffset + i < GeneralMenuScreen.wrappedLines.length) {
                GraphicsUtil.drawOutlinedText(canvas, g, GeneralMenuScreen.wrappedLines[GeneralMenuScreen.scrollOffset + i],
                        px + 14, py + 10 + i * fontHei + (rowP / 2), 0);
            }
        }
        g.setColor(c);
        drawCornerIcons(g, true, true);
    }

    void advanceByRank(ListEntry op) {
        int i1 = op.total;
        int i4 = op.pageSize;
        int i2 = op.index;
        ListEntry op1;
        // Goes to page pageSize if meetsRequirement(total) holds, else to page index.
        op1 = meetsRequirement(i1) ? new ListEntry(ACTION_GOTO_PAGE, i4) : new ListEntry(ACTION_GOTO_PAGE, i2);
        clearCurrent((Entity) op);
        executeAction(op1);
    }

    void reload() {
        // Images are released before the script goes on, or before the screen is popped when no op
        // is queued.
        BattleMonster.releaseAllImages();
        if (pendingAction != null) {
            clearCurrent(pendingAction);
            advancePage();
        } else {
            popScreen();
        }
    }

    /**
     * Same as openScreen, but leaves autoMove off.
     */
    public void closeScreen(Entity op) {
        if (op != null) {
            clearCurrent(op);
            advancePage();
        }
        columnIndex = 0;
        offsetY2 = 0;
        autoMove = false;
    }

    void drawSideBars(Graphics g) {
        int c = g.getColor();
        // Fills bars eventIndex pixels wide at both side edges, in the current colour.
        g.fillRect(0, 0, eventIndex, canvas.getHeight());
        g.fillRect(canvas.getWidth() - eventIndex, 0, eventIndex, canvas.getHeight());
        g.setColor(c);
    }

    void deductGold(ListEntry op) {
        int i4 = op.total;
        // Gold is clamped at 0. The message still shows the full amount: with 30 gold and a cost
        // of 50, gold becomes 0 and the message reads 50.
        gold -= (long) i4;
        if (gold < 0) {
            gold = 0L;
        }
        clearCurrent((Entity) op);
        LabelItem jl;
        jl = new LabelItem(5, String.valueOf(String.valueOf(new StringBuffer("失去")
                .append(i4).append("金币"))), null);
        // Unlike the other handlers, this one ends by showing a message rather than calling
        // advancePage.
        showMessage(jl.label, jl);
    }

}
