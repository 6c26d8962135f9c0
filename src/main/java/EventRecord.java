/*
 * Holds one event registration: an event code with the target, key code, command and displayable
 * it applies to, and when it was registered. register fills every field at once and marks the
 * record as registered; toString formats the whole record for logging.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * EventRecord - Event registration record
 */

public class EventRecord {

    // An event code
    private byte eventCode = 0;

    // The target object
    private Object target = null;

    // A key code
    private int keyCode = 0;

    // A command object
    private Command command = null;

    // The active Displayable
    private Displayable displayable = null;

    // Time of registration
    public long timeRegistered = 0;

    // Is it currently registered
    public boolean registered = false;


    /**
     * Prints one tab-separated field per line; unset object fields print as null.
     */
    public String toString() {
        StringBuffer eventDesc = new StringBuffer();
        eventDesc.append("Event code:\t").append(eventCode).append("\n");
        eventDesc.append("timeRegistered:\t").append(timeRegistered).append(
                "\n");
        eventDesc.append("Target:\t").append(target).append("\n");
        eventDesc.append("KeyCode:\t").append(keyCode).append("\n");
        eventDesc.append("Command:\t").append(command).append("\n");
        eventDesc.append("Displayable:\t").append(displayable).append("\n");
        return (eventDesc.toString());
    }


    /**
     * Overwrites any earlier registration and stamps timeRegistered with the current wall-clock
     * milliseconds.
     */
    public void register(byte event, Object recipient, int key, Command cmd,
                         Displayable display) {
        eventCode = event;
        target = recipient;
        keyCode = key;
        command = cmd;
        displayable = display;
        registered = true;
        timeRegistered = System.currentTimeMillis();
    }
}
