/*
 * Walks one full first run against the real record store: the five-row language menu (view 5), the
 * timed pages up to the menu (view 3), the exit question (view 31), and quitting, which leaves
 * eight records in mm_properties. A second start then reads those records back. It skips the
 * language menu and opens on page 12 with firstRun false and the stored sound, name and scores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A first run: the language choice, the logos and legal pages, the main menu, quitting, and the
 * next start with the stored settings.
 */
public class FirstRunIT
{
    @Test
    public void firstRunThroughMenuQuitAndNextStart() throws Exception
    {
        MidletHarness.start();
        Object menu = MidletHarness.screen();
        Object levels = MidletHarness.get(MidletHarness.midlet(), "levels");
        MidletHarness.waitFor(menu, "view", 5);

        // five rows that wrap both ways
        MidletHarness.keys(MidletHarness.UP);
        // selectedIndex starts at 0, so UP wraps to 4, and three DOWNs then go 4, 0, 1, 2.
        assertEquals(4, MidletHarness.get(menu, "selectedIndex"));
        MidletHarness.keys(MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.DOWN);
        assertEquals(2, MidletHarness.get(menu, "selectedIndex"));
        // Row 1 picks language 2, whose text for id 12 is JOUER.
        MidletHarness.keys(MidletHarness.UP, MidletHarness.FIRE);
        assertEquals(2, MidletHarness.get(levels, "language"));
        assertEquals("JOUER", MidletHarness.call(levels, "getString", 12));

        // three logos and three legal pages, two seconds each, then the menu
        List<Object> pages = new ArrayList<>();
        long start = System.currentTimeMillis();
        // Polls every 20 ms and adds a view only when it differs from the last one kept, so pages
        // holds each page once, in the order shown. The loop fails after 20 seconds.
        while (!Integer.valueOf(3).equals(MidletHarness.get(menu, "view")))
        {
            assertTrue("the menu shows", System.currentTimeMillis() - start < 20000);
            Object page = MidletHarness.get(menu, "view");
            if (pages.isEmpty() || !pages.get(pages.size() - 1).equals(page))
                pages.add(page);
            Thread.sleep(20);
        }
        long took = System.currentTimeMillis() - start;
        assertEquals(Arrays.asList(12, 13, 14, 15, 16, 22), pages);
        // Six pages at two seconds each come to about 12000 ms, inside the 11000 to 16000 window.
        assertTrue("took " + took, took > 11000 && took < 16000);

        // exit question: no goes back, yes quits
        MidletHarness.keys(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitFor(menu, "view", 31);
        MidletHarness.keys(MidletHarness.SOFT_LEFT);
        MidletHarness.waitFor(menu, "view", 3);
        assertTrue(MidletHarness.isRunning());

        // an earlier save in the same run is overwritten, not added to
        MidletHarness.set(levels, "playerName", "OLD");
        MidletHarness.call(levels, "saveSettings");
        MidletHarness.set(levels, "soundOn", true);
        MidletHarness.set(levels, "playerName", "ZED");
        String[] scores = { "AAA:500", "BBB:400", "CCC:300", "DDD:200", "EEE:100" };
        MidletHarness.set(levels, "highScores", scores.clone());
        MidletHarness.keys(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitFor(menu, "view", 31);
        MidletHarness.keys(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitUntil("the MIDlet quits", () -> !MidletHarness.isRunning());

        // records 1 to 8: sound, language, player, five scores
        RecordStore store = RecordStore.openRecordStore("mm_properties", false);
        assertEquals(8, store.getNumRecords());
        // Record 1 holds soundOn as the byte 1, and record 2 holds the language id 2 picked above.
        assertEquals(1, store.getRecord(1)[0]);
        assertEquals(2, store.getRecord(2)[0]);
        assertEquals("ZED", new String(store.getRecord(3)));
        for (int i = 0; i < 5; i++)
            assertEquals(scores[i], new String(store.getRecord(4 + i)));
        store.closeRecordStore();

        // the next start loads them and goes straight to the logos
        MidletHarness.start();
        menu = MidletHarness.screen();
        levels = MidletHarness.get(MidletHarness.midlet(), "levels");
        MidletHarness.waitUntil("a page shows", () -> (Integer)MidletHarness.get(MidletHarness.screen(), "view") != 0);
        // Opening straight on page 12, with no view 5 first, shows that the language menu was
        // skipped.
        assertEquals(12, MidletHarness.get(menu, "view"));
        assertEquals(2, MidletHarness.get(levels, "language"));
        assertEquals("JOUER", MidletHarness.call(levels, "getString", 12));
        assertEquals(true, MidletHarness.get(levels, "soundOn"));
        assertEquals("ZED", MidletHarness.get(levels, "playerName"));
        assertArrayEquals(scores, (String[])MidletHarness.get(levels, "highScores"));
        assertFalse((Boolean)MidletHarness.get(menu, "firstRun"));
    }
}
