/*
 * A coloured dot for ResultScreen. The constructor places it at the centre plus
 * LevelData.randomInt of a third of each dimension, and picks a random speed and one of five fixed
 * RGB values. move() then bounces it off the edges of the width by height area.
 */
import javax.microedition.lcdui.Graphics;

public class Particle
{
  private final ResultScreen owner;
  
  public Particle(ResultScreen owner, int width, int height, int size)
  {
    this.owner = owner;
    this.width = width;
    this.height = height;
    this.size = size;
    x = (LevelData.randomInt(width / 3) + (width >> 1));
    y = (LevelData.randomInt(height / 3) + (height >> 1));
    dx = (LevelData.randomInt(5) + 3);
    dy = (LevelData.randomInt(6) + 2);
    switch (LevelData.randomInt(5))
    {
    case 0: 
      color = 255;
      break;
    case 1: 
      color = 16711680;
      break;
    case 2: 
      color = 65280;
      break;
    case 3: 
      color = 16776960;
      break;
    case 4: 
      color = 16744448;
    }
  }
  
  public void move()
  {
    x += dx;
    y += dy;
    if ((x <= 0) || (x + size >= width)) {
      dx = (-dx);
    }
    if ((y <= 0) || (y + size >= height)) {
      dy = (-dy);
    }
  }
  
  public void draw(Graphics g)
  {
    // The clip is restored to the full area afterwards, so later drawing by the screen is not cut
    // to this dot.
    g.setClip(x, y, size, size);
    g.setColor(color);
    g.fillArc(x, y, size, size, 0, 360);
    g.setClip(0, 0, width, height);
  }
  
  public int x;
  public int y;
  public int dx;
  public int dy;
  public int size;
  public int width;
  public int height;
  public int color;
}
