/**
 * Plain data holder. Every field is zero or null until assigned.
 */
public class ItemInfo {
   int offsetX;
   int velocity;
   int level;
   String iconName;
   String displayName;
   String description;
   int kind;
   int cost;
   int range;
   int tier;
   int uses;
   int value;
}
