/*
 * Checks the first run after a fresh start, and both modes of EventDispatcher: forwarding keys
 * straight to the menu displayable, or queuing key, hide and show events in an EventQueue. The
 * dispatcher test picks the mode, queue and displayables by writing AppState's static fields
 * through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartIT
{
    private static Object menu;

    @BeforeClass
    public static void start() throws Exception
    {
        MidletHarness.start();
        menu = MidletHarness.screen();
    }

    @Test
    public void firstRunShowsTheLanguageChoice() throws Exception
    {
        assertEquals("MenuCanvas", menu.getClass().getName());
        MidletHarness.waitFor(menu, "view", 5);
        assertEquals(true, MidletHarness.get(menu, "firstRun"));
    }

    @Test
    public void eventDispatcherForwardsKeysOrQueuesThem() throws Exception
    {
        MidletHarness.waitFor(menu, "view", 5);
        Class<?> state = MidletHarness.appClass("AppState");
        Object dispatcher = MidletHarness.appClass("EventDispatcher").newInstance();
        MidletHarness.set(state, "menuDisplayable", MidletHarness.canvas());

        // not queued: the key reaches the canvas, whose screen moves its selector down a row
        MidletHarness.set(state, "queueEvents", false);
        // Not queued, a DOWN reaches the canvas and moves the menu's selection to row 1.
        MidletHarness.call(dispatcher, "keyPressed", MidletHarness.DOWN);
        MidletHarness.waitFor(menu, "selectedIndex", 1);

        // queued: keys wait in the queue, 50 at the most
        Object queue = MidletHarness.appClass("EventQueue").newInstance();
        MidletHarness.set(state, "eventQueue", queue);
        MidletHarness.set(state, "queueEvents", true);
        // Of 51 keys, tail stops at 50; the first and the fiftieth keep codes 1000 and 1049 with
        // the canvas as target, and the selection is untouched.
        for (int i = 0; i < 51; i++)
            MidletHarness.call(dispatcher, "keyPressed", 1000 + i);
        assertEquals(50L, MidletHarness.get(queue, "tail"));
        Object[] events = (Object[])MidletHarness.get(queue, "events");
        assertEquals(1000, MidletHarness.get(events[0], "keyCode"));
        assertEquals(1049, MidletHarness.get(events[49], "keyCode"));
        assertTrue(MidletHarness.get(events[0], "target") == MidletHarness.canvas());
        assertEquals(1, MidletHarness.get(menu, "selectedIndex"));

        // not exiting: hiding and showing are both queued for the current displayable
        queue = MidletHarness.appClass("EventQueue").newInstance();
        MidletHarness.set(state, "eventQueue", queue);
        MidletHarness.set(state, "currentDisplayable", MidletHarness.canvas());
        MidletHarness.call(dispatcher, "hideNotify");
        MidletHarness.call(dispatcher, "showNotify");
        assertEquals(2L, MidletHarness.get(queue, "tail"));
        events = (Object[])MidletHarness.get(queue, "events");
        assertEquals((byte)1, MidletHarness.get(events[1], "eventCode"));
        assertTrue(MidletHarness.get(events[1], "target") == MidletHarness.canvas());
    }
}
