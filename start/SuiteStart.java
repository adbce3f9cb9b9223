import java.lang.reflect.Field;

import org.microemu.app.Common;
import org.microemu.app.Main;

/**
 * Opens MicroEmulator on the suite jar, as org.microemu.app.Main does. MicroEmulator 2.0.4 opens the jar
 * again when its launcher's Start is pressed, under a new launcher whose first entry is selected, so any
 * choice would start the suite's first MIDlet. With the opened jar forgotten once it is open, Start takes
 * the MIDlet chosen in the launcher.
 */
public class SuiteStart {

    public static void main(String[] args) throws Exception {
        Main.main(args);
        Field instance = Common.class.getDeclaredField("instance");
        Field opened = Common.class.getDeclaredField("midletClassOrUrl");
        instance.setAccessible(true);
        opened.setAccessible(true);
        opened.set(instance.get(null), null);
    }
}
