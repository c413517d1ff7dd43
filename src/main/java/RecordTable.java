/*
 * Holds an item list for an owning GameScreen, a lazily created list of records found by numeric
 * id, and a frame cursor into an AnimationData sequence. setFrame keeps the cursor within the
 * sequence, and setItems replaces the items only while GameScreen.screenState is 2.
 */
import java.util.Vector;

public class RecordTable {
   Vector records;
   int prevState;
   int direction;
   int bufferSize;
   GameScreen owner = null;
   int state = 0;
   Entity listener = null;
   int cursor = 0;
   boolean active = true;
   int originX = 0;
   int originY = 0;
   int currentIndex = 0;
   int step = 0;
   Vector items;
   int width;
   int height;
   int padding;

   public RecordTable(GameScreen owner, int originX, int originY, int width, int height, Vector items, int padding) {
      this.owner = owner;
      this.originX = originX;
      this.originY = originY;
      this.items = items;
      this.width = width;
      this.height = height;
      this.padding = padding;
   }

   void setFrame(int index, AnimationData animation) {
      // An index past the sequence count wraps to frame 0; moving to another frame resets step,
      // while staying on the same frame keeps it.
      if(index >= AnimationData.getSequenceCount(animation)) {
         this.step = 0;
         this.currentIndex = 0;
      } else {
         if(index != this.currentIndex) {
            this.step = 0;
         }

         this.currentIndex = index;
      }
   }

   void setItems(Vector newItems) {
      if(GameScreen.screenState == 2) {
         this.items = newItems;
      }

   }

   // records are vectors whose first element is their numeric id
   Vector resolve(int id) {
      if(this.records == null) {
         return null;
      } else {
         int count = this.records.size();

         for(int index = 0; index < count; ++index) {
            Vector record = (Vector)this.records.elementAt(index);
            // Null and empty records are skipped; the first element must be a numeric string or
            // parseInt throws, and when ids repeat the earliest match wins.
            if(record != null && record.size() != 0 && Integer.parseInt((String)record.elementAt(0)) == id) {
               return record;
            }
         }

         return null;
      }
   }

   void addRecord(Vector record) {
      if(this.records == null) {
         // Created on the first add; duplicates are kept.
         this.records = new Vector();
      }

      this.records.addElement(record);
   }
}
