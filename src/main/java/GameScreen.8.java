import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen {
    static GameCanvas canvas = null;
    static int tickCount = 0;
    static Vector itemList = null;
    int offsetX;
    static String pendingText = null;
    static String[] messageLines = null;
    static int menuCursor = 0;
    static int selectedIndex = 0;
    static Random random = new Random();
    TileMap map = new TileMap();
    Image hoverImage = null;
    static int viewCols = 8;
    static int viewRows = 9;
    static int animTick2 = 0;
    int offsetY;
    static int screenState = 0;
    static String[] chatLines = null;
    boolean hasLogMessage = false;
    boolean screenShake = false;
    String caption;
    String[] captions;
    boolean hasImage;
    int listY;
    int tabIndex;
    static int chatLine = 0;
    static Message[] itemDefs = null;
    static Vector history = new Vector();
    static StorageMenu itemSelection = null;
    HomeScreen backdrop;
    int mode;
    int stepCount;
    int waitTicks;
    int charIndex2;
    int markerIndex;
    int lineHeight = 26;
    int columnIndex = 0;
    int offsetY2 = 0;
    boolean boardReady = true;
    int drawCols = 10;
    int drawRows = 11;
    int lastX = 0;
    int lastY = 0;
    static Entity pendingAction = null;
    int camX = 0;
    int camY = 0;
    static int eventIndex = 0;
    static int delay = 0;
    static int returnState = 0;
    static int cursorMode = 1;
    int cameraX = 10;
    int cameraY = 10;
    int targetX = 0;
    int targetY = 0;
    BattleMonster activeBlock;
    int selectedIndex2 = 0;
    int selectedIndex4 = 0;
    BattleMonster hero;
    int ctrlCount = 0;
    int cooldown = 0;
    int nextState = 0;
    Vector activeBlocks = new Vector();
    Vector dirtyUnits = new Vector();
    int scrollOffset = 0;
    int counter = 0;
    boolean gameWon = false;
    BattleController combatEngine = null;
    int starCount = 0;
    Vector currentPage = null;
    int menuRow = 0;
    PatrolActor activeMember = null;
    int countdown = 0;
    Vector activeTasks = new Vector();
    Vector choiceList = new Vector();
    int boughtSlot = -1;
    AnimationData backdropTile = null;
    int dialogIndex;
    int cursorIndex = -1;
    int extraCount = 0;
    int subX = 0;
    int cameraY2 = 0;

    void handleAction(int key) {
        // Most states run their own handler and then the shared handleKey. States 2, 72 and 98 do
        // not call handleKey, and unlisted states ignore the key.
        switch (screenState) {
            case 2:
                handleFieldKey(key, activeMember);
                break;
            case 3:
                checkScriptLength(key);
                handleKey(key);
                break;
            case 7:
                handleMessageKey(key);
                handleKey(key);
                break;
            case 8:
                handleMessageBoxKey(key);
                handleKey(key);
                break;
            case 12:
                handleListKey(key);
                handleKey(key);
                break;
            case 13:
                handleSkillKey(key);
                handleKey(key);
                break;
            case 16:
                getInfoPanel().handleBattleKey(key);
                handleKey(key);
                break;
            case 17:
                getInfoPanel().handleListKey(key);
                handleKey(key);
                break;
            case 18:
                getInfoPanel().handleResultKey(key);
                handleKey(key);
                break;
            case 19:
                getInfoPanel().handleMenuKey(key);
                handleKey(key);
                break;
            case 20:
                combatEngine.handleResultKey(key);
                handleKey(key);
                break;
            case 21:
            case 99:
                handleOptionKey(key);
                handleKey(key);
                break;
            case 22:
                handleMenuListKey(key);
                handleKey(key);
                break;
            case 23:
                handleHelpKey(key);
                handleKey(key);
                break;
            case 24:
                handleProgressKey(key);
                handleKey(key);
                break;
            case 27:
            case 28:
                handleHeroListKey(key);
                handleKey(key);
                break;
            case 29:
            case 30:
                handleInfoKey(key);
                handleKey(key);
                break;
            case 38:
                handleMenuKey(key);
                handleKey(key);
                break;
            case 39:
            case 106:
            case 107:
            case 108:
                handleTaskBoardKey(key);
                handleKey(key);
                break;
            case 41:
                handleNavKey(key);
                handleKey(key);
                break;
            case 72:
                BigWorldMap.currentMap.handleKey(key);
                break;
            case 74:
            case 75:
                itemSelection.handleKey(key);
                handleKey(key);
                break;
            case 78:
            case 79:
                MenuScreen.handleHelpKey(key);
                handleKey(key);
                break;
            case 80:
                MenuScreen.handleOptionsKey(key);
                handleKey(key);
                break;
            case 88:
                getInfoPanel().handleKey(key);
                handleKey(key);
                break;
            case 91:
                handleBackKey(key);
                handleKey(key);
                break;
            case 98:
                advanceMode(key);
                break;
            case 102:
                handleCacheKey(key);
                handleKey(key);
                break;
            case 103:
                handleAttrKey(key);
                handleKey(key);
                break;
            case 105:
                reload();
                handleKey(key);
                break;
            case 109:
                backdrop.onKey(key);
                handleKey(key);
                break;
            case 201:
                handleGiftKey(key);
                handleKey(key);
                break;
            default:
                break;
        }
    }

    void checkScriptLength(int key) {
        // The first call only sets cooldown to 5. Later calls pick the next state from whether the
        // current chat line is fully typed: 75 while characters remain, 99 once charIndex2 reaches
        // its length.
        if (cooldown < 5) {
            cooldown = 5;
        } else {
            int len = chatLines[chatLine].length();
            if (charIndex2 != len) {
                nextState = 75;
            } else {
                nextState = 99;
            }
        }
    }

    void scrollLeft(int step) {
        cameraX -= step;
        // cameraX is restored before returning, so a refused move leaves the position unchanged.
        if (cameraX < 0) {
            cameraX += step;
            return;
        }
        Rect rect = AnimationData.getFrameBox(getTileOf((RecordTable) activeMember), activeMember.animIndex, activeMember.frameIndex);
        // The move is kept only while the sprite's left edge stays past half the off-screen view
        // width plus one tile. Otherwise the step is undone at the end of the method.
        if (cameraX + rect.x >= (((viewCols * TileMap.tileWidth) - canvas.getWidth()) >> 1) + TileMap.tileWidth) {
            clampBoardPosition();
            // Near either map edge, cameraX keeps the move but the board is not panned. The view
            // stays at the border.
            if (cameraX - ((viewCols * TileMap.tileWidth) / 2) < TileMap.tileWidth || cameraX - ((viewCols * TileMap.tileWidth) / 2) >= ((map.columns * TileMap.tileWidth) - (viewCols * TileMap.tileWidth)) - TileMap.tileWidth) {
                return;
            }
            // While the buffer still has slack inside the centering margin, only the pixel offset
            // changes and no tiles are redrawn.
            if (camX + step <= ((canvas.getWidth() - (viewCols * TileMap.tileWidth)) / 2)) {
                camX += step;
                return;
            }
            int tempX = lastX - 1;
            if (tempX >= 0) {
                shiftTilesLeft(tempX);
                // Drawing a new column moves the drawn origin by one whole tile, so camX gives
                // back tileWidth. With a step of 4 and a tile width of 16, camX falls by 12.
                camX += step - TileMap.tileWidth;
                return;
            }
            return;
        }
        cameraX += step;
    }

    void scrollUp(int step) {
        cameraY -= step;
        if (cameraY < 0) {
            cameraY += step;
            return;
        }
        Rect rect = AnimationData.getFrameBox(getTileOf((RecordTable) activeMember), activeMember.animIndex, activeMember.frameIndex);
        if (cameraY + rect.y >= (((viewRows * TileMap.tileHeight) - canvas.getHeight()) >> 1) + TileMap.tileHeight) {
            clampBoardPosition();
            if (cameraY - ((viewRows * TileMap.tileHeight) / 2) < TileMap.tileHeight || cameraY - ((viewRows * TileMap.tileHeight) / 2) >= ((map.rows * TileMap.tileHeight) - (viewRows * TileMap.tileHeight)) - TileMap.tileHeight) {
                return;
            }
            if (camY + step <= ((canvas.getHeight() - (viewRows * TileMap.tileHeight)) / 2)) {
                camY += step;
                return;
            }
            int tempY = lastY - 1;
            if (tempY >= 0) {
                shiftTilesUp(tempY);
                camY += step - TileMap.tileHeight;
                return;
            }
            return;
        }
        cameraY += step;
    }

    void scrollRight(int step) {
        cameraX += step;
        // Refuses moves past the last column, keeping cameraX at most (map.columns-1) tiles.
        if (cameraX > (map.columns * TileMap.tileWidth) - TileMap.tileWidth) {
            cameraX -= step;
            return;
        }
        Rect rect = AnimationData.getFrameBox(getTileOf((RecordTable) activeMember), activeMember.animIndex, activeMember.frameIndex);
        // Also refuses a move that would push the sprite's right edge into the border band. The
        // step is undone, mirroring scrollLeft.
        if (cameraX + rect.x + rect.width > ((map.columns * TileMap.tileWidth) - TileMap.tileWidth) - (((viewCols * TileMap.tileWidth) - canvas.getWidth()) >> 1)) {
            cameraX -= step;
            return;
        }
        clampBoardPosition();
        if (cameraX - ((viewCols * TileMap.tileWidth) / 2) <= TileMap.tileWidth || cameraX - ((viewCols * TileMap.tileWidth) / 2) > ((map.columns * TileMap.tileWidth) - (viewCols * TileMap.tileWidth)) - TileMap.tileWidth) {
            return;
        }
        if (camX - step + (drawCols * TileMap.tileWidth) < canvas.getWidth() - ((canvas.getWidth() - (viewCols * TileMap.tileWidth)) / 2)) {
            int tempX = lastX + 1;
            if (drawCols + tempX <= map.columns) {
                shiftTilesRight(tempX);
                // Mirror of the left case: after a new column is drawn, camX moves by the step
                // less tileWidth.
                camX -= step - TileMap.tileWidth;
                return;
            }
            return;
        }
        camX -= step;
    }

    void scrollDown(int step) {
        cameraY += step;
        if (cameraY > (map.rows * TileMap.tileHeight) - TileMap.tileHeight) {
            cameraY -= step;
        } else if (cameraY > ((map.rows * TileMap.tileHeight) - TileMap.tileHeight) - (((viewRows * TileMap.tileHeight) - canvas.getHeight()) >> 1)) {
            cameraY -= step;
        } else {
            clampBoardPosition();
            if (cameraY - ((viewRows * TileMap.tileHeight) / 2) <= TileMap.tileHeight || cameraY - ((viewRows * TileMap.tileHeight) / 2) > ((map.rows * TileMap.tileHeight) - (viewRows * TileMap.tileHeight)) - TileMap.tileHeight) {
                return;
            }
            if (camY - step + (drawRows * TileMap.tileHeight) < canvas.getHeight() - ((canvas.getHeight() - (viewRows * TileMap.tileHeight)) / 2)) {
                int tempY = lastY + 1;
                if (drawRows + tempY <= map.rows) {
                    shiftTilesDown(tempY);
                    camY -= step - TileMap.tileHeight;
                    return;
                }
                return;
            }
            camY -= step;
        }
    }

    void pushState(int state) {
        // Each history entry is the previous state followed by "@0", so state 12 is stored as
        // "12@0".
        history.addElement(String.valueOf(String.valueOf(screenState)).concat("@0"));
        screenState = state;
        menuCursor = 0;
    }

    String getItemText(int key) {
        // indexOfItem must return a valid index into itemDefs.
        return itemDefs[indexOfItem(key)].text;
    }

    void updateCamera(int step) {
        // The pan ends only once both axes match. A pending action is then cleared and shown as a
        // page in state 4; otherwise play resumes.
        if (cameraX == targetX && cameraY == targetY) {
            if (pendingAction != null) {
                clearCurrent(pendingAction);
                screenState = 4;
                advancePage();
                return;
            }
            resumePlay();
            return;
        }
        // When less than one step remains, the exact remainder is scrolled. That lands on the
        // target, so the full-step branches below skip that axis; if the scroll was refused, a
        // full step is tried instead.
        if (Math.abs(targetX - cameraX) < step && cameraX - targetX != 0) {
            if (cameraX < targetX) {
                scrollRight(Math.abs(targetX - cameraX));
            } else {
                scrollLeft(Math.abs(targetX - cameraX));
            }
        }
        if (Math.abs(targetY - cameraY) < step && cameraY - targetY != 0) {
            if (cameraY < targetY) {
                scrollDown(Math.abs(targetY - cameraY));
            } else {
                scrollUp(Math.abs(targetY - cameraY));
            }
        }
        if (cameraX < targetX) {
            scrollRight(step);
        } else if (cameraX > targetX) {
            scrollLeft(step);
        }
        if (cameraY < targetY) {
            scrollDown(step);
        } else if (cameraY > targetY) {
            scrollUp(step);
        }
    }

    // Redraws the tile column that scrolls in on the right into the wrapping tile buffer.
    void shiftTilesRight(int tx) {
        int x;
        int y;
        lastX = tx;
        Graphics tileLayer = hoverImage.getGraphics();
        int rightSpace = drawCols - viewCols >> 1;
        for (x = 0; x < 1; x++) {
            for (y = 0; y < offsetY; y++) {
                // Buffer rows 0 to offsetY-1 hold the map rows that wrapped past the bottom of the
                // buffer. With drawRows 11 and offsetY 3, buffer row 0 gets map row lastY+8 and
                // buffer row 3 gets map row lastY.
                map.drawTile(tileLayer, offsetX * TileMap.tileWidth, y * TileMap.tileHeight, (drawCols - 1) + lastX, lastY + y + (drawRows - offsetY));
            }
        }
        for (x = 0; x < 1; x++) {
            for (y = offsetY; y < drawRows; y++) {
                // From offsetY down, buffer rows hold map rows starting at lastY. Together with
                // the loop above, this fills all drawRows rows of the new column.
                map.drawTile(tileLayer, offsetX * TileMap.tileWidth, y * TileMap.tileHeight, (drawCols - 1) + lastX, (y - offsetY) + lastY);
            }
        }
        // The slot index advances only after drawing. So offsetX always names the oldest buffer
        // column, which is the next one overwritten when scrolling right again.
        offsetX++;
        if (offsetX % drawCols == 0) {
            offsetX = 0;
        }
    }

    // Redraws the tile row that scrolls in at the bottom into the wrapping tile buffer.
    void shiftTilesDown(int ty) {
        int x;
        int y;
        lastY = ty;
        Graphics tileLayer = hoverImage.getGraphics();
        int bottomSpace = drawRows - viewRows >> 1;
        for (x = 0; x < offsetX; x++) {
            for (y = 0; y < 1; y++) {
                // Buffer columns left of offsetX hold the wrapped map columns. With drawCols 10
                // and offsetX 4, buffer column 0 gets map column lastX+6.
                map.drawTile(tileLayer, x * TileMap.tileWidth, offsetY * TileMap.tileHeight, lastX + x + (drawCols - offsetX), (drawRows - 1) + lastY);
            }
        }
        for (x = offsetX; x < drawCols; x++) {
            for (y = 0; y < 1; y++) {
                map.drawTile(tileLayer, x * TileMap.tileWidth, offsetY * TileMap.tileHeight, (x - offsetX) + lastX, (drawRows - 1) + lastY);
            }
        }
        offsetY++;
        if (offsetY % drawRows == 0) {
            offsetY = 0;
        }
    }

    // Redraws the tile column that scrolls in on the left into the wrapping tile buffer.
    void shiftTilesLeft(int tx) {
        int x;
        lastX = tx;
        // Going left, the slot just before the current origin is reused. The index must step back
        // first, wrapping to drawCols-1, and only then is the column drawn: the reverse order of
        // shiftTilesRight.
        offsetX--;
        if (offsetX < 0) {
            offsetX = drawCols - 1;
        }
        Graphics tileLayer = hoverImage.getGraphics();
        int rightSpace = drawCols - viewCols >> 1;
        for (x = 0; x < 1; x++) {
            for (int y = 0; y < offsetY; y++) {
                map.drawTile(tileLayer, offsetX * TileMap.tileWidth, y * TileMap.tileHeight, lastX, lastY + y + (drawRows - offsetY));
            }
        }
        for (x = 0; x < 1; x++) {
            for (int y2 = offsetY; y2 < drawRows; y2++) {
                map.drawTile(tileLayer, offsetX * TileMap.tileWidth, y2 * TileMap.tileHeight, lastX, (y2 - offsetY) + lastY);
            }
        }
    }

    // Redraws the tile row that scrolls in at the top into the wrapping tile buffer.
    void shiftTilesUp(int ty) {
        int x;
        lastY = ty;
        // As in shiftTilesLeft, the row origin steps back first, wrapping to drawRows-1, and then
        // the row is drawn into it.
        offsetY--;
        if (offsetY < 0) {
            offsetY = drawRows - 1;
        }
        Graphics tileLayer = hoverImage.getGraphics();
        int bottomSpace = drawRows - viewRows >> 1;
        for (x = 0; x < offsetX; x++) {
            for (int y = 0; y < 1; y++) {
                map.drawTile(tileLayer, x * TileMap.tileWidth, offsetY * TileMap.tileHeight, lastX + x + (drawCols - offsetX), lastY);
            }
        }
        for (x = offsetX; x < drawCols; x++) {
            for (int y2 = 0; y2 < 1; y2++) {
                map.drawTile(tileLayer, x * TileMap.tileWidth, offsetY * TileMap.tileHeight, (x - offsetX) + lastX, lastY);
            }
        }
    }

    String getLabel(int key) {
        return "";
    }

    void markTaskDone(int id) {
        int i;
        int cnt = activeTasks.size();
        // Only the first entry with a matching id is marked, as both done and started. An unknown
        // id changes nothing.
        for (i = 0; i < cnt; i++) {
            TaskEntry entry = (TaskEntry) activeTasks.elementAt(i);
            if (entry.id == id) {
                entry.done = true;
                entry.started = true;
                return;
            }
        }
        int cnt2 = choiceList.size();
        for (i = 0; i < cnt2; i++) {
            TaskEntry entry2 = (TaskEntry) choiceList.elementAt(i);
            if (entry2.id == id) {
                entry2.done = true;
                entry2.started = true;
                return;
            }
        }
    }

    boolean hasCreatureLevelAtLeast(int n) {
        // True if any active block's turnCount is at least n; false for an empty list.
        int cnt = activeBlocks.size();
        for (int i = 0; i < cnt; i++) {
            if (((BattleMonster) activeBlocks.elementAt(i)).turnCount >= n) {
                return true;
            }
        }
        return false;
    }

    boolean hasCreatureWithId(int id) {
        int cnt = activeBlocks.size();
        for (int i = 0; i < cnt; i++) {
            if (((BattleMonster) activeBlocks.elementAt(i)).templateIndex == id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        // After 999 the counter restarts at 0. The three-tick alternation used in state 95
        // therefore gets one short one-tick phase at 999.
        animTick2++;
        if (animTick2 >= 1000) {
            animTick2 = 0;
        }
        applyPendingDelay();
        // Cases that return skip updateTrail and the message log update below. Cases that break
        // reach both.
        switch (screenState) {
            case 1:
            case 94:
                cleanupNpcs();
                break;
            case 2:
                if (!boardReady) {
                    maybeTriggerNpc();
                }
                scrollBackground(canvas);
                cleanupNpcs();
                if (!finishItemScreen()) {
                    clearPendingBlocks();
                }
                updateAnimations();
                // random shake offsets in the range -2..2
                if (screenShake) {
                    columnIndex = GraphicsUtil.randomIndex(random, 2) == 0 ? 1 : -1;
                    columnIndex *= GraphicsUtil.randomIndex(random, 3);
                    offsetY2 = GraphicsUtil.randomIndex(random, 2) == 0 ? 1 : -1;
                    offsetY2 *= GraphicsUtil.randomIndex(random, 3);
                    subX = columnIndex;
                    cameraY2 = offsetY2;
                    break;
                }
                break;
            case 3:
                updateTypewriter();
                cleanupNpcs();
                break;
            case 5:
            case 6:
                updateFade();
                return;
            case 7:
                updateMessage();
                return;
            case 8:
                updateMessageBox();
                return;
            case 9:
                // In state 9, menuRow is the pan speed passed as the step.
                updateCamera(menuRow);
                break;
            case 10:
                // The wait ends on the first tick countdown drops below 0. Then either the pending
                // action's page opens or normal play resumes.
                countdown--;
                if (countdown < 0) {
                    if (pendingAction != null) {
                        clearCurrent(pendingAction);
                        advancePage();
                        break;
                    }
                    resumePlay();
                    break;
                }
                break;
            case 11:
                // Waits until eventIndex passes 5, then goes back to returnState. eventIndex is
                // not reset here, so entering state 11 needs it set low beforehand.
                eventIndex++;
                if (eventIndex <= 5) {
                    return;
                }
                screenState = returnState;
                return;
            case 12:
                if (!updateListScreen()) {
                    shiftColors(30);
                    return;
                }
                return;
            case 16:
                getInfoPanel().update();
                break;
            case 20:
                combatEngine.startAnimation();
                break;
            case 31:
            case 32:
                boolean skipPool;
                // Read before endBattle, so the check after it uses the state this tick began in.
                skipPool = screenState == 32;
                if (screenState == 31) {
                    // Only state 31 drops the pending text, log list and message lines. Unless the
                    // game was won, it also runs getMonsterSpeed for every unit in dirtyUnits.
                    pendingText = null;
                    itemList = null;
                    messageLines = null;
                    if (!gameWon) {
                        int cnt = dirtyUnits.size();
                        for (int i = 0; i < cnt; i++) {
                            BattleMonster.getMonsterSpeed(((BattleMonster) dirtyUnits.elementAt(i)).templateIndex, this);
                        }
                    }
                }
                endBattle();
                // In state 32, when anyFlagged(true) is false, the first active block is revived
                // with 1 hp. activeBlocks must then hold at least one element.
                if (skipPool && !anyFlagged(true)) {
                    BattleMonster subBlock = (BattleMonster) activeBlocks.elementAt(0);
                    subBlock.isAlive = true;
                    subBlock.hp = 1;
                }
                break;
            case 33:
                // starCount counts up through 21. Starting from 0, the animation ends on the 22nd
                // tick.
                if (starCount <= 20) {
                    starCount++;
                    break;
                } else {
                    endStarAnimation();
                    break;
                }
            case 34:
                getInfoPanel().updateControlAttempt();
                break;
            case 35:
                getInfoPanel().selectNextActor();
                break;
            case 36:
                evolveUnit();
                break;
            case 72:
                BigWorldMap.currentMap.update();
                break;
            case 86:
                cleanupNpcs();
                break;
            case 91:
                scrollCredits();
                return;
            case 95:
                // cursorIndex advances on alternate three-tick windows (ticks 0-2, 6-8, ...). The
                // banner ends once cursorIndex passes the frame count of animation 0.
                if ((animTick2 / 3) % 2 == 0) {
                    cursorIndex++;
                    if (cursorIndex > AnimationData.getFrameCount(backdropTile, 0)) {
                        endBanner();
                        break;
                    }
                }
                break;
            case 96:
                updateCutscene();
                break;
            case 97:
                updateMarquee();
                break;
            case 101:
                updateWave();
                break;
            case 104:
                getInfoPanel().updateAnimation();
                break;
            case 109:
                backdrop.reload();
                break;
        }
        updateTrail();
        // The message log only advances while no page is shown, or after the game is won. render
        // uses the same test to draw the message box.
        if (gameWon || currentPage == null || currentPage.size() <= 0) {
            updateMessageLog();
        }
    }

    void queueMessage(int stateId, int amount) {
        // The effect is placed at the active member's position and height.
        queueEffect(stateId, activeMember.posX, activeMember.posY, activeMember.height, 0, 3, amount);
    }

    void openDialog(Entity entry) {
        PatrolActor.startPause((PatrolActor) ((ListEntry) entry).listener, ((ListEntry) entry).total, entry);
        // In state 86, reset only runs cleanupNpcs.
        screenState = 86;
    }

    @Override
    public void render(Graphics g) {
        // States that return here (7, 8, 10, 12, 15, 80) are drawn alone, without the message box
        // at the end.
        switch (screenState) {
            case 7:
            case 8:
                drawMessage(g);
                return;
            case 10:
                drawWaitScreen(g);
                return;
            case 12:
                drawListScreen(g);
                return;
            case 13:
                drawCheckerboard(g);
                drawSkillList(g, hero, selectedIndex);
                break;
            case 15:
                drawLoadingBar(g);
                return;
            case 16:
                getInfoPanel().drawBattle(g);
                break;
            case 17:
                getInfoPanel().drawTurnList(g);
                break;
            case 18:
                getInfoPanel().drawSwitchMenu(g);
                break;
            case 19:
                drawSkillList(g, activeBlock, selectedIndex2);
                break;
            case 20:
                combatEngine.drawSwitchMenu(g);
                break;
            case 21:
            case 99:
                drawDialog(g);
                break;
            case 22:
                drawMenuList(g);
                break;
            case 23:
            case 29:
            case 30:
                drawMenu(g);
                break;
            case 24:
                drawProgress(g);
                break;
            case 27:
            case 28:
                drawHeroList(g);
                break;
            case 31:
            case 32:
            case 83:
            case 84:
            case 110:
                break;
            case 33:
                drawStars(g);
                break;
            case 34:
                getInfoPanel().drawControlProgress(g);
                break;
            case 36:
                drawAnimation(g);
                break;
            case 38:
                drawTaskMenu(g);
                break;
            case 39:
            case 106:
            case 107:
            case 108:
                drawTaskBoard(g);
                break;
            case 41:
                drawStoryPanel(g);
                break;
            case 72:
                BigWorldMap.currentMap.render(g);
                break;
            case 74:
            case 75:
                itemSelection.renderState(g);
                break;
            case 78:
            case 79:
                MenuScreen.drawHelpPanel(g);
                break;
            case 80:
                MenuScreen.drawSoundMenu(g);
                return;
            case 88:
                getInfoPanel().drawTargetPrompt(g);
                break;
            case 91:
                drawHelp(g);
                break;
            case 95:
                drawBackdrop(g);
                break;
            case 96:
                drawCutscene(g);
                break;
            case 97:
                drawMarquee(g);
                break;
            case 98:
                drawScrollText(g);
                break;
            case 101:
                drawEffect(g);
                break;
            case 102:
                drawCache(g);
                break;
            case 103:
                drawPartnerSelect(g);
                break;
            case 104:
                getInfoPanel().drawBackground(g);
                break;
            case 105:
                drawSkillList(g, BattleMonster.loadSprite(dialogIndex, this), dialogIndex);
                break;
            case 109:
                drawOverlay(g);
                break;
            case 200:
                showDialog(g);
                break;
            case 201:
                drawGift(g);
                break;
            case 202:
                drawItemDetail(g);
                break;
            case 203:
                drawFrame(g);
                drawPanel(g);
                break;
            default:
                // Any state not listed draws the plain frame; state 2 also gets the field overlay.
                drawFrame(g);
                if (screenState == 2) {
                    drawFieldOverlay(g);
                    break;
                }
                break;
        }
        if (hasLogMessage) {
            if (gameWon || currentPage == null || currentPage.size() <= 0) {
                drawMessageBox(g);
            }
        }
    }

    void acceptTask(ListEntry script) {
        int pid = script.total;
        TaskEntry pt = new TaskEntry(this, pid);
        // Ids below 100 go to activeTasks and all others to choiceList. markTaskDone searches both
        // lists in that order.
        if (pid < 100) {
            activeTasks.addElement(pt);
        } else {
            choiceList.addElement(pt);
        }
        clearCurrent((Entity) script);
        LabelItem messageLabel = new LabelItem(7, String.valueOf(String.valueOf(new StringBuffer("接受了 [").append(TaskEntry.getTaskName(pid, this)).append("] 任务,0键可以查看任务清单"))), null);
        showMessage(messageLabel.label, messageLabel);
    }

    boolean decayItem(ItemTable pi) {
        // level drops on every call, even below zero. Once it is zero or less, a non-droppable
        // item is only reported and stays in its slot, while a droppable one is first removed from
        // its slot list. Both cases return true.
        pi.level--;
        int iid = pi.index;
        if (!ItemTable.isDroppable(iid, this)) {
            if (pi.level <= 0) {
                String msg = String.valueOf(String.valueOf(ItemTable.getDesc(pi, iid, this)));
                logMessage(String.valueOf(msg).concat("已经损坏"));
                return true;
            }
        } else if (pi.level <= 0) {
            slotsFor(ItemTable.getSubIndex(iid, this)).removeElement(pi);
            String msg = String.valueOf(String.valueOf(ItemTable.getDesc(pi, iid, this)));
            logMessage(String.valueOf(msg).concat("已经消失"));
            return true;
        }
        return false;
    }

    boolean isEnabled(Vector skill) {
        // Element 1 must be a String, and only exactly "1" counts as enabled. A vector with fewer
        // than two elements throws.
        return ((String) skill.elementAt(1)).equals("1");
    }

    /**
     * Each key must be present. Its value runs from the next "=" up to the next "\r\n" and must
     * parse as an int, otherwise parseInt throws.
     */
    int[] parseInitPos(String script) {
        int b = script.indexOf("initX=", 0);
        int b2 = script.indexOf("\r\n", b);
        int out_x = Integer.parseInt(script.substring(script.indexOf("=", b) + 1, b2));
        b = script.indexOf("initY=", 0);
        b2 = script.indexOf("\r\n", b);
        int out_y = Integer.parseInt(script.substring(script.indexOf("=", b) + 1, b2));
        return new int[]{out_x, out_y};
    }

    /**
     * Same layout as parseInitPos: the value runs from the first "=" after the key to the next
     * "\r\n" and must be a plain integer.
     */
    int parseMaxLevel(String script) {
        int b = script.indexOf("@maxLevel=", 0);
        int out_x = script.indexOf("=", b);
        int b2 = script.indexOf("\r\n", out_x);
        return Integer.parseInt(script.substring(out_x + 1, b2));
    }

    int parseInitPlace(String script) {
        int b = script.indexOf("initPlace=", 0);
        int out_x = script.indexOf("=", b);
        int b2 = script.indexOf("\r\n", out_x);
        return Integer.parseInt(script.substring(out_x + 1, b2));
    }

    int parseMoveSpeed(String script) {
        int b = script.indexOf("@moveSpeed=", 0);
        int out_x = script.indexOf("=", b);
        int b2 = script.indexOf("\r\n", out_x);
        return Integer.parseInt(script.substring(out_x + 1, b2));
    }

    int parseInitScene(String script) {
        int b = script.indexOf("@initScence=", 0);
        int out_x = script.indexOf("=", b);
        int b2 = script.indexOf("\r\n", out_x);
        return Integer.parseInt(script.substring(out_x + 1, b2));
    }

    /**
     * Only the exact text "true" gives true; any other value gives false.
     */
    boolean parseIsDebug(String script) {
        int b = script.indexOf("isDebug=", 0);
        int out_x = script.indexOf("=", b);
        int b2 = script.indexOf("\r\n", out_x);
        return script.substring(out_x + 1, b2).equals("true");
    }

    int parseInitDir(String script) {
        int value = 0;
        int b = script.indexOf("initDir=", 0);
        int b2 = script.indexOf("\r\n", b);
        String dirString = script.substring(script.indexOf("=", b) + 1, b2);
        // Unrecognised text falls back to 0, the same as "up".
        if (dirString.equals("up")) {
            value = 0;
        } else if (dirString.equals("down")) {
            value = 2;
        } else if (dirString.equals("left")) {
            value = -1;
        } else if (dirString.equals("right")) {
            value = 1;
        }
        return value;
    }

    public void loadPageInfo(String pageName) {
        String script = canvas.readTextResource("/gl");
        // The page is found by name, and its fields start at the next "@name" after it. The
        // caption runs to "|", and the body from there to the first "end", so the body text cannot
        // contain "end".
        int b = script.indexOf("@name", script.indexOf(pageName, 0));
        int out_x = script.indexOf("=", b);
        int b2 = script.indexOf("|", out_x);
        caption = script.substring(out_x + 1, b2);
        int b3 = script.indexOf("end", b2);
        String temp = script.substring(b2 + 1, b3);
        // Text is wrapped to the screen width less 30 pixels.
        captions = GraphicsUtil.wrapText(temp, canvas.getWidth() - 30, canvas);
        // listY leaves room for two small-font lines plus 12 pixels, and tabIndex is the height of
        // the wrapped text.
        listY = (GameCanvas.smallFont.getHeight() * 2) + 12;
        tabIndex = captions.length * GameCanvas.smallFont.getHeight();
        // hasImage is set when the text is taller than the space below listY less one line. This
        // method only sets it and never clears it.
        if (tabIndex > (canvas.getHeight() - listY) - GameCanvas.smallFont.getHeight()) {
            hasImage = true;
        }
    }

    void logMessage(String txt) {
        // The list is created lazily, since state 31 sets it back to null.
        if (itemList == null) {
            itemList = new Vector();
            itemList.addElement(txt);
        } else {
            itemList.addElement(txt);
        }
        hasLogMessage = true;
    }
}
