import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen
{
    static boolean[] regionFlags;
    static GameScreen instance = null;
    static GameCanvas canvas = null;
    static String[] tipLines = null;
    static Vector tipList = null;
    static String pendingText = null;
    static String[] messageLines = null;
    static int menuCursor = 0;
    static int selectedIndex = 0;
    static int animTick2 = 0;
    static int screenState = 0;
    static String[] chatLines = null;
    static int chatLine = 0;
    static Image scrollArrowImage = null;
    static Image cursorImage4 = null;
    static Image digitImage = null;
    static Image checkImage = null;
    static Vector history = new Vector();
    static Entity pendingAction = null;
    static Vector[] layerLists = new Vector[0];
    static int[] lastPositions = {-1, -1, -1, -1, -1};
    AnimationData animation;
    BattleMonster evolveTarget;
    DialogEntry[] dialogEntries;
    DialogEntry[] dialogQueue;
    String[][] giftItems;
    String[] itemNames;
    String[] descLines;
    int columnCount;
    int marginX;
    int listY;
    String caption;
    String[] captions;
    boolean hasImage;
    String[] attributeNames;
    PartnerInfo attrTarget;
    Backdrop backdrop;
    String[] buttonLabels;
    int stepCount;
    int waitCount;
    int charIndex2;
    TileMap map = new TileMap();
    Image panelImage = null;
    Image backgroundImage = null;
    int bestValue = 999;
    int selectedIndex2 = 0;
    boolean inTown = false;
    int delayCount = 0;
    int cameraY = 10;
    String chatText = "";
    int cooldown = 0;
    DialogEntry currentDialog = null;
    Image portraitImage = null;
    Image arrowImage = null;
    Image cachedImage = null;
    Image iconImage = null;
    Image titleImage = null;
    Vector partyList = new Vector();
    Vector activeBlocks = new Vector();
    Vector storageList = new Vector();
    String[] dialogLines = null;
    String[] menuItems = null;
    BattleMonster exitButton = null;
    Vector effectList = new Vector();
    Vector effectQueue = null;
    Vector questList = null;
    Vector npcList = null;
    PatrolActor activeActor = null;
    int[][] tileGrid = null;
    String inputText = "";
    Vector shopItems = new Vector();
    Vector shopPrices = new Vector();
    Vector shopCounts = new Vector();
    Vector shopTypes = new Vector();
    String shopTitle = "";
    Vector bagItems = new Vector();
    Vector bagCounts = new Vector();
    Vector bagTypes = new Vector();
    Vector pendingTasks = new Vector();
    Vector searchResults = null;
    Vector searchIds = null;
    String[] searchLabels = null;
    int evolveTimer = 0;
    Vector aiSnakes = new Vector();
    int focusIndex = -1;

    @Override
    public void release()
    {
        if (World.overlay != null)
            World.overlay.release();
        World.overlay = null;
        map.release();
        aiSnakes.removeAllElements();
        backgroundImage = null;
        // These static fields outlive the instance, so they are cleared here as well; otherwise
        // the next screen would still see the old text and images.
        tipLines = null;
        tipList = null;
        pendingText = null;
        messageLines = null;
        panelImage = null;
        portraitImage = null;
        arrowImage = null;
        cachedImage = null;
        iconImage = null;
        titleImage = null;
        digitImage = null;
        checkImage = null;
        history.removeAllElements();
        dialogEntries = null;
        dialogQueue = null;
        if (effectList != null)
            effectList.removeAllElements();
        if (effectQueue != null)
            effectQueue.removeAllElements();
        questList = null;
        pendingAction = null;
        npcList = null;
        activeBlocks.removeAllElements();
        partyList.removeAllElements();
        storageList.removeAllElements();
        activeActor = null;
        if (pendingTasks != null)
            pendingTasks.removeAllElements();
        clearSlots();
        tileGrid = null;
        inputText = "";
        if (shopItems != null)
            shopItems.removeAllElements();
        if (shopPrices != null)
            shopPrices.removeAllElements();
        if (shopCounts != null)
            shopCounts.removeAllElements();
        if (bagItems != null)
            bagItems.removeAllElements();
        if (bagCounts != null)
            bagCounts.removeAllElements();
        if (bagTypes != null)
            bagTypes.removeAllElements();
        if (shopTypes != null)
            shopTypes.removeAllElements();
        shopTitle = "";
        searchResults = null;
        searchIds = null;
        searchLabels = null;
        // Every element of layerLists must be non-null here. Unlike the optional vectors above,
        // they are not null-checked.
        for (int i = 0; i < layerLists.length; i++)
            layerLists[i].removeAllElements();
    }

    public void drawPartnerSelect(Graphics g)
    {
        int optH = GameCanvas.smallFont.getHeight();
        int panelW = canvas.getWidth() - 10;
        // The height is (attributes + 3) rows: one row each for the title, the gap and the bottom
        // padding.
        int panelH = attributeNames.length * optH + (optH * 3);
        int panelX = (canvas.getWidth() - panelW) >> 1;
        int panelY = (canvas.getHeight() - panelH) >> 1;
        drawPanel(g,panelX, panelY, panelW, panelH,
                0x00, 0x00, 0x00, 0x00, 0, 0,
                2, 2,
                true, false, 0);

        // Title
        int titleY = panelY + 15;
        String title = "选择伙伴属性";
        GraphicsUtil.drawClippedShadowText(g, title, (canvas.getWidth() - GameCanvas.smallFont.stringWidth(title)) >> 1, titleY, 176, 226, 245, 4, 67, 90, GameCanvas.smallFont, 0);

        // Options, all centred on the width of the first one
        int firstW = GameCanvas.smallFont.stringWidth(attributeNames[0]);
        int optStartY = titleY + optH + 5;
        byte i = 0;
        for (int j = optStartY; i < attributeNames.length; i++, j += optH)
        {
            if (i == selectedIndex)
                g.drawImage(cursorImage4,
                        panelX + 10 + (animTick2 / 6 % 2) * 3,
                        j + (optH - cursorImage4.getHeight()) / 2, 0);
            boolean highlighted = (i == selectedIndex);
            // The partner's current attribute is drawn in its own colours
            if (i == attrTarget.level)
            {
                // The highlighted option is nudged 5px left to make room for the cursor.
                GraphicsUtil.drawClippedShadowText(g, attributeNames[i], ((canvas.getWidth() - firstW) >> 1) - (highlighted?5:0), j, 251, 159, 170, 81, 0, 10, GameCanvas.smallFont, 0);
            }
            else{
                GraphicsUtil.drawOutlinedText(canvas, g,
                                               attributeNames[i],
                                               ((canvas.getWidth() - firstW) >> 1) - (highlighted?5:0),
                    j, 0);
            }
        }
    }

    void onTaskDone(ListEntry entry)
    {
        // findStoreItem must find an item for this total; its done flag is set without a null
        // check.
        findStoreItem(entry.total).done = true;
        clearCurrent((Entity) entry);
        advancePage();
    }

    void drawEvolution(Graphics g)
    {
        int form = evolveTarget.form;
        int nextForm = form + 1;
        drawPanel(g, canvas.getWidth() - 100 >> 1, canvas.getHeight() - 100 >> 1, 100, 100,
                0, 0, 0, 0, 0, 0, 2, 2, true, false, 0);
        int titleH = GameCanvas.smallFont.getHeight() + 10;
        int titleY = (canvas.getHeight() - 100 >> 1) - 5 - titleH;
        drawPanel(g, canvas.getWidth() - 100 >> 1, titleY, 100, titleH,
                0, 0, 0, 0, 0, 0, 2, 2, false, false, 0);
        int savedColor = g.getColor();
        g.setColor(255, 255, 255);
        // The old form blinks, then old and new forms alternate, then the new form stays
        if (evolveTimer <= 30)
        {
            String name = BattleMonster.getFormName(form, this);
            g.drawString(name, canvas.getWidth() - GameCanvas.smallFont.stringWidth(name) >> 1, titleY + 5, 0);
            if (evolveTimer / 2 % 2 == 0)
            {
                AnimationData.draw(BattleMonster.getFormAnimation(form, this), g, canvas.getWidth() >> 1,
                        (canvas.getHeight() - 100 >> 1) + 50 + 30, 0,
                        animTick2 / 3 % AnimationData.getFrameCount(BattleMonster.getFormAnimation(form, this), 0), false);
            }
        }
        else if (evolveTimer > 30 && evolveTimer < 70)
        {
            if (evolveTimer / 2 % 2 == 0)
            {
                String name = BattleMonster.getFormName(evolveTarget.form, this);
                g.drawString(name, canvas.getWidth() - GameCanvas.smallFont.stringWidth(name) >> 1, titleY + 5, 0);
                AnimationData.draw(BattleMonster.getFormAnimation(form, this), g, canvas.getWidth() >> 1,
                        (canvas.getHeight() - 100 >> 1) + 50 + 30, 0,
                        animTick2 / 3 % AnimationData.getFrameCount(BattleMonster.getFormAnimation(form, this), 0), false);
            }
            else
            {
                String name = BattleMonster.getFormName(evolveTarget.form + 1, this);
                g.drawString(name, canvas.getWidth() - GameCanvas.smallFont.stringWidth(name) >> 1, titleY + 5, 0);
                AnimationData.draw(BattleMonster.getFormAnimation(nextForm, this), g, canvas.getWidth() >> 1,
                        (canvas.getHeight() - 100 >> 1) + 50 + 30, 0,
                        animTick2 / 3 % AnimationData.getFrameCount(BattleMonster.getFormAnimation(nextForm, this), 0), false);
            }
        }
        else if (evolveTimer >= 70 && evolveTimer < 100)
        {
            String name = BattleMonster.getFormName(evolveTarget.form + 1, this);
            g.drawString(name, canvas.getWidth() - GameCanvas.smallFont.stringWidth(name) >> 1, titleY + 5, 0);
            AnimationData.draw(BattleMonster.getFormAnimation(nextForm, this), g, canvas.getWidth() >> 1,
                    (canvas.getHeight() - 100 >> 1) + 50 + 30, 0,
                    animTick2 / 3 % AnimationData.getFrameCount(BattleMonster.getFormAnimation(nextForm, this), 0), false);
        }
        g.setColor(savedColor);
    }

    void onTaskFinished(ListEntry entry)
    {
        finishTask(entry.total);
        clearCurrent((Entity) entry);
        advancePage();
    }

    void buildPartnerMenu()
    {
        // The current state is pushed as "state@0" before switching, so the menu can return to
        // where it came from.
        history.addElement(
            String.valueOf(String.valueOf(screenState)).concat("@0"));
        selectedIndex = 0;
        menuCursor = 0;
        BattleMonster monsterBlock = (BattleMonster)activeBlocks.elementAt(selectedIndex2);
        java.util.Vector dialogOptions = new java.util.Vector();
        // The first option depends on the current selection. It reads "取消选中" if this slot is the
        // one already selected, "选中" if none is selected, and "选中换位" for a swap with another
        // selected slot.
        if (exitButton == monsterBlock)
            dialogOptions.addElement("取消选中");
        else if (exitButton == null)
            dialogOptions.addElement("选中");
        else
            dialogOptions.addElement("选中换位");
        // "设置副将" is offered only for the first five slots (indices 0–4). For other slots, every
        // later option sits one position earlier.
        if(selectedIndex2 <= 4)
        dialogOptions.addElement("设置副将");
        dialogOptions.addElement("状态属性");
        dialogOptions.addElement("抛弃");
        dialogOptions.addElement("取消");
        menuItems = new String[dialogOptions.size()];
        dialogOptions.copyInto(menuItems);
        // State 23 is the partner action menu built in menuItems.
        screenState = 23;
    }

    void drawOverlay(Graphics g)
    {
        backdrop.render(g);
        drawCornerIcons(g, true, true);
    }

    void onEvent(ListEntry entry)
    {
        int partyIndex = entry.total;
        setSlotValue(entry.listener.id, partyIndex);
        clearCurrent((Entity) entry);
        advancePage();
    }

    public void drawNoticePanel(Graphics g)
    {

        int itemH = GameCanvas.smallFont.getHeight();
        // A columnCount of 3 selects the full-screen scrolling text. Any other value shows a
        // centred popup sized to the widest line plus 40px, with 3 rows for 0 and 5 rows
        // otherwise.
        if (columnCount != 3)
        {
            int maxW = 0;
            int j = 0;
            for (; j < descLines.length; j++)
            {
                int f = GameCanvas.smallFont.stringWidth(descLines[j]);
                if (maxW < f)
                    maxW = f;
            }

            int w = maxW + 40;
            int h = itemH * 3;
            if (columnCount != 0)
                h = itemH * 5;
            int x = (canvas.getWidth() - w) >> 1;
            int y = (canvas.getHeight() - h) >> 1;
            instance.drawOptionMenu(g, descLines, x, y, w, h, marginX, null);
        }
        else
        {
            drawPanel(g, 0, 0, canvas.getWidth(), canvas.getHeight(),
                    0x00, 0x00,
                    0x00, 0x00,
                    0, 0,
                    2, 2,
                    true, false, 0);

            GraphicsUtil.drawClippedShadowText(g, caption, (canvas.getWidth() - GameCanvas.smallFont.stringWidth(caption)) >> 1, 12, 187, 249, 242, 6, 87, 78, GameCanvas.smallFont, 0);

            // listY is the y of the first caption line. Lowering it scrolls the text up, and lines
            // outside the clip are not visible.
            int startY = listY;
            // Text is clipped below the title row and the gap under it, and above the last row at
            // the bottom, where the scroll arrow sits.
            g.setClip(0, 12 +  2*itemH, canvas.getWidth(), canvas.getHeight() - (12 +  2 * itemH) - itemH);

            // Scrollable text
            g.setColor(0xfbe29e);
            for (int y = 0; y < captions.length; y++)
            {
                int pos = y;
                g.drawString(captions[pos], 15, startY, 0);
                startY += itemH;
            }
            // Draw scroll arrow
            if(hasImage)
                GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, (canvas.getWidth() - scrollArrowImage.getWidth() /2) >> 1, canvas.getHeight() - scrollArrowImage.getHeight() - 2 + animTick2 / 6 % 2, 14, 8, 1);
        }
    }

    void removeWidget(ListEntry entry)
    {
        int partyIndex = entry.total;
        int k = aiSnakes.size();
        int j = 0;
        PatrolActor snake = null;
        // Only the first actor whose id matches is removed. If none matches, the entry is still
        // cleared and the page still advances.
        for (; j < k; j++)
        {
            PatrolActor s = (PatrolActor) aiSnakes.elementAt(j);
            if (s.id != partyIndex)
                continue;

            snake = s;
            break;
        }

        if (snake != null)
            aiSnakes.removeElement(snake);
        clearCurrent((Entity) entry);
        advancePage();
    }

    void buildMainMenu()
    {
        // Same history entry format as the partner menu, pushed before moving to state 21.
        history.addElement(
            String.valueOf(String.valueOf(screenState)).concat("@0"));
        Vector items = new Vector();
        items.addElement("我的队伍");
        items.addElement("我的家宅");
        items.addElement("我的仓库");
        items.addElement("我的伙伴");
        items.addElement("收集图鉴");
        items.addElement("查看任务");
        items.addElement("世界地图");
        items.addElement("游戏存储");
        items.addElement("游戏设置");
        items.addElement("退出游戏");
        items.addElement("游戏帮助");
        int count = items.size();
        dialogLines = new String[count];
        for (int i = 0; i < count; i++)
        {
            int idx = i;
            String val = (String)items.elementAt(idx);
            dialogLines[i] = val;
        }
        items.removeAllElements();
        screenState = 21;
        // The cursor restarts at the top of the list.
        selectedIndex2 = 0;
    }

    public void drawItemDetail(Graphics g)
    {
        drawPanel(g, 0, 0, canvas.getWidth(), canvas.getHeight(), 0, 0,
                100, -1, -1, 0xff, 5, 2,
                true, false, 0);
        String txt = null;
        // focusIndex indexes itemNames, giftItems and lastPositions. lastPositions holds five
        // entries, so focusIndex must be 0–4.
        String title = itemNames[focusIndex];
        int s = lastPositions[focusIndex];
        int h = GameCanvas.smallFont.getHeight();
        // In lastPositions, 0 means unclaimed and 1 means claimed. Any other value, such as the
        // initial -1, adds no suffix and no status line.
        if (s == 0)
            title = String.valueOf(String.valueOf(title)).concat("（未领取）");
        else if(s == 1)
            title = String.valueOf(String.valueOf(title)).concat("（已领取）");
        GraphicsUtil.drawClippedShadowText(g, title,(canvas.getWidth() - GameCanvas.smallFont.stringWidth(title)) >> 1, 12, 251, 192, 234, 103, 3, 74, GameCanvas.smallFont, 0);
        int i = GameCanvas.smallFont.getHeight() * 2 + 12;
        g.setColor(248, 250, 193);
        byte l = 0;
        for (; l < buttonLabels.length; l++)
        {
            g.drawString(buttonLabels[l], 20, i, 0);
            i += h;
        }

        g.setColor(0xff0000);
        l = 0;
        for (; l < giftItems[focusIndex].length; l++)
        {
            g.drawString(giftItems[focusIndex][l], (canvas.getWidth() - GameCanvas.smallFont.stringWidth(giftItems[focusIndex][l])) >> 1, i, 0);
            i += h;
        }

        g.setColor(0x000000);
        if (s == 0)
            txt = "请领取！";
        else
        if (s == 1)
            txt = "已领取！";
        if (txt != null)
            g.drawString(txt, (canvas.getWidth() - GameCanvas.smallFont.stringWidth(txt)) >> 1, i, 0);
        i += h;
        g.setColor(249, 250, 176);
        // Cases 1–4 add equipment descriptions, and case 2 lists two items. Index 0 shows only the
        // gift list.
        switch (focusIndex)
        {
            case 1:
                String details[] = GraphicsUtil.wrapText("【盘龙铠甲】属性：物理防御+500，法术防御+500。", canvas.getWidth() - 40, canvas);
                for (byte k = 0; k < details.length; k++)
                {
                    g.drawString(details[k], 20, i, 0);
                    i += h;
                }

                break;

            case 2:
                String mace[] = GraphicsUtil.wrapText("【光之法杖】属性：物理攻击+100，法术攻击+500，暴击+50。", canvas.getWidth() - 40, canvas);
                for (byte k = 0; k < mace.length; k++)
                {
                    g.drawString(mace[k], 20, i, 0);
                    i += h;
                }

                mace = GraphicsUtil.wrapText("【问天之刀】属性：物理攻击+500，法术攻击+100，暴击+50。", canvas.getWidth() - 40, canvas);
                for (byte k = 0; k < mace.length; k++)
                {
                    g.drawString(mace[k], 20, i, 0);
                    i += h;
                }

                break;

            case 3:
                String sword[] = GraphicsUtil.wrapText("【神圣之剑】属性：物理攻击+350，法术攻击+350，暴击+50。", canvas.getWidth() - 40, canvas);
                for (byte k = 0; k < sword.length; k++)
                {
                    g.drawString(sword[k], 20, i, 0);
                    i += h;
                }
                break;

            case 4:
                String helmet[] = GraphicsUtil.wrapText("【圣光之盔】属性：气血+500，法力+500，躲闪+200，暴击+200。", canvas.getWidth() - 40, canvas);
                for (byte k = 0; k < helmet.length; k++)
                {
                    g.drawString(helmet[k], 20, i, 0);
                    i += h;
                }

                break;

            default:
                break;
        }
        drawCornerIcons(g, true, true);
    }

    void onOpen(ListEntry entry)
    {
        int total = entry.total;
        openList(entry, entry.text, total, entry.pageSize, entry.index, entry.style);
    }

    void onToggle(ListEntry entry)
    {
        // A total of 0 marks entering town. Any other value leaves town and unloads the loaded
        // animation.
        if (entry.total==0) inTown = true;
        else
        {
            inTown = false;
            if (animation != null) AnimationData.unload(animation);
            animation = null;
        }
        clearCurrent((Entity) entry);
        advancePage();
    }

    // ---- Message popup ----------------------------------------------

    void drawMessageBox(Graphics g)
    {
        int scrW = canvas.getWidth();
        int fontH = GameCanvas.smallFont.getHeight();
        if (messageLines == null)
        {
            if (pendingText == null)
                return;
            // Wrap the pending text into lines
            String text = pendingText;
            // Wrapping is done once and cached in messageLines. It uses the width minus 30, which
            // leaves a 15px margin each side.
            scrW -= 30;
            messageLines = GraphicsUtil.wrapText(text, scrW, canvas);
            // A negative bestValue means the slide-in phase. The visible height is dialogH -
            // |bestValue|, so it starts 10px tall. For example, with 3 lines and fontH 12:
            // bestValue = -46, dialogH = 56, and the first frame is 10px high. The value 999 means
            // no message is shown, and nothing is drawn.
            bestValue = (messageLines.length * fontH + 10) * -1;
        }
        // Dialog geometry: 20px of padding around the text
        int dialogH = messageLines.length * fontH + 20;
        // Dialog appears at top or bottom of screen based on camera Y
        int dlgY;
        // The dialog anchors at the bottom edge (dlgY is the screen height) while the camera is in
        // the upper half of the map, and at the top edge otherwise. This keeps it away from the
        // area being viewed.
        if (cameraY <= map.rows * TileMap.tileHeight / 2)
            dlgY = canvas.getHeight();
        else
            dlgY = 0;

        if (bestValue < 0)
        {
            // Slide-in phase
            int showH = dialogH - Math.abs(bestValue);
            drawPanel(g, 0, dlgY == 0 ? dlgY : dlgY - showH, canvas.getWidth(), showH, 100, 0, 0, 250, -1, -1, 2, 3, true, false, 0);
        }
        else if(bestValue != 999)
        {
            drawPanel(g, 0, dlgY == 0 ? dlgY : dlgY - dialogH, canvas.getWidth(), dialogH, 100, 0, 0, 250, -1, -1, 2, 3, true, false, 0);

            // Vertical center the text
            int textBlockH = messageLines.length * fontH;
            // At the bottom anchor, dlgY is still the screen height here. This converts it to the
            // dialog's top edge before the text is placed.
            if (dlgY != 0) dlgY -= dialogH;
            int textTop = (dialogH - textBlockH) >> 1;
            int savedColor = g.getColor();
            g.setColor(255, 255, 255);
            for (int i = 0; i < messageLines.length; i++)
            {
                int pos = i;
                GraphicsUtil.drawOutlinedText(canvas, g, messageLines[pos],(canvas.getWidth() - GameCanvas.smallFont.stringWidth(messageLines[pos])) >> 1, (dlgY + textTop) + pos * fontH, 0);
            }
            g.setColor(savedColor);
        }
    }

    void setCurrent(ListEntry entry)
    {
        int total = entry.total;
        pendingAction = entry;
        openDialog(total, entry);
    }

    // ---- Chat / NPC dialog ------------------------------------------

    void drawChatBox(Graphics g)
    {
        // Panel geometry
        int panelH = GameCanvas.smallFont.getHeight() * 2 + 32;
        // The chat panel grows from the centre as cooldown rises. Below 5, its size is
        // (dimension/10)*(cooldown+5). For example, with width 176 and cooldown 0, the width is
        // 17*5 = 85. The /10 truncates first, so sizes before 5 are slightly short. At exactly 5
        // the exact full size is used.
        int panelX = (canvas.getWidth() - (cooldown == 5 ? canvas.getWidth() : (canvas.getWidth() / 10 * ((cooldown + 10) - 5)))) >> 1;
        // The panel is bottom-aligned, so its top moves up as it grows.
        int panelY = (canvas.getHeight() - (cooldown == 5 ? panelH : panelH / 10 * (cooldown + 10 - 5)));
        // Slide-in animation: scale from center outward
        drawPanel(g, panelX,
                panelY,
                cooldown == 5 ? canvas.getWidth() : (canvas.getWidth()/10) * (cooldown + 10 - 5),
                cooldown == 5 ? panelH : (panelH / 10) * (cooldown + 10 - 5),
                0x00, 0x00, 100, -1, -1, 250, 5, 2, true, false, 0);
        // NPC portrait if available
        if (currentDialog != null && cachedImage != null)
        {
            if (cachedImage.getWidth() >= 50)
                g.drawImage(cachedImage, cooldown, (canvas.getHeight() - panelH) - cachedImage.getHeight(), 0);
            else
            {
                int oldColor = g.getColor();
                g.drawImage(cachedImage, cooldown, (canvas.getHeight() - panelH) - cachedImage.getHeight(), 0);
                g.setColor(oldColor);
            }
        }
        // currentDialog must be set before this draws. The name lookup reads currentDialog.height
        // unconditionally.
        String nameStr = getItemText(currentDialog.height);
        // Draw NPC name tag
        int tagW = GameCanvas.smallFont.stringWidth(nameStr) + 10;
        int tagX = canvas.getWidth() - tagW;
        int tagY = (canvas.getHeight() - panelH) - GameCanvas.smallFont.getHeight()- 8;

        drawPanel(g, tagX, tagY, tagW, GameCanvas.smallFont.getHeight()+5, 100, 0x00, 0x00, 250, -1, -1, 2, 2, false, false, 0);
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        GraphicsUtil.drawClippedShadowText(g, nameStr, tagX + 5, tagY + 3, 220, 176, 248, 41, 3, 66, GameCanvas.smallFont, 0);
        g.setColor(oldColor);
        // Wrap text and animate character by character
        int textAreaW = canvas.getWidth() - 20;
        if (chatLines == null)
        {
            // Each page holds about two lines of text
            chatLines = GraphicsUtil.wrapText(chatText, textAreaW * 2 - GameCanvas.smallFont.stringWidth("一"), canvas);
            chatLine = 0;
            charIndex2 = 0;
            chatText = null;
        }
        if (chatLines == null || chatLines.length <= 0)
            return;
        g.setColor(255, 255, 255);
        GameCanvas.smallFont.getHeight();
        if (charIndex2 > 0)
        {
            // charIndex2 is the number of characters revealed so far. It must not exceed the
            // length of chatLines[chatLine], or substring throws.
            String revealedText = chatLines[chatLine].substring(0, charIndex2);
            String revealedLines[] = GraphicsUtil.wrapText(revealedText, textAreaW, canvas);
            int drawY = canvas.getHeight() - panelH + 16;
            if (revealedLines != null)
            {
                for (int i = 0; i < revealedLines.length; i++)
                {
                    int pos = i;
                    GraphicsUtil.drawOutlinedText(canvas, g, revealedLines[pos], 10, drawY, 0);
                    drawY += GameCanvas.smallFont.getHeight();
                }

            }
        }
        // Blinking continue arrow
        GraphicsUtil.drawSpriteCell(canvas, g, arrowImage, canvas.getWidth() - 14,  canvas.getHeight() - 21 , 14, 21, (animTick2 / 5) % 2);
        g.setColor(oldColor);
    }

    // ---- Level transition -------------------------------------------

    void onSceneReady(ListEntry entry)
    {
        int total = entry.total;
        // The total indexes both regionFlags and World.scenes, so it must be in range for both.
        regionFlags[total] = true;
        String sceneName = World.scenes[total].name;
        clearCurrent((Entity) entry);
        String text = new StringBuffer("场景 ")
            .append(sceneName)
            .append(" 已可进入")
            .toString();
        LabelItem listener = new LabelItem(5, text, null);
        // Instead of advancing the page, this ends by posting a notice that the scene can now be
        // entered.
        postMessage(listener.label, listener);
    }

}
