/** A monster slot: hatched from an egg, it steps towards Repton through space. */
class Actor {
    int x, y;
    int direction;   // 1 up, 2 down, 3 left, 4 right
    int moveOffset;  // 0..15, in 1/16 tile towards direction
    int frame;       // largeTiles index
    int state;       // below 32 inactive

    static void resetAll() {
        for (int i = 0; i < 4; i++) {
            GameState.actors[i].state = 0;
        }
    }

    /** The live monster on or moving into the tile, or null. */
    static Actor at(int x, int y) {
        for (int i = 0; i < 4; i++) {
            Actor a = GameState.actors[i];
            if (a.state >= 32 && ((a.x == x && a.y == y) || (a.x + dx(a.direction) == x && a.y + dy(a.direction) == y))) {
                return a;
            }
        }
        return null;
    }

    /** Puts a monster into a free slot; false when all four are in use. */
    static boolean hatch(int x, int y) {
        for (int i = 0; i < 4; i++) {
            Actor a = GameState.actors[i];
            if (a.state < 32) {
                a.x = x;
                a.y = y;
                a.direction = 0;
                a.moveOffset = 0;
                a.frame = TileMap.MONSTER;
                a.state = 32;
                return true;
            }
        }
        return false;
    }

    void flatten() {
        state = 0;
        GameState.monsterCount--;
        GameState.score += 50;
        Movement.checkLevelComplete();
    }

    /** The step of a direction (1 up, 2 down, 3 left, 4 right) across and down. */
    static int dx(int direction) {
        return direction == 3 ? -1 : direction == 4 ? 1 : 0;
    }

    static int dy(int direction) {
        return direction == 1 ? -1 : direction == 2 ? 1 : 0;
    }

    /** A monster may step into space or into Repton's tile. */
    private static boolean canEnter(int x, int y) {
        int tile = TileMap.getTile(x, y);
        return (tile == TileMap.SPACE || tile == TileMap.PLAYER) && at(x, y) == null;
    }

    private void chooseDirection() {
        int h = GameState.playerTileX > x ? 4 : GameState.playerTileX < x ? 3 : 0;
        int v = GameState.playerTileY > y ? 2 : GameState.playerTileY < y ? 1 : 0;
        if (h != 0 && !canEnter(x + dx(h), y)) {
            h = 0;
        }
        if (v != 0 && !canEnter(x, y + dy(v))) {
            v = 0;
        }
        direction = h == 0 ? v : v == 0 ? h : (Game.random() & 1) == 0 ? h : v;
    }

    private void update() {
        if (moveOffset == 0) {
            direction = 0;
            chooseDirection();
        }
        // Half Repton's speed: one step every other tick.
        if (direction != 0 && (GameState.frameTicks & 1) == 0) {
            moveOffset++;
            if (moveOffset >= 16) {
                x += dx(direction);
                y += dy(direction);
                moveOffset = 0;
            }
        }
        frame = TileMap.MONSTER + ((GameState.frameTicks >> 3) & 1);
        // Contact: the two overlap anywhere.
        int px = GameState.playerTileX * 16 + dx(GameState.playerDirection) * GameState.moveCounter;
        int py = GameState.playerTileY * 16 + dy(GameState.playerDirection) * GameState.moveCounter;
        int mx = x * 16 + dx(direction) * moveOffset;
        int my = y * 16 + dy(direction) * moveOffset;
        if (Math.abs(px - mx) < 16 && Math.abs(py - my) < 16) {
            GameState.deathTimer = 1;
        }
    }

    static void updateAll() {
        for (int i = 0; i < 4; i++) {
            if (GameState.actors[i].state >= 32) {
                GameState.actors[i].update();
            }
        }
    }
}
