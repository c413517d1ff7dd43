/*
 * Holds one battle unit's stats, equipment, skill slots, status and buff effects and animation
 * state, with static methods that take the unit as a parameter. loadMonsterTable parses a text
 * resource into the shared monsterTable, which the static getters read directly or through a new
 * MonsterManager. Each frame, updateAction dispatches on actState to a tick method and drawMonster
 * dispatches on the same value to a draw method; the start methods set actState and its timers.
 * Stats are rebuilt by refreshStats: resetStats restores base values, then equipment, the buff
 * bonus and, for units in activeBlocks, attribute buffs are layered on. The attack animation
 * counters animPhase and animFrame are static, so every unit shares them.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class BattleMonster {
    /**
     * Incremented before use when the constructor gets a bid of -1, so the first generated id is
     * 1.
     */
    public static int nextSbid = 0;
    static LevelData[] monsterTable = null;

    public static final int LIMIT_X = 187;
    public static final int LIMIT_Y = 145;
    public static int maxLevelSetting = 40;
    public static final int NONE_ID = 0;
    public static final int KIND_A = 1;
    public static final int KIND_B = 2;
    public static final int KIND_C = 3;
    public static final int PERCENT_MAX = 100;
    public static final int SLOT_MAX = 8;
    public static final int FLAG_A = 1;
    public static final int NONE_FLAG = 0;
    public static final int MODE_A = 1;
    public static final int MODE_B = 2;
    public static final int MODE_C = 3;
    public static final int MODE_D = 4;
    public static final int MODE_E = 5;
    public static final int MODE_F = 6;
    public static final int MODE_G = 7;
    public static final int MODE_H = 8;
    public static final int MODE_I = 9;
    public static final int MODE_J = 10;
    static final int[][] spriteRects = {
        {0, 0, 8, 14},
        {8, 0, 25, 14},
        {33, 0, 23, 8},
    };
    /**
     * Shared by all instances. updateAttack advances these two and drawSpellEffect reads them, and
     * startAttack resets both to 0.
     */
    static boolean noLevelCap = false;
    static int animPhase = 0;
    static int animFrame = 0;
    int hp;
    int maxMp;
    int magAtk;
    int baseSpd;
    int spd;
    int mp;
    int frameWidth;
    int baseMagDef;
    int luck;
    int frameHeight;
    int baseMagAtk;
    int posX;
    int baseMp;
    /**
     * resetAction sets 0, startAttack 1, startHit 2, startDeath 3, startSlideIn 4, startDefend 5,
     * startMove 6, startSlideOut 7 and startRecover 9. A finished slide-out sets 8, which neither
     * updateAction nor drawMonster handles.
     */
    int actState;
    int baseHp;
    int baseLuck;
    int posY;
    int maxHp;
    int def2;
    int def;
    int magDef2;
    /**
     * Set by startMove. updateMoves reads it in parallel with battle.buttonList, so it needs at
     * least as many entries as that list.
     */
    StatusEffect[] skillsTurn;
    StatusEffect[] skillsAll;
    ItemTable equipWeapon;
    ItemTable[] equipArmor;
    /**
     * Filled by resetEquipment with the shop item ids and kept the same length as equipArmor.
     * findSlot returns an index into it, or -1.
     */
    int[] sbidSlots;
    int atk;
    int baseDef;
    int baseAtk;
    int magDef;
    int unusedValue = 0;
    String nameText = "";
    boolean isDead = false;
    boolean isVisible = false;
    /**
     * Countdown for the hit, defend and recover states. startHit, startDefend and startRecover set
     * it to 20, and tickAction acts when it reaches 0.
     */
    int stateTimer = 0;
    /**
     * shakeStep and shakeTimer drive the death blink. updateShake advances them and drawHitEffect
     * reads them.
     */
    int shakeStep = 0;
    int shakeTimer = 0;
    /**
     * Signed HP change waiting to be applied by tickAction through takeDamage. Negative is damage
     * and positive is healing. drawMonster also shows it as a floating number, and zero shows a
     * fixed text.
     */
    int pendingDamage = 0;
    /**
     * Set by startAttack and passed to startHit on the opponent during the attack animation.
     */
    int hitDelta = 0;
    /**
     * Reset to 0 by startHit, counted up by tickAction to at most 15, and used by drawFlyEffect to
     * pick overlay frames.
     */
    int hitTimer = 0;
    /**
     * Set to 20 by startMove and counted down by updateMoves while the move route is in state 2.
     * drawCastEffect draws its overlay while this is above 8.
     */
    int moveTimer = 0;
    /**
     * Frames to wait once the move route reaches state 0 before updateMoves ends the move.
     */
    int moveDelay = 0;
    Wave moveRoute = null;
    /**
     * Starts at 1 in the constructor. Each growStats call increments it, and it is passed to
     * battle.calcCost.
     */
    int turnCount = 0;
    /**
     * growStats lowers this by the previous costPerTurn and floors it at 0.
     */
    int usedMp = 0;
    int costPerTurn = 0;
    /**
     * A single skill slot. Index 0 holds the skill id, or -1 when empty, and index 1 holds the
     * success rate given to tryApplySkill.
     */
    int[][] skillSlots = new int[1][3];
    Vector pendingSkills = new Vector();
    boolean isAlive = true;
    /**
     * -1 means no floating number is shown. setPendingDamage starts it at 20 and updateAction
     * counts it down. drawMonster draws the number while it is above 0 and raises it 2 pixels each
     * frame.
     */
    int effectTimer = -1;
    /**
     * tryApplySkill adds a skill only while this is below 1.
     */
    int skillCount = 0;
    int mpDrain = 0;
    /**
     * -1 selects the slotX and leftButtons side in the slide methods, and any other value selects
     * slotWidth and enemyUnits.
     */
    int side = 0;
    int effectCount = 0;
    int effectTicks = 0;
    /**
     * levelBonus reads this. Only 1 and 2 give a growth bonus, and growStats applies the bonus
     * only when the value is above 0.
     */
    int level = -1;
    boolean isProducing = false;
    String productName = null;
    boolean isTraining = false;
    boolean unusedFlag2 = false;
    int frameStart = 0;
    int frameIndex = 0;
    /**
     * A unit holds at most one status and one buff. Setting a new one replaces the old one.
     */
    StatusEffect statusSkill = null;
    StatusEffect buffSkill = null;
    /**
     * Cleared to false by the constructor.
     */
    boolean[] flags = new boolean[2];
    boolean unusedFlag4 = false;
    int spawnDelay = 0;
    int skillLevel = 0;
    int unusedInt3 = 0;
    boolean critical = false;
    int sbid;
    GameScreen battle;
    int templateIndex;

    /**
     * These wrappers construct a new MonsterManager on each call and return whatever it computes
     * for the id.
     */
    static int[][] getMonsterFrames(int id, GameScreen gms) {
        return new MonsterManager(gms).computeDamageRanges(id);
    }
    static int getMonsterLevel(int id, GameScreen gms) {
        return new MonsterManager(gms).getThreatTier(id);
    }
    static int[] getMonsterRect(int id, GameScreen gms) {
        return new MonsterManager(gms).getMonsterStats(id);
    }
    /**
     * The constructed manager is discarded. The name comes from monsterTable, which must already
     * be loaded.
     */
    static String getMonsterName(int id, GameScreen gms) {
        new MonsterManager(gms);
        return monsterTable[id].name;
    }
    static int[][] getMonsterItems(int id, GameScreen gms) {
        return monsterTable[id].tileGrid;
    }
    static int getWeaponId(int id, GameScreen gms) {
        return monsterTable[id].rows;
    }
    static int getMonsterBonusStat(int id, GameScreen gms) {
        return monsterTable[id].rows;
    }
    /**
     * Returns 50 whatever the id.
     */
    static int getMonsterSpeed(int id, GameScreen gms) {
        return 50;
    }
    // reward grows with the monster's tier
    static int getMonsterBonus(int id, GameScreen gms) {
        int tier = getMonsterLevel(id, gms);
        int bonus = 300;
        // Tiers 0 to 3 double the reward each step, from 400 to 3200. Any other tier keeps the
        // default, so tier 2 gives 1600 and tier 5 gives 300.
        switch (tier) {
            case 0:
                bonus = 400;
                break;
            case 1:
                bonus = 800;
                break;
            case 2:
                bonus = 1600;
                break;
            case 3:
                bonus = 3200;
                break;
            default:
                break;
        }
        return bonus;
    }
    public static AnimationData loadSprite(int id, GameScreen gms) {
        return new MonsterManager(gms).getMonsterImage(id);
    }

    /**
     * Linear scan that returns the first matching index, or -1 when the id is absent.
     */
    static int findSlot(BattleMonster pMonster, int sbid) {
        for (int i = 0; i < pMonster.sbidSlots.length; i++) {
            if (pMonster.sbidSlots[i] == sbid) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every field is found by searching for its tag, then the next '=', then the next '|'. The
     * search position only moves forward, so within a record the fields must come in the order id,
     * type, name, useWID, monsterimgID, baseAtt, item. No missing tag has a fallback.
     */
    static void loadMonsterTable(GameCanvas game) {
        int begin, start, end;
        
        // store all content of /option/monster.txt
        String monstertxt = game.readTextResource("/option/monster.txt");

        // The record count is read from "@count=" up to the first CRLF and sizes monsterTable.
        begin = monstertxt.indexOf("@count", 0);
        begin = monstertxt.indexOf("=", begin);
        end = monstertxt.indexOf("\r\n", begin);
        monsterTable = new LevelData[Integer.parseInt(monstertxt.substring(begin + 1, end))];
    
        // get monster information
        for (int i = 0; i < monsterTable.length; i++) {
            String monsterName;
            int monsterSlotGroup;
            int monsterIndex;
            int monsterImgIdx;
            int weaponGroup;
            int[] baseStats;
            String monsterItem;
            int[][] itemGroup;
        
            // skip to the specific monster information
            begin = monstertxt.indexOf("@monster", end);

            // get monster index
            begin = monstertxt.indexOf("@id", begin);
            begin = monstertxt.indexOf("=", begin);
            end = monstertxt.indexOf("|", begin);
            monsterIndex = Integer.parseInt(monstertxt.substring(begin+1, end));

            // get monster type
            begin = monstertxt.indexOf("@type", begin);
            begin = monstertxt.indexOf("=", begin);
            end = monstertxt.indexOf("|", begin);
            monsterSlotGroup = Integer.parseInt(monstertxt.substring(begin+1, end));

            // get monster name
            begin = monstertxt.indexOf("@name", begin);
            begin = monstertxt.indexOf("=", begin);
            end = monstertxt.indexOf("|", begin);
            monsterName = monstertxt.substring(begin+1, end);
            
            // get monster weapon id
            begin = monstertxt.indexOf("@useWID", begin);
            begin = monstertxt.indexOf("=", begin);
            end = monstertxt.indexOf("|", begin);
            weaponGroup = Integer.parseInt(monstertxt.substring(begin+1, end));

            // get monster image id
            begin = monstertxt.indexOf("@monsterimgID=", begin);
            begin = monstertxt.indexOf("=", begin);
            end = monstertxt.indexOf("|", begin);
            monsterImgIdx = Integer.parseInt(monstertxt.substring(begin+1, end));

            // get attr
            begin = monstertxt.indexOf("@baseAtt=", begin);
            begin = monstertxt.indexOf("=", begin);
            end = monstertxt.indexOf("|", begin);
            monsterItem = monstertxt.substring(begin+1, end);

            // parse attr into integers
            baseStats = new int[8];
            start = 0;
            for (int j = 0; j < baseStats.length; j++) {
                int comma = monsterItem.indexOf(",", start);
                if (comma == -1) {
                    comma = monsterItem.length();
                }
                String indexStr = monsterItem.substring(start, comma);
                start = comma + 1;
                baseStats[j] = Integer.parseInt(indexStr);
                
            }
            // parse item
            begin = monstertxt.indexOf("@item=", end);
            end = monstertxt.indexOf("\r\n", begin);
            monsterItem = monstertxt.substring(monstertxt.indexOf("=", begin) + 1, end);
            // parse the item id and count pairs to a list
            if (monsterItem == null || monsterItem.equals("")) {
                itemGroup = null;
            } else {
                Vector intvect = new Vector();
                start = 0;
                int comma = monsterItem.indexOf(",", start);
                while (comma != -1) {
                    String oneItem = monsterItem.substring(start, comma);
                    int[] tupple = new int[2];
                    int index = oneItem.indexOf("&", 0);
                    tupple[0] = Integer.parseInt(oneItem.substring(0, index));
                    tupple[1] = Integer.parseInt(oneItem.substring(index+1, oneItem.length()));
                    
                    intvect.addElement(tupple);
                    start = comma + 1;
                    comma = monsterItem.indexOf(",", start);
                }
                // The loop exits only when no comma remains, so this adds the pair after the last
                // comma. A list with no comma becomes exactly one pair.
                if (comma == -1) {
                    String oneItem = monsterItem.substring(start, monsterItem.length());
                    int[] tupple = new int[2];
                    int index = oneItem.indexOf("&", 0);
                    tupple[0] = Integer.parseInt(oneItem.substring(0, index));
                    tupple[1] = Integer.parseInt(oneItem.substring(index+1, oneItem.length()));
                    
                    intvect.addElement(tupple);
                }
 
                int length = intvect.size();
                if (length > 0) {
                    itemGroup = new int[length][2];
                    for (int k = 0; k < length; k++) {
                        itemGroup[k] = (int[])intvect.elementAt(k);
                    }
                } else {
                    itemGroup = null;
                }
            }

            // name, type, id, image id, weapon id, base attributes, items
            monsterTable[i] = new LevelData();
            monsterTable[i].name = monsterName;
            monsterTable[i].cols = monsterSlotGroup;
            monsterTable[i].tileSize = monsterIndex;
            monsterTable[i].width = monsterImgIdx;
            monsterTable[i].rows = weaponGroup;
            monsterTable[i].statValues = baseStats;
            monsterTable[i].tileGrid = itemGroup;
        }
    }

    /**
     * Finds the MonsterManager row by the template's image id and unloads its image. Nulling style
     * makes a repeated call do nothing.
     */
    static void releaseMonsterImage(int templateIndex) {
         Label row;
         row = MonsterManager.findMonster(monsterTable[templateIndex].width);
         if (row.style != null) {
            AnimationData.unload(row.style);
            row.style = null;
         }
   }

   /**
    * Same unload as releaseMonsterImage for every loaded row, skipping empty rows and rows with no
    * image.
    */
   static void releaseAllImages() {
         for (int i = 0; i < MonsterManager.monsters.length; i++) {
            if (MonsterManager.monsters[i] != null && MonsterManager.monsters[i].style != null) {
               AnimationData.unload(MonsterManager.monsters[i].style);
               MonsterManager.monsters[i].style = null;
            }
         }
   }

   /**
    * A bid of -1 takes the next generated id. Any other value is used as given and does not
    * advance nextSbid.
    */
   public BattleMonster(GameScreen gameScreen, int index, int level, int bid) {
      if (bid != -1) {
         this.sbid = bid;
      } else {
         nextSbid++;
         this.sbid = nextSbid;
      }
       
      System.out.println("pMonsterSBID ================+++++++" + this.sbid);
      unusedFlag4 = false;
      effectTicks = 0;
      
      this.level = level;
      
      skillCount = 0;
      mpDrain = 0;
      int length = flags.length;
      
      for (int i = 0; i < length; i++) {
         flags[i] = false;
      }
      
      // Gives the unit an empty weapon slot and armor slots sized to the shop item list.
      resetEquipment(this);
      this.battle = gameScreen;
      templateIndex = index;
      isVisible = false;
      turnCount = 1;
      int i = 0;
      
      // Marks every skill slot empty with -1, which hasSkill and tryApplySkill rely on.
      for (length = skillSlots.length; i < length; i++) {
         skillSlots[i][0] = -1;
      }
      
      isAlive = true;
      usedMp = 0;
      // battle and turnCount must be assigned first, because calcCost receives this unit and turn
      // 1.
      costPerTurn = battle.calcCost(this, turnCount);
   }

  /**
   * Called once per frame. States 0 and 8 have no update, and the floating-number timer still
   * counts down in every state.
   */
  public static void updateAction(BattleMonster pMonster) {
      switch (pMonster.actState) {
        case 2:
        case 9:
        case 5:
          tickAction(pMonster);
          
          break;
        case 3:
          updateShake(pMonster);
          
          break;
        case 7:
          updateSlideOut(pMonster);
          
          break;
        case 6:
          updateMoves(pMonster);
          
          break;
        case 1:
          updateAttack(pMonster);
          
          break;
        case 4:
          updateSlideIn(pMonster);
      }
      
      // Stops at -1, the "no number" value tested by setPendingDamage.
      if (pMonster.effectTimer >= 0) {
         pMonster.effectTimer--;
      }
   }

    /**
     * Uses battle.mpDrain as a shared offset counter for side -1 only. The width is always
     * measured from leftButtons[1]. With a frame 40 wide the limit is 120, reached after 8 frames
     * of +15.
     */
    public static void updateCast(BattleMonster pMonster) {
       switch (pMonster.actState) {
          case 7:
             // Once the slide-out limit is reached, the image is released, the selected target is
             // cleared, the offset returns to 0 and the state becomes 8.
             if (pMonster.side == -1) {
                pMonster.battle.mpDrain += 15;
                int limit = AnimationData.getFrameSize(loadSprite(pMonster.templateIndex, pMonster.battle), pMonster.battle.leftButtons[1].frameStart, pMonster.battle.leftButtons[1].frameIndex)[0] + 80;

                if (pMonster.battle.mpDrain >= limit) {
                    releaseMonsterImage(pMonster.templateIndex);
                    BattleController.selectedTarget = null;
                    pMonster.battle.mpDrain = 0;
                    pMonster.actState = 8;        
                }
             }
             
             break;
          case 4:
             // Slide-in goes back 10 per frame. Below 0 the offset is clamped, the marker flag is
             // cleared and the unit returns to state 0.
             if (pMonster.side == -1) {
                pMonster.battle.mpDrain -= 10;

                if (pMonster.battle.mpDrain < 0) {
                   pMonster.battle.mpDrain = 0;
                   pMonster.isDead = false;
                   resetAction(pMonster);
                }
             }
       }
       
    }

    /**
     * Draws the shadow cloud, the sprite for the current state, the floating HP number, and the
     * buff and status icons. x and y are the sprite's anchor; direction -1 and other values mirror
     * the layout.
     */
    public static void drawMonster(BattleMonster pMonster, Graphics g, AnimationData animationData, int x, int y, int direction) {
         // The cloud is skipped while attacking, dying or sliding out, and for dead units. In
         // those states the effect draws its own cloud or none.
         if (pMonster.actState != 3 && pMonster.actState != 7 && pMonster.isAlive && pMonster.actState != 1) {
            g.drawImage(pMonster.battle.cloudImage, x - pMonster.battle.cloudImage.getWidth() / 2, y - pMonster.battle.cloudImage.getHeight() / 2, 0);
         }
         
         // State 8 has no case, so a unit that has finished sliding out draws no sprite.
         switch (pMonster.actState) {
            case 0:
            case 4:
            case 7:
               drawFade(pMonster, g, animationData, x, y, direction);
               
               break;
            case 1:
               drawSpellEffect(pMonster, g, animationData, x, y, direction);
               
               break;
            case 2:
               drawFlyEffect(pMonster, g, animationData, x, y, direction);
               
               break;
            case 9:
            case 5:
               drawShake(pMonster, g, animationData, x, y, direction);
               
               break;
            case 6:
               drawCastEffect(pMonster, g, animationData, x, y, direction);
               
               break;
            case 3:
               drawHitEffect(pMonster, g, animationData, x, y, direction);
         }
         
         // Text is drawn at y - height/2 + 15 - (20 - effectTimer) * 2. At effectTimer 20 it sits
         // 15 below the sprite middle, and at 1 it sits 23 above, rising 2 pixels per frame.
         if (pMonster.effectTimer > 0) {
            if (pMonster.pendingDamage < 0) {
               GameScreen.drawNumber(g, pMonster.pendingDamage, x - 15, y - AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[1] / 2 + 15 - (20 - pMonster.effectTimer) * 2);
            } else if (pMonster.pendingDamage > 0) {
               g.setColor(255, 255, 255);
               GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, "+", x - 15, y - AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[1] / 2 + 15 - (20 - pMonster.effectTimer) * 2, 0);
               GameScreen.drawNumber(g, pMonster.pendingDamage, x - 5, y - AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[1] / 2 + 15 - (20 - pMonster.effectTimer) * 2);
            } else if (pMonster.pendingDamage == 0) {
               int oldColor = g.getColor();
               g.setColor(255, 255, 255);
               GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, "\u4e22\u5931", x - 15, y - AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[1] / 2 + 15 - (20 - pMonster.effectTimer) * 2, 0);
               g.setColor(oldColor);
            }
         }
         
         // Icons are drawn only for live units outside the attack, death and slide-out states.
         if (pMonster.actState != 3 && pMonster.actState != 7 && pMonster.actState != 1 && pMonster.isAlive) {
            if (pMonster.buffSkill != null) {
               if (pMonster.actState == 1) {
                  x += direction == -1 ? 20 : -20;
               }
               
               AnimationData skillImage = StatusEffect.getAnimation(pMonster.buffSkill.type);
               
               // The thirteen stat buff types share one icon layout. Any other buff type draws
               // nothing.
               switch (pMonster.buffSkill.type) {
                  case StatusEffect.POWER_UP:
                  case StatusEffect.DEFEND_UP:
                  case StatusEffect.CRIT_UP:
                  case StatusEffect.POWER_DOWN:
                  case StatusEffect.DEFEND_DOWN:
                  case StatusEffect.CRIT_DOWN:
                  case StatusEffect.AGILITY_UP:
                  case StatusEffect.AGILITY_DOWN:
                  case StatusEffect.TECH_UP:
                  case StatusEffect.TECH_DOWN:
                  case StatusEffect.SPIRIT_DOWN:
                  case StatusEffect.MAGIC_DEFEND_DOWN:
                  case StatusEffect.MAGIC_DEFEND_UP:
                     
                     // For direction -1 the icon sits left of the sprite by half its width, and
                     // otherwise right of it minus 25. It bobs 0 or 1 pixel and changes frame
                     // every 3 ticks, with the turns left drawn beside it.
                     if (direction == -1) {
                        AnimationData.drawFrame(skillImage, g, x - AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[0] / 2, y - AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[1] / 3 * 2 + GameScreen.globalTick / 3 % 2, 0, GameScreen.globalTick / 3 % AnimationData.getFrameCount(skillImage, 0), GraphicsUtil.isNone(direction));
                        GameScreen.drawNumber(g, pMonster.buffSkill.turns, x - AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[0] / 2 + 10, y - AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[1] / 3 * 2 - 10);
                     } else {
                        AnimationData.drawFrame(skillImage, g, AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[0] / 2 + x - 25, y - AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[1] / 3 * 2 + GameScreen.globalTick / 3 % 2, 0, GameScreen.globalTick / 3 % AnimationData.getFrameCount(skillImage, 0), GraphicsUtil.isNone(direction));
                        GameScreen.drawNumber(g, pMonster.buffSkill.turns, AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[0] / 2 + x - 15, y - AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[1] / 3 * 2 - 10);
                     }
               }
            }
            
            if (pMonster.statusSkill != null) {
               if (pMonster.actState == 1) {
                  x += direction == -1 ? 20 : -20;
               }
               
               AnimationData skillImage;
               // Sleep draws above the head, poison and cure at mid-height, and burn at the feet,
               // each animated. Frozen draws only its first frame at the feet.
               switch (pMonster.statusSkill.type) {
                  case StatusEffect.SLEEP:
                     skillImage = StatusEffect.getAnimation(pMonster.statusSkill.type);
                     AnimationData.drawFrame(skillImage, g, x, y - AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[1], 0, GameScreen.globalTick / 3 % AnimationData.getFrameCount(skillImage, 0), GraphicsUtil.isNone(direction));
                     GameScreen.drawNumber(g, pMonster.statusSkill.turns, x + 10, y - AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[1] - 10);
                     break;
                  case StatusEffect.POISON:
                  case StatusEffect.CURE:
                     skillImage = StatusEffect.getAnimation(pMonster.statusSkill.type);
                     AnimationData.drawFrame(skillImage, g, x, y - AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[1] / 2, 0, GameScreen.globalTick / 3 % AnimationData.getFrameCount(skillImage, 0), GraphicsUtil.isNone(direction));
                     GameScreen.drawNumber(g, pMonster.statusSkill.turns, x + 10, y - AnimationData.getFrameSize(animationData, pMonster.frameStart, pMonster.frameIndex)[1] / 2 - 10);
                     break;
                  case StatusEffect.FROZEN:
                     AnimationData.drawFrame(StatusEffect.getAnimation(pMonster.statusSkill.type), g, x, y, 0, 0, GraphicsUtil.isNone(direction));
                     GameScreen.drawNumber(g, pMonster.statusSkill.turns, x + 10, y - 10);
                     break;
                  case StatusEffect.BURN:
                     skillImage = StatusEffect.getAnimation(pMonster.statusSkill.type);
                     AnimationData.drawFrame(skillImage, g, x, y, 0, GameScreen.globalTick / 3 % AnimationData.getFrameCount(skillImage, 0), GraphicsUtil.isNone(direction));
                     GameScreen.drawNumber(g, pMonster.statusSkill.turns, x + 10, y - 10);
               }
            }
         }
   }

    /**
     * Adds the item's eight stat values in the order hp, mp, atk, def, spd, magAtk, magDef, luck.
     * HP and MP raise both current and maximum, and a null item changes nothing.
     */
    static void applyEquip(BattleMonster monster, ItemTable item) {
         int[] bonusData;
         if (item != null) {
            bonusData = ItemTable.getStats(item, item.index, monster.battle);
            if (bonusData[0] != 0) {
               monster.hp += bonusData[0];
               monster.maxHp += bonusData[0];
            }

            if (bonusData[1] != 0) {
               monster.mp += bonusData[1];
               monster.maxMp += bonusData[1];
            }

            if (bonusData[2] != 0) {
               monster.atk += bonusData[2];
            }

            if (bonusData[3] != 0) {
               monster.def += bonusData[3];
            }

            if (bonusData[4] != 0) {
               monster.spd += bonusData[4];
            }

            if (bonusData[5] != 0) {
               monster.magAtk += bonusData[5];
            }

            if (bonusData[6] != 0) {
               monster.magDef += bonusData[6];
            }

            if (bonusData[7] != 0) {
               monster.luck = bonusData[7] + monster.luck;
            }
         }
   }

    /**
     * resetStats must run first. Otherwise each refresh would stack equipment and buffs on top of
     * the previous refresh.
     */
    public static void refreshStats(BattleMonster monster) {
      resetStats(monster);
      if (monster.equipWeapon != null) {
         applyEquip(monster, monster.equipWeapon);
      }

      int index = 0;
      for(int max = monster.equipArmor.length; index < max; ++index) {
         applyEquip(monster, monster.equipArmor[index]);
      }
      // The buff percentage is taken from stats that already include equipment. For example base
      // atk 50 with a +10 weapon and ATK up 20 gives 60 + 60/10*20/10 = 72.
      applyBuffBonus(monster);
      // Attribute buffs apply only to units listed in activeBlocks.
      if (monster.battle.activeBlocks.indexOf(monster) != -1) {
         applyBuffs(monster);
      }
   }

    /**
     * Builds a new Wave route for the move. Its start direction is 1 when this unit is
     * battle.activeBlock and -1 otherwise. updateMoves then runs the move in state 6.
     */
    static void startMove(BattleMonster monster, int rng, StatusEffect[] skills, int moveTimerCount, BattleMonster[] targets) {
      monster.moveRoute = null;
      monster.moveRoute = new Wave(monster.battle, rng, moveTimerCount);
      // The route starts before actState changes, and the timers below feed updateMoves and
      // drawCastEffect.
      monster.moveRoute.start(monster == monster.battle.activeBlock ? 1 : -1, targets);
      monster.actState = 6;
      monster.moveTimer = 20;
      monster.moveDelay = 10;
      monster.skillsTurn = skills;
      monster.pendingDamage = 0;
      monster.frameStart = 0;
      monster.frameIndex = 0;
   }

    /**
     * While the route is in state 2 the unit plays its sprite frames and then activates the route.
     * Once the route reports state 0, the skill effects are applied and moveDelay ends the move
     * after 10 frames.
     */
    static void updateMoves(BattleMonster monster) {
      // moveTimer is clamped at -1 so drawCastEffect's overlay stays off.
      if (monster.moveRoute.state == 2) {
         monster.moveTimer--;
         if (monster.moveTimer < 0) {
            monster.moveTimer = -1;
         }

         // A sprite with one frame or fewer advances only every 15 ticks. Otherwise it advances
         // every 3.
         if (AnimationData.getFrameCount(loadSprite(monster.templateIndex, monster.battle), monster.frameStart) <= 1) {
            if (GameScreen.globalTick % 15 == 0) {
               monster.frameIndex++;
            }
         } else if (GameScreen.globalTick % 3 == 0) {
            monster.frameIndex++;
         }

         // After the last frame the sprite returns to frame 0 and activates the route.
         if (monster.frameIndex >= AnimationData.getFrameCount(loadSprite(monster.templateIndex, monster.battle), monster.frameStart)) {
            monster.frameStart = 0;
            monster.frameIndex = 0;
            monster.moveTimer = -1;
            monster.moveRoute.activate();
         }
      }

      monster.moveRoute.tick();
      // This block runs on each of the 10 frames until moveDelay reaches 0, so every effect is
      // guarded against being applied more than once.
      if (monster.moveRoute.state == 0) {
         // Entry index of skillsTurn applies to buttonList[index]. A non-zero percent is shown as
         // that target's floating number; setPendingDamage keeps the timer already running on
         // later frames.
         for(int index = 0; index < monster.battle.buttonList.length; ++index) {
            if (monster.skillsTurn[index].percent != 0) {
               setPendingDamage(monster.battle.buttonList[index], monster.skillsTurn[index].percent);
            }

            switch (monster.skillsTurn[index].type) {
               // Heals only the entry that is the moving unit itself, capped at maxHp. Zeroing
               // percent stops the later frames from healing again.
               case StatusEffect.RECOVER_STAMINA:
                  if (monster.battle.buttonList != null && monster.battle.buttonList[index] == monster) {
                     monster.hp += monster.skillsTurn[index].percent;
                     if (monster.hp > monster.maxHp) {
                        monster.hp = monster.maxHp;
                     }

                     monster.skillsTurn[index].percent = 0;
                  }
                  break;
               case StatusEffect.SLEEP:
               case StatusEffect.POISON:
               case StatusEffect.FROZEN:
               case StatusEffect.BURN:
               case StatusEffect.CURE:
                  // The resist roll is made once: a resisted status is switched off for the rest of the move.
                  if (monster.skillsTurn[index].active && monster.battle.buttonList[index].statusSkill != monster.skillsTurn[index] && (monster.skillsTurn[index].active = canUseSkillType(monster, monster.battle.buttonList[index], monster.skillsTurn[index]))) {
                     GameScreen.showMessage(String.valueOf(String.valueOf((new StringBuffer("")).append(monster.battle.cardName(monster.battle.buttonList[index], true)).append(StatusEffect.getShortText(monster.skillsTurn[index])))), null);
                     monster.battle.buttonList[index].statusSkill = monster.skillsTurn[index];
                     refreshStats(monster);
                  }
                  break;
               // Each cure removes the target's status only when it is the matching type. Any
               // other status stays.
               case StatusEffect.CURE_SLEEP:
                  if (monster.battle.buttonList[index].statusSkill != null && monster.battle.buttonList[index].statusSkill.type == StatusEffect.SLEEP) {
                     monster.battle.buttonList[index].statusSkill = null;
                     GameScreen.showMessage(String.valueOf(String.valueOf((new StringBuffer("\u89e3\u9664")).append(monster.battle.cardName(monster.battle.buttonList[index], true)).append("\u7684\u7761\u7720\u72b6\u6001"))), null);
                     refreshStats(monster);
                  }
                  break;
               case StatusEffect.CURE_POISON:
                  if (monster.battle.buttonList[index].statusSkill != null && monster.battle.buttonList[index].statusSkill.type == StatusEffect.POISON) {
                     monster.battle.buttonList[index].statusSkill = null;
                     GameScreen.showMessage(String.valueOf(String.valueOf((new StringBuffer("\u89e3\u9664")).append(monster.battle.cardName(monster.battle.buttonList[index], true)).append("\u7684\u4e2d\u6bd2\u72b6\u6001"))), null);
                     refreshStats(monster);
                  }
                  break;
               case StatusEffect.CURE_FROZEN:
                  if (monster.battle.buttonList[index].statusSkill != null && monster.battle.buttonList[index].statusSkill.type == StatusEffect.FROZEN) {
                     monster.battle.buttonList[index].statusSkill = null;
                     GameScreen.showMessage(String.valueOf(String.valueOf((new StringBuffer("\u89e3\u9664")).append(monster.battle.cardName(monster.battle.buttonList[index], true)).append("\u7684\u51b0\u51bb\u72b6\u6001"))), null);
                     refreshStats(monster);
                  }
                  break;
               case StatusEffect.CURE_BURN:
                  if (monster.battle.buttonList[index].statusSkill != null && monster.battle.buttonList[index].statusSkill.type == StatusEffect.BURN) {
                     monster.battle.buttonList[index].statusSkill = null;
                     GameScreen.showMessage(String.valueOf(String.valueOf((new StringBuffer("\u89e3\u9664")).append(monster.battle.cardName(monster.battle.buttonList[index], true)).append("\u7684\u71c3\u70e7\u72b6\u6001"))), null);
                     refreshStats(monster);
                  }
                  break;
               case StatusEffect.POWER_UP:
               case StatusEffect.DEFEND_UP:
               case StatusEffect.CRIT_UP:
               case StatusEffect.POWER_DOWN:
               case StatusEffect.DEFEND_DOWN:
               case StatusEffect.CRIT_DOWN:
               case StatusEffect.AGILITY_UP:
               case StatusEffect.AGILITY_DOWN:
               case StatusEffect.TECH_UP:
               case StatusEffect.TECH_DOWN:
               case StatusEffect.SPIRIT_DOWN:
               case StatusEffect.MAGIC_DEFEND_DOWN:
               case StatusEffect.MAGIC_DEFEND_UP:
                  // An active buff replaces the target's current buff once. The identity check
                  // keeps later frames from repeating the message and refresh.
                  if (monster.skillsTurn[index].active && monster.battle.buttonList[index].buffSkill != monster.skillsTurn[index]) {
                     GameScreen.showMessage(String.valueOf(String.valueOf((new StringBuffer("")).append(monster.battle.cardName(monster.battle.buttonList[index], true)).append(StatusEffect.getShortText(monster.skillsTurn[index])))), null);
                     monster.battle.buttonList[index].buffSkill = monster.skillsTurn[index];
                     refreshStats(monster.battle.buttonList[index]);
                  }
                  break;
               default:
                  break;
            }
         }

         // Decrements, floors at 0, and ends the move on the frame it reaches 0.
         --monster.moveDelay;
         if (monster.moveDelay <= 0) {
            monster.moveDelay = 0;
         }

         // isDead set to true makes drawFade show the marker above the unit until a slide-in
         // clears it.
         if (monster.moveDelay == 0) {
            monster.isDead = true;
            resetAction(monster);
            monster.moveRoute.dispose();
            monster.moveRoute = null;
            // The selected target starts sliding out once the move ends.
            if (BattleController.selectedTarget != null) {
               BattleController.selectedTarget.actState = 7;
            }
         }
      }
   }

    // returns false when a passive skill protects the monster from the status
    static boolean canTakeStatus(BattleMonster pMonster, int statusType) {
      // Each status has one skill that blocks it only when randomIndex(100) is below 30, checked
      // first, and one that always blocks it. A block is logged before returning false.
      if (statusType == 2) { // sleep
         if (hasSkill(pMonster, 54) && GraphicsUtil.randomIndex(GameScreen.random, 100) < 30) {
            pMonster.battle.logMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(pMonster.battle.cardName(pMonster, true))))).append("\u4f7f\u7528 \u7cbe\u795e\u70af\u70af \u514d\u5f79\u7761\u7720"))));
            return false;
         }

         if (hasSkill(pMonster, 55)) {
            pMonster.battle.logMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(pMonster.battle.cardName(pMonster, true))))).append("\u4f7f\u7528 \u5fc3\u9759\u795e\u660e \u514d\u5f79\u7761\u7720"))));
            return false;
         }
      }

      if (statusType == 4) { // freeze
         if (hasSkill(pMonster, 50) && GraphicsUtil.randomIndex(GameScreen.random, 100) < 30) {
            pMonster.battle.logMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(pMonster.battle.cardName(pMonster, true))))).append("\u4f7f\u7528 \u706b\u70c8\u4e4b\u8eab \u514d\u5f79\u51b0\u51bb"))));
            return false;
         }

         if (hasSkill(pMonster, 51)) {
            pMonster.battle.logMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(pMonster.battle.cardName(pMonster, true))))).append("\u4f7f\u7528 \u7834\u8327\u5316\u4ed9 \u514d\u5f79\u51b0\u51bb"))));
            return false;
         }
      }

      if (statusType == 5) { // burn
         if (hasSkill(pMonster, 52) && GraphicsUtil.randomIndex(GameScreen.random, 100) < 30) {
            pMonster.battle.logMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(pMonster.battle.cardName(pMonster, true))))).append("\u4f7f\u7528 \u6c34\u9f99\u62a4\u4f53 \u514d\u5f79\u71c3\u70e7"))));
            return false;
         }

         if (hasSkill(pMonster, 53)) {
            pMonster.battle.logMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(pMonster.battle.cardName(pMonster, true))))).append("\u4f7f\u7528 \u5e7b\u706b\u6210\u4e91 \u514d\u5f79\u71c3\u70e7"))));
            return false;
         }
      }

      if (statusType == 3) { // poison
         if (hasSkill(pMonster, 48) && GraphicsUtil.randomIndex(GameScreen.random, 100) < 30) {
            pMonster.battle.logMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(pMonster.battle.cardName(pMonster, true))))).append("\u4f7f\u7528 \u767e\u6bd2\u4e0d\u4fb5 \u514d\u5f79\u4e2d\u6bd2"))));
            return false;
         }

         if (hasSkill(pMonster, 49)) {
            pMonster.battle.logMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(pMonster.battle.cardName(pMonster, true))))).append("\u4f7f\u7528 \u4e07\u6bd2\u6563\u5c3d \u514d\u5f79\u4e2d\u6bd2"))));
            return false;
         }
      }

      return true;
   }

    /**
     * Runs the hit, defend and recover states. When stateTimer reaches 0 the pending change is
     * applied, and the unit either returns to state 0 or starts dying.
     */
    static void tickAction(BattleMonster pMonster) {
      pMonster.stateTimer--;
      ++pMonster.hitTimer;
      if (pMonster.hitTimer >= 15) {
         pMonster.hitTimer = 15;
      }

      // The unit goes into the death state if this change killed it or it was already flagged not
      // alive.
      if (pMonster.stateTimer <= 0) {
         pMonster.battle.isScrolling = false;
         boolean isDead = takeDamage(pMonster, pMonster.pendingDamage);
         pMonster.pendingDamage = 0;
         if (!isDead && pMonster.isAlive) {
            resetAction(pMonster);
         } else {
            startDeath(pMonster);
         }
      }
   }

    /**
     * The timer starts only when none is running. A second change during the float updates the
     * number but does not restart the rise.
     */
    static void setPendingDamage(BattleMonster monster, int amount) {
      monster.pendingDamage = amount;
      if (monster.effectTimer < 0) {
         monster.effectTimer = 20;
      }
   }

    /**
     * Clears any floating number before sliding.
     */
    static void startSlideIn(BattleMonster pMonster, int side) {
      pMonster.side = side;
      pMonster.effectTimer = -1;
      pMonster.actState = 4;
   }

    /**
     * Same as startSlideIn but enters state 7. updateSlideOut then moves the slot outward.
     */
    static void startSlideOut(BattleMonster pMonster, int side) {
      pMonster.side = side;
      pMonster.effectTimer = -1;
      pMonster.actState = 7;
   }

    static void updateSlideIn(BattleMonster monster) {
      int sindex;
      if (monster.side == -1) {
         // indexOfCard looks the unit up on the side chosen by the flag; true pairs with slotX and
         // false with slotWidth.
         sindex = monster.battle.indexOfCard(monster, true);
         // side -1 slides the slotX entry, and any other value slides the slotWidth entry.
         // Either way it moves back by 10 per frame down to 0, then returns to state 0.
         monster.battle.slotX[sindex] -= 10;
         if (monster.battle.slotX[sindex] < 0) {
            monster.battle.slotX[sindex] = 0;
            monster.isDead = false;
            resetAction(monster);
         }
      } else {
         sindex = monster.battle.indexOfCard(monster, false);
         monster.battle.slotWidth[sindex] -= 10;
         if (monster.battle.slotWidth[sindex] < 0) {
            monster.battle.slotWidth[sindex] = 0;
            monster.isDead = false;
            resetAction(monster);
         }
      }

   }

    /**
     * Clamps at both ends. With hp 30 and maxHp 50, -45 gives 0, clears isAlive and returns true,
     * while +30 gives 50. It returns true whenever hp ends at 0, even for a unit already at 0.
     */
    static boolean takeDamage(BattleMonster pMonster, int pDelta) {
      boolean flag = false;
      pMonster.hp += pDelta;
      if (pMonster.hp > pMonster.maxHp) {
         pMonster.hp = pMonster.maxHp;
      }

      if (pMonster.hp <= 0) {
         pMonster.hp = 0;
         pMonster.isAlive = false;
         flag = true;
      }

      return flag;
   }

    /**
     * The floating number is cleared and the timer always set. The state changes to 9 only when
     * activeBlock is not otherUnit.
     */
    static void startRecover(BattleMonster monster) {
      monster.effectTimer = -1;
      monster.stateTimer = 20;
      // Otherwise actState is left as it was.
      if (monster.battle.activeBlock != monster.battle.otherUnit) {
         monster.actState = 9;
      }

   }

    /**
     * State 3 runs updateShake and drawHitEffect from step 0, and the death is logged.
     */
    static void startDeath(BattleMonster pMonster) {
      pMonster.effectTimer = -1;
      pMonster.actState = 3;
      pMonster.shakeTimer = 0;
      pMonster.shakeStep = 0;
      pMonster.battle.logMessage(String.valueOf(String.valueOf(pMonster.battle.cardName(pMonster, true))).concat(" \u5df2\u7ecf\u9635\u4ea1"));
   }

    /**
     * Pushes the slot offset outward 15 per frame until it reaches the sprite width plus 30. Then
     * state 8 stops all further update and drawing.
     */
    static void updateSlideOut(BattleMonster monster) {
      int index;
      if (monster.side == -1) {
         index = monster.battle.indexOfCard(monster, true);
         monster.battle.slotX[index] += 15;
         // Side -1 measures this unit's sprite at the leftButtons entry's frame. The other side
         // measures the enemyUnits entry's own sprite. A width of 45 gives a limit of 75, reached
         // in 5 frames.
         if (monster.battle.slotX[index] >= AnimationData.getFrameSize(loadSprite(monster.templateIndex, monster.battle), monster.battle.leftButtons[index].frameStart, monster.battle.leftButtons[index].frameIndex)[0] + 30) {
            monster.actState = 8;
         }
      } else {
         index = monster.battle.indexOfCard(monster, false);
         monster.battle.slotWidth[index] += 15;
         if (monster.battle.slotWidth[index] >= AnimationData.getFrameSize(loadSprite(monster.battle.enemyUnits[index].templateIndex, monster.battle), monster.battle.enemyUnits[index].frameStart, monster.battle.enemyUnits[index].frameIndex)[0] + 30) {
            monster.actState = 8;
         }
      }

   }

    /**
     * Each base stat is the template value plus a random spread. resetStats then fills current
     * values; a new unit's hp of 0 makes it start full.
     */
    static void initStats(BattleMonster mon, int targetTurn) {
      int[] stats = getMonsterRect(mon.templateIndex, mon.battle);
      mon.baseHp = stats[0] + GraphicsUtil.randomIndex(GameScreen.random, 20);
      mon.baseMp = stats[1] + GraphicsUtil.randomIndex(GameScreen.random, 20);
      mon.baseAtk = stats[2] + GraphicsUtil.randomIndex(GameScreen.random, 8);
      mon.baseDef = stats[3] + GraphicsUtil.randomIndex(GameScreen.random, 8);
      mon.baseSpd = stats[4] + GraphicsUtil.randomIndex(GameScreen.random, 5);
      mon.baseMagAtk = stats[5] + GraphicsUtil.randomIndex(GameScreen.random, 6);
      mon.baseMagDef = stats[6] + GraphicsUtil.randomIndex(GameScreen.random, 5);
      mon.baseLuck = stats[7] + GraphicsUtil.randomIndex(GameScreen.random, 5);
      resetStats(mon);

      // Each growStats call increments turnCount, so a new unit at turn 1 with target 5 gets four
      // growth rounds.
      while (mon.turnCount < targetTurn) {
         growStats(mon, false);
      }
   }

   /**
    * Each step adds 2 and the wait before the next is (8 - step) * 2 frames: 12, 8, 4, then 0.
    * Past step 8 the unit returns to state 0.
    */
   static void updateShake(BattleMonster monster) {
         if (monster.shakeTimer <= 0) {
            monster.shakeStep += 2;
            if (monster.shakeStep > 8) {
               monster.shakeStep = 8;
               resetAction(monster);
            }

            // Shorter waits make drawHitEffect blink faster as the death goes on.
            monster.shakeTimer = (8 - monster.shakeStep) * 2;
         } else {
            monster.shakeTimer--;
         }

   }

    /**
     * Phase 0 lasts 2 frames (animFrame 0, 10, 20), phase 1 lasts 7 and phase 2 lasts 11. Phase 3
     * lasts the backdropTile frame count, and phase 4 plays the unit's own frames before the final
     * hit.
     */
    static void updateAttack(BattleMonster monster) {
         // drawSpellEffect uses animFrame in phase 0 as the unit's forward offset.
         if (animPhase == 0) {
            animFrame += 10;
            if (animFrame >= 20) {
               animFrame = 0;
               animPhase = 1;
            }
         } else {
            if (animPhase == 1) {
               ++animFrame;
               if (animFrame > 6) {
                  animFrame = 0;
                  animPhase = 2;
               }
            } else if (animPhase == 2) {
               // Phase 2 is a pause whose length sets when the phase 3 hits start.
               ++animFrame;
               if (animFrame > 10) {
                  animFrame = 0;
                  animPhase = 3;
               }
            } else if (animPhase == 3) {
               ++animFrame;
               // Every fourth frame of phase 3 restarts the target's hit through startHit. Each
               // call sets stateTimer back to 20 and pendingDamage back to hitDelta, so the damage
               // is applied once, 20 frames after the last call rather than once per call.
               if (animFrame % 4 == 0) {
                  if (monster == monster.battle.activeBlock) {
                     startHit(monster.battle.otherUnit, monster.hitDelta, null, monster.critical);
                  } else {
                     startHit(monster.battle.activeBlock, monster.hitDelta, null, monster.critical);
                  }
               }

               if (animFrame >= AnimationData.getFrameCount(monster.battle.backdropTile, 0)) {
                  animFrame = 0;
                  animPhase = 4;
               }
            } else {
               // Same frame pace as updateMoves, except one-frame sprites advance every 20 ticks.
               if (AnimationData.getFrameCount(loadSprite(monster.templateIndex, monster.battle), monster.frameStart) <= 1) {
                  if (GameScreen.globalTick % 20 == 0) {
                     ++monster.frameIndex;
                  }
               } else if (GameScreen.globalTick % 3 == 0) {
                  ++monster.frameIndex;
               }

               if (monster.frameIndex >= AnimationData.getFrameCount(loadSprite(monster.templateIndex, monster.battle), monster.frameStart)) {
                  StatusEffect magicInfo;
                  // Only the final hit can carry the weapon's magic effect. A missing weapon or
                  // missing effect passes null.
                  if (monster.equipWeapon != null && (magicInfo = ItemTable.getMagicInfo(monster.equipWeapon, monster.equipWeapon.index, monster.battle)) != null) {
                     // A successRate of 0 or less always keeps the effect. With 40, a roll of 55
                     // drops it.
                     if (magicInfo.successRate > 0 && GraphicsUtil.randomIndex(GameScreen.random, 100) > magicInfo.successRate) {
                        magicInfo = null;
                     }
                  } else {
                     magicInfo = null;
                  }

                  // The opponent is otherUnit when this unit is activeBlock, and activeBlock
                  // otherwise.
                  if (monster == monster.battle.activeBlock) {
                     startHit(monster.battle.otherUnit, monster.hitDelta, magicInfo, monster.critical);
                  } else {
                     startHit(monster.battle.activeBlock, monster.hitDelta, magicInfo, monster.critical);
                  }

                  monster.isDead = true;
                  resetAction(monster);
               }
            }

         }
   }

    /**
     * A negative hitDelta means a damaging attack, and only then does the weapon's item effect
     * fire at the start.
     */
    static void startAttack(BattleMonster monster, int hitDelta, boolean critical, int side) {
      // Resets the shared counters, so starting a second attack restarts the first one's
      // animation.
      animPhase = 0;
      animFrame = 0;
      monster.critical = critical;
      monster.effectTimer = -1;
      monster.actState = 1;
      monster.side = side;
      monster.effectCount = 0;
      monster.hitDelta = hitDelta;
      if (monster.hitDelta < 0 && monster.equipWeapon != null && monster.battle.hasItemEffect(monster.equipWeapon)) {
         monster.battle.applyItemEffect(monster, ItemTable.getSubIndex(monster.equipWeapon.index, monster.battle));
      }

      monster.frameStart = 0;
      monster.frameIndex = 0;
   }

    /**
     * Defending wakes a sleeping unit. tickAction later applies whatever pendingDamage holds when
     * the 20 frames end.
     */
    static void startDefend(BattleMonster monster) {
      if (monster.statusSkill != null && monster.statusSkill.type == StatusEffect.SLEEP) {
         monster.statusSkill = null;
      }

      monster.effectTimer = -1;
      monster.actState = 5;
      monster.stateTimer = 20;
   }

    /**
     * Any hit wakes a sleeping target. An effect is applied only if canUseSkillType does not
     * report it resisted, and the message appears only when the status is new.
     */
    static void startHit(BattleMonster pMonster, int hpChange, StatusEffect effect, boolean critical) {
         // isScrolling stays set for a critical hit until tickAction clears it when the hit timer runs
         // out.
         pMonster.battle.isScrolling = critical;
         if (pMonster.statusSkill != null && pMonster.statusSkill.type == StatusEffect.SLEEP) {
            pMonster.statusSkill = null;
         }

         // The target is passed as both the user and the target, so the resist roll uses the
         // target's own equipment.
         if (effect != null && canUseSkillType(pMonster, pMonster, effect)) {
            if (pMonster.statusSkill != effect) {
               GameScreen.showMessage(String.valueOf(String.valueOf((new StringBuffer("")).append(pMonster.battle.cardName(pMonster, true)).append(StatusEffect.getShortText(effect)))), null);
            }

            pMonster.statusSkill = effect;
            refreshStats(pMonster);
         }

         pMonster.actState = 2;
         pMonster.stateTimer = 20;
         pMonster.hitTimer = 0;
         // hpChange is stored as pendingDamage. A negative value is damage, and only then do
         // armour item effects fire.
         pMonster.pendingDamage = hpChange;
         setPendingDamage(pMonster, pMonster.pendingDamage);
         // Each armor piece with an item effect fires once per damaging hit. Healing and zero
         // changes skip them.
         if (hpChange < 0) {
            for(int i = 0; i < pMonster.equipArmor.length; ++i) {
               if (pMonster.equipArmor[i] != null && pMonster.battle.hasItemEffect(pMonster.equipArmor[i])) {
                  pMonster.battle.applyItemEffect(pMonster, ItemTable.getSubIndex(pMonster.equipArmor[i].index, pMonster.battle));
               }
            }
         }

   }

    /**
     * Keeps the missing HP across the rebuild. With baseHp 100, maxHp 125 and hp 80, 45 is
     * missing, so hp becomes 55. An hp of 0 is treated as fresh and refilled to baseHp.
     */
    static void resetStats(BattleMonster mon) {
      if (mon.hp == 0) {
         mon.hp = mon.baseHp;
         mon.maxHp = mon.baseHp;
      } else {
         // A loss larger than the new maximum leaves 1 HP rather than 0.
         mon.hp = mon.baseHp - (mon.maxHp - mon.hp);
         if (mon.hp <= 0) {
            mon.hp = 1;
         }
      }

      mon.maxHp = mon.baseHp;
      mon.atk = mon.baseAtk;
      mon.def = mon.baseDef;
      mon.magDef = mon.baseMagDef;
      mon.magAtk = mon.baseMagAtk;
      // MP follows the same rules as HP, including the refill from 0 and the floor of 1.
      if (mon.mp == 0) {
         mon.mp = mon.baseMp;
         mon.maxMp = mon.baseMp;
      } else {
         mon.mp = mon.baseMp - (mon.maxMp - mon.mp);
         if (mon.mp <= 0) {
            mon.mp = 1;
         }
      }

      mon.maxMp = mon.baseMp;
      mon.spd = mon.baseSpd;
      mon.luck = mon.baseLuck;
   }

    /**
     * Each attribute entry raises one stat, compounding in list order.
     */
    static void applyBuffs(BattleMonster monster) {
      int length = monster.battle.attributeList.size();

      for(int i = 0; i < length; ++i) {
         switch (((RoleElement)monster.battle.attributeList.elementAt(i)).level) {
            case 0:
               // Division comes first, so only whole hundreds count. spd 250 becomes 290, and spd
               // 99 gains nothing.
               monster.spd += monster.spd / 100 * 20;
               break;
            case 1:
               monster.def += monster.def / 100 * 20;
               break;
            case 2:
               monster.magAtk += monster.magAtk / 100 * 30;
               break;
            case 3:
               monster.mp += monster.maxMp / 100 * 25;
               monster.maxMp += monster.maxMp / 100 * 25;
               break;
            case 4:
               monster.hp += monster.maxHp / 100 * 25;
               monster.maxHp += monster.maxHp / 100 * 25;
               break;
            case 5:
               monster.magDef += monster.magDef / 100 * 20;
               break;
            case 6:
               monster.atk += monster.atk / 100 * 20;
               break;
            case 7:
               monster.luck += monster.luck / 100 * 20;
         }
      }

   }

    /**
     * Returns the unit to state 0 at frame 0. isDead is left unchanged.
     */
    static void resetAction(BattleMonster pMonster) {
      pMonster.effectTimer = -1;
      pMonster.moveTimer = 0;
      pMonster.actState = 0;
      pMonster.frameStart = 0;
      pMonster.frameIndex = 0;
   }

    /**
     * The change is stat / 10 * amount / 10, which is about amount percent on whole tens. atk 57
     * with amount 30 gives 5 * 30 / 10 = 15, so 72.
     */
    static void applyBuffBonus(BattleMonster monster) {
      if (monster.buffSkill != null) {
         switch (monster.buffSkill.type) {
            case 15: // ATK up
               monster.atk += (monster.atk / 10 * monster.buffSkill.amount) / 10;
               break;
            case 18: // ATK down
               monster.atk -= (monster.atk / 10 * monster.buffSkill.amount) / 10;
               break;
            case 16: // SPD up
               monster.spd += (monster.spd / 10 * monster.buffSkill.amount) / 10;
               break;
            case 19: // SPD down
               monster.spd -= (monster.spd / 10 * monster.buffSkill.amount) / 10;
               break;
            case 23: // DEF up
               monster.def += (monster.def / 10 * monster.buffSkill.amount) / 10;
               break;
            case 24: // DEF down
               monster.def -= (monster.def / 10 * monster.buffSkill.amount) / 10;
               break;
            case 21: // MAT up
               monster.magAtk += (monster.magAtk / 10 * monster.buffSkill.amount) / 10;
               break;
            case 22: // MAT down
               monster.magAtk -= (monster.magAtk / 10 * monster.buffSkill.amount) / 10;
               break;
            case 17: // MDF up
               monster.magDef += (monster.magDef / 10 * monster.buffSkill.amount) / 10;
               break;
            case 20: // MDF down
               monster.magDef -= (monster.magDef / 10 * monster.buffSkill.amount) / 10;
               break;
            case 25: // MP down
               // maxMp drops by the same amount, so resetStats does not keep the cut as spent MP.
               monster.maxMp -= (monster.mp / 10 * monster.buffSkill.amount) / 10;
               monster.mp -= (monster.mp / 10 * monster.buffSkill.amount) / 10;
               break;
            case 34: // LUK up
               monster.luck += (monster.luck / 10 * monster.buffSkill.amount) / 10;
               break;
            case 33: // LUK down
               monster.luck -= (monster.luck / 10 * monster.buffSkill.amount) / 10;
         }

      }
   }

    /**
     * Advances one turn: usedMp falls by the old cost and a new cost is computed. Then each growth
     * row may raise its stat, in the same stat order as applyEquip.
     */
    static void growStats(BattleMonster monster, boolean force) {
      ++monster.turnCount;
      // usedMp is floored at 0.
      monster.usedMp -= monster.costPerTurn;
      if (monster.usedMp < 0) {
         monster.usedMp = 0;
      }

      monster.costPerTurn = monster.battle.calcCost(monster, monster.turnCount);
      // Unless force is set, a 0 from randomIndex(9) skips all stat growth for this turn. turnCount
      // and the cost are still advanced above.
      if (force || GraphicsUtil.randomIndex(GameScreen.random, 9) != 0) {
         // Each row holds a growth range in [0] and a percent chance in [1]. Rows past the eighth
         // change nothing.
         int[][] frames = getMonsterFrames(monster.templateIndex, monster.battle);

         for(int i = 0; i < frames.length; ++i) {
            int[] r = frames[i];
            // A roll of randomIndex(100) no higher than the chance grows the stat, by half the
            // range plus a random part of the other half.
            if (GraphicsUtil.randomIndex(GameScreen.random, 100) <= r[1]) {
               int delta = r[0] / 2 + 0;
               delta = GraphicsUtil.randomIndex(GameScreen.random, r[0] / 2) + delta;
               // With range 10, a base delta of 8 at level 2 becomes 8 + 50 * 8 / 100 = 12.
               if (monster.level > 0) {
                  delta += levelBonus(monster) * delta / 100;
               }

               // Growth raises current, maximum and base values together, so a later resetStats
               // keeps it.
               switch (i) {
                  case 0:
                     monster.hp += delta;
                     monster.maxHp += delta;
                     monster.baseHp += delta;
                     break;
                  case 1:
                     monster.mp += delta;
                     monster.maxMp += delta;
                     monster.baseMp += delta;
                     break;
                  case 2:
                     monster.atk += delta;
                     monster.baseAtk += delta;
                     break;
                  case 3:
                     monster.def += delta;
                     monster.baseDef += delta;
                     break;
                  case 4:
                     monster.spd += delta;
                     monster.baseSpd += delta;
                     break;
                  case 5:
                     monster.magAtk += delta;
                     monster.baseMagAtk += delta;
                     break;
                  case 6:
                     monster.magDef += delta;
                     monster.baseMagDef += delta;
                     break;
                  case 7:
                     monster.luck += delta;
                     monster.baseLuck += delta;
               }
            }
         }

      }
   }

    /**
     * Growth percent added by growStats: 20 at level 1, 50 at level 2, and 0 for any other level.
     */
    public static int levelBonus(BattleMonster monster) {
      int bonus = 0;
      switch (monster.level) {
         case 1:
            bonus = 20;
            break;
         case 2:
            bonus = 50;
      }

      return bonus;
   }

    /**
     * Returns true only when the skill was stored. With skillCount capped at 1, this adds at most
     * one skill per unit.
     */
    static boolean tryApplySkill(BattleMonster monster, int skillId, int successRate) {
      boolean added = false;
      // A skill already held is not added again.
      if (monster.skillCount < 1 && !hasSkill(monster, skillId)) {
         for(int index = 0; index < monster.skillSlots.length; ++index) {
            if (monster.skillSlots[index][0] == -1) {
               monster.skillSlots[index][0] = skillId;
               monster.skillSlots[index][1] = successRate;
               if (monster.skillCount <= 0) {
                  ++monster.skillCount;
               }

               added = true;
               break;
            }
         }
      }

      return added;
   }

    /**
     * Compares against slot ids, so passing -1 matches an empty slot.
     */
    static boolean hasSkill(BattleMonster monster, int skillId) {
      boolean found = false;

      for(int index = 0; index < monster.skillSlots.length; ++index) {
         if (skillId == monster.skillSlots[index][0]) {
            found = true;
            break;
         }
      }

      return found;
   }

    // sums the resist chance of the target's equipment for the given effect type and rolls against it
    static boolean resists(BattleMonster monster, BattleMonster target, int resistType) {
      boolean resisted = false;
      StatusEffect weaponEffect;
      int chance;
      if (target.equipWeapon != null && (weaponEffect = ItemTable.getMagicInfo(target.equipWeapon, target.equipWeapon.index, monster.battle)) != null && weaponEffect.type == resistType) {
         chance = ItemTable.getMagicInfo(target.equipWeapon, target.equipWeapon.index, monster.battle).successRate + 0;
      } else {
         chance = 0;
      }

      // Armor chances add to the weapon's for matching effects; for example two 30 pieces give 60.
      for(int i = 0; i < target.equipArmor.length; ++i) {
         if (target.equipArmor[i] != null) {
            StatusEffect armorEffect = ItemTable.getMagicInfo(target.equipArmor[i], target.equipArmor[i].index, monster.battle);
            if (armorEffect != null && armorEffect.type == resistType) {
               chance += ItemTable.getMagicInfo(target.equipArmor[i], target.equipArmor[i].index, monster.battle).successRate;
            }
         }
      }

      // A chance of 0 never resists. A chance of 100 or more is compared as 98, and with 60 a roll
      // of 45 resists.
      int roll = GraphicsUtil.randomIndex(GameScreen.random, 100);
      return chance > 0 && roll <= (chance >= 100 ? 98 : chance) ? true : resisted;
   }

    /**
     * Only the four status types can be resisted. Every other effect type, cures included, is
     * always usable.
     */
    static boolean canUseSkillType(BattleMonster monster, BattleMonster target, StatusEffect effect) {
      boolean usable = false;
      switch (effect.type) {
         case StatusEffect.SLEEP:
            if (!resists(monster, target, StatusEffect.RESIST_SLEEP)) {
               usable = true;
            }
            break;
         case StatusEffect.POISON:
            if (!resists(monster, target, StatusEffect.RESIST_POISON)) {
               usable = true;
            }
            break;
         case StatusEffect.FROZEN:
            if (!resists(monster, target, StatusEffect.RESIST_FROZEN)) {
               usable = true;
            }
            break;
         case StatusEffect.BURN:
            if (!resists(monster, target, StatusEffect.RESIST_BURN)) {
               usable = true;
            }
            break;
         // Effects other than the four statuses are usable without a roll.
         default:
            usable = true;
            break;
      }

      return usable;
   }

    /**
     * Unequips the weapon and replaces the armor array with empty slots. sbidSlots gets a copy of
     * the shop ids with the same length.
     */
    static void resetEquipment(BattleMonster monster) {
         monster.equipWeapon = null;
         int[] targets = ItemTable.getShopItemIds();
         monster.sbidSlots = new int[targets.length];
         monster.equipArmor = new ItemTable[targets.length];

         for(int i = 0; i < targets.length; ++i) {
            monster.sbidSlots[i] = targets[i];
         }

      }

    /**
     * Draws the hit state: the sprite jitters randomly each frame, and while hitTimer is below 10
     * the leftPanel and rightPanel effects overlay it on the side set by direction.
     */
    static void drawFlyEffect(BattleMonster monster, Graphics g, AnimationData animationData, int x, int y, int direction) {
      // Each axis gets a random sign and a randomIndex(3) magnitude, so the jitter changes every
      // frame.
      int signX = GraphicsUtil.randomIndex(GameScreen.random, 2) == 0 ? 1 : -1;
      AnimationData.drawFrame(animationData, g, x + GraphicsUtil.randomIndex(GameScreen.random, 3) * signX, y + (GraphicsUtil.randomIndex(GameScreen.random, 2) == 0 ? 1 : -1) * GraphicsUtil.randomIndex(GameScreen.random, 3), monster.frameStart, monster.frameIndex, GraphicsUtil.isNone(direction * -1));
      if (direction == -1) {
         if (monster.hitTimer < 10) {
            int frame = monster.hitTimer % AnimationData.getFrameCount(monster.battle.leftPanel, 0);
            int offX = GraphicsUtil.randomIndex(GameScreen.random, 10);
            int drawX = x + (GraphicsUtil.randomIndex(GameScreen.random, 2) == 0 ? 1 : -1) * offX;
            int offY = GraphicsUtil.randomIndex(GameScreen.random, 10);
            // Lowers the overlay by the height difference so its bottom lines up with the
            // sprite's.
            int drawY = (GraphicsUtil.randomIndex(GameScreen.random, 2) == 0 ? 1 : -1) * offY + y - (AnimationData.getFrameSize(animationData, monster.frameStart, monster.frameIndex)[1] - AnimationData.getFrameSize(monster.battle.leftPanel, 0, frame)[1]);
            AnimationData.drawFrame(monster.battle.leftPanel, g, drawX, drawY, 0, frame, GraphicsUtil.isNone(direction * -1));
            if (monster.hitTimer <= AnimationData.getFrameCount(monster.battle.rightPanel, 0)) {
               int hit = monster.hitTimer;
               // When hitTimer equals the frame count, the last frame is reused instead of an
               // index past the end.
               int hitFrame = hit == AnimationData.getFrameCount(monster.battle.rightPanel, 0) ? AnimationData.getFrameCount(monster.battle.rightPanel, 0) - 1 : hit;
               int hitX = x - 20;
               int hitY = y - AnimationData.getFrameSize(animationData, monster.frameStart, monster.frameIndex)[1] / 2;
               AnimationData.drawFrame(monster.battle.rightPanel, g, hitX, hitY, 0, hitFrame, GraphicsUtil.isNone(direction));
            }
         }
      } else if (monster.hitTimer < 10) {
         int frame = monster.hitTimer % AnimationData.getFrameCount(monster.battle.leftPanel, 0);
         int offX = GraphicsUtil.randomIndex(GameScreen.random, 5);
         int drawX = x + (GraphicsUtil.randomIndex(GameScreen.random, 2) == 0 ? 1 : -1) * offX;
         int offY = GraphicsUtil.randomIndex(GameScreen.random, 5);
         int drawY = (GraphicsUtil.randomIndex(GameScreen.random, 2) == 0 ? 1 : -1) * offY + y - (AnimationData.getFrameSize(animationData, monster.frameStart, monster.frameIndex)[1] - AnimationData.getFrameSize(monster.battle.leftPanel, 0, frame)[1]);
         AnimationData.drawFrame(monster.battle.leftPanel, g, drawX, drawY, 0, frame, GraphicsUtil.isNone(direction * -1));
         if (monster.hitTimer <= AnimationData.getFrameCount(monster.battle.rightPanel, 0)) {
            int hit = monster.hitTimer;
            int hitFrame = hit == AnimationData.getFrameCount(monster.battle.rightPanel, 0) ? AnimationData.getFrameCount(monster.battle.rightPanel, 0) - 1 : hit;
            int hitX = x + 20;
            int hitY = y - AnimationData.getFrameSize(animationData, monster.frameStart, monster.frameIndex)[1] / 2;
            AnimationData.drawFrame(monster.battle.rightPanel, g, hitX, hitY, 0, hitFrame, GraphicsUtil.isNone(direction));
         }
      }

   }

    static void drawHitEffect(BattleMonster pMonster, Graphics g, AnimationData animationData, int x, int y, int direction) {
         // blinks while the death shake runs
         if (pMonster.shakeStep < 8 && pMonster.shakeTimer % (8 - pMonster.shakeStep) != 0) {
            AnimationData.drawFrame(animationData, g, x, y, pMonster.frameStart, pMonster.frameIndex, GraphicsUtil.isNone(direction * -1));
         }
   }

    /**
     * State 5 jitters on both axes by randomIndex(3) with random signs. State 9 clears both
     * offsets, so the sprite is drawn still.
     */
    static void drawShake(BattleMonster monster, Graphics g, AnimationData animationData, int x, int y, int direction) {
      int offsetX = 0;
      int speedX;
      int speedY;
      int shakeX;
      int shakeY;
      if (GraphicsUtil.randomIndex(GameScreen.random, 2) == 0) {
         speedX = 1;
      } else {
         speedX = -1;
      }

      shakeX = GraphicsUtil.randomIndex(GameScreen.random, 3) * speedX;
      if (GraphicsUtil.randomIndex(GameScreen.random, 2) == 0) {
         speedY = 1;
      } else {
         speedY = -1;
      }

      shakeY = GraphicsUtil.randomIndex(GameScreen.random, 3) * speedY;
      // For state 9 shakeY is zeroed and offsetX stays 0.
      if (monster.actState == 9) {
         shakeY = 0;
      } else {
         offsetX = shakeX;
      }

      AnimationData.drawFrame(animationData, g, x + offsetX, y + shakeY, monster.frameStart, monster.frameIndex, GraphicsUtil.isNone(direction * -1));
   }

    /**
     * Dead units draw nothing.
     */
    static void drawFade(BattleMonster pMonster, Graphics g, AnimationData animationData, int x, int y, int direction) {
         if (pMonster.isAlive) {
            if (!pMonster.isDead) {
               AnimationData.drawFrame(animationData, g, x, y, pMonster.frameStart, pMonster.frameIndex, GraphicsUtil.isNone(direction * -1));
            } else {
               AnimationData.drawFrame(animationData, g, x, y, pMonster.frameStart, pMonster.frameIndex, GraphicsUtil.isNone(direction * -1));
               // isDead adds the marker 9 pixels above the anchor. It is set when an attack or
               // move finishes and cleared by slide-in.
               g.drawImage(pMonster.battle.markerImage, x, y - 9, 0);
            }
         }
   }

    /**
     * Draws the attack by phase: the unit steps forward, swing panels play, then the unit is
     * redrawn beside the opponent, with the backdrop effect over the opponent in phase 3.
     */
    static void drawSpellEffect(BattleMonster pMonster, Graphics g, AnimationData animationData, int x, int y, int direction) {
        int nx;
        // Direction -1 moves the unit right by animFrame and other directions move it left, so in
        // phase 0 it steps 0 and then 10 pixels.
        int delta = direction != -1 ? animFrame * -1 : animFrame;
        nx = x + delta;

        switch(animPhase) {
        case 0:
            g.drawImage(pMonster.battle.cloudImage, nx - pMonster.battle.cloudImage.getWidth() / 2, y - pMonster.battle.cloudImage.getHeight() / 2, 0);
            AnimationData.drawFrame(animationData, g, nx, y, pMonster.frameStart, pMonster.frameIndex, GraphicsUtil.isNone(direction * -1));
            break;

        // Panel frames draw only for the first few animFrame values. bottomPanel stops after 2 and
        // topPanel after 3.
        case 1:
            if (direction == -1) {
                delta = 5;
            } else {
                delta = -5;
            }

            if (animFrame < 2) {
                AnimationData.drawFrame(pMonster.battle.bottomPanel, g, nx - delta, y, 0, animFrame, GraphicsUtil.isNone(direction*-1));
            }

            if (animFrame < 3) {
                AnimationData.drawFrame(pMonster.battle.topPanel, g, nx, y, 0, animFrame, GraphicsUtil.isNone(direction*-1));
            }
            break;
        default:
            int ox;
            // The opponent's draw position is targetDraw when this unit is activeBlock, and
            // activeDraw otherwise.
            int oy;
            if (pMonster == pMonster.battle.activeBlock) {                    
                ox = pMonster.battle.targetDrawX;
                oy = pMonster.battle.targetDrawY;
            } else {
                ox = pMonster.battle.activeDrawX;
                oy = pMonster.battle.activeDrawY;
            }
            // For 3 frames the topPanel effect plays 45 pixels from the opponent. After that the
            // unit is drawn 40 pixels from it.
            if (animPhase == 2) {
                if (animFrame < 3) {
                    if (direction == -1) {
                        delta = 45;
                    } else {
                        delta = -45;
                    }

                    AnimationData.drawFrame(pMonster.battle.topPanel, g, ox - delta, oy, 0, animFrame, GraphicsUtil.isNone(direction));
                } else {
                    if (direction == -1){
                        delta = 40;
                    } else {
                        delta = -40;
                    }

                    g.drawImage(pMonster.battle.cloudImage, ox - delta - pMonster.battle.cloudImage.getWidth() / 2, oy - pMonster.battle.cloudImage.getHeight() / 2, 0);

                    AnimationData.drawFrame(animationData, g, ox - delta, oy, pMonster.frameStart, pMonster.frameIndex, GraphicsUtil.isNone(direction * -1));
                }

            } else if (animPhase == 3) {
                // The unit closes to 30 pixels while backdropTile loops its frames over the
                // opponent.
                if (direction == -1){
                    delta = 30;
                } else {
                    delta = -30;
                }

                g.drawImage(pMonster.battle.cloudImage, ox - delta - pMonster.battle.cloudImage.getWidth() / 2, oy - pMonster.battle.cloudImage.getHeight() / 2, 0);

                AnimationData.drawFrame(animationData, g, ox - delta, oy, pMonster.frameStart, pMonster.frameIndex, GraphicsUtil.isNone(direction * -1));
                // The backdrop is drawn unmirrored whatever the direction.
                AnimationData.drawFrame(pMonster.battle.backdropTile, g, ox, oy, 0, animFrame % AnimationData.getFrameCount(pMonster.battle.backdropTile, 0), false);
            } else {
                if (direction == -1){
                    delta = 40;
                } else {
                    delta = -40;
                }

                g.drawImage(pMonster.battle.cloudImage, ox - delta - pMonster.battle.cloudImage.getWidth() / 2, oy - pMonster.battle.cloudImage.getHeight() / 2, 0);

                AnimationData.drawFrame(animationData, g, ox - delta, oy, pMonster.frameStart, pMonster.frameIndex, GraphicsUtil.isNone(direction * -1));
            }
        }
    }

    /**
     * Draws the sprite for the move state. During the first frames after startMove it also draws a
     * clipped piece of panelImage above the head.
     */
    static void drawCastEffect(BattleMonster pMonster, Graphics g, AnimationData monsterImage, int x, int y, int direction) {
         AnimationData.drawFrame(monsterImage, g, x, y, pMonster.frameStart, pMonster.frameIndex, GraphicsUtil.isNone(direction * -1));
         if (pMonster.moveTimer > 8) {
            // moveTimer 20 and 19 give row 0 and 18 gives row 1, down to 9 giving row 5. Rows 0 to
            // 5 of frameRects are used.
            int rectIndex = (20 - pMonster.moveTimer) / 2;
            int ox;
            // The piece shifts 10 pixels toward the direction side unless activeBlock is
            // otherUnit.
            if (pMonster.battle.activeBlock != pMonster.battle.otherUnit) {
               if (direction == -1) {
                  ox = 10;
               } else {
                  ox = -10;
               }
            } else {
               ox = 0;
            }

            // The clip is centred vertically on the sprite's top using the rect's height.
            int oy = y - AnimationData.getFrameSize(monsterImage, pMonster.frameStart, pMonster.frameIndex)[1] - pMonster.battle.frameRects[rectIndex][3] / 2;
            GameScreen.drawImageClipped(g, pMonster.battle.panelImage, x + ox, oy, pMonster.battle.frameRects[rectIndex][0], pMonster.battle.frameRects[rectIndex][1], pMonster.battle.frameRects[rectIndex][2], pMonster.battle.frameRects[rectIndex][3]);
         }

   }
}
