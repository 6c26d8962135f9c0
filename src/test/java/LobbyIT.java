/*
 * Drives the MIDlet's lobby through the running canvas, as a player would: it registers and logs
 * in new and returning players, logs out, reads the lobby's error messages, submits a score after
 * a game runs out of time, and calls the name-entry and score-fetch methods directly. A single
 * MIDlet, started once with the JAD's own properties, serves every test, and the @After method
 * puts the menu back on its first row, logged out, so each test begins at the waiting main menu.
 * Screens are told apart by the menu's view number and by back-buffer pixels. Synchronizing on the
 * client's collections holds the lobby, so the screens shown while a request waits can be checked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The lobby, with the JAD's GPS-P-FLAG: TRUE, against the stand-in client the MIDlet makes. */
public class LobbyIT
{
    /**
     * Text colour of the screens: a back-buffer pixel equal to it means text covers that spot, and
     * 0 means the black background shows there.
     */
    private static final int FONT = 0xf0f0f0;
    /**
     * Set once in toTheMenu and shared by all tests; the other views are reached through menu's
     * view field, so waitForMenu can compare the current screen with menu by identity.
     */
    private static Object midlet;
    private static Object levels;
    private static Object menu;

    /**
     * Waits for view 5 to take keys, presses FIRE and waits for the main menu; the JAD is used
     * unchanged, so GPS-P-FLAG stays TRUE.
     */
    @BeforeClass
    public static void toTheMenu() throws Exception
    {
        MidletHarness.start();
        midlet = MidletHarness.midlet();
        levels = MidletHarness.get(midlet, "levels");
        menu = MidletHarness.screen();
        idle(5);
        MidletHarness.keys(MidletHarness.FIRE);
        waitForMenu();
    }

    private static void waitForMenu() throws Exception
    {
        // View 3, nextState 3 and mode 1 must all hold together, so a menu still changing screen,
        // with nextState naming another view, is not taken as ready; waitUntil throws an
        // AssertionError after 20 seconds.
        MidletHarness.waitUntil("the menu waits", () -> MidletHarness.screen() == menu && get(menu, "view") == 3
            && get(menu, "nextState") == 3 && get(menu, "mode") == 1);
    }

    /** Back to the menu's first row, logged out. */
    @After
    public void backToTheMenu() throws Exception
    {
        // SOFT_RIGHT is pressed only when the menu shows a view other than the main one, such as
        // an entry screen that a failed test left open.
        if (MidletHarness.screen() == menu && get(menu, "view") != 3)
            MidletHarness.keys(MidletHarness.SOFT_RIGHT);
        waitForMenu();
        // Each UP sleeps 200 ms before the index is read again, and the rows wrap, so going up
        // reaches row 0 from any row.
        while (get(menu, "selectedIndex") != 0)
            MidletHarness.keys(MidletHarness.UP);
        // loggedIn comes back boxed, hence equals(true); FIRE on row 0 then logs out, and
        // continueAvailable turning false marks the logout as done.
        if (MidletHarness.get(midlet, "loggedIn").equals(true))
        {
            rowZero();
            MidletHarness.waitUntil("logged out", () -> MidletHarness.get(menu, "continueAvailable").equals(false));
            waitForMenu();
        }
    }

    /** Registers a new player from the menu's first row. */
    private static void register(String name, String password) throws Exception
    {
        // FIRE on row 0 opens view 18 when no name is stored, or view 19 for the stored player; on
        // 19 the cursor is on row 1, so FIRE moves to row 2, DOWN to row 3, and FIRE there starts
        // a new player in view 18.
        rowZero();
        MidletHarness.waitUntil("the entry shows", () -> get(menu, "view") == 18 || get(menu, "view") == 19);
        if (get(menu, "view") == 19)
            MidletHarness.keys(MidletHarness.FIRE, MidletHarness.DOWN, MidletHarness.FIRE);
        // After the name, FIRE moves to the password row; after the password, the first FIRE moves
        // to row 2 and the second registers.
        idle(18);
        type(name);
        MidletHarness.keys(MidletHarness.FIRE);
        type(password);
        MidletHarness.keys(MidletHarness.FIRE, MidletHarness.FIRE);
        waitForMenu();
    }

