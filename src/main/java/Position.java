/**
 * Position - Position data
 */
public class Position {
    /**
     * TileBounds.toPixels fills x and y with the tile index times 64.
     */
    public int x;
    public int y;
    public int screenX;
    public int screenY;
    public int prevX;
    public int prevY;
    public int velocityX;
    public int velocityY;
    public int accelX;
    public int accelY;
    public int lift;

}
