import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.StatusBarListener;

/**
 * Opens MicroEmulator on the suite jar, as org.microemu.app.Main does. MicroEmulator 2.0.4 opens the jar
 * again when its launcher's Start is pressed, under a new launcher whose first entry is selected, unless
 * the pressing thread runs in the launcher's context; so while Start loads the jar ("Loading..." in the
 * status bar) the thread takes the launcher's context, and the chosen MIDlet starts on fresh classes.
 */
public class SuiteStart {

    public static void main(String[] args) throws Exception {
        Main.main(args);
        Field instance = Common.class.getDeclaredField("instance");
        Field listener = Common.class.getDeclaredField("statusBarListener");
        instance.setAccessible(true);
        listener.setAccessible(true);
        final Common emulator = (Common) instance.get(null);
        final StatusBarListener statusBar = (StatusBarListener) listener.get(null);
        listener.set(null, new StatusBarListener() {
            public void statusBarChanged(String text) {
                Launcher launcher = emulator.getLauncher();
                if ("Loading...".equals(text) && MIDletBridge.getCurrentMIDlet() == launcher) {
                    MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(launcher));
                } else if ("".equals(text)) {
                    MIDletBridge.setThreadMIDletContext(null);
                }
                statusBar.statusBarChanged(text);
            }
        });
    }
}
