/*
 * Ties the MIDlet lifecycle to Game: start on startApp, save, release and exit on destroyApp.
 */
import javax.microedition.midlet.MIDlet;

public class Repton extends MIDlet {
    public void startApp() {
        Game.app = this;
        Game.start();
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        Game.stop();
        this.notifyDestroyed();
        Game.app = null;
    }
}
