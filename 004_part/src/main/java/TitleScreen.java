import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The title and its menu: Play, Music, Sound and Exit.
public final class TitleScreen extends Screen {
	public int selected = 0;

	public final void update() {
		// Clip 0 loops for as long as the timestamp stays fresh.
		if (GameLayout.musicOn) {
			soundTimestamp = System.currentTimeMillis();
			if (soundState != 0) pendingSound = 0;
		}
	}

	public final void render(final Graphics graphics) {
		graphics.setColor(0x000040);
		graphics.fillRect(0, 0, width, softKeyY);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("Application", width / 2, GameLayout.margin, Graphics.TOP | Graphics.HCENTER);
		final String[] items = { "Play", GameLayout.musicOn ? "Music on" : "Music off", GameLayout.sfxOn ? "Sound on" : "Sound off", "Exit" };
		for (int i = 0; i < items.length; i++) {
			final int y = GameLayout.margin + GameLayout.lineHeight * (i + 2);
			graphics.setColor(i == selected ? 0xFFFF00 : 0xFFFFFF);
			if (i == selected) graphics.fillRect(GameLayout.margin, y + (fontHeight - GameLayout.cursorSize) / 2, GameLayout.cursorSize, GameLayout.cursorSize);
			graphics.drawString(items[i], GameLayout.margin + GameLayout.cursorSize + GameLayout.indent, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// softKeys[1] arrives as FIRE and softKeys[0] as -6.
	public final void pressKey(final int gameAction) {
		switch (gameAction) {
			case Canvas.UP: selected = (selected + 3) % 4; break;
			case Canvas.DOWN: selected = (selected + 1) % 4; break;
			case -6: nextState = 10; break;
			case Canvas.FIRE:
				switch (selected) {
					case 0: nextState = 20; break;
					case 1: GameLayout.musicOn = !GameLayout.musicOn; break;
					case 2: GameLayout.sfxOn = !GameLayout.sfxOn; break;
					case 3: nextState = 10; break;
				}
		}
	}

	// Leaving for state 10 ends the update loop as well.
	public final void dispose() {
		if (nextState == 10) Application.exiting = true;
	}
}
