import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The app's controller and shared random source. It is the full-screen Canvas that runs the loop:
 * app states 0 to 9 are a MenuScreen, state 11 is the BoardGame. About every 100 ms it ticks the
 * active screen and renders it into a 176x208 back buffer. The mode byte tells BoardGame how it
 * was entered: 0 new game, 1 game interrupted (the title offers Resume), 2 resume, 3 continue from
 * the save.
 */
public final class RandomUtil extends Canvas implements Runnable {
    private static Random random = new Random();

    public byte currentState;

    private byte mode;

    private MIDlet midlet;

    private Assets assets;

    private ImageRenderer renderer;

    private Image buffer;

    private MenuScreen menu;

    private BoardGame game;

    private Scene active;

    private boolean running = true;

    public RandomUtil(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        new SoundManager((short) 6);
        assets = new Assets();
        renderer = new ImageRenderer((short) 29);
        buffer = Image.createImage(176, 208);
        renderer.setGraphics(buffer.getGraphics());
        setState((byte) 0);
        new Thread(this).start();
    }

    /**
     * 0 to n-1, never negative.
     */
    public static int nextInt(int n) {
        return random.nextInt(n);
    }

    public final byte getState() {
        return currentState;
    }

    /**
     * Switches screens: states 0 to 9 get a new MenuScreen, state 11 the BoardGame (a new one for
     * modes 0 and 3, the old one for mode 2), whose update() runs once on entry.
     */
    public final void setState(byte state) {
        currentState = state;
        if (state == 11) {
            if (mode == 0 || mode == 3) {
                game = new BoardGame(this, assets);
            }
            active = game;
            game.update();
        } else {
            menu = new MenuScreen(this, assets);
            active = menu;
            menu.loadMenuItems();
        }
    }

    public final byte getPlayState() {
        return mode;
    }

    public final void setStartMode(byte mode) {
        this.mode = mode;
    }

    public final void quit() {
        SoundManager.stopAll();
        stop();
        midlet.notifyDestroyed();
    }

    final void stop() {
        running = false;
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                if (active == game) {
                    game.tick();
                } else {
                    menu.update();
                }
                renderer.setClipRect(0, 0, 176, 208);
                active.render(renderer);
            }
            repaint();
            serviceRepaints();
            long left = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 10 ? left : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Shows the last whole frame; the strip below the 208-pixel game screen stays black.
     */
    protected final synchronized void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 208, getWidth(), getHeight() - 208);
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final synchronized void keyPressed(int keyCode) {
        if (active == game) {
            game.onKeyPressed(keyCode);
        } else {
            menu.onKey(keyCode);
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        if (active == game) {
            game.onKeyReleased(keyCode);
        } else {
            menu.clearKey(keyCode);
        }
    }

    protected final synchronized void hideNotify() {
        if (active == game) {
            game.quit();
        } else {
            menu.stopSound();
        }
    }

    protected final synchronized void showNotify() {
        if (active == game) {
            game.onPause();
        } else {
            menu.ensureSound();
        }
    }
}
