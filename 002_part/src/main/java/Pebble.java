/*
 * Runs the MIDlet lifecycle around a single PbCore canvas, created and shown on the first
 * startApp. Later pause calls are forwarded to the canvas, and destroyApp closes the canvas's
 * record store, ignoring record store errors.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Pebble extends MIDlet {
	PbCore canvas = null;
	public static Pebble midlet = null;

	protected void destroyApp(boolean unconditional) {
		try{
			canvas.recordStore.closeRecordStore();
		}catch(RecordStoreNotOpenException ex){
		}catch(RecordStoreException ex){
		}
	}

	protected void pauseApp() {
		if(canvas != null)
			canvas.doPause();
	}

	protected void startApp() {
		if(canvas == null){
			midlet = this;
			canvas = new PbCore(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
	}
}
