/**
 * The level map on LevelLoader.tiles (index y * width + x) and the player's moves on it.
 *
 * Tile numbers (bits 6 and 7 are flags; the renderer draws tile & 63):
 *   1 diamond, 2 brick, 3 earth, 4 rock, 5 curved wall, 6 space, 0x16 safe, 0x18 key,
 *   0x1B egg, 0x1E start and the player's marker, 0x1F space at load, 35..46 the player's
 *   frames, 48 and 49 the monster's frames, 53 the border. FALLING marks a rock or egg that
 *   moved on the last update.
 */
class TileMap {
    static final int DIAMOND = 1, BRICK = 2, EARTH = 3, ROCK = 4, CURVE = 5, SPACE = 6;
    static final int SAFE = 0x16, KEY = 0x18, EGG = 0x1B, PLAYER = 0x1E, MONSTER = 48, BORDER = 53;
    static final int FALLING = 0x40;

    static int getTile(int x, int y) {
        if (LevelLoader.tiles == null || x < 0 || y < 0 || x >= LevelLoader.width || y >= LevelLoader.height) {
            return BORDER;
        }
        return LevelLoader.tiles[y * LevelLoader.width + x] & 0xFF;
    }

    static void setTile(int x, int y, int tile) {
        if (LevelLoader.tiles != null && x >= 0 && y >= 0 && x < LevelLoader.width && y < LevelLoader.height) {
            LevelLoader.tiles[y * LevelLoader.width + x] = (byte) tile;
        }
    }

    /** Refuses the move in playerDirection (sets it to 0), or allows it, pushing a rock or egg sideways. */
    static void checkMove() {
        int dx = Actor.dx(GameState.playerDirection);
        int dy = Actor.dy(GameState.playerDirection);
        int x = GameState.playerTileX + dx;
        int y = GameState.playerTileY + dy;
        int tile = getTile(x, y) & 63;
        if (tile == EARTH || tile == SPACE || tile == DIAMOND || tile == KEY) {
            return;
        }
        // A rock or egg goes sideways into empty space; a pushed egg hatches when it comes to rest.
        if ((tile == ROCK || tile == EGG) && dx != 0
                && getTile(x + dx, y) == SPACE && Actor.at(x + dx, y) == null) {
            setTile(x + dx, y, tile | FALLING);
            setTile(x, y, SPACE);
            return;
        }
        GameState.playerDirection = 0;
    }

    /** Ends a move: the player takes the target tile and what was on it. */
    static void completeMove() {
        setTile(GameState.playerTileX, GameState.playerTileY, SPACE);
        GameState.playerTileX = GameState.targetTileX;
        GameState.playerTileY = GameState.targetTileY;
        int tile = getTile(GameState.playerTileX, GameState.playerTileY) & 63;
        if (tile == DIAMOND) {
            GameState.diamondCount--;
            GameState.score += 10;
        }
        if (tile == KEY) {
            for (int i = 0; i < LevelLoader.cellCount; i++) {
                if (LevelLoader.tiles[i] == SAFE) {
                    LevelLoader.tiles[i] = DIAMOND;
                }
            }
        }
        setTile(GameState.playerTileX, GameState.playerTileY, PLAYER);
        Movement.checkLevelComplete();
    }
}
