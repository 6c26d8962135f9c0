public class Orbiter
  extends Position
{
  private int angle = 0;
  private int orbitSpeed;
  private int centerX;
  private int centerY;
  private int radius;
  private LevelData trig;
  
  public Orbiter(int x, int y, int r, LevelData t)
  {
    trig = t;
    centerX = x;
    centerY = y;
    radius = r;
    orbitSpeed = 120;
  }
  
  /**
   * Each call advances 10 units, wrapping at 360. The x radius is 10 larger than the y radius, so
   * the path is an ellipse. velocityY and velocityX receive the cosine and sine parts of
   * orbitSpeed.
   */
  public void update()
  {
    // trig values are fixed-point, scaled down by >> 11
    int cos = trig.cos(angle * 10);
    int sin = trig.sin(angle * 10);
    x = centerX + ((radius + 10) * cos >> 11);
    y = centerY + (radius * sin >> 11);
    velocityY = (orbitSpeed * cos >> 11);
    velocityX = (orbitSpeed * sin >> 11);
    angle += 10;
    angle %= 360;
  }
}