    /** Waits until the menu shows that screen and waits for keys. */
    private static void idle(int screen) throws Exception
    {
        // The field is a boxed long, so it is compared with -1L; an int -1 would never be equal.
        MidletHarness.waitUntil("screen " + screen + " waits", () -> get(menu, "view") == screen
            && get(menu, "mode") == 1 && MidletHarness.get(menu, "timeoutMillis").equals(-1L));
    }

    private static int get(Object o, String field) throws Exception
    {
        // Only for int fields: the value is cast to Integer, and any other type throws
        // ClassCastException.
        return (Integer)MidletHarness.get(o, field);
    }

    private static Object client() throws Exception
    {
        return MidletHarness.get(midlet, "client");
    }

    /** Types letters into the selected field, which holds a single 'A' at its cursor. */
    private static void type(String text) throws Exception
    {
        // Each letter takes one UP per step up from 'A', and RIGHT moves the cursor before every
        // letter but the first: "BC" gives UP, RIGHT, UP, UP. Each key waits 200 ms, so 'Z' alone
        // takes about five seconds.
        for (int i = 0; i < text.length(); i++)
        {
            if (i > 0)
                MidletHarness.keys(MidletHarness.RIGHT);
            for (char c = 'A'; c < text.charAt(i); c++)
                MidletHarness.keys(MidletHarness.UP);
        }
    }

    private static String chars(String field) throws Exception
    {
        // The char array is padded with blanks, which trim drops, so a reset field reads "A".
        return new String((char[])MidletHarness.get(menu, field)).trim();
    }

    /** Fire on the menu's row 0, log in or out. */
    private static void rowZero() throws Exception
    {
        // Assumes row 0 is selected; every caller moves there first.
        MidletHarness.keys(MidletHarness.FIRE);
    }

