/*
 * On-screen projectile whose kind picks both its motion in update and its look in draw; update
 * returns true once the projectile is finished. KIND_SLIDE moves left and down and is drawn as a
 * white diagonal line. KIND_ARC weaves sideways while moving down and is drawn as a rounded box.
 * KIND_BEAM moves left as a one-pixel yellow bar, and KIND_STATIC is neither moved nor drawn and
 * never finishes. Only drawBox and updateWave shift by the view offset minus the anchor; the
 * others use raw coordinates.
 */
import javax.microedition.lcdui.Graphics;

public class Projectile {
   static final int KIND_SLIDE = 0;
   static final int KIND_ARC = 1;
   static final int KIND_BEAM = 2;
   static final int KIND_STATIC = 3;
   int anchorX;
   int y;
   int speedX;
   int x;
   int anchorY;
   int size;
   int velocityY = 0;
   int direction = 1;
   int maxVelocity = 3;
   GameCanvas canvas;
   int kind;

   public Projectile(GameCanvas canvas, int kind) {
      this.canvas = canvas;
      this.kind = kind;
   }

   boolean stepLeft() {
      this.x -= this.speedX;
      // Finished once the whole length is past the left edge, that is x < -size.
      return this.x < this.size * -1;
   }

   void drawBar(Graphics g, int viewX, int viewY) {
      int oldColor = g.getColor();
      g.setColor(255, 255, 255);
      g.drawLine(this.x, this.y, this.x - this.size, this.y + this.size);
      g.setColor(oldColor);
   }

   void drawBox(Graphics g, int viewX, int viewY) {
      int oldColor = g.getColor();
      g.setColor(255, 255, 255);
      g.drawRoundRect(this.x - (viewX - this.anchorX), this.y - (viewY - this.anchorY), this.size, this.size, 5, 5);
      g.setColor(oldColor);
   }

   void draw(Graphics g, int viewX, int viewY) {
      switch(this.kind) {
      case KIND_SLIDE:
         this.drawBar(g, viewX, viewY);
         break;
      case KIND_ARC:
         this.drawBox(g, viewX, viewY);
         break;
      case KIND_BEAM:
         this.drawLine(g);
      }

   }

   void drawLine(Graphics g) {
      int oldColor = g.getColor();
      g.setColor(255, 255, 0);
      g.fillRect(this.x, this.y, this.size, 1);
      g.setColor(oldColor);
   }

   // returns true once the projectile has left the screen
   boolean update(int viewX, int viewY) {
      boolean finished = false;
      switch(this.kind) {
      case KIND_SLIDE:
         finished = this.updateFall(viewX, viewY);
         break;
      case KIND_ARC:
         finished = this.updateWave(viewX, viewY);
         break;
      case KIND_BEAM:
         finished = this.stepLeft();
      }

      return finished;
   }

   boolean updateWave(int viewX, int viewY) {
      boolean finished = true;
      this.x += this.velocityY;
      // velocityY, which is added to x, swings between the limits by 2 per step: with maxVelocity
      // 3, starting from 0, it runs 0, 2, 4, 2, 0, -2, -4, -2 and repeats.
      this.velocityY += this.direction * 2;
      if(this.velocityY >= this.maxVelocity) {
         this.direction = -1;
      } else if(this.velocityY <= this.maxVelocity * -1) {
         this.direction = 1;
      }

      this.y += this.speedX;
      // Finished only after its screen y passes the bottom edge.
      if(this.y - (viewY - this.anchorY) <= this.canvas.getHeight()) {
         finished = false;
      }

      return finished;
   }

   boolean updateFall(int viewX, int viewY) {
      this.x -= this.speedX;
      this.y += this.speedX;
      // Finished only when it is both past the left edge and below the bottom.
      return this.x < 0 && this.y > this.canvas.getHeight();
   }

   boolean isNone(int value) {
      return value == -1;
   }
}
