/**
 * Runs the game's front-end screens, chosen by the state number held in gameState: a sound prompt,
 * a timed backdrop, a blinking press-any-key screen, the main menu, two settings screens, a pause
 * menu, high scores and two scrolling text pages. Each screen is spread over switches on that
 * number: update handles timing, render handles drawing and onKey handles input, so a new state
 * needs matching cases. The fonts, menuItems and pageLines are filled only by loadMenuItems, so it
 * must have run for the current state before render or the key handlers read them. The field
 * selected is shared by every screen: it is the highlighted item on menus and the first visible
 * line on text pages. Picking a game option sets a start mode and moves to state 11, which no case
 * in this class handles.
 */
public final class MenuScreen implements Scene {

    /**
     * Every switch here reads the state from this object, and calling setState on it is the only
     * way this class moves between screens.
     */
    private RandomUtil gameState;
    /**
     * Supplies the high score names and scores.
     */
    private Assets assets;

    /**
     * The fonts are built in loadMenuItems. titleFont draws the soft key labels, font draws menu
     * items and headings, and smallFont draws the text pages and score rows.
     */
    private Font titleFont;
    private Font font;
    private Font smallFont;

    /**
     * Counts frames. In state 1 it counts past 20 before moving on, and in state 2 it cycles from
     * 0 to 9 to blink the prompt.
     */
    private int counter;
    /**
     * Holds the text for the current state: menu labels, high score names or the wrapped lines of
     * a text page. The key handlers match a choice by its exact label text.
     */
    private String[] menuItems;
    /**
     * An index into menuItems: the highlighted item on menus, or the top visible line on text
     * pages.
     */
    private int selected;
    // Last key pressed; -9999 when no key is held.
    private int pendingKey;
    /**
     * The number of update ticks left before pendingKey fires again. onKey sets it to 5, and
     * update counts it down only in states 7, 8 and 9.
     */
    private int keyTimer;

    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;
    /**
     * The number of whole smallFont lines that fit in the panel, where each line takes the font
     * height plus one pixel.
     */
    private int pageLines;

    public MenuScreen(RandomUtil gameState, Assets assets) {
        this.counter = 0;
        this.panelWidth = 176;
        this.panelHeight = 175;
        // With panelWidth at 176 this gives (176 - 176) / 2 = 0, so the panel spans the full
        // screen width from y 20.
        this.panelX = (176 - panelWidth) / 2;
        this.panelY = 20;
        this.gameState = gameState;
        this.assets = assets;
    }

