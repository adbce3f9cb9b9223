class GameState {
    static byte maxProgress, screenState;
    static int highScore;
    static int fadeLevel;
    static boolean fadingIn;
    static byte nextState, spareCounter, level, nextLevel;
    /** Highest level index. */
    static byte lastLevel;
    static byte menuSelection, savedSelection;
    static int colourMask;
	static byte frameStep;      // Current step in cycle
    static int keyCount;
    static Actor[] actors;                // Actor entries
    static byte monsterCount;
    static int deathTimer, livesLeft, score, diamondCount;
    static int playerTileX, playerTileY, targetTileX, targetTileY;  // player tile position and tile being moved to
    static byte playerDirection, moveCounter, animPhase, frameIndex;
    static int idleCounter;
    static int screenOffsetX, screenOffsetY;
    static int frameTicks;      // Game frames since the level was loaded
    static int tickCount;       // Ticks since the current screen was entered

    /**
     * Returns 0 after setup. The splash screen is only scheduled here; the first tickFade enters
     * it because fadeLevel starts at 0.
     */
    static int init() {
        // Four actor slots, each filled with a new Actor so no entry is null.
        actors = new Actor[4];
        if (actors == null) {
            return 1;
        }
        for (int i = 0; i < 4; i++) {
            actors[i] = new Actor();
        }
		// These key bytes must be set before LevelLoader.initNames, which descrambles the archive
		// header with them.
		LevelLoader.scrambleKey[6] = 0x3C;
		LevelLoader.scrambleKey[7] = 1;

        LevelLoader.scrambleKey[0] = 2;
        Sprites.init();
        LevelLoader.initNames();
        GameRenderer.createBuffers();

        StateMachine.setPendingState(8);  // First screen is splash screen
        return 0;
    }

    static void release() {
        LevelLoader.clear();
        actors = null;
    }
}
