/**
 * Walker - a Mover that moves half a step at a time
 */
public class Walker extends Mover
{
    /**
     * Same start state as Mover: frame 2, step 0, tick 0.
     */
    public Walker(int playerX, int playerY, int[] playerPath,
               int playerPathIndex)
    {
        super(playerX, playerY, playerPath, playerPathIndex);
    }

    /**
     * One path entry takes 3 steps, which is 6 update calls. It moves 30 pixels on steps 1 and 2,
     * for 60 in total, and pathIndex advances after step 2. Codes other than 0 to 3, including 4,
     * leave frame and position alone but still use up the three steps.
     */
    public void update()
    {
        if (tick == 1)
        {
            // path codes: 0 = left, 1 = down, 2 = up, 3 = right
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
            }

            if (step == 2)
                pathIndex = (pathIndex + 1) % path.length;

            step = (step + 1) % 3;
        }

        tick = (tick + 1) % 2;
    }

    /**
     * Frames run 9, 10, 9, with a 30-pixel move left on each of the last two steps.
     */
    public void moveLeft()
    {
        switch (step) {
            case 0:
                frame = 9;
                break;

            case 1:
                x -= 30;
                frame = 10;
                break;

            case 2:
                x -= 30;
                frame = 9;
                break;
        }
    }

    /**
     * Works like moveLeft, except y grows by 30 twice.
     */
    public void moveDown()
    {
        switch (step) {
            case 0:
                frame = 9;
                break;

            case 1:
                y += 30;
                frame = 10;
                break;

            case 2:
                y += 30;
                frame = 9;
                break;
        }
    }

    /**
     * Works like moveLeft, except y shrinks by 30 twice.
     */
    public void moveUp()
    {
        switch (step) {
            case 0:
                frame = 9;
                break;

            case 1:
                y -= 30;
                frame = 10;
                break;

            case 2:
                y -= 30;
                frame = 9;
                break;
        }
    }

    /**
     * Works like moveLeft, except x grows by 30 twice.
     */
    public void moveRight()
    {
        switch (step) {
            case 0:
                frame = 9;
                break;

            case 1:
                x += 30;
                frame = 10;
                break;

            case 2:
                x += 30;
                frame = 9;
                break;
        }
    }
}
