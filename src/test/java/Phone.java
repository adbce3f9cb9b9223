import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.MIDletEntry;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone for the tests: MicroEmulator with no screen, set up as org.microemu.app.Headless sets it up,
 * opening the suite jar so that its launcher lists the suite's MIDlets from the manifest and loads the
 * chosen one through the emulator's own MIDlet class loader. The game classes live in that loader, so
 * tests reach them by name through the reflection helpers below.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private static Common emulator;

    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();

    private static final EmulatorContext context = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return screen; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    };

    private Phone() {
    }

    /** The MIDlet names the launcher lists, in the manifest's order. */
    public static List<String> launcherNames() {
        boot();
        List<String> names = new ArrayList<String>();
        javax.microedition.lcdui.List menu = launcherMenu();
        for (int i = 0; i < menu.size(); i++) {
            names.add(menu.getString(i));
        }
        return names;
    }

    /**
     * Chooses the named MIDlet in the launcher and presses Start, as a user does; returns the running MIDlet.
     * Start makes MicroEmulator 2.0.4 open the jar afresh (new classes, fresh statics) and, unless the thread
     * runs in the launcher's own context, put up a new launcher whose first entry is the one started: so Start
     * runs in the launcher's context here, and a launcher is put up first when a MIDlet is running.
     */
    public static MIDlet start(String name) {
        boot();
        if (MIDletBridge.getMIDletContext(emulator.getLauncher()) == null) {
            call(emulator, "startLauncher", MIDletBridge.getMIDletContext());
        }
        Launcher launcher = emulator.getLauncher();
        javax.microedition.lcdui.List menu = launcherMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(name)) {
                menu.setSelectedIndex(i, true);
                Vector<?> entries = (Vector<?>) get(Launcher.class, "midletEntries");
                String className = ((MIDletEntry) entries.elementAt(i)).getMIDletClass().getName();
                MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(launcher));
                try {
                    launcher.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, menu);
                } finally {
                    MIDletBridge.setThreadMIDletContext(null);
                }
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet == null || !midlet.getClass().getName().equals(className)) {
                    throw new IllegalStateException(name + " did not start");
                }
                return midlet;
            }
        }
        throw new IllegalArgumentException(name + " is not in the launcher");
    }

    private static synchronized void boot() {
        if (emulator != null) {
            return;
        }
        String jar = System.getProperty("suite.jar", "target/games-suite.jar");
        emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        params.add("--quiet");
        params.add(new File(jar).getAbsolutePath());
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        emulator.initParams(params, device, J2SEDevice.class);
        emulator.initMIDlet(false);
        waitFor("the launcher", () -> launcherMenu() != null, 10000);
    }

    private static javax.microedition.lcdui.List launcherMenu() {
        return (javax.microedition.lcdui.List) get(emulator.getLauncher(), "menuList");
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, with a short hold between. */
    public static void key(int keyCode) {
        press(keyCode);
        sleep(60);
        release(keyCode);
        sleep(60);
    }

    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Fires the current screen's command with this label, as the soft keys do. */
    public static void command(String label) {
        Displayable d = current();
        for (Object o : (Vector<?>) call(d, "getCommands")) {
            Command c = (Command) o;
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        throw new IllegalArgumentException("no command " + label + " on " + d);
    }

    /** The labels of the current screen's commands. */
    public static List<String> commands() {
        List<String> labels = new ArrayList<String>();
        for (Object c : (Vector<?>) call(current(), "getCommands")) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    /** Repaints the current screen and returns a copy of what the phone shows. */
    public static BufferedImage screenshot() {
        Displayable d = current();
        if (d != null) {
            display().repaint();
            display().serviceRepaints();
        }
        J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
        if (image == null) {
            return null;
        }
        BufferedImage source = (BufferedImage) image.getImage();
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(source, 0, 0, null);
        return copy;
    }

    /** Saves the screen under target/shots/, to look at. */
    public static void save(String name) {
        try {
            File dir = new File("target/shots");
            dir.mkdirs();
            ImageIO.write(screenshot(), "png", new File(dir, name + ".png"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A class of the running suite, as its MIDlet class loader holds it. */
    public static Class<?> type(String name) {
        try {
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of an object, or a static field when target is a Class. */
    public static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method by name and argument count, on an object or statically on a Class. */
    public static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    private static Field field(Object target, String name) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds, failing the test after the timeout. */
    public static void waitFor(String what, Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + (last != null ? ": " + last : ""));
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Threads running a game loop: those inside the run method of the named class (those of
     * MIDlets destroyed a moment ago may still be ending). */
    public static Set<Thread> loops(String type) {
        Set<Thread> loops = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement call : stack) {
                if (call.getClassName().equals(type) && call.getMethodName().equals("run")) {
                    loops.add(thread);
                }
            }
        });
        return loops;
    }
}
