/**
 * Position - Position data
 */
public class Position {
    /**
     * Plain mutable holder. TileBounds.toPixels writes only x and y and leaves the other fields as
     * they were.
     */
    public int x;
    public int y;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int speed;
    public int delay;
    public int frame;
    public int level;
    public int count;

}
