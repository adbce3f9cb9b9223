import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameRenderer {
    static int screenWidth;        // Screen width
    static int screenHeight;       // Screen height
    static Graphics graphics;      // Graphics context

    // Text anchor flags (for drawString)
    static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    static final int ANCHOR_TOP_CENTER = Graphics.TOP | Graphics.HCENTER;
    static final int ANCHOR_TOP_RIGHT = Graphics.TOP | Graphics.RIGHT;

    // Game view camera position
    static int cameraX;
    static int cameraY;

    // Scroll map mode state
    static Image scrollBuffer;      // Current map render
    static Image scrollBackBuffer;  // Back buffer for scrolling
    static int scrollOffsetX;       // Map scroll offset X
    static int scrollOffsetY;       // Map scroll offset Y

    //==========================================================================

    // Draw centered sprite over black
    private static void drawCentered(Image image) {
        // Clearing to black first means nothing from the previous frame shows around the image.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(image, (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    //==========================================================================

    // Draw single menu item
    // (indicates selected item if referenced)
    //
    // selected = item index (negative for a blocked item)
    // y = y coordinate
    // label = menu item label
    static void drawMenuItem(int selected, int y, String label) {
        int color = 0xa0a0a0;
        int bgColor = 0x202020;

        // Blocked item
        if (selected < 0) {
            color = 0x800000;
            bgColor = 0x000000;
            label = "(" + label + ")";
        }

        // Selected item
        if (GameState.menuSelection == selected) {
            color = 0x003000;
            bgColor = 0x40ff40;
        }

        graphics.setColor(bgColor);
        // The background bar spans the full width and one font height from y.
        graphics.fillRect(0, y, screenWidth, Game.fontHeight);
        graphics.setColor(color);
        graphics.drawString(label, (screenWidth >> 1), y, ANCHOR_TOP_CENTER);
    }

    //==========================================================================

    // Draw hi-score
    // (this is the initial logo screen)
    private static void drawHighScore() {
        // Images not yet loaded
        if (Sprites.cornerImage == null) {
            // Until all four images exist the method returns before clearing, so nothing at all is
            // drawn for this state.
            return;
        }
        if (Sprites.logo == null) {
            return;
        }
        if (Sprites.hiScoreFrame == null) {
            return;
        }
        if (Sprites.image == null) {
            return;
        }

        // Clear screen
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Draw corner boot
        graphics.drawImage(Sprites.cornerImage, 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);

        // Draw repton logo
        graphics.drawImage(Sprites.logo, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);

        // Location for hi-score frame and image
        int x = (screenWidth - 101) >> 1;
        // The 101 px frame is centred, then nudged 6 px to the right.
        x += 6;
        int y = (screenHeight - 102) >> 1;

        // Hi-score frame divides the image into four strips
        int hiScoreFrameCoords[] = {0,0, 101,20,
                0,20, 101,44,
                0,44, 101,75,
                0,75, 101,102};

        // Draw frame
        graphics.drawImage(Sprites.hiScoreFrame, x, y, Graphics.TOP | Graphics.LEFT);

        // Use clip to show correct strip ('menuSelection' masked to 0-3)
        int i = (GameState.menuSelection & 3)<<2;

        // Clip
        int left = hiScoreFrameCoords[i + 0];
        int top = hiScoreFrameCoords[i + 1];
        int right = hiScoreFrameCoords[i + 2];
        int bottom = hiScoreFrameCoords[i + 3];

        // Draw hi-score image inside the clip
        graphics.setClip(x + left, y + top, right - left, bottom - top);
        graphics.drawImage(Sprites.image, x, y, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the full screen so that later drawing, including the hi-score text
        // and the fade bars, is not confined to the strip.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Compose hi-score
        String message = "Hi-score: " + GameState.highScore;

        // Draw hi-score
        graphics.setColor(0xffffff);
        graphics.drawString(message, screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);
    }

    //==========================================================================

    // Draw game stats
    // (used in various screens)
    //
    // top = row at top of screen
    private static void drawStats(int top) {
        // Line height
        int lineHeight = Game.fontHeight;

        // Value position
        int x = (screenWidth >> 1) + (screenWidth >> 3);
        int y = top;

        // Score
        graphics.setColor(0xc0c0c0);
        graphics.drawString("score:", x - 4, y, Graphics.TOP | Graphics.RIGHT);
        String value = "" + GameState.score;
        graphics.setColor(0xffff00);
        graphics.drawString(value, x, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;

        // Diamonds left
        graphics.setColor(0xc0c0c0);
        graphics.drawString("diamonds:", x - 4, y, Graphics.TOP | Graphics.RIGHT);
        value = Integer.toString(GameState.diamondCount);
        // Counts above 6 are shown as text instead of a number.
        if (GameState.diamondCount > 6) {
            value = "Plenty!";
        }
        graphics.setColor(0xffff00);
        graphics.drawString(value, x, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;

        // Frame ticks
        graphics.setColor(0xc0c0c0);
        graphics.drawString("time taken:", x - 4, y, Graphics.TOP | Graphics.RIGHT);
        // frameTicks is shown as hundredths: 1234 becomes "12.3s", and the last digit is dropped
        // rather than rounded.
        value = "" + (GameState.frameTicks / 100) + "." + (GameState.frameTicks / 10 % 10) + "s";
        graphics.setColor(0xffff00);
        graphics.drawString(value, x, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;

        // Lives
        graphics.setColor(0xc0c0c0);
        graphics.drawString("lives:", x - 4, y, Graphics.TOP | Graphics.RIGHT);
        value = "" + GameState.livesLeft;
        graphics.setColor(0xffff00);
        graphics.drawString(value, x, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
    }

    //==========================================================================

    // Draw story (story so far)
    private static void drawStory() {
        // Clear screen
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Draw corner boot
        graphics.drawImage(Sprites.cornerImage, 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);

        // Story repton frame is centered on screen and shifted down by 24
        int x = (screenWidth - 86) >> 1;
        int y = (screenHeight - 81) >> 1;
        // The 86x81 frame is centred, then moved 24 px down.
        y += 24;

        // Coordinates for story repton quads
        int quadCoords[] = {0,0, 86,22,
                0,22, 86,43,
                0,43, 86,63,
                0,63, 86,81};

        // Draw story repton frame
        graphics.drawImage(Sprites.storyFrame, x, y, Graphics.TOP | Graphics.LEFT);

        // Clamp index
        int j = GameState.menuSelection << 2;
        if (j > quadCoords.length - 4) {
            j = 0;
        }
        if (j < 0) {
            j = 0;
        }

        // Clip
        int left = quadCoords[j + 0];
        int top = quadCoords[j + 1];
        int right = quadCoords[j + 2];
        int bottom = quadCoords[j + 3];

        // Draw story image inside the clip
        graphics.setClip(x + left, y + top, right - left, bottom - top);
        graphics.drawImage(Sprites.image, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Draw repton logo
        graphics.drawImage(Sprites.logo, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

        int lineHeight = Game.fontHeight;

        // Story header
        x = 1;
        y = 2;
        graphics.setColor(0x808080);
        graphics.drawString("The story so far...", x, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;

        // Draw stats
        drawStats(y);
    }

    //==========================================================================

    // Draw level name banner
    static void drawTimeBar() {
        // Bar level
        int barLevel = GameState.frameTicks << 2;
        // barLevel is frameTicks*4 and rises until it reaches 750, then mirrors to 1500 - barLevel
        // and shrinks. For example, frameTicks 100 gives 400, clamped to 160; frameTicks 360 gives
        // 1440, then 60. The bar is fully open for frameTicks 40..335 and goes negative after 375.
        if (barLevel >= 750) {
            barLevel = 1500 - barLevel;
        }

        // Skip if expired
        if (barLevel < 0) {
            return;
        }

        // Clamp to max bar length
        if (barLevel > 160) {
            barLevel = 160;
        }

        // Draw bar
        graphics.setColor(0x000000);
        // The bar is centred horizontally and is 30 px tall from y=10. The level name at y=18 sits
        // inside it.
        graphics.fillRect((screenWidth - barLevel) >> 1, 10, barLevel, 30);

        // Draw level name (centered at top)
        graphics.setColor(0xe0e0e0);

        // Level name only once the bar is fully open
        if (barLevel >= 160) {
            graphics.drawString(LevelLoader.levelName, (screenWidth >> 1), 18, ANCHOR_TOP_CENTER);
        }
    }

    //==========================================================================

    // Draw main game view
    private static void drawGameView() {
        // Tiles not loaded
        if (Sprites.largeTiles == null) {
            return;
        }

        // Set camera position
        cameraX = GameState.playerTileX<<4;
        cameraY = GameState.playerTileY<<4;

        // Offset camera towards direction player is moving
        // (positions are in 1/16 tile units here)
        switch (GameState.playerDirection) {
            case 1: // up
                cameraY -= GameState.moveCounter;
                break;

            case 2: // down
                cameraY += GameState.moveCounter;
                break;

            case 3: // left
                cameraX -= GameState.moveCounter;
                break;

            case 4: // right
                cameraX += GameState.moveCounter;
                break;
        }

        // Convert to pixel position (28 pixel tiles)
        cameraX += 8;
        cameraY += 8;
        cameraX *= 28;
        cameraX >>= 4;
        cameraY *= 28;
        cameraY >>= 4;
        cameraX -= (screenWidth >> 1);
        cameraY -= (screenHeight >> 1);

        // X,Y coordinate of top left tile
        int tx;
        // Java integer division rounds toward zero, so negative positions subtract 27 first to
        // round down. For example, cameraX -10 gives -37/28 = -1, and drawing starts at x = -28 +
        // 10 = -18.
        if (cameraX >= 0) {
            tx = cameraX / 28;
        } else {
            tx = (cameraX - 28 + 1) / 28;
        }
        int ty;
        if (cameraY >= 0) {
            ty = cameraY / 28;
        } else
            ty = (cameraY - 28 + 1) / 28;
        // i is the start of row ty in LevelLoader.tiles. It may be negative or past the end when
        // ty is outside the map, but it is only read when validRow is true.
        int i = ty * LevelLoader.width;

        // X,Y coordinate of pixel to begin drawing tiles from
        int x = (tx * 28) - cameraX;
        int y = (ty * 28) - cameraY;

        // Draw tiles
        while (y < screenHeight) {
            // Check if row is valid
            boolean validRow = false;
            if ((ty >= 0) && (ty < LevelLoader.height)) {
                validRow = true;
            }

            // Draw row of tiles
            int _x = x;
            int _tx = tx;
            while (_x < screenWidth) {
                // Cells outside the map take LevelLoader.borderTile as their tile value.
                byte tile = LevelLoader.borderTile;
                if ((validRow == true) && (_tx >= 0) && (_tx < LevelLoader.width)) {
                    tile = LevelLoader.tiles[i + _tx];
                }

                // Tile 30 is drawn as tile 6
                int t = tile & 63;
                if (t == TileMap.PLAYER) {
                    t = TileMap.SPACE;
                }
                graphics.drawImage(Sprites.largeTiles[t], _x, y, Graphics.TOP | Graphics.LEFT);
                _x += 28;
                _tx++;
            }

            // Next row
            y += 28;
            ty++;
            i += LevelLoader.width;
        }

        // Draw player
        x = (screenWidth - 28) >> 1;
        y = (screenHeight - 28) >> 1;
        graphics.drawImage(Sprites.largeTiles[GameState.frameIndex], x, y, Graphics.TOP | Graphics.LEFT);

        // Draw monsters
        drawActors();

        // Draw time bar
        drawTimeBar();
    }

    //==========================================================================

    // Draw sprites
    static void drawActors() {
        // Draw monsters
        for (int i = 0; i < 4; i++) {
            // Point to monster
            Actor m = GameState.actors[i];

            // Skip inactive objects
            if (m.state < 32) {
                // Any state value below 32 counts as inactive here.
                continue;
            }

            // Convert to 1/16 tile units
            int x = m.x;
            int y = m.y;
            x <<= 4;
            y <<= 4;

            // Offset towards direction the monster is moving
            switch (m.direction) {
                case 1: // up
                    y -= m.moveOffset;
                    break;

                case 2: // down
                    y += m.moveOffset;
                    break;

                case 3: // left
                    x -= m.moveOffset;
                    break;

                case 4: // right
                    x += m.moveOffset;
                    break;
            }

            // Convert to pixel position
            x *= 28;
            x >>= 4;
            y *= 28;
            y >>= 4;

            // Relative to camera
            x = x - cameraX;
            y = y - cameraY;

            // Draw monster
            graphics.drawImage(Sprites.largeTiles[m.frame], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    //==========================================================================

    // Draw select level
    private static void drawSelectionScreen() {
        int j;

        // Clear screen
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Draw corner boot
        graphics.drawImage(Sprites.cornerImage, 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);

        // Select repton frame is centered on screen and shifted up by 12
        int x = (screenWidth - 95) >> 1;
        int y = (screenHeight - 90) >> 1;
        // The 95x90 frame is centred, then moved 12 px up.
        y -= 12;

        // Coordinates for select repton quads
        int quadCoords[] = {0,0, 95,17,
                0,17, 95,36,
                0,36, 95,52,
                0,52, 95,71,
                0,71, 95,90};

        // Draw select repton frame
        graphics.drawImage(Sprites.selectFrame, x, y, Graphics.TOP | Graphics.LEFT);

        // Clamp index
        j = GameState.menuSelection << 2;
        if (j > quadCoords.length - 4) {
            j = 0;
        }
        if (j < 0) {
            j = 0;
        }

        // Clip
        int left = quadCoords[j + 0];
        int top = quadCoords[j + 1];
        int right = quadCoords[j + 2];
        int bottom = quadCoords[j + 3];

        // Draw select image inside the clip
        graphics.setClip(x + left, y + top, right - left, bottom - top);
        graphics.drawImage(Sprites.image, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Draw repton logo
        graphics.drawImage(Sprites.logo, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    //==========================================================================

    // Draw time screen
    private static void drawTimeScreen() {
        // Clear screen
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Draw repton logo
        graphics.drawImage(Sprites.logo, (screenWidth >> 1), (screenHeight >> 1) - 24, Graphics.HCENTER | Graphics.VCENTER);

        // Compose time string
        int timeSeconds = (GameState.frameTicks / 100);
        int timeTenths = (GameState.frameTicks / 10) % 10;
        String message = "Time taken: " + timeSeconds + "." + timeTenths + "s";

        // Draw time taken
        graphics.setColor(0xffff00);
        graphics.drawString(message, (screenWidth >> 1), ((screenHeight >> 1) + (screenHeight >> 2)), Graphics.HCENTER | Graphics.TOP);
    }

    //==========================================================================

    // Draw level letter menu
    private static void drawLetterMenu() {
        // Clear screen
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Draw repton logo
        graphics.drawImage(Sprites.logo, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

        // Draw map letters
        byte maxSelection = GameState.lastLevel;
        // Rows slide in by 4 px per tick from 200 px away and settle at tickCount 50.
        int xOffset = 200 - (GameState.tickCount << 2);
        if (xOffset < 0) {
            xOffset = 0;
        }
        int y = 6;
        // The loop is inclusive, so there are lastLevel+1 rows. Names are read from index 4 on,
        // so levelNames needs at least lastLevel+5 entries.
        for (int i = 0; i <= maxSelection; i++) {
            // Compose map name
            int color = 0xffffff;
            String mapName = LevelLoader.levelNames[4 + i];

            // Locked item
            if (i > GameState.maxProgress) {
                color = 0x808080;
            }

            // Selected item
            if (GameState.menuSelection == i) {
                color = 0xfff000;
            }

            // Draw map name
            // NB: Rows slide in from alternating sides while xOffset is non-zero
            graphics.setColor(color);
            // The name ends 20 px from the right edge and its letter starts 4 px after that, at
            // width-16. Rows are spaced a fixed 12 px, independent of font height.
            graphics.drawString(mapName, (screenWidth - 20) + xOffset, y, Graphics.TOP | Graphics.RIGHT);

            // Draw answer letter
            String answerLetter = "" + (char) ('A' + i);
            graphics.drawString(answerLetter, (screenWidth - 16) + xOffset, y, Graphics.TOP | Graphics.LEFT);

            // Alternate slide side and shift down a row
            xOffset = -xOffset;
            y += 12;
        }
    }

    //==========================================================================

    // Draw lost life screen
    private static void drawLifeLost() {
        // Clear screen
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Draw repton logo
        graphics.drawImage(Sprites.logo, (screenWidth >> 1), (screenHeight - 30), Graphics.HCENTER | Graphics.BOTTOM);

        int lineHeight = Game.fontHeight;

        // "lost a life" message
        int x = 20;
        int y = 15;
        graphics.setColor(0xe0e0e0);
        graphics.drawString("You lost a life!", x, y, Graphics.TOP | Graphics.LEFT);
        y += (lineHeight << 1);

        // Draw stats
        drawStats(y);
    }

    //==========================================================================

    // Draw score screen
    private static void drawScoreScreen() {
        // Clear screen
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Draw Repton logo
        graphics.drawImage(Sprites.logo, (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);

        // Get line height
        int lineHeight = Game.fontHeight;

        // Top of text
        int y = 24;

        // Compose score string
        String message = "score: " + GameState.score;

        // Draw score
        graphics.setColor(0xffff00);
        graphics.drawString(message, (screenWidth >> 1), y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;

        // New Hi-score message (screen state 11)
        if (GameState.screenState == 11) {
            message = "New Hi-score!";
            graphics.setColor(0xffffff);
            graphics.drawString(message, (screenWidth >> 1), y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    //==========================================================================

    // Draw help text (tutorial screens)
    private static void drawHelpText() {
        // Clear screen
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Draw help text
        int x = (screenWidth >> 1);
        int y = 4;
        int lineHeight = Game.fontHeight;

        // Diamond help
        if (GameState.level == -4) {
            graphics.setColor(0xffffff);
            graphics.drawString("Diamonds", x, y, Graphics.HCENTER | Graphics.TOP);
            y += (lineHeight << 1);

            graphics.setColor(0xc0c0c0);
            graphics.drawString("Repton loves", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("Diamonds. His aim", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("in life is to collect", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("every diamond he", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("can find.", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;

            graphics.drawString("Some diamonds are", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("hidden inside Safes", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("which can only be", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("opened by finding", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("a Key", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
        }

        // Rock help
        if (GameState.level == -3) {
            graphics.setColor(0xffffff);
            graphics.drawString("Rocks", x, y, Graphics.HCENTER | Graphics.TOP);
            y += (lineHeight << 1);

            graphics.setColor(0xc0c0c0);
            graphics.drawString("Most levels have", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("Rocks. These are", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("round and fall off", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("curved surfaces.", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;

            graphics.drawString("Letting a rock fall", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("onto Repton's head", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("will be fatal.", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("Repton can however", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("push unobstructed", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("rocks sideways.", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;

        }

        // Monster help
        if (GameState.level == -2) {
            graphics.setColor(0xffffff);
            graphics.drawString("Monsters", x, y, Graphics.HCENTER | Graphics.TOP);
            y += (lineHeight << 1);

            graphics.setColor(0xc0c0c0);
            graphics.drawString("Eggs found in the", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("mazes hatch into", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("Monsters when they", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("are dropped or", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("pushed.", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;

            graphics.drawString("Monsters will chase", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("Repton and kill on", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("contact - but they", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("can be flattened", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("under rocks.", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
        }

        // Shuffle help
        if (GameState.level == -1) {
            graphics.setColor(0xffffff);
            graphics.drawString("Repton Shuffle", x, y, Graphics.HCENTER | Graphics.TOP);
            y += (lineHeight << 1);

            graphics.setColor(0xc0c0c0);
            graphics.drawString("An essential move.", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("If Repton has a", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("rock resting on his", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("head, by quickly", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("moving sideways", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("then back he can", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("push it across", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("as it falls.", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;

            graphics.drawString("This level is full", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("of opportunities to", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
            graphics.drawString("perfect this skill.", x, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
        }
    }

    //==========================================================================

    // Draw credits
    private static void drawCredits() {
        // Clear screen
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int lineHeight = Game.fontHeight;

        // Clip text scroll
        int maxScroll = ((25 * lineHeight) - screenHeight);
        if (GameState.screenOffsetY < 0) {
            GameState.screenOffsetY = 0;
        }
        if (GameState.screenOffsetY > maxScroll) {
            GameState.screenOffsetY = maxScroll;
        }

        // Draw credits text
        int x = (screenWidth >> 1);
        int y = -GameState.screenOffsetY;
        graphics.setColor(0xffffff);
        graphics.drawString("Acme Mobile", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
        graphics.drawString("Check www.acme-mobile.example", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
        graphics.drawString("for Repton", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
        graphics.drawString("hints & news.", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;

        graphics.drawString("Code: Alex Carter", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
        graphics.drawString("Graphics: Sam Rivers", x, y, Graphics.HCENTER | Graphics.TOP);
        y += (lineHeight << 1);
        graphics.drawString("Level design:", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
        graphics.drawString("Chris Moreno,", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
        graphics.drawString("Pat Doyle,", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
        graphics.drawString("Jordan Lee,", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
        graphics.drawString("Sam Rivers", x, y, Graphics.HCENTER | Graphics.TOP);
        y += (lineHeight << 1);
        graphics.drawString("Apex Digital", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
        graphics.drawString("Originally released", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
        graphics.drawString("as Repton in 1985", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
        graphics.drawString("Created by Chris Moreno", x, y, Graphics.HCENTER | Graphics.TOP);
        y += (lineHeight << 1);
        graphics.drawString("Repton (c) 1985-2002", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
        graphics.drawString("Apex Works", x, y, Graphics.HCENTER | Graphics.TOP);
        y += (lineHeight << 1);
        graphics.drawString("Mobile Repton", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
        graphics.drawString("(c) 2002 Acme Mobile", x, y, Graphics.HCENTER | Graphics.TOP);
        y += (lineHeight << 1);
        graphics.setColor(0x00ff00);
        graphics.drawString("ver. " + Game.version, x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
    }

    //==========================================================================

    // "Game Complete" message
    private static void drawGameComplete() {
        // Coordinate of center of screen
        int x = (screenWidth >> 1);
        int y = (screenHeight >> 1);

        // Scrolling brick background
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Bricks scroll at half the tick rate and earth at the full rate. Starting at py=-32
        // covers the top whatever the 0..31 offset is.
        int offset = (GameState.tickCount >> 1) & 31;
        for (int py = -32; py < screenHeight; py += 32) {
            // Brick columns sit just inside the earth columns, at x=28 and at width-56.
            graphics.drawImage(Sprites.largeTiles[TileMap.BRICK], 28, offset + py, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(Sprites.largeTiles[TileMap.BRICK], screenWidth - 56, offset + py, Graphics.TOP | Graphics.LEFT);
        }

        // Scrolling earth background
        offset = GameState.tickCount & 31;
        for (int py = -32; py < screenHeight; py += 32) {
            graphics.drawImage(Sprites.largeTiles[1], 0, offset + py, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(Sprites.largeTiles[1], screenWidth - 28, offset + py, Graphics.TOP | Graphics.LEFT);
        }

        // Draw three line completion message
        int lineHeight = Game.fontHeight;
        // The three-line block starts two lines plus 20 px above the screen centre.
        y -= (lineHeight << 1);
        y -= 20;

        graphics.setColor(0xffffff);
        graphics.drawString("GAME", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;

        graphics.drawString("COMPLETED", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;

        graphics.drawString("Well Done!", x, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;

        // Gap below the message
        y += 16;

        byte frame[] = {30, 45, 30, 46};

        // Draw animated tile
        graphics.drawImage(Sprites.largeTiles[frame[(GameState.tickCount >> 4) & 3]], (screenWidth >> 1), y, Graphics.HCENTER | Graphics.TOP);
    }

    //==========================================================================

    // Redraw map screen area in scroll buffer
    // (left/top/right/bottom are buffer pixel coordinates)
    static void drawTiles(Graphics g, int left, int top, int right, int bottom) {
        // Tiles not loaded
        if (Sprites.smallTiles == null) {
            return;
        }

        // X,Y coordinate of top left tile
        int tx;
        // Buffer pixels plus scrollOffset give map pixels. Tiles here are 6 px and use the same
        // round-down rule for negatives, e.g. -4 gives (-4-5)/6 = -1.
        if (left + scrollOffsetX >= 0) {
            tx = (left + scrollOffsetX) / 6;
        } else {
            tx = (left + scrollOffsetX - 6 + 1) / 6;
        }
        int ty;
        if (top + scrollOffsetY >= 0) {
            ty = (top + scrollOffsetY) / 6;
        } else
            ty = (top + scrollOffsetY - 6 + 1) / 6;
        int i = ty * LevelLoader.width;

        // X,Y coordinate of pixel to begin drawing tiles from
        int x = (tx * 6) - scrollOffsetX;
        int y = (ty * 6) - scrollOffsetY;

        // Draw tiles
        while (y < bottom) {
            // Check if row is valid
            boolean validRow = false;
            if ((ty >= 0) && (ty < LevelLoader.height)) {
                validRow = true;
            }

            // Draw row of tiles
            int _x = x;
            int _tx = tx;
            while (_x < right) {
                byte tile = LevelLoader.borderTile;
                if ((validRow == true) && (_tx >= 0) && (_tx < LevelLoader.width)) {
                    tile = LevelLoader.tiles[i + _tx];
                }
                // Unlike the large view, there is no substitution for value 30 here.
                g.drawImage(Sprites.smallTiles[tile & 63], _x, y, Graphics.TOP | Graphics.LEFT);
                _x += 6;
                _tx++;
            }

            // Next row
            y += 6;
            ty++;
            i += LevelLoader.width;
        }
    }

    // Perform small screen scroll for larger maps
    // (offset is in pixels)
    static void scroll(int offsetX, int offsetY) {
        // Update scroll offsets
        scrollOffsetX += offsetX;
        scrollOffsetY += offsetY;

        // Point to back buffer graphics
        Graphics g;
        g = scrollBackBuffer.getGraphics();
        if (g == null) {
            return;
        }

        // Draw current buffer into offset position of back buffer
        g.drawImage(scrollBuffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);

        // Current is now back
        Image t = scrollBuffer;
        // The buffers are swapped rather than copied, so two images alternate roles on every call.
        scrollBuffer = scrollBackBuffer;
        scrollBackBuffer = t;

        // Point to current buffer graphics
        g = scrollBuffer.getGraphics();
        if (g == null) {
            return;
        }

        // Redraw the newly exposed edge
        int w = scrollBuffer.getWidth();
        int h = scrollBuffer.getHeight();
        if (offsetX < 0) {
            drawTiles(g, 0, 0, -offsetX, h);
        }
        if (offsetX > 0) {
            drawTiles(g, w - offsetX, 0, w, h);
        }
        if (offsetY < 0) {
            drawTiles(g, 0, 0, w, -offsetY);
        }
        if (offsetY > 0) {
            drawTiles(g, 0, h - offsetY, w, h);
        }
    }

    // Clamp camera to map edges
    static void clampCamera() {
        // Map area in pixels
        int mapWidth = LevelLoader.width * 6;
        int mapHeight = LevelLoader.height * 6;

        // Clamp sideways scroll
        int screenCenterX = (screenWidth - 12) >> 1;
        // A map narrower than the usable width is centred. Otherwise the offset is kept between
        // screenCenter and mapWidth - screenCenter. For example, width 176 gives a centre of 82,
        // and a 40-tile map (240 px) allows 82..158.
        if (mapWidth < screenWidth - 12) {
            GameState.screenOffsetX = (mapWidth >> 1);
        } else {
            if (GameState.screenOffsetX > mapWidth - screenCenterX) {
                GameState.screenOffsetX = mapWidth - screenCenterX;
            }
            if (GameState.screenOffsetX < screenCenterX) {
                GameState.screenOffsetX = screenCenterX;
            }
        }

        // Clamp vertical scroll
        int screenCenterY = (screenHeight - 12) >> 1;
        if (mapHeight < screenHeight - 28) {
            GameState.screenOffsetY = (mapHeight >> 1);
        } else {
            // Vertically the view may run 16 px past the map's bottom edge, and the too-small test
            // uses a 28 px margin instead of 12.
            if (GameState.screenOffsetY > mapHeight - screenCenterY + 16) {
                GameState.screenOffsetY = mapHeight - screenCenterY + 16;
            }
            if (GameState.screenOffsetY < screenCenterY) {
                GameState.screenOffsetY = screenCenterY;
            }
        }
    }

    // Draw map screen in scroll buffer
    static void drawMapScreen() {
        // Clamp camera
        clampCamera();

        // Find destination camera position
        int cameraX = GameState.screenOffsetX - (screenWidth >> 1);
        int cameraY = GameState.screenOffsetY - (screenHeight >> 1);

        // Perform scroll if required (in 6 pixel chunks)
        while (cameraX < scrollOffsetX) {
            scroll(-6, 0);
        }
        while (cameraX > scrollOffsetX + 6) {
            scroll(6, 0);
        }
        while (cameraY < scrollOffsetY) {
            scroll(0, -6);
        }
        while (cameraY > scrollOffsetY + 6) {
            scroll(0, 6);
        }

        // Draw map buffer
        graphics.drawImage(scrollBuffer, scrollOffsetX - cameraX, scrollOffsetY - cameraY, Graphics.TOP | Graphics.LEFT);

        // Label map at top of screen
        int x = (screenWidth >> 1);
        int y = 1;
        graphics.setColor(0xffffff);
        graphics.drawString(LevelLoader.levelName, x, y, Graphics.HCENTER | Graphics.TOP);

        // Cancel option to return to game
        y = screenHeight - 15;
        // Index 0 makes this item show as selected when menuSelection is 0.
        drawMenuItem(0, y, "BACK TO GAME");
    }

    //==========================================================================

    // Create scroll buffers
    static void createBuffers() {
        // The extra 6 px in each direction holds one more column and row of small tiles for the
        // sub-tile offset. screenWidth and screenHeight must be set before this is called.
        // createImage(w, h) gives mutable images, which getGraphics requires.
        scrollBuffer = Image.createImage(screenWidth + 6, screenHeight + 6);
        scrollBackBuffer = Image.createImage(screenWidth + 6, screenHeight + 6);
    }

    //==========================================================================

    // Redraw scroll screen
    static void redrawBuffer() {
        // No display buffer
        if (scrollBuffer == null) {
            return;
        }

        // Initial scroll position
        scrollOffsetX = GameState.screenOffsetX + (screenWidth >> 1);
        scrollOffsetY = GameState.screenOffsetY + (screenHeight >> 1);

        // Create graphics context for image
        Graphics g;
        g = scrollBuffer.getGraphics();
        if (g != null) {
            // This fills the whole buffer, not just an edge. scroll() assumes the buffer was
            // filled like this first.
            drawTiles(g, 0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
        }
    }

    //==========================================================================

    // Paint screen
    static void paint() {
        // The font is set first so every drawString and Game.fontHeight spacing below use the same
        // font.
        graphics.setFont(Game.font);

        // Draw screen based on state
        switch (GameState.screenState) {
            case 0: // hi-score
                drawHighScore();
                break;

            case 1: // story
                drawStory();
                break;

            case 2: // time taken
                drawTimeScreen();
                break;

            case 4: // game
                drawGameView();
                break;

            case 5: // map
                drawMapScreen();
                break;

            case 6: // letter menu
                drawLetterMenu();
                break;

            case 7: // level select
                drawSelectionScreen();
                break;

            case 8: // logo
                drawCentered(Sprites.logo);
                break;

            case 9: // life lost
                drawLifeLost();
                break;

            case 10: // score
            case 11: // new hi-score
                drawScoreScreen();
                break;

            case 12: // help
                drawHelpText();
                break;

            case 13: // credits
                drawCredits();
                break;

            case 14: // game complete
                drawGameComplete();
                break;

            // State 3 and unknown states draw no background here; only the overlays below are
            // applied.
            default:
                break;
        }

        // Draw frame rate
        if (Game.showFrameRate == true) {
            // Only the value of Game.frameRate is shown, on a 35x18 light box at the top-left.
            String value = Game.frameRate + "fps";
            graphics.setColor(0xe0e0e0);
            graphics.fillRect(0, 0, 35, 18);
            graphics.setColor(0x000000);
            graphics.drawString(value, 1, 1, Graphics.TOP | Graphics.LEFT);
        }

        // Fade bars from top and bottom
        int fadeWidth = GameState.fadeLevel;
        // The fade bars are only drawn for fadeLevel 256 or below; above that nothing is drawn.
        // They come last so they cover the screen, the stats and the frame rate overlay.
        if (fadeWidth <= 256) {
            if (fadeWidth <= 16) {
                fadeWidth = 0;
            }
            // Bar height per edge is (256 - fadeLevel) * screenHeight / 512, so at most half the
            // screen each. For example, with screenHeight 208 and fadeLevel 128 each bar is 52 px.
            // At fadeLevel 256 it is 0 px. Levels of 16 or less are forced to 0 and give two 104
            // px bars that close the screen completely.
            fadeWidth = ((256 - fadeWidth) * screenHeight) >> 9;
            graphics.setColor(0x202020);
            graphics.fillRect(0, 0, screenWidth, fadeWidth);
            graphics.fillRect(0, screenHeight - fadeWidth, screenWidth, fadeWidth);
        }
    }
}