    @Test
    public void logInAsNewAndReturningPlayerLogOutAndErrors() throws Exception
    {
        // six rows, row 0 logs in
        MidletHarness.keys(MidletHarness.UP);
        // UP from row 0 wraps to row 5 and DOWN wraps back, which shows there are six rows.
        assertEquals(5, get(menu, "selectedIndex"));
        MidletHarness.keys(MidletHarness.DOWN);
        assertEquals(0, get(menu, "selectedIndex"));
        // Pixel (74, 68) lies in row 0's label: it is 0 while the row reads log in and FONT once
        // it reads log out.
        assertEquals(0, MidletHarness.pixel(74, 68));

        // a new player on this phone: name, password shown as stars but its last letter, then register
        MidletHarness.set(levels, "playerName", "");
        // With the stored name emptied, FIRE opens the new-player entry, view 18.
        rowZero();
        idle(18);
        type("BC");
        MidletHarness.keys(MidletHarness.FIRE);
        type("BA");
        // The cursor is still on the last letter, so only that letter shows; after FIRE leaves the
        // row, it is starred too.
        assertEquals("*A", MidletHarness.call(menu, "getMaskedName"));
        MidletHarness.keys(MidletHarness.FIRE);
        assertEquals("**", MidletHarness.call(menu, "getMaskedName"));
        // while the lobby is held, a key starts no second login
        synchronized (MidletHarness.get(client(), "scores"))
        {
            // FIRE on row 2 registers, and view 21 shows while the scores table is locked. With
            // the canvas paused, '5' is delivered, and timeoutMillis left at -1 shows the key
            // changed nothing there.
            MidletHarness.keys(MidletHarness.FIRE);
            idle(21);
            MidletHarness.set(MidletHarness.canvas(), "paused", true);
            Thread.sleep(300);
            MidletHarness.key('5');
            assertEquals(-1L, MidletHarness.get(menu, "timeoutMillis"));
            MidletHarness.set(MidletHarness.canvas(), "paused", false);
        }
        // Releasing the table lets the registration finish, which logs the player in and stores
        // the name.
        waitForMenu();
        assertEquals(true, MidletHarness.get(midlet, "loggedIn"));
        assertEquals("BC", MidletHarness.get(levels, "playerName"));
        // the lobby's board, best first
        String[] table = (String[])MidletHarness.get(levels, "highScores");
        // Only the first three entries are compared, as the table may hold padding after them.
        assertArrayEquals(new String[] { "ACE:3000", "BOB:2000", "CAT:1000" }, Arrays.copyOf(table, 3));
        // The label is redrawn later, so the pixel is polled rather than read once.
        MidletHarness.waitUntil("row 0 reads log out", () -> MidletHarness.pixel(74, 68) == FONT);

        // log out
        rowZero();
        MidletHarness.waitUntil("logged out", () -> MidletHarness.get(menu, "continueAvailable").equals(false));
        waitForMenu();
        assertEquals(false, MidletHarness.get(midlet, "loggedIn"));
        MidletHarness.waitUntil("row 0 reads log in", () -> MidletHarness.pixel(74, 68) == 0);

        // the returning player types the password only; a wrong one shows the lobby's message
        rowZero();
        idle(19);
        assertEquals(1, get(menu, "selectedIndex"));
        assertEquals("BC", chars("nameChars"));
        // "C" is not the registered "BA": FIRE moves to row 2, the next FIRE logs in and fails
        // into view 20, and '5' returns to view 19.
        type("C");
        MidletHarness.keys(MidletHarness.FIRE, MidletHarness.FIRE);
        idle(20);
        assertEquals("Invalid login", MidletHarness.get(menu, "errorMessage"));
        MidletHarness.keys('5');
        idle(19);
        MidletHarness.keys(MidletHarness.UP, MidletHarness.DOWN, MidletHarness.RIGHT);
        // Checks that the password row reads the registered "BA" before the two FIREs retry the
        // login.
        assertEquals("BA", chars("initialsChars"));
        MidletHarness.keys(MidletHarness.FIRE, MidletHarness.FIRE);
        waitForMenu();
        assertEquals(true, MidletHarness.get(midlet, "loggedIn"));
        rowZero();
        MidletHarness.waitUntil("logged out", () -> MidletHarness.get(menu, "continueAvailable").equals(false));
        waitForMenu();

        // row 3 switches to a new player with both fields reset; a taken name can't register
        rowZero();
        idle(19);
        MidletHarness.keys(MidletHarness.FIRE, MidletHarness.DOWN, MidletHarness.FIRE);
        idle(18);
        assertEquals("A", chars("nameChars"));
        assertEquals("A", chars("initialsChars"));
        type("BC");
        // Three FIREs go from row 0 to row 2 and register with the password left at 'A'; "BC" is
        // taken, so view 20 shows the failure.
        MidletHarness.keys(MidletHarness.FIRE, MidletHarness.FIRE, MidletHarness.FIRE);
        idle(20);
        assertEquals("Registration Failed", MidletHarness.get(menu, "errorMessage"));
        MidletHarness.keys('5');
        idle(18);

        // the right soft key leaves the entry screen
        MidletHarness.keys(MidletHarness.SOFT_RIGHT);
        waitForMenu();
        assertEquals(false, MidletHarness.get(midlet, "loggedIn"));
    }

