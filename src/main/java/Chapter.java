/*
 * Chapter record holding its stages, status flags, title and icon, with a lookup from item id to
 * stage.
 */
import javax.microedition.lcdui.Image;

public class Chapter {
   String name;
   boolean locked;
   boolean visited;
   boolean completed;
   StageState[] stages;
   boolean cleared;
   boolean repeatable;
   int id;
   int imageId;
   String title = null;
   Image icon = null;

   StageState getEntry(int count) {
      // Linear search that returns the first stage whose itemId matches, or null when none does.
      for(int index = 0; index < this.stages.length; ++index) {
         if(this.stages[index].itemId == count) {
            return this.stages[index];
         }
      }

      return null;
   }
}
