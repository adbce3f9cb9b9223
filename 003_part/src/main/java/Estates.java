import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The board game's MIDlet: it only creates the controller canvas and shows it.
 */
public final class Estates extends MIDlet {
    private RandomUtil controller;

    protected void startApp() {
        if (controller == null) {
            controller = new RandomUtil(this);
        }
        Display.getDisplay(this).setCurrent(controller);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        controller.stop();
    }
}
