/**
 * Level record: name, sizes, tile size, stat values and a tile grid, the grid and stats unset by
 * default.
 */
public class LevelData {
   String name;
   int width;
   int rows;
   int cols;
   int tileSize;
   int[] statValues = null;
   int[][] tileGrid = null;
}
