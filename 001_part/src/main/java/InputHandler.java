class InputHandler {
    private static void triggerState(int state) {
        // Value 2 in keyBits is the just-pressed flag, cleared after every tick; handlers that
        // test for any nonzero value treat the key as held.
        if ((KeyStateStore.keyBits[4] & 2) != 0) {
            StateMachine.setPendingState(state);
        }
    }

    /** Read the vertical key to decrement/increment the cursor, crop to [min,max] */
    private static void clampOption(int min, int max) {
        int delta = 0;
        // If both are pressed DOWN wins, being checked second. The cursor moves one step per
        // press.
        if ((KeyStateStore.keyBits[0] & 2) != 0) {  // Press the UP button..
            delta = -1;
        }
        if ((KeyStateStore.keyBits[1] & 2) != 0) {   // Press the DOWN button.
            delta = 1;
        }
        GameState.menuSelection += delta;
        if (GameState.menuSelection < min) {
            GameState.menuSelection = (byte) min;
        } else if (GameState.menuSelection > max) {
            GameState.menuSelection = (byte) max;
        }
    }

    private static void menuInput() {
        clampOption(0, 3);
        if ((KeyStateStore.keyBits[4] & 2) != 0) {  // Fire pressed
            switch (GameState.menuSelection) {
                case 1:
                    StateMachine.setPendingState(7);
                    return;
                case 2:
                    StateMachine.setPendingState(13);
                    return;
                case 3:  // Quit
                    StateMachine.setPendingState(66);
                    return;
                default:  // Select level
                    StateMachine.setPendingState(6);
                    return;
            }
        }
    }

    private static void levelCompleteInput() {   // Level complete screen
        // Fire is ignored for the first 50 ticks (0.5 s) on this screen.
        if (GameState.tickCount < 50) {
            return;
        }
        if ((KeyStateStore.keyBits[4] & 2) != 0 ) {  // Fire pressed
            Movement.advanceLevel();
        }
    }

    private static void statusInput() {   // Status screen
        clampOption(0, 3);
        if ((KeyStateStore.keyBits[4] & 2) != 0) {  // Fire pressed
            switch (GameState.menuSelection) {
                case 0: {   // Back to the main menu
                    StateMachine.setPendingState(0);
                    return;
                }
                case 1:  // Return to the game and start the death animation
                    // Switches to the game at once with no fade. setupState is skipped, so
                    // tickCount and menuSelection keep their values; deathTimer 1 makes movePlayer
                    // run the death animation.
                    StateMachine.leaveState();
                    GameState.screenState = 4;
                    StateMachine.updateScreenImage();
                    GameState.deathTimer = 1;
                    return;
                case 2:
                    StateMachine.setPendingState(4);  // Continue
                    return;
                case 3:
                    StateMachine.setPendingState(5);  // Map
                    return;
                default:
                    return;
            }
        }
    }

    /** Map screen: free scroll; fire returns to the game. */
    private static void mapInput() {
        int step =2;  // pan rate per tick
        // Held keys pan every tick, unlike menus, which step once per press.
        if (KeyStateStore.keyBits[0] != 0) {
            GameState.screenOffsetY -= step;
        }
        if (KeyStateStore.keyBits[1] != 0) {
            GameState.screenOffsetY += step;
        }
        if (KeyStateStore.keyBits[2] != 0) {
            GameState.screenOffsetX -= step;
        }
        if (KeyStateStore.keyBits[3] != 0) {
            GameState.screenOffsetX += step;
        }
        if ((KeyStateStore.keyBits[4] & 2) != 0) {  // Fire pressed
            StateMachine.setPendingState(4);  // Back to the game
        }
    }

    private static void practiceInput() {
        // Options 0 to 3 start practice levels -4 to -1; option 4 returns to the main menu.
        clampOption(0, 4);
        if ((KeyStateStore.keyBits[4] & 2) != 0) {
            if (GameState.menuSelection == 4) {
                StateMachine.setPendingState(0);
                return;
            }
            startLevel(GameState.menuSelection - 4);
        }
    }

    /** Splash screen: leaves on fire or after 200 ticks. */
    private static void splashInput() {
        if ((KeyStateStore.keyBits[4] & 2) != 0) {
            StateMachine.setPendingState(0);
        }
        if (GameState.tickCount >= 200) {
            StateMachine.setPendingState(0);
        }
    }

    /** Starts a new game at the given level. */
    private static void startLevel(int level) {
        // Score and lives are reset only when a game starts, so they carry across level loads.
        GameState.score = 0;
        GameState.livesLeft = 4;  // Reset lives to start value.
        GameState.nextLevel = (byte) level;
        StateMachine.setPendingState(65);
    }

    private static void selectInput() {
        byte maxLevel = GameState.maxProgress;
        if (maxLevel > GameState.lastLevel) {
            maxLevel = GameState.lastLevel;
        }
        // The range one past each end lets the cursor wrap: UP at 0 goes to maxLevel, DOWN at
        // maxLevel goes to 0; e.g. maxProgress 3 and UP at 0 gives 3.
        clampOption(-1, 1+maxLevel);
        if (GameState.menuSelection < 0) {
            GameState.menuSelection = maxLevel;
        }
        if (GameState.menuSelection > maxLevel) {
            GameState.menuSelection = 0;
        }
        if ((KeyStateStore.keyBits[4] & 2) != 0) {
            startLevel(GameState.menuSelection);
        }
    }

    /** Vertical scroll by 2 px per tick. */
    private static void creditsInput() {
        int step = 2;
        if (KeyStateStore.keyBits[0] != 0) {
            GameState.screenOffsetY -= step;
        }
        if (KeyStateStore.keyBits[1] != 0) {
            GameState.screenOffsetY += step;
        }
        triggerState(0);
    }

    private static void endingInput() {
        // Fire is ignored for 200 ticks (2 s). level is reset to 0 before the record check in
        // state 67.
        if (GameState.tickCount < 200) {
            return;
        }
        if ((KeyStateStore.keyBits[4] & 2) != 0) {
            GameState.level = 0;
            StateMachine.setPendingState(67);
        }
    }

    /** Poll the key events posted this frame and dispatch them across the mode-dependent handlers. */
    static void updateState() {
        // Handlers run only once fade-in has started; during fade-out only tickFade and the key
        // clearing run. The game moves only at full brightness.
        if (GameState.fadingIn) {
            switch (GameState.screenState) {
                case 0:  // Main menu
                    menuInput();
                    break;
                case 1:  // Status
                    statusInput();
                    break;
                case 2:   // Level complete
                    levelCompleteInput();
                    break;
                case 4:  // Game
                    if (GameState.fadeLevel >= 256) {
                        Movement.movePlayer();
                    }
                    break;
                case 5:  // Map
                    mapInput();
                    break;
                case 6:  // Select level
                    selectInput();
                    break;
                case 7:  // Practice
                    practiceInput();
                    break;
                case 8:  // Splash
                    splashInput();
                    break;
                case 9:  // Died
                    triggerState(4);
                    break;
                case 12:  // Practice level intro
                    triggerState(4);
                    break;
                case 13:
                    creditsInput();
                    break;
                case 14:  // Ending
                    endingInput();
                    break;
                case 0x11:
                    triggerState(0);
                    break;
                default:
                    triggerState(0);
                    break;
            }
        }
        // Runs after the handlers, so a state requested this tick starts fading out at once.
        StateMachine.tickFade();
        for (int i = 0; i < 5; i++) {
            KeyStateStore.keyBits[i] &= -3;  // Clear the JUST-PRESSED bit; consume the keypress for this tick.
        }
        // Counts ticks since setupState last reset it.
        GameState.tickCount++;
    }
}