    @Test
    public void loggedInTheResultScreenSubmitsTheScoreAndThePlay() throws Exception
    {
        register("RES", "PW");
        assertEquals(true, MidletHarness.get(midlet, "loggedIn"));
        // Replacing the table with padding means the later checks pass only if the table is
        // refilled from the lobby after the game.
        MidletHarness.set(levels, "highScores", new String[] { "abc:---", "abc:---", "abc:---", "abc:---", "abc:---" });
        // DOWN selects row 1 and FIRE starts play, which playUntilTimeUp waits for.
        MidletHarness.keys(MidletHarness.DOWN, MidletHarness.FIRE);

        // dots run while the lobby is held
        Vector<?> plays = (Vector<?>)MidletHarness.get(client(), "plays");
        final Object result;
        // Holding the client's plays vector keeps the submission waiting, so the result's view 3
        // can be seen with its dots growing past one character.
        synchronized (plays)
        {
            result = playUntilTimeUp();
            MidletHarness.waitUntil("dots run", () -> get(result, "view") == 3
                && ((String)MidletHarness.get(result, "dots")).length() > 1);
        }
        // Once the vector is released, mode 4 and connected false mark the send as finished before
        // the score and the table are read.
        MidletHarness.waitFor(result, "mode", 4);
        MidletHarness.waitFor(result, "connected", false);
        int score = (Integer)MidletHarness.get(result, "score");
        String name = (String)MidletHarness.get(midlet, "playerName");
        String[] table = (String[])MidletHarness.get(levels, "highScores");
        assertTrue(Arrays.toString(table), Arrays.asList(table).contains(name + ":" + score));
        assertEquals("ACE:3000", table[0]);

        // the play: game, player, level 0, its play time, score, start time
        String[] play = ((String)plays.lastElement()).split(":");
        assertEquals(name, play[1]);
        assertEquals("0", play[2]);
        int time = Integer.parseInt(play[3]);
        assertTrue("play time " + time, time > 1500 && time < 20000);
        assertEquals(String.valueOf(score), play[4]);

        MidletHarness.keys('5');
        waitForMenu();

        // a failed send shows the lobby's message until a key
        MidletHarness.call(client(), "close");
        // With the client closed, FIRE on the still-selected play row starts another game, and its
        // result fails into view 6; connect reopens the client for the tests that follow.
        MidletHarness.keys(MidletHarness.FIRE);
        Object failed = playUntilTimeUp();
        MidletHarness.waitFor(failed, "view", 6);
        assertEquals("Not connected", MidletHarness.get(failed, "errorText"));
        MidletHarness.call(client(), "connect");
        MidletHarness.keys('5');
        waitForMenu();
    }

    /** Once play is picked, runs the game out of time and returns the result screen. */
    private static Object playUntilTimeUp() throws Exception
    {
        // Waits until the game is current and in view 4, then pauses the canvas for 300 ms so that
        // no frame runs while the long timeLeft is written low.
        Object game = MidletHarness.get(midlet, "gameScreen");
        MidletHarness.waitUntil("the game runs", () -> MidletHarness.screen() == game);
        MidletHarness.waitFor(game, "view", 4);
        MidletHarness.set(MidletHarness.canvas(), "paused", true);
        Thread.sleep(300);
        MidletHarness.set(game, "timeLeft", 300L);
        MidletHarness.set(MidletHarness.canvas(), "paused", false);
        MidletHarness.waitUntil("the result shows", () -> MidletHarness.screen() != game);
        return MidletHarness.screen();
    }

    @Test
    public void loginAndFetchScoresAnswers() throws Exception
    {
        // Saves the login state and name to restore at the end, and clears loggedIn so that the
        // calls reach the client.
        Hashtable<String, Vector<String>> boards = (Hashtable<String, Vector<String>>)MidletHarness.get(client(), "scores");
        boolean loggedIn = (Boolean)MidletHarness.get(midlet, "loggedIn");
        String name = (String)MidletHarness.get(midlet, "playerName");
        MidletHarness.set(midlet, "loggedIn", false);
        // the MIDlet's own fetch makes the lobby hold its one board, under the MIDlet's game key
        MidletHarness.call(midlet, "loginAndFetchScores", "RULE", "", new Vector<Object>(), true);
        // keys().nextElement() relies on the fetch just made leaving this board as the only one
        // held.
        String game = boards.keys().nextElement();
        Vector<String> board = new Vector<>(Arrays.asList("X:9", "Y:8"));
        boards.put(game, board);

        // fewer than five are padded to five
        Vector<Object> v = new Vector<>();
        // The last argument picks login (true) or registration (false): registering with "P"
        // returns null and pads the two-entry board with "abc:---" to five.
        assertNull(MidletHarness.call(midlet, "loginAndFetchScores", "RULE", "P", v, false));
        assertEquals(Arrays.asList("X:9", "Y:8", "abc:---", "abc:---", "abc:---"), v);
        // logged in, nothing is asked
        v.clear();
        // Already logged in, the call returns null and leaves v empty.
        assertNull(MidletHarness.call(midlet, "loginAndFetchScores", "RULE", "P", v, true));
        assertTrue(v.isEmpty());

        MidletHarness.set(midlet, "loggedIn", false);
        // With five entries, v receives exactly those, even though the "Q" login fails;
        // registering with "Q" then fails with its own message.
        board.addAll(Arrays.asList("Z:7", "W:6", "V:5"));
        assertEquals("Invalid login", MidletHarness.call(midlet, "loginAndFetchScores", "RULE", "Q", v, true));
        assertEquals(Arrays.asList("X:9", "Y:8", "Z:7", "W:6", "V:5"), v);
        assertEquals("Registration Failed", MidletHarness.call(midlet, "loginAndFetchScores", "RULE", "Q", v, false));
        board.clear();
        // An empty board makes even the "P" login answer "Server Busy" and leaves loggedIn false.
        assertEquals("Server Busy", MidletHarness.call(midlet, "loginAndFetchScores", "RULE", "P", v, true));
        assertEquals(false, MidletHarness.get(midlet, "loggedIn"));

        MidletHarness.set(midlet, "loggedIn", loggedIn);
        MidletHarness.set(midlet, "playerName", name);
        boards.remove(game);
    }

