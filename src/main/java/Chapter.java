import javax.microedition.lcdui.Image;

public class Chapter {
   String name;
   boolean locked;
   boolean visited;
   boolean completed;
   StageState[] stages;
   boolean cleared;
   boolean repeatable;
   int index;
   int level;
   String title = null;
   Image image = null;

   /**
    * Returns the first stage with a matching count, or null. stages and its entries must be
    * non-null.
    */
   StageState findStage(int count) {
      for(int index = 0; index < this.stages.length; ++index) {
         if(this.stages[index].count == count) {
            return this.stages[index];
         }
      }

      return null;
   }
}
