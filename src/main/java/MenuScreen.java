/*
 * Runs the screens outside gameplay: a music on/off prompt, an animated main menu, help and about
 * text panels, a music settings panel, scrolling intro and ending text, and exit pages that can
 * open a web address. GameScreen.screenState picks the screen, and select, reset and render each
 * switch on it to route keys, advance counters and draw. Inside state 21 a second value, phase,
 * steps through the title drop, character slide, menu bar and monster parade. Openers such as
 * openHelp, openIntro and pickExitGame load text or images, set the state and clear the shared
 * lines so the next draw wraps text again. getInstance keeps one instance until release clears it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordStore;


/**
 * Screen for the music prompt, main menu and their side screens. Each opener sets screenState.
 * select, reset and render dispatch on it. lines and scrollIndex are shared by every text
 * screen, so each opener resets lines to null.
 */
public class MenuScreen
  implements Screen
{
  /**
   * Owning canvas; it supplies the screen size, the MIDlet used for platformRequest, and the
   * pending action and scene fields that the scroll screens set when they finish.
   */
  GameCanvas canvas;
  /**
   * State to go back to when the help or about panel closes; openHelp and openAbout record it and
   * handleHelpKey writes it back.
   */
  static int previousScreen;
  /**
   * First wrapped line shown by the help panel and the offset into lines used by the scroll
   * screens; it is static so the static help methods can share it.
   */
  static int scrollIndex = 0;
  /**
   * Row of the settings panel: 0 is the music toggle and 1 is back. openOptions resets it to 0 and
   * handleOptionsKey wraps it within 0..1.
   */
  static int optionSelection = 0;
  // The rows of the settings screen that drawSoundMenu shows.
  static String[] options = { "音乐", "返回" };
  /**
   * Parallel arrays filled by parseExitList, one element per listed entry; pickExitGame reads all
   * three with the same random index, so they must stay the same length.
   */
  static String[] exitImageNames = null;
  static String[] exitUrls = null;
  static String[] exitIntros = null;
  /**
   * Singleton slot for getInstance; release sets it back to null so the next getInstance builds a
   * fresh screen.
   */
  static MenuScreen instance = null;

  /**
   * Parade animations, one per slot, indexed in step with monsterPos.
   */
  AnimationData[] monsters = null;

  /**
   * One row per parade slot: [k][0] is the x where the slot stops and [k][1] its current x, which
   * updateMonsterMove moves left toward [k][0].
   */
  int[][] monsterPos = null;
  Image badgeImage = null;

  Image backgroundImage = null;

  String introText = null;
  /**
   * Frame counter advanced by reset and wrapped to 0 after 1000; drawHelpPanel uses tick / 6 % 2
   * to bob its arrows by one pixel every six frames.
   */
  static int tick = 0;
  int lineSpacing = 14;
  /**
   * Wrapped text shared by the help, about, intro, credits scroll and exit screens. Null means the
   * next draw must wrap again, which is why every opener clears it.
   */
  static String[] lines = null;
  Image creditsImage = null;
  /**
   * Address opened by handleCreditsKey, chosen together with creditsImage and creditsLines in
   * pickExitGame.
   */
  String exitUrl = "";

  /**
   * Top y of the first credits line; pickExitGame starts it at the screen height and updateCredits
   * moves it up one pixel per frame.
   */
  int creditsY = 0;

  String[] creditsLines = null;

  Image titleBg = null;
  Image titleImage = null;

  Image menuTextImage = null;

  Image womanImage = null;

  Image manImage = null;

  Image shadowImage;

  int spareCounterA;
  int spareCounterC = 0;
  int spareCounterD = 0;
  Image mainBg;
  Image exitImage;
  int spareCounterE = 0;
  int spareOffsetB;
  /**
   * Main menu animation stage: 0 title drop, 1 flashing title, 2 characters slide out, 3 menu bar,
   * 9 flash before the title, and 100 to 401 the monster parade, where the hundreds pick the group
   * and a trailing 1 means the spreading step.
   */
  int phase = 0;
  /**
   * Index into menuItems of the single item shown in the menu bar.
   */
  int cursor = 0;

  int spareTickF = 0;

  int animTick = 0;
  /**
   * The constructor replaces this with 7, which matches the seven entries built in initMainMenu;
   * cursor wraps within 0..menuCount-1.
   */
  int menuCount = 6;

  /**
   * Title drop position: phase 0 grows it by 5 up to the title image height, and phase 3 ends it
   * at 11.
   */
  int titleY = 0;
  int womanX;
  int manX;
  /**
   * Spacing of the parade slots: slot k stops at columnWidth*k + columnWidth/2, so with 20 slot 3
   * stops at x 70.
   */
  int columnWidth = 20;

  String[] menuItems = null;

  int menuAnimCount;

  /**
   * Parade slot that is currently sliding in; slots with a higher index are not drawn yet.
   */
  int monsterIndex = 0;

  Image introImage;

  /**
   * Top y of the first intro or credits line. resetScroll sets it to -9999 to end a scroll early,
   * and any value at or below -900 skips the text drawing.
   */
  int scrollY;

  /**
   * Frames left in the opening bar effect of the scroll screens. It counts down from 10, and the
   * text starts once it drops below 0, so after 11 frames.
   */
  int fadeCount;

  WaterRipple menuRenderer;

  /**
   * Frames spent in phase 1; once it passes 15, updateDelay moves on to phase 2.
   */
  int delayCount = 0;

  /**
   * Vertical spread for the monster spreading step, which rises by 15 per frame, and the frame
   * counter for phase 9, which rises by 1.
   */
  int slideY = 0;

  public MenuScreen(GameCanvas gameCanvas)
  {
    canvas = gameCanvas;
    menuCount = 7;
  }

  static void drawHelpPanel(Graphics g)
  {
    // The panel is 10 px smaller than the canvas in each direction and centred, so it sits 5 px in
    // from every edge.
    int h = GameScreen.canvas.getHeight() - 10;
    int w = GameScreen.canvas.getWidth() - 10;
    int panelX = GameScreen.canvas.getWidth() - w >> 1;
    int panelY = GameScreen.canvas.getHeight() - h >> 1;
    int lineH = GameCanvas.smallFont.getHeight();
    // State 78 is help and 79 is about (see openHelp and openAbout); the two differ only in the
    // colour arguments passed to drawPanel.
    if (GameScreen.screenState == 78)
      GameScreen.drawPanel(g, panelX, panelY, w, h, 0, 0, 100, -1, -1, 200, 3, 2, true, false, 0);
    else {
      GameScreen.drawPanel(g, panelX, panelY, w, h, 100, 0, 0, 200, -1, -1, 3, 2, true, false, 0);
    }
    // Wraps the message once, 18 px narrower than the panel, and starts at the top; closing the
    // panel clears lines, so the next message is wrapped afresh.
    if (lines == null) {
      lines = GraphicsUtil.wrapText(GameScreen.currentMessage, w - 18, GameScreen.canvas);
      scrollIndex = 0;
    }

    // The up arrow shows while there are earlier lines and the down arrow while scrollIndex is
    // short of the last line; both bob by one pixel.
    if (scrollIndex > 0)
    {
      GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage, panelX + (w - 14 >> 1), panelY + tick / 6 % 2, 14, 8, 0);
    }
    if (scrollIndex < lines.length - 1)
    {
      GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.scrollArrowImage, panelX + (w - 14 >> 1), panelY + h - 8 - tick / 6 % 2, 14, 8, 1);
    }

    // Fits as many whole lines as the height allows and splits the spare pixels to centre them.
    // For example, h 198 and lineH 16 give 12 lines with 3 spare, so the text starts 1 px lower.
    int usable = h - 3;
    int visibleLines = usable / lineH;
    int leftover = h - 3 - visibleLines * lineH;

    g.setColor(255, 255, 255);
    for (int row = 0; row < visibleLines; row++) {
      // Rows past the end of lines are skipped, so near the end the lower rows stay empty instead
      // of reading out of range.
      if (scrollIndex + row < lines.length) {
        GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, lines[(scrollIndex + row)], panelX + 15, leftover / 2 + (panelY + 10 + 3) + row * lineH, 0);
      }
    }

    GameScreen.drawCornerIcons(g, true, true);
  }

  static void drawSoundMenu(Graphics g)
  {
    int old = g.getColor();
    // The panel is two rows tall plus 15 px of padding, a fixed 140 px wide, and centred.
    int lineH = GameCanvas.smallFont.getHeight();
    int h = lineH * 2 + 15;
    int w = 140;
    int panelX = GameScreen.canvas.getWidth() - w >> 1;
    int panelY = GameScreen.canvas.getHeight() - h >> 1;
    GameScreen.drawPanel(g, panelX, panelY, w, h, 100, 0, 0, 250, -1, -1, 3, 2, true, false, 0);
    // Columns are laid out from panelX+20: the label at +25, the left arrow near +85, the value
    // text at +95, and the right arrow just after the value's width.
    int x = panelX + 20;
    g.setColor(255, 255, 255);
    GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, "音乐", x + 5, panelY + 8, 0);
    x += 50 + 20;
    if (optionSelection == 0)
    {
      GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage, x - 5 + GameScreen.globalTick / 5 % 2, panelY + 8 + (lineH - GameScreen.leftRightArrowImage.getHeight() >> 1), 8, 14, 0);
    }

    x += 10;
    String str = null;
    // GameScreen.paused being true means the music plays (handleOptionsKey starts the player when
    // it becomes true), so true shows the first label and false the second.
    if (GameScreen.paused) str = "开启";
    else
      str = "关闭";
    GraphicsUtil.drawShadowText(g, str, x - 5, panelY + 8, 14718712, 6171247, 0);
    x += GameCanvas.smallFont.stringWidth(str) + 2;
    if (optionSelection == 0)
    {
      GraphicsUtil.drawSpriteCell(GameScreen.canvas, g, GameScreen.leftRightArrowImage, x - 5 - GameScreen.globalTick / 5 % 2, panelY + 8 + (lineH - GameScreen.leftRightArrowImage.getHeight() >> 1), 8, 14, 1);
    }

    x = panelX + 20;
    GraphicsUtil.drawOutlinedText(GameScreen.canvas, g, "返回", x + 5, panelY + 8 + lineH, 0);

    // The pointer sits left of the selected row, moves down lineH per optionSelection, and bobs
    // one pixel every five globalTick frames, which reset advances while state 80 is active.
    g.drawImage(GameScreen.fingerImage, panelX + 3 + GameScreen.globalTick / 5 % 2, panelY + 5 + (lineH - GameScreen.fingerImage.getHeight() >> 1) + optionSelection * lineH, 0);

    GameScreen.drawCornerIcons(g, true, true);
    // Restores the colour saved at the top so later drawing keeps its own colour.
    g.setColor(old);
  }

  static void handleHelpKey(int keyCode)
  {
    // Any confirm or soft key closes the panel: the message and wrapped lines are cleared and the
    // state saved by openHelp or openAbout is restored.
    switch (keyCode) {
    case KeyCodes.KEY_RIGHT_SOFT:
    case KeyCodes.KEY_LEFT_SOFT:
    case KeyCodes.KEY_FIRE:
    case KeyCodes.DIGIT_5:
      GameScreen.currentMessage = null;
      lines = null;
      GameScreen.screenState = previousScreen;
      break;
    case KeyCodes.KEY_UP:
    case KeyCodes.DIGIT_2:
      if (lines != null) {
        scrollIndex -= 1;
        if (scrollIndex < 0)
          scrollIndex = lines.length - 1; 
      }break;
    case KeyCodes.KEY_DOWN:
    case KeyCodes.DIGIT_8:
      if (lines != null) {
        scrollIndex += 1;
        if (scrollIndex > lines.length - 1)
          scrollIndex = 0;
      }
      break;
    default:
    }
  }

  static void openOptions(int returnScreen)
  {
    // Remembers where back should return to; state 80 is the settings panel drawn by
    // drawSoundMenu.
    GameScreen.optionsReturnScreen = returnScreen;
    optionSelection = 0;
    GameScreen.screenState = 80;
  }

  static void handleOptionsKey(int keyCode)
  {
    switch (keyCode) {
    // The right soft key always leaves without changing the setting.
    case KeyCodes.KEY_RIGHT_SOFT:
      GameScreen.screenState = GameScreen.optionsReturnScreen;
      break;
    case KeyCodes.KEY_FIRE:
    case KeyCodes.KEY_LEFT_SOFT:
    case KeyCodes.DIGIT_5:
      // On row 0 this toggles music: paused becomes true and the player starts with play(-1), or
      // it becomes false and the player stops. Row 1 returns to optionsReturnScreen.
      switch (optionSelection) {
      case 0:
        GameScreen.paused = !GameScreen.paused ? true : false;
        if (GameScreen.paused)
          GameScreen.musicPlayer.play(-1);
        else {
          GameScreen.musicPlayer.stop();
        }
        break;
      case 1:
        GameScreen.screenState = GameScreen.optionsReturnScreen;
        break;
      }
      break;
    case KeyCodes.KEY_DOWN:
    case KeyCodes.DIGIT_8:
      // There are only two rows, so down from 1 wraps to 0 and up from 0 wraps to 1.
      optionSelection += 1;
      if (optionSelection > 1)
        optionSelection = 0;
      break;
    case KeyCodes.KEY_UP:
    case KeyCodes.DIGIT_2:
      optionSelection -= 1;
      if (optionSelection < 0)
        optionSelection = 1;
      break;
    // Left and right both toggle the music row and do nothing on the back row.
    case KeyCodes.KEY_RIGHT:
    case KeyCodes.DIGIT_6:
      switch (optionSelection) {
      case 0:
        GameScreen.paused = !GameScreen.paused ? true : false;
        if (GameScreen.paused)
          GameScreen.musicPlayer.play(-1);
        else
          GameScreen.musicPlayer.stop();
        break;
      }
      break;
    case KeyCodes.KEY_LEFT:
    case KeyCodes.DIGIT_4:
      switch (optionSelection) {
      case 0:
        GameScreen.paused = !GameScreen.paused ? true : false;
        if (GameScreen.paused)
          GameScreen.musicPlayer.play(-1);
        else
          GameScreen.musicPlayer.stop();
        break;
      }
      break;
    }
  }

  // The resource lists "@count=", then for each entry "@img=", "@url=" and "@intro=" lines ending in CRLF.
  static void parseExitList(GameCanvas gameCanvas)
  {
    // Each search starts after the previous field, so the fields of each entry must appear in the
    // order img, url, intro. For "@count=2\r\n", countStart points at '=' and the substring yields
    // "2".
    String str = gameCanvas.readTextResource("/exiturl");
    int countStart = str.indexOf("=", str.indexOf("@count", 0));
    int lineEnd = str.indexOf("\r\n", countStart);
    String countText = str.substring(countStart + 1, lineEnd);
    int count = Integer.parseInt(countText);
    exitImageNames = new String[count];
    exitUrls = new String[count];
    exitIntros = new String[count];
    for (int i = 0; i < count; i++) {
      // The first search starts at lineEnd, which after each entry holds the end of its intro
      // line, so the next entry's fields are found after it.
      int imgStart = str.indexOf("=", str.indexOf("@img=", lineEnd));
      String img = str.substring(imgStart + 1, str.indexOf("\r\n", imgStart));
      int urlStart = str.indexOf("=", str.indexOf("@url=", imgStart));
      String url = str.substring(urlStart + 1, str.indexOf("\r\n", urlStart));
      int introStart = str.indexOf("=", str.indexOf("@intro=", urlStart));
      lineEnd = str.indexOf("\r\n", introStart);
      String intro = str.substring(introStart + 1, lineEnd);
      exitImageNames[i] = img;
      exitUrls[i] = url;
      exitIntros[i] = intro;
    }
  }

  public static MenuScreen getInstance(GameCanvas gameCanvas)
  {
    // The instance is created on the first call only; later calls return it even when given
    // another canvas.
    if (instance == null) {
      instance = new MenuScreen(gameCanvas);
    }
    return instance;
  }

  static void openHelp(GameCanvas gameCanvas) {
    // Saves the current state so handleHelpKey can return to it; the help resource has its first
    // character dropped before it is shown.
    previousScreen = GameScreen.screenState;
    String str = gameCanvas.readTextResource("help");
    GameScreen.currentMessage = str.substring(1, str.length());
    GameScreen.screenState = 78;
    // Clearing lines makes drawHelpPanel wrap the new message on its next call.
    lines = null;
  }

  @Override
  public void release()
  {
    // Drops the parade and main menu images and unloads each non-null monster animation, then
    // clears the shared lines and the singleton so getInstance rebuilds everything.
    monsterPos = null;
    shadowImage = null;
    backgroundImage = null;
    if (monsters != null) {
      for (int j = 0; j < monsters.length; j++) {
        if (monsters[j] != null) {
          AnimationData.unload(monsters[j]);
        }
      }
    }
    System.gc();
    titleImage = null;
    menuTextImage = null;
    titleBg = null;
    womanImage = null;
    manImage = null;
    lines = null;
    instance = null;
    System.gc();
  }

  @Override
  public void close()
  {
  }

  @Override
  public void confirm()
  {
  }

  /**
   * Serves states 81 and 82. Unlike drawIntroScroll this method never wraps text, so lines must
   * already hold it when the fade ends. Scrolling advances here in render, not in reset.
   */
  void drawCreditsScroll(Graphics g)
  {
    int old = g.getColor();
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    int lineH = GameCanvas.smallFont.getHeight();
    int textW = canvas.getWidth() - 10;
    // There is one 10 px column per started 10 px of width, so a 176 px canvas gives 18 columns.
    // Each fade frame draws a 5 px high bar of width fadeCount at the top of every column.
    int columns = canvas.getWidth() / 10;
    if (canvas.getWidth() % 10 != 0) columns++;
    if (fadeCount >= 0) {
      for (int i = 0; i < columns; i++)
        g.fillRect(0 + i * 10, 0, fadeCount, 5);
      fadeCount -= 1;
    } else {
      int clipH = canvas.getHeight() - 5;
      int leftover = clipH - 3 - (clipH - 3) / lineH * lineH;
      int textX = canvas.getWidth() - textW >> 1;

      // Only lines inside the clip below the 5 px top strip, with one line of margin, are drawn. A
      // scrollY at or below -900 means the scroll was skipped, so nothing is drawn.
      if (scrollY > -900) {
        g.setClip(0, 5, canvas.getWidth(), clipH);
        g.setColor(255, 255, 255);
        for (int k = 0; k < lines.length; k++) {
          int lineY = scrollY + k * lineH;
          if ((scrollY + k * lineH > 5 - lineH) && (scrollY + k * lineH < canvas.getHeight() + lineH))
            g.drawString(lines[(scrollIndex + k)], textX, lineY, 0);
        }
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
      }
      // Moves up two pixels per frame. For example, with lineH 16 and 20 lines the scroll ends
      // once scrollY drops below 5 - 320 = -315; then lines is cleared and the canvas is asked for
      // action 1 with scene 21.
      scrollY -= 2;
      if (scrollY < 5 - lines.length * lineH) {
        lines = null;
        canvas.pendingAction = 1;
        canvas.pendingScene = 21;
      }

      GameScreen.drawCornerIcons(g, true, true);
      g.setColor(old);
    }
  }

  void drawIntroScroll(Graphics g)
  {
    int old = g.getColor();
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    int lineH = GameCanvas.smallFont.getHeight();
    // The text is 30 px narrower than the canvas and centred through textX.
    int textW = canvas.getWidth() - 30;
    int columns = canvas.getWidth() / 10;
    if (canvas.getWidth() % 10 != 0) columns++;
    if (fadeCount >= 0) {
      for (int j = 0; j < columns; j++)
        g.fillRect(0 + j * 10, 0, fadeCount, 5);
      fadeCount -= 1;
    } else {
      int clipH = canvas.getHeight() - 5;
      // Text is wrapped once after the fade and starts just below the bottom edge, unless a skip
      // key during the fade already pushed scrollY past its end.
      if (lines == null) {
        lines = GraphicsUtil.wrapText(introText, textW, GameScreen.canvas);
        scrollIndex = 0;
        if (scrollY > -900) scrollY = canvas.getHeight();
      }
      int leftover = clipH - 3 - (clipH - 3) / lineH * lineH;
      int textX = canvas.getWidth() - textW >> 1;

      if (scrollY > -900) {
        g.setClip(0, 5, canvas.getWidth(), clipH);
        g.setColor(255, 255, 255);
        for (int k = 0; k < lines.length; k++) {
          int lineY = scrollY + k * lineH;
          if ((scrollY + k * lineH > 5 - lineH) && (scrollY + k * lineH < canvas.getHeight() + lineH))
            g.drawString(lines[(scrollIndex + k)], textX, lineY, 0);
        }
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
      }

      // Paints a black band over the top of the scroll area and draws the intro image on it, so
      // lines scrolling up disappear under the image rather than at the screen edge.
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.canvas.getWidth(), introImage.getHeight() + 30);
      g.drawImage(introImage, GameScreen.canvas.getWidth() - introImage.getWidth() >> 1, 10, 0);
      // Moves up one pixel per frame. With an image 60 px tall, lineH 16 and 10 lines, the scroll
      // ends below 60 + 20 - 160 = -80; then the text and image are released and pendingAction is
      // set to 0.
      scrollY -= 1;
      if (scrollY < introImage.getHeight() + 20 - lineH * lines.length) {
        lines = null;
        introText = null;
        introImage = null;
        canvas.pendingAction = 0;
      }
      GameScreen.drawCornerIcons(g, true, true);
      g.setColor(old);
    }
  }

  void drawMoreGames(Graphics g)
  {
    // Wraps the fixed message once per opening; openExitScreen clears lines so it is wrapped
    // again.
    if (lines == null)
    {
      lines = GraphicsUtil.wrapText("更多精彩游戏& &尽在游戏频道& &wap.portal.example", canvas.getWidth() - 10, GameScreen.canvas);

      scrollIndex = 0;
    }
    g.drawImage(exitImage, canvas.getWidth() - exitImage.getWidth() >> 1, canvas.getHeight() - exitImage.getHeight() >> 1, 0);

    // Cells 3 and 2 of the 17 px high strip in mainBg go at the bottom right and bottom left
    // corners.
    GraphicsUtil.drawSpriteCell(canvas, g, mainBg, canvas.getWidth() - 40, canvas.getHeight() - 17, mainBg.getWidth(), 17, 3);

    GraphicsUtil.drawSpriteCell(canvas, g, mainBg, 0, canvas.getHeight() - 17, mainBg.getWidth(), 17, 2);

    // Centres the block of lines vertically and each line horizontally by its own width.
    int yPos = (canvas.getHeight() - GameCanvas.smallFont.getHeight() * lines.length) / 2;
    g.setColor(255, 255, 255);
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], (canvas.getWidth() - GameCanvas.smallFont.stringWidth(lines[i])) / 2, GameCanvas.smallFont.getHeight() * i + yPos, 0);
    }
  }

  void drawTitle(Graphics g)
  {
    // titleY, which updateTitleSlide grows in steps of 5 up to the image height, is passed as the
    // region height, so the title shows more rows each frame.
    GraphicsUtil.drawRegion(g, titleImage, 0, 0, titleImage.getWidth(), titleY, 0, 5, 5, 0);
  }

  void drawTitleFade(Graphics g)
  {
    GraphicsUtil.drawRegion(g, titleImage, 0, 0, titleImage.getWidth(), titleY, 0, 5, 5, 0);
    int oldColor = g.getColor();
    // Outcome 0 covers the title with white and 1 with black; any other value leaves it visible,
    // which gives a random flicker for as long as phase 1 lasts.
    int n = GraphicsUtil.randomIndex(GameScreen.random, 3);
    if (n == 0) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }
    else if (n == 1) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }
  }

  void drawMenuBar(Graphics g)
  {
    // The bar width comes from the first item's text, not the selected one, so the bar and arrows
    // keep their place as cursor changes.
    int textW = GameCanvas.smallFont.stringWidth(menuItems[0]) + 10 + 10;
    int barH = GameCanvas.smallFont.getHeight() + 10;
    int barY = canvas.getHeight() - barH - 10;
    int textX = canvas.getWidth() - textW >> 1;
    g.setColor(0, 0, 0);
    g.fillRect(0, barY, canvas.getWidth(), barH);
    GraphicsUtil.drawSpriteCell(canvas, g, GameScreen.leftRightArrowImage, textX - 5 + 0 - 8 - animTick / 6 % 2, barY + 5, 8, 14, 0);

    // The item with this text is drawn in red and all others in white.
    if (menuItems[cursor].equals("更多游戏")) g.setColor(255, 0, 0);
    else {
      g.setColor(255, 255, 255);
    }
    g.drawString(menuItems[cursor], textX + 10, barY + 5, 0);
    GraphicsUtil.drawSpriteCell(canvas, g, GameScreen.leftRightArrowImage, textX + textW + 5 + animTick / 6 % 2, barY + 5, 8, 14, 1);

    // The title is drawn through the ripple renderer, centred horizontally at titleY; initMainMenu
    // creates menuRenderer and startGame clears it.
    menuRenderer.drawRipple(g, titleImage, false, 2, 0, 0, titleImage.getWidth(), titleImage.getHeight(), (canvas.getWidth() - titleImage.getWidth()) / 2, titleY, 0);
  }

  void drawMainPhase(Graphics g)
  {
    int oldColor = g.getColor();
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    // Each phase draws its own layout; updateMain moves the positions these cases read.
    switch (phase) {
    case 0:
      g.drawImage(titleBg, (canvas.getWidth() - titleBg.getWidth()) / 2, (canvas.getHeight() - titleBg.getHeight()) / 2, 0);

      g.drawImage(womanImage, canvas.getWidth() - womanImage.getWidth(), canvas.getHeight() - womanImage.getHeight(), 0);

      drawTitle(g);
      break;
    case 1:
      g.drawImage(titleBg, (canvas.getWidth() - titleBg.getWidth()) / 2, (canvas.getHeight() - titleBg.getHeight()) / 2, 0);

      g.drawImage(womanImage, canvas.getWidth() - womanImage.getWidth(), canvas.getHeight() - womanImage.getHeight(), 0);

      drawTitleFade(g);
      break;
    case 2:
      g.drawImage(titleBg, (canvas.getWidth() - titleBg.getWidth()) / 2, (canvas.getHeight() - titleBg.getHeight()) / 2, 0);

      // The colour is still black here, so this fill covers the background before the two figures
      // slide across.
      g.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());

      g.drawImage(womanImage, womanX, canvas.getHeight() - womanImage.getHeight(), 0);

      g.drawImage(manImage, manX, canvas.getHeight() - manImage.getHeight(), 0);
      break;
    case 3:
      g.drawImage(titleBg, (canvas.getWidth() - titleBg.getWidth()) / 2, (canvas.getHeight() - titleBg.getHeight()) / 2, 0);

      g.drawImage(womanImage, womanX, canvas.getHeight() - womanImage.getHeight(), 0);

      g.drawImage(manImage, manX, canvas.getHeight() - manImage.getHeight(), 0);

      drawMenuBar(g);
      break;
    // Phase 9 fills the whole screen with black or white, chosen at random each frame.
    case 9:
      if (GraphicsUtil.randomIndex(GameScreen.random, 2) == 0) {
        g.setColor(0, 0, 0);
      } else {
        g.setColor(255, 255, 255);
      }
      g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
      break;
    case 100:
    case 200:
    case 300:
    case 400:
      drawMonsterBattle(g);
      break;
    case 101:
    case 201:
    case 301:
    case 401:
      drawMonsterIntro(g);
    }
    g.setColor(oldColor);
  }

  void drawMonsterIntro(Graphics g)
  {
    g.drawImage(backgroundImage, 0, 0, 0);
    // Even slots move down and odd slots up by slideY plus 20 px, so the two rows split apart as
    // updateMonsterIntro grows slideY. Frames advance every third animTick and wrap at the frame
    // count of sequence 0.
    for (int k = 0; k < monsterPos.length; k++) {
      int x = monsterPos[k][1];
      int y = canvas.getHeight() / 3 * 2 + (k % 2 == 0 ? 1 : -1) * slideY;
      y += (k % 2 == 0 ? 1 : -1) * 20;
      int frame = animTick / 3 % AnimationData.getFrameCount(monsters[k], 0);
      AnimationData.drawFrame(monsters[k], g, x, y, 0, frame, false);
    }
    String str = "";
    // phase / 100 picks the group: 1 to 3 use the badge cell of the same number and 4 uses cell 0,
    // each with the caption drawn in the bottom right panel.
    int badge = phase / 100;
    if (badge == 1) { badge = 1; str = "敏捷矫健，聪慧的人众。"; }
    else if (badge == 2) { badge = 2; str = "力大无比的兽众。"; }
    else if (badge == 3) { badge = 3; str = "擅长运用法术的神众"; }
    else if (badge == 4) { badge = 0; str = "强大生命力的鬼众"; }
    GraphicsUtil.drawSpriteCell(canvas, g, badgeImage, 0, 0, 79, 40, badge);

    int lineH = GameCanvas.smallFont.getHeight();
    int textW = GameCanvas.smallFont.stringWidth(str);
    GameScreen.drawPanel(g, canvas.getWidth() - textW - 10, canvas.getHeight() - lineH - 6, textW + 10, lineH + 6, 0, 0, 0, 0, 0, 0, 2, 2, false, false, 0);

    g.setColor(255, 255, 255);
    g.drawString(str, canvas.getWidth() - textW - 5, canvas.getHeight() - lineH - 3, 0);
  }

  void drawMonsterBattle(Graphics g)
  {
    g.drawImage(backgroundImage, 0, 0, 0);
    // Odd slots (upper row) first, then even slots so the lower row overlaps them.
    for (int k = 1; k < monsterPos.length; k += 2)
    {
      // Only slots up to monsterIndex are drawn, so the monsters appear one by one as each
      // finishes sliding in.
      if (k > monsterIndex) {
        continue;
      }

      int x = monsterPos[k][1];
      int y = canvas.getHeight() / 3 * 2;
      // The shadow is drawn 20 px left of the monster and centred on its row line, which lies 20
      // px above or below two thirds of the screen height.
      g.drawImage(shadowImage, x - 20, y - shadowImage.getHeight() / 2 + (k % 2 == 0 ? 1 : -1) * 20, 0);

      y = canvas.getHeight() / 3 * 2 + (k % 2 == 0 ? 1 : -1) * 20;
      int frame = animTick / 3 % AnimationData.getFrameCount(monsters[k], 0);
      AnimationData.drawFrame(monsters[k], g, x, y, 0, frame, false);
    }

    for (int k = 0; k < monsterPos.length; k += 2)
    {
      if (k > monsterIndex) {
        continue;
      }

      int x = monsterPos[k][1];
      int y = canvas.getHeight() / 3 * 2;
      g.drawImage(shadowImage, x - 20, y - shadowImage.getHeight() / 2 + (k % 2 == 0 ? 1 : -1) * 20, 0);

      y = canvas.getHeight() / 3 * 2 + (k % 2 == 0 ? 1 : -1) * 20;
      int frame = animTick / 3 % AnimationData.getFrameCount(monsters[k], 0);
      AnimationData.drawFrame(monsters[k], g, x, y, 0, frame, false);
    }
    String str = "";
    int badge = phase / 100;
    if (badge == 1) { badge = 1; str = "敏捷矫健，聪慧的人众。"; }
    else if (badge == 2) { badge = 2; str = "力大无比的兽众。"; }
    else if (badge == 3) { badge = 3; str = "擅长运用法术的神众"; }
    else if (badge == 4) { badge = 0; str = "强大生命力的鬼众"; }
    GraphicsUtil.drawSpriteCell(canvas, g, badgeImage, 0, 0, 79, 40, badge);

    int lineH = GameCanvas.smallFont.getHeight();
    int textW = GameCanvas.smallFont.stringWidth(str);
    GameScreen.drawPanel(g, canvas.getWidth() - textW - 10, canvas.getHeight() - lineH - 6, textW + 10, lineH + 6, 0, 0, 0, 0, 0, 0, 2, 2, false, false, 0);

    g.setColor(255, 255, 255);
    g.drawString(str, canvas.getWidth() - textW - 5, canvas.getHeight() - lineH - 3, 0);
  }

  void drawMusicPrompt(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    g.setColor(255, 255, 255);
    int y = GameCanvas.smallFont.getHeight();
    // Centres the question on the screen. The two answer labels go at the bottom left and right,
    // matching the soft keys in handleMusicPromptKey, with the default note between them.
    g.drawString("是否开启音乐？", canvas.getWidth() - GameCanvas.smallFont.stringWidth("是否开启音乐？") >> 1, canvas.getHeight() - y >> 1, 0);

    g.drawString("是", 0, canvas.getHeight() - y, 0);

    g.drawString("否", canvas.getWidth() - GameCanvas.smallFont.stringWidth("否"), canvas.getHeight() - y, 0);

    g.drawString("默认否", canvas.getWidth() - GameCanvas.smallFont.stringWidth("默认否") >> 1, canvas.getHeight() - y, 0);
  }

  void drawCredits(Graphics g)
  {
    int old = g.getColor();
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    g.setColor(255, 255, 255);
    int lineH = GameCanvas.smallFont.getHeight();
    // Draws every line; lines that reach the top are then covered by the 60 px black strip and the
    // image, so the text seems to vanish under the header.
    for (int i = 0; i < creditsLines.length; i++) {
      g.drawString(creditsLines[i], 5, creditsY + i * lineH, 0);
    }
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, canvas.getWidth(), 60);
    if (creditsImage != null) {
      g.drawImage(creditsImage, (canvas.getWidth() - creditsImage.getWidth()) / 2, 0, 0);
    }

    // A black strip goes behind the bottom labels so the scrolling text does not show through
    // them.
    g.fillRect(0, canvas.getHeight() - lineH, canvas.getWidth(), lineH);

    g.setColor(255, 255, 255);
    g.drawString("去看看", 0, canvas.getHeight() - lineH, 0);

    g.drawString("退出", canvas.getWidth() - GameCanvas.smallFont.stringWidth("退出"), canvas.getHeight() - lineH, 0);

    g.setColor(old);
  }

  @Override
  public void select(int keyCode)
  {
    // Routes keys by state; states with no case ignore keys.
    switch (GameScreen.screenState)
    {
    case 0:
      handleMusicPromptKey(keyCode);
      break;
    case 7:
      GameScreen.handleMessageKey(keyCode);
      break;
    case 8:
      handleTransitionKey(keyCode);
      break;
    case 21:
      handleMainMenuKey(keyCode);
      break;
    case 77:
    case 81:
    case 82:
      resetScroll(keyCode);
      break;
    case 78:
    case 79:
      handleHelpKey(keyCode);
      break;
    case 80:
      handleOptionsKey(keyCode);
      break;
    case 93:
      handleCreditsKey(keyCode);
      break;
    case 111:
      // State 111, the exit page: the right soft key quits at once, while the confirm keys open
      // the channel address, ignore a missing connection, and then quit.
      switch (keyCode) {
      case KeyCodes.KEY_RIGHT_SOFT:
        canvas.stopRunning();
        return;
      case KeyCodes.KEY_LEFT_SOFT:
      case KeyCodes.KEY_FIRE:
      case KeyCodes.DIGIT_5:
        try {
          canvas.midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
        } catch (ConnectionNotFoundException ex) {
        }
        canvas.stopRunning();
        return;
      default:
        return;
      }
    default:
      break;
    }
  }

  @Override
  public void update()
  {
  }

  @Override
  public void handleKey(int keyCode)
  {
  }

  @Override
  public void reset()
  {
    // The per-frame advance for this screen happens here: tick wraps after 1000, then the current
    // state's updater runs.
    tick += 1;
    if (tick > 1000)
      tick = 0;
    switch (GameScreen.screenState)
    {
    case 7:
      GameScreen.updateMessage();
      break;
    case 8:
      GameScreen.updateMessageBox();
      break;
    case 21:
      updateMain();
      break;
    case 80:
      // Only the settings panel uses globalTick here, for its bobbing arrows and pointer.
      GameScreen.globalTick += 1;
      if (GameScreen.globalTick > 1000)
        GameScreen.globalTick = 0;
      break;
    case 93:
      updateCredits();
      break;
    default:
      break;
    }
  }

  @Override
  public void render(Graphics g)
  {
    // States with no case draw nothing.
    switch (GameScreen.screenState)
    {
    case 0:
      drawMusicPrompt(g);
      break;
    case 7:
      GameScreen.drawDialog(g);
      break;
    case 8:
      GameScreen.drawDialog(g);
      break;
    case GameScreen.STATE_HINTTEXT:
      // Shows the loading bar while initMainMenu or the parade loader calls advanceLoading.
      GameScreen.drawLoadingBar(g);
      break;
    case 21:
      drawMainPhase(g);
      break;
    case 77:
      drawIntroScroll(g);
      break;
    case 78:
    case 79:
      drawHelpPanel(g);
      break;
    case 80:
      drawSoundMenu(g);
      break;
    case 81:
    case 82:
      drawCreditsScroll(g);
      break;
    case 93:
      drawCredits(g);
      break;
    case 111:
      drawMoreGames(g);
      break;
    default:
      break;
    }
  }

  void resetScroll(int keyCode)
  {
    // Any other key leaves the scroll running.
    switch (keyCode) {
    case KeyCodes.KEY_RIGHT_SOFT:
    case KeyCodes.KEY_LEFT_SOFT:
    case KeyCodes.KEY_FIRE:
    case KeyCodes.DIGIT_5:
      // Pushes the scroll past its end so the text finishes on the next frame.
      scrollY = -9999;
      break;
    default:
      break;
    }
  }

  /**
   * This handles state 8, the confirm dialog. Key -7 cancels. Keys -6, -5 and 53 confirm. Both
   * restore GameScreen.confirmReturnState first.
   */
  void handleTransitionKey(int keyCode)
  {
    switch (keyCode) {
    case KeyCodes.KEY_RIGHT_SOFT:
      GameScreen.screenState = GameScreen.confirmReturnState;
      GameScreen.confirmPending = false;
      break;
    case KeyCodes.KEY_LEFT_SOFT:
    case KeyCodes.KEY_FIRE:
    case KeyCodes.DIGIT_5:
      GameScreen.screenState = GameScreen.confirmReturnState;
      GameScreen.confirmPending = true;
      // Re-enters the menu handler with the same key after setting confirmPending, so the item
      // still under the cursor takes its confirmed path.
      handleMainMenuKey(keyCode);
      break;
    }
  }

  void handleMainMenuKey(int keyCode)
  {
    // While the intro animation runs, any key skips to the final phase 3 layout; the key itself is
    // not handled as a menu command.
    if (phase != 3) {
      phase = 3;
      manX = 28;
      womanX = 120;
      titleY = 11;
    } else {
      switch (keyCode) {
      case KeyCodes.KEY_LEFT:
      case KeyCodes.KEY_UP:
      case KeyCodes.DIGIT_2:
      case KeyCodes.DIGIT_4:
        // Up and left move back and wrap from 0 to the last item.
        cursor -= 1;
        if (cursor < 0)
          cursor = (menuCount - 1);
        // index 2 ("more games") cannot be selected
        if (cursor == 2)
          cursor = 1;
        break;
      case KeyCodes.KEY_RIGHT:
      case KeyCodes.KEY_DOWN:
      case KeyCodes.DIGIT_8:
      case KeyCodes.DIGIT_6:
        cursor += 1;
        if (cursor >= menuCount)
          cursor = 0;
        if (cursor == 2)
          cursor = 3;
        break;
      case KeyCodes.KEY_FIRE:
      case KeyCodes.KEY_LEFT_SOFT:
      case KeyCodes.DIGIT_5:
        // Fire, left soft and 5 act on cursor. Items 2 and 6 use a confirm dialog first: the first
        // press calls showConfirm, and the second pass, coming from handleTransitionKey, arrives
        // with confirmPending true.
        switch (cursor) {
        case 0:
          hasSavedGame();
          // A new game clears bonusLevel and plays the intro text first.
          GameScreen.bonusLevel = 0;
          openIntro(canvas);
          break;
        case 1:
          // Continue works only when the save record store holds at least one record; otherwise
          // the key does nothing.
          if (hasSavedGame()) {
            startGame();
          }
          break;
        case 2:
          if (!GameScreen.confirmPending) {
            GameScreen.showConfirm("是否连接网络，并退出游戏？");
          } else {
            GameScreen.confirmPending = false;
            try {
              String str = "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel";
              canvas.midlet.platformRequest(str);
            } catch (ConnectionNotFoundException ex) {
            }
            canvas.stopRunning();
          }
          break;
        case 4:
          openAbout(canvas);
          break;
        case 3:
          // Passes the current state so leaving the settings returns here.
          openOptions(GameScreen.screenState);
          break;
        case 5:
          openHelp(canvas);
          break;
        case 6:
          if (!GameScreen.confirmPending) {
            GameScreen.showConfirm("是否退出游戏？");
          } else {
            GameScreen.confirmPending = false;
            try {
              canvas.stopRunning();
            } catch (Exception ex) {
            }
          }
        }
      }
    }
  }

  void handleMusicPromptKey(int keyCode)
  {
    // The left soft key turns music on (paused true means playing); right soft, fire and 5 leave
    // it off. Either way the main menu is built and shown.
    switch (keyCode) {
    case KeyCodes.KEY_LEFT_SOFT:
      GameScreen.paused = true;
      openMainMenu();
      break;
    case KeyCodes.KEY_RIGHT_SOFT:
    case KeyCodes.KEY_FIRE:
    case KeyCodes.DIGIT_5:
      GameScreen.paused = false;
      openMainMenu();
      break;
    default:
      break;
    }
  }

  void handleCreditsKey(int keyCode)
  {
    switch (keyCode) {
    // The right soft key only quits; the confirm keys quit and then open exitUrl, ignoring a
    // missing connection.
    case KeyCodes.KEY_RIGHT_SOFT:
      try {
        canvas.stopRunning();
      } catch (Exception ex) {
      }
      break;
    case KeyCodes.KEY_LEFT_SOFT:
    case KeyCodes.KEY_FIRE:
    case KeyCodes.DIGIT_5:
      try {
        canvas.stopRunning();
      } catch (Exception ex) {
      }
      try { canvas.midlet.platformRequest(exitUrl); } catch (ConnectionNotFoundException ex) {
      }
    }
  }

  void openAbout(GameCanvas gameCanvas)
  {
    previousScreen = GameScreen.screenState;
    // Takes the text between "@about=" and the next CRLF in the "/tt" resource and shows it in
    // state 79 through drawHelpPanel.
    String str = gameCanvas.readTextResource("/tt");
    int aboutStart = str.indexOf("=", str.indexOf("@about=", 0));
    GameScreen.currentMessage = str.substring(aboutStart + 1, str.indexOf("\r\n", aboutStart));
    GameScreen.screenState = 79;
    lines = null;
  }

  void openIntro(GameCanvas gameCanvas)
  {
    // Drops the first character of the intro resource. The image loaded here is released when the
    // scroll ends. scrollY 0 and fadeCount 10 start the 11-frame fade before drawIntroScroll wraps
    // the text.
    introText = gameCanvas.readTextResource("/intro");
    introImage = GraphicsUtil.loadImage(introImage, "/cg.png");
    introText = introText.substring(1, introText.length());
    GameScreen.screenState = 77;
    lines = null;
    scrollY = 0;
    fadeCount = 10;
  }

  void initMainMenu()
  {
    // Seven entries, matching menuCount; index 2 is the one the cursor skips.
    menuItems = new String[] { "开始游戏", "继续游戏", "更多游戏", "游戏设置", "关于我们", "游戏帮助", "退出游戏" };

    if (menuRenderer == null) menuRenderer = new WaterRipple();
    cursor = 0;
    phase = 2;
    // Advances the loading bar in steps between the image loads; only the last call passes true.
    GameScreen.advanceLoading(3, false);
    delayCount = 0;
    GameScreen.advanceLoading(3, false);
    int i = canvas.getWidth() / columnWidth;
    GameScreen.advanceLoading(3, false);
    GameScreen.advanceLoading(3, false);
    GameScreen.advanceLoading(3, false);
    GameScreen.advanceLoading(4, false);
    GameScreen.advanceLoading(4, false);
    GameScreen.advanceLoading(4, false);
    titleImage = GraphicsUtil.loadImage(titleImage, "/mainmenu/title.png");
    GameScreen.advanceLoading(3, false);
    menuTextImage = GraphicsUtil.loadImage(menuTextImage, "/mainmenu/menutext.png");
    GameScreen.advanceLoading(2, false);

    GameScreen.advanceLoading(2, false);
    titleBg = GraphicsUtil.loadImage(titleBg, "/mainmenu/menubg.png");
    GameScreen.advanceLoading(6, false);
    womanImage = GraphicsUtil.loadImage(womanImage, "/mainmenu/woman.png");
    GameScreen.advanceLoading(5, false);
    manImage = GraphicsUtil.loadImage(manImage, "/mainmenu/man.png");
    GameScreen.advanceLoading(4, false);
    GameScreen.advanceLoading(5, true);
    menuAnimCount = 0;
    // Start positions for phase 2: the title sits fully above the screen, the woman just past the
    // right edge and the man just past the left edge.
    titleY = (0 - titleImage.getHeight());
    womanX = canvas.getWidth();
    manX = (0 - manImage.getWidth());
    // paused true means music on, so the menu tune starts with play(1); otherwise the player
    // stops.
    if (GameScreen.paused) {
      GameScreen.musicPlayer.play(1);
    }
    else GameScreen.musicPlayer.stop();
  }

  void openExitScreen()
  {
    lines = null;
    // State 111 is drawn by drawMoreGames, which wraps its text again because lines was just
    // cleared.
    GameScreen.screenState = 111;
    mainBg = GraphicsUtil.loadImage(mainBg, "/g/12.png");
    exitImage = GraphicsUtil.loadImage(exitImage, "/g/exit.png");
  }

  void startGame() {
    // Requests action 10 and applies it at once; the cast assumes updateScene left a GameScreen in
    // canvas.scene. The ripple renderer is dropped, and initMainMenu creates a new one.
    canvas.pendingAction = 10;
    canvas.updateScene();
    ((GameScreen)canvas.scene).loadOptions();
    menuRenderer = null;
  }

  boolean hasSavedGame()
  {
    try
    {
      // Opens the store named gameName + "Game", creating it if it does not exist; any record
      // counts as a save. Any exception gives false.
      RecordStore store = RecordStore.openRecordStore(String.valueOf(GameCanvas.gameName) + "Game", true);
      if (store.getNumRecords() > 0) {
        store.closeRecordStore();
        return true;
      }
      store.closeRecordStore();
    }
    catch (Exception ex)
    {
    }
    return false;
  }

  void updateDelay()
  {
    // The count must pass 15, so the 16th call moves to phase 2.
    delayCount += 1;
    if (delayCount > 15)
      phase = 2;
  }

  void updateTitleSlide()
  {
    // Grows the title by 5 px per frame until it reaches the image height, then moves to phase 1;
    // from -40 with a 40 px title this takes 16 frames.
    titleY += 5;
    if (titleY >= titleImage.getHeight()) {
      titleY = titleImage.getHeight();
      phase = 1;
    }
  }

  void updateMain() {
    animTick += 1;
    if (animTick > 1000)
      animTick = 0;
    switch (phase) {
    case 0:
      updateTitleSlide();
      break;
    case 1:
      updateDelay();
      break;
    case 2:
      // Phase 2 has two legs: the man moves right 10 px per frame until he is past the right edge,
      // then the woman moves left 10 px per frame until she is past the left edge, which switches
      // to phase 3.
      if (manX < GameScreen.canvas.getWidth()) {
        manX += 10;
      } else if (womanX > 0 - womanImage.getWidth()) {
        womanX -= 10;
        phase = (womanX > 0 - womanImage.getWidth() ? 2 : 3);
      }break;
    case 3:
      // Phase 3 brings both back at 8 px per frame, clamped to woman x 120 and man x 28. Only then
      // does the title drop to y 11 in steps of 10, after which menuAnimCount counts up to 10.
      if (womanX < 120) {
        womanX += 8;
        if (womanX >= 120) {
          womanX = 120;
        }
      }
      if (manX > 28) {
        manX -= 8;
        if (manX <= 28) {
          manX = 28;
        }
      }
      if ((womanX == 120) && (manX == 28)) {
        if (titleY < 11) {
          titleY += 10;
          titleY = (titleY >= 11 ? 11 : titleY);
        }
        if ((titleY == 11) && (menuAnimCount < 10)) {
          menuAnimCount += 1;
        }
        break;
      }
      break;
    case 9:
      // Phase 9 lasts 11 frames, until slideY passes 10, before restarting the title at phase 0.
      slideY += 1;
      if (slideY > 10) {
        phase = 0;
      }
      break;
    // Phases 100 to 400 slide the monsters in; 101 to 401 spread them apart.
    case 100:
    case 200:
    case 300:
    case 400:
      updateMonsterMove();
      break;
    case 101:
    case 201:
    case 301:
    case 401:
      updateMonsterIntro();
    }
  }

  void updateMonsterIntro()
  {
    slideY += 15;
    // On a 208 px screen the spread ends once slideY reaches 138, which is 10 frames of 15 px. The
    // phase then rounds up to the next hundred, so 101 becomes 200; 401 becomes 500, which hands
    // over to phase 9.
    if (slideY >= canvas.getHeight() / 3 * 2) {
      phase = ((phase / 100 + 1) * 100);
      if (phase == 500) {
        phase = 9;
        slideY = 0;
      } else {
        GameScreen.advanceLoading(5, false);
        // Unloads the previous group before loading the next, so only one group's animations are
        // held at a time.
        for (int k = 0; k < monsters.length; k++) {
          if (monsters[k] != null) {
            AnimationData.unload(monsters[k]);
          }
        }
        GameScreen.advanceLoading(5, false);
        monsterIndex = 0;
        // File numbers start at a random offset and count up, wrapping from 17 back to 1; the god
        // group skips number 6. Paths take the form /monster/<group>/<n>_3.ani.
        int idx = GraphicsUtil.randomIndex(GameScreen.random, 16) + 1;
        String str = "monster";
        backgroundImage = null;
        GameScreen.advanceLoading(5, false);
        switch (phase) {
        case 200:
          backgroundImage = GraphicsUtil.loadImage(backgroundImage, "/attack/dong.png");
          break;
        case 300:
          str = "god";
          backgroundImage = GraphicsUtil.loadImage(backgroundImage, "/mainmenu/menubg.png");
          break;
        case 400:
          backgroundImage = GraphicsUtil.loadImage(backgroundImage, "/attack/xuedi.png");
          str = "ghost";
        }
        GameScreen.advanceLoading(5, false);
        for (int k = 0; k < monsters.length; k++)
        {
          GameScreen.advanceLoading(5, false);
          // Every slot restarts just past the right edge and gets its stopping x from columnWidth.
          monsterPos[k][0] = (columnWidth * k + columnWidth / 2);
          monsterPos[k][1] = (canvas.getWidth() + columnWidth / 2);
          if ((idx == 6) && (str.equals("god"))) idx++;
          monsters[k] = new AnimationData(String.valueOf(String.valueOf(new StringBuffer("/monster/").append(str).append("/").append(idx).append("_").append(3).append(".ani"))));
          idx++; if (idx <= 16) continue; idx = 1;
        }

        GameScreen.advanceLoading(5, true);
        // Keeps the main menu state active while the new group slides in.
        GameScreen.screenState = 21;
      }
    }
  }

  void updateMonsterMove()
  {
    // Moves the slot 10 px per frame and snaps it to its target. With a 176 px screen, slot 0
    // starts at 186 and stops at 10 after 18 frames. After the last slot the phase moves to its
    // spreading step (100 to 101) and slideY is reset.
    monsterPos[monsterIndex][1] -= 10;
    if (monsterPos[monsterIndex][1] <= monsterPos[monsterIndex][0]) {
      monsterPos[monsterIndex][1] = monsterPos[monsterIndex][0];
      monsterIndex += 1;
      if (monsterIndex >= monsterPos.length) {
        phase += 1;
        slideY = 0;
      }
    }
  }

  void openMainMenu()
  {
    // Loads everything first and only then switches to state 21, so render never meets null menu
    // images.
    initMainMenu();
    GameScreen.screenState = 21;
  }

  void resetToMenu()
  {
    openMainMenu();
    // The animation starts at the character slide.
    phase = 2;
  }

  void goToIntro()
  {
    // State 0 is the music prompt.
    GameScreen.screenState = 0;
  }

  void openOutro()
  {
    // State 82 runs drawCreditsScroll with the same 11-frame fade.
    GameScreen.screenState = 82;
    lines = null;
    scrollY = 0;
    fadeCount = 10;
  }

  void openTitleScreen()
  {
    // State 1 has no case in render or select here.
    GameScreen.screenState = 1;
    lines = null;
    scrollY = 0;
    fadeCount = 10;
  }

  void pickExitGame() {
    // parseExitList must have run first. One entry is picked at random; its intro is wrapped 10 px
    // narrower than the screen and starts at the bottom edge.
    int entry = GraphicsUtil.randomIndex(GameScreen.random, exitImageNames.length);
    creditsY = canvas.getHeight();
    creditsImage = GraphicsUtil.loadImage(creditsImage, exitImageNames[entry]);
    exitUrl = exitUrls[entry];
    creditsLines = GraphicsUtil.wrapText(exitIntros[entry], canvas.getWidth() - 10, GameScreen.canvas);

    GameScreen.screenState = 93;
  }

  void updateCredits() {
    creditsY -= 1;
    int lineH = GameCanvas.smallFont.getHeight();
    // Loops the text: once the last line has passed above the 60 px header, creditsY jumps back to
    // the screen height. With lineH 16 and 5 lines the reset comes below -20.
    if (creditsY < 60 - lineH * creditsLines.length)
      creditsY = canvas.getHeight();
  }

}