    @Test
    public void nameEntryRowsAndCharacterStepping() throws Exception
    {
        // The name is emptied only while FIRE opens the new-player entry, then put back; the rest
        // of the test works on the menu's own fields.
        String stored = (String)MidletHarness.get(levels, "playerName");
        MidletHarness.set(levels, "playerName", "");
        rowZero();
        idle(18);
        MidletHarness.set(levels, "playerName", stored);

        // up: blank to A, Z to 0, 9 to A; down: blank to 9, A to 9, 0 to Z
        char[] name = (char[])MidletHarness.get(menu, "nameChars");
        // Each triple is start, after incrementChar, after decrementChar: with 'Z', up wraps to
        // '0' and down gives 'Y'.
        char[][] steps = { { ' ', 'A', '9' }, { 'Z', '0', 'Y' }, { '9', 'A', '8' }, { 'A', 'B', '9' }, { '0', '1', 'Z' } };
        for (char[] step : steps)
        {
            name[0] = step[0];
            MidletHarness.call(menu, "incrementChar");
            assertEquals(step[1], name[0]);
            name[0] = step[0];
            MidletHarness.call(menu, "decrementChar");
            assertEquals(step[2], name[0]);
        }

        // new player: fire moves down to row 2; rows 2 and 3 register and log in
        int[][] rows = { { 0, 8, 1 }, { 1, 8, 2 }, { 2, 1, 1 }, { 3, 6, 0 }, { 2, 6, 3 } };
        for (int[] row : rows)
        {
            MidletHarness.set(menu, "selectedIndex", row[0]);
            MidletHarness.call(menu, "handleNameKey", 0, row[1]);
            assertEquals("row " + row[0] + " action " + row[1], row[2], get(menu, "selectedIndex"));
        }
        // FIRE on row 2 sets nextState 21 with autoLogin false; FIRE on row 3 sets autoLogin.
        MidletHarness.set(menu, "selectedIndex", 2);
        MidletHarness.call(menu, "handleNameKey", 0, 8);
        assertEquals(21, get(menu, "nextState"));
        assertEquals(false, MidletHarness.get(menu, "autoLogin"));
        MidletHarness.set(menu, "selectedIndex", 3);
        MidletHarness.call(menu, "handleNameKey", 0, 8);
        assertEquals(true, MidletHarness.get(menu, "autoLogin"));

        // returning player: down from row 3 wraps to row 1, fire on row 2 logs in, on row 3 starts anew
        MidletHarness.set(menu, "newUser", false);
        MidletHarness.set(menu, "selectedIndex", 3);
        MidletHarness.call(menu, "handleNameKey", 0, 6);
        assertEquals(1, get(menu, "selectedIndex"));
        MidletHarness.set(menu, "selectedIndex", 2);
        MidletHarness.set(menu, "autoLogin", false);
        MidletHarness.call(menu, "handleNameKey", 0, 8);
        assertEquals(true, MidletHarness.get(menu, "autoLogin"));
        MidletHarness.set(menu, "selectedIndex", 3);
        MidletHarness.call(menu, "handleNameKey", 0, 8);
        assertEquals(18, get(menu, "nextState"));
        assertEquals(true, MidletHarness.get(menu, "newUser"));
        assertEquals(0, get(menu, "selectedIndex"));
        assertEquals("A", chars("nameChars"));
    }
}
