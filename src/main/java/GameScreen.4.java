import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public class GameScreen implements Screen {
	static GameScreen instance = null;
	static GameCanvas canvas = null;
	static int tickCount = 0;
	static Random random = new Random();
	static int viewCols = 8;
	static int viewRows = 9;
	static int animTick2 = 0;
	static int screenState = 0;
	static Message[] itemDefs = null;
	static int eventIndex = 0;
	static int cursorMode = 1;
	AnimationData animation;
	int offsetX;
	int offsetY;
	RecordTable[] actors;
	RecordTable[] animators;
	int animationFrame;
	int animTick;
	int bCount;
	int arrowFrame;
	int countdown3;
	int colOffset;
	TileMap map = new TileMap();
	Image hoverImage = null;
	Image cursorImage2 = null;
	boolean dirty = false;
	int columnIndex = 0;
	int offsetY2 = 0;
	boolean inTown = false;
	int drawCols = 10;
	int drawRows = 11;
	int lastX = 0;
	int lastY = 0;
	int camX = 0;
	int camY = 0;
	int cameraX = 10;
	int cameraY = 10;
	int borderSize = 0;
	Image arrowImage = null;
	Image boxImage = null;
	Image markerImageA = null;
	Image mapImage = null;
	Image slotImage8 = null;
	Image badgeImage = null;
	Vector activeBlocks = new Vector();
	Vector achievements = new Vector();
	Vector listH = null;
	PatrolActor activeMember = null;
	String currentMapName = "";
	int clickCount = 0;
	Vector eventList = new Vector();
	Sprite currentChest = null;
	boolean busy = false;
	Vector aiSnakes = new Vector();
	boolean isRunning = false;
	AnimationData arrowAnim = new AnimationData("/arrow.ani");
	int subX = 0;
	int cameraY2 = 0;
	
	AnimationData effect = null;
	int lineX = 10;

	/**
	 * Draws the visible tile window, drawCols by drawRows, starting at map cell (lastX, lastY).
	 * The break only leaves the row loop, so a column past the map's right edge draws nothing and
	 * later columns are still tried.
	 */
	void drawTiles(Graphics graphics) {
		for (int col = 0; col < drawCols; col++) {
			for (int row = 0; row < drawRows; row++) {
				if (lastX + col >= map.columns || lastY + row >= map.rows)
					break;

				map.drawTileAt(graphics, camX + subX + TileMap.tileWidth * col,
						camY + cameraY2 + TileMap.tileHeight * row, col + lastX,
						row + lastY);
			}
		}
	}

	/**
	 * The listener is enabled only when entry.total is exactly 1. When the listener is the active
	 * member, every AI snake takes the same state, so followers appear and hide with the member.
	 */
	void selectEntity(ListEntry entry) {
		RecordTable listener = entry.listener;
		boolean enabled = entry.total == 1;
		listener.active = enabled;

		if (listener == activeMember) {
			for (int i = 0, numActors = aiSnakes.size(); i < numActors; i++) {
				PatrolActor actor = (PatrolActor) aiSnakes.elementAt(i);
				actor.active = enabled;
			}
		}

		clearCurrent(entry);
		advancePage();
	}

	/**
	 * Order matters: black clear, background, interaction markers (state 2 only), entities, tiles,
	 * map-name box, letterbox bars, spotlight, then chat box or prompt arrow. Each later layer
	 * covers the earlier ones.
	 */
	void drawFrame(Graphics graphics) {
		// The caller's colour is saved and restored after the black clear so later drawing starts
		// from it.
		int color = graphics.getColor();

		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		graphics.setColor(color);

		drawBackground(graphics);
		if (screenState == 2)
			updateInteractions(graphics);

		drawPanel2(graphics);
		drawTiles(graphics);
		// The box is 6 px wider and taller than the text, leaving a 3 px margin, and is pinned to
		// the top-right corner.
		int boxWidth = GameCanvas.smallFont.stringWidth(currentMapName) + 6;
		int boxHeight = GameCanvas.smallFont.getHeight() + 6;
		drawPanel(graphics, canvas.getWidth() - boxWidth, 0, boxWidth,
				boxHeight, 0, 0, 0, 0, 0, 0, 2, 2, false, false, 0);
		graphics.setColor(255, 255, 255);
		GraphicsUtil.drawClippedShadowText(graphics, currentMapName,
				canvas.getWidth() - boxWidth + 3, 3, 147, 213, 229, 3, 120,
				149, GameCanvas.smallFont, 0);

		if (dirty) {
			drawBorders(graphics);
		}

		if (inTown) {
			// Half the amount by which the tile view exceeds the canvas. It centres the view, e.g.
			// a 192 px view on a 176 px canvas gives 8.
			int sX = (viewCols * TileMap.tileWidth - canvas.getWidth()) / 2;
			int sY = (viewRows * TileMap.tileHeight - canvas.getHeight()) / 2;

			if (animation == null)
				animation = new AnimationData("/shadow.ani");
			int rX = (activeMember.originX - instance.boardX) - sX;
			// The spotlight is centred 20 px above the member's origin.
			int rY = (activeMember.originY - instance.boardY) - sY - 20;
			AnimationData.drawFrame(animation, graphics, rX, rY, 0, 0, false);
			// Four near-black bands cover everything except a 104 by 104 square, 52 px on each
			// side of (rX, rY).
			graphics.setColor(0x101010);

			// darken everything outside the spotlight around the active member
			graphics.fillRect(0, 0, canvas.getWidth(), rY - 52);
			graphics.fillRect(0, 0, rX - 52, canvas.getHeight());
			graphics.fillRect(0, rY + 52, canvas.getWidth(), canvas
					.getHeight()
					- (rY + 52));
			graphics.fillRect(rX + 52, 0, canvas.getWidth() - (rX + 52),
					canvas.getHeight());
		}

		if (screenState == 3) {

			if (busy) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			}
			drawChatBox(graphics);
		} else if (isRunning) {
			GraphicsUtil.drawSpriteCell(canvas, graphics, arrowImage,
					(canvas.getWidth() - 14) >> 1, canvas.getHeight() - 21,
					14, 21, (animTick2 / 3) % 2);
			isRunning = false;
		}

		if (screenState != 3) {
			drawCornerIcons(graphics, true, true);
		}
	}

	void openDialog(ListEntry entry) {
		PatrolActor.startScriptWait((PatrolActor) entry.listener, entry);
		screenState = 94;
	}

	/**
	 * Checks run in priority order: the member's own records, then areas, then actors, then
	 * chests. The first hit returns. A taken item list moves into listH and its owner's items
	 * become null, so the owner's records are parsed again on a later call.
	 */
	void updateInteractions(Graphics graphics) {
		int shiftX = (viewCols * TileMap.tileWidth - canvas.getWidth()) / 2;
		int shiftY = (viewRows * TileMap.tileHeight - canvas.getHeight()) / 2;
		if ((activeMember.records != null) && (activeMember.records.size() > 0)) {
			if (activeMember.items == null) {
				Vector parsed = parseRecords(activeMember.records);
				activeMember.setItems(parsed);
			}
			if (activeMember.items != null) {
				if (activeMember.items.size() > 0) {
					listH = activeMember.items;
					activeMember.items = null;
					cycleTaskStep();
					return;
				}
			}
		}
		int count = achievements.size();
		AnimationData anim = getTileOf(activeMember);
		Rect box = AnimationData.getFrameBox(anim, activeMember.currentIndex,
				activeMember.step);
		arrowFrame += 1;
		// The arrow frame wraps to 0 only once it exceeds the frame count.
		if (arrowFrame > AnimationData.getFrameCount(arrowAnim, 0))
			arrowFrame = 0;
		for (int i = 0; i < count; i++) {
			NamedSprite area = (NamedSprite) achievements.elementAt(i);
			Vector entries;
			if (area.items == null) {
				entries = parseRecords(area.records);
				area.setItems(entries);
			} else
				entries = area.items;
			// Only entries with more than 4 fields draw a marker. Field 3 is parsed as an int, and
			// a non-numeric value throws NumberFormatException. Types 1 and 2 bob vertically,
			// types 3 and 4 horizontally.
			if ((entries != null) && (entries.size() > 4)) {
				int type = Integer.parseInt((String) entries.elementAt(3));
				if (type > 0) {
					if (type == 1) {
						int bob = animTick2 / 3 % 2;
						AnimationData.drawFrame(
								arrowAnim,
								graphics,
								area.originX - instance.boardX - shiftX + area.width2
										/ 2 + 0 + 0, area.originY
										- instance.boardY - shiftY + area.height2
										/ 2 + bob + 0, 0, arrowFrame, false);
					} else if (type == 4) {
						int bob = animTick2 / 3 % 2;
						AnimationData.drawFrame(
								arrowAnim,
								graphics,
								area.originX - instance.boardX - shiftX + area.width2
										/ 2 + bob + 0, area.originY
										- instance.boardY - shiftY + area.height2
										/ 2 + 0 + 0, 0, arrowFrame, false);
					} else if (type == 2) {
						int bob = animTick2 / 3 % 2;
						AnimationData.drawFrame(
								arrowAnim,
								graphics,
								area.originX - instance.boardX - shiftX + area.width2
										/ 2 + 0 + 0, area.originY
										- instance.boardY - shiftY + area.height2
										/ 2 + bob + 0, 0, arrowFrame, false);
					} else if (type == 3) {
						int bob = animTick2 / 3 % 2;
						AnimationData.drawFrame(
								arrowAnim,
								graphics,
								area.originX - instance.boardX - shiftX + area.width2
										/ 2 + bob + 0, area.originY
										- instance.boardY - shiftY + area.height2
										/ 2 + 0 + 0, 0, arrowFrame, false);
					} else if (type == 7) {
						// A 9 by 9 cell centred in the area. frame runs 0..5 every 5 ticks and
						// only 0..2 are drawn, so it blinks: 15 ticks shown, 15 hidden.
						int cellX = (area.width2 - 9) / 2;
						int cellY = (area.height2 - 9) / 2;
						int frame = animTick2 / 5 % 6;
						if (frame < 3)
							GraphicsUtil.drawSpriteCell(canvas, graphics,
									cursorImage2, area.originX
											- instance.boardX - shiftX + cellX,
									area.originY - instance.boardY - shiftY + cellY,
									9, 9, frame);
					} else if (type == 14) {
						int bob = animTick2 / 3 % 2;
						GraphicsUtil.drawImageRegion(
								graphics,
								badgeImage,
								0,
								0,
								11,
								badgeImage.getHeight(),
								0,
								area.originX
										- instance.boardX
										- shiftX
										+ (area.width2 - badgeImage.getWidth() / 2)
										/ 2 + 0,
								area.originY - instance.boardY - shiftY
										+ area.height2 - badgeImage.getHeight()
										+ bob + 0, 0);
					} else if (type == 15) {
						int bob = animTick2 / 3 % 2;
						GraphicsUtil.drawImageRegion(
								graphics,
								badgeImage,
								11,
								0,
								10,
								badgeImage.getHeight(),
								5,
								area.originX
										- instance.boardX
										- shiftX
										+ (area.width2 - badgeImage.getWidth() / 2)
										/ 2 + 0, area.originY
										- instance.boardY - shiftY + bob + 0, 0);
					}
				}
			}
			// Markers are drawn for every area, but only areas named "all", or named after the
			// member's colWidth as a decimal string, can trigger.
			if (!area.displayName.equals("all")) {
				if (!area.displayName.equals("".concat(String
						.valueOf(String.valueOf(activeMember.colWidth))))) {
					continue;
				}
			}
			area.setItems(entries);
			if (overlaps(this.cameraX + box.x, this.cameraY + box.y,
					box.width, box.height, area.originX, area.originY,
					area.width2, area.height2)) {
				// If isEnabled accepts the list, the task step runs at once. Otherwise only the
				// prompt arrow is raised.
				if ((area.items != null) && (area.items.size() > 0)) {
					listH = area.items;
					area.items = null;
					if (isEnabled(listH)) {
						cycleTaskStep();
						return;
					}
					isRunning = true;
					return;
				}
			}
		}
		// Actors that are learned, done, the active member itself or inactive never trigger.
		if ((actors != null) && (actors.length > 0)) {
			for (int i = 0; i < actors.length; i++) {
				PatrolActor march = (PatrolActor) actors[i];
				if (!isLearned(march.width))
					if (!isDone(march.width, clickCount))
						if (march != activeMember) {
							if (march.active) {
								Vector entries;
								if (march.items == null) {
									entries = parseRecords(march.records);
									march.setItems(entries);
								} else
									entries = march.items;
								AnimationData anim2 = getTileOf(march);
								Rect box2 = AnimationData.getFrameBox(anim2,
										march.currentIndex, march.step);
								// Field 2 equal to "1" makes the actor trigger on contact. Its box
								// is pushed 20 px along its colWidth: 0 moves it up, 2 down, 1
								// right, -1 left, and any other value keeps it in place.
								if ((entries != null) && (entries.size() > 4)
										&& ((String) entries.elementAt(2))
												.equals("1")) {
									// look-ahead area in the direction the actor faces
									int xx = 0;
									int yy = 20;
									switch (march.colWidth) {
									case 0:
										xx = 0;
										yy = -20;
										break;
									case 2:
										xx = 0;
										yy = 20;
										break;
									case 1:
										xx = 20;
										yy = 0;
										break;
									case -1:
										xx = -20;
										yy = 0;
										break;
									default:
										xx = 0;
										yy = 0;
										break;
									}
									if (overlaps(
											this.cameraX + box.x,
											this.cameraY + box.y,
											box.width,
											box.height,
											march.originX + xx + box2.x,
											march.originY + yy + box2.y,
											box2.width + xx,
											box2.height + yy)) {
										if ((march.items != null)
												&& (march.items.size() > 0)) {
											listH = march.items;
											march.items = null;
											cycleTaskStep();
											return;
										}
									}
								}
								// The member's box grows by 15 px on every side, e.g. a 16 px wide
								// box becomes 46 px starting 15 px further left.
								int colMax = 15;
								int arenaSize = colMax * 2;
								int rangeX = this.cameraX + box.x - 15;
								int rangeY = this.cameraY + box.y - 15;
								int rangeWidth = box.width + arenaSize;
								int rangeHeight = box.height + arenaSize;
								if (overlaps(rangeX, rangeY, rangeWidth, rangeHeight, march.originX
										+ box2.x, march.originY + box2.y,
										box2.width, box2.height)) {
									// the active member has to face the actor
									int facing = directionTo(activeMember, march);
									// The direction is mirrored (-1 and 1 swap, 0 and 2 swap)
									// before it must equal the member's colWidth. Talking needs
									// both nearness and the right facing.
									if (facing == -1) {
										facing = 1;
									} else if (facing == 1) {
										facing = -1;
									} else if (facing == 0) {
										facing = 2;
									} else if (facing == 2) {
										facing = 0;
									}
									if (activeMember.colWidth == facing) {
										if ((march.items != null)
												&& (march.items.size() > 0)) {
											listH = march.items;
											march.items = null;
											if (isEnabled(listH)) {
												cycleTaskStep();
												return;
											}
											isRunning = true;
											return;
										}
									}
								}
								continue;
							}
						}
			}
		}
		// listH is cleared only when no area or actor matched.
		listH = null;
		int chestCount = eventList.size();
		for (int i = 0; i < chestCount; i++) {
			Sprite chest = (Sprite) eventList.elementAt(i);
			// Chests are fixed 16 by 16 boxes at (state, prevState).
			if (overlaps(this.cameraX + box.x, this.cameraY + box.y,
					box.width, box.height, chest.state, chest.prevState, 16, 16)) {
				currentChest = chest;
				isRunning = true;
				return;
			}
		}
		currentChest = null;
	}

	/**
	 * Draws black bars of borderSize at the top and bottom, then restores the caller's colour.
	 */
	void drawBorders(Graphics graphics) {
		int color = graphics.getColor();
		graphics.setColor(0, 0, 0);
		canvas.getWidth();
		graphics.fillRect(0, 0, canvas.getWidth(), this.borderSize);
		graphics.fillRect(0, canvas.getHeight() - this.borderSize, canvas
				.getWidth(), this.borderSize);
		graphics.setColor(color);
	}

	void drawPanel2(Graphics graphics) {
		Sprite chest = null;
		NamedSprite area = null;
		int shiftX = (viewCols * TileMap.tileWidth - canvas.getWidth()) / 2;
		int shiftY = (viewRows * TileMap.tileHeight - canvas.getHeight()) / 2;
		int chestX;
		int chestY;

		int count;
		if (eventList != null) {
			count = eventList.size();
			for (int i = 0; i < count; i++) {
				chest = (Sprite) eventList.elementAt(i);
				chestX = chest.state;
				chestY = chest.prevState;
				// Chests entirely outside the visible world rectangle are skipped.
				if (chestX + 16 <= shiftX + instance.boardX
						|| chestX >= shiftX + instance.boardX
								+ canvas.getWidth()
						|| chestY + 16 <= shiftY + instance.boardY
						|| chestY >= shiftY + instance.boardY
								+ canvas.getHeight())
					continue;
				// Mode 0 shows cell 2. Any other mode alternates cells 0 and 1 every 5 ticks.
				if (chest.mode == 0) {
					GraphicsUtil.drawSpriteCell(canvas, graphics, boxImage, chestX
							- instance.boardX - shiftX, chestY - instance.boardY
							- shiftY, 16, 16, 2);
				} else {
					GraphicsUtil.drawSpriteCell(canvas, graphics, boxImage, chestX
							- instance.boardX - shiftX, chestY - instance.boardY
							- shiftY, 16, 16, animTick2 / 5 % 2);
				}
			}
		}
		// Area outlines are drawn only when GameCanvas.soundEnabled is set.
		if (GameCanvas.soundEnabled) {
			count = achievements.size();
			for (int i = 0; i < count; i++) {
				area = (NamedSprite) achievements.elementAt(i);
				graphics.setColor(0, 0, 255);
				graphics.drawRect(area.originX - instance.boardX - shiftX,
						area.originY - instance.boardY - shiftY, area.width2,
						area.height2);
			}
		}
		if (actors == null)
			return;
		RecordTable[] cards = mergeCards(actors, animators);
		aiSnakes.size();
		count = activeBlocks.size();
		// Only the first three active blocks are checked. Each one without an AI snake whose
		// bufferSize equals its templateIndex queues a message. found is reset for the next block.
		if (count > 3)
			count = 3;
		boolean found = false;
		for (int i = 0; i < count; i++) {
			BattleMonster monster = (BattleMonster) activeBlocks.elementAt(i);
			for (int j = 0; j < aiSnakes.size(); j++) {
				if (((PatrolActor) aiSnakes.elementAt(j)).bufferSize == monster.templateIndex) {
					found = true;
					break;
				}
			}
			if (!found)
				queueMessage(monster.templateIndex, -1);
			else
				found = false;
		}
		int snakeCount = aiSnakes.size();
		if (snakeCount > 0) {
			RecordTable[] snakes = new RecordTable[snakeCount];
			// AI snakes join the actor and animator cards before sorting, so sortCards alone
			// decides overlap order.
			aiSnakes.copyInto(snakes);
			cards = mergeCards(cards, snakes);
		}
		cards = sortCards(cards);

		for (int i = 0; i < cards.length; i++) {
			RecordTable card = cards[i];
			if (!isLearned(card.width))
				if (!isDone(card.width, clickCount)) {
					int cardX = card.originX;
					int cardY = card.originY;
					AnimationData anim3;
					if (card.padding == 3) {
						anim3 = BattleMonster.loadSprite(card.bufferSize,
								instance);
					} else {
						anim3 = getTileOf(card);
					}
					if (anim3 != null) {
						AnimationData.getFrameBox(anim3, card.currentIndex,
								card.step);
						int[] size = AnimationData.getFrameSize(anim3,
								card.currentIndex, card.step);
						// Culling uses the frame size on both sides of the origin, because frames
						// can extend either way.
						if (size[0] + cardX <= shiftX + instance.boardX
								|| cardX - size[0] >= shiftX + instance.boardX
										+ canvas.getWidth()
								|| size[1] + cardY <= shiftY + instance.boardY
								|| cardY - size[1] >= shiftY + instance.boardY
										+ canvas.getHeight())
							continue;
						int dx = 0;
						int dy = 0;
						// Cards with width above 100 are shifted by columnIndex and offsetY2.
						if (card.width > 100)
						{
							dx = this.columnIndex;
							dy = this.offsetY2;
						}
						// A cursor of -1 marks the shine animation as not started, so it begins at
						// frame 0.
						if (card.selectedIndex == 10) {
							if (card.cursor == -1) {
								card.cursor = 0;
							}
							AnimationData.drawFrame(getShineAnim(), graphics,
									(cardX - instance.boardX - shiftX + dx),
									(cardY - instance.boardY - shiftY + dy), 0,
									card.cursor, false);
						} else if (card.padding == 3) {
							AnimationData.drawFrame(anim3, graphics,
									(cardX - instance.boardX - shiftX + dx),
									(cardY - instance.boardY - shiftY + dy),
									card.currentIndex, card.step,
									GraphicsUtil.isNone(card.colWidth));
						} else if (card.active) {
							AnimationData.drawFrame(anim3, graphics,
									(cardX - instance.boardX - shiftX + dx),
									(cardY - instance.boardY - shiftY + dy),
									card.currentIndex, card.step,
									GraphicsUtil.isNone(card.colWidth));
						}
						if (card.active) {
							Vector entries;
							if (card.items == null)
							{
								entries = parseRecords(card.records);
								card.setItems(entries);
							} else
								entries = card.items;

							if (entries != null) {
								int type = Integer
										.parseInt((String) entries.elementAt(3));
								if (type > 0) {
									int[] frameSize = AnimationData.getFrameSize(
											anim3, card.currentIndex, card.step);

									// The marker test widens the view by 10 px horizontally and 16
									// px vertically, so a marker above a sprite just off screen
									// still shows.
									if (card.originX + frameSize[0] + 10 > shiftX + instance.boardX
											&& card.originX - frameSize[0] - 10 < shiftX + instance.boardX
													+ canvas.getWidth()
											&& card.originY + frameSize[1] + 16 > shiftY + instance.boardY
											&& card.originY - frameSize[1] - 16 < shiftY + instance.boardY
													+ canvas.getHeight()) {
										if (type == 5 || type == 6
												|| type == 10 || type == 11) {
											int cell = 0;
											if (type == 5 || type == 10) {
												cell = 0;
											} else if (type == 6 || type == 11) {
												cell = 1;
											}
											GraphicsUtil
													.drawSpriteCell(
															canvas,
															graphics,
															slotImage8,
															card.originX - 5 - instance.boardX - shiftX,
															card.originY
																	- (frameSize[1] <= 40 ? frameSize[1]
																			: 40)
																	- 16
																	- instance.boardY
																	- shiftY
																	- animTick2
																	/ 3 % 2,
															10, 16, cell);
										} else if (type == 9) {
											graphics
													.drawImage(
															mapImage,
															card.originX - 10 - instance.boardX - shiftX,
															card.originY
																	- 4
																	- (frameSize[1] <= 40 ? frameSize[1]
																			: 40)
																	- 16
																	- instance.boardY
																	- shiftY
																	- animTick2
																	/ 3 % 2, 0);
										} else if (type == 8) {
											graphics
													.drawImage(
															markerImageA,
															card.originX - 8 - instance.boardX - shiftX,
															card.originY
																	- (frameSize[1] <= 40 ? frameSize[1]
																			: 40)
																	- 16
																	- instance.boardY
																	- shiftY
																	- animTick2
																	/ 3 % 2, 0);
										}
									}
								}
							}
							// Active cards reaching here are cast to PatrolActor, so they must be
							// PatrolActor instances.
							drawEffect((PatrolActor) card, cardX - instance.boardX
									- shiftX + dx - 8, cardY - instance.boardY
									- shiftY + dy
									- AnimationData.getFrameSize(anim3,
											card.currentIndex, card.step)[1]
									- 15);
						}
					}
				}
		}
	}

	/**
	 * hoverImage is a wrapped buffer of drawCols by drawRows tiles with its seam at (offsetX,
	 * offsetY) tiles. It is drawn in 1, 2 or 4 pieces. With drawCols 10 and offsetX 3, source
	 * columns 3..9 go first, then columns 0..2 at 7 tiles to the right.
	 */
	void drawBackground(Graphics graphics) {
		if (offsetX == 0
				&& offsetY == 0) {
	
			graphics.drawImage(hoverImage, this.camX + subX, this.camY + cameraY2, 0);
		} else if (offsetX != 0
				&& offsetY == 0) {
	
			drawImageClipped(
					graphics,
					hoverImage,
					this.camX + subX,
					this.camY + cameraY2,
					offsetX * TileMap.tileWidth,
					0,
					(drawCols - offsetX) * TileMap.tileWidth,
					drawRows * TileMap.tileHeight);
			drawImageClipped(graphics, hoverImage, this.camX + subX
					+ (drawCols - offsetX) * TileMap.tileWidth, this.camY
					+ cameraY2, 0, 0, offsetX * TileMap.tileWidth, drawRows
					* TileMap.tileHeight);
		} else if (offsetX == 0
				&& offsetY != 0) {
	
			drawImageClipped(graphics, hoverImage, this.camX + subX, this.camY
					+ cameraY2, 0, offsetY * TileMap.tileHeight, drawCols
					* TileMap.tileWidth, (drawRows - offsetY)
					* TileMap.tileHeight);
			drawImageClipped(graphics, hoverImage, this.camX + subX, this.camY
					+ cameraY2 + (drawRows - offsetY) * TileMap.tileHeight,
					0, 0, drawCols * TileMap.tileWidth, offsetY
							* TileMap.tileHeight);
		} else {
	
			drawImageClipped(graphics, hoverImage, this.camX + subX, this.camY
					+ cameraY2, offsetX * TileMap.tileWidth, offsetY
					* TileMap.tileHeight, (drawCols - offsetX)
					* TileMap.tileWidth, (drawRows - offsetY)
					* TileMap.tileHeight);
			drawImageClipped(
					graphics,
					hoverImage,
					this.camX + subX,
					this.camY + cameraY2 + (drawRows - offsetY)
							* TileMap.tileHeight,
					offsetX * TileMap.tileWidth,
					0,
					(drawCols - offsetX) * TileMap.tileWidth,
					offsetY * TileMap.tileHeight);
			drawImageClipped(graphics, hoverImage, this.camX + subX
					+ (drawCols - offsetX) * TileMap.tileWidth, this.camY
					+ cameraY2, 0, offsetY * TileMap.tileHeight, offsetX
					* TileMap.tileWidth, (drawRows - offsetY)
					* TileMap.tileHeight);
			drawImageClipped(graphics, hoverImage, this.camX + subX
					+ (drawCols - offsetX) * TileMap.tileWidth, this.camY
					+ cameraY2 + (drawRows - offsetY) * TileMap.tileHeight,
					0, 0, offsetX * TileMap.tileWidth, offsetY
							* TileMap.tileHeight);
		}
	}

	void drawEffectFrame(Graphics graphics) {
		drawFrame(graphics);
		int shiftX = (viewCols * TileMap.tileWidth - canvas.getWidth()) / 2;
		int shiftY = (viewRows * TileMap.tileHeight - canvas.getHeight()) / 2;
		// A value of -1 in either coordinate centres the effect on the canvas instead of placing
		// it in the world.
		if (colOffset == -1 || countdown3 == -1) {
			AnimationData.drawFrame(effect, graphics, canvas.getWidth() / 2,
					canvas.getHeight() / 2, animationFrame, animTick, false);
		} else {
			AnimationData.drawFrame(effect, graphics, colOffset
					- instance.boardX - shiftX, countdown3
					- instance.boardY - shiftY, animationFrame, animTick, false);
		}
	}

	void drawCheckerboard(Graphics graphics) {
		if (hoverImage != null) {
			
			drawBackground(graphics);
		} else {
			// Counts are rounded up to whole 30 px squares, plus 2 extra. shift runs from 0 to
			// -58, and the two extra squares keep the edge covered, e.g. 176 px gives 8 squares,
			// 240 px, still covering 182 px.
			int tilesAcross = canvas.getWidth() / 30;
			if (canvas.getWidth() % 30 > 0)
				tilesAcross++;
			int cols = tilesAcross + 2;
			int tilesDown = canvas.getHeight() / 30;
			if (canvas.getHeight() % 30 > 0)
				tilesDown++;
			int rows = tilesDown + 2;
			int shift = animTick2 / 4 % 30 * -2;
			for (int row = 0; row < rows; row++) {
				int color;
				// Each row starts with the opposite colour to the previous row, and colours
				// alternate along the row, which produces the checkerboard.
				if (row % 2 == 0)
					color = 4859164;
				else
					color = 8470576;
				for (int col = 0; col < cols; col++) {
					graphics.setColor(color);
					graphics.fillRect(col * 30 + shift, row * 30 + shift, 30,
							30);
					if (color == 8470576)
						color = 4859164;
					else
						color = 8470576;
				}
			}
		}
	}

	/**
	 * Returns null when no ids exist for the type and quality.
	 */
	ItemTable pickRandomEntry(int typeID, int quality) {
		int[] appIds = ItemTable.listIds(typeID, quality, this);
		if (appIds == null)
			return null;
		int picked = appIds[GraphicsUtil.randomIndex(random, appIds.length)];
		return new ItemTable(this, picked, ItemTable.getAppIndex(picked, this));
	}

	/**
	 * Does nothing before itemDefs has been loaded.
	 */
	void setSlotValue(int slot, int value) {
		if (itemDefs == null)
			return;
		itemDefs[indexOfItem(slot)].endFrame = value;
	}

	/**
	 * Droppable items, or items whose name contains either marker text, are one stack, and its
	 * level must reach qty. Other items count one per matching descriptor. With no matches the
	 * result is false.
	 */
	boolean hasItems(int slot, int qty) {
		Vector items = slotsFor(ItemTable.getSubIndex(slot, this));
		int total = 0;
		for (int i = 0, num = items.size(); i < num; i++) {
			ItemTable descriptor = (ItemTable) items.elementAt(i);
			if (descriptor.index == slot) {
				if (ItemTable.isDroppable(descriptor.index, instance)
						|| ItemTable.getItemName(
								ItemTable.getSubIndex(slot, this)).indexOf(
								"\u4efb\u52a1\u9053\u5177") != -1
						|| ItemTable.getItemName(
								ItemTable.getSubIndex(slot, this)).indexOf(
								"\u751f\u4ea7\u539f\u6599") != -1) {
					return descriptor.level >= qty ? true : false;
				}

				total++;

				if (total >= qty) {
					return true;
				}
			}
		}
		return false;
	}

}
