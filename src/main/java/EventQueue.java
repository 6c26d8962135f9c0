/*
 * Fixed-size ring buffer of preallocated EventRecord slots that EventDispatcher fills while
 * queueing is on. The three enqueue methods differ only in what they pass to register(). Plain
 * events carry key -1 and no command, key events carry the key code, and command events always use
 * id 9 with command and displayable. Each writes the slot at tail modulo CAPACITY, then advances
 * tail, and prints and swallows any Throwable.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class EventQueue
{
  /**
   * The array is sized from CAPACITY once, at construction, while the modulo uses the live value,
   * so the two must stay equal.
   */
  public static long CAPACITY = 50L;
  // ring buffer; head and tail grow without bound and are wrapped by CAPACITY
  public EventRecord[] events = new EventRecord[(int)CAPACITY];
  public long head;
  public long tail;
  
  public String toString()
  {
    long end = tail;
    long queueStart = head;
    String queue = "=={";
    long i = queueStart;
    while (i < end)
    {
      // Only slots whose registered flag is set are listed, each followed by two newlines.
      if (events[((int)(i % CAPACITY))].registered)
      {
        queue = queue + events[((int)(i % CAPACITY))].toString() + "\n" + "\n";
        queueStart += 1L;
      }
      i += 1L;
    }
    return queue + "}==";
  }
  
  public EventQueue()
  {
    for (int i = 0; i < CAPACITY; i++) {
      events[i] = new EventRecord();
    }
    head = 0L;
    tail = 0L;
  }
  
  public void enqueue(byte eid, Object t)
  {
    try
    {
      if (AppState.logEvents) {
        System.out.println("ENQUEUE EVENT... Event:" + eid + " Target:" + t);
      }
      // When CAPACITY events are pending, the new event is dropped. Unread slots are never
      // overwritten.
      if (tail - head < CAPACITY)
      {
        // Slots are preallocated objects that register() overwrites in place.
        events[((int)(tail % CAPACITY))].register(eid, t, -1, null, null);
        tail += 1L;
      }
    }
    catch (Throwable er)
    {
      System.out.println("insertElement: " + er.toString());
    }
  }
  
  public void enqueueKey(byte eid, Object t, int key)
  {
    try
    {
      if (AppState.logEvents) {
        System.out.println("ENQUEUE EVENT... Event:" + eid + " Target:" + t + " key:" + key);
      }
      if (tail - head < CAPACITY)
      {
        events[((int)(tail % CAPACITY))].register(eid, t, key, null, null);
        tail += 1L;
      }
    }
    catch (Throwable er)
    {
      System.out.println("insertElement: " + er.toString());
    }
  }
  
  public void enqueueCommand(Command cmd, Displayable d, Object t)
  {
    try
    {
      if (AppState.logEvents) {
        System.out.println("ENQUEUE EVENT... Event:9 Target:" + t + " Displayable:" + d);
      }
      if (tail - head < CAPACITY)
      {
        events[((int)(tail % CAPACITY))].register((byte)9, t, -1, cmd, d);
        tail += 1L;
      }
    }
    catch (Throwable er)
    {
      System.out.println("insertElement: " + er.toString());
    }
  }
}
