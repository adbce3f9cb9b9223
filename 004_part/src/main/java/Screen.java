import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

// The base of every screen; the state shared by the canvas, the screens and the sound thread is
// kept here as statics.
public abstract class Screen {
	public static Command[] softKeys = new Command[2];
	public static int state;
	public static int nextState;
	public static int keyHeld;
	public static int lastAction;
	public static int frameCounter;
	public static int transitionStep = -1; // below 0 when no transition is running
	public static int width;
	public static int softKeyY; // top of the soft-key bar
	// Set when the class loads, since init and GameLayout read them before setup runs.
	public static final Font font = Font.getDefaultFont();
	public static final int fontHeight = font.getHeight();
	public static int pendingSound = -1; // clip for the sound thread to start, -1 for none
	public static int soundState = -1; // clip playing, -1 for none
	public static Player player;
	public static byte[][] soundData;
	public static SoundListener listener;
	public static long soundTimestamp; // refreshed by the screens while clip 0 should loop

	public static void setup(final int width, final int height, final GameCanvas canvas) {
		Screen.width = width;
		softKeyY = height;
		softKeys[0] = new Command("Back", Command.BACK, 1);
		softKeys[1] = new Command("Select", Command.OK, 1);
		canvas.addCommand(softKeys[0]);
		canvas.addCommand(softKeys[1]);
		canvas.setCommandListener(Application.instance);
		// Clip 0 is the loop, clip 1 the effect.
		soundData = new byte[2][];
		try {
			for (int i = 0; i < 2; i++) soundData[i] = Application.readResource(i + ".amr");
		} catch (final Exception e) { }
		listener = new SoundListener(null);
		(new Thread(new SoundPlayer(null))).start();
	}

	// Bands close in from the top and the bottom, a twelfth of the play area each per step.
	public static void drawTransition(final Graphics graphics) {
		final int band = softKeyY * transitionStep / 12;
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, width, band);
		graphics.fillRect(0, softKeyY - band, width, band);
	}

	public static void stopSound() {
		if (player != null) {
			try { player.stop(); } catch (final Exception e) { }
			player.close();
			player = null;
		}
		soundState = -1;
	}

	public void enter() { }
	public void update() { }
	public abstract void render(Graphics graphics);
	public void pressKey(final int gameAction) { }
	public void releaseKeys() { }
	public void dispose() { }
}
