/*
 * Each static method hands its arguments to the one BitmapFont in font and returns what that call
 * returns. A setFontType or scroll call made for one screen therefore holds for every later caller
 * until it is changed. The field must be assigned before the first call, because nothing here
 * creates the font. drawSoftkey, drawString, setFont and textWidth reach the same font methods as
 * drawAligned, drawLine, setFontType and measureWidth.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static face of the shared BitmapFont that the GameCanvas owns and every screen draws with.
 */
public class TextRenderer
{
    /**
     * Shared by every caller, so assigning a new font changes the font for all of them at once.
     */
    public static BitmapFont font;

    public static int setText(String text)
    {
        return font.setText(text);
    }

    public static int layoutText(String text, int width)
    {
        return font.layoutText(text, width);
    }

    public static void drawText(Graphics g, int x, int y, boolean fill)
    {
        font.drawText(g, x, y, fill);
    }

    public static void drawAligned(String text, Graphics g, int halign)
    {
        font.drawAligned(text, g, halign);
    }

    // halign 1 = right soft key, 0 = left soft key
    public static void drawSoftkey(String text, Graphics g, int halign)
    {
        font.drawAligned(text, g, halign);
    }

    public static int drawLine(String text, Graphics g, int x, int y, int cursor)
    {
        return font.drawLine(text, g, x, y, cursor);
    }

    public static int drawString(String text, Graphics g, int x, int y, int cursor)
    {
        return font.drawLine(text, g, x, y, cursor);
    }

    public static void setFontType(byte type)
    {
        font.setFontType(type);
    }

    public static void setFont(byte type)
    {
        font.setFontType(type);
    }

    public static void scrollUp()
    {
        font.scrollUp();
    }

    public static void scrollDown()
    {
        font.scrollDown();
    }

    public static int measureWidth(String text)
    {
        return font.measureWidth(text);
    }

    public static int textWidth(String text)
    {
        return font.measureWidth(text);
    }
}
