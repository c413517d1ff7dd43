/*
 * Runs the combat loop between the player's units and the enemy's units. Key handlers pick a unit,
 * then a command, then a target, and each choice becomes a BattleAction that buildPlayerAttack,
 * applySkill, queueSwitch, queueSwapIn or buildEnemyAction appends to context.highScores. When
 * every unit involved is idle, update starts the next queued action; when the queue is empty it
 * calls advanceTurn, and replaceDeadUnits slides reserves into emptied slots. computeStats
 * supplies the numbers to calcDamageRange for plain attacks and to calcDamage for skills.
 * drawBattle paints the field and writes each unit's frame size and screen position back onto the
 * unit for later animation ticks, and the static actingCreature and selectedTarget carry a
 * helper's cast across several ticks.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one battle: the stage machine driven by update, the action queue in
 * context.highScores, damage and status rules, and the input and drawing for each battle screen.
 * Player slots are context.leftButtons and enemy slots are context.enemyUnits, and both use
 * GameScreen.levelLimit as their row count.
 */
public class BattleController {
    /**
     * Shared battle state. Every method reads and writes it, so the order in which the key
     * handlers, update and drawBattle run decides what each of them sees.
     */
    GameScreen context;
    GameCanvas view;
    /**
     * Loaded by startAnimation, advanced by updateAnimation and drawn by drawBackground. frameTick
     * counts the update calls since startAnimation reset it to 0.
     */
    AnimationData effectAnimation;
    int frameTick = 0;

