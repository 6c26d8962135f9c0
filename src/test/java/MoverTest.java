/*
 * Checks the step timing and paths of Mover and Walker: update is called repeatedly, frame is
 * recorded after each call, and then the position and path index are read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The paths that holes and bumpers follow. */
public class MoverTest
{
    private static int[] frames(Mover mover, int calls)
    {
        int[] frames = new int[calls];
        for (int i = 0; i < calls; i++)
        {
            mover.update();
            frames[i] = mover.frame;
        }
        return frames;
    }

    /**
     * Mover covers one 60-pixel step per ten calls: right to x 160, down to y 260, then a wait
     * step, after which pathIndex wraps to 0.
     */
    @Test
    public void moverTakesTenCallsAStepOf60() throws Exception
    {
        // right, down, wait
        Mover mover = new Mover(100, 200, new int[] { 3, 1, 4 }, 0);
        assertArrayEquals(new int[] { 2, 2, 2, 6, 6, 5, 5, 7, 7, 2 }, frames(mover, 10));
        assertEquals(160, mover.x);
        assertEquals(1, mover.pathIndex);
        frames(mover, 10);
        assertEquals(260, mover.y);
        frames(mover, 10);
        assertEquals(160, mover.x);
        assertEquals(260, mover.y);
        assertEquals(0, mover.pathIndex);
    }

    /**
     * Walker starts at path index 1, going up: six calls take y from 200 to 140, and six more take
     * x left to 40.
     */
    @Test
    public void walkerTakesSixCallsTwoStepsOf30() throws Exception
    {
        // left, up
        Walker walker = new Walker(100, 200, new int[] { 0, 2 }, 1);
        assertArrayEquals(new int[] { 2, 9, 9, 10, 10, 9 }, frames(walker, 6));
        assertEquals(140, walker.y);
        assertEquals(0, walker.pathIndex);
        frames(walker, 6);
        assertEquals(40, walker.x);
        assertEquals(1, walker.pathIndex);
    }
}
