import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RagMag
extends MIDlet
{
    static Display display = null;
    static MageGame gameCanvas = null;
    static RagMag instance = null;
    boolean firstStart = true;
    
    protected final void startApp() {
        // startApp runs again on each resume; the flag keeps the display and canvas set up and the
        // frame loop started only once.
        if(firstStart)
        {
            display = Display.getDisplay(this);
            gameCanvas = new MageGame();
            display.setCurrent(gameCanvas);
            instance  = this;
            firstStart = false;
            gameCanvas.run();
        }
    }
    
	protected final void pauseApp() {}

	protected final void destroyApp(boolean unconditional) {}    
}