    public final void loadMenuItems() {
        this.titleFont = new Font((short) 21, Assets.titleFontChars, (byte) 5, Assets.titleFontWidths);
        this.font = new Font((short) 20, Assets.menuFontChars, (byte) 11, Assets.menuFontWidths);
        this.font.setSpacing(1);
        this.smallFont = new Font((short) 24, Assets.smallFontChars, (byte) 9, Assets.smallFontWidths);
        this.pageLines = this.panelHeight / (this.smallFont.getHeight() + 1);

        // Fills menuItems for the current state. States 0 and 1 leave it as it was, and state 2
        // only starts the looping title music.
        switch (this.gameState.getState()) {
            case 2:
                SoundManager.playSound(0, true);
                break;
            case 3:
                // Play state 1 adds "Resume game" at the top, and a saved Characters record adds
                // "Continue" after "New game". This gives four possible lists of five to seven
                // items.
                if (this.gameState.getPlayState() == 1) {
                    if (SaveData.exists("Characters")) {
                        this.menuItems = new String[]{"Resume game", "New game", "Continue", "High scores", "Setting", "Instructions", "About"};
                    } else {
                        this.menuItems = new String[]{"Resume game", "New game", "High scores", "Setting", "Instructions", "About"};
                    }
                } else if (SaveData.exists("Characters")) {
                    this.menuItems = new String[]{"New game", "Continue", "High scores", "Setting", "Instructions", "About"};
                } else {
                    this.menuItems = new String[]{"New game", "High scores", "Setting", "Instructions", "About"};
                }
                break;
            case 4:
            case 5:
                // The settings list has one item. Its ON or OFF suffix holds the pending choice,
                // starting from the current sound setting, and the choice is applied only when the
                // screen is left with -7.
                this.menuItems = new String[1];
                this.menuItems[0] = "Sound";
                if (SoundManager.isSoundEnabled()) {
                    this.menuItems[0] += " ON";
                    break;
                } else {
                    this.menuItems[0] += " OFF";
                    break;
                }
            case 6:
                this.menuItems = new String[]{"Resume game", "Setting", "Back to title"};
                break;
            case 7:
                // The high score names become the rows, and renderHighScores reads the scores by
                // the same row index.
                this.menuItems = this.assets.getHighScoreNames();
                break;
            case 8:
                // wrapText turns the help text into the line array that drawScrollList pages
                // through, using a width of panelWidth - 15 = 161.
                this.menuItems = this.smallFont.wrapText(("The Play :\n" +
                        "\n" +
                        "Take your role and throw the dice. Move ahead according to the sum of the two dice. If you throw the two dice with the same points, you are rewarded an extra throw.\n" +
                        "\n" +
                        "You may experience the privileges (Buy property, erect infrastructures on premise, lucky events) or penalties (Pay rents, unlucky events, sentenced to the jail) pertaining to the space where you land. You will be granted extra bonus from The Goblins if you have completed one cycle.\n" +
                        "\n" +
                        "To become the wealthiest player, you should invest your diamonds on properties and speculate your faith on magic cards. Win the tycoon of the Brilliant Island if all the rivals declare bankrupt. The game will be over if your pocket runs dry!\n" +
                        "\n" +
                        "Buy and Sell properties :\n" +
                        "\n" +
                        "Buy the unoccupied property where you land on.\n" +
                        "\n" +
                        "Erect infrastructures such as statues, temples to pray the goblins or upgrade the level of your property.\n" +
                        "\n" +
                        "You can sell your property according to the current value. The property in higher level can be sold at a better price.\n" +
                        "\n" +
                        "Rent :\n" +
                        "\n" +
                        "When someone lands on your property, he or she needs to pay a rent in accordance with the current rent level, vice versa. If you can occupy two or more properties on the same street, the rent collected from your rivals will be more.\n" +
                        "\n" +
                        "Community Chest :\n" +
                        "(represented by an exclamation (!) mark) :\n" +
                        "\n" +
                        "When you land on Community Chest, follow the instructions of the top card. There are both lucky and unlucky events.\n" +
                        "\n" +
                        "Magic Card :\n" +
                        "\n" +
                        "Magic Cards are tricks on rivals and yourself. The card can be kept until needed.\n" +
                        "\n" +
                        "Keypad :\n" +
                        "\n" +
                        "0- Exit the game menu\n" +
                        "1- View rivals\u2019 details\n" +
                        "2, Up- Move cursor up\n" +
                        "8, Down- Move cursor down\n" +
                        "4, Left- Move cursor to the left\n" +
                        "6, Right- Move cursor to the right\n" +
                        "5, Fire- Open the game menu or Confirm action\n" +
                        "COM- Rivals by Computer\n" +
                        "LV- Level\n" +
                        "No.- Numbers").toCharArray(), panelWidth - 15);
                break;
            case 9:
                // The About text is wrapped to the same 161 width and paged in the same way as the
                // instructions.
                this.menuItems = this.smallFont.wrapText(("Bluepeak Studio\n" +
                        "Road to Riches\n" +
                        "v.1.0.1\n" +
                        "\n" +
                        "Program by Bluepeak Studio.\n" +
                        "(c) Bluepeak Studio 2005.\n" +
                        "All rights reserved.").toCharArray(), panelWidth - 15);
                break;
        }

    }


    public final void stopSound() {
        SoundManager.stopAll();
    }

    /**
     * Restarts the looping title music in every state except 5 and 6, the pause menu and its
     * settings, which stay silent.
     */
    public final void ensureSound() {
        if (this.gameState.getState() != 6 && this.gameState.getState() != 5) {
            SoundManager.playSound(0, true);
        }
    }

    public final void update() {
        switch (this.gameState.getState()) {
            case 1:
                // Starting from 0, counter passes 20 on the 21st tick, so the backdrop shows for
                // 21 ticks before the press-any-key screen takes over.
                ++this.counter;
                if (this.counter > 20) {
                    this.gameState.setState((byte) 2);
                    return;
                }
                break;
            case 2:
                // Cycling from 0 to 9 gives renderPressAnyKey a blink period of ten ticks.
                ++this.counter;
                this.counter %= 10;
                return;
            case 7:
            case 8:
            case 9:
                // Repeat a held key after a short delay so text pages keep scrolling.
                if (pendingKey != -9999 && keyTimer > 0) {
                    // Each repeat goes through onKey, which resets keyTimer to 5. A held key
                    // therefore fires again every five ticks until clearKey marks it released.
                    --keyTimer;
                    if (keyTimer == 0) onKey(pendingKey);
                }
                break;
        }

    }

