/**
 * Grid cell with byte grid coordinates and a short flags value.
 */
public final class Cell {
   public byte gridX;
   public byte gridY;
   public short flags;
}
