import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * activeBlocks holds the cards in order. The first cardLimit are main generals and the rest are
 * deputies, each recorded as a {templateIndex, sbid} pair in its main general's pendingSkills.
 */
public class GameScreen
implements Screen {
   static GameScreen instance = null;
   static GameCanvas canvas = null;
   public static int cardLimit = 5;
   public static int maxDeputies = 5;
   static int menuCursor = 0;
   static int selectedIndex = 0;
   static int animTick2 = 0;
   static int screenState = 0;
   static String[] chatLines = null;
   static int chatLine = 0;
   static Image m_uparrow = null;
   static Image cursorImage4 = null;
   static Entity pendingAction = null;
   static int eventIndex = 0;
   static boolean confirmPending = false;
   BattleMonster focusButton;
   int selectXCoor;
   int charIndex2;
   int selectYCoor;
   int bottomMargin = 65;
   int selectedIndex2 = 0;
   int cooldown = 0;
   int nextState = 0;
   Actor currentDialog = null;
   Image dialogImage = null;
   Vector activeList = new Vector<>();
   Vector activeBlocks = new Vector<>();
   String[] menuItems = null;
   BattleMonster exitButton = null;
   int[] actionFlags = null;
   Vector eventQueue = new Vector<>();
   Vector doneKeys = new Vector<>();
   boolean busy = false;
   Vector aiSnakes = new Vector<>();
   
   void appointDeputy() {
      // Entries below cardLimit are main generals and can never be chosen as deputies.
      if(this.selectedIndex2 < cardLimit) {
         showInfo("“主将”不能被设置成副将，请重新选择。", (Entity)null);
      } else {
         BattleMonster game = (BattleMonster)this.activeBlocks.elementAt(this.selectedIndex2);
         int gameID = 0;
         int gameSbid = 0;
         int deputyIndex = this.focusButton.pendingSkills.size();
         if(deputyIndex >= maxDeputies) {
            showInfo(String.valueOf(String.valueOf((new StringBuffer("“")).append(cardName(this.focusButton, true)).append("”副将数量已达最大上限"))), (Entity)null);
         } else {
            boolean i = false;

            int focusIndex;
            for(focusIndex = 0; focusIndex < deputyIndex; ++focusIndex) {
               int[] monster = (int[])this.focusButton.pendingSkills.elementAt(focusIndex);
               gameID = monster[0];
               gameSbid = monster[1];
               // A deputy is identified by the pair {templateIndex, sbid}, so two cards of the
               // same template with different sbid count as different deputies.
               if(game.templateIndex == gameID && game.sbid == gameSbid) {
                  i = true;
                  break;
               }
            }

            if(i) {
               showInfo(String.valueOf(String.valueOf((new StringBuffer("“")).append(cardName(game, true)).append("”已是“").append(cardName(this.focusButton, true)).append("”的副将。"))), (Entity)null);
            } else {
               int removed = 0;
               // Removing and reinserting at the same index leaves the order of activeBlocks
               // unchanged.
               focusIndex = this.activeBlocks.indexOf(this.focusButton);
               this.activeBlocks.removeElement(this.focusButton);
               int[] newSkill = new int[]{game.templateIndex, game.sbid};
               this.focusButton.pendingSkills.addElement(newSkill);
               this.activeBlocks.insertElementAt(this.focusButton, focusIndex);
               int length = this.activeBlocks.size();
               int limitIndex = length > cardLimit ? cardLimit : length;

               // a deputy serves only one main general: drop it from all others
               for(int k = 0; k < limitIndex; ++k) {
                  if(k != focusIndex) {
                     BattleMonster otherButton = (BattleMonster)this.activeBlocks.elementAt(k);

                     for(int j = 0; j < otherButton.pendingSkills.size(); ++j) {
                        int[] skill = (int[])otherButton.pendingSkills.elementAt(j);
                        int hostID = skill[0];
                        int sbid = skill[1];
                        if(hostID == game.templateIndex && sbid == game.sbid) {
                           otherButton.pendingSkills.removeElementAt(j);
                           --j;
                           removed = 1;
                        }
                     }

                     if(removed != 0) {
                        // Removing and reinserting at k keeps the card at its position.
                        this.activeBlocks.removeElementAt(k);
                        this.activeBlocks.insertElementAt(otherButton, k);
                     }
                  }
               }

               // Clearing focusButton ends deputy selection, so the next pick starts fresh.
               this.focusButton = null;
               showInfo("副将设置成功!", (Entity)null);
            }
         }
      }
   }
      
   int axisDistance(int a0,int a1,int b0,int b1) {
     
      int dis=0;
      if (a1 < b1 || a1 > b1) {
         // Returns |a1 - b1|: 3 and 7 give 4, and equal values give 0.
         dis += Math.abs(a1 - b1);
      }
      return dis;
   }

   void processCommand() {
      String option = menuItems[menuCursor];
      String linkUrl = null;
      boolean isSoldier = false;
      boolean flag = true;
      if(option.equals("设置副将")) {
         this.focusButton = (BattleMonster)this.activeBlocks.elementAt(this.selectedIndex2);
         menuCursor = 0;
         selectedIndex = 0;
         menuItems = null;
         refreshView();
      } else if(option.equals("状态属性")) {
         this.openTrade((BattleMonster)this.activeBlocks.elementAt(this.selectedIndex2));
      } else if(option.equals("选中换位") || option.equals("选中")) {
         BattleMonster target;
         if(this.exitButton == null) {
            this.exitButton = (BattleMonster)this.activeBlocks.elementAt(this.selectedIndex2);
         } else {
            target = (BattleMonster)this.activeBlocks.elementAt(this.selectedIndex2);
            int soccerTeam = this.activeBlocks.indexOf(this.exitButton);
            int activeTeam = this.selectedIndex2;
            int path;
            // Only the first three positions are tied to PatrolActor entries by memberId. A card
            // leaving that range hands its actor's index to a queued message for the card coming
            // in.
            if(soccerTeam < 3 && activeTeam >= 3) {
               path = 0;

               while(true) {
                  if(path < this.aiSnakes.size()) {
                     if(((PatrolActor)this.aiSnakes.elementAt(path)).memberId != this.exitButton.templateIndex) {
                        ++path;
                        continue;
                     }

                     this.aiSnakes.removeElementAt(path);
                     this.queueMessage(target.templateIndex, path);
                  }
                  break;
               }
            }

            if(soccerTeam >= 3 && activeTeam < 3) {
               path = 0;

               while(true) {
                  if(path < this.aiSnakes.size()) {
                     if(((PatrolActor)this.aiSnakes.elementAt(path)).memberId != target.templateIndex) {
                        ++path;
                        continue;
                     }

                     this.aiSnakes.removeElementAt(path);
                     this.queueMessage(this.exitButton.templateIndex, path);
                  }
                  break;
               }
            }

            boolean found;
            int pos;
            // When both positions are inside the first three and both actors are found, each actor
            // is replaced by a queued message for the other member.
            if(soccerTeam < 3 && activeTeam < 3) {
               pos = -1;
               byte n = 0;
               byte state = -1;

               while(true) {
                  if(n >= this.aiSnakes.size()) {
                     if(pos != -1 && state != -1) {
                        this.aiSnakes.removeElementAt(pos);
                        this.queueMessage(target.templateIndex, pos);
                        this.aiSnakes.removeElementAt(state);
                        this.queueMessage(this.exitButton.templateIndex, state);
                     }
                     break;
                  }

                  PatrolActor actor = (PatrolActor)this.aiSnakes.elementAt(n);
                  if(actor.memberId == this.exitButton.templateIndex) {
                     pos = n;
                  } else if(actor.memberId == target.templateIndex) {
                     state = n;
                  }

                  ++n;
               }
            }

            // a main general becoming a deputy loses its deputies, and the new main general leaves its team
            if(soccerTeam < cardLimit && activeTeam >= cardLimit) {
               if(this.exitButton.pendingSkills.size() > 0) {
                  this.exitButton.pendingSkills.removeAllElements();
                  linkUrl = cardName(this.exitButton, true);
               }

               found = false;

               for(pos = 0; pos < cardLimit; ++pos) {
                  BattleMonster leader = (BattleMonster)this.activeBlocks.elementAt(pos);
                  path = leader.pendingSkills.size();

                  for(int j = 0; j < path; ++j) {
                     int[] entry = (int[])leader.pendingSkills.elementAt(j);
                     int id = entry[0];
                     int sbid = entry[1];
                     if(target.templateIndex == id && target.sbid == sbid) {
                        leader.pendingSkills.removeElementAt(j);
                        this.activeBlocks.removeElementAt(pos);
                        this.activeBlocks.insertElementAt(leader, pos);
                        found = true;
                        break;
                     }
                  }

                  if(found) {
                     break;
                  }
               }
            }

            if(soccerTeam >= cardLimit && activeTeam < cardLimit) {
               if(target.pendingSkills.size() > 0) {
                  target.pendingSkills.removeAllElements();
                  linkUrl = cardName(target, true);
               }

               found = false;

               for(pos = 0; pos < cardLimit; ++pos) {
                  BattleMonster leader = (BattleMonster)this.activeBlocks.elementAt(pos);
                  path = leader.pendingSkills.size();

                  for(int j = 0; j < path; ++j) {
                     int[] entry = (int[])leader.pendingSkills.elementAt(j);
                     int id = entry[0];
                     int sbid = entry[1];
                     if(this.exitButton.templateIndex == id && this.exitButton.sbid == sbid) {
                        leader.pendingSkills.removeElementAt(j);
                        this.activeBlocks.removeElementAt(pos);
                        this.activeBlocks.insertElementAt(leader, pos);
                        found = true;
                        break;
                     }
                  }

                  if(found) {
                     break;
                  }
               }
            }

            // Both cards leave the list first, then go back in ascending index order so each lands
            // where the other was. Example: with the first pick at 1 and the second at 4 in
            // [a,X,b,c,Y,d], removal gives [a,b,c,d]; inserting Y at 1 and then X at 4 gives
            // [a,Y,b,c,X,d].
            this.activeBlocks.removeElement(this.exitButton);
            this.activeBlocks.removeElement(target);
            if(soccerTeam < activeTeam) {
               this.activeBlocks.insertElementAt(target, soccerTeam);
               this.activeBlocks.insertElementAt(this.exitButton, activeTeam);
            } else {
               this.activeBlocks.insertElementAt(this.exitButton, activeTeam);
               this.activeBlocks.insertElementAt(target, soccerTeam);
            }

            this.exitButton = null;
         }

         menuCursor = 0;
         selectedIndex = 0;
         menuItems = null;
         refreshView();
         if(linkUrl != null) {
            showInfo(String.valueOf(String.valueOf((new StringBuffer("“")).append(linkUrl).append("”的队伍已解散！"))), (Entity)null);
         }
      } else if(option.equals("抛弃")) {
         if(this.activeBlocks.size() <= 1) {
            showInfo("已经是您的最后一位战士，不能继续抛弃", (Entity)null);
         } else {
            BattleMonster game = (BattleMonster)this.activeBlocks.elementAt(this.selectedIndex2);
            // The first call only asks for confirmation and returns. The discard runs when this
            // option is handled again with confirmPending set, and the flag is reset so each
            // discard asks again.
            if(!confirmPending) {
               String question = String.valueOf(String.valueOf((new StringBuffer("是否确定抛弃 ")).append(BattleMonster.getMonsterName(game.templateIndex, this)).append("?")));
               showConfirm(question);
               return;
            }

            confirmPending = false;
            // A discarded card must not stay marked as the first pick of a swap.
            if(game == this.exitButton) {
               this.exitButton = null;
            }

            this.activeBlocks.removeElement(game);
            BattleMonster leader = null;

            // Above index 4 the card is a deputy: it leaves its main general's team and only that
            // message is shown. A main general with deputies disbands its team, and one without
            // deputies shows only the discard notice.
            if(this.selectedIndex2 > 4) {
               // a deputy leaves the team of its main general
               isSoldier = false;

               for(int k = 0; k < cardLimit; ++k) {
                  BattleMonster candidate = (BattleMonster)this.activeBlocks.elementAt(k);

                  for(int j = 0; j < candidate.pendingSkills.size(); ++j) {
                     int[] entry = (int[])candidate.pendingSkills.elementAt(j);
                     int id = entry[0];
                     int sbid = entry[1];
                     if(game.templateIndex == id && game.sbid == sbid) {
                        candidate.pendingSkills.removeElementAt(j);
                        isSoldier = true;
                        leader = candidate;
                        break;
                     }
                  }
               }
               flag = false;
            } else if(game.pendingSkills.size() > 0) {
               // a main general's team is disbanded
               game.pendingSkills.removeAllElements();
            } else {
               flag = false;
            }

            // A card from the first three positions also loses its PatrolActor, matched here by
            // unitId.
            if(this.selectedIndex2 < 3) {
               for(int k = 0; k < this.aiSnakes.size(); ++k) {
                  if(((PatrolActor)this.aiSnakes.elementAt(k)).unitId == game.templateIndex) {
                     this.aiSnakes.removeElementAt(k);
                     break;
                  }
               }
            }

            menuCursor = 0;
            selectedIndex = 0;
            menuItems = null;
            refreshView();
            // The selection moves up one row and is held at 0.
            --this.selectedIndex2;
            if(this.selectedIndex2 <= 0) {
               this.selectedIndex2 = 0;
            }

            if(isSoldier || flag) {
               // With a team message, two notices are queued in order: the team message first,
               // then the discard notice.
               for(int index = 0; index < 2; ++index) {
                  if(index == 0) {
                     String message;
                     if(isSoldier) {
                        message = String.valueOf(String.valueOf((new StringBuffer("“")).append(BattleMonster.getMonsterName(game.templateIndex, instance)).append("”").append("脱离“").append(BattleMonster.getMonsterName(leader.templateIndex, instance)).append("”的队伍")));
                        showInfo(message, (Entity)null);
                     } else if(flag) {
                        message = String.valueOf(String.valueOf((new StringBuffer("“")).append(BattleMonster.getMonsterName(game.templateIndex, instance)).append("”").append("的队伍已解散")));
                        showInfo(message, (Entity)null);
                     }
                  } else {
                     showInfo("已经抛弃", (Entity)null);
                  }
               }
            } else {
               showInfo("已经抛弃", (Entity)null);
            }
         }
      } else if(option.equals("取消选中")) {
         this.exitButton = null;
         menuCursor = 0;
         selectedIndex = 0;
         menuItems = null;
         refreshView();
      } else if(option.equals("取消")) {
         menuCursor = 0;
         selectedIndex = 0;
         menuItems = null;
         refreshView();
      }

   }

   void handleKey2(int keyCode) {
      switch(keyCode) {
      case -7:
         this.selectedIndex2 = 0;
         this.refreshView();
         break;
      case -6:
      case -5:
      // 53, 56 and 50 are the character codes of the digits 5, 8 and 2. Movement wraps around
      // actionFlags in both directions.
      case 53:
         // A dialog opens only for entries whose action flag is nonzero.
         if(this.actionFlags[this.selectedIndex2] != 0) {
            openDialog(this.selectedIndex2, (Entity)null);
         }
         break;
      case -2:
      case 56:
         ++this.selectedIndex2;
         if(this.selectedIndex2 >= this.actionFlags.length) {
            this.selectedIndex2 = 0;
         }
         break;
      case -1:
      case 50:
         --this.selectedIndex2;
         if(this.selectedIndex2 < 0) {
            this.selectedIndex2 = this.actionFlags.length - 1;
         }
      }

   }

   void retireGeneral(Entity item) {
      int monsterID = ((ListEntry) item).total;
      
      BattleMonster slot = null;

      int len = activeBlocks.size();
      if (len > 0) {
         for (int i=0; i<len; i++) {
            BattleMonster b = (BattleMonster) activeBlocks.elementAt(i);
            // Only the first card with that templateIndex moves to activeList. The item is cleared
            // and the page advances even when no card matches.
            if (b.templateIndex == monsterID) {
               slot = b;
               break;
            }
         }
         
         if (slot != null) {
            activeBlocks.removeElement(slot);
            activeList.addElement(slot);
         }
      }
     
      clearCurrent(item);
      advancePage();
   }

   void drawPanel2(Graphics g) {
      drawCheckerboard(g);
      int col = g.getColor();
      g.setColor(255, 255, 255);
      int itemH = GameCanvas.smallFont.getHeight();
      int len = activeBlocks.size();
      int cardListHeight = canvas.getHeight() - 0 - bottomMargin
            - 5 - itemH - 4;
      int mx = 5;
      int pnlw = canvas.getWidth() - 2 * mx;
      int mt = 2;
      int pnlh = cardListHeight;
      int pnlx = (canvas.getWidth() - pnlw) / 2;
      drawPanel(g, pnlx, mt, pnlw, pnlh, 100, 0, 100, 255, 100, 100, mt, mt, true, false, 0);

      String debugText;
      String debugText2;
      String debugText3;
      if (len > 0) {
         // number of rows that fit into the list
         int tick = (cardListHeight - itemH) / itemH;
         int oy;
         int my;
         int itemSpacing=itemH;
         // When the selection passes the visible rows, the window scrolls so the selected row is
         // the last one: with 13 rows and selection 15, rows 3 to 15 are drawn.
         if (selectedIndex2 < tick) {
            oy = 0;
            my = tick < len ? tick : len;
         } else {
            oy = selectedIndex2 - (tick - 1);
            my = oy + tick < len ? oy + tick : len;
         }
         int fy = 15;
         int py = fy-itemSpacing;
         // counts the party members drawn so far
         int index=oy;
         for (int i = oy; i < my; ++i) {
            py += itemSpacing;
            BattleMonster monster = (BattleMonster) activeBlocks.elementAt(i);

            debugText = cardName(monster, true);
            debugText += " LV:" + monster.turnCount;
            if (!isInParty(monster)) {
            	if (exitButton==monster) {
                  g.setColor(255, 255, 0);
                  GraphicsUtil.drawShadowText(g, debugText, mx + 16, py , 0xffff00, (0x414101), 0);
            	}
            	else {
	               g.setColor(0xc8, 0xc8, 0xc8);
	               GraphicsUtil.drawShadowText(g, debugText, mx + 16, py, 0xC8C8C8, (0x3b3b3b), 0);
            	}
            }
            else {
            	if (exitButton==monster) {
                  g.setColor(255, 255, 0);
                  GraphicsUtil.drawShadowText(g, debugText, mx + 16, py , 0xffff00, (0x414101), 0);
            	}
            	else if (index<cardLimit) {
                  g.setColor(255, 0, 0);
                  GraphicsUtil.drawShadowText(g, debugText, mx + 16, py , 0xff0000, (0x420101), 0);
            	}
            	else {
                  g.setColor(255, 255, 255);
                  GraphicsUtil.drawShadowText(g, debugText, mx + 16, py , 0xffffff, (0x141414), 0);
            	}
               
               if (this.selectedIndex2 == i && screenState == 22) {
                  // animTick2/6%2*3 alternates between 0 and 3, moving the cursor 3 pixels every 6
                  // ticks.
                  g.drawImage(this.cursorImage4, mx + 6 + 4 + animTick2 / 6 % 2 * 3, (itemSpacing - this.cursorImage4.getHeight()) / 2 + py, 0);
               }
               ++index;
            }

            if (i < cardLimit) {
               debugText3 = "主将";
            } else {
               debugText3 = "副将";
            }
            if (i < cardLimit)
               GraphicsUtil.drawShadowText(g, debugText3, canvas.getWidth()-pnlx
                  - 9 - GameCanvas.smallFont.stringWidth(debugText3) - 7
                  , py, 0xff0000, (0x420101), 0);
            else
               GraphicsUtil.drawShadowText(g, debugText3, canvas.getWidth()-pnlx
                  - 9 - GameCanvas.smallFont.stringWidth(debugText3) - 7
                  , py, 0xffffff, (0x141414), 0);
            
         }

         // Frame 0 of m_uparrow marks rows hidden above and frame 1 marks rows hidden below.
         if (oy > 0) {
            GraphicsUtil.drawSpriteCell(canvas,g, m_uparrow, (canvas.getWidth() - 14) >> 1, -4 - animTick2 / 6 % 2 * 2,
               14, 8, 0);
         }
         if (my < len) {
            GraphicsUtil.drawSpriteCell(canvas,g, m_uparrow, ( canvas.getWidth() - 14) >> 1,
               cardListHeight + 2 - animTick2 / 6 % 2 * 2, 14, 8, 1);
         }
      } else {
         debugText = "无战士";
         GraphicsUtil.drawOutlinedText(canvas, g, debugText, (pnlw - GameCanvas.smallFont.stringWidth(debugText)>>1)+pnlx, 22, 0);
      }
      BattleMonster monster;
      int index;
      int group;
      monster = (BattleMonster) activeBlocks.elementAt(selectedIndex2);
      debugText2 = null;
      // A deputy row names the main general whose pendingSkills hold its pair.
      if(this.selectedIndex2 >= cardLimit) {
         // find the main general this deputy belongs to
         for(int i = 0; i < cardLimit; ++i) {
            BattleMonster byEvent = (BattleMonster)this.activeBlocks.elementAt(i);
            int count = byEvent.pendingSkills.size();

            for(index = 0; index < count; ++index) {
               int[] entry = (int[])byEvent.pendingSkills.elementAt(index);
               group = entry[0];
               int sbid = entry[1];
               if(monster.templateIndex == group && monster.sbid == sbid) {
                  debugText2 = String.valueOf(String.valueOf((new StringBuffer("是“")).append(cardName(byEvent, true)).append("”副将")));
                  break;
               }
            }
         }
      }

      this.drawCharacterInfo(g, monster, -1, debugText2);
      g.setColor(col);
      this.drawCornerIcons(g, true, true);
   }
   
   void setCursor( ListEntry item) {
      final int a0 = item.pageSize;
      final int a1 = item.index;
      selectXCoor = a0;
      selectYCoor = a1;
      // The item is kept as pendingAction so updateTypewriter can clear it when the dialog ends.
      pendingAction = item;
   }
   
   void advanceTimer() {
      eventIndex += 2;
      // eventIndex grows by 2, so starting from 0 resume runs on the 16th call, when it reaches
      // 32.
      if (eventIndex >= 31) {
         resume();
      }
   }
   
   void forgetRemovedKey(Entity item) {
   
      int key = ((ListEntry)item).pageSize;
      int index = ((ListEntry)item).index;

      int index2 = -1;
      int size = doneKeys.size();
      for (int i=0; i<size;i++) {
         String k = (String) doneKeys.elementAt(i);
         // Keys are stored as "pageSize&index", for example pageSize 12 and index 3 give "12&3".
         // Only the first match is removed.
         if (k.equals(key + "&" + index)) {
            index2 = i;
            break;
         }
      }
      if (index2 != -1)
         doneKeys.removeElementAt(index2);
      clearCurrent(item);
      advancePage();
   }

   void drawMenu(Graphics g) {
      if (screenState == 29 || screenState == 30)
         drawHeroList(g);
      else
         this.drawPanel2(g);
      // The menu is as wide as four wide characters plus 40 and as high as its rows plus 20,
      // centred on the canvas.
      int w = GameCanvas.smallFont.stringWidth("一二三四")+40;
      int h = GameCanvas.smallFont.getHeight()*menuItems.length+20;
      drawOptionMenu( g, menuItems, ((canvas.getWidth()-w)>>1), ((canvas.getHeight()-h)>>1), w, h, menuCursor,null);
      drawCornerIcons(g, true, true);
   }
   
   void reinforce(ListEntry sl) {
      int monsterType = sl.total;
      int data = sl.pageSize;
      int index = sl.index;
      int sum = 0;
      int size = activeBlocks.size();
      // The sum of turnCount (shown as LV) over all cards decides the target: at least total
      // dispatches entry 37 with pageSize, otherwise entry 37 with index.
      for (int i=0; i<size; i++) {
         BattleMonster mb = (BattleMonster) activeBlocks.elementAt(i);
            sum += mb.turnCount;
      }
      ListEntry event = null;
      if (sum>=monsterType)
         event = new ListEntry(37, data);
      else
         event = new ListEntry(37, index);
      
      clearCurrent(sl);
      dispatchListEntry(event);
   }
   
   boolean isReadyToAssign(BattleMonster b) {
      if (b.effectTicks != 0) return false;
      // A card is refused while effectTicks is nonzero, when templateIndex+1 is a multiple of 3
      // (templateIndex 2, 5, 8 and so on), or below turnCount 29.
      if ((b.templateIndex+1)%3 == 0 || b.turnCount < 29) return false;
      return true;
   }

   void updateTypewriter() {
      // Starting from 0 the cooldown goes 0, 3, 6, so the first two calls do nothing. From the
      // third call on it stays at 5 and every call proceeds.
      if (this.cooldown < 5) {
         this.cooldown += 3;
      } else {
         
         this.cooldown = 5;
         if (chatLines!=null && chatLines.length > 0) {
            int curLen = chatLines[chatLine].length();
            if (charIndex2 != curLen || nextState <= 99) {
               // A nextState of 99 finishes the current line at once and moves to the next one.
               // After the last line the PatrolActor wait is released, and the page advances if an
               // action is pending.
               if (this.nextState == 99) {
                  this.charIndex2 = curLen;
                  this.nextState = 0;
                  if (charIndex2 >= curLen) {
                     ++chatLine;
                     charIndex2 = 0;
                     if (chatLine >= chatLines.length) {
                        chatLines = null;
                        if (currentDialog != null) {
                           PatrolActor.setWaitLimit((PatrolActor) currentDialog, -1);
                        }

                        if (pendingAction != null) {
                           clearCurrent(pendingAction);
                           currentDialog = null;
                           dialogImage = null;
                           advancePage();
                        } else {
                           dialogImage = null;
                           refreshView();
                        }
                     }
                  }

                  return;
               }

               // From 75 up to 98 the whole line is shown and held until nextState becomes 99.
               if (this.nextState >= 75) {
                  charIndex2 = curLen;

                  return;
               }
            }

            // reveal one more character every four ticks
            ++this.nextState;
            if(this.nextState >= 4) {
               this.nextState = 0;
               ++this.charIndex2;
               if(this.charIndex2 > curLen) {
                  --this.charIndex2;
               }
            }

            return;
         }
         
         // With no text left, the pending action is cleared, the actor is released and busy is
         // reset.
         if (pendingAction != null) {
            clearCurrent(pendingAction);
            advancePage();
         }
         if (currentDialog != null) {
            PatrolActor.setWaitLimit((PatrolActor) currentDialog, -1);
         }
         busy = false;
      }
   }
   
   void forgetRemovedId(Entity aiMonsterData) {
      int monsterID = ((ListEntry)aiMonsterData).total;

      int i=-1;
      int size = eventQueue.size();
      for (int i2=0; i2<size;i2++) {
         String k = (String) eventQueue.elementAt(i2);
         // Entries must be decimal strings, because Integer.parseInt throws NumberFormatException
         // otherwise. Only the first matching id is removed.
         if (Integer.parseInt(k) == monsterID) {
            i = i2;
            break;
         }
      }
      if (i!=-1)
         eventQueue.removeElementAt(i);

      clearCurrent(aiMonsterData);
      advancePage();
   }

}
