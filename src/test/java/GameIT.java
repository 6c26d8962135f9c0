/*
 * Runs the game through MidletHarness in two ways. Some tests let the canvas loop play in real
 * time and watch views and pixels. Others freeze the loop and call updatePlaying and the ball and
 * zone methods directly to check single frames. Positions are in 1/64 tile, so tile (18,17) is
 * 1152,1088, where the first level's ball starts. Each test begins from the menu, and
 * backToTheMenu returns there from play, the pause screen or the result screen, so every test
 * starts from the waiting menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Play, from the main menu's play row, with the lobby off, the cheat code on and sound on. Some
 * tests freeze the game loop (the canvas's own pause flag) and run the game's frame themselves.
 */
public class GameIT
{
    /**
     * RGB value that pixel() reads where a clock or score digit is lit.
     */
    private static final int DIGIT = 0xfafac8;
    private static Object midlet;
    private static Object levels;
    /**
     * Read once; tests compare screen() against it to know whether the game is showing.
     */
    private static Object game;

    @BeforeClass
    public static void toTheMenu() throws Exception
    {
        MidletHarness.start("GPS-P-FLAG: FALSE", "MIDlet-Cheat: ON", "GPS-T-FLAG: TRUE", "Default-Sound: ON");
        midlet = MidletHarness.midlet();
        levels = MidletHarness.get(midlet, "levels");
        game = MidletHarness.get(midlet, "gameScreen");
        Object menu = MidletHarness.screen();
        MidletHarness.waitFor(menu, "view", 5);
        // FIRE takes row 0 of the language menu. The wait for view 3 then passes the logo and
        // legal pages.
        MidletHarness.keys(MidletHarness.FIRE);
        MidletHarness.waitFor(menu, "view", 3);
    }

    /** Picks play on the menu and waits until the first level is running. */
    private static void play() throws Exception
    {
        // FIRE acts on the menu's current row, which must be play. The wait for view 4 passes the
        // loading screen (10) and the banner (3).
        MidletHarness.keys(MidletHarness.FIRE);
        MidletHarness.waitUntil("the game runs", () -> MidletHarness.screen() == game);
        MidletHarness.waitFor(game, "view", 4);
    }

    /** Wherever the game is, back to the menu. */
    @After
    public void backToTheMenu() throws Exception
    {
        // Thaws first; otherwise a frozen test would leave the loop unable to reach the menu.
        thaw();
        if (MidletHarness.screen() == game)
        {
            // a level that is loading takes no keys
            MidletHarness.waitUntil("the level runs", () -> get(game, "view") == 4 || get(game, "view") == 8);
            // From play (view 4), SOFT_RIGHT opens the pause screen (view 8), and a second
            // SOFT_RIGHT there leaves the game.
            if (get(game, "view") == 4)
                MidletHarness.keys(MidletHarness.SOFT_RIGHT);
            MidletHarness.waitFor(game, "view", 8);
            MidletHarness.keys(MidletHarness.SOFT_RIGHT);
        }
        else if (MidletHarness.screen().getClass().getName().equals("ResultScreen"))
            MidletHarness.keys('5');
        MidletHarness.waitUntil("the menu shows", () -> MidletHarness.screen() != game
            && MidletHarness.screen().getClass().getName().equals("MenuCanvas"));
        // the menu has run its entry and waits for keys
        Object menu = MidletHarness.screen();
        // Waiting for nextState and mode as well as view keeps the next test's FIRE from landing
        // before the menu takes keys.
        MidletHarness.waitUntil("the menu waits", () -> get(menu, "view") == 3 && get(menu, "nextState") == 3
            && get(menu, "mode") == 1);
    }

    private static void freeze() throws Exception
    {
        MidletHarness.set(MidletHarness.canvas(), "paused", true);
        // The 300 ms sleep gives the loop time to stop before the test writes to the game.
        Thread.sleep(300);
        // the clock stands still from 99 seconds on
        MidletHarness.set(game, "timeLeft", 99000L);
    }

    private static void thaw() throws Exception
    {
        MidletHarness.set(MidletHarness.canvas(), "paused", false);
    }

