/*
 * Runs a menu screen through the Screen interface, kept as one lazily created instance that
 * getInstance returns until release clears it. close loads the menu images, starts the loading bar
 * and sets the shared GameScreen.screenState to 92; reset then runs initGameModules, which loads
 * the game tables in a fixed order while advancing the bar, and queues action 1 and scene 21 on
 * the canvas. select and render both do nothing while screenState is 112; in the hint-text state
 * select ignores keys and render draws the loading bar.
 */
import javax.microedition.media.Player;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 主菜单界面
 */
public class MainMenuScreen implements Screen {
	/**
	 * release sets this to null, so the next getInstance builds a new screen with none of the
	 * images close loaded.
	 */
	static MainMenuScreen instance = null;
	Image backgroundImage;
	Image[] bubbleImages;
	Image startButtonImage;
	Image optionsButtonImage;
	Image exitButtonImage;
	Image menuBackgroundImage;
	Image titleImage;
	Image soundButtonImage;
	Image helpButtonImage;
	Image creditsButtonImage;
	Image scoreButtonImage;
	/**
	 * select sets this to 100 for any key while state is 0.
	 */
	int timer = 0;
	/**
	 * close resets it to 0; select moves it from 1 to 2 on the keys it handles.
	 */
	int state = 0;
	int selectedIndex = 0;
	int cursorFrame = 0;
	Player player = null;
	GameCanvas canvas;

	public static MainMenuScreen getInstance(GameCanvas canvas) {
		if (instance == null) {
			instance = new MainMenuScreen(canvas);
		}
		return instance;
	}

	public MainMenuScreen(GameCanvas c) {
		canvas = c;
	}

	/*
	 * 释放资源
	 */
	@Override
	public void release() {
		// Only the static reference is cleared here; releaseResources is the method that nulls the
		// image fields.
		instance = null;
		System.gc();
	}

	/*
	 * 初始化
	 */
	@Override
	public void close() {
		menuBackgroundImage = GraphicsUtil.loadImage(menuBackgroundImage, "/mainmenu/menubg.png");
		titleImage = GraphicsUtil.loadImage(titleImage, "/mainmenu/title.png");
		bubbleImages = new Image[3];
		bubbleImages[0] = GraphicsUtil.loadImage(bubbleImages[0], "/g/2.png");
		bubbleImages[1] = GraphicsUtil.loadImage(bubbleImages[1], "/g/3.png");
		bubbleImages[2] = GraphicsUtil.loadImage(bubbleImages[2], "/g/4.png");
		startButtonImage = GraphicsUtil.loadImage(startButtonImage, "/g/9.png");
		exitButtonImage = GraphicsUtil.loadImage(exitButtonImage, "/g/10.png");
		optionsButtonImage = GraphicsUtil.loadImage(optionsButtonImage, "/g/12.png");
		soundButtonImage = GraphicsUtil.loadImage(soundButtonImage, "/g/6.png");
		helpButtonImage = GraphicsUtil.loadImage(helpButtonImage, "/g/5.png");
		creditsButtonImage = GraphicsUtil.loadImage(creditsButtonImage, "/g/8.png");
		scoreButtonImage = GraphicsUtil.loadImage(scoreButtonImage, "/g/7.png");
		state = 0;
		GameScreen.loadIcons();
		GameScreen.initLoading();
		GameScreen.advanceLoading(5, false);
		backgroundImage = GraphicsUtil.loadImage(backgroundImage, "/g/bg.png");
		// Set after all images are loaded, so render and select see state 92 only once loading is
		// done.
		GameScreen.screenState = 92;
	}

