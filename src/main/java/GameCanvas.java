/*
 * Canvas that runs the game. The constructor reads the config and saved score, builds the starting
 * scene and starts a thread whose run loop repaints and then calls updateScene on each pass, at
 * about frameDelay milliseconds per pass. A scene switch is requested by setting pendingAction,
 * and pendingScene for menu entries. updateScene then carries it out through switchToMainScene,
 * switchToMenuScene or startLoadingScene. Key and pointer events go to the current Screen.
 * GameScreen.screenState 108 is a shared paused state that replaces rendering with a pause screen
 * and makes the next key press resume.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
   public static Font smallFont;
   public static Font largeFont;
   static String gameName = "";
   static boolean debugMode = false;
   static int tick = 0;
   public static String separator = " ";
   public static int lastEvent = 0;
   static String url = "";
   static boolean hasUrl = false;
   /**
    * 0 while the game screen is current, 1 for the menu screen, 9 while the options menu is shown;
    * 9 stops updateScene from resetting the scene.
    */
   public byte sceneState;
   Screen scene;
   String[] options;
   /**
    * Target milliseconds per pass of the run loop.
    */
   int frameDelay = 40;
   public long elapsedTime = 0L;
   public byte priority = 1;
   /**
    * Volatile so that a stopRunning call from another thread is seen by the run loop.
    */
   private volatile boolean running = true;
   /**
    * Scene switch for the next updateScene to carry out; -1 means none.
    */
   public byte pendingAction = -1;
   /**
    * Picks which MenuScreen entry switchToMenuScene opens.
    */
   int pendingScene = -1;
   int keyState = 0;
   int selectedIndex = 0;
   int offsetX = 0;
   int offsetY = 0;
   GameMidlet midlet;
   public Thread gameThread;

   public GameCanvas(GameMidlet midlet) {
      this.loadConfig();
      new SaveManager(null, this).loadScore();
      GameScreen.canvas = this;
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.initScene();
      smallFont = Font.getFont(0, 0, 8);
      largeFont = Font.getFont(0, 0, 0);
      // The thread is started last, so the fonts, the scene and the music player all exist before
      // run makes its first repaint.
      this.gameThread = new Thread(this);
      GameScreen.musicPlayer = new MusicPlayer(this);
      this.gameThread.start();
   }

   private void initScene() {
      // Starts on the MainMenuScreen instance and calls its close() before any frame runs.
      this.scene = MainMenuScreen.getInstance(this);
      this.scene.close();
   }

   void switchToMainScene() {
      // The old scene is released before the GameScreen instance replaces it.
      if(this.scene != null) {
         this.scene.release();
      }

      this.sceneState = 0;
      this.scene = GameScreen.getInstance(this);
      // pendingAction still holds the requested value here, because updateScene clears it only
      // after this returns; 0 closes the new scene, while 10 leaves it as it is.
      switch(this.pendingAction) {
      case 0:
         this.scene.close();
      }

   }

   // 108 is the paused state; the previous state is kept in the history
   void pauseGame() {
      // The guard stops a second pause from pushing another history entry over the saved state.
      if(GameScreen.screenState != 108) {
         // Music is stopped only when GameScreen.paused is set; keyPressed restarts it under the
         // same flag.
         if(GameScreen.paused) {
            GameScreen.musicPlayer.stop();
         }

         // History entries have the form "<state>@0", for example "3@0" when pausing from state 3.
         String entry = GameScreen.screenState + "@0";
         GameScreen.history.addElement(entry);
         GameScreen.screenState = 108;
      }
   }

   public void quitGame() {
      try {
         // Any exception from notifyDestroyed is ignored.
         this.midlet.notifyDestroyed();
      } catch (Exception e) {
      }

   }

   void startLoadingScene() {
      // Value 9 makes updateScene skip scene.reset while the options menu's own displayable is
      // current.
      this.sceneState = 9;
      OptionsMenu menu = OptionsMenu.getInstance(this);
      menu.showScreen();
      this.midlet.displayManager.setCurrent(menu.mainMenu);
   }

   public void stopRunning() {
      this.running = false;
   }

   void drawPauseScreen(Graphics g) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      String prompt = "任意键继续游戏";
      int textWidth = smallFont.stringWidth(prompt);
      int textHeight = smallFont.getHeight();
      g.setColor(255, 255, 255);
      // Centres the prompt: on a 240-wide screen with text 84 wide, x = (240 - 84) / 2 = 78.
      g.drawString(prompt, (this.getWidth() - textWidth) / 2, (this.getHeight() - textHeight) / 2, 0);
   }

   @Override
   public void hideNotify() {
      // When the canvas is hidden, the game is paused first and then the current scene's confirm()
      // runs.
      this.pauseGame();
      this.scene.confirm();
   }

   public String readTextResource(String path) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      byte[] buffer = new byte[1024];
      String text = "";

      try {
         // Returns "" when the resource is missing or any read fails, since text keeps its initial
         // value.
         InputStream in = MIDPHelper.d(this.getClass(), path);
         if(in != null) {
            // Copies 1024-byte chunks until read returns 0 or -1, then decodes all the bytes at
            // once as UTF-8, so multi-byte characters split across chunks still decode whole.
            while(true) {
               int read = in.read(buffer);
               if(read <= 0) {
                  byte[] data = bytes.toByteArray();
                  text = new String(data, "UTF-8");
                  in.close();
                  break;
               }

               out.write(buffer, 0, read);
            }
         }

         out.close();
         bytes.close();
      } catch (Exception e) {
         System.out.println("getTextByUTF Error:" + e.toString());
      }

      System.gc();
      return text;
   }

   // reads the "key=value" lines of the "tt" resource; lists are separated by "&&"
   void loadConfig() {
      int logoStart = 0;
      String config = this.readTextResource("tt");
      // Each value is found by locating its key, then the next "=", and runs up to the next
      // "\r\n", so every entry line must end in CRLF; "@s=" is searched for only after the game
      // name line.
      int nameStart = config.indexOf("=", config.indexOf("@gamename=", 0));
      int nameEnd = config.indexOf("\r\n", nameStart);
      gameName = config.substring(nameStart + 1, nameEnd);
      int sStart = config.indexOf("=", config.indexOf("@s=", nameEnd));
      String sValue = config.substring(sStart + 1, config.indexOf("\r\n", sStart));
      Vector sParts = new Vector();
      int sPartStart = 0;

      // Splits on "&&": "a&&b&&c" gives "a", "b" and "c", and a value with no "&&" gives one
      // element, itself.
      while(true) {
         int separatorIndex = sValue.indexOf("&&", sPartStart);
         if(separatorIndex == -1) {
            break;
         }

         sParts.addElement(sValue.substring(sPartStart, separatorIndex));
         sPartStart = separatorIndex + 2;
      }

      sParts.addElement(sValue.substring(sPartStart, sValue.length()));
      int sCount = sParts.size();
      String[] sEntries = new String[sCount];

      for(int index = 0; index < sCount; ++index) {
         sEntries[index] = (String)sParts.elementAt(index);
      }

      sParts.removeAllElements();
      int cStart = config.indexOf("=", config.indexOf("@c=", 0));
      String cValue = config.substring(cStart + 1, config.indexOf("\r\n", cStart));
      Vector cParts = new Vector();
      int cPartStart = 0;

      while(true) {
         int separatorIndex = cValue.indexOf("&&", cPartStart);
         if(separatorIndex == -1) {
            break;
         }

         cParts.addElement(cValue.substring(cPartStart, separatorIndex));
         cPartStart = separatorIndex + 2;
      }

      cParts.addElement(cValue.substring(cPartStart, cValue.length()));
      int cCount = cParts.size();
      String[] cEntries = new String[cCount];

      for(int index = 0; index < cCount; ++index) {
         cEntries[index] = (String)cParts.elementAt(index);
      }

      cParts.removeAllElements();
      int ppStart = config.indexOf("=", config.indexOf("@pp=", 0));
      config.substring(ppStart + 1, config.indexOf("\r\n", ppStart));
      int logoValueStart = config.indexOf("=", config.indexOf("@logo=", 0));
      String logoValue = config.substring(logoValueStart + 1, config.indexOf("\r\n", logoValueStart));
      int priceKey = config.indexOf("@onePrice=", 0);
      if(priceKey != -1) {
         config.indexOf("\r\n", config.indexOf("=", priceKey));
      }

      // hasUrl starts true and is cleared only when the url value is empty.
      hasUrl = true;
      int urlStart = config.indexOf("=", config.indexOf("@url=", 0));
      url = config.substring(urlStart + 1, config.indexOf("\r\n", urlStart));
      if(url == null || url.equals("")) {
         hasUrl = false;
      }

      Vector logoParts = new Vector();
      // An empty logo value adds nothing, so options ends up with length 0.
      if(logoValue != null && !logoValue.equals("")) {
         while(true) {
            int separatorIndex = logoValue.indexOf("&&", logoStart);
            if(separatorIndex == -1) {
               break;
            }

            String part = logoValue.substring(logoStart, separatorIndex);
            logoStart = separatorIndex + 2;
            logoParts.addElement(part);
         }

         logoParts.addElement(logoValue.substring(logoStart, logoValue.length()));
      }

      this.options = new String[logoParts.size()];
      logoParts.copyInto(this.options);
      logoParts.removeAllElements();
   }

   @Override
   protected void keyPressed(int keyCode) {
      // While paused, any key resumes: goBack restores the state that pauseGame saved, and the key
      // is not passed to the scene.
      if(GameScreen.screenState == 108) {
         GameScreen.goBack();
         if(GameScreen.paused) {
            GameScreen.musicPlayer.play(-1);
            GameScreen.musicPlayer.init();
         }
      } else {
         this.scene.select(keyCode);
      }

   }

   @Override
   protected void keyReleased(int keyCode) {
      // Releases go to handleKey, while presses go to select.
      this.scene.handleKey(keyCode);
   }

   public void startRunning() {
      this.running = true;
   }

   @Override
   protected void paint(Graphics g) {
      // The small font is set on every paint, so each scene starts from it every frame.
      g.setFont(smallFont);
      if(GameScreen.screenState == 108) {
         this.drawPauseScreen(g);
      } else {
         this.scene.render(g);
      }

   }

   // taps in the bottom corners act as the soft keys
   @Override
   protected void pointerPressed(int x, int y) {
      // Each zone is 40 px wide and 30 px high; on a 240x320 screen the left one covers x 1 to 39
      // and y 291 to 319, and the right one covers x 201 to 239.
      if(x > 0 && x < 40 && y < this.getHeight() && y > this.getHeight() - 30) {
         this.scene.select(KeyCodes.KEY_LEFT_SOFT);
      }

      if(x > this.getWidth() - 40 && x < this.getWidth() && y < this.getHeight() && y > this.getHeight() - 30) {
         this.scene.select(KeyCodes.KEY_RIGHT_SOFT);
      }

   }

   @Override
   protected void pointerReleased(int x, int y) {
      // A release anywhere is passed on as key code 0.
      this.scene.handleKey(0);
   }

   void switchToMenuScene() {
      if(this.scene != null) {
         this.scene.release();
      }

      this.sceneState = 1;
      this.scene = MenuScreen.getInstance(this);
      // Any other pendingScene value opens the menu screen with no entry call.
      switch(this.pendingScene) {
      case 0:
         ((MenuScreen)this.scene).goToIntro();
         break;
      case 21:
         ((MenuScreen)this.scene).resetToMenu();
         break;
      case 81:
         ((MenuScreen)this.scene).openTitleScreen();
         break;
      case 82:
         ((MenuScreen)this.scene).openOutro();
      }

      // close() runs on the new scene after any entry call.
      this.scene.close();
   }

   @Override
   public void run() {
      // Read once, so later changes to frameDelay do not affect a loop that is already running.
      int delay = this.frameDelay;

      while(this.running) {
         long start = System.currentTimeMillis();
         this.repaint();
         // serviceRepaints returns only after paint has finished, so updateScene never runs in the
         // middle of a paint.
         this.serviceRepaints();
         this.updateScene();
         long elapsed = System.currentTimeMillis() - start;
         // Sleeps off the rest of the frame: a 15 ms pass with a 40 ms delay sleeps 25 ms, and a
         // pass that runs over the delay goes straight on.
         if(elapsed < delay) {
            try {
               Thread.sleep(delay - elapsed);
            } catch (InterruptedException e) {
            }
         }
      }

      // Leaving the loop after stopRunning ends the MIDlet.
      this.quitGame();
   }

   // The game loop and the key handlers of 继续游戏 and 退出游戏 both call this; a pending switch runs
   // once, in whichever comes first.
   synchronized void updateScene() {
      // While paused nothing updates, and any pending switch waits until the game resumes.
      if(GameScreen.screenState != 108) {
         if(this.pendingAction != -1) {
            // Values 0 and 10 open the game screen, 1 and 5 the menu screen, and 9 the options
            // menu; any other value is just cleared.
            switch(this.pendingAction) {
            case 0:
            case 10:
               this.switchToMainScene();
               break;
            case 1:
            case 5:
               this.switchToMenuScene();
               break;
            case 9:
               this.startLoadingScene();
            }

            // Cleared after dispatch so the switch runs only once, even when a key handler calls
            // this again.
            this.pendingAction = -1;
         }

         // The current scene advances one step per call, except while the options menu is shown.
         if(this.sceneState != 9) {
            this.scene.reset();
         }
      }

   }
}
