/**
 * Plain item record: numeric stats, script, name and intro text.
 */
public class ItemInfo {
   int offsetX;
   int app;
   int level;
   String script;
   String name;
   String intro;
   int useType;
   int magicCost;
   int ratio;
   int attack;
   int times;
   int value;
}
