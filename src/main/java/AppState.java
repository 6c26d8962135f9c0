/*
 * Keeps the program's shared state in public static fields that other classes read and write
 * directly, and maps device key codes to MIDP game actions. The dispatcher, canvases, queue and
 * tables start null and are assigned elsewhere before use. initDisplay has to run with the running
 * MIDlet before display is read, because display is only set there.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Central repository for all common data used in the app
 */
public class AppState
{
    public static EventDispatcher dispatcher = null;

    public static GameCanvas gameCanvas = null;

    public static boolean running = true;

    public static Canvas canvas = null;

    public static Displayable menuDisplayable = null;

    public static boolean musicEnabled = true;

    public static boolean soundEnabled = true;

    public static boolean vibrationEnabled = true;

    public static boolean paused = false;

    public static EventQueue eventQueue = null;

    public static MIDlet midlet = null;

    public static boolean exiting = false;

    public static Hashtable resources = null;

    public static Hashtable settings = null;

    public static Displayable currentDisplayable = null;

    public static Displayable previousDisplayable = null;

    public static boolean loaded = true;

    public static boolean logEvents = false;

    public static boolean cheatMode = false;
    //When set, key codes are mapped by the canvas only

    public static boolean ready = false;

    public static boolean queueEvents = true;

    public static Boolean cachedFlag = null;



    /**
     * Stores the Display belonging to this MIDlet so every screen draws through the same one.
     */
    public static void initDisplay(MIDlet m) {
         display = Display.getDisplay(m);
    }

    /**
     * With cheatMode set, the canvas's own mapping is used, and any exception from it yields 999.
     * Otherwise the fixed table below is tried first, and the canvas is consulted only for codes
     * missing from it.
     */
    public static int mapGameAction(Canvas canvas, int keyCode) {
        if(cheatMode) {
            try {
                return canvas.getGameAction(keyCode);
            } catch(Exception e) {
                System.out.println("invalid getGameAction key");
                return 999;
            }
        }

        // key code -> game action; negative codes are device keys
        int action[][] = {
                { -1, Canvas.UP },
                { -4, Canvas.RIGHT },
                { -2, Canvas.DOWN },
                { -3, Canvas.LEFT },
                { -6, Canvas.LEFT },
                { -7, Canvas.RIGHT },
                { -5, Canvas.FIRE },
                { -10, Canvas.FIRE },
                { Canvas.KEY_NUM1, 0 },
                { Canvas.KEY_NUM2, Canvas.UP },
                { Canvas.KEY_NUM3, 0 },
                { Canvas.KEY_NUM4, Canvas.LEFT },
                { Canvas.KEY_NUM5, Canvas.FIRE },
                { Canvas.KEY_NUM6, Canvas.RIGHT },
                { Canvas.KEY_NUM7, Canvas.GAME_A },
                { Canvas.KEY_NUM8, Canvas.DOWN },
                { Canvas.KEY_NUM9, Canvas.GAME_B },
                { Canvas.KEY_NUM0, 0 },
                { Canvas.KEY_STAR, Canvas.GAME_C },
                { Canvas.KEY_POUND, Canvas.GAME_D }
        };

        // Linear scan where the first matching code wins. For example, KEY_NUM4 returns
        // Canvas.LEFT, and KEY_NUM1 returns 0, which is none of the game action constants.
        for(int i=0;i<action.length;i++) {
            if(action[i][0] == keyCode)
                return action[i][1];
        }

        // 999 stays as the result when getGameAction rejects an unknown code by throwing.
        int k = 999;
        try {
            k = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }

        return k;
    }

    public static Display display; //The display used for the entire game
    private static long lastFrameTime = 0;
    private static long startTime = 0;
}
