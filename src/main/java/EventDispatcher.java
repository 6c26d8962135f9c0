/*
 * Acts as the one canvas the platform calls, forwarding its lifecycle, key, command and paint
 * callbacks to a GameCanvas or CommandListener held in AppState. Each callback reads
 * AppState.exiting and AppState.queueEvents at the moment it runs, so the target and the choice
 * between direct and queued delivery can change from one call to the next. Queued events carry a
 * byte id and a target, plus a key code or command where there is one.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * hideNotify(), showNotify(), commands and paint target menuDisplayable while AppState.exiting is
 * set, otherwise currentDisplayable. Key events always target menuDisplayable. While
 * AppState.queueEvents is set, events are queued on eventQueue instead of delivered directly.
 */
public class EventDispatcher
  extends FullScreenCanvas
  implements CommandListener
{
  /**
   * Synchronized, like showNotify and paint, so these three never overlap on this object; the key
   * and command handlers are not synchronized.
   */
  public synchronized void hideNotify()
  {
    // Any Throwable from the target, including a ClassCastException when it is not a GameCanvas,
    // is printed and swallowed, so this callback never throws back to the platform.
    try
    {
      if (!AppState.exiting)
      {
        if (AppState.queueEvents) {
          AppState.eventQueue.enqueue((byte)0, AppState.currentDisplayable);
        } else {
          ((GameCanvas)AppState.currentDisplayable).hideNotify();
        }
      }
      else if (AppState.queueEvents) {
        AppState.eventQueue.enqueue((byte)0, AppState.menuDisplayable);
      } else {
        ((GameCanvas)AppState.menuDisplayable).hideNotify();
      }
    }
    catch (Throwable e)
    {
      System.out.println("hideNotify " + e.toString());
    }
  }
  
  public synchronized void showNotify()
  {
    try
    {
      if (AppState.exiting) {
        if (AppState.queueEvents) {
          AppState.eventQueue.enqueue((byte)1, AppState.menuDisplayable);
        } else {
          ((GameCanvas)AppState.menuDisplayable).showNotify();
        }
      }
      else if (AppState.queueEvents) {
        AppState.eventQueue.enqueue((byte)1, AppState.currentDisplayable);
      } else {
        ((GameCanvas)AppState.currentDisplayable).showNotify();
      }
    }
    catch (Throwable e)
    {
      System.out.println("showNotify:" + e.toString());
    }
  }
  
  /**
   * The key handlers have no try/catch, so an exception from a direct call reaches the platform's
   * caller; the queue methods catch their own.
   */
  public void keyPressed(int keyCode)
  {
    if (AppState.queueEvents) {
      AppState.eventQueue.enqueueKey((byte)6, AppState.menuDisplayable, keyCode);
    } else {
      ((GameCanvas)AppState.menuDisplayable).keyPressed(keyCode);
    }
  }
  
  public void keyRepeated(int keyCode)
  {
    if (AppState.queueEvents) {
      AppState.eventQueue.enqueueKey((byte)8, AppState.menuDisplayable, keyCode);
    } else {
      ((GameCanvas)AppState.menuDisplayable).keyRepeated(keyCode);
    }
  }
  
  public void keyReleased(int keyCode)
  {
    if (AppState.queueEvents) {
      AppState.eventQueue.enqueueKey((byte)7, AppState.menuDisplayable, keyCode);
    } else {
      ((GameCanvas)AppState.menuDisplayable).keyReleased(keyCode);
    }
  }
  
  /**
   * d is not used. The target displayable and its listener come from AppState, where
   * AppState.resources maps a displayable to its CommandListener. A queued command carries that
   * listener, so it is looked up now rather than at delivery.
   */
  public void commandAction(Command cmd, Displayable d)
  {
    if (AppState.exiting)
    {
      if (AppState.queueEvents) {
        AppState.eventQueue.enqueueCommand(cmd, AppState.menuDisplayable, (CommandListener)AppState.resources.get(AppState.menuDisplayable));
      } else {
        ((CommandListener)AppState.resources.get(AppState.menuDisplayable)).commandAction(cmd, AppState.menuDisplayable);
      }
    }
    else if (AppState.queueEvents) {
      AppState.eventQueue.enqueueCommand(cmd, AppState.currentDisplayable, (CommandListener)AppState.resources.get(AppState.currentDisplayable));
    } else {
      ((CommandListener)AppState.resources.get(AppState.currentDisplayable)).commandAction(cmd, AppState.currentDisplayable);
    }
  }
  
  public synchronized void paint(Graphics g)
  {
    try
    {
      if (!AppState.exiting) {
        ((GameCanvas)AppState.currentDisplayable).paint(g);
      } else {
        ((GameCanvas)AppState.menuDisplayable).paint(g);
      }
    }
    catch (Throwable th)
    {
      System.out.println("paint: " + th.toString());
    }
  }
}
