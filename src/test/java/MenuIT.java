/*
 * Drives the main menu's screens with the JAD's GPS-P-FLAG line replaced by FALSE: selection
 * wrapping over five rows, options with sound and language, credits, help and high scores. One
 * MIDlet serves every test. Each test opens a screen from the main menu, checks the menu's fields,
 * the font's text and scroll offset or back-buffer pixels, and returns to view 3 so the next test
 * starts there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's screens, with the lobby off: options, help, credits and high scores. */
public class MenuIT
{
    private static final int FONT = 0xf0f0f0;
    private static Object menu;
    private static Object levels;

    /**
     * Waits for view 5, presses FIRE, then waits for the main menu, view 3.
     */
    @BeforeClass
    public static void toTheMenu() throws Exception
    {
        MidletHarness.start("GPS-P-FLAG: FALSE");
        menu = MidletHarness.screen();
        levels = MidletHarness.get(MidletHarness.midlet(), "levels");
        MidletHarness.waitFor(menu, "view", 5);
        MidletHarness.keys(MidletHarness.FIRE);
        MidletHarness.waitFor(menu, "view", 3);
    }

    private static void row(int index) throws Exception
    {
        // Presses DOWN until the row is selected, relying on the rows wrapping; the boxed field is
        // compared with equals.
        while (!Integer.valueOf(index).equals(MidletHarness.get(menu, "selectedIndex")))
            MidletHarness.keys(MidletHarness.DOWN);
    }

    private static void open(int row, int screen) throws Exception
    {
        row(row);
        MidletHarness.keys(MidletHarness.FIRE);
        MidletHarness.waitFor(menu, "view", screen);
    }

    private static Object font() throws Exception
    {
        // The canvas's font object holds the text and scrollOffset of the scrolling screens.
        return MidletHarness.get(MidletHarness.canvas(), "font");
    }

    @Test
    public void mainMenuHasFiveRowsThatWrap() throws Exception
    {
        row(0);
        // UP from row 0 wraps to row 4, so there are five rows.
        MidletHarness.keys(MidletHarness.UP);
        assertEquals(4, MidletHarness.get(menu, "selectedIndex"));
        MidletHarness.keys(MidletHarness.DOWN);
        assertEquals(0, MidletHarness.get(menu, "selectedIndex"));
    }

    @Test
    public void optionsToggleSoundAndChangeLanguage() throws Exception
    {
        open(2, 4);
        assertEquals(0, MidletHarness.get(menu, "selectedIndex"));
        boolean sound = (Boolean)MidletHarness.get(levels, "soundOn");

        // the sound row shows its new value: "SOUND OFF" reaches further right than "SOUND ON"
        MidletHarness.keys(MidletHarness.DOWN, MidletHarness.FIRE, MidletHarness.FIRE);
        assertEquals(sound, MidletHarness.get(levels, "soundOn"));
        MidletHarness.set(levels, "soundOn", true);
        MidletHarness.keys(MidletHarness.FIRE);
        assertEquals(false, MidletHarness.get(levels, "soundOn"));
        // (85, 113) lies past the end of "SOUND ON" but within "SOUND OFF", so it is FONT only
        // while sound is off.
        assertEquals(FONT, MidletHarness.pixel(85, 113));
        MidletHarness.keys(MidletHarness.FIRE);
        assertEquals(true, MidletHarness.get(levels, "soundOn"));
        assertEquals(0, MidletHarness.pixel(85, 113));

        // language: the choice starts on the current one and returns to options in the new one
        MidletHarness.keys(MidletHarness.UP, MidletHarness.FIRE);
        MidletHarness.waitFor(menu, "view", 5);
        assertEquals(0, MidletHarness.get(menu, "selectedIndex"));
        MidletHarness.keys(MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.FIRE);
        MidletHarness.waitFor(menu, "view", 4);
        assertEquals(3, MidletHarness.get(levels, "language"));
        assertEquals("OPTIONEN", MidletHarness.call(levels, "getString", 14));
        MidletHarness.keys(MidletHarness.FIRE);
        MidletHarness.waitFor(menu, "view", 5);
        assertEquals(2, MidletHarness.get(menu, "selectedIndex"));
        MidletHarness.keys(MidletHarness.UP, MidletHarness.UP, MidletHarness.FIRE);
        MidletHarness.waitFor(menu, "view", 4);
        assertEquals("OPTIONS", MidletHarness.call(levels, "getString", 14));

        MidletHarness.keys(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitFor(menu, "view", 3);
    }

    @Test
    public void creditsScrollAndReturnToOptions() throws Exception
    {
        open(2, 4);
        // Row 2 of options opens credits, view 11; DOWN, DOWN, UP leaves scrollOffset at 1.
        MidletHarness.keys(MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.FIRE);
        MidletHarness.waitFor(menu, "view", 11);
        assertTrue(((String)MidletHarness.get(font(), "text")).startsWith("CREDITS"));
        assertEquals(0, MidletHarness.get(font(), "scrollOffset"));
        MidletHarness.keys(MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.UP);
        assertEquals(1, MidletHarness.get(font(), "scrollOffset"));
        MidletHarness.keys(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitFor(menu, "view", 4);
        MidletHarness.keys(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitFor(menu, "view", 3);
    }

    @Test
    public void helpShowsTheVersionAndScrolls() throws Exception
    {
        // Row 3 of the main menu opens help, view 7.
        open(3, 7);
        String text = (String)MidletHarness.get(font(), "text");
        assertTrue(text, text.endsWith("~~VERSION 1.1"));
        MidletHarness.keys(MidletHarness.DOWN);
        assertEquals(1, MidletHarness.get(font(), "scrollOffset"));
        MidletHarness.keys(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitFor(menu, "view", 3);
    }

    @Test
    public void highScoresShowFiveRowsUntilAKey() throws Exception
    {
        MidletHarness.set(levels, "highScores", new String[] { "AAA:500", "BBB:400", "CCC:300", "DDD:200", "EEE:100" });
        open(1, 8);
        Thread.sleep(200);
        // Rows sit 20 pixels apart from y 93, so y 193 would be a sixth row and must hold no text.
        for (int row = 0; row < 5; row++)
            assertEquals("row " + row, FONT, MidletHarness.pixel(88, 93 + row * 20));
        assertNotEquals(FONT, MidletHarness.pixel(88, 193));
        // A key, here '5', returns to the menu with row 0 selected.
        MidletHarness.keys('5');
        MidletHarness.waitFor(menu, "view", 3);
        assertEquals(0, MidletHarness.get(menu, "selectedIndex"));
    }
}
