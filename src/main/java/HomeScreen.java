/*
 * Runs the home screen: a pet-storage room with drawn pet sprites, nested text menus, a paged item
 * store and a pet list, all driven by the static menuMode. onKey moves between modes by calling
 * the open* methods, which reset cursor and fill menuLabels and menuPrices; render then draws the
 * matching view from that state. Stored pets live in the static storedPets with a parallel
 * petSprites list, so both must be added to and removed from at the same index. updateTraining
 * animates the sprites, and updateProduction advances production for stored pets one tick per
 * call. Items kept at home sit in categoryLists, one Vector per category id.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * Screen object for the home; most state that must outlive a visit is static, while per-visit menu
 * and animation state is kept in instance fields.
 */
public class HomeScreen {
   /**
    * Current view, one of the MODE_ constants; it is static, so it carries over between instances,
    * and both render and onKey switch on it.
    */
   public static byte menuMode;
   /**
    * One list of ItemTable per category id, indexed directly by ids from ItemTable.getSubIndex or
    * itemTypes[].id; it must be allocated before any method here touches it.
    */
   public static Vector[] categoryLists;
   public static final byte MODE_MAIN = 0;
   public static final byte MODE_STORAGE_MENU = 1;
   public static final byte MODE_RESOURCE_MENU = 2;
   public static final byte MODE_PET_MENU = 3;
   public static final byte MODE_ITEM_VIEW = 4;
   public static final byte MODE_HOME_PETS = 5;
   public static final byte MODE_STORED_PETS = 6;
   public static final byte MODE_PET_TASK = 7;
   public static final byte MODE_PET_LIST = 8;
   public static final byte MODE_PRODUCE_MENU = 9;
   public static final byte MODE_WEAPON_MENU = 10;
   public static final byte MODE_SWORD_MENU = 11;
   public static final byte MODE_BLADE_MENU = 12;
   public static final byte MODE_STAFF_MENU = 13;
   public static final byte MODE_HAT_MENU = 14;
   public static final byte MODE_ARMOR_MENU = 15;
   public static final byte MODE_HERB_MENU = 16;
   public static final byte MODE_POWER_HERB_MENU = 17;
   /**
    * Pets kept at home; position i matches petSprites position i while the home is shown.
    */
   public static Vector storedPets = new Vector();
   /**
    * One PatrolActor per stored pet, in the same order as storedPets; emptied by leaveHome and
    * rebuilt by the constructor.
    */
   public static Vector petSprites = new Vector();
   /**
    * Most sprites drawn and animated; drawPetSprites has positions for slots 0 to 6 only, which
    * matches the value 7.
    */
   public static int spriteCap = 7;
   /**
    * Item view sub-state: 0 picks a category in the icon bar, 1 picks an item in the list, 2 steps
    * back to 1 on the right soft key.
    */
   int itemViewState;
   /**
    * Index into itemIds of the category highlighted in the icon bar.
    */
   int selectedSlot;
   /**
    * Index of the first description line shown; reset to 0 whenever descLines is rebuilt.
    */
   int descScroll;
   int selectedItemIndex;
   /**
    * Category ids shown in the icon bar, filled by openStorageMenu.
    */
   int[] itemIds;
   /**
    * Wrapped description of the selected item, built lazily in drawHome; setting it to null forces
    * a rebuild on the next draw.
    */
   String[] descLines;
   /**
    * Item chosen for storing in the confirm prompt; storeItem consumes it and sets it back to
    * null.
    */
   ItemTable pendingItem;
   /**
    * Position of selectedPet in storedPets, or -1 when none is chosen; startProduction reinserts
    * the pet at this index.
    */
   int selectedPetIndex = -1;
   BattleMonster selectedPet;
   /**
    * Rows of the current menu; its length bounds cursor wrapping and sizes drawMenu.
    */
   String[] menuLabels;
   /**
    * Per-row cost text drawn beside menuLabels, or null for menus without costs; a non-null value
    * also widens drawMenu.
    */
   String[] menuPrices;
   /**
    * Shared selection index for every menu and both pet lists; each open* method resets it to 0.
    */
   int cursor;
   int tickCounter;
   /**
    * Horizontal offset of the slot-2 sprite, kept in 0..50 by updateTraining.
    */
   int bobOffsetX;
   int bobStep = 5;
   /**
    * Horizontal offset of the slot-3 sprite, kept in -30..0 by updateTraining.
    */
   int swayOffsetX;
   int swayStep = -5;
   boolean bobFlip = false;
   boolean swayFlip = true;
   Image bgImage;
   Image cursorImage;
   /**
    * Written back to the active member's direction when leaving home, then zeroed.
    */
   int savedDirection;
   GameScreen game;

   /**
    * Loads the background and the status-icon sheet, then rebuilds one sprite per stored pet,
    * because leaveHome empties petSprites while storedPets keeps its contents.
    */
   public HomeScreen(GameScreen g) {
      if (bgImage == null) {
         bgImage = GraphicsUtil.loadImage(bgImage, "/house/house.png");
         cursorImage = GraphicsUtil.loadImage(cursorImage, "/house/pxd.png");
      }

      for(int i = 0; i < storedPets.size(); i++) {
         addPetSprite((BattleMonster)storedPets.elementAt(i));
      }

      this.game = g;
   }

   /**
    * Resets all static home state; each category list is emptied in place rather than replaced,
    * and the sprite cap returns to 7.
    */
   public static void clearAll() {
      for(int i = 0; i < categoryLists.length; i++) {
         HomeScreen.categoryLists[i].removeAllElements();
      }

      storedPets.removeAllElements();
      petSprites.removeAllElements();
      spriteCap = 7;
   }

   /**
    * Files an item under its category; when the category's type name contains 生产原料, or the item is
    * consumable, an entry with the same index absorbs it by adding its level as a count. For
    * example, an existing entry with level 3 plus an incoming level 2 becomes 5 and the new object
    * is dropped. Both branches apply the same merge, so the stackable flag does not change the
    * outcome; anything not merged is appended as its own entry.
    */
   public static void addItemToList(ItemTable item, boolean stackable) {
      int category = ItemTable.getSubIndex(item.index, GameScreen.instance);
      Vector categoryList = getItemList(category);
      // indexOf rather than equals, so any type name that contains the material label counts.
      if (stackable && ItemTable.getTypeName(category).indexOf("生产原料") != -1) {
         int n = categoryList.size();

         for(int i = 0; i < n; ++i) {
            ItemTable existing = (ItemTable)categoryList.elementAt(i);
            if (existing.index == item.index) {
               existing.level += item.level;
               return;
            }
         }
      } else if (ItemTable.isConsumable(item.index, GameScreen.instance) || ItemTable.getTypeName(category).indexOf("生产原料") != -1) {
         int n = categoryList.size();

         for(int i = 0; i < n; ++i) {
            ItemTable existing = (ItemTable)categoryList.elementAt(i);
            if (existing.index == item.index) {
               existing.level += item.level;
               return;
            }
         }
      }

      categoryList.addElement(item);
   }

