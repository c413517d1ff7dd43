/*
 * MIDlet entry point: the constructor builds the static GameCanvas, which starts its own thread;
 * startApp shows it, pauseApp pauses the game, and destroyApp quits through the canvas.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Display;

public class GameMidlet extends MIDlet {
   static GameCanvas canvas;
   public boolean started = true;
   public Display displayManager;

   public GameMidlet() {
      this.displayManager = Display.getDisplay(this);
      canvas = new GameCanvas(this);
   }

   @Override
   protected void destroyApp(boolean unconditional) {
      try {
         // Errors while quitting are ignored.
         canvas.quitGame();
      } catch (Exception e) {
      }

   }

   @Override
   protected void startApp() {
      this.displayManager.setCurrent(canvas);
   }

   @Override
   protected void pauseApp() {
      canvas.pauseGame();
   }
}
