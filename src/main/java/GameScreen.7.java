import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen acting as the KeyHandler. Its static fields are shared by every instance.
 */
public class GameScreen implements KeyHandler {
    static String[] giftAmounts;
    static int giftCursor;
    static GameCanvas canvas = null;
    static int previousIndex = -1;
    static Vector dialogueLines = null;
    static String dialogueText = null;
    static String[] dialoguePages = null;
    static int listIndex = 0;
    static int menuIndex = 0;
    static Random random = new Random();
    static int frameCount = 0;
    static int state = 0;
    static SpriteEntry[] sprites = null;
    static ObjectType[] objectTypes = null;
    static Vector stateLog = new Vector<>();
    static ItemMenu itemMenu = null;
    static int counter = 0;
    static int mode = 0;
    static String[] textLines = null;
    int bufferOffsetX;
    int bufferOffsetY;
    Role currentRole;
    Actor[] actors;
    Actor[] extraActors;
    String[][] giftContents;
    String[] giftOptions;
    String[] giftLabels;
    String[] attributeNames;
    Partner selectedPartner;
    String[] wrappedText;
    int mapId;
    int textColor;
    int level;
    int cursorX;
    int cursorY;
    int speed = 2;
    TileMap map = new TileMap();
    Image mapBuffer = null;
    boolean dialogueActive = false;
    int dialogueCursor = 999;
    int viewColumns = 10;
    int viewRows = 11;
    int viewCol = 0;
    int viewRow = 0;
    int heldKey = -99;
    Image typeImage = null;
    Vector partners = new Vector<>();
    Vector rolePool = new Vector<>();
    Vector weightTable = new Vector<>();
    int stepCount = 0;
    int turnCount = 0;
    int pointCount = 0;
    Vector props = new Vector<>();
    Figure player = null;
    int keyCode = 0;
    Vector acceptedEntries = new Vector<>();
    Vector availableEntries = new Vector<>();
    String eventRecord = "";
    Vector flagList = new Vector<>();
    Vector levelObjects = new Vector<>();
    int targetIndex = -1;
    int editingPartnerIndex = -1;
    int waitTicks = 0;
    int selectedGift = -1;
    String[] partnerInfo = null;
    int loadStep = 0;
    Image titleImage = null;
    int charIndex = 0;
    int lineIndex = 0;
    int firstLine = 0;
    int textX = 10;
    int textY = 0;
    int textInterval = 5;

