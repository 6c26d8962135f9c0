/*
 * Starts the MIDlet with English-Only on and GPS-P-FLAG false. It checks that the first page shown
 * is 12, with language 1 already set. It then opens the menu's third row from the menu (view 3)
 * with DOWN, DOWN, FIRE and checks the row cursor there.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** English-Only: no language choice, and the options skip their language row. */
public class EnglishOnlyIT
{
    @Test
    public void skipsTheLanguageChoiceAndRow() throws Exception
    {
        MidletHarness.start("English-Only: ON", "GPS-P-FLAG: FALSE");
        Object menu = MidletHarness.screen();
        MidletHarness.waitUntil("a page shows", () -> (Integer)MidletHarness.get(menu, "view") != 0);
        assertEquals(12, MidletHarness.get(menu, "view"));
        Object levels = MidletHarness.get(MidletHarness.midlet(), "levels");
        assertEquals(1, MidletHarness.get(levels, "language"));
        assertEquals("PLAY", MidletHarness.call(levels, "getString", 12));

        MidletHarness.waitFor(menu, "view", 3);
        MidletHarness.keys(MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.FIRE);
        MidletHarness.waitFor(menu, "view", 4);
        assertEquals(1, MidletHarness.get(menu, "selectedIndex"));
        // From row 1, UP lands on row 2 and DOWN lands on row 1 again, so the cursor wraps between
        // rows 1 and 2 and never reaches row 0.
        MidletHarness.keys(MidletHarness.UP);
        assertEquals(2, MidletHarness.get(menu, "selectedIndex"));
        MidletHarness.keys(MidletHarness.DOWN);
        assertEquals(1, MidletHarness.get(menu, "selectedIndex"));
    }
}
