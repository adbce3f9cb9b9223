/*
 * Reads levels from one scrambled resource archive. Each read reopens the resource and resets
 * keyIndex and keyAccumulator, because decodeByte's output depends on every byte decoded earlier
 * in the same pass. load looks up a level's 4-byte offset entry near the start of the archive and
 * skips to that offset. It then reads a 32-byte header and the tile map, scans the tiles for
 * counts and the start tile, and resets the player and actors. readHeader sets lastLevel, unload
 * drops one level's data, and clear also drops the names.
 */
import java.io.IOException;
import java.io.InputStream;

class LevelLoader {
    /**
     * cellCount is always width * height and is the length of tiles.
     */
    static int width, height, cellCount;
    static String levelName;
    static byte[] tiles;  // Tile map
    static int startX, startY;
    static byte borderTile;
    static int keyIndex;
    static int keyAccumulator;
    static String[] levelNames;

    /** Descrambling key for the level archive. */
    static byte[] scrambleKey = {0, 0, 0, 0, 0, 0, 0, 0};

    private static InputStream openResource() {
        return Game.app.getClass().getResourceAsStream("/rmp/r1.rmp");
    }

    /** Descrambles one byte of the archive stream. */
    private static byte decodeByte(int value) {
        // The accumulator grows by the key entry chosen by the raw byte's low three bits. The
        // result is the byte XORed with entry keyIndex mod 8, minus the accumulator's previous
        // value plus entry (keyIndex / 8) mod 8. Each output therefore depends on all earlier
        // bytes in the pass, so decoding must start at the pass's first byte with state reset.
        int previous = keyAccumulator;
        keyAccumulator += scrambleKey[value & 7];
        int result = (value ^ scrambleKey[keyIndex & 7]) - (previous + scrambleKey[keyIndex >> 3 & 7]);
        keyIndex++;
        return (byte) result;
    }

    /**
     * Decodes 4 + 4 * level bytes, then reads the next 4 as an int. For example, entry 4 passes
     * over 16 + 4 = 20 bytes and reads bytes 20 to 23. Returns 0 if the resource is missing or an
     * IOException occurs.
     */
    private static int readLevelOffset(int level) {
        InputStream stream;
        if ((stream = openResource()) == null) {
            return 0;
        }
        try {
            int count = 4 + (level << 2);
            keyIndex = 0;
            keyAccumulator = 0;
            for (int i = 0; i < count; i++) {
                // These bytes are decoded rather than skipped so that the accumulator reaches the
                // state the offset bytes need.
                decodeByte(stream.read());
            }
            byte[] bs = new byte[4];
            for (int i = 0; i < 4; i++) {
                bs[i] = decodeByte(stream.read());
            }
            stream.close();
            return ByteCodec.readInt(bs, 0);
        } catch (IOException ex) {
            return 0;
        }
    }

    private static int readLevel(InputStream stream) {
        try {
            byte[] bs = new byte[32];
            stream.read(bs);
            // The level block is descrambled as its own pass, starting from its offset.
            keyIndex = 0;
            keyAccumulator = 0;
            for (int i = 0; i < 32; i++) {
                bs[i] = decodeByte(bs[i]);
            }
            // Bits 0 to 2 of header byte 1 each turn on one 8-bit channel. For example, flags 5
            // give 0xFF00FF.
            byte flags = bs[1];
            GameState.colourMask = 0;
            if ((flags & 1) != 0) {
                GameState.colourMask |= 0xFF0000;
            }
            if ((flags & 2) != 0) {
                GameState.colourMask |= 0xFF00;
            }
            if ((flags & 4) != 0) {
                GameState.colourMask |= 0xFF;
            }
            levelName = "";
            byte ch;
            // The name takes header bytes 2 to 11, up to 10 characters, and stops at the first
            // zero byte.
            for (int i = 2; i < 12 && (ch = bs[i]) != 0; i++) {
                levelName += (char) ch;
            }
            // Masking to 0 to 127 keeps a byte with its top bit set from giving a negative size.
            width = bs[12] & 0x7F;
            height = bs[13] & 0x7F;
            borderTile = TileMap.BORDER;
            cellCount = width * height;
            tiles = new byte[cellCount];
            if (tiles == null) {
                return 1;
            }
            int read;
            // Tiles are stored in reverse, so the first byte read fills the last cell. The decode
            // state carries on from the header rather than being reset. If the stream ends early,
            // the remaining cells stay zero.
            for (int i = 0; i < cellCount && (read = stream.read()) >= 0; i++) {
                tiles[cellCount - 1 - i] = decodeByte((byte) read);
            }
            return 0;
        } catch (IOException ex) {
            return 1;
        }
    }

