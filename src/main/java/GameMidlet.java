import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   static GameCanvas canvas;
   public boolean started = true;
   public com.a.a.bi.j displayManager;

   public GameMidlet() {
      this.displayManager = com.a.a.bi.j.a(this);
      canvas = new GameCanvas(this);
   }

   @Override
   protected void destroyApp(boolean unconditional) {
      // Exceptions from quitting are swallowed so destroying the MIDlet always returns normally.
      try {
         canvas.quitGame();
      } catch (Exception e) {
      }

   }

   @Override
   protected void i() {
      this.displayManager.a((com.a.a.bi.k)canvas);
   }

   @Override
   protected void j() {
      canvas.pauseGame();
   }
}
