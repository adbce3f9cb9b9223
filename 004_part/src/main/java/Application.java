import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Application extends MIDlet implements Runnable, CommandListener {
	public static Application instance;
	public GameCanvas canvas;
	public static boolean exiting;
	public static boolean paused;
	public boolean started = false;
	public static int frameDelay = 100; // minimum milliseconds between updates

	public static Image loadImage(final int id) throws Exception { return Image.createImage("/" + id + ".png"); }
	public static byte[] readResource(String name) throws Exception {
		// Names without a leading slash are made absolute, so lookup starts at the jar root. An
		// empty name throws here.
		if (name.charAt(0) != '/') name = '/' + name;
		final InputStream inputStream = instance.getClass().getResourceAsStream(name);
		int length = 0;
		final byte[] buffer = new byte[1024];
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// read returns -1 only at end of stream; a zero-length read just loops again.
		while (length >= 0) {
			length = inputStream.read(buffer, 0, 1024);
			if (length > 0) byteArrayOutputStream.write(buffer, 0, length);
		}
		inputStream.close();
		return byteArrayOutputStream.toByteArray();
	}

	public Application() {
		// Set before the canvas is built, since readResource and loadScreen reach the MIDlet
		// through instance.
		instance = this;
		exiting = false;
		canvas = new GameCanvas();
		canvas.init();
	}

	// Updates the canvas at most once every frameDelay milliseconds while not paused.
	public final void run() {
		long time = System.currentTimeMillis();
		while (!exiting) {
			if (!paused) {
				canvas.update();
				while (time + frameDelay > System.currentTimeMillis()) Thread.yield();
				time = System.currentTimeMillis();
			}
			// Also runs while paused, so a paused loop does not spin.
			try { Thread.sleep(10); } catch (final Exception e) { }

			Thread.yield();
		}
	}

	// Every call resumes the loop; only the first shows the canvas and starts the loop thread.
	public final void startApp() throws MIDletStateChangeException {
		paused = false;
		if (!started) {
			started = true;
			Display.getDisplay(this).setCurrent(canvas);
			(new Thread(this)).start();
		}
	}
	public final void pauseApp() { paused = true; }
	public final void destroyApp(final boolean unconditional) throws MIDletStateChangeException { }
	// Forwards soft key commands to the canvas as key presses.
	public final void commandAction(final Command cmd, final Displayable displayable) {
		if (Screen.softKeys != null) {
			// The first soft key becomes -6 and any other command becomes -7, which getGameAction
			// turns into FIRE.
			if (cmd == Screen.softKeys[0]) canvas.keyPressed(-6);
			else canvas.keyPressed(-7);
		}
	}
}