    /**
     * Draws the screen for the current state. States without a case, such as 11, draw nothing
     * here.
     */
    public final void render(ImageRenderer g) {
        switch (this.gameState.getState()) {
            case 0:
                this.renderSoundPrompt(g);
                return;
            case 1:
                this.renderBackdrop(g);
                return;
            case 2:
                this.renderPressAnyKey(g);
                return;
            case 3:
                this.renderMenuScreen(g);
                return;
            case 4:
            case 5:
                this.renderSettingScreen(g);
                return;
            case 6:
                this.renderPauseMenu(g);
                return;
            case 7:
                this.renderHighScores(g);
                return;
            case 8:
                this.renderInfo(g);
                return;
            case 9:
                this.renderAbout(g);
                return;
            default:
        }
    }

    private void renderSoundPrompt(ImageRenderer g) {
        // The prompt font is built on every call, and smallFont must already exist because its
        // metrics place the text.
        Font promptFont;
        (promptFont = new Font((short) 26, Assets.promptFontChars, (byte) 8, Assets.promptFontWidths)).setSpacing(-1);
        g.setColor(10409443);
        g.fillRect(0, 0, 176, 208);
        // Shift binds more loosely than subtraction, so y is (208 - height) / 2. The x of 88 is
        // half of the 176-pixel width.
        promptFont.drawStringAnchored(g, 88, 208 - this.smallFont.getHeight() >> 1, "Enable sound?", (byte) 1);
        promptFont.drawStringAnchored(g, 176 - this.smallFont.stringWidth("NO") / 2, 208 - this.smallFont.getHeight() - 2, "NO", (byte) 2);
        promptFont.drawString(g, 4, 208 - this.smallFont.getHeight() - 2, "YES");
    }

    private void renderBackdrop(ImageRenderer g) {
        g.setRgbColor(255, 255, 255);
        g.fillRect(0, 0, 176, 208);
        // Both shifts apply to the whole difference, so image 0 sits at ((176 - width) / 2, (208 -
        // height) / 2).
        g.drawImage(0, 176 - g.getImageWidth(0) >> 1, 208 - g.getImageHeight(0) >> 1);
    }

    private void renderPressAnyKey(ImageRenderer g) {
        g.drawImage(1, 0, 0);
        // In this state counter runs from 0 to 9, so the text is shown for 7 ticks in every 10 and
        // hidden for 3.
        if (this.counter <= 6) {
            this.font.drawStringAnchored(g, 88, 156, "Press Any Key", (byte) 1);
        }

    }

    private void renderMenuScreen(ImageRenderer g) {
        g.drawImage(1, 0, 0);
        // The clip limits image 16 to the 101 by 17 item box at (37, 119). The image is drawn 18
        // pixels higher, so only rows 18 to 34 of it show.
        g.setClipRect(37, 119, 101, 17);
        g.drawImage(16, 37, 101);
        this.font.drawStringAnchored(g, 88, 123, this.menuItems[this.selected], (byte) 1);
        // The back arrow shows only when an earlier item exists, and the forward arrow only when a
        // later one does. This matches the clamped stepping in the key handlers.
        if (this.selected != 0) {
            g.setClipRect(46, 124, 6, 7);
            g.drawImage(15, 13, 96);
        }

        if (this.selected != this.menuItems.length - 1) {
            g.drawImageAligned(15, 123, 124, 6, 7, -33, -28, 1);
        }

        // Draws the strips behind the soft key labels: image 18 clipped to 45 by 11 at the left
        // corner, then again at x 131.
        g.setClipRect(0, 197, 45, 11);
        g.drawImage(18, 0, 197);
        g.drawImageAligned(18, 131, 197, 45, 11, 0, 0, 1);
        this.drawSoftKeys(g, "SELECT", "EXIT");
    }

