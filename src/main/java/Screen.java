/*
 * Base for game screens: subclasses supply update, key handling and the show, hide, dispose and
 * reset lifecycle. setup copies shared drawing resources from the hosting GameCanvas. setup must
 * run before translateToCenter or resetTranslation, which use the graphics it stores.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen
{
    public GameCanvas host;

    public BitmapFont font;

    public int screenWidth;

    public int screenHeight;

	public int mode;

    public int view;

    public boolean active = false;

    public boolean initialized = false;

    public boolean repaintNeeded = false;

   	public LevelData sharedData;

    public boolean paused = false;

	public MMMIDlet midlet;

    public Graphics graphics;

    public abstract void update();

    public abstract boolean isFinished();

    public abstract void onKeyPressed(int keyCode, int gameAction);

    public abstract void onKeyReleased(int keyCode, int gameAction);

    public abstract void onKeyRepeated(int keyCode, int gameAction);

    public abstract void show();

    public abstract void hide();

    public abstract void dispose();

    public abstract void reset();

    /**
     * Switches the shared font back to the default type, which affects every screen holding the
     * same font.
     */
    public void setup(GameCanvas g)
    {
        host = g;
        graphics = host.getBackGraphics();
        midlet = host.getMidlet();
        sharedData = midlet.levels;
        screenWidth = host.getScreenWidth();
        screenHeight = host.getScreenHeight();
        font = g.font;
        font.setFontType((byte) 1);
    }

    public void setMode(int newMode)
    {
        mode = newMode;
    }

    /**
     * Offset that centres a 144-pixel area, minus 15; for example, a 176-pixel screen gives 16 -
     * 15 = 1.
     */
    public int getOffsetX()
    {
        return ((screenWidth - 144) >> 1) - 15;
    }

    public void translateToCenter()
    {
        // Graphics.translate is relative, so subtracting the current x translation sets an
        // absolute offset; y is left as it is.
        graphics.translate(getOffsetX() - graphics.getTranslateX(), 0);
    }

    public void resetTranslation()
    {
        graphics.translate(-graphics.getTranslateX(), 0);
    }
}
