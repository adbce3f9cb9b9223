/*
 * Draws a grid of cells that fits above the soft-key bar, with a yellow frame around the cell
 * under the cursor, and handles the arrow keys, FIRE and the left soft key. enter derives the
 * column and row counts from GameLayout's sizes, and render and pressKey rely on them, so enter
 * must run first. update keeps the shared soundTimestamp fresh while musicOn is set and queues
 * clip 0 through the static pendingSound for the sound thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The play area: GameLayout's cells and a cursor the arrow keys move. States 20 and 21.
public final class GameplayScreen extends Screen {
	public int columns;
	public int rows;
	public int cursorX = 0;
	public int cursorY = 0;

	public final void enter() {
		// n cells need n widths plus n - 1 gaps, so adding one spacing lets each cell count as
		// width plus gap: with width 176, margin 4, spacing 2 and columnWidth 20 this gives (176 -
		// 8 + 2) / 22 = 7 columns.
		columns = (width - 2 * GameLayout.margin + GameLayout.spacing) / (GameLayout.columnWidth + GameLayout.spacing);
		rows = (softKeyY - 2 * GameLayout.margin + GameLayout.spacing) / (GameLayout.rowHeight + GameLayout.spacing);
	}

	public final void update() {
		// The loop starts again once nothing else plays, so an effect is not cut short.
		if (GameLayout.musicOn) {
			soundTimestamp = System.currentTimeMillis();
			if (soundState < 0 && pendingSound < 0) pendingSound = 0;
		}
	}

	public final void render(final Graphics graphics) {
		graphics.setColor(0x002000);
		graphics.fillRect(0, 0, width, softKeyY);
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				final int x = GameLayout.margin + column * (GameLayout.columnWidth + GameLayout.spacing);
				final int y = GameLayout.margin + row * (GameLayout.rowHeight + GameLayout.spacing);
				if (column == cursorX && row == cursorY) {
					graphics.setColor(0xFFFF00);
					// The yellow box reaches cursorSize past every edge, and the cell drawn over
					// it next covers the middle, so only a border stays yellow.
					graphics.fillRect(x - GameLayout.cursorSize, y - GameLayout.cursorSize, GameLayout.columnWidth + 2 * GameLayout.cursorSize, GameLayout.rowHeight + 2 * GameLayout.cursorSize);
				}
				graphics.setColor(0x206040);
				graphics.fillRect(x, y, GameLayout.columnWidth, GameLayout.rowHeight);
				graphics.setColor(0x60A080);
				graphics.fillRect(x + GameLayout.padding, y + GameLayout.padding, GameLayout.columnWidth - 2 * GameLayout.padding, GameLayout.rowHeight - 2 * GameLayout.padding);
			}
		}
	}

	// softKeys[0] arrives as -6 and goes back to the title.
	public final void pressKey(final int gameAction) {
		switch (gameAction) {
			case Canvas.UP: if (cursorY > 0) cursorY--; break;
			// Each move is clamped to the grid from enter; with rows or columns at 0 or 1 the
			// cursor stays put.
			case Canvas.DOWN: if (cursorY < rows - 1) cursorY++; break;
			case Canvas.LEFT: if (cursorX > 0) cursorX--; break;
			case Canvas.RIGHT: if (cursorX < columns - 1) cursorX++; break;
			case Canvas.FIRE: if (GameLayout.sfxOn) pendingSound = 1; break;
			case -6: nextState = 0; break;
		}
	}
}
