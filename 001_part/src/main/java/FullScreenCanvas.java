import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game's one canvas, in full-screen mode so Game reads the whole screen's size. */
class FullScreenCanvas extends Canvas {
    FullScreenCanvas() {
        setFullScreenMode(true);
    }

    static void create() {
        Game.canvas = new FullScreenCanvas();
    }

    protected void paint(Graphics g) {
        GameRenderer.graphics = g;
        GameRenderer.paint();
    }

    protected void keyPressed(int keyCode) {
        KeyStateStore.setKeyState(keyCode, 1);
    }

    protected void keyReleased(int keyCode) {
        KeyStateStore.setKeyState(keyCode, 0);
    }
}
