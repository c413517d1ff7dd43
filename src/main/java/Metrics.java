/**
 * Defines mode constants 0, 1 and 2, plus cell width, height and depth and a margin defaulting to
 * 10.
 */
public class Metrics
{
    static final int MODE_NONE;
    static final int MODE_A = 1;
    static final int MODE_B = 2;
    
    int cellWidth;
    int cellHeight;
    int cellDepth;
    int margin = 10;
    
    static {
        MODE_NONE = 0;
    }
}