   /**
    * Draws a scrolling window of item rows; each row is as tall as the taller of the font and the
    * icon. The window starts at 0 until the selection passes the last visible row, then slides so
    * the selection stays on the bottom row.
    */
   private void drawItemList(Graphics g, Vector items, int x, int y, int w, int h, int selectedIndex, boolean showCursor, int iconW, int iconH) {
      if (items.size() > 0) {
         int rowH = GameCanvas.smallFont.getHeight();
         // Example: h 100 with 16-pixel rows gives 6 visible rows; a selectedIndex of 8 then gives
         // startIdx 3 and endIdx min(9, n).
         int numVisible = h / (rowH > iconH ? rowH : iconH);
         int n = items.size();
         int startIdx;
         int endIdx;
         if (selectedIndex < numVisible) {
            endIdx = 0 + numVisible < n ? numVisible + 0 : n;
            startIdx = 0;
         } else {
            startIdx = selectedIndex - (numVisible - 1);
            endIdx = startIdx + numVisible < n ? numVisible + startIdx : n;
         }

         int cy = y + 3;

         for(int idx = startIdx; idx < endIdx; ++idx) {
            ItemTable item = (ItemTable)items.elementAt(idx);
            GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, ItemTable.getRecord(item.index, this.game), x + 16, cy, iconW, iconH, ItemTable.getIconIndex(item.index, this.game));
            if (selectedIndex == idx && showCursor) {
               // The cursor moves between 0 and 3 px to the right, switching every 6 ticks of
               // globalTick.
               g.drawImage(GameScreen.fingerImage, (showCursor ? GameScreen.globalTick / 6 % 2 * 3 : 0) + x - 4, (iconH - GameScreen.fingerImage.getHeight()) / 2 + cy, 0);
               // Draws the highlight overlay from the game's back buffer over the selected icon.
               g.drawImage(this.game.backBuffer, x + 16, cy, 0);
            }

            String itemName = ItemTable.getDisplayName(item, item.index, this.game);
            int[] bgColor = ItemTable.getNameColor(item.index, this.game);
            g.setColor(bgColor[0], bgColor[1], bgColor[2]);
            GraphicsUtil.drawClippedShadowText(g, itemName, x + 18 + iconW, cy + (iconH - rowH) / 2, bgColor[0], bgColor[1], bgColor[2], 14, 18, 0, GameCanvas.smallFont, 0);
            // A positive level is shown as a count; zero or less shows the 坏 marker instead of a
            // number.
            if (item.level > 0) {
               GameScreen.drawNumber(g, item.level, x + w - 33, (iconH - rowH) / 2 + cy + (rowH - 9 >> 1));
            } else {
               g.drawString("坏", x + w - 33, cy, 0);
            }

            cy += rowH > iconH ? rowH : iconH;
         }

         // Up and down arrows appear only when rows are hidden above or below the window, and they
         // bob 0 or 2 pixels every 6 ticks.
         if (startIdx > 0) {
            GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage, GameScreen.canvas.getWidth() - 14 >> 1, y - 6 - GameScreen.globalTick / 6 % 2 * 2, 14, 8, 0);
         }

