/*
 * Static drawing and text helpers shared by the screens: sprite-sheet cells, outlined text with
 * inline colour markers, word wrapping, string replacement and small conversions. The markers work
 * through the static highlightColor and shadowColor pair. applyColorMarker changes that pair,
 * drawShadowText draws with it, and drawOutlinedText restores the default pair when it is done, so
 * a marker's effect lasts only within one call. wrapText keeps the markers inside the lines it
 * returns and carries an active one onto the next line, so each wrapped line drawn with
 * drawOutlinedText starts in the right colour.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {
   /**
    * The default pair, restored after every drawOutlinedText call and by the "/" marker.
    */
   public static int highlightColor = 16777215;
   public static int shadowColor = 3815737;

   public static int randomIndex(Random random, int bound) {
      // Clearing the sign bit keeps the result in 0..bound-1: nextInt -7 becomes 2147483641, and
      // 2147483641 % 6 = 1. A null Random gives -1, and a bound of 0 throws ArithmeticException.
      return random != null?(random.nextInt() & Integer.MAX_VALUE) % bound:-1;
   }

   public static Image loadImage(Image image, String path) {
      // Loads only when no image is passed in, so an image already held is returned unchanged; on
      // failure the path is printed and null comes back.
      if(image == null) {
         try {
            image = Image.createImage(path);
         } catch (Exception e) {
            System.out.println("path ====" + path);
            System.out.println("图片加载错误！");
         }
      }

      return image;
   }

   public static void drawSpriteCell(GameCanvas canvas, Graphics g, Image image, int x, int y, int cellWidth, int cellHeight, int cell) {
      // Cells run left to right, then top to bottom: a 64-wide sheet with 16x16 cells has 4
      // columns, so cell 5 is column 1, row 1, and the sheet is drawn at (x - 16, y - 16) under a
      // clip of just that cell.
      int columns = image.getWidth() / cellWidth;
      g.setClip(x, y, cellWidth, cellHeight);
      int imageX = x - cell % columns * cellWidth;
      int imageY = y - cell / columns * cellHeight;
      g.drawImage(image, x - cell % columns * cellWidth, y - cell / columns * cellHeight, 0);
      // The clip is then set to the whole canvas, not to whatever it was before.
      g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
   }

   // "#", "$", "*" and "/" inside the text switch the colour of the following characters
   static void drawOutlinedText(GameCanvas canvas, Graphics g, String text, int x, int y, int anchor) {
      int oldColor = g.getColor();
      // Without markers the text is drawn in one call; with them, each character is drawn on its
      // own, and marker characters change the colour but take no space.
      if(text.indexOf("#") != -1 || text.indexOf("$") != -1 || text.indexOf("*") != -1 || text.indexOf("/") != -1) {
         int length = text.length();

         for(int index = 0; index < length; ++index) {
            String ch = text.substring(index, index + 1);
            if(!applyColorMarker(g, ch, oldColor)) {
               drawShadowText(g, ch, x, y, highlightColor, shadowColor, anchor);
               // Advances by the smallFont width, whatever font g holds.
               x += GameCanvas.smallFont.stringWidth(ch);
            }
         }
      } else {
         drawShadowText(g, text, x, y, highlightColor, shadowColor, anchor);
      }

      highlightColor = 16777215;
      shadowColor = 3815737;
      g.setColor(oldColor);
   }

   public static void drawImageAt(Graphics g, int transform, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
      drawRegion(g, image, srcX, srcY, width, height, transform, x, y, anchor);
   }

   public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
   }

   public static void drawShadowText(Graphics g, String text, int x, int y, int color, int shadow, int anchor) {
      g.setColor(shadow);
      // Four copies in the shadow colour, each offset one pixel diagonally under the text, form
      // the outline.
      g.drawString(text, x - 1, y - 1, anchor);
      g.drawString(text, x - 1, y + 1, anchor);
      g.drawString(text, x + 1, y - 1, anchor);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   public static void drawClippedShadowText(Graphics g, String text, int x, int y, int red, int green, int blue, int shadowRed, int shadowGreen, int shadowBlue, Font font, int anchor) {
      // Draws the same outline from RGB parts in the given font, then restores g's font.
      Font oldFont = g.getFont();
      g.setFont(font);
      g.setColor(shadowRed, shadowGreen, shadowBlue);
      g.drawString(text, x - 1, y - 1, anchor);
      g.drawString(text, x - 1, y + 1, anchor);
      g.drawString(text, x + 1, y - 1, anchor);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(red, green, blue);
      g.drawString(text, x, y, anchor);
      g.setFont(oldFont);
   }

   static boolean applyColorMarker(Graphics g, String marker, int color) {
      // Returns false and changes nothing for any string other than the four markers.
      boolean isMarker = true;
      if(marker.equals("#")) {
         highlightColor = 16711680;
         shadowColor = 2686976;
      } else if(marker.equals("$")) {
         highlightColor = 65280;
         shadowColor = 76801;
      } else if(marker.equals("*")) {
         highlightColor = 7974911;
         shadowColor = 139857;
      } else if(marker.equals("/")) {
         highlightColor = 16777215;
         shadowColor = 3815737;
      } else {
         isMarker = false;
      }

      return isMarker;
   }

   // splits text into lines no wider than maxWidth; "&" forces a line break
   static String[] wrapText(String text, int maxWidth, GameCanvas canvas) {
      String[] lines = null;
      int estimatedLines = GameCanvas.smallFont.stringWidth(text) / maxWidth;
      Vector lineList = new Vector();
      String leadingMarker;
      String currentMarker;
      String remaining;
      // leadingMarker stays set only when the text starts with "#", "$" or "*"; in that case
      // wrapped lines get no carried-over marker prefix.
      if(text.length() > 0) {
         leadingMarker = text.substring(0, 1);
         if(!leadingMarker.equals("#") && !leadingMarker.equals("$")) {
            if(leadingMarker.equals("*")) {
               currentMarker = null;
               remaining = text;
            } else {
               leadingMarker = null;
               currentMarker = null;
               remaining = text;
            }
         } else {
            currentMarker = null;
            remaining = text;
         }
      } else {
         leadingMarker = null;
         currentMarker = null;
         remaining = text;
      }

      while(true) {
         String line;
         int lineWidth;
         // a new line starts with the colour marker still in effect
         if(currentMarker != null && leadingMarker == null) {
            // The carried marker is not counted in lineWidth.
            line = currentMarker + "";
            lineWidth = 0;
         } else {
            line = "";
            lineWidth = 0;
         }

         String nextMarker;
         while(true) {
            if(remaining.length() <= 0) {
               nextMarker = currentMarker;
               break;
            }

            nextMarker = remaining.substring(0, 1);
            // "/" stays in the line but ends the active marker; "&" is dropped and ends the
            // current line, and it never produces an empty line.
            if(!nextMarker.equals("#") && !nextMarker.equals("$") && !nextMarker.equals("*")) {
               if(nextMarker.equals("/")) {
                  nextMarker = null;
               } else {
                  if(nextMarker.equals("&")) {
                     remaining = remaining.substring(1, remaining.length());
                     if(!line.equals("")) {
                        lineList.addElement(line);
                        lineWidth = 0;
                        line = "";
                     }
                     continue;
                  }

                  nextMarker = currentMarker;
               }
            }

            String ch = remaining.substring(0, 1);
            String extended = line + ch;
            // Markers are measured like any other character. A character that would exceed
            // maxWidth stays in remaining and starts the next line: with 12-pixel characters and
            // maxWidth 30, "abcd" wraps to "ab" and "cd".
            lineWidth = GameCanvas.smallFont.stringWidth(ch) + lineWidth;
            if(lineWidth > maxWidth) {
               break;
            }

            remaining = remaining.substring(1, remaining.length());
            line = extended;
            currentMarker = nextMarker;
         }

         if(!line.equals("")) {
            lineList.addElement(line);
         }

         if(remaining.length() <= 0) {
            // Returns null when no line was produced, as happens for empty text.
            int count = lineList.size();
            if(count > 0) {
               lines = new String[count];
               lineList.copyInto(lines);
            }

            return lines;
         }

         currentMarker = nextMarker;
      }
   }

   /**
    * Replaces every occurrence, rescanning from just after each replacement. An empty target
    * leaves the text as it is.
    */
   static String replaceSubstring(String text, String target, String replacement) {
      int index = 0;

      while(index != -1 && target.length() > 0) {
         index = text.indexOf(target, index);
         if(index != -1) {
            int end = target.length() + index;
            text = text.substring(0, index) + replacement + text.substring(end, text.length());
            // Skipping past the inserted text stops it from being matched again: "aXa" with "a"
            // replaced by "aa" becomes "aaXaa".
            index += replacement.length();
         }
      }

      return text;
   }

   public static byte toDirection(int horizontal, int vertical) {
      byte direction = 0;
      // Maps (1,0) to 2, (0,1) to 1 and (1,1) to 3; every other pair, negatives included, gives 0.
      if(horizontal != 0 || vertical != 0) {
         if(horizontal == 1 && vertical == 0) {
            direction = 2;
         } else if(horizontal == 0 && vertical == 1) {
            direction = 1;
         } else if(horizontal == 1 && vertical == 1) {
            direction = 3;
         }
      }

      return direction;
   }

   static String parentDirectory(String path) {
      int index = path.length() - 1;
      int end = path.length();
      String current = path.substring(index, end);

      // Walks back from the last character to the last "/": "a/b/c" gives "a/b", while "/x" or a
      // path with no "/" gives "".
      while(!current.equals("/") && --index >= 0) {
         --end;
         current = path.substring(index, end);
      }

      return index > 0?path.substring(0, index):"";
   }

   public static final boolean isNone(int value) {
      // -1 is the "none" value.
      return value == -1;
   }
}
