/*
 * Boots the game and drives it. start chooses a canvas depending on whether the FullCanvas class
 * can be loaded, shows it, prepares the font and subsystems, loads the saved record, then hands
 * control to gameLoop.run. tick keeps a fixed 10 ms clock: it runs one InputHandler.updateState
 * per step that has come due, then repaints. updateTiming smooths the frame interval for
 * frameRate, random is a 48-bit linear congruential generator over randomSeed, and stop saves the
 * record before releasing game state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

class Game {
    static Repton app;
    static String version = "1.000";
    static Display display;
    static Canvas canvas;
    static ByteCodec gameLoop;
    /**
     * startTime is the fixed-step clock and moves 10 ms per step; randomSeed keeps only its low 48
     * bits.
     */
    static long startTime, randomSeed;
    static Font font;
    static int fontHeight;
    static long lastTime;
    static int averageInterval, frameRate, frameCount;
    static boolean fullCanvasSupported, showFrameRate;

    static int start() {
        detectFullCanvas();
        if (fullCanvasSupported) {
            FullScreenCanvas.create();
        } else {
            canvas = new FullScreenCanvas();
        }
        GameRenderer.screenWidth = canvas.getWidth();
        GameRenderer.screenHeight = canvas.getHeight();
        display = Display.getDisplay(app);
        display.setCurrent(canvas);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        gameLoop = new ByteCodec();
        if (gameLoop == null) {
            return 1;
        }
        ByteCodec.init();
        GameState.init();
        KeyStateStore.loadRecord();
        // Setting the clock just before the loop means the first tick has no backlog of steps to
        // run.
        startTime = System.currentTimeMillis();
        gameLoop.run();
        return 0;
    }

    static void stop() {
        KeyStateStore.saveRecord();
        GameState.release();
    }

    static int random() {
        // The mask binds after the addition, so the whole product plus 11 is cut to 48 bits.
        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
        // Returns bits 16 to 47, the top 32 bits of the state, as a signed int.
        return (int) (randomSeed >>> 16);
    }

    /** One iteration of the game loop: runs the 10 ms ticks that are due
     * (at most 12, after which the clock is resynced), then repaints.
     */
    static void tick() {
        long now = System.currentTimeMillis();
        int steps = 0;
        updateTiming();
        // The difference is cast to int so the comparison only needs the gap between the two
        // times. For example, if now is 35 ms past startTime, four steps run and startTime ends 5
        // ms ahead of now.
        while (steps < 12 && (int) (startTime - now) < 0) {
            startTime += 10;
            steps++;
        }
        // After 12 steps, or 120 ms of backlog, the clock jumps to now and the remaining steps are
        // dropped.
        if (steps >= 12) {
            startTime = now;
        }
        for (int i = 0; i < steps; i++) {
            InputHandler.updateState();
        }
        canvas.repaint();
        // serviceRepaints blocks until the pending paint has finished, so the next tick never
        // overlaps a paint.
        canvas.serviceRepaints();
    }

    /** Smooths the frame interval (in tenths of a millisecond) and refreshes
     * frameRate from it every 16th frame.
     */
    static void updateTiming() {
        long now = System.currentTimeMillis();
        int elapsed = (int) (now - lastTime);
        // Sets averageInterval to (3 * average + 10 * elapsed) / 4, in tenths of a millisecond.
        // For example, an average of 200 and 30 ms elapsed gives (600 + 300) >> 2 = 225.
        averageInterval *= 3;
        averageInterval += elapsed * 10;
        averageInterval >>= 2;
        lastTime = now;
        // The check passes once every 16 frames, and the guard against zero prevents a divide by
        // zero. An average of 250 (25 ms) gives a frameRate of 40.
        if ((frameCount & 0xF) == 15 && averageInterval > 0) {
            frameRate = 10000 / averageInterval;
        }
        frameCount++;
    }

    static void detectFullCanvas() {
        fullCanvasSupported = true;
        try {
            // Only checks whether the class can be loaded; nothing from it is used here.
            Class.forName("com.nokia.mid.ui.FullCanvas");
        } catch (ClassNotFoundException ex) {
            fullCanvasSupported = false;
        }
    }

    static void onResize(int width, int height) {
        // Resize is ignored.
    }
}
