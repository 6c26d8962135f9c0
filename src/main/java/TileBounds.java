/**
 * A rectangular area in tile coordinates
 */
public class TileBounds
{
    private int left;
    private int top;
    private int right;
    private int bottom;

    private int tileX;
    private int tileY;

    /**
     * The bounds and the tile position are stored separately; contains uses only the bounds and
     * toPixels uses only the tile position.
     */
    public TileBounds(int l, int t, int r, int b, int tx, int ty)
    {
        left = l;
        top = t;
        right = r;
        bottom = b;
        tileX = tx;
        tileY = ty;
    }

    /**
     * Compute whether this contains the given point using the tile coordinates
     *
     * @param x x coordinate to test
     * @param y y coordinate to test
     *
     * @return true if the given point lies within this TileBounds
     */
    public boolean contains(int x, int y)
    {
        // All four edges are inclusive, so a point on the right or bottom edge counts as inside.
        if (x >= left && x <= right && y >= top && y <= bottom)
            return true;
        else
            return false;
    }

    /**
     * Translate the tile coordinate into pixel coordinates
     *
     * @param p The position record to write into
     */
    public void toPixels(Position p)
    {
        // A shift by 6 multiplies by 64, e.g. tile 3 gives pixel 192.
        p.x = tileX << 6;
        p.y = tileY << 6;
    }
}