    public BattleController(GameScreen context, GameCanvas view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Being static, both fields are shared by every controller instance. actingCreature is the
     * caster waiting in stage 3 for its helper to arrive. selectedTarget is the helper copy that
     * update advances with updateCast and drawBattle draws whenever it is non-null.
     */
    static BattleMonster actingCreature, selectedTarget;
    /**
     * Returns a table of seven rows that are all null, without reading units, so a caller must
     * fill a row before indexing into it.
     */
    public int[][] createSkillTable(BattleMonster[] units) {
        return new int[7][];
    }

    /**
     * Stage 8 starting from idleTicks 0 makes update raise the bottom panel from nothing, 6 pixels
     * per tick, until it reaches bottomMargin and startSelection opens the player's choice.
     */
    void startTransition() {
        context.stage = 8;
        context.idleTicks = 0;
    }

    //替换倒下的卡片
    void replaceDeadUnits() {
        // Runs on every stage-2 tick from update. actState 8 is the state the outgoing unit
        // reaches after a switch or a fall. The player branch frees the unit's image, empties its
        // slot and fills the slot with topButton, the reserve that update's case 7 recorded from
        // the switch action.
        if (context.activeBlock != null && context.activeBlock.actState == 8) {//我方卡死了之后自动替补上场
            // The slot is looked up before leftButtons[slot] is cleared, because afterwards the
            // unit can no longer be found in the array.
            int slot = context.indexOfCard(context.activeBlock, true);
            BattleMonster.releaseMonsterImage(context.activeBlock.templateIndex);
            context.leftButtons[slot] = null;
            // flag is true only when a reserve was waiting in topButton. Clearing topButton
            // afterwards keeps the same reserve from being placed twice on a later tick.
            boolean flag = false;
            if (context.topButton != null) {
                flag = true;
                context.activeBlock = context.topButton;
                context.topButton = null;
            }
            if (flag) {
                context.leftButtons[slot] = context.activeBlock;
                // drawBattle draws player units at hOfst - slotX, so this shifts the newcomer left
                // by its frame width plus 30 pixels. For example, a frame 40 pixels wide gives
                // slotX 70, which starts it just off its resting place before startSlideIn (-1)
                // moves it in.
                context.slotX[slot] = AnimationData.getFrameSize(BattleMonster.loadSprite(context.activeBlock.templateIndex, context), context.activeBlock.frameStart, context.activeBlock.frameIndex)[0] + 30;
                BattleMonster.startSlideIn(context.activeBlock, -1);
                context.logMessage(String.valueOf(String.valueOf(context.cardName(context.activeBlock, true))).concat(" 加入战斗"));
            } else {
                // Without a reserve the fallen unit's action is reset and it stays as activeBlock.
                // If anyFlagged(true) reports no player unit left, extraLives becomes -1, and
                // update calls loseBattle once the queue has drained.
                BattleMonster.resetAction(context.activeBlock);
                if (!context.anyFlagged(true)) {
                    context.extraLives = -1;
                }
            }
        }
        // Mirror of the player branch for the enemy side. It uses bottomButton as the reserve,
        // slotWidth as the offset and slide direction 1, and sets extraLives to 1, which update
        // turns into winBattle.
        if (context.otherUnit != null && context.otherUnit.actState == 8) {//对方卡死了之后自动替补上场
            int slot = context.indexOfCard(context.otherUnit, false);
            BattleMonster.releaseMonsterImage(context.otherUnit.templateIndex);
            context.enemyUnits[slot] = null;
            boolean flag = false;
            if (context.bottomButton != null) {//替补队列有报名卡就排在最前面上场
                flag = true;
                context.otherUnit = context.bottomButton;
                context.bottomButton = null;
            }
            if (flag) {
                context.enemyUnits[slot] = context.otherUnit;
                // drawBattle adds slotWidth to cpsX for enemy units, so the newcomer starts its
                // frame width plus 30 pixels to the right of its resting place.
                context.slotWidth[slot] = AnimationData.getFrameSize(BattleMonster.loadSprite(context.otherUnit.templateIndex, context), context.otherUnit.frameStart, context.otherUnit.frameIndex)[0] + 30;
                BattleMonster.startSlideIn(context.otherUnit, 1);
                context.logMessage(String.valueOf(String.valueOf(context.cardName(context.otherUnit, true))).concat(" 加入战斗"));
            } else {
                BattleMonster.resetAction(context.otherUnit);
                if (!context.anyFlagged(false)) {
                    context.extraLives = 1;
                }
            }
        }
    }

    /**
     * This performs the player's normal attack on otherUnit and queues it.
     * hpChange holds the negative damage, so hpChange + otherHp <= 0 means the hit is lethal.
     * Only then does && let queueSwitch queue the enemy's replacement, and the empty if-body is
     * intentional.
     */
    void playerAttack() {
        // computeStats returns {hp, atk, def, spd, magAtk, luck, magDef}. buildPlayerAttack
        // computes the attacker's numbers again itself, so only the target's values from the
        // second call are passed to it.
        int[] stats = computeStats(context.activeBlock);
        int activeHp = stats[0];
        int activeAtk = stats[1];
        int activeDef = stats[2];
        int activeSpd = stats[3];
        int activeMagAtk = stats[4];
        int activeLuck = stats[5];
        // The same stats array is reused for the target. stats[5] (luck) goes straight into
        // buildPlayerAttack's targetLuck parameter, and otherMagAtk follows it as targetMagAtk.
        stats = computeStats(context.otherUnit);
        int otherHp = stats[0];
        int otherAtk = stats[1];
        int otherDef = stats[2];
        int otherSpd = stats[3];
        int otherMagAtk = stats[4];

        //攻击后对方倒地时安排替补
        if (buildPlayerAttack(otherHp, otherAtk, otherDef, otherSpd, stats[5], otherMagAtk,
                BattleMonster.getMonsterBonus(context.otherUnit.templateIndex, context)).hpChange + otherHp <= 0
                && queueSwitch(1, context.otherUnit)) {
        }
    }

    //切换卡片
    void openSwapMenu() {
        // Does nothing when allyUnits is empty. Otherwise it resets listSelection to 0 for the
        // unit list that drawTurnList paints and handleListKey moves through, and records the
        // current screen in GameScreen.history before switching to screen 17.
        if (context.allyUnits.size() > 0) {
            context.listSelection = 0;
            // Every screen change in this class stores the previous screenState followed by "@0"
            // in history, which gives GameScreen.goBack a place to return to.
            String s = String.valueOf(String.valueOf(GameScreen.screenState)).concat("@0");
            GameScreen.history.addElement(s);
            GameScreen.screenState = 17;
        }
    }



    //战斗逻辑
    void startSelection() {
        // counter becomes the first player slot holding a living unit that has not yet acted.
        // firstAvailableIndex returns 0 when there is none, so the cursor then rests on slot 0.
        context.stage = 1;
        context.counter = firstAvailableIndex(context.leftButtons);
        clearSelection();
    }

    /**
     * Drops both the acting unit and its target and unlocks the cursor. Setting slotLabels to null
     * hides the command menu, because drawBattle draws that menu only while slotsLocked is true.
     */
    void clearSelection() {
        context.activeBlock = context.otherUnit = null;
        context.slotsLocked = false;
        context.slotLabels = null;
    }

    /**
     * Called once per tick during a control attempt. sessionId starts at 100 in startControl, so
     * the outcome appears on the 100th call. drawControlProgress also reads the falling count to
     * calm the target's shaking.
     */
    void updateControlAttempt() {//驯服
        context.sessionId--;
        if (context.sessionId <= 0) {
            GameScreen.screenState = 16;
            // Ending the attempt spends the player's whole turn. setPhase hides the panel,
            // markAllActed flags every living player unit as done, and advanceTurn hands the turn
            // to the enemy side.
            setPhase(2, -1);
            markAllActed(context.leftButtons);
            advanceTurn();
            // gameOver holds the success flag passed to startControl. On success the enemy leaves
            // its slot and moves from dirtyUnits into activeBlocks before the naming question is
            // shown.
            if (context.gameOver) {
                GameScreen.screenState = 35;
                context.enemyUnits[context.slotIndex] = null;
                context.activeBlocks.addElement(context.otherUnit);
                context.dirtyUnits.removeElement(context.otherUnit);
                GameScreen.showConfirm("控制成功，是否要为你的新伙伴取名字？");
            } else {
                GameScreen.showMessage("控制失败", null);
            }
        }
    }

    /**
     * advanceTurn calls this once per turn for a unit's status, after turns has been decremented.
     * Poison and burn remove maxHp / 10 * amount / 10 HP but never take HP below 1, and cure adds
     * the same amount up to maxHp. For example, maxHp 250 and amount 5 give 25 * 5 / 10 = 12.
     */
    void applyEffect(BattleMonster caster, StatusEffect eff) {
        switch (eff.type) {
            case StatusEffect.SLEEP:
                // turns has already been reduced, so this message appears only while more than one
                // turn remains. The last turn of sleep passes silently.
                if (eff.turns > 1) {
                    context.logMessage(String.valueOf(String.valueOf(context.cardName(caster, true))).concat("继续睡眠中"));
                }
                break;
            case StatusEffect.POISON:
                // The division by 10 comes before the multiplication, so a unit with maxHp below
                // 10 takes 0 poison damage.
                int k = caster.maxHp / 10 * eff.amount / 10;
                caster.hp -= k;
                if (caster.hp <= 0) {
                    caster.hp = 1;
                }
                context.logMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(context.cardName(caster, true)))))
                        .append("中毒中，受到伤害").append(k))));
                break;
            case StatusEffect.FROZEN:
                if (eff.turns > 1) {
                    context.logMessage(String.valueOf(String.valueOf(context.cardName(caster, true))).concat("继续冰冻中"));
                }
                break;
            case StatusEffect.BURN:
                int off = caster.maxHp / 10 * eff.amount / 10;
                caster.hp -= off;
                if (caster.hp <= 0) {
                    caster.hp = 1;
                }
                context.logMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(context.cardName(caster, true)))))
                        .append("燃烧中，受到伤害").append(off))));
                break;
            case StatusEffect.CURE:
                int n = caster.maxHp / 10 * eff.amount / 10;
                caster.hp += n;
                if (caster.hp > caster.maxHp) {
                    caster.hp = caster.maxHp;
                }
                context.logMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(context.cardName(caster, true)))))
                        .append("恢复体力").append(n))));
                break;
            default:
                break;
        }

    }

    /**
     * Empty body. applySkill calls it once for each target before that target's effect is worked
     * out, so anything added here runs at that point.
     */
    void beforeAction(BattleMonster unit, int seat, int side) {

    }

    /**
     * From selection (stage 1) this goes through stage 9 so the panel slides down first, with the
     * target stage saved in nextStage. Any other stage switches straight away.
     */
    void setPhase(int s, int pend) {
        // pend is not read. idleTicks starts at bottomMargin so that stage 9 lowers the panel from
        // its fully raised height down to 0.
        if (context.stage == 1) {
            context.stage = 9;
            context.idleTicks = context.bottomMargin;
            context.nextStage = s;
        } else {
            context.stage = s;
        }

    }

    /**
     * && binds tighter than ||, so the result is true when there is no status, or when the status
     * is neither sleep nor frozen. allActed and nextReadyIndex treat a sleeping or frozen unit as
     * already finished.
     */
    boolean canAct(BattleMonster m) {
        return m.statusSkill == null || m.statusSkill.type != StatusEffect.SLEEP && m.statusSkill.type != StatusEffect.FROZEN;
    }

    void drawTurnList(Graphics g) {
        // The caller's colour is saved here and restored at the end, so drawing the list does not
        // leak its white or grey into later painting.
        int original = g.getColor();
        g.setColor(255, 255, 255);
        int size = context.allyUnits.size();
        int panelW = view.getWidth() - 20;
        int panelX = (view.getWidth() - panelW) / 2;
        int panelY = (view.getHeight() - 80) / 2;
        GameScreen.drawPanel(g, panelX, panelY - 8, panelW, 90, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        if (size > 0) {
            int top = 0;
            int bottom = 0;
            int lineH = GameCanvas.smallFont.getHeight();
            // The list shows as many rows as fit in 80 pixels. With a 16-pixel font that is 5
            // rows. Once listSelection passes the first page, the window scrolls so the selection
            // is the last visible row: listSelection 7 gives top 3 and bottom min(8, size).
            int visibleRows = 80 / lineH;
            if (context.listSelection < visibleRows) {
                top = 0;
                bottom = top + visibleRows < size ? top + visibleRows : size;
            } else {
                top = context.listSelection - (visibleRows - 1);
                bottom = top + visibleRows < size ? top + visibleRows : size;
            }
            int y = panelY + 3;
            for (int x = top; x < bottom; x++) {
                BattleMonster card = (BattleMonster) context.allyUnits.elementAt(x);
                if (context.listSelection == x) {
                    // The pointer moves 3 pixels sideways every 6 ticks of globalTick, which gives
                    // the selected row a blinking nudge.
                    g.drawImage(GameScreen.fingerImage, panelX + GameScreen.globalTick / 6 % 2 * 3, (lineH - GameScreen.fingerImage.getHeight()) / 2 + y, 0);
                }
                String name = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(context.cardName(card, true)))))
                        .append(" LV:").append(card.turnCount)));
                // Units that isInParty accepts are drawn in white and the rest in grey. Both use
                // the same shadowed text call.
                if (context.isInParty(card)) {
                    g.setColor(255, 255, 255);
                    GraphicsUtil.drawClippedShadowText(g, name, panelX + 18, y, 255, 255, 255, 21, 2, 52, GameCanvas.smallFont, 0);
                } else {
                    g.setColor(200, 200, 200);
                    GraphicsUtil.drawClippedShadowText(g, name, panelX + 18, y, 200, 200, 200, 21, 2, 52, GameCanvas.smallFont, 0);
                }
                y += lineH;
            }
            // Arrows appear only when rows are hidden, an upper arrow when top > 0 and a lower
            // arrow when bottom < size. Both bob 2 pixels with the same 6-tick rhythm.
            if (top > 0) {
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage, view.getWidth() - 14 >> 1, panelY - 6 - GameScreen.globalTick / 6 % 2 * 2, 14, 8, 0);
            }
            if (bottom < size) {
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage, view.getWidth() - 14 >> 1, panelY + 80 - GameScreen.globalTick / 6 % 2 * 2, 14, 8, 1);
            }
        } else {
            // An empty ally list shows only "无", centred in the panel.
            g.drawString("无", panelX + (panelW - GameCanvas.smallFont.stringWidth("无") >> 1), panelY + 20, 0);
        }
        g.setColor(original);
        GameScreen.drawCornerIcons(g, true, true);
    }

    /**
     * Draws the full battle first, then a strip across the top of the screen with the centred
     * target hint.
     */
    void drawTargetPrompt(Graphics g) {
        drawBattle(g);
        int k = g.getColor();
        int w = view.getWidth();
        int panH = GameCanvas.smallFont.getHeight() + 4;
        GameScreen.drawPanel(g, 0, 0, w, panH, 0, 0, 0, 0, 0, 0, 2, 3, true, false, 0);
        g.setColor(255, 255, 255);
        String hint = "请选择目标";
        GraphicsUtil.drawOutlinedText(view, g, hint, (w - GameCanvas.smallFont.stringWidth(hint)) / 2, 2, 0);
        g.setColor(k);
    }

    //普通攻击：返回{伤害, 是否暴击}
    int[] calcDamageRange(int atk, int def, int spd, int luck, int magAtk, int kind, int tAtk, int tDef, int tSpd, int tLuck, int tMagAtk, int tKind) {

        // A faster target may dodge. The speed lead is capped at 50 and compared with a
        // randomIndex(100) roll. For example, tSpd 80 against spd 50 gives a lead of 30, so a roll
        // of 30 or less dodges. Half of the dodges still deal a small random randomIndex(15) value
        // and the other half deal 0, and no dodge can be a critical hit.
        int[] res = new int[2];
        int damage = 0;

        //目标速度更高时有几率闪避
        int speedLead = tSpd - spd;
        if (speedLead > 0) {
            if (speedLead >= 50) {
                speedLead = 50;
            }

            if (GraphicsUtil.randomIndex(GameScreen.random, 100) <= speedLead) {
                if (GraphicsUtil.randomIndex(GameScreen.random, 2) == 0) {
                    res[0] = GraphicsUtil.randomIndex(GameScreen.random, 15);
                } else {
                    res[0] = 0;
                }
                return res;
            }
        }

        // The arguments are the target's kind first, then the attacker's, so 1 means the target
        // counters the attacker and its defence rises by a third. -1 lowers it by a third. With
        // tDef 60 the defence becomes 80 or 40.
        int sa = elementAdvantage(tKind, kind);
        if (sa == 1) {
            tDef = tDef + tDef / 3;
        } else if (sa == -1) {
            tDef = tDef - tDef / 3;
        }
        // A margin below 20 is replaced by 20 plus randomIndex(20) and cannot be critical.
        // Otherwise damage is the margin plus up to a third of it, and the critical chance is 10,
        // or 30 once the luck lead reaches 50. A critical hit doubles the damage.
        int dm = atk - tDef;
        if (dm < 20) {
            res[0] = 20 + GraphicsUtil.randomIndex(GameScreen.random, 20);
        } else {
            damage = dm + GraphicsUtil.randomIndex(GameScreen.random, dm / 3);
            int luckLead = luck - tLuck;
            int critChance = 10;
            if (luckLead < 50) {
                critChance = 10;
            } else if (luckLead >= 50) {
                critChance = 30;
            }

            if (GraphicsUtil.randomIndex(GameScreen.random, 100) <= critChance) {
                damage = damage * 2;
                res[1] = 1;
            }

            res[0] = damage;
        }

        return res;
    }

    /**
     * Skills 27 and 28 use physical attack against the adjusted defence. Every other skill uses
     * magic attack against tMagDef, and the kind advantage does not change tMagDef, so it only
     * matters for those two. Example: magAtk 120 with a wave bonus of 50 gives 120 + 12 * 50 / 10
     * = 180, minus tMagDef.
     */
    int calcDamage(int atk, int def, int spd, int luck, int magAtk, int magDef, int kind, int tAtk, int tDef, int tSpd, int tLuck, int tMagAtk, int tMagDef, int tKind, int skillIndex, int skillLevel) {
        int damage = 0;

        int sa = elementAdvantage(tKind, kind);
        if (sa == 1) {
            tDef = tDef + tDef / 3;
        } else if (sa == -1) {
            tDef = tDef - tDef / 3;
        }

        int waveF = Wave.getWaveBonus(skillIndex, context);
        if (skillIndex == 27 || skillIndex == 28) {
            damage = atk + atk / 10 * waveF / 10 - tDef;
        } else {
            damage = magAtk + magAtk / 10 * waveF / 10 - tMagDef;
        }

        // A result below 40 is replaced by 30 plus randomIndex(30), so weak casters still land a
        // minimum hit. Larger results gain a random bonus of up to a third.
        if (damage < 40) {
            damage = 30 + GraphicsUtil.randomIndex(GameScreen.random, 30);
        } else {
            damage = damage + GraphicsUtil.randomIndex(GameScreen.random, damage / 3);
        }

        return damage;
    }

    /**
     * Returns the unit with lower hp. On a tie it returns a, so findWeakest keeps the earlier
     * slot.
     */
    BattleMonster pickWeaker(BattleMonster a, BattleMonster b) {
        return a.hp > b.hp ? b : a;
    }

    void setIdleState() {
        GameScreen.screenState = 16;
    }

    //让下一只敌方卡片上场
    void selectNextActor() {
        // Empties the current enemy slot, then findIdleUnit looks for a reserve in dirtyUnits. It
        // is given enemyUnits and the queued actions in highScores as well.
        context.otherUnit = null;
        context.enemyUnits[context.slotIndex] = null;
        context.otherUnit = context.findIdleUnit(context.dirtyUnits, context.enemyUnits, context.highScores);
        // With no reserve, the battle is won if anyFlagged(false) reports no enemy left. Otherwise
        // the screen only returns to 16 and the other enemies fight on.
        if (context.otherUnit == null) {
            if (!context.anyFlagged(false)) {
                context.winBattle();
            } else {
                setIdleState();
            }
        } else {
            // The newcomer may act at once (isDead is the acted-this-turn flag). It takes the same
            // slotIndex and slides in from the right, offset by its frame width plus 30 as in
            // replaceDeadUnits.
            context.otherUnit.isDead = false;
            context.stage = 2;
            context.enemyUnits[context.slotIndex] = context.otherUnit;
            context.slotWidth[context.slotIndex] = AnimationData.getFrameSize(BattleMonster.loadSprite(context.otherUnit.templateIndex, context), context.otherUnit.frameStart, context.otherUnit.frameIndex)[0] + 30;
            BattleMonster.startSlideIn(context.otherUnit, 1);
            setIdleState();
        }
    }

    void handleCommand(String comandName) {
        // comandName is one of the labels that selectActor puts in slotLabels, so each branch must
        // match that text exactly. "灭" is ignored.
        if (!comandName.equals("灭")) {
            if (comandName.equals("普通攻击")) {
                openCommandMenu(0, true);
            } else if (comandName.equals("逃跑")) {
                // Escape needs two calls. The first only shows a confirm dialog. The second, made
                // while GameScreen.confirmPending is set, clears the flag and rolls tryEscape.
                if (!GameScreen.confirmPending) {
                    GameScreen.showConfirm("是否确定逃跑？");
                } else {
                    GameScreen.confirmPending = false;
                    tryEscape();
                }
            } else if (comandName.equals("特技攻击")) {
                if (context.activeBlock.skillCount <= 0) {
                    GameScreen.showMessage("目前暂无特技", null);
                } else {
                    openSkillMenu();
                }
            } else if (comandName.equals("物品行囊")) {
                context.openInventory();//打开道具页
            } else if (comandName.equals("人物状态")) {
                context.openTrade(context.activeBlock);
            } else if (comandName.equals("战士替换")) {
                openSwapMenu();
            } else if (comandName.equals("收服")) {
                // The gold is deducted before the target cursor opens in mode 2, which means a
                // later cancel on the cursor does not pass back through here.
                GameScreen.gold -= 200L;
                openCommandMenu(2, true);
            }
        }
    }

    /**
     * Up and down change the skill and clear GeneralMenuScreen.wrappedLines so the detail text is rebuilt. Left
     * and right scroll that text and need GeneralMenuScreen.wrappedLines to be set already.
     */
    void handleMenuKey(int keyCode) {
        // size comes from skillChoices, which openSkillMenu builds before this screen opens, so
        // the array must not be null while these keys arrive. The right soft key sets it to null
        // when it leaves.
        int size = skillChoices.length;
        switch (keyCode) {
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                if (size > 0) {
                    context.listSelection--;
                    GeneralMenuScreen.wrappedLines = null;
                    if (context.listSelection < 0) {
                        context.listSelection = size - 1;
                    }
                }
                break;

            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                if (size > 0) {
                    context.listSelection++;
                    GeneralMenuScreen.wrappedLines = null;
                    if (context.listSelection >= size) {
                        context.listSelection = 0;
                    }
                }
                break;

            case KeyCodes.KEY_LEFT:
            case KeyCodes.DIGIT_4:
                if (size > 0) {
                    GeneralMenuScreen.scrollOffset--;
                    if (GeneralMenuScreen.scrollOffset < 0) {
                        GeneralMenuScreen.scrollOffset = GeneralMenuScreen.wrappedLines.length - 1;
                    }
                }
                break;

            case KeyCodes.KEY_RIGHT:
            case KeyCodes.DIGIT_6:
                if (size > 0) {
                    GeneralMenuScreen.scrollOffset++;
                    if (GeneralMenuScreen.scrollOffset >= GeneralMenuScreen.wrappedLines.length) {
                        GeneralMenuScreen.scrollOffset = 0;
                    }
                }
                break;

            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                if (size > 0) {
                    // getWaveCount gives the targeting rule of the chosen skill. 0 opens the
                    // target cursor on the enemy side, 1 casts at every enemy through
                    // collectTeam(true), 2 opens the cursor on the player's own side, and 3 casts
                    // on the whole player team.
                    if (skillChoices[context.listSelection][0] < 49 || skillChoices[context.listSelection][0] > 58) {
                        //先判断技能是否处于被动技能的区间，被动技能无法直接使用
                        int ak = Wave.getWaveCount(skillChoices[context.listSelection][0], context);
                        switch (ak) {
                            case 0:
                                openCommandMenu(1, true);
                                break;

                            case 1:
                                castSelectedSkill(true);
                                break;

                            case 2:
                                openCommandMenu(1, false);
                                break;

                            case 3:
                                castSelectedSkill(false);
                                break;

                            default:
                                break;
                        }
                    } else {
                        GameScreen.showMessage(String.valueOf(String.valueOf(Wave.getWaveHint(skillChoices[context.listSelection][0], context))).concat("是被动技能，无法直接使用！"), null);
                    }
                }
                break;

            case KeyCodes.KEY_RIGHT_SOFT:
                // goBack comes first, then skillChoices is released, so the menu is not left
                // holding the array after the screen closes.
                GameScreen.goBack();
                skillChoices = null;
                break;

            default:
                break;
        }
    }

    /**
     * Moves through the options that openStatusMenu put in helpLines, wrapping at both ends.
     * Confirming runs handleMenuSelect, and the right soft key returns and drops helpLines.
     */
    void handleResultKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                GameScreen.selectedIndex--;
                if (GameScreen.selectedIndex < 0) {
                    GameScreen.selectedIndex = context.helpLines.length - 1;
                }
                break;

            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                GameScreen.selectedIndex++;
                if (GameScreen.selectedIndex >= context.helpLines.length) {
                    GameScreen.selectedIndex = 0;
                }
                break;

            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                handleMenuSelect();
                break;

            case KeyCodes.KEY_RIGHT_SOFT:
                GameScreen.goBack();
                context.helpLines = null;
                break;

            default:
                break;
        }
    }


    /**
     * isDead is used as the "has acted this turn" flag: markAllActed sets it, allActed and
     * nextReadyIndex read it, and this clears it. Units whose isAlive is false are left unchanged.
     */
    void resetActed(BattleMonster[] units) {//重置卡片行动能力
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].isAlive) {
                units[i].isDead = false;
            }

        }

    }

    /**
     * Flags every living unit on one side as having acted, which ends that side's turn without any
     * action. A failed escape and a control attempt both use it.
     */
    void markAllActed(BattleMonster[] units) {//指定方所有卡片全部不可行动
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].isAlive) {
                units[i].isDead = true;
            }

        }

    }

    /**
     * The options depend on isInParty. Units already in the party get "更换出战" as an extra first
     * option. handleMenuSelect matches by text, so the labels must stay identical in both places.
     */
    void openStatusMenu() {
        String s = String.valueOf(String.valueOf(GameScreen.screenState)).concat("@0");
        GameScreen.history.addElement(s);
        GameScreen.screenState = 18;
        GameScreen.selectedIndex = 0;
        if (context.isInParty((BattleMonster) context.allyUnits.elementAt(context.listSelection))) {
            context.helpLines = new String[3];
            context.helpLines[0] = "更换出战";
            context.helpLines[1] = "状态属性";
            context.helpLines[2] = "取消";
        } else {
            context.helpLines = new String[2];
            context.helpLines[0] = "状态属性";
            context.helpLines[1] = "取消";
        }

    }

    /**
     * Queues a switch for the player's active unit, with the unit chosen in the ally list as the
     * reserve. topButton is set now, and update's case 7 sets it again from reserveUnit when the
     * action runs.
     */
    void queueSwapIn() {
        BattleAction ds = new BattleAction();
        ds.kind = 7;
        ds.side = -1;
        ds.skillId = -1;
        ds.skillLevel = -1;
        context.topButton = (BattleMonster) context.allyUnits.elementAt(context.listSelection);
        ds.actor = context.activeBlock;
        ds.reserveUnit = context.topButton;
        context.highScores.addElement(ds);
    }

    /**
     * Keeps one running total per ally in effectList as {allyIndex, sum}. For example, calls with
     * 30 and then 12 for ally 2 leave a single entry {2, 42}. A unit missing from allyUnits gets
     * index -1, and all such units share one entry.
     */
    void addPendingChange(BattleMonster m, int hp) {
        int size = context.effectList.size();
        int index = context.allyUnits.indexOf(m);
        boolean found = false;
        for (int i = 0; i < size; i++) {
            int[] h = (int[]) context.effectList.elementAt(i);
            if (h[0] == index) {
                h[1] = h[1] + hp;
                found = true;
                break;
            }
        }

        if (!found) {
            int[] adif = new int[]{
                index, hp
            };
            context.effectList.addElement(adif);
        }
    }

    /**
     * This always queues a switch action, even when no idle reserve is found. In that case reserveUnit
     * stays null and the method returns false. The return value only reports whether a reserve was
     * found.
     */
    boolean queueSwitch(int targetSide, BattleMonster unit) {
        boolean result = true;
        BattleAction act = new BattleAction();
        // Side -1 searches allyUnits against leftButtons for the player's reserve. act.side copies
        // targetSide, which is how update's case 7 knows whether to set activeBlock and topButton
        // or otherUnit and bottomButton.
        if (targetSide == -1) {
            BattleMonster target = context.findIdleUnit(context.allyUnits, context.leftButtons, context.highScores);
            act.kind = 7;
            act.side = targetSide;
            act.skillId = -1;
            act.skillLevel = -1;
            act.actor = unit;
            // The action is already in the queue when reserveUnit is filled in just below. This works
            // because queued actions only run later, from update.
            context.highScores.addElement(act);
            if (target != null) {
                act.reserveUnit = target;
            } else {
                result = false;
            }
        } else {
            // Any other targetSide takes the enemy branch, which draws the reserve from dirtyUnits
            // and checks it against enemyUnits.
            BattleMonster target = context.findIdleUnit(context.dirtyUnits, context.enemyUnits, context.highScores);
            act.kind = 7;
            act.side = targetSide;
            act.skillId = -1;
            act.skillLevel = -1;
            act.actor = unit;
            context.highScores.addElement(act);
            if (target != null) {
                act.reserveUnit = target;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * The kinds form a cycle in which each counters the next: 1 over 3, 3 over 4, 4 over 2 and 2
     * over 1. The reversed pairs return -1. Equal kinds, the pairs 1/4 and 2/3, and any other
     * value return 0. For example, elementAdvantage(3, 1) is -1.
     */
    int elementAdvantage(int src, int tgt) {//src克制tgt返回1，被tgt克制返回-1，否则返回0
        int i = 1;
        if (src != 1 || tgt != 3) {
            if (src == 3 && tgt == 1) {
                i = -1;
            } else if (src == 3 && tgt == 4) {
                i = 1;
            } else if (src == 4 && tgt == 3) {
                i = -1;
            } else if (src == 4 && tgt == 2) {
                i = 1;
            } else if (src == 2 && tgt == 4) {
                i = -1;
            } else if (src == 2 && tgt == 1) {
                i = 1;
            } else if (src == 1 && tgt == 2) {
                i = -1;
            } else {
                i = 0;
            }
        } else {
            i = 1;
        }

        return i;
    }

    /**
     * Returns 0 both when slot 0 is the first ready unit and when no unit is ready, so callers
     * cannot tell these two cases apart from the result.
     */
    int firstAvailableIndex(BattleMonster[] units) {
        int i = 0;
        for (i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].isAlive && !units[i].isDead) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The allActed test comes first and includes the isAlive check. The scan then returns the
     * first slot that has not acted and is neither asleep nor frozen.
     */
    int nextReadyIndex(BattleMonster[] a) {
        if (allActed(a)) {
            return -1;
        }
        for (int i = 0; i < a.length; i++) { //先判断可行动
            if (a[i] != null && !a[i].isDead && canAct(a[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * With no unit ready, this falls back to the first occupied slot, so runEnemyTurn still gets
     * an actor even when every enemy is disabled.
     */
    BattleMonster firstActive(BattleMonster[] units) {
        int idx = nextReadyIndex(units);
        if (idx == -1) {
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null) {
                    return units[i];
                }
            }

        } else {
            return units[idx];
        }
        return units[idx];
    }

    /**
     * Only null slots are skipped. The result is the lowest-hp unit, the earlier one on ties, or
     * null for an empty array.
     */
    BattleMonster findWeakest(BattleMonster[] units) {
        BattleMonster sofar = null;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                if (sofar == null) {
                    sofar = units[i];
                } else {
                    sofar = pickWeaker(sofar, units[i]);
                }
            }
        }

        return sofar;
    }

    /**
     * True when every unit is at actState 0 or 8. A null array counts as idle, so update can start
     * the next action when buttonList has been cleared.
     */
    boolean isIdle(BattleMonster[] ms) {
        if (ms != null) {
            for (int i = 0; i < ms.length; i++) {
                if (ms[i] != null && ms[i].actState != 0 && ms[i].actState != 8) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * True when no living, unacted unit can act, so a side made up only of sleeping or frozen
     * units counts as finished. An empty array also gives true.
     */
    boolean allActed(BattleMonster[] monsters) {
        for (byte b = 0; b < monsters.length; b++) {
            if (monsters[b] != null && monsters[b].isAlive && !monsters[b].isDead && canAct(monsters[b])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts the entries whose isAlive is true. Every element must be a BattleMonster.
     */
    int countAlive(Vector lst) { //计算剩余卡
        int counter = 0;
        int size = lst.size();
        for (int i = 0; i < size; i++) {
            BattleMonster m = (BattleMonster) lst.elementAt(i);
            if (m.isAlive) {
                counter++;
            }
        }

        return counter;
    }

    /**
     * true gathers the enemy row and false gathers the player row. Null slots are dropped and the
     * order is kept, which makes the result line up with hpChanges and effects when it becomes
     * buttonList.
     */
    BattleMonster[] collectTeam(boolean enemies) {
        Vector source = null;
        BattleMonster[] result = null;
        int size = 0;
        if (enemies) {
            source = new Vector();
            for (int i = 0; i < context.enemyUnits.length; i++) {
                if (context.enemyUnits[i] != null) {
                    source.addElement(context.enemyUnits[i]);
                }
            }

            size = source.size();
            result = new BattleMonster[size];
            for (int j = 0; j < size; j++) {
                result[j] = (BattleMonster) source.elementAt(j);
            }

            source.removeAllElements();
        } else {
            source = new Vector();
            for (int i = 0; i < context.leftButtons.length; i++) {
                if (context.leftButtons[i] != null) {
                    source.addElement(context.leftButtons[i]);
                }
            }

            size = source.size();
            result = new BattleMonster[size];
            for (int j = 0; j < size; j++) {
                result[j] = (BattleMonster) source.elementAt(j);
            }

            source.removeAllElements();
        }

        return result;
    }

    void update() {
        // Nothing happens until context.background is set. The branch for the current stage runs
        // first. The helper cast and the idle animation frames below then advance in every stage.
        if (context.background != null) {
            if (context.stage == 3) {
                // Stage 3 waits for mpDrain to reach 0 before the actor performs the skill
                // stored on selectedTarget. drawBattle places the helper at hOfst + 50 -
                // mpDrain, so mpDrain also sets how far it has come in.
                if (actingCreature != null && context.mpDrain == 0) {
                    context.logMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(context.cardName(actingCreature, true)))))
                            .append(" 使用副将特技 ").append(Wave.getWaveHint(selectedTarget.skillSlots[0][0], context)))));
                    BattleMonster.startMove(actingCreature, selectedTarget.skillSlots[0][0], selectedTarget.skillsAll, selectedTarget.skillLevel, context.buttonList);
                    actingCreature = null;
                    context.stage = 2;
                }
            } else if (context.stage == 0) {
                // Stage 0 brings units into place one slot at a time. Each tick reduces only the
                // first non-zero slotWidth by 10 (clamped at 0). Once every enemy offset is 0, the
                // player slotX offsets shrink the same way, and then startTransition opens
                // selection. An offset of 70 takes 7 ticks.
                boolean done = true;
                int i = 0;
                do {
                    if (i >= context.slotWidth.length) {
                        break;
                    }
                    if (context.slotWidth[i] == 0) {

                        i++;
                        continue;
                    }

                    context.slotWidth[i] = context.slotWidth[i] - 10;
                    if (context.slotWidth[i] < 0) {
                        context.slotWidth[i] = 0;
                    }
                    done = false;
                    break;
                } while (true);
                if (done) {
                    done = true;
                    i = 0;
                    do {
                        if (i >= context.slotX.length) {
                            break;
                        }
                        if (context.slotX[i] == 0) {

                            i++;
                            continue;
                        }

                        context.slotX[i] = context.slotX[i] - 10;
                        if (context.slotX[i] < 0) {
                            context.slotX[i] = 0;
                        }
                        done = false;
                        break;
                    } while (true);
                    if (done) {
                        startTransition();
                    }
                }
            } else if (context.stage == 8) {
                // Stage 8 raises the bottom panel by 6 pixels per tick up to bottomMargin, then
                // opens player selection. Stage 9 lowers it back to 0 and then switches to the
                // stage saved in nextStage.
                context.idleTicks += 6;
                // Clamping to bottomMargin means the panel height drawn in stage 8 never exceeds
                // the margin, even though the last step of 6 may overshoot it.
                if (context.idleTicks >= context.bottomMargin) {
                    context.idleTicks = context.bottomMargin;
                    startSelection();
                }
            } else if (context.stage == 9) {
                context.idleTicks -= 6;
                if (context.idleTicks <= 0) {
                    context.idleTicks = 0;
                    context.stage = context.nextStage;
                }
            } else if (context.stage == 2) {
                int n = context.highScores.size();
                // A queued action starts only when the acting unit, its opponent and every unit in
                // buttonList are idle, so one animation has to finish before the next begins.
                if ((context.activeBlock == null || context.activeBlock.actState == 0) && (context.otherUnit == null || context.otherUnit.actState == 0) && isIdle(context.buttonList) && context.stage == 2) {
                    if (n > 0) {
                        // maxCombo counts down across ticks, so at most one queued action starts
                        // every 15 ticks.
                        context.maxCombo--;
                        if (context.maxCombo <= 0) {
                            context.maxCombo = 15;
                            // kind is the action kind (1 normal attack, 6 skill, 7 switch, 10
                            // helper skill) and side is -1 for the player, 1 for the enemy.
                            // reserveUnit is the incoming reserve.
                            BattleAction act = (BattleAction) context.highScores.elementAt(0);
                            // The action is removed before dispatch, so an action that queues
                            // another one cannot run twice.
                            context.highScores.removeElementAt(0);
                            BattleMonster cr = act.actor;
                            switch (act.kind) {
                                case 1:
                                    BattleMonster.startAttack(cr, act.hpChange, act.critical, act.side);
                                    if (act.critical) {
                                        context.logMessage(String.valueOf(String.valueOf(context.cardName(cr, true))).concat(" 爆击！"));
                                    } else {
                                        context.logMessage(String.valueOf(String.valueOf(context.cardName(cr, true))).concat(" 进行攻击！"));
                                    }
                                    break;

                                case 6:
                                    BattleMonster.startMove(cr, act.skillId, act.effects, act.skillLevel, context.buttonList);
                                    context.logMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(context.cardName(cr, true)))))
                                            .append(" 使用特技 ").append(Wave.getWaveHint(act.skillId, context)))));
                                    break;

                                // The first time a switch action runs on a visible unit it only
                                // hides that unit. Otherwise startSlideOut runs. Either way the
                                // outgoing and incoming units are recorded here, and
                                // replaceDeadUnits completes the swap once the outgoing unit
                                // reaches actState 8.
                                case 7:
                                    if (cr.isVisible) {
                                        cr.isVisible = false;
                                    } else {
                                        BattleMonster.startSlideOut(cr, act.side);
                                    }
                                    if (act.side == -1) {
                                        context.activeBlock = act.actor;
                                        context.topButton = act.reserveUnit;
                                    } else if (act.side == 1) {
                                        context.otherUnit = act.actor;
                                        context.bottomButton = act.reserveUnit;
                                    }
                                    break;

                                // With no helper the skill is cast straight away. With a helper,
                                // the stage moves to 3 and mpDrain starts at the helper's frame
                                // width plus 80, so the helper enters before the cast begins.
                                case 10:
                                    selectedTarget = act.helper;
                                    if (selectedTarget == null) {
                                        BattleMonster.startMove(cr, act.skillId, act.effects, act.skillLevel, context.buttonList);
                                        context.logMessage(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(context.cardName(cr, true)))))
                                                .append(" 使用特技 ").append(Wave.getWaveHint(act.skillId, context)))));
                                    } else {
                                        context.stage = 3;
                                        context.mpDrain = 80 + AnimationData.getFrameSize(BattleMonster.loadSprite(selectedTarget.templateIndex, context), selectedTarget.frameStart, selectedTarget.frameIndex)[0];
                                        actingCreature = cr;
                                        selectedTarget.skillSlots[0][0] = act.skillId;
                                        selectedTarget.skillsAll = act.effects;
                                        selectedTarget.skillLevel = act.skillLevel;
                                        BattleMonster.startSlideIn(selectedTarget, -1);
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    } else if (n == 0) {
                        // An empty queue with extraLives 0 means both sides still have units.
                        // advanceTurn returning false means a player unit can still choose, so the
                        // panel rises for selection. The return skips this tick's animation steps.
                        if (context.extraLives == 0) {
                            context.buttonList = null;
                            if (!advanceTurn()) {
                                startTransition();
                            }
                            return;
                        }
                        if (context.extraLives == 1) {
                            context.winBattle();
                        } else if (context.extraLives == -1) {
                            context.loseBattle();
                        }
                    }
                }
                // Each involved unit is advanced once. otherUnit is skipped when it is the same
                // object as activeBlock, and buttonList targets are skipped when they were already
                // advanced as one of the pair.
                if (context.activeBlock != null) {
                    BattleMonster.updateAction(context.activeBlock);
                }
                if (context.otherUnit != null && context.activeBlock != context.otherUnit) {
                    BattleMonster.updateAction(context.otherUnit);
                }
                if (context.buttonList != null) {
                    for (int j = 0; j < context.buttonList.length; j++) {
                        if (context.buttonList[j] != null) {
                            if (!(context.buttonList[j] == context.activeBlock || context.buttonList[j] == context.otherUnit)) {
                                BattleMonster.updateAction(context.buttonList[j]);
                            }
                        }
                    }

                }
                // Replacements run before the side checks. An enemy side with nothing left writes
                // extraLives 1 last, so if both sides are empty on the same tick the result is a
                // win.
                replaceDeadUnits();
                if (!context.anyFlagged(true)) {
                    context.extraLives = -1;
                }
                if (!context.anyFlagged(false)) {
                    context.extraLives = 1;
                }
            }
            // The helper copy keeps animating in every stage for as long as selectedTarget stays
            // set.
            if (selectedTarget != null) {
                BattleMonster.updateCast(selectedTarget);
            }
            // Idle player units step through their current sequence every 6 ticks. For example,
            // globalTick 30 with a 4-frame sequence gives 30 / 6 % 4 = 1. The frameStart test
            // keeps the sequence lookup inside sequenceFrames, and units that have acted or cannot
            // act keep their current frame.
            for (int i = 0; i < context.leftButtons.length; i++) {
                if (context.leftButtons[i] != null && context.leftButtons[i].actState == 0 && !context.leftButtons[i].isDead && context.leftButtons[i].actState == 0 && canAct(context.leftButtons[i]) && context.leftButtons[i].frameStart < BattleMonster.loadSprite(context.leftButtons[i].templateIndex, context).sequenceFrames.length) {
                    context.leftButtons[i].frameIndex = GameScreen.globalTick / 6 % BattleMonster.loadSprite(context.leftButtons[i].templateIndex, context).sequenceFrames[context.leftButtons[i].frameStart].length;
                }
            }

            for (int i = 0; i < context.enemyUnits.length; i++) {
                if (context.enemyUnits[i] != null && context.enemyUnits[i].actState == 0 && !context.enemyUnits[i].isDead && context.enemyUnits[i].actState == 0 && canAct(context.enemyUnits[i]) && context.enemyUnits[i].frameStart < BattleMonster.loadSprite(context.enemyUnits[i].templateIndex, context).sequenceFrames.length) {
                    context.enemyUnits[i].frameIndex = GameScreen.globalTick / 6 % BattleMonster.loadSprite(context.enemyUnits[i].templateIndex, context).sequenceFrames[context.enemyUnits[i].frameStart].length;
                }
            }

        }
    }

    /**
     * Paints the whole battle screen. While it draws, it also stores each unit's frame size, posX
     * and posY, and the draw points of activeBlock and otherUnit, which the next tick's animations
     * read.
     */
    void drawBattle(Graphics g) {
        BattleMonster selectedMonster;
        int selectedSlot;
        int clr = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        int screenW = GameScreen.canvas.getWidth();
        if (context.background != null) {
            // bgH is the height that the unit rows are spread over. During selection it is 135, or
            // 260 on screens taller than 300. In other stages, short screens use their full
            // height, minus idleTicks while the bottom panel moves in stage 8 or 9.
            int bgH = 135;
            if (GameScreen.canvas.getHeight() > 300) {
                bgH = 260;
            }
            int spacing = 0;
            int secondSpace = 0;
            if (context.stage != 1) {
                if (GameScreen.canvas.getHeight() < 300) {
                    bgH = GameScreen.canvas.getHeight();
                    if (context.stage == 8 || context.stage == 9) {
                        bgH = GameScreen.canvas.getHeight() - context.idleTicks;
                    }
                } else {
                    bgH = 260;
                }
            }
            int hOfst = context.spawnDelay;
            // Row i is drawn at spacing * i + secondSpace + 50. On a 208-pixel screen outside
            // selection with levelLimit 3, spacing is 208 / 3 - 10 = 59 and secondSpace 20. On a
            // tall screen with bgH 260, spacing is 260 / 3 - 40 = 46 and secondSpace 52 + 45 = 97.
            // spacing is capped at 60, and two or fewer rows move down 30 pixels.
            spacing = bgH / GameScreen.levelLimit - 10;
            if (GameScreen.canvas.getHeight() > 300) {
                secondSpace = bgH / 5 + 45;
                spacing = bgH / GameScreen.levelLimit - 40;
            } else {
                secondSpace = 20;
            }
            if (spacing > 60) {
                spacing = 60;
            }
            if (GameScreen.levelLimit <= 2) {
                secondSpace += 30;
            }
            // Player units are placed relative to hOfst, which is spawnDelay from the left edge.
            // Enemy units are placed relative to cpsX, the same distance from the right edge.
            int cpsX = GameScreen.canvas.getWidth() - context.spawnDelay;
            int cursorNudge = 0;
            // When a world map is loaded, its big image is drawn at the map's own offset in place
            // of the battle background.
            if (BigWorldMap.currentMap == null) {
                g.drawImage(context.background, (screenW - context.background.getWidth()) / 2, 0, 0);
            } else {
                g.drawImage(BigWorldMap.currentMap.getBigMapImage(), BigWorldMap.currentMap.offsetX, BigWorldMap.currentMap.offsetY, 0);
            }
            // Each frame picks black, white or red at random and covers the scene. The fourth
            // outcome keeps whatever colour is already set.
            if (context.isScrolling) {//随机闪烁屏幕
                switch (GraphicsUtil.randomIndex(GameScreen.random, 4)) {
                    case 0:
                        g.setColor(0, 0, 0);
                        break;
                    case 1:
                        g.setColor(255, 255, 255);
                        break;
                    case 2:
                        g.setColor(255, 0, 0);
                        break;
                    default:
                        break;
                }
                g.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
            }

            // In selection, counter values below levelLimit point at player slots and the rest at
            // enemy slots. The unit under the cursor is drawn 20 pixels toward the centre: +20 for
            // players and -20 for enemies.
            if (context.stage == 1) {
                if (context.counter < GameScreen.levelLimit) {
                    selectedMonster = context.leftButtons[context.counter];
                    cursorNudge = 20;
                } else {
                    selectedMonster = context.enemyUnits[context.counter - GameScreen.levelLimit];
                    cursorNudge = -20;
                }
            } else {
                selectedMonster = null;
            }
            // While the player unit is attacking (actState 1 or 6), enemies are drawn first so the
            // attacker appears on top. Otherwise the player row comes first and enemies are
            // painted over it.
            if (context.activeBlock != null && (context.activeBlock.actState == 1 || context.activeBlock.actState == 6)) {
                int i;
                for (i = 0; i < context.enemyUnits.length; i++) {
                    if (context.enemyUnits[i] != null) {
                        if (context.enemyUnits[i] == selectedMonster) {
                            BattleMonster.drawMonster(context.enemyUnits[i], g, BattleMonster.loadSprite(context.enemyUnits[i].templateIndex, context), cpsX + cursorNudge + context.slotWidth[i] - context.slotHeight[i], spacing * i + secondSpace + 50, 1);
                        } else {
                            BattleMonster.drawMonster(context.enemyUnits[i], g, BattleMonster.loadSprite(context.enemyUnits[i].templateIndex, context), context.slotWidth[i] + cpsX - context.slotHeight[i], spacing * i + secondSpace + 50, 1);
                        }
                        context.enemyUnits[i].frameWidth = AnimationData.getFrameSize(BattleMonster.loadSprite(context.enemyUnits[i].templateIndex, context), context.enemyUnits[i].frameStart, context.enemyUnits[i].frameIndex)[0];
                        context.enemyUnits[i].frameHeight = AnimationData.getFrameSize(BattleMonster.loadSprite(context.enemyUnits[i].templateIndex, context), context.enemyUnits[i].frameStart, context.enemyUnits[i].frameIndex)[1];
                        context.enemyUnits[i].posX = context.slotWidth[i] + cpsX;
                        context.enemyUnits[i].posY = spacing * i + secondSpace + 45;
                        // targetDrawX, targetDrawY, activeDrawX and activeDrawY are set again on every frame from the
                        // drawn positions of the target and the active unit. posY is kept 5 pixels
                        // above the draw point.
                        if (context.enemyUnits[i] == context.otherUnit) {
                            context.targetDrawX = context.slotWidth[i] + cpsX - context.slotHeight[i];
                            context.targetDrawY = spacing * i + secondSpace + 50;
                        }
                    }
                }

                for (i = 0; i < context.leftButtons.length; i++) {
                    if (context.leftButtons[i] != null) {
                        if (context.leftButtons[i] == selectedMonster) {
                            BattleMonster unit = context.leftButtons[i];
                            AnimationData sprite = BattleMonster.loadSprite(context.leftButtons[i].templateIndex, context);
                            int x = hOfst + cursorNudge - context.slotX[i];
                            BattleMonster.drawMonster(unit, g, sprite, context.slotY[i] + x, spacing * i + secondSpace + 50, -1);
                        } else {
                            BattleMonster unit = context.leftButtons[i];
                            AnimationData sprite = BattleMonster.loadSprite(context.leftButtons[i].templateIndex, context);
                            int x = hOfst - context.slotX[i];
                            BattleMonster.drawMonster(unit, g, sprite, context.slotY[i] + x, spacing * i + secondSpace + 50, -1);
                        }
                        context.leftButtons[i].frameWidth = AnimationData.getFrameSize(BattleMonster.loadSprite(context.leftButtons[i].templateIndex, context), context.leftButtons[i].frameStart, context.leftButtons[i].frameIndex)[0];
                        context.leftButtons[i].frameHeight = AnimationData.getFrameSize(BattleMonster.loadSprite(context.leftButtons[i].templateIndex, context), context.leftButtons[i].frameStart, context.leftButtons[i].frameIndex)[1];
                        context.leftButtons[i].posX = hOfst - context.slotX[i];
                        context.leftButtons[i].posY = spacing * i + secondSpace + 45;
                        if (context.leftButtons[i] == context.activeBlock) {
                            context.activeDrawX = hOfst - context.slotX[i] + context.slotY[i];
                            context.activeDrawY = spacing * i + secondSpace + 50;
                        }
                    }
                }

                // Skill routes are drawn after both rows so the effect appears above every unit.
                if (context.activeBlock != null && context.activeBlock.actState == 6 && context.activeBlock.moveRoute != null) {
                    context.activeBlock.moveRoute.draw(g);
                }
                if (context.otherUnit != null && context.otherUnit.actState == 6 && context.otherUnit.moveRoute != null) {
                    context.otherUnit.moveRoute.draw(g);
                }
            } else {
                int i;
                for (i = 0; i < context.leftButtons.length; i++) {
                    if (context.leftButtons[i] != null) {
                        if (context.leftButtons[i] == selectedMonster) {
                            BattleMonster unit = context.leftButtons[i];
                            AnimationData sprite = BattleMonster.loadSprite(context.leftButtons[i].templateIndex, context);
                            int x = hOfst + cursorNudge - context.slotX[i];
                            BattleMonster.drawMonster(unit, g, sprite, context.slotY[i] + x, spacing * i + secondSpace + 50, -1);
                        } else {
                            BattleMonster unit = context.leftButtons[i];
                            AnimationData sprite = BattleMonster.loadSprite(context.leftButtons[i].templateIndex, context);
                            int x = hOfst - context.slotX[i];
                            BattleMonster.drawMonster(unit, g, sprite, context.slotY[i] + x, spacing * i + secondSpace + 50, -1);
                        }
                        context.leftButtons[i].frameWidth = AnimationData.getFrameSize(BattleMonster.loadSprite(context.leftButtons[i].templateIndex, context), context.leftButtons[i].frameStart, context.leftButtons[i].frameIndex)[0];
                        context.leftButtons[i].frameHeight = AnimationData.getFrameSize(BattleMonster.loadSprite(context.leftButtons[i].templateIndex, context), context.leftButtons[i].frameStart, context.leftButtons[i].frameIndex)[1];
                        context.leftButtons[i].posX = hOfst - context.slotX[i];
                        context.leftButtons[i].posY = spacing * i + secondSpace + 45;

                        if (context.leftButtons[i] == context.activeBlock) {
                            context.activeDrawX = hOfst - context.slotX[i] + context.slotY[i];
                            context.activeDrawY = spacing * i + secondSpace + 50;
                        }
                    }
                }

                for (i = 0; i < context.enemyUnits.length; i++) {
                    if (context.enemyUnits[i] != null) {
                        if (context.enemyUnits[i] == selectedMonster) {
                            BattleMonster.drawMonster(context.enemyUnits[i], g, BattleMonster.loadSprite(context.enemyUnits[i].templateIndex, context), cpsX + cursorNudge + context.slotWidth[i] - context.slotHeight[i], spacing * i + secondSpace + 50, 1);
                        } else {
                            BattleMonster.drawMonster(context.enemyUnits[i], g, BattleMonster.loadSprite(context.enemyUnits[i].templateIndex, context), context.slotWidth[i] + cpsX - context.slotHeight[i], spacing * i + secondSpace + 50, 1);
                        }
                        context.enemyUnits[i].frameWidth = AnimationData.getFrameSize(BattleMonster.loadSprite(context.enemyUnits[i].templateIndex, context), context.enemyUnits[i].frameStart, context.enemyUnits[i].frameIndex)[0];
                        context.enemyUnits[i].frameHeight = AnimationData.getFrameSize(BattleMonster.loadSprite(context.enemyUnits[i].templateIndex, context), context.enemyUnits[i].frameStart, context.enemyUnits[i].frameIndex)[1];
                        context.enemyUnits[i].posX = context.slotWidth[i] + cpsX;
                        context.enemyUnits[i].posY = spacing * i + secondSpace + 45;

                        if (context.enemyUnits[i] == context.otherUnit) {
                            context.targetDrawX = context.slotWidth[i] + cpsX - context.slotHeight[i];
                            context.targetDrawY = spacing * i + secondSpace + 50;
                        }
                    }
                }

                if (context.activeBlock != null && context.activeBlock.actState == 6 && context.activeBlock.moveRoute != null) {
                    context.activeBlock.moveRoute.draw(g);
                }
                if (context.otherUnit != null && context.otherUnit.actState == 6 && context.otherUnit.moveRoute != null) {
                    context.otherUnit.moveRoute.draw(g);
                }
            }

            // The helper copy is always drawn on row 1 using slotY[1]. Its x is hOfst + 50 -
            // mpDrain, so it slides right as mpDrain shrinks.
            if (selectedTarget != null) {
                int hh = spacing * 1 + secondSpace + 50;
                BattleMonster spr = selectedTarget;
                AnimationData sprite = BattleMonster.loadSprite(selectedTarget.templateIndex, context);
                int x = hOfst + 50 - context.mpDrain;
                BattleMonster.drawMonster(spr, g, sprite, context.slotY[1] + x, hh, -1);
            }

            // The selection overlay puts one icon per ally at the bottom left and one per enemy
            // reserve at the top right. The first countAlive icons use the living cell, and the
            // rest use cell 1.
            if (context.stage == 1) {
                int j = view.getHeight() - 80;
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, context.frameImage, 0, j, 13, 13, 0);
                int numEnemies = context.allyUnits.size();
                int enemiesAlive = countAlive(context.allyUnits);
                int i = 0;
                for (; i < numEnemies; i++) {
                    if (i < enemiesAlive) {
                        // A new random index is drawn for each icon, so any living icon may bob by
                        // one pixel on a given frame.
                        int chosen = GraphicsUtil.randomIndex(GameScreen.random, enemiesAlive);
                        GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, context.aliveIconImage, i * 12 + 13, j + (i == chosen ? GameScreen.globalTick / 3 % 2 : 0), 12, 12, 0);
                    } else {
                        GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, context.aliveIconImage, i * 12 + 13, j, 12, 12, 1);
                    }
                }

                j = GameScreen.canvas.getWidth() - 13;
                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, context.frameImage, j, 5, 13, 13, 1);
                numEnemies = context.dirtyUnits.size();
                enemiesAlive = countAlive(context.dirtyUnits);

                for (i = 0; i < numEnemies; i++) {
                    if (i < enemiesAlive) {
                        int chosen = GraphicsUtil.randomIndex(GameScreen.random, enemiesAlive);
                        GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, context.aliveIconImage, j - (i + 1) * 12, 5 + (i == chosen ? GameScreen.globalTick / 3 % 2 : 0), 12, 12, 0);
                    } else {
                        GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, context.aliveIconImage, j - (i + 1) * 12, 5, 12, 12, 1);
                    }
                }

                selectedSlot = context.counter;
                // Screen 88 is the target cursor opened by openCommandMenu. It marks
                // context.slotIndex on the side chosen by isInverted. Any other screen shows the
                // selection cursor at counter.
                if (GameScreen.screenState != 88) {
                    int ht;
                    BattleMonster mob;
                    boolean playerSide = false;
                    if (context.counter < GameScreen.levelLimit) {
                        AnimationData sprite = BattleMonster.loadSprite(context.leftButtons[context.counter].templateIndex, context);
                        mob = context.leftButtons[context.counter];
                        playerSide = true;
                        int s[] = AnimationData.getFrameSize(sprite, mob.frameStart, mob.frameIndex);
                        ht = s[1];
                    } else {
                        playerSide = false;
                        AnimationData sprite = BattleMonster.loadSprite(context.enemyUnits[context.counter - GameScreen.levelLimit].templateIndex, context);
                        mob = context.enemyUnits[context.counter - GameScreen.levelLimit];
                        int s[] = AnimationData.getFrameSize(sprite, mob.frameStart, mob.frameIndex);
                        ht = s[1];
                    }
                    int slotA = 0, postA = 0;

                    if (selectedSlot < GameScreen.levelLimit) {
                        slotA = 2;
                        // The pointer bobs 2 pixels every 6 ticks until a unit is chosen, then
                        // stays still. postA places it ht / 2 + 10 pixels above the row's draw
                        // point.
                        j = hOfst + 10 + (context.slotsLocked ? 0 : GameScreen.globalTick / 6 % 2 * 2);
                        postA = selectedSlot * spacing + secondSpace + 50 - ht / 2 - 10;
                    } else {
                        slotA = 0;
                        j = cpsX - 15 - 10 - (context.slotsLocked ? 0 : GameScreen.globalTick / 6 % 2 * 2);
                        postA = (context.counter - GameScreen.levelLimit) * spacing + secondSpace + 50 - ht / 2 - 10;
                    }

                    GraphicsUtil.drawImageAt(g, slotA, GameScreen.fingerImage, j + cursorNudge, postA, 0, 0, GameScreen.fingerImage.getWidth(), GameScreen.fingerImage.getHeight(), 0);
                    // The command wheel is drawn only for a player unit that has been picked. It
                    // is passed the highlighted label, slotLabels[spawnCount].
                    if (context.counter < GameScreen.levelLimit && context.slotsLocked) {
                        drawCommandMenu(g, j, postA, context.slotLabels[context.spawnCount]);
                    }
                    context.drawCharacterInfo(g, mob, playerSide ? -1 : 1, null);
                    g.setColor(clr);
                    // The extra arrow shows only while the cursor rests on a player unit that can
                    // still act, next to the pointer and 9 pixels higher.
                    if (!context.slotsLocked && context.counter < GameScreen.levelLimit && !context.leftButtons[context.counter].isDead && canAct(context.leftButtons[context.counter])) {
                        Image arrow = context.arrowImage;
                        int arrowX = GameScreen.fingerImage.getWidth() + (j + cursorNudge);
                        postA -= 9;
                        GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, arrow, arrowX, postA, 14, 21, GameScreen.globalTick / 3 % 2);
                    }
                    GameScreen.drawCornerIcons(g, true, true);
                } else {
                    // isInverted false means the target cursor is on the player's own row, so only
                    // the pointer and the unit's info are drawn.
                    if (!context.isInverted) {
                        int s[] = AnimationData.getFrameSize(BattleMonster.loadSprite(context.leftButtons[context.slotIndex].templateIndex, context), context.leftButtons[context.slotIndex].frameStart, context.leftButtons[context.slotIndex].frameIndex);
                        int ht = s[1];
                        int postA = context.slotIndex * spacing + secondSpace + 50 - ht / 2 - 10;
                        GraphicsUtil.drawImageAt(g, 2, GameScreen.fingerImage, hOfst + 15 + cursorNudge, postA, 0, 0, GameScreen.fingerImage.getWidth(), GameScreen.fingerImage.getHeight(), 0);
                        context.drawCharacterInfo(g, context.leftButtons[context.slotIndex], -1, null);
                    } else {
                        int s[] = AnimationData.getFrameSize(BattleMonster.loadSprite(context.enemyUnits[context.slotIndex].templateIndex, context), context.enemyUnits[context.slotIndex].frameStart, context.enemyUnits[context.slotIndex].frameIndex);
                        int hh = s[1];
                        j = cpsX - 15 - 20;
                        int postA = context.slotIndex * spacing + secondSpace + 50 - hh / 2 - 10;
                        GraphicsUtil.drawImageAt(g, 0, GameScreen.fingerImage, j + cursorNudge - GameScreen.globalTick / 6 % 2 * 2, postA, 0, 0, GameScreen.fingerImage.getWidth(), GameScreen.fingerImage.getHeight(), 0);
                        context.drawCharacterInfo(g, context.enemyUnits[context.slotIndex], 1, null);
                        String tb = "";
                        // Here elementAdvantage gets the active unit first, so 1 means the
                        // player's unit counters the target. That gives "种族相克" with an up arrow;
                        // -1 gives "种族被克" with a down arrow.
                        int activeKind = BattleMonster.getMonsterBonus(context.activeBlock.templateIndex, context);
                        int targetKind = BattleMonster.getMonsterBonus(context.enemyUnits[context.slotIndex].templateIndex, context);
                        int advantage = elementAdvantage(activeKind, targetKind);
                        switch (advantage) {
                            case -1:
                                tb = "种族被克";
                                break;
                            case 1:
                                tb = "种族相克";
                                break;
                            default:
                                break;
                        }
                        if (advantage != 0) {
                            int hl = GameCanvas.smallFont.getHeight();
                            int wd = GameCanvas.smallFont.stringWidth(tb) + 7;
                            int px = j - (wd - GameScreen.fingerImage.getWidth()) / 2;
                            GameScreen.drawPanel(g, px - 2, postA - hl - 2, wd + 2, hl + 2, 0, 0, 0, 0, 0, 0, 2, 2, false, false, 0);
                            g.setColor(255, 255, 255);
                            g.drawString(tb, px, postA - hl, 0);
                            if (advantage == 1) {
                                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.upArrowImage, px + wd - 7, postA - hl, 7, 9, GameScreen.globalTick / 3 % 2);
                            } else if (advantage == -1) {
                                GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.downArrowImage, px + wd - 7, postA - hl, 7, 9, GameScreen.globalTick / 3 % 2);
                            }
                        }
                    }
                }
            } else if (context.stage == 8 || context.stage == 9) {
                // Outside selection, stages 8 and 9 draw only the moving bottom panel, idleTicks
                // pixels tall and anchored to the bottom edge.
                GameScreen.drawPanel(g, 0, GameScreen.canvas.getHeight() - context.idleTicks, GameScreen.canvas.getWidth(), context.idleTicks, 0, 0, 0, 0, 0, 0, 2, 2, true, false, 0);
            }
        }
    }

    /**
     * Locks the cursor on this unit and builds the seven command labels. Their order has to match
     * the cells of commandIconsImage and the rows of slotOffsets, and spawnCount 0 highlights the
     * first one.
     */
    void selectActor(BattleMonster unit) {
        context.activeBlock = unit;
        BattleMonster.resetAction(context.activeBlock);
        context.slotsLocked = true;
        context.slotLabels = new String[]{ //战斗时光标可移动的选项
                "普通攻击", "特技攻击", "收服", "战士替换", "物品行囊", "人物状态", "逃跑"
        };
        context.spawnCount = 0;
    }

    void drawCommandMenu(Graphics g, int basex, int basey, String title) {
        int ww = GameScreen.canvas.getWidth();
        int hh = GameScreen.canvas.getHeight();
        // The wheel is centred across the screen. Vertically it is centred in the area above
        // bottomMargin and then pushed down by its own height: hh 320, margin 80 and image height
        // 60 give (240 - 60) / 2 + 60 = 150.
        int width = context.commandMenuImage.getWidth();
        int wd = (ww - width) / 2;
        int ht = ((hh - context.bottomMargin) - context.commandMenuImage.getHeight()) / 2;
        ht += context.commandMenuImage.getHeight();
        // The wheel stays hidden while the target cursor (screen 88) is open, even though
        // slotsLocked is still true.
        if (GameScreen.screenState == 88) {
            return;
        }
        g.drawImage(context.commandMenuImage, wd, ht, 0);
        // Label i uses icon cell i at slotOffsets[i], so slotLabels may hold at most seven
        // entries. The highlight frame is drawn 2 pixels up and left, using the cursor cell
        // numbered spawnCount.
        for (byte i = 0; i < context.slotLabels.length; i++) {
            GraphicsUtil.drawSpriteCell(view, g, context.commandIconsImage, wd + slotOffsets[i][0], ht + slotOffsets[i][1], 16, 16, i);
            if (i == context.spawnCount) {
                GraphicsUtil.drawSpriteCell(view, g, context.commandCursorImage, (wd - 2) + slotOffsets[i][0], (ht - 2) + slotOffsets[i][1], 20, 20, context.spawnCount);
            }
        }

    }

    /**
     * Seven x, y offsets from the wheel image's top-left corner. They form an arc that rises from
     * row 0 to row 3 and falls back by row 6.
     */
    private static int[][] slotOffsets = {
            {
                    -18, 25
            }, {
            -9, 3
    }, {
            10, -10
    }, {
            31, -17
    }, {
            52, -10
    }, {
            71, 3
    }, {
            81, 25
    }
    };

    /**
     * Only the confirm keys react. They hand action 9 to the view through pendingAction.
     */
    void handleSubMenuKey(int keyCode) {
        switch (keyCode) {
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                view.pendingAction = 9;
                break;
            default:
                break;
        }
    }

    void executeCommand() {
        // Here counter is read as a command number: 0 attacks, 1 opens skills, 2 and 5 open the
        // inventory, 3 opens swaps and 4 escapes. This order differs from the wheel labels.
        switch (context.counter) {
            case 0:
                // startTransition comes before playerAttack, so the panel starts rising while the
                // attack is already queued.
                startTransition();
                playerAttack();
                break;

            case 1:
                if (context.activeBlock.skillCount <= 0) {
                    GameScreen.showMessage("目前暂无特技", null);
                } else {
                    openSkillMenu();
                }
                break;

            case 2:
                context.openInventory();
                break;

            case 3:
                openSwapMenu();
                break;

            case 4:
                if (!GameScreen.confirmPending) {
                    GameScreen.showConfirm("是否确定逃跑？");
                } else {
                    GameScreen.confirmPending = false;
                    tryEscape();
                }
                break;

            case 5:
                context.openInventory();
                // Opens the inventory with row 1 preselected. mode 1 is set only when slotsFor
                // finds at least one slot for that item.
                GameScreen.itemSelection.selectedIndex = 1;
                int itemId = GameScreen.itemSelection.itemIds[GameScreen.itemSelection.selectedIndex];
                Vector slots = context.slotsFor(itemId);
                if (slots != null && slots.size() > 0) {
                    GameScreen.itemSelection.mode = 1;
                    GameScreen.itemSelection.itemIndex = 0;
                }
                break;

            default:
                break;
        }
    }

    void tryEscape() {
        // A fixed battle (gameWon) refuses escape and still costs the turn. Otherwise a roll of 50
        // or less escapes.
        int roll = GraphicsUtil.randomIndex(GameScreen.random, 100);
        if (context.gameWon) {
            context.logMessage("固定战斗中不能逃脱！");
            setPhase(2, -1);
            markAllActed(context.leftButtons);
            advanceTurn();
        } else if (roll <= 50) {
            // The game loop releases the battle on its next tick, so no frame reads it half released.
            GameScreen.screenState = GameScreen.STATE_ESCAPED;
            context.logMessage("逃跑成功");
        } else {
            // A failed escape costs the whole player turn in the same way as the fixed-battle
            // refusal.
            context.logMessage("逃跑失败!");
            setPhase(2, -1);
            markAllActed(context.leftButtons);
            advanceTurn();
        }
    }

    //一方全部行动完毕后结算状态并切换回合，返回是否进入下一阶段
    boolean advanceTurn() {
        boolean changed = false;
        // visible is true during the player's half of the round. Once every player unit has acted,
        // play passes to the enemy half and the acted flags of both sides are cleared.
        if (context.visible) {
            if (allActed(context.leftButtons)) {
                context.visible = false;
                resetActed(context.leftButtons);
                resetActed(context.enemyUnits);
                for (int i = 0; i < context.leftButtons.length; i++) {
                    if (context.leftButtons[i] != null) {
                        // A buff that reaches 0 turns is removed and refreshStats recomputes the
                        // unit's base values.
                        if (context.leftButtons[i].buffSkill != null) {
                            context.leftButtons[i].buffSkill.turns--;
                            if (context.leftButtons[i].buffSkill.turns <= 0) {
                                context.leftButtons[i].buffSkill = null;
                                BattleMonster.refreshStats(context.leftButtons[i]);
                            }
                        }
                        // The status is decremented, then applied, then removed at 0. A sleep with
                        // 2 turns drops to 1 and stays, then drops to 0, is applied once more and
                        // is removed.
                        if (context.leftButtons[i].statusSkill != null) {
                            context.leftButtons[i].statusSkill.turns--;
                            applyEffect(context.leftButtons[i], context.leftButtons[i].statusSkill);
                            if (context.leftButtons[i].statusSkill.turns <= 0) {
                                context.leftButtons[i].statusSkill = null;
                            }
                        }
                    }
                }
                changed = true;
            }
        } else if (allActed(context.enemyUnits)) {
            // Every enemy has acted, so enemy buffs and statuses tick down in the same way the
            // player's do in the other branch.
            resetActed(context.leftButtons);
            resetActed(context.enemyUnits);
            for (int i = 0; i < context.enemyUnits.length; i++) {
                if (context.enemyUnits[i] != null) {
                    if (context.enemyUnits[i].buffSkill != null) {
                        context.enemyUnits[i].buffSkill.turns--;
                        if (context.enemyUnits[i].buffSkill.turns <= 0) {
                            context.enemyUnits[i].buffSkill = null;
                            BattleMonster.refreshStats(context.enemyUnits[i]);
                        }
                    }
                    if (context.enemyUnits[i].statusSkill != null) {
                        context.enemyUnits[i].statusSkill.turns--;
                        applyEffect(context.enemyUnits[i], context.enemyUnits[i].statusSkill);
                        if (context.enemyUnits[i].statusSkill.turns <= 0) {
                            context.enemyUnits[i].statusSkill = null;
                        }
                    }
                }
            }
            // Play returns to the player only if some player unit can act. Otherwise it stays on
            // the enemy half and returns true, so update runs advanceTurn again with the enemy
            // half still active.
            if (!allActed(context.leftButtons)) {
                context.visible = true;
            } else {
                context.visible = false;
                changed = true;
            }
        } else {
            // Enemies still have moves, so one enemy action is queued. true stops update from
            // opening player selection.
            runEnemyTurn();
            changed = true;
        }
        return changed;
    }

    void startControl(boolean win) {
        // sessionId 100 sets how many updateControlAttempt calls pass before the result. repaint
        // and serviceRepaints force screen 34 to paint before the message appears.
        context.sessionId = 100;
        context.gameOver = win;
        GameScreen.screenState = 34;
        view.repaint();
        view.serviceRepaints();
        GameScreen.showMessage("开始控制", null);
        startTransition();
    }

    void drawControlProgress(Graphics g) {
        if (context.background != null) {
            g.drawImage(context.background, (GameScreen.canvas.getWidth() - context.background.getWidth()) / 2, 0, 0);
        } else {
            context.drawCheckerboard(g);
        }
        // The 100-by-100 box is centred, and the title panel sits 5 pixels above it.
        int boxX = view.getWidth() - 100 >> 1;
        int boxY = view.getHeight() - 100 >> 1;
        GameScreen.drawPanel(g, boxX, boxY, 100, 100, 0, 0, 0, 0, 0, 0, 2, 2, true, false, 0);
        g.setColor(255, 255, 255);
        int titleW = GameCanvas.smallFont.stringWidth("正在控制") + 44;
        int titleH = GameCanvas.smallFont.getHeight() + 20;
        int titleX = view.getWidth() - titleW >> 1;
        int titleY = boxY - titleH - 5;
        GameScreen.drawPanel(g, titleX, titleY, titleW, titleH, 0, 0, 0, 0, 0, 0, 2, 2, true, false, 0);
        GraphicsUtil.drawClippedShadowText(g, "正在控制", titleX + 17 + 5, titleY + 10, 205, 251, 237, 31, 93, 75, GameCanvas.smallFont, 0);
        AnimationData sprite = BattleMonster.loadSprite(context.otherUnit.templateIndex, context);
        int frameW = AnimationData.getFrameSize(sprite, 0, 0)[0];
        int frameH = AnimationData.getFrameSize(sprite, 0, 0)[1];
        int centerX = view.getWidth() >> 1;
        int centerY = boxY + 70;
        int shakeX = 0;
        int shakeY = 0;
        //控制进行中目标随机抖动
        if (context.sessionId / 5 > 1) {
            shakeX = GraphicsUtil.randomIndex(GameScreen.random, context.sessionId / 5);
            shakeY = GraphicsUtil.randomIndex(GameScreen.random, context.sessionId / 5);
        }
        AnimationData.drawFrame(sprite, g, shakeX + centerX, centerY + shakeY, frameW, frameH, true);
    }

    void updateAnimation() {
        // Ends after three times the frame count of sequence 0: 8 frames end on tick 24.
        // drawBackground uses frameTick modulo the count, so the animation loops three times.
        frameTick++;
        if (frameTick >= AnimationData.getFrameCount(effectAnimation, 0) * 3) {
            AnimationData.unload(effectAnimation);
            GameScreen.goBack();
            context.winBattle();
        }

    }

    void startAnimation() {
        // Loading the animation and resetting frameTick must come before screen 104 opens, because
        // updateAnimation and drawBackground read both.
        effectAnimation = new AnimationData("/daoguang.ani");
        frameTick = 0;
        String s = String.valueOf(String.valueOf(GameScreen.screenState)).concat("@0");
        GameScreen.history.addElement(s);
        GameScreen.screenState = 104;
    }

    void drawBackground(Graphics g) {
        int clr = g.getColor();
        // Each frame flips at random between a black and a white backdrop behind the same
        // animation frame, which makes the screen flash.
        int r = GraphicsUtil.randomIndex(GameScreen.random, 2);
        switch (r) {
            default:
                break;
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, view.getWidth(), view.getHeight());
                AnimationData.drawFrame(effectAnimation, g, view.getWidth() >> 1, view.getHeight() >> 1, 0, frameTick % AnimationData.getFrameCount(effectAnimation, 0), false);
                break;
            case 1:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, view.getWidth(), view.getHeight());
                AnimationData.drawFrame(effectAnimation, g, view.getWidth() >> 1, view.getHeight() >> 1, 0, frameTick % AnimationData.getFrameCount(effectAnimation, 0), false);
                break;
        }
        g.setColor(clr);
    }

    /**
     * mode picks what the target cursor does: 0 is a normal attack, 1 a targeted skill and 2 a
     * control attempt. enemySide true targets enemy slots. The first occupied slot is selected, so
     * that side must have at least one unit.
     */
    void openCommandMenu(int mode, boolean enemySide) {
        context.isInverted = enemySide;
        context.cursorSlot = mode;
        String s = String.valueOf(String.valueOf(GameScreen.screenState)).concat("@0");
        GameScreen.history.addElement(s);
        GameScreen.screenState = 88;
        // handleKey reads cursorSlot and isInverted later. The scan below stops at the first
        // occupied slot on the chosen side.
        context.slotIndex = 0;
        if (context.isInverted) {
            while (context.enemyUnits[context.slotIndex] == null) {
                context.slotIndex++;
            }
        } else {
            while (context.leftButtons[context.slotIndex] == null) {
                context.slotIndex++;
            }
        }

    }

    public boolean rollHit(ItemTable item, BattleMonster monster) {
        // Chance for items 160 to 163 is a base of 30, 46, 62 or 78 minus 16 per tier, plus 30,
        // minus 3 per tenth of HP remaining. Item 161 on tier 1 at half HP gives 30 + 30 - 15 =
        // 45.
        int chance = 30;
        int tier = BattleMonster.getMonsterLevel(monster.templateIndex, context);
        switch (item.index) {
            case 160:
                chance = 30 - tier * 16;
                break;
            case 161:
                chance = 46 - tier * 16;
                break;
            case 162:
                chance = 62 - tier * 16;
                break;
            case 163:
                chance = 78 - tier * 16;
                break;
            default:
                break;
        }
        chance += 30;
        chance = chance - monster.hp * 100 / monster.maxHp / 10 * 3;
        // The result is clamped to 2 through 98. A unit above level 50 that still has more than
        // two thirds of its HP gets a fixed chance of 3.
        if (chance <= 0) {
            chance = 2;
        } else if (chance >= 100) {
            chance = 98;
        }
        if (monster.level > 50) {
            if (monster.hp > monster.maxHp / 3 * 2) {
                chance = 3;
            }
        }
        int roll = GraphicsUtil.randomIndex(GameScreen.random, 100);
        if (roll <= chance) {
            return true;
        }
        return false;
    }

    void reduceEnergy(BattleMonster m, int amount) {
        // MP bottoms out at 0.
        m.mp = m.mp - amount;
        if (m.mp < 0) {
            m.mp = 0;
        }

    }


    //技能战斗
    int[][] skillChoices;

    void openSkillMenu() {
        // The counting pass and the filling pass below use the same tests, so the rows written
        // match sz. Row 0 is the active unit's own skill, and helper rows follow from 1, as
        // applySkill expects.
        int sz = 0;
        context.listSelection = 0;
        String s = String.valueOf(String.valueOf(GameScreen.screenState)).concat("@0");
        GameScreen.history.addElement(s);
        GeneralMenuScreen.wrappedLines = null;
        int pendingCount = context.activeBlock.pendingSkills.size();
        for (byte i = 0; i < pendingCount; i++) {
            int idt[] = (int[]) context.activeBlock.pendingSkills.elementAt(i);
            int f = idt[0];
            int si = idt[1];
            // Each pendingSkills pair {templateIndex, sbid} is matched against activeBlocks. The
            // scan stops at the first helper whose first skill id is 0 or less, and skills whose
            // type is 26 to 32 are left out.
            for (byte j = 0; j < context.activeBlocks.size(); j++) {
                BattleMonster helper = (BattleMonster) context.activeBlocks.elementAt(j);
                if (helper.skillSlots[0][0] > 0) {
                    //技能类型在26-32之间的不计入
                    int k = Wave.getWaveSpeed(helper.skillSlots[0][0], context);
                    if (k < 26 || k > 32) {
                        if (helper.templateIndex == f &&
                                helper.sbid == si) {
                            if (helper.skillSlots[0][0] != -1) {
                                sz++;
                            }
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
        }
        if (context.activeBlock.skillSlots[0][0] != -1) {
            int k = Wave.getWaveSpeed(context.activeBlock.skillSlots[0][0], context);
            if (k < 26 || k > 32) {
                sz++;
            }
        }
        skillChoices = new int[sz][3];
        // An empty list still opens screen 19. handleMenuKey ignores every key except back while
        // size is 0.
        if (sz <= 0) {
            GameScreen.screenState = 19;
            return;
        }
        skillChoices[0][0] = context.activeBlock.skillSlots[0][0];
        skillChoices[0][1] = context.activeBlock.skillSlots[0][1];
        skillChoices[0][2] = context.activeBlock.skillSlots[0][2];
        int row = 1;

        for (byte i = 0; i < pendingCount; i++) {
            int idt[] = (int[]) context.activeBlock.pendingSkills.elementAt(i);
            int f = idt[0];
            int si = idt[1];
            for (byte j = 0; j < context.activeBlocks.size(); j++) {
                BattleMonster helper = (BattleMonster) context.activeBlocks.elementAt(j);
                if (helper.skillSlots[0][0] > 0) {
                    int k = Wave.getWaveSpeed(helper.skillSlots[0][0], context);
                    if (k < 26 || k > 32) {
                        if (helper.templateIndex == f &&
                                helper.sbid == si) {
                            if (helper.skillSlots[0][0] != -1) {

                                skillChoices[row][0] = helper.skillSlots[0][0];
                                skillChoices[row][1] = helper.skillSlots[0][1];
                                skillChoices[row][2] = helper.skillSlots[0][2];
                                row++;
                            }
                            break;

                        }
                    }
                } else {
                    break;
                }
            }
        }
        GameScreen.screenState = 19;
    }

    void handleKey(int keyCode) {
        BattleMonster[] team = null;
        // The cursor moves over the row chosen in openCommandMenu. The up and down loops need at
        // least one occupied slot on that side.
        if (context.isInverted) {
            team = context.enemyUnits;
        } else {
            team = context.leftButtons;
        }
        switch (keyCode) {//左右移动目标模块
            case KeyCodes.KEY_RIGHT_SOFT:
                GameScreen.goBack();
                break;

            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                // Moving up wraps below 0 to levelLimit - 1 and keeps going until it reaches an
                // occupied slot. Moving down works the same way in the other direction.
                context.slotIndex--;
                if (context.slotIndex < 0) {
                    context.slotIndex = GameScreen.levelLimit - 1;
                }
                for (; team[context.slotIndex] == null; ) {
                    context.slotIndex--;
                    if (context.slotIndex < 0) {
                        context.slotIndex = GameScreen.levelLimit - 1;
                    }
                }
                break;

            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                context.slotIndex++;
                if (context.slotIndex >= GameScreen.levelLimit) {
                    context.slotIndex = 0;
                }
                for (; team[context.slotIndex] == null; ) {
                    context.slotIndex++;
                    if (context.slotIndex >= GameScreen.levelLimit) {
                        context.slotIndex = 0;
                    }
                }
                break;

            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                // The chosen unit becomes otherUnit before the mode branch, so attacks, skills and
                // control all read the target from there.
                context.otherUnit = team[context.slotIndex];
                switch (context.cursorSlot) {//用光标选择的位置判断功能
                    // An attack closes the cursor, starts hiding the panel and queues the hit.
                    // skillChoices is dropped because no skill is involved.
                    case 0:
                        GameScreen.goBack();
                        setPhase(2, -1);
                        playerAttack();
                        skillChoices = null;
                        break;

                    case 1:
                        useTargetedSkill();
                        break;
                    case 2:
                        skillChoices = null;
                        // Fixed battles refuse control. Otherwise the cursor closes and the
                        // success roll is passed through getInfoPanel to startControl.
                        if (context.gameWon) {
                            GameScreen.showMessage("只能控制野生怪物！", null);
                        } else {
                            GameScreen.goBack();
                            boolean success = context.rollSuccess(null, context.otherUnit);
                            context.getInfoPanel().startControl(success);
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

    void useTargetedSkill() {
        int idx = skillChoices[context.listSelection][0];
        int lv = skillChoices[context.listSelection][1];
        int req = Wave.getManaCost(idx, context);
        // A skill costs getManaCost MP. The target list holds only the unit chosen with the
        // cursor. The two goBack calls close both the cursor and the skill menu.
        if (req <= context.activeBlock.mp) {
            context.buttonList = new BattleMonster[1];
            context.buttonList[0] = context.otherUnit;
            applySkill(idx, lv, context.activeBlock, context.buttonList, context.listSelection);
            reduceEnergy(context.activeBlock, req);
            GameScreen.goBack();
            GameScreen.goBack();
            skillChoices = null;
            setPhase(2, context.listSelection);
            return;
        }
        // Without enough MP, a single goBack leaves the cursor, which returns to the skill menu,
        // and the message is shown there.
        GameScreen.goBack();
        GameScreen.showMessage("战士内力不够!", null);
    }

    void castSelectedSkill(boolean single) {
        int req = Wave.getManaCost(skillChoices[context.listSelection][0], context);
        // Whole-side skills have no cursor screen, so one goBack closes the skill menu.
        // collectTeam(single) picks the enemy row for true and the player row for false.
        if (req <= context.activeBlock.mp) {
            context.buttonList = collectTeam(single);
            applySkill(skillChoices[context.listSelection][0], skillChoices[context.listSelection][1], context.activeBlock, context.buttonList, context.listSelection);
            reduceEnergy(context.activeBlock, req);
            GameScreen.goBack();
            skillChoices = null;
            setPhase(2, context.listSelection);
            return;
        }
        GameScreen.goBack();
        GameScreen.showMessage("战士内力不够!", null);
    }

    void handleListKey(int keyCode) {
        // An empty list ignores every key, including the back key.
        int c = context.allyUnits.size();
        if (c <= 0) {
            return;
        }
        switch (keyCode) {
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                context.listSelection--;
                if (context.listSelection < 0) {
                    context.listSelection = c - 1;
                }
                return;

            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                context.listSelection++;
                if (context.listSelection >= c) {
                    context.listSelection = 0;
                }
                return;

            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                openStatusMenu();
                return;

            case KeyCodes.KEY_RIGHT_SOFT:
                GameScreen.goBack();
                return;

            default:
                return;
        }
    }

    /**
     * row is the one picked in skillChoices. Row 0 is the caster's own skill and is queued as
     * action 6. Rows from 1 up are helper skills, queued as action 10 with the helper found
     * through pendingSkills[row - 1].
     */
    void applySkill(int idx, int level, BattleMonster caster, BattleMonster[] targets, int row) {

        // The caster's seven values are taken once and reused for every target, while each
        // target's values are computed inside the loop.
        int[] casterStats = computeStats(caster);
        int activeHp = casterStats[0];
        int activeAtk = casterStats[1];
        int activeDef = casterStats[2];
        int activeSpd = casterStats[3];
        int activeMat = casterStats[4];
        int activeLuk = casterStats[5];
        int activeMdf = casterStats[6];
        int n = targets.length;
        int[] results = new int[n];
        StatusEffect[] effects = new StatusEffect[n];

        BattleAction ds = new BattleAction();
        int sz = 6;
        if (row > 0) {
            sz = 10;
        }
        ds.kind = sz;
        // Searches activeBlocks for the helper named by pendingSkills[row - 1] and builds a fresh
        // BattleMonster from its template and level, with idx as its first skill. If nothing
        // matches, helper stays null and update casts the skill directly.
        if (row > 0) {//副将技能：找到对应的副将
            int[] helperIds = (int[]) caster.pendingSkills.elementAt(row - 1);
            int id = helperIds[0];
            int lv = helperIds[1];
            for (int i = 0; i < context.activeBlocks.size(); ++i) {
                BattleMonster m = (BattleMonster) context.activeBlocks.elementAt(i);
                if (m.templateIndex == id && m.sbid == lv) {
                    BattleMonster helperCopy = new BattleMonster(context, m.templateIndex, m.level, lv);
                    helperCopy.skillSlots[0][0] = idx;
                    ds.helper = helperCopy;
                    break;
                }
            }
        }
        ds.side = -1;
        ds.hpChanges = results;
        ds.skillId = idx;
        ds.skillLevel = level;
        ds.actor = caster;
        // The action is queued before the per-target loop. results is the same array object, so
        // the values filled in below are visible when the queue runs, and effects is attached
        // after the loop.
        context.highScores.addElement(ds);
        for (int i = 0; i < n; i++) {
            BattleMonster b = targets[i];
            int[] targetStats = computeStats(b);
            int targetHp = targetStats[0];
            int targetAtk = targetStats[1];
            int targetDef = targetStats[2];
            int targetSpd = targetStats[3];
            int targetMat = targetStats[4];
            int targetLuk = targetStats[5];
            int targetMdf = targetStats[6];
            // The target index is 1 and the seat comes from context.getSeat for the caster and
            // skill.
            beforeAction(caster, context.getSeat(caster, idx), 1);
            int effectValue = 0;

            // getWaveSpeed gives the effect type: 0 is damage, 1 is a heal and the listed ranges
            // are statuses. Other types leave effectValue at 0 and an empty effect.
            int kind = Wave.getWaveSpeed(idx, context);
            StatusEffect eff = new StatusEffect();
            switch (kind) {
                case 0:
                    effectValue = calcDamage(activeAtk, activeDef, activeSpd, activeLuk, activeMat, activeMdf,
                            BattleMonster.getMonsterBonus(caster.templateIndex, context), targetAtk, targetDef, targetSpd, targetLuk, targetMat, targetMdf,
                            BattleMonster.getMonsterBonus(b.templateIndex, context), idx, level);
                    // Damage is stored as a negative HP change. If it would drop the target to 0
                    // or below, for example targetHp 50 and damage 60, queueSwitch(1, b) queues
                    // the enemy replacement right after this skill.
                    eff.type = kind;
                    eff.amount = -1 * effectValue;
                    eff.percent = -1 * effectValue;
                    if (eff.amount + targetHp <= 0 && queueSwitch(1, b)) {
                    }
                    break;
                case 1:
                    // The heal is a share of the target's maxHp: maxHp 300, bonus 20 and level 2
                    // give 30 * 20 / 10 * 2 = 120. It is stored positive.
                    effectValue = b.maxHp / 10 * Wave.getWaveBonus(idx, context) / 10 * level;
                    eff.type = kind;
                    eff.amount = effectValue;
                    eff.percent = effectValue;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    eff.type = kind;
                    // turns and amount here are what advanceTurn and applyEffect use later, the
                    // duration and the per-turn strength.
                    eff.turns = Wave.getWaveSize(idx, context);
                    eff.amount = Wave.getWaveCost(idx, context);
                    int lv = Wave.getWaveLevel(idx, context);
                    // Kinds 2 to 25, other than 11 to 14, are status skills. The effect is active
                    // only if the roll is at most getWaveLevel and canTakeStatus accepts it. Damage
                    // is only added when the effect landed and the bonus is positive.
                    if ((GraphicsUtil.randomIndex(GameScreen.random, 100) <= lv)) {
                        eff.active = true;
                    } else {
                        eff.active = false;
                    }
                    if (eff.active) {
                        boolean r = BattleMonster.canTakeStatus(b, kind);
                        if (!r) {
                            eff.active = false;
                        }
                    }
                    if (eff.active) {
                        if (Wave.getWaveBonus(idx, context) > 0) {
                            effectValue = -1 * calcDamage(activeAtk, activeDef, activeSpd, activeLuk, activeMat, activeMdf,
                                    BattleMonster.getMonsterBonus(caster.templateIndex, context), targetAtk, targetDef, targetSpd, targetLuk, targetMat, targetMdf,
                                    BattleMonster.getMonsterBonus(b.templateIndex, context), idx, level);
                            eff.percent = effectValue;
                            if (targetHp + effectValue <= 0 && queueSwitch(1, b)) {
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Runs for every target, including heals, and adds context.calcDamage's value to the
            // caster's effectList total.
            addPendingChange(caster, context.calcDamage(caster, effectValue, b));
            results[i] = effectValue;
            effects[i] = eff;
        }

        // effects is attached only after the loop has filled it, and hpChanges is the same results
        // array that was assigned earlier.
        ds.effects = effects;
        ds.hpChanges = results;
    }

    //我方普通攻击
    BattleAction buildPlayerAttack(int targetHp, int targetAtk, int targetDef, int targetSpd, int targetLuck, int targetMagAtk, int targetKind) {

        // stats[5] is the attacker's luck, passed to calcDamageRange as its luck argument. The
        // target's kind is looked up from otherUnit here.
        int[] stats = computeStats(context.activeBlock);
        int activeHp = stats[0];
        int activeAtk = stats[1];
        int activeDef = stats[2];
        int activeSpd = stats[3];
        int activeMat = stats[4];

        int[] hit = calcDamageRange(activeAtk, activeDef, activeSpd, stats[5], activeMat,
                BattleMonster.getMonsterBonus(context.activeBlock.templateIndex, context), targetAtk, targetDef, targetSpd, targetLuck, targetMagAtk,
                BattleMonster.getMonsterBonus(context.otherUnit.templateIndex, context));

        // Skills 49 and 50 on the target can each reduce the hit to 1 with no critical, at 20 and
        // 70 percent. Both are checked in turn, so 50 can still trigger after 49 did.
        if (BattleMonster.hasSkill(context.otherUnit, 49)) {//判断虚实术
            if (GraphicsUtil.randomIndex(GameScreen.random, 100) < 20) {
                hit[1] = 0;
                hit[0] = 1;
                context.logMessage(String.valueOf(String.valueOf(context.cardName(context.otherUnit, true))).concat("使用 虚实术 无视物理攻击"));
            }
        }
        if (BattleMonster.hasSkill(context.otherUnit, 50)) {
            if (GraphicsUtil.randomIndex(GameScreen.random, 100) < 70) {
                hit[1] = 0;
                hit[0] = 1;
                GameScreen.showMessage(String.valueOf(String.valueOf(context.cardName(context.otherUnit, true))).concat("使用 幻体术 无视物理攻击"), null);
            }
        }


        BattleAction ds = new BattleAction();
        ds.kind = 1;
        ds.critical = hit[1] != 0;
        ds.side = -1;

        // hpChange is the negative of the damage.
        ds.hpChange = hit[0] * -1;
        ds.skillId = -1;
        ds.skillLevel = -1;
        ds.actor = context.activeBlock;
        context.highScores.addElement(ds);

        // The damage total is added to effectList under the attacking unit.
        addPendingChange(context.activeBlock, context.calcDamage(context.activeBlock, hit[0], context.otherUnit));
        return ds;
    }

    //返回{体力, 攻击, 防御, 速度, 魔攻, 幸运, 魔防}
    public int[] computeStats(BattleMonster unit) {
        // The helper bonus below depends on context.listSelection, the row picked in the skill
        // menu. It applies to whichever unit is passed in, enemies included.
        int hp = unit.hp;
        int atk = unit.atk;
        int def = unit.def;
        int spd = unit.spd;
        int magAtk = unit.magAtk;
        int luck = unit.luck;
        int magDef = unit.magDef;
        // Helper bonuses stay 0 unless the helper block below runs. supAtk already holds the
        // weapon's attack before the helper adds to it with +=.
        int supMagAtk = 0, supAtk = 0, supDef = 0, supMagDef = 0, supSpd = 0, supLuck = 0;
        //加上装备栏的属性
        if (unit.equipWeapon != null) {
            // Item stat columns as read here: 2 is attack, 3 is magic attack, 4 is defence, 5 is
            // speed, 6 is luck and 7 is magic defence. The first armour slot supplies defence and
            // magic defence, and the second supplies speed and luck.
            int[] itemStats = ItemTable.getStats(unit.equipWeapon, unit.equipWeapon.index, context);
            magAtk += itemStats[3];
            supAtk = 0 + itemStats[2];
        }
        // findSlot turns each sbidSlots entry into an index of equipArmor.
        if (unit.equipArmor != null && unit.sbidSlots.length > 0) {
            int q = BattleMonster.findSlot(unit, unit.sbidSlots[0]);
            if (unit.equipArmor[q] != null) {
                int[] itemStats = ItemTable.getStats(unit.equipArmor[q], unit.equipArmor[q].index, context);
                def += itemStats[4];
                magDef += itemStats[7];
            }
            if (unit.sbidSlots.length > 1) {
                q = BattleMonster.findSlot(unit, unit.sbidSlots[1]);
                if (unit.equipArmor[q] != null) {
                    int[] itemStats = ItemTable.getStats(unit.equipArmor[q], unit.equipArmor[q].index, context);
                    spd += itemStats[5];
                    luck += itemStats[6];
                }
            }
        }
        //加上副将的属性
        if (unit.pendingSkills.size() > 0 && context.listSelection >= 1 && context.listSelection - 1 <= unit.pendingSkills.size() - 1) {
            //当前选中有技能的辅助列
            int idt[] = (int[]) unit.pendingSkills.elementAt(context.listSelection - 1);
            // Each pendingSkills entry adds 10 percent of the helper's attack and magic attack
            // (weapon included) and of its armour defence and magic defence, and 5 percent of its
            // speed and luck. A helper attack of 80 with 2 entries gives 80 * 2 * 10 / 100 = 16.
            int f = idt[0];
            int si = idt[1];
            BattleMonster helper = null;
            for (int j = 0; j < context.activeBlocks.size(); j++) {
                helper = (BattleMonster) context.activeBlocks.elementAt(j);
                if (helper.templateIndex == f &&
                        helper.sbid == si) {
                    break;
                }
                helper = null;
            }
            int helperMagAtk = helper.magAtk;
            int helperAtk = helper.atk;
            if (helper.equipWeapon != null) {
                int[] itemStats = ItemTable.getStats(helper.equipWeapon, helper.equipWeapon.index, context);
                helperMagAtk += itemStats[3];
                helperAtk += itemStats[2];
            }
            int count = unit.pendingSkills.size();
            supMagAtk = helperMagAtk * count * 10 / 100;
            supAtk += helperAtk * count * 10 / 100;
            int armorDef = 0, armorMagDef = 0, armorSpd = 0, armorLuck = 0;
            if (helper.equipArmor != null && helper.sbidSlots.length > 0) {
                int q = BattleMonster.findSlot(helper, helper.sbidSlots[0]);
                if (helper.equipArmor[q] != null) {
                    int[] itemStats = ItemTable.getStats(helper.equipArmor[q], helper.equipArmor[q].index, context);
                    armorDef = itemStats[4] + 0;
                    armorMagDef = itemStats[7] + 0;
                }
                if (helper.sbidSlots.length > 1) {
                    q = BattleMonster.findSlot(helper, helper.sbidSlots[1]);
                    if (helper.equipArmor[q] != null) {
                        int[] itemStats = ItemTable.getStats(helper.equipArmor[q], helper.equipArmor[q].index, context);
                        armorSpd = itemStats[5] + 0;
                        armorLuck = itemStats[6] + 0;
                    }
                }
            }
            supDef = armorDef * count * 10 / 100;
            supMagDef = count * armorMagDef * 10 / 100;
            supSpd = armorSpd * count * 5 / 100;
            supLuck = armorLuck * count * 5 / 100;
        }
        int totalMagAtk = supMagAtk + magAtk;
        int totalAtk = atk + supAtk;
        int totalDef = def + supDef;
        int totalMagDef = magDef + supMagDef;
        int totalSpd = spd + supSpd;
        int totalLuck = luck + supLuck;

        // The first attributeList entry with level 1 raises magic attack by about 20 percent, once
        // only. In the second loop each matching entry applies, so duplicates stack: defence 75
        // gains 7 * 20 / 10 = 14, to 89.
        for (int i = 0; i < context.attributeList.size(); i++) {
            RoleElement a = (RoleElement) context.attributeList.elementAt(i);
            if (a.level == 1) {
                totalMagAtk = totalMagAtk / 10 * 20 / 10 + totalMagAtk;
                break;
            }
        }
        for (int i = 0; i < context.attributeList.size(); i++) {
            RoleElement a = (RoleElement) context.attributeList.elementAt(i);
            switch (a.level) {
                case 0:
                    totalDef += totalDef / 10 * 20 / 10;
                    break;
                case 2:
                    totalSpd += totalSpd / 10 * 30 / 10;
                    break;
                case 5:
                    totalLuck += totalLuck / 10 * 20 / 10;
                    break;
                case 6:
                    totalAtk += totalAtk / 10 * 20 / 10;
                    break;
                case 7:
                    totalMagDef += totalMagDef / 10 * 20 / 10;
                    break;
                default:
                    break;
            }
        }

        int[] stats = new int[7];
        stats[0] = hp;
        stats[1] = totalAtk;
        stats[2] = totalDef;
        stats[3] = totalSpd;
        stats[4] = totalMagAtk;
        stats[5] = totalLuck;
        stats[6] = totalMagDef;
        return stats;

    }

    //敌方行动
    BattleAction buildEnemyAction(int targetHp, int targetAtk, int targetDef, int targetSpd, int targetMagAtk, int targetLuck, int targetMagDef, int targetKind) {

        // otherUnit is the acting enemy and activeBlock is its target.
        int[] stats = computeStats(context.otherUnit);
        int activeHp = stats[0];
        int activeAtk = stats[1];
        int activeDef = stats[2];
        int activeSpd = stats[3];
        int activeMat = stats[4];
        int activeLuk = stats[5];
        int activeMdf = stats[6];

        BattleAction ds = new BattleAction();
        int statusDamage = 0;
        // A unit whose attack outweighs its magic attack leans toward plain attacks. The chance is
        // clamped to 20 to 75: atk 150 and magAtk 50 give 50 + 20 = 70, and a randomIndex(100) + 1
        // below that chooses a plain attack.
        int score = 50 + (activeAtk - activeMat) / 5;
        if (score < 20) {
            score = 20;
        } else if (score > 75) {
            score = 75;
        }

        boolean plainAttack = GraphicsUtil.randomIndex(GameScreen.random, 100) + 1 < score ? true : false;
        // Without skills the enemy always attacks plainly.
        if (context.otherUnit.skillCount <= 0) {
            plainAttack = true;
        }

        int skillRow = 0;
        if (!plainAttack) {
            if (context.otherUnit.skillCount > 0) {
                // A random skill row is chosen. Passive ids 49 to 58 fall back to a plain attack.
                skillRow = GraphicsUtil.randomIndex(GameScreen.random, context.otherUnit.skillCount);
                if (context.otherUnit.skillSlots[skillRow][0] >= 49 && context.otherUnit.skillSlots[skillRow][0] <= 58) {
                    //被动技能不能主动使用，改为普通攻击
                    plainAttack = true;
                }
            } else {
                skillRow = 0;
                plainAttack = true;
            }
        }

        // Note the argument order: in this method the target's magic attack comes fifth and its
        // luck sixth, the reverse of buildPlayerAttack. The values are passed in the order
        // calcDamageRange expects.
        if (plainAttack) {
            //普通攻击
            int[] hit = calcDamageRange(activeAtk, activeDef, activeSpd, activeLuk, activeMat,
                    BattleMonster.getMonsterBonus(context.otherUnit.templateIndex, context), targetAtk, targetDef, targetSpd, targetLuck, targetMagAtk,
                    BattleMonster.getMonsterBonus(context.activeBlock.templateIndex, context));

            // The same 20 and 70 percent checks for skills 49 and 50 now run on the player's
            // defending unit.
            if (BattleMonster.hasSkill(context.activeBlock, 49)) {//判断虚实术
                if (GraphicsUtil.randomIndex(GameScreen.random, 100) < 20) {
                    hit[1] = 0;
                    hit[0] = 1;
                    context.logMessage(String.valueOf(String.valueOf(context.cardName(context.activeBlock, true))).concat("使用 虚实术 无视物理攻击"));
                }
            }
            if (BattleMonster.hasSkill(context.activeBlock, 50)) {
                if (GraphicsUtil.randomIndex(GameScreen.random, 100) < 70) {
                    hit[1] = 0;
                    hit[0] = 1;
                    GameScreen.showMessage(String.valueOf(String.valueOf(context.cardName(context.activeBlock, true))).concat("使用 幻体术 无视物理攻击"), null);
                }
            }
            int damage = hit[0];
            ds.critical = hit[1] != 0;
            ds.kind = 1;
            ds.side = 1;
            ds.hpChange = damage * -1;
            ds.skillId = -1;
            ds.skillLevel = -1;
            ds.actor = context.otherUnit;
            context.highScores.addElement(ds);
        } else {
            //技能攻击
            int skillId = context.otherUnit.skillSlots[skillRow][0];
            // targetMode picks single or group targeting, and skillKind picks damage, heal or
            // status, as in the player's skill menu.
            int targetMode = Wave.getWaveCount(skillId, context);
            int skillKind = Wave.getWaveSpeed(skillId, context);
            switch (skillKind) {
                case 0: //伤害类技能
                    switch (targetMode) {
                        case 0: {
                            // The single target is the player's activeBlock, and its stats were
                            // passed in by runEnemyTurn.
                            int dmg = calcDamage(activeAtk, activeDef, activeSpd, activeLuk, activeMat, activeMdf,
                                    BattleMonster.getMonsterBonus(context.otherUnit.templateIndex, context), targetAtk, targetDef, targetSpd, targetLuck, targetMagAtk, targetMagDef, targetKind,
                                    context.otherUnit.skillSlots[skillRow][0],
                                    context.otherUnit.skillSlots[skillRow][1]);
                            context.buttonList = new BattleMonster[1];
                            context.buttonList[0] = context.activeBlock;

                            // hpChanges holds the negative HP change that runEnemyTurn checks for
                            // lethal hits. hpChange holds the damage as a positive number here.
                            ds.kind = 6;
                            ds.side = 1;
                            ds.hpChange = dmg;
                            ds.hpChanges = new int[]{
                                dmg * -1
                            };
                            StatusEffect[] effcs = new StatusEffect[1];
                            StatusEffect eff = new StatusEffect();
                            eff.percent = -1 * dmg;
                            eff.amount = -1 * dmg;
                            eff.type = skillKind;
                            effcs[0] = eff;
                            ds.effects = effcs;

                            ds.skillId = context.otherUnit.skillSlots[skillRow][0];
                            ds.skillLevel = context.otherUnit.skillSlots[skillRow][1];
                            ds.actor = context.otherUnit;
                            context.highScores.addElement(ds);
                            break;
                        }

                        case 1: {
                            // Each player unit gets its own stats. ts[5] and ts[4] are swapped
                            // into calcDamage's luck and magic attack order.
                            context.buttonList = collectTeam(false);
                            int[] bws = new int[context.buttonList.length];
                            StatusEffect[] ws = new StatusEffect[context.buttonList.length];
                            for (int j = 0; j < context.buttonList.length; j++) {
                                int[] ts = computeStats(context.buttonList[j]);
                                int dmg = calcDamage(activeAtk, activeDef, activeSpd, activeLuk, activeMat, activeMdf,
                                        BattleMonster.getMonsterBonus(context.otherUnit.templateIndex, context), ts[1], ts[2], ts[3], ts[5], ts[4], ts[6],
                                        BattleMonster.getMonsterBonus(context.buttonList[j].templateIndex, context),
                                        context.otherUnit.skillSlots[skillRow][0],
                                        context.otherUnit.skillSlots[skillRow][1]);
                                bws[j] = -1 * dmg;
                                StatusEffect eff = new StatusEffect();
                                eff.type = skillKind;
                                eff.percent = -1 * dmg;
                                eff.amount = -1 * dmg;
                                ws[j] = eff;
                            }
                            ds.kind = 6;
                            ds.side = 1;
                            ds.hpChanges = bws;
                            ds.effects = ws;
                            ds.skillId = context.otherUnit.skillSlots[skillRow][0];
                            ds.skillLevel = context.otherUnit.skillSlots[skillRow][1];
                            ds.actor = context.otherUnit;
                            context.highScores.addElement(ds);
                            break;
                        }

                        default:
                            break;
                    }
                    break;
                case 1: //恢复类技能
                    switch (targetMode) {
                        case 2: {
                            context.buttonList = new BattleMonster[1];
                            // The single heal goes to the enemy unit with the lowest hp.
                            context.buttonList[0] = findWeakest(context.enemyUnits);
                            StatusEffect[] effcs = new StatusEffect[1];
                            StatusEffect eff = new StatusEffect();
                            // The heal uses getWaveCost as its percentage: maxHp 400, cost 15 and
                            // level 1 give 40 * 15 / 10 = 60.
                            eff.amount = context.buttonList[0].maxHp / 10 * Wave.getWaveCost(context.otherUnit.skillSlots[skillRow][0], context) / 10 * context.otherUnit.skillSlots[skillRow][1];
                            eff.percent = eff.amount;
                            eff.type = skillKind;
                            effcs[0] = eff;
                            ds.hpChanges = new int[]{
                                eff.amount
                            };
                            ds.effects = effcs;
                            ds.kind = 6;
                            ds.side = 1;
                            ds.skillId = context.otherUnit.skillSlots[skillRow][0];
                            ds.skillLevel = context.otherUnit.skillSlots[skillRow][1];
                            ds.actor = context.otherUnit;
                            context.highScores.addElement(ds);
                            break;
                        }
                        case 3: {
                            // Group heals cover the whole enemy row and list 0 in hpChanges for
                            // each unit.
                            context.buttonList = collectTeam(true);
                            int[] bws = new int[context.buttonList.length];
                            StatusEffect[] ws = new StatusEffect[context.buttonList.length];
                            for (int j = 0; j < context.buttonList.length; j++) {
                                bws[j] = 0;
                                StatusEffect eff = new StatusEffect();
                                eff.type = skillKind;
                                eff.amount = context.buttonList[j].maxHp / 10 * Wave.getWaveCost(context.otherUnit.skillSlots[skillRow][0], context) / 10 * context.otherUnit.skillSlots[skillRow][1];
                                eff.percent = eff.amount;
                                ws[j] = eff;
                                ws[j].amount = 100;
                            }
                            ds.kind = 6;
                            ds.side = 1;
                            ds.hpChanges = bws;
                            ds.effects = ws;
                            ds.skillId = context.otherUnit.skillSlots[skillRow][0];
                            ds.skillLevel = context.otherUnit.skillSlots[skillRow][1];
                            ds.actor = context.otherUnit;
                            context.highScores.addElement(ds);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    switch (targetMode) {
                        case 0: {
                            context.buttonList = new BattleMonster[1];
                            context.buttonList[0] = context.activeBlock;
                            ds.kind = 6;
                            ds.side = 1;
                            int dmg;
                            // A status skill deals damage only when its bonus is positive.
                            // Otherwise the HP change is 0.
                            if (Wave.getWaveBonus(context.otherUnit.skillSlots[skillRow][0], context) > 0) {
                                dmg = calcDamage(activeAtk, activeDef, activeSpd, activeLuk, activeMat, activeMdf,
                                        BattleMonster.getMonsterBonus(context.otherUnit.templateIndex, context), targetAtk, targetDef, targetSpd, targetLuck, targetMagAtk, targetMagDef, targetKind,
                                        context.otherUnit.skillSlots[skillRow][0],
                                        context.otherUnit.skillSlots[skillRow][1]);
                            } else {
                                dmg = 0;
                            }
                            ds.hpChange = dmg * -1;
                            ds.hpChanges = new int[]{
                                dmg * -1
                            };
                            StatusEffect[] effcs = new StatusEffect[1];
                            StatusEffect eff = new StatusEffect();
                            eff.percent = ds.hpChange;
                            // amount is the per-turn strength used by applyEffect, and turns is
                            // the duration.
                            eff.amount = Wave.getWaveCost(context.otherUnit.skillSlots[skillRow][0], context);
                            eff.type = skillKind;
                            eff.turns = Wave.getWaveSize(context.otherUnit.skillSlots[skillRow][0], context);
                            int lv = Wave.getWaveLevel(context.otherUnit.skillSlots[skillRow][0], context);
                            // The status lands when the roll is at most getWaveLevel and
                            // canTakeStatus also accepts it for that target.
                            if ((GraphicsUtil.randomIndex(GameScreen.random, 100) <= lv)) {
                                eff.active = true;
                            } else {
                                eff.active = false;
                            }
                            if (eff.active) {
                                boolean r = BattleMonster.canTakeStatus(context.buttonList[0], skillKind);
                                if (!r) {
                                    eff.active = false;
                                }
                            }
                            effcs[0] = eff;
                            ds.effects = effcs;
                            ds.skillId = context.otherUnit.skillSlots[skillRow][0];
                            ds.skillLevel = context.otherUnit.skillSlots[skillRow][1];
                            ds.actor = context.otherUnit;
                            context.highScores.addElement(ds);
                            break;
                        }
                        case 1: {
                            context.buttonList = collectTeam(false);
                            int[] bws = new int[context.buttonList.length];
                            StatusEffect[] ws = new StatusEffect[context.buttonList.length];
                            for (int j = 0; j < context.buttonList.length; j++) {
                                // The bonus is the same for every target, so statusDamage is either
                                // recalculated for each target or stays at its initial 0 for all
                                // of them.
                                if (Wave.getWaveBonus(context.otherUnit.skillSlots[skillRow][0], context) > 0) {
                                    int[] ts = computeStats(context.buttonList[j]);
                                    statusDamage = calcDamage(activeAtk, activeDef, activeSpd, activeLuk, activeMat, activeMdf,
                                            BattleMonster.getMonsterBonus(context.otherUnit.templateIndex, context), ts[1], ts[2], ts[3], ts[5], ts[4], ts[6],
                                            BattleMonster.getMonsterBonus(context.buttonList[j].templateIndex, context),
                                            context.otherUnit.skillSlots[skillRow][0],
                                            context.otherUnit.skillSlots[skillRow][1]);
                                }
                                bws[j] = statusDamage * -1;
                                StatusEffect eff = new StatusEffect();
                                eff.percent = statusDamage * -1;
                                eff.amount = Wave.getWaveCost(context.otherUnit.skillSlots[skillRow][0], context);
                                eff.type = skillKind;
                                eff.turns = Wave.getWaveSize(context.otherUnit.skillSlots[skillRow][0], context);

                                int lv = Wave.getWaveLevel(context.otherUnit.skillSlots[skillRow][0], context);
                                if ((GraphicsUtil.randomIndex(GameScreen.random, 100) <= lv)) {
                                    eff.active = true;
                                } else {
                                    eff.active = false;
                                }
                                if (eff.active) {
                                    boolean r = BattleMonster.canTakeStatus(context.buttonList[j], skillKind);
                                    if (!r) {
                                        eff.active = false;
                                    }
                                }
                                ws[j] = eff;
                            }
                            ds.kind = 6;
                            ds.side = 1;
                            ds.hpChanges = bws;
                            ds.effects = ws;
                            ds.skillId = context.otherUnit.skillSlots[skillRow][0];
                            ds.skillLevel = context.otherUnit.skillSlots[skillRow][1];
                            ds.actor = context.otherUnit;
                            context.highScores.addElement(ds);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // A skill kind or target mode matching no case returns ds without queueing it, with
        // hpChanges left null.
        return ds;
    }

    //敌方回合：选择我方目标并安排行动
    void runEnemyTurn() {
        // For the enemy turn, activeBlock is reused as the player unit under attack.
        // buildEnemyAction reads it as its target, and otherUnit becomes the acting enemy.
        BattleMonster target;
        // Half the time the weakest player unit is the target. Otherwise random slots are tried
        // until one is occupied, which needs at least one player unit.
        if (GraphicsUtil.randomIndex(GameScreen.random, 2) == 0) {
            target = findWeakest(context.leftButtons);
        } else {
            for (target = null; target == null; target = context.leftButtons[GraphicsUtil.randomIndex(GameScreen.random, context.leftButtons.length)]) {
            }
        }
        context.activeBlock = target;
        context.otherUnit = firstActive(context.enemyUnits);
        int[] stats = computeStats(context.activeBlock);
        BattleAction ds = buildEnemyAction(stats[0], stats[1], stats[2], stats[3], stats[4], stats[5], stats[6], BattleMonster.getMonsterBonus(context.activeBlock.templateIndex, context));
        // Normal attacks, and skill branches that matched no case, leave hpChanges null. That
        // gives one pass, which uses hpChange as the HP change.
        int count = ds.hpChanges != null && ds.hpChanges.length > 0 ? ds.hpChanges.length : 1;
        //目标倒地时安排替补
        for (int i = 0; i < count; i++) {
            // Without per-target values, the single check uses hpChange against activeBlock, and
            // ds is then cleared in both branches.
            if (ds.hpChanges == null) {
                int hp = context.activeBlock.hp;
                // Heals are positive, so only damage can reach 0 and queue a player replacement.
                if (ds.hpChange + hp <= 0 && queueSwitch(-1, context.activeBlock)) {
                    ds = null;
                } else {
                    ds = null;
                }
            } else if (context.buttonList[i].hp + ds.hpChanges[i] <= 0 && queueSwitch(-1, context.buttonList[i])) {
            }
        }
    }

    void addEvolutionPoint() {
        // The 100th call starts an evolution.
        context.evolveTimer++;
        if (context.evolveTimer > 99) {
            evolvePet();
        }
    }

    void evolvePet() {
        GameScreen.goBack();
        // The template id moves to the next index. turnCount resets to 1 and the cost is
        // recalculated. The image released afterwards belongs to the new templateIndex.
        int oriidx = context.activeBlock.templateIndex;

        int id = oriidx + 1;
        context.activeBlock.templateIndex = id;
        context.activeBlock.turnCount = 1;
        context.activeBlock.costPerTurn = context.calcCost(context.activeBlock, context.activeBlock.turnCount);

        context.unlockFlag(id);
        BattleMonster.releaseMonsterImage(context.activeBlock.templateIndex);
        context.activeBlock = null;
        System.gc();

        String message = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(BattleMonster.getMonsterName(oriidx, context)))))
                .append(" 已经进化成 ").append(BattleMonster.getMonsterName(id, context))));
        GameScreen.showMessage(message, null);
    }

    void handleMenuSelect() {
        // The option is matched by its text in helpLines.
        String selectedString = context.helpLines[GameScreen.selectedIndex];
        if (selectedString.equals("更换出战")) {
            // Two goBack calls close both the options and the ally list. queueSwapIn then reads
            // listSelection to choose the reserve.
            GameScreen.goBack();
            GameScreen.goBack();
            setPhase(2, -1);
            context.helpLines = null;
            queueSwapIn();
        } else if (selectedString.equals("状态属性")) {
            BattleMonster m = (BattleMonster) context.allyUnits.elementAt(context.listSelection);
            context.openTrade(m);
        } else if (selectedString.equals("取消")) {
            GameScreen.goBack();
            context.helpLines = null;
        }
    }

    void drawSwitchMenu(Graphics g) {
        // The box width comes from the width of "更换出战" plus 40, and the height from the row count
        // plus 20. The box is centred on the screen.
        int itemH = GameCanvas.smallFont.getHeight();
        int itemW = GameCanvas.smallFont.stringWidth("更换出战");
        int fullW = itemW + 40;
        int fullH = itemH * context.helpLines.length + 20;
        int dx = view.getWidth() - fullW >> 1;
        int dy = view.getHeight() - fullH >> 1;
        context.drawOptionMenu(g, context.helpLines, dx, dy, fullW, fullH, GameScreen.selectedIndex, null);
        GameScreen.drawCornerIcons(g, true, true);
    }

    void handleBattleKey(int keyCode) {//游戏战斗的键盘
        int offset = 0;
        // Keys count only during selection on the player's half.
        if (context.stage == 1 && context.visible) {
            if (!context.slotsLocked) {
                switch (keyCode) {
                    case KeyCodes.KEY_LEFT_SOFT:
                    case KeyCodes.KEY_FIRE:
                    case KeyCodes.DIGIT_5:
                        // Only a player unit that has not acted and can act may be picked.
                        if (context.counter < GameScreen.levelLimit && !context.leftButtons[context.counter].isDead && canAct(context.leftButtons[context.counter])) {
                            selectActor(context.leftButtons[context.counter]);
                        }
                        break;

                    case KeyCodes.KEY_RIGHT:
                    case KeyCodes.DIGIT_6:
                        // Right jumps to the same row on the enemy side. If that slot is empty, a
                        // simulated down moves to the next occupied one. Left does the same toward
                        // the player row.
                        if (context.counter < GameScreen.levelLimit) {
                            context.counter += GameScreen.levelLimit;
                            if (context.enemyUnits[context.counter - GameScreen.levelLimit] == null) {
                                handleBattleKey(KeyCodes.KEY_DOWN);
                            }
                        }
                        break;

                    case KeyCodes.KEY_LEFT:
                    case KeyCodes.DIGIT_4:
                        if (context.counter >= GameScreen.levelLimit) {
                            context.counter -= GameScreen.levelLimit;
                            if (context.leftButtons[context.counter] == null) {
                                handleBattleKey(KeyCodes.KEY_DOWN);
                            }
                        }
                        break;

                    case KeyCodes.KEY_DOWN:
                    case KeyCodes.DIGIT_8: {
                        int base;
                        // Down cycles within the current row of slots, skipping nulls. With
                        // levelLimit 3, counter 4 moves to 5, or wraps to 3 when enemy slot 2 is
                        // empty. Up works the same way in reverse.
                        if (context.counter >= GameScreen.levelLimit) {
                            base = GameScreen.levelLimit;
                        } else {
                            base = 0;
                        }
                        context.counter -= base;
                        context.counter++;
                        if (context.counter >= GameScreen.levelLimit) {
                            context.counter = 0;
                        }
                        BattleMonster aq[] = base > 0 ? context.enemyUnits : context.leftButtons;
                        while (aq[context.counter] == null) {
                            context.counter++;
                            if (context.counter >= GameScreen.levelLimit) {
                                context.counter = 0;
                            }
                        }
                        context.counter = base + context.counter;
                        break;
                    }

                    case KeyCodes.KEY_UP:
                    case KeyCodes.DIGIT_2: {
                        if (context.counter >= GameScreen.levelLimit) {
                            offset = GameScreen.levelLimit;
                        }
                        context.counter -= offset;
                        context.counter--;
                        if (context.counter < 0) {
                            context.counter = GameScreen.levelLimit - 1;
                        }
                        BattleMonster as[] = offset > 0 ? context.enemyUnits : context.leftButtons;
                        while (as[context.counter] == null) {
                            context.counter--;
                            if (context.counter < 0) {
                                context.counter = GameScreen.levelLimit - 1;
                            }
                        }
                        context.counter = offset + context.counter;
                        break;
                    }

                    default:
                        break;
                }
            } else {
                switch (keyCode) {
                    // Once a unit is picked, the back key cancels the pick. Fire runs the
                    // highlighted command, and the arrows cycle through the labels.
                    case KeyCodes.KEY_RIGHT_SOFT:
                        clearSelection();
                        break;

                    case KeyCodes.KEY_LEFT_SOFT:
                    case KeyCodes.KEY_FIRE:
                    case KeyCodes.DIGIT_5:
                        handleCommand(context.slotLabels[context.spawnCount]);
                        break;

                    case KeyCodes.KEY_RIGHT:
                    case KeyCodes.KEY_DOWN:
                    case KeyCodes.DIGIT_6:
                    case KeyCodes.DIGIT_8:
                        context.spawnCount++;
                        if (context.spawnCount >= context.slotLabels.length) {
                            context.spawnCount = 0;
                        }
                        break;

                    case KeyCodes.KEY_LEFT:
                    case KeyCodes.KEY_UP:
                    case KeyCodes.DIGIT_2:
                    case KeyCodes.DIGIT_4:
                        context.spawnCount--;
                        if (context.spawnCount < 0) {
                            context.spawnCount = context.slotLabels.length - 1;
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