    private static void tick(int frames) throws Exception
    {
        // Each call is one frame of play with no clock from the loop. freeze() must come first so
        // that the loop does not run frames as well.
        for (int i = 0; i < frames; i++)
            MidletHarness.call(game, "updatePlaying");
    }

    private static Object ball() throws Exception
    {
        return MidletHarness.get(game, "ball");
    }

    private static int get(Object o, String field) throws Exception
    {
        // Fields are Integer or Long, so both are read through Number.
        return ((Number)MidletHarness.get(o, field)).intValue();
    }

    /** Puts the ball at rest on a point, in 1/64 tile. */
    private static void place(int x, int y) throws Exception
    {
        Object ball = ball();
        // prevX and prevY take the same point. collideWalls moves the ball back to them when it
        // turns the ball at a wall.
        for (String f : new String[] { "x", "prevX" })
            MidletHarness.set(ball, f, x);
        for (String f : new String[] { "y", "prevY" })
            MidletHarness.set(ball, f, y);
        // Zeroing acceleration as well as velocity keeps the first frame from pushing the ball.
        for (String f : new String[] { "velocityX", "velocityY", "accelX", "accelY" })
            MidletHarness.set(ball, f, 0);
    }

    private static void cheat() throws Exception
    {
        MidletHarness.keys('*', '2', '3', '8', '2', '6', '2', '3');
    }

    /** Plays, and skips levels with the cheat code until that level runs. */
    private static void playToLevel(int level) throws Exception
    {
        play();
        // level is a 0-based index: playToLevel(2) sends the code twice, waiting each time for
        // levelIndex 1 and then 2, and for view 4.
        for (int next = 1; next <= level; next++)
        {
            final int index = next;
            cheat();
            MidletHarness.waitUntil("level " + (index + 1), () -> get(game, "levelIndex") == index);
            MidletHarness.waitFor(game, "view", 4);
        }
    }

    @Test
    public void playShowsLoadingAndBannerThenKeysRollTheBall() throws Exception
    {
        // the loading screen, then the level banner for two seconds, then play
        MidletHarness.keys(MidletHarness.FIRE);
        MidletHarness.waitUntil("the game shows", () -> MidletHarness.screen() == game);
        List<Integer> screens = new ArrayList<>();
        long banner = 0, end = System.currentTimeMillis() + 20000;
        // Busy-polls without sleeping so that short views are caught. banner is stamped when the
        // view first turns to 3.
        while (screens.isEmpty() || screens.get(screens.size() - 1) != 4)
        {
            assertTrue("play starts", System.currentTimeMillis() < end);
            int screen = get(game, "view");
            if (screens.isEmpty() || screens.get(screens.size() - 1) != screen)
            {
                screens.add(screen);
                banner = screen == 3 ? System.currentTimeMillis() : banner;
            }
        }
        long shown = System.currentTimeMillis() - banner;
        // Views before 10 are not checked; from the loading screen on, the order must be 10, 3, 4.
        assertEquals(Arrays.asList(10, 3, 4), screens.subList(screens.indexOf(10), screens.size()));
        // Measures from the first 3 to the first 4, so the banner must show for about two seconds.
        assertTrue("banner " + shown, shown > 1700 && shown < 2600);

        // two clock digits from 50 seconds, the score, and sound on while it plays
        assertTrue((Long)MidletHarness.get(game, "timeLeft") <= 50000);
        Thread.sleep(300);
        // Lit pixels at x 90 and 83 and an unlit one at x 76 mean the clock shows two digits, not
        // three.
        assertEquals(DIGIT, MidletHarness.pixel(90, 12));
        assertEquals(DIGIT, MidletHarness.pixel(83, 12));
        assertNotEquals(DIGIT, MidletHarness.pixel(76, 12));
        // x 168 falls on the score.
        assertEquals(DIGIT, MidletHarness.pixel(168, 12));
        assertEquals(true, MidletHarness.get(levels, "soundOn"));

        // right rolls the ball towards -x; 0 stops pushing
        assertEquals(1152, get(ball(), "x"));
        // Calls keyPressed and keyReleased directly so that the key is held for a full 500 ms.
        MidletHarness.call(MidletHarness.canvas(), "keyPressed", MidletHarness.RIGHT);
        Thread.sleep(500);
        MidletHarness.call(MidletHarness.canvas(), "keyReleased", MidletHarness.RIGHT);
        // Starting from 1152, the ball must have moved more than 52 units towards -x.
        assertTrue(get(ball(), "x") < 1100);
        MidletHarness.call(MidletHarness.canvas(), "keyPressed", '3');
        assertEquals(true, MidletHarness.get(game, "turnRight"));
        MidletHarness.call(MidletHarness.canvas(), "keyPressed", '0');
        assertEquals(false, MidletHarness.get(game, "turnRight"));

        // ten points every five seconds while the clock runs down
        MidletHarness.waitUntil("ten points", () -> get(game, "score") == 10);
        long left = (Long)MidletHarness.get(game, "timeLeft");
        // The first 10 points come after about five seconds of play, so timeLeft has fallen from
        // at most 50000 to between 40000 and 45000.
        assertTrue("left " + left, left < 45000 && left > 40000);
    }