    private void renderSettingScreen(ImageRenderer g) {
        // Only state 4, reached from the main menu, draws the title background. State 5 is reached
        // from the pause menu.
        if (this.gameState.getState() == 4) {
            g.drawImage(1, 0, 0);
        }

        g.setClipRect(37, 119, 101, 17);
        g.drawImage(16, 37, 101);
        this.font.drawStringAnchored(g, 88, 122, this.menuItems[this.selected], (byte) 1);
        if (this.selected != 0) {
            g.setClipRect(46, 124, 6, 7);
            g.drawImage(15, 13, 96);
        }

        if (this.selected != this.menuItems.length - 1) {
            g.drawImageAligned(15, 123, 124, 6, 7, -33, -28, 1);
        }

        g.setClipRect(0, 197, 45, 11);
        g.drawImage(18, 0, 197);
        g.drawImageAligned(18, 131, 197, 45, 11, 0, 0, 1);
        this.drawSoftKeys(g, "SELECT", "CONFIRM");
    }

    private void renderPauseMenu(ImageRenderer g) {
        int tileX;
        // Tiles image 19 in 32-pixel steps. Neither 176 nor 208 is a multiple of 32, so the last
        // column and row run past the edge.
        for (tileX = 0; tileX < 176; tileX += 32) {
            for (int tileY = 0; tileY < 208; tileY += 32) {
                g.drawImage(19, tileX, tileY);
            }
        }

        g.setClipRect(0, 197, 45, 11);
        g.drawImage(18, 0, 197);
        g.setClipRect(37, 119, 101, 17);
        g.drawImage(16, 37, 101);
        this.font.drawStringAnchored(g, 88, 104, "Paused", (byte) 1);
        this.font.drawStringAnchored(g, 88, 122, this.menuItems[this.selected], (byte) 1);
        if (this.selected != 0) {
            g.setClipRect(46, 124, 6, 7);
            g.drawImage(15, 13, 96);
        }

        if (this.selected != this.menuItems.length - 1) {
            g.drawImageAligned(15, 123, 124, 6, 7, -33, -28, 1);
        }

        // The right label is left out because handlePauseMenu... handleTitleKey has no -7 case.
        this.drawSoftKeys(g, "SELECT", null);
    }

    private void renderHighScores(ImageRenderer g) {
        g.drawImage(1, 0, 0);
        // The scores are indexed by the menuItems row, so this array must hold at least as many
        // entries as there are names, or indexing throws.
        short[] scores = this.assets.getHighScores();
        g.setClipRect(0, 0, 176, 208);
        g.setRgbColor(55, 82, 127);
        // Three rounded rectangles, each one pixel inside the one before, plus an outline inside
        // them form the score box.
        g.fillRoundRect(15, 94, 139, 64, 2, 2);
        g.setRgbColor(255, 255, 199);
        g.fillRoundRect(16, 95, 137, 62, 2, 2);
        g.setRgbColor(126, 241, 200);
        g.fillRoundRect(17, 96, 135, 60, 2, 2);
        g.setRgbColor(77, 182, 168);
        g.drawRect(18, 97, 132, 57);
        g.drawImageAligned(18, 131, 197, 45, 11, 0, 0, 1);
        // The heading is centred by halving the free space on each axis.
        this.font.drawString(g, (176 - this.font.stringWidth("High scores")) / 2, (208 - this.font.getHeight()) / 2, "High scores");

        for (int row = 0; row < this.menuItems.length; ++row) {
            // Rows are 8 pixels apart starting at y 110. Names sit at x 33 and scores at x 97.
            this.smallFont.drawString(g, 33, 110 + 8 * row, this.menuItems[row]);
            this.smallFont.drawString(g, 97, 110 + 8 * row, "" + scores[row]);
        }

        this.drawSoftKeys(g, null, "BACK");
    }

