/*
 * Drives the screen system: each update advances the current Screen, runs a short transition when
 * a next state is pending, then repaints and waits for paint to finish. Shared state lives in
 * static Screen fields used by the canvas, the screens and the sound thread. Setting nextState
 * requests a change, and loadScreen applies it. Key events become game actions for the current
 * screen and are ignored during a transition.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas {
	public static Screen screen;
	public static volatile boolean painted = false; // set once paint() has finished

	public final void init() {
		setFullScreenMode(true);
		// The bottom fontHeight + 2 pixels are left out of the height given to Screen.setup; paint
		// draws the soft key bar there.
		Screen.setup(getWidth(), getHeight() - (Screen.fontHeight + 2), this);
		Screen.nextState = 0;
		loadScreen();
	}

	public final void loadScreen() {
		if (screen != null) screen.dispose();
		Screen.state = Screen.nextState;
		// Cleared so that update stops counting a transition once the new screen is loaded.
		Screen.nextState = -1;
		switch (Screen.state) {
			case 10: Application.instance.notifyDestroyed(); default: screen = new TitleScreen(); break;
			case 20: case 21: screen = new GameplayScreen();
		}
		screen.enter();
		// Reset after enter, so input and frame counts from the previous screen do not carry over.
		Screen.keyHeld = 0;
		Screen.lastAction = 0;
		Screen.frameCounter = 0;
	}

	public final void update() {
		Screen.frameCounter++;
		screen.update();
		// Cleared after the screen's update, so a press is seen by at most one update.
		Screen.lastAction = 0;

		// a pending state change is applied after a short transition
		if (Screen.nextState >= 0) {
			// Starting from a negative step, a request runs steps 1 to 6 over six updates and
			// loads on the seventh, when the step returns to -1.
			if (Screen.transitionStep < 0) Screen.transitionStep = 1;
			else {
				boolean load = false;
				if (Screen.transitionStep > 5) {
					Screen.transitionStep = -1;
					load = true;
				}
				else {
					Screen.transitionStep++;
					load = false;
				}
				if (load) loadScreen();
			}
		}

		// Waits for this frame's paint while the canvas is shown and the MIDlet is not exiting.
		painted = false;
		repaint();
		while (!painted && isShown() && !Application.exiting) Thread.yield();
	}

	public final void paint(final Graphics graphics) {
		try {
		painted = false;
		graphics.setFont(Screen.font);
		graphics.setColor(0x000000);
		screen.render(graphics);
		if (Screen.transitionStep > 0) Screen.drawTransition(graphics);
		// The clip limits the bar drawing to the rows from softKeyY to the bottom.
		graphics.setClip(0, Screen.softKeyY, Screen.width, getHeight() - Screen.softKeyY);
		graphics.setColor(0x5E0000);
		graphics.fillRect(0, Screen.softKeyY, Screen.width, getHeight() - Screen.softKeyY);
		graphics.setColor(0xFFFF00);
		if (Screen.softKeys != null && Screen.softKeys[0] != null) graphics.drawString(Screen.softKeys[0].getLabel(), 1, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
		if (Screen.softKeys != null && Screen.softKeys[1] != null) graphics.drawString(Screen.softKeys[1].getLabel(), Screen.width - 1, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
		painted = true;
		} catch (Throwable e) {
			// painted is set on every exit, so the wait in update does not stall on a failed
			// render.
			painted = true;
		} finally {
			painted = true;
		}
	}

	// Maps number keys to game actions; diagonals map to nothing.
	public final int getGameAction(final int keyCode) {
		int gameAction = 0;
		try { gameAction = super.getGameAction(keyCode); } catch (final Exception e) { }

		switch (keyCode) {
			case -7: case '5': gameAction = FIRE; break;
			case '2': gameAction = UP; break;
			case '8': gameAction = DOWN; break;
			case '4': gameAction = LEFT; break;
			case '6': gameAction = RIGHT; break;
			case '*': gameAction = '*'; break;
			case '#': gameAction = '#'; break;
			case '7': case '9': case '1': case '3': gameAction = 0; break;
		}
		// -6 and unmapped keys come back as the raw key code.
		if (gameAction == 0 || keyCode == -6) return keyCode; else return gameAction;
	}

	public final void keyPressed(final int keyCode) {
		// Keys are ignored while the transition is drawn.
		if (Screen.transitionStep > 0) return;
		final int gameAction = getGameAction(keyCode);
		Screen.keyHeld = gameAction;
		Screen.lastAction = gameAction;
		screen.pressKey(gameAction);
	}

	public final void keyReleased(final int keyCode) {
		Screen.keyHeld = 0;
		screen.releaseKeys();
	}

	/**
	 * Held keys are released on hide, so no key stays pressed when the canvas is shown again.
	 */
	public final void hideNotify() {
		Screen.stopSound();
		Application.paused = true;
		Screen.keyHeld = 0;
		screen.releaseKeys();
	}

	public final void showNotify() {
		Application.paused = false;
	}

	public final void pointerDragged(final int x, final int y) { }
	public final void pointerPressed(final int x, final int y) { }
	public final void pointerReleased(final int x, final int y) { }
}
