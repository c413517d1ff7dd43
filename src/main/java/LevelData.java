/**
 * Plain data holder. Both tile arrays start null.
 */
public class LevelData {
   String name;
   int width;
   int rows;
   int cols;
   int tileSize;
   int[] tileIds = null;
   int[][] tileGrid = null;
}