    private void renderInfo(ImageRenderer g) {
        g.drawImage(1, 0, 0);
        g.setClipRect(0, 0, 176, 19);
        // Draws image 16 shifted up 35 pixels and clipped to the top 19 rows, forming the header
        // band.
        g.drawImage(16, 0, -35);
        // States 8 and 9 share this method. The heading follows currentState, and any value other
        // than 8 shows "About".
        if (this.gameState.currentState == 8) {
            this.font.drawStringAnchored(g, 88, 2, "Instructions", (byte) 1);
        } else {
            this.font.drawStringAnchored(g, 88, 2, "About", (byte) 1);
        }

        this.drawPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        this.drawScrollList(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        g.drawImageAligned(18, 131, 197, 45, 11, 0, 0, 1);
        this.drawSoftKeys(g, null, "BACK");
    }

    private void renderAbout(ImageRenderer g) {
        this.renderInfo(g);
    }

    private void drawScrollList(ImageRenderer g, int x, int y, int width, int height) {
        // Draws at most pageLines lines from selected onward, stopping early at the end of the
        // text. Lines are the font height plus one pixel apart, starting 4 pixels inside the
        // panel.
        for (int line = this.selected; line < this.selected + this.pageLines && line < this.menuItems.length; ++line) {
            this.smallFont.drawString(g, x + 4, y + 4 + (line - this.selected) * (this.smallFont.getHeight() + 1), this.menuItems[line]);
        }

        // The down marker shows while a later starting line exists, which is the same bound
        // handleInfoKey uses. For example, 30 lines at 19 per page allow selected to range from 0
        // to 11.
        if (this.selected < this.menuItems.length - this.pageLines) {
            g.drawImageAligned(15, x + width - 10, y + height - 10, 5, 3, 0, -30, 2);
        }

        if (this.selected != 0) {
            g.setClipRect(x + width - 10, y + 5, 5, 3);
            g.drawImage(15, x + width - 10, y + 5 - 30);
        }

    }

    /**
     * Fills the whole rectangle with the frame colour, then fills again one pixel in, leaving a
     * one-pixel border.
     */
    private void drawPanel(ImageRenderer g, int x, int y, int width, int height) {
        g.setRgbColor(55, 82, 127);
        g.fillRect(x, y, width, height);
        g.setRgbColor(126, 241, 200);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * A null label is skipped. The left label starts at x 4 and the right one is anchored at x
     * 154, both two pixels above the bottom edge.
     */
    private void drawSoftKeys(ImageRenderer g, String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            this.titleFont.drawString(g, 4, 208 - this.titleFont.getHeight() - 2, leftLabel);
        }

        if (rightLabel != null) {
            this.titleFont.drawStringAnchored(g, 154, 208 - this.titleFont.getHeight() - 2, rightLabel, (byte) 1);
        }

    }


    /**
     * Marks the key released whatever key is passed, which stops the repeat in update.
     */
    public final void clearKey(int key) {
        pendingKey = -9999;
    }

    /**
     * Every key is recorded for repeat before dispatch, even in states where update never repeats
     * it.
     */
    public final void onKey(int key) {
        pendingKey = key;
        keyTimer = 5;
        switch (this.gameState.getState()) {
            case 0:
                this.handleSoundPromptKey(key);
                return;
            case 1:
                return;
            // In state 2 any key opens the main menu. In state 1 keys are ignored.
            case 2:
                this.gameState.setState((byte) 3);
                return;
            case 3:
                this.handleMenuKey(key);
                return;
            case 4:
            case 5:
                this.handleSoundSettingKey(key);
                return;
            case 6:
                this.handleTitleKey(key);
                return;
            case 7:
            case 8:
            case 9:
                this.handleInfoKey(key);
                return;
        }
    }

    /**
     * Key -7 answers no and -6 answers yes, and both go on to the backdrop in state 1. Other keys
     * are ignored.
     */
    private void handleSoundPromptKey(int key) {
        switch (key) {
            case -7:
                SoundManager.setSoundEnabled(false);
                this.gameState.setState((byte) 1);
                return;
            case -6:
                SoundManager.setSoundEnabled(true);
                this.gameState.setState((byte) 1);
            default:
                return;
        }
    }

    /**
     * Key -7 quits, and -6, -5 and 53 pick the highlighted item by its exact label, so these
     * strings must match loadMenuItems. Keys -3 and 52 step back, and -4 and 54 step forward,
     * stopping at either end.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case -7:
                this.gameState.quit();
                return;
            case -6:
            case -5:
            case 53:
                String item;
                if ((item = this.menuItems[this.selected]).equals("Resume game")) {
                    // Sets start mode 2 for "Resume game", 0 for "New game" and 3 for "Continue",
                    // each before moving to state 11.
                    this.gameState.setStartMode((byte) 2);
                    SoundManager.stopAll();
                    this.gameState.setState((byte) 11);
                    return;
                }

                if (item.equals("New game")) {
                    this.gameState.setStartMode((byte) 0);
                    this.gameState.setState((byte) 11);
                    return;
                }

                if (item.equals("Continue")) {
                    this.gameState.setStartMode((byte) 3);
                    SoundManager.stopAll();
                    this.gameState.setState((byte) 11);
                    return;
                }

                if (item.equals("High scores")) {
                    this.gameState.setState((byte) 7);
                    return;
                }

                if (item.equals("Setting")) {
                    this.gameState.setState((byte) 4);
                    return;
                }

                if (item.equals("Instructions")) {
                    this.gameState.setState((byte) 8);
                    return;
                }

                if (item.equals("About")) {
                    this.gameState.setState((byte) 9);
                    return;
                }

                return;
            case -4:
            case 54:
                if (this.selected < this.menuItems.length - 1) {
                    ++this.selected;
                    return;
                }
                break;
            case -3:
            case 52:
                if (this.selected > 0) {
                    --this.selected;
                    return;
                }
                break;
            default:
                return;
        }

    }

    /**
     * The fire keys only flip the label, and -7 applies it. wasEnabled is read before any change,
     * so the music starts only when sound goes from off to on.
     */
    private void handleSoundSettingKey(int key) {
        switch (key) {
            case -7:
                boolean wasEnabled;
                if (!(wasEnabled = SoundManager.isSoundEnabled()) && this.menuItems[0].endsWith(" ON")) {
                    SoundManager.setSoundEnabled(true);
                } else if (wasEnabled && this.menuItems[0].endsWith(" OFF")) {
                    SoundManager.setSoundEnabled(false);
                }

                // From the main menu's settings (state 4) this returns to the menu, starting the
                // music if sound was just enabled. From the pause settings (state 5) it returns
                // silently to the pause menu.
                switch (this.gameState.getState()) {
                    case 4:
                        if (!wasEnabled && this.menuItems[0].endsWith(" ON")) {
                            SoundManager.playSound(0, true);
                        }

                        this.gameState.setState((byte) 3);
                        return;
                    case 5:
                        this.gameState.setState((byte) 6);
                    default:
                        return;
                }
            case -6:
            case -5:
            case 53:
                // Flips by the current suffix, so two presses bring back the starting label, and
                // sound is unchanged until -7.
                if (this.selected == 0) {
                    if (this.menuItems[0].endsWith(" OFF")) {
                        this.menuItems[0] = "Sound ON";
                    } else {
                        this.menuItems[0] = "Sound OFF";
                    }
                }
                break;
            case -4:
            case 54:
                if (this.selected < this.menuItems.length - 1) {
                    ++this.selected;
                    return;
                }
                break;
            case -3:
            case 52:
                if (this.selected > 0) {
                    --this.selected;
                    return;
                }
                break;
            default:
        }

    }

    /**
     * Handles the pause menu in state 6. There is no -7 case, so only choosing an item leaves it.
     */
    private void handleTitleKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case 53:
                String item;
                if ((item = this.menuItems[this.selected]).equals("Resume game")) {
                    this.gameState.setStartMode((byte) 2);
                    SoundManager.stopAll();
                    this.gameState.setState((byte) 11);
                    return;
                }

                if (item.equals("Setting")) {
                    this.gameState.setState((byte) 5);
                    return;
                }

                // Sets start mode 1, restarts the looping music and goes back to the main menu.
                if (item.equals("Back to title")) {
                    this.gameState.setStartMode((byte) 1);
                    SoundManager.playSound(0, true);
                    this.gameState.setState((byte) 3);
                    return;
                }

                return;
            case -4:
            case 54:
                if (this.selected < this.menuItems.length - 1) {
                    ++this.selected;
                    return;
                }
                break;
            case -3:
            case 52:
                if (this.selected > 0) {
                    --this.selected;
                    return;
                }
                break;
            default:
                return;
        }

    }

    private void handleInfoKey(int key) {
        switch (key) {
            case -7:
                this.gameState.setState((byte) 3);
                return;
            case -2:
            case 56:
                // Stops at length - pageLines so the last page stays full. A text with no more
                // lines than one page gives a bound of zero or less and never scrolls.
                if (this.selected < this.menuItems.length - this.pageLines) {
                    ++this.selected;
                    return;
                }
                break;
            case -1:
            case 50:
                if (selected > 0) {
                    --selected;
                    return;
                }
                break;
            default:
                return;
        }

    }
}
