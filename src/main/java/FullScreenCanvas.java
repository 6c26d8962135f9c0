import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas that has no status bar or soft keys
 */
public class FullScreenCanvas extends Canvas
{
    /**
     * The soft left key code.
     */
    public static final int KEY_SOFT_LEFT = -6; 

    public FullScreenCanvas()
    {
   		// Full screen mode gives the canvas the whole display, so the soft keys have no labels and
   		// show only as raw key codes.
   		setFullScreenMode(true);
    }

	/**
	 * Draws nothing
	 */
	public void paint(Graphics g)
	{}
	
}
