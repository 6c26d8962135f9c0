import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The right soft key quits from the first run's language choice and from the logos, and so does a
 * screen id that names no screen.
 */
public class QuitKeysIT
{
    @Test
    public void rightSoftKeyQuitsLanguageChoiceAndLogos() throws Exception
    {
        MidletHarness.start();
        MidletHarness.waitFor(MidletHarness.screen(), "view", 5);
        MidletHarness.keys(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitUntil("the MIDlet quits", () -> !MidletHarness.isRunning());

        // no language was chosen, so the next start asks again
        MidletHarness.start();
        Object menu = MidletHarness.screen();
        MidletHarness.waitFor(menu, "view", 5);
        MidletHarness.keys(MidletHarness.FIRE);
        MidletHarness.waitFor(menu, "view", 13);
        MidletHarness.keys(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitUntil("the MIDlet quits", () -> !MidletHarness.isRunning());

        // a screen id that names no screen ends the MIDlet
        MidletHarness.start();
        Object canvas = MidletHarness.canvas();
        MidletHarness.call(MidletHarness.midlet(), "changeScreen", 7, -1);
        MidletHarness.waitUntil("the MIDlet quits", () -> !MidletHarness.isRunning());
        MidletHarness.call(canvas, "requestExit");
    }
}
