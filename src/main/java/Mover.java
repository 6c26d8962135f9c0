/**
 * Mover - moves along a path of moves
 */
public class Mover
{
    /**
     * Sprite frame chosen by the move methods; 2 is the value at rest and at the start and end of
     * each move.
     */
    public int frame;
    /**
     * Position 0 to 4 within the current path entry.
     */
    public int step;
    public int[] path;
    public int pathIndex;
    /**
     * Alternates between 0 and 1. Work happens only on calls where it is 1, so each step takes two
     * update calls.
     */
    public int tick;
    public int x;
    public int y;

    /**
     * Starts at rest with frame 2. pathIndex must be a valid index into path, because update reads
     * path[pathIndex].
     */
    public Mover(int playerX, int playerY, int[] playerPath, int playerPathIndex)
    {
        x = playerX;
        y = playerY;
        path = playerPath;
        pathIndex = playerPathIndex;
        frame = 2;
        step = 0;
        tick = 0;
    }

    /**
     * One path entry takes 5 steps, which is 10 update calls. The 60-pixel move happens on step 3,
     * and pathIndex advances, wrapping to 0, after step 4. Codes outside 0 to 4 change nothing but
     * still use up the five steps.
     */
    public void update()
    {
        if (tick == 1)
        {
            // path codes: 0 = left, 1 = down, 2 = up, 3 = right, 4 = wait
            switch (path[pathIndex])
            {
                case 0:
                    moveLeft();
                    break;

                case 1:
                    moveDown();
                    break;

                case 2:
                    moveUp();
                    break;

                case 3:
                    moveRight();
                    break;

                case 4:
                    frame = 2;
                    break;

                default:
                    break;
            }

            if (step == 4)
                pathIndex = (pathIndex + 1) % path.length;

            step = (step + 1) % 5;
        }

        tick = (tick + 1) % 2;
    }

    /**
     * Frames run 2, 7, 8, 6, 2, with a 60-pixel move left on step 3.
     */
    public void moveLeft()
    {
        switch (step) {
            case 0:
                frame = 2;
                break;

            case 1:
                frame = 7;
                break;

            case 2:
                frame = 8;
                break;

            case 3:
                x -= 60;
                frame = 6;
                break;

            case 4:
                frame = 2;
                break;
        }
    }

    /**
     * Frames run 2, 3, 4, 1, 2, with y growing by 60 on step 3.
     */
    public void moveDown()
    {
        switch (step) {
            case 0:
                frame = 2;
                break;

            case 1:
                frame = 3;
                break;

            case 2:
                frame = 4;
                break;

            case 3:
                y += 60;
                frame = 1;
                break;

            case 4:
                frame = 2;
                break;
        }
    }

    /**
     * Frames run 2, 1, 0, 3, 2, with y shrinking by 60 on step 3.
     */
    public void moveUp()
    {
        switch (step) {
            case 0:
                frame = 2;
                break;

            case 1:
                frame = 1;
                break;

            case 2:
                frame = 0;
                break;

            case 3:
                y -= 60;
                frame = 3;
                break;

            case 4:
                frame = 2;
                break;
        }
    }

    /**
     * Frames run 2, 6, 5, 7, 2, with x growing by 60 on step 3.
     */
    public void moveRight()
    {
        switch (step) {
            case 0:
                frame = 2;
                break;

            case 1:
                frame = 6;
                break;

            case 2:
                frame = 5;
                break;

            case 3:
                x += 60;
                frame = 7;
                break;

            case 4:
                frame = 2;
                break;
        }
    }
}
