/*
 * Loads a binary tile map from a resource stream into tile-set descriptors, cell descriptors and a
 * grid of per-layer cell numbers. Drawing turns a cell number into its cell, that cell into its
 * tile set, and then draws a region of the tile-set image, which is loaded the first time it is
 * needed. Static tables that parseMapInfo reads from a text resource give per-tile values for each
 * tile-set name, and lookupMapTile indexes them by the cell's position inside the image. readMap
 * must run before any drawing or lookup, because findCell and findTileSet search the arrays it
 * fills.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;

public final class TileMap
{
    /**
     * Filled by parseMapInfo; while it is null, lookupMapTile returns 0 for every cell.
     */
    static String[] mapNames = null;

    static int[][] mapTileIndices = null;

    public Choice[] tileSets;

    /**
     * Searched by minX in findCell, so the cell number stored in a layer is matched against minX
     * and is not an index into this array.
     */
    public HitBox[] cells;

    public Cell[][] pickups;

    public int columns;

    public int rows;

    /**
     * Static and overwritten by every readMap, so all instances share the tile size of the map
     * loaded last.
     */
    public static int tileWidth = 16;

    public static int tileHeight = 16;

    /**
     * Integer division drops any partial tile: a 250-pixel width with 16-pixel tiles gives 15
     * columns.
     */
    public int pixelWidth;

    public int pixelHeight;

    /**
     * Indexed as [layer][column][row]; each value is 0 to 255 because it is read from one unsigned
     * byte.
     */
    public short[][][] layers;

    public TileMap()
    {

    }

    /**
     * Loads at once; a read failure is only printed, so fields may stay null or partly filled.
     */
    public TileMap(GameScreen midlet, String path, boolean unEncrypt)
    {
        readMap(midlet, path, unEncrypt);
    }

    // Reads the map names and their per-tile values from /option/mapValue.txt.
    static void parseMapInfo(GameCanvas canvas)
    {
        // Expects a line "@count=N" and then, for each map, "@mapName=", "@mapTileCount=" and
        // "@detail=" lines, each ending in CRLF.
        int startPos = 0;
        int endPos = 0;

        String mapValue = canvas.readTextResource("/option/mapValue.txt");
        startPos = mapValue.indexOf("@count", 0);
        startPos = mapValue.indexOf("=", startPos);
        endPos = mapValue.indexOf("\r\n", startPos);

        int mapCount = Integer.parseInt(mapValue.substring(startPos + 1, endPos));

        mapNames = new String[mapCount];
        mapTileIndices = new int[mapCount][];

        for (int i = 0; i < mapCount; i++)
        {
            // The search starts after the previous line, so the map blocks are read in file order.
            startPos = mapValue.indexOf("@mapName=", endPos);
            startPos = mapValue.indexOf("=", startPos);
            endPos = mapValue.indexOf("\r\n", startPos);
            mapNames[i] = mapValue.substring(startPos + 1, endPos);

            startPos = mapValue.indexOf("@mapTileCount=", startPos);
            startPos = mapValue.indexOf("=", startPos);
            endPos = mapValue.indexOf("\r\n", startPos);
            int mapTileCount = Integer.parseInt(mapValue.substring(startPos + 1,
                endPos));

            mapTileIndices[i] = new int[mapTileCount];

            startPos = mapValue.indexOf("@detail=", startPos);
            startPos = mapValue.indexOf("=", startPos);
            endPos = mapValue.indexOf("\r\n", startPos);
            String details = mapValue.substring(startPos + 1, endPos);

            int detailStart = 0;

            // Entries are separated by commas and the value is the part after the colon: with a
            // count of 2, "a:3,b:7" gives [3, 7].
            for (int j = 0; j < mapTileCount; j++)
            {
                int commaPos = details.indexOf(",", detailStart);

                // The last entry has no comma after it, so it runs to the end of the string.
                if (commaPos == -1)
                {
                    commaPos = details.length();
                }

                String detail = details.substring(detailStart, commaPos);

                detailStart = commaPos + 1;

                // With no colon, startPos is -1 and the whole entry is parsed as the number.
                startPos = detail.indexOf(":", 0);

                int tileIndex = Integer.parseInt(detail.substring(startPos + 1, detail.length()));
                mapTileIndices[i][j] = tileIndex;
            }
        }

    }

    /**
     * The stream holds four ints for pixel and tile sizes, then a tile-set count and its entries,
     * then a cell count and its entries, then a layer count and the layer bytes. The order must
     * match exactly. Each read error is caught and printed, and the method returns true in every
     * case.
     */
    private boolean readMap(GameScreen midlet, String path, boolean unEncrypt)
    {
        try
        {

            // Get a DataInputStream reference to the map data stored in the .jar file.

            InputStream is = MIDPHelper.d(getClass(), path);
            DataInputStream dataInputStream = new DataInputStream(is);

            // Progress advances by 2 at each checkpoint, and only when unEncrypt is set.
            if (unEncrypt)
            {
                GameScreen.advanceLoading(2, false);
            }

            // Read in the map size and tile size.

            pixelWidth = dataInputStream.readInt();
            pixelHeight = dataInputStream.readInt();

            tileWidth = dataInputStream.readInt();
            tileHeight = dataInputStream.readInt();

            columns = pixelWidth / tileWidth;
            rows = pixelHeight / tileHeight;

            if (unEncrypt)
            {
                GameScreen.advanceLoading(2, false);
            }

            int tileSetCount = dataInputStream.readInt();

            // Read in the tileset type info.
            // Note: be sure to read in the tilesets in the same order they are saved.

            tileSets = new Choice[tileSetCount];

            for (int i = 0; i < tileSetCount; i++)
            {
                if (unEncrypt)
                {
                    GameScreen.advanceLoading(2, false);
                }

                // Each tile set is one type byte followed by a modified-UTF-8 name.
                byte tileSetType = dataInputStream.readByte();
                String tileSetName = dataInputStream.readUTF();

                Choice tMTileSet = new Choice();
                tMTileSet.type = tileSetType;
                tMTileSet.name = tileSetName;
                tileSets[i] = tMTileSet;
            }


            if (unEncrypt)
            {
                GameScreen.advanceLoading(2, false);
            }

            cells = new HitBox[dataInputStream.readInt()];

            if (unEncrypt)
            {
                GameScreen.advanceLoading(2, false);
            }

            // Each cell is 13 bytes: a short index, a type byte, four shorts for the image region,
            // and two flip bytes.
            for (int i = 0; i < cells.length; i++)
            {

                short cellIndex = dataInputStream.readShort();
                byte tileSetType = dataInputStream.readByte();

                short cellUV_u1 = dataInputStream.readShort();
                short cellUV_v1 = dataInputStream.readShort();

                short cellUV_u2 = dataInputStream.readShort();
                short cellUV_v2 = dataInputStream.readShort();

                byte flipType = dataInputStream.readByte();
                byte flipX = dataInputStream.readByte();

                // findCell matches on minX, findTileSet on level; damage, minY, maxX and maxY are
                // the image region passed to GraphicsUtil.drawRegion, and kind and flag combine into the
                // flip.
                HitBox tMCell = new HitBox();
                tMCell.minX = cellIndex;
                tMCell.level = tileSetType;
                tMCell.damage = cellUV_u1;
                tMCell.minY = cellUV_v1;
                tMCell.maxX = cellUV_u2;
                tMCell.maxY = cellUV_v2;
                tMCell.kind = flipType;
                tMCell.flag = flipX;
                cells[i] = tMCell;

            }

            if (unEncrypt)
            {
                GameScreen.advanceLoading(2, false);
            }

            int layerCount = dataInputStream.readInt();

            if (unEncrypt)
            {
                GameScreen.advanceLoading(2, false);
            }

            // A layer of 20 columns by 15 rows takes 300 bytes, read column by column.
            layers = new short[layerCount][columns][rows];

            if (unEncrypt)
            {
                GameScreen.advanceLoading(2, false);
            }

            for (int layer = 0; layer < layers.length; layer++)
            {
                for (int i = 0; i < columns; i++)
                {
                    for (int j = 0; j < rows; j++)
                    {
                        // The mask turns a byte of -1 into 255 instead of a negative cell number.
                        layers[layer][i][j] = (short)(dataInputStream.readByte() &
                            0xFF);
                    }
                }
            }

            if (unEncrypt)
            {
                GameScreen.advanceLoading(2, false);
            }

            //Cleanup.
            dataInputStream.close();
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }

        System.gc();

        return true;
    }

    /**
     * Drops images and data; a new load is needed before anything is drawn.
     */
    void release()
    {
        if (tileSets != null)
        {
            for (int i = 0; i < tileSets.length; i++)
            {
                tileSets[i].picture = null;
            }
            tileSets = null;
        }

        cells = null;
        pickups = null;
        layers = null;
    }

    /**
     * Refills this instance in place, replacing the previous map's arrays.
     */
    public void load(GameScreen midlet, String path, boolean unEncrypt)
    {
        readMap(midlet, path, unEncrypt);
    }

    /**
     * Cell 0 means empty, so layers can hold 0 where nothing is drawn.
     */
    public void drawCell(Graphics g, int x, int y, int cellNbr)
    {
        // Cell number 0 is empty; return without rendering.
        if (cellNbr == 0)
        {
            return;
        }

        HitBox tMCell = findCell(cellNbr);

        Choice tMTileSet = findTileSet(tMCell.level);

        byte flip = GraphicsUtil.toDirection(tMCell.kind, tMCell.flag);

        // The image is cached in picture until release or releaseImages clears it.
        if (tMTileSet.picture == null)
        {
            tMTileSet.picture = GraphicsUtil.loadImage(tMTileSet.picture,
                tMTileSet.name);
        }
        // The source region is damage, minY, maxX, maxY, drawn at (x, y) with the flip derived
        // from kind and flag.
        GraphicsUtil.drawRegion(g, tMTileSet.picture, tMCell.damage,
            tMCell.minY, tMCell.maxX, tMCell.maxY, flip, x, y,
            0);
    }

    public void drawTileAt(Graphics g, int x, int y, int column, int row)
    {
        // Draw cell number closer to upper layer.
        drawCell(g, x, y, layers[layers.length - 1][column][row]);
    }

    /**
     * Draws every layer except the last, which drawTileAt draws, so the two calls can be split
     * around other drawing.
     */
    public void drawTile(Graphics g, int x, int y, int column, int row)
    {
        for (int i = 0; i < layers.length - 1; i++)
        {
            // An empty bottom-layer cell is first filled with black, and the previous colour is
            // then restored.
            if (i == 0 && layers[i][column][row] == 0)
            {
                int color = g.getColor();
                g.setColor(0, 0, 0);
                g.fillRect(x, y, tileWidth, tileHeight);
                g.setColor(color);
            }
            drawCell(g, x, y, layers[i][column][row]);
        }
    }

    /**
     * Keeps the map data; drawCell and lookupMapTile reload each image when they next need it.
     */
    void releaseImages()
    {
        if (tileSets != null)
        {
            for (int i = 0; i < tileSets.length; i++)
            {
                tileSets[i].picture = null;
            }
        }
    }

    /**
     * Finds the cell's column and row in the tile-set image: for an image 64 pixels wide with
     * 16-pixel tiles (4 columns), a region starting at (32, 16) is column 2, row 1, which gives
     * entry 1*4+2 = 6.
     */
    int lookupMapTile(int cellIdx)
    {
        int mapTileIdx = 0; // returned when no entry is found
        int mapTileIdxsIdx = -1; // -1 means no matching map name

        if (cellIdx == 0)
        {
            return mapTileIdx;
        }

        if (mapNames == null)
        {
            return mapTileIdx;
        }

        HitBox cell = findCell(cellIdx);
        Choice tSet = findTileSet(cell.level);
        for (int i = 0; i < mapNames.length; i++)
        {
            // A name matches when either string contains the other, and the first match wins.
            if (tSet.name.indexOf(mapNames[i]) != -1 ||
                mapNames[i].indexOf(tSet.name) != -1)
            {
                mapTileIdxsIdx = i;
                break;
            }
        }

        if (mapTileIdxsIdx == -1)
        {
            return mapTileIdx;
        }

        int[] mapTileIdxs = mapTileIndices[mapTileIdxsIdx];

        if (tSet.picture == null)
        {
            tSet.picture = GraphicsUtil.loadImage(tSet.picture, tSet.name);
        }

        int w = tSet.picture.getWidth();
        int h = tSet.picture.getHeight();

        int imageColumns = w / tileWidth;
        int rows2 = h / pixelHeight;

        int column = cell.damage / tileWidth;
        int row = cell.minY / tileHeight;

        mapTileIdx = mapTileIdxs[row * imageColumns + column];

        return mapTileIdx;
    }

    // Find the tile set with the given type.

    Choice findTileSet(int type)
    {
        // Returns the first tile set with this type, or null if none has it.
        for (int i = 0; i < tileSets.length; i++)
        {
            if (tileSets[i].type == type)
            {
                return tileSets[i];
            }
        }

        return null;
    }

    HitBox findCell(int index)
    {
        // Linear search; when indexes are duplicated, the first one stored wins.
        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i].minX == index)
            {
                return cells[i];
            }
        }

        return null;
    }

}
