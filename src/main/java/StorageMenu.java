/*
 * Runs a shop and inventory screen as a state machine. The int field state picks the draw method
 * that renderState calls and the key handler that handleKey calls: main menu (0), buy-equipment
 * list (1), buy-items list (2), sell list (4), inventory (5), item-options popup (6), craft list
 * (8) and craft-options popup (9). Each open method refills itemIds, the category ids shown in the
 * top bar, and resets the cursors. wrappedLines caches the current row's wrapped description and
 * is nulled whenever the row changes. Confirmed actions run in two calls: the first shows a
 * prompt, and a later call with GameScreen.confirmPending set clears the flag and acts.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields fall into three groups: the live cursor (state, selectedIndex, mode, itemIndex,
 * menuIndex, scrollOffset), the popup data (menuOptions, selectedItem), and the saved copies that
 * openCraftList fills and the craft list's back key writes back.
 */
public class StorageMenu {
    /**
     * Copied from state by openCraftList. handleShopKey and handleCraftKey write it back to state
     * when the craft list is left with the right soft key in mode 0.
     */
    int savedState;
    /**
     * Index into itemIds of the highlighted category in the top bar. Left and right keys in mode 0
     * wrap it between 0 and itemIds.length - 1.
     */
    int selectedIndex;
    /**
     * Copy of itemIndex taken by openCraftList and restored when leaving the craft list.
     */
    int savedListIndex;
    /**
     * Set to true only by openStorage(true) and cleared by closeScreen. While it is true,
     * showItemOptions offers "放入家宅" for items in a "生产原料" category. openStorage(false) does not
     * clear it.
     */
    boolean fromStorage;
    /**
     * Holds selectedItem as it was when openCraftList ran, which is the item whose options popup
     * chose "锻造装备". executeOption "开始锻造" appends it to the target's entries and then passes it to
     * removeItem.
     */
    ItemTable savedItem;
    /**
     * Copy of menuOptions taken by openCraftList. Only handleCraftKey restores it.
     */
    String[] savedOptions;
    /**
     * Reset to 0 by every open method.
     */
    int slotCount;
    /**
     * Copy of selectedIndex from openCraftList. It is restored both by the craft list's back key
     * and after a completed forge.
     */
    int savedSelectedIndex;
    /**
     * Row within the current category's list: owned ItemTable instances in states 4, 5 and 8, and
     * item ids from getShownIds in states 1 and 2.
     */
    int itemIndex;
    /**
     * Copy of mode from openCraftList, restored on the way back.
     */
    int savedMode;
    /**
     * 0 means the cursor is in the category bar and the bottom bar shows a title. 1 means the
     * cursor is in the item list and the bottom bar shows the row's wrapped description. The
     * back-key branches also step mode 2 down to 1.
     */
    int mode;
    /**
     * Cursor for the main menu (wrapped over 0..4) or for the options popup (wrapped over
     * menuOptions.length).
     */
    int menuIndex = 0;
    int initialState = 0;
    /**
     * Stays null until an open method fills it. Every list draw and most key handlers read
     * itemIds[selectedIndex], so an open method must run before states 1, 2, 4, 5 or 8 are shown.
     * If an open method finds no matching type, the array is empty and that read throws
     * ArrayIndexOutOfBoundsException.
     */
    int[] itemIds = null;
    // screen states
    final int STATE_MAIN;
    /**
     * These values match the literal case labels in renderState and handleKey. No constant uses
     * the value 3.
     */
    final int STATE_BUY_EQUIPMENT;
    final int STATE_BUY_ITEMS;
    final int STATE_SELL;
    final int STATE_INVENTORY;
    final int STATE_ITEM_OPTIONS;
    /**
     * Neither renderState nor handleKey has a case for 7, so in this state the screen draws
     * nothing and ignores keys.
     */
    final int STATE_RESERVED;
    final int STATE_CRAFT;
    final int STATE_CRAFT_OPTIONS;
    /**
     * Labels of the open popup, built by showItemOptions or showCraftOptions. executeOption
     * dispatches by comparing these exact strings, so a label change must be made in both places.
     */
    String[] menuOptions;
    /**
     * The owned item the popup acts on. In the craft options popup, this is the forge target.
     */
    ItemTable selectedItem;
    /**
     * Lazily built by drawShopScreen or drawInventory and set back to null on every row or
     * category change. The left and right key handlers in mode 1 read its length, so they need a
     * draw to have run since the last reset.
     */
    String[] wrappedLines;
    /**
     * Index of the first wrapped description line shown. Left and right keys in mode 1 move it and
     * wrap it across wrappedLines.length.
     */
    int scrollOffset;
    GameScreen game;
    GameCanvas canvas;
    int state;

    /**
     * initialState is only stored. The screen always starts in state 0, the main menu.
     */
    public StorageMenu(GameScreen game, GameCanvas canvas, int initialState) {
        // The final state fields are blank finals, so Java requires each one to be assigned
        // exactly once in every constructor before use.
        STATE_MAIN = 0;
        STATE_BUY_EQUIPMENT = 1;
        STATE_BUY_ITEMS = 2;
        STATE_SELL = 4;
        STATE_INVENTORY = 5;
        STATE_ITEM_OPTIONS = 6;
        STATE_RESERVED = 7;
        STATE_CRAFT = 8;
        STATE_CRAFT_OPTIONS = 9;
        this.menuOptions = null;
        this.selectedItem = null;
        this.wrappedLines = null;
        this.scrollOffset = 0;
        this.game = game;
        this.canvas = canvas;
        this.initialState = initialState;
        this.state = STATE_MAIN;
        this.menuIndex = 0;
    }

    /**
     * Draws the gold readout shown by every full-screen view: a 60x15 panel at the top-left
     * corner, an icon at (3,3), and GameScreen.gold at x 10.
     */
    static void drawGoldBar(Graphics g) {
        GameScreen.drawPanel(g, 0, 0, 60, 15, 0, 0, 100, -1, -1, 255, 5, 2, false, false, 0);
        g.drawImage(GameScreen.checkImage, 3, 3, 0);
        GameScreen.drawNumber(g, GameScreen.gold, 10, 3);
    }

    /**
     * Lists the equipment categories for sale: every item type whose visited and cleared flags are
     * both set, in itemTypes order. It resets all cursors and enters state 1.
     */
    void openEquipmentList() {
        this.menuIndex = 0;
        this.selectedIndex = 0;
        this.mode = 0;
        this.itemIndex = 0;
        this.slotCount = 0;
        // Ids go into the Vector as decimal strings, because a Vector holds only objects. The loop
        // below parses them back to ints.
        Vector items = new Vector();
        for (int i = 0; i < ItemTable.itemTypes.length; i++) {
            if (ItemTable.itemTypes[i].visited && ItemTable.itemTypes[i].cleared) {
                items.addElement(new StringBuffer().append(ItemTable.itemTypes[i].id).toString());
            }
        }
        // Sized exactly to the number of matches. With no match, the array has length 0.
        this.itemIds = new int[items.size()];
        for (int i = 0; i < this.itemIds.length; i++) {
            this.itemIds[i] = Integer.parseInt((String) items.elementAt(i));
        }
        this.wrappedLines = null;
        this.state = STATE_BUY_EQUIPMENT;
    }

    /**
     * Delegates to ItemTable.clearCache. closeScreen calls it through GameScreen.itemSelection
     * just before that reference is nulled.
     */
    void resetItemCache() {
        ItemTable.clearCache();
    }