    @Test
    public void exitsLeadThroughThreeLevelsToTheResult() throws Exception
    {
        play();
        // Exit tiles for each level. place takes 1/64 tile, so level 0 puts the ball at 4800,4160.
        int[][] exits = { { 75, 65 }, { 111, 110 }, { 93, 105 } };
        int seconds = 0;
        for (int level = 0; level < 3; level++)
        {
            freeze();
            // 30500 ms leaves 30 whole seconds, so the three levels add 30, 31 and 32, and
            // bonusSeconds runs 30, 61, 93.
            MidletHarness.set(game, "timeLeft", 30500L + level * 1000);
            seconds += 30 + level;
            place(exits[level][0] * 64, exits[level][1] * 64);
            int score = get(game, "score");
            tick(1);
            assertEquals(score + 100, get(game, "score"));
            assertEquals(true, MidletHarness.get(game, "goalReached"));
            tick(9);
            // Nine more frames reach mode 10 after levels 0 and 1, and mode 7 after the last
            // level.
            assertEquals(level < 2 ? 10 : 7, get(game, "mode"));
            assertEquals(seconds, get(midlet, "bonusSeconds"));
            // Thawing lets the loop load the next level or open the result screen.
            thaw();
            if (level < 2)
            {
                final int next = level + 1;
                MidletHarness.waitUntil("level " + next, () -> get(game, "levelIndex") == next);
                MidletHarness.waitFor(game, "view", 4);
            }
        }
        MidletHarness.waitUntil("the result shows", () -> MidletHarness.screen() != game);
        Object result = MidletHarness.screen();
        assertEquals("ResultScreen", result.getClass().getName());
        MidletHarness.waitFor(result, "mode", 4);
        assertEquals(true, MidletHarness.get(result, "extended"));
        assertEquals(20000, get(result, "bonus"));
        // The 93 seconds count 1000 points each, giving 93000, which is added to baseScore with
        // the 20000 bonus of an extended result.
        assertEquals(get(midlet, "baseScore") + 93000 + 20000, get(result, "score"));
    }

    @Test
    public void fallingOffRespawnsOnTheStartSurfaceOrTheLastSafePoint() throws Exception
    {
        play();
        freeze();
        Object ball = ball();
        // roll off the band's near edge
        place(704, 640);
        // (704,640) is tile (11,10). Full speed -63 on both axes takes the ball off the band
        // within two frames.
        MidletHarness.set(ball, "velocityX", -63);
        MidletHarness.set(ball, "velocityY", -63);
        tick(2);
        assertEquals(true, MidletHarness.get(game, "ballStuck"));
        assertEquals(12, get(ball, "lift"));
        // Three more frames put the ball back on the start surface at 1152,1088 and count one
        // fall.
        tick(3);
        assertEquals(1152, get(ball, "x"));
        assertEquals(1088, get(ball, "y"));
        assertEquals(1, get(midlet, "fallCount"));

        // with no start surface found, the ball comes back where it last stood on flat ground
        MidletHarness.set(levels, "currentZone", null);
        // A null currentZone and an empty TileBounds array leave no start surface to find.
        MidletHarness.set(levels, "zones", Array.newInstance(MidletHarness.appClass("TileBounds"), 0));
        tick(1);
        place(704, 640);
        MidletHarness.set(ball, "velocityX", -63);
        MidletHarness.set(ball, "velocityY", -63);
        tick(5);
        // After five frames the ball is back at 704,640, the point where place left it at rest
        // before it rolled off.
        assertEquals(704, get(ball, "x"));
        assertEquals(640, get(ball, "y"));
        assertEquals(2, get(midlet, "fallCount"));
    }

