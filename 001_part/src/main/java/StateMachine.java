import java.io.IOException;

import javax.microedition.lcdui.Image;

class StateMachine {
    static int updateScreenImage() {
        String screenName = null;
        // Reads the already-updated screenState. States not listed, such as 4 and 12, leave
        // Sprites.image null.
        switch (GameState.screenState) {
            case 0:  // Main menu
                screenName = "mainR";
                break;
            case 0x01:  // Status
                screenName = "statusR";
                break;
            case 0x02:  // Complete
                screenName = "finish";
                break;
            case 5:  // Map
                GameRenderer.redrawBuffer();
                break;
            case 6:  // Select level
                screenName = "select";
                break;
            case 7:  // Practice
                screenName = "pracR";
                break;
            case 8:  // Splash screen: screen after boot
                screenName = "splash";
                break;
            case 9:  // Died
                screenName = "died";
                break;
            case 10:  // Game over
            case 11:  // Game over with a new record
                screenName = "gameover";
                break;
            case 0xe:  // Ending
                Sprites.loadResources();
                break;
        }
        // A failed image load is ignored, leaving Sprites.image null as leaveState left it.
        if (screenName != null) {
            try {
                Sprites.image = Image.createImage("/data/" + screenName + ".png");
            } catch (IOException ex) {
            }
        }
        return 0;
    }

    /** Leave previous state */
    static void leaveState() {
        switch (GameState.screenState) {
            case 0:
                GameState.savedSelection = GameState.menuSelection;
                break;
            case 0xe:
                Sprites.releaseResources();
                break;
        }
        Sprites.image = null;
    }

    /** Reset timer or offset for the current state */
    static void setupState() {
        // tickCount restarts so screen delays such as 50 or 200 ticks count from entry.
        GameState.tickCount = 0;
        GameState.menuSelection = 0;
        if (GameState.screenState == 0) {
            // Revert to the saved menu selection.
            // This restores the chosen option when returning to the screen.
            GameState.menuSelection = GameState.savedSelection;
        }
        if (GameState.screenState == 1) {
            // Default to the third menu item when entering STATUS.
            GameState.menuSelection = 2;
        }
        if (GameState.screenState == 5) {
            // Centre the map scroll offsets on the player's tile.
            GameState.screenOffsetX = GameState.playerTileX * 6 + 3;
            GameState.screenOffsetY = GameState.playerTileY * 6 + 3;
        }
        if (GameState.screenState == 6) {
            // Set the selection cursor to the current level.
            GameState.menuSelection = GameState.level;
            // Practice levels are negative, so the cursor falls back to 0.
            if (GameState.menuSelection < 0) {
                GameState.menuSelection = 0;
            }
        }
        if (GameState.screenState == 0xd) {
            // Reset the vertical scroll offset.
            GameState.screenOffsetY = 0;
        }
    }

    static void handleState() {
        // States 64 and up are actions, not screens. Each resolves here to a screen state before
        // the image is picked, and 64 may fall through to 67 in the same call.
        if (GameState.screenState >= 64) {
            if (GameState.screenState == 64) {
                // Lose a life and restart the level, or end the game
                Movement.removePlayerMarker();
                // With 4 starting lives, the fourth death leads to 67.
                --GameState.livesLeft;
                if (GameState.livesLeft > 0) {
                    Movement.resetPlayer();
                    GameState.screenState = 9;
                } else {
                    GameState.screenState = 67;
                }
            }
            if (GameState.screenState == 65) {
                GameState.level = GameState.nextLevel;
                LevelLoader.load();
                GameState.screenState = 4;
                // Negative levels are practice levels and get screen 12 instead of the game.
                if (GameState.level < 0) {
                    GameState.screenState = 12;
                }
            }
            if (GameState.screenState == 66) {
                Game.app.destroyApp(true);  // Quit
            }
            if (GameState.screenState == 67) {
                // Save the record
                if (GameState.score > GameState.highScore) {
                    GameState.highScore = GameState.score;
                    KeyStateStore.saveRecord();
                    GameState.screenState = 11;
                } else {
                    GameState.screenState = 10;
                }
            }
        }
    }

    static void advance() {
        // Order matters: leaveState needs the old screenState, handleState may replace the new
        // one, and image and setup then use the final state.
        leaveState();
        GameState.screenState = GameState.nextState;
        handleState();
        updateScreenImage();
        setupState();
    }

    /** State of show screen, with fade. */
    static void tickFade() {
        // fadeLevel moves 8 per tick within 0..256, so a full fade takes 32 ticks each way. The
        // pending state is entered when fade-out reaches 0.
        if (GameState.fadingIn) {
            GameState.fadeLevel += 8;
        } else {
            if (GameState.fadeLevel <= 0) {
                advance();
                GameState.fadeLevel = 0;
                GameState.fadingIn = true;
            }
            GameState.fadeLevel -= 8;
        }
        // Clamp to [0, 256]
        if (GameState.fadeLevel <= 0) {
            GameState.fadeLevel = 0;
        }
        if (GameState.fadeLevel >= 256) {
            GameState.fadeLevel = 256;
        }
    }

    /** Schedule a state change; it takes effect once the screen has faded out. */
    static void setPendingState(int state) {
        // Only records the target; a second call before the fade-out ends replaces it.
        GameState.nextState = (byte) state;
        GameState.fadingIn = false;
    }
}