    /**
     * Closes a popup. From craft options (9) it returns to the craft list (8); from every other
     * state it goes to the inventory (5). mode, itemIndex and selectedIndex are left as they were,
     * so the list cursor stays on the same row.
     */
    void goBack() {
        this.menuOptions = null;
        this.selectedItem = null;
        if (this.state == STATE_CRAFT_OPTIONS) {
            this.state = STATE_CRAFT;
        } else {
            this.state = STATE_INVENTORY;
        }
    }

    /**
     * Builds the label list for the popup. The category name comes from the current bar entry,
     * itemIds[selectedIndex], not from the item itself.
     */
    void showItemOptions(ItemTable item) {
        this.menuOptions = null;
        this.selectedItem = item;
        Vector opts = new Vector();
        String name = ItemTable.getTypeName(this.itemIds[this.selectedIndex]);
        // Items in a "生产原料" category get no equip, repair, forge or use options. Outside a storage
        // session opened by openStorage(true), they get none of the category-specific labels.
        if (name.equals("生产原料")) {
            if (this.fromStorage) {
                opts.addElement("放入家宅");
            }
        } else {
            // "给予装备" needs a level above 0 as well as isEquippable. "修理装备" is offered for any
            // equippable item, including one at level 0.
            if (item.level > 0 && ItemTable.isEquippable(item.index, this.game)) {
                opts.addElement("给予装备");
            }
            if (ItemTable.isEquippable(item.index, this.game)) {
                opts.addElement("修理装备");
            }
            // The forge and use options exclude each other: when an item passes the forging-stone
            // test, the consumable test is not checked.
            if (item.level > 0 && ItemTable.isForgingStone(item.index, this.game)) {
                opts.addElement("锻造装备");
            } else if (item.level > 0 && ItemTable.isConsumable(item.index, this.game)) {
                opts.addElement("给予使用");
            }
        }
        // The discard option depends on the repeatable flag of the type at getSubIndex. It is
        // checked for every item, materials included.
        if (ItemTable.itemTypes[ItemTable.getSubIndex(item.index, this.game)].repeatable) {
            opts.addElement("丢弃");
        }
        // "取消" is always added last, so the popup is never empty. The menuIndex reset below
        // selects the first label.
        opts.addElement("取消");
        this.menuOptions = new String[opts.size()];
        opts.copyInto(this.menuOptions);
        // The strings now live in menuOptions, so clearing the Vector does not affect the popup.
        opts.removeAllElements();
        this.menuIndex = 0;
        this.state = STATE_ITEM_OPTIONS;
        this.wrappedLines = null;
    }

    /**
     * Shares drawShopScreen with drawItemShop. That method picks its content from state and mode.
     */
    void drawEquipmentShop(Graphics g) {
        drawShopScreen(g);
    }