         if (endIdx < n) {
            GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage, GameScreen.canvas.getWidth() - 14 >> 1, y + h - GameScreen.globalTick / 6 % 2 * 2, 14, 8, 1);
         }
      } else {
         GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, "无物品", x + (w - GameCanvas.smallFont.stringWidth("无物品") >> 1), y + 20, 0);
      }
   }

   /**
    * Builds a sprite actor for a pet; bufferSize carries the pet's template index, which
    * drawPetSprites passes to loadSprite, and currentIndex starts at 4.
    */
   public static void addPetSprite(BattleMonster monster) {
      PatrolActor actor = new PatrolActor(GameScreen.instance, 100, 150, 0, 8, 0, 0, 3);
      actor.bufferSize = monster.templateIndex;
      actor.currentIndex = 4;
      petSprites.addElement(actor);
   }

   /**
    * No bounds check: container must be a valid index into categoryLists.
    */
   private static Vector getItemList(int container) {
      return categoryLists[container];
   }

   /**
    * Draws either the stored-pet list (MODE_STORED_PETS) or the active team list, with the
    * selected pet's details underneath; the graphics color is saved first and restored at the end.
    */
   private void drawPetStorage(Graphics g) {
      int savedColor = g.getColor();
      g.setColor(255, 255, 255);
      int rowH = GameCanvas.smallFont.getHeight();
      int n;
      if (menuMode == MODE_STORED_PETS) {
         n = storedPets.size();
      } else {
         n = this.game.activeBlocks.size();
      }

      // List height leaves room for the bottom margin and one text row; the stored-pet view then
      // takes off another rowH + 20 for its title panel.
      int listH = GameScreen.canvas.getHeight() - 0 - this.game.bottomMargin - 5 - rowH - 4;
      int listW = GameScreen.canvas.getWidth() - 20;
      int listX = (GameScreen.canvas.getWidth() - listW) / 2;
      int listY = 2;
      if (n > 0) {
         if (menuMode == MODE_STORED_PETS) {
            GameScreen.drawPanel(g, listX, 0, GameCanvas.smallFont.stringWidth("宠物仓库") + 40, rowH + 20, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
            GraphicsUtil.drawClippedShadowText(g, "宠物仓库", listX + 20, 10, 226, 204, 251, 47, 3, 97, GameCanvas.smallFont, 0);
            listY = 0 + (rowH + 22);
            listH -= rowH + 20;
         }

         GameScreen.drawPanel(g, listX, listY, listW, listH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
         // Same windowing as drawItemList: the cursor row stays the last visible row once it
         // passes the first page.
         int numVisible = listH / rowH;
         int startIdx;
         int endIdx;
         if (this.cursor < numVisible) {
            startIdx = 0;
            endIdx = 0 + numVisible < n ? numVisible + 0 : n;
         } else {
            startIdx = this.cursor - (numVisible - 1);
            endIdx = startIdx + numVisible < n ? numVisible + startIdx : n;
         }

         int cy = listY + 10;

         for(int idx = startIdx; idx < endIdx; ++idx) {
            BattleMonster pet;
            if (menuMode == MODE_STORED_PETS) {
               pet = (BattleMonster)storedPets.elementAt(idx);
            } else {
               pet = (BattleMonster)this.game.activeBlocks.elementAt(idx);
            }

            if (this.cursor == idx) {
               g.drawImage(GameScreen.fingerImage, listX + 10 + GameScreen.globalTick / 6 % 2 * 3, (rowH - GameScreen.fingerImage.getHeight()) / 2 + cy, 0);
            }

            String petName = String.valueOf((new StringBuffer(String.valueOf(String.valueOf(this.game.cardName(pet, true))))).append(" LV:").append(pet.turnCount));
            GraphicsUtil.drawShadowText(g, petName, listX + 28, cy, 16777215, 1315860, 0);
            cy += rowH;
         }

         if (startIdx > 0) {
            GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage, GameScreen.canvas.getWidth() - 14 >> 1, listY - 6 - GameScreen.globalTick / 6 % 2 * 2, 14, 8, 0);
         }

         if (endIdx < n) {
            GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage, GameScreen.canvas.getWidth() - 14 >> 1, listY + listH - GameScreen.globalTick / 6 % 2 * 2, 14, 8, 1);
         }

         // The detail panel reads the pet at cursor, so cursor must be below n; this branch runs
         // only when n > 0.
         BattleMonster selected;
         if (menuMode == MODE_STORED_PETS) {
            selected = (BattleMonster)storedPets.elementAt(this.cursor);
         } else {
            selected = (BattleMonster)this.game.activeBlocks.elementAt(this.cursor);
         }

         // A negative id in the first skill slot means the pet has no skill, and a fixed no-skill
         // text is shown instead of a looked-up name.
         if (selected.skillSlots[0][0] >= 0) {
            String skillName = Wave.getWaveHint(selected.skillSlots[0][0], this.game);
            String infoText = String.valueOf((new StringBuffer("技能：")).append(String.valueOf(skillName)));
            this.game.drawCharacterInfo(g, selected, -1, infoText);
         } else {
            this.game.drawCharacterInfo(g, selected, -1, "无技能");
         }
      } else {
         // The empty case centres the panel vertically, while the non-empty case places it from
         // the top.
         String emptyMsg;
         if (menuMode == MODE_STORED_PETS) {
            GameScreen.drawPanel(g, GameScreen.canvas.getWidth() - listW >> 1, (GameScreen.canvas.getHeight() - listH >> 1) - rowH - 22, GameCanvas.smallFont.stringWidth("宠物仓库") + 40, rowH + 20, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
            GraphicsUtil.drawClippedShadowText(g, "宠物仓库", (GameScreen.canvas.getWidth() - listW >> 1) + 20, (GameScreen.canvas.getHeight() - listH >> 1) - rowH - 22 + 10, 226, 204, 251, 47, 3, 97, GameCanvas.smallFont, 0);
            emptyMsg = "无宠物";
         } else {
            emptyMsg = "无战士";
         }

         GameScreen.drawPanel(g, GameScreen.canvas.getWidth() - listW >> 1, GameScreen.canvas.getHeight() - listH >> 1, listW, listH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
         GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, emptyMsg, listX + (listW - GameCanvas.smallFont.stringWidth(emptyMsg) >> 1), (GameScreen.canvas.getHeight() - listH >> 1) + 20, 0);
      }

      g.setColor(savedColor);
      GameScreen.drawCornerIcons(g, true, true);
   }

   /**
    * Searches every item type's stages for a label equal to name and returns that stage's itemId,
    * or -1 when nothing matches. The break leaves only the inner loop, so if several types hold
    * the same label the match in the last such type is returned.
    */
   public static int findItemIdByName(String name) {
      int typeCount = ItemTable.itemTypes.length;
      int result = -1;

      for(int t = 0; t < typeCount; ++t) {
         for(int j = 0; j < ItemTable.itemTypes[t].stages.length; ++j) {
            if (ItemTable.itemTypes[t].stages[j].label.equals(name)) {
               result = ItemTable.itemTypes[t].stages[j].itemId;
               break;
            }
         }
      }

      return result;
   }

   // Material amount a product costs; also the number of ticks its production takes.
   public static int getTrainingTicks(String name) {
      // Names not listed fall through every test and yield 0; for example 铁剑 yields 4 and 金盔
      // yields 32.
      int result = 0;
      if (!name.equals("木剑") && !name.equals("草帽") && !name.equals("微量气血草药") && !name.equals("微量法力草药")) {
         if (!name.equals("初级法杖") && !name.equals("铁剑") && !name.equals("铁刀") && !name.equals("藤甲") && !name.equals("中量气血草药") && !name.equals("中量法力草药")) {
            if (!name.equals("铁盔") && !name.equals("高量气血草药") && !name.equals("高量法力草药")) {
               if (name.equals("生铁甲")) {
                  result = 10;
               } else if (name.equals("中级法杖")) {
                  result = 12;
               } else if (!name.equals("镶银剑") && !name.equals("银盔") && !name.equals("烂银甲")) {
                  if (name.equals("复活草药")) {
                     result = 20;
                  } else if (name.equals("金刀")) {
                     result = 28;
                  } else if (!name.equals("高级法杖") && !name.equals("黄金剑") && !name.equals("黄金甲")) {
                     if (name.equals("金盔")) {
                        result = 32;
                     }
                  } else {
                     result = 30;
                  }
               } else {
                  result = 15;
               }
            } else {
               result = 8;
            }
         } else {
            result = 4;
         }
      } else {
         result = 2;
      }

      return result;
   }

   /**
    * Restores the member's direction and drops the pet sprites and home images. The next
    * HomeScreen construction reloads both.
    */
   private void leaveHome() {
      // The map view is refreshed before restoring the member's direction and walk frame.
      this.game.refreshMapView(false);
      this.game.activeMember.direction = this.savedDirection;
      this.savedDirection = 0;
      PatrolActor.updateWalkFrame(this.game.activeMember);
      petSprites.removeAllElements();
      this.clearCurrentImages();
      // Asks for a collection right after the images and sprites are released.
      System.gc();
      GameScreen.goBack();
   }

   /**
    * Advances production for every stored pet by one tick per call. A pet finishes once spawnDelay
    * reaches the product's cost from getTrainingTicks; for example, 铁剑 costs 4 and completes on
    * the fourth call. The product is added through addItemToList, and the pet's production fields
    * are cleared even when no item id matches the name.
    */
   public static void updateProduction() {
      for(int p = 0; p < storedPets.size(); ++p) {
         BattleMonster pet = (BattleMonster)storedPets.elementAt(p);
         if (pet.isProducing) {
            ++pet.spawnDelay;
            if (pet.spawnDelay >= getTrainingTicks(pet.productName)) {
               int itemId = findItemIdByName(pet.productName);
               if (itemId != -1) {
                  ItemTable product = new ItemTable(GameScreen.instance, itemId, ItemTable.getUseCount(itemId, GameScreen.instance));
                  addItemToList(product, false);
                  GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(BattleMonster.getMonsterName(pet.templateIndex, GameScreen.instance)).append("”已生产出").append(ItemTable.getDisplayName(product, product.index, GameScreen.instance))), null);
               }

               pet.productName = null;
               pet.spawnDelay = 0;
               pet.isProducing = false;
            }

            // Writes the pet back at the same index p, so the list order and the parallel
            // petSprites order are kept.
            storedPets.removeElementAt(p);
            storedPets.insertElementAt(pet, p);
         }
      }

   }

   /**
    * Refuses when the team has one member or fewer, so at least one fighter stays; otherwise it
    * asks to confirm moving the team member at cursor.
    */
   public void confirmPutIntoHome() {
      if (game.activeBlocks.size() <= 1) {
         GameScreen.showMessage("至少留下一名战士", null);
      } else {
         BattleMonster pet = (BattleMonster)game.activeBlocks.elementAt(cursor);
         String confirmTxt = String.valueOf(new StringBuffer("是否确定将“").append(BattleMonster.getMonsterName(pet.templateIndex, game)).append("”放入家宅"));
         GameScreen.showConfirm(confirmTxt);
      }

   }

   /**
    * Asks to confirm taking out the stored pet at cursor; the caller checks that the list is not
    * empty first.
    */
   public void confirmTakeOutOfStorage() {
      BattleMonster pet = (BattleMonster)storedPets.elementAt(cursor);
      String confirmTxt = String.valueOf((new StringBuffer("是否确定将“")).append(BattleMonster.getMonsterName(pet.templateIndex, game)).append("”从宠物仓库中取出?"));
      GameScreen.showConfirm(confirmTxt);
   }

   /**
    * Each product submenu lists its products, then a final return row; menuPrices carries the
    * matching cost text with a blank for that return row.
    */
   public void openBladeMenu() {
      cursor = 0;
      menuLabels = new String[]{"铁刀", "金刀", "返回上级"};
      menuPrices = new String[]{"(铁x4)", "(金x28)", " "};
      menuMode = MODE_BLADE_MENU;
   }

   public void openStaffMenu() {
      cursor = 0;
      menuLabels = new String[]{"初级法杖", "中级法杖", "高级法杖", "返回上级"};
      menuPrices = new String[]{"(木x4)", "(木x12)", "(木x30)", " "};
      menuMode = MODE_STAFF_MENU;
   }

   public void openHatMenu() {
      cursor = 0;
      menuLabels = new String[]{"草帽", "铁盔", "银盔", "金盔", "返回上级"};
      menuPrices = new String[]{"(草x2)", "(铁x8)", "(银x15)", "(金x32)", " "};
      menuMode = MODE_HAT_MENU;
   }

   public void openArmorMenu() {
      cursor = 0;
      menuLabels = new String[]{"藤甲", "生铁甲", "烂银甲", "黄金甲", "返回上级"};
      menuPrices = new String[]{"(草x4)", "(铁x10)", "(银x15)", "(金x30)", " "};
      menuMode = MODE_ARMOR_MENU;
   }

   public void openHerbMenu() {
      cursor = 0;
      menuLabels = new String[]{"微量气血草药", "中量气血草药", "高量气血草药", "复活草药", "返回上级"};
      menuPrices = new String[]{"(草x2)", "(草x4)", "(草x8)", "(草x20)", " "};
      menuMode = MODE_HERB_MENU;
   }

   public void openPowerHerbMenu() {
      cursor = 0;
      menuLabels = new String[]{"微量法力草药", "中量法力草药", "高量法力草药", "返回上级"};
      menuPrices = new String[]{"(草x2)", "(草x4)", "(草x8)", " "};
      menuMode = MODE_POWER_HERB_MENU;
   }

   public void clearCurrentImages() {
      bgImage = null;
      cursorImage = null;
   }

   /**
    * Moves the team member at cursor into storage, adds its sprite and shows messages. The member
    * is also removed from whatever leader's team list holds it, and cursor is pulled back if it
    * now points past the end of the team.
    */
   public void moveToHome() {
      BattleMonster pet = (BattleMonster)game.activeBlocks.elementAt(cursor);
      game.activeBlocks.removeElementAt(cursor);
      // Only the first three team positions have a follower actor in aiSnakes. The first actor
      // whose bufferSize equals the pet's template index is removed.
      if (cursor < 3) {
         int templateIdx = pet.templateIndex;

         for(int i = 0; i < game.aiSnakes.size(); ++i) {
            if (templateIdx == ((PatrolActor)game.aiSnakes.elementAt(i)).bufferSize) {
               game.aiSnakes.removeElementAt(i);
               break;
            }
         }
      }

      // A non-empty pendingSkills marks a member holding a team; that list is cleared before
      // storing, and two messages follow, first the team-dissolved notice and then the stored
      // notice.
      if (pet.pendingSkills.size() > 0) {
         for(int mode = 0; mode < 2; ++mode) {
            if (mode == 0) {
               pet.pendingSkills.removeAllElements();
               storedPets.addElement(pet);
               addPetSprite(pet);
               String teamMsg = String.valueOf((new StringBuffer("“")).append(BattleMonster.getMonsterName(pet.templateIndex, game)).append("”的队伍已解散"));
               GameScreen.showMessage(teamMsg, null);
            } else if (mode == 1) {
               String teamMsg = String.valueOf(String.valueOf((new StringBuffer("“")).append(BattleMonster.getMonsterName(pet.templateIndex, game)).append("”已放入家宅")));
               GameScreen.showMessage(teamMsg, null);
            }
         }
      } else {
         storedPets.addElement(pet);
         addPetSprite(pet);
         String teamMsg = String.valueOf((new StringBuffer("“")).append(BattleMonster.getMonsterName(pet.templateIndex, game)).append("”已放入家宅"));
         GameScreen.showMessage(teamMsg, null);
      }

      int sz = game.activeBlocks.size();
      // Only the first cardLimit members, or fewer if the team is smaller, are checked as leaders.
      int n = sz > GameScreen.cardLimit ? GameScreen.cardLimit : sz;
      boolean found = false;

      // Remove the moved pet from the team list of the leader that holds it.
      for(int i = 0; i < n; ++i) {
         BattleMonster card = (BattleMonster)game.activeBlocks.elementAt(i);
         int jn = card.pendingSkills.size();

         for(int j = 0; j < jn; ++j) {
            // Each entry is a pair of template index and sbid; both must match for the entry to
            // count as the moved pet.
            int[] data = (int[])card.pendingSkills.elementAt(j);
            int templateIdx = data[0];
            int sbid = data[1];
            if (templateIdx == pet.templateIndex && sbid == pet.sbid) {
               card.pendingSkills.removeElementAt(j);
               found = true;
               break;
            }
         }

         if (found) {
            break;
         }
      }

      if (cursor > game.activeBlocks.size() - 1) {
         --cursor;
      }

   }

   /**
    * Clears the clip to the full canvas, draws the background, then the pet sprites (except in the
    * stored-pet list, which covers the room) and finally the view for the current mode. MODE_MAIN
    * draws only the room itself.
    */
   public void render(Graphics g) {
      g.setClip(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
      g.drawImage(bgImage, 0, 0, 0);
      if (menuMode != MODE_STORED_PETS) {
         this.drawPetSprites(g);
      }

      switch(menuMode) {
         case MODE_STORAGE_MENU:
         case MODE_RESOURCE_MENU:
         case MODE_PET_MENU:
         case MODE_PET_TASK:
         case MODE_PET_LIST:
         case MODE_PRODUCE_MENU:
         case MODE_WEAPON_MENU:
         case MODE_SWORD_MENU:
         case MODE_BLADE_MENU:
         case MODE_STAFF_MENU:
         case MODE_HAT_MENU:
         case MODE_ARMOR_MENU:
         case MODE_HERB_MENU:
         case MODE_POWER_HERB_MENU:
            this.drawMenu(g);
            break;
         case MODE_ITEM_VIEW:
            this.drawHome(g);
            break;
         case MODE_HOME_PETS:
         case MODE_STORED_PETS:
            this.drawPetStorage(g);
            break;
         default:
            break;
      }

   }

   /**
    * Draws the category icon row in 16-pixel cells, centred by splitting the leftover width.
    * Example: barW 212 gives 13 cells with 4 pixels left over, so the row shifts right by 2; a
    * selectedSlot of 15 then shows slots 3 to 15.
    */
   void drawSkillBar(Graphics g, int barX, int barW, int barY, int barH) {
      int visibleSlots = barW / 16;
      int barLeft = barW % 16;
      int n = this.itemIds.length;
      int startIdx;
      int endIdx;
      if (this.selectedSlot < visibleSlots) {
         endIdx = 0 + visibleSlots < n ? visibleSlots + 0 : n;
         startIdx = 0;
      } else {
         startIdx = this.selectedSlot - (visibleSlots - 1);
         endIdx = startIdx + visibleSlots < n ? visibleSlots + startIdx : n;
      }

      int column = 0;

      for(int idx = startIdx; idx < endIdx; ++idx) {
         int iconIdx = ItemTable.getTypeIcon(this.itemIds[idx], this.game);
         // The selected slot is drawn from iconImage and the others from openIcon.
         Image iconSheet = this.selectedSlot == idx ? this.game.iconImage : this.game.openIcon;
         int yOfs = 0;
         if (this.itemViewState == 0 && this.selectedSlot == idx) {
            // While a category is being chosen, the selected icon lifts 1 or 3 pixels, switching
            // every 4 ticks.
            yOfs = GameScreen.globalTick / 4 % 2 * 2 + 1;
         }

         GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, iconSheet, column * 16 + barX + barLeft / 2 + 4, barY + 3 - yOfs, 16, 16, iconIdx);
         ++column;
      }

      // Left and right arrows show only in the category-picking state, when slots are hidden on
      // that side.
      if (this.itemViewState == 0) {
         if (startIdx > 0) {
            GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage, GameScreen.globalTick / 6 % 2 * 2 + 0, barY + 3, 8, 14, 0);
         }

         if (endIdx < n) {
            GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage, GameScreen.canvas.getWidth() - 8 - GameScreen.globalTick / 6 % 2 * 2, barY + 3, 8, 14, 1);
         }
      }

   }

   /**
    * Opens the two-row storage menu and rebuilds itemIds from every item type except the
    * skill-book and quest-item types. If every type is excluded, itemIds keeps its earlier value.
    */
   public void openStorageMenu() {
      this.menuLabels = new String[]{"仓库选项", "宠物选项"};
      this.cursor = 0;
      Vector cats = new Vector();

      for(int j = 0; j < ItemTable.itemTypes.length; ++j) {
         String typeName = ItemTable.itemTypes[j].name;
         if (!typeName.equals("技能书") && !typeName.equals("任务道具")) {
            cats.addElement(new Integer(ItemTable.itemTypes[j].id));
         }
      }

      if (cats.size() > 0) {
         int nIds = cats.size();
         this.itemIds = new int[nIds];

         for(int ix = 0; ix < nIds; ++ix) {
            this.itemIds[ix] = ((Integer)cats.elementAt(ix)).intValue();
         }
      }

      menuMode = MODE_STORAGE_MENU;
   }

   /**
    * Draws up to spriteCap stored-pet sprites, each at a fixed spot for its slot; slots 2 and 3
    * add the bob and sway offsets and their flip flags. Each sprite also gets a status icon above
    * its head, taken from cursorImage. That icon rises by 1 pixel on alternate 3-tick steps.
    */
   public void drawPetSprites(Graphics g) {
      if (petSprites.size() > 0) {
         int n = petSprites.size() < spriteCap ? petSprites.size() : spriteCap;
         int p = 0;

         while(p < n) {
            PatrolActor actor = (PatrolActor)petSprites.elementAt(p);
            // Reads storedPets by the same index as petSprites, so the two lists must stay the
            // same length and order.
            BattleMonster bm = (BattleMonster)storedPets.elementAt(p);
            // Status icon frame: 0 producing, 1 training, 2 idle.
            int state;
            if (bm.isProducing) {
               state = 0;
            } else if (bm.isTraining) {
               state = 1;
            } else {
               state = 2;
            }

            AnimationData spr;
            // Each case stores originX and originY on the actor, because the status icon below is
            // placed from those values.
            switch(p) {
               case 0:
                  spr = BattleMonster.loadSprite(actor.bufferSize, this.game);
                  actor.originX = 40;
                  actor.originY = 150;
                  AnimationData.drawFrame(spr, g, actor.originX, actor.originY, actor.currentIndex, actor.step, false);
                  break;
               case 1:
                  spr = BattleMonster.loadSprite(actor.bufferSize, this.game);
                  actor.originX = GameScreen.canvas.getWidth() - 40;
                  actor.originY = 130;
                  AnimationData.drawFrame(spr, g, actor.originX, actor.originY, actor.currentIndex, actor.step, true);
                  break;
               case 2:
                  spr = BattleMonster.loadSprite(actor.bufferSize, this.game);
                  actor.originX = GameScreen.canvas.getWidth() / 2 - 30 + this.bobOffsetX;
                  actor.originY = 180;
                  AnimationData.drawFrame(spr, g, actor.originX, actor.originY, actor.currentIndex, actor.step, this.bobFlip);
                  break;
               case 3:
                  spr = BattleMonster.loadSprite(actor.bufferSize, this.game);
                  actor.originX = GameScreen.canvas.getWidth() / 2 + 10 + this.swayOffsetX;
                  actor.originY = 220;
                  AnimationData.drawFrame(spr, g, actor.originX, actor.originY, actor.currentIndex, actor.step, this.swayFlip);
                  break;
               case 4:
                  spr = BattleMonster.loadSprite(actor.bufferSize, this.game);
                  actor.originX = GameScreen.canvas.getWidth() - 50;
                  actor.originY = 260;
                  AnimationData.drawFrame(spr, g, actor.originX, actor.originY, actor.currentIndex, actor.step, true);
                  break;
               case 5:
                  spr = BattleMonster.loadSprite(actor.bufferSize, this.game);
                  actor.originX = 90;
                  actor.originY = 135;
                  AnimationData.drawFrame(spr, g, actor.originX, actor.originY, actor.currentIndex, actor.step, true);
                  break;
               case 6:
                  spr = BattleMonster.loadSprite(actor.bufferSize, this.game);
                  actor.originX = 30;
                  actor.originY = 210;
                  AnimationData.drawFrame(spr, g, actor.originX, actor.originY, actor.currentIndex, actor.step, false);
                  break;
               default:
                  spr = null;
                  break;
            }

            // The frame height lifts the status icon 20 pixels above the sprite's top.
            int[] sprSize = AnimationData.getFrameSize(spr, actor.currentIndex, actor.step);
            GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, this.cursorImage, actor.originX - 8, actor.originY - sprSize[1] - 20 - GameScreen.globalTick / 3 % 2, 16, 16, state);
            ++p;
         }
      }

   }

   /**
    * Handles one key press for the current mode; the right soft key backs out one menu level,
    * while fire, the left soft key and 5 choose the row at cursor.
    */
   public void onKey(int key) {
      switch(menuMode) {
         case MODE_MAIN:
            switch(key) {
               case KeyCodes.KEY_RIGHT_SOFT:
                  this.leaveHome();
                  break;
               case KeyCodes.KEY_LEFT_SOFT:
               case KeyCodes.KEY_FIRE:
               case KeyCodes.DIGIT_5:
                  this.openStorageMenu();
                  break;
               default:
                  break;
            }
            break;
         case MODE_STORAGE_MENU:
         case MODE_RESOURCE_MENU:
         case MODE_PET_MENU:
         case MODE_PET_TASK:
         case MODE_PET_LIST:
         case MODE_PRODUCE_MENU:
         case MODE_WEAPON_MENU:
         case MODE_SWORD_MENU:
         case MODE_BLADE_MENU:
         case MODE_STAFF_MENU:
         case MODE_HAT_MENU:
         case MODE_ARMOR_MENU:
         case MODE_HERB_MENU:
         case MODE_POWER_HERB_MENU:
            switch(key) {
               case KeyCodes.KEY_RIGHT_SOFT:
                  // Back-navigation tree: the storage menu returns to MODE_MAIN, the resource and
                  // pet menus return to storage, and the product submenus return to the category
                  // menu.
                  switch(menuMode) {
                     case MODE_STORAGE_MENU:
                        this.menuLabels = null;
                        menuMode = MODE_MAIN;
                        break;
                     case MODE_RESOURCE_MENU:
                     case MODE_PET_MENU:
                        this.openStorageMenu();
                        break;
                     case MODE_PET_TASK:
                        this.openPetListMenu();
                        break;
                     case MODE_PET_LIST:
                        // Leaving the pet list drops the chosen pet, so later production or
                        // training steps need a new choice.
                        this.selectedPet = null;
                        this.selectedPetIndex = -1;
                        this.openPetMenu();
                        break;
                     case MODE_PRODUCE_MENU:
                        this.openTaskMenu();
                        break;
                     case MODE_WEAPON_MENU:
                        this.openProduceMenu();
                        break;
                     case MODE_SWORD_MENU:
                     case MODE_BLADE_MENU:
                     case MODE_STAFF_MENU:
                     case MODE_HAT_MENU:
                     case MODE_ARMOR_MENU:
                     case MODE_HERB_MENU:
                     case MODE_POWER_HERB_MENU:
                        this.openWeaponMenu();
                        break;
                     default:
                        break;
                  }
                  break;
               case KeyCodes.KEY_LEFT_SOFT:
               case KeyCodes.KEY_FIRE:
               case KeyCodes.DIGIT_5:
                  switch(menuMode) {
                     case MODE_STORAGE_MENU:
                        switch(this.cursor) {
                           case 0:
                              this.openResourceMenu();
                              break;
                           case 1:
                              this.openPetMenu();
                              break;
                           default:
                              break;
                        }
                        break;
                     case MODE_RESOURCE_MENU:
                        switch(this.cursor) {
                           case 0:
                              this.game.depositResource();
                              break;
                           case 1:
                              this.openItemView();
                              break;
                           case 2:
                              this.openStorageMenu();
                              break;
                           default:
                              break;
                        }
                        break;
                     case MODE_PET_MENU:
                        switch(this.cursor) {
                           case 0:
                              this.openHomePetSelect();
                              break;
                           case 1:
                              this.openStoredPetView();
                              break;
                           case 2:
                              this.openPetListMenu();
                              break;
                           case 3:
                              this.openStorageMenu();
                              break;
                           default:
                              break;
                        }
                        break;
                     case MODE_PET_TASK:
                        switch(this.cursor) {
                           case 0:
                              this.openProduceMenu();
                              break;
                           case 1:
                              this.openPetListMenu();
                              break;
                           default:
                              break;
                        }
                        break;
                     case MODE_PET_LIST:
                        // The pet list's labels include the return row, so selectMenuOption
                        // decides by label text.
                        this.selectMenuOption(this.menuLabels[this.cursor]);
                        break;
                     case MODE_PRODUCE_MENU:
                        switch(this.cursor) {
                           case 0:
                              this.openWeaponMenu();
                              break;
                           case 1:
                              this.openTrainingMenu();
                              break;
                           case 2:
                              this.openTaskMenu();
                              break;
                           default:
                              break;
                        }
                        break;
                     case MODE_WEAPON_MENU:
                        this.selectCategory(this.cursor);
                        break;
                     case MODE_SWORD_MENU:
                     case MODE_BLADE_MENU:
                     case MODE_STAFF_MENU:
                     case MODE_HAT_MENU:
                     case MODE_ARMOR_MENU:
                     case MODE_HERB_MENU:
                     case MODE_POWER_HERB_MENU:
                        // The last row of every product submenu is the return entry, so it reopens
                        // the category menu instead of starting production.
                        if (this.cursor == this.menuLabels.length - 1) {
                           this.openWeaponMenu();
                           break;
                        }

                        this.startProduction(this.menuLabels[this.cursor]);
                        break;
                     default:
                        break;
                  }
                  break;
               case KeyCodes.KEY_DOWN:
               case KeyCodes.DIGIT_8:
                  // Up and down wrap around the menu, so moving down from the last row lands on
                  // row 0 and moving up from row 0 lands on the last row.
                  ++this.cursor;
                  if (this.cursor >= this.menuLabels.length) {
                     this.cursor = 0;
                  }
                  break;
               case KeyCodes.KEY_UP:
               case KeyCodes.DIGIT_2:
                  --this.cursor;
                  if (this.cursor < 0) {
                     this.cursor = (byte)(this.menuLabels.length - 1);
                  }
                  break;
               default:
                  break;
            }
            break;
         case MODE_ITEM_VIEW:
            switch(key) {
               case KeyCodes.KEY_RIGHT_SOFT:
                  if (this.itemViewState == 0) {
                     this.openResourceMenu();
                  } else if (this.itemViewState == 1) {
                     this.itemViewState = 0;
                     this.selectedItemIndex = 0;
                     this.descLines = null;
                  } else if (this.itemViewState == 2) {
                     this.itemViewState = 1;
                  }
                  break;
               case KeyCodes.KEY_LEFT_SOFT:
               case KeyCodes.KEY_FIRE:
               case KeyCodes.DIGIT_5:
                  if (this.itemViewState == 0) {
                     Vector items = getItemList(this.itemIds[this.selectedSlot]);
                     // Switches to item picking only when the selected category has items.
                     if (items != null && items.size() > 0) {
                        this.itemViewState = 1;
                        this.selectedItemIndex = 0;
                     }
                  } else if (this.itemViewState == 1) {
                     // Keeps the chosen item in pendingItem and shows a confirm prompt; storeItem
                     // later moves that item into the player's store.
                     ItemTable item = (ItemTable)getItemList(this.itemIds[this.selectedSlot]).elementAt(this.selectedItemIndex);
                     this.pendingItem = item;
                     String title = ItemTable.getDisplayName(item, item.index, this.game);
                     GameScreen.showConfirm(String.valueOf((new StringBuffer("是否确定将“")).append(title).append("”放入“我的仓库”?")));
                  }
                  break;
               case KeyCodes.KEY_RIGHT:
               case KeyCodes.DIGIT_6:
                  if (this.itemViewState == 0) {
                     ++this.selectedSlot;
                     if (this.selectedSlot >= this.itemIds.length) {
                        this.selectedSlot = 0;
                     }

                     // Changing category clears the ItemTable cache.
                     ItemTable.clearCache();
                  } else if (this.itemViewState == 1) {
                     // In item picking, left and right scroll the description by one line and wrap
                     // at both ends.
                     ++this.descScroll;
                     if (this.descScroll >= this.descLines.length) {
                        this.descScroll = 0;
                     }
                  }
                  break;
               case KeyCodes.KEY_LEFT:
               case KeyCodes.DIGIT_4:
                  if (this.itemViewState == 0) {
                     --this.selectedSlot;
                     if (this.selectedSlot < 0) {
                        this.selectedSlot = this.itemIds.length - 1;
                     }

                     ItemTable.clearCache();
                  } else if (this.itemViewState == 1) {
                     --this.descScroll;
                     if (this.descScroll < 0) {
                        this.descScroll = this.descLines.length - 1;
                     }
                  }
                  break;
               case KeyCodes.KEY_DOWN:
               case KeyCodes.DIGIT_8:
                  if (this.itemViewState == 1) {
                     // Choosing another item drops the cached description so drawHome rewraps it.
                     this.descLines = null;
                     Vector items = getItemList(this.itemIds[this.selectedSlot]);
                     if (items != null) {
                        int n = items.size();
                        if (n > 0) {
                           ++this.selectedItemIndex;
                           if (this.selectedItemIndex >= n) {
                              this.selectedItemIndex = 0;
                           }
                        }
                     }
                  }
                  break;
               case KeyCodes.KEY_UP:
               case KeyCodes.DIGIT_2:
                  if (this.itemViewState == 1) {
                     this.descLines = null;
                     Vector items = getItemList(this.itemIds[this.selectedSlot]);
                     if (items != null) {
                        int n = items.size();
                        if (n > 0) {
                           --this.selectedItemIndex;
                           if (this.selectedItemIndex < 0) {
                              this.selectedItemIndex = --n;
                           }
                        }
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         case MODE_HOME_PETS:
         case MODE_STORED_PETS:
            int petCount;
            if (menuMode == MODE_HOME_PETS) {
               petCount = this.game.activeBlocks.size();
            } else {
               petCount = storedPets.size();
            }

            // Shared handling for the team list (MODE_HOME_PETS) and the stored list; petCount
            // follows the list being shown.
            switch(key) {
               case KeyCodes.KEY_RIGHT_SOFT:
                  this.openPetMenu();
                  this.cursor = 0;
                  break;
               case KeyCodes.KEY_LEFT_SOFT:
               case KeyCodes.KEY_FIRE:
               case KeyCodes.DIGIT_5:
                  // The team side always asks to confirm; the stored side asks only when there is
                  // a pet to take out.
                  if (menuMode == MODE_HOME_PETS) {
                     this.confirmPutIntoHome();
                  } else if (petCount > 0) {
                     this.confirmTakeOutOfStorage();
                  }
                  break;
               case KeyCodes.KEY_DOWN:
               case KeyCodes.DIGIT_8:
                  if (petCount > 0) {
                     ++this.cursor;
                     if (this.cursor >= petCount) {
                        this.cursor = 0;
                     }
                  }
                  break;
               case KeyCodes.KEY_UP:
               case KeyCodes.DIGIT_2:
                  if (petCount > 0) {
                     --this.cursor;
                     if (this.cursor < 0) {
                        this.cursor = --petCount;
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }

   }

   /**
    * Sizes the menu box from a fixed string width, wider when a cost column is shown, and caps its
    * height at 5 rows; drawOptionMenu then draws it centred.
    */
   public void drawMenu(Graphics g) {
      int w = GameCanvas.smallFont.stringWidth("一二三四五六") + 50;
      if (this.menuPrices != null) {
         w = GameCanvas.smallFont.stringWidth("一二三四五六七八九") + 50;
      }

      int h = GameCanvas.smallFont.getHeight() * this.menuLabels.length + 20;
      if (this.menuLabels.length > 5) {
         h = GameCanvas.smallFont.getHeight() * 5 + 20;
      }

      int startX = (GameScreen.canvas.getWidth() - w) / 2;
      int startY = (GameScreen.canvas.getHeight() - h) / 2;
      this.game.drawOptionMenu(g, this.menuLabels, startX, startY, w, h, this.cursor, this.menuPrices);
   }

   public void onEnter() {
   }

   /**
    * Opens the product submenu for a category row. Rows 0 to 6 need the selected pet to have a
    * first skill slot above 0, and each row accepts exactly one skill id from Wave.getWaveSpeed,
    * 26 for row 0 up to 32 for row 6. Row 7 is the return entry and skips the skill lookup.
    */
   public void selectCategory(int index) {
      if (this.selectedPet.skillSlots[0][0] <= 0 && index <= 6) {
         GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game)).append("”没有生产技能")), null);
      } else {
         int skillId = -1;
         if (index != 7) {
            skillId = Wave.getWaveSpeed(this.selectedPet.skillSlots[0][0], this.game);
         }

         switch(index) {
            case 0:
               if (skillId != 26) {
                  GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game)).append("”没有该技能")), null);
                  break;
               }

               this.openSwordMenu();
               break;
            case 1:
               if (skillId != 27) {
                  GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game)).append("”没有该技能")), null);
                  break;
               }

               this.openBladeMenu();
               break;
            case 2:
               if (skillId != 28) {
                  GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game)).append("”没有该技能")), null);
                  break;
               }

               this.openStaffMenu();
               break;
            case 3:
               if (skillId != 29) {
                  GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game)).append("”没有该技能")), null);
                  break;
               }

               this.openHatMenu();
               break;
            case 4:
               if (skillId != 30) {
                  GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game)).append("”没有该技能")), null);
                  break;
               }

               this.openArmorMenu();
               break;
            case 5:
               if (skillId != 31) {
                  GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game)).append("”没有该技能")), null);
                  break;
               }

               this.openHerbMenu();
               break;
            case 6:
               if (skillId != 32) {
                  GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game)).append("”没有该技能")), null);
                  break;
               }

               this.openPowerHerbMenu();
               break;
            case 7:
               this.openProduceMenu();
               break;
            default:
               break;
         }
      }
   }

   /**
    * Draws the item store: a top bar with gold and title, the category icon bar, a bottom panel
    * with the category name or the selected item's description, and the item list between them.
    * The bottom panel is 45 pixels tall, or 60 on screens 320 pixels high or more.
    */
   public void drawHome(Graphics g) {
      GameScreen.drawPanel(g, GameScreen.canvas.getWidth() - 60, 0, 60, 20, 0, 0, 100, -1, -1, 255, 5, 2, false, false, 0);
      GameScreen.drawPanel(g, 0, 0, 60, 20, 0, 0, 100, -1, -1, 255, 5, 2, false, false, 0);
      g.drawImage(GameScreen.checkImage, 3, 6, 0);
      GameScreen.drawNumber(g, GameScreen.gold, 10, 6);
      String title = "家宅仓库";
      GraphicsUtil.drawShadowText(g, title, GameScreen.canvas.getWidth() - GameCanvas.smallFont.stringWidth(title) - 4, (20 - GameCanvas.smallFont.getHeight()) / 2, 16373886, 4732162, 0);
      int w = GameScreen.canvas.getWidth();
      GameScreen.drawPanel(g, 0, 20, w, 34, 0, 0, 0, 200, 200, 200, 5, 2, true, false, 0);
      this.drawSkillBar(g, 14, w - 28, 28, 34);
      int h = 45;
      if (GameScreen.canvas.getHeight() >= 320) {
         h = 60;
      }

      GameScreen.drawPanel(g, 0, GameScreen.canvas.getHeight() - h, w, h, 0, 0, 0, 150, 150, 150, 5, 2, true, false, 0);
      if (this.itemViewState == 0) {
         String typeName = ItemTable.getTypeName(this.itemIds[this.selectedSlot]);
         GraphicsUtil.drawShadowText(g, typeName, GameScreen.canvas.getWidth() - GameCanvas.smallFont.stringWidth(typeName) >> 1, GameScreen.canvas.getHeight() - GameCanvas.smallFont.getHeight() - (h - GameCanvas.smallFont.getHeight() >> 1), 15334304, 3358465, 0);
      } else {
         // The description is wrapped once and cached in descLines until a key handler clears it.
         if (this.descLines == null) {
            ItemTable item = (ItemTable)getItemList(this.itemIds[this.selectedSlot]).elementAt(this.selectedItemIndex);
            this.descLines = GraphicsUtil.wrapText(ItemTable.getInfoText(item, item.index, this.game), w - 10, GameScreen.canvas);
            this.descScroll = 0;
         }

         int lineH = GameCanvas.smallFont.getHeight();
         // Example: h 45 and a 14-pixel font give (45 - 3) / 14 = 3 lines and a leftover of 0,
         // half of which centres the text.
         int visibleLines = (h - 3) / lineH;
         int descYOffset = h - 3 - visibleLines * lineH;
         int descY = GameScreen.canvas.getHeight() - h;
         if (this.descScroll > 0) {
            GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage, 0 + GameScreen.globalTick / 4 % 2 * 2, GameScreen.canvas.getHeight() - h + 10 + (34 - GameScreen.leftRightArrowImage.getHeight() >> 1), 8, 14, 0);
         }

         if (this.descScroll < this.descLines.length - 1) {
            GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage, 0 + w - 8 - GameScreen.globalTick / 4 % 2 * 2, GameScreen.canvas.getHeight() - h + 10 + (34 - GameScreen.leftRightArrowImage.getHeight() >> 1), 8, 14, 1);
         }

         for(int i = 0; i < visibleLines; ++i) {
            if (this.descScroll + i < this.descLines.length) {
               GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, this.descLines[this.descScroll + i], 15, descYOffset / 2 + (descY + 10 + i * lineH), 0);
            }
         }
      }

      // The list fills the space left between the icon bar panel and the bottom panel.
      int listH = GameScreen.canvas.getHeight() - 34 - 4 - h - 20;
      GameScreen.drawPanel(g, 0, 56, w, listH, 0, 0, 0, 150, 150, 150, 2, 2, true, false, 0);
      // The list cursor is shown only while an item is being picked.
      this.drawItemList(g, getItemList(this.itemIds[this.selectedSlot]), 5, 66, GameScreen.canvas.getWidth() - 10, listH - 10, this.selectedItemIndex, this.itemViewState == 1, 16, 16);
   }

   public void openSwordMenu() {
      cursor = 0;
      menuLabels = new String[]{"木剑", "铁剑", "镶银剑", "黄金剑", "返回上级"};
      menuPrices = new String[]{"(木x2)", "(铁x4)", "(银x15)", "(金x30)", " "};
      menuMode = MODE_SWORD_MENU;
   }

   /**
    * Starts production of the named product for selectedPet. The method finds the material
    * category, matches the material entry by display name against getMaterialName, and checks that
    * its count covers the cost. It then deducts the cost and marks the pet as producing. A pet
    * already producing only gets a message.
    */
   public void startProduction(String name) {
      if (!this.selectedPet.isProducing) {
         int typeIdx = -1;

         for(int j = 0; j < ItemTable.itemTypes.length; ++j) {
            if (ItemTable.itemTypes[j].name.equals("生产原料")) {
               typeIdx = ItemTable.itemTypes[j].id;
               break;
            }
         }

         if (categoryLists[typeIdx].size() <= 0) {
            GameScreen.showMessage("家宅仓库中没有生产原料", null);
            return;
         }

         String mName = this.getMaterialName(name);
         int itemPos = -1;
         ItemTable material = null;

         for(int j = 0; j < categoryLists[typeIdx].size(); ++j) {
            ItemTable candidate = (ItemTable)categoryLists[typeIdx].elementAt(j);
            if (ItemTable.getDisplayName(candidate, candidate.index, this.game).equals(mName)) {
               itemPos = j;
               material = candidate;
               break;
            }
         }

         if (material == null) {
            GameScreen.showMessage("没有" + mName, null);
            return;
         }

         int ticks = getTrainingTicks(name);
         if (material.level < ticks) {
            GameScreen.showMessage(mName + "数量不足", null);
            return;
         }

         // Example: 12 of a material with a cost of 4 leaves 8; the entry is removed and, if it
         // still has a count, put back at the same position.
         material.level -= ticks;
         categoryLists[typeIdx].removeElementAt(itemPos);
         // A material used up entirely leaves no entry of count 0 behind.
         if (material.level > 0) {
            categoryLists[typeIdx].insertElementAt(material, itemPos);
         }
         this.selectedPet.productName = name;
         this.selectedPet.isProducing = true;
         this.selectedPet.spawnDelay = 0;
         // Writes the pet back at selectedPetIndex, keeping its place in storedPets and so its
         // match with petSprites.
         storedPets.removeElementAt(this.selectedPetIndex);
         storedPets.insertElementAt(this.selectedPet, this.selectedPetIndex);
         // Starting production also stops training, which adds a third message. With 3 messages, j
         // = 0 announces the stop, j = 1 the deduction and j = 2 the start; with 2 messages, j = 0
         // is the deduction and j = 1 the start.
         int signCount = 2;
         if (this.selectedPet.isTraining) {
            signCount = 3;
            this.selectedPet.isTraining = false;
         }

         for(int j = 0; j < signCount; ++j) {
            if (j == signCount - 3) {
               GameScreen.showMessage(String.valueOf(String.valueOf((new StringBuffer("宠物“")).append(BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game)).append("”停止修炼"))), null);
            } else if (j == signCount - 2) {
               GameScreen.showMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(mName)))).append(" 数量减少 ").append(ticks))), null);
            } else if (j == signCount - 1) {
               GameScreen.showMessage(String.valueOf(String.valueOf((new StringBuffer("宠物“")).append(BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game)).append("”开始生产"))), null);
            }
         }
      } else {
         String msg = "宠物“" + BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game) + "”正在生产";
         GameScreen.showMessage(msg, null);
      }
   }

   /**
    * Maps a product name to the display name of the material it consumes, as matched in
    * startProduction; names not listed give null.
    */
   public String getMaterialName(String name) {
      String mName = null;
      if (!name.equals("木剑") && !name.equals("初级法杖") && !name.equals("中级法杖") && !name.equals("高级法杖")) {
         if (!name.equals("铁剑") && !name.equals("铁刀") && !name.equals("铁盔") && !name.equals("生铁甲")) {
            if (!name.equals("镶银剑") && !name.equals("银盔") && !name.equals("烂银甲")) {
               if (!name.equals("黄金剑") && !name.equals("金刀") && !name.equals("金盔") && !name.equals("黄金甲")) {
                  if (name.equals("草帽") || name.equals("藤甲")) {
                     mName = "草";
                  } else if (!name.equals("微量气血草药") && !name.equals("中量气血草药") && !name.equals("高量气血草药") && !name.equals("微量法力草药") && !name.equals("中量法力草药") && !name.equals("高量法力草药")) {
                     if (name.equals("复活草药")) {
                        mName = "草";
                     }
                  } else {
                     mName = "草";
                  }
               } else {
                  mName = "金矿石";
               }
            } else {
               mName = "银矿石";
            }
         } else {
            mName = "铁矿石";
         }
      } else {
         mName = "木材";
      }

      return mName;
   }

   public void onExit() {
   }

   /**
    * Animates the pet sprites once per call unless the stored-pet list is shown. Slots 2 and 3
    * walk back and forth using the bob and sway offsets; every other slot runs its idle animation.
    */
   public void updateTraining() {
      if (menuMode != MODE_STORED_PETS) {
         ++this.tickCounter;
         int n = petSprites.size() < spriteCap ? petSprites.size() : spriteCap;

         for(int p = 0; p < n; ++p) {
            PatrolActor actor = (PatrolActor)petSprites.elementAt(p);
            switch(p) {
               case 0:
               case 1:
               case 4:
               case 5:
               case 6:
                  PatrolActor.updateIdleFrame(actor);
                  PatrolActor.advanceFrame(actor);
                  break;
               case 2:
               case 3:
                  if (actor.currentIndex != 4) {
                     actor.currentIndex = 4;
                  }

                  int randDelay = GraphicsUtil.randomIndex(GameScreen.random, 15) + 15;
                  // Slot 2 moves 5 pixels every 15 ticks and reverses at 0 and 50. Example: an
                  // offset of 45 rises to 50 and stays in range; the next step gives 55, which is
                  // clamped to 50, the step becomes -5 and bobFlip turns true.
                  if (this.tickCounter % 15 == 0 && p == 2) {
                     this.bobOffsetX += this.bobStep;
                     PatrolActor.updateState(actor);
                     if (this.bobOffsetX > 50) {
                        this.bobOffsetX = 50;
                        this.bobStep = 0 - this.bobStep;
                        this.bobFlip = this.bobStep <= 0;
                     }

                     if (this.bobOffsetX < 0) {
                        this.bobOffsetX = 0;
                        this.bobStep = 0 - this.bobStep;
                        this.bobFlip = this.bobStep <= 0;
                     }
                  }

                  // Slot 3 moves every 20 ticks and reverses at -30 and 0. Reaching a multiple of
                  // 20 also resets tickCounter to 0 in the same pass, so the 15-tick count for
                  // slot 2 restarts from there.
                  if (this.tickCounter % 20 == 0) {
                     if (p == 3) {
                        this.swayOffsetX += this.swayStep;
                        PatrolActor.updateState(actor);
                        if (this.swayOffsetX < -30) {
                           this.swayOffsetX = -30;
                           this.swayStep = 0 - this.swayStep;
                           this.swayFlip = this.swayStep <= 0;
                        }

                        if (this.swayOffsetX > 0) {
                           this.swayOffsetX = 0;
                           this.swayStep = 0 - this.swayStep;
                           this.swayFlip = this.swayStep <= 0;
                        }
                     }

                     this.tickCounter = 0;
                  }

                  PatrolActor.advanceFrame(actor);
                  break;
               default:
                  break;
            }
         }

      }
   }

   /**
    * Handles a row of the pet list: the return label goes back to the pet menu; any other row
    * picks the stored pet at cursor, since the labels follow storedPets order.
    */
   public void selectMenuOption(String menuName) {
      if (menuName.equals("返回上级")) {
         this.openPetMenu();
      } else {
         this.selectedPet = (BattleMonster)storedPets.elementAt(this.cursor);
         this.selectedPetIndex = this.cursor;
         this.openTaskMenu();
      }

   }

   /**
    * Moves the pending item into the player's store. Types other than 道具 and 生产原料 lose the whole
    * entry; those two types lose one count, and the entry is removed only when its count reaches
    * 0. A fresh ItemTable with the same index is given to the game, and an emptied category
    * returns the view to the icon bar.
    */
   public void storeItem() {
      int itemType = ItemTable.getSubIndex(this.pendingItem.index, this.game);
      String typeName = ItemTable.getTypeName(itemType);
      Vector items = getItemList(itemType);
      if (!typeName.equals("道具") && !typeName.equals("生产原料")) {
         // Steps the selection back so it stays inside the shortened list.
         if (this.selectedItemIndex > 0) {
            --this.selectedItemIndex;
         }

         items.removeElement(this.pendingItem);
      } else if (this.pendingItem.level > 0) {
         --this.pendingItem.level;
         if (this.pendingItem.level == 0) {
            if (this.selectedItemIndex > 0) {
               --this.selectedItemIndex;
            }

            items.removeElement(this.pendingItem);
         }
      }

      ItemTable newItem = new ItemTable(this.game, this.pendingItem.index, ItemTable.getUseCount(this.pendingItem.index, this.game));
      this.game.addItem(newItem);
      this.descLines = null;
      if (items.size() == 0) {
         this.itemViewState = 0;
      }

      this.pendingItem = null;
      GameScreen.showMessage("已存入“我的仓库”。", null);
   }

   /**
    * Takes the stored pet at cursor back into the team; it is removed from storedPets and
    * petSprites at the same index so the two lists stay paired. Production and training flags are
    * cleared, and cursor is pulled back to stay within the remaining list, never going below 0.
    */
   public void takeOutPet() {
      BattleMonster pet = (BattleMonster)storedPets.elementAt(this.cursor);
      storedPets.removeElementAt(this.cursor);
      petSprites.removeElementAt(this.cursor);
      if (pet.isProducing) {
         pet.isProducing = false;
      }

      if (pet.isTraining) {
         pet.isTraining = false;
      }

      this.game.activeBlocks.addElement(pet);
      GameScreen.showMessage(String.valueOf(String.valueOf((new StringBuffer("“")).append(BattleMonster.getMonsterName(pet.templateIndex, this.game)).append("”已从宠物仓库取出"))), null);
      if (this.cursor > storedPets.size() - 1) {
         --this.cursor;
         if (this.cursor <= 0) {
            this.cursor = 0;
         }
      }

   }

   public void openResourceMenu() {
      cursor = 0;
      menuLabels = new String[]{"放入资源", "取出资源", "返回上级"};
      menuPrices = null;
      menuMode = MODE_RESOURCE_MENU;
   }

   public void openPetMenu() {
      cursor = 0;
      menuLabels = new String[]{"放入宠物", "取出宠物", "宠物情报", "返回上级"};
      menuPrices = null;
      menuMode = MODE_PET_MENU;
   }

   /**
    * Builds one row per stored pet plus a final return row; with no stored pets it only shows a
    * message and keeps the current mode.
    */
   public void openPetListMenu() {
      cursor = 0;
      int petCount = storedPets.size();
      if (petCount <= 0) {
         GameScreen.showMessage("仓库无宠物", null);
      } else {
         this.menuLabels = new String[petCount + 1];

         for(int n = 0; n < petCount; ++n) {
            BattleMonster pet = (BattleMonster)storedPets.elementAt(n);
            this.menuLabels[n] = this.game.cardName(pet, true);
         }

         this.menuLabels[petCount] = "返回上级";
         this.menuPrices = null;
         menuMode = MODE_PET_LIST;
      }
   }

   public void openTaskMenu() {
      cursor = 0;
      menuLabels = new String[]{"宠物任务", "返回上级"};
      menuPrices = null;
      menuMode = MODE_PET_TASK;
   }

   public void openProduceMenu() {
      cursor = 0;
      menuLabels = new String[]{"生产", "修炼", "返回上级"};
      menuPrices = null;
      menuMode = MODE_PRODUCE_MENU;
   }

   public void openWeaponMenu() {
      cursor = 0;
      menuLabels = new String[]{"剑类", "刀类", "法杖类", "盔类", "甲类", "气血草药", "法力草药", "返回上级"};
      menuPrices = null;
      menuMode = MODE_WEAPON_MENU;
   }

   /**
    * Shows a message if the pet is already training and not producing; otherwise it starts
    * training. A producing pet has its production cancelled first, with a stop message followed by
    * a start message.
    */
   public void openTrainingMenu() {
      if (!this.selectedPet.isProducing && this.selectedPet.isTraining) {
         GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game)).append("”正在修炼")), null);
      } else {
         this.selectedPet.isTraining = true;
         if (this.selectedPet.isProducing) {
            for(int i = 0; i < 2; ++i) {
               if (i == 0) {
                  this.selectedPet.isProducing = false;
                  this.selectedPet.productName = null;
                  this.selectedPet.spawnDelay = 0;
                  GameScreen.showMessage(String.valueOf(String.valueOf((new StringBuffer("宠物“")).append(BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game)).append("”停止生产"))), null);
               } else {
                  GameScreen.showMessage(String.valueOf(String.valueOf((new StringBuffer("宠物“")).append(BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game)).append("”开始修炼"))), null);
               }
            }
         } else {
            String msg = "宠物“" + BattleMonster.getMonsterName(this.selectedPet.templateIndex, this.game) + "”开始修炼";
            GameScreen.showMessage(msg, null);
         }
      }

   }

   /**
    * Opens the item store on the first category, in the category-picking state.
    */
   public void openItemView() {
      cursor = 0;
      this.selectedSlot = 0;
      this.itemViewState = 0;
      menuMode = MODE_ITEM_VIEW;
   }

   public void openHomePetSelect() {
      cursor = 0;
      menuMode = MODE_HOME_PETS;
   }

   public void openStoredPetView() {
      cursor = 0;
      menuMode = MODE_STORED_PETS;
   }
}
