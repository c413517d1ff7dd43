/*
 * Shows a scrollable world-map image with marked locations and a movable cursor. In MODE_VIEW the
 * cursor only browses; in MODE_TRAVEL it walks the hero to a destination. loadMapPoints fills the
 * shared mapPoints table from a text resource and must run before a map is built. openMap frees
 * the game's resources, creates or reuses the single instance in currentMap, saves the hero's
 * facing and switches the screen state. Key presses or a waypoint route move the cursor, and each
 * move recenters the view with centerOn and rechecks the point under the cursor with selectAt.
 * closeMap and travelToSelected both restore the saved facing and screen, then release the
 * instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public class BigWorldMap {
	/**
	 * In view mode, fire, the right soft key and any unlisted key close the map. In travel mode,
	 * fire asks to travel to the selected point, and the hero is drawn at the cursor.
	 */
	public final static int MODE_VIEW = 0, MODE_TRAVEL = 1;
	static GameScreen game;
	static int mode = MODE_VIEW;
	/**
	 * Hero facing when the map opened. The cursor code turns the hero as it moves, so closing and
	 * travelling put this value back.
	 */
	static int savedFacing;
	static int targetIndex;
	/**
	 * originX/originY are the map-pixel spot where reset placed the cursor, and view mode draws
	 * the hero there. stepIndex is the position in route of the waypoint being walked to.
	 */
	int originX = 0, originY = 0, lastIndex = 0, stepIndex = 0;
	/**
	 * While true, update moves on to the next route waypoint each time the current target is
	 * reached, and calls confirmTravel after the last one.
	 */
	boolean moving = false;
	/**
	 * Waypoints as {x, y} pairs in map pixels.
	 */
	int[][] route = null;
	Image bigMapImage;

	int centerX, centerY;
	/**
	 * Draw position of the map image. After centerOn both values are zero or negative, so map
	 * pixel x appears on screen at x minus |offsetX|.
	 */
	int offsetX = 0;
	int offsetY = 0;

	static Slot[] mapPoints;
	Image pointIcon, grayPointIcon;

	/**
	 * selectedIndex is the point under the cursor, or -1 when there is none. savedScreen is the
	 * screen state restored when the map is left.
	 */
	static int selectedIndex = 0, savedScreen = -1;
	/**
	 * The one open map. openMap reuses it when set, and closeMap and travelToSelected clear it.
	 */
	static BigWorldMap currentMap;
	/**
	 * Cursor position in map pixels. The key handler clamps it between 0 and the image size minus
	 * 15.
	 */
	int cursorX, cursorY, idleTicks = 0;
	boolean dirty = false;
	/**
	 * An exitCountdown of -1 is off. Otherwise update lowers it each frame and closes the map at
	 * 0, and keys are ignored meanwhile. A target of -1 on an axis means no move is pending there,
	 * so -1 can't itself be a destination.
	 */
	int exitCountdown = -1, targetX = -1, targetY = -1;
	int stepSize = 2;

	/**
	 * Loads both point icons and stores the mode and return screen in shared statics. The centring
	 * offsets worked out here are replaced when reset calls centerOn; for example, a 240-pixel
	 * screen and a 480-pixel image give (240 - 480) >> 1 = -120. A countdown of -1 disables the
	 * automatic exit. mapPoints must already be loaded, since reset reads it.
	 */
	public BigWorldMap(GameScreen gameScreen, int index, int pointIndex,
			int mapMode, int countdown, int returnScreen) {
		BigWorldMap.savedScreen = returnScreen;
		game = gameScreen;
		pointIcon = GraphicsUtil.loadImage(pointIcon, "/mappoint.png");
		grayPointIcon = GraphicsUtil.loadImage(grayPointIcon,
				"/mappointhui.png");
		mode = mapMode;
		if (mode == MODE_VIEW)
			this.stepSize = 2;
		else
			this.stepSize = 2;
		exitCountdown = countdown;

		this.offsetX = ((GameScreen.canvas.getWidth() - this.getBigMapImage()
				.getWidth()) >> 1);
		this.offsetY = ((GameScreen.canvas.getHeight() - this.getBigMapImage()
				.getHeight()) >> 1);

		selectedIndex = index;
		this.reset(index, pointIndex);

	}

	/**
	 * Leaves the map without travelling: it returns to savedScreen, drops the open instance,
	 * refreshes the game view and turns the hero back to savedFacing. It needs an open map,
	 * because it calls release on currentMap.
	 */
	static void closeMap() {
		// The screen is left first, so the game loop stops updating the map before it is released.
		GameScreen.screenState = savedScreen;
		currentMap.release();
		currentMap = null;

		game.refreshMapView(false);
		game.activeMember.direction = savedFacing;
		PatrolActor.updateWalkFrame(game.activeMember);
	}

	static void loadMapPoints(GameCanvas canvas) {
		String text = canvas.readTextResource("/option/bigWorldMap.txt");

		int i = 0;
		// i lands on the '=' of "@count=", and the count runs from the next character to the
		// line's CRLF.
		i = text.indexOf("=", text.indexOf("@count=", i));
		int lineEnd = text.indexOf("\r\n", i);
		String string = text.substring(i + 1, lineEnd);
		int size = Integer.parseInt(string);

		mapPoints = new Slot[size];
		int slotIndex = 0;
		for (; slotIndex < mapPoints.length; slotIndex++) {
			// The search starts at lineEnd, the end of the header or of the previous record, so
			// records are read in file order, one per line.
			i = text.indexOf("@world|", lineEnd);

			int pos = text.indexOf("=", text.indexOf("@id=", i));
			string = text.substring(pos + 1, text.indexOf("|", pos));
			int id = Integer.parseInt(string);

			pos = text.indexOf("=", text.indexOf("@x=", pos));
			string = text.substring(pos + 1, text.indexOf("|", pos));
			int x = Integer.parseInt(string);

			pos = text.indexOf("=", text.indexOf("@y=", pos));
			string = text.substring(pos + 1, text.indexOf("|", pos));
			int y = Integer.parseInt(string);

			pos = text.indexOf("=", text.indexOf("@name=", pos));
			string = text.substring(pos + 1, text.indexOf("|", pos));
			String name = string;

			pos = text.indexOf("=", text.indexOf("@sID=", pos));
			string = text.substring(pos + 1, text.indexOf("|", pos));
			int levelID = Integer.parseInt(string);

			pos = text.indexOf("=", text.indexOf("@dx=", pos));
			string = text.substring(pos + 1, text.indexOf("|", pos));
			int dx = Integer.parseInt(string);

			pos = text.indexOf("=", text.indexOf("@dy=", pos));
			string = text.substring(pos + 1, text.indexOf("|", pos));
			int dy = Integer.parseInt(string);

			pos = text.indexOf("=", text.indexOf("@dir=", pos));
			lineEnd = text.indexOf("\r\n", pos);
			string = text.substring(pos + 1, lineEnd);
			// An unrecognised direction stays 0, the same as "up". These codes match the facing
			// values handleKey writes to direction.
			byte direction = 0;
			if (string.equals("up"))
				direction = 0;
			else if (string.equals("left"))
				direction = -1;
			else if (string.equals("right"))
				direction = 1;
			else if (string.equals("down"))
				direction = 2;

			// dx and dy are cell positions, stored in slotCount and slotValue, which
			// travelToSelected converts to pixels. The facing code goes into slotKind, so
			// "@dir=left" gives -1.
			mapPoints[slotIndex] = new Slot();
			mapPoints[slotIndex].slotLabel = name;
			mapPoints[slotIndex].slotUnit = id;
			mapPoints[slotIndex].slotX = x;
			mapPoints[slotIndex].slotY = y;
			mapPoints[slotIndex].slotLevel = levelID;
			mapPoints[slotIndex].slotCount = dx;
			mapPoints[slotIndex].slotValue = dy;
			mapPoints[slotIndex].slotKind = direction;
		}
	}

	/**
	 * Frees the game's resources and sprites before the map image is loaded. An existing
	 * currentMap is reused as it is, so the index, mode and return screen passed here only matter
	 * when a new map is built. The facing is saved after construction because the constructor is
	 * what sets game.
	 */
	static void openMap(GameScreen gameScreen, int index, int pointIndex,
			int mapMode, int target, int returnScreen) {
		gameScreen.releaseResources(true);
		gameScreen.releaseSprites();

		if (currentMap == null)
			currentMap = new BigWorldMap(gameScreen, index, pointIndex,
					mapMode, -1, returnScreen);

		targetIndex = target;
		savedFacing = game.activeMember.direction;

		GameScreen.screenState = 72;
	}

	/**
	 * Drops the images so they can be reclaimed. getBigMapImage reloads the map image if it is
	 * asked for again.
	 */
	void release() {
		pointIcon = null;
		bigMapImage = null;
		grayPointIcon = null;
		currentMap = null;
	}

	Image getBigMapImage() {

		if (this.bigMapImage == null)
			this.bigMapImage = GraphicsUtil.loadImage(this.bigMapImage,
					"/bigmap.png");
		return this.bigMapImage;
	}

	/**
	 * Draws three concentric squares, each in its own colour and phase, that shrink from 20 to 1
	 * pixel every 20 ticks. At tick 0 their sides are 20, 5 and 15, since (0 + 15) % 20 = 15 and
	 * (0 + 25) % 20 = 5. The caller's colour is restored afterwards.
	 */
	void drawPulseRings(Graphics graphics, int x, int y) {
		int c = graphics.getColor();
		graphics.setColor(0, 0, 255);
		int length = 20 - GameScreen.globalTick % 20;
		graphics.drawRect(x - (length / 2), y - (length / 2), length, length);
		graphics.setColor(255, 0, 0);
		length = 20 - (GameScreen.globalTick + 15) % 20;
		graphics.drawRect(x - (length / 2), y - (length / 2), length, length);
		graphics.setColor(0, 255, 0);
		length = 20 - (GameScreen.globalTick + 25) % 20;
		graphics.drawRect(x - (length / 2), y - (length / 2), length, length);
		graphics.setColor(c);
	}

	/**
	 * Restores facing and the return screen before placeOnMap, so the new location starts from
	 * the saved state. dx/dy are converted to pixels, and dir becomes the arrival facing. In travel
	 * mode the return screen is the world map itself (72): it stays the screen while the location
	 * loads, and goBack then returns to the screen that opened it.
	 */
	void travelToSelected() {
		// selectedIndex must not be -1 here, because every mapPoints read below uses it. The key
		// handler only confirms travel when a point is selected.
		String label = mapPoints[selectedIndex].slotLabel;
		game.activeMember.direction = savedFacing;
		PatrolActor.updateWalkFrame(game.activeMember);
		GameScreen.screenState = savedScreen;
		game.boardReady = false;
		game.cursorRow = BigWorldMap.selectedIndex;
		int tileX = GameScreen
				.toPixelX(BigWorldMap.mapPoints[BigWorldMap.selectedIndex].slotCount);
		int tileY = GameScreen
				.toPixelY(BigWorldMap.mapPoints[BigWorldMap.selectedIndex].slotValue);
		game.placeOnMap(BigWorldMap.mapPoints[BigWorldMap.selectedIndex].slotLevel,
				tileX, tileY,
				BigWorldMap.mapPoints[BigWorldMap.selectedIndex].slotKind);

		// The hero's origin is taken from the camera set by placeOnMap, so it must come after
		// that call.
		game.activeMember.originX = game.cameraX;
		game.activeMember.originY = game.cameraY;

		// The world map is left before it is released, so the game loop no longer updates it.
		GameScreen.goBack();
		currentMap.release();
		currentMap = null;
		// Logged after placeOnMap, so it shows the name as that call leaves it.
		game.logMessage(game.currentMapName);
	}

	/**
	 * Tests a 16-by-16 box starting 8 pixels left of the cursor against each point's 10-by-10 box
	 * with overlaps. The first point accepted, in array order, becomes selected; if none is
	 * accepted, the selection stays -1.
	 */
	void selectAt(int x, int y) {
		selectedIndex = -1;
		for (int i = 0; i < mapPoints.length; i++)
			if (game.overlaps(x - 8, y, 16, 16, mapPoints[i].slotX,
					mapPoints[i].slotY, 10, 10)) {
				selectedIndex = i;
				break;
			}

	}

	/**
	 * Draws the active member's current animation frame at screen point x, y, so the marker
	 * animates with the frames that update and the key handler advance.
	 */
	void drawHeroMarker(Graphics graphics, int x, int y) {
		AnimationData.drawFrame(game
				.getTileOf(game.activeMember), graphics, x, y,
				game.activeMember.currentIndex, game.activeMember.step,
				GraphicsUtil.isNone(game.activeMember.direction));
	}

	/**
	 * Puts the cursor on mapPoints[i], centres the view on it and makes that spot the hero's
	 * origin. pointIndex is replaced by i, so i must be a valid index. Clearing moving stops any
	 * route walk. selectAt then recomputes the selection from the cursor, which may pick an
	 * earlier overlapping point instead of i.
	 */
	public void reset(int i, int pointIndex) {

		this.stepIndex = 0;
		this.stepSize = 2;
		if (mode == MODE_TRAVEL)
			this.stepSize = 2;
		selectedIndex = i;
		this.lastIndex = selectedIndex;
		this.centerX = GameScreen.canvas.getWidth() / 2;
		this.centerY = GameScreen.canvas.getHeight() / 2;
		pointIndex = selectedIndex;
		this.cursorX = mapPoints[pointIndex].slotX;
		this.cursorY = mapPoints[pointIndex].slotY;
		this.centerOn(this.cursorX, this.cursorY);
		this.originX = this.cursorX;
		this.originY = this.cursorY;
		this.moving = false;
		this.selectAt(this.cursorX, this.cursorY);

	}

	/**
	 * Advances the hero's animation, runs the exit countdown, then steps the cursor toward a
	 * pending target. X moves first and Y in the same frame, so when both are set the step is
	 * diagonal and the facing ends on the Y direction. A step that reaches or passes the target
	 * snaps to it: with stepSize 2, moving from 10 toward 15 goes 12, 14, then 16 snapped back to
	 * 15, and targetX becomes -1.
	 */
	void update() {

		PatrolActor.advanceFrame(game.activeMember);
		if (this.exitCountdown != -1) {
			this.exitCountdown--;
			if (this.exitCountdown == 0)
				closeMap();
		}
		if (this.targetX != -1 || this.targetY != -1) {
			PatrolActor.updateWalkFrame(game.activeMember);
			if (this.targetX != -1) {
				if (this.cursorX < this.targetX) {
					this.cursorX += this.stepSize;
					game.activeMember.direction = 1;
					if (this.cursorX >= this.targetX) {
						this.cursorX = this.targetX;
						this.targetX = -1;

					}
				} else if (this.cursorX >= this.targetX) {
					this.cursorX -= this.stepSize;
					game.activeMember.direction = -1;
					if (this.cursorX <= this.targetX) {
						this.cursorX = this.targetX;
						this.targetX = -1;

					}

				}

			}
			if (this.targetY != -1) {
				if (this.cursorY < this.targetY) {
					this.cursorY += this.stepSize;
					game.activeMember.direction = 2;
					if (this.cursorY >= this.targetY) {
						this.cursorY = this.targetY;
						this.targetY = -1;

					}
				} else if (this.cursorY >= this.targetY) {
					this.cursorY -= this.stepSize;
					game.activeMember.direction = 0;
					if (this.cursorY <= this.targetY) {
						this.cursorY = this.targetY;
						this.targetY = -1;

					}

				}

			}

			GameScreen.frameStep++;
			this.centerOn(this.cursorX, this.cursorY);
			// A waypoint counts as reached only once both axes are done.
			if (this.targetY == -1 && this.targetX == -1 && this.moving) {
				this.stepIndex++;
				if (this.stepIndex >= this.route.length)
					confirmTravel();

				else {
					this.targetX = this.route[this.stepIndex][0];
					this.targetY = this.route[this.stepIndex][1];

				}

			}
		}
		if (!game.finishItemScreen())
			game.clearPendingBlocks();

	}

	/**
	 * && binds tighter than ||, so keys are taken only when no move is pending, except the left
	 * soft key, which gets through during a walk. Nothing is handled while an exit countdown runs.
	 */
	void handleKey(int keyCode) {
		if (keyCode == KeyCodes.KEY_LEFT_SOFT || this.targetX == -1 && this.targetY == -1)
			if (this.exitCountdown == -1)
				switch (keyCode) {
				// View mode closes the map. In both modes the key is then passed on to the game.
				case KeyCodes.KEY_RIGHT_SOFT:
					if (mode == MODE_VIEW)
						closeMap();

					game.handleKey(keyCode);
					break;
				case KeyCodes.KEY_LEFT_SOFT:
				case KeyCodes.KEY_FIRE:
				case KeyCodes.DIGIT_5:
					// With no selection, nothing happens here. A locked point, where regionFlags
					// is false, shows a message with its label and stops. Otherwise the first
					// press opens a confirmation naming the point, and once
					// GameScreen.confirmPending is true the next press clears it and travels.
					if (mode == MODE_TRAVEL) {
						if (selectedIndex != -1) {
							if (!GameScreen.regionFlags[selectedIndex]) {
								GameScreen.showMessage(
										String.valueOf(
												String.valueOf(mapPoints[selectedIndex].slotLabel))
												.concat(String.valueOf("暂时不能进入！")),
										null);
								game.handleKey(keyCode);
								break;
							}
							if (!GameScreen.confirmPending)
								GameScreen.showConfirm(String
										.valueOf(String.valueOf(new StringBuffer(
												"是否前往 ").append(
												BigWorldMap.mapPoints[BigWorldMap.selectedIndex].slotLabel)
												.append(" ?"))));
							else {
								GameScreen.confirmPending = false;
								confirmTravel();
							}
						}
					} else
						closeMap();
					game.handleKey(keyCode);
					break;
				// Each direction case turns the hero and steps its walk frame in travel mode, then
				// moves the cursor by stepSize and clamps it. Left and up clamp to 0; right and
				// down clamp to the image size minus 15, e.g. 465 for a 480-pixel-wide image.
				case KeyCodes.DIGIT_6:
				case KeyCodes.KEY_RIGHT:
					if (mode == MODE_TRAVEL) {
						game.activeMember.direction = 1;
						PatrolActor.updateWalkFrame(game.activeMember);
						GameScreen.frameStep++;
					}
					this.cursorX += this.stepSize;
					if (this.cursorX > this.getBigMapImage().getWidth() - 15)
						this.cursorX = this.getBigMapImage().getWidth() - 15;

					this.centerOn(this.cursorX, this.cursorY);
					this.selectAt(this.cursorX, this.cursorY);
					break;
				case KeyCodes.KEY_UP:
				case KeyCodes.DIGIT_2:
					if (mode == MODE_TRAVEL) {
						game.activeMember.direction = 0;
						PatrolActor.updateWalkFrame(game.activeMember);
						GameScreen.frameStep++;
					}
					this.cursorY -= this.stepSize;
					if (this.cursorY < 0)
						this.cursorY = 0;

					this.centerOn(this.cursorX, this.cursorY);
					this.selectAt(this.cursorX, this.cursorY);
					break;
				// Listed so that it does nothing instead of reaching default, which would close a
				// view-mode map.
				case KeyCodes.DIGIT_0:
					break;
				case KeyCodes.KEY_DOWN:
				case KeyCodes.DIGIT_8:
					if (mode == MODE_TRAVEL) {
						game.activeMember.direction = 2;
						PatrolActor.updateWalkFrame(game.activeMember);
						GameScreen.frameStep++;
					}
					this.cursorY += this.stepSize;
					if (this.cursorY > this.getBigMapImage().getHeight() - 15)
						this.cursorY = this.getBigMapImage().getHeight() - 15;

					this.centerOn(this.cursorX, this.cursorY);
					this.selectAt(this.cursorX, this.cursorY);
					break;
				case KeyCodes.KEY_LEFT:
				case KeyCodes.DIGIT_4:
					if (mode == MODE_TRAVEL) {
						game.activeMember.direction = -1;
						PatrolActor.updateWalkFrame(game.activeMember);
						GameScreen.frameStep++;
					}
					this.cursorX -= this.stepSize;
					if (this.cursorX < 0)
						this.cursorX = 0;

					this.centerOn(this.cursorX, this.cursorY);
					this.selectAt(this.cursorX, this.cursorY);
					break;
				default:
					if (mode == MODE_VIEW)
						closeMap();

					break;
				}

	}

	/**
	 * Sets each offset to the negated distance of the point from the screen centre, clamped
	 * between 0 and minus (image size minus screen size). With a 240-wide screen and a 480-wide
	 * image, centerX is 120: x 300 gives -180, x 100 gives 0, and x 400 gives -240.
	 */
	void centerOn(int x, int y) {
		this.offsetX = x - this.centerX;
		if (this.offsetX <= 0)
			this.offsetX = 0;
		else if (this.offsetX >= this.getBigMapImage().getWidth()
				- GameScreen.canvas.getWidth())
			this.offsetX = (this.getBigMapImage().getWidth() - GameScreen.canvas
					.getWidth()) * -1;

		else
			this.offsetX *= -1;
		this.offsetY = y - this.centerY;
		if (this.offsetY <= 0)
			this.offsetY = 0;
		else if (this.offsetY >= this.getBigMapImage().getHeight()
				- GameScreen.canvas.getHeight())
			this.offsetY = (this.getBigMapImage().getHeight() - GameScreen.canvas
					.getHeight()) * -1;

		else
			this.offsetY *= -1;

	}

	/**
	 * Starts a walk that update carries out. A -1 on an axis leaves that axis still.
	 */
	void setTarget(int x, int y) {
		this.targetX = x;
		this.targetY = y;
	}

	/**
	 * Draws the map, then each point whose screen position lies from 0 up to 10 pixels past the
	 * screen size. Unlocked points use the normal icon, and the selected one is drawn only on
	 * alternate 3-tick periods so it blinks; locked points are grey. View mode draws the hero at
	 * its origin and pulse rings at the cursor, while travel mode draws the hero at the cursor.
	 */
	void render(Graphics graphics) {
		int color = graphics.getColor();

		graphics.drawImage(this.getBigMapImage(), this.offsetX, this.offsetY, 0);
		for (int i = 0; i < mapPoints.length; i++) {
			int tx = mapPoints[i].slotX;
			int ty = mapPoints[i].slotY;
			// Math.abs turns the zero-or-negative offsets from centerOn into the scroll distance.
			tx -= Math.abs(this.offsetX);
			ty -= Math.abs(this.offsetY);
			if (tx >= 0 && tx < GameScreen.canvas.getWidth() + 10 && ty >= 0
					&& ty < GameScreen.canvas.getHeight() + 10)
				if (GameScreen.regionFlags[i]) {
					if (selectedIndex != i)
						graphics.drawImage(this.pointIcon, tx, ty, 0);

					else if (GameScreen.globalTick / 3 % 2 == 0)
						graphics.drawImage(this.pointIcon, tx, ty, 0);

				} else
					graphics.drawImage(this.grayPointIcon, tx, ty, 0);
		}
		if (mode == MODE_VIEW) {
			this.drawHeroMarker(graphics, this.originX
					- Math.abs(this.offsetX) + 5, this.originY
					- Math.abs(this.offsetY) + 10);
			this.drawPulseRings(graphics, this.cursorX
					- Math.abs(this.offsetX) + 6, this.cursorY
					- Math.abs(this.offsetY) + 6);
		} else
			this.drawHeroMarker(graphics, this.cursorX
					- Math.abs(this.offsetX), this.cursorY
					- Math.abs(this.offsetY) + 10);
		if (BigWorldMap.selectedIndex != -1) {
			String string = mapPoints[BigWorldMap.selectedIndex].slotLabel;
			int labelWidth = GameCanvas.smallFont.stringWidth(string) + 10;
			int regionHeight = GameCanvas.smallFont.getHeight();
			boolean notgettable = false;

			int labelY = 0;
			// The label panel sits at the top unless the cursor is in the upper half of the
			// screen, in which case it moves to the bottom. With a 320-pixel screen and a 16-pixel
			// font it goes to y = 320 - 10 - 16 = 294.
			if (this.cursorY - Math.abs(this.offsetY) + 6 < GameScreen.canvas
					.getHeight() / 2)
				labelY = GameScreen.canvas.getHeight() - 10 - regionHeight;

			GameScreen.drawPanel(graphics,
					GameScreen.canvas.getWidth() - labelWidth - 20, labelY,
					labelWidth + 10, regionHeight + 10, 0, 0, 100, -1, -1, 200, 2,
					2, false, notgettable, 0);
			graphics.setColor(255, 255, 255);
			GraphicsUtil.drawClippedShadowText(graphics, string,
					GameScreen.canvas.getWidth() - labelWidth - 10, labelY + 5,
					177, 216, 253, 12, 51, 88,
					GameCanvas.smallFont, 0);
			// Draws a two-cell arrow at the bottom centre, switching cells every 3 ticks.
			if (mode == MODE_TRAVEL && selectedIndex != -1)
				GraphicsUtil.drawSpriteCell(GameScreen.canvas, graphics,
						game.arrowImage,
						(GameScreen.canvas.getWidth() - 14) >> 1,
						GameScreen.canvas.getHeight() - 21, 14, 21,
						GameScreen.globalTick / 3 % 2);
		}
		graphics.setColor(color);
		GameScreen.drawCornerIcons(graphics, true, true);
	}

	/**
	 * Returns the first point, in array order, whose label appears anywhere inside string as a
	 * substring, or -1 when none does.
	 */
	int indexOfName(String string) {
		for (int i = 0; i < mapPoints.length; i++) {
			if (string.indexOf(mapPoints[i].slotLabel) != -1)
				return i;

		}

		return -1;
	}

	/**
	 * Shared by the confirm key and the end of a route walk.
	 */
	void confirmTravel() {
		game.cursorRow = BigWorldMap.selectedIndex;
		travelToSelected();
	}
}