    /**
     * Shows one 16-pixel icon per category in a sliding window. visible = width / 16 and margin =
     * width % 16 centres the row. Example: width 204 gives 12 icons, with a margin of 12 split as
     * 6 on each side plus 4. While selectedIndex < visible, the window is 0..min(visible, length).
     * Otherwise it ends at the selection: selectedIndex 15 with visible 12 gives start 4 and end
     * min(16, length).
     */
    void drawCategoryBar(Graphics g, int x, int width, int y, int height) {
        int visible = width / 16;
        int margin = width % 16;
        int length = this.itemIds.length;
        int end;
        int start;
        if (this.selectedIndex < visible) {
            end = 0 + visible < length ? visible + 0 : length;
            start = 0;
        } else {
            start = this.selectedIndex - (visible - 1);
            end = start + visible < length ? visible + start : length;
        }
        int col = 0;
        for (int a = start; a < end; a++) {
            int iconIdx = ItemTable.getTypeIcon(this.itemIds[a], this.game);
            // The selected category is cut from game.iconImage and the others from game.openIcon.
            // Both sheets use the same cell index from getTypeIcon.
            Image src = this.selectedIndex == a ? this.game.iconImage : this.game.openIcon;
            // In mode 0, the selected icon is raised by 1 or 3 pixels, switching every 4 ticks
            // (globalTick / 4 % 2 * 2 + 1). In mode 1, every icon sits still at y + 3.
            GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, src, col * 16 + x + margin / 2 + 4,
                    y + 3 - (this.mode == 0 ? this.selectedIndex == a ? GameScreen.globalTick / 4 % 2 * 2 + 1 : 0 : 0),
                    16, 16, iconIdx);
            col++;
        }
        // Scroll arrows appear only in mode 0. The left arrow shows when categories are hidden
        // before start, and the right arrow when some are hidden after end. Each shifts by 0 or 2
        // pixels every 6 ticks. The right arrow is placed from the canvas width, not from x and
        // width.
        if (this.mode == 0) {
            if (start > 0) {
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage,
                        GameScreen.globalTick / 6 % 2 * 2 + 0, y + 3, 8, 14, 0);
            }
            if (end < length) {
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage,
                        this.canvas.getWidth() - 8 - GameScreen.globalTick / 6 % 2 * 2, y + 3, 8, 14, 1);
            }
        }
    }

    /**
     * Draws owned items from v in a list listW pixels wide and listH pixels tall.
     * The number of rows is listH divided by the row step, the taller of the font height and 16;
     * for example 150 / 16 gives 9 rows. The window follows the selection the same way the category
     * bar does.
     */
    void drawItemList(Graphics g, Vector v, int x, int y, int listW, int listH, int selected, boolean showCursor, int iconW, int iconH) {
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        if (v.size() > 0) {
            int rowH = GameCanvas.smallFont.getHeight();
            int numVisible = listH / (rowH > 16 ? rowH : 16);
            int size = v.size();
            int endIdx;
            int startIdx;
            // Same windowing as drawCategoryBar. Example: 20 items, 9 rows, selected 12 gives
            // startIdx 4 and endIdx 13, so the selected row is the last one visible.
            if (selected < numVisible) {
                endIdx = 0 + numVisible < size ? numVisible + 0 : size;
                startIdx = 0;
            } else {
                startIdx = selected - (numVisible - 1);
                endIdx = startIdx + numVisible < size ? numVisible + startIdx : size;
            }
            int rowY = y + 3;
            int row = startIdx;
            while (row < endIdx) {
                ItemTable it = (ItemTable) v.elementAt(row);
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, ItemTable.getRecord(it.index, this.game), x + iconW, rowY, iconW, iconH, ItemTable.getIconIndex(it.index, this.game));
                // The finger cursor sits left of the row and moves 0 or 3 pixels every 6 ticks.
                // game.backBuffer is then drawn at x + 16 on the selected row.
                if (selected == row && showCursor) {
                    g.drawImage(GameScreen.fingerImage, (showCursor ? GameScreen.globalTick / 6 % 2 * 3 : 0) + x - 4, (iconH - GameScreen.fingerImage.getHeight()) / 2 + rowY, 0);
                    g.drawImage(this.game.backBuffer, x + 16, rowY, 0);
                }
                String name = ItemTable.getDisplayName(it, it.index, this.game);
                int[] rgb = ItemTable.getNameColor(it.index, this.game);
                g.setColor(rgb[0], rgb[1], rgb[2]);
                // The name starts at x + 34 and is centred vertically in the 16-pixel row. The
                // colour comes from getNameColor as an RGB triple.
                GraphicsUtil.drawClippedShadowText(g, name, x + 18 + 16, rowY + (16 - rowH) / 2, rgb[0], rgb[1], rgb[2], 14, 18, 0, GameCanvas.smallFont, 0);
                // level counts down as removeItem decrements it, and a repair resets it to
                // getUseCount. At level 0 or below, the string "坏" is drawn in place of the
                // number.
                if (it.level > 0) {
                    GameScreen.drawNumber(g, it.level, x + listW - 33, (16 - rowH) / 2 + rowY + (rowH - 9 >> 1));
                } else {
                    g.drawString("坏", x + listW - 33, rowY, 0);
                }
                // Must use the same step as the numVisible divisor, or rows would overflow the
                // window or leave gaps.
                rowY += rowH > 16 ? rowH : 16;
                row++;
                iconH = 16;
                iconW = 16;
            }
            // The up and down scroll arrows are centred on the canvas width. They sit above the
            // list when rows are hidden before startIdx and below it when rows are hidden after
            // endIdx.
            if (startIdx > 0) {
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage, this.canvas.getWidth() - 14 >> 1, y - 6 - GameScreen.globalTick / 6 % 2 * 2, 14, 8, 0);
            }
            if (endIdx < size) {
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage, this.canvas.getWidth() - 14 >> 1, y + listH - GameScreen.globalTick / 6 % 2 * 2, 14, 8, 1);
            }
        } else {
            // An empty category shows "无物品", centred within listW.
            GraphicsUtil.drawOutlinedText(this.canvas, g, "无物品", x + (listW - GameCanvas.smallFont.stringWidth("无物品") >> 1), y + 20, 0);
        }
        // Restores the caller's colour, since each row changes it to the name colour.
        g.setColor(oldColor);
    }

    /**
     * Lists item ids for sale rather than owned instances. It shows a price with the currency icon
     * in place of a level, and calls getDisplayName with a null instance. Unlike drawItemList,
     * iconW and iconH apply to every row.
     */
    void drawStockList(Graphics g, int[] indices, int x, int y, int listW, int listH, int selected, boolean showCursor, int iconW, int iconH) {
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        if (indices.length > 0) {
            int textHeight = GameCanvas.smallFont.getHeight();
            // The row step is the larger of the font height and iconH. Example: font height 16,
            // iconH 14 gives a step of 16, so listH 150 shows 9 rows.
            int numVisible = listH / (textHeight > iconH ? textHeight : iconH);
            int size = indices.length;
            int endIdx;
            int startIdx;
            if (selected < numVisible) {
                endIdx = 0 + numVisible < size ? numVisible + 0 : size;
                startIdx = 0;
            } else {
                startIdx = selected - (numVisible - 1);
                endIdx = startIdx + numVisible < size ? numVisible + startIdx : size;
            }
            int rowY = y + 3;
            for (int row = startIdx; row < endIdx; row++) {
                int idx = indices[row];
                if (selected == row && showCursor) {
                    g.drawImage(GameScreen.fingerImage, (showCursor ? GameScreen.globalTick / 6 % 2 * 3 : 0) + x - 4, (iconH - GameScreen.fingerImage.getHeight()) / 2 + rowY, 0);
                }
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, ItemTable.getRecord(idx, this.game), x + 16, rowY, iconW, iconH, ItemTable.getIconIndex(idx, this.game));
                g.drawImage(this.game.backBuffer, x + 16, rowY, 0);
                String name = ItemTable.getDisplayName(null, idx, this.game);
                int[] rgb = ItemTable.getNameColor(idx, this.game);
                g.setColor(rgb[0], rgb[1], rgb[2]);
                GraphicsUtil.drawClippedShadowText(g, name, x + 18 + iconW, rowY + (iconH - textHeight) / 2, rgb[0], rgb[1], rgb[2], 29, 28, 25, GameCanvas.smallFont, 0);
                int price = ItemTable.getPrice(idx, this.game);
                // The icon goes at listW - 43 and the number at listW - 33. The vertical offset
                // adds (textHeight - 9) >> 1, the same offset drawItemList uses for levels.
                g.drawImage(GameScreen.checkImage, x + listW - 43, (iconH - textHeight) / 2 + rowY + (textHeight - 9 >> 1), 0);
                GameScreen.drawNumber(g, price, x + listW - 33, (iconH - textHeight) / 2 + rowY + (textHeight - 9 >> 1));
                rowY += textHeight > iconH ? textHeight : iconH;
            }
            if (startIdx > 0) {
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage, this.canvas.getWidth() - 14 >> 1, y - 6 - GameScreen.globalTick / 6 % 2 * 2, 14, 8, 0);
            }
            if (endIdx < size) {
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage, this.canvas.getWidth() - 14 >> 1, y + listH - GameScreen.globalTick / 6 % 2 * 2, 14, 8, 1);
            }
        } else {
            GraphicsUtil.drawOutlinedText(this.canvas, g, "无物品", x + (listW - GameCanvas.smallFont.stringWidth("无物品") >> 1), y + 20, 0);
        }
        g.setColor(oldColor);
    }

    /**
     * Draws a panel, then one label per line at x + 30 starting from y + 10. The finger marks the
     * selected line and moves 0 or 2 pixels every 6 ticks. The caller sizes the box; items are not
     * measured here.
     */
    void drawMenuBox(Graphics g, String[] items, int x, int y, int w, int h, int selected) {
        GameScreen.drawPanel(g, x, y, w, h, 0, 0, 100, -1, -1, 255, 5, 3, true, false, 0);
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        int lineh = GameCanvas.smallFont.getHeight();
        for (int i = 0; i < items.length; i++) {
            GraphicsUtil.drawOutlinedText(this.canvas, g, items[i], x + 30, i * lineh + (y + 10), 0);
        }
        g.drawImage(GameScreen.fingerImage, x + 5 + GameScreen.globalTick / 6 % 2 * 2, y + 10 + selected * lineh, 0);
        g.setColor(oldColor);
    }

    /**
     * Acts on the highlighted popup label. Labels behind a confirm run in two calls: the first
     * call shows the prompt, and the action happens only on a later call with
     * GameScreen.confirmPending set. An unmatched label does nothing.
     */
    void executeOption() {
        String option = this.menuOptions[this.menuIndex];
        if (option.equals("放入家宅")) {
            // Adds the item to the home list, then removes it from the slot Vector found through
            // its getSubIndex category.
            HomeScreen.addItemToList(this.selectedItem, true);
            int sub = ItemTable.getSubIndex(this.selectedItem.index, this.game);
            Vector list = this.game.slotsFor(sub);
            list.removeElement(this.selectedItem);
            // Steps the cursor back one row so it stays inside the shorter list. If the category
            // is now empty, the cursor returns to the category bar.
            this.itemIndex--;
            if (this.itemIndex < 0) {
                this.itemIndex = 0;
            }
            if (list.size() <= 0) {
                this.mode = 0;
                this.itemIndex = 0;
                this.wrappedLines = null;
            }
            // Leaves the popup for the inventory after the cursor fields are adjusted.
            goBack();
            GameScreen.showMessage("已放入家宅仓库", null);
        } else if (option.equals("开始锻造")) {
            if (!GameScreen.confirmPending) {
                GameScreen.showConfirm(new StringBuffer().append("是否确定用 ").append(ItemTable.getDisplayName(this.savedItem, this.savedItem.index, this.game)).append(" 对 ").append(ItemTable.getDisplayName(this.selectedItem, this.selectedItem.index, this.game)).append(" 进行锻造?").toString());
            } else {
                GameScreen.confirmPending = false;
                // Forging is refused once the target's forge count reaches the per-item limit
                // returned by getForgeLimit.
                if (this.selectedItem.forgeCount() >= ItemTable.getForgeLimit(this.selectedItem.index, this.game)) {
                    GameScreen.showMessage("此装备已经达到锻造次数上限，无法继续锻造！", null);
                } else {
                    // Appends the saved item to the target's entries, passes it to removeItem,
                    // then rebuilds the full inventory with openStorage(false). The saved category
                    // is selected, with the cursor in the bar.
                    this.selectedItem.entries.addElement(this.savedItem);
                    removeItem(this.savedItem);
                    openStorage(false);
                    this.selectedIndex = this.savedSelectedIndex;
                    this.mode = 0;
                    this.savedItem = null;
                    GameScreen.showMessage("已经锻造完成！", null);
                }
            }
        } else if (option.equals("丢弃")) {
            // Discard uses removeItem, which returns the slot size after the call. A size of 0 or
            // less sends the cursor back to the category bar; otherwise the row index steps back
            // by one, clamped at 0.
            if (!GameScreen.confirmPending) {
                GameScreen.showConfirm(new StringBuffer().append("是否确定丢弃 ").append(ItemTable.getDisplayName(this.selectedItem, this.selectedItem.index, this.game)).append(" ?").toString());
            } else {
                GameScreen.confirmPending = false;
                int remaining = removeItem(this.selectedItem);
                if (remaining <= 0) {
                    goBack();
                    this.mode = 0;
                    this.itemIndex = 0;
                    this.wrappedLines = null;
                } else {
                    this.itemIndex--;
                    if (this.itemIndex < 0) {
                        this.itemIndex = 0;
                    }
                    goBack();
                }
                GameScreen.showMessage("已经丢弃", null);
            }
        } else if (option.equals("修理装备")) {
            // Repair cost = price / peak / 2 * (peak - level), with a floor of 100. Example: price
            // 1000, peak 50, level 20 gives 20 / 2 = 10, then 10 * 30 = 300. Integer division
            // happens before the multiply, so small counts fall to the floor.
            int price = ItemTable.getPrice(this.selectedItem.index, this.game);
            int peak = ItemTable.getUseCount(this.selectedItem.index, this.game);
            int repairCost = ((price / peak) / 2) * (peak - this.selectedItem.level);
            if (repairCost < 100) {
                repairCost = 100;
            }
            if (!GameScreen.confirmPending) {
                GameScreen.showConfirm(new StringBuffer().append("完全修理此装备需要").append(repairCost).append("金币，是否确定？").toString());
            } else {
                GameScreen.confirmPending = false;
                // The subtraction is done in long, matching the type of GameScreen.gold.
                long diff = GameScreen.gold - ((long) repairCost);
                if (diff < 0) {
                    GameScreen.showMessage("钱不够！", null);
                } else {
                    GameScreen.gold -= (long) repairCost;
                    // A repair restores level to getUseCount, the value the repair cost measures
                    // against.
                    this.selectedItem.level = ItemTable.getUseCount(this.selectedItem.index, this.game);
                    GameScreen.showMessage("已经完全修复！", null);
                    goBack();
                }
            }
        } else if (option.equals("取消")) {
            goBack();
        } else if (option.equals("给予装备")) {
            // Hands control to game.openTaskMenu and leaves this screen's fields unchanged.
            this.game.openTaskMenu();
        } else if (option.equals("锻造装备")) {
            // openCraftList saves the current popup context (state 6, this item, cursors, labels)
            // before switching to state 8, so the craft list can return to this popup.
            openCraftList();
            GameScreen.showMessage("选择您要锻造的装备!", null);
        } else if (option.equals("给予使用")) {
            int itemIdx = this.selectedItem.index;
            ItemTable.getSubIndex(itemIdx, this.game);
            // Item index 9 is refused with a message, and nothing is consumed.
            if (this.selectedItem.index == 9) {
                GameScreen.showMessage("钥匙只能在开启宝箱时使用", null);
            } else if (ItemTable.getSubIndex(this.selectedItem.index, this.game) == 10) {
                if (this.game.otherUnit == null) {
                    GameScreen.showMessage("捕缚符只能在战斗中使用！", null);
                } else if (this.game.gameWon) {
                    GameScreen.showMessage("捕缚符只能对野生怪使用！", null);
                } else if (!GameScreen.confirmPending) {
                    GameScreen.showConfirm(new StringBuffer().append("是否确定使用 ").append(ItemTable.getDisplayName(null, itemIdx, this.game)).append(" ?").toString());
                } else {
                    GameScreen.confirmPending = false;
                    // rollSuccess decides the outcome and the info panel is started with it.
                    // decayItem is then applied whether or not the roll succeeded.
                    boolean isCatch = this.game.rollSuccess(this.selectedItem, this.game.otherUnit);
                    this.game.getInfoPanel().startControl(isCatch);
                    // When decayItem returns true, the cursor is adjusted as after a discard: back
                    // to the bar if the slot is empty, otherwise one row up.
                    if (this.game.decayItem(this.selectedItem)) {
                        if (this.game.slotsFor(ItemTable.getSubIndex(this.selectedItem.index, this.game)).size() <= 0) {
                            goBack();
                            this.mode = 0;
                            this.itemIndex = 0;
                            this.wrappedLines = null;
                        } else {
                            this.itemIndex--;
                            if (this.itemIndex < 0) {
                                this.itemIndex = 0;
                            }
                        }
                    }
                    // Runs in every confirmed case. Where the empty-slot branch already called
                    // goBack, this second call leaves the state at 5.
                    goBack();
                }
            } else {
                // Every other item on this path opens game.enterRankScreen.
                this.game.enterRankScreen();
            }
        }
    }

    /**
     * Builds the craft popup for a chosen target. Only equippable targets get "开始锻造"; "取消" is
     * always present.
     */
    void showCraftOptions(ItemTable item) {
        this.menuOptions = null;
        this.selectedItem = item;
        Vector opts = new Vector();
        if (ItemTable.isEquippable(item.index, this.game)) {
            opts.addElement("开始锻造");
        }
        opts.addElement("取消");
        this.menuOptions = new String[opts.size()];
        opts.copyInto(this.menuOptions);
        opts.removeAllElements();
        this.menuIndex = 0;
        this.state = STATE_CRAFT_OPTIONS;
        this.wrappedLines = null;
    }

    /**
     * Drawn for states 1, 2 and 8. From top to bottom: the gold bar (0–15), the category panel
     * (15–55), the list panel from y 57, and a bottom bar 45 pixels tall, or 60 when the canvas is
     * at least 300 tall. Example: canvas height 320 gives barH 60 and listh = 320 - 40 - 4 - 60 -
     * 15 = 201.
     */
    void drawShopScreen(Graphics g) {
        int w = this.canvas.getWidth();
        int oldColor = g.getColor();
        this.game.drawCheckerboard(g);
        drawGoldBar(g);
        GameScreen.drawPanel(g, 0, 15, this.canvas.getWidth(), 40, 0, 0, 0, 200, 200, 200, 5, 2, true, false, 0);
        drawCategoryBar(g, 18, w - 36, 27, 40);
        int barH = 45;
        if (this.canvas.getHeight() >= 300) {
            barH = 60;
        }
        GameScreen.drawPanel(g, 0, this.canvas.getHeight() - barH, w, barH, 0, 0, 0, 150, 150, 150, 5, 2, true, false, 0);
        g.setColor(255, 255, 255);
        if (this.mode == 0) {
            // The mode 0 title is "锻造 " in the craft state or "买 " otherwise, followed by the
            // category name. It is centred as (width - textWidth) >> 1, because shift binds looser
            // than minus.
            String text = new StringBuffer().append(this.state == STATE_CRAFT ? "锻造 " : "买 ").append(ItemTable.getTypeName(this.itemIds[this.selectedIndex])).toString();
            GraphicsUtil.drawOutlinedText(this.canvas, g, text, this.canvas.getWidth() - GameCanvas.smallFont.stringWidth(text) >> 1, this.canvas.getHeight() - GameCanvas.smallFont.getHeight() - (barH - GameCanvas.smallFont.getHeight() >> 1), 0);
        } else {
            // The description is built only when the cache is empty. The craft list describes the
            // owned instance at itemIndex, and the shops describe the id at itemIndex from
            // getShownIds. The text is wrapped to w - 32 and the scroll resets.
            if (this.wrappedLines == null) {
                int[] ids = ItemTable.getShownIds(this.itemIds[this.selectedIndex]);
                String desc;
                if (this.state == STATE_CRAFT) {
                    ItemTable item = (ItemTable) this.game.slotsFor(this.itemIds[this.selectedIndex]).elementAt(this.itemIndex);
                    desc = ItemTable.getInfoText(item, item.index, this.game);
                } else {
                    desc = ItemTable.getInfoText(null, ids[this.itemIndex], this.game);
                }
                this.wrappedLines = GraphicsUtil.wrapText(desc, w - 32, this.canvas);
                this.scrollOffset = 0;
            }
            int lineh = GameCanvas.smallFont.getHeight();
            // Left and right arrows show whether earlier or later wrapped lines exist. They pulse
            // every 4 ticks.
            if (this.scrollOffset > 0) {
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage, 0 + GameScreen.globalTick / 4 % 2 * 2, this.canvas.getHeight() - barH + (barH - GameScreen.leftRightArrowImage.getHeight() >> 1), 8, 14, 0);
            }
            if (this.scrollOffset < this.wrappedLines.length - 1) {
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage, 0 + w - 8 - GameScreen.globalTick / 4 % 2 * 2, this.canvas.getHeight() - barH + (barH - GameScreen.leftRightArrowImage.getHeight() >> 1), 8, 14, 1);
            }
            // Number of lines that fit, with the leftover split above. Example: barH 45 and font
            // height 16 give 2 lines and a remainder of 10, so text starts 5 pixels lower.
            int vlines = (barH - 3) / lineh;
            int vremain = (barH - 3) - (vlines * lineh);
            int vstart = this.canvas.getHeight() - barH;
            for (int a = 0; a < vlines; a++) {
                int li = this.scrollOffset + a;
                if (li < this.wrappedLines.length) {
                    GraphicsUtil.drawOutlinedText(this.canvas, g, this.wrappedLines[li], 18, vstart + 10 + (a * lineh) + (vremain / 2), 0);
                }
            }
        }
        int listh = this.canvas.getHeight() - 40 - 4 - barH - 15;
        GameScreen.drawPanel(g, 0, 57, w, listh, 0, 0, 0, 150, 150, 150, 2, 2, true, false, 0);
        int iconW = 16;
        int iconH = 16;
        // Categories named "任务道具" use 14-pixel icons. All others use 16.
        if (ItemTable.getTypeName(this.itemIds[this.selectedIndex]).equals("任务道具")) {
            iconW = 14;
            iconH = 14;
        }
        // The craft list shows the player's owned items in the category. The shops show the ids
        // for sale from getShownIds.
        if (this.state == STATE_CRAFT) {
            drawItemList(g, this.game.slotsFor(this.itemIds[this.selectedIndex]), 5, 69, this.canvas.getWidth() - 10, listh - 10, this.itemIndex, this.mode == 1, iconW, iconH);
        } else {
            drawStockList(g, ItemTable.getShownIds(this.itemIds[this.selectedIndex]), 5, 69, this.canvas.getWidth() - 10, listh - 10, this.itemIndex, this.mode == 1, iconW, iconH);
        }
        GameScreen.drawCornerIcons(g, true, true);
        g.setColor(oldColor);
    }

    /**
     * Sell price = price / 2 / getUseCount * level, with a floor of 10. Example: 1000 / 2 / 50 =
     * 10, then times level 30 gives 300. A price below 100 before the multiply already rounds down
     * to the floor.
     */
    int sellPrice(ItemTable item) {
        int itemId = item.index;
        int level = item.level;
        int price = ItemTable.getPrice(itemId, this.game);
        int peak = ItemTable.getUseCount(itemId, this.game);
        int unitPrice = (price / 2) / peak;
        int total = unitPrice * level;
        return total < 10 ? 10 : total;
    }

    /**
     * Key handler for the sell list (state 4). In mode 0 the back key returns to the main menu; in
     * mode 1 it returns to the category bar and clears the description.
     */
    void handleSellKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT:
                if (this.mode == 0) {
                    this.state = STATE_MAIN;
                    this.menuIndex = 0;
                    break;
                }
                if (this.mode == 1) {
                    this.mode = 0;
                    this.itemIndex = 0;
                    this.wrappedLines = null;
                    break;
                }
                if (this.mode == 2) {
                    this.mode = 1;
                }
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                // The list is entered only when the category's slot exists and is not empty.
                if (this.mode == 0) {
                    Vector slot = this.game.slotsFor(this.itemIds[this.selectedIndex]);
                    if (slot != null && slot.size() > 0) {
                        this.mode = 1;
                        this.itemIndex = 0;
                    }
                    break;
                }
                // The first press shows the price prompt. The confirmed press adds the price to
                // gold and removes that instance. Removal shifts later rows up and itemIndex steps
                // back. Only when itemIndex drops below 0 does the screen return to the bar and
                // show the gold gain message.
                if (this.mode == 1) {
                    Vector slot = this.game.slotsFor(this.itemIds[this.selectedIndex]);
                    ItemTable item = (ItemTable) slot.elementAt(this.itemIndex);
                    int price = sellPrice(item);
                    if (!GameScreen.confirmPending) {
                        GameScreen.showConfirm(new StringBuffer().append("是否确定出售 ").append(ItemTable.getDisplayName(item, item.index, this.game)).append(" 价格为").append(price).append("?").toString());
                        break;
                    }
                    GameScreen.confirmPending = false;
                    GameScreen.gold += (long) price;
                    slot.removeElement(item);
                    this.itemIndex--;
                    if (this.itemIndex < 0) {
                        this.mode = 0;
                        this.itemIndex = 0;
                        GameScreen.showMessage(new StringBuffer().append("金币增加 ").append(price).append(" !").toString(), null);
                    }
                    this.wrappedLines = null;
                }
                break;
            // In mode 0, this moves and wraps the category. In mode 1, it scrolls the description,
            // which needs wrappedLines built by a draw.
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.DIGIT_6:
                if (this.mode == 0) {
                    this.selectedIndex++;
                    if (this.selectedIndex >= this.itemIds.length) {
                        this.selectedIndex = 0;
                    }
                    break;
                }
                if (this.mode == 1) {
                    this.scrollOffset++;
                    if (this.scrollOffset >= this.wrappedLines.length) {
                        this.scrollOffset = 0;
                    }
                }
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.DIGIT_4:
                if (this.mode == 0) {
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.itemIds.length - 1;
                    }
                    break;
                }
                if (this.mode == 1) {
                    this.scrollOffset--;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = this.wrappedLines.length - 1;
                    }
                }
                break;
            // Moves the row down with wrap-around and clears the description so the next draw
            // rewraps it for the new row.
            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                if (this.mode == 1) {
                    this.wrappedLines = null;
                    Vector slot = this.game.slotsFor(this.itemIds[this.selectedIndex]);
                    if (slot != null) {
                        int size = slot.size();
                        if (size > 0) {
                            this.itemIndex++;
                            if (this.itemIndex >= size) {
                                this.itemIndex = 0;
                            }
                        }
                    }
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                if (this.mode == 1) {
                    this.wrappedLines = null;
                    Vector slot = this.game.slotsFor(this.itemIds[this.selectedIndex]);
                    if (slot != null) {
                        int size = slot.size();
                        if (size > 0) {
                            this.itemIndex--;
                            if (this.itemIndex < 0) {
                                this.itemIndex = size - 1;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The case labels mirror the state constants. States 4 and 5 share drawInventory, which adds
     * the "卖 " prefix in the sell state. States 6 and 9 draw the popup over drawInventory,
     * whatever itemIds holds at the time.
     */
    void renderState(Graphics g) {
        switch (this.state) {
            case 0:
                drawMainMenu(g);
                break;
            case 1:
            case 8:
                drawEquipmentShop(g);
                break;
            case 2:
                drawItemShop(g);
                break;
            case 4:
            case 5:
                drawInventory(g);
                break;
            case 6:
            case 9:
                drawOptionsMenu(g);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the inventory with every item type as a category, in itemTypes order, and enters state
     * 5. With isStorage true, it also sets fromStorage and preselects the first category named
     * "生产原料".
     */
    void openStorage(boolean isStorage) {
        this.menuIndex = 0;
        this.selectedIndex = 0;
        this.mode = 0;
        this.itemIndex = 0;
        this.slotCount = 0;
        this.itemIds = new int[ItemTable.itemTypes.length];
        for (int i = 0; i < this.itemIds.length; i++) {
            this.itemIds[i] = ItemTable.itemTypes[i].id;
        }
        if (isStorage) {
            this.fromStorage = isStorage;
            for (int i = 0; i < this.itemIds.length; i++) {
                if (ItemTable.getTypeName(this.itemIds[i]).equals("生产原料")) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }
        this.wrappedLines = null;
        this.state = STATE_INVENTORY;
    }

    /**
     * Items that are consumable, or whose type name contains "任务道具" or "生产原料", lose one level per
     * call and stay in the slot while the level is above 0. Example: level 3 becomes 2, and the
     * slot size is returned unchanged. Any other item, or a stack reaching 0, is removed. The
     * return value is the slot size after the call.
     */
    int removeItem(ItemTable item) {
        int index = ItemTable.getSubIndex(item.index, this.game);
        Vector slot = this.game.slotsFor(index);
        if (ItemTable.isConsumable(item.index, this.game) || ItemTable.getTypeName(index).indexOf("任务道具") != -1 || ItemTable.getTypeName(index).indexOf("生产原料") != -1) {
            item.level--;
            // Prints the new level to standard output.
            System.out.println(new StringBuffer().append("it.useCount ===").append(item.level).toString());
            if (item.level > 0) {
                return slot.size();
            }
        }
        slot.removeElement(item);
        return slot.size();
    }

    /**
     * Leaves the screen. With no GameScreen.pendingAction it calls GameScreen.goBack; otherwise it
     * hands the action to clearCurrent and advances the page. GameScreen.itemSelection is then
     * dereferenced and set to null, so it must be non-null when this runs.
     */
    void closeScreen() {
        if (this.fromStorage) {
            this.fromStorage = false;
        }
        if (GameScreen.pendingAction == null) {
            GameScreen.goBack();
        } else {
            this.game.clearCurrent(GameScreen.pendingAction);
            this.game.advancePage();
        }
        GameScreen.itemSelection.resetItemCache();
        GameScreen.itemSelection = null;
    }

    /**
     * Key handler for the inventory (state 5). It follows handleSellKey, but fire on a row opens
     * showItemOptions, and a category change also clears the ItemTable cache.
     */
    void handleInventoryKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT:
                if (this.mode == 0) {
                    // The menuIndex reset runs after closeScreen, on this instance, even though
                    // the static reference has already been nulled.
                    closeScreen();
                    this.menuIndex = 0;
                    break;
                }
                if (this.mode == 1) {
                    this.mode = 0;
                    this.itemIndex = 0;
                    this.wrappedLines = null;
                    break;
                }
                if (this.mode == 2) {
                    this.mode = 1;
                }
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                if (this.mode == 0) {
                    Vector slot = this.game.slotsFor(this.itemIds[this.selectedIndex]);
                    if (slot != null && slot.size() > 0) {
                        this.mode = 1;
                        this.itemIndex = 0;
                    }
                    break;
                }
                if (this.mode == 1) {
                    // Opens the popup for the instance at the cursor. This assumes itemIndex is
                    // still inside the slot.
                    showItemOptions((ItemTable) this.game.slotsFor(this.itemIds[this.selectedIndex]).elementAt(this.itemIndex));
                }
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.DIGIT_6:
                if (this.mode == 0) {
                    this.selectedIndex++;
                    if (this.selectedIndex >= this.itemIds.length) {
                        this.selectedIndex = 0;
                    }
                    ItemTable.clearCache();
                    break;
                }
                if (this.mode == 1) {
                    this.scrollOffset++;
                    if (this.scrollOffset >= this.wrappedLines.length) {
                        this.scrollOffset = 0;
                    }
                }
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.DIGIT_4:
                if (this.mode == 0) {
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.itemIds.length - 1;
                    }
                    ItemTable.clearCache();
                    break;
                }
                if (this.mode == 1) {
                    this.scrollOffset--;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = this.wrappedLines.length - 1;
                    }
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                if (this.mode == 1) {
                    this.wrappedLines = null;
                    Vector slot = this.game.slotsFor(this.itemIds[this.selectedIndex]);
                    if (slot != null) {
                        int size = slot.size();
                        if (size > 0) {
                            this.itemIndex++;
                            if (this.itemIndex >= size) {
                                this.itemIndex = 0;
                            }
                        }
                    }
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                if (this.mode == 1) {
                    this.wrappedLines = null;
                    Vector slot = this.game.slotsFor(this.itemIds[this.selectedIndex]);
                    if (slot != null) {
                        int size = slot.size();
                        if (size > 0) {
                            this.itemIndex--;
                            if (this.itemIndex < 0) {
                                this.itemIndex = size - 1;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    void drawItemShop(Graphics g) {
        drawShopScreen(g);
    }

    public void onResume() {
    }

    /**
     * Draws the inventory behind the popup. The box is as wide as four characters of "一二三四" plus
     * 40, and as tall as the labels plus 20, centred on the canvas.
     */
    void drawOptionsMenu(Graphics g) {
        drawInventory(g);
        int sh = GameCanvas.smallFont.getHeight();
        int width = GameCanvas.smallFont.stringWidth("一二三四") + 40;
        int height = this.menuOptions.length * sh + 20;
        int drawX = this.canvas.getWidth() - width >> 1;
        int drawY = this.canvas.getHeight() - height >> 1;
        this.game.drawOptionMenu(g, this.menuOptions, drawX, drawY, width, height, this.menuIndex, null);
    }

    /**
     * The five labels must stay in the order of the menuIndex cases in handleMainMenuKey: 0
     * equipment, 1 items, 2 sell, 3 exit, 4 heal. The wrap bound there is also 5.
     */
    void drawMainMenu(Graphics g) {
        this.game.drawCheckerboard(g);
        drawGoldBar(g);
        int width = GameCanvas.smallFont.stringWidth("修理装备") * 2;
        int sh = GameCanvas.smallFont.getHeight();
        String[] opts = {"购买装备", "购买道具", "卖出物品", "退出商店", "生命恢复"};
        int height = sh * opts.length + 20;
        drawMenuBox(g, opts, GameScreen.canvas.getWidth() - width >> 1, GameScreen.canvas.getHeight() - height >> 1, width, height, this.menuIndex);
        GameScreen.drawCornerIcons(g, true, true);
    }

    /**
     * Draws states 4 and 5 and the background of the popups. The category panel is 34 tall, and
     * the bottom bar is 60 tall when the canvas is at least 320, otherwise 45. Example: height 320
     * gives listh = 320 - 34 - 4 - 60 - 15 = 207.
     */
    void drawInventory(Graphics g) {
        int w = this.canvas.getWidth();
        int oldColor = g.getColor();
        this.game.drawCheckerboard(g);
        drawGoldBar(g);
        GameScreen.drawPanel(g, 0, 15, this.canvas.getWidth(), 34, 0, 0, 0, 200, 200, 200, 5, 2, true, false, 0);
        drawCategoryBar(g, 14, w - 28, 23, 34);
        int barH = 45;
        if (this.canvas.getHeight() >= 320) {
            barH = 60;
        }
        GameScreen.drawPanel(g, 0, this.canvas.getHeight() - barH, w, barH, 0, 0, 0, 150, 150, 150, 5, 2, true, false, 0);
        g.setColor(255, 255, 255);
        if (this.mode == 0) {
            String title = ItemTable.getTypeName(this.itemIds[this.selectedIndex]);
            if (this.state == STATE_SELL) {
                title = new StringBuffer().append("卖 ").append(title).toString();
            }
            GraphicsUtil.drawShadowText(g, title, this.canvas.getWidth() - GameCanvas.smallFont.stringWidth(title) >> 1, this.canvas.getHeight() - GameCanvas.smallFont.getHeight() - (barH - GameCanvas.smallFont.getHeight() >> 1), 15334304, 3358465, 0);
        } else {
            if (this.wrappedLines == null) {
                // Describes the owned instance at itemIndex, wrapped to w - 10 so it fills the
                // bar, and starts scrolled to the top.
                ItemTable item = (ItemTable) this.game.slotsFor(this.itemIds[this.selectedIndex]).elementAt(this.itemIndex);
                this.wrappedLines = GraphicsUtil.wrapText(ItemTable.getInfoText(item, item.index, this.game), w - 10, this.canvas);
                this.scrollOffset = 0;
            }
            int lineh = GameCanvas.smallFont.getHeight();
            int vlines = (barH - 3) / lineh;
            int vremain = (barH - 3) - (vlines * lineh);
            int vstart = this.canvas.getHeight() - barH;
            if (this.scrollOffset > 0) {
                // The arrows are centred on a 34-pixel band that starts 10 pixels into the bottom
                // bar.
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage, 0 + GameScreen.globalTick / 4 % 2 * 2, this.canvas.getHeight() - barH + 10 + (34 - GameScreen.leftRightArrowImage.getHeight() >> 1), 8, 14, 0);
            }
            if (this.scrollOffset < this.wrappedLines.length - 1) {
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage, 0 + w - 8 - GameScreen.globalTick / 4 % 2 * 2, this.canvas.getHeight() - barH + 10 + (34 - GameScreen.leftRightArrowImage.getHeight() >> 1), 8, 14, 1);
            }
            for (int a = 0; a < vlines; a++) {
                int li = this.scrollOffset + a;
                if (li < this.wrappedLines.length) {
                    GraphicsUtil.drawOutlinedText(this.canvas, g, this.wrappedLines[li], 15, vstart + 10 + (a * lineh) + (vremain / 2), 0);
                }
            }
        }
        int listh = this.canvas.getHeight() - 34 - 4 - barH - 15;
        int iconH = 16;
        int iconW;
        // Categories named "任务道具" shrink the icons to 14 pixels, as in drawShopScreen.
        if (ItemTable.getTypeName(this.itemIds[this.selectedIndex]).equals("任务道具")) {
            iconH = 14;
            iconW = 14;
        } else {
            iconW = 16;
        }
        GameScreen.drawPanel(g, 0, 51, w, listh, 0, 0, 0, 150, 150, 150, 2, 2, true, false, iconH);
        drawItemList(g, this.game.slotsFor(this.itemIds[this.selectedIndex]), 5, 61, this.canvas.getWidth() - 10, listh - 10, this.itemIndex, this.mode == 1, iconW, iconH);
        GameScreen.drawCornerIcons(g, true, true);
        g.setColor(oldColor);
    }

    /**
     * Lists the item-shop categories: types whose locked and cleared flags are both set. It resets
     * the cursors and enters state 2.
     */
    void openItemShop() {
        this.menuIndex = 0;
        this.selectedIndex = 0;
        this.mode = 0;
        this.itemIndex = 0;
        this.slotCount = 0;
        Vector items = new Vector();
        for (int i = 0; i < ItemTable.itemTypes.length; i++) {
            if (ItemTable.itemTypes[i].locked && ItemTable.itemTypes[i].cleared) {
                items.addElement(new StringBuffer().append(ItemTable.itemTypes[i].id).toString());
            }
        }
        this.itemIds = new int[items.size()];
        for (int i = 0; i < this.itemIds.length; i++) {
            this.itemIds[i] = Integer.parseInt((String) items.elementAt(i));
        }
        this.wrappedLines = null;
        this.state = STATE_BUY_ITEMS;
    }

    /**
     * Key handler for the main menu. The right soft key and label 3 both leave the screen through
     * closeScreen.
     */
    void handleMainMenuKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT:
                closeScreen();
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                switch (this.menuIndex) {
                    case 0:
                        openEquipmentList();
                        break;
                    case 1:
                        openItemShop();
                        break;
                    case 2:
                        openSellList();
                        break;
                    case 3:
                        closeScreen();
                        break;
                    case 4:
                        // Healing costs 500 and goes through a confirm. On failure or success,
                        // dialogPending is set after the message; gold is only lowered when the
                        // remaining balance would be 0 or more.
                        if (!GameScreen.confirmPending) {
                            GameScreen.showConfirm("队伍生命全部恢复，收费500金币，是否确定");
                            break;
                        }
                        GameScreen.confirmPending = false;
                        long diff = GameScreen.gold - 500;
                        if (diff < 0) {
                            GameScreen.showMessage("钱不够！", null);
                            GameScreen.dialogPending = true;
                            break;
                        }
                        GameScreen.gold = diff;
                        this.game.resetUnitStats();
                        GameScreen.showMessage("队伍已经恢复到最佳状态", null);
                        GameScreen.dialogPending = true;
                        break;
                    default:
                        break;
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                // Wraps over the five labels drawn by drawMainMenu.
                this.menuIndex++;
                if (this.menuIndex >= 5) {
                    this.menuIndex = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                this.menuIndex--;
                if (this.menuIndex < 0) {
                    this.menuIndex = 4;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key handler for the shop lists (states 1 and 2). The back key in mode 0 returns to the main
     * menu.
     */
    void handleShopKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT:
                if (this.mode == 0) {
                    if (this.state == STATE_CRAFT) {
                        openStorage(false);
                        this.state = this.savedState;
                        this.itemIndex = this.savedListIndex;
                        this.selectedIndex = this.savedSelectedIndex;
                        this.mode = this.savedMode;
                        this.selectedItem = this.savedItem;
                        break;
                    }
                    this.state = STATE_MAIN;
                    this.menuIndex = 0;
                    break;
                }
                if (this.mode == 1) {
                    this.mode = 0;
                    this.itemIndex = 0;
                    this.wrappedLines = null;
                }
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                // Enters the list without checking the stock size. drawStockList shows "无物品" for
                // an empty list.
                if (this.mode == 0) {
                    this.mode = 1;
                    this.itemIndex = 0;
                    break;
                }
                if (this.mode == 1) {
                    // The buy flow checks the price against gold after the confirm. It deducts the
                    // price, builds an owned instance with game.createSkillRef and adds it with
                    // game.addItem. The cursor stays where it is.
                    int[] ids = ItemTable.getShownIds(this.itemIds[this.selectedIndex]);
                    if (ids != null) {
                        int stoneIdx = ids[this.itemIndex];
                        if (!GameScreen.confirmPending) {
                            GameScreen.showConfirm(new StringBuffer().append("是否确定购买 ").append(ItemTable.getDisplayName(null, stoneIdx, this.game)).append(" ? 价格 ").append(ItemTable.getPrice(stoneIdx, this.game)).append(" 金币!").toString());
                            break;
                        }
                        GameScreen.confirmPending = false;
                        int price = ItemTable.getPrice(stoneIdx, this.game);
                        // int price is promoted to long here, because gold is a long.
                        if (GameScreen.gold - price < 0) {
                            GameScreen.showMessage("钱不够！", null);
                            break;
                        }
                        GameScreen.gold -= (long) price;
                        ItemTable item = this.game.createSkillRef(stoneIdx);
                        this.game.addItem(item);
                        GameScreen.showMessage("购买成功！已经放入行囊", null);
                    }
                }
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.DIGIT_6:
                if (this.mode == 0) {
                    this.selectedIndex++;
                    if (this.selectedIndex >= this.itemIds.length) {
                        this.selectedIndex = 0;
                    }
                    break;
                }
                if (this.mode == 1) {
                    this.scrollOffset++;
                    if (this.scrollOffset >= this.wrappedLines.length) {
                        this.scrollOffset = 0;
                    }
                }
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.DIGIT_4:
                if (this.mode == 0) {
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.itemIds.length - 1;
                    }
                    break;
                }
                if (this.mode == 1) {
                    this.scrollOffset--;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = this.wrappedLines.length - 1;
                    }
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                // Moves and wraps the row over the ids for sale, and clears the description cache.
                if (this.mode == 1) {
                    this.wrappedLines = null;
                    int[] ids = ItemTable.getShownIds(this.itemIds[this.selectedIndex]);
                    if (ids != null) {
                        this.itemIndex++;
                        if (this.itemIndex >= ids.length) {
                            this.itemIndex = 0;
                        }
                    }
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                if (this.mode == 1) {
                    this.wrappedLines = null;
                    int[] ids = ItemTable.getShownIds(this.itemIds[this.selectedIndex]);
                    if (ids != null) {
                        this.itemIndex--;
                        if (this.itemIndex < 0) {
                            this.itemIndex = ids.length - 1;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key handler for both popups. The back key closes through goBack, and fire runs the
     * highlighted label.
     */
    void handleOptionsKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT:
                goBack();
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                executeOption();
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                this.menuIndex++;
                if (this.menuIndex >= this.menuOptions.length) {
                    this.menuIndex = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                this.menuIndex--;
                if (this.menuIndex < 0) {
                    this.menuIndex = this.menuOptions.length - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key handler for the craft list (state 8). The back key in mode 0 rebuilds the inventory and
     * then restores every saved field. Since the craft list is only opened from the item options
     * popup, that popup reappears with the same labels and item.
     */
    void handleCraftKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_RIGHT_SOFT:
                if (this.mode == 0) {
                    if (this.state == STATE_CRAFT) {
                        openStorage(false);
                        this.state = this.savedState;
                        this.itemIndex = this.savedListIndex;
                        this.selectedIndex = this.savedSelectedIndex;
                        this.mode = this.savedMode;
                        this.selectedItem = this.savedItem;
                        this.menuOptions = this.savedOptions;
                    }
                    break;
                }
                if (this.mode == 1) {
                    this.mode = 0;
                    this.itemIndex = 0;
                    this.wrappedLines = null;
                }
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                if (this.mode == 0) {
                    Vector slot = this.game.slotsFor(this.itemIds[this.selectedIndex]);
                    if (slot != null && slot.size() > 0) {
                        this.mode = 1;
                        this.itemIndex = 0;
                    }
                    break;
                }
                if (this.mode == 1) {
                    // Fire on a row opens the craft options for that target, entering state 9.
                    showCraftOptions((ItemTable) this.game.slotsFor(this.itemIds[this.selectedIndex]).elementAt(this.itemIndex));
                }
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.DIGIT_6:
                if (this.mode == 0) {
                    this.selectedIndex++;
                    if (this.selectedIndex >= this.itemIds.length) {
                        this.selectedIndex = 0;
                    }
                    break;
                }
                if (this.mode == 1) {
                    this.scrollOffset++;
                    if (this.scrollOffset >= this.wrappedLines.length) {
                        this.scrollOffset = 0;
                    }
                }
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.DIGIT_4:
                if (this.mode == 0) {
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.itemIds.length - 1;
                    }
                    break;
                }
                if (this.mode == 1) {
                    this.scrollOffset--;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = this.wrappedLines.length - 1;
                    }
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                if (this.mode == 1) {
                    this.wrappedLines = null;
                    Vector slot = this.game.slotsFor(this.itemIds[this.selectedIndex]);
                    if (slot != null) {
                        int size = slot.size();
                        if (size > 0) {
                            this.itemIndex++;
                            if (this.itemIndex >= size) {
                                this.itemIndex = 0;
                            }
                        }
                    }
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                if (this.mode == 1) {
                    this.wrappedLines = null;
                    Vector slot = this.game.slotsFor(this.itemIds[this.selectedIndex]);
                    if (slot != null) {
                        int size = slot.size();
                        if (size > 0) {
                            this.itemIndex--;
                            if (this.itemIndex < 0) {
                                this.itemIndex = size - 1;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the whole cursor and popup context first, then builds categories with the same visited
     * and cleared filter as openEquipmentList and enters state 8.
     */
    void openCraftList() {
        this.savedState = this.state;
        this.savedItem = this.selectedItem;
        this.savedListIndex = this.itemIndex;
        this.savedMode = this.mode;
        this.savedSelectedIndex = this.selectedIndex;
        this.savedOptions = this.menuOptions;
        this.menuIndex = 0;
        this.selectedIndex = 0;
        this.mode = 0;
        this.itemIndex = 0;
        this.slotCount = 0;
        Vector items = new Vector();
        for (int i = 0; i < ItemTable.itemTypes.length; i++) {
            if (ItemTable.itemTypes[i].visited && ItemTable.itemTypes[i].cleared) {
                items.addElement(new StringBuffer().append(ItemTable.itemTypes[i].id).toString());
            }
        }
        this.itemIds = new int[items.size()];
        for (int i = 0; i < this.itemIds.length; i++) {
            this.itemIds[i] = Integer.parseInt((String) items.elementAt(i));
        }
        this.wrappedLines = null;
        this.state = STATE_CRAFT;
    }

    /**
     * Routes a key by state. States 1 and 2 share handleShopKey, and states 6 and 9 share
     * handleOptionsKey. States 3 and 7 ignore keys.
     */
    void handleKey(int keyCode) {
        switch (this.state) {
            case 0:
                handleMainMenuKey(keyCode);
                break;
            case 1:
                handleShopKey(keyCode);
                break;
            case 2:
                handleShopKey(keyCode);
                break;
            case 4:
                handleSellKey(keyCode);
                break;
            case 5:
                handleInventoryKey(keyCode);
                break;
            case 6:
            case 9:
                handleOptionsKey(keyCode);
                break;
            case 8:
                handleCraftKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the sell list with every item type as a category. It is drawn by drawInventory and
     * handled by handleSellKey.
     */
    void openSellList() {
        this.menuIndex = 0;
        this.selectedIndex = 0;
        this.mode = 0;
        this.itemIndex = 0;
        this.slotCount = 0;
        this.itemIds = new int[ItemTable.itemTypes.length];
        for (int i = 0; i < this.itemIds.length; i++) {
            this.itemIds[i] = ItemTable.itemTypes[i].id;
        }
        this.wrappedLines = null;
        this.state = STATE_SELL;
    }
}
