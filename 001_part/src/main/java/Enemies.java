/** Falling rocks and eggs, run every 4th tick before the player steers. */
class Enemies {

    /** Repton holds his own tile and, while moving, the tile he is moving to. */
    private static boolean isPlayer(int x, int y) {
        return (x == GameState.playerTileX && y == GameState.playerTileY)
                || (x == GameState.targetTileX && y == GameState.targetTileY);
    }

    /** Space a rock can enter (crushing any monster there); an egg needs it free of monsters too. */
    private static boolean isOpen(int x, int y, int tile) {
        return TileMap.getTile(x, y) == TileMap.SPACE && !isPlayer(x, y)
                && (tile == TileMap.ROCK || Actor.at(x, y) == null);
    }

    private static boolean isRound(int tile) {
        tile &= 63;
        return tile == TileMap.ROCK || tile == TileMap.EGG || tile == TileMap.CURVE;
    }

    private static void moveTo(int x, int y, int nx, int ny, int tile) {
        TileMap.setTile(x, y, TileMap.SPACE);
        TileMap.setTile(nx, ny, tile | TileMap.FALLING);
        Actor monster = Actor.at(nx, ny);
        if (monster != null) {
            monster.flatten();
        }
    }

    static void update() {
        // Bottom row first, so a rock moves at most one row per update.
        for (int y = LevelLoader.height - 1; y >= 0; y--) {
            for (int x = 0; x < LevelLoader.width; x++) {
                int value = TileMap.getTile(x, y);
                int tile = value & 63;
                if (tile != TileMap.ROCK && tile != TileMap.EGG) {
                    continue;
                }
                boolean falling = (value & TileMap.FALLING) != 0;
                int below = TileMap.getTile(x, y + 1);
                if (isOpen(x, y + 1, tile)) {
                    moveTo(x, y, x, y + 1, tile);
                } else if (isRound(below) && isOpen(x - 1, y, tile) && isOpen(x - 1, y + 1, tile)) {
                    moveTo(x, y, x - 1, y + 1, tile);
                } else if (isRound(below) && isOpen(x + 1, y, tile) && isOpen(x + 1, y + 1, tile)) {
                    moveTo(x, y, x + 1, y + 1, tile);
                } else if (falling) {
                    // It has landed.
                    if (isPlayer(x, y + 1)) {
                        GameState.deathTimer = 1;
                    }
                    if (tile == TileMap.ROCK) {
                        TileMap.setTile(x, y, tile);
                    } else if (Actor.hatch(x, y)) {
                        TileMap.setTile(x, y, TileMap.SPACE);
                    }
                }
            }
        }
    }
}