    /**
     * Skill item ids are offset by Item.skillItemBase, so an id of base + 3 teaches skill 3.
     */
    void learnSkillFromItem(int i1) {
        // A skillState of 1 opens the replace menu instead of learning.
        if (currentRole.skillState == 1) {
            openSkillReplaceMenu();
            showMessage("\u7279\u6280\u5df2\u6ee1\uff0c\u8bf7\u9009\u62e9\u66ff\u6362", null);
        } else {
            int i2 = i1 - Item.skillItemBase * 1;
            String s1;
            if (Role.learnSkill(currentRole, i2, 1)) {
                s1 = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(getRoleName(currentRole, true))))
                        .append(" \u5df2\u7ecf\u5b66\u4f1a ").append(SkillTable.getName(i2, this))));
                if (isMenuItem(itemMenu.selectedItem)) {
                    // If the category is now empty, the menu is reset to the top. Otherwise the
                    // selection moves up one but never below 0.
                    if (getItemsByCategory(Item.getCategory(itemMenu.selectedItem.id, this)).size() <= 0) {
                        itemMenu.refresh();
                        itemMenu.offset = 0;
                        itemMenu.selection = 0;
                        itemMenu.detail = null;
                    } else {
                        itemMenu.selection--;
                        if (itemMenu.selection < 0) {
                            itemMenu.selection = 0;
                        }
                        itemMenu.refresh();
                    }
                }
            } else {
                s1 = "\u5df2\u7ecf\u62e5\u6709\u6b64\u7279\u6280";
            }
            refreshRoleStatus();
            refreshItemMenu();
            showMessage(s1, null);
        }
    }

    /**
     * Up and down wrap menuIndex within 0 to 2, so cases 3 and 4 run only when menuIndex was set
     * to them outside this handler.
     */
    void handleOptionMenuKey(int i1) {
        switch (i1) {
            case -7:
                goBack();
                break;
            case -6:
            case -5:
            case 53:
                switch (menuIndex) {
                    case 0:
                        openStatus();
                        break;
                    case 1:
                        openList(106);
                        break;
                    case 2:
                        goBack();
                        break;
                    case 3:
                        openList(107);
                        break;
                    case 4:
                        goBack();
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case 56:
                menuIndex++;
                if (menuIndex > 2) {
                    menuIndex = 0;
                }
                break;
            case -1:
            case 50:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any category other than 106, 107 or 108 gives an empty vector.
     */
    Vector getEntriesByCategory(int i1) {
        int size = availableEntries.size();
        Vector vector = new Vector<>();
        for (int i2 = 0; i2 < size; i2++) {
            Entry entry = (Entry) availableEntries.elementAt(i2);
            // each category covers a fixed range of entry ids
            switch (i1) {
                case 106:
                    if (entry.id >= 100 && entry.id <= 119) {
                        vector.addElement(entry);
                    }
                    break;
                case 107:
                    if (entry.id >= 200 && entry.id <= 232) {
                        vector.addElement(entry);
                    }
                    break;
                case 108:
                    if (entry.id >= 300 && entry.id <= 307) {
                        vector.addElement(entry);
                    }
                    break;
                default:
                    break;
            }
        }
        return vector;
    }

    @Override
    public void onHide() {}

    @Override
    public void keyReleased(int i1) {
        // -99 means no key is held. The player figure is refreshed only in state 2.
        heldKey = -99;
        if (player != null && state == 2) {
            Figure.refresh(player);
        }
    }

    /**
     * The pickup's value becomes the linked figure's state. After that the pickup is removed and
     * the scene is refreshed.
     */
    void activateLinkedObject(GameObject gameObject) {
        Figure target = (Figure) ((Pickup) gameObject).target;
        target.state = ((Pickup) gameObject).value;
        Figure.refresh(target);
        removeObject(gameObject);
        refreshScene();
    }

    /**
     * Redraws the text only every textInterval frames. In between only the soft keys are drawn, so
     * the earlier text stays on screen.
     */
    public void drawScrollingText(Graphics g) {
        int color = g.getColor();
        int lineHeight = GameCanvas.font.getHeight() + 5;
        // the text advances by one character every textInterval frames
        if (frameCount % textInterval == 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            drawSoftKeys(g, true, true);
            if (titleImage == null) {
                int height = GameCanvas.font.getHeight();
                // Without a title the block is centred vertically but never starts above y = 10.
                // With a title it starts 10 pixels below the image.
                textY = (canvas.getHeight() - height * textLines.length) / 2;
                if (textY < 10) {
                    textY = 10;
                }
            } else {
                g.drawImage(titleImage, (canvas.getWidth() - titleImage.getWidth()) / 2, 5, 0);
                textY = titleImage.getHeight() + 10;
            }
            int visibleLines = (canvas.getHeight() - textY) / lineHeight;
            for (int i3 = 0; i3 <= lineIndex - firstLine; i3++) {
                // Only the line being typed is cut at charIndex. Earlier lines are drawn whole,
                // and so is the last line of multi-line text. Single-line text is always cut at
                // charIndex.
                int lastChar = i3 == lineIndex - firstLine && lineIndex != textLines.length - 1 ? charIndex
                        : textLines.length == 1 ? charIndex : textLines[firstLine + i3].length() - 1;
                textX = 0;
                int x = 0;
                for (int i6 = 0; i6 <= lastChar; i6++) {
                    // The width is added before drawing, so each character is placed after its own
                    // width rather than at the left edge of its cell.
                    x += GameCanvas.font.stringWidth(textLines[firstLine + i3].substring(i6 + 0, i6 + 1));
                    g.setColor(textColor);
                    g.drawString(textLines[firstLine + i3].substring(i6 + 0, i6 + 1), textX + x, textY + i3 * lineHeight, 0);
                }
            }
            // Single-line text stops advancing once its last character is shown.
            if (textLines.length == 1 && charIndex == textLines[0].length() - 1) {
                g.setColor(color);
            } else {
                charIndex++;
                // On the last line of multi-line text charIndex is held two short of the line
                // length. It never reaches the length, so the line reset below cannot fire there.
                if (lineIndex == textLines.length - 1 && textLines.length != 1
                        && charIndex == textLines[textLines.length - 1].length() - 1) {
                    charIndex--;
                }
                if (charIndex == textLines[lineIndex].length()) {
                    charIndex = 0;
                    if (lineIndex != textLines.length - 1) {
                        lineIndex++;
                    }
                    // Scrolls one line when the typed line passes the visible area. Scrolling
                    // stops at firstLine = textLines.length - visibleLines.
                    if (lineIndex > visibleLines - 1 && firstLine != textLines.length - visibleLines) {
                        firstLine++;
                    }
                }
                drawSoftKeys(g, true, true);
            }
        } else {
            g.setColor(color);
            drawSoftKeys(g, true, true);
        }
    }

    void triggerAll(Vector vector) {
        if (vector != null) {
            int size = vector.size();
            // The loop stops early once canvas.status becomes 1. Each object is marked triggered
            // before its trigger runs.
            for (int i1 = 0; i1 < size && canvas.status != 1; i1++) {
                GameObject gameObject = (GameObject) vector.elementAt(i1);
                gameObject.triggered = true;
                triggerObject(gameObject);
            }
        }
    }

    void showNotice(Notice notice) {
        showDialogBox(notice.text, notice.detail, notice.style, 16702720, 6575873, notice);
    }

    /**
     * The item is added before the pickup is removed.
     */
    void pickUpItem(Pickup pickup) {
        int itemId = pickup.value;
        addItem(new Item(this, itemId, Item.getInitialValue(itemId, this)));
        removeObject((GameObject) pickup);
        Notice notice = new Notice(7,
                String.valueOf(String.valueOf(new StringBuffer("\u5f97\u5230 ").append(Item.getName(null, itemId, this))
                .append(" !"))), null);
        showMessage(notice.text, notice);
    }

    /**
     * The buffer is created once at viewColumns by viewRows tiles. With 16-pixel tiles that is 10
     * × 16 by 11 × 16 = 160 × 176 pixels. Cells past the map edge are skipped and keep their
     * earlier pixels, since the buffer is never cleared.
     */
    void renderMapBuffer(boolean z) {
        if (mapBuffer == null) {
            mapBuffer = Image.createImage(TileMap.tileWidth * viewColumns, TileMap.tileHeight * viewRows);
        }
        Graphics g = mapBuffer.getGraphics();
        for (int i1 = 0; i1 < viewColumns; i1++) {
            for (int i2 = 0; i2 < viewRows && viewCol + i1 < map.columns && viewRow + i2 < map.rows; i2++) {
                map.drawTile(g, TileMap.tileWidth * i1, TileMap.tileHeight * i2, viewCol + i1, viewRow + i2);
            }
        }
        // The offsets restart at zero for the freshly drawn view.
        bufferOffsetX = 0;
        bufferOffsetY = 0;
    }

    boolean containsRole(Vector vector, int i1) {
        int size = vector.size();
        boolean z;
        for (int i2 = 0; i2 < size; i2++) {
            if (i1 == ((Role) vector.elementAt(i2)).id) {
                z = true;
                return z;
            }
        }
        z = false;
        return z;
    }

    /**
     * Only equipment with a positive count is accepted; otherwise nothing changes and false is
     * returned. Main-slot items go to mainEquipment, and others go to the slot picked by their
     * category.
     */
    boolean equipItem(Role role, Item item) {
        boolean z;
        if (item.count > 0 && Item.isEquipment(item.id, this)) {
            int category = Item.getCategory(item.id, this);
            Item previous;
            if (Item.isMainSlot(item.id, this)) {
                previous = role.mainEquipment;
                role.mainEquipment = item;
            } else {
                int slot = Role.getSlotIndex(role, category);
                previous = role.equipment[slot];
                role.equipment[slot] = item;
            }
            // Stats are recomputed right after the slot changes.
            Role.recalculate(role);
            // The worn item leaves its category list, and the item it replaced, if any, is added
            // back to that list.
            Vector vector = getItemsByCategory(category);
            vector.removeElement(item);
            if (previous != null) {
                vector.addElement(previous);
            }
            z = true;
        } else {
            z = false;
        }
        return z;
    }

    /**
     * With one role or none, nothing is removed and 0 is returned. An argument of -1 removes a
     * random role and returns its id. Any other value removes the first role with that id and
     * returns 0.
     */
    int removeFromRolePool(int i1) {
        int size = rolePool.size();
        int i2;
        if (size <= 1) {
            i2 = 0;
        } else if (i1 == -1) {
            int index = Utils.nextInt(random, size);
            Role role = (Role) rolePool.elementAt(index);
            rolePool.removeElementAt(index);
            i2 = role.id;
        } else {
            int i3;
            for (i3 = 0; i3 < size && ((Role) rolePool.elementAt(i3)).id != i1; i3++) {}
            rolePool.removeElementAt(i3);
            i2 = 0;
        }
        return i2;
    }

    void removeItem(int i1) {
        Vector vector = getItemsByCategory(Item.getCategory(i1, this));
        int size = vector.size();
        int i2;
        for (i2 = 0; i2 < size && ((Item) vector.elementAt(i2)).id != i1; i2++) {}
        vector.removeElementAt(i2);
    }

    /**
     * Accepted entries are searched before available ones, and only the first match is removed.
     */
    void removeEntry(int i1) {
        int i2 = 0;
        int size = acceptedEntries.size();
        for (int i3 = 0; i3 < size; i3++) {
            Entry entry = (Entry) acceptedEntries.elementAt(i3);
            if (entry.id == i1) {
                acceptedEntries.removeElement(entry);
                return;
            }
        }
        int size1 = availableEntries.size();
        for (; i2 < size1; i2++) {
            Entry entry = (Entry) availableEntries.elementAt(i2);
            if (entry.id == i1) {
                availableEntries.removeElement(entry);
                return;
            }
        }
    }

    Item createItem(int i1) {
        return new Item(this, i1, Item.getInitialValue(i1, this));
    }

    /**
     * Flags are stored as decimal strings and parsed on every check, so each element must parse as
     * an integer.
     */
    boolean containsFlag(int i1) {
        int size = flagList.size();
        boolean z;
        for (int i2 = 0; i2 < size; i2++) {
            if (Integer.parseInt((String) flagList.elementAt(i2)) == i1) {
                z = true;
                return z;
            }
        }
        z = false;
        return z;
    }

    /**
     * Each script is a Vector whose element 0 is its id as a decimal string. Actors are searched
     * before props, so an id present in both resolves to the actor's script. Every actor must be a
     * Figure.
     */
    Vector findScript(int i1) {
        Vector vector;
        if (actors != null && actors.length > 0) {
            for (int i2 = 0; i2 < actors.length; i2++) {
                Figure figure = (Figure) actors[i2];
                if (figure.scripts != null) {
                    int size = figure.scripts.size();
                    for (int i3 = 0; i3 < size; i3++) {
                        vector = (Vector) figure.scripts.elementAt(i3);
                        if (Integer.parseInt((String) vector.elementAt(0)) == i1) {
                            return vector;
                        }
                    }
                }
            }
        }
        if (props != null && props.size() > 0) {
            int size = props.size();
            for (int i2 = 0; i2 < size; i2++) {
                Prop prop = (Prop) props.elementAt(i2);
                if (prop.scripts != null) {
                    int size1 = prop.scripts.size();
                    for (int i3 = 0; i3 < size1; i3++) {
                        vector = (Vector) prop.scripts.elementAt(i3);
                        if (Integer.parseInt((String) vector.elementAt(0)) == i1) {
                            return vector;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The closing ampersand stops ids matching as prefixes: checking 1 looks for "*1&", which does
     * not occur in "*12&".
     */
    boolean isRecorded(int i1) {
        // records are stored as "*id&" inside eventRecord
        return eventRecord.indexOf(String.valueOf(String.valueOf(new StringBuffer("*").append(i1).append("&")))) != -1;
    }

    /**
     * Index 0 is never matched by the search. It is the fallback for any unknown type id, so
     * objectTypes[0] must exist.
     */
    int findTypeIndex(int i1) {
        int i2;
        for (i2 = 1; i2 < objectTypes.length; i2++) {
            if (objectTypes[i2].typeId == i1) {
                return i2;
            }
        }
        i2 = 0;
        return i2;
    }

    int getTypeValue(int i1) {
        return objectTypes[findTypeIndex(i1)].value;
    }

    /**
     * The animation is loaded on the first request and kept on the entry for later calls.
     */
    SpriteEntry getSpriteEntry(int i1) {
        if (sprites[i1].animation == null) {
            sprites[i1].animation = new AnimationData(sprites[i1].resourceName);
        }
        return sprites[i1];
    }

    /**
     * The result is held in the shared typeImage field, so each call replaces the previous type
     * image. Returns null when the type has no image name.
     */
    Image loadTypeImage(int i1) {
        ObjectType objectType = objectTypes[findTypeIndex(i1)];
        Image image;
        if (objectType != null && objectType.imageName != null && !objectType.imageName.equals("")) {
            typeImage = Utils.loadImage(typeImage, objectType.imageName);
            image = typeImage;
        } else {
            image = null;
        }
        return image;
    }

    /**
     * Dialogue state is cleared only when dialogueLines exists. Actors are rebuilt through
     * collectActors starting from null. The map is loaded before its events, and initLevel runs
     * last.
     */
    void loadLevel(int i1) {
        if (dialogueLines != null) {
            dialogueLines.removeAllElements();
            dialogueText = null;
            dialogueLines = null;
            dialogueText = null;
            dialoguePages = null;
            dialogueActive = false;
            dialogueCursor = 999;
        }
        if (levelObjects == null) {
            levelObjects = new Vector<>();
        } else {
            levelObjects.removeAllElements();
        }
        actors = null;
        actors = collectActors(actors, player, true);
        extraActors = null;
        props.removeAllElements();
        stateLog.removeAllElements();
        getMapLoader().loadMap(i1);
        getMapLoader().loadEvents(i1);
        initLevel();
    }

    /**
     * Accepted entries are searched before available ones.
     */
    Entry findEntry(int i1) {
        int i2 = 0;
        int size = acceptedEntries.size();
        Entry entry;
        for (int i3 = 0; i3 < size; i3++) {
            entry = (Entry) acceptedEntries.elementAt(i3);
            if (entry.id == i1) {
                return entry;
            }
        }
        int size1 = availableEntries.size();
        for (; i2 < size1; i2++) {
            entry = (Entry) availableEntries.elementAt(i2);
            if (entry.id == i1) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Map 72 always uses palette 0. Unknown palette numbers give 0.
     */
    int getBackgroundColor(int i1) {
        int i2 = 0;
        switch (mapId == 72 ? 0 : i1) {
            case 0:
                i2 = 4667448;
                break;
            case 1:
                i2 = 540808;
                break;
            case 2:
                i2 = 3438366;
                break;
            case 3:
                i2 = 4920336;
                break;
            case 4:
                i2 = 199209;
                break;
            case 5:
                i2 = 4728920;
                break;
            case 6:
                i2 = 3690336;
                break;
            default:
                break;
        }
        return i2;
    }

    /**
     * Keeps a running total of weights and returns the first entry whose total exceeds the roll.
     * With weights 30, 50 and 20, a roll of 45 lands on the second entry. A roll at or above the
     * sum falls back to the first entry.
     */
    WeightedEntry pickWeighted(int i1) {
        int size = weightTable.size();
        int total = 0;
        WeightedEntry entry;
        for (int i3 = 0; i3 < size; i3++) {
            entry = (WeightedEntry) weightTable.elementAt(i3);
            total += entry.weight;
            if (i1 < total) {
                return entry;
            }
        }
        entry = (WeightedEntry) weightTable.elementAt(0);
        return entry;
    }

    /**
     * Unknown values give 0.
     */
    int getTextColor(int i1) {
        int i2 = 0;
        switch (i1) {
            case 1:
            case 3:
                i2 = 10018920;
                break;
            case 2:
                i2 = 14198824;
                break;
            case 4:
            case 6:
                i2 = 16302176;
                break;
            case 5:
                i2 = 9053;
                break;
            default:
                break;
        }
        return i2;
    }

    /**
     * Each drop table row is read as {result, threshold}. Rows are tried in order and the first
     * whose threshold exceeds the roll wins, so thresholds must rise. With rows {7, 20} and {9,
     * 50}, a roll of 35 returns 9 and a roll of 60 returns -1, meaning nothing is dropped.
     */
    int rollDrop(int i1) {
        int[][] table = Role.getDropTable(i1, this);
        if (table != null && table.length != 0) {
            int roll = Utils.nextInt(random, 100);
            for (int i2 = 0; i2 < table.length; i2++) {
                if (table[i2][1] + 0 > roll) {
                    return table[i2][0];
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * State 39 lists accepted entries. Any other state is passed on as the category, so only 106
     * to 108 yield entries.
     */
    void handleEntryListKey(int i1) {
        int size;
        Vector vector;
        if (state == 39) {
            size = acceptedEntries.size();
            vector = null;
        } else {
            vector = getEntriesByCategory(state);
            size = vector.size();
        }
        switch (i1) {
            case -7:
                goBack();
                break;
            case -6:
            case -5:
            case 53:
                // Confirm does nothing on an empty list.
                if (size != 0) {
                    int entryId;
                    if (state == 39) {
                        entryId = ((Entry) acceptedEntries.elementAt(listIndex)).id;
                    } else {
                        entryId = ((Entry) vector.elementAt(listIndex)).id;
                        // This clears the filtered copy built by getEntriesByCategory, not
                        // availableEntries.
                        vector.removeAllElements();
                    }
                    selectEntry(entryId);
                }
                break;
            case -2:
            case 56:
                listIndex++;
                if (listIndex >= size) {
                    listIndex = 0;
                }
                break;
            case -1:
            case 50:
                listIndex--;
                if (listIndex < 0) {
                    size--;
                    listIndex = size;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Confirm and back both leave. The other two key pairs wrap Settings.index around the options.
     */
    void handleSettingKey(int i1) {
        switch (i1) {
            case -7:
            case -6:
            case -5:
            case 53:
                goBack();
                break;
            case -4:
            case 54:
                Settings.index++;
                if (Settings.index >= Settings.options.length) {
                    Settings.index = 0;
                }
                break;
            case -3:
            case 52:
                Settings.index--;
                if (Settings.index < 0) {
                    Settings.index = Settings.options.length - 1;
                }
                break;
            default:
                break;
        }
    }

    void handleAnyKey(int i1) {
        resumeGame();
    }

    /**
     * Up and down stop at the ends instead of wrapping. The cached partnerInfo and typeImage are
     * dropped only when the index actually moved. Confirm needs at least one partner.
     */
    void handlePartnerListKey(int i1) {
        int size = partners.size();
        switch (i1) {
            case -7:
                partnerInfo = null;
                typeImage = null;
                System.gc();
                goBack();
                break;
            case -6:
            case -5:
            case 53:
                if (size > 0) {
                    openPartner();
                }
                break;
            case -2:
            case 56:
                menuIndex++;
                if (menuIndex >= size) {
                    menuIndex--;
                    break;
                }
                partnerInfo = null;
                typeImage = null;
                System.gc();
                break;
            case -1:
            case 50:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex++;
                    break;
                }
                partnerInfo = null;
                typeImage = null;
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Back clears all attribute-edit state before leaving.
     */
    void handleAttributeKey(int i1) {
        switch (i1) {
            case -7:
                partnerInfo = null;
                typeImage = null;
                attributeNames = null;
                selectedPartner = null;
                menuIndex = 0;
                editingPartnerIndex = -1;
                goBack();
                System.gc();
                break;
            case -6:
            case -5:
            case 53:
                selectAttribute(menuIndex);
                break;
            case -2:
            case 56:
                menuIndex++;
                if (menuIndex > attributeNames.length - 1) {
                    menuIndex = 0;
                }
                break;
            case -1:
            case 50:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = attributeNames.length - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picking the current attribute only shows a message. If another partner already holds the
     * attribute, the change is blocked; the partner at editingPartnerIndex is left out of that
     * check. Otherwise a confirm dialog is shown.
     */
    public void selectAttribute(int i1) {
        int taken = 0;
        if (i1 != selectedPartner.attribute) {
            // another partner may not already hold the same attribute
            for (byte b1 = 0; b1 < partners.size(); b1++) {
                if (b1 != editingPartnerIndex && ((Partner) partners.elementAt(b1)).attribute == i1) {
                    taken = 1;
                    break;
                }
            }
            if (taken != 0) {
                showMessage("\u5df2\u6709\u4f19\u4f34\u62e5\u6709\u8be5\u5c5e\u6027\uff0c\u4e0d\u80fd\u91cd\u590d", null);
                return;
            }
            showConfirm("\u662f\u5426\u786e\u5b9a\u66f4\u6539\u5c5e\u6027\uff1f");
            return;
        }
        showMessage(String.valueOf(String.valueOf(new StringBuffer("\u4f19\u4f34 ").append(NameTable.getPartnerName(selectedPartner.id))
                .append(" \u5df2\u662f\u8be5\u5c5e\u6027"))), null);
    }

    public void loadGiftLabels(int i1) {
        String s1 = null;
        String s2;
        if (i1 == 0) {
            s2 = "@glacount=";
            s1 = "@gla";
        } else if (i1 == 1) {
            s2 = "@glbcount=";
            s1 = "@glb";
        } else {
            s2 = null;
        }
        String s3 = canvas.readText("/gl");
        int indexOf = s3.indexOf("=", s3.indexOf(s2, 0));
        int parseInt = Integer.parseInt(s3.substring(indexOf + 1, s3.indexOf("\r\n", indexOf)));
        giftLabels = new String[parseInt];
        for (int i2 = 0; i2 < parseInt; i2++) {
            indexOf = s3.indexOf("=",
                    s3.indexOf("@name=",
                    s3.indexOf(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(s1)))
                    .append(i2 + 1).append("="))), indexOf)));
            String s4 = s3.substring(indexOf + 1, s3.indexOf("|", indexOf));
            giftLabels[i2] = s4;
        }
    }

    /**
     * Back clears the cursor and both gift arrays. Up and down wrap.
     */
    public void handleGiftKey(int i1) {
        int length = giftOptions.length;
        switch (i1) {
            case -7:
                giftCursor = 0;
                giftOptions = null;
                giftAmounts = null;
                goBack();
                break;
            case -6:
            case -5:
            case 53:
                showGift(giftCursor);
                break;
            case -2:
            case 56:
                giftCursor++;
                if (giftCursor >= length) {
                    giftCursor = 0;
                }
                break;
            case -1:
            case 50:
                giftCursor--;
                if (giftCursor < 0) {
                    length--;
                    giftCursor = length;
                }
                break;
            default:
                break;
        }
    }

    public void showGift(int i1) {
        selectedGift = i1;
        String s1 = String.valueOf(String.valueOf(new StringBuffer("").append(state).append("@0")));
        stateLog.addElement(s1);
        String s2 = String.valueOf(String.valueOf(new StringBuffer("\u611f\u8c22\u60a8\u5bf9\u672c\u6e38\u620f\u7684\u652f\u6301\uff0c\u5728\u6b64\u5c06\u5927\u793c\u5305\u9988\u8d60\u7ed9\u60a8\uff0c\u6d88\u8d39\u8fbe")
                .append(giftAmounts[selectedGift]).append("\u5143\uff0c\u8d60\u9001\uff1a")));
        giftContents = new String[][]{{"\u91d1\u5e01\uff1a5000", "\u94f6\u77ff\u77f315\u4e2a", "\u91d1\u77ff\u77f315\u4e2a"},
                {"\u91d1\u5e0110000", "\u8d85\u7ea7\u6c14\u8840\u8349\u836f5\u4e2a",
                "\u8d85\u7ea7\u6cd5\u672f\u8349\u836f5\u4e2a",
                "\u6781\u54c1\u795e\u5668\uff1a\u3010\u76d8\u9f99\u94e0\u7532\u3011"},
                {"\u91d1\u5e0120000", "\u590d\u6d3b\u8349\u836f5\u4e2a",
                "\u6781\u54c1\u795e\u5668\uff1a\u3010\u5149\u4e4b\u6cd5\u6756\u3011",
                "\u6781\u54c1\u795e\u5668\uff1a\u3010\u95ee\u5929\u4e4b\u5200\u3011"},
                {"\u529f\u80fd\uff1a\u5168\u5458\u5c5e\u6027\u63d0\u9ad82\u500d", "\u91d1\u5e0130000",
                "\u6781\u54c1\u795e\u5668\uff1a\u3010\u795e\u5723\u4e4b\u5251\u3011"},
                {"\u529f\u80fd\uff1a\u5168\u5458\u5c5e\u6027\u63d0\u9ad84\u500d", "\u91d1\u5e0150000",
                "\u6781\u54c1\u795e\u5668\uff1a\u3010\u5723\u5149\u4e4b\u76d4\u3011"}};
        // Text is wrapped to the canvas width minus 40 pixels.
        wrappedText = Utils.wrapText(s2, canvas.getWidth() - 40, canvas);
        state = 202;
    }
}
