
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
	static GameCanvas canvas = null;
	public static int levelLimit = 3;
	public static int cardLimit = 5;
	public static int difficulty = 1;
	public static int maxDeputies = 5;
	static MusicPlayer musicPlayer = null;
	static boolean paused = false;
	static boolean musicOn = true;
	static boolean vibrationOn = false;
	static int volumeLevel = 1;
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
	static Image backgroundImage = null;
	static Image softKeyImage = null;
	static Image titleImage = null;
	static Effect[] effects = null;
	static Agent[] agents = null;
	static Vector eventQueue = new Vector<>();
	static Layer currentLayer = null;
	static Panel activePanel = null;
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
	Animation cursorAnimation;
	int cursorX;
	int cursorY;
	Image portraitImage;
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
	Inventory inventory;
	Config config;
	BattleMonster selectedMonster;
	int infoOffset;
	Animation effectAnimation;
	int tipTimer;
	int tipIndex;
	String[] descriptions;
	int bonusCount;
	int comboCount;
	int stepCount;
	int baseY;
	int baseX;
	int buttonIndex;
	int choiceIndex;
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
	Zone currentZone = null;
	Block currentBlock = null;
	Vector pendingActions = new Vector<>();
	Image panelImage = null;
	int lineHeight = 26;
	boolean needsRepaint = true;
	String statusText = null;
	int statusTimer = 0;
	int lineSpacing = 2;
	Ticker ticker = new Ticker();
	Image overlayImage = null;
	Image frameImage = null;
	Image shadowImage = null;
	int blinkTimer = 0;
	boolean blinkOn = false;
	Handler eventHandler = null;
	boolean confirmPending = false;
	int maxValue = 999;
	boolean locked = false;
	int enemyGroup = 0;
	int enemyUnits = 0;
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
	int cameraX = 0;
	int cameraY = 0;
	int cursorColumn = 0;
	int cursorRow = 0;
	int viewColumns = 10;
	int viewRows = 10;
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
	Image buttonImage = null;
	Image barImage = null;
	Image barFillImage = null;
	Image starImage = null;
	Image lockImage = null;
	Image checkImage = null;
	Image labelImage = null;
	Image hudImage = null;
	boolean hudVisible = true;
	/**
	 * These arrays and the two teams below are sized from levelLimit when the screen is built.
	 * Changing levelLimit later does not resize them.
	 */
	int[] levelScores = new int[levelLimit];
	int[] levelTimes = new int[levelLimit];
	int[] levelStars = new int[levelLimit];
	int[] levelTries = new int[levelLimit];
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
	Animation leftAnimation = null;
	Animation rightAnimation = null;
	Image iconSheetImage = null;
	int[][] iconRegions = {{0, 0, 33, 33}, {33, 0, 33, 33}, {66, 0, 21, 21}, {66, 21, 11, 11}, {77, 21, 9, 9}, {87, 0, 17, 17}};
	Animation hitAnimation = null;
	Animation healAnimation = null;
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
	int eventIndex = 0;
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
	CombatEngine combatEngine = null;
	String[] questionTexts = null;
	String[] answerTexts = null;
	BattleMonster rewardMonster = null;
	int[] rewardValues = null;
	Image rewardImage = null;
	Image victoryImage = null;
	Image defeatImage = null;
	Image bannerImage = null;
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
	Widget activeWidget = null;
	int[][] widgetBounds = null;
	int widgetCount = 0;
	String widgetLabel = "";
	int pressedKey = 0;
	Vector menuStack = new Vector<>();
	Vector menuLabels = new Vector<>();
	Vector menuActions = new Vector<>();
	Vector menuValues = new Vector<>();
	String menuTitle = "";
	Vector chatLines = new Vector<>();
	Vector chatSenders = new Vector<>();
	Vector chatColors = new Vector<>();
	Vector chatTimes = new Vector<>();
	TextBox textBox = null;
	Vector wrappedLines = null;
	Vector wrappedWidths = null;
	String[] tabNames = null;
	int tabIndex = 0;
	int tabCount = 0;
	int pressedX = -1;
	int pressedY = -1;
	int pressTime = 0;
	Animation pointerAnimation = null;
	Animation sparkAnimation = null;
	int highlightIndex = -1;
	boolean dragging = false;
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
	Animation arrowAnimation = new Animation("/arrow.ani");
	int arrowX = 0;
	int arrowY = 0;
	int popupWidth = 120;
	boolean popupCentered = false;
	int viewHeight = canvas.getHeight();
	String[] tooltipLines = null;
	int viewWidth = canvas.getWidth() - 10;
	Animation tooltipAnimation = null;
	int tooltipX = 0;
	int tooltipY = 0;
	int tooltipTimer = 0;
	Attribute[] attributes = null;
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
		
		// The width is taken from dialogOptions[0] alone, plus a 30-pixel margin on each side.
		// dialogOptions must not be empty, and instance must be set.
		int temp= GameCanvas.smallFont.stringWidth(dialogOptions[0])+2*30;
		int h=height*dialogOptions.length+10*2;
		// The height is one font line per option plus 10 pixels above and below. It is capped at
		// two thirds of the screen, divided first: a height of 208 gives 69 * 2 = 138.
		if( h>canvas.getHeight()/3*2 ){
			h=canvas.getHeight()/3*2;
		}
		
		// Halving with >> 1 centres the menu on both axes.
		int x=(canvas.getWidth()-temp)>>1;
		int y=(canvas.getHeight()- h)>>1;
		instance.drawOptionMenu(g, dialogOptions, x, y, temp, h, dialogStyle, null);
		drawCornerIcons(g, true, true);

	}

	/** Draws the loading box with its progress bar (loadProgress out of loadTotal). */
	static void drawLoadingScreen(Graphics g) {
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
		drawBox(g, 3, boxY, boxWidth, 30, 100, 0, 0, 250, -1, -1, 2, 2, true, false, 0);
		int barWidth = canvas.getWidth() - 20;
		int barY = (canvas.getHeight() - 10 >> 1) - 30;
		g.setColor(0, 0, 0);
		g.fillRect(10, barY, barWidth, 10);
		g.setColor(255, 255, 0);
		// The bar interior is barWidth - 6 pixels wide and is filled in proportion to loadProgress
		// / loadTotal. loadTotal must be above zero. On a 176-wide screen with 3 of 10 loaded, the
		// fill is 150 * 100 * 3 / 10 / 100 = 45 pixels.
		g.fillRect(13, barY + 3, (int) ((long) ((barWidth - 6) * 100) * loadProgress / loadTotal / 100), 6);
		int belowBarY = barY + 15 + 10;
		g.setColor(color);
	}

	/** Draws the number with the digit image and returns the width drawn. */
	static int drawNumber(Graphics g, long num, int x0, int y0) {
		int width = 0;
		// Negative numbers get cell 12 in front and take 8 more pixels. The digits 0 to 9 use
		// cells of the same index.
		if (num < 0) {
			GraphicsUtil.drawFrameCell(canvas, g, digitImage, x0, y0, NUM_IMG_W, NUM_IMG_H, 12);
			width = 8;
			x0 += 8;
		}
		String digits = String.valueOf(Math.abs(num));
		int length = digits.length();
		int i = 0;
		while (i < length) {
			String digit = digits.substring(i, i + 1);
			GraphicsUtil.drawFrameCell(canvas, g, digitImage, x0, y0, NUM_IMG_W, NUM_IMG_H, Integer.parseInt(digit));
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
	static void drawBox(Graphics g, int x, int y, int width, int height, int red, int green, int blue, int minRed,
			int minGreen, int minBlue, int step, int bandHeight, boolean decorated, boolean striped, int stripeHeight) {
		int color = g.getColor();
		g.setColor(9860709);
		g.fillRect(x, y, width, height);
		if (striped) {
			int stripes = height / stripeHeight;
			g.setColor(15060883);
			g.fillRect(0, y, width, height);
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
			GraphicsUtil.drawFrameCell(canvas, g, softKeyImage, 0, canvas.getHeight() - 12, 12, 12, 1);
		}
		if (softKeyMode != 2 && right) {
			GraphicsUtil.drawFrameCell(canvas, g, softKeyImage, canvas.getWidth() - 12, canvas.getHeight() - 12, 12, 12, 0);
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
	public static void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		// The image is offset by the source position so only that region falls inside the clip.
		// The clip is then reset to the full canvas, not to the caller's earlier clip.
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, 0);
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}
}
