/*
 * Runs a game loop on its own thread that drives one current Screen at a fixed frame delay over a
 * 176x220 offscreen image; getBackGraphics exposes that image's Graphics, and paint() copies the
 * image to the display. The loop is a state machine on the volatile state field: 0 waits until the
 * canvas is shown, 1 swaps in the screen given to queueScreen, 2 updates and repaints a frame, 4
 * drops resources and 5 ends the thread. Other code steers it by writing state, paused and hidden
 * through queueScreen, requestExit, showNotify, hideNotify and resumeRendering. show() starts the
 * thread, so it can be called only once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
  extends FullScreenCanvas
  implements Runnable
{
  /**
   * Target frame length in ms. renderFrame sleeps for the remainder, so an update and repaint
   * taking 30 ms is followed by a 45 ms sleep, and one taking over 75 ms gets none.
   */
  public static int FRAME_DELAY = 75;
  private MMMIDlet midlet;
  private Thread thread;
  private volatile int state;
  private Screen current;
  private Screen pending;
  private boolean paused;
  private boolean stopped;
  private Image backBuffer = null;
  private Graphics backGraphics = null;
  private boolean switchPending;
  private boolean firstShow;
  private boolean hidden;
  public BitmapFont font;
  
  public GameCanvas(MMMIDlet midlet)
  {
    this.midlet = midlet;
    state = 0;
    stopped = false;
    thread = new Thread(this);
    backBuffer = Image.createImage(176, 220);
    backGraphics = backBuffer.getGraphics();
    hidden = false;
    firstShow = true;
    switchPending = false;
    // The font is sized to the fixed buffer and published through the static TextRenderer.font,
    // which the last constructed canvas overwrites.
    font = new BitmapFont(176, 220);
    TextRenderer.font = font;
  }
  
  public void show(Screen newScreen)
  {
    current = newScreen;
    firstShow = true;
    thread.start();
  }
  
  public Graphics getBackGraphics()
  {
    return backGraphics;
  }
  
  public MMMIDlet getMidlet()
  {
    return midlet;
  }
  
  public void queueScreen(Screen newScreen)
  {
    // The switch happens on the loop thread at its next pass, not on the caller's thread. The
    // screen is stored before the state that makes the loop take it.
    pending = newScreen;
    state = 1;
  }
  
  public int getScreenWidth()
  {
    return 176;
  }
  
  public int getScreenHeight()
  {
    return 220;
  }
  
  public void run()
  {
    while (state != 5)
    {
      if (paused)
      {
        try
        {
          Thread.sleep(500L);
        }
        catch (InterruptedException ex)
        {
          ex.printStackTrace();
        }
        continue;
      }
      // switchPending, armed by disposeIfFinished, turns into paused at the next pass. After a
      // finished screen is disposed, the loop idles in 500 ms sleeps until showNotify or
      // resumeRendering clears paused.
      if (switchPending)
      {
        switchPending = false;
        paused = true;
      }
      switch (state)
      {
      case 0: 
        waitForShown();
        break;
      case 2: 
        renderFrame();
        disposeIfFinished();
        break;
      case 1: 
        switchScreen();
        break;
      case 4: 
        dispose();
        break;
      }
    }
  }
  
  public void hideNotify()
  {
    onHidden();
  }
  
  public void showNotify()
  {
    current.reset();
    clearFlags();
  }
  
  public void onHidden()
  {
    hidden = true;
  }
  
  public void resumeRendering()
  {
    clearFlags();
  }
  
  private void disposeIfFinished()
  {
    if ((hidden) && (!paused) && 
      (current.isFinished()))
    {
      hidden = false;
      current.dispose();
      switchPending = true;
    }
  }
  
  public void clearFlags()
  {
    paused = false;
    hidden = false;
  }
  
  public void requestExit()
  {
    state = 4;
  }
  
  private void switchScreen()
  {
    current.hide();
    current = pending;
    pending = null;
    current.setup(this);
    current.show();
    state = 2;
  }
  
  private void waitForShown()
  {
    state = 2;
    paused = false;
    while (!isShown()) {}
  }
  
  private void dispose()
  {
    stopped = true;
    backGraphics = null;
    backBuffer = null;
    current = null;
    midlet = null;
    state = 5;
  }
  
  private void renderFrame()
  {
    long start = 0L;long t = 0L;
    try
    {
      start = System.currentTimeMillis();
      if (current != null)
      {
        current.update();
        repaint();
      }
      t = System.currentTimeMillis() - start;
      if (t < FRAME_DELAY) {
        Thread.sleep(FRAME_DELAY - t);
      }
      // Marking the canvas hidden here is what lets disposeIfFinished, called right after, dispose
      // the screen.
      if (!isShown()) {
        onHidden();
      }
    }
    catch (Exception ex)
    {
      System.out.println("Exception in onRender");
      ex.printStackTrace();
    }
  }
  
  public void paint(Graphics graphics)
  {
    graphics.setClip(0, 0, getWidth(), getHeight());
    if (backBuffer != null) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer is drawn from the top-left
      // corner.
      graphics.drawImage(backBuffer, 0, 0, 20);
    }
  }
  
  public void dispatchKeyPressed(int keyCode)
  {
    if (current != null) {
      current.onKeyPressed(keyCode, AppState.mapGameAction(this, keyCode));
    }
  }
  
  public void dispatchKeyReleased(int keyCode)
  {
    if (current != null) {
      current.onKeyReleased(keyCode, AppState.mapGameAction(this, keyCode));
    }
  }
  
  public void dispatchKeyRepeated(int keyCode)
  {
    if (current != null) {
      current.onKeyRepeated(keyCode, AppState.mapGameAction(this, keyCode));
    }
  }
  
  public void keyPressed(int keyCode)
  {
    dispatchKeyPressed(mapKey(keyCode));
  }
  
  public void keyReleased(int keyCode)
  {
    dispatchKeyReleased(mapKey(keyCode));
  }
  
  public void keyRepeated(int keyCode)
  {
    dispatchKeyRepeated(mapKey(keyCode));
  }
  
  /**
   * Only keyCode -5 is rewritten, to -10; all other codes reach the game-action mapping unchanged.
   */
  public int mapKey(int keyCode)
  {
    switch (keyCode)
    {
    case -5: 
      return -10;
    }
    return keyCode;
  }
}