    /**
     * The first open only checks that the resource exists. readLevelOffset opens its own stream,
     * and a fresh stream is then skipped to the offset, measured from the start of the archive.
     */
    private static int loadLevelAt(int level) {
        try {
            InputStream stream;
            if ((stream = openResource()) == null) {
                return 1;
            }
            stream.close();
            int offset = readLevelOffset(level);
            if ((stream = openResource()) == null) {
                return 1;
            }
            stream.skip(offset);
            readLevel(stream);
            stream.close();
            return 0;
        } catch (IOException ex) {
            return 1;
        }
    }

    /** Counts the collectable tiles, finds the start tile and turns
     * tile 31 into tile 6.
     */
    private static void parseTiles() {
        // index moves row by row in step with x and y, so a cell's index is y * width + x.
        int index = 0;
        GameState.diamondCount = 0;
        GameState.keyCount = 0;
        GameState.monsterCount = 0;
        for (int y = 0; y < height; y++) {
            int x = 0;
            while (x < width) {
                switch (tiles[index]) {
                    case TileMap.DIAMOND:
                    case TileMap.SAFE:
                        GameState.diamondCount++;
                        break;
                    case TileMap.KEY:
                        GameState.keyCount++;
                        break;
                    case TileMap.EGG:
                        GameState.monsterCount++;
                        break;
                    // If the map holds more than one player tile, the last one scanned sets the
                    // start.
                    case TileMap.PLAYER:  // Start position
                        startX = x;
                        startY = y;
                        break;
                    case 0x1F:
                        tiles[index] = TileMap.SPACE;
                        break;
                }
                x++;
                index++;
            }
        }
    }

    static int load() {
        unload();
        // lastLevel is the highest valid index, so only levels above it wrap to 0. The archive
        // entry is level + 4, so practice levels -4 to -1 use entries 0 to 3.
        if (GameState.level > GameState.lastLevel) {
            GameState.level = 0;
        }
        // Level entries start at index 4 of the archive
        loadLevelAt(GameState.level + 4);
        // parseTiles must run before resetPlayer, which reads startX and startY.
        parseTiles();
        Sprites.loadResources();
        Movement.resetPlayer();
        Actor.resetAll();
        GameState.frameTicks = 0;
        return 0;
    }

    static void unload() {
        // The player marker is removed while the map fields still describe the level being
        // unloaded.
        Movement.removePlayerMarker();
        Sprites.releaseResources();
        cellCount = width = height = 0;
        levelName = null;
        tiles = null;
    }

    /**
     * Decodes the first four archive bytes as a pass of their own.
     */
    private static int readHeader() {
        byte[] bs = new byte[4];
        InputStream stream;
        if ((stream = openResource()) == null) {
            return 1;
        }
        try {
            keyIndex = 0;
            keyAccumulator = 0;
            for (int i = 0; i < 4; i++) {
                bs[i] = decodeByte(stream.read());
            }
            stream.close();
        } catch (IOException ex) {
            return 1;
        }
        // Header byte 1 counts archive entries including the four before level 0; e.g. 20 gives
        // lastLevel 15, so levels 0 to 15. Values up to 5 give 0; a failed read leaves lastLevel
        // unchanged.
        int count = bs[1];
        count -= 4;
        if (count <= 1) {
            count = 1;
        }
        GameState.lastLevel = (byte) (count - 1);
        return 0;
    }

    static int initNames() {
        readHeader();
        // There are 20 slots, and slots 0 to 3 stay null.
        levelNames = new String[20];
        levelNames[4] = "Oyster";
        levelNames[5] = "Chameleon";
        levelNames[6] = "Terrapin";
        levelNames[7] = "Sidewinder";
        levelNames[8] = "Gecko";
        levelNames[9] = "Python";
        levelNames[10] = "Salamander";
        levelNames[11] = "Iguana";
        levelNames[12] = "Cuttlefish";
        levelNames[13] = "Octopus";
        levelNames[14] = "Giant Clam";
        levelNames[15] = "Barracuda";
        levelNames[16] = "Hammerhead";
        levelNames[17] = "Komodo";
        levelNames[18] = "Tuatara";
        levelNames[19] = "The Kraken";
        return 0;
    }

    static void clear() {
        unload();
        // Unlike unload, clear also discards the level names.
        levelNames = null;
    }
}
