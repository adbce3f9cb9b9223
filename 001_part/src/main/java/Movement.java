class Movement {
	
	// Player animation frames for vertical, rightward and leftward moves
	static final byte[] walkFrames = {45,45,46,46,45,45,46,46};
	static final byte[] rightFrames = {37,37,38,39,40,40,39,38};
	static final byte[] leftFrames = {44,44,43,42,41,41,42,43};
	
    static final byte[] idleFrames = { 0x23, 0x1e, 0x24, 0x1e };  // Death and idle animation

    static void resetPlayer() {
        GameState.playerTileX = GameState.targetTileX = LevelLoader.startX;
        GameState.playerTileY = GameState.targetTileY = LevelLoader.startY;
        GameState.playerDirection = 0;
        GameState.moveCounter = 0;
        GameState.animPhase = 0;
        // Marks the start tile with 0x1e so removePlayerMarker can find and clear it later.
        TileMap.setTile(GameState.playerTileX, GameState.playerTileY, TileMap.PLAYER);
        GameState.frameIndex = TileMap.PLAYER;
        GameState.deathTimer = GameState.idleCounter = 0;
    }

    /** Removes the player marker from the map. */
    static void removePlayerMarker() {
        if (TileMap.getTile(GameState.playerTileX, GameState.playerTileY) == TileMap.PLAYER) {
            TileMap.setTile(GameState.playerTileX, GameState.playerTileY, TileMap.SPACE);
        }
    }

    /** Death animation; when it ends the player loses a life. */
    private static void deathAnimation() {
        // Frames cycle each tick up to deathTimer 64, then frame 6 shows until 128, when state 64
        // costs a life; about 1.3 s at 10 ms per tick.
        GameState.frameIndex = idleFrames[GameState.deathTimer & 3];
        if (GameState.deathTimer > 64) {
            GameState.frameIndex = 6;
        }
        GameState.deathTimer++;
        if (GameState.deathTimer >= 128) {
            StateMachine.setPendingState(64);
        }
    }

    private static void steerPlayer() {
        // Steering is checked every 4th tick and only while no move is running; the first nonzero
        // of keyBits 0 to 3 gives direction 1 to 4.
        if (GameState.frameStep != 0) {
            return;
        }
        if (GameState.playerDirection == 0) {
            for (int i = 0; i < 4; i++) {
                if (KeyStateStore.keyBits[i] != 0) {
                    GameState.playerDirection = (byte) (i + 1);
                    break;
                }
            }
            if (GameState.playerDirection != 0) {
                TileMap.checkMove();
                // The target tile is set only if playerDirection is still nonzero after checkMove.
                if (GameState.playerDirection != 0) {
                    GameState.targetTileX = GameState.playerTileX;
                    GameState.targetTileY = GameState.playerTileY;
                    switch (GameState.playerDirection) {
                        case 1:
                            GameState.targetTileY--;
                            return;
                        case 2:
                            GameState.targetTileY++;
                            return;
                        case 3:
                            GameState.targetTileX--;
                            return;
                        case 4:
                            GameState.targetTileX++;
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    private static void animatePlayer() {
        if (GameState.playerDirection != 0) {
            GameState.idleCounter = 0;
            // A move lasts 16 ticks. As 16 is a multiple of the 4-tick steering cycle, the next
            // check falls on the tick after a move ends, so a held key moves without pause.
            GameState.moveCounter++;
            GameState.animPhase++;
            GameState.animPhase &= 0x3f;
            // animPhase wraps at 64, so the offset is animPhase / 8 in 0..7, e.g. phase 19 gives
            // 2.
            int frameOffset = (GameState.animPhase >> 3) & 7;
            switch (GameState.playerDirection) {
                case 1:
                case 2:
                    GameState.frameIndex = walkFrames[frameOffset];
                    break;
                case 3:
                    GameState.frameIndex = leftFrames[frameOffset];
                    break;
                case 4:
                    GameState.frameIndex = rightFrames[frameOffset];
                    break;
            }
            if (GameState.moveCounter >= 16) {
                TileMap.completeMove();
                GameState.playerDirection = 0;
                GameState.moveCounter = 0;
            }
        }
    }

    /** After a long idle spell, cycles the idle animation. */
    private static void idleAnimation() {
        // Reset by animatePlayer while moving. From 512 on it stays within 512..767, so it never
        // overflows, and the frame changes every 64 ticks.
        GameState.idleCounter++;
        if (GameState.idleCounter >= 0x200) {
            GameState.idleCounter &= 0xff;
            GameState.idleCounter |= 0x200;
            GameState.frameIndex = idleFrames[(GameState.idleCounter >> 6) & 3];
        }
    }

    /** Finishes the level once no diamonds or monsters remain. */
    static void checkLevelComplete() {
        // Practice levels skip progress and saving and go straight on; a normal level raises
        // maxProgress to level + 1, the highest choice on the select screen.
        if (GameState.diamondCount <= 0 && GameState.monsterCount <= 0) {
            if (GameState.level < 0) {
                advanceLevel();
                return;
            }
            if (GameState.maxProgress < GameState.level + 1) {
                GameState.maxProgress = (byte) (GameState.level + 1);
            }
            KeyStateStore.saveRecord();
            StateMachine.setPendingState(2);
        }
    }

    /** One game tick: plays the death animation, or moves the player and the
     * actors; fire opens the status screen. */
    static void movePlayer() {
        // A nonzero deathTimer means the death animation is running and nothing else moves.
        if (GameState.deathTimer > 0) {
            deathAnimation();
            return;
        }
        // Enemies update on the same 4th tick as steering.
        if (GameState.frameStep == 0) {
            Enemies.update();
        }
        steerPlayer();
        animatePlayer();
        idleAnimation();
        Actor.updateAll();
        if ((KeyStateStore.keyBits[4] & 2) != 0) {
            StateMachine.setPendingState(1);
        }
        // frameStep cycles 0..3.
        GameState.frameStep++;
        GameState.frameStep &= 3;
        GameState.frameTicks++;
    }

    /** Moves on to the next level, or to the ending after the last one. */
    static void advanceLevel() {
        // From practice level -1, level + 1 is 0, so the last practice level leads into level 0.
        if (GameState.level >= GameState.lastLevel) {
            StateMachine.setPendingState(14);  // Ending
            return;
        }
        GameState.nextLevel = (byte) (GameState.level + 1);
        StateMachine.setPendingState(65);  // Load the next level
    }
}
