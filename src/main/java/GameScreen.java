import java.lang.reflect.Array;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen {

	static boolean[] unlockedFlags;
	static Image frameVerticalImage;
	static Image frameHorizontalImage;
	static Image frameTileImage;
	static String[] dialogOptions;
	static String[] dialogMessages;
	static int dialogMessageCount;
	static Image levelImage;
	static int frameCounter;
	static int dialogStyle;
	static GameScreen instance = null;
	public static int levelLimit = 3;
	public static int bonusLevel = 1;
	public static int maxDeputies = 5;
	static MusicPlayer musicPlayer = null;
	static boolean paused = false;
	static boolean musicOn = true;
	static boolean vibrationOn = false;
	static int volume = 1;
	static long lastTickTime = 0L;
	static int[] keyStates = new int[4];
	static int gameMode = 0;
	static int textColor = 16777215;
	static int stateTimer = 0;
	static Vector messageQueue = null;
	static String currentMessage = null;
	static int selectedLevel = -1;
	static int redLevel = -1;
	static int greenLevel = -1;
	static int blueLevel = -1;
	static boolean dialogVisible = false;
	static String[] helpLines = null;
	static Vector helpPages = null;
	static String helpTitle = null;
	static String[] menuItems = null;
	static int loadTotal = 0;
	static int loadProgress = 0;
	static boolean firstRun = true;
	static int currentScreen = 0;
	static Random random = new Random();
	static int gridColumns = 8;
	static int gridRows = 9;
	static int scrollY = 0;
	static int softKeyMode = 0;
	static String[] storyLines = null;
	static int storyIndex = 0;
	static Image frameCornerImage = null;
	static Image scrollArrowImage = null;
	static Image upArrowImage = null;
	static Image downArrowImage = null;
	static Image selectorImage = null;
	static Image leftRightArrowImage = null;
	static Image digitImage = null;
	static Image background = null;
	static Image softKeyImage = null;
	static Image titleImage = null;
	static Vector eventQueue = new Vector<>();
	static int elapsed = 0;
	static int tickCount = 0;
	static int turnCount = 0;
	static int speedFactor = 1;
	static Vector[] pageLists = new Vector[0];
	static Image mapImage = null;
	static int[][] mapData = null;
	static Image tileImage = null;
	static int[][] tileData = null;
	static boolean mapLoaded = false;
	static int stageNumber = 1;
	static int bonusPoints = 0;
	static boolean[] slotFlags = new boolean[5];
	static String inputText = "";
	static int pageCount = 1;
	static int[] slotIndices = {-1, -1, -1, -1, -1};
	static int chapter = 1;
	static String[] optionLabels = null;
	static String[] tipTexts = null;
	static String[] creditLines = null;
	AnimationData cursorAnimation;
	int cursorX;
	int cursorY;
	BattleMonster playerMonster;
	BattleMonster enemyMonster;
	BattleMonster targetMonster;
	Entity[] playerEntities;
	Entity[] enemyEntities;
	byte dialogType;
	String[][] textTable;
	String[] rankNames;
	String[] rankScores;
	int listCount;
	int listPage;
	int listCursor;
	int listTop;
	int listVisible;
	String playerName;
	String[] nameChoices;
	boolean nameEditing;
	int nameCursor;
	String[] skillNames;
	BattleMonster selectedMonster;
	int infoOffset;
	AnimationData effectAnimation;
	int tipTimer;
	int tipIndex;
	String[] descriptions;
	int bonusCount;
	int comboCount;
	int stepCount;
	int baseY;
	int baseX;
	int buttonIndex;
	int dragX;
	int dragY;
	int damageValue;
	int dialogQueueIndex;
	int effectX;
	int effectY;
	int enemyAction;
	int enemyDamage;
	int enemyFrame;
	int enemyMove;
	int enemyWait;
	Vector pendingActions = new Vector<>();
	Image panelImage = null;
	int lineHeight = 26;
	boolean needsRepaint = true;
	String statusText = null;
	int statusTimer = 0;
	int lineSpacing = 2;
	Image frameImage = null;
	Image shadowImage = null;
	int blinkTimer = 0;
	boolean blinkOn = false;
	int maxValue = 999;
	boolean locked = false;
	int enemyGroup = 0;
	int enemyUnitCount = 0;
	int questIndex = 0;
	int alphaLevel = 65;
	boolean autoScroll = true;
	int scrollStep = 0;
	boolean scrolling = false;
	boolean showHints = true;
	boolean hintShown = false;
	boolean showCursor = true;
	boolean cursorMoved = false;
	Vector hintList = new Vector<>();
	boolean flashing = false;
	int cellWidth = 16;
	int cellHeight = 16;
	int columnCount = 10;
	int rowCount = 11;
	int cursorColumn = 0;
	int cursorRow = 0;
	int viewColumns = 10;
	int mapOffsetX = 0;
	int mapOffsetY = 0;
	int animFrame = 0;
	int animTimer = 0;
	int shakeOffset = 0;
	int maxShake = 6;
	int effectTimer = 0;
	int roundCount = 0;
	int hitCount = 0;
	int lastKey = -99;
	String hintText = "";
	int hintTimer = 0;
	int phase = 0;
	Entity selectedEntity = null;
	Image cardImage = null;
	BattleMonster[] cursors = null;
	Image cardBackImage = null;
	Image cardFrameImage = null;
	Image iconImage = null;
	Image commandIconsImage = null;
	Image barImage = null;
	Image barFillImage = null;
	Image starImage = null;
	Image lockImage = null;
	Image labelImage = null;
	Image hudImage = null;
	boolean hudVisible = true;
	/**
	 * These arrays and the two teams below are sized from levelLimit when the screen is built.
	 * Changing levelLimit later does not resize them.
	 */
	int[] slotX = new int[levelLimit];
	int[] slotY = new int[levelLimit];
	int[] slotWidth = new int[levelLimit];
	int[] slotHeight = new int[levelLimit];
	String[] levelNames = null;
	boolean levelSelected = false;
	int levelCursor = 0;
	int levelPage = 0;
	int levelScroll = 0;
	int levelTop = 0;
	Image levelIconImage = null;
	Image levelLockImage = null;
	Image portraitLeftImage = null;
	Image portraitRightImage = null;
	AnimationData leftAnimation = null;
	AnimationData rightAnimation = null;
	Image iconSheetImage = null;
	int[][] frameRects = {{0, 0, 33, 33}, {33, 0, 33, 33}, {66, 0, 21, 21}, {66, 21, 11, 11}, {77, 21, 9, 9}, {87, 0, 17, 17}};
	AnimationData hitAnimation = null;
	AnimationData healAnimation = null;
	BattleMonster[] playerTeam = new BattleMonster[levelLimit];
	BattleMonster[] enemyTeam = new BattleMonster[levelLimit];
	BattleMonster attacker = null;
	BattleMonster defender = null;
	BattleMonster activeMonster = null;
	BattleMonster previewMonster = null;
	Vector playerCards = new Vector<>();
	Vector enemyCards = new Vector<>();
	Vector handCards = new Vector<>();
	Vector deckCards = new Vector<>();
	Vector discardCards = new Vector<>();
	Vector rewardCards = new Vector<>();
	Vector shopCards = new Vector<>();
	int handIndex = 0;
	int deckIndex = 0;
	int battleTurn = 0;
	int offset = 0;
	int shopIndex = 0;
	int itemIndex = 0;
	int actionIndex = 0;
	int damagePoints = 0;
	int goldAmount = 0;
	int multiplier = 1;
	int selectedSlot = 0;
	int slotCount = 0;
	boolean slotChanged = false;
	Vector logLines = new Vector<>();
	int logLimit = 15;
	String[] logTexts = null;
	String[] questionTexts = null;
	String[] answerTexts = null;
	BattleMonster rewardMonster = null;
	int[] rewardValues = null;
	Image rewardImage = null;
	Image victoryImage = null;
	Image defeatImage = null;
	Image commandMenuImage = null;
	Image ribbonImage = null;
	Image glowImage = null;
	int bannerX = 0;
	int bannerY = 0;
	int bannerTimer = 0;
	Vector floatingTexts = new Vector<>();
	Vector pathNodes = null;
	Vector openNodes = null;
	Vector closedNodes = null;
	int pathIndex = 0;
	int pathStep = 0;
	int[][] widgetBounds = null;
	int widgetCount = 0;
	String widgetLabel = "";
	int pressedKey = 0;
	Vector menuStack = new Vector<>();
	Vector menuActions = new Vector<>();
	Vector menuValues = new Vector<>();
	String menuTitle = "";
	Vector chatSenders = new Vector<>();
	Vector chatColors = new Vector<>();
	Vector chatTimes = new Vector<>();
	Vector wrappedLines = null;
	Vector wrappedWidths = null;
	String[] tabNames = null;
	int tabIndex = 0;
	int tabCount = 0;
	int pressedX = -1;
	int pressedY = -1;
	int pressTime = 0;
	AnimationData pointerAnimation = null;
	AnimationData sparkAnimation = null;
	int highlightIndex = -1;
	boolean dragMoved = false;
	boolean released = false;
	Vector touchAreas = new Vector<>();
	Vector touchActions = new Vector<>();
	int touchX = 0;
	int touchY = 0;
	int scrollOffset = 0;
	int scrollMax = 0;
	int focusIndex = -1;
	boolean focusLocked = false;
	int delayTimer = 0;
	int pendingState = -1;
	int transitionTimer = 0;
	int transitionStep = 0;
	int transitionType = 0;
	Image[] frameImages = null;
	int[] frameDelays = null;
	int lastFrame = -1;
	String[] popupLines = null;
	int popupTimer = 0;
	boolean popupVisible = false;
	AnimationData arrowAnimation = new AnimationData("/arrow.ani");
	int arrowX = 0;
	int arrowY = 0;
	int popupWidth = 120;
	boolean popupCentered = false;
	int viewHeight = canvas.getHeight();
	String[] tooltipLines = null;
	int viewWidth = canvas.getWidth() - 10;
	AnimationData tooltipAnimation = null;
	int tooltipX = 0;
	int tooltipY = 0;
	int tooltipTimer = 0;
	Image statusIconImage = null;
	Image statusBarImage = null;
	Image statusFrameImage = null;
	Image statusBackImage = null;
	int statusOffset = -11;
	Image gaugeImage = null;
	int gaugeValue = 0;
	int gaugeMax = 0;
	int gaugeLevel = 0;
	boolean gaugeVisible = true;
	int gaugeStep = 10;
	int gaugeTarget = 0;
	int gaugeSpeed = 5;
	boolean gaugeFull = false;
	Vector gaugeQueue = new Vector<>();
	int[] gaugeColors = null;

	/** 数字每个图片的长宽 */
	private static final int NUM_IMG_W = 6;
	private static final int NUM_IMG_H = 9;

	public GameScreen(GameCanvas c) {
		super();
		// canvas is static, so every static drawing helper uses the canvas of the most recently
		// constructed screen.
		canvas = c;

	}
	
	static void loadIcons() {
		downArrowImage = GraphicsUtil.loadImage(downArrowImage, "/downArrow.png");
		upArrowImage = GraphicsUtil.loadImage(upArrowImage, "/upArrow.png");
		scrollArrowImage = GraphicsUtil.loadImage(scrollArrowImage, "/updown.png");
		leftRightArrowImage = GraphicsUtil.loadImage(leftRightArrowImage, "/lrarrow.png");
	}
	
	public static void showDialog(Graphics g){
		if (instance.frameImage != null) {
			instance.drawFrame(g);
		}
		int height = GameCanvas.smallFont.getHeight();
		
		// The width is taken from dialogLines[0] alone, plus a 30-pixel margin on each side.
		// dialogLines must not be empty, and instance must be set.
		int temp= GameCanvas.smallFont.stringWidth(instance.dialogLines[0])+2*30;
		int h=height*instance.dialogLines.length+10*2;
		// The height is one font line per option plus 10 pixels above and below. It is capped at
		// two thirds of the screen, divided first: a height of 208 gives 69 * 2 = 138.
		if( h>canvas.getHeight()/3*2 ){
			h=canvas.getHeight()/3*2;
		}
		
		// Halving with >> 1 centres the menu on both axes.
		int x=(canvas.getWidth()-temp)>>1;
		int y=(canvas.getHeight()- h)>>1;
		instance.drawOptionMenu(g, instance.dialogLines, x, y, temp, h, instance.listSelection, null);
		drawCornerIcons(g, true, true);

	}

	/** Draws the loading box with its progress bar (selectedIndex out of menuCursor). */
	static void drawLoadingBar(Graphics g) {
		int color = g.getColor();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		int boxWidth = canvas.getWidth() - 6;
		// Shift binds looser than minus, so this is (height - 30) / 2 - 30, which centres the
		// 30-pixel box and then lifts it by 30. barY below uses the same offset, so the 10-pixel
		// bar sits 10 pixels inside the box. For a height of 208 the box starts at 59 and the bar
		// at 69.
		int boxY = (canvas.getHeight() - 30 >> 1) - 30;
		g.setColor(255, 255, 255);
		// Subtracting the text width and halving centres the caption horizontally. The caption
		// sits one line plus 5 pixels above the box.
		g.drawString("\u88c5\u8f7d\u4e2d", canvas.getWidth() - GameCanvas.smallFont.stringWidth("\u88c5\u8f7d\u4e2d") >> 1,
				boxY - GameCanvas.smallFont.getHeight() - 5, 0);
		drawPanel(g, 3, boxY, boxWidth, 30, 100, 0, 0, 250, -1, -1, 2, 2, true, false, 0);
		int barWidth = canvas.getWidth() - 20;
		int barY = (canvas.getHeight() - 10 >> 1) - 30;
		g.setColor(0, 0, 0);
		g.fillRect(10, barY, barWidth, 10);
		g.setColor(255, 255, 0);
		// The bar interior is barWidth - 6 pixels wide and is filled in proportion to selectedIndex
		// / menuCursor, which startHintScroll sets to 100. On a 176-wide screen with 3 of 10 loaded, the
		// fill is 150 * 100 * 3 / 10 / 100 = 45 pixels.
		g.fillRect(13, barY + 3, (int) ((long) ((barWidth - 6) * 100) * selectedIndex / menuCursor / 100), 6);
		int belowBarY = barY + 15 + 10;
		g.setColor(color);
	}

	/** Draws the number with the digit image and returns the width drawn. */
	static int drawNumber(Graphics g, long num, int x0, int y0) {
		int width = 0;
		// Negative numbers get cell 12 in front and take 8 more pixels. The digits 0 to 9 use
		// cells of the same index.
		if (num < 0) {
			GraphicsUtil.drawSpriteCell(canvas, g, digitImage, x0, y0, NUM_IMG_W, NUM_IMG_H, 12);
			width = 8;
			x0 += 8;
		}
		String digits = String.valueOf(Math.abs(num));
		int length = digits.length();
		int i = 0;
		while (i < length) {
			String digit = digits.substring(i, i + 1);
			GraphicsUtil.drawSpriteCell(canvas, g, digitImage, x0, y0, NUM_IMG_W, NUM_IMG_H, Integer.parseInt(digit));
			// Each glyph advances 8 pixels although a cell is NUM_IMG_W wide. -305 therefore
			// returns 32.
			x0 += 8;
			i++;
			width += 8;
		}
		return width;
	}

	/** Fills the area in bands of bandHeight, darkening each colour by step down to its minimum (a minimum below 0 keeps it). */
	static void fillGradient(Graphics g, int x, int y, int width, int height, int red, int green, int blue, int minRed,
			int minGreen, int minBlue, int step, int bandHeight, boolean useDefaultColors) {
		int color = g.getColor();
		if (useDefaultColors) {
			minRed = 0;
			minGreen = 85;
			minBlue = 115;
			red = 0;
			green = 157;
			blue = 187;
		}
		int rest = height % bandHeight;
		int bands = height / bandHeight;
		for (int i = 0; i < bands; i++) {
			g.setColor(red, green, blue);
			g.fillRect(x, i * bandHeight + y, width, bandHeight);
			// A minimum below zero leaves that channel unchanged across all bands. Otherwise the
			// channel falls by step per band and stops at its minimum.
			if (minBlue >= 0) {
				blue -= step;
				if (blue < minBlue) {
					blue = minBlue;
				}
			}
			if (minRed >= 0) {
				red -= step;
				if (red < minRed) {
					red = minRed;
				}
			}
			if (minGreen >= 0) {
				green -= step;
				if (green < minGreen) {
					green = minGreen;
				}
			}
		}
		// Bands are filled with the colour set at the top of each pass, so the remainder strip
		// matches the last full band, not the darkened next one. If height is smaller than
		// bandHeight, there are no bands and the whole area is filled in whatever colour g already
		// had. bandHeight must be above zero. For a height of 50 and a bandHeight of 8, this gives
		// 6 bands and a 2-pixel strip.
		g.fillRect(x, bands * bandHeight + y, width, rest);
		g.setColor(color);
	}

	/** Draws a bordered box, optionally striped and with the decorated frame images around it. */
	static void drawPanel(Graphics g, int x, int y, int width, int height, int red, int green, int blue, int minRed,
			int minGreen, int minBlue, int step, int bandHeight, boolean decorated, boolean striped, int stripeHeight) {
		int color = g.getColor();
		g.setColor(9860709);
		g.fillRect(x, y, width, height);
		if (striped) {
			int stripes = height / stripeHeight;
			g.setColor(15060883);
			g.fillRect(x, y, width, height);
			for (int i = 0; i < stripes; i++) {
				if (i % 2 == 0) {
					g.setColor(9860709);
				} else {
					g.setColor(15060883);
				}
				// The first stripe starts one pixel higher and is one pixel taller, so it still
				// meets the second stripe at y + 10 + stripeHeight. stripeHeight must be above
				// zero when striped is set.
				if (i == 0) {
					g.fillRect(x + 16, y + 9 + i * stripeHeight, width - 31, stripeHeight + 1);
				} else {
					g.fillRect(x + 16, y + 10 + i * stripeHeight, width - 31, stripeHeight);
				}
			}
		}
		g.setColor(0);
		g.drawRect(x, y, width, height);
		// The four outlines each step in by one pixel and shrink by two. After them, bx, by, bw
		// and bh describe the inner area: x + 4 and width - 8.
		int bx = x + 1;
		int by = y + 1;
		int bw = width - 2;
		int bh = height - 2;
		g.setColor(15060883);
		g.drawRect(bx, by, bw, bh);
		bx++;
		by++;
		bw -= 2;
		bh -= 2;
		g.setColor(14927478);
		g.drawRect(bx, by, bw, bh);
		bx++;
		by++;
		bw -= 2;
		bh -= 2;
		g.setColor(0);
		g.drawRect(bx, by, bw, bh);
		bx++;
		by++;
		bw -= 2;
		bh -= 2;
		// Decoration is skipped when the inner area is smaller than a corner image in either
		// direction.
		if (decorated && bh >= frameCornerImage.getHeight() && bw >= frameCornerImage.getWidth()) {
			// Decoration is clipped to the inner area grown by 4 pixels on each side. This trims
			// the last tile, which may reach past the edge.
			g.setClip(bx - 4, by - 4, bw + 8, bh + 8);
			int horizontalSpan = frameCornerImage.getWidth() * 2 + frameHorizontalImage.getWidth() * 2;
			if (bw + 8 >= horizontalSpan) {
				// The tile count rounds up so the run leaves no gap. For 50 spare pixels and a
				// 16-pixel tile, this is 4 tiles, with the last one trimmed by the clip.
				byte tiles = (bw + 8 - horizontalSpan) % frameTileImage.getWidth() == 0
						? (byte) ((bw + 8 - horizontalSpan) / frameTileImage.getWidth())
						: (byte) ((bw + 8 - horizontalSpan) / frameTileImage.getWidth() + 1);
				for (byte tile = 0; tile < tiles; tile++) {
					int tileX = bx - 4 + frameCornerImage.getWidth() + frameHorizontalImage.getWidth();
					GraphicsUtil.drawRegion(g, frameTileImage, 0, 0, frameTileImage.getWidth(), frameTileImage.getHeight(), 0,
							frameTileImage.getWidth() * tile + tileX, by - 4, 0);
					GraphicsUtil.drawRegion(g, frameTileImage, 0, 0, frameTileImage.getWidth(), frameTileImage.getHeight(), 3,
							frameTileImage.getWidth() * tile + tileX, by + bh + 5 - frameTileImage.getHeight(), 0);
				}
				GraphicsUtil.drawRegion(g, frameHorizontalImage, 0, 0, frameHorizontalImage.getWidth(),
						frameHorizontalImage.getHeight(), 0, frameCornerImage.getWidth() + (bx - 4), by - 4, 0);
				GraphicsUtil.drawRegion(g, frameHorizontalImage, 0, 0, frameHorizontalImage.getWidth(),
						frameHorizontalImage.getHeight(), 2,
						bx + bw + 5 - frameCornerImage.getWidth() - frameHorizontalImage.getWidth(), by - 4, 0);
				GraphicsUtil.drawRegion(g, frameHorizontalImage, 0, 0, frameHorizontalImage.getWidth(),
						frameHorizontalImage.getHeight(), 1, frameCornerImage.getWidth() + (bx - 4),
						by + bh + 5 - frameHorizontalImage.getHeight(), 0);
				GraphicsUtil.drawRegion(g, frameHorizontalImage, 0, 0, frameHorizontalImage.getWidth(),
						frameHorizontalImage.getHeight(), 3,
						bx + bw + 5 - frameCornerImage.getWidth() - frameHorizontalImage.getWidth(),
						by + bh + 5 - frameHorizontalImage.getHeight(), 0);
			} else {
				GraphicsUtil.drawRegion(g, frameTileImage, 0, 0, frameTileImage.getWidth(), frameTileImage.getHeight(), 0,
						frameCornerImage.getWidth() + (bx - 4), by - 4, 0);
				GraphicsUtil.drawRegion(g, frameTileImage, 0, 0, frameTileImage.getWidth(), frameTileImage.getHeight(), 3,
						frameCornerImage.getWidth() + (bx - 4), by + bh + 5 - frameTileImage.getHeight(), 0);
			}
			int verticalSpan = frameCornerImage.getHeight() * 2 + frameVerticalImage.getHeight() * 2;
			if (bh + 8 >= verticalSpan) {
				byte tiles = (bh + 8 - verticalSpan) % frameTileImage.getWidth() == 0
						? (byte) ((bh + 8 - verticalSpan) / frameTileImage.getWidth())
						: (byte) ((bh + 8 - verticalSpan) / frameTileImage.getWidth() + 1);
				for (byte tile = 0; tile < tiles; tile++) {
					int tileY = by - 4 + frameCornerImage.getHeight() + frameVerticalImage.getHeight();
					GraphicsUtil.drawRegion(g, frameTileImage, 0, 0, frameTileImage.getWidth(), frameTileImage.getHeight(), 6,
							bx - 4, frameTileImage.getWidth() * tile + tileY, 0);
					GraphicsUtil.drawRegion(g, frameTileImage, 0, 0, frameTileImage.getWidth(), frameTileImage.getHeight(), 5,
							bx + bw + 5 - frameTileImage.getHeight(), frameTileImage.getWidth() * tile + tileY, 0);
				}
				GraphicsUtil.drawRegion(g, frameVerticalImage, 0, 0, frameVerticalImage.getWidth(),
						frameVerticalImage.getHeight(), 0, bx - 4, frameCornerImage.getHeight() + (by - 4), 0);
				GraphicsUtil.drawRegion(g, frameVerticalImage, 0, 0, frameVerticalImage.getWidth(),
						frameVerticalImage.getHeight(), 2, bx + bw + 5 - frameVerticalImage.getWidth(),
						frameCornerImage.getHeight() + (by - 4), 0);
				GraphicsUtil.drawRegion(g, frameVerticalImage, 0, 0, frameVerticalImage.getWidth(),
						frameVerticalImage.getHeight(), 1, bx - 4,
						by + bh + 5 - frameCornerImage.getHeight() - frameVerticalImage.getHeight(), 0);
				GraphicsUtil.drawRegion(g, frameVerticalImage, 0, 0, frameVerticalImage.getWidth(),
						frameVerticalImage.getHeight(), 3, bx + bw + 5 - frameVerticalImage.getWidth(),
						by + bh + 5 - frameCornerImage.getHeight() - frameVerticalImage.getHeight(), 0);
			} else {
				GraphicsUtil.drawRegion(g, frameTileImage, 0, 0, frameTileImage.getWidth(), frameTileImage.getHeight(), 6,
						bx - 4, frameCornerImage.getHeight() + (by - 4), 0);
				GraphicsUtil.drawRegion(g, frameTileImage, 0, 0, frameTileImage.getWidth(), frameTileImage.getHeight(), 5,
						bx + bw + 5 - frameTileImage.getHeight(), frameCornerImage.getHeight() + (by - 4), 0);
			}
			// The clip is reset before the corners are drawn, so the corners are never cut off.
			// They also go last so they cover the ends of the tile and edge runs.
			g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			GraphicsUtil.drawRegion(g, frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 0,
					bx - 4, by - 4, 0);
			GraphicsUtil.drawRegion(g, frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 2,
					bx + bw + 5 - frameCornerImage.getWidth(), by - 4, 0);
			GraphicsUtil.drawRegion(g, frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 1,
					bx - 4, by + bh - frameCornerImage.getHeight() + 5, 0);
			GraphicsUtil.drawRegion(g, frameCornerImage, 0, 0, frameCornerImage.getWidth(), frameCornerImage.getHeight(), 3,
					bx + bw + 5 - frameCornerImage.getWidth(), by + bh + 5 - frameCornerImage.getHeight(), 0);
		}
		g.setColor(color);
	}

	/**
	 * Both icons are 12x12 cells in the bottom corners: cell 1 on the left, cell 0 on the right.
	 * The right one is never drawn while softKeyMode is 2.
	 */
	static void drawCornerIcons(Graphics g, boolean left, boolean right) {
		if (left) {
			GraphicsUtil.drawSpriteCell(canvas, g, softKeyImage, 0, canvas.getHeight() - 12, 12, 12, 1);
		}
		if (softKeyMode != 2 && right) {
			GraphicsUtil.drawSpriteCell(canvas, g, softKeyImage, canvas.getWidth() - 12, canvas.getHeight() - 12, 12, 12, 0);
		}
	}

	/** Raises all three colour levels by amount, capped at 255. */
	static void shiftColors(int amount) {
		redLevel += amount;
		if (redLevel > 255) {
			redLevel = 255;
		}
		greenLevel += amount;
		if (greenLevel > 255) {
			greenLevel = 255;
		}
		blueLevel += amount;
		if (blueLevel > 255) {
			blueLevel = 255;
		}
	}

	/** Fills the rectangle with an ARGB colour: opaque colours directly, translucent ones as RGB data, transparent ones not at all. */
	public static final void fillTranslucentRect(Graphics g, int x, int y, int width, int height, int argb) {
		if (width > 0 && height > 0) {
			// Only a fully opaque alpha byte takes the plain fillRect path. Any other nonzero
			// alpha builds a width*height pixel buffer for drawRGB with alpha processing on. Zero
			// alpha, or a width or height of zero or less, draws nothing.
			if ((argb & 0xFF000000) == 0xFF000000) {
				g.setColor(argb);
				g.fillRect(x, y, width, height);
			} else if ((argb & 0xFF000000) != 0) {
				int[] pixels = new int[width * height];
				pixels[0] = argb;
				int count;
				// fill the buffer by doubling the copied part
				for (int filled = 1; filled < pixels.length; filled += count) {
					// The last copy is capped at what is left rather than doubling again. For 10
					// pixels the copies are 1, 2, 4 and then 2, so the buffer fills in four
					// arraycopy calls instead of nine single writes.
					if (filled + filled > pixels.length) {
						count = pixels.length - filled;
					} else {
						count = filled;
					}
					System.arraycopy(pixels, 0, pixels, filled, count);
				}
				g.drawRGB(pixels, 0, width, x, y, width, height, true);
			}
		}
	}

	/** Draws the part of the image starting at (srcX, srcY) into the given rectangle. */
	public static void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		// The image is offset by the source position so only that region falls inside the clip.
		// The clip is then reset to the full canvas, not to the caller's earlier clip.
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, 0);
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}
    static Image borderTopImage;
    static Image borderSideImage;
    static Image borderTileImage;
    static Image fontImage;
    static final int ADVANCE_SCREEN = 10;
    static final int STATE_HINTTEXT = 15; // 單件唯一實體
    static final int STATE_ESCAPED = 14;
	static GameCanvas canvas = null; // 目前的畫布
    public static int cardLimit = 5;
	static int confirmReturnState = -1;
	static boolean dialogPending = false;
	static String[] menuLabels = null;
	static Vector itemList = null;
	static String pendingText = null;
	static String[] messageLines = null;
	static int menuCursor = 0;
	static int selectedIndex = 0;
	static int scrollLine = 0;

    static int globalTick = 0;
    static final int ANIM_SPEED = 6;

    static int screenState = 0;
	static Image cornerImage = null;
    static Image fingerImage = null;
    static Image overlayImage = null;
    static Image badgeImage2 = null;

    static SpriteEntry[] buttons = null;
    static Message[] itemDefs = null;

    // 畫面狀態記錄, 格式為 "狀態@旗標"
    static Vector history = new Vector();

	static Entity pendingAction = null;

    static int eventIndex = 0;
    static int delay = 0;

	static String [] hintTexts = null;
    static String[] tipLines = null;

    AnimationData backgroundAnim;
    int bCount;
    int cooldown2;
    int arrowFrame;
    int cellSize = 2;

    TileMap map = new TileMap();
    Image hoverImage = null;
    int listSelection = 0;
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

    Projectile particles[] = null;

    /**
     * With no queue, this opens a message batch and switches to state 7; otherwise it only
     * appends. A null action keeps any earlier pendingAction.
     */
    static void showMessage(String text, Entity action)
	{
		if (action != null)
            pendingAction = action;

		if (messageQueue == null) {
            dialogPending = false;
            currentMessage = null;
            setFadeColor(0, 0, 200);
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
    static int cameraYForSave(int value)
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
     * Same rule as cameraYForSave, using the tile width.
     */
    static int cameraXForSave(int value)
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
     * Only these key codes dismiss the message; updateMessage then shows the next one.
     */
    static void handleMessageKey(int keyCode)
	{
		switch(keyCode)
		{
		case KeyCodes.KEY_RIGHT_SOFT:
		case KeyCodes.KEY_LEFT_SOFT:
		case KeyCodes.KEY_FIRE:
		case KeyCodes.DIGIT_5:
			currentMessage = null;
			tickCount = 0;
			break;
		}
	}

    static void showConfirm(String text)
	{
		menuLabels = null;
		scrollLine = 0;
		setFadeColor(200, 0, 0);
		// Keeps the caller's state before switching to the info screen.
		confirmReturnState = screenState;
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

    static void loadGameTables(GameCanvas canvas)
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

	static void advanceLoading(int amount, boolean flag)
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

    static void drawDialog(Graphics g)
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
                    GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, x + (boxWidth - 14 >> 1), y + globalTick / ANIM_SPEED % 2, 14, 8, 0);
                if (scrollLine < menuLabels.length - 1) {
                    boxWidth -= 14;
                    GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, x + (boxWidth >> 1), y + maxHeight - 8 - globalTick / ANIM_SPEED % 2, 14, 8, 1);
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
                    g.drawImage(overlayImage, (canvas.getWidth() - overlayImage.getWidth()) >> 1, top - overlayImage.getHeight(), 0);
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

	static void initGameData()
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

	static void initWorldData()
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
	static boolean updateMessageBox()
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
	 * reset to blue. When the queue runs dry it is discarded, so the next showMessage pushes
	 * history again, and the previous screen is restored.
	 */
	static void updateMessage()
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

            goBack();
		}

	}

	/**
	 * History is a stack of "state@flag" strings. An empty stack falls back to the menu state.
	 */
	static void goBack()
	{
		if (history.size() == 0) {
            setScreenToMenu();
		} else {
            String entry = (String)history.elementAt(history.size() - 1);
            history.removeElementAt(history.size() - 1);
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

    static void initLoading()
	{
		frameCornerImage = GraphicsUtil.loadImage(frameCornerImage, "/jiao.png");
		frameHorizontalImage = GraphicsUtil.loadImage(frameHorizontalImage, "/f1.png");
		frameVerticalImage = GraphicsUtil.loadImage(frameVerticalImage, "/f2.png");
		frameTileImage = GraphicsUtil.loadImage(frameTileImage, "/f3.png");
		softKeyImage = GraphicsUtil.loadImage(softKeyImage, "/buttons.png");
        fingerImage = GraphicsUtil.loadImage(fingerImage, "/finger.png");
    }

    /**
     * The effect is released first, then the pending action runs or the previous screen is
     * restored.
     */
    void endBanner()
	{
		if (effect != null)
			AnimationData.unload(effect);

        effect = null;
		if (pendingAction != null) {
			clearCurrent(pendingAction);
            advancePage();
		} else {
			goBack();
		}
	}

    void startDaoguangEffect(Entity action)
	{
		// With no action, the current state is pushed so endBanner can return to it; an action
		// is kept for endBanner to run instead.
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
        LabelItem label = new LabelItem(5, (new StringBuffer("失去 ")).append(ItemTable.getDisplayName(null, j, this)).toString(), null);
        showMessage(label.label, label);
    }

	void updateCutscene()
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
        showMessage(label.label, label);
    }

	public void releaseResources(boolean all)
	{
        map.releaseImages();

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
            LabelItem label = new LabelItem(5, (new StringBuffer("\u4F19\u4F34 ")).append(TextLookup.getRoleName(j)).append(" \u5DF2\u7ECF\u79BB\u5F00\uFF01").toString(), null);
            showMessage(label.label, label);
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

    void drawMarquee(Graphics g)
    {
        int color = g.getColor();
        int width = canvas.getWidth();
        int height = AnimationData.getFrameSize(snowData, arrowAni, arrowX)[1];
        boolean flag;
        // Once scrollX2 has passed minus the frame width, the frame is fully off the left edge and
        // the panel height is taken from the overshoot instead. With width 100, height 40 and
        // scrollX2 -120 this gives |-120 + 100 + 40| = 20. Because of the abs, the panel shrinks
        // to 0 at -140 and then grows again.
        if (arrowY < (AnimationData.getFrameSize(snowData, arrowAni, arrowX)[0] * -1))
        {
            height = Math.abs(arrowY + AnimationData.getFrameSize(snowData, arrowAni, arrowX)[0] + height);
            flag = true;
        } else
        {
            flag = false;
        }
        int top = (canvas.getHeight() - height) / 2;
        fillGradient(g, 0, top, width, height, 250, 50, 50, 135, 7, 10, 1, 1, false);
        // In the collapsing phase neither the particles nor the animation frame are drawn, only
        // the panel.
        if (flag) {
            g.setColor(color);
        } else
        {
            if (arrowLines != null)
            {
                for (int i = 0; i < arrowLines.length; i++)
                {
                    arrowLines[i].draw(g, 0, 0);
                }

            }
            AnimationData.drawFrame(snowData, g, arrowY, top + height, arrowAni, arrowX, false);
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
            LabelItem label = new LabelItem(5, (new StringBuffer("\u4F19\u4F34 ")).append(TextLookup.getRoleName(j)).append(" \u52A0\u5165\uFF01").toString(), null);
            showMessage(label.label, label);
        }
        else
        {
            clearCurrent(entry);
            advancePage();
        }
    }

    void drawCache(Graphics g)
    {
        int color = g.getColor();
        drawCheckerboard(g);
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
                previousRow = listSelection;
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
                    int blink = (globalTick / ANIM_SPEED) % 2;
                    g.drawImage(fingerImage,  blink * 3 + 5 + 15, (h - fingerImage.getHeight()) / 2 + y, 0);
                }
				String s = TextLookup.getRoleName(partnerType);
                g.setColor(0xff, 0xff, 0xff);
                GraphicsUtil.drawClippedShadowText(g, s, 5 + 5  + (width - GameCanvas.smallFont.stringWidth(s)) / 2, y, 0xaa, 0xfb, 0xeb, 1, 0x2a, 34, GameCanvas.smallFont, 0);
                y += h;
            }

            if(first > 0)
                GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, (canvas.getWidth() - 14) >> 1, 2 - (globalTick / ANIM_SPEED) % 2 * 2, 14, 8, 0);

            if(last < count)
                GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, (canvas.getWidth() - 14) >> 1, 108 - (globalTick / ANIM_SPEED) % 2 * 2, 14, 8, 1);

            if(level != -1)
            {
                int top = canvas.getHeight() - 100;
                // The portrait and the wrapped attribute text are kept while non-null. Whoever
                // changes the selection must clear cachedImage and cachedTexts or the old
                // partner's data is drawn.
                if(cachedImage == null)
                    cachedImage = GraphicsUtil.loadImage(cachedImage, TextLookup.getIconPath(typeId));
                int imageHeight = cachedImage.getHeight();
                // The height is capped at 100 because the detail area starts 100 px above the
                // bottom.
                if(imageHeight > 100)
                    imageHeight = 100;
                GraphicsUtil.drawRegion(g, cachedImage, 0, 0, cachedImage.getWidth(), imageHeight, 0, 5, top, 0);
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
        showMessage(label.label, label);
    }
    static boolean[] regionFlags;
    static Vector tipList = null;
    static String[] chatLines = null;
    static int chatLine = 0;
    static Image checkImage = null;
    static Vector[] layerLists = new Vector[0];
    static int[] lastPositions = {-1, -1, -1, -1, -1};
    AnimationData animation;
    BattleMonster evolveTarget;
    PatrolActor[] dialogEntries;
    PatrolActor[] dialogQueue;
    String[][] giftItems;
    String[] itemNames;
    String[] descLines;
    int marginX;
    int listY;
    String caption;
    String[] captions;
    boolean hasImage;
    String[] attributeNames;
    RoleElement attrTarget;
    String[] buttonLabels;
    int waitCount;
    int chatCharCount;
    int bestValue = minValue;
    boolean inTown = false;
    int delayCount = 0;
    int cameraY = 10;
    String chatText = "";
    int cooldown = 0;
    PatrolActor currentDialog = null;
    Image portraitImage = null;
    Image arrowImage = null;
    Vector partyList = new Vector();
    Vector storageList = new Vector();
    String[] dialogLines = null;
    BattleMonster exitButton = null;
    Vector effectList = new Vector();
    Vector effectQueue = null;
    Vector questList = null;
    Vector npcList = null;
    PatrolActor activeActor = null;
    int[][] tileGrid = null;
    Vector shopItems = new Vector();
    Vector shopPrices = new Vector();
    Vector shopCounts = new Vector();
    Vector shopTypes = new Vector();
    String shopTitle = "";
    Vector bagItems = new Vector();
    Vector bagCounts = new Vector();
    Vector bagTypes = new Vector();
    Vector pendingTasks = new Vector();
    Vector searchResults = null;
    Vector searchIds = null;
    String[] searchLabels = null;
    int evolveTimer = 0;
    Vector aiSnakes = new Vector();

    @Override
    public void release()
    {
        if (BigWorldMap.currentMap != null)
            BigWorldMap.currentMap.release();
        BigWorldMap.currentMap = null;
        map.release();
        aiSnakes.removeAllElements();
        background = null;
        // These static fields outlive the instance, so they are cleared here as well; otherwise
        // the next screen would still see the old text and images.
        tipLines = null;
        tipList = null;
        pendingText = null;
        messageLines = null;
        panelImage = null;
        portraitImage = null;
        arrowImage = null;
        cachedImage = null;
        iconImage = null;
        titleImage = null;
        digitImage = null;
        checkImage = null;
        history.removeAllElements();
        dialogEntries = null;
        dialogQueue = null;
        if (effectList != null)
            effectList.removeAllElements();
        if (effectQueue != null)
            effectQueue.removeAllElements();
        questList = null;
        pendingAction = null;
        npcList = null;
        activeBlocks.removeAllElements();
        partyList.removeAllElements();
        storageList.removeAllElements();
        activeActor = null;
        if (pendingTasks != null)
            pendingTasks.removeAllElements();
        clearSlots();
        tileGrid = null;
        inputText = "";
        if (shopItems != null)
            shopItems.removeAllElements();
        if (shopPrices != null)
            shopPrices.removeAllElements();
        if (shopCounts != null)
            shopCounts.removeAllElements();
        if (bagItems != null)
            bagItems.removeAllElements();
        if (bagCounts != null)
            bagCounts.removeAllElements();
        if (bagTypes != null)
            bagTypes.removeAllElements();
        if (shopTypes != null)
            shopTypes.removeAllElements();
        shopTitle = "";
        searchResults = null;
        searchIds = null;
        searchLabels = null;
        // Every element of layerLists must be non-null here. Unlike the optional vectors above,
        // they are not null-checked.
        for (int i = 0; i < layerLists.length; i++)
            layerLists[i].removeAllElements();
    }

    public void drawPartnerSelect(Graphics g)
    {
        int optH = GameCanvas.smallFont.getHeight();
        int panelW = canvas.getWidth() - 10;
        // The height is (attributes + 3) rows: one row each for the title, the gap and the bottom
        // padding.
        int panelH = attributeNames.length * optH + (optH * 3);
        int panelX = (canvas.getWidth() - panelW) >> 1;
        int panelY = (canvas.getHeight() - panelH) >> 1;
        drawPanel(g,panelX, panelY, panelW, panelH,
                0x00, 0x00, 0x00, 0x00, 0, 0,
                2, 2,
                true, false, 0);

        // Title
        int titleY = panelY + 15;
        String title = "选择伙伴属性";
        GraphicsUtil.drawClippedShadowText(g, title, (canvas.getWidth() - GameCanvas.smallFont.stringWidth(title)) >> 1, titleY, 176, 226, 245, 4, 67, 90, GameCanvas.smallFont, 0);

        // Options, all centred on the width of the first one
        int firstW = GameCanvas.smallFont.stringWidth(attributeNames[0]);
        int optStartY = titleY + optH + 5;
        byte i = 0;
        for (int j = optStartY; i < attributeNames.length; i++, j += optH)
        {
            if (i == selectedIndex)
                g.drawImage(fingerImage,
                        panelX + 10 + (globalTick / 6 % 2) * 3,
                        j + (optH - fingerImage.getHeight()) / 2, 0);
            boolean highlighted = (i == selectedIndex);
            // The partner's current attribute is drawn in its own colours
            if (i == selectedPartner.level)
            {
                // The highlighted option is nudged 5px left to make room for the cursor.
                GraphicsUtil.drawClippedShadowText(g, attributeNames[i], ((canvas.getWidth() - firstW) >> 1) - (highlighted?5:0), j, 251, 159, 170, 81, 0, 10, GameCanvas.smallFont, 0);
            }
            else{
                GraphicsUtil.drawOutlinedText(canvas, g,
                                               attributeNames[i],
                                               ((canvas.getWidth() - firstW) >> 1) - (highlighted?5:0),
                    j, 0);
            }
        }
    }

    void onTaskDone(ListEntry entry)
    {
        // findStoreItem must find an item for this total; its done flag is set without a null
        // check.
        findStoreItem(entry.total).done = true;
        clearCurrent(entry);
        advancePage();
    }

    void drawAnimation(Graphics g)
    {
        int form = activeBlock.templateIndex;
        int nextForm = form + 1;
        drawPanel(g, canvas.getWidth() - 100 >> 1, canvas.getHeight() - 100 >> 1, 100, 100,
                0, 0, 0, 0, 0, 0, 2, 2, true, false, 0);
        int titleH = GameCanvas.smallFont.getHeight() + 10;
        int titleY = (canvas.getHeight() - 100 >> 1) - 5 - titleH;
        drawPanel(g, canvas.getWidth() - 100 >> 1, titleY, 100, titleH,
                0, 0, 0, 0, 0, 0, 2, 2, false, false, 0);
        int savedColor = g.getColor();
        g.setColor(255, 255, 255);
        // The old form blinks, then old and new forms alternate, then the new form stays
        if (evolveTimer <= 30)
        {
            String name = BattleMonster.getMonsterName(form, this);
            g.drawString(name, canvas.getWidth() - GameCanvas.smallFont.stringWidth(name) >> 1, titleY + 5, 0);
            if (evolveTimer / 2 % 2 == 0)
            {
                AnimationData.drawFrame(BattleMonster.loadSprite(form, this), g, canvas.getWidth() >> 1,
                        (canvas.getHeight() - 100 >> 1) + 50 + 30, 0,
                        globalTick / 3 % AnimationData.getFrameCount(BattleMonster.loadSprite(form, this), 0), false);
            }
        }
        else if (evolveTimer > 30 && evolveTimer < 70)
        {
            if (evolveTimer / 2 % 2 == 0)
            {
                String name = BattleMonster.getMonsterName(activeBlock.templateIndex, this);
                g.drawString(name, canvas.getWidth() - GameCanvas.smallFont.stringWidth(name) >> 1, titleY + 5, 0);
                AnimationData.drawFrame(BattleMonster.loadSprite(form, this), g, canvas.getWidth() >> 1,
                        (canvas.getHeight() - 100 >> 1) + 50 + 30, 0,
                        globalTick / 3 % AnimationData.getFrameCount(BattleMonster.loadSprite(form, this), 0), false);
            }
            else
            {
                String name = BattleMonster.getMonsterName(activeBlock.templateIndex + 1, this);
                g.drawString(name, canvas.getWidth() - GameCanvas.smallFont.stringWidth(name) >> 1, titleY + 5, 0);
                AnimationData.drawFrame(BattleMonster.loadSprite(nextForm, this), g, canvas.getWidth() >> 1,
                        (canvas.getHeight() - 100 >> 1) + 50 + 30, 0,
                        globalTick / 3 % AnimationData.getFrameCount(BattleMonster.loadSprite(nextForm, this), 0), false);
            }
        }
        else if (evolveTimer >= 70 && evolveTimer < 100)
        {
            String name = BattleMonster.getMonsterName(activeBlock.templateIndex + 1, this);
            g.drawString(name, canvas.getWidth() - GameCanvas.smallFont.stringWidth(name) >> 1, titleY + 5, 0);
            AnimationData.drawFrame(BattleMonster.loadSprite(nextForm, this), g, canvas.getWidth() >> 1,
                    (canvas.getHeight() - 100 >> 1) + 50 + 30, 0,
                    globalTick / 3 % AnimationData.getFrameCount(BattleMonster.loadSprite(nextForm, this), 0), false);
        }
        g.setColor(savedColor);
    }

    void onTaskFinished(ListEntry entry)
    {
        finishTask(entry.total);
        clearCurrent(entry);
        advancePage();
    }

    void buildPartnerMenu()
    {
        // The current state is pushed as "state@0" before switching, so the menu can return to
        // where it came from.
        history.addElement(
            String.valueOf(String.valueOf(screenState)).concat("@0"));
        selectedIndex = 0;
        menuCursor = 0;
        BattleMonster monsterBlock = (BattleMonster)activeBlocks.elementAt(listSelection);
        java.util.Vector dialogOptions = new java.util.Vector();
        // The first option depends on the current selection. It reads "取消选中" if this slot is the
        // one already selected, "选中" if none is selected, and "选中换位" for a swap with another
        // selected slot.
        if (exitButton == monsterBlock)
            dialogOptions.addElement("取消选中");
        else if (exitButton == null)
            dialogOptions.addElement("选中");
        else
            dialogOptions.addElement("选中换位");
        // "设置副将" is offered only for the first five slots (indices 0–4). For other slots, every
        // later option sits one position earlier.
        if(listSelection <= 4)
        dialogOptions.addElement("设置副将");
        dialogOptions.addElement("状态属性");
        dialogOptions.addElement("抛弃");
        dialogOptions.addElement("取消");
        menuItems = new String[dialogOptions.size()];
        dialogOptions.copyInto(menuItems);
        // State 23 is the partner action menu built in menuItems.
        screenState = 23;
    }

    void drawOverlay(Graphics g)
    {
        backdrop.render(g);
        drawCornerIcons(g, true, true);
    }

    void onEvent(ListEntry entry)
    {
        int partyIndex = entry.total;
        setSlotValue(entry.listener.height, partyIndex);
        clearCurrent(entry);
        advancePage();
    }

    public void drawNoticePanel(Graphics g)
    {

        int itemH = GameCanvas.smallFont.getHeight();
        // A columnCount of 3 selects the full-screen scrolling text. Any other value shows a
        // centred popup sized to the widest line plus 40px, with 3 rows for 0 and 5 rows
        // otherwise.
        if (columnCount != 3)
        {
            int maxW = 0;
            int j = 0;
            for (; j < descLines.length; j++)
            {
                int f = GameCanvas.smallFont.stringWidth(descLines[j]);
                if (maxW < f)
                    maxW = f;
            }

            int w = maxW + 40;
            int h = itemH * 3;
            if (columnCount != 0)
                h = itemH * 5;
            int x = (canvas.getWidth() - w) >> 1;
            int y = (canvas.getHeight() - h) >> 1;
            instance.drawOptionMenu(g, descLines, x, y, w, h, marginX, null);
        }
        else
        {
            drawPanel(g, 0, 0, canvas.getWidth(), canvas.getHeight(),
                    0x00, 0x00,
                    0x00, 0x00,
                    0, 0,
                    2, 2,
                    true, false, 0);

            GraphicsUtil.drawClippedShadowText(g, caption, (canvas.getWidth() - GameCanvas.smallFont.stringWidth(caption)) >> 1, 12, 187, 249, 242, 6, 87, 78, GameCanvas.smallFont, 0);

            // listY is the y of the first caption line. Lowering it scrolls the text up, and lines
            // outside the clip are not visible.
            int startY = listY;
            // Text is clipped below the title row and the gap under it, and above the last row at
            // the bottom, where the scroll arrow sits.
            g.setClip(0, 12 +  2*itemH, canvas.getWidth(), canvas.getHeight() - (12 +  2 * itemH) - itemH);

            // Scrollable text
            g.setColor(0xfbe29e);
            for (int y = 0; y < captions.length; y++)
            {
                int pos = y;
                g.drawString(captions[pos], 15, startY, 0);
                startY += itemH;
            }
            // Draw scroll arrow
            if(hasImage)
                GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, (canvas.getWidth() - scrollArrowImage.getWidth() /2) >> 1, canvas.getHeight() - scrollArrowImage.getHeight() - 2 + globalTick / 6 % 2, 14, 8, 1);
        }
    }

    void removeWidget(ListEntry entry)
    {
        int partyIndex = entry.total;
        int k = aiSnakes.size();
        int j = 0;
        PatrolActor snake = null;
        // Only the first actor whose id matches is removed. If none matches, the entry is still
        // cleared and the page still advances.
        for (; j < k; j++)
        {
            PatrolActor s = (PatrolActor) aiSnakes.elementAt(j);
            if (s.bufferSize != partyIndex)
                continue;

            snake = s;
            break;
        }

        if (snake != null)
            aiSnakes.removeElement(snake);
        clearCurrent(entry);
        advancePage();
    }

    void buildMainMenu()
    {
        // Same history entry format as the partner menu, pushed before moving to state 21.
        history.addElement(
            String.valueOf(String.valueOf(screenState)).concat("@0"));
        Vector items = new Vector();
        items.addElement("我的队伍");
        items.addElement("我的家宅");
        items.addElement("我的仓库");
        items.addElement("我的伙伴");
        items.addElement("收集图鉴");
        items.addElement("查看任务");
        items.addElement("世界地图");
        items.addElement("游戏存储");
        items.addElement("游戏设置");
        items.addElement("退出游戏");
        items.addElement("游戏帮助");
        int count = items.size();
        dialogLines = new String[count];
        for (int i = 0; i < count; i++)
        {
            int idx = i;
            String val = (String)items.elementAt(idx);
            dialogLines[i] = val;
        }
        items.removeAllElements();
        screenState = 21;
        // The cursor restarts at the top of the list.
        listSelection = 0;
    }

    public void drawItemDetail(Graphics g)
    {
        drawPanel(g, 0, 0, canvas.getWidth(), canvas.getHeight(), 0, 0,
                100, -1, -1, 0xff, 5, 2,
                true, false, 0);
        String txt = null;
        // focusIndex indexes itemNames, giftItems and lastPositions. lastPositions holds five
        // entries, so focusIndex must be 0–4.
        String title = itemNames[focusIndex];
        int s = lastPositions[focusIndex];
        int h = GameCanvas.smallFont.getHeight();
        // In lastPositions, 0 means unclaimed and 1 means claimed. Any other value, such as the
        // initial -1, adds no suffix and no status line.
        if (s == 0)
            title = String.valueOf(String.valueOf(title)).concat("（未领取）");
        else if(s == 1)
            title = String.valueOf(String.valueOf(title)).concat("（已领取）");
        GraphicsUtil.drawClippedShadowText(g, title,(canvas.getWidth() - GameCanvas.smallFont.stringWidth(title)) >> 1, 12, 251, 192, 234, 103, 3, 74, GameCanvas.smallFont, 0);
        int i = GameCanvas.smallFont.getHeight() * 2 + 12;
        g.setColor(248, 250, 193);
        byte l = 0;
        for (; l < buttonLabels.length; l++)
        {
            g.drawString(buttonLabels[l], 20, i, 0);
            i += h;
        }

        g.setColor(0xff0000);
        l = 0;
        for (; l < giftItems[focusIndex].length; l++)
        {
            g.drawString(giftItems[focusIndex][l], (canvas.getWidth() - GameCanvas.smallFont.stringWidth(giftItems[focusIndex][l])) >> 1, i, 0);
            i += h;
        }

        g.setColor(0x000000);
        if (s == 0)
            txt = "请领取！";
        else
        if (s == 1)
            txt = "已领取！";
        if (txt != null)
            g.drawString(txt, (canvas.getWidth() - GameCanvas.smallFont.stringWidth(txt)) >> 1, i, 0);
        i += h;
        g.setColor(249, 250, 176);
        // Cases 1–4 add equipment descriptions, and case 2 lists two items. Index 0 shows only the
        // gift list.
        switch (focusIndex)
        {
            case 1:
                String details[] = GraphicsUtil.wrapText("【盘龙铠甲】属性：物理防御+500，法术防御+500。", canvas.getWidth() - 40, canvas);
                for (byte k = 0; k < details.length; k++)
                {
                    g.drawString(details[k], 20, i, 0);
                    i += h;
                }

                break;

            case 2:
                String mace[] = GraphicsUtil.wrapText("【光之法杖】属性：物理攻击+100，法术攻击+500，暴击+50。", canvas.getWidth() - 40, canvas);
                for (byte k = 0; k < mace.length; k++)
                {
                    g.drawString(mace[k], 20, i, 0);
                    i += h;
                }

                mace = GraphicsUtil.wrapText("【问天之刀】属性：物理攻击+500，法术攻击+100，暴击+50。", canvas.getWidth() - 40, canvas);
                for (byte k = 0; k < mace.length; k++)
                {
                    g.drawString(mace[k], 20, i, 0);
                    i += h;
                }

                break;

            case 3:
                String sword[] = GraphicsUtil.wrapText("【神圣之剑】属性：物理攻击+350，法术攻击+350，暴击+50。", canvas.getWidth() - 40, canvas);
                for (byte k = 0; k < sword.length; k++)
                {
                    g.drawString(sword[k], 20, i, 0);
                    i += h;
                }
                break;

            case 4:
                String helmet[] = GraphicsUtil.wrapText("【圣光之盔】属性：气血+500，法力+500，躲闪+200，暴击+200。", canvas.getWidth() - 40, canvas);
                for (byte k = 0; k < helmet.length; k++)
                {
                    g.drawString(helmet[k], 20, i, 0);
                    i += h;
                }

                break;

            default:
                break;
        }
        drawCornerIcons(g, true, true);
    }

    void onOpen(ListEntry entry)
    {
        int total = entry.total;
        openList(entry, entry.text, total, entry.pageSize, entry.index, entry.style);
    }

    void onToggle(ListEntry entry)
    {
        // A total of 0 marks entering town. Any other value leaves town and unloads the loaded
        // animation.
        if (entry.total==0) inTown = true;
        else
        {
            inTown = false;
            if (animation != null) AnimationData.unload(animation);
            animation = null;
        }
        clearCurrent(entry);
        advancePage();
    }

    // ---- Message popup ----------------------------------------------

    void drawMessageBox(Graphics g)
    {
        int scrW = canvas.getWidth();
        int fontH = GameCanvas.smallFont.getHeight();
        if (messageLines == null)
        {
            if (pendingText == null)
                return;
            // Wrap the pending text into lines
            String text = pendingText;
            // Wrapping is done once and cached in messageLines. It uses the width minus 30, which
            // leaves a 15px margin each side.
            scrW -= 30;
            messageLines = GraphicsUtil.wrapText(text, scrW, canvas);
            // A negative bestValue means the slide-in phase. The visible height is dialogH -
            // |bestValue|, so it starts 10px tall. For example, with 3 lines and fontH 12:
            // bestValue = -46, dialogH = 56, and the first frame is 10px high. The value 999 means
            // no message is shown, and nothing is drawn.
            bestValue = (messageLines.length * fontH + 10) * -1;
        }
        // Dialog geometry: 20px of padding around the text
        int dialogH = messageLines.length * fontH + 20;
        // Dialog appears at top or bottom of screen based on camera Y
        int dlgY;
        // The dialog anchors at the bottom edge (dlgY is the screen height) while the camera is in
        // the upper half of the map, and at the top edge otherwise. This keeps it away from the
        // area being viewed.
        if (cameraY <= map.rows * TileMap.tileHeight / 2)
            dlgY = canvas.getHeight();
        else
            dlgY = 0;

        if (bestValue < 0)
        {
            // Slide-in phase
            int showH = dialogH - Math.abs(bestValue);
            drawPanel(g, 0, dlgY == 0 ? dlgY : dlgY - showH, canvas.getWidth(), showH, 100, 0, 0, 250, -1, -1, 2, 3, true, false, 0);
        }
        else if(bestValue != minValue)
        {
            drawPanel(g, 0, dlgY == 0 ? dlgY : dlgY - dialogH, canvas.getWidth(), dialogH, 100, 0, 0, 250, -1, -1, 2, 3, true, false, 0);

            // Vertical center the text
            int textBlockH = messageLines.length * fontH;
            // At the bottom anchor, dlgY is still the screen height here. This converts it to the
            // dialog's top edge before the text is placed.
            if (dlgY != 0) dlgY -= dialogH;
            int textTop = (dialogH - textBlockH) >> 1;
            int savedColor = g.getColor();
            g.setColor(255, 255, 255);
            for (int i = 0; i < messageLines.length; i++)
            {
                int pos = i;
                GraphicsUtil.drawOutlinedText(canvas, g, messageLines[pos],(canvas.getWidth() - GameCanvas.smallFont.stringWidth(messageLines[pos])) >> 1, (dlgY + textTop) + pos * fontH, 0);
            }
            g.setColor(savedColor);
        }
    }

    void setCurrent(ListEntry entry)
    {
        int total = entry.total;
        pendingAction = entry;
        openDialog(total, entry);
    }

    // ---- Chat / NPC dialog ------------------------------------------

    void drawChatBox(Graphics g)
    {
        // Panel geometry
        int panelH = GameCanvas.smallFont.getHeight() * 2 + 32;
        // The chat panel grows from the centre as cooldown rises. Below 5, its size is
        // (dimension/10)*(cooldown+5). For example, with width 176 and cooldown 0, the width is
        // 17*5 = 85. The /10 truncates first, so sizes before 5 are slightly short. At exactly 5
        // the exact full size is used.
        int panelX = (canvas.getWidth() - (cooldown == 5 ? canvas.getWidth() : (canvas.getWidth() / 10 * ((cooldown + 10) - 5)))) >> 1;
        // The panel is bottom-aligned, so its top moves up as it grows.
        int panelY = (canvas.getHeight() - (cooldown == 5 ? panelH : panelH / 10 * (cooldown + 10 - 5)));
        // Slide-in animation: scale from center outward
        drawPanel(g, panelX,
                panelY,
                cooldown == 5 ? canvas.getWidth() : (canvas.getWidth()/10) * (cooldown + 10 - 5),
                cooldown == 5 ? panelH : (panelH / 10) * (cooldown + 10 - 5),
                0x00, 0x00, 100, -1, -1, 250, 5, 2, true, false, 0);
        // NPC portrait if available
        if (currentDialog != null && cachedImage != null)
        {
            if (cachedImage.getWidth() >= 50)
                g.drawImage(cachedImage, cooldown, (canvas.getHeight() - panelH) - cachedImage.getHeight(), 0);
            else
            {
                int oldColor = g.getColor();
                g.drawImage(cachedImage, cooldown, (canvas.getHeight() - panelH) - cachedImage.getHeight(), 0);
                g.setColor(oldColor);
            }
        }
        // currentDialog must be set before this draws. The name lookup reads currentDialog.height
        // unconditionally.
        String nameStr = getItemText(currentDialog.height);
        // Draw NPC name tag
        int tagW = GameCanvas.smallFont.stringWidth(nameStr) + 10;
        int tagX = canvas.getWidth() - tagW;
        int tagY = (canvas.getHeight() - panelH) - GameCanvas.smallFont.getHeight()- 8;

        drawPanel(g, tagX, tagY, tagW, GameCanvas.smallFont.getHeight()+5, 100, 0x00, 0x00, 250, -1, -1, 2, 2, false, false, 0);
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        GraphicsUtil.drawClippedShadowText(g, nameStr, tagX + 5, tagY + 3, 220, 176, 248, 41, 3, 66, GameCanvas.smallFont, 0);
        g.setColor(oldColor);
        // Wrap text and animate character by character
        int textAreaW = canvas.getWidth() - 20;
        if (chatLines == null)
        {
            // Each page holds about two lines of text
            chatLines = GraphicsUtil.wrapText(chatText, textAreaW * 2 - GameCanvas.smallFont.stringWidth("一"), canvas);
            chatLine = 0;
            chatCharCount = 0;
            chatText = null;
        }
        if (chatLines == null || chatLines.length <= 0)
            return;
        g.setColor(255, 255, 255);
        GameCanvas.smallFont.getHeight();
        if (chatCharCount > 0)
        {
            // chatCharCount is the number of characters revealed so far. It must not exceed the
            // length of chatLines[chatLine], or substring throws.
            String revealedText = chatLines[chatLine].substring(0, chatCharCount);
            String revealedLines[] = GraphicsUtil.wrapText(revealedText, textAreaW, canvas);
            int drawY = canvas.getHeight() - panelH + 16;
            if (revealedLines != null)
            {
                for (int i = 0; i < revealedLines.length; i++)
                {
                    int pos = i;
                    GraphicsUtil.drawOutlinedText(canvas, g, revealedLines[pos], 10, drawY, 0);
                    drawY += GameCanvas.smallFont.getHeight();
                }

            }
        }
        // Blinking continue arrow
        GraphicsUtil.drawSpriteCell(canvas, g, arrowImage, canvas.getWidth() - 14,  canvas.getHeight() - 21 , 14, 21, (globalTick / 5) % 2);
        g.setColor(oldColor);
    }

    // ---- Level transition -------------------------------------------

    void onSceneReady(ListEntry entry)
    {
        int total = entry.total;
        // The total indexes both regionFlags and World.scenes, so it must be in range for both.
        regionFlags[total] = true;
        String sceneName = BigWorldMap.mapPoints[total].slotLabel;
        clearCurrent(entry);
        String text = new StringBuffer("场景 ")
            .append(sceneName)
            .append(" 已可进入")
            .toString();
        LabelItem listener = new LabelItem(5, text, null);
        // Instead of advancing the page, this ends by posting a notice that the scene can now be
        // entered.
        showMessage(listener.label, listener);
    }
	static int viewCols = 8;
	static int viewRows = 9;
	static int cursorMode = 1;
	int offsetX;
	int offsetY;
	RecordTable[] actors;
	RecordTable[] animators;
	int animationFrame;
	int animTick;
	int effectPixelY;
	int effectPixelX;
	Image areaMarkerImage = null;
	boolean dirty = false;
	int cardShakeX = 0;
	int cardShakeY = 0;
	int drawCols = 10;
	int drawRows = 11;
	int lastX = 0;
	int lastY = 0;
	int camX = 0;
	int camY = 0;
	int cameraX = 10;
	int borderSize = 0;
	Image boxImage = null;
	Image markerImageA = null;
	Image npcMarkImage = null;
	Image badgeImage = null;
	Vector achievements = new Vector();
	Vector listH = null;
	PatrolActor activeMember = null;
	String currentMapName = "";
	Vector eventList = new Vector();
	Sprite currentChest = null;
	boolean busy = false;
	boolean isRunning = false;
	AnimationData arrowAnim = new AnimationData("/arrow.ani");
	int mapShakeX = 0;
	int mapShakeY = 0;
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

				map.drawTileAt(graphics, camX + mapShakeX + TileMap.tileWidth * col,
						camY + mapShakeY + TileMap.tileHeight * row, col + lastX,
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

		drawFieldObjects(graphics);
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
					14, 21, (globalTick / 3) % 2);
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
		// The arrow frame wraps to 0 once it reaches the frame count.
		if (arrowFrame >= AnimationData.getFrameCount(arrowAnim, 0))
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
						int bob = globalTick / 3 % 2;
						AnimationData.drawFrame(
								arrowAnim,
								graphics,
								area.originX - instance.boardX - shiftX + area.areaWidth
										/ 2 + 0 + 0, area.originY
										- instance.boardY - shiftY + area.areaHeight
										/ 2 + bob + 0, 0, arrowFrame, false);
					} else if (type == 4) {
						int bob = globalTick / 3 % 2;
						AnimationData.drawFrame(
								arrowAnim,
								graphics,
								area.originX - instance.boardX - shiftX + area.areaWidth
										/ 2 + bob + 0, area.originY
										- instance.boardY - shiftY + area.areaHeight
										/ 2 + 0 + 0, 0, arrowFrame, false);
					} else if (type == 2) {
						int bob = globalTick / 3 % 2;
						AnimationData.drawFrame(
								arrowAnim,
								graphics,
								area.originX - instance.boardX - shiftX + area.areaWidth
										/ 2 + 0 + 0, area.originY
										- instance.boardY - shiftY + area.areaHeight
										/ 2 + bob + 0, 0, arrowFrame, false);
					} else if (type == 3) {
						int bob = globalTick / 3 % 2;
						AnimationData.drawFrame(
								arrowAnim,
								graphics,
								area.originX - instance.boardX - shiftX + area.areaWidth
										/ 2 + bob + 0, area.originY
										- instance.boardY - shiftY + area.areaHeight
										/ 2 + 0 + 0, 0, arrowFrame, false);
					} else if (type == 7) {
						// A 9 by 9 cell centred in the area. frame runs 0..5 every 5 ticks and
						// only 0..2 are drawn, so it blinks: 15 ticks shown, 15 hidden.
						int cellX = (area.areaWidth - 9) / 2;
						int cellY = (area.areaHeight - 9) / 2;
						int frame = globalTick / 5 % 6;
						if (frame < 3)
							GraphicsUtil.drawSpriteCell(canvas, graphics,
									areaMarkerImage, area.originX
											- instance.boardX - shiftX + cellX,
									area.originY - instance.boardY - shiftY + cellY,
									9, 9, frame);
					} else if (type == 14) {
						int bob = globalTick / 3 % 2;
						GraphicsUtil.drawRegion(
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
										+ (area.areaWidth - badgeImage.getWidth() / 2)
										/ 2 + 0,
								area.originY - instance.boardY - shiftY
										+ area.areaHeight - badgeImage.getHeight()
										+ bob + 0, 0);
					} else if (type == 15) {
						int bob = globalTick / 3 % 2;
						GraphicsUtil.drawRegion(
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
										+ (area.areaWidth - badgeImage.getWidth() / 2)
										/ 2 + 0, area.originY
										- instance.boardY - shiftY + bob + 0, 0);
					}
				}
			}
			// Markers are drawn for every area, but only areas named "all", or named after the
			// member's direction as a decimal string, can trigger.
			if (!area.displayName.equals("all")) {
				if (!area.displayName.equals("".concat(String
						.valueOf(String.valueOf(activeMember.direction))))) {
					continue;
				}
			}
			area.setItems(entries);
			if (overlaps(this.cameraX + box.x, this.cameraY + box.y,
					box.width, box.height, area.originX, area.originY,
					area.areaWidth, area.areaHeight)) {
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
								AnimationData actorAnim = getTileOf(march);
								Rect actorBox = AnimationData.getFrameBox(actorAnim,
										march.currentIndex, march.step);
								// Field 2 equal to "1" makes the actor trigger on contact. Its box
								// is pushed 20 px along its direction: 0 moves it up, 2 down, 1
								// right, -1 left, and any other value keeps it in place.
								if ((entries != null) && (entries.size() > 4)
										&& ((String) entries.elementAt(2))
												.equals("1")) {
									// look-ahead area in the direction the actor faces
									int xx = 0;
									int yy = 20;
									switch (march.direction) {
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
											march.originX + xx + actorBox.x,
											march.originY + yy + actorBox.y,
											actorBox.width + xx,
											actorBox.height + yy)) {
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
										+ actorBox.x, march.originY + actorBox.y,
										actorBox.width, actorBox.height)) {
									// the active member has to face the actor
									int facing = directionTo(activeMember, march);
									// The direction is mirrored (-1 and 1 swap, 0 and 2 swap)
									// before it must equal the member's direction. Talking needs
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
									if (activeMember.direction == facing) {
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

	void drawFieldObjects(Graphics graphics) {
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
							- shiftY, 16, 16, globalTick / 5 % 2);
				}
			}
		}
		// Area outlines are drawn only when GameCanvas.debugMode is set.
		if (GameCanvas.debugMode) {
			count = achievements.size();
			for (int i = 0; i < count; i++) {
				area = (NamedSprite) achievements.elementAt(i);
				graphics.setColor(0, 0, 255);
				graphics.drawRect(area.originX - instance.boardX - shiftX,
						area.originY - instance.boardY - shiftY, area.areaWidth,
						area.areaHeight);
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
					AnimationData cardAnim;
					if (card.padding == 3) {
						cardAnim = BattleMonster.loadSprite(card.bufferSize,
								instance);
					} else {
						cardAnim = getTileOf(card);
					}
					if (cardAnim != null) {
						AnimationData.getFrameBox(cardAnim, card.currentIndex,
								card.step);
						int[] size = AnimationData.getFrameSize(cardAnim,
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
						// Cards with width above 100 are shifted by cardShakeX and cardShakeY.
						if (card.width > 100)
						{
							dx = this.cardShakeX;
							dy = this.cardShakeY;
						}
						// A cursor of -1 marks the shine animation as not started, so it begins at
						// frame 0.
						if (card.state == 10) {
							if (card.cursor == -1) {
								card.cursor = 0;
							}
							AnimationData.drawFrame(getShineAnim(), graphics,
									(cardX - instance.boardX - shiftX + dx),
									(cardY - instance.boardY - shiftY + dy), 0,
									card.cursor, false);
						} else if (card.padding == 3) {
							AnimationData.drawFrame(cardAnim, graphics,
									(cardX - instance.boardX - shiftX + dx),
									(cardY - instance.boardY - shiftY + dy),
									card.currentIndex, card.step,
									GraphicsUtil.isNone(card.direction));
						} else if (card.active) {
							AnimationData.drawFrame(cardAnim, graphics,
									(cardX - instance.boardX - shiftX + dx),
									(cardY - instance.boardY - shiftY + dy),
									card.currentIndex, card.step,
									GraphicsUtil.isNone(card.direction));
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
											cardAnim, card.currentIndex, card.step);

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
															npcMarkImage,
															card.originX - 5 - instance.boardX - shiftX,
															card.originY
																	- (frameSize[1] <= 40 ? frameSize[1]
																			: 40)
																	- 16
																	- instance.boardY
																	- shiftY
																	- globalTick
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
																	- globalTick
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
																	- globalTick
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
									- AnimationData.getFrameSize(cardAnim,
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
	
			graphics.drawImage(hoverImage, this.camX + mapShakeX, this.camY + mapShakeY, 0);
		} else if (offsetX != 0
				&& offsetY == 0) {
	
			drawImageClipped(
					graphics,
					hoverImage,
					this.camX + mapShakeX,
					this.camY + mapShakeY,
					offsetX * TileMap.tileWidth,
					0,
					(drawCols - offsetX) * TileMap.tileWidth,
					drawRows * TileMap.tileHeight);
			drawImageClipped(graphics, hoverImage, this.camX + mapShakeX
					+ (drawCols - offsetX) * TileMap.tileWidth, this.camY
					+ mapShakeY, 0, 0, offsetX * TileMap.tileWidth, drawRows
					* TileMap.tileHeight);
		} else if (offsetX == 0
				&& offsetY != 0) {
	
			drawImageClipped(graphics, hoverImage, this.camX + mapShakeX, this.camY
					+ mapShakeY, 0, offsetY * TileMap.tileHeight, drawCols
					* TileMap.tileWidth, (drawRows - offsetY)
					* TileMap.tileHeight);
			drawImageClipped(graphics, hoverImage, this.camX + mapShakeX, this.camY
					+ mapShakeY + (drawRows - offsetY) * TileMap.tileHeight,
					0, 0, drawCols * TileMap.tileWidth, offsetY
							* TileMap.tileHeight);
		} else {
	
			drawImageClipped(graphics, hoverImage, this.camX + mapShakeX, this.camY
					+ mapShakeY, offsetX * TileMap.tileWidth, offsetY
					* TileMap.tileHeight, (drawCols - offsetX)
					* TileMap.tileWidth, (drawRows - offsetY)
					* TileMap.tileHeight);
			drawImageClipped(
					graphics,
					hoverImage,
					this.camX + mapShakeX,
					this.camY + mapShakeY + (drawRows - offsetY)
							* TileMap.tileHeight,
					offsetX * TileMap.tileWidth,
					0,
					(drawCols - offsetX) * TileMap.tileWidth,
					offsetY * TileMap.tileHeight);
			drawImageClipped(graphics, hoverImage, this.camX + mapShakeX
					+ (drawCols - offsetX) * TileMap.tileWidth, this.camY
					+ mapShakeY, 0, offsetY * TileMap.tileHeight, offsetX
					* TileMap.tileWidth, (drawRows - offsetY)
					* TileMap.tileHeight);
			drawImageClipped(graphics, hoverImage, this.camX + mapShakeX
					+ (drawCols - offsetX) * TileMap.tileWidth, this.camY
					+ mapShakeY + (drawRows - offsetY) * TileMap.tileHeight,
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
		if (effectPixelX == -1 || effectPixelY == -1) {
			AnimationData.drawFrame(effect, graphics, canvas.getWidth() / 2,
					canvas.getHeight() / 2, animationFrame, animTick, false);
		} else {
			AnimationData.drawFrame(effect, graphics, effectPixelX
					- instance.boardX - shiftX, effectPixelY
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
			int shift = globalTick / 4 % 30 * -2;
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
		return new ItemTable(this, picked, ItemTable.getUseCount(picked, this));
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
				if (ItemTable.isConsumable(descriptor.index, instance)
						|| ItemTable.getTypeName(
								ItemTable.getSubIndex(slot, this)).indexOf(
								"\u4efb\u52a1\u9053\u5177") != -1
						|| ItemTable.getTypeName(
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
	static GameScreen cur = null;
	static int scale = 1;
	static int[] statCounts = new int[4];
	static int globalCounter = 0;
	static StorageMenu itemSelection = null;
	static int difficulty = 1;
	static boolean[] cleared = new boolean[5];
	int dialogIndex;
	int lastRecord;
	AnimationData snowData;
	int SkipScreen;
	int storedValue;
	int footMax;
	int skip_footMax;
	int expnumDuration;
	int puzzleStepCount = 26;
	int targetX = 0;
	int targetY = 0;
	Vector party = new Vector();
	Vector allLiveFriends = new Vector();
	Vector dirtyUnits = new Vector();
	int activeIndex = 0;
	int currentItemValue = 0;
	int[] gridValues = null;
	int indexAni = 0;
	Vector allyUnits = new Vector();
	Vector choiceList = new Vector();
	Vector cachedItems = new Vector();
	boolean isDragging = false;
	int stepState = 0;
	AnimationData g_message = null;
	int arrowAni = 0;
	Projectile[] arrowLines = null;
	int extraCounter = 0;

	/**
	 * True if any unit in the chosen list is alive; an empty list gives false.
	 */
	boolean anyFlagged(boolean isHero) {
		Vector targets;
		if (isHero) {
			targets = this.allLiveFriends;
		} else {
			targets = this.dirtyUnits;
		}
		int i = 0;
		for (int cnt = targets.size(); i < cnt; i++) {
			BattleMonster m = (BattleMonster) targets.elementAt(i);
			if (m.isAlive) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 1 when any cell of the box is blocked. Cells in the outermost column or row count as
	 * blocked, as does an empty tile (0) on layer 0. Any tile whose kind is nonzero also blocks,
	 * except kind 1 for the active member while dragging. The map is indexed [layer][column][row].
	 */
	int isBlockedAt(int targetX, int targetY, int width, int height, RecordTable stepper) {
		int outside = 0;
		int[][] cells = computeTileRegion(targetX, targetY, width, height);
		for (int ci = 0; ci < cells.length; ci++) {
			if (cells[ci][0] < 1 || cells[ci][0] >= map.columns - 1 || cells[ci][1] < 1 || cells[ci][1] >= map.rows - 1) {
				outside = 1;
				break;
			}
			for (int layer = 0; layer < map.layers.length; layer++) {
				short tile = map.layers[layer][cells[ci][0]][cells[ci][1]];
				if (0 == layer && tile == 0) {
					return 1;
				}
				// tile kind 1 lets the active member pass while dragging
				if (0 != map.lookupMapTile(tile) && (stepper != activeMember || !dragging || 1 != map.lookupMapTile(tile))) {
					return 1;
				}
			}
		}
		return outside;
	}

	// dir: -1 left, 0 up, 1 right, 2 down
	int isBlockedMove(int dir, int moving, int targetX, int targetY, PatrolActor stepper) {
		switch (dir) {
		case -1:
			targetX -= moving;
			break;
		case 0:
			targetY -= moving;
			break;
		case 1:
			targetX += moving;
			break;
		case 2:
			targetY += moving;
			break;
		default:
			break;
		}
		Rect rcNow = AnimationData.getFrameBox(getTileOf(stepper), stepper.currentIndex, stepper.step);
		int toX = targetX + rcNow.x;
		int toY = targetY + rcNow.y;
		if (animators != null) {
			for (int ai = 0; ai < animators.length; ai++) {
				Rect r = AnimationData.getFrameBox(getTileOf(animators[ai]), animators[ai].currentIndex, animators[ai].step);
				if (overlaps(toX, toY, rcNow.width, rcNow.height, r.x + animators[ai].originX, r.y + animators[ai].originY, r.width, r.height)) {
					return 1;
				}
			}
		}
		return isBlockedAt(toX, toY, rcNow.width, rcNow.height, stepper);
	}

	int countWithValue(int value, Vector items) {
		int i = 0;
		int result = 0;
		for (int cnt = items.size(); i < cnt; i++) {
			if (((ItemTable) items.elementAt(i)).index == value) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Returns the direction code (as in isBlockedMove) that points from target toward moving. A
	 * tie on the two axes goes to the horizontal branch, and equal positions give -1. For moving
	 * (10,10) and target (10,4), dy is -6, so the result is 2.
	 */
	int directionTo(RecordTable moving, RecordTable target) {
		int directionX = target.originX - moving.originX;
		int directionY = target.originY - moving.originY;
		if (Math.abs(moving.originX - target.originX) < Math.abs(moving.originY - target.originY)) {
			if (directionY < 0) {
				return 2;
			} else {
				return 0;
			}
		} else if (directionX < 0) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Power is first capped at enemy hp. It is then multiplied by a tenth of the turnCount lead,
	 * which is at least 1, raised to a floor of 10, and scaled by difficulty. Because the floor
	 * comes after the cap, the result can exceed the enemy's hp.
	 */
	int calcDamage(BattleMonster monster, int power, BattleMonster enemy) {
		if (power > enemy.hp) {
			power = enemy.hp;
		}
		int deltaLevel = enemy.turnCount - monster.turnCount;
		if (deltaLevel / 10 <= 0) {
			deltaLevel = 1;
		} else {
			deltaLevel /= 10;
		}
		int finalPower = deltaLevel * power;
		int min = 10;
		if (finalPower < 10) {
			finalPower = min;
		}
		finalPower = difficulty * finalPower;
		if (difficulty > 2) {
			// Divides before multiplying, so it rounds down to a multiple of 7. Power 40 with a
			// lead of 25 and difficulty 3 gives 40 * 2 * 3 = 240, then 24 * 7 = 168.
			finalPower = finalPower / 10 * 7;
		}
		return finalPower;
	}

	/**
	 * actor.width serves as the item id here.
	 */
	AnimationData getTileOf(RecordTable actor) {
		return getSpriteSheet(itemValueById(actor.width)).animation;
	}

	BattleMonster createMonster(int template, int level, int[] skills, int eqType, int side) {
		BattleMonster m = new BattleMonster(this, template, side, -1);
		// A level of -1 asks for a random level based on maxLevel(). An eqType of -1 means no
		// equipment.
		if (level == -1) {
			level = maxLevel() + GraphicsUtil.randomIndex(random, 5);
		}
		BattleMonster.initStats(m, level);
		if (eqType != -1) {
			ItemTable e = new ItemTable(this, eqType, ItemTable.getUseCount(eqType, this));
			if (null != e) {
				equipSkill(m, e);
			}
		}
		if (skills != null) {
			for (int i = 0; i < skills.length; i++) {
				BattleMonster.tryApplySkill(m, skills[i], 1);
			}
		}
		return m;
	}

	/**
	 * Returns the first living unit in pool that is neither in excluded nor the reserveUnit of any busy
	 * squad, or null. excluded must not be null; busySquads may be.
	 */
	BattleMonster findIdleUnit(Vector pool, BattleMonster[] excluded, Vector busySquads) {
		int i = 0;
		BattleMonster unit = null;
		for (int cntUsable = pool.size(); i < cntUsable; i++) {
			unit = (BattleMonster) pool.elementAt(i);
			if (unit.isAlive) {
				boolean candidate = true;
				int ej = 0;
				for (int cntVj = excluded.length; ej < cntVj; ej++) {
					if (excluded[ej] == unit) {
						candidate = false;
						break;
					}
				}
				if (busySquads != null) {
					int ij = 0;
					for (int cntEs = busySquads.size(); ij < cntEs; ij++) {
						if (((BattleAction) busySquads.elementAt(ij)).reserveUnit == unit) {
							candidate = false;
							break;
						}
					}
				}
				if (candidate) {
					return unit;
				}
			}
		}
		return null;
	}

	@Override
	public void close() {
		setSlotValue(1, 1);
		regionFlags = new boolean[BigWorldMap.mapPoints.length];
		for (int i = 0; i < regionFlags.length; i++) {
			regionFlags[i] = false;
		}
		// Only the first region and the first cleared slot start open.
		regionFlags[0] = true;
		String config = canvas.readTextResource("/option/init.txt");
		GameCanvas.debugMode = parseIsDebug(config);
		dragging = false;
		isDragging = false;
		cellSize = parseMoveSpeed(config);
		// The configured speed is in unscaled pixels.
		cellSize *= scale;
		for (int i = 0; i < cleared.length; i++) {
			cleared[i] = false;
		}
		cleared[0] = true;
		lastKey = -99;
		bonusLevel = 0;
		for (int i = 0; i < statCounts.length; i++) {
			statCounts[i] = 0;
		}
		difficulty = 1;
		cursorMode = 1;
		setStartingGold();
		actionFlags = new int[81];
		activeMember = new PatrolActor(this, cameraX, cameraY, 0, scale * cellSize, 1, 1, 2);
		activeBlocks.removeAllElements();
		allyUnits.removeAllElements();
		BattleMonster starter = new BattleMonster(this, 107, 2, -1);
		BattleMonster.initStats(starter, 5);
		BattleMonster.tryApplySkill(starter, 11, 1);
		unlockFlag(starter.templateIndex);
		activeBlocks.addElement(starter);
		int appId = 300;
		int appIdx = ItemTable.getUseCount(appId, this) * 2;
		HomeScreen.addItemToList(new ItemTable(this, appId, appIdx), false);
		BattleMonster pet = new BattleMonster(this, 42, 2, -1);
		BattleMonster.initStats(pet, 1);
		pet.isProducing = true;
		pet.spawnDelay = 0;
		pet.productName = "木剑";
		BattleMonster.tryApplySkill(pet, 20, 1);
		HomeScreen.storedPets.addElement(pet);
		cachedItems.removeAllElements();
		advanceLoading(5, false);
		choiceList.removeAllElements();
		clickCount = parseInitScene(config);
		cursorRow = parseInitPlace(config);
		BattleMonster.maxLevelSetting = parseMaxLevel(config);
		levelLimit = parseLevelLimit(config);
		cardLimit = parseCardLimit(config);
		int[] coord = parseInitPos(config);
		int tilex = toPixelX(coord[0]);
		int tiley = toPixelY(coord[1]);
		advanceLoading(5, false);
		int direction = parseInitDir(config);
		placeOnMap(clickCount, tilex, tiley, direction);
		activeMember.originX = cameraX;
		activeMember.originY = cameraY;
		loadImages();
		// The tick mode stays off while the map and images load.
		advanceLoading(5, true);
		// Loading is over: the new game starts on the field.
		screenState = 2;
		resetBattleState();
		// Adds five items of kind 9; if that kind stacks, they merge into one entry.
		for (int i2 = 0; i2 < 5; i2++) {
			int itemkind = 9;
			int itemi = ItemTable.getUseCount(itemkind, this);
			addItem(new ItemTable(this, itemkind, itemi));
		}
		logMessage(currentMapName);
	}

	/**
	 * With no entity, the current state is pushed to history as "state@0" so it can be returned
	 * to. With an entity, that entity becomes pendingAction instead. A step of 0 falls back to
	 * cellSize.
	 */
	void enterScene(int nkind, int value, Entity ntode) {
		if (ntode == null) {
			Integer numSState = new Integer(screenState);
			history.addElement(numSState.toString() + "@0");
			menuRow = cellSize;
		} else {
			pendingAction = ntode;
			menuRow = ((PositionedAction) ntode).step;
			if (menuRow == 0) {
				menuRow = cellSize;
			}
		}
		// A looping action targets the member's current position.
		if (ntode != null && ((PositionedAction) ntode).looping) {
			targetX = activeMember.originX;
			targetY = activeMember.originY;
		} else {
			targetX = nkind;
			targetY = value;
		}
		screenState = 9;
	}

	void queueAction(int npc, int eid, Entity entry, boolean PositionNpc) {
		ListEntry next;
		if (PositionNpc) {
			next = new ListEntry(ACTION_GOTO_PAGE, npc);
		} else {
			next = new ListEntry(ACTION_GOTO_PAGE, eid);
		}
		clearCurrent(entry);
		runListEntry(next);
	}

	void openDialog(int index, Entity entry) {
		dialogIndex = index;
		if (entry != null) {
			pendingAction = entry;
		} else {
			Integer numSState = new Integer(screenState);
			history.addElement(numSState.toString() + "@0");
		}
		screenState = 105;
	}

	void setLabel(int i, String s) {
		// Does nothing until itemDefs is loaded.
		if (itemDefs != null) {
			itemDefs[indexOfItem(i)].speaker = s;
		}
	}

	void handleFieldKey(int key, PatrolActor actor) {
		// Each arrow sets actor.direction to the same direction code that isBlockedMove uses.
		switch (key) {
		case KeyCodes.KEY_RIGHT_SOFT: {
			handleKey(key);
			break;
		}
		case KeyCodes.KEY_LEFT_SOFT: {
			enterStatsScreen();
			handleKey(key);
			break;
		}
		case KeyCodes.KEY_FIRE:
		case KeyCodes.DIGIT_5: {
			if (null != listH) {
				cycleTaskStep();
				handleKey(key);
			} else if (null != currentChest) {
				openChest(currentChest);
				handleKey(key);
			}
			break;
		}
		case KeyCodes.KEY_RIGHT:
		case KeyCodes.DIGIT_6: {
			indexAni++;
			actor.direction = 1;
			PatrolActor.updateWalkFrame(actor);
			PatrolActor.advanceFrame(actor);
			int messKey = isBlockedMove(1, cellSize * scale, actor.originX, actor.originY, actor);
			if (messKey == 99) {
				break;
			}
			// When the straight step is blocked, snap the box top to its tile row and retry, then
			// the box bottom. A free result slides the actor along the wall. With tileHeight 16,
			// originY 37 and rc.y 4: (41 / 16) * 16 - 4 = 28.
			if (messKey != 0) {
				Rect rc = AnimationData.getFrameBox(getTileOf(actor), actor.currentIndex, actor.step);
				if (0 == isBlockedMove(1, cellSize * scale, actor.originX, (actor.originY + rc.y) / TileMap.tileHeight * TileMap.tileHeight - rc.y, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					// The actor moves by how far the camera actually changed, not by the step
					// size.
					scrollUp(cellSize * scale);
					actor.originX += lpx - cameraX;
					actor.originY -= lpy - cameraY;
				} else if (0 == isBlockedMove(1, cellSize * scale, actor.originX, (actor.originY + rc.y + rc.height) / TileMap.tileHeight * TileMap.tileHeight - rc.y, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					scrollDown(cellSize * scale);
					actor.originX += lpx - cameraX;
					actor.originY += cameraY - lpy;
				}
				break;
			}
			int lpx = cameraX;
			int lpy = cameraY;
			scrollRight(cellSize * scale);
			actor.originX += cameraX - lpx;
			actor.originY += cameraY - lpy;
			break;
		}
		case KeyCodes.KEY_LEFT:
		case KeyCodes.DIGIT_4: {
			indexAni++;
			actor.direction = -1;
			PatrolActor.updateWalkFrame(actor);
			PatrolActor.advanceFrame(actor);
			int messKey = isBlockedMove(-1, cellSize * scale, actor.originX, actor.originY, actor);
			if (messKey == 99) {
				break;
			}
			if (messKey != 0) {
				Rect rc = AnimationData.getFrameBox(getTileOf(actor), actor.currentIndex, actor.step);
				if (0 == isBlockedMove(-1, cellSize * scale, actor.originX, (actor.originY + rc.y) / TileMap.tileHeight * TileMap.tileHeight - rc.y, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					scrollUp(cellSize * scale);
					actor.originX += lpx - cameraX;
					actor.originY -= lpy - cameraY;
				} else if (0 == isBlockedMove(-1, cellSize * scale, actor.originX, (actor.originY + rc.y + rc.height) / TileMap.tileHeight * TileMap.tileHeight - rc.y, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					scrollDown(cellSize * scale);
					actor.originX += lpx - cameraX;
					actor.originY += cameraY - lpy;
				}
				break;
			}
			int lpx = cameraX;
			int lpy = cameraY;
			scrollLeft(cellSize * scale);
			actor.originX -= lpx - cameraX;
			actor.originY += cameraY - lpy;
			break;
		}
		case KeyCodes.KEY_DOWN:
		case KeyCodes.DIGIT_8: {
			indexAni++;
			actor.direction = 2;
			PatrolActor.updateWalkFrame(actor);
			PatrolActor.advanceFrame(actor);
			int messKey = isBlockedMove(2, cellSize * scale, actor.originX, actor.originY, actor);
			if (messKey == 99) {
				break;
			}
			// A blocked vertical step tries snapping the box to the column of its left edge, then
			// of its right edge, and slides sideways.
			if (messKey != 0) {
				Rect rc = AnimationData.getFrameBox(getTileOf(actor), actor.currentIndex, actor.step);
				if (0 == isBlockedMove(2, cellSize * scale, (actor.originX + rc.x) / TileMap.tileWidth * TileMap.tileWidth - rc.x, actor.originY, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					scrollLeft(cellSize * scale);
					actor.originX -= lpx - cameraX;
					actor.originY += cameraY - lpy;
				} else if (0 == isBlockedMove(2, cellSize * scale, (actor.originX + rc.x + rc.width) / TileMap.tileWidth * TileMap.tileWidth - rc.x, actor.originY, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					scrollRight(cellSize * scale);
					actor.originX += cameraX - lpx;
					actor.originY += cameraY - lpy;
				}
				break;
			}
			int lpx = cameraX;
			int lpy = cameraY;
			scrollDown(cellSize * scale);
			actor.originX += lpx - cameraX;
			actor.originY += cameraY - lpy;
			break;
		}
		case KeyCodes.KEY_UP:
		case KeyCodes.DIGIT_2: {
			indexAni++;
			actor.direction = 0;
			PatrolActor.updateWalkFrame(actor);
			PatrolActor.advanceFrame(actor);
			int messKey = isBlockedMove(0, scale * cellSize, actor.originX, actor.originY, actor);
			if (messKey == 99) {
				break;
			}
			if (messKey != 0) {
				Rect rc = AnimationData.getFrameBox(getTileOf(actor), actor.currentIndex, actor.step);
				if (0 == isBlockedMove(0, scale * cellSize, (actor.originX + rc.x) / TileMap.tileWidth * TileMap.tileWidth - rc.x, actor.originY, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					scrollLeft(cellSize * scale);
					actor.originX -= lpx - cameraX;
					actor.originY += cameraY - lpy;
				} else if (0 == isBlockedMove(0, scale * cellSize, (actor.originX + rc.x + rc.width) / TileMap.tileWidth * TileMap.tileWidth - rc.x, actor.originY, actor)) {
					int lpx = cameraX;
					int lpy = cameraY;
					scrollRight(cellSize * scale);
					actor.originX += cameraX - lpx;
					actor.originY += cameraY - lpy;
				}
				break;
			}
			int lpx = cameraX;
			int lpy = cameraY;
			scrollUp(cellSize * scale);
			actor.originX += lpx - cameraX;
			actor.originY -= lpy - cameraY;
			break;
		}
		case KeyCodes.DIGIT_0: {
			buildMainMenu();
			handleKey(key);
			break;
		}
		default: {
			break;
		}
		}
	}

	void scrollBackground(GameCanvas c) {
		// Scrolls the marquee left one pixel per call. It wraps to the right edge once the
		// separator has fully left the screen.
		GameCanvas.lastEvent--;
		if (GameCanvas.lastEvent < GameCanvas.smallFont.stringWidth(GameCanvas.separator) * -1) {
			GameCanvas.lastEvent = c.getWidth();
		}
	}

	/**
	 * startY is passed as placeOnMap's direction argument. The camera is copied into activeMember
	 * after placement.
	 */
	void onLoadComplete(BonusItem bib) {
		int blk = bib.startX;
		int offmx = bib.startY;
		int offbx = bib.offsetX;
		int offby = bib.offsetY;
		placeOnMap(blk, offbx, offby, offmx);
		activeMember.originX = cameraX;
		activeMember.originY = cameraY;
		logMessage(currentMapName);
		clearCurrent(bib);
		advancePage();
	}

	/**
	 * Null is ignored. The cleared entity also stops being pendingAction.
	 */
	void clearCurrent(Entity e) {
		if (null != e) {
			e.active = false;
			if (e == pendingAction) {
				pendingAction = null;
			}
		}
	}

	/**
	 * Entering from state 74 or 75 without an entity pushes no history entry, so switching between
	 * those two does not stack.
	 */
	void enterMode(Entity entiy, int i) {
		if (null != entiy) {
			pendingAction = entiy;
		} else if (screenState != 74 && screenState != 75) {
			Integer numSState = new Integer(screenState);
			history.addElement(numSState.toString() + "@0");
		}
		itemSelection = new StorageMenu(this, canvas, i);
		screenState = i;
	}

	void showText(Entity entity, String text) {
		arrowLines = null;
		if (entity == null) {
			Integer numSState = new Integer(screenState);
			history.addElement(numSState.toString() + "@0");
		} else {
			pendingAction = entity;
		}
		if (snowData != null) {
			AnimationData.unload(snowData);
		}
		snowData = new AnimationData(text);
		arrowAni = 0;
		arrowX = 0;
		// arrowY starts at h - w.
		int h = AnimationData.getFrameSize(snowData, arrowAni, arrowX)[1];
		int w = AnimationData.getFrameSize(snowData, arrowAni, arrowX)[0];
		arrowY = w * -1 + h;
		canvas.getWidth();
		// One streak is made per 5 pixels of text height. Each streak sits in its own 5-pixel band
		// below yMin, the top of the vertically centred text. With h 40 that is 8 streaks.
		int dp = h / 5;
		int yMin = (canvas.getHeight() - h) / 2;
		arrowLines = new Projectile[dp];
		for (int i = 0; i < dp; i++) {
			arrowLines[i] = new Projectile(canvas, Projectile.KIND_BEAM);
			arrowLines[i].x = GraphicsUtil.randomIndex(random, w);
			arrowLines[i].y = i * 5 + yMin + GraphicsUtil.randomIndex(random, 5);
			arrowLines[i].size = 30 + GraphicsUtil.randomIndex(random, 10);
			arrowLines[i].speedX = 15 + GraphicsUtil.randomIndex(random, 10);
		}
		screenState = 97;
	}

	/**
	 * keyState, targetScreen, RegressTime and color are stored for state 101 to read.
	 */
	void showMessage(Entity entry, String msgSId, int keyState, int targetScreen, int RegressTime, int color) {
		if (null != entry) {
			pendingAction = entry;
		} else {
			Integer numSState = new Integer(screenState);
			history.addElement(numSState.toString() + "@0");
		}
		g_message = new AnimationData(msgSId);
		lastRecord = keyState;
		SkipScreen = 0;
		skip_footMax = targetScreen;
		footMax = RegressTime;
		expnumDuration = color;
		screenState = 101;
	}

	void completeAction(CommandList actionEntity) {
		actionEntity.handler.items = actionEntity.items;
		clearCurrent(actionEntity);
		advancePage();
	}

	/**
	 * Pixel positions become tiles by integer division. A selected choice walks to the camera
	 * position instead of its own width/height target. An empty path ends the action at once.
	 */
	void moveActor(ChoiceItem targets) {
		screenState = 1;
		PatrolActor alg = (PatrolActor) targets.action;
		int targetX;
		int targetY;
		if (!targets.selected) {
			targetX = targets.width;
			targetY = targets.height;
		} else {
			targetX = cameraX;
			targetY = cameraY;
		}
		PathFinder pf = new PathFinder(this, alg);
		PatrolActor.loadWaypoints(alg, pf.findPath(alg.originX / TileMap.tileWidth, alg.originY / TileMap.tileHeight, targetX / TileMap.tileWidth, targetY / TileMap.tileHeight));
		if (alg.waypoints != null && alg.waypoints.size() > 0) {
			// each waypoint is stored as "column&row"
			String desXY = (String) alg.waypoints.elementAt(0);
			// The first waypoint is consumed here, and the rest stay queued on the actor.
			alg.waypoints.removeElementAt(0);
			int d = desXY.indexOf("&");
			String x = desXY.substring(0, d);
			String y = desXY.substring(d + 1, desXY.length());
			PatrolActor.startPushMove(alg, Integer.parseInt(x) * TileMap.tileWidth, Integer.parseInt(y) * TileMap.tileHeight, targets, targets.enabled);
		} else {
			clearCurrent(targets);
			advancePage();
		}
	}

	/**
	 * Stackable items add their level to an existing entry with the same index instead of taking a
	 * new slot. An item is stackable when it is droppable or its name contains "任务道具" or "生产原料".
	 */
	void addItem(ItemTable it) {
		int AppId = ItemTable.getSubIndex(it.index, this);
		Vector items = slotsFor(AppId);
		if (ItemTable.isConsumable(it.index, cur) || ItemTable.getTypeName(AppId).indexOf("任务道具") != -1 || ItemTable.getTypeName(AppId).indexOf("生产原料") != -1) {
			int i = 0;
			for (int cnt = items.size(); i < cnt; i++) {
				ItemTable j = (ItemTable) items.elementAt(i);
				if (j.index == it.index) {
					j.level += it.level;
					return;
				}
			}
		}
		items.addElement(it);
	}

	void drawBackdrop(Graphics g) {
		int midx = canvas.getWidth() / 2;
		int midy = canvas.getHeight() / 2;
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		int c = g.getColor();
		// The backdrop alternates black and red every two ticks of globalTick.
		if (globalTick / 2 % 2 == 0) {
			g.setColor(0, 0, 0);
		} else {
			g.setColor(255, 0, 0);
		}
		g.fillRect(0, (canvas.getHeight() - h) / 2, w, h);
		AnimationData.drawFrame(backdropTile, g, midx, midy, 0, cursorIndex, false);
		g.setColor(c);
	}

	/**
	 * Draws a 1-pixel black border, a white border inset by 1, and a colour fill inset by 2. For x
	 * 10 and w 50, black spans 10..60, white 11..59, and the fill starts at 12 with width 47.
	 */
	void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
		int cc = g.getColor();
		int left = x;
		int top = y;
		int width = w;
		int height = h;
		g.setColor(0, 0, 0);
		g.drawRect(left, top, width, height);
		left += 1;
		top += 1;
		width -= 2;
		height -= 2;
		g.setColor(255, 255, 255);
		g.drawRect(left, top, width, height);
		left += 1;
		top += 1;
		width -= 1;
		height -= 1;
		g.setColor(color);
		g.fillRect(left, top, width, height);
		g.setColor(cc);
	}

	void drawStats(Graphics g, AnimationData image, int id) {
		int HEIGHT = GameCanvas.smallFont.getHeight();
		int contentX = canvas.getWidth() - 150 >> 1;
		int panelTop = canvas.getHeight() - HEIGHT * 7 >> 1;
		drawPanel(g, 5, panelTop, canvas.getWidth() - 10, HEIGHT * 7, 0, 0, 0, 100, 100, 100, 2, 2, true, false, 0);
		int y = panelTop + 10;
		int frmid = 0;
		int frame = globalTick / 3 % AnimationData.getFrameCount(image, frmid);
		AnimationData.drawFrame(image, g, contentX + 32, y + 65, frmid, frame, false);
		int x = contentX + 65;
		String name = BattleMonster.getMonsterName(id, this);
		int[] values = new MonsterManager(this).getMonsterStats(id);
		// Stat values are halved and used directly as bar widths in pixels.
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i] / 2;
		}
		int barH = 5;
		x += 5;
		g.setColor(255, 255, 0);
		GraphicsUtil.drawClippedShadowText(g, name, x, y, 255, 255, 0, 55, 55, 0, GameCanvas.smallFont, 0);
		// barSt centres the 5-pixel bar within a text line.
		int barSt = (HEIGHT - barH) / 2;
		y += HEIGHT;
		g.setColor(255, 255, 255);
		GraphicsUtil.drawOutlinedText(canvas, g, "武力", x, y, 0);
		int xs = x;
		// Every bar starts after the width of the first label; the later labels are assumed to be
		// no wider.
		int xc = GameCanvas.smallFont.stringWidth("武力");
		xs += xc;
		g.setColor(255, 0, 0);
		g.fillRect(xs, y + barSt, values[2], barH);
		g.setColor(255, 255, 255);
		g.drawRect(xs, y + barSt, values[2], barH);
		y += HEIGHT;
		g.setColor(255, 255, 255);
		GraphicsUtil.drawOutlinedText(canvas, g, "智力", x, y, 0);
		xs = x;
		g.setColor(0, 255, 0);
		g.fillRect(xc + xs, y + barSt, values[3], barH);
		g.setColor(255, 255, 255);
		g.drawRect(xc + xs, y + barSt, values[3], barH);
		y += HEIGHT;
		g.setColor(255, 255, 255);
		GraphicsUtil.drawOutlinedText(canvas, g, "敏捷", x, y, 0);
		xs = x;
		g.setColor(0, 0, 255);
		g.fillRect(xc + xs, y + barSt, values[5], barH);
		g.setColor(255, 255, 255);
		g.drawRect(xc + xs, y + barSt, values[5], barH);
		y += HEIGHT;
		g.setColor(255, 255, 255);
		GraphicsUtil.drawOutlinedText(canvas, g, "物防", x, y, 0);
		xs = x;
		g.setColor(0, 255, 255);
		g.fillRect(xc + xs, y + barSt, values[4], barH);
		g.setColor(255, 255, 255);
		g.drawRect(xc + xs, y + barSt, values[4], barH);
		drawCornerIcons(g, true, true);
	}
    static int hintIndex = 0;
    static Image statLabelImage = null;
    static Vector[] groups = new Vector[0];
    // 用于判断是否为 确定->确定 操作
    static boolean confirmPending = false;
    static int pageIndex = 0;
    BattleMonster activeBlock;
    BattleMonster hero;
    HomeScreen backdrop;
    BattleMonster focusButton;
    Vector deadCards = new Vector();
    int ctrlCount = 0;
    Image expImage = null;
    Image pauseImage = null;
    GeneralMenuScreen combatEngine = null;
    int[] actionFlags = null;
    int sessionId = 0;
    Vector resultList = null;
    Vector activeTasks = new Vector();
    Vector killLog = new Vector();
    Vector highlightRects = null;
    String[] choices = null;
    int choiceIndex = 0;
    int extraCount = 0;
    boolean pendingTransition = false;
    /**
     * The static canvas must be assigned before any GameScreen is built, since this initializer
     * reads its height. Lines then start at the bottom edge of the screen.
     */
    int lineStartY = canvas.getHeight();

    boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Arguments are (x, y, w, h) of the first rect, then of the second. Each axis needs an
        // edge strictly inside the other span or full containment, so rects that only share an
        // edge do not overlap.
        if (ax + aw > bx && ax + aw < bx + bw || bx + bw > ax && bx + bw < ax + aw || ax >= bx && ax + aw <= bx + bw || bx >= ax && bx + bw <= ax + aw)
            if (ay + ah > by && ay + ah < by + bh || by + bh > ay && by + bh < ay + ah || ay >= by && ay + ah <= by + bh || by >= ay && by + bh <= ay + ah)
                return true;
        return false;
    }

    // 判断任务是否完成
    boolean hasEffect(int id, boolean done, boolean started) {
        Vector vector;
        if (id < 100)
            vector = activeTasks;
        else
            vector = choiceList;
        // Ids below 100 are looked up in activeTasks, the rest in choiceList. The first entry with
        // the id decides, and a missing id gives false.
        int i = vector.size();
        for (int l = 0; l < i; l++) {
            TaskEntry task = (TaskEntry) vector.elementAt(l);
            if (task.id != id)
                continue;
            return task.done == done && task.started == started;
        }

        return false;
    }

    public boolean rollSuccess(ItemTable item, BattleMonster actor) {
        int rate = 90;
        // Integer division buckets HP into tenths before scaling: at 50/100 HP, 50*100/100=50,
        // /10=5, *3=15, so delta is 65; at full HP delta is 50; at 0 HP it is 80. Lower HP gives a
        // higher rate.
        int delta = 80 - actor.hp * 100 / actor.maxHp / 10 * 3;
        // A non-positive delta still leaves a 2 percent floor, and the rate stays 90 when delta is
        // 90 or more.
        if (delta <= 0)
            rate = 2;
        else if (delta < 90)
            rate = delta;
        // Success when the roll is at most the rate, so the boundary value counts as a success.
        return GraphicsUtil.randomIndex(random, 100) <= rate;
    }

    boolean addExp(BattleMonster actor, int exp, boolean toast) {
        boolean result = false;
        actor.usedMp += exp;
        // Each pass levels up once. The loop ends only when growStats brings usedMp to at most
        // costPerTurn, or when the turn cap is hit. Surplus exp stays in usedMp.
        while (actor.usedMp > actor.costPerTurn)
            if (actor.turnCount < BattleMonster.maxLevelSetting || BattleMonster.noLevelCap) {
                if (actor.usedMp > actor.costPerTurn) {
                    // Queue each ready actor at most once.
                    if (isReadyToAssign(actor) && deadCards.indexOf(actor) == -1)
                        deadCards.addElement(actor);
                }
                BattleMonster.growStats(actor, true);
                actor.hp = actor.maxHp;
                actor.mp = actor.maxMp;
                if (toast)
                    showMessage(cardName(actor, true) + "\u5347\u7ea7\u4e86!", null);
                result = true;
            } else {
                if (pendingActions.indexOf(actor) == -1)
                    pendingActions.addElement(actor);
                return result;
            }
        return result;
    }

    boolean hasMaterials(int itemIds[], int counts[]) {
        boolean flag = false;
        boolean achieved[] = new boolean[itemIds.length];
        for (int i = 0; i < achieved.length; i++)
            achieved[i] = false;

        for (int j = 0; j < itemIds.length; j++) {
            int needId = itemIds[j];
            int sub = ItemTable.getSubIndex(needId, this);
            Vector items = slotsFor(sub);
            int cnt = 0;
            int itemsSz = items.size();

            for (int k = 0; k < itemsSz; k++) {
                ItemTable item = (ItemTable) items.elementAt(k);
                if (item.index != needId)
                    continue;
                // Stackable kinds hold their count in level, so only the first matching entry is
                // checked. Other kinds count one per matching entry.
                if (ItemTable.isConsumable(item.index, instance) || ItemTable.getTypeName(ItemTable.getSubIndex(needId, this)).indexOf("\u4efb\u52a1\u9053\u5177") != -1 || ItemTable.getTypeName(ItemTable.getSubIndex(needId, this)).indexOf("\u751f\u4ea7\u539f\u6599") != -1) {
                    if (item.level >= counts[j])
                        achieved[j] = true;
                    break;
                }
                cnt++;
                // The count is tested only after a match, so an id with no entries fails even when
                // its required count is 0 or less. An empty itemIds returns true, and counts must
                // be at least as long as itemIds.
                if (cnt >= counts[j])
                    achieved[j] = true;
            }

        }

        for (int l = 0; l < achieved.length; l++)
            if (!achieved[l])
                return flag;

        flag = true;
        return flag;
    }

    RecordTable[] sortCards(RecordTable[] cards) {
        if(cards == null) return cards;
        Vector sorted = new Vector();
        for (int i = 0; i < cards.length; i++) {
            RecordTable card = cards[i];
            int size = sorted.size();
            boolean added = false;
            for (int j = 0; j < size; j++) {
                RecordTable sortedCard = (RecordTable) sorted.elementAt(j);
                // Insertion by ascending originY. A card with the same originY goes before the one
                // already placed, so ties come out in reverse input order.
                if (card.originY <= sortedCard.originY) {
                    sorted.insertElementAt(card, j);
                    added = true;
                    break;
                }
            }
            if (!added)
                sorted.addElement(card);
        }
        // Always returns a new array; the input array is left as it was.
        cards = new RecordTable[sorted.size()];
        sorted.copyInto(cards);
        return cards;
    }

    // unique 为 true 时不添加重复项
    RecordTable[] addCard(RecordTable[] arr, RecordTable card, boolean unique) {
        if (unique && arr != null && arr.length > 0) {
            // Duplicates are judged by the height field, not by identity.
            for (int i = 0; i < arr.length; i++)
                if (arr[i].height == card.height)
                    return arr;

        }
        // A new array is always built, so callers must keep the returned value. A null or empty
        // arr gives a one-element array.
        if (arr != null && arr.length > 0)
        {
            int len = arr.length + 1;
            RecordTable[] newArr = new RecordTable[len];
            newArr[len - 1] = card;
            for (int i = 0; i < len - 1; i++)
                newArr[i] = arr[i];
            return newArr;
        }
        return new RecordTable[] { card };
    }

    RecordTable[] mergeCards(RecordTable a[], RecordTable b[]) {
        if (a == null && b == null)
            return null;
        if (a != null) {
            // When either side is null, the other array itself is returned, not a copy.
            if (b == null)
                return a;
            RecordTable[] merged = new RecordTable[a.length + b.length];
            for (int i = 0; i < a.length; i++)
                merged[i] = a[i];

            for (int j = a.length; j < b.length + a.length; j++)
                merged[j] = b[j - a.length];

            return merged;
        } else {
            return b;
        }
    }

    // 坐标是否已记录
    boolean isDone(int x, int y) {
        int size = doneKeys.size();
        for (int i = 0; i < size; i++) {
            // Keys take the form "x&y", e.g. (3, 4) is stored as "3&4".
            if (((String) doneKeys.elementAt(i)).equals(new StringBuffer("").append(x).append("&").append(y).toString()))
                return true;
        }
        return false;
    }

    // 坐标是否在地图范围内
    boolean inBounds(int x, int y) {
        // Both ends are inclusive, so x equal to pixelWidth still counts as inside.
        return x >= 0 && x <= map.pixelWidth && y >= 0 && y <= map.pixelHeight;
    }

    void selectEntry(int sessionId) {
        this.sessionId = sessionId;
        // The current state is pushed as "<state>@0" before switching.
        String key = String.valueOf(screenState) + "@0";
        history.addElement(key);
        screenState = 41;
        GeneralMenuScreen.wrappedLines = null;
    }

    // 处理特技项的按键事件
    void handleSkillKey(int key) {
        switch (key) {
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                selectedIndex--;
                // Up keys wrap to the last slot and down keys wrap to the first.
                if (selectedIndex < 0)
                    selectedIndex = hero.skillCount - 1;
                break;

            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                selectedIndex++;
                if (selectedIndex >= hero.skillCount)
                    selectedIndex = 0;
                break;

            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.DIGIT_5:
                int oldSkill = hero.skillSlots[selectedIndex][0];
                // The skill id is the item index minus ItemTable.sellLimit.
                int newSkill = itemSelection.selectedItem.index - ItemTable.sellLimit * 1;
                // 第一次进入
                if (!confirmPending) {
                    showConfirm(("\u662f\u5426\u786e\u5b9a\u5c06 " + cardName(hero, true) + " \u7684\u7279\u6280 " + Wave.getWaveHint(oldSkill, this) + " \u66ff\u6362\u6210 " + Wave.getWaveHint(newSkill, this)));
                }
                // 第二次进入
                else {
                    confirmPending = false;
                    // Slot row: [0] skill id, [1] set to 1, [2] reset to 0 for the new skill.
                    hero.skillSlots[selectedIndex][0] = newSkill;
                    hero.skillSlots[selectedIndex][1] = 1;
                    hero.skillSlots[selectedIndex][2] = 0;
                    // Three pops, the same count as on cancel, to leave the nested screens.
                    goBack();
                    goBack();
                    goBack();

                    if (decayItem(itemSelection.selectedItem)) {
                        // When the item's group is empty, the storage menu is reset. Otherwise the
                        // cursor steps back one, clamped at 0.
                        if (slotsFor(ItemTable.getSubIndex(itemSelection.selectedItem.index, this)).size() <= 0) {
                            itemSelection.goBack();
                            itemSelection.mode = 0;
                            itemSelection.itemIndex = 0;
                            itemSelection.wrappedLines = null;
                        } else {
                            itemSelection.itemIndex--;
                            if (itemSelection.itemIndex < 0)
                                itemSelection.itemIndex = 0;
                            itemSelection.goBack();
                        }
                    }
                    showMessage("\u66ff\u6362\u5b8c\u6210", null);
                }
                break;

            // 取消
            case KeyCodes.KEY_RIGHT_SOFT:
                goBack();
                goBack();
                goBack();
                break;
        }
    }

    int drawLabel(Graphics g, int value, int x, int y) {
        GraphicsUtil.drawSpriteCell(canvas, g, statLabelImage, x, y, 27, 14, 7);
        // The label cell is 27 px wide and the number starts 29 px right. The result is the number
        // width plus 29.
        return drawNumber(g, value, x + 29, y + 2) + 29;
    }

    // 获取我方卡牌存在于列表的下标 敌方卡牌
    int indexOfCard(BattleMonster block, boolean flag) {
        int i = 0;
        if (flag) {
            // Searches the shared instance, not this. A true flag means leftButtons, otherwise
            // enemyUnits. Matching is by identity, and -1 means not found.
            for (; i < instance.leftButtons.length; i++)
                if (instance.leftButtons[i] == block)
                    return i;

        } else {
            for (; i < instance.enemyUnits.length; i++)
                if (instance.enemyUnits[i] == block)
                    return i;

        }
        return -1;
    }

    ItemTable findEntry(Vector vector, int id) {
        int j = vector.size();
        for (int k = 0; k < j; k++) {
            ItemTable entry = (ItemTable) vector.elementAt(k);
            if (entry.index == id)
                return entry;
        }

        return null;
    }

    @Override
    public void confirm() {
    }

    void addWindow(int type, int x, int y, int player, int remaining, int turns, int currentTurn) {
        PatrolActor outlaw = new PatrolActor(this, x, y, remaining, cellSize * scale, 0, 0, turns);
        outlaw.bufferSize = type;
        outlaw.direction = player;
        outlaw.currentIndex = 4;
        PatrolActor.updateIdleFrame(outlaw);
        // -1 appends. Any other value is an insert position and must not exceed the current size.
        if (currentTurn == -1)
            aiSnakes.addElement(outlaw);
        else
            aiSnakes.insertElementAt(outlaw, currentTurn);
    }

    // 菜单分支处理
    void applyAction(Entity entity) {
        MenuItem menuInfo = (MenuItem) entity;
        showMenu(menuInfo.title, menuInfo.options, entity);
    }

    void openScreen(Entity entity, int i) {
        // Without an entity, the current state goes onto history. With one, the entity is kept in
        // pendingAction instead and nothing is pushed.
        if (entity == null) {
            String key = String.valueOf(screenState) + "@0";
            history.addElement(key);
        } else { pendingAction = entity; }
        // Map images are released before the world map opens.
        map.releaseImages();
        screenState = 72;
        BigWorldMap.openMap(this, i, clickCount, BigWorldMap.MODE_TRAVEL, -1, screenState);
    }

    void drawHelp(Graphics g) {
        int originalColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        int lineHeight = GameCanvas.smallFont.getHeight();
        g.setColor(0xff, 0xff, 0xff);
        for (int l = 0; l < creditLines.length; l++)
            g.drawString(creditLines[l], 5, lineStartY + l * lineHeight, 0);

        // Restore the caller's color.
        g.setColor(originalColor);
        drawCornerIcons(g, true, true);
    }

    void logKill(LabelItem lb) {
        int cnt = lb.value;
        String unit = lb.label;
        String desc = cnt + "*" + unit;
        killLog.addElement(desc);
        recordAmount(cnt, unit);
        clearCurrent(lb);
        advancePage();
    }

    // 加减声望
    void addReputation(ListEntry li) {
        int delta = li.total;
        pageIndex += delta;
        // Reputation never drops below 0. The message shows the raw delta but the clamped total,
        // e.g. 3 with delta -5 reports a loss of 5 and a total of 0.
        if (pageIndex < 0)
            pageIndex = 0;
        clearCurrent(li);

        LabelItem lb = null;
        if (delta >= 0) {
            lb = new LabelItem(7, "\u589e\u52a0 " + delta + "\u58f0\u671b!\u5f53\u524d\u4e3a " + pageIndex, null);
        } else {
            lb = new LabelItem(7, "\u51cf\u5c11 " + (-delta) + "\u58f0\u671b!\u5f53\u524d\u4e3a " + pageIndex, null);
        }
        showMessage(lb.label, lb);
    }

    void openTrade(BattleMonster general) {
        if (combatEngine == null)
            combatEngine = new GeneralMenuScreen(this);
        combatEngine.currentGeneral = general;
        String key = String.valueOf(screenState) + "@0";
        history.addElement(key);
        screenState = 20;
        combatEngine.viewState = 0;
        combatEngine.generalPortrait = BattleMonster.loadSprite(general.templateIndex, this);
    }

    boolean inRange(int range, int x, int y, int x2, int y2) {
        return distanceX(x, y, x2, y2) <= range && distanceY(x, y, x2, y2) <= range;
    }

    boolean containsWindow(RecordTable actor) {
        return aiSnakes.indexOf(actor) != -1;
    }


    // 能否使用技能
    boolean canUseSkill(BattleMonster character, ItemTable specialItem) {
        // Item 8 with a positive level passes without any check on the character.
        if (specialItem.index == 8 && specialItem.level > 0)
            return true;
        if (character == null || specialItem == null || !character.isAlive || specialItem.level <= 0 || !ItemTable.isConsumable(specialItem.index, this))
            return false;
        return true;
    }

    int drawExpBar(Graphics g, int x, int y, int hp, int maxHp) {
        g.drawImage(expImage, x, y, 0);
        int width = expImage.getWidth() + 2 + 0;
        width += drawNumber(g, hp, x + width, y);
        GraphicsUtil.drawSpriteCell(canvas, g, digitImage, x + width, y, 6, 9, 10);
        width += 6;
        width += drawNumber(g, maxHp, x + width, y);
        return width;
    }

    // 获取武将名称
    String cardName(BattleMonster general, boolean honorific) {
        String cardName = "";
        // 自定义名称
        if (general.nameText != null && !general.nameText.equals(""))
            cardName = (!honorific) ? general.nameText :
                    (general.nameText + "(" + BattleMonster.getMonsterName(general.templateIndex, this) + ")");
        else    cardName = (!honorific) ? "" : BattleMonster.getMonsterName(general.templateIndex, this);
        return cardName;
    }

    @Override
    public void select(int i) {
        lastKey = i;
        handleAction(i);
    }

    void applyEnchant(Entity entity) {
        ListEntry enchant = (ListEntry) entity;
        PatrolActor actor = (PatrolActor) enchant.listener;
        int count = enchant.total;
        PatrolActor.setWaitLimit(actor, count);
        switchActiveMember(actor);
        clearCurrent(entity);
        openDialog(new ListEntry(15, 30, actor));
    }

    void openGame(Entity entity, int delayTime) {
        if (entity == null) {
            String key = String.valueOf(screenState) + "@0";
            history.addElement(key);
        } else {
            pendingAction = entity;
        }
        delay = delayTime;
        eventIndex = 0;
        screenState = 96;
    }

    void drawStars(Graphics g) {
        int j = highlightRects.size();
        for (int k = 0; k < j; k++) {
            int rect[] = (int[]) highlightRects.elementAt(k);
            if (rect[5] == 0)
                g.setColor(0, 0, 0xff);
            else
                g.setColor(0xff, 0xff, 0);
            g.fillRect(rect[0], rect[1], rect[2], rect[3]);
        }
    }

    void removeEntry(Vector vector, int id) {
        if (vector != null) {
            int j = vector.size();
            int k = -1;
            // Only the first entry with the id is removed. A null vector is ignored.
            for (int l = 0; l < j; l++)
                if (((ItemTable) vector.elementAt(l)).index == id) {
                    k = l;
                    break;
                }

            if (k != -1)
                vector.removeElementAt(k);
            return;
        } else {
            return;
        }
    }

    void onCardSold(LabelItem lb) {
        RecordTable block = lb.handler;
        String result = lb.label;
        setLabel(block.width, result);
        clearCurrent(lb);
        advancePage();
    }

    // 获得金币
    void addGold(ListEntry li) {
        int count = li.total;
        // Gold is a long, so large totals do not wrap as an int would.
        gold += count;
        clearCurrent(li);
        LabelItem lb = new LabelItem(7, "\u5f97\u5230 " + count + "\u91d1\u5e01 !", null);
        showMessage(lb.label, lb);
    }

    boolean canSummon(BattleMonster character, ItemTable specialItem) {
        if (character != null && specialItem != null && character.isAlive && specialItem.level > 0 && ItemTable.isEquippable(specialItem.index, this)) {
            // Besides the base checks, summoning is allowed when the item is not sold out, when
            // the monster's bonus stat is -1, or when that stat equals the item's sub index.
            if (!ItemTable.isSoldOut(specialItem.index, this) || BattleMonster.getMonsterBonusStat(character.templateIndex, this) == -1 || BattleMonster.getMonsterBonusStat(character.templateIndex, this) == ItemTable.getSubIndex(specialItem.index, this))
                return true;
            return false;
        }
        return false;
    }

    Vector slotsFor(int idx) {
        // idx must be within groups, which starts as an empty array.
        return groups[idx];
    }

    // 获取性别名称
    String getRaceName(int type) {
        // Types other than 0 and 1 give an empty string.
        String name = "";
        switch (type) {
            case 0:
                name = "\u96c4";
                break;
            case 1:
                name = "\u96cc";
                break;
        }
        return name;
    }

    void unlockFlag(int idx) {
        // Indices of 81 and above are ignored.
        if (idx < 81)
            actionFlags[idx] = 1;
    }

    void resetBoard(int stage) {
        if (eventList == null)
            eventList = new Vector();
        else
            eventList.removeAllElements();
        // Clear old references, then rebuild actors holding only activeMember.
        if (actors != null)
            for (int i = 0; i < actors.length; i++)
                actors[i] = null;

        actors = null;
        actors = addCard(actors, activeMember, true);
        animators = null;
        achievements.removeAllElements();
        activeMember.records = null;
        activeMember.listener = null;

        // Script, then events, then static data are loaded, and only then is the scene rebuilt.
        getHelpScreen().loadMapScript(stage);
        getHelpScreen().loadMapEvents(stage);
        getHelpScreen().loadMapStatic(stage);
        rebuildScene();
        // Only a hint to the VM to collect.
        System.gc();
    }

    void handleListKey(int key) {
        Vector result = null;
        switch (key) {
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.DIGIT_5:
                // Confirm does nothing unless pendingAction is set, and it must be a MenuItem. The
                // code at choiceIndex is resolved, then the result list is shown.
                if(pendingAction != null) {
                    result = ((MenuItem) pendingAction).callback.resolve(((MenuItem) pendingAction).codes[choiceIndex]);
                    clearCurrent(pendingAction);
                    advancePage();
                    resultList = result;
                    showResultList();
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                choiceIndex--;
                if(choiceIndex < 0)
                    choiceIndex = choices.length - 1;
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                choiceIndex++;
                if(choiceIndex >= choices.length)
                    choiceIndex = 0;
                break;
        }
        // Every key is also passed on to handleKey, including ones handled above.
        handleKey(key);
    }

    void handleMessageBoxKey(int key) {
        // Keys are dropped while input is not ready.
        if (!isFadeWhite())
            return;
        switch (key) {
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                if (menuLabels != null) {
                    hintIndex--;
                    if (hintIndex < 0)
                        hintIndex = menuLabels.length - 1;
                }
                break;

            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                if (menuLabels != null) {
                    hintIndex++;
                    if (hintIndex > menuLabels.length - 1)
                        hintIndex = 0;
                }
                break;

            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.DIGIT_5:
                // Return to the state that opened the confirmation before dispatching, so the
                // handler below runs in that state.
                screenState = confirmReturnState;
                confirmPending = true;

                // A pending transition takes priority over the per-state dispatch.
                if(pendingTransition) {
                    pendingTransition = false;
                    enterUnitDetail(activeBlock);
                    handleKey(key);
                    break;
                }

                switch (confirmReturnState) {
                    case 109:
                        // The home acts on the confirm itself, so the flag is used up here.
                        confirmPending = false;
                        switch (HomeScreen.menuMode) {
                            case 4:
                                backdrop.storeItem();
                                break;

                            case 5:
                                backdrop.moveToHome();
                                break;

                            case 6:
                                backdrop.takeOutPet();
                                break;
                        }
                        break;

                    case 103:
                        applyConfirmation();
                        break;

                    case 13:
                        handleSkillKey(key);
                        handleKey(key);
                        break;

                    case 74:
                    case 75:
                        itemSelection.handleKey(key);
                        break;

                    case 20:
                        combatEngine.dispatchKey(key);
                        break;

                    case 29:
                    case 30:
                        // Only state 30 advances phase before the shared info handling.
                        if (confirmReturnState == 30)
                            phase++;
                        handleInfoKey(key);
                        break;

                    case 72:
                        BigWorldMap.currentMap.handleKey(key);
                        break;

                    case 35:
                        getInfoPanel().handleSubMenuKey(key);
                        break;

                    case 21:
                    case 99:
                        handleOptionKey(key);
                        break;

                    case 23:
                        handleHelpKey(key);
                        break;

                    case 16:
                        getInfoPanel().handleBattleKey(key);
                        break;
                }
                break;

            case KeyCodes.KEY_RIGHT_SOFT:
                // Cancel drops the pending home item and goes back without running any action.
                if (backdrop != null)
                    backdrop.pendingItem = null;
                pendingTransition = false;
                screenState = confirmReturnState;
                break;
        }
    }

    void handleOptionKey(int i) {
        switch (i) {
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                listSelection--;
                if (listSelection < 0)
                    listSelection = dialogLines.length - 1;
                break;

            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                listSelection++;
                if (listSelection >= dialogLines.length)
                    listSelection = 0;
                break;

            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.DIGIT_5:
                onMenuSelect(dialogLines[listSelection]);
                break;

            case KeyCodes.KEY_RIGHT_SOFT: 
                goBack();
                // Clear the dialog data before the screen is re-entered and redrawn.
                pauseImage = null;
                dialogLines = null;
                onScreenEntered();
                goBack();
                break;
        }
    }

    void handleMenuListKey(int i) {
        int j = activeBlocks.size();
        switch (i) {
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                // With an empty list the cursor is left unchanged.
                if (j > 0) {
                    listSelection--;
                    if (listSelection < 0)
                        listSelection = j - 1;
                }
                break;

            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                if (j > 0) {
                    listSelection++;
                    if (listSelection >= j)
                        listSelection = 0;
                }
                break;

            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.DIGIT_5: {
                // A focused button means appointing a deputy; otherwise the partner menu is built.
                if (focusButton != null) { appointDeputy();break; } 
                buildPartnerMenu();
                break;
            }
            case KeyCodes.KEY_RIGHT_SOFT: {
                goBack();
                listSelection = 0;
                if (focusButton != null) focusButton = null;
                break;
            }
        }
    }

    void handleHelpKey(int i) {
        switch (i) {
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = menuItems.length - 1;
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                menuCursor++;
                if (menuCursor >= menuItems.length)
                    menuCursor = 0;
                break;
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.DIGIT_5:
                processCommand();
                break;
            case KeyCodes.KEY_RIGHT_SOFT:
                selectedIndex = 0;
                menuCursor = 0;
                menuItems = null;
                goBack();
                break;
        }
    }

    void handleInfoKey(int i) {
        switch (i) {
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = menuItems.length - 1;
                break;

            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                menuCursor++;
                if (menuCursor >= menuItems.length)
                    menuCursor = 0;
                break;

            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.DIGIT_5:
                handleMenuChoice();
                break;

            case KeyCodes.KEY_RIGHT_SOFT: 
                clearRound();
                break;
        }
    }
	/**
	 * Game screen acting as the Screen. Its static fields are shared by every instance.
	 */
    static String[] giftAmounts;
    static int giftCursor;
    static int previousIndex = -1;
    static Vector dialogueLines = null;
    static String dialogueText = null;
    static String[] dialoguePages = null;
    static int listIndex = 0;
    static int frameCount = 0;
    static Vector stateLog = new Vector<>();
    static StorageMenu itemMenu = null;
    static int counter = 0;
    static int mode = 0;
    static String[] textLines = null;
    int bufferOffsetX;
    int bufferOffsetY;
    BattleMonster currentRole;
    RecordTable[] extraActors;
    String[][] giftContents;
    String[] giftOptions;
    String[] giftLabels;
    RoleElement selectedPartner;
    String[] wrappedText;
    int mapId;
    int level;
    int speed = 2;
    Image mapBuffer = null;
    boolean dialogueActive = false;
    int dialogueCursor = 999;
    int viewCol = 0;
    int viewRow = 0;
    Image typeImage = null;
    Vector partners = new Vector<>();
    Vector rolePool = new Vector<>();
    Vector weightTable = new Vector<>();
    int pointCount = 0;
    Vector props = new Vector<>();
    int keyCode = 0;
    String eventRecord = "";
    Vector flagList = new Vector<>();
    Vector levelObjects = new Vector<>();
    int targetIndex = -1;
    int editingPartnerIndex = -1;
    int waitTicks = 0;
    int selectedGift = -1;
    String[] partnerInfo = null;
    int loadStep = 0;
    int charIndex = 0;
    int lineIndex = 0;
    int firstLine = 0;
    int textX = 10;
    int textY = 0;
    int textInterval = 5;

    /**
     * Skill item ids are offset by ItemTable.sellLimit, so an id of base + 3 teaches skill 3.
     */
    void learnSkill(int i1) {
        // A skillCount of 1 opens the replace menu instead of learning.
        if (activeMonster.skillCount == 1) {
            openSkillReplaceMenu();
            showMessage("\u7279\u6280\u5df2\u6ee1\uff0c\u8bf7\u9009\u62e9\u66ff\u6362", null);
        } else {
            int i2 = i1 - ItemTable.sellLimit * 1;
            String s1;
            if (BattleMonster.tryApplySkill(activeMonster, i2, 1)) {
                s1 = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(cardName(activeMonster, true))))
                        .append(" \u5df2\u7ecf\u5b66\u4f1a ").append(Wave.getWaveHint(i2, this))));
                if (decayItem(itemSelection.selectedItem)) {
                    // If the category is now empty, the menu is reset to the top. Otherwise the
                    // selection moves up one but never below 0.
                    if (slotsFor(ItemTable.getSubIndex(itemSelection.selectedItem.index, this)).size() <= 0) {
                        itemSelection.resetItemCache();
                        itemSelection.scrollOffset = 0;
                        itemSelection.itemIndex = 0;
                        itemSelection.wrappedLines = null;
                    } else {
                        itemSelection.itemIndex--;
                        if (itemSelection.itemIndex < 0) {
                            itemSelection.itemIndex = 0;
                        }
                        itemSelection.resetItemCache();
                    }
                }
            } else {
                s1 = "\u5df2\u7ecf\u62e5\u6709\u6b64\u7279\u6280";
            }
            goBack();
            goBack();
            showMessage(s1, null);
        }
    }

    /**
     * Up and down wrap selectedIndex within 0 to 2, so cases 3 and 4 run only when selectedIndex was set
     * to them outside this handler.
     */
    void handleMenuKey(int i1) {
        switch (i1) {
            case KeyCodes.KEY_RIGHT_SOFT:
                goBack();
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                switch (selectedIndex) {
                    case 0:
                        pushState(39);
                        break;
                    case 1:
                        pushState(106);
                        break;
                    case 2:
                        goBack();
                        break;
                    case 3:
                        pushState(107);
                        break;
                    case 4:
                        goBack();
                        break;
                    default:
                        break;
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                selectedIndex++;
                if (selectedIndex > 2) {
                    selectedIndex = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 2;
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
        int size = choiceList.size();
        Vector vector = new Vector<>();
        for (int i2 = 0; i2 < size; i2++) {
            TaskEntry entry = (TaskEntry) choiceList.elementAt(i2);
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

    public void onHide() {}

    // Screen.update is never called by GameCanvas: the per-frame work runs in reset().
    @Override
    public void update() {}

    @Override
    public void handleKey(int i1) {
        // -99 means no key is held. The player figure is refreshed only in state 2.
        lastKey = -99;
        if (activeMember != null && screenState == 2) {
            PatrolActor.updateWalkFrame(activeMember);
        }
    }

    /**
     * The pickup's value becomes the linked figure's state. After that the pickup is removed and
     * the scene is refreshed.
     */
    void activateLinkedObject(Entity gameObject) {
        PatrolActor target = (PatrolActor) ((LabelItem) gameObject).handler;
        target.state = ((LabelItem) gameObject).value;
        PatrolActor.updateWalkFrame(target);
        removeObject(gameObject);
        rebuildScene();
    }

    /**
     * Redraws the text only every textInterval frames. In between only the soft keys are drawn, so
     * the earlier text stays on screen.
     */
    public void drawScrollText(Graphics g) {
        int color = g.getColor();
        int lineHeight = GameCanvas.smallFont.getHeight() + 5;
        // the text advances by one character every textInterval frames
        if (frameCount % textInterval == 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            drawCornerIcons(g, true, true);
            if (titleImage == null) {
                int height = GameCanvas.smallFont.getHeight();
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
                    x += GameCanvas.smallFont.stringWidth(textLines[firstLine + i3].substring(i6 + 0, i6 + 1));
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
                drawCornerIcons(g, true, true);
            }
        } else {
            g.setColor(color);
            drawCornerIcons(g, true, true);
        }
    }

    void processQueue(Vector vector) {
        if (vector != null) {
            int size = vector.size();
            // The loop stops early once canvas.sceneState becomes 1. Each object is marked triggered
            // before its trigger runs.
            for (int i1 = 0; i1 < size && canvas.sceneState != 1; i1++) {
                Entity gameObject = (Entity) vector.elementAt(i1);
                gameObject.active = true;
                dispatchEvent(gameObject);
            }
        }
    }

    void showNotice(LabelItem notice) {
        showMessage(notice, notice.subLabel, notice.value, 16702720, 6575873, notice.label.length());
    }

    /**
     * The item is added before the pickup is removed.
     */
    void pickUpItem(LabelItem pickup) {
        int itemId = pickup.value;
        addItem(new ItemTable(this, itemId, ItemTable.getUseCount(itemId, this)));
        removeObject(pickup);
        LabelItem notice = new LabelItem(7,
                String.valueOf(String.valueOf(new StringBuffer("\u5f97\u5230 ").append(ItemTable.getDisplayName(null, itemId, this))
                .append(" !"))), null);
        showMessage(notice.label, notice);
    }

    /**
     * The buffer is created once at viewColumns by viewRows tiles. With 16-pixel tiles that is 10
     * × 16 by 11 × 16 = 160 × 176 pixels. Cells past the map edge are skipped and keep their
     * earlier pixels, since the buffer is never cleared.
     */
    void refreshMapView(boolean z) {
        if (hoverImage == null) {
            hoverImage = Image.createImage(TileMap.tileWidth * drawCols, TileMap.tileHeight * drawRows);
        }
        Graphics g = hoverImage.getGraphics();
        for (int i1 = 0; i1 < drawCols; i1++) {
            for (int i2 = 0; i2 < drawRows && lastX + i1 < map.columns && lastY + i2 < map.rows; i2++) {
                map.drawTile(g, TileMap.tileWidth * i1, TileMap.tileHeight * i2, lastX + i1, lastY + i2);
            }
        }
        // The offsets restart at zero for the freshly drawn view.
        offsetX = 0;
        offsetY = 0;
    }

    boolean containsRole(Vector vector, int i1) {
        int size = vector.size();
        boolean z;
        for (int i2 = 0; i2 < size; i2++) {
            if (i1 == ((BattleMonster) vector.elementAt(i2)).templateIndex) {
                z = true;
                return z;
            }
        }
        z = false;
        return z;
    }

    /**
     * Only equipment with a positive count is accepted; otherwise nothing changes and false is
     * returned. Main-slot items go to equipWeapon, and others go to the slot picked by their
     * category.
     */
    boolean equipSkill(BattleMonster role, ItemTable item) {
        boolean z;
        if (item.level > 0 && ItemTable.isEquippable(item.index, this)) {
            int category = ItemTable.getSubIndex(item.index, this);
            ItemTable previous;
            if (ItemTable.isSoldOut(item.index, this)) {
                previous = role.equipWeapon;
                role.equipWeapon = item;
            } else {
                int slot = BattleMonster.findSlot(role, category);
                previous = role.equipArmor[slot];
                role.equipArmor[slot] = item;
            }
            // Stats are recomputed right after the slot changes.
            BattleMonster.refreshStats(role);
            // The worn item leaves its category list, and the item it replaced, if any, is added
            // back to that list.
            Vector vector = slotsFor(category);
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
    int takeRandomRole(int i1) {
        int size = rolePool.size();
        int i2;
        if (size <= 1) {
            i2 = 0;
        } else if (i1 == -1) {
            int index = GraphicsUtil.randomIndex(random, size);
            BattleMonster role = (BattleMonster) rolePool.elementAt(index);
            rolePool.removeElementAt(index);
            i2 = role.templateIndex;
        } else {
            int i3;
            for (i3 = 0; i3 < size && ((BattleMonster) rolePool.elementAt(i3)).templateIndex != i1; i3++) {}
            rolePool.removeElementAt(i3);
            i2 = 0;
        }
        return i2;
    }

    void removeSkillFromList(int i1) {
        Vector vector = slotsFor(ItemTable.getSubIndex(i1, this));
        int size = vector.size();
        int i2;
        for (i2 = 0; i2 < size && ((ItemTable) vector.elementAt(i2)).index != i1; i2++) {}
        vector.removeElementAt(i2);
    }

    /**
     * Accepted entries are searched before available ones, and only the first match is removed.
     */
    void removeEntry(int i1) {
        int i2 = 0;
        int size = activeTasks.size();
        for (int i3 = 0; i3 < size; i3++) {
            TaskEntry entry = (TaskEntry) activeTasks.elementAt(i3);
            if (entry.id == i1) {
                activeTasks.removeElement(entry);
                return;
            }
        }
        int choiceCount = choiceList.size();
        for (; i2 < choiceCount; i2++) {
            TaskEntry entry = (TaskEntry) choiceList.elementAt(i2);
            if (entry.id == i1) {
                choiceList.removeElement(entry);
                return;
            }
        }
    }

    ItemTable createSkillRef(int i1) {
        return new ItemTable(this, i1, ItemTable.getUseCount(i1, this));
    }

    /**
     * Flags are stored as decimal strings and parsed on every check, so each element must parse as
     * an integer.
     */
    boolean hasUsedFlag(int i1) {
        int size = eventQueue.size();
        boolean z;
        for (int i2 = 0; i2 < size; i2++) {
            if (Integer.parseInt((String) eventQueue.elementAt(i2)) == i1) {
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
                PatrolActor figure = (PatrolActor) actors[i2];
                if (figure.records != null) {
                    int size = figure.records.size();
                    for (int i3 = 0; i3 < size; i3++) {
                        vector = (Vector) figure.records.elementAt(i3);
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
                RecordTable prop = (RecordTable) props.elementAt(i2);
                if (prop.records != null) {
                    int recordCount = prop.records.size();
                    for (int i3 = 0; i3 < recordCount; i3++) {
                        vector = (Vector) prop.records.elementAt(i3);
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
    boolean isLearned(int i1) {
        // records are stored as "*id&" inside eventRecord
        return completedKey.indexOf(String.valueOf(String.valueOf(new StringBuffer("*").append(i1).append("&")))) != -1;
    }

    /**
     * Index 0 is never matched by the search. It is the fallback for any unknown type id, so
     * itemDefs[0] must exist.
     */
    int indexOfItem(int i1) {
        int i2;
        for (i2 = 1; i2 < itemDefs.length; i2++) {
            if (itemDefs[i2].startFrame == i1) {
                return i2;
            }
        }
        i2 = 0;
        return i2;
    }

    int itemValueById(int i1) {
        return itemDefs[indexOfItem(i1)].endFrame;
    }

    /**
     * The animation is loaded on the first request and kept on the entry for later calls.
     */
    SpriteEntry getSpriteSheet(int i1) {
        if (buttons[i1].animation == null) {
            buttons[i1].animation = new AnimationData(buttons[i1].name);
        }
        return buttons[i1];
    }

    /**
     * The result is held in the shared typeImage field, so each call replaces the previous type
     * image. Returns null when the type has no image name.
     */
    Image loadTypeImage(int i1) {
        Message objectType = itemDefs[indexOfItem(i1)];
        Image image;
        if (objectType != null && objectType.speaker != null && !objectType.speaker.equals("")) {
            typeImage = GraphicsUtil.loadImage(typeImage, objectType.speaker);
            image = typeImage;
        } else {
            image = null;
        }
        return image;
    }

    /**
     * Dialogue state is cleared only when dialogueLines exists. Actors are rebuilt through
     * addCard starting from null. The map is loaded before its events, and rebuildScene runs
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
        actors = addCard(actors, activeMember, true);
        extraActors = null;
        props.removeAllElements();
        stateLog.removeAllElements();
        getHelpScreen().loadMapScript(i1);
        getHelpScreen().loadMapEvents(i1);
        rebuildScene();
    }

    /**
     * Accepted entries are searched before available ones.
     */
    TaskEntry findStoreItem(int i1) {
        int i2 = 0;
        int size = activeTasks.size();
        TaskEntry entry;
        for (int i3 = 0; i3 < size; i3++) {
            entry = (TaskEntry) activeTasks.elementAt(i3);
            if (entry.id == i1) {
                return entry;
            }
        }
        int size1 = choiceList.size();
        for (; i2 < size1; i2++) {
            entry = (TaskEntry) choiceList.elementAt(i2);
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
    Slot pickWeighted(int i1) {
        int size = weightTable.size();
        int total = 0;
        Slot entry;
        for (int i3 = 0; i3 < size; i3++) {
            entry = (Slot) weightTable.elementAt(i3);
            total += entry.slotValue;
            if (i1 < total) {
                return entry;
            }
        }
        entry = (Slot) weightTable.elementAt(0);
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
        int[][] table = BattleMonster.getMonsterItems(i1, this);
        if (table != null && table.length != 0) {
            int roll = GraphicsUtil.randomIndex(random, 100);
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
    void handleTaskBoardKey(int i1) {
        int size;
        Vector vector;
        if (screenState == 39) {
            size = activeTasks.size();
            vector = null;
        } else {
            vector = getEntriesByCategory(screenState);
            size = vector.size();
        }
        switch (i1) {
            case KeyCodes.KEY_RIGHT_SOFT:
                goBack();
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                // Confirm does nothing on an empty list.
                if (size != 0) {
                    int entryId;
                    if (screenState == 39) {
                        entryId = ((TaskEntry) activeTasks.elementAt(listIndex)).id;
                    } else {
                        entryId = ((TaskEntry) vector.elementAt(listIndex)).id;
                        // This clears the filtered copy built by getEntriesByCategory, not
                        // choiceList.
                        vector.removeAllElements();
                    }
                    selectEntry(entryId);
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                listIndex++;
                if (listIndex >= size) {
                    listIndex = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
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
     * Confirm and back both leave. The other two key pairs wrap MenuScreen.optionSelection around the options.
     */
    void handleSettingKey(int i1) {
        switch (i1) {
            case KeyCodes.KEY_RIGHT_SOFT:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                goBack();
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.DIGIT_6:
                MenuScreen.optionSelection++;
                if (MenuScreen.optionSelection >= MenuScreen.options.length) {
                    MenuScreen.optionSelection = 0;
                }
                break;
            case KeyCodes.KEY_LEFT:
            case KeyCodes.DIGIT_4:
                MenuScreen.optionSelection--;
                if (MenuScreen.optionSelection < 0) {
                    MenuScreen.optionSelection = MenuScreen.options.length - 1;
                }
                break;
            default:
                break;
        }
    }

    void handleAnyKey(int i1) {
        goBack();
    }

    /**
     * Up and down stop at the ends instead of wrapping. The cached partnerInfo and typeImage are
     * dropped only when the index actually moved. Confirm needs at least one partner.
     */
    void handleCacheKey(int i1) {
        int size = attributeList.size();
        switch (i1) {
            case KeyCodes.KEY_RIGHT_SOFT:
                cachedTexts = null;
                cachedImage = null;
                System.gc();
                goBack();
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                if (size > 0) {
                    openPartner();
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                selectedIndex++;
                if (selectedIndex >= size) {
                    selectedIndex--;
                    break;
                }
                cachedTexts = null;
                cachedImage = null;
                System.gc();
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex++;
                    break;
                }
                cachedTexts = null;
                cachedImage = null;
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Back clears all attribute-edit state before leaving.
     */
    void handleAttrKey(int i1) {
        switch (i1) {
            case KeyCodes.KEY_RIGHT_SOFT:
                cachedTexts = null;
                cachedImage = null;
                attributeNames = null;
                selectedPartner = null;
                selectedIndex = 0;
                editingPartnerIndex = -1;
                goBack();
                System.gc();
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                selectAttribute(selectedIndex);
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                selectedIndex++;
                if (selectedIndex > attributeNames.length - 1) {
                    selectedIndex = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = attributeNames.length - 1;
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
        if (i1 != selectedPartner.level) {
            // another partner may not already hold the same attribute
            for (byte b1 = 0; b1 < attributeList.size(); b1++) {
                if (b1 != editingPartnerIndex && ((RoleElement) attributeList.elementAt(b1)).level == i1) {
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
        showMessage(String.valueOf(String.valueOf(new StringBuffer("\u4f19\u4f34 ").append(TextLookup.getRoleName(selectedPartner.typeId))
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
        String s3 = canvas.readTextResource("/gl");
        int indexOf = s3.indexOf("=", s3.indexOf(s2, 0));
        int parseInt = Integer.parseInt(s3.substring(indexOf + 1, s3.indexOf("\r\n", indexOf)));
        giftOptions = new String[parseInt];
        for (int i2 = 0; i2 < parseInt; i2++) {
            indexOf = s3.indexOf("=",
                    s3.indexOf("@name=",
                    s3.indexOf(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(s1)))
                    .append(i2 + 1).append("="))), indexOf)));
            String s4 = s3.substring(indexOf + 1, s3.indexOf("|", indexOf));
            giftOptions[i2] = s4;
        }
    }

    /**
     * Back clears the cursor and both gift arrays. Up and down wrap.
     */
    public void handleGiftKey(int i1) {
        int length = giftOptions.length;
        switch (i1) {
            case KeyCodes.KEY_RIGHT_SOFT:
                giftCursor = 0;
                giftOptions = null;
                giftAmounts = null;
                goBack();
                break;
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                showGift(giftCursor);
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                giftCursor++;
                if (giftCursor >= length) {
                    giftCursor = 0;
                }
                break;
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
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
        String s1 = String.valueOf(String.valueOf(new StringBuffer("").append(screenState).append("@0")));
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
        wrappedText = GraphicsUtil.wrapText(s2, canvas.getWidth() - 40, canvas);
        screenState = 202;
    }
    boolean hasLogMessage = false;
    boolean screenShake = false;
    int markerIndex;
    boolean boardReady = true;
    static int returnState = 0;
    int selectedIndex4 = 0;
    int nextState = 0;
    boolean gameWon = false;
    int starCount = 0;
    Vector currentPage = null;
    int boughtSlot = -1;

    void handleAction(int key) {
        // Most states run their own handler and then the shared handleKey. States 2, 72 and 98 do
        // not call handleKey, and unlisted states ignore the key.
        switch (screenState) {
            case 2:
                handleFieldKey(key, activeMember);
                break;
            case 3:
                checkScriptLength(key);
                handleKey(key);
                break;
            case 7:
                handleMessageKey(key);
                handleKey(key);
                break;
            case 8:
                handleMessageBoxKey(key);
                handleKey(key);
                break;
            case 12:
                handleListKey(key);
                handleKey(key);
                break;
            case 13:
                handleSkillKey(key);
                handleKey(key);
                break;
            case 16:
                getInfoPanel().handleBattleKey(key);
                handleKey(key);
                break;
            case 17:
                getInfoPanel().handleListKey(key);
                handleKey(key);
                break;
            case 18:
                getInfoPanel().handleResultKey(key);
                handleKey(key);
                break;
            case 19:
                getInfoPanel().handleMenuKey(key);
                handleKey(key);
                break;
            case 20:
                combatEngine.dispatchKey(key);
                handleKey(key);
                break;
            case 21:
            case 99:
                handleOptionKey(key);
                handleKey(key);
                break;
            case 22:
                handleMenuListKey(key);
                handleKey(key);
                break;
            case 23:
                handleHelpKey(key);
                handleKey(key);
                break;
            case 24:
                handleProgressKey(key);
                handleKey(key);
                break;
            case 27:
            case 28:
                handleHeroListKey(key);
                handleKey(key);
                break;
            case 29:
            case 30:
                handleInfoKey(key);
                handleKey(key);
                break;
            case 38:
                handleMenuKey(key);
                handleKey(key);
                break;
            case 39:
            case 106:
            case 107:
            case 108:
                handleTaskBoardKey(key);
                handleKey(key);
                break;
            case 41:
                handleNavKey(key);
                handleKey(key);
                break;
            case 72:
                BigWorldMap.currentMap.handleKey(key);
                break;
            case 74:
            case 75:
                itemSelection.handleKey(key);
                handleKey(key);
                break;
            case 78:
            case 79:
                MenuScreen.handleHelpKey(key);
                handleKey(key);
                break;
            case 80:
                MenuScreen.handleOptionsKey(key);
                handleKey(key);
                break;
            case 88:
                getInfoPanel().handleKey(key);
                handleKey(key);
                break;
            case 91:
                handleBackKey(key);
                handleKey(key);
                break;
            case 98:
                advanceMode(key);
                break;
            case 102:
                handleCacheKey(key);
                handleKey(key);
                break;
            case 103:
                handleAttrKey(key);
                handleKey(key);
                break;
            case 105:
                reload();
                handleKey(key);
                break;
            case 109:
                backdrop.onKey(key);
                handleKey(key);
                break;
            case 201:
                handleGiftKey(key);
                handleKey(key);
                break;
            default:
                break;
        }
    }

    void checkScriptLength(int key) {
        // The first call only sets cooldown to 5. Later calls pick the next state from whether the
        // current chat line is fully typed: 75 while characters remain, 99 once chatCharCount reaches
        // its length.
        if (cooldown < 5) {
            cooldown = 5;
        } else {
            int len = chatLines[chatLine].length();
            if (chatCharCount != len) {
                nextState = 75;
            } else {
                nextState = 99;
            }
        }
    }

    void scrollLeft(int step) {
        cameraX -= step;
        // cameraX is restored before returning, so a refused move leaves the position unchanged.
        if (cameraX < 0) {
            cameraX += step;
            return;
        }
        Rect rect = AnimationData.getFrameBox(getTileOf(activeMember), activeMember.currentIndex, activeMember.step);
        // The move is kept only while the sprite's left edge stays past half the off-screen view
        // width plus one tile. Otherwise the step is undone at the end of the method.
        if (cameraX + rect.x >= (((viewCols * TileMap.tileWidth) - canvas.getWidth()) >> 1) + TileMap.tileWidth) {
            clampBoardPosition();
            // Near either map edge, cameraX keeps the move but the board is not panned. The view
            // stays at the border.
            if (cameraX - ((viewCols * TileMap.tileWidth) / 2) < TileMap.tileWidth || cameraX - ((viewCols * TileMap.tileWidth) / 2) >= ((map.columns * TileMap.tileWidth) - (viewCols * TileMap.tileWidth)) - TileMap.tileWidth) {
                return;
            }
            // While the buffer still has slack inside the centering margin, only the pixel offset
            // changes and no tiles are redrawn.
            if (camX + step <= ((canvas.getWidth() - (viewCols * TileMap.tileWidth)) / 2)) {
                camX += step;
                return;
            }
            int tempX = lastX - 1;
            if (tempX >= 0) {
                shiftTilesLeft(tempX);
                // Drawing a new column moves the drawn origin by one whole tile, so camX gives
                // back tileWidth. With a step of 4 and a tile width of 16, camX falls by 12.
                camX += step - TileMap.tileWidth;
                return;
            }
            return;
        }
        cameraX += step;
    }

    void scrollUp(int step) {
        cameraY -= step;
        if (cameraY < 0) {
            cameraY += step;
            return;
        }
        Rect rect = AnimationData.getFrameBox(getTileOf(activeMember), activeMember.currentIndex, activeMember.step);
        if (cameraY + rect.y >= (((viewRows * TileMap.tileHeight) - canvas.getHeight()) >> 1) + TileMap.tileHeight) {
            clampBoardPosition();
            if (cameraY - ((viewRows * TileMap.tileHeight) / 2) < TileMap.tileHeight || cameraY - ((viewRows * TileMap.tileHeight) / 2) >= ((map.rows * TileMap.tileHeight) - (viewRows * TileMap.tileHeight)) - TileMap.tileHeight) {
                return;
            }
            if (camY + step <= ((canvas.getHeight() - (viewRows * TileMap.tileHeight)) / 2)) {
                camY += step;
                return;
            }
            int tempY = lastY - 1;
            if (tempY >= 0) {
                shiftTilesUp(tempY);
                camY += step - TileMap.tileHeight;
                return;
            }
            return;
        }
        cameraY += step;
    }

    void scrollRight(int step) {
        cameraX += step;
        // Refuses moves past the last column, keeping cameraX at most (map.columns-1) tiles.
        if (cameraX > (map.columns * TileMap.tileWidth) - TileMap.tileWidth) {
            cameraX -= step;
            return;
        }
        Rect rect = AnimationData.getFrameBox(getTileOf(activeMember), activeMember.currentIndex, activeMember.step);
        // Also refuses a move that would push the sprite's right edge into the border band. The
        // step is undone, mirroring scrollLeft.
        if (cameraX + rect.x + rect.width > ((map.columns * TileMap.tileWidth) - TileMap.tileWidth) - (((viewCols * TileMap.tileWidth) - canvas.getWidth()) >> 1)) {
            cameraX -= step;
            return;
        }
        clampBoardPosition();
        if (cameraX - ((viewCols * TileMap.tileWidth) / 2) <= TileMap.tileWidth || cameraX - ((viewCols * TileMap.tileWidth) / 2) > ((map.columns * TileMap.tileWidth) - (viewCols * TileMap.tileWidth)) - TileMap.tileWidth) {
            return;
        }
        if (camX - step + (drawCols * TileMap.tileWidth) < canvas.getWidth() - ((canvas.getWidth() - (viewCols * TileMap.tileWidth)) / 2)) {
            int tempX = lastX + 1;
            if (drawCols + tempX <= map.columns) {
                shiftTilesRight(tempX);
                // Mirror of the left case: after a new column is drawn, camX moves by the step
                // less tileWidth.
                camX -= step - TileMap.tileWidth;
                return;
            }
            return;
        }
        camX -= step;
    }

    void scrollDown(int step) {
        cameraY += step;
        if (cameraY > (map.rows * TileMap.tileHeight) - TileMap.tileHeight) {
            cameraY -= step;
        } else if (cameraY > ((map.rows * TileMap.tileHeight) - TileMap.tileHeight) - (((viewRows * TileMap.tileHeight) - canvas.getHeight()) >> 1)) {
            cameraY -= step;
        } else {
            clampBoardPosition();
            if (cameraY - ((viewRows * TileMap.tileHeight) / 2) <= TileMap.tileHeight || cameraY - ((viewRows * TileMap.tileHeight) / 2) > ((map.rows * TileMap.tileHeight) - (viewRows * TileMap.tileHeight)) - TileMap.tileHeight) {
                return;
            }
            if (camY - step + (drawRows * TileMap.tileHeight) < canvas.getHeight() - ((canvas.getHeight() - (viewRows * TileMap.tileHeight)) / 2)) {
                int tempY = lastY + 1;
                if (drawRows + tempY <= map.rows) {
                    shiftTilesDown(tempY);
                    camY -= step - TileMap.tileHeight;
                    return;
                }
                return;
            }
            camY -= step;
        }
    }

    void pushState(int state) {
        // Each history entry is the previous state followed by "@0", so state 12 is stored as
        // "12@0".
        history.addElement(String.valueOf(String.valueOf(screenState)).concat("@0"));
        screenState = state;
        menuCursor = 0;
    }

    String getItemText(int key) {
        // indexOfItem must return a valid index into itemDefs.
        return itemDefs[indexOfItem(key)].text;
    }

    void updateCamera(int step) {
        // The pan ends only once both axes match. A pending action is then cleared and shown as a
        // page in state 4; otherwise play resumes.
        if (cameraX == targetX && cameraY == targetY) {
            if (pendingAction != null) {
                clearCurrent(pendingAction);
                screenState = 4;
                advancePage();
                return;
            }
            goBack();
            return;
        }
        // When less than one step remains, the exact remainder is scrolled. That lands on the
        // target, so the full-step branches below skip that axis; if the scroll was refused, a
        // full step is tried instead.
        if (Math.abs(targetX - cameraX) < step && cameraX - targetX != 0) {
            if (cameraX < targetX) {
                scrollRight(Math.abs(targetX - cameraX));
            } else {
                scrollLeft(Math.abs(targetX - cameraX));
            }
        }
        if (Math.abs(targetY - cameraY) < step && cameraY - targetY != 0) {
            if (cameraY < targetY) {
                scrollDown(Math.abs(targetY - cameraY));
            } else {
                scrollUp(Math.abs(targetY - cameraY));
            }
        }
        if (cameraX < targetX) {
            scrollRight(step);
        } else if (cameraX > targetX) {
            scrollLeft(step);
        }
        if (cameraY < targetY) {
            scrollDown(step);
        } else if (cameraY > targetY) {
            scrollUp(step);
        }
    }

    // Redraws the tile column that scrolls in on the right into the wrapping tile buffer.
    void shiftTilesRight(int tx) {
        int x;
        int y;
        lastX = tx;
        Graphics tileLayer = hoverImage.getGraphics();
        int rightSpace = drawCols - viewCols >> 1;
        for (x = 0; x < 1; x++) {
            for (y = 0; y < offsetY; y++) {
                // Buffer rows 0 to offsetY-1 hold the map rows that wrapped past the bottom of the
                // buffer. With drawRows 11 and offsetY 3, buffer row 0 gets map row lastY+8 and
                // buffer row 3 gets map row lastY.
                map.drawTile(tileLayer, offsetX * TileMap.tileWidth, y * TileMap.tileHeight, (drawCols - 1) + lastX, lastY + y + (drawRows - offsetY));
            }
        }
        for (x = 0; x < 1; x++) {
            for (y = offsetY; y < drawRows; y++) {
                // From offsetY down, buffer rows hold map rows starting at lastY. Together with
                // the loop above, this fills all drawRows rows of the new column.
                map.drawTile(tileLayer, offsetX * TileMap.tileWidth, y * TileMap.tileHeight, (drawCols - 1) + lastX, (y - offsetY) + lastY);
            }
        }
        // The slot index advances only after drawing. So offsetX always names the oldest buffer
        // column, which is the next one overwritten when scrolling right again.
        offsetX++;
        if (offsetX % drawCols == 0) {
            offsetX = 0;
        }
    }

    // Redraws the tile row that scrolls in at the bottom into the wrapping tile buffer.
    void shiftTilesDown(int ty) {
        int x;
        int y;
        lastY = ty;
        Graphics tileLayer = hoverImage.getGraphics();
        int bottomSpace = drawRows - viewRows >> 1;
        for (x = 0; x < offsetX; x++) {
            for (y = 0; y < 1; y++) {
                // Buffer columns left of offsetX hold the wrapped map columns. With drawCols 10
                // and offsetX 4, buffer column 0 gets map column lastX+6.
                map.drawTile(tileLayer, x * TileMap.tileWidth, offsetY * TileMap.tileHeight, lastX + x + (drawCols - offsetX), (drawRows - 1) + lastY);
            }
        }
        for (x = offsetX; x < drawCols; x++) {
            for (y = 0; y < 1; y++) {
                map.drawTile(tileLayer, x * TileMap.tileWidth, offsetY * TileMap.tileHeight, (x - offsetX) + lastX, (drawRows - 1) + lastY);
            }
        }
        offsetY++;
        if (offsetY % drawRows == 0) {
            offsetY = 0;
        }
    }

    // Redraws the tile column that scrolls in on the left into the wrapping tile buffer.
    void shiftTilesLeft(int tx) {
        int x;
        lastX = tx;
        // Going left, the slot just before the current origin is reused. The index must step back
        // first, wrapping to drawCols-1, and only then is the column drawn: the reverse order of
        // shiftTilesRight.
        offsetX--;
        if (offsetX < 0) {
            offsetX = drawCols - 1;
        }
        Graphics tileLayer = hoverImage.getGraphics();
        int rightSpace = drawCols - viewCols >> 1;
        for (x = 0; x < 1; x++) {
            for (int y = 0; y < offsetY; y++) {
                map.drawTile(tileLayer, offsetX * TileMap.tileWidth, y * TileMap.tileHeight, lastX, lastY + y + (drawRows - offsetY));
            }
        }
        for (x = 0; x < 1; x++) {
            for (int y2 = offsetY; y2 < drawRows; y2++) {
                map.drawTile(tileLayer, offsetX * TileMap.tileWidth, y2 * TileMap.tileHeight, lastX, (y2 - offsetY) + lastY);
            }
        }
    }

    // Redraws the tile row that scrolls in at the top into the wrapping tile buffer.
    void shiftTilesUp(int ty) {
        int x;
        lastY = ty;
        // As in shiftTilesLeft, the row origin steps back first, wrapping to drawRows-1, and then
        // the row is drawn into it.
        offsetY--;
        if (offsetY < 0) {
            offsetY = drawRows - 1;
        }
        Graphics tileLayer = hoverImage.getGraphics();
        int bottomSpace = drawRows - viewRows >> 1;
        for (x = 0; x < offsetX; x++) {
            for (int y = 0; y < 1; y++) {
                map.drawTile(tileLayer, x * TileMap.tileWidth, offsetY * TileMap.tileHeight, lastX + x + (drawCols - offsetX), lastY);
            }
        }
        for (x = offsetX; x < drawCols; x++) {
            for (int y2 = 0; y2 < 1; y2++) {
                map.drawTile(tileLayer, x * TileMap.tileWidth, offsetY * TileMap.tileHeight, (x - offsetX) + lastX, lastY);
            }
        }
    }

    String getLabel(int key) {
        return "";
    }

    void finishTask(int id) {
        int i;
        int cnt = activeTasks.size();
        // Only the first entry with a matching id is marked, as both done and started. An unknown
        // id changes nothing.
        for (i = 0; i < cnt; i++) {
            TaskEntry entry = (TaskEntry) activeTasks.elementAt(i);
            if (entry.id == id) {
                entry.done = true;
                entry.started = true;
                return;
            }
        }
        int choiceCount = choiceList.size();
        for (i = 0; i < choiceCount; i++) {
            TaskEntry entry = (TaskEntry) choiceList.elementAt(i);
            if (entry.id == id) {
                entry.done = true;
                entry.started = true;
                return;
            }
        }
    }

    boolean hasCreatureLevelAtLeast(int n) {
        // True if any active block's turnCount is at least n; false for an empty list.
        int cnt = activeBlocks.size();
        for (int i = 0; i < cnt; i++) {
            if (((BattleMonster) activeBlocks.elementAt(i)).turnCount >= n) {
                return true;
            }
        }
        return false;
    }

    boolean hasCreatureWithId(int id) {
        int cnt = activeBlocks.size();
        for (int i = 0; i < cnt; i++) {
            if (((BattleMonster) activeBlocks.elementAt(i)).templateIndex == id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        // After 999 the counter restarts at 0. The three-tick alternation used in state 95
        // therefore gets one short one-tick phase at 999.
        globalTick++;
        if (globalTick >= 1000) {
            globalTick = 0;
        }
        applyPendingDelay();
        // Cases that return skip updateTrail and the message log update below. Cases that break
        // reach both.
        switch (screenState) {
            case 1:
            case 94:
                cleanupNpcs();
                break;
            case 2:
                if (!boardReady) {
                    maybeTriggerNpc();
                }
                scrollBackground(canvas);
                cleanupNpcs();
                if (!finishItemScreen()) {
                    clearPendingBlocks();
                }
                updateAnimations();
                // random shake offsets in the range -2..2
                if (autoMove) {
                    cardShakeX = GraphicsUtil.randomIndex(random, 2) == 0 ? 1 : -1;
                    cardShakeX *= GraphicsUtil.randomIndex(random, 3);
                    cardShakeY = GraphicsUtil.randomIndex(random, 2) == 0 ? 1 : -1;
                    cardShakeY *= GraphicsUtil.randomIndex(random, 3);
                    mapShakeX = cardShakeX;
                    mapShakeY = cardShakeY;
                    break;
                }
                break;
            case 3:
                updateTypewriter();
                cleanupNpcs();
                break;
            case 5:
            case 6:
                updateFade();
                return;
            case 7:
                updateMessage();
                return;
            case 8:
                updateMessageBox();
                return;
            case 9:
                // In state 9, menuRow is the pan speed passed as the step.
                updateCamera(menuRow);
                break;
            case ADVANCE_SCREEN:
                // The wait ends on the first tick countdown drops below 0. Then either the pending
                // action's page opens or normal play resumes.
                countdown--;
                if (countdown < 0) {
                    if (pendingAction != null) {
                        clearCurrent(pendingAction);
                        advancePage();
                        break;
                    }
                    goBack();
                    break;
                }
                break;
            case 11:
                // Waits until eventIndex passes 5, then goes back to returnState. eventIndex is
                // not reset here, so entering state 11 needs it set low beforehand.
                eventIndex++;
                if (eventIndex <= 5) {
                    return;
                }
                screenState = returnState;
                return;
            case 12:
                if (!isFadeWhite()) {
                    shiftColors(30);
                    return;
                }
                return;
            case 16:
                getInfoPanel().update();
                break;
            case 20:
                combatEngine.updateAnimFrame();
                break;
            case STATE_ESCAPED:
                // A successful escape ends here, on the game loop's thread, as won and lost battles do.
                resetGameState();
                break;
            case 31:
            case 32:
                boolean skipPool;
                // Read before resetGameState, so the check after it uses the state this tick began in.
                skipPool = screenState == 32;
                if (screenState == 31) {
                    // Only state 31 drops the pending text, log list and message lines. Unless the
                    // game was won, it also runs getMonsterSpeed for every unit in dirtyUnits.
                    pendingText = null;
                    itemList = null;
                    messageLines = null;
                    if (!gameWon) {
                        int cnt = dirtyUnits.size();
                        for (int i = 0; i < cnt; i++) {
                            BattleMonster.getMonsterSpeed(((BattleMonster) dirtyUnits.elementAt(i)).templateIndex, this);
                        }
                    }
                }
                resetGameState();
                // A won battle moves the home pets' production on, once the field is back.
                if (!skipPool) HomeScreen.updateProduction();
                // In state 32, when anyFlagged(true) is false, the first active block is revived
                // with 1 hp. activeBlocks must then hold at least one element.
                if (skipPool && !anyFlagged(true)) {
                    BattleMonster subBlock = (BattleMonster) activeBlocks.elementAt(0);
                    subBlock.isAlive = true;
                    subBlock.hp = 1;
                }
                break;
            case 33:
                // starCount counts up through 21. Starting from 0, the animation ends on the 22nd
                // tick.
                if (starCount <= 20) {
                    starCount++;
                    break;
                } else {
                    endStarAnimation();
                    break;
                }
            case 34:
                getInfoPanel().updateControlAttempt();
                break;
            case 35:
                getInfoPanel().selectNextActor();
                break;
            case 36:
                evolveUnit();
                break;
            case 72:
                BigWorldMap.currentMap.update();
                break;
            case 86:
                cleanupNpcs();
                break;
            case 91:
                scrollCredits();
                return;
            case 95:
                // cursorIndex advances on alternate three-tick windows (ticks 0-2, 6-8, ...). The
                // banner ends once cursorIndex passes the frame count of animation 0.
                if ((globalTick / 3) % 2 == 0) {
                    cursorIndex++;
                    if (cursorIndex > AnimationData.getFrameCount(backdropTile, 0)) {
                        endBanner();
                        break;
                    }
                }
                break;
            case 96:
                updateCutscene();
                break;
            case 97:
                updateMarquee();
                break;
            case 100:
                updateFlash();
                break;
            case 101:
                updateWave();
                break;
            case 104:
                getInfoPanel().updateAnimation();
                break;
            case 109:
                backdrop.onEnter();
                break;
        }
        updateTrail();
        // The message log only advances while no page is shown, or after the game is won. render
        // uses the same test to draw the message box.
        if (gameWon || currentPage == null || currentPage.size() <= 0) {
            updateMessageLog();
        }
    }

    void queueMessage(int stateId, int amount) {
        // The effect is placed at the active member's position and height.
        addWindow(stateId, activeMember.originX, activeMember.originY, activeMember.direction, 0, 3, amount);
    }

    void openDialog(Entity entry) {
        PatrolActor.startPause((PatrolActor) ((ListEntry) entry).listener, ((ListEntry) entry).total, entry);
        // In state 86, reset only runs cleanupNpcs.
        screenState = 86;
    }

    @Override
    public void render(Graphics g) {
        // States that return here (7, 8, 10, 12, 15, 80) are drawn alone, without the message box
        // at the end.
        switch (screenState) {
            case 7:
            case 8:
                drawDialog(g);
                return;
            case ADVANCE_SCREEN:
                drawWaitScreen(g);
                return;
            case 12:
                drawListScreen(g);
                return;
            case 13:
                drawCheckerboard(g);
                drawSkillList(g, hero, selectedIndex);
                break;
            case STATE_HINTTEXT:
                drawLoadingBar(g);
                return;
            case 16:
                getInfoPanel().drawBattle(g);
                break;
            case 17:
                getInfoPanel().drawTurnList(g);
                break;
            case 18:
                getInfoPanel().drawSwitchMenu(g);
                break;
            case 19:
                drawSkillList(g, activeBlock, listSelection);
                break;
            case 20:
                combatEngine.drawCurrentState(g);
                break;
            case 21:
            case 99:
                showDialog(g);
                break;
            case 22:
                drawMenuList(g);
                break;
            case 23:
            case 29:
            case 30:
                drawMenu(g);
                break;
            case 24:
                drawProgress(g);
                break;
            case 27:
            case 28:
                drawHeroList(g);
                break;
            case 31:
            case 32:
            case 83:
            case 84:
            case 110:
                break;
            case 33:
                drawStars(g);
                break;
            case 34:
                getInfoPanel().drawControlProgress(g);
                break;
            case 36:
                drawAnimation(g);
                break;
            case 38:
                drawTaskMenu(g);
                break;
            case 39:
            case 106:
            case 107:
            case 108:
                drawTaskBoard(g);
                break;
            case 41:
                drawStoryPanel(g);
                break;
            case 72:
                BigWorldMap.currentMap.render(g);
                break;
            case 74:
            case 75:
                itemSelection.renderState(g);
                break;
            case 78:
            case 79:
                MenuScreen.drawHelpPanel(g);
                break;
            case 80:
                MenuScreen.drawSoundMenu(g);
                return;
            case 88:
                getInfoPanel().drawTargetPrompt(g);
                break;
            case 91:
                drawHelp(g);
                break;
            case 95:
                drawBackdrop(g);
                break;
            case 96:
                drawWaitScreen(g);
                break;
            case 97:
                drawMarquee(g);
                break;
            case 98:
                drawScrollText(g);
                break;
            case 100:
                drawFlashScreen(g);
                break;
            case 101:
                drawEffect(g);
                break;
            case 102:
                drawCache(g);
                break;
            case 103:
                drawPartnerSelect(g);
                break;
            case 104:
                getInfoPanel().drawBackground(g);
                break;
            case 105:
                drawStats(g, BattleMonster.loadSprite(dialogIndex, this), dialogIndex);
                break;
            case 109:
                drawOverlay(g);
                break;
            case 200:
                showDialog(g);
                break;
            case 201:
                drawGift(g);
                break;
            case 202:
                drawItemDetail(g);
                break;
            case 203:
                drawFrame(g);
                drawNoticePanel(g);
                break;
            default:
                // Any state not listed draws the plain frame; state 2 also gets the field overlay.
                drawFrame(g);
                if (screenState == 2) {
                    drawFieldOverlay(g);
                    break;
                }
                break;
        }
        if (hasLogMessage) {
            if (gameWon || currentPage == null || currentPage.size() <= 0) {
                drawMessageBox(g);
            }
        }
    }

    void acceptTask(ListEntry script) {
        int pid = script.total;
        TaskEntry pt = new TaskEntry(this, pid);
        // Ids below 100 go to activeTasks and all others to choiceList. finishTask searches both
        // lists in that order.
        if (pid < 100) {
            activeTasks.addElement(pt);
        } else {
            choiceList.addElement(pt);
        }
        clearCurrent(script);
        LabelItem messageLabel = new LabelItem(7, String.valueOf(String.valueOf(new StringBuffer("接受了 [").append(TaskEntry.getTaskName(pid, this)).append("] 任务,0键可以查看任务清单"))), null);
        showMessage(messageLabel.label, messageLabel);
    }

    boolean decayItem(ItemTable pi) {
        // level drops on every call, even below zero. Once it is zero or less, a non-droppable
        // item is only reported and stays in its slot, while a droppable one is first removed from
        // its slot list. Both cases return true.
        pi.level--;
        int iid = pi.index;
        if (!ItemTable.isConsumable(iid, this)) {
            if (pi.level <= 0) {
                String msg = String.valueOf(String.valueOf(ItemTable.getDisplayName(pi, iid, this)));
                logMessage(String.valueOf(msg).concat("已经损坏"));
                return true;
            }
        } else if (pi.level <= 0) {
            slotsFor(ItemTable.getSubIndex(iid, this)).removeElement(pi);
            String msg = String.valueOf(String.valueOf(ItemTable.getDisplayName(pi, iid, this)));
            logMessage(String.valueOf(msg).concat("已经消失"));
            return true;
        }
        return false;
    }

    boolean isEnabled(Vector skill) {
        // Element 1 must be a String, and only exactly "1" counts as enabled. A vector with fewer
        // than two elements throws.
        return ((String) skill.elementAt(1)).equals("1");
    }

    /**
     * Each key must be present. Its value runs from the next "=" up to the next "\r\n" and must
     * parse as an int, otherwise parseInt throws.
     */
    int[] parseInitPos(String script) {
        int b = script.indexOf("initX=", 0);
        int b2 = script.indexOf("\r\n", b);
        int out_x = Integer.parseInt(script.substring(script.indexOf("=", b) + 1, b2));
        b = script.indexOf("initY=", 0);
        b2 = script.indexOf("\r\n", b);
        int out_y = Integer.parseInt(script.substring(script.indexOf("=", b) + 1, b2));
        return new int[]{out_x, out_y};
    }

    /**
     * Same layout as parseInitPos: the value runs from the first "=" after the key to the next
     * "\r\n" and must be a plain integer.
     */
    int parseMaxLevel(String script) {
        int b = script.indexOf("@maxLevel=", 0);
        int out_x = script.indexOf("=", b);
        int b2 = script.indexOf("\r\n", out_x);
        return Integer.parseInt(script.substring(out_x + 1, b2));
    }

    int parseInitPlace(String script) {
        int b = script.indexOf("initPlace=", 0);
        int out_x = script.indexOf("=", b);
        int b2 = script.indexOf("\r\n", out_x);
        return Integer.parseInt(script.substring(out_x + 1, b2));
    }

    int parseMoveSpeed(String script) {
        int b = script.indexOf("@moveSpeed=", 0);
        int out_x = script.indexOf("=", b);
        int b2 = script.indexOf("\r\n", out_x);
        return Integer.parseInt(script.substring(out_x + 1, b2));
    }

    int parseInitScene(String script) {
        int b = script.indexOf("@initScence=", 0);
        int out_x = script.indexOf("=", b);
        int b2 = script.indexOf("\r\n", out_x);
        return Integer.parseInt(script.substring(out_x + 1, b2));
    }

    /**
     * Only the exact text "true" gives true; any other value gives false.
     */
    boolean parseIsDebug(String script) {
        int b = script.indexOf("isDebug=", 0);
        int out_x = script.indexOf("=", b);
        int b2 = script.indexOf("\r\n", out_x);
        return script.substring(out_x + 1, b2).equals("true");
    }

    int parseInitDir(String script) {
        int value = 0;
        int b = script.indexOf("initDir=", 0);
        int b2 = script.indexOf("\r\n", b);
        String dirString = script.substring(script.indexOf("=", b) + 1, b2);
        // Unrecognised text falls back to 0, the same as "up".
        if (dirString.equals("up")) {
            value = 0;
        } else if (dirString.equals("down")) {
            value = 2;
        } else if (dirString.equals("left")) {
            value = -1;
        } else if (dirString.equals("right")) {
            value = 1;
        }
        return value;
    }

    public void loadPageInfo(String pageName) {
        String script = canvas.readTextResource("/gl");
        // The page is found by name, and its fields start at the next "@name" after it. The
        // caption runs to "|", and the body from there to the first "end", so the body text cannot
        // contain "end".
        int b = script.indexOf("@name", script.indexOf(pageName, 0));
        int out_x = script.indexOf("=", b);
        int b2 = script.indexOf("|", out_x);
        caption = script.substring(out_x + 1, b2);
        int b3 = script.indexOf("end", b2);
        String temp = script.substring(b2 + 1, b3);
        // Text is wrapped to the screen width less 30 pixels.
        captions = GraphicsUtil.wrapText(temp, canvas.getWidth() - 30, canvas);
        // listY leaves room for two small-font lines plus 12 pixels, and tabIndex is the height of
        // the wrapped text.
        listY = (GameCanvas.smallFont.getHeight() * 2) + 12;
        tabIndex = captions.length * GameCanvas.smallFont.getHeight();
        // hasImage is set when the text is taller than the space below listY less one line. This
        // method only sets it and never clears it.
        if (tabIndex > (canvas.getHeight() - listY) - GameCanvas.smallFont.getHeight()) {
            hasImage = true;
        }
    }

    void logMessage(String txt) {
        // The list is created lazily, since state 31 sets it back to null.
        if (itemList == null) {
            itemList = new Vector();
            itemList.addElement(txt);
        } else {
            itemList.addElement(txt);
        }
        hasLogMessage = true;
    }
	static long gold = 0L;
	static int[][] cellFlags = null;
	static int[][] cellStates = null;
	static int playerLevel = 0;
	static String inputBuffer = "";
	BattleMonster otherUnit;
	int barLength;
	static int frameStep;
	int gridX;
	int pendingScreenB;
	BattleController activeDialog = null;
	// Battle state that BattleController and BattleMonster keep on the screen: the stage machine,
	// the command ring and target cursor, the action queue, reserves, panel slides and anchors.
	int stage;
	int slotIndex;
	int spawnCount;
	String[] slotLabels;
	boolean slotsLocked;
	boolean isInverted;
	int cursorSlot;
	Vector highScores = new Vector();
	int maxCombo;
	int idleTicks;
	int nextStage;
	int extraLives;
	boolean gameOver;
	boolean isScrolling;
	int mpDrain;
	BattleMonster topButton;
	BattleMonster bottomButton;
	int spawnDelay;
	int targetDrawX;
	int targetDrawY;
	int activeDrawX;
	int activeDrawY;
	// The map's battle settings from its script: background path, encounter size and level range,
	// and whether a lost battle may be revived.
	String errorText;
	int enemyCount;
	int bulletCount;
	int spawnMax;
	boolean hasSound = true;
	// World-pixel origin of the field view, kept by clampBoardPosition.
	int boardX;
	int boardY;
	Image backBuffer;
	Image openIcon;
	AnimationData hudLeft;
	static int optionsReturnScreen;
	// Flags that the save file keeps.
	boolean showHud;
	boolean isPaused;
	boolean showMenu;
	static boolean active;
	static boolean loading;
	static int optionCount;
	static int zoomLevel;

	/** The running battle; null outside a fight (resetGameState drops it). */
	BattleController getInfoPanel() {
		return activeDialog;
	}

	/**
	 * States 5 (random encounter, enemies already in dirtyUnits) and 6 (GOTO_FIGHT, the fight
	 * entry in pendingAction): a short pause on the field, then the battle is built.
	 */
	void updateFade() {
		eventIndex += 2;
		if (eventIndex <= 20) {
			return;
		}
		eventIndex = 0;
		startBattle(screenState == 6 ? (ListEntry) pendingAction : null);
	}

	/**
	 * Fills both sides and starts BattleController at stage 0 (slide-in). A scripted fight
	 * (gameWon) keeps its @win/@lose blocks in gridX/pendingScreenB for resetGameState.
	 */
	void startBattle(ListEntry fight) {
		int rows = levelLimit;
		leftButtons = new BattleMonster[rows];
		enemyUnits = new BattleMonster[rows];
		slotX = new int[rows];
		slotY = new int[rows];
		slotWidth = new int[rows];
		slotHeight = new int[rows];
		gameWon = fight != null;
		if (fight != null) {
			gridX = fight.pageSize;
			pendingScreenB = fight.index;
			dirtyUnits.removeAllElements();
			// The enemies were built when the script was parsed, so a repeated fight gets them fresh.
			for (int i = 0; i < fight.entries.size(); i++) {
				BattleMonster e = (BattleMonster) fight.entries.elementAt(i);
				e.hp = e.maxHp;
				e.mp = e.maxMp;
				e.isAlive = true;
				e.statusSkill = null;
				e.buffSkill = null;
				BattleMonster.refreshStats(e);
				dirtyUnits.addElement(e);
			}
		}
		// Any script entry stays active so the script waits; StorageMenu.closeScreen would
		// otherwise advance the script when the bag is closed in battle.
		pendingAction = null;
		allyUnits.removeAllElements();
		allLiveFriends.removeAllElements();
		int members = activeBlocks.size() < cardLimit ? activeBlocks.size() : cardLimit;
		for (int i = 0; i < members; i++) {
			BattleMonster m = (BattleMonster) activeBlocks.elementAt(i);
			allyUnits.addElement(m);
			allLiveFriends.addElement(m);
		}
		for (int i = 0; i < allyUnits.size(); i++) {
			BattleMonster m = (BattleMonster) allyUnits.elementAt(i);
			BattleMonster.resetAction(m);
			m.isDead = false;
			m.isVisible = false;
		}
		for (int i = 0; i < dirtyUnits.size(); i++) {
			BattleMonster e = (BattleMonster) dirtyUnits.elementAt(i);
			BattleMonster.resetAction(e);
			e.isDead = false;
			e.isVisible = false;
			// A monster met in battle counts for the collection.
			unlockFlag(e.templateIndex);
		}
		// Each unit starts off screen by its frame width plus 30; stage 0 slides them in.
		for (int i = 0; i < rows; i++) {
			leftButtons[i] = findIdleUnit(allyUnits, leftButtons, null);
			if (leftButtons[i] != null) {
				slotX[i] = AnimationData.getFrameSize(BattleMonster.loadSprite(leftButtons[i].templateIndex, this), leftButtons[i].frameStart, leftButtons[i].frameIndex)[0] + 30;
			}
			enemyUnits[i] = findIdleUnit(dirtyUnits, enemyUnits, null);
			if (enemyUnits[i] != null) {
				slotWidth[i] = AnimationData.getFrameSize(BattleMonster.loadSprite(enemyUnits[i].templateIndex, this), enemyUnits[i].frameStart, enemyUnits[i].frameIndex)[0] + 30;
			}
		}
		spawnDelay = canvas.getWidth() / 4;
		stage = 0;
		visible = true;
		extraLives = 0;
		counter = 0;
		idleTicks = 0;
		maxCombo = 0;
		mpDrain = 0;
		spawnCount = 0;
		slotIndex = 0;
		isScrolling = false;
		slotsLocked = false;
		slotLabels = null;
		highScores.removeAllElements();
		effectList.removeAllElements();
		activeBlock = null;
		otherUnit = null;
		topButton = null;
		bottomButton = null;
		buttonList = null;
		BattleController.actingCreature = null;
		BattleController.selectedTarget = null;
		background = GraphicsUtil.loadImage(null, errorText != null ? errorText : "/battle/bg.png");
		cloudImage = GraphicsUtil.loadImage(cloudImage, "/battle/cloud.png");
		markerImage = GraphicsUtil.loadImage(markerImage, "/battle/marker.png");
		panelImage = GraphicsUtil.loadImage(panelImage, "/battle/panel.png");
		frameImage = GraphicsUtil.loadImage(frameImage, "/battle/frame.png");
		aliveIconImage = GraphicsUtil.loadImage(aliveIconImage, "/battle/alive.png");
		commandMenuImage = GraphicsUtil.loadImage(commandMenuImage, "/battle/cmdmenu.png");
		commandIconsImage = GraphicsUtil.loadImage(commandIconsImage, "/battle/cmdicons.png");
		commandCursorImage = GraphicsUtil.loadImage(commandCursorImage, "/battle/cmdcursor.png");
		arrowImage = GraphicsUtil.loadImage(arrowImage, "/arrow.png");
		topPanel = new AnimationData("/battle/top.ani");
		bottomPanel = new AnimationData("/battle/bottom.ani");
		leftPanel = new AnimationData("/battle/left.ani");
		rightPanel = new AnimationData("/battle/right.ani");
		backdropTile = new AnimationData("/daoguang.ani");
		// resetGameState turns the hero back this way.
		defaultKeyCode = activeMember.direction;
		if (paused) {
			musicPlayer.play(2);
		}
		activeDialog = new BattleController(this, canvas);
		screenState = 16;
	}

	/**
	 * Pays each surviving ally the exp BattleController gathered in effectList ({allyUnits index,
	 * exp}), rolls the enemies' drops, and shows the result; state 31 then ends the battle.
	 */
	void winBattle() {
		StringBuffer text = new StringBuffer("战斗胜利！");
		for (int i = 0; i < effectList.size(); i++) {
			int[] gain = (int[]) effectList.elementAt(i);
			if (gain[0] < 0 || gain[0] >= allyUnits.size() || gain[1] <= 0) {
				continue;
			}
			BattleMonster m = (BattleMonster) allyUnits.elementAt(gain[0]);
			if (m.isAlive) {
				text.append("&").append(cardName(m, true)).append(" 获得经验 ").append(gain[1]);
				if (addExp(m, gain[1], false)) {
					text.append("&").append(cardName(m, true)).append("升级了!");
				}
			}
		}
		effectList.removeAllElements();
		for (int i = 0; i < dirtyUnits.size(); i++) {
			int id = rollDrop(((BattleMonster) dirtyUnits.elementAt(i)).templateIndex);
			if (id != -1) {
				ItemTable item = createSkillRef(id);
				addItem(item);
				text.append("&得到 ").append(ItemTable.getDisplayName(item, id, this));
			}
		}
		screenState = 31;
		// The message returns to state 31 when it is dismissed.
		showMessage(text.toString(), null);
	}

	/**
	 * State 32 ends the battle (a scripted fight goes to its @lose block, a random one revives the
	 * first member). On a map marked @unRelive a lost random fight ends the game instead.
	 */
	void loseBattle() {
		if (!gameWon && !hasSound) {
			dropMember();
			canvas.pendingAction = 1;
			canvas.pendingScene = 21;
			return;
		}
		screenState = 32;
		showMessage("战斗失败！", null);
	}

	/** New game: nothing of an earlier battle may reach the first fight. */
	void resetBattleState() {
		for (int i = 0; i < leftButtons.length; i++) {
			leftButtons[i] = null;
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			enemyUnits[i] = null;
		}
		allyUnits.removeAllElements();
		allLiveFriends.removeAllElements();
		dirtyUnits.removeAllElements();
		highScores.removeAllElements();
		effectList.removeAllElements();
		activeBlock = null;
		otherUnit = null;
		topButton = null;
		bottomButton = null;
		buttonList = null;
		gameWon = false;
		activeDialog = null;
	}

	/** Exp needed from level lv to the next; higher growth (level 0..2) needs more. */
	int calcCost(BattleMonster m, int lv) {
		return (lv * lv * 10 + lv * 50) * (10 + m.level * 2) / 10;
	}

	boolean hasItemEffect(ItemTable item) {
		return ItemTable.getMagicInfo(item, item.index, this) != null;
	}

	/**
	 * The effect of the item of kind subIndex that m wears works on m itself: heals, cures and
	 * raising buffs. Hostile effects land on the opponent with the weapon hit (updateAttack).
	 */
	void applyItemEffect(BattleMonster m, int subIndex) {
		ItemTable item = null;
		if (m.equipWeapon != null && ItemTable.getSubIndex(m.equipWeapon.index, this) == subIndex) {
			item = m.equipWeapon;
		}
		for (int i = 0; item == null && i < m.equipArmor.length; i++) {
			if (m.equipArmor[i] != null && ItemTable.getSubIndex(m.equipArmor[i].index, this) == subIndex) {
				item = m.equipArmor[i];
			}
		}
		if (item == null) {
			return;
		}
		StatusEffect eff = ItemTable.getMagicInfo(item, item.index, this);
		if (eff == null || eff.successRate > 0 && GraphicsUtil.randomIndex(random, 100) > eff.successRate) {
			return;
		}
		switch (eff.type) {
			case 1:
			case 6:
				int n = m.maxHp * eff.percent / 100;
				m.hp += n;
				if (m.hp > m.maxHp) {
					m.hp = m.maxHp;
				}
				break;
			case 7:
			case 8:
			case 9:
			case 10:
				// 7..10 cure the ailments 2..5.
				if (m.statusSkill == null || m.statusSkill.type != eff.type - 5) {
					return;
				}
				m.statusSkill = null;
				break;
			case 15:
			case 16:
			case 17:
			case 21:
			case 23:
			case 34:
				eff.amount = eff.percent;
				m.buffSkill = eff;
				BattleMonster.refreshStats(m);
				break;
			default:
				return;
		}
		logMessage(cardName(m, true) + StatusEffect.getShortText(eff));
	}

	/** The caster's slot on its own side (-1 if it stands in none). */
	int getSeat(BattleMonster caster, int skill) {
		int seat = indexOfCard(caster, true);
		if (seat == -1) {
			seat = indexOfCard(caster, false);
		}
		return seat;
	}

	/**
	 * Info box for one unit in the bottomMargin strip: name and level, HP with its status, MP,
	 * and an optional extra line. side -1 keeps to the left half, 1 to the right.
	 */
	void drawCharacterInfo(Graphics g, BattleMonster m, int side, String extra) {
		int color = g.getColor();
		int lineH = GameCanvas.smallFont.getHeight();
		int top = canvas.getHeight() - bottomMargin;
		int x = side < 0 ? 10 : canvas.getWidth() / 2 + 10;
		statLabelImage = GraphicsUtil.loadImage(statLabelImage, "/ui/statlabel.png");
		digitImage = GraphicsUtil.loadImage(digitImage, "/ui/num.png");
		drawPanel(g, 0, top, canvas.getWidth(), bottomMargin, 0, 0, 0, 0, 0, 0, 2, 2, true, false, 0);
		g.setColor(255, 255, 255);
		int y = top + 5;
		GraphicsUtil.drawOutlinedText(canvas, g, cardName(m, true) + " LV:" + m.turnCount, x, y, 0);
		y += lineH;
		int w = GeneralMenuScreen.drawStatRow(g, x, y, m.hp, m.maxHp, true);
		drawStatus(g, m.statusSkill, x + w + 5, y);
		y += 15;
		GeneralMenuScreen.drawStatRow(g, x, y, m.mp, m.maxMp, false);
		if (extra != null) {
			y += 15;
			g.setColor(255, 255, 255);
			GraphicsUtil.drawOutlinedText(canvas, g, extra, x, y, 0);
		}
		g.setColor(color);
	}

	/** The status icon (as drawn over the unit in battle) followed by the turns left. */
	void drawStatus(Graphics g, StatusEffect status, int x, int y) {
		if (status == null) {
			return;
		}
		switch (status.type) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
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
			case 33:
			case 34:
				AnimationData icon = StatusEffect.getAnimation(status.type);
				Rect box = AnimationData.getFrameBox(icon, 0, 0);
				AnimationData.drawFrame(icon, g, x - box.x, y - box.y, 0, globalTick / 3 % AnimationData.getFrameCount(icon, 0), false);
				drawNumber(g, status.turns, x + box.width + 2, y + 2);
				break;
			default:
				break;
		}
	}

	/**
	 * State 13 (skill replace): m's skill slots. State 19 (battle skill menu): the rows the battle
	 * built (own skill, then helper skills) with the selected skill's text below, which the
	 * left/right keys scroll through GeneralMenuScreen.wrappedLines.
	 */
	void drawSkillList(Graphics g, BattleMonster m, int sel) {
		int[][] rows;
		boolean battle = screenState == 19 && activeDialog != null && activeDialog.skillChoices != null;
		if (battle) {
			rows = activeDialog.skillChoices;
		} else {
			rows = new int[m.skillCount][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = m.skillSlots[i];
			}
		}
		int color = g.getColor();
		int lineH = GameCanvas.smallFont.getHeight();
		int descH = battle ? 40 : 0;
		int w = canvas.getWidth() - 20;
		int h = lineH * (rows.length + 1) + 20;
		int x = (canvas.getWidth() - w) >> 1;
		int y = (canvas.getHeight() - descH - h) >> 1;
		drawPanel(g, x, y, w, h, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
		g.setColor(255, 255, 255);
		GraphicsUtil.drawOutlinedText(canvas, g, cardName(m, true) + " 的特技", x + 18, y + 10, 0);
		int rowY = y + 10 + lineH;
		if (rows.length == 0) {
			GraphicsUtil.drawOutlinedText(canvas, g, "无", x + 30, rowY, 0);
		}
		for (int i = 0; i < rows.length; i++) {
			String name = Wave.getWaveHint(rows[i][0], this) + " LV" + rows[i][1];
			String cost = "MP " + Wave.getManaCost(rows[i][0], this);
			g.setColor(255, 255, 255);
			GraphicsUtil.drawOutlinedText(canvas, g, name, x + 30, rowY, 0);
			GraphicsUtil.drawOutlinedText(canvas, g, cost, x + w - 10 - GameCanvas.smallFont.stringWidth(cost), rowY, 0);
			if (i == sel) {
				g.drawImage(fingerImage, x + 8 + globalTick / 6 % 2 * 3, rowY + (lineH - fingerImage.getHeight()) / 2, 0);
			}
			rowY += lineH;
		}
		if (battle && rows.length > 0) {
			int descY = canvas.getHeight() - descH;
			drawPanel(g, 0, descY, canvas.getWidth(), descH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
			if (GeneralMenuScreen.wrappedLines == null) {
				GeneralMenuScreen.wrappedLines = GraphicsUtil.wrapText(Wave.getWaveTitle(rows[sel][0], this), canvas.getWidth() - 34, canvas);
				GeneralMenuScreen.scrollOffset = 0;
			}
			String[] lines = GeneralMenuScreen.wrappedLines;
			if (lines != null) {
				if (GeneralMenuScreen.scrollOffset > 0) {
					GraphicsUtil.drawSpriteCell(canvas, g, leftRightArrowImage, 5 + globalTick / 4 % 2 * 2, descY + ((descH - leftRightArrowImage.getHeight()) >> 1), 8, 14, 0);
				}
				if (GeneralMenuScreen.scrollOffset < lines.length - 1) {
					GraphicsUtil.drawSpriteCell(canvas, g, leftRightArrowImage, canvas.getWidth() - 11 - globalTick / 4 % 2 * 2, descY + ((descH - leftRightArrowImage.getHeight()) >> 1), 8, 14, 1);
				}
				int shown = (descH - 3) / lineH;
				g.setColor(255, 255, 255);
				for (int i = 0; i < shown && GeneralMenuScreen.scrollOffset + i < lines.length; i++) {
					GraphicsUtil.drawOutlinedText(canvas, g, lines[GeneralMenuScreen.scrollOffset + i], 19, descY + 3 + i * lineH, 0);
				}
			}
		}
		g.setColor(color);
		drawCornerIcons(g, true, true);
	}

	/**
	 * A box with one row per item from y+10 and the finger at the selected row. Only the rows
	 * that fit in h are shown, scrolled to keep the selection in view. right, when given, is a
	 * second column drawn flush right (HomeScreen prices).
	 */
	void drawOptionMenu(Graphics g, String[] items, int x, int y, int w, int h, int selected, String[] right) {
		drawPanel(g, x, y, w, h, 0, 0, 100, -1, -1, 255, 5, 3, true, false, 0);
		int color = g.getColor();
		int lineH = GameCanvas.smallFont.getHeight();
		int shown = (h - 20) / lineH;
		if (shown < 1) {
			shown = 1;
		}
		if (shown > items.length) {
			shown = items.length;
		}
		int first = selected >= shown ? selected - shown + 1 : 0;
		g.setColor(255, 255, 255);
		for (int i = 0; i < shown && first + i < items.length; i++) {
			int rowY = y + 10 + i * lineH;
			GraphicsUtil.drawOutlinedText(canvas, g, items[first + i], x + 30, rowY, 0);
			if (right != null && first + i < right.length && right[first + i] != null) {
				GraphicsUtil.drawOutlinedText(canvas, g, right[first + i], x + w - 10 - GameCanvas.smallFont.stringWidth(right[first + i]), rowY, 0);
			}
		}
		g.drawImage(fingerImage, x + 5 + globalTick / 6 % 2 * 2, y + 10 + (selected - first) * lineH, 0);
		if (first > 0) {
			GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, x + (w - 14 >> 1), y - 6 - globalTick / 6 % 2 * 2, 14, 8, 0);
		}
		if (first + shown < items.length) {
			GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, x + (w - 14 >> 1), y + h - 2 - globalTick / 6 % 2 * 2, 14, 8, 1);
		}
		g.setColor(color);
	}

	/** State 36: drawAnimation's phases end at 100, then the unit evolves (BattleController.evolvePet). */
	void evolveUnit() {
		evolveTimer++;
		if (evolveTimer >= 100) {
			evolveTimer = 0;
			(activeDialog != null ? activeDialog : new BattleController(this, canvas)).evolvePet();
		}
	}

	void endStarAnimation() {
		starCount = 0;
		highlightRects = null;
		resume();
	}

	/** The bag (物品行囊 in battle, 我的仓库 from the menu) on its category list. */
	void openInventory() {
		enterMode(null, 74);
		itemSelection.openStorage(false);
	}

	/** Leaves the unit screen (state 20) that openTrade opened. */
	void closeCombat() {
		goBack();
		combatEngine.releaseResources();
	}

	/** Game end: the bag and the home storage are emptied. */
	void clearSlots() {
		for (int i = 0; i < groups.length; i++) {
			if (groups[i] != null) {
				groups[i].removeAllElements();
			}
		}
		if (HomeScreen.categoryLists != null) {
			HomeScreen.clearAll();
		}
	}

	/** Leaving to the title: the running game is dropped so the next one starts clean. */
	void dropMember() {
		if (paused) {
			musicPlayer.stop();
		}
		history.removeAllElements();
		messageQueue = null;
		currentMessage = null;
		pendingAction = null;
		instance = null;
	}

	/** SET_MONSTER_ITEM_ARRAY: monster id's drop list becomes items ("id&n,id&n" as in monster.txt). */
	void recordAmount(int id, String items) {
		int[][] table = null;
		if (items != null && !items.equals("")) {
			Vector pairs = new Vector();
			int start = 0;
			while (start <= items.length()) {
				int comma = items.indexOf(",", start);
				if (comma == -1) {
					comma = items.length();
				}
				String one = items.substring(start, comma);
				int amp = one.indexOf("&", 0);
				pairs.addElement(new int[]{Integer.parseInt(one.substring(0, amp)), Integer.parseInt(one.substring(amp + 1))});
				start = comma + 1;
			}
			table = new int[pairs.size()][];
			pairs.copyInto(table);
		}
		BattleMonster.monsterTable[id].tileGrid = table;
	}

	/** Collection progress: the monsters met so far. */
	int countOccupiedCells() {
		int count = 0;
		for (int i = 0; i < actionFlags.length; i++) {
			if (actionFlags[i] != 0) {
				count++;
			}
		}
		return count;
	}

	/** The shop's full heal: every member back to full HP and MP, alive and without status. */
	void resetUnitStats() {
		for (int i = 0; i < activeBlocks.size(); i++) {
			BattleMonster m = (BattleMonster) activeBlocks.elementAt(i);
			m.statusSkill = null;
			m.buffSkill = null;
			BattleMonster.refreshStats(m);
			m.hp = m.maxHp;
			m.mp = m.maxMp;
			m.isAlive = true;
		}
	}
	boolean visible = true;
	Image commandCursorImage = null;
	BattleMonster[] buttonList = null;
	Image aliveIconImage = null;
	AnimationData leftPanel = null;
	AnimationData rightPanel = null;
	AnimationData topPanel = null;
	AnimationData bottomPanel = null;
	BattleMonster[] enemyUnits = new BattleMonster[slotCount];
	Vector encounterGroups = new Vector();
	int detailPage = 0;
	int movePathIndex = -1;
	/**
	 * Set by event 72. It doubles the range of the encounter roll.
	 */
	boolean dragging = false;
	Image[] choiceImages = null;
	int[] choiceIds = null;
	/**
	 * Steps needed before random encounters can be rolled.
	 */
	int stepThreshold = 120;
	Image cloudImage = null;
	Image markerImage = null;
	Image footerImage = null;
	int defaultKeyCode = -11;
	int menuDepth = 5;

	void finishAutoSave(Entity evt) {
		SaveManager sm = new SaveManager(instance, canvas);
		// Saved with the false flag, then the event is cleared before the notice is shown.
		boolean saved = sm.save(false);
		clearCurrent(evt);
		LabelItem labelEntry = new LabelItem(5, saved ? "自动保存进度完毕！" : "自动保存失败！", null);
		showMessage(labelEntry.label, labelEntry);
	}

	void advanceByRank(ListEntry evt) {
		int threshold = evt.total;
		int nextId = evt.pageSize;
		int fallbackId = evt.index;
		ListEntry nextEvent;
		// Reaching the threshold exactly counts as passing. Either way the follow-up runs as event
		// 37.
		if (playerLevel >= threshold) {
			nextEvent = new ListEntry(ACTION_GOTO_PAGE, nextId);
		} else {
			nextEvent = new ListEntry(ACTION_GOTO_PAGE, fallbackId);
		}
		// The current event is cleared before the next one runs, so the next one does not see it
		// as still active.
		clearCurrent(evt);
		runListEntry(nextEvent);
	}

	void enterUnitDetail(BattleMonster monster) {
		// The current state is pushed as "state@0" so the previous screen can be restored from
		// history.
		String key = String.valueOf(String.valueOf(screenState)).concat("@0");
		history.addElement(key);
		activeBlock = monster;
		detailPage = 0;
		screenState = 36;
	}

	void maybeTriggerNpc() {
		// 步数达到阈值后按概率随机触发
		if (encounterGroups != null && encounterGroups.size() > 0 && indexAni >= stepThreshold) {
			// Fast mode doubles the roll range, which halves the odds of rolling 0 and so of an
			// encounter.
			int chance = dragging ? 26 : 13;
			if (GraphicsUtil.randomIndex(random, chance) == 0) {
				triggerEncounter();
			}
		}
	}

	void removeFollowNpc(int npcId) {
		int n = aiSnakes.size();
		for (byte j = 0; j < n; ++j) {
			int np = ((PatrolActor) aiSnakes.elementAt(j)).bufferSize;
			if (np == npcId) {
				System.out.println("in the delFollowNpc");
				// Returns right after removing, so only the first matching id goes and the shifted
				// indices are never revisited.
				aiSnakes.removeElementAt(j);
				return;
			}
		}
	}

	// ---- Script runner, map placement and field upkeep ------------------------

	// The parser that loads the map scripts into this screen (getHelpScreen).
	EventScriptParser scriptParser = null;
	// The block the running script reads its groups from; listH only names the block to start.
	Vector scriptBlock = null;
	// History size and screen state when the running script began, restored when it ends.
	int scriptDepth = 0;
	int scriptState = 2;
	// The hero's recent positions {x, y, direction}, newest first, walked by the followers.
	Vector trail = new Vector();

	/**
	 * Called when an event of the running group is done. While another event of the group is
	 * still active the script waits; otherwise the next group runs, and after the last group the
	 * script ends.
	 */
	void advancePage() {
		if (currentPage == null)
			return;
		for (int i = 0; i < currentPage.size(); i++) {
			if (((Entity) currentPage.elementAt(i)).active)
				return;
		}
		pendingAction = null;
		currentPage = nextPage();
		if (currentPage != null)
			processQueue(currentPage);
		else
			endScript();
	}

	/**
	 * The next group of the running block, or null when the block has no more. A call with
	 * menuPage at MENU_NEXT starts the block in listH. Every event of the returned group is marked
	 * active here, so an event that finishes at once does not let the script move past the events
	 * of its group that have not run yet.
	 */
	Vector nextPage() {
		if (menuPage == MENU_NEXT) {
			if (currentPage == null) {
				scriptDepth = history.size();
				scriptState = screenState;
			}
			scriptBlock = listH;
		}
		if (scriptBlock == null || menuPage >= scriptBlock.size())
			return null;
		Vector page = (Vector) scriptBlock.elementAt(menuPage);
		menuPage++;
		for (int i = 0; i < page.size(); i++)
			((Entity) page.elementAt(i)).active = true;
		return page;
	}

	/**
	 * Ends the running script and returns to the screen it started from. When a waiting event
	 * already went back through history, the saved state is set directly.
	 */
	void endScript() {
		currentPage = null;
		scriptBlock = null;
		listH = null;
		pendingAction = null;
		if (history.size() > scriptDepth) {
			while (history.size() > scriptDepth)
				goBack();
		} else {
			screenState = scriptState;
		}
	}

	/**
	 * GOTO_EVENT: the running script goes on with block e.total. Outside a script the block is
	 * started like a triggered one. A block that exists nowhere ends the script.
	 */
	void runListEntry(ListEntry e) {
		clearCurrent(e);
		Vector block = findBlock(e.total);
		if (currentPage == null) {
			if (block != null) {
				listH = block;
				cycleTaskStep();
			}
			return;
		}
		pendingAction = null;
		listH = block;
		menuPage = MENU_NEXT;
		currentPage = nextPage();
		if (currentPage != null)
			processQueue(currentPage);
		else
			endScript();
	}

	/**
	 * The event block with this id among the roles, the hero and the props (findScript), then
	 * among the areas.
	 */
	Vector findBlock(int id) {
		Vector block = findScript(id);
		for (int i = 0; block == null && i < achievements.size(); i++)
			block = ((RecordTable) achievements.elementAt(i)).resolve(id);
		return block;
	}

	/**
	 * Fire on a chest: a key from the bag (item 9) opens it. Its item goes into the bag and its id
	 * is recorded, so the map script no longer places it (containsId, saved with the game).
	 */
	void openChest(Sprite chest) {
		if (!hasItems(9, 1)) {
			showMessage("没有钥匙，无法打开宝箱", null);
			return;
		}
		loseItem(new ListEntry(55, 9));
		eventList.removeElement(chest);
		currentChest = null;
		cachedItems.addElement(String.valueOf(chest.posY));
		addItem(chest.layer);
		showMessage("得到 " + ItemTable.getDisplayName(null, chest.layer.index, this) + " !", null);
	}

	/**
	 * The block an owner runs next: its first block whose id is not marked used.
	 */
	Vector parseRecords(Vector records) {
		if (records == null)
			return null;
		for (int i = 0; i < records.size(); i++) {
			Vector block = (Vector) records.elementAt(i);
			if (!hasUsedFlag(Integer.parseInt((String) block.elementAt(0))))
				return block;
		}
		return null;
	}

	/**
	 * The block picked in the choice menu runs as a new script.
	 */
	void showResultList() {
		if (resultList != null) {
			listH = resultList;
			resultList = null;
			cycleTaskStep();
		}
	}

	/**
	 * SEL_EVENT: the question with its answers in state 12. handleListKey resolves the answer
	 * through the MenuItem kept in pendingAction.
	 */
	void showMenu(String title, String[] options, Entity entity) {
		pendingAction = entity;
		choices = options;
		choiceIndex = 0;
		currentMessage = title;
		menuLabels = null;
		setFadeColor(0, 0, 200);
		screenState = 12;
	}

	/**
	 * First step of every tick. A waiting event whose screen closed through goBack() instead of
	 * advancePage() has popped the state its script pushed: the script goes on from here.
	 */
	void applyPendingDelay() {
		if (currentPage != null && history.size() <= scriptDepth && screenState == scriptState) {
			if (pendingAction != null)
				clearCurrent(pendingAction);
			advancePage();
		}
	}

	/**
	 * Makes the actor the one held by the script: it stays idle (PatrolActor.moveStep) until the
	 * chat that follows releases it.
	 */
	void switchActiveMember(PatrolActor actor) {
		currentDialog = actor;
	}

	EventScriptParser getHelpScreen() {
		if (scriptParser == null)
			scriptParser = new EventScriptParser(this);
		return scriptParser;
	}

	static int toPixelX(int tile) {
		return tile * TileMap.tileWidth;
	}

	static int toPixelY(int tile) {
		return tile * TileMap.tileHeight;
	}

	/**
	 * Loads map `stage` with its scripts and puts the hero at pixel (x, y) facing dir. The view
	 * covers the screen in whole tiles of the map, the camera follows the hero, and the tile
	 * buffer starts at the board's top-left tile.
	 */
	void placeOnMap(int stage, int x, int y, int dir) {
		map.release();
		map.load(this, "/maps/" + stage + ".map", screenState == STATE_HINTTEXT);
		clickCount = stage;
		// the encounter settings and the spotlight belong to the map that sets them
		encounterGroups.removeAllElements();
		enemyCount = 0;
		bulletCount = 0;
		spawnMax = 0;
		inTown = false;
		indexAni = 0;
		viewCols = (canvas.getWidth() + TileMap.tileWidth - 1) / TileMap.tileWidth;
		viewRows = (canvas.getHeight() + TileMap.tileHeight - 1) / TileMap.tileHeight;
		drawCols = viewCols + 2;
		drawRows = viewRows + 2;
		hoverImage = null;
		cameraX = x;
		cameraY = y;
		activeMember.originX = x;
		activeMember.originY = y;
		activeMember.direction = dir;
		PatrolActor.updateIdleFrame(activeMember);
		clampBoardPosition();
		lastX = Math.max(0, Math.min(boardX / TileMap.tileWidth, map.columns - drawCols));
		lastY = Math.max(0, Math.min(boardY / TileMap.tileHeight, map.rows - drawRows));
		offsetX = 0;
		offsetY = 0;
		camX = lastX * TileMap.tileWidth - boardX - (viewCols * TileMap.tileWidth - canvas.getWidth()) / 2;
		camY = lastY * TileMap.tileHeight - boardY - (viewRows * TileMap.tileHeight - canvas.getHeight()) / 2;
		resetBoard(stage);
	}

	/**
	 * Board origin for the camera: the hero in the middle of the view. The board pans only while
	 * one tile of map stays beyond both edges of the view (see scrollLeft and scrollRight), so it
	 * is held there; a map too small to pan is centred.
	 */
	void clampBoardPosition() {
		boardX = clampToMap(cameraX - viewCols * TileMap.tileWidth / 2, map.columns * TileMap.tileWidth - viewCols * TileMap.tileWidth, TileMap.tileWidth);
		boardY = clampToMap(cameraY - viewRows * TileMap.tileHeight / 2, map.rows * TileMap.tileHeight - viewRows * TileMap.tileHeight, TileMap.tileHeight);
	}

	static int clampToMap(int pos, int room, int tile) {
		if (room < 2 * tile)
			return room / 2;
		if (pos < tile)
			return tile;
		if (pos > room - tile)
			return room - tile;
		return pos;
	}

	/**
	 * A patrolling actor may step to (x, y) while the point is on the map and, in free play, not
	 * under the hero's feet. Scripted walks run in other states and always reach their target.
	 */
	boolean isWalkable(int x, int y) {
		if (x < 0 || y < 0 || x >= map.columns * TileMap.tileWidth || y >= map.rows * TileMap.tileHeight)
			return false;
		if (screenState != 2 || activeMember == null)
			return true;
		Rect box = AnimationData.getFrameBox(getTileOf(activeMember), activeMember.currentIndex, activeMember.step);
		return !overlaps(x, y, 1, 1, activeMember.originX + box.x, activeMember.originY + box.y, box.width, box.height);
	}

	/**
	 * After a map's scripts are loaded: per-map interaction state is cleared, the followers stand
	 * on the hero and the tile buffer is drawn.
	 */
	void rebuildScene() {
		isRunning = false;
		currentChest = null;
		activeMember.items = null;
		trail.removeAllElements();
		trail.addElement(new int[] {activeMember.originX, activeMember.originY, activeMember.direction});
		for (int i = 0; i < aiSnakes.size(); i++) {
			PatrolActor follower = (PatrolActor) aiSnakes.elementAt(i);
			follower.originX = activeMember.originX;
			follower.originY = activeMember.originY;
			follower.direction = activeMember.direction;
			PatrolActor.updateIdleFrame(follower);
		}
		refreshMapView(false);
	}

	/**
	 * End of every tick: the hero's position is recorded when it changed, and each follower stands
	 * one tile further back along that path than the one before it.
	 */
	void updateTrail() {
		if (activeMember == null)
			return;
		int gap = TileMap.tileWidth / Math.max(1, cellSize * scale);
		if (gap < 1)
			gap = 1;
		if (trail.size() == 0 || ((int[]) trail.elementAt(0))[0] != activeMember.originX || ((int[]) trail.elementAt(0))[1] != activeMember.originY) {
			trail.insertElementAt(new int[] {activeMember.originX, activeMember.originY, activeMember.direction}, 0);
			while (trail.size() > (aiSnakes.size() + 1) * gap)
				trail.removeElementAt(trail.size() - 1);
		}
		for (int i = 0; i < aiSnakes.size(); i++) {
			PatrolActor follower = (PatrolActor) aiSnakes.elementAt(i);
			int[] spot = (int[]) trail.elementAt(Math.min((i + 1) * gap, trail.size() - 1));
			boolean moved = follower.originX != spot[0] || follower.originY != spot[1];
			follower.originX = spot[0];
			follower.originY = spot[1];
			follower.direction = spot[2];
			if (moved)
				PatrolActor.updateWalkFrame(follower);
			else
				PatrolActor.updateIdleFrame(follower);
		}
	}

	/**
	 * State 2 tick: a held direction key keeps the hero walking, and the followers animate.
	 */
	void updateAnimations() {
		switch (lastKey) {
		case KeyCodes.KEY_UP:
		case KeyCodes.KEY_DOWN:
		case KeyCodes.KEY_LEFT:
		case KeyCodes.KEY_RIGHT:
		case KeyCodes.DIGIT_2:
		case KeyCodes.DIGIT_4:
		case KeyCodes.DIGIT_6:
		case KeyCodes.DIGIT_8:
			handleFieldKey(lastKey, activeMember);
			break;
		}
		for (int i = 0; i < aiSnakes.size(); i++)
			PatrolActor.advanceFrame((PatrolActor) aiSnakes.elementAt(i));
	}

	/**
	 * Random battle: 1 to @maxCount monsters from the map's @appearEnemy specs, at a level in the
	 * map's @level range when it gives one. The fade of state 5 starts the battle, and the field
	 * comes back through barLength.
	 */
	void triggerEncounter() {
		indexAni = 0;
		dirtyUnits.removeAllElements();
		int count = 1;
		if (enemyCount > 1)
			count += GraphicsUtil.randomIndex(random, enemyCount);
		int low = bulletCount > 0 && bulletCount <= spawnMax ? bulletCount : spawnMax;
		for (int i = 0; i < count; i++) {
			Frame spec = (Frame) encounterGroups.elementAt(GraphicsUtil.randomIndex(random, encounterGroups.size()));
			int level = spec.height;
			if (spawnMax > 0)
				level = low + GraphicsUtil.randomIndex(random, spawnMax - low + 1);
			dirtyUnits.addElement(createMonster(spec.width, level, spec.pixels, spec.frameIndex, spec.duration));
		}
		gameWon = false;
		barLength = screenState;
		screenState = 5;
	}

	/**
	 * A monster that reached the evolution level (queued by addExp) is offered for evolution. The
	 * confirmation goes on to the evolution screen through pendingTransition.
	 */
	boolean finishItemScreen() {
		if (deadCards.size() == 0)
			return false;
		activeBlock = (BattleMonster) deadCards.elementAt(0);
		deadCards.removeElementAt(0);
		pendingTransition = true;
		showConfirm(cardName(activeBlock, true) + "可以进化，是否进化？");
		return true;
	}

	/**
	 * A monster stopped at the level cap by addExp is reported and its surplus exp dropped; saving
	 * waits until none is left.
	 */
	void clearPendingBlocks() {
		if (pendingActions.size() == 0)
			return;
		BattleMonster monster = (BattleMonster) pendingActions.elementAt(0);
		pendingActions.removeElementAt(0);
		if (monster.usedMp > monster.costPerTurn)
			monster.usedMp = monster.costPerTurn;
		showMessage(cardName(monster, true) + "已达到等级上限!", null);
	}

	/**
	 * Drops the field actors' sprite sheets before the home or world map opens; getSpriteSheet
	 * loads them again when the field is drawn.
	 */
	void releaseSprites() {
		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i] != null && buttons[i].animation != null) {
					AnimationData.unload(buttons[i].animation);
					buttons[i].animation = null;
				}
			}
		}
		System.gc();
	}

	/**
	 * The sparkle of SHINE_EVENT, loaded on first use; PatrolActor.restoreState unloads it when the
	 * shine ends.
	 */
	AnimationData getShineAnim() {
		if (hudLeft == null)
			hudLeft = new AnimationData("/shine.ani");
		return hudLeft;
	}

	void removeObject(Entity obj) {
		levelObjects.removeElement(obj);
	}

	/**
	 * Images the field, the bag and the status screens draw, loaded for a game.
	 */
	void loadImages() {
		softKeyImage = GraphicsUtil.loadImage(softKeyImage, "/buttons.png");
		digitImage = GraphicsUtil.loadImage(digitImage, "/ui/num.png");
		arrowImage = GraphicsUtil.loadImage(arrowImage, "/arrow.png");
		boxImage = GraphicsUtil.loadImage(boxImage, "/ui/box.png");
		areaMarkerImage = GraphicsUtil.loadImage(areaMarkerImage, "/ui/marker9.png");
		statLabelImage = GraphicsUtil.loadImage(statLabelImage, "/ui/statlabel.png");
		npcMarkImage = GraphicsUtil.loadImage(npcMarkImage, "/ui/npcmark.png");
		badgeImage = GraphicsUtil.loadImage(badgeImage, "/ui/badge.png");
		markerImageA = GraphicsUtil.loadImage(markerImageA, "/ui/markerA.png");
		mapImage = GraphicsUtil.loadImage(mapImage, "/ui/mapmark.png");
		checkImage = GraphicsUtil.loadImage(checkImage, "/ui/check.png");
		expImage = GraphicsUtil.loadImage(expImage, "/ui/exp.png");
		iconImage = GraphicsUtil.loadImage(iconImage, "/ui/iconhi.png");
		openIcon = GraphicsUtil.loadImage(openIcon, ItemTable.imagePath);
		backBuffer = GraphicsUtil.loadImage(backBuffer, "/ui/itemframe.png");
	}

	/**
	 * 继续游戏: the saved game is read and the hero put back on its map. The values init.txt
	 * gives and the lists the save appends to are set up first, as close() does for a new game.
	 */
	void loadOptions() {
		String config = canvas.readTextResource("/option/init.txt");
		GameCanvas.debugMode = parseIsDebug(config);
		BattleMonster.maxLevelSetting = parseMaxLevel(config);
		levelLimit = parseLevelLimit(config);
		cardLimit = parseCardLimit(config);
		lastKey = -99;
		listH = null;
		currentPage = null;
		if (actionFlags == null)
			actionFlags = new int[81];
		eventQueue.removeAllElements();
		attributeList.removeAllElements();
		killLog.removeAllElements();
		doneKeys.removeAllElements();
		cachedItems.removeAllElements();
		activeTasks.removeAllElements();
		choiceList.removeAllElements();
		aiSnakes.removeAllElements();
		pendingActions.removeAllElements();
		deadCards.removeAllElements();
		activeMember = new PatrolActor(this, cameraX, cameraY, 0, scale * cellSize, 1, 1, 2);
		(new SaveManager(this, canvas)).load();
		// the speed in init.txt is in unscaled pixels, and the scale comes from the save
		cellSize = parseMoveSpeed(config) * scale;
		loadImages();
		placeOnMap(clickCount, cameraX, cameraY, activeMember.direction);
		activeMember.originX = cameraX;
		activeMember.originY = cameraY;
		screenState = 2;
		logMessage(currentMapName);
	}

	/** 查看任务: the task menu (state 38) opens on its first row and the boards on their first task. */
	void enterStatsScreen() {
		selectedIndex = 0;
		listIndex = 0;
		pushState(38);
	}

	/** 我的伙伴: the partner list (state 102) opens on the first partner. */
	void enterResultScreen() {
		selectedIndex = 0;
		pushState(102);
	}

	/** 收集图鉴: the collection (state 24) opens on its first entry. */
	void enterRecordScreen() {
		listSelection = 0;
		pushState(24);
	}

	void setStartingGold() {
		// A new game starts with a small purse (the price of two captures and a little more).
		gold = 500L;
	}

	int maxLevel() {
		int max = 0;
		for (int i = 0; i < activeBlocks.size(); i++) {
			int level = ((BattleMonster) activeBlocks.elementAt(i)).turnCount;
			if (level > max)
				max = level;
		}
		return max;
	}

	/**
	 * Same layout as parseMaxLevel; without the key the current levelLimit stays.
	 */
	int parseLevelLimit(String script) {
		int b = script.indexOf("@levelLimit=", 0);
		if (b == -1)
			return levelLimit;
		int out_x = script.indexOf("=", b);
		int b2 = script.indexOf("\r\n", out_x);
		return Integer.parseInt(script.substring(out_x + 1, b2));
	}

	int parseCardLimit(String script) {
		int b = script.indexOf("@cardLimit=", 0);
		if (b == -1)
			return cardLimit;
		int out_x = script.indexOf("=", b);
		int b2 = script.indexOf("\r\n", out_x);
		return Integer.parseInt(script.substring(out_x + 1, b2));
	}

	// Twin of distanceY for the first axis.
	int distanceX(int ax, int ay, int bx, int by) {
		return Math.abs(ax - bx);
	}

	// 按事件类型分派处理
	void dispatchEvent(Entity evt) {
		// Each type casts to the entry class its handler needs. Types 33 and 34 share a handler,
		// and unknown types are ignored.
		switch (evt.id) {
			case 0:
				speak((LabelItem) evt);
				break;
			case 1:
				showLetterbox(evt);
				break;
			case 2:
				hideLetterbox(evt);
				break;
			case 3:
				moveActor((ChoiceItem) evt);
				break;
			case 4:
				onLoadComplete((BonusItem) evt);
				break;
			case 5:
				showMessage(((LabelItem) evt).label, evt);
				break;
			case 6:
				enterScene(((PositionedAction) evt).offsetX, ((PositionedAction) evt).offsetY, evt);
				break;
			case 7:
				showNotice((LabelItem) evt);
				break;
			case 8:
				openScreen(evt);
				break;
			case 9:
				closeScreen(evt);
				break;
			case 10:
				flashScreen(evt);
				break;
			case 11:
				recordSeenId(evt);
				break;
			case 12:
				applyAction(evt);
				break;
			case 13:
				playMotion((ListEntry) evt);
				break;
			case 14:
				turnActor((ListEntry) evt);
				break;
			case 15:
				openDialog(evt);
				break;
			case 20:
				gainItem((ListEntry) evt);
				break;
			case 21:
				acceptTask((ListEntry) evt);
				break;
			case 22:
				placeActor((ListEntry) evt);
				break;
			case 24:
				openScreen(evt, cursorRow);
				break;
			case 25:
				onMemberLost((ListEntry) evt);
				break;
			case 26:
				onTaskFinished((ListEntry) evt);
				break;
			case 28:
				enterMode(evt, 75);
				break;
			case 30:
				loseAllOfItem((ListEntry) evt);
				break;
			case 31:
				addGold((ListEntry) evt);
				break;
			case 32:
				restoreLife(evt);
				break;
			case 33:
			case 34:
				endGame(evt);
				break;
			case 35:
				purchaseBySms((ListEntry) evt);
				break;
			case 36:
				gainMonster((ListEntry) evt);
				break;
			case ACTION_GOTO_PAGE:
				runListEntry((ListEntry) evt);
				break;
			case 38:
				queueBattle((ListEntry) evt);
				break;
			case 39:
				// The script goes on first: if that ends it, its pop must not undo the state opened here.
				clearCurrent(evt);
				advancePage();
				pushState(((ListEntry) evt).total);
				break;
			case 40:
				reviveTeam(evt);
				break;
			case 41:
				reloadScene(evt);
				break;
			case 42:
				checkMonster((ListEntry) evt);
				break;
			case 43:
				dismissMember((ListEntry) evt);
				break;
			case 44:
				onTaskDone((ListEntry) evt);
				break;
			case 45:
				removeEntry(((ListEntry) evt).total);
				clearCurrent(evt);
				advancePage();
				break;
			case 46:
				checkMonsterLevel((ListEntry) evt);
				break;
			case 47:
				checkGold((ListEntry) evt);
				break;
			case 48:
				deductGold((ListEntry) evt);
				break;
			case 49:
				dismissTeam(evt);
				break;
			case 50:
				resetCollection(evt);
				break;
			case 51:
				startAdventure(evt);
				break;
			case 52:
				handleProgressEvent((ListEntry) evt);
				break;
			case 53:
				advanceByRank((ListEntry) evt);
				break;
			case 54:
				advanceByValue((ListEntry) evt);
				break;
			case 55:
				loseItem((ListEntry) evt);
				break;
			case 56:
				showBlackScreen((LabelItem) evt);
				break;
			case 57:
				advanceTask((ListEntry) evt);
				break;
			case 58:
				restartGame(evt);
				break;
			case 59:
				openDialog((ListEntry) evt);
				break;
			case 60:
				selectEntity((ListEntry) evt);
				break;
			case 61:
				startDaoguangEffect(evt);
				break;
			case 62:
				openGame(evt, ((ListEntry) evt).total);
				break;
			case 65:
				showText(evt, ((LabelItem) evt).label);
				break;
			case 66:
				onEvent((ListEntry) evt);
				break;
			case 67:
				onCardSold((LabelItem) evt);
				break;
			case 68:
				logKill((LabelItem) evt);
				break;
			case 69:
				showNotice((LabelItem) evt);
				break;
			case 70:
				markLayerCompleted(evt);
				break;
			case 71:
				restoreRole(evt);
				break;
			case 72:
				onToggleFastMode(evt);
				break;
			case 73:
				retireGeneral(evt);
				break;
			case 74:
				restoreGeneral(evt);
				break;
			case 75:
				reinforce((ListEntry) evt);
				break;
			case 76:
				advanceByLevel((ListEntry) evt);
				break;
			case 77:
				recordVisitedKey(evt);
				break;
			case 78:
				forgetRemovedKey(evt);
				break;
			case 79:
				advanceByItems((ListEntry) evt);
				break;
			case 80:
				consumeItems((ListEntry) evt);
				break;
			case 82:
				addReputation((ListEntry) evt);
				break;
			case 84:
				recruitPartner((ListEntry) evt);
				break;
			case 85:
				removePartner((ListEntry) evt);
				break;
			case 86:
				distributeExpToTeam((ListEntry) evt);
				break;
			case 87:
				queueMessage(((ListEntry) evt).total, -1);
				clearCurrent(evt);
				advancePage();
				break;
			case 88:
				removeWidget((ListEntry) evt);
				break;
			case 89:
				onOpen((ListEntry) evt);
				break;
			case 90:
				onToggle((ListEntry) evt);
				break;
			case 91:
				finishAutoSave(evt);
				break;
			case 92:
				onSceneReady((ListEntry) evt);
				break;
			case 93:
				setCurrent((ListEntry) evt);
				break;
			default:
				break;
		}
	}

	// SPEAK_EVENT: the chat box of state 3 (drawChatBox, updateTypewriter) carries the line; its end
	// continues the script through pendingAction. No speaker, or an area owning the block, is
	// narration and uses the hero's box.
	void speak(LabelItem line) {
		currentDialog = line.handler instanceof PatrolActor ? (PatrolActor) line.handler : activeMember;
		if (line.visible && currentDialog != activeMember) {
			currentDialog.direction = directionTo(activeMember, currentDialog);
			PatrolActor.updateIdleFrame(currentDialog);
		}
		cachedImage = GraphicsUtil.loadImage(null, itemDefs[indexOfItem(currentDialog.height)].speaker);
		busy = line.selected;
		chatText = line.label;
		chatLines = null;
		chatLine = 0;
		chatCharCount = 0;
		cooldown = 0;
		nextState = 0;
		pendingAction = line;
		screenState = 3;
	}

	// MOVIE_ON: drawFrame draws the bars while dirty.
	void showLetterbox(Entity evt) {
		dirty = true;
		borderSize = canvas.getHeight() / 8;
		clearCurrent(evt);
		advancePage();
	}

	void hideLetterbox(Entity evt) {
		dirty = false;
		borderSize = 0;
		clearCurrent(evt);
		advancePage();
	}

	// FLASH_SCREEN_EVENT: state 100 draws drawFlashScreen for 11 ticks, then the script goes on.
	void flashScreen(Entity evt) {
		pendingAction = evt;
		countdown = 10;
		screenState = 100;
	}

	void updateFlash() {
		countdown--;
		if (countdown < 0) {
			screenState = 4;
			clearCurrent(pendingAction);
			advancePage();
		}
	}

	// MOTION_EVENT: the actor shows sequence total once (advanceFrame holds each frame 4 ticks)
	// while it pauses; the pause's end continues the script.
	void playMotion(ListEntry motion) {
		PatrolActor actor = (PatrolActor) motion.listener;
		AnimationData sheet = actor.padding == 3 ? BattleMonster.loadSprite(actor.bufferSize, this) : getTileOf(actor);
		actor.setFrame(motion.total, sheet);
		PatrolActor.startPause(actor, AnimationData.getFrameCount(sheet, actor.currentIndex) * 4, motion);
		screenState = 86;
	}

	void turnActor(ListEntry turn) {
		PatrolActor actor = (PatrolActor) turn.listener;
		actor.direction = turn.total;
		PatrolActor.updateIdleFrame(actor);
		clearCurrent(turn);
		advancePage();
	}

	// SET_MAN_POS_EVENT: pageSize/index are the pixel position. The hero stands where the view is
	// centred, so the view scrolls there as a pan would, all at once, until it arrives or a scroll
	// is refused at the map border.
	void placeActor(ListEntry pos) {
		PatrolActor actor = (PatrolActor) pos.listener;
		if (actor == activeMember) {
			int lastCameraX;
			int lastCameraY;
			do {
				lastCameraX = cameraX;
				lastCameraY = cameraY;
				if (cameraX < pos.pageSize) {
					scrollRight(Math.min(cellSize, pos.pageSize - cameraX));
				} else if (cameraX > pos.pageSize) {
					scrollLeft(Math.min(cellSize, cameraX - pos.pageSize));
				}
				if (cameraY < pos.index) {
					scrollDown(Math.min(cellSize, pos.index - cameraY));
				} else if (cameraY > pos.index) {
					scrollUp(Math.min(cellSize, cameraY - pos.index));
				}
			} while ((cameraX != pos.pageSize || cameraY != pos.index) && (cameraX != lastCameraX || cameraY != lastCameraY));
			actor.originX = cameraX;
			actor.originY = cameraY;
		} else {
			actor.originX = pos.pageSize;
			actor.originY = pos.index;
		}
		actor.direction = pos.total;
		PatrolActor.updateIdleFrame(actor);
		clearCurrent(pos);
		advancePage();
	}

	void gainItem(ListEntry gain) {
		int itemId = gain.total;
		addItem(createSkillRef(itemId));
		clearCurrent(gain);
		LabelItem label = new LabelItem(5, "得到 " + ItemTable.getDisplayName(null, itemId, this) + " !", null);
		showMessage(label.label, label);
	}

	// LOST_ITEM_ALL_EVENT: every entry of the item goes, stacks included.
	void loseAllOfItem(ListEntry loss) {
		int itemId = loss.total;
		Vector items = slotsFor(ItemTable.getSubIndex(itemId, this));
		while (findEntry(items, itemId) != null) {
			removeEntry(items, itemId);
		}
		clearCurrent(loss);
		LabelItem label = new LabelItem(5, "失去 全部" + ItemTable.getDisplayName(null, itemId, this), null);
		showMessage(label.label, label);
	}

	// LOSE_ITEM: one unit goes, without a message. Stacks (addItem's rule) lose one from their
	// count, other items their entry.
	void loseItem(ListEntry loss) {
		int itemId = loss.total;
		int category = ItemTable.getSubIndex(itemId, this);
		ItemTable item = findEntry(slotsFor(category), itemId);
		if (item != null) {
			boolean stack = ItemTable.isConsumable(itemId, this) || ItemTable.getTypeName(category).indexOf("任务道具") != -1 || ItemTable.getTypeName(category).indexOf("生产原料") != -1;
			if (stack && item.level > 1) {
				item.level--;
			} else {
				slotsFor(category).removeElement(item);
			}
		}
		clearCurrent(loss);
		advancePage();
	}

	// LIFE_COME_EVENT: the living members are restored; the fallen stay down (ALL_ALIVE raises them).
	void restoreLife(Entity evt) {
		for (int i = 0; i < activeBlocks.size(); i++) {
			BattleMonster monster = (BattleMonster) activeBlocks.elementAt(i);
			if (monster.isAlive) {
				monster.hp = monster.maxHp;
				monster.mp = monster.maxMp;
			}
		}
		clearCurrent(evt);
		advancePage();
	}

	void reviveTeam(Entity evt) {
		resetUnitStats();
		clearCurrent(evt);
		advancePage();
	}

	// GAME_WIN_EVENT (33) and GAME_OVER_EVENT (34): the script ends on the credits screen, state 91.
	void endGame(Entity evt) {
		clearCurrent(evt);
		String text = evt.id == 33 ? "恭喜你完成了全部冒险！感谢游玩" : "游戏结束";
		creditLines = GraphicsUtil.wrapText(text, canvas.getWidth() - 10, canvas);
		lineStartY = canvas.getHeight();
		screenState = 91;
	}

	// SEND_SMS_EVENT: volume is the number of messages the script asked for. The script goes on at
	// the @yes block once billing reports the purchase paid, else at the @no block.
	void purchaseBySms(ListEntry sms) {
		ListEntry next;
		if (SmsBilling.purchase(volume)) {
			next = new ListEntry(ACTION_GOTO_PAGE, sms.pageSize);
		} else {
			next = new ListEntry(ACTION_GOTO_PAGE, sms.index);
		}
		clearCurrent(sms);
		runListEntry(next);
	}

	// GET_MONSTER_EVENT: the monster built with the script joins the team and the collection.
	void gainMonster(ListEntry gain) {
		BattleMonster monster = gain.target;
		activeBlocks.addElement(monster);
		unlockFlag(monster.templateIndex);
		clearCurrent(gain);
		LabelItem label = new LabelItem(5, BattleMonster.getMonsterName(monster.templateIndex, this) + "加入队伍", null);
		showMessage(label.label, label);
	}

	// REINIT_SENCE_EVENT: the current scene's scripts load again, so roles, areas and blocks
	// reflect the flags changed so far. The running script ends with the old scene.
	void reloadScene(Entity evt) {
		clearCurrent(evt);
		resetBoard(clickCount);
		advancePage();
	}

	void checkMonster(ListEntry evt) {
		branchTo(evt, hasCreatureWithId(evt.total));
	}

	void checkMonsterLevel(ListEntry evt) {
		branchTo(evt, hasCreatureLevelAtLeast(evt.total));
	}

	// A yes/no test: the script goes on at block pageSize when it holds, else at block index.
	void branchTo(ListEntry evt, boolean holds) {
		ListEntry next = new ListEntry(ACTION_GOTO_PAGE, holds ? evt.pageSize : evt.index);
		clearCurrent(evt);
		runListEntry(next);
	}

	// DEL_ALL_MONSTER_EVENT: the team leaves, and with it the followers that showed its members.
	void dismissTeam(Entity evt) {
		for (int i = 0; i < activeBlocks.size(); i++) {
			removeFollowNpc(((BattleMonster) activeBlocks.elementAt(i)).templateIndex);
		}
		activeBlocks.removeAllElements();
		clearCurrent(evt);
		advancePage();
	}

	// INIT_MONSTER_VIEW: the collection starts over as in a new game, holding only the team.
	void resetCollection(Entity evt) {
		for (int i = 0; i < actionFlags.length; i++) {
			actionFlags[i] = 0;
		}
		for (int i = 0; i < activeBlocks.size(); i++) {
			unlockFlag(((BattleMonster) activeBlocks.elementAt(i)).templateIndex);
		}
		clearCurrent(evt);
		advancePage();
	}

	// GAME_START: random encounters start. A map script without @noAttack (isPaused) sets
	// boardReady = !showHud when it loads; the current map gets the same now.
	void startAdventure(Entity evt) {
		showHud = true;
		if (isPaused) {
			boardReady = !showHud;
		}
		clearCurrent(evt);
		advancePage();
	}

	// BLACKSCREEN_EVENT: state 98 types the text on black (drawScrollText); advanceMode's second
	// key ends it through resume().
	void showBlackScreen(LabelItem text) {
		pendingAction = text;
		textLines = GraphicsUtil.wrapText(text.label, canvas.getWidth() - 20, canvas);
		titleImage = null;
		charIndex = 0;
		lineIndex = 0;
		firstLine = 0;
		menuDepth = 2;
		screenState = 98;
	}

	// REGAME_INIT_DATA: a fresh game as from the title's new game: on the next frame the canvas
	// releases this game and close() sets up the new one.
	void restartGame(Entity evt) {
		clearCurrent(evt);
		canvas.pendingAction = 0;
		screenState = 2;
	}

	// RECOVER_ROLL_EVENT: undoes markLayerCompleted; the owners' records are parsed again.
	void restoreRole(Entity op) {
		String key = "*" + ((ListEntry) op).total + "&";
		int at = completedKey.indexOf(key);
		if (at != -1) {
			completedKey = completedKey.substring(0, at) + completedKey.substring(at + key.length());
		}
		for (int i = 0; i < achievements.size(); i++) {
			RecordTable layer = (RecordTable) achievements.elementAt(i);
			if (layer != null) {
				layer.items = null;
			}
		}
		if (actors != null) {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] != null) {
					actors[i].items = null;
				}
			}
		}
		clearCurrent(op);
		advancePage();
	}

	// RECOVER_MONSTER_EVENT: undoes retireGeneral for the first card of that template.
	void restoreGeneral(Entity item) {
		int monsterID = ((ListEntry) item).total;
		for (int i = 0; i < activeList.size(); i++) {
			BattleMonster b = (BattleMonster) activeList.elementAt(i);
			if (b.templateIndex == monsterID) {
				activeList.removeElement(b);
				activeBlocks.addElement(b);
				break;
			}
		}
		clearCurrent(item);
		advancePage();
	}

	void drawFlashScreen(Graphics g) {
		int oldColor = g.getColor();
		// Black or white is picked at random on each call, which makes the screen flicker.
		if (GraphicsUtil.randomIndex(random, 2) == 0) {
			g.setColor(0, 0, 0);
		} else {
			g.setColor(255, 255, 255);
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// Subtraction binds tighter than >>, so this centers the rectangle. Since it spans the
		// whole canvas, the offset is 0.
		g.fillRect(canvas.getWidth() - width >> 1, canvas.getHeight() - height >> 1, width, height);
		g.setColor(oldColor);
	}

	void onMenuSelect(String selectedItem) {
		// This first chain is separate from the one below. The labels all differ, so still only
		// one action runs per selection.
		if (selectedItem.equals("我的家宅")) {
			openHomeScreen();
		} else if (selectedItem.equals("我的伙伴")) {
			enterResultScreen();
		}
		if (selectedItem.equals("游戏帮助")) {
			MenuScreen.openHelp(canvas);
		} else if (selectedItem.equals("退出游戏")) {
			// Two-step exit: the first call only asks. The exit runs once confirmPending is set.
			if (!confirmPending) {
				showConfirm("是否确定退出游戏？");
			} else {
				confirmPending = false;
				dropMember();
				canvas.pendingAction = 1;
				canvas.pendingScene = 21;
				screenState = 21;
				canvas.updateScene();
			}
		} else if (selectedItem.equals("查看任务")) {
			enterStatsScreen();
		} else if (selectedItem.equals("我的仓库")) {
			openInventory();
		} else if (selectedItem.equals("我的队伍")) {
			pushState(22);
		} else if (selectedItem.equals("收集图鉴")) {
			enterRecordScreen();
		} else if (selectedItem.equals("世界地图")) {
			BigWorldMap.openMap(this, cursorRow, clickCount, BigWorldMap.MODE_VIEW, -1, screenState);
		} else if (selectedItem.equals("游戏存储")) {
			if (!confirmPending) {
				showConfirm("存储游戏将会覆盖之前的进度，是否确定？");
			} else {
				confirmPending = false;
				// The current screen is kept and restored around the save, so the menu stays where
				// it was whatever save changes.
				int tmpScene = screenState;
				boolean saved = (new SaveManager(this, canvas)).save(true);
				screenState = tmpScene;
				showMessage(saved ? "存储完毕" : "存储失败", null);
			}
		} else if (selectedItem.equals("游戏设置")) {
			MenuScreen.openOptions(screenState);
		}
	}

	void handleProgressEvent(ListEntry evt) {
		int threshold = evt.total;
		int nextId = evt.pageSize;
		int fallbackId = evt.index;
		// Integer percentage, truncated: 7 occupied of 9 flags gives 77. An empty actionFlags
		// array makes this divide by zero.
		int progress = countOccupiedCells() * 100 / actionFlags.length;
		ListEntry nextEvent;
		if (progress >= threshold) {
			nextEvent = new ListEntry(ACTION_GOTO_PAGE, nextId);
		} else {
			nextEvent = new ListEntry(ACTION_GOTO_PAGE, fallbackId);
		}
		clearCurrent(evt);
		runListEntry(nextEvent);
	}

	/**
	 * Returns every tile touched by the pixel box as [col, row] pairs, column by column with all
	 * rows of a column together. With 16-pixel tiles, x=20 and w=30 give columns 1 to 3.
	 */
	int[][] computeTileRegion(int x, int y, int w, int h) {
		int startCol = x / TileMap.tileWidth;
		int endCol;
		if (x % TileMap.tileWidth == 0) {
			if (w > TileMap.tileWidth) {
				endCol = w / TileMap.tileWidth + startCol;
			} else {
				endCol = startCol;
			}
		} else {
			endCol = (x + w) / TileMap.tileWidth;
		}
		int startRow = y / TileMap.tileHeight;
		int endRow;
		if (y % TileMap.tileHeight == 0) {
			if (h > TileMap.tileHeight) {
				endRow = h / TileMap.tileHeight + startRow;
			} else {
				endRow = startRow;
			}
		} else {
			endRow = (y + h) / TileMap.tileHeight;
		}
		int[] dims = new int[2];
		// Rows times columns cells, each two ints wide, so the array has exactly as many entries
		// as the loop below fills.
		dims[0] = (endRow - startRow + 1) * (endCol - startCol + 1);
		dims[1] = 2;
		int[][] cells = (int[][]) Array.newInstance(int.class, dims);
		int idx = 0;
		int c = startCol;
		while (true) {
			if (c <= endCol) {
				for (int r = startRow; r <= endRow; ++r) {
					cells[idx][0] = c;
					cells[idx][1] = r;
					++idx;
				}
				++c;
				continue;
			}
			break;
		}
		return cells;
	}

	void cleanupNpcs() {
		if (actors != null && actors.length > 0) {
			for (int i2 = 0; i2 < actors.length; ++i2) {
				PatrolActor patrolActor = (PatrolActor) actors[i2];
				// Only actors below stage 3 update, except on screen state 2, where all of them
				// do.
				if (patrolActor.padding < 3 || screenState == 2) {
					PatrolActor.updateState(patrolActor);
				}
			}
		}
		if (eventList != null) {
			int n = eventList.size();
			for (int m = 0; m < n; ++m) {
				Sprite sprite = (Sprite) eventList.elementAt(m);
			}
		}
	}

	void advanceMode(int id) {
		// A deeper menu first collapses to depth 1. The result only ends when the depth is already
		// 1 or less, and handleKey runs either way.
		if (menuDepth > 1) {
			menuDepth = 1;
		} else {
			resume();
		}
		handleKey(id);
	}

	void buildSpawnPoints(int baseX, int baseY, int width, int height) {
		int y = 0;
		highlightRects = new Vector();
		// One rect for every 10 pixels of height, starting 10 below baseY. Height 55 gives rows at
		// +10 through +40, four rects, and a height under 20 gives none.
		int count = height / 10;
		for (int j2 = 1; j2 < count; ++j2) {
			int x;
			x = GraphicsUtil.randomIndex(random, width) + baseX;
			y = j2 * 10 + baseY;
			int scopeW = GraphicsUtil.randomIndex(random, 20) + 10;
			int scopeH = GraphicsUtil.randomIndex(random, 2) + 2;
			int k4 = GraphicsUtil.randomIndex(random, 10) + 10;
			int l4 = GraphicsUtil.randomIndex(random, 2);
			// Layout: x, y, width, height, then two more random values, kept in this order for
			// whatever reads highlightRects.
			int[] rect = new int[6];
			rect[0] = x;
			rect[1] = y;
			rect[2] = scopeW;
			rect[3] = scopeH;
			rect[4] = k4;
			rect[5] = l4;
			highlightRects.addElement(rect);
		}
	}

	void onToggleFastMode(Entity e) {
		int mode = ((ListEntry) e).total;
		// Only 0 and 1 change the mode. Other values leave it as it was.
		if (mode == 0) {
			dragging = false;
		} else if (mode == 1) {
			dragging = true;
		}
		clearCurrent(e);
		advancePage();
	}

	void drawListScreen(Graphics g) {
		int screenW = canvas.getWidth();
		int charHeight = GameCanvas.smallFont.getHeight();
		if (choices != null) {
			if (menuLabels == null) {
				if (currentMessage == null) {
					return;
				}
				// The wrapped text is cached in a static field and reused until menuLabels is
				// cleared.
				menuLabels = GraphicsUtil.wrapText(currentMessage, screenW - 10, canvas);
			}
			// Text lines plus choices, with 10 pixels of padding above and below. Two lines and
			// two choices at 12-pixel height give 68.
			int textRegionHeight = menuLabels.length * charHeight + 10 + 10 + choices.length * charHeight;
			int infoBoxX = canvas.getWidth() - screenW >> 1;
			int infoBoxY = canvas.getHeight() - textRegionHeight >> 1;
			drawPanel(g, infoBoxX, infoBoxY, screenW, textRegionHeight, 0, 0, 100, -1, -1, 200, 3, 3, true, false, 0);
			int oldColor = g.getColor();
			g.setColor(redLevel, greenLevel, blueLevel);
			int lineY = infoBoxY + 10;
			for (int j1 = 0; j1 < menuLabels.length; ++j1) {
				String lineStr = menuLabels[j1];
				GraphicsUtil.drawClippedShadowText(g, lineStr, canvas.getWidth() - GameCanvas.smallFont.stringWidth(lineStr) >> 1, lineY, redLevel, greenLevel, blueLevel, 14, 18, 0, GameCanvas.smallFont, 0);
				lineY += charHeight;
			}
			++lineY;
			for (int msgY = 0; msgY < choices.length; ++msgY) {
				int textX = canvas.getWidth() - GameCanvas.smallFont.stringWidth(choices[msgY]) >> 1;
				GraphicsUtil.drawOutlinedText(canvas, g, choices[msgY], textX, lineY, 0);
				if (msgY == choiceIndex) {
					// globalTick / 3 % 2 moves the cursor one pixel back and forth every three
					// ticks.
					g.drawImage(fingerImage, textX - 20 + globalTick / 3 % 2, lineY, 0);
				}
				lineY += charHeight;
			}
			g.setColor(oldColor);
		}
	}

	void checkGold(ListEntry evt) {
		int threshold = evt.total;
		int nextId = evt.pageSize;
		int fallbackId = evt.index;
		ListEntry nextEvent;
		// Same branch rule as advanceByRank, with gold as the value being tested.
		if (gold >= threshold) {
			nextEvent = new ListEntry(ACTION_GOTO_PAGE, nextId);
		} else {
			nextEvent = new ListEntry(ACTION_GOTO_PAGE, fallbackId);
		}
		clearCurrent(evt);
		runListEntry(nextEvent);
	}

	void stopMusic() {
		if (paused) {
			musicPlayer.play(0);
		}
	}

	void resetGameState() {
		ListEntry nextEvent = null;
		refreshMapView(false);
		// The saved key code goes back to the player before defaultKeyCode returns to its resting
		// value of -11.
		activeMember.direction = defaultKeyCode;
		defaultKeyCode = -11;
		PatrolActor.updateWalkFrame(activeMember);
		activeDialog = null;
		if (topPanel != null) {
			AnimationData.unload(topPanel);
		}
		topPanel = null;
		if (bottomPanel != null) {
			AnimationData.unload(bottomPanel);
		}
		bottomPanel = null;
		if (backdropTile != null) {
			AnimationData.unload(backdropTile);
		}
		backdropTile = null;
		System.gc();
		if (paused) {
			musicPlayer.play(0);
		}
		visible = true;
		if (buttonList != null) {
			for (int i = 0; i < buttonList.length; ++i) {
				buttonList[i] = null;
			}
		}
		buttonList = null;
		effectList.removeAllElements();
		System.gc();
		int j = allyUnits.size();
		for (int i = 0; i < j; ++i) {
			BattleMonster ally = (BattleMonster) allyUnits.elementAt(i);
			if (ally != null && ally.statusSkill != null) {
				ally.statusSkill = null;
				BattleMonster.refreshStats(ally);
			}
			int n = ally.pendingSkills.size();
			BattleMonster target = null;
			// Each pending entry is {templateIndex, sbid}. It is matched against activeBlocks, and
			// target stays null when nothing matches.
			for (int i2 = 0; i2 < n; ++i2) {
				int[] values = (int[]) ally.pendingSkills.elementAt(i2);
				int templateId = values[0];
				int sbid = values[1];
				int m = 0;
				while (m < activeBlocks.size()) {
					target = (BattleMonster) activeBlocks.elementAt(m);
					if (target.templateIndex == templateId && target.sbid == sbid) {
						break;
					}
					m++;
					target = null;
				}
				if (target != null && target.buffSkill != null) {
					target.buffSkill = null;
					BattleMonster.refreshStats(target);
				}
			}
		}
		allyUnits.removeAllElements();
		dirtyUnits.removeAllElements();
		System.gc();
		commandIconsImage = null;
		cloudImage = null;
		commandMenuImage = null;
		markerImage = null;
		footerImage = null;
		aliveIconImage = null;
		System.gc();
		ItemTable.clearCache();
		doNothing();
		System.gc();
		BattleMonster.releaseAllImages();
		StatusEffect.releaseAnimations();
		System.gc();
		for (int i = 0; i < leftButtons.length; ++i) {
			if (leftButtons[i] != null) {
				leftButtons[i].statusSkill = null;
				BattleMonster.refreshStats(leftButtons[i]);
				leftButtons[i] = null;
			}
		}
		for (int i = 0; i < enemyUnits.length; ++i) {
			enemyUnits[i] = null;
		}
		System.gc();
		frameImage = null;
		if (leftPanel != null) {
			AnimationData.unload(leftPanel);
		}
		leftPanel = null;
		System.gc();
		if (rightPanel != null) {
			AnimationData.unload(rightPanel);
		}
		rightPanel = null;
		System.gc();
		cloudImage = null;
		commandCursorImage = null;
		panelImage = null;
		System.gc();
		overlayImage = null;
		cellStates = null;
		background = null;
		cellFlags = null;
		System.gc();
		if (activeBlock != null && activeBlock.moveRoute != null) {
			activeBlock.moveRoute.dispose();
			activeBlock.moveRoute = null;
		}
		activeBlock = null;
		System.gc();
		if (otherUnit != null && otherUnit.moveRoute != null) {
			otherUnit.moveRoute.dispose();
			otherUnit.moveRoute = null;
		}
		otherUnit = null;
		System.gc();
		// A won fight continues the script through event 37, using gridX from state 31 or
		// pendingScreenB from state 32. Otherwise the screen goes back to the one saved in
		// barLength.
		if (gameWon) {
			if (screenState == 31) {
				nextEvent = new ListEntry(ACTION_GOTO_PAGE, gridX);
			} else if (screenState == 32) {
				nextEvent = new ListEntry(ACTION_GOTO_PAGE, pendingScreenB);
			}
			dispatchEvent(nextEvent);
		} else {
			screenState = barLength;
			onScreenEntered();
		}
		// Cleared last, so the next reset starts from a lost-or-neutral result.
		gameWon = false;
	}

	void onScreenEntered() {
	}

	void openHomeScreen() {
		// Old resources are released before the home screen is built on top of this one.
		releaseResources(true);
		releaseSprites();
		String key = String.valueOf(String.valueOf(screenState)).concat("@" + 0);
		history.addElement(key);
		backdrop = new HomeScreen(instance);
		// The player's key code is kept so it can be restored on return.
		backdrop.savedDirection = instance.activeMember.direction;
		screenState = 109;
	}

	void resetListSelection() {
		listSelection = 0;
		goBack();
	}

	void clearRound() {
		choiceImages = null;
		inputBuffer = "";
		choiceIds = null;
		goBack();
	}

	void openUnitMenu() {
		String lastState = String.valueOf(String.valueOf(screenState)).concat("@" + 0);
		history.addElement(lastState);
		activeMonster = (BattleMonster) activeBlocks.elementAt(listSelection);
		ItemTable targetItem = itemSelection.selectedItem;
		BattleMonster target = this.activeMonster;
		Vector availableMenu = new Vector();
		menuItems = null;
		menuCursor = 0;
		// Counts the confirms of one give-for-use (handleMessageBoxKey), so a skill book asks before replacing.
		phase = 0;
		// Forging and giving for use are mutually exclusive. Status and cancel always come last.
		if (ItemTable.isForgingStone(targetItem.index, this)) {
			availableMenu.addElement("锻造装备");
		} else if (canUseSkill(target, targetItem)) {
			availableMenu.addElement("给予使用");
		}
		availableMenu.addElement("状态属性");
		availableMenu.addElement("取消");
		menuItems = new String[availableMenu.size()];
		availableMenu.copyInto(menuItems);
		availableMenu.removeAllElements();
		screenState = 30;
	}

	void openEquipMenu() {
		String lastState = String.valueOf(String.valueOf(screenState)).concat("@" + 0);
		history.addElement(lastState);
		activeMonster = (BattleMonster) activeBlocks.elementAt(listSelection);
		ItemTable targetItem = itemSelection.selectedItem;
		BattleMonster target = this.activeMonster;
		Vector availableMenu = new Vector();
		menuItems = null;
		menuCursor = 0;
		// Give-equipment is offered only when canSummon allows it for this member and item.
		if (canSummon(target, targetItem)) {
			availableMenu.addElement("给予装备");
		}
		availableMenu.addElement("状态属性");
		availableMenu.addElement("取消");
		menuItems = new String[availableMenu.size()];
		availableMenu.copyInto(menuItems);
		availableMenu.removeAllElements();
		screenState = 29;
	}

	void handleMenuChoice() {
		// 根据当前光标位置取出菜单项文本
		String selectedMenu = menuItems[menuCursor];
		// Labels are matched by exact text, so they must stay identical to the strings added in
		// openUnitMenu and openEquipMenu.
		if (selectedMenu.equals("状态属性")) {
			openTrade(activeMonster);

		} else if (selectedMenu.equals("取消")) {
			clearRound();
		} else if (selectedMenu.equals("给予使用")) {
			if (confirmPending == false) { // 显示是否确认使用物品的确认框
				int chooseType = ItemTable.getSubIndex(itemSelection.selectedItem.index, this);
				if (chooseType == 1) {
					showConfirm("是否确定让 " + instance.cardName(activeMonster, true) + " 学习 "
							+ ItemTable.getDisplayName(itemSelection.selectedItem, itemSelection.selectedItem.index, this)
							+ " ?");
				} else {
					showConfirm("是否确定对 " + instance.cardName(activeMonster, true) + " 使用 "
							+ ItemTable.getDisplayName(itemSelection.selectedItem, itemSelection.selectedItem.index, this)
							+ " ?");
				}

			} else {
				confirmPending = false;
				int itemRealIndex = itemSelection.selectedItem.index;
				int subType = ItemTable.getSubIndex(itemRealIndex, this);

				if (subType == 1) { // 学习技能
					if (activeMonster.skillCount == 1) {
						int needToBeReplaced = activeMonster.skillSlots[0][0];
						// A skill item's index is offset by sellLimit. If sellLimit were 100, item
						// 105 would teach skill 5.
						int newIndex = itemRealIndex - ItemTable.sellLimit * 1;
						// With only one skill slot, phase 1 asks again before the single existing
						// skill is overwritten. Any other phase replaces it at once.
						if (phase == 1) {
							showConfirm("是否确定将 " + cardName(activeMonster, true) + " 的特技 "
									+ Wave.getWaveHint(needToBeReplaced, this) + " 替换成 "
									+ Wave.getWaveHint(newIndex, this));
						} else {
							activeMonster.skillSlots[0][0] = newIndex;
							activeMonster.skillSlots[0][1] = 1;
							activeMonster.skillSlots[0][2] = 0;
							goBack();
							goBack();
							if (decayItem(itemSelection.selectedItem)) {
								// The last item of this kind was used up, so the list returns to
								// its first mode and clears the cursor and description.
								if (slotsFor(ItemTable.getSubIndex(itemSelection.selectedItem.index, this)).size() <= 0) {
									itemSelection.goBack();
									itemSelection.mode = 0;
									itemSelection.itemIndex = 0;
									itemSelection.wrappedLines = null;
								} else {
									// More items of this kind remain, so the cursor steps back one
									// and is clamped at 0. This keeps it on a valid entry after
									// the used one is gone.
									itemSelection.itemIndex--;
									if (itemSelection.itemIndex < 0)
										itemSelection.itemIndex = 0;
									itemSelection.goBack();
								}
							}
							phase = 0;
							showMessage("替换完成", null);
						}
					} else {
						learnSkill(itemRealIndex);
					}
				} else {
					ItemTable.useWith(itemSelection.selectedItem, this, activeMonster);
					if (decayItem(itemSelection.selectedItem)) {
						if (slotsFor(ItemTable.getSubIndex(itemSelection.selectedItem.index, this)).size() <= 0) {
							itemSelection.goBack();
							itemSelection.mode = 0;
							itemSelection.itemIndex = 0;
							itemSelection.wrappedLines = null;
						} else {
							itemSelection.itemIndex--;
							if (itemSelection.itemIndex < 0)
								itemSelection.itemIndex = 0;
							itemSelection.goBack();
						}
					}
					clearRound();
					resetListSelection();
				}
			}
		} else if (selectedMenu.equals("给予装备")) {
			ItemTable curTs = itemSelection.selectedItem;
			int type = ItemTable.getSubIndex(curTs.index, this);
			ItemTable oldTs = null;
			// Items that pass isSoldOut go in the weapon slot. Others go in the armor slot that
			// findSlot picks for their sub type.
			if (ItemTable.isSoldOut(curTs.index, this)) {
				oldTs = activeMonster.equipWeapon;
			} else {
				oldTs = activeMonster.equipArmor[BattleMonster.findSlot(activeMonster, type)];
			}
			String msg = "是否确定 为 " + cardName(activeMonster, true) + " 装备 "
					+ ItemTable.getDisplayName(curTs, curTs.index, this) + " ?";
			if (oldTs != null) {
				msg += " 将替换原先已有装备";
			}
			if (confirmPending == false) { // 显示是否确认装备的确认框
				showConfirm(msg);
			} else {
				itemSelection.wrappedLines = null;
				confirmPending = false;
				equipSkill(activeMonster, itemSelection.selectedItem);
				// Counted after equipping and before the round is cleared, so the count reflects
				// the item that was just given away.
				int genCnt = slotsFor(ItemTable.getSubIndex(itemSelection.selectedItem.index, this)).size();
				clearRound();
				resetListSelection();
				if (genCnt <= 0) {
					itemSelection.goBack();
					itemSelection.mode = 0;
					itemSelection.itemIndex = 0;
					itemSelection.wrappedLines = null;
				} else {
					itemSelection.itemIndex--;
					if (itemSelection.itemIndex < 0) {
						itemSelection.itemIndex = 0;
					}
					itemSelection.goBack();
				}
				showMessage("已经装备完毕", null);
			}
		}
	}
	/**
	 * activeBlocks holds the cards in order. The first cardLimit are main generals and the rest are
	 * deputies, each recorded as a {templateIndex, sbid} pair in its main general's pendingSkills.
	 */
   static Image m_uparrow = null;
   int selectXCoor;
   int selectYCoor;
   int bottomMargin = 65;
   Image dialogImage = null;
   Vector activeList = new Vector<>();
   Vector doneKeys = new Vector<>();
   
   void appointDeputy() {
      // Entries below cardLimit are main generals and can never be chosen as deputies.
      if(this.listSelection < cardLimit) {
         showMessage("“主将”不能被设置成副将，请重新选择。", null);
      } else {
         BattleMonster game = (BattleMonster)this.activeBlocks.elementAt(this.listSelection);
         int gameID = 0;
         int gameSbid = 0;
         int deputyIndex = this.focusButton.pendingSkills.size();
         if(deputyIndex >= maxDeputies) {
            showMessage(String.valueOf(String.valueOf((new StringBuffer("“")).append(cardName(this.focusButton, true)).append("”副将数量已达最大上限"))), null);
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
               showMessage(String.valueOf(String.valueOf((new StringBuffer("“")).append(cardName(game, true)).append("”已是“").append(cardName(this.focusButton, true)).append("”的副将。"))), null);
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
               showMessage("副将设置成功!", null);
            }
         }
      }
   }
      
   int distanceY(int ax,int ay,int bx,int by) {
     
      int dis=0;
      if (ay < by || ay > by) {
         // Returns |ay - by|: 3 and 7 give 4, and equal values give 0.
         dis += Math.abs(ay - by);
      }
      return dis;
   }

   void processCommand() {
      String option = menuItems[menuCursor];
      String linkUrl = null;
      boolean isSoldier = false;
      boolean flag = true;
      if(option.equals("设置副将")) {
         this.focusButton = (BattleMonster)this.activeBlocks.elementAt(this.listSelection);
         menuCursor = 0;
         selectedIndex = 0;
         menuItems = null;
         goBack();
      } else if(option.equals("状态属性")) {
         this.openTrade((BattleMonster)this.activeBlocks.elementAt(this.listSelection));
      } else if(option.equals("选中换位") || option.equals("选中")) {
         BattleMonster target;
         if(this.exitButton == null) {
            this.exitButton = (BattleMonster)this.activeBlocks.elementAt(this.listSelection);
         } else {
            target = (BattleMonster)this.activeBlocks.elementAt(this.listSelection);
            int soccerTeam = this.activeBlocks.indexOf(this.exitButton);
            int activeTeam = this.listSelection;
            int path;
            // Only the first three positions are tied to PatrolActor entries by bufferSize. A card
            // leaving that range hands its actor's index to a queued message for the card coming
            // in.
            if(soccerTeam < 3 && activeTeam >= 3) {
               path = 0;

               while(true) {
                  if(path < this.aiSnakes.size()) {
                     if(((PatrolActor)this.aiSnakes.elementAt(path)).bufferSize != this.exitButton.templateIndex) {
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
                     if(((PatrolActor)this.aiSnakes.elementAt(path)).bufferSize != target.templateIndex) {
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
                  if(actor.bufferSize == this.exitButton.templateIndex) {
                     pos = n;
                  } else if(actor.bufferSize == target.templateIndex) {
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
         goBack();
         if(linkUrl != null) {
            showMessage(String.valueOf(String.valueOf((new StringBuffer("“")).append(linkUrl).append("”的队伍已解散！"))), null);
         }
      } else if(option.equals("抛弃")) {
         if(this.activeBlocks.size() <= 1) {
            showMessage("已经是您的最后一位战士，不能继续抛弃", null);
         } else {
            BattleMonster game = (BattleMonster)this.activeBlocks.elementAt(this.listSelection);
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
            if(this.listSelection > 4) {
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
            // bufferSize.
            if(this.listSelection < 3) {
               for(int k = 0; k < this.aiSnakes.size(); ++k) {
                  if(((PatrolActor)this.aiSnakes.elementAt(k)).bufferSize == game.templateIndex) {
                     this.aiSnakes.removeElementAt(k);
                     break;
                  }
               }
            }

            menuCursor = 0;
            selectedIndex = 0;
            menuItems = null;
            goBack();
            // The selection moves up one row and is held at 0.
            --this.listSelection;
            if(this.listSelection <= 0) {
               this.listSelection = 0;
            }

            if(isSoldier || flag) {
               // With a team message, two notices are queued in order: the team message first,
               // then the discard notice.
               for(int index = 0; index < 2; ++index) {
                  if(index == 0) {
                     String message;
                     if(isSoldier) {
                        message = String.valueOf(String.valueOf((new StringBuffer("“")).append(BattleMonster.getMonsterName(game.templateIndex, instance)).append("”").append("脱离“").append(BattleMonster.getMonsterName(leader.templateIndex, instance)).append("”的队伍")));
                        showMessage(message, null);
                     } else if(flag) {
                        message = String.valueOf(String.valueOf((new StringBuffer("“")).append(BattleMonster.getMonsterName(game.templateIndex, instance)).append("”").append("的队伍已解散")));
                        showMessage(message, null);
                     }
                  } else {
                     showMessage("已经抛弃", null);
                  }
               }
            } else {
               showMessage("已经抛弃", null);
            }
         }
      } else if(option.equals("取消选中")) {
         this.exitButton = null;
         menuCursor = 0;
         selectedIndex = 0;
         menuItems = null;
         goBack();
      } else if(option.equals("取消")) {
         menuCursor = 0;
         selectedIndex = 0;
         menuItems = null;
         goBack();
      }

   }

   void handleProgressKey(int keyCode) {
      switch(keyCode) {
      case KeyCodes.KEY_RIGHT_SOFT:
         this.listSelection = 0;
         goBack();
         break;
      case KeyCodes.KEY_LEFT_SOFT:
      case KeyCodes.KEY_FIRE:
      // Movement wraps around actionFlags in both directions.
      case KeyCodes.DIGIT_5:
         // A dialog opens only for entries whose action flag is nonzero.
         if(this.actionFlags[this.listSelection] != 0) {
            openDialog(this.listSelection, null);
         }
         break;
      case KeyCodes.KEY_DOWN:
      case KeyCodes.DIGIT_8:
         ++this.listSelection;
         if(this.listSelection >= this.actionFlags.length) {
            this.listSelection = 0;
         }
         break;
      case KeyCodes.KEY_UP:
      case KeyCodes.DIGIT_2:
         --this.listSelection;
         if(this.listSelection < 0) {
            this.listSelection = this.actionFlags.length - 1;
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

   void drawMenuList(Graphics g) {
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

      String rowText;
      String deputyOfText;
      String roleText;
      if (len > 0) {
         // number of rows that fit into the list
         int tick = (cardListHeight - itemH) / itemH;
         int oy;
         int my;
         int itemSpacing=itemH;
         // When the selection passes the visible rows, the window scrolls so the selected row is
         // the last one: with 13 rows and selection 15, rows 3 to 15 are drawn.
         if (listSelection < tick) {
            oy = 0;
            my = tick < len ? tick : len;
         } else {
            oy = listSelection - (tick - 1);
            my = oy + tick < len ? oy + tick : len;
         }
         int fy = 15;
         int py = fy-itemSpacing;
         // counts the party members drawn so far
         int index=oy;
         for (int i = oy; i < my; ++i) {
            py += itemSpacing;
            BattleMonster monster = (BattleMonster) activeBlocks.elementAt(i);

            rowText = cardName(monster, true);
            rowText += " LV:" + monster.turnCount;
            if (!isInParty(monster)) {
            	if (exitButton==monster) {
                  g.setColor(255, 255, 0);
                  GraphicsUtil.drawShadowText(g, rowText, mx + 16, py , 0xffff00, (0x414101), 0);
            	}
            	else {
	               g.setColor(0xc8, 0xc8, 0xc8);
	               GraphicsUtil.drawShadowText(g, rowText, mx + 16, py, 0xC8C8C8, (0x3b3b3b), 0);
            	}
            }
            else {
            	if (exitButton==monster) {
                  g.setColor(255, 255, 0);
                  GraphicsUtil.drawShadowText(g, rowText, mx + 16, py , 0xffff00, (0x414101), 0);
            	}
            	else if (index<cardLimit) {
                  g.setColor(255, 0, 0);
                  GraphicsUtil.drawShadowText(g, rowText, mx + 16, py , 0xff0000, (0x420101), 0);
            	}
            	else {
                  g.setColor(255, 255, 255);
                  GraphicsUtil.drawShadowText(g, rowText, mx + 16, py , 0xffffff, (0x141414), 0);
            	}
               
               if (this.listSelection == i && screenState == 22) {
                  // globalTick/6%2*3 alternates between 0 and 3, moving the cursor 3 pixels every 6
                  // ticks.
                  g.drawImage(this.fingerImage, mx + 6 + 4 + globalTick / 6 % 2 * 3, (itemSpacing - this.fingerImage.getHeight()) / 2 + py, 0);
               }
               ++index;
            }

            if (i < cardLimit) {
               roleText = "主将";
            } else {
               roleText = "副将";
            }
            if (i < cardLimit)
               GraphicsUtil.drawShadowText(g, roleText, canvas.getWidth()-pnlx
                  - 9 - GameCanvas.smallFont.stringWidth(roleText) - 7
                  , py, 0xff0000, (0x420101), 0);
            else
               GraphicsUtil.drawShadowText(g, roleText, canvas.getWidth()-pnlx
                  - 9 - GameCanvas.smallFont.stringWidth(roleText) - 7
                  , py, 0xffffff, (0x141414), 0);
            
         }

         // Frame 0 of m_uparrow marks rows hidden above and frame 1 marks rows hidden below.
         if (oy > 0) {
            GraphicsUtil.drawSpriteCell(canvas,g, m_uparrow, (canvas.getWidth() - 14) >> 1, -4 - globalTick / 6 % 2 * 2,
               14, 8, 0);
         }
         if (my < len) {
            GraphicsUtil.drawSpriteCell(canvas,g, m_uparrow, ( canvas.getWidth() - 14) >> 1,
               cardListHeight + 2 - globalTick / 6 % 2 * 2, 14, 8, 1);
         }
      } else {
         rowText = "无战士";
         GraphicsUtil.drawOutlinedText(canvas, g, rowText, (pnlw - GameCanvas.smallFont.stringWidth(rowText)>>1)+pnlx, 22, 0);
         g.setColor(col);
         this.drawCornerIcons(g, true, true);
         return;
      }
      BattleMonster monster;
      int index;
      int group;
      monster = (BattleMonster) activeBlocks.elementAt(listSelection);
      deputyOfText = null;
      // A deputy row names the main general whose pendingSkills hold its pair.
      if(this.listSelection >= cardLimit) {
         // find the main general this deputy belongs to
         for(int i = 0; i < cardLimit; ++i) {
            BattleMonster byEvent = (BattleMonster)this.activeBlocks.elementAt(i);
            int count = byEvent.pendingSkills.size();

            for(index = 0; index < count; ++index) {
               int[] entry = (int[])byEvent.pendingSkills.elementAt(index);
               group = entry[0];
               int sbid = entry[1];
               if(monster.templateIndex == group && monster.sbid == sbid) {
                  deputyOfText = String.valueOf(String.valueOf((new StringBuffer("是“")).append(cardName(byEvent, true)).append("”副将")));
                  break;
               }
            }
         }
      }

      this.drawCharacterInfo(g, monster, -1, deputyOfText);
      g.setColor(col);
      this.drawCornerIcons(g, true, true);
   }
   
   void setCursor( ListEntry item) {
      selectXCoor = item.pageSize;
      selectYCoor = item.index;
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

      int matchIndex = -1;
      int size = doneKeys.size();
      for (int i=0; i<size;i++) {
         String k = (String) doneKeys.elementAt(i);
         // Keys are stored as "pageSize&index", for example pageSize 12 and index 3 give "12&3".
         // Only the first match is removed.
         if (k.equals(key + "&" + index)) {
            matchIndex = i;
            break;
         }
      }
      if (matchIndex != -1)
         doneKeys.removeElementAt(matchIndex);
      clearCurrent(item);
      advancePage();
   }

   void drawMenu(Graphics g) {
      if (screenState == 29 || screenState == 30)
         drawHeroList(g);
      else
         this.drawMenuList(g);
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
         event = new ListEntry(ACTION_GOTO_PAGE, data);
      else
         event = new ListEntry(ACTION_GOTO_PAGE, index);
      
      clearCurrent(sl);
      runListEntry(event);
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
            if (chatCharCount != curLen || nextState <= 99) {
               // A nextState of 99 finishes the current line at once and moves to the next one.
               // After the last line the PatrolActor wait is released, and the page advances if an
               // action is pending.
               if (this.nextState == 99) {
                  this.chatCharCount = curLen;
                  this.nextState = 0;
                  if (chatCharCount >= curLen) {
                     ++chatLine;
                     chatCharCount = 0;
                     if (chatLine >= chatLines.length) {
                        chatLines = null;
                        if (currentDialog != null) {
                           PatrolActor.setWaitLimit(currentDialog, -1);
                        }

                        if (pendingAction != null) {
                           clearCurrent(pendingAction);
                           currentDialog = null;
                           cachedImage = null;
                           advancePage();
                        } else {
                           cachedImage = null;
                           goBack();
                        }
                     }
                  }

                  return;
               }

               // From 75 up to 98 the whole line is shown and held until nextState becomes 99.
               if (this.nextState >= 75) {
                  chatCharCount = curLen;

                  return;
               }
            }

            // reveal one more character every four ticks
            ++this.nextState;
            if(this.nextState >= 4) {
               this.nextState = 0;
               ++this.chatCharCount;
               if(this.chatCharCount > curLen) {
                  --this.chatCharCount;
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
            PatrolActor.setWaitLimit(currentDialog, -1);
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
	/**
	 * Screen for the collection, hero, task and story views. The advanceBy* handlers replace the
	 * current op with an ACTION_GOTO_PAGE op whose target depends on a test.
	 */
    static final int HEADER_H = 34;
    static final int SCROLL_ARROW_W = 14;
    static final int SCROLL_ARROW_H = 8;
    /**
     * Marker value for bestValue meaning the message timer has just been reset.
     */
    static final int minValue = 999;
    static final String pushEvent = "@";
    static final int ACTION_GOTO_PAGE = 37;
    static final int MENU_NEXT = 4;
    static int dirFlag = 1;
    boolean autoMove = false;
    int stateValue = 0;
    /**
     * Holds one slot per party member, so its length is always levelLimit.
     */
    BattleMonster[] leftButtons = new BattleMonster[levelLimit];
    int menuPage = 0;
    String completedKey = "";

    /**
     * Line-up view with the completion percentage in the header. actionFlags needs at least
     * monsterTable.length entries, because row i reads actionFlags[i].
     */
    void drawProgress(Graphics g) {
        int c = g.getColor();
        drawCheckerboard(g);
        g.setColor(255, 255, 255);
        int fHei = GameCanvas.smallFont.getHeight();
        drawPanel(g, 0, 0, canvas.getWidth(), HEADER_H, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        String str = new StringBuffer("当前图鉴完成度")
                .append(countOccupiedCells() * 100 / actionFlags.length)
                .append("%").toString();
        GraphicsUtil.drawClippedShadowText(g, str, (canvas.getWidth() - GameCanvas.smallFont.stringWidth(str)) / 2, (HEADER_H - fHei) / 2,
                169, 212, 251, 2, 42, 80, GameCanvas.smallFont, 0);
        int pW = canvas.getWidth() - 20;
        int pH = canvas.getHeight() / 3 * 2 + 20;
        int pX = (canvas.getWidth() - pW) / 2;
        int pY = (canvas.getHeight() - pH) / 3 * 2;
        drawPanel(g, pX, pY, pW, pH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        int len = BattleMonster.monsterTable.length;
        // Number of text rows that fit in the panel. With pH 220 and fHei 16, 13 rows show.
        int dRec = pH / fHei;
        int startRec;
        int endRec;
        // The view starts at row 0 until the cursor passes the last visible row. After that the
        // cursor stays on the bottom row: with dRec 10 and listSelection 14, rows 5 to 14 are
        // drawn. endRec is then capped at len.
        if (listSelection < dRec) {
            startRec = 0;
            endRec = listSelection;
            if (startRec + dRec < len) {
                endRec = startRec + dRec;
            } else {
                endRec = len;
            }
        } else {
            startRec = (listSelection - (dRec - 1));
            endRec = (dRec - 1);
            if ((startRec + dRec) < len) {
                endRec = (startRec + dRec);
            } else {
                endRec = len;
            }
        }
        int dy = (pY + 8);
        for (int i = startRec; i < endRec; i++) {
            if (listSelection == i) {
                // globalTick / 6 % 2 flips between 0 and 1 every 6 ticks, so the cursor sways by 3
                // px.
                g.drawImage(fingerImage, pX + (globalTick / 6 % 2) * 3, dy + (fHei - fingerImage.getHeight()) / 2, 0);
            }
            String s1 = new StringBuffer(String.valueOf(i + 1)).append(":").toString();
            // A zero flag marks an entry not yet met. Its name is hidden.
            if (actionFlags[i] == 0) {
                g.setColor(255, 255, 255);
                s1 = new StringBuffer(s1).append("??未知??").toString();
                GraphicsUtil.drawClippedShadowText(g, s1, (pW - GameCanvas.smallFont.stringWidth(s1)) / 2 + (pX + 3), dy, 255, 255, 255,
                        3, 65, 123, GameCanvas.smallFont, 0);
            } else {
                g.setColor(255, 0, 0);
                s1 = new StringBuffer(s1)
                        .append(String.valueOf(BattleMonster.getMonsterName(i, this))).toString();
                GraphicsUtil.drawClippedShadowText(g, s1, (pW - GameCanvas.smallFont.stringWidth(s1))
                        / 2 + (pX + 3), dy, 255, 0, 0, 64, 0, 0, GameCanvas.smallFont, 0);
            }
            dy += fHei;
        }
        // Up and down arrows appear only when rows are hidden above or below the window. ">> 1"
        // binds looser than "-", so the arrow is centred.
        if (startRec > 0) {
            GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, canvas.getWidth() - SCROLL_ARROW_W >> 1,
                    pY - 6 - (globalTick / 6 % 2) * 2, SCROLL_ARROW_W, SCROLL_ARROW_H, 0);
        }
        if (endRec < len) {
            GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage, canvas.getWidth() - SCROLL_ARROW_W >> 1,
                    pY + (pH - (globalTick / 6 % 2) * 2), SCROLL_ARROW_W, SCROLL_ARROW_H, 1);
        }
        g.setColor(c);
        drawCornerIcons(g, true, true);
    }

    /**
     * Jumps to page pageSize if activeBlocks holds at least total entries, else to page index. The
     * current op is cleared before the jump runs.
     */
    void advanceTask(ListEntry op) {
        int minCount = op.total;
        int passPage = op.pageSize;
        int failPage = op.index;
        ListEntry nOp = activeBlocks.size() >= minCount ? new ListEntry(ACTION_GOTO_PAGE, passPage)
                : new ListEntry(ACTION_GOTO_PAGE, failPage);
        clearCurrent(op);
        runListEntry(nOp);
    }

    // True only for a living monster that is not yet placed in leftButtons.
    boolean isInParty(BattleMonster mon) {
        boolean flag = false;
        if (mon != null && mon.isAlive) {
            int len = leftButtons.length;
            for (int i = 0; i < len; i++) {
                if (mon == leftButtons[i]) {
                    return flag;
                }
            }
            flag = true;
        }
        return flag;
    }

    int countLearned(BattleMonster mon) {
        int count = 0;
        for (int i = 0; i < mon.skillSlots.length; i++) {
            // A first column of -1 marks an empty skill slot.
            if (mon.skillSlots[i][0] != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * When a queued op exists (set by queueBattle), the script goes on past it. Otherwise the
     * screen is popped.
     */
    void resume() {
        if (pendingAction != null) {
            clearCurrent(pendingAction);
            advancePage();
        } else {
            goBack();
        }
    }

    /**
     * Records the key "pageSize&index" (pageSize 3, index 7 gives "3&7") at most once, then moves
     * the script on.
     */
    void recordVisitedKey(Entity op) {
        int pageSize = ((ListEntry) op).pageSize;
        int index = ((ListEntry) op).index;
        boolean contain = false;
        int len = doneKeys.size();
        for (int i = 0; i < len; i++) {
            if ((((String) doneKeys.elementAt(i)))
                    .equals(String.valueOf(String.valueOf(new StringBuffer("").append(pageSize).append("&").append(index))))) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            doneKeys.addElement(String.valueOf(String.valueOf(new StringBuffer("").append(pageSize).append("&")
                    .append(index))));
        }
        clearCurrent(op);
        advancePage();
    }

    /** Renders the hero list and the selected hero's equipment. */
    void drawHeroList(Graphics g) {
        drawCheckerboard(g);
        int c = g.getColor();
        int dx = 0;
        int dy = 0;
        g.setColor(255, 255, 255);
        int fontHei = GameCanvas.smallFont.getHeight();
        int len = activeBlocks.size();
        // bottom panel shows the selected hero's equipment
        int infoH = fontHei * 3 + 5;
        int listH = canvas.getHeight() - infoH - 5;
        int pw = canvas.getWidth() - 20;
        int px = (canvas.getWidth() - pw) / 2;
        drawPanel(g, px, 2, pw, listH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        int startRec, endRec;
        // Uses the same window rule as drawProgress, driven by listSelection.
        if (len > 0) {
            int dRec = listH / fontHei;
            if (listSelection < dRec) {
                startRec = 0;
                endRec = listSelection;
                if (startRec + dRec < len) {
                    endRec = startRec + dRec;
                } else {
                    endRec = len;
                }
            } else {
                startRec = (listSelection - (dRec - 1));
                endRec = (dRec - 1);
                if ((startRec + dRec) < len) {
                    endRec = (startRec + dRec);
                } else {
                    endRec = len;
                }
            }
            dy = 12;
            for (int i = startRec; i < endRec; i++) {
                BattleMonster mon = (BattleMonster) activeBlocks.elementAt(i);
                // The cursor shows only in screen states 27 and 28.
                if (listSelection == i && (screenState == 27 || screenState == 28)) {
                    g.drawImage(fingerImage, px + (globalTick / 6 % 2) * 3, dy + (fontHei - fingerImage.getHeight()) / 2, 0);
                }
                String rowText = String.valueOf(cardName(mon, true));
                rowText = new StringBuffer(String.valueOf(rowText)).append(" LV:").append(mon.turnCount).toString();
                g.setColor(255, 255, 255);
                GraphicsUtil.drawOutlinedText(canvas, g, rowText, px + 6 + 12, dy, 0);
                if (itemSelection != null) {
                    int ptId = itemSelection.selectedItem.index;
                    String fitText = "";
                    ItemTable.getSubIndex(ptId, this);
                    // An item flagged by isSoldOut fits only a hero whose bonus stat equals the
                    // item's sub index, or is -1. Any other equippable item always fits.
                    if (ItemTable.isEquippable(ptId, this)) {
                        if (ItemTable.isSoldOut(ptId, this)) {
                            if (BattleMonster.getMonsterBonusStat(mon.templateIndex, this) == ItemTable
                                    .getSubIndex(ptId, this)
                                    || BattleMonster.getMonsterBonusStat(mon.templateIndex, this) == -1) {
                                fitText = "可以装";
                            } else {
                                fitText = "无法装";
                            }
                        } else {
                            fitText = "可以装";
                        }
                        g.setColor(255, 255, 255);
                        GraphicsUtil.drawOutlinedText(canvas, g, fitText, px + 6 + 14
                                + GameCanvas.smallFont.stringWidth(rowText), dy, 0);
                    }
                }
                dy += fontHei;
            }
            if (startRec > 0) {
                GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage,
                        canvas.getWidth() - 14 >> 1, -4 - (globalTick / 6 % 2) * 2, 14, 8, 0);
            }
            if (endRec < len) {
                GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage,
                        canvas.getWidth() - 14 >> 1, 2 + listH - (globalTick / 6 % 2) * 2, 14, 8, 1);
            }
        } else {
            GraphicsUtil.drawOutlinedText(canvas, g, "无战士", ((pw - GameCanvas.smallFont.stringWidth("无战士")) >> 1) + px, 22, 0);
        }
        dx = 0;
        dy = canvas.getHeight() - infoH;
        drawPanel(g, dx, dy, canvas.getWidth(), infoH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        // With entries present, listSelection must lie below activeBlocks.size() for this lookup.
        if (len > 0) {
            dy += 10;
            BattleMonster mon = (BattleMonster) activeBlocks.elementAt(listSelection);
            g.setColor(255, 255, 255);
            GraphicsUtil.drawOutlinedText(canvas, g, "武器：", dx + 6 + 10, dy, 0);
            dx += 6 + 10 + 5 + GameCanvas.smallFont.stringWidth("武器:");
            if (mon.equipWeapon != null) {
                GraphicsUtil.drawSpriteCell(canvas, g, ItemTable.getRecord(
                        mon.equipWeapon.index, this), dx, dy, 16, 16, ItemTable
                        .getIconIndex(mon.equipWeapon.index, this));
                g.drawImage(instance.backBuffer, dx, dy, 0);
                dx += 18;
                int[] transTileArray = ItemTable.getNameColor(mon.equipWeapon.index, this);
                g.setColor(transTileArray[0], transTileArray[1], transTileArray[2]);
                GraphicsUtil.drawOutlinedText(canvas, g, ItemTable.getDisplayName(mon.equipWeapon,
                        mon.equipWeapon.index, this), dx, dy, 0);
            } else {
                GraphicsUtil.drawOutlinedText(canvas, g, "无装备", dx, dy, 0);
            }
            // At most two extra slot rows are shown, however many sbidSlots the hero has.
            for (int i = 0; i < 2 && i < mon.sbidSlots.length; i++) {
                dy += fontHei;
                GraphicsUtil.drawOutlinedText(canvas, g, new StringBuffer(String.valueOf(
                        ItemTable.getTypeName(mon.sbidSlots[i]))).append("：").toString(), 6 + 10, dy, 0);
                dx = 6 + 10 + 5 + GameCanvas.smallFont.stringWidth(new StringBuffer(String.valueOf(ItemTable.getTypeName(mon.sbidSlots[i])))
                        .append(":").toString());
                // findSlot maps the slot id to the equipArmor position read here.
                int arrSub = BattleMonster.findSlot(mon, mon.sbidSlots[i]);
                if (mon.equipArmor[arrSub] != null) {
                    GraphicsUtil.drawSpriteCell(canvas, g, ItemTable.getRecord(mon.equipArmor[arrSub].index,
                            this), dx, dy, 16, 16, ItemTable.getIconIndex(mon.equipArmor[arrSub].index,
                            this));
                    g.drawImage(instance.backBuffer, dx, dy, 0);
                    dx += 18;
                    int[] transTileArray = ItemTable.getNameColor(mon.equipArmor[arrSub].index, this);
                    g.setColor(transTileArray[0], transTileArray[1], transTileArray[2]);
                    GraphicsUtil.drawOutlinedText(canvas, g, ItemTable.getDisplayName(mon.equipArmor[arrSub],
                            mon.equipArmor[arrSub].index, this), dx, dy, 0);
                } else {
                    GraphicsUtil.drawOutlinedText(canvas, g, "无装备", dx, dy, 0);
                }
            }
        }
        g.setColor(c);
        drawCornerIcons(g, true, true);
    }

    /**
     * pointsX holds item ids and pointsY the matching counts. The two arrays are read in parallel,
     * so pointsY must be at least as long.
     */
    void consumeItems(ListEntry op) {
        int[] selectIds = op.pointsX;
        int[] counts = op.pointsY;
        for (int i = 0; i < selectIds.length; i++) {
            int ptId = selectIds[i];
            Vector vItem = slotsFor(ItemTable.getSubIndex(ptId, this));
            int subIndex = ItemTable.getSubIndex(ptId, this);
            // Droppable items, and items whose sub-index name contains "任务道具", are stacks: their
            // level is lowered by the count. The stack is removed once it reaches 0 or less. Other
            // items are removed one entry per unit.
            if (ItemTable.isConsumable(ptId, instance)
                    || (ItemTable.getTypeName(subIndex)).indexOf("任务道具") != -1) {
                ItemTable item = findEntry(slotsFor(subIndex), ptId);
                if (item != null) {
                    item.level -= counts[i];
                    if (item.level <= 0) {
                        slotsFor(subIndex).removeElement(item);
                    }
                }
            } else {
                for (int j = 0; j < counts[i]; j++) {
                    removeEntry(vItem, ptId);
                }
            }
        }
        clearCurrent(op);
        advancePage();
    }

    void doNothing() {
    }

    /**
     * Adds the id to eventQueue once. Ids are stored as decimal strings, and every element is
     * parsed back with parseInt, so a non-numeric entry would throw.
     */
    void recordSeenId(Entity op) {
        int id = ((ListEntry) op).total;
        boolean contain = false;
        int len = eventQueue.size();
        for (int j = 0; j < len; j++) {
            if (id == Integer.parseInt((String) (eventQueue.elementAt(j)))) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            eventQueue.addElement(String.valueOf(String.valueOf(new StringBuffer("").append(id))));
        }
        clearCurrent(op);
        advancePage();
    }

    void drawRandomBackdrop(Graphics g) {
        // Each call picks one of three backdrops at random: the scene, solid white or solid black.
        int sel = GraphicsUtil.randomIndex(random, 3);
        int c = g.getColor();
        if (sel == 0) {
            if (barLength == 2) {
                drawFrame(g);
            } else {
                if (BigWorldMap.currentMap != null) {
                    BigWorldMap.currentMap.render(g);
                }
            }
        } else if (sel == 1) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        } else if (sel == 2) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        g.setColor(c);
    }

    /**
     * Goes to page pageSize when hasMaterials accepts the id and count arrays, else to page index.
     */
    void advanceByItems(ListEntry op) {
        int[] cIds = op.pointsX;
        int[] counts = op.pointsY;
        int passPage = op.pageSize;
        int failPage = op.index;
        ListEntry next = hasMaterials(cIds, counts) ? new ListEntry(ACTION_GOTO_PAGE, passPage)
                : new ListEntry(ACTION_GOTO_PAGE, failPage);
        clearCurrent(op);
        runListEntry(next);
    }

    void openTaskMenu() {
        // Saves the current state before switching to the task menu (state 27). For example, state
        // 5 is saved as "5@0".
        String strPush = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(screenState)).append(pushEvent)
                .append(0)));
        history.addElement(strPush);
        listSelection = 0;
        screenState = 27;
    }

    /**
     * Appends "*id&" to completedKey once, building keys like "*3&*12&". The closing "&" keeps
     * "*1&" from matching inside "*12&".
     */
    void markLayerCompleted(Entity op) {
        int layerId = ((ListEntry) op).total;
        if (completedKey.indexOf(String.valueOf(String.valueOf(new StringBuffer("*").append(layerId).append("&")))) == -1) {
            completedKey = String
                    .valueOf(String
                            .valueOf(String
                                    .valueOf(String.valueOf(new StringBuffer(String.valueOf(completedKey)).append("*")
                                            .append(layerId).append("&")))));
        }
        // Then drops the item lists of every achievement and every actor.
        int size = achievements.size();
        for (int i = 0; i < size; i++) {
            RecordTable layer = (RecordTable) (achievements.elementAt(i));
            if (layer != null) {
                layer.items = null;
            }
        }
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].items = null;
                }
            }
        }
        clearCurrent(op);
        advancePage();
    }

    void drawTaskMenu(Graphics g) {
        drawCheckerboard(g);
        drawFrame(g);
        canvas.getWidth();
        String[] menuItem = new String[3];
        menuItem[0] = "剧情任务";
        menuItem[1] = "赏金任务";
        menuItem[2] = "取消";
        int menuWid = GameCanvas.smallFont.stringWidth("剧情任务");
        // The width is twice that of the first label. The height is one font row per entry plus 20
        // px.
        menuWid *= 2;
        int menuHei = GameCanvas.smallFont.getHeight() * menuItem.length + 20;
        drawOptionMenu(g, menuItem, canvas.getWidth() - menuWid >> 1, canvas.getHeight() - menuHei >> 1,
                menuWid, menuHei, selectedIndex, null);
        drawCornerIcons(g, true, true);
    }

    /**
     * Goes to page extra if hasItems(pageSize, index) holds, else to page tag.
     */
    void advanceByLevel(ListEntry op) {
        int itemId = op.pageSize;
        int count = op.index;
        int passPage = op.extra;
        int failPage = op.tag;
        ListEntry next;
        next = hasItems(itemId, count) ? new ListEntry(ACTION_GOTO_PAGE, passPage) : new ListEntry(ACTION_GOTO_PAGE, failPage);
        clearCurrent(op);
        runListEntry(next);
    }

    void cycleTaskStep() {
        if (listH != null) {
            if (listH.size() > 0) {
                // listH must hold at least three elements. Element 2 is reset to "0" before the
                // next page is fetched.
                listH.removeElementAt(2);
                listH.insertElementAt("0", 2);
                menuPage = MENU_NEXT;
                currentPage = nextPage();
                if (currentPage != null) {
                    // History is pushed only when a next page exists.
                    String strPush = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(screenState)).append(pushEvent).append(0)));
                    history.addElement(strPush);
                    processQueue(currentPage);
                }
            }
        }
    }

    void queueBattle(Entity op) {
        // The op is kept so resume and reload can continue the script after state 6.
        pendingAction = op;
        screenState = 6;
    }

    void drawTaskBoard(Graphics g) {
        int c = g.getColor();
        drawCheckerboard(g);
        drawFrame(g);
        g.setColor(255, 255, 255);
        int fontHei = GameCanvas.smallFont.getHeight();
        drawPanel(g, 0, 0, canvas.getWidth(), 34, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        String str = "剧情任务";
        if (screenState == 108) {
            str = "战役系任务";
        } else if (screenState == 106) {
            str = "赏金任务";
        } else if (screenState == 107) {
            str = "历史系任务";
        }

        GraphicsUtil.drawOutlinedText(canvas, g, str, (canvas.getWidth() - GameCanvas.smallFont.stringWidth(str)) / 2,
                (34 - fontHei) / 2, 0);
        int pH = canvas.getHeight() / 3 * 2;
        int pW = canvas.getWidth() - 20;
        int pX = (canvas.getWidth() - pW) / 2;
        int pY = (canvas.getHeight() - pH) / 3 * 2;
        drawPanel(g, pX, pY, pW, pH, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        Vector shownTasks = null;
        // State 39 lists activeTasks. Every other state lists tasks filtered by the state value.
        if (screenState != 39) {
            shownTasks = getEntriesByCategory(screenState);
        } else {
            shownTasks = activeTasks;
        }
        int len = shownTasks.size();
        if (len > 0) {
            int dRec = pH / fontHei;
            int startRec, endRec;
            // Uses the same window rule as drawProgress, driven by menuCursor.
            if (menuCursor < dRec) {
                startRec = 0;
                endRec = menuCursor;
                if (startRec + dRec < len) {
                    endRec = startRec + dRec;
                } else {
                    endRec = len;
                }
            } else {
                startRec = (menuCursor - (dRec - 1));
                endRec = (dRec - 1);
                if ((startRec + dRec) < len) {
                    endRec = (startRec + dRec);
                } else {
                    endRec = len;
                }
            }
            int dy = (pY + 10);
            g.setColor(255, 255, 255);
            for (int i = startRec; i < endRec; i++) {
                if (menuCursor == i) {
                    g.drawImage(fingerImage, pX + 10
                            + (globalTick / 6 % 2) * 3, dy + (fontHei - fingerImage.getHeight()) / 2, 0);
                }
                TaskEntry task = (TaskEntry) shownTasks.elementAt(i);
                String name = TaskEntry.getTaskName(task.id, this);
                GraphicsUtil.drawOutlinedText(canvas, g, name, (pW - (GameCanvas.smallFont.stringWidth(name)
                        + 12)) / 2 + (pX + 3), dy, 0);
                // started tasks get a badge after their name
                if (task.started) {
                    GraphicsUtil.drawSpriteCell(canvas, g, softKeyImage, pX + 3 + (pW - (GameCanvas.smallFont
                            .stringWidth(name) + 8))
                            / 2 + GameCanvas.smallFont.stringWidth(name), dy,
                            12, 12,
                            1);
                }
                dy += fontHei;
            }
            if (startRec > 0) {
                GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage,
                        canvas.getWidth() - 14 >> 1, pY - 6 - (globalTick / 6 % 2) * 2, 14, 8, 0);
            }
            if (endRec < len) {
                GraphicsUtil.drawSpriteCell(canvas, g, scrollArrowImage,
                        canvas.getWidth() - 14 >> 1, pY + (pH - (globalTick / 6 % 2) * 2), 14, 8, 1);
            }
        } else {
            GraphicsUtil.drawOutlinedText(canvas, g, "暂无！", canvas
                    .getWidth()
                    - GameCanvas.smallFont.stringWidth("暂无！") >>
                    1, canvas.getHeight() - GameCanvas.smallFont.getHeight() >>
                    1, 0);
        }
        g.setColor(c);
        drawCornerIcons(g, true, true);
    }

    void advanceByValue(ListEntry op) {
        int itemId = op.total;
        int passPage = op.pageSize;
        int failPage = op.index;
        ListEntry next;
        // Tests hasItems with a count of 1 for the id in total.
        next = hasItems(itemId, 1) ? new ListEntry(ACTION_GOTO_PAGE, passPage) : new ListEntry(ACTION_GOTO_PAGE, failPage);
        clearCurrent(op);
        runListEntry(next);
    }

    /**
     * Runs once per tick. It takes the next queued line when none is showing, and clears
     * everything once the queue is empty. bestValue is the display timer: values below 0 climb by
     * 2 per tick, others by 1. A line is dropped once the timer has left minValue and reached 25.
     * Starting from -10, that takes 5 + 25 = 30 ticks.
     */
    void updateMessageLog() {
        if (pendingText != null || itemList != null) {
            if (pendingText == null) {
                if (itemList.size() > 0) {
                    pendingText = (String) itemList.elementAt(0);
                    bestValue = minValue;
                    itemList.removeElementAt(0);
                } else {
                    itemList = null;
                    pendingText = null;
                    messageLines = null;
                    hasLogMessage = false;
                    bestValue = minValue;
                }
            } else {
                if (bestValue != minValue && bestValue >= 25) {
                    pendingText = null;
                    messageLines = null;
                    bestValue = minValue;
                } else {
                    if (bestValue < 0) {
                        bestValue += 2;
                    } else {
                        bestValue += 1;
                    }
                }
            }
        }
    }

    /**
     * Turns autoMove on after moving the script past op, if one is given. The card shake offsets
     * restart at 0.
     */
    public void openScreen(Entity op) {
        if (op != null) {
            clearCurrent(op);
            advancePage();
        }
        cardShakeX = 0;
        cardShakeY = 0;
        autoMove = true;
    }

    void drawStoryPanel(Graphics g) {
        drawCheckerboard(g);
        int fontHei = GameCanvas.smallFont.getHeight();
        int pw = canvas.getWidth() - 10;
        int ph = canvas.getHeight() - 20;
        int px = canvas.getWidth() - pw >> 1;
        int py = canvas.getHeight() - ph >> 1;
        drawPanel(g, px, py, pw, ph, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
        int c = g.getColor();
        g.setColor(255, 255, 255);
        // Story text is read from "/task/<sessionId>" and wrapped only once, while wrappedLines is
        // null. Set it back to null to load other text. The first character of the resource is
        // skipped.
        if (GeneralMenuScreen.wrappedLines == null) {
            String cont = canvas.readTextResource(
                    new StringBuffer("/task/").append(String.valueOf(sessionId))
                            .toString());
            GeneralMenuScreen.wrappedLines = GraphicsUtil.wrapText(cont.substring(1, cont.length()),
                    canvas.getWidth() - 28, canvas);
            GeneralMenuScreen.scrollOffset = 0;
        }
        if (GeneralMenuScreen.scrollOffset > 0) {
            GraphicsUtil.drawSpriteCell(canvas, g, leftRightArrowImage, px + (globalTick / 4 % 2) * 2,
                    py + (ph - leftRightArrowImage.getHeight() >> 1),
                    8, 14, 0);
        }
        // The right arrow shows until the last wrapped line is at the top of the view.
        if (GeneralMenuScreen.scrollOffset < GeneralMenuScreen.wrappedLines.length - 1) {
            GraphicsUtil.drawSpriteCell(canvas, g, leftRightArrowImage, canvas.getWidth() - 8 - (globalTick / 4 % 2) * 2,
                    py + (ph - leftRightArrowImage.getHeight() >> 1),
                    8, 14, 1);
        }
        // rowP is the pixel space left under the whole rows. Half of it is added above the text to
        // centre it: with ph 200 and fontHei 16, 12 rows fit, 5 px are left, and the shift is 2
        // px.
        int rowH = (ph - 3) / fontHei;
        int rowP = ph - 3 - rowH * fontHei;
        for (int i = 0; i < rowH; i++) {
            if (GeneralMenuScreen.scrollOffset + i < GeneralMenuScreen.wrappedLines.length) {
                GraphicsUtil.drawOutlinedText(canvas, g, GeneralMenuScreen.wrappedLines[GeneralMenuScreen.scrollOffset + i],
                        px + 14, py + 10 + i * fontHei + (rowP / 2), 0);
            }
        }
        g.setColor(c);
        drawCornerIcons(g, true, true);
    }

    void reload() {
        // Images are released before the script goes on, or before the screen is popped when no op
        // is queued.
        BattleMonster.releaseAllImages();
        if (pendingAction != null) {
            clearCurrent(pendingAction);
            advancePage();
        } else {
            goBack();
        }
    }

    /**
     * Same as openScreen, but leaves autoMove off.
     */
    public void closeScreen(Entity op) {
        if (op != null) {
            clearCurrent(op);
            advancePage();
        }
        cardShakeX = 0;
        cardShakeY = 0;
        autoMove = false;
    }

    void drawPanelScroll(Graphics g) {
        int c = g.getColor();
        // Fills bars eventIndex pixels wide at both side edges, in the current colour.
        g.fillRect(0, 0, eventIndex, canvas.getHeight());
        g.fillRect(canvas.getWidth() - eventIndex, 0, eventIndex, canvas.getHeight());
        g.setColor(c);
    }

    void deductGold(ListEntry op) {
        int i4 = op.total;
        // Gold is clamped at 0. The message still shows the full amount: with 30 gold and a cost
        // of 50, gold becomes 0 and the message reads 50.
        gold -= (long) i4;
        if (gold < 0) {
            gold = 0L;
        }
        clearCurrent(op);
        LabelItem jl;
        jl = new LabelItem(5, String.valueOf(String.valueOf(new StringBuffer("失去")
                .append(i4).append("金币"))), null);
        // Unlike the other handlers, this one ends by showing a message rather than calling
        // advancePage.
        showMessage(jl.label, jl);
    }

    // ---- Menus, effect screens and list keys ----

    int effectLoops = 0;
    String[] poemLines = null;
    PatrolActor promptActor = null;
    int promptX = 0;
    int promptY = 0;

    void scrollPanel() {
        // Style 3 of state 96: the side bars grow until they meet in the middle.
        eventIndex += canvas.getWidth() / 30;
        if (eventIndex >= canvas.getWidth() / 2)
            resume();
    }

    /**
     * SET_ANI_PLAY: plays sequence action of the animation ani count times in state 101, at tile
     * (x, y) of the map, or centred on the screen when x or y is -1.
     */
    void openList(ListEntry entry, String ani, int action, int x, int y, int count) {
        if (entry != null) {
            pendingAction = entry;
        } else {
            history.addElement(String.valueOf(screenState).concat("@0"));
        }
        effect = new AnimationData(ani);
        animationFrame = action < AnimationData.getSequenceCount(effect) ? action : 0;
        animTick = 0;
        effectPixelX = x == -1 ? -1 : toPixelX(x);
        effectPixelY = y == -1 ? -1 : toPixelY(y);
        effectLoops = count;
        SkipScreen = 0;
        screenState = 101;
    }

    /**
     * Called for each active actor drawn on the field, with the screen point above its head. The
     * actor the member can talk to (the same nearness and facing test as updateInteractions, while
     * its prompt is raised this frame) is kept for drawFieldOverlay.
     */
    void drawEffect(PatrolActor actor, int x, int y) {
        if (!isRunning || actor == activeMember || actor.items == null || actor.items.size() <= 0)
            return;
        Rect box = AnimationData.getFrameBox(getTileOf(activeMember), activeMember.currentIndex, activeMember.step);
        Rect actorBox = AnimationData.getFrameBox(getTileOf(actor), actor.currentIndex, actor.step);
        if (!overlaps(cameraX + box.x - 15, cameraY + box.y - 15, box.width + 30, box.height + 30,
                actor.originX + actorBox.x, actor.originY + actorBox.y, actorBox.width, actorBox.height))
            return;
        int facing = directionTo(activeMember, actor);
        if (facing == -1 || facing == 1) {
            facing = -facing;
        } else {
            facing = 2 - facing;
        }
        if (activeMember.direction != facing)
            return;
        promptActor = actor;
        promptX = x;
        promptY = y;
    }

    /**
     * State 101, either the SET_ANI_PLAY animation (effect, see openList) or the EFFECT_POET verse
     * (g_message, see the 6-argument showMessage) over the field.
     */
    void drawEffect(Graphics g) {
        if (effect != null) {
            drawEffectFrame(g);
            return;
        }
        int c = g.getColor();
        drawFrame(g);
        int step = SkipScreen / Math.max(lastRecord, 1);
        int frames = AnimationData.getFrameCount(g_message, 0);
        AnimationData.drawFrame(g_message, g, canvas.getWidth() / 2, canvas.getHeight() / 2, 0,
                Math.min(step, frames - 1), false);
        String[] lines = verseLines();
        if (lines != null) {
            int h = GameCanvas.smallFont.getHeight();
            int y = (canvas.getHeight() - lines.length * h) / 2;
            // One more character shows every step, running on from line to line.
            int shown = step;
            for (int i = 0; i < lines.length && shown > 0; i++) {
                String s = lines[i].substring(0, Math.min(shown, lines[i].length()));
                shown -= lines[i].length();
                GraphicsUtil.drawShadowText(g, s, (canvas.getWidth() - GameCanvas.smallFont.stringWidth(lines[i])) / 2,
                        y + i * h, skip_footMax, footMax, 0);
            }
        }
        g.setColor(c);
    }

    // The verse is the label of the event that started the poem, wrapped once.
    String[] verseLines() {
        if (poemLines == null && pendingAction instanceof LabelItem) {
            poemLines = GraphicsUtil.wrapText(((LabelItem) pendingAction).label, canvas.getWidth() - 20, canvas);
        }
        return poemLines;
    }

    /**
     * State 101 tick. The animation runs at two ticks a frame until it has played effectLoops
     * times. The poem takes a step every lastRecord ticks (the event's speed): one frame of
     * g_message and one character of the verse, drawn in colour skip_footMax with shadow footMax,
     * and ends expnumDuration steps after both are complete.
     */
    void updateWave() {
        SkipScreen++;
        if (effect != null) {
            int frames = AnimationData.getFrameCount(effect, animationFrame);
            animTick = SkipScreen / 2 % frames;
            if (SkipScreen / 2 / frames < effectLoops)
                return;
            AnimationData.unload(effect);
            effect = null;
        } else {
            int length = 0;
            String[] lines = verseLines();
            if (lines != null) {
                for (int i = 0; i < lines.length; i++)
                    length += lines[i].length();
            }
            int frames = AnimationData.getFrameCount(g_message, 0);
            if (SkipScreen / Math.max(lastRecord, 1) < Math.max(frames, length) + expnumDuration)
                return;
            AnimationData.unload(g_message);
            g_message = null;
            poemLines = null;
        }
        if (pendingAction != null) {
            clearCurrent(pendingAction);
            advancePage();
        } else {
            goBack();
        }
    }

    void applyConfirmation() {
        // Second press of "是否确定更改属性？": the partner takes the attribute under the cursor.
        confirmPending = false;
        selectedPartner.level = selectedIndex;
        String text = "伙伴 " + TextLookup.getRoleName(selectedPartner.typeId) + " 的属性已更改为 "
                + attributeNames[selectedIndex];
        cachedTexts = null;
        cachedImage = null;
        attributeNames = null;
        selectedPartner = null;
        selectedIndex = editingPartnerIndex;
        editingPartnerIndex = -1;
        goBack();
        System.gc();
        showMessage(text, null);
    }

    void openSkillReplaceMenu() {
        // The learning member's skill slots are listed in state 13; handleSkillKey pops back
        // through the item screens when done.
        history.addElement(String.valueOf(screenState).concat("@0"));
        hero = activeMonster;
        selectedIndex = 0;
        screenState = 13;
    }

    void openPartner() {
        // State 103 edits the team bonus of the partner under the cursor of state 102.
        history.addElement(String.valueOf(screenState).concat("@0"));
        editingPartnerIndex = selectedIndex;
        selectedPartner = (RoleElement) attributeList.elementAt(selectedIndex);
        attributeNames = new String[8];
        for (int i = 0; i < attributeNames.length; i++)
            attributeNames[i] = TextLookup.getLabel(i);
        selectedIndex = selectedPartner.level;
        screenState = 103;
    }

    void handleHeroListKey(int key) {
        // State 27 picks the member to equip, state 28 the member to use an item on.
        int count = activeBlocks.size();
        switch (key) {
            case KeyCodes.KEY_UP:
            case KeyCodes.DIGIT_2:
                if (count > 0) {
                    listSelection--;
                    if (listSelection < 0)
                        listSelection = count - 1;
                }
                break;
            case KeyCodes.KEY_DOWN:
            case KeyCodes.DIGIT_8:
                if (count > 0) {
                    listSelection++;
                    if (listSelection >= count)
                        listSelection = 0;
                }
                break;
            case KeyCodes.KEY_FIRE:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.DIGIT_5:
                if (count > 0) {
                    if (screenState == 27)
                        openEquipMenu();
                    else
                        openUnitMenu();
                }
                break;
            case KeyCodes.KEY_RIGHT_SOFT:
                goBack();
                listSelection = 0;
                break;
        }
    }

    void handleNavKey(int key) {
        // Left and right turn the task text by the rows drawStoryPanel shows.
        int page = (canvas.getHeight() - 20 - 3) / GameCanvas.smallFont.getHeight();
        switch (key) {
            case KeyCodes.KEY_LEFT:
            case KeyCodes.DIGIT_4:
                GeneralMenuScreen.scrollOffset -= page;
                if (GeneralMenuScreen.scrollOffset < 0)
                    GeneralMenuScreen.scrollOffset = 0;
                break;
            case KeyCodes.KEY_RIGHT:
            case KeyCodes.DIGIT_6:
                GeneralMenuScreen.scrollOffset += page;
                if (GeneralMenuScreen.scrollOffset > GeneralMenuScreen.wrappedLines.length - 1)
                    GeneralMenuScreen.scrollOffset = GeneralMenuScreen.wrappedLines.length - 1;
                break;
            case KeyCodes.KEY_RIGHT_SOFT:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                GeneralMenuScreen.wrappedLines = null;
                goBack();
                break;
        }
    }

    void handleBackKey(int key) {
        switch (key) {
            case KeyCodes.KEY_RIGHT_SOFT:
            case KeyCodes.KEY_LEFT_SOFT:
            case KeyCodes.KEY_FIRE:
            case KeyCodes.DIGIT_5:
                creditLines = null;
                lineStartY = canvas.getHeight();
                goBack();
                break;
        }
    }

    void scrollCredits() {
        // One pixel a tick; the text starts again from the bottom once its last line has left
        // the top.
        lineStartY--;
        if (lineStartY < -GameCanvas.smallFont.getHeight() * creditLines.length)
            lineStartY = canvas.getHeight();
    }

    /**
     * State 97 tick (BAOZHOGN, set up by showText): the streaks fly left and come back in on the
     * right, the image runs its frames and moves left 4 px a tick. It ends once the image has left
     * the screen and the band under it has closed (drawMarquee), at x = -(width + height).
     */
    void updateMarquee() {
        int[] size = AnimationData.getFrameSize(snowData, arrowAni, arrowX);
        for (int i = 0; i < arrowLines.length; i++) {
            if (arrowLines[i].update(0, 0))
                arrowLines[i].x = canvas.getWidth();
        }
        arrowX++;
        if (arrowX >= AnimationData.getFrameCount(snowData, arrowAni))
            arrowX = 0;
        arrowY -= 4;
        if (arrowY > -(size[0] + size[1]))
            return;
        AnimationData.unload(snowData);
        snowData = null;
        arrowLines = null;
        if (pendingAction != null) {
            clearCurrent(pendingAction);
            advancePage();
        } else {
            goBack();
        }
    }

    void drawGift(Graphics g) {
        drawCheckerboard(g);
        int h = GameCanvas.smallFont.getHeight();
        int w = 0;
        for (int i = 0; i < giftOptions.length; i++) {
            if (GameCanvas.smallFont.stringWidth(giftOptions[i]) > w)
                w = GameCanvas.smallFont.stringWidth(giftOptions[i]);
        }
        w += 40;
        int menuH = giftOptions.length * h + 20;
        drawOptionMenu(g, giftOptions, (canvas.getWidth() - w) >> 1, (canvas.getHeight() - menuH) >> 1, w, menuH,
                giftCursor, null);
        drawCornerIcons(g, true, true);
    }

    void drawFieldOverlay(Graphics g) {
        // The bobbing arrow over the head of the actor drawEffect kept this frame.
        if (promptActor != null) {
            GraphicsUtil.drawSpriteCell(canvas, g, arrowImage, promptX + 1, promptY - 6 + globalTick / 3 % 2,
                    14, 21, (globalTick / 3) % 2);
            promptActor = null;
        }
    }

    void enterRankScreen() {
        // "给予使用": pick the member in the hero list (state 28).
        pushState(28);
        listSelection = 0;
    }

    void depositResource() {
        // The bag opens on the production materials, with "放入家宅" offered.
        enterMode(null, 74);
        itemSelection.openStorage(true);
    }
}
