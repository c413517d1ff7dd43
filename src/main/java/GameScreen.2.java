import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen
{
    static Image borderTopImage;
    static Image borderSideImage;
    static Image borderTileImage;
    static Image fontImage;
    static final int ADVANCE_SCREEN = 10;
    static final int STATE_HINTTEXT = 15;

	static GameScreen instance = null; // 單件唯一實體
	static GameCanvas canvas = null; // 目前的畫布
    public static int cardLimit = 5;

    static int tickCount = 0;
	static Vector messageQueue = null;

	static String currentMessage = null;
	static int selectedIndex3 = -1;
	static int redLevel = -1;
	static int greenLevel = -1;
	static int blueLevel = -1;
	static boolean dialogPending = false;
	static String[] menuLabels = null;
	static Vector itemList = null;
	static String pendingText = null;
	static String[] messageLines = null;
	static int menuCursor = 0;
	static int selectedIndex = 0;
	static int scrollLine = 0;
	static Random random = new Random();

    static int animTick2 = 0;
    static final int ANIM_SPEED = 6;

    static int screenState = 0;
	static Image cornerImage = null;
    static Image scrollArrowImage = null;
    static Image cursorImage4 = null;
    static Image overlayImage = null;
    static Image badgeImage2 = null;

    static SpriteEntry[] buttons = null;
    static Message[] itemDefs = null;

    // 畫面狀態記錄, 格式為 "狀態@旗標"
    static Vector history = new Vector();

	static Entity pendingAction = null;

    static int eventIndex = 0;
    static int delay = 0;
    static boolean confirmPending = false;

	static String [] hintTexts = null;
    static String[] tipLines = null;

    AnimationData backgroundAnim;
    int bCount;
    int cooldown2;
    int arrowFrame;
    int cellSize = 2;

    TileMap map = new TileMap();
    Image hoverImage = null;
    int selectedIndex2 = 0;
    Image highlightImage = null;
    Image cachedImage = null;

    Vector attributeList = new Vector();
    Vector activeBlocks = new Vector();

    int menuRow = 0;
    int countdown = 0;
    int clickCount = 0;

    AnimationData backdropTile = null;
    int cursorIndex = -1;

    String[] cachedTexts = null;
    int tooltipIndex = 0;

    AnimationData effect = null;
    int scrollX2 = 0;
    int animRow = 0;
    int animFrame = 0;

    Projectile particles[] = null;

    /**
     * With no queue, this opens a message batch and switches to state 7; otherwise it only
     * appends. A null action keeps any earlier pendingAction.
     */
    static void showQueuedText(String text, Entity action)
	{
		if (action != null)
            pendingAction = action;

        dialogPending = false;
        currentMessage = null;
        setFadeColor(0, 0, 200);

		if (messageQueue == null) {
            messageQueue = new Vector();
            menuLabels = null;

			// The caller's state is pushed only when a new batch starts and no action is given.
			// Being already in state 7 skips the push, so the end of the batch cannot return to
			// the message screen itself.
			if (action == null && screenState != 7) {
                String s2 = String.valueOf(String.valueOf(screenState));
                s2 = s2.concat("@0");

                history.addElement(s2);
            }

			tickCount = 0;
            messageQueue.addElement(text);

		} else {
            messageQueue.addElement(text);
        }
		screenState = 7;

	}

    /**
     * Rounds to the nearest multiple of the tile height, with an exact half rounding down. With
     * height 16, 24 becomes 16 and 25 becomes 32. Values at or below zero come back unchanged, and
     * tileHeight must not be 0.
     */
    static int roundToTileHeight(int value)
	{
		int i = value / TileMap.tileHeight;
		i *= TileMap.tileHeight;
		int j = value - i;
		if (j > 0)
			if (j <= TileMap.tileHeight / 2)
				value = i;
			else
				value = i + TileMap.tileHeight;
		return value;
    }

    /**
     * Same rule as roundToTileHeight, using the tile width.
     */
    static int roundToTileWidth(int value)
	{
		int i = value / TileMap.tileWidth;
		i *= TileMap.tileWidth;
		int j = value - i;
		if (j > 0)
			if (j <= TileMap.tileWidth / 2)
				value = i;
			else
				value = i + TileMap.tileWidth;
		return value;
	}

    /**
     * Only these key codes dismiss the message; updateMessageQueue then shows the next one.
     */
    static void clearMessageOnKey(int keyCode)
	{
		switch(keyCode)
		{
		case -7:
		case -6:
		case -5:
		case 53: // '5'
			currentMessage = null;
			tickCount = 0;
			break;
		}
	}

    static void showInfoText(String text)
	{
		menuLabels = null;
		scrollLine = 0;
		setFadeColor(200, 0, 0);
		// Keeps the caller's state before switching to the info screen.
		selectedIndex3 = screenState;
		screenState = 8;
		menuLabels = null;
		confirmPending = false;
		currentMessage = text;
	}

    /**
     * Not synchronized. The canvas argument is ignored after the first call.
     */
    public static GameScreen getInstance(GameCanvas canvas)
	{
		if (instance == null)
			instance = new GameScreen(canvas);
		return instance;
    }

    static void loadHintTexts(GameCanvas canvas)
	{
		// The file must start with "@count=N" followed by N "@hinttxt=" lines, each ending in
		// CRLF.
		String data = canvas.readTextResource("/option/hinttxt.txt");
		int startTagIdx = 0;
		startTagIdx = data.indexOf("@count=", startTagIdx);
		startTagIdx = data.indexOf("=", startTagIdx);
		int endTagIdx = data.indexOf("\r\n", startTagIdx);
		int Count = Integer.parseInt(data.substring(startTagIdx + 1, endTagIdx));

        tipLines = new String[Count];
		for (int i=0;i<Count;i++)
		{
			// The search starts at the previous '=', so entries are read in file order.
			startTagIdx = data.indexOf("@hinttxt=", startTagIdx);
			startTagIdx = data.indexOf("=", startTagIdx);
			endTagIdx = data.indexOf("\r\n", startTagIdx);
			String tagData = data.substring(startTagIdx + 1, endTagIdx);
			tipLines[i] = tagData;
		}
	}

	static void scrollMenu(int amount, boolean flag)
	{
		if (screenState != STATE_HINTTEXT)
			startHintScroll();
        if (fontImage == null)
			fontImage = GraphicsUtil.loadImage(fontImage, "/mainmenu/title.png");
        selectedIndex += amount;

		if (flag)
			selectedIndex = menuCursor;

        // selectedIndex is capped at menuCursor, which startHintScroll sets to 100.
        if (selectedIndex > menuCursor)
			selectedIndex = menuCursor;

        // repaint and serviceRepaints force the frame to be drawn before returning. The title
        // image is therefore freed only after the final frame has used it.
        canvas.repaint();
		canvas.serviceRepaints();

        if (flag)
			fontImage = null;

	}

	static void setFadeColor(int i, int j, int k)
	{
        redLevel = i;
        greenLevel = j;
        blueLevel = k;

	}

    static void drawCurrentMessage(Graphics g)
    {
        if (currentMessage != null) {
            int color = g.getColor();
            int width = canvas.getWidth();
            int lineHeight = GameCanvas.smallFont.getHeight();
            // Wrapped lines are cached in menuLabels. Anything that changes currentMessage must
            // null it so the text is wrapped again.
            if (menuLabels == null)
                menuLabels = GraphicsUtil.wrapText(currentMessage, width - 30, canvas);
            // With 8 lines of 12 px, the box is 116 px tall. A box taller than the canvas minus 10
            // becomes the scrolling window.
            int boxHeight = menuLabels.length * lineHeight + 20;
            int maxHeight = canvas.getHeight() - 10;
            if (boxHeight > maxHeight) {
                // 訊息過長, 以可捲動的視窗顯示
                int boxWidth = canvas.getWidth() - 20;
                // Shift binds weaker than subtraction, so this is (a - b) / 2, which centres the
                // box.
                int x = canvas.getWidth() - boxWidth >> 1;
                int y = canvas.getHeight() - maxHeight >> 1;
                if (screenState == 78)
                    drawPanel(g, x, y, boxWidth, maxHeight, 0, 0, 100, -1, -1, 200, 3, 2, true, false, 0);
                else
                    drawPanel(g, x, y, boxWidth, maxHeight, 100, 0, 0, 200, -1, -1, 3, 2, true, false, 0);
                if (menuLabels == null) {
                    menuLabels = GraphicsUtil.wrapText(currentMessage, boxWidth - 30, canvas);
                    scrollLine = 0;
                }
                // The arrows bob by one pixel, switching every ANIM_SPEED ticks.
                if (scrollLine > 0)
                    GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, x + (boxWidth - 14 >> 1), y + animTick2 / ANIM_SPEED % 2, 14, 8, 0);
                if (scrollLine < menuLabels.length - 1) {
                    boxWidth -= 14;
                    GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, x + (boxWidth >> 1), y + maxHeight - 8 - animTick2 / ANIM_SPEED % 2, 14, 8, 1);
                }
                // Rows that fit and the leftover used to centre them. With maxHeight 310 and
                // lineHeight 12 this gives 25 rows, 7 px spare and a 3 px offset.
                int rows = (maxHeight - 3) / lineHeight;
                int spare = maxHeight - 3 - rows * lineHeight;
                g.setColor(255, 255, 255);
                for (int i = 0; i < rows; i++) {
                    if (scrollLine + i < menuLabels.length)
                        GraphicsUtil.drawOutlinedText(canvas, g, menuLabels[scrollLine + i], x + 5, spare / 2 + (y + 10 + i * lineHeight), 0);
                }
                drawCornerIcons(g, true, true);
            } else {
                int top = canvas.getHeight() - boxHeight >> 1;
                int lineY = top + 10;
                if (screenState == 8)
                    drawPanel(g, 0, top, width, boxHeight, 100, 0, 0, 250, -1, -1, 5, 2, true, false, 0);
                else
                    drawPanel(g, 0, top, width, boxHeight, 0, 0, 100, -1, -1, 250, 5, 2, true, false, 0);
                int bottom = top + boxHeight;
                g.setColor(redLevel, greenLevel, blueLevel);
                for (int i = 0; i < menuLabels.length; i++) {
                    GraphicsUtil.drawOutlinedText(canvas, g, menuLabels[i], canvas.getWidth() - GameCanvas.smallFont.stringWidth(menuLabels[i]) >> 1, lineY, 0);
                    lineY += lineHeight;
                }
                drawCornerIcons(g, true, true);
                if (overlayImage != null)
                    MessageOverlay.draw(g);
                g.setColor(color);
            }
        }
    }

	static void startHintScroll()
	{
		menuCursor = 100;
		selectedIndex = 0;
		screenState = STATE_HINTTEXT;
        if (tipLines != null)
			hintTexts = GraphicsUtil.wrapText(tipLines[GraphicsUtil.randomIndex(random,tipLines.length)], canvas.getWidth() - 10, canvas);

        canvas.repaint();
		canvas.serviceRepaints();

	}

	static void loadManItems()
	{
        String data = canvas.readTextResource("/option/man.txt");

		int startTagIdx = 0;
		startTagIdx = data.indexOf("@count=", startTagIdx);
		int endTagIdx = data.indexOf("\r\n", startTagIdx);
		int count = Integer.parseInt(data.substring(data.indexOf("=", startTagIdx) + 1, endTagIdx));

        // Slot 0 stays null; entries fill 1 to count.
        itemDefs = new Message[count + 1];
		for (int i = 1; i < itemDefs.length; i++) {
			// Each lookup starts after the previous match, so a record's fields must appear in the
			// order id, mapManID, headPath, name, with the name ending at CRLF.
			endTagIdx = data.indexOf("=", data.indexOf("@id=", data.indexOf("@man|", endTagIdx)));
			int id = Integer.parseInt(data.substring(endTagIdx + 1, data.indexOf("|", endTagIdx)));
			endTagIdx = data.indexOf("=", data.indexOf("@mapManID=", endTagIdx));
			int mapManId = Integer.parseInt(data.substring(endTagIdx + 1, data.indexOf("|", endTagIdx)));
			endTagIdx = data.indexOf("=", data.indexOf("@headPath=", endTagIdx));
            String headPath = data.substring(endTagIdx + 1, data.indexOf("|", endTagIdx));
			int nameIdx = data.indexOf("=", data.indexOf("@name=", endTagIdx));
            endTagIdx = data.indexOf("\r\n", nameIdx);
            String name = data.substring(nameIdx + 1, endTagIdx);
            itemDefs[i] = new Message();
            itemDefs[i].speaker = headPath;
            itemDefs[i].text = name;

            itemDefs[i].startFrame = id;

            itemDefs[i].endFrame = mapManId;
		}

	}

	static void loadMapManDefs()
	{
		String data = canvas.readTextResource("/option/mapman.txt");
		int startTagIdx = 0;
		startTagIdx = data.indexOf("@count=", startTagIdx);
		int endTagIdx = data.indexOf("\r\n", startTagIdx);
		int count = Integer.parseInt(data.substring(data.indexOf("=", startTagIdx) + 1, endTagIdx));
		// Entries are zero-based, unlike itemDefs. Each record must give id before src, with src
		// ending at CRLF.
		buttons = new SpriteEntry[count];
		for (int i=0;i<buttons.length;i++)
		{
			endTagIdx = data.indexOf("=", data.indexOf("@id=", data.indexOf("@mapman", endTagIdx)));
			int barIdx = data.indexOf("|", endTagIdx);
			int id = Integer.parseInt(data.substring(endTagIdx + 1, barIdx));
			int srcIdx = data.indexOf("=", data.indexOf("@src=", barIdx));
			endTagIdx = data.indexOf("\r\n", srcIdx);
			String src = data.substring(srcIdx + 1, endTagIdx);
			buttons[i] = new SpriteEntry();
			buttons[i].id = id;
			buttons[i].name = src;

		}

	}
	/**
	 * Called each tick. It returns true only once all three levels are 255.
	 */
	static boolean waitForFade()
	{
		boolean flag;
		if (!isFadeWhite()) {
            shiftColors(30);
			flag = false;
		} else {
			flag = true;
		}
		return flag;
	}

	static boolean isFadeWhite()
	{
		return redLevel == 255 && greenLevel == 255 && blueLevel == 255;
	}

	/**
	 * Called once per tick. A message first fades until all three levels are 255, then stays 2000
	 * more ticks unless a key clears it. The next message is taken in FIFO order with the fade
	 * reset to blue. When the queue runs dry it is discarded, so the next showQueuedText pushes
	 * history again, and the previous screen is restored.
	 */
	static void updateMessageQueue()
	{
		if (currentMessage != null)
			if (isFadeWhite()) {
                tickCount++;
				if (tickCount >= 2000) {
                    currentMessage = null;
                    tickCount = 0;
				}
			} else {
                shiftColors(30);
			}
		else
		if (messageQueue != null && messageQueue.size() > 0) {
            currentMessage = (String)messageQueue.elementAt(0);
            setFadeColor(0, 0, 200);
            messageQueue.removeElementAt(0);

			menuLabels = null;
		} else {
            messageQueue = null;
            currentMessage = null;
            menuLabels = null;

            advanceScreenHistory();
		}

	}

	/**
	 * History is a stack of "state@flag" strings. An empty stack falls back to the menu state.
	 */
	static void advanceScreenHistory()
	{
		if (history.size() == 0) {
            setScreenToMenu();
		} else {
            String entry = (String)history.elementAt(history.size() - 1);
            history.removeElement(entry);
			int separator = entry.indexOf("@", 0);
            String state = entry.substring(0, separator);
			if (!entry.substring(separator, entry.length()).equals("1"))
                screenState = Integer.parseInt(state);
		}
	}

	static void setScreenToMenu()
	{
		screenState = 2;
	}

    static void loadOverlayImages()
	{
		cornerImage = GraphicsUtil.loadImage(cornerImage, "/jiao.png");
		borderTopImage = GraphicsUtil.loadImage(borderTopImage, "/f1.png");
		borderSideImage = GraphicsUtil.loadImage(borderSideImage, "/f2.png");
		borderTileImage = GraphicsUtil.loadImage(borderTileImage, "/f3.png");
		badgeImage2 = GraphicsUtil.loadImage(badgeImage2, "/buttons.png");
        cursorImage4 = GraphicsUtil.loadImage(cursorImage4, "/finger.png");
    }

    /**
     * The effect is released first, then the pending action runs or the previous screen is
     * restored.
     */
    void finishEffect()
	{
		if (effect != null)
			AnimationData.unload(effect);

        effect = null;
		if (pendingAction != null) {
			clearCurrent(pendingAction);
            advancePage();
		} else {
			advanceScreenHistory();
		}
	}

    void startDaoguangEffect(Entity action)
	{
		// With no action, the current state is pushed so finishEffect can return to it; an action
		// is kept for finishEffect to run instead.
		if (action == null) {
            String s1 = String.valueOf(String.valueOf(screenState));
            s1 = s1.concat("@0");
            history.addElement(s1);
		} else {
            pendingAction = action;
		}
		backdropTile = new AnimationData("/daoguang.ani");
        cursorIndex = 0;
		screenState = 95;

	}

    void drawColumnBars(Graphics g)
    {
        int color = g.getColor();
        int height = canvas.getHeight();
        g.setColor(0, 0, 0);
        // Bars sit every 20 px and are eventIndex wide. With width 240 there are 13 bars, and they
        // cover the screen once eventIndex reaches 20.
        int k = canvas.getWidth() / 20 + 1;
        for(int i = 0; i < k; i++)
            g.fillRect(i * 20, 0, eventIndex, height);

        g.setColor(color);
    }

    void onMemberLost(ListEntry entry)
    {
        int j = entry.total;
        removeSkillFromList(j);
        clearCurrent(entry);
        // Passing the label as the action stores it as pendingAction and skips the history push.
        LabelItem label = new LabelItem(5, (new StringBuffer("失去 ")).append(ItemTable.getDesc(null, j, this)).toString(), null);
        showQueuedText(label.label, label);
    }

	void updateDelay()
	{
        // Delay selects the transition style. 0 and 1 share the timer but are drawn differently in
        // drawWaitScreen.
        switch(delay)
        {
        case 0:
        case 1:
            advanceTimer();
            break;
        case 2:
            advanceEventTimer();
            break;

        case 3:
            scrollPanel();
            break;
        }
    }

    void openCountdownScreen(Entity action)
	{
		// Same convention as startDaoguangEffect.
		if (action == null) {
            String s2 = String.valueOf(String.valueOf(screenState));
            s2 = s2.concat("@0");
            history.addElement(s2);
            menuRow = cellSize;
		} else {
            pendingAction = action;
		}
		countdown = 15;
		screenState = ADVANCE_SCREEN;

    }

    void drawTiledBackground(Graphics g)
    {
        int color = g.getColor();
        // Squares of side eventIndex sit on a 30 px grid in the current colour. A 240 px width
        // gives 9 columns.
        int i = (canvas.getWidth() / 30) + 1;
        int j = 0;
        int k = (canvas.getHeight() / 30) + 1;
        for( int column = 0; column < i; column++)
            for(int row = j; row < k; row++)
                g.fillRect(column * 30, row * 30, eventIndex, eventIndex);

        g.setColor(color);
    }

    void distributeExpToTeam(ListEntry entry)
    {
        int exp = entry.total;
        int k = activeBlocks.size();
        int l = 0;

        // Walks activeBlocks until cardLimit party members have gained exp or the list ends. A
        // monster not in the party undoes the member increment, so it does not use up a slot. With
        // cardLimit 5 and two non-party entries, up to seven blocks are visited.
        for(int member = 0; member < cardLimit && l < k; member++)
        {
            BattleMonster monster = (BattleMonster)activeBlocks.elementAt(l);
            // statusSkill is cleared on every visited block, whether or not it is in the party.
            monster.statusSkill = null;
            if(isInParty(monster))
            {
                monster.usedMp += exp;
                l++;
            } else
            {
                member--;
                l++;
            }
        }

        clearCurrent(entry);
        LabelItem label = new LabelItem(5, (new StringBuffer(String.valueOf(String.valueOf("参战队员各增加经验！")))).append(exp).toString(), null);
        showQueuedText(label.label, label);
    }

	public void releaseResources()
	{
        map.reset();

		hoverImage = null;
		menuLabels = null;
        itemList = null;
        pendingText = null;
        messageLines = null;
		highlightImage = null;

	}

    void drawWaitScreen(Graphics g)
    {
        switch(delay)
        {
        case 0:
            drawTiledBackground(g);
            break;

        case 1:
            drawMessageBox(g);
            break;

        case 2:
            drawColumnBars(g);
            break;

        case 3:
            drawPanelScroll(g);
            break;
        }

        int color = g.getColor();
        g.setColor(255, 255, 255);
        String s = "\u8BF7\u7A0D\u7B49";
        GraphicsUtil.drawOutlinedText(canvas, g, s,  canvas.getWidth() - GameCanvas.smallFont.stringWidth(s) >> 1,  canvas.getHeight() - GameCanvas.smallFont.getHeight() >> 1, 0);
        g.setColor(color);
    }

    void removePartner(ListEntry entry)
    {
        int j = entry.total;
        int i = attributeList.size();
        boolean flag = false;
        for(int l = 0; l < i; l++)
        {
            if(((RoleElement)attributeList.elementAt(l)).typeId != j)
                continue;
            flag = true;
            // The break is needed: removal shifts later elements and i is stale. Only the first
            // match is removed.
            attributeList.removeElementAt(l);
            break;
        }

        if(!flag)
        {
            clearCurrent(entry);
            LabelItem label = new LabelItem(5, (new StringBuffer("\u4F19\u4F34 ")).append(TextLookup.getDescription(j)).append(" \u5DF2\u7ECF\u79BB\u5F00\uFF01").toString(), null);
            showQueuedText(label.label, label);
        }
        else
        {
            clearCurrent(entry);
            advancePage();
        }
    }

    void advanceEventTimer()
    {
        // Grows by 2 per tick until the bars close, then resumes.
        eventIndex += 2;
        if(eventIndex > 20)
            resume();
    }

    void drawBackgroundAnim(Graphics g)
    {
        int color = g.getColor();
        int width = canvas.getWidth();
        int height = AnimationData.getFrameSize(backgroundAnim, animRow, animFrame)[1];
        boolean flag;
        // Once scrollX2 has passed minus the frame width, the frame is fully off the left edge and
        // the panel height is taken from the overshoot instead. With width 100, height 40 and
        // scrollX2 -120 this gives |-120 + 100 + 40| = 20. Because of the abs, the panel shrinks
        // to 0 at -140 and then grows again.
        if (scrollX2 < (AnimationData.getFrameSize(backgroundAnim, animRow, animFrame)[0] * -1))
        {
            height = Math.abs(scrollX2 + AnimationData.getFrameSize(backgroundAnim, animRow, animFrame)[0] + height);
            flag = true;
        } else
        {
            flag = false;
        }
        int top = (canvas.getHeight() - height) / 2;
        drawFrame(g, 0, top, width, height, 250, 50, 50, 135, 7, 10, 1, 1, false);
        // In the collapsing phase neither the particles nor the animation frame are drawn, only
        // the panel.
        if (flag) {
            g.setColor(color);
        } else
        {
            if (particles != null)
            {
                for (int i = 0; i < particles.length; i++)
                {
                    particles[i].draw(g, 0, 0);
                }

            }
            AnimationData.drawFrame(backgroundAnim, g, scrollX2, top + height, animRow, animFrame, false);
            g.setColor(color);
        }
    }

    void recruitPartner(ListEntry entry)
    {
        int j = entry.total;
        int i = attributeList.size();
        boolean flag = false;
        for(int l = 0; l < i; l++)
        {
            if(((RoleElement)attributeList.elementAt(l)).typeId != j)
                continue;
            flag = true;
            break;
        }

        // A typeId that is already present is not added twice; the page simply advances.
        if(!flag)
        {
            RoleElement partner = new RoleElement(j, j);
            int usedLevels[] = new int[attributeList.size()];
            for(int k = 0; k < attributeList.size(); k++)
                usedLevels[k] = ((RoleElement)attributeList.elementAt(k)).level;

            // 從 0~7 中挑選尚未被其他伙伴使用的編號
            Vector vector = new Vector();
            // The partner's level is picked at random from 0 to 7, excluding values already held
            // by partners. Each used value removes one candidate, and values outside 0 to 7 remove
            // nothing. The pick assumes at least one candidate is left.
            for(int l = 0; l < 8; l++)
                vector.addElement(new Integer(l));

            for(int l = 0; l < usedLevels.length; l++)
                for(int k = 0; k < vector.size(); k++)
                {
                    if(((Integer)vector.elementAt(k)).intValue() != usedLevels[l])
                        continue;
                    vector.removeElementAt(k);
                    break;
                }

            partner.level = (Integer)vector.elementAt(GraphicsUtil.randomIndex(random, vector.size()));
            attributeList.addElement(partner);
            clearCurrent(entry);
            LabelItem label = new LabelItem(5, (new StringBuffer("\u4F19\u4F34 ")).append(TextLookup.getDescription(j)).append(" \u52A0\u5165\uFF01").toString(), null);
            showQueuedText(label.label, label);
        }
        else
        {
            clearCurrent(entry);
            advancePage();
        }
    }

    void drawPartnerList(Graphics g)
    {
        int color = g.getColor();
        drawScreenBackground(g);
        int width = canvas.getWidth() - 10;

        int panelHeight = canvas.getHeight() - 100 - 6;
        drawPanel(g, 5, 3, width, panelHeight, 0, 0, 0, 0, 0, 0, 2, 2, true, false, 0);
        drawPanel(g, 5, 3 + panelHeight + 3, width, panelHeight, 0, 0, 0, 0, 0, 0, 2, 2, true, false, 0);
        int count = attributeList.size();
        int h = GameCanvas.smallFont.getHeight();
        if(count > 0)
        {
            int rows = panelHeight / h;
            int first;
            int last;
            int previousRow;
            // The list starts at 0 until the selection passes the visible rows, then scrolls so
            // the selection is the last row. With 5 rows and selectedIndex 7, rows 3 to 7 are
            // shown.
            if(selectedIndex < rows)
            {
                previousRow = selectedIndex2;
                first = 0;
                if(first + rows < count)
                    last = first + rows;
                else
                    last = count;
            }
            else
            {
                first = selectedIndex - (rows - 1);
                previousRow = rows - 1;
                if(first + rows < count)
                    last = first + rows;
                else
                    last = count;
            }
            int y = 18;
            int level = -1;
            int typeId = -1;
            for(int row = first; row < last; row++)
            {
                RoleElement partner = (RoleElement)attributeList.elementAt(row);
                int partnerType = partner.typeId;
                if(selectedIndex == row)
                {
                    typeId = partner.typeId;
                    level = partner.level;
                    int blink = (animTick2 / ANIM_SPEED) % 2;
                    g.drawImage(cursorImage4,  blink * 3 + 5 + 15, (h - cursorImage4.getHeight()) / 2 + y, 0);
                }
				String s = TextLookup.getDescription(partnerType);
                g.setColor(0xff, 0xff, 0xff);
                GraphicsUtil.drawClippedShadowText(g, s, 5 + 5  + (width - GameCanvas.smallFont.stringWidth(s)) / 2, y, 0xaa, 0xfb, 0xeb, 1, 0x2a, 34, GameCanvas.smallFont, 0);
                y += h;
            }

            if(first > 0)
                GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, (canvas.getWidth() - 14) >> 1, 2 - (animTick2 / ANIM_SPEED) % 2 * 2, 14, 8, 0);

            if(last < count)
                GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, (canvas.getWidth() - 14) >> 1, 108 - (animTick2 / ANIM_SPEED) % 2 * 2, 14, 8, 1);

            if(level != -1)
            {
                int top = canvas.getHeight() - 100;
                // The portrait and the wrapped attribute text are kept while non-null. Whoever
                // changes the selection must clear cachedImage and cachedTexts or the old
                // partner's data is drawn.
                if(cachedImage == null)
                    cachedImage = GraphicsUtil.loadImage(cachedImage, TextLookup.getString(typeId));
                int imageHeight = cachedImage.getHeight();
                // The height is capped at 100 because the detail area starts 100 px above the
                // bottom.
                if(imageHeight > 100)
                    imageHeight = 100;
                GraphicsUtil.drawImageRegion(g, cachedImage, 0, 0, cachedImage.getWidth(), imageHeight, 0, 5, top, 0);
                int textX = cachedImage.getWidth() + 5;
                int textY = top + 10;
                int textWidth = width - cachedImage.getWidth() - 10;
                if(cachedTexts == null)
                {
                    String s1 = (new StringBuffer("伙伴属性&")).append(TextLookup.getLabel(level)).toString();
                    cachedTexts = GraphicsUtil.wrapText(s1, textWidth, canvas);
                    tooltipIndex = 0;
                }
                int lines = 97 / h;
                int spare = 97 - lines * h;
                g.setColor(0xff, 0xff, 0xff);
                for(int i = 0; i < lines; i++)
                {
                    if(tooltipIndex + i < cachedTexts.length)
                        GraphicsUtil.drawOutlinedText(canvas, g, cachedTexts[tooltipIndex + i], textX, i * h + textY + spare / 2, 0);
                }

            }
        }
        else
        {
            GraphicsUtil.drawClippedShadowText(g, "无伙伴", 5 + 5 + (width - GameCanvas.smallFont.stringWidth("\u65E0\u4F19\u4F34") >> 1), 28, 170, 251, 235, 1, 42, 34, GameCanvas.smallFont, 0);
        }
        g.setColor(color);
        drawCornerIcons(g, true, true);
    }

    void dismissMember(ListEntry entry)
    {
        int j = entry.total;
        // A total of -1 takes the name from the index returned by takeRandomRole.
        int roleIndex = takeRandomRole(j);
        int monsterId = j;
        if(j == -1)
            monsterId = roleIndex;
        clearCurrent(entry);
        LabelItem label = new LabelItem(5, (new StringBuffer(String.valueOf(String.valueOf(BattleMonster.getMonsterName(monsterId, this))))).append("离开队伍").toString(), null);
        showQueuedText(label.label, label);
    }

}
