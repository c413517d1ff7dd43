/*
 * Shows a general's status screens and routes their key presses through one state machine held in
 * viewState. dispatchKey picks the key handler and drawCurrentState picks the drawing routine for
 * the same state, and handlers move between states by changing viewState and cursorIndex. From the
 * main view (0) the player cycles to the skill page (1) and the equipment page (2), and can open a
 * skill description (8), an equipment menu (9) for unequipping or discarding, or the deputy roster
 * (10) with a deputy's overview, skill and equipment pages (11 to 13). A non-null focusedGeneral
 * marks that a deputy is being viewed, and it redirects the shared description, menu and equipment
 * code to that deputy. The static wrappedLines and scrollOffset hold the wrapped text of whichever
 * description is open.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GeneralMenuScreen {

	/**
	 * Deputy picked in the roster. While it is non-null, closeMenu, handleMenuAction,
	 * keySkillDescription and drawCurrentState act on it instead of currentGeneral.
	 * keyDeputyOverview and keyRoster set it back to null.
	 */
	BattleMonster focusedGeneral;

	/**
	 * Cursor row in the deputy roster. It is not reset when the roster opens, so it keeps the last
	 * selection.
	 */
	int rosterIndex;

	/**
	 * Animation of focusedGeneral, loaded by keyRoster and animated by updateAnimFrame.
	 */
	AnimationData focusedPortrait;

	/**
	 * Owning screen that supplies drawing helpers, item slots, activeBlocks and closeCombat.
	 */
	GameScreen host;
	/**
	 * General whose screens are shown. Most draw and key methods read it without a null check, and
	 * releaseResources clears it, so it must be set again before this screen is used.
	 */
	BattleMonster currentGeneral = null;
	/** 0=main, 1=skills, 2=equipment, 8=skill description, 9=equipment menu,
	 *  10=deputy list, 11=deputy detail, 12=deputy skills, 13=deputy equipment */
	int viewState = 0;
	/** General portrait animation */
	AnimationData generalPortrait = null;
	/**
	 * Equipment item the state 9 menu acts on. openEquipMenu sets it and closeMenu clears it.
	 */
	ItemTable selectedEquip = null;
	/**
	 * Wrapped lines of the open skill or equipment description. It is shared because only one
	 * description is visible at a time. Null means the next draw wraps the text again and resets
	 * scrollOffset.
	 */
	static String[] wrappedLines = null;
	/**
	 * Index of the first description line shown. Left and right step it one line at a time and
	 * wrap between 0 and wrappedLines.length - 1.
	 */
	static int scrollOffset = 0;
	/**
	 * Options of the equipment menu, built by openEquipMenu.
	 */
	String[] menuItems = null;
	/**
	 * Row cursor on the skill list (states 1 and 12) or the equipment list (states 2 and 13). Row
	 * 0 of the equipment list is the weapon. Page changes reset it to 0.
	 */
	int cursorIndex = 0;
	/**
	 * Row cursor inside menuItems. The equipment openers reset it to 0.
	 */
	int menuCursor = 0;
	/**
	 * True while the bottom "deputy info" bar of the main view has focus. It changes what the main
	 * view's keys do.
	 */
	boolean infoExpanded = false;
	
	public GeneralMenuScreen(GameScreen host) {
		this.host = host;
	}
	
	/**
	 * Draws the HP label (cell 0) or the MP label (cell 1), then "current", a separator glyph and
	 * "max", and returns the width used. For example, with number widths 18 and 12 it returns 30 +
	 * 18 + 6 + 12 = 66.
	 */
	static int drawStatRow(Graphics g, int x, int y, int current, int max, boolean isHP) {
		int startX = x;
		GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.statLabelImage, x, y, 27, 14, isHP ? 0 : 1);
		x += 30;
		x += GameScreen.drawNumber(g, current, x, y + 2);
		// Cell 10 of the digit strip sits between the two numbers and advances x by its 6 px
		// width.
		GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.digitImage, x, y + 1, 6, 9, 10);
		x += 6;
		x += GameScreen.drawNumber(g, max, x, y + 2);
		return x - startX;
	}
	
	/**
	 * Draws one stat icon followed by its value and returns the width used, which callers use to
	 * place the change arrow. Types map to icon cells as 1→2, 2→4, 4→1, 5→3, 6→5 and 7→6, and any
	 * other type uses cell 0. The number starts 29 px after the icon.
	 */
	static int drawBarSegment(Graphics g, int x, int y, int value, int type) {
		int startX = x;
		int iconIdx = 0;
		switch (type) {
		case 1:
			iconIdx = 2;
			break;
		case 2:
			iconIdx = 4;
			break;
		case 4:
			iconIdx = 1;
			break;
		case 5:
			iconIdx = 3;
			break;
		case 6:
			iconIdx = 5;
			break;
		case 7:
			iconIdx = 6;
			break;
		}
		GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.statLabelImage, x, y, 27, 14, iconIdx);
		x += 29;
		x += GameScreen.drawNumber(g, value, x, y + 2);
		return x - startX; // total width consumed
	}
	
	/**
	 * Runs the highlighted equipment menu option for owner. Unequip and discard both take effect
	 * only when GameScreen.confirmPending is already set. Otherwise they only show a confirmation
	 * prompt naming the item.
	 */
	void handleMenuAction() {
		String selected = menuItems[menuCursor];
		// The menu acts on the deputy when it was opened from the deputy's equipment page.
		BattleMonster owner = (focusedGeneral != null) ? focusedGeneral : currentGeneral;
		
		if ("\u8fd4\u56de".equals(selected)) // 返回
		{
			closeMenu();
		} else if ("\u5378\u4e0b\u88c5\u5907".equals(selected)) // 卸下装备
		{
			// The flag is cleared before the change so that one confirmation applies the action
			// once.
			if (GameScreen.confirmPending) {
				GameScreen.confirmPending = false;
				int slot = ItemTable.getSubIndex(selectedEquip.index, host);
				// ItemTable.isSoldOut decides whether the item sits in the weapon field. Otherwise
				// BattleMonster.findSlot maps its sub index to a position in equipArmor.
				// refreshStats then recomputes the owner's stats without the item.
				if (ItemTable.isSoldOut(selectedEquip.index, host)) {
					owner.equipWeapon = null;
				} else {
					int idx = BattleMonster.findSlot(owner, slot);
					owner.equipArmor[idx] = null;
				}
				BattleMonster.refreshStats(owner);
				// Unequipping puts the item back into the host slot list for its sub index. The
				// discard branch below skips this step, so the item is gone.
				host.slotsFor(
						ItemTable.getSubIndex(selectedEquip.index, host)).addElement(selectedEquip);
				closeMenu();
				GameScreen.showMessage("\u5df2\u7ecf\u5378\u4e0b\u653e\u56de\u884c\u56ca", null); // 已经卸下放回行囊
			} else {
				GameScreen.showConfirm(
						"\u662f\u5426\u786e\u5b9a\u5378\u4e0b " + ItemTable.getDisplayName(selectedEquip, selectedEquip.index, host) + " ?"); // 是否确定卸下XXX?
			}
		} else if ("\u4e22\u5f03\u88c5\u5907".equals(selected)) // 丢弃装备
		{
			if (GameScreen.confirmPending) {
				GameScreen.confirmPending = false;
				int slot = ItemTable.getSubIndex(selectedEquip.index, host);
				if (ItemTable.isSoldOut(selectedEquip.index, host)) {
					owner.equipWeapon = null;
				} else {
					int idx = BattleMonster.findSlot(owner, slot);
					owner.equipArmor[idx] = null;
				}
				BattleMonster.refreshStats(owner);
				closeMenu();
				GameScreen.showMessage("\u5df2\u7ecf\u4e22\u5f03", null); // 已经丢弃
			} else {
				GameScreen.showConfirm(
						"\u662f\u5426\u786e\u5b9a\u4e22\u5f03 " + ItemTable.getDisplayName(selectedEquip, selectedEquip.index, host) + " ?"); // 是否确定丢弃XXX?
			}
		}
	}

	/**
	 * Draws the name, growth tag, HP/status row and MP/exp row in a panel four font rows tall at
	 * the top of the screen. It restores the caller's colour and returns the panel height, which
	 * every page uses as the top of its content.
	 */
	int drawGeneralHeader(Graphics g, BattleMonster m) {
		int previousColor = g.getColor();
		int screenW = GameScreen.canvas.getWidth();
		int rowH = GameCanvas.smallFont.getHeight();
		int totalH = rowH * 4;

		GameScreen.drawPanel(g, 0, 0, screenW, totalH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);

		g.setColor(255, 255, 255);

		// Name (row 0)
		String name = this.host.cardName(m, true);
		GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, name, 18, 10, 0);
		int nameW = GameCanvas.smallFont.stringWidth(name);

		BattleMonster.getMonsterBonus(m.templateIndex, this.host);
		// The growth tag for level 0, 1 or 2 goes at name width + 36 + 18 + 10. Any other level
		// draws no tag.
		int afterName = nameW + 36;
		switch (m.level) {
		case 0:
			String tag1 = "\u4f4e\u6210\u957f"; // 低成长
			afterName += 18;
			GraphicsUtil.drawClippedShadowText(g, tag1, afterName + 10, 10, 246, 253, 236, 48, 68, 22, GameCanvas.smallFont, 0);
			break;
		case 1:
			String tag2 = "\u4e2d\u6210\u957f"; // 中成长
			afterName += 18;
			GraphicsUtil.drawClippedShadowText(g, tag2, afterName + 10, 10, 227, 254, 192, 48, 68, 22, GameCanvas.smallFont, 0);
			break;
		case 2:
			String tag3 = "\u9ad8\u6210\u957f"; // 高成长
			afterName += 18;
			GraphicsUtil.drawClippedShadowText(g, tag3, afterName + 10, 10, 210, 252, 155, 48, 68, 22, GameCanvas.smallFont, 0);
			break;
		}

		g.setColor(255, 255, 255);

		// HP bar (row 1)
		int hpW = drawStatRow(g, 18, rowH + 10, m.hp, m.maxHp, true);
		this.host.drawStatus(g, m.statusSkill, 23 + hpW, rowH + 10);

		// MP bar (row 2)
		int mpW = drawStatRow(g, 18, rowH * 2 + 10, m.mp, m.maxMp, false);
		// The exp bar sits 5 px right of the MP row, fed with usedMp and costPerTurn.
		this.host.drawExpBar(g, 23 + mpW, rowH * 2 + 10, m.usedMp, m.costPerTurn);

		g.setColor(previousColor);
		return totalH;
	}
	
	/**
	 * Leaves the equipment menu and returns to the equipment page it was opened from: the deputy's
	 * (state 13) while a deputy is focused, else the general's (state 2). Clearing wrappedLines
	 * forces the next description to be wrapped again.
	 */
	void closeMenu() {
		menuItems = null;
		selectedEquip = null;
		wrappedLines = null;
		viewState = (focusedGeneral != null) ? 13 : 2;
	}
	
	/**
	 * Builds the option list for equip and switches to state 9. "Unequip" always comes first and
	 * "back" always comes last, so the list has two or three entries.
	 */
	void openEquipMenu(ItemTable equip) {
		selectedEquip = equip;
		Vector options = new Vector();
		options.addElement("\u5378\u4e0b\u88c5\u5907"); // 卸下装备
		// Discard is offered only when the item's type, looked up by sub index, is marked
		// repeatable.
		if (ItemTable.itemTypes[ItemTable.getSubIndex(equip.index, host)].repeatable) {
			options.addElement("\u4e22\u5f03\u88c5\u5907"); // 丢弃装备
		}
		options.addElement("\u8fd4\u56de"); // 返回
		menuItems = new String[options.size()];
		options.copyInto(menuItems);
		options.removeAllElements();
		viewState = 9;
	}

	/**
	 * Draws the equipment menu centred in the area above a 40 px description panel, then the
	 * item's info text inside that panel, scrolled by scrollOffset.
	 */
	void drawMenuList(Graphics g) {
		int rowHeight = GameCanvas.smallFont.getHeight();

		// Calculate menu width from first item
		int menuW = GameCanvas.smallFont.stringWidth(menuItems[0]) + 40;
		int menuH = rowHeight * menuItems.length + 20;
		int menuX = (GameScreen.canvas.getWidth() - menuW) >> 1;
		// The vertical centring leaves out the bottom 40 px held by the description panel.
		int menuY = (GameScreen.canvas.getHeight() - 40 - menuH) >> 1;
																									 
		this.host.drawOptionMenu(g, menuItems, menuX, menuY, menuW, menuH, menuCursor, null);

		// Bottom description panel (scrollable)
		int descY = GameScreen.canvas.getHeight() - 40;
		int descH = 40;
		GameScreen.drawPanel(g, 0, descY, GameScreen.canvas.getWidth(), descH, 100, 0, 100, 255, 100, 100, 2, 2, true,
				false, 0);

		// The text is wrapped 34 px narrower than the screen, leaving room for the side arrows.
		if (wrappedLines == null) {
			String desc = ItemTable.getInfoText(selectedEquip, selectedEquip.index, host);
			wrappedLines = GraphicsUtil.wrapText(desc, GameScreen.canvas.getWidth() - 34, GameScreen.canvas);
			scrollOffset = 0;
		}

		// The left arrow shows when earlier lines exist, and the right arrow shows until the last
		// line is first. Both bob by 2 px every 4 ticks.
		if (scrollOffset > 0) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage, 5 + (GameScreen.globalTick / 4 % 2) * 2,
					GameScreen.canvas.getHeight() - 40
							+ ((40 - GameScreen.leftRightArrowImage.getHeight()) >> 1),
					8, 14, 0);
		}

		if (scrollOffset < wrappedLines.length - 1) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage,
					GameScreen.canvas.getWidth() - 3 - (GameScreen.globalTick / 4 % 2) * 2,
					GameScreen.canvas.getHeight() - 40
							+ ((40 - GameScreen.leftRightArrowImage.getHeight()) >> 1),
					8, 14, 1);
		}

		// With a 12 px font, (40 - 3) / 12 = 3 lines fit, using 36 px. The 1 px left over is split
		// to centre the text.
		int linesPerPage = (descH - 3) / rowHeight;
		int totalLineH = rowHeight * linesPerPage;
		int remaining = (descH - 3) - totalLineH;

		int textY = descY + 3;
		g.setColor(255, 255, 255);
		for (int i = 0; i < linesPerPage; i++) {
			if (scrollOffset + i < wrappedLines.length) {
				GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, wrappedLines[scrollOffset + i], 17 + 2,
						(textY + remaining / 2 + i * rowHeight), 0);
			}
		}
	}

	/**
	 * panelY is halved before use. Called from drawSkillPanel with descH = panelH / 3 * 2, the
	 * panel therefore starts at headerH + panelH / 3, directly under the skill list. Row 0 is the
	 * weapon and rows 1..sbidSlots.length are the slots.
	 */
	void drawEquipPanel(Graphics g, int panelY, BattleMonster m) {
		int previousColor = g.getColor();
		int rowHeight = GameCanvas.smallFont.getHeight();
		// The header is redrawn here so the panel can sit directly under it.
		int headerH = drawGeneralHeader(g, m);
		int panelH = GameScreen.canvas.getHeight() - headerH - panelY / 2;
		int screenW = GameScreen.canvas.getWidth();
		int panelTopY = headerH + panelY / 2;

		GameScreen.drawPanel(g, 0, panelTopY, screenW, panelH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);

		// Weapon row
		g.setColor(255, 255, 255);
		// Row 0 is the weapon at panelTopY + 10. Each slot row is one font height lower, which
		// matches the finger offset cursorIndex * rowHeight below.
		int curY = panelTopY + 10;
		String weaponLabel = "\u6b66\u5668\uff1a"; // 武器：
		GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, weaponLabel, 20, curY, 0);
		int weaponLabelW = GameCanvas.smallFont.stringWidth("\u6b66\u5668:"); // 武器:
		int textX = 25 + weaponLabelW;

		if (m.equipWeapon != null) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, ItemTable.getRecord(m.equipWeapon.index, host), textX, curY, 16, 16,
					ItemTable.getIconIndex(m.equipWeapon.index, host));
			g.drawImage(host.backBuffer, textX, curY, 0);
			textX += 18;

			int[] color = ItemTable.getNameColor(m.equipWeapon.index, host);
			GraphicsUtil.drawClippedShadowText(g, ItemTable.getDisplayName(m.equipWeapon, m.equipWeapon.index, host), textX, curY, color[0], color[1],
					color[2], 23, 0, 62, GameCanvas.smallFont, 0);
			g.setColor(255, 255, 255);
			int afterName = textX + 5 + GameCanvas.smallFont.stringWidth(ItemTable.getDisplayName(m.equipWeapon, m.equipWeapon.index, host));
			// The item level is drawn 5 px after its name, centred in the row for 12 px digits.
			GameScreen.drawNumber(g, m.equipWeapon.level, afterName, curY + (rowHeight - 12) / 2);
		} else {
			String noEquip = "\u65e0\u88c5\u5907"; // 无装备
			GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, noEquip, textX, curY, 0);
		}

		for (int slot = 0; slot < m.sbidSlots.length; slot++) {
			curY += rowHeight;
			String slotName = ItemTable.getTypeName(m.sbidSlots[slot]) + "\uff1a"; // XX：
			GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, slotName, 20, curY, 0);

			textX = 25 + GameCanvas.smallFont.stringWidth(ItemTable.getTypeName(m.sbidSlots[slot]) + ":");

			// Each declared slot type is mapped to its position in equipArmor, so display order
			// follows sbidSlots.
			int equipIdx = BattleMonster.findSlot(m, m.sbidSlots[slot]);
			if (m.equipArmor[equipIdx] != null) {
				GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, ItemTable.getRecord(m.equipArmor[equipIdx].index, host), textX,
						curY, 16, 16, ItemTable.getIconIndex(m.equipArmor[equipIdx].index, host));
				g.drawImage(host.backBuffer, textX, curY, 0);
				textX += 18;

				int[] color = ItemTable.getNameColor(m.equipArmor[equipIdx].index, host);
				GraphicsUtil.drawClippedShadowText(g, ItemTable.getDisplayName(m.equipArmor[equipIdx], m.equipArmor[equipIdx].index, host), textX, curY,
						color[0], color[1], color[2], 23, 0, 62, GameCanvas.smallFont, 0);

				g.setColor(255, 255, 255);
				int afterName = textX + 5 + GameCanvas.smallFont.stringWidth(ItemTable.getDisplayName(m.equipArmor[equipIdx], m.equipArmor[equipIdx].index, host));
				GameScreen.drawNumber(g, m.equipArmor[equipIdx].level, afterName, curY + (rowHeight - 12) / 2);
			} else {
				String noEquip = "\u65e0\u88c5\u5907"; // 无装备
				GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, noEquip, textX, curY, 0);
			}
		}

		// The cursor finger appears only on the equipment pages, not when the same panel shows
		// under a skill page.
		if (viewState == 2 || viewState == 13) {
			g.drawImage(GameScreen.fingerImage, 3 + GameScreen.globalTick / 3 % 2,
					panelY / 2 + headerH + 10 + cursorIndex * rowHeight, 0);
		}

		GameScreen.drawCornerIcons(g, true, true);
		g.setColor(previousColor);
	}
	
	/**
	 * Key handler for the general's skill page (state 1). Up and down wrap the cursor within the
	 * learned skills. Fire opens the selected skill's description, or closes the screen when there
	 * are no skills.
	 */
	void keySkillPage(int keyCode) {
		int skillCount = this.host.countLearned(currentGeneral);
		switch (keyCode) {
		case KeyCodes.KEY_UP:
		case KeyCodes.DIGIT_2:
			if (skillCount != 0) {
				cursorIndex--;
				if (cursorIndex < 0) {
					cursorIndex = skillCount - 1;
				}
			}
			break;

		case KeyCodes.KEY_DOWN:
		case KeyCodes.DIGIT_8:
			if (skillCount != 0) {
				cursorIndex++;
				// Moving down past the last skill drops the focus into the equipment list (state
				// 2) at its first row.
				if (cursorIndex >= skillCount) {
					cursorIndex = 0;
					viewState = 2;
				}
			}
			break;

		// Starting from state 1, left lands on 0 and right reaches 2, which the check turns into
		// 0. Both paths reset the cursor.
		case KeyCodes.KEY_LEFT:
		case KeyCodes.DIGIT_4:
			viewState--;
			if (viewState < 0) {
				viewState = 1;
			}
			cursorIndex = 0;
			break;

		case KeyCodes.KEY_RIGHT:
		case KeyCodes.DIGIT_6:
			viewState++;
			if (viewState >= 2) {
				viewState = 0;
			}
			cursorIndex = 0;
			break;

		// Clearing wrappedLines makes drawSkillDescription wrap the selected skill's text on its
		// next draw.
		case KeyCodes.KEY_FIRE:
		case KeyCodes.DIGIT_5:
		case KeyCodes.KEY_LEFT_SOFT:
			if (skillCount <= 0) {
				this.host.closeCombat();
			} else {
				viewState = 8;
				wrappedLines = null;
			}
			break;

		case KeyCodes.KEY_RIGHT_SOFT:
			this.host.closeCombat();
			break;
		}
	}
	
	/**
	 * Key handler for the skill description (state 8). Left and right scroll one wrapped line with
	 * wrap-around. Every confirm or soft key goes back to the skill page it came from and keeps
	 * cursorIndex on the same skill.
	 */
	void keySkillDescription(int keyCode) {
		switch (keyCode) {
		case KeyCodes.KEY_LEFT:
		case KeyCodes.DIGIT_4:
			scrollOffset--;
			if (scrollOffset < 0) {
				scrollOffset = wrappedLines.length - 1;
			}
			break;

		case KeyCodes.KEY_RIGHT:
		case KeyCodes.DIGIT_6:
			scrollOffset++;
			if (scrollOffset >= wrappedLines.length) {
				scrollOffset = 0;
			}
			break;

		case KeyCodes.KEY_FIRE:
		case KeyCodes.DIGIT_5:
		case KeyCodes.KEY_LEFT_SOFT:
		case KeyCodes.KEY_RIGHT_SOFT:
			// A focused deputy means the description was opened from state 12, so it returns there
			// instead of state 1.
			if (focusedGeneral != null) {
				viewState = 12;
			} else {
				viewState = 1;
			}
			wrappedLines = null;
			break;
		}
	}
	
	/**
	 * Key handler for the equipment menu (state 9). Up and down wrap the option cursor, left and
	 * right scroll the item description, fire runs the option, and the right soft key leaves
	 * without acting.
	 */
	void keyMenuList(int keyCode) {
		switch (keyCode) {
		case KeyCodes.KEY_UP:
		case KeyCodes.DIGIT_2:
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = menuItems.length - 1;
			}
			break;

		case KeyCodes.KEY_DOWN:
		case KeyCodes.DIGIT_8:
			menuCursor++;
			if (menuCursor >= menuItems.length) {
				menuCursor = 0;
			}
			break;

		// scrollOffset wraps to the last line. This relies on drawMenuList having filled
		// wrappedLines before any key arrives.
		case KeyCodes.KEY_LEFT:
		case KeyCodes.DIGIT_4:
			scrollOffset--;
			if (scrollOffset < 0) {
				scrollOffset = wrappedLines.length - 1;
			}
			break;

		case KeyCodes.KEY_RIGHT:
		case KeyCodes.DIGIT_6:
			scrollOffset++;
			if (scrollOffset >= wrappedLines.length) {
				scrollOffset = 0;
			}
			break;

		case KeyCodes.KEY_FIRE:
		case KeyCodes.DIGIT_5:
		case KeyCodes.KEY_LEFT_SOFT:
			handleMenuAction();
			break;

		case KeyCodes.KEY_RIGHT_SOFT:
			closeMenu();
			break;
		}
	}

	/**
	 * Frees this screen's heavy data when it closes. The general's portrait image is released only
	 * while the host has no active dialog.
	 */
	void releaseResources() {
		if (this.host.activeDialog == null) {
			BattleMonster.releaseMonsterImage(currentGeneral.templateIndex);
			generalPortrait = null;
		}

		// currentGeneral is cleared in every case, so the draw and key methods cannot run again
		// until it is reassigned.
		currentGeneral = null;
		ItemTable.clearCache();
		System.gc();
	}

	/**
	 * Draws the deputy overview (state 11). Its layout is that of drawMainView without the bottom
	 * bar: portrait on the left two fifths and five stat rows on the right. It draws nothing while
	 * no deputy is focused.
	 */
	public void drawDetailView(Graphics g)
	{
		if ( focusedGeneral != null )
		{
			GameCanvas.smallFont.getHeight();
			int headerH = drawGeneralHeader(g, focusedGeneral);
			int leftW = GameScreen.canvas.getWidth() / 5 * 2;
			int infoBarW = GameScreen.canvas.getWidth() - leftW;
			int h = GameScreen.canvas.getHeight() - headerH;
			int panelX = 0;

			GameScreen.drawPanel(g, panelX, headerH, leftW, h, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);

			int infoW = leftW / 2;
			int imgX = (infoW < 2) ? 2 : infoW;
			// Without a bottom bar, the portrait sits two thirds down the content area.
			int imgY = headerH + h / 3 * 2;
			AnimationData.drawFrame(focusedPortrait, g, imgX, imgY,
					focusedGeneral.frameStart, focusedGeneral.animFrame, false);

			panelX += leftW;
			GameScreen.drawPanel(g, panelX, headerH, infoBarW, h, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);

			int rowY = headerH + 3 + 7;
			int iconX = panelX + 3 + 15;
			int labelW = drawBarSegment(g, iconX, rowY, focusedGeneral.atk, 1);

			// Each stat's change from its base shows as a down arrow when negative or an up arrow
			// when positive, followed by the absolute difference. No marker is drawn when they are
			// equal.
			int diff = focusedGeneral.atk - focusedGeneral.baseAtk;
			if (diff < 0) {
				GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.downArrowImage,
						panelX + 6 + labelW + 15, rowY, 7, 9,
						GameScreen.globalTick / 3 % 2);
				GameScreen.drawNumber(g, Math.abs(diff),
						panelX + 6 + labelW + 8 + 15, rowY);
			} else if (diff > 0) {
				GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.upArrowImage,
						panelX + 6 + labelW + 15, rowY, 7, 9,
						GameScreen.globalTick / 3 % 2);
				GameScreen.drawNumber(g, Math.abs(diff),
						panelX + 6 + labelW + 8 + 15, rowY);
			}

			rowY = headerH + 3 + 15 + 7;
			labelW = drawBarSegment(g, iconX, rowY, focusedGeneral.def, 5);

			diff = focusedGeneral.def - focusedGeneral.baseDef;
			if (diff < 0) {
				GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.downArrowImage,
						panelX + 6 + labelW + 15, rowY, 7, 9,
						GameScreen.globalTick / 3 % 2);
				GameScreen.drawNumber(g, Math.abs(diff),
						panelX + 6 + labelW + 8 + 15, rowY);
			} else if (diff > 0) {
				GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.upArrowImage,
						panelX + 6 + labelW + 15, rowY, 7, 9,
						GameScreen.globalTick / 3 % 2);
				GameScreen.drawNumber(g, Math.abs(diff),
						panelX + 6 + labelW + 8 + 15, rowY);
			}

			rowY = headerH + 3 + 30 + 7;
			labelW = drawBarSegment(g, iconX, rowY, focusedGeneral.spd, 2);

			diff = focusedGeneral.spd - focusedGeneral.baseSpd;
			if (diff < 0) {
				GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.downArrowImage,
						panelX + 6 + labelW + 15, rowY, 7, 9,
						GameScreen.globalTick / 3 % 2);
				GameScreen.drawNumber(g, Math.abs(diff),
						panelX + 6 + labelW + 8 + 15, rowY);
			} else if (diff > 0) {
				GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.upArrowImage,
						panelX + 6 + labelW + 15, rowY, 7, 9,
						GameScreen.globalTick / 3 % 2);
				GameScreen.drawNumber(g, Math.abs(diff),
						panelX + 6 + labelW + 8 + 15, rowY);
			}

			rowY = headerH + 3 + 45 + 7;
			labelW = drawBarSegment(g, iconX, rowY, focusedGeneral.magAtk, 6);

			diff = focusedGeneral.magAtk - focusedGeneral.baseMagAtk;
			if (diff < 0) {
				GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.downArrowImage,
						panelX + 6 + labelW + 15, rowY, 7, 9,
						GameScreen.globalTick / 3 % 2);
				GameScreen.drawNumber(g, Math.abs(diff),
						panelX + 6 + labelW + 8 + 15, rowY);
			} else if (diff > 0) {
				GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.upArrowImage,
						panelX + 6 + labelW + 15, rowY, 7, 9,
						GameScreen.globalTick / 3 % 2);
				GameScreen.drawNumber(g, Math.abs(diff),
						panelX + 6 + labelW + 8 + 15, rowY);
			}

			rowY = headerH + 3 + 60 + 7;
			labelW = drawBarSegment(g, iconX, rowY, focusedGeneral.magDef, 7);

			diff = focusedGeneral.magDef - focusedGeneral.baseMagDef;
			if (diff < 0) {
				GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.downArrowImage,
						panelX + 6 + labelW + 15, rowY, 7, 9,
						GameScreen.globalTick / 3 % 2);
				GameScreen.drawNumber(g, Math.abs(diff),
						panelX + 6 + labelW + 8 + 15, rowY);
			} else if (diff > 0) {
				GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.upArrowImage,
						panelX + 6 + labelW + 15, rowY, 7, 9,
						GameScreen.globalTick / 3 % 2);
				GameScreen.drawNumber(g, Math.abs(diff),
						panelX + 6 + labelW + 8 + 15, rowY);
			}

			// The side arrows at mid height show that left and right move between the deputy
			// pages.
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage,
					0 + GameScreen.globalTick / 3 % 2,
					GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);

			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage,
					GameScreen.canvas.getWidth() - 8
							- GameScreen.globalTick / 3 % 2,
					GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);

			GameScreen.drawCornerIcons(g, true, true);
		}
	}
	
	/**
	 * Draws a skill list in the top third under the header, then the equipment panel below it, for
	 * either the general (states 1 and 2) or a deputy (states 12 and 13). The same picture is used
	 * for both pages, and only the finger position shows which list has focus.
	 */
	void drawSkillPanel(Graphics g, BattleMonster monster) {
		int previousColor = g.getColor();
		int rowHeight = GameCanvas.smallFont.getHeight();
		int headerH = drawGeneralHeader(g, monster);
		int panelH = GameScreen.canvas.getHeight() - headerH;
																									
		g.setColor(255 , 255 , 255 );

		int skillCount = this.host.countLearned(monster);

		int screenW = GameScreen.canvas.getWidth();
		// Lower two thirds are taken by the equipment panel
		int descH = panelH / 3 * 2;
		GameScreen.drawPanel(g, 0, headerH, screenW, panelH - descH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);

		if (skillCount > 0) {
			// The list scrolls so the cursor stays on the last visible row once it passes the
			// first page. For example, with 5 visible rows and cursor 7, rows 3..7 are shown,
			// capped at skillCount. Only rows that fit below the 10 px top margin of the skill
			// panel count.
			int visibleSkills = (panelH - descH - 10) / rowHeight;
			int startIdx = 0;
			int endIdx = 0;
			if (cursorIndex < visibleSkills) {
				startIdx = 0;
				endIdx = (0 + visibleSkills < skillCount) ? (0 + visibleSkills) : skillCount;
			} else {
				startIdx = cursorIndex - (visibleSkills - 1);
				endIdx = (startIdx + visibleSkills < skillCount) ? (startIdx + visibleSkills) : skillCount;
			}

			int curY = headerH + 10;
			for (int i = startIdx; i < endIdx; i++) {
				int skillId = monster.skillSlots[i][0];
				// The finger marks the cursor only on a skill page. On an equipment page,
				// drawEquipPanel draws its own finger instead.
				if (cursorIndex == i && (viewState == 1 ||
						viewState == 12)) {
					g.drawImage(GameScreen.fingerImage, 0 + GameScreen.globalTick / 6 % 2 * 3,
							(rowHeight - GameScreen.fingerImage.getHeight()) / 2 + curY, 0);
				}
				// Each row shows the skill's hint text, then the cost label and its mana cost.
				String detail = Wave.getWaveHint(skillId, this.host)
						+ " \u6d88\u8017 " + Wave.getManaCost(monster.skillSlots[i][0], this.host);
				g.setColor(255, 255, 255);
				GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, detail, 50, curY, 0);
				curY += rowHeight;
			}

			// The small arrows show that skills are hidden above startIdx or below endIdx.
			if (startIdx > 0) {
				GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage,
						GameScreen.canvas.getWidth() - 14 >> 1,
						headerH - 6 - GameScreen.globalTick / 6 % 2 * 2, 14, 8, 0);
			}

			if (endIdx < skillCount) {
				GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage,
						GameScreen.canvas.getWidth() - 14 >> 1,
						headerH + panelH - GameScreen.globalTick / 6 % 2 * 2, 14, 8, 1);
			}
		} else {
			String emptyMsg = "\u65e0\u7279\u6280"; // 无特技
			GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, emptyMsg, 0 + (screenW - GameCanvas.smallFont.stringWidth(emptyMsg) >> 1),
					headerH + 20, 0);
		}

		// Passing descH makes drawEquipPanel start its panel at headerH + panelH / 3, because it
		// halves the value.
		drawEquipPanel(g, descH, monster);

		GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage,
				0 + (GameScreen.canvas.getWidth() - 14) / 2,
				headerH - 9 + GameScreen.globalTick / 3 % 2, 14, 8, 0);

		GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage,
				0 + (GameScreen.canvas.getWidth() - 14) / 2,
				GameScreen.canvas.getHeight() - 9 + GameScreen.globalTick / 3 % 2, 14, 8, 1);

		GameScreen.drawCornerIcons(g, true, true);
		g.setColor(previousColor);
	}

	/**
	 * Key handler for the main view (state 0). Down gives focus to the "deputy info" bar and up
	 * takes it away. While the bar has focus, fire opens the roster and the right soft key only
	 * removes the focus.
	 */
	void keyMainMenu(int keyCode) {
		switch (keyCode) {
		case KeyCodes.KEY_FIRE:
		case KeyCodes.DIGIT_5:
		case KeyCodes.KEY_LEFT_SOFT:
			// Without bar focus, both fire and the right soft key close the screen through the
			// host.
			if (infoExpanded) {
				openDeputyList();
			} else {
				this.host.closeCombat();
			}
			break;

		case KeyCodes.KEY_RIGHT_SOFT:
			if (infoExpanded) {
				infoExpanded = false;
			} else {
				this.host.closeCombat();
			}
			break;

		// Left and right cycle states 0, 1 and 2 with wrap-around, but only when the bar has no
		// focus. For example, left from 0 gives 2.
		case KeyCodes.KEY_RIGHT:
		case KeyCodes.DIGIT_6:
			if (!infoExpanded) {
				viewState++;
				if (viewState >= 3) {
					viewState = 0;
				}
				cursorIndex = 0;
			}
			break;

		case KeyCodes.KEY_LEFT:
		case KeyCodes.DIGIT_4:
			if (!infoExpanded) {
				viewState--;
				if (viewState < 0) {
					viewState = 2;
				}
				cursorIndex = 0;
			}
			break;

		case KeyCodes.KEY_UP:
		case KeyCodes.DIGIT_2:
			if (infoExpanded) {
				infoExpanded = false;
			}
			break;

		case KeyCodes.KEY_DOWN:
		case KeyCodes.DIGIT_8:
			if (!infoExpanded) {
				infoExpanded = true;
			}
			break;
		}
	}

	/**
	 * Draws the deputy roster. Each deputy is stored as a (templateIdx, sbid) pair and is
	 * matched against activeBlocks to get its display name. The box width is the widest name plus
	 * 50.
	 */
	public void drawTeamList(Graphics g) {
		int deputyCount = currentGeneral.pendingSkills.size();
		String[] names = new String[deputyCount];
		int maxW = 0;
		for (int i = 0; i < deputyCount; i++) {
			int[] pair = (int[]) currentGeneral.pendingSkills.elementAt(i);
			int templateIdx = pair[0];
			int sbid = pair[1];
			String name = null;
			for (int j = 0; j < host.activeBlocks.size(); j++) {
				BattleMonster m = (BattleMonster) host.activeBlocks.elementAt(j);
				if (m.templateIndex == templateIdx && m.sbid == sbid) {
					name = this.host.cardName(m, true);
					break;
				}
			}
			names[i] = name;
			int w = GameCanvas.smallFont.stringWidth(name);
			if (w > maxW) {
				maxW = w;
			}
		}

		// The box is centred. Its height is one font row per deputy plus 20 px, and the highlight
		// follows rosterIndex.
		this.host.drawOptionMenu(g,names,(GameScreen.canvas.getWidth() - (maxW + 50)) >> 1,
				(GameScreen.canvas.getHeight() - (GameCanvas.smallFont.getHeight() * deputyCount + 20)) >> 1,
				maxW + 50,
				GameCanvas.smallFont.getHeight() * deputyCount + 20, rosterIndex, null);
	}

	/**
	 * Draws the selected skill's description in a centred box three font rows plus 20 px tall. The
	 * text is wrapped once into wrappedLines and scrolled line by line with scrollOffset.
	 */
	void drawSkillDescription(Graphics g,BattleMonster monster)
	{
		int rowHeight = GameCanvas.smallFont.getHeight();
		int panelW = GameScreen.canvas.getWidth() - 10;
		int panelH = rowHeight * 3 + 20;
		int panelX = GameScreen.canvas.getWidth() - panelW >> 1;
		int panelY = GameScreen.canvas.getHeight()  - panelH >> 1;
		int descY = panelY - 20;

		GameScreen.drawPanel(g, panelX, panelY, panelW, panelH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
		int previousColor = g.getColor();
		g.setColor(255 , 255 , 255 );

		// A null monster means the general's own skill is shown. drawCurrentState passes null
		// whenever no deputy is focused.
		if (monster == null) {
			monster = currentGeneral;
		}

		// cursorIndex still points at the skill chosen on the skill page, so the row of skillSlots
		// it indexes is that skill.
		if (wrappedLines == null) {
			String desc = Wave.getWaveTitle(
					monster.skillSlots[cursorIndex][0], this.host);
			wrappedLines = GraphicsUtil.wrapText(desc, GameScreen.canvas.getWidth() - 34, GameScreen.canvas);
			scrollOffset = 0;
		}

		if (scrollOffset > 0) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage,
					panelX + (GameScreen.globalTick / 4 % 2) * 2,
					panelY + ((panelH - GameScreen.leftRightArrowImage.getHeight()) >> 1),
					8, 14, 0);
		}

		if (scrollOffset < wrappedLines.length - 1) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage,
					GameScreen.canvas.getWidth() - 8
							- (GameScreen.globalTick / 4 % 2) * 2,
					panelY + ((panelH - GameScreen.leftRightArrowImage.getHeight()) >> 1),
					8, 14, 1);
		}

		// With a 12 px font, panelH is 56, so (56 - 3) / 12 = 4 lines fit. The 5 px left over is
		// halved to centre them.
		int visibleLines = (panelH - 3) / rowHeight;
		int textTotalH = rowHeight * visibleLines;
		int remaining = (panelH - 3) - textTotalH;

		int infoY = panelY + 3;
		for (int i = 0; i < visibleLines; i++) {
			if (scrollOffset + i < wrappedLines.length) {
				GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, wrappedLines[scrollOffset + i],
						panelX + 14, remaining / 2 + (infoY + 3 + i * rowHeight), 0);
			}
		}

		g.setColor(previousColor);
		GameScreen.drawCornerIcons(g, true, true);
	}

	/**
	 * Opens the roster only when the general has at least one deputy entry. Otherwise it shows a
	 * message naming the general and stays on the main view, so state 10 never opens with an empty
	 * list.
	 */
	public void openDeputyList()
	{
		if ( currentGeneral.pendingSkills.size() > 0 )viewState = 10;
		else GameScreen.showMessage("\u201c" +
									BattleMonster.getMonsterName(currentGeneral.templateIndex,this.host) +
									"\u201d\u65e0\u526f\u5c06", 
					null); // “XXX”无副将
	}

	/**
	 * Key handler for the deputy's equipment page (state 13). Cursor rows are
	 * 0..sbidSlots.length; moving up from row 0 goes back to the deputy's skill page.
	 */
	public void keyDeputyEquipPage(int keyCode) {
		switch (keyCode) {
		case KeyCodes.KEY_FIRE:
		case KeyCodes.DIGIT_5:
		case KeyCodes.KEY_LEFT_SOFT:
			openEquipDetail();
			break;

		// The right soft key returns to the roster but leaves focusedGeneral set.
		case KeyCodes.KEY_RIGHT_SOFT:
			viewState = 10;
			break;

		// Left and right both leave state 13 for the deputy skill page (12).
		case KeyCodes.KEY_LEFT:
		case KeyCodes.DIGIT_4:
			viewState--;
			if (viewState < 11) {
				viewState = 13;
			}
			cursorIndex = 0;
			break;

		case KeyCodes.KEY_RIGHT:
		case KeyCodes.DIGIT_6:
			viewState--;
			cursorIndex = 0;
			break;

		case KeyCodes.KEY_DOWN:
		case KeyCodes.DIGIT_8:
			cursorIndex++;
			if (cursorIndex >= focusedGeneral.sbidSlots.length + 1) {
				cursorIndex = 0;
			}
			break;

		case KeyCodes.KEY_UP:
		case KeyCodes.DIGIT_2:
			cursorIndex--;
			if (cursorIndex < 0) {
				cursorIndex = 0;
				viewState--;
			}
			break;
		}
	}

	/**
	 * Draws only while the host is in screen state 20.
	 */
	void drawDispatchView(Graphics g) {
		switch (GameScreen.screenState) {
		case 20:
			drawCurrentState(g);
			break;
		}
	}

	/**
	 * Opens the equipment menu for the deputy's item under the cursor. Row 0 is the weapon, and
	 * row n reads equipArmor[n - 1]. An empty slot opens nothing and leaves the page unchanged.
	 */
	void openEquipDetail() {
		menuCursor = 0;
		ItemTable equip;
		switch(cursorIndex)
		{
			case 0: equip = focusedGeneral.equipWeapon; break;
			default: equip = focusedGeneral.equipArmor[cursorIndex - 1]; break;
		}
		if (equip != null) openEquipMenu(equip);
	}

	/**
	 * Draws the general's main view: header, portrait on the left two fifths, five stat rows with
	 * change markers on the right, and a bottom bar with the "deputy info" entry that infoExpanded
	 * highlights.
	 */
	void drawMainView(Graphics g) {
		g.getColor();
		int rowH = GameCanvas.smallFont.getHeight();

		int headerH = drawGeneralHeader(g, currentGeneral);
		int leftW = GameScreen.canvas.getWidth() / 5 * 2;
		int infoBarW = GameScreen.canvas.getWidth() - leftW;
		int h = GameScreen.canvas.getHeight() - headerH;
		int panelX = 0;
		// Screens taller than 300 px get a 90 px bottom bar, and all other screens get 40 px.
		int bottomH = (GameScreen.canvas.getHeight() > 300) ? 90 : 40;

		GameScreen.drawPanel(g, panelX, headerH, leftW, h - bottomH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);

		int imgX = leftW / 2;
		if (imgX < 2)
			imgX = 2;
		int imgY = headerH + h / 3 + 15;
		AnimationData.drawFrame(generalPortrait, g, imgX, imgY,
				currentGeneral.frameStart, currentGeneral.animFrame, false);

		panelX = panelX + leftW;
		GameScreen.drawPanel(g, panelX, headerH, infoBarW, h - bottomH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
		int rowY = headerH + 3 + 7;
		int iconX = panelX + 3 + 15;
		int labelW = drawBarSegment(g, iconX, rowY, currentGeneral.atk, 1);
		// For example, atk 120 on a base of 100 draws an up arrow and 20. Atk 80 on the same base
		// draws a down arrow and 20.
		int diff = currentGeneral.atk - currentGeneral.baseAtk;

		if (diff < 0) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.downArrowImage,
					panelX + 6 + labelW + 15, rowY, 7, 9, GameScreen.globalTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), panelX + 6 + labelW + 8 + 15, rowY);
		} else if (diff > 0) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.upArrowImage,
					panelX + 6 + labelW + 15, rowY, 7, 9, GameScreen.globalTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), panelX + 6 + labelW + 8 + 15, rowY);
		}

		rowY = headerH + 3 + 15 + 7;
		labelW = drawBarSegment(g, iconX, rowY, currentGeneral.def, 5);
		diff = currentGeneral.def - currentGeneral.baseDef;

		if (diff < 0) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.downArrowImage,
					panelX + 6 + labelW + 15, rowY, 7, 9, GameScreen.globalTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), panelX + 6 + labelW + 8 + 15, rowY);
		} else if (diff > 0) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.upArrowImage,
					panelX + 6 + labelW + 15, rowY, 7, 9, GameScreen.globalTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), panelX + 6 + labelW + 8 + 15, rowY);
		}

		rowY = headerH + 3 + 30 + 7;
		labelW = drawBarSegment(g, iconX, rowY, currentGeneral.spd, 2);
		diff = currentGeneral.spd - currentGeneral.baseSpd;

		if (diff < 0) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.downArrowImage,
					panelX + 6 + labelW + 15, rowY, 7, 9, GameScreen.globalTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), panelX + 6 + labelW + 8 + 15, rowY);
		} else if (diff > 0) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.upArrowImage,
					panelX + 6 + labelW + 15, rowY, 7, 9, GameScreen.globalTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), panelX + 6 + labelW + 8 + 15, rowY);
		}

		rowY = headerH + 3 + 45 + 7;
		labelW = drawBarSegment(g, iconX, rowY, currentGeneral.magAtk, 6);
		diff = currentGeneral.magAtk - currentGeneral.baseMagAtk;

		if (diff < 0) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.downArrowImage,
					panelX + 6 + labelW + 15, rowY, 7, 9, GameScreen.globalTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), panelX + 6 + labelW + 8 + 15, rowY);
		} else if (diff > 0) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.upArrowImage,
					panelX + 6 + labelW + 15, rowY, 7, 9, GameScreen.globalTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), panelX + 6 + labelW + 8 + 15, rowY);
		}

		rowY = headerH + 3 + 60 + 7;
		labelW = drawBarSegment(g, iconX, rowY, currentGeneral.magDef, 7);
		diff = currentGeneral.magDef - currentGeneral.baseMagDef;

		if (diff < 0) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.downArrowImage,
					panelX + 6 + labelW + 15, rowY, 7, 9, GameScreen.globalTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), panelX + 6 + labelW + 8 + 15, rowY);
		} else if (diff > 0) {
			GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.upArrowImage,
					panelX + 6 + labelW + 15, rowY, 7, 9, GameScreen.globalTick / 3 % 2);
			GameScreen.drawNumber(g, Math.abs(diff), panelX + 6 + labelW + 8 + 15, rowY);
		}

		// The clip is reset to the whole canvas so the bottom bar is drawn in full whatever clip
		// the earlier drawing left.
		g.setClip(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());

		GameScreen.drawPanel(g, 0, headerH + h - bottomH, GameScreen.canvas.getWidth(), bottomH, 100, 0, 100, 255,
				100, 100, 2, 2, true, false, 0);

		// With focus on the bar, the label is drawn with a coloured shadow and a bobbing finger
		// placed 20 px to its left.
		if (infoExpanded) {
			String label = "\u526f\u5c06\u4fe1\u606f"; // 副将信息
			GraphicsUtil.drawClippedShadowText(g, label,
					GameScreen.canvas.getWidth() - GameCanvas.smallFont.stringWidth(label) >> 1,
					headerH + h - bottomH + ((bottomH - GameCanvas.smallFont.getHeight()) >> 1),
					192, 252, 241, 3, 81, 67, GameCanvas.smallFont, 0);
			g.drawImage(GameScreen.fingerImage,
					(GameScreen.canvas.getWidth() - GameCanvas.smallFont.stringWidth(label)) / 2 - 20 +
							GameScreen.globalTick / 6 % 2 * 3,
					headerH + h - bottomH + ((bottomH - GameCanvas.smallFont.getHeight()) >> 1) +
							(rowH - GameScreen.fingerImage.getHeight()) / 2, 0);
		} else {
			GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, "\u526f\u5c06\u4fe1\u606f",
					(GameScreen.canvas.getWidth() - GameCanvas.smallFont.stringWidth("\u526f\u5c06\u4fe1\u606f")) // 副将信息
							>> 1, headerH + h - bottomH
							+ ((bottomH - GameCanvas.smallFont.getHeight()) >> 1), 0);
		}

		g.setColor(255, 0, 0);
		GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage,
				0 + GameScreen.globalTick / 3 % 2,
				GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 0);

		GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage,
				GameScreen.canvas.getWidth() - 8 - GameScreen.globalTick / 3 % 2,
				GameScreen.canvas.getHeight() - 14 >> 1, 8, 14, 1);

		GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage,
				0 + (GameScreen.canvas.getWidth() - 14) / 2,
				GameScreen.canvas.getHeight() - 9 + GameScreen.globalTick / 3 % 2, 14, 8, 1);

		GameScreen.drawCornerIcons(g, true, true);
	}

	/**
	 * Picks the drawing routine for viewState. States 1 and 2 share drawSkillPanel for the
	 * general, and states 12 and 13 share it for the deputy. Values with no case draw nothing.
	 */
	void drawCurrentState(Graphics g) {
		switch (viewState) {
		case 0:
			drawMainView(g);
			break;

		case 1:
		case 2:
			drawSkillPanel(g, currentGeneral);
			break;

		// The description reads the deputy's skills when a deputy is focused and the general's
		// otherwise.
		case 8:
			drawSkillDescription(g, (focusedGeneral != null) ? focusedGeneral : null);
			break;

		case 9:
			drawMenuList(g);
			break;

		case 10:
			drawTeamList(g);
			break;

		case 11:
			drawDetailView(g);
			break;

		case 12:
		case 13:
			drawSkillPanel(g, focusedGeneral);
			break;
		}
	}
	
	/**
	 * Key handler for the general's equipment page (state 2). Its rows are the weapon plus one per
	 * sbidSlots entry. Fire opens the menu for the item under the cursor, and the right soft key
	 * closes the screen.
	 */
	void keyEquipPage(int keyCode) {
		switch (keyCode) {
		// Moving up from row 0 returns focus to the skill page (state 1).
		case KeyCodes.KEY_UP:
		case KeyCodes.DIGIT_2:
			cursorIndex--;
			if (cursorIndex < 0) {
				cursorIndex = 0;
				viewState--;
			}
			break;

		case KeyCodes.KEY_DOWN:
		case KeyCodes.DIGIT_8:
			cursorIndex++;
			// There are sbidSlots.length + 1 rows because row 0 is the weapon. Moving down from
			// the last row wraps to 0.
			if (cursorIndex >= currentGeneral.sbidSlots.length + 1) {
				cursorIndex = 0;
			}
			break;

		// Starting from state 2, left and right both step back to state 1.
		case KeyCodes.KEY_LEFT:
		case KeyCodes.DIGIT_4:
			viewState--;
			if (viewState < 0) {
				viewState = 2;
			}
			cursorIndex = 0;
			break;

		case KeyCodes.KEY_RIGHT:
		case KeyCodes.DIGIT_6:
			viewState--;
			cursorIndex = 0;
			break;

		case KeyCodes.KEY_FIRE:
		case KeyCodes.DIGIT_5:
		case KeyCodes.KEY_LEFT_SOFT:
			openItemDetail();
			break;

		case KeyCodes.KEY_RIGHT_SOFT:
			this.host.closeCombat();
			break;
		}
	}
	
	/**
	 * Sends a key to the handler for the current viewState. Keys in any other state are ignored.
	 */
	void dispatchKey(int keyCode) {
		switch (viewState) {
		case 0:
			keyMainMenu(keyCode);
			break;

		case 1:
			keySkillPage(keyCode);
			break;

		case 2:
			keyEquipPage(keyCode);
			break;

		case 8:
			keySkillDescription(keyCode);
			break;

		case 9:
			keyMenuList(keyCode);
			break;

		case 10:
			keyRoster(keyCode);
			break;

		case 11:
			keyDeputyOverview(keyCode);
			break;

		case 12:
			keyDeputySkillPage(keyCode);
			break;

		case 13:
			keyDeputyEquipPage(keyCode);
			break;
		}
	}

	/**
	 * Key handler for the deputy's skill page (state 12). It mirrors keySkillPage, but leaving the
	 * page goes to the roster instead of closing the screen.
	 */
	public void keyDeputySkillPage(int keyCode) {
		int skillCount = host.countLearned(focusedGeneral);
		switch (keyCode) {
		case KeyCodes.KEY_UP:
		case KeyCodes.DIGIT_2:
			if (skillCount != 0) {
				cursorIndex--;
				if (cursorIndex < 0) {
					cursorIndex = skillCount - 1;
				}
			}
			break;

		case KeyCodes.KEY_DOWN:
		case KeyCodes.DIGIT_8:
			if (skillCount != 0) {
				cursorIndex++;
				// Moving down past the last skill moves focus to the deputy's equipment page at
				// its first row.
				if (cursorIndex >= skillCount) {
					cursorIndex = 0;
					viewState = 13;
				}
			}
			break;

		case KeyCodes.KEY_LEFT:
		case KeyCodes.DIGIT_4:
			viewState--;
			if (viewState < 11) {
				viewState = 13;
			}
			cursorIndex = 0;
			break;

		case KeyCodes.KEY_RIGHT:
		case KeyCodes.DIGIT_6:
			viewState++;
			if (viewState >= 13) {
				viewState = 11;
			}
			cursorIndex = 0;
			break;

		// A deputy with no skills returns straight to the roster instead of opening a description.
		case KeyCodes.KEY_FIRE:
		case KeyCodes.DIGIT_5:
		case KeyCodes.KEY_LEFT_SOFT:
			if (skillCount <= 0) {
				viewState = 10;
			} else {
				viewState = 8;
				wrappedLines = null;
			}
			break;

		case KeyCodes.KEY_RIGHT_SOFT:
			viewState = 10;
			break;
		}
	}

	/**
	 * Key handler for the deputy overview (state 11). It cycles through states 11, 12 and 13 with
	 * wrap-around: left or up from 11 gives 13, and right or down gives 12. The right soft key
	 * clears the focused deputy and its portrait and returns to the roster.
	 */
	public void keyDeputyOverview(int keyCode) {
		switch (keyCode) {
		case KeyCodes.KEY_LEFT:
		case KeyCodes.DIGIT_4:
		case KeyCodes.KEY_UP:
		case KeyCodes.DIGIT_2:
			viewState--;
			if (viewState < 11) {
				viewState = 13;
			}
			cursorIndex = 0;
			break;

		case KeyCodes.KEY_RIGHT:
		case KeyCodes.DIGIT_6:
		case KeyCodes.KEY_DOWN:
		case KeyCodes.DIGIT_8:
			viewState++;
			if (viewState >= 14) {
				viewState = 11;
			}
			cursorIndex = 0;
			break;

		case KeyCodes.KEY_RIGHT_SOFT:
			focusedGeneral = null;
			focusedPortrait = null;
			viewState = 10;
			break;
		}
	}

	/**
	 * Opens the equipment menu for the general's item under the cursor, using the same row mapping
	 * as openEquipDetail: row 0 is the weapon and row n is equipArmor[n - 1]. Empty slots do
	 * nothing.
	 */
	void openItemDetail()
	{
		menuCursor = 0;
		ItemTable equip;
		switch (cursorIndex) {
		case 0:
			equip = currentGeneral.equipWeapon;
			break;
		
		default:
			equip = currentGeneral.equipArmor[cursorIndex - 1];
		}
		if (equip != null) {
			openEquipMenu(equip);
		}
	}

	/**
	 * Key handler for the roster (state 10). All four directions move rosterIndex with wrap-around
	 * over the general's deputy entries. Fire opens the chosen deputy's overview, and the right
	 * soft key returns to the main view.
	 */
	public void keyRoster(int keyCode) {
		int deputyCount = currentGeneral.pendingSkills.size();
		switch (keyCode) {
		case KeyCodes.DIGIT_2:
		case KeyCodes.KEY_UP:
		case KeyCodes.DIGIT_4:
		case KeyCodes.KEY_LEFT:
			rosterIndex--;
			if (rosterIndex < 0) {
				rosterIndex = deputyCount - 1;
			}
			break;

		case KeyCodes.DIGIT_8:
		case KeyCodes.KEY_DOWN:
		case KeyCodes.DIGIT_6:
		case KeyCodes.KEY_RIGHT:
			rosterIndex++;
			if (rosterIndex > deputyCount - 1) {
				rosterIndex = 0;
			}
			break;

		case KeyCodes.DIGIT_5:
		case KeyCodes.KEY_FIRE:
		case KeyCodes.KEY_LEFT_SOFT:
			viewState = 11;
			// The selected pair is resolved to a BattleMonster by matching both ids in
			// activeBlocks, and that deputy's sprite is then loaded for the overview.
			int[] selectedDeputyInfo = (int[]) currentGeneral.pendingSkills.elementAt(rosterIndex);
			int deputyTemplateIdx = selectedDeputyInfo[0];
			int deputySbid = selectedDeputyInfo[1];
			for (int i = 0; i < this.host.activeBlocks.size(); i++) {
				BattleMonster monster = (BattleMonster) this.host.activeBlocks.elementAt(i);
				if (monster.templateIndex == deputyTemplateIdx && monster.sbid == deputySbid) {
					focusedGeneral = monster;
					break;
				}
			}
			// The portrait is loaded each time a deputy is opened. keyDeputyOverview drops it on
			// leaving the overview.
			focusedPortrait = BattleMonster.loadSprite(focusedGeneral.templateIndex, this.host);
			break;

		// Leaving the roster clears the focused deputy so the shared code acts on the general
		// again.
		case KeyCodes.KEY_RIGHT_SOFT:
			viewState = 0;
			focusedGeneral = null;
			break;
		}
	}

	/**
	 * Advances the portrait animations by one frame every 4 ticks. For example, tick 37 with 6
	 * frames gives 9 % 6 = 3. Each frame count must be non-zero, because the remainder is taken by
	 * it.
	 */
	void updateAnimFrame() {
		int generalFrameCount = AnimationData.getFrameCount(generalPortrait, 0);
		currentGeneral.animFrame = GameScreen.globalTick / 4 % generalFrameCount;

		if (focusedGeneral != null && focusedPortrait != null) {
			int portraitFrameCount = AnimationData.getFrameCount(focusedPortrait, 0);
			focusedGeneral.animFrame = GameScreen.globalTick / 4 % portraitFrameCount;
		}
	}
}