    @Test
    public void pauseContinuesOrLeavesAndHidingPauses() throws Exception
    {
        play();
        MidletHarness.keys(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitFor(game, "view", 8);
        // On view 8 the clock holds still: timeLeft after 500 ms equals the value read before.
        long left = (Long)MidletHarness.get(game, "timeLeft");
        Thread.sleep(500);
        assertEquals(left, MidletHarness.get(game, "timeLeft"));
        MidletHarness.keys(MidletHarness.SOFT_LEFT);
        MidletHarness.waitFor(game, "view", 4);
        MidletHarness.waitUntil("the clock runs", () -> (Long)MidletHarness.get(game, "timeLeft") < left);

        // hidden, the game pauses itself; shown again, it shows the paused screen
        MidletHarness.call(MidletHarness.canvas(), "hideNotify");
        // hideNotify pauses the canvas and moves the game to view 8 by itself.
        MidletHarness.waitFor(MidletHarness.canvas(), "paused", true);
        assertEquals(8, get(game, "nextState"));
        assertEquals(8, get(game, "view"));
        // showNotify clears only the canvas flag; the game stays on view 8 until SOFT_LEFT
        // continues it.
        MidletHarness.call(MidletHarness.canvas(), "showNotify");
        assertEquals(false, MidletHarness.get(MidletHarness.canvas(), "paused"));
        MidletHarness.keys(MidletHarness.SOFT_LEFT);
        MidletHarness.waitFor(game, "view", 4);
    }

    @Test
    public void timeUpShowsTheBannerThenTheNameEntrySavesTheScore() throws Exception
    {
        // One real score above any the player can reach, and four placeholders, so the new score
        // must land second.
        MidletHarness.set(levels, "highScores", new String[] { "AAA:999999", "abc:---", "abc:---", "abc:---", "abc:---" });
        play();
        freeze();
        // With 300 ms left, the clock runs out within the first frames after thaw.
        MidletHarness.set(game, "timeLeft", 300L);
        thaw();
        // View 5 is the time-up banner; the result screen follows 4.5 to 6 seconds later.
        MidletHarness.waitFor(game, "view", 5);
        long banner = System.currentTimeMillis();
        MidletHarness.waitUntil("the result shows", () -> MidletHarness.screen() != game);
        long shown = System.currentTimeMillis() - banner;
        assertTrue("banner " + shown, shown > 4500 && shown < 6000);
        Object result = MidletHarness.screen();
        MidletHarness.waitFor(result, "mode", 4);
        // Running out of time gives a plain result whose score equals baseScore.
        assertEquals(false, MidletHarness.get(result, "extended"));
        int score = get(result, "score");
        assertEquals(get(midlet, "baseScore"), score);

        // up B, right, down 9, right, left: "B9"; any other key saves it
        MidletHarness.keys(MidletHarness.UP, MidletHarness.RIGHT, MidletHarness.DOWN, MidletHarness.RIGHT, MidletHarness.LEFT);
        // name holds three chars, and the third is still a space.
        assertEquals("B9 ", new String((char[])MidletHarness.get(result, "name")));
        MidletHarness.keys('5');
        // B9 enters at row 2 under AAA:999999, and the placeholders below move down one.
        assertArrayEquals(new String[] { "AAA:999999", "B9:" + score, "abc:---", "abc:---", "abc:---" },
                          (String[])MidletHarness.get(levels, "highScores"));
    }

    @Test
    public void cheatCodeCompletesTheLevel() throws Exception
    {
        play();
        cheat();
        MidletHarness.waitUntil("level 2", () -> get(game, "levelIndex") == 1);
        // Dropping the last two digits leaves 100, so the score lies between 100 and 199: the
        // exit's 100 plus less than 100 more.
        assertEquals(100, get(game, "score") / 100 * 100);
    }

    @Test
    public void levelTwoBallsPlatformHolesAndFall() throws Exception
    {
        // Index 1 is the second level.
        playToLevel(1);
        freeze();
        Object ball = ball();

        // the orbiting balls circle; touching one throws the ball back along its way
        Object orbiter = MidletHarness.get(game, "ball2");
        int x = get(orbiter, "x");
        // Two frames move the orbiter, so its x must change.
        tick(2);
        assertNotEquals(x, get(orbiter, "x"));
        place(get(orbiter, "x"), get(orbiter, "y"));
        // With the ball on the orbiter's centre, collideBalls sets the ball's velocity to the
        // orbiter's, negated. A nonzero velocityY shows that the orbiter was moving.
        MidletHarness.call(game, "collideBalls", orbiter);
        assertEquals(-get(orbiter, "velocityX"), get(ball, "velocityX"));
        assertEquals(-get(orbiter, "velocityY"), get(ball, "velocityY"));
        assertNotEquals(0, get(ball, "velocityY"));

        // a hole bumps the ball: it stops for half a second
        Object hole = MidletHarness.get(game, "holeOne");
        place(get(hole, "x"), get(hole, "y"));
        MidletHarness.set(ball, "velocityX", 30);
        // A bump zeroes velocityX and sets bumping. bumping holds through a frame and is cleared
        // by updateBump once 550 ms have passed.
        MidletHarness.call(game, "checkHole", hole, 6400);
        assertEquals(true, MidletHarness.get(game, "bumping"));
        assertEquals(0, get(ball, "velocityX"));
        tick(1);
        assertEquals(true, MidletHarness.get(game, "bumping"));
        Thread.sleep(550);
        MidletHarness.call(game, "updateBump");
        assertEquals(false, MidletHarness.get(game, "bumping"));

        // the moving platform lifts the ball by its phase
        int[][] phases = { { 2, 20, 5 }, { 1, 27, 3 } };
        for (int[] phase : phases)
        {
            // Centre of tile (62,56): 62*64+32 = 4000 and 56*64+32 = 3616.
            place(62 * 64 + 32, 56 * 64 + 32);
            MidletHarness.set(game, "switchDirection", phase[0]);
            MidletHarness.set(game, "switchTimer", phase[1]);
            tick(1);
            assertEquals(9, get(game, "hitZone"));
            // Direction 2 with timer 20 gives lift 5, direction 1 with timer 27 gives lift 3, and
            // both put the ball in zone 9.
            assertEquals(phase[2], get(ball, "lift"));
        }

        // falling area A drops the ball further down the level for 2000 points
        place(63 * 64, 76 * 64);
        // With lift 4, a frame on tile (63,76) enters zone 5, and four more frames carry out its
        // action.
        MidletHarness.set(ball, "lift", 4);
        int score = get(game, "score");
        tick(1);
        assertEquals(5, get(game, "hitZone"));
        tick(4);
        assertEquals(score + 2000, get(game, "score"));
        assertEquals(true, MidletHarness.get(game, "resetting"));
    }

    @Test
    public void levelThreeBumpersFallAndRidingPlatforms() throws Exception
    {
        playToLevel(2);
        freeze();
        Object ball = ball();

        Object bumper = MidletHarness.get(game, "bumperOne");
        int y = get(bumper, "y");
        tick(10);
        // Ten frames move bumperOne 60 units, which is 6 a frame.
        assertEquals(y + 60, get(bumper, "y"));

        place(77 * 64, 80 * 64);
        MidletHarness.set(ball, "lift", 4);
        tick(1);
        // Tile (77,80) with lift 4 is zone 8, which resets the ball to 4928,4800 moving -65 in y,
        // the same values zoneActions checks.
        assertEquals(8, get(game, "hitZone"));
        tick(3);
        assertEquals(true, MidletHarness.get(game, "resetting"));
        assertEquals(4928, get(ball, "x"));
        assertEquals(4800, get(ball, "y"));
        assertEquals(-65, get(ball, "velocityY"));

        // the enemies area sends platforms down their track; a ball on one rides with it
        place(89 * 64 + 32, 79 * 64 + 32);
        tick(2);
        // Two frames in tile (89,79) enable the enemies, and platform 0 starts at x 5245.
        assertEquals(true, MidletHarness.get(game, "enemiesEnabled"));
        int[][] platforms = (int[][])MidletHarness.get(game, "enemyPositions");
        assertEquals(5245, platforms[0][0]);
        // the free slots stay where they are
        assertArrayEquals(new int[] { -1, -1 }, platforms[1]);
        int top = platforms[0][1];
        // The ball goes 55 units past the platform's x and 100 units below its top.
        place(5300, top + 100);
        tick(1);
        assertEquals(true, MidletHarness.get(game, "onPlatform"));
        assertEquals(top + 15, platforms[0][1]);
        // One frame moves the platform 15 and puts the ball at top+291. The next frame moves the
        // ball another 15, to top+306, the same step as the platform.
        assertEquals(top + 291, get(ball, "y"));
        tick(1);
        assertEquals(top + 306, get(ball, "y"));
    }

    @Test
    public void ballRules() throws Exception
    {
        play();
        freeze();
        Object ball = ball();

        // friction keeps 90 %, truncated; velocity is capped at 63 either way
        int[][] cases = { { 40, 36 }, { 1, 0 }, { 100, 63 }, { -100, -63 } };
        // Each case is a velocity before and after moveBall: 40 keeps 90 % (36), 1 truncates to 0,
        // and ±100 is capped at ±63. x then moves by the new velocity.
        for (int[] c : cases)
        {
            place(1152, 1088);
            MidletHarness.set(ball, "velocityX", c[0]);
            MidletHarness.call(game, "moveBall", ball);
            assertEquals(c[1], get(ball, "velocityX"));
            assertEquals(1152 + c[1], get(ball, "x"));
        }
        // no friction in zone 1, nor for the orbiting balls
        place(1152, 1088);
        // hitZone 1 skips friction, so 40 stays 40. hitZone goes back to -1 before the orbiter
        // case.
        MidletHarness.set(game, "hitZone", 1);
        MidletHarness.set(ball, "velocityX", 40);
        MidletHarness.call(game, "moveBall", ball);
        assertEquals(40, get(ball, "velocityX"));
        MidletHarness.set(game, "hitZone", -1);
        Object orbiter = MidletHarness.get(game, "ball2");
        MidletHarness.set(orbiter, "velocityX", 40);
        MidletHarness.set(orbiter, "accelX", 0);
        MidletHarness.call(game, "moveBall", orbiter);
        assertEquals(40, get(orbiter, "velocityX"));

        // a step up of 4 or more is a wall: the component that crosses it turns back, 85 %
        byte[] heights = (byte[])MidletHarness.get(levels, "heights");
        // Raises entry 368 from 16 to 40, a step of 24.
        heights[368] = 40;
        place(1248, 1120);
        MidletHarness.set(ball, "x", 1290);
        MidletHarness.set(ball, "y", 1128);
        MidletHarness.set(ball, "velocityX", 42);
        MidletHarness.set(ball, "velocityY", 8);
        MidletHarness.call(game, "collideWalls");
        // The ball crosses the wall in x: 42 × 0.85 = 35.7, truncated and turned to -35. x goes
        // back to prevX 1248, and velocityY 8 is kept.
        assertEquals(-35, get(ball, "velocityX"));
        assertEquals(8, get(ball, "velocityY"));
        assertEquals(1248, get(ball, "x"));
        heights[368] = 16;
        // Puts entry 368 back to 16 and raises 367, so the next case meets a wall in y only.
        heights[367] = 40;
        MidletHarness.set(ball, "x", 1256);
        MidletHarness.set(ball, "y", 1160);
        MidletHarness.set(ball, "velocityX", 8);
        MidletHarness.set(ball, "velocityY", 40);
        MidletHarness.call(game, "collideWalls");
        assertEquals(8, get(ball, "velocityX"));
        // 40 × 0.85 = 34, turned to -34, with y back to prevY 1120 and velocityX untouched.
        assertEquals(-34, get(ball, "velocityY"));
        assertEquals(1120, get(ball, "y"));
        // Leaves the shared height table as it was for later tests.
        heights[367] = 16;
    }

    @Test
    public void zoneActions() throws Exception
    {
        play();
        freeze();
        Object ball = ball();
        // zone: x, y, velocityX, velocityY, score added
        int[][] moves = { { 5, 4096, 4928, 63, 0, 2000 }, { 6, 5312, 5952, 0, 63, 1000 }, { 7, 5312, 5952, 0, 63, 1000 },
                          { 8, 4928, 4800, 0, -65, 1000 }, { 15, 5312, 5952, 0, 63, 0 } };
        for (int[] m : moves)
        {
            // With actionTimer 1, one triggerZoneAction call runs the action and sets both hitZone
            // and actionTimer to -1.
            place(1152, 1088);
            int score = get(game, "score");
            MidletHarness.set(game, "hitZone", m[0]);
            MidletHarness.set(game, "actionTimer", 1);
            MidletHarness.call(game, "triggerZoneAction");
            // Zones 6, 7 and 15 all send the ball to 5312,5952 at 63 in y, and zone 15 adds no
            // score.
            assertArrayEquals("zone " + m[0], new int[] { m[1], m[2], m[3], m[4], score + m[5] },
                new int[] { get(ball, "x"), get(ball, "y"), get(ball, "velocityX"), get(ball, "velocityY"), get(game, "score") });
            assertEquals(-1, get(game, "hitZone"));
            assertEquals(-1, get(game, "actionTimer"));
        }
        // bumpers push one unit back and turn the ball round
        for (int zone = 16; zone <= 17; zone++)
        {
            place(1152, 1088);
            MidletHarness.set(ball, "velocityX", 20);
            MidletHarness.set(game, "hitZone", zone);
            MidletHarness.call(game, "triggerZoneAction");
            // Zone 16 moves the ball to 1151 and zone 17 to 1153, and both negate velocityX.
            assertEquals(zone == 16 ? 1151 : 1153, get(ball, "x"));
            assertEquals(-20, get(ball, "velocityX"));
        }
        MidletHarness.set(game, "hitZone", 12);
        MidletHarness.call(game, "triggerZoneAction");
        // Zone 12 adds 20 to the frozen 99000.
        assertEquals(99020L, MidletHarness.get(game, "timeLeft"));
        MidletHarness.set(game, "hitZone", 13);
        MidletHarness.call(game, "triggerZoneAction");
        assertEquals(true, MidletHarness.get(game, "enemiesEnabled"));
        // Clears the flags that zone actions can leave set and puts the ball back at the start, so
        // later tests begin from normal play.
        MidletHarness.set(game, "enemiesEnabled", false);
        MidletHarness.set(game, "resetting", false);
        MidletHarness.set(game, "ballFalling", false);
        place(1152, 1088);
    }

    @Test
    public void highScoresKeepTheirOrder() throws Exception
    {
        String[] table = { "A:900", "B:500", "abc:---", "abc:---", "abc:---" };
        MidletHarness.set(levels, "highScores", table);
        // insertHighScore works on the array in place. An equal score goes below the one already
        // held, so M:500 follows B:500, and placeholders give way to any score, even 0.
        MidletHarness.call(midlet, "insertHighScore", "N", 600);
        MidletHarness.call(midlet, "insertHighScore", "M", 500);
        MidletHarness.call(midlet, "insertHighScore", "Z", 0);
        assertArrayEquals(new String[] { "A:900", "N:600", "B:500", "M:500", "Z:0" }, table);
        // Y:0 does not beat the last Z:0 and is dropped; T:1000 goes first and pushes Z:0 off the
        // end.
        MidletHarness.call(midlet, "insertHighScore", "Y", 0);
        MidletHarness.call(midlet, "insertHighScore", "T", 1000);
        assertArrayEquals(new String[] { "T:1000", "A:900", "N:600", "B:500", "M:500" }, table);
    }
}