	/**
	 * The image is placed at destX - srcX, destY - srcY, so source point (srcX, srcY) lands on
	 * (destX, destY). The first setClip call gets that target area and the last gets the full canvas
	 * bounds.
	 */
	public void drawClipped(Graphics g, Image img, int destX, int destY, int srcX, int srcY, int w, int h) {
		g.setClip(destX, destY, w, h);
		g.drawImage(img, destX - srcX, destY - srcY, 0);
		// The clip is reset to the whole canvas, so any clip the caller had set is lost.
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	/*
	 * 确认
	 */
	@Override
	public void confirm() {
	}

	/*
	 * 选择
	 */
	@Override
	public void select(int keyCode) {
		// All keys are ignored in state 112 and in the hint-text state.
		if ((GameScreen.screenState != 112) && (GameScreen.screenState != GameScreen.STATE_HINTTEXT)) {
			switch (state) {
			case 0:
				// In state 0 any key only sets timer; state does not change.
				timer = 100;
				break;
			case 1:
				switch (keyCode) {
				case KeyCodes.KEY_RIGHT_SOFT:
				case KeyCodes.KEY_FIRE:
				case KeyCodes.DIGIT_5:
					GameScreen.paused = false;
					state = 2;
					break;
				case KeyCodes.KEY_LEFT_SOFT:
					// Pausing happens before the music calls, and play(3) runs before init.
					GameScreen.paused = true;
					GameScreen.musicPlayer.play(3);
					GameScreen.musicPlayer.init();
					state = 2;
					break;
				}
				break;
			}
		}
	}

	/*
	 * 更新
	 */
	@Override
	public void update() {
	}

	/*
	 * 按键处理
	 */
	@Override
	public void handleKey(int keyCode) {
	}

	/*
	 * 重置
	 */
	@Override
	public void reset() {
		// The increments here and in initGameModules sum to 100: 5 here, then five tens, seven
		// fives and a final ten; only that last call passes true.
		GameScreen.advanceLoading(5, false);
		initGameModules(canvas);
		// The canvas is told which action and scene to run only after every table has loaded.
		canvas.pendingAction = 1;
		canvas.pendingScene = 21;
	}

	/*
	 * 初始化游戏模块
	 */
	void initGameModules(GameCanvas canvas) {
		// Each loader after the first two takes the canvas; the order is fixed by this sequence of
		// calls.
		GameScreen.initGameData();
		GameScreen.advanceLoading(10, false);
		GameScreen.initWorldData();
		GameScreen.advanceLoading(10, false);
		TaskEntry.loadTasks(canvas);
		GameScreen.advanceLoading(10, false);
		ItemTable.loadItems(canvas);
		GameScreen.advanceLoading(10, false);
		BattleMonster.loadMonsterTable(canvas);
		GameScreen.advanceLoading(10, false);
		BigWorldMap.loadMapPoints(canvas);
		GameScreen.advanceLoading(5, false);
		GameScreen.advanceLoading(5, false);
		GameScreen.advanceLoading(5, false);
		MonsterManager.loadMonsters(canvas);
		GameScreen.advanceLoading(5, false);
		TileMap.parseMapInfo(canvas);
		GameScreen.advanceLoading(5, false);
		MenuScreen.parseExitList(canvas);
		GameScreen.advanceLoading(5, false);
		GameScreen.loadGameTables(canvas);
		GameScreen.advanceLoading(5, false);
		MagicTable.loadMagics(canvas);
		GameScreen.advanceLoading(10, true);
	}

	/*
	 * 绘制
	 */
	@Override
	public void render(Graphics g) {
		if (GameScreen.screenState != 112) {
			if (GameScreen.screenState == GameScreen.STATE_HINTTEXT) {
				GameScreen.drawLoadingBar(g);
			} else {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

			}
		}
	}

	void paintOverlay(Graphics g) {
	}

	void drawTitle(Graphics g) {
		int color = g.getColor();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

		int y = canvas.getHeight() - 50;
		// Shift binds looser than minus, so this is (canvas width - image width) >> 1: a 240-wide
		// canvas and 176-wide image give x = 32.
		g.drawImage(menuBackgroundImage, canvas.getWidth() - menuBackgroundImage.getWidth() >> 1, 0, 0);
		g.drawImage(titleImage, (canvas.getWidth() - titleImage.getWidth()) / 2, 0, 0);
		g.drawImage(startButtonImage, (canvas.getWidth() - startButtonImage.getWidth()) / 2, titleImage.getHeight() + 5, 0);
	}

	void drawButtons(Graphics g) {
		g.drawImage(backgroundImage, (canvas.getWidth() - backgroundImage.getWidth()) / 2, (canvas.getHeight() - backgroundImage.getHeight()) / 2, 0);
		// The x positions are offsets from the background's left edge (43 and 100), and y uses the
		// same (height - image height) >> 1 centering.
		g.drawImage(startButtonImage, (canvas.getWidth() - backgroundImage.getWidth()) / 2 + 43, canvas.getHeight() - startButtonImage.getHeight() >> 1, 0);
		g.drawImage(soundButtonImage, (canvas.getWidth() - backgroundImage.getWidth()) / 2 + 100, canvas.getHeight() - soundButtonImage.getHeight() >> 1, 0);
		g.drawImage(helpButtonImage, (canvas.getWidth() - backgroundImage.getWidth()) / 2 + 100 + soundButtonImage.getWidth(), canvas.getHeight() - helpButtonImage.getHeight() >> 1, 0);
	}

	void releaseResources() {
		// Nulls every image field, including the whole bubbleImages array.
		backgroundImage = null;
		bubbleImages = null;
		menuBackgroundImage = null;
		titleImage = null;
		startButtonImage = null;
		optionsButtonImage = null;
		exitButtonImage = null;
		soundButtonImage = null;
		helpButtonImage = null;
		creditsButtonImage = null;
		scoreButtonImage = null;
	}
}
