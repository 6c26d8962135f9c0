import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet from the project's JAD under MicroEmulator's headless host, as a device would,
 * and reaches its objects by reflection: they live in the emulator's MIDlet class loader.
 */
public class MidletHarness
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet with the JAD's properties, each "Name: value" given replacing its line. */
    public static MIDlet start(String... properties) throws Exception
    {
        String jad = new String(Files.readAllBytes(new File("MMMIDlet.jad").toPath()), StandardCharsets.ISO_8859_1);
        jad = jad.replaceAll("(?m)^MIDlet-Jar-URL: .*$",
                             "MIDlet-Jar-URL: " + new File("target/mmmidlet.jar").toURI());
        for (String p : properties)
            jad = jad.replaceAll("(?m)^" + p.substring(0, p.indexOf(':')) + ": .*$", p);
        File file = File.createTempFile("mmmidlet", ".jad");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(jad.getBytes(StandardCharsets.ISO_8859_1));
        }
        if (!started)
            deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        started = true;
        for (int attempt = 1; ; attempt++)
        {
            // records survive a restart within this JVM, and each JVM starts without them
            Headless.main(new String[] { "--rms", "file", file.getAbsolutePath() });
            waitUntil("the MIDlet starts", () -> isRunning() && canvas() != null);
            Object menu = screen();
            waitUntil("the title is set up", () -> !Integer.valueOf(0).equals(get(menu, "mode")));
            Class<?> app = appClass("MMMIDlet");
            if (attempt == 3 || get(app, "titleImage") != null && get(app, "selectorImage") != null)
                return midlet();
            // The game thread read its first images from the jar while the emulator loaded a class
            // from it on another thread, and the host lost the read: start again.
            call(midlet(), "destroyApp", true);
            waitUntil("the MIDlet stops", () -> !isRunning());
        }
    }

    private static boolean started = false;

    private static void deleteTree(File f)
    {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }

    public static boolean isRunning()
    {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals("MMMIDlet");
    }

    public static MIDlet midlet()
    {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The GameCanvas on the display. */
    public static Object canvas()
    {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** The screen the canvas runs now. */
    public static Object screen() throws Exception
    {
        return get(canvas(), "current");
    }

    /** The colour of a pixel of the canvas's back buffer, where the screens draw. */
    public static int pixel(int x, int y) throws Exception
    {
        int[] rgb = new int[1];
        ((Image)get(canvas(), "backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    public static Class<?> appClass(String name) throws ClassNotFoundException
    {
        return midlet().getClass().getClassLoader().loadClass(name);
    }

    /** Presses and releases a key on the canvas. */
    public static void key(int code) throws Exception
    {
        Object canvas = canvas();
        call(canvas, "keyPressed", code);
        call(canvas, "keyReleased", code);
    }

    /** Presses the keys one by one, each after the screen has had two frames to take the last. */
    public static void keys(int... codes) throws Exception
    {
        for (int code : codes)
        {
            key(code);
            Thread.sleep(200);
        }
    }

    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call()))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting until " + what);
            Thread.sleep(20);
        }
    }

    /** Waits until a field of the object holds the value. */
    public static void waitFor(Object o, String field, Object value) throws Exception
    {
        waitUntil(field + " is " + value, () -> value.equals(get(o, field)));
    }

    private static Field field(Object o, String name) throws NoSuchFieldException
    {
        for (Class<?> c = o instanceof Class ? (Class<?>)o : o.getClass(); c != null; c = c.getSuperclass())
        {
            for (Field f : c.getDeclaredFields())
            {
                if (f.getName().equals(name))
                {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field's value; for a static field, o is its Class. */
    public static Object get(Object o, String name) throws Exception
    {
        return field(o, name).get(o instanceof Class ? null : o);
    }

    public static void set(Object o, String name, Object value) throws Exception
    {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    /** Calls the method of that name and number of arguments; for a static one, o is its Class. */
    public static Object call(Object o, String name, Object... args) throws Exception
    {
        for (Class<?> c = o instanceof Class ? (Class<?>)o : o.getClass(); c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    try
                    {
                        return m.invoke(o instanceof Class ? null : o, args);
                    }
                    catch (java.lang.reflect.InvocationTargetException e)
                    {
                        throw (Exception)e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
