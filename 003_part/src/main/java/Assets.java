/*
 * Game data lives in three record stores reached through DeviceInfo: "Levels" holds one byte,
 * "Scores" holds the whole table as one record of five UTF name and short score pairs, and
 * "Characters" holds a saved game in five records. The constructor reads the table into memory,
 * and saveName changes it there and then rewrites the whole record. A save runs saveLevel, then
 * commit, then the other save methods. A load runs beginLoad, which reads every record into a
 * snapshot, and then endLoad, loadStars and loadPlayers take their parts from it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The shared tables and stored data: the five bitmap font tables, the unlocked maps, the high
 * scores and the saved game. Every font sheet holds the printable ASCII characters side by side,
 * glyph i at the sum of the widths before it.
 */
public final class Assets {
    /**
     * A glyph's index is its position in this string, so every width table below is indexed the
     * same way.
     */
    private static final String ASCII = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";

    // image 21, 5 rows
    public static String titleFontChars = ASCII;
    public static byte[] titleFontWidths = {2, 2, 4, 5, 4, 4, 5, 2, 3, 3, 4, 4, 3, 4, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 4, 3, 4, 4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 4, 5};
    // image 20, 11 rows
    public static String menuFontChars = ASCII;
    public static byte[] menuFontWidths = {4, 2, 4, 6, 6, 6, 6, 2, 4, 4, 6, 6, 4, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4, 5, 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 4, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 4, 5, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 2, 5, 6};
    // image 25, 7 rows
    public static String extraFontChars = ASCII;
    public static byte[] extraFontWidths = {3, 2, 4, 6, 6, 5, 5, 2, 3, 3, 4, 6, 4, 5, 3, 5, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 3, 4, 4, 5, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 4, 5, 4, 5, 4, 4, 5, 3, 5, 5, 4, 5, 5, 5, 5, 5, 4, 4, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 4, 2, 4, 5};
    // image 24, 9 rows
    public static String smallFontChars = ASCII;
    public static byte[] smallFontWidths = {4, 2, 4, 6, 6, 7, 6, 2, 3, 3, 6, 6, 3, 6, 3, 5, 5, 4, 5, 5, 6, 5, 5, 5, 5, 5, 3, 3, 6, 6, 6, 5, 6, 6, 6, 5, 5, 5, 5, 5, 5, 4, 6, 5, 5, 6, 5, 6, 5, 5, 5, 5, 6, 5, 5, 6, 6, 6, 5, 4, 5, 4, 6, 6, 3, 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 5, 4, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 5, 5, 5, 4, 2, 4, 5};
    // image 26, 8 rows
    public static String promptFontChars = ASCII;
    public static byte[] promptFontWidths = {3, 2, 4, 6, 6, 4, 5, 2, 3, 3, 5, 6, 4, 5, 4, 5, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 3, 4, 4, 5, 4, 4, 6, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 6, 5, 4, 5, 4, 4, 5, 3, 5, 5, 4, 5, 5, 5, 5, 5, 4, 4, 5, 4, 6, 5, 5, 5, 5, 5, 4, 5, 5, 4, 6, 5, 5, 5, 5, 2, 5, 5};

    /**
     * Maps open to play, 1 to 3; kept in record store "Levels".
     */
    public int unlockedLevels = 1;

    /**
     * These placeholders stay until the constructor reads "Scores", and they stay on any entry the
     * read did not reach.
     */
    private String[] names = {"---", "---", "---", "---", "---"};

    /**
     * Kept highest first, because saveName shifts lower entries down before it writes.
     */
    private short[] scores = new short[5];

    /**
     * The last value given to recordScore; isHighScore tests it and saveName inserts it.
     */
    private int score;

    /**
     * Held here until commit writes it as record 1.
     */
    private byte savedLevel;

    /**
     * The saved game's records in store "Characters": 1 level, 2 owners, 3 sizes, 4 players, 5
     * markers; read by beginLoad.
     */
    private byte[][] saved;

    /**
     * Set from record 2 by endLoad, as the same array, not a copy.
     */
    public byte[] savedOwners;

    public byte[] savedSizes;

    public Assets() {
        // Only record 1 is used, and only its first byte.
        if (DeviceInfo.recordStoreExists("Levels")) {
            unlockedLevels = DeviceInfo.readRecord("Levels", 1)[0];
        }
        if (DeviceInfo.recordStoreExists("Scores")) {
            try {
                // Pairs are read in the order saveName writes them. If the read fails partway, the
                // pairs already read are kept and the rest keep their defaults.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(DeviceInfo.readRecord("Scores", 1)));
                for (int i = 0; i < names.length; i++) {
                    names[i] = in.readUTF();
                    scores[i] = in.readShort();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The field's current value is written, so any change to unlockedLevels must come before this
     * call.
     */
    public final void unlockNext() {
        if (!DeviceInfo.recordStoreExists("Levels")) {
            DeviceInfo.createRecordStore("Levels");
            // setRecord needs record id 1 to exist, so a new store first gets a one-byte record.
            DeviceInfo.addRecord("Levels", new byte[1]);
        }
        DeviceInfo.setRecord("Levels", 1, new byte[]{(byte) unlockedLevels});
    }

    public final String[] getHighScoreNames() {
        return names;
    }

    public final short[] getHighScores() {
        return scores;
    }

    public final void recordScore(int score) {
        this.score = score;
    }

    /**
     * True when the recorded score beats the lowest entry of the table.
     */
    public final boolean isHighScore() {
        // The test is strictly greater. With a lowest entry of 100, a score of 100 does not
        // qualify and 101 does.
        return score > scores[scores.length - 1];
    }

    /**
     * Enters the recorded score under name at its rank and stores the table.
     */
    public final void saveName(String name) {
        // An insertion step. With scores {500, 400, 300, 200, 100} and 350, rank falls from 4 to 2
        // while 200 and 300 shift down, and 100 drops off the end. Without a prior isHighScore
        // check, rank stays at 4 and the last entry is overwritten anyway.
        int rank = scores.length - 1;
        while (rank > 0 && score > scores[rank - 1]) {
            names[rank] = names[rank - 1];
            scores[rank] = scores[rank - 1];
            rank--;
        }
        names[rank] = name;
        scores[rank] = (short) score;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < names.length; i++) {
                out.writeUTF(names[i]);
                out.writeShort(scores[i]);
            }
            if (!DeviceInfo.recordStoreExists("Scores")) {
                DeviceInfo.createRecordStore("Scores");
                // An empty record is added so that record id 1 exists for setRecord.
                DeviceInfo.addRecord("Scores", new byte[0]);
            }
            DeviceInfo.setRecord("Scores", 1, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public final void saveLevel(byte level) {
        savedLevel = level;
    }

    /**
     * Creates the "Characters" store on the first save and writes the level; the other parts
     * follow through the save methods below.
     */
    public final void commit() {
        if (!DeviceInfo.recordStoreExists("Characters")) {
            DeviceInfo.createRecordStore("Characters");
            // All five records are added now, because setRecord cannot create ids. The later save
            // methods therefore work only after commit has run at least once.
            for (int i = 0; i < 5; i++) {
                DeviceInfo.addRecord("Characters", new byte[0]);
            }
        }
        DeviceInfo.setRecord("Characters", 1, new byte[]{savedLevel});
    }

    public final void saveOwners(byte[] owners) {
        DeviceInfo.setRecord("Characters", 2, owners);
    }

    public final void saveSizes(byte[] sizes) {
        DeviceInfo.setRecord("Characters", 3, sizes);
    }

    public final void savePlayers(Player[] players) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The layout is the count byte, then for each array entry three bytes, eight ints and
            // a card count with one byte per card. loadPlayers reads it back in exactly this
            // order.
            out.writeByte(BoardGame.playerCount);
            for (int i = 0; i < players.length; i++) {
                Player p = players[i];
                out.writeByte(p.colorId);
                out.writeByte(p.getState());
                out.writeByte(p.getBadge());
                out.writeInt(p.timer);
                out.writeInt(p.cash);
                out.writeInt(p.jailTurns);
                out.writeInt(p.tile);
                out.writeInt(p.targetTile);
                out.writeInt(p.x);
                out.writeInt(p.y);
                out.writeInt(p.landCount);
                out.writeByte(p.cards.size());
                for (int j = 0; j < p.cards.size(); j++) {
                    // Each card is a number string and is stored as a single byte, so only values
                    // from -128 to 127 round-trip.
                    out.writeByte(Integer.parseInt(p.cards.elementAt(j).toString()));
                }
            }
            DeviceInfo.setRecord("Characters", 4, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public final void saveStars(int[] yellow, int[] red) {
        // Each value is narrowed to one byte. loadStars restores entries 0 and 2 as 0 to 255 and
        // entries 1 and 3 as -128 to 127.
        DeviceInfo.setRecord("Characters", 5, new byte[]{(byte) yellow[0], (byte) yellow[1], (byte) red[0], (byte) red[1]});
    }

    public final int loadLevelIndex() {
        // The byte is sign-extended, so a stored 200 comes back as -56.
        return DeviceInfo.readRecord("Characters", 1)[0];
    }

    public final void beginLoad() {
        // Slot 0 stays unused, so that each index matches its record id from 1 to 5. A record that
        // fails to read leaves null in its slot.
        saved = new byte[6][];
        for (int i = 1; i < saved.length; i++) {
            saved[i] = DeviceInfo.readRecord("Characters", i);
        }
    }

    public final void endLoad() {
        savedOwners = saved[2];
        savedSizes = saved[3];
    }

    /**
     * Fills both marker arrays in place.
     */
    public final void loadStars(int[] yellow, int[] red) {
        // Masking with 255 gives 200 for a stored byte of 200 here, while the unmasked entry 1
        // would give -56 for the same byte.
        yellow[0] = saved[5][0] & 255;
        yellow[1] = saved[5][1];
        red[0] = saved[5][2] & 255;
        red[1] = saved[5][3];
    }

    /**
     * Rebuilds the four seats on board; the badge goes before the timer, since setBadge changes
     * it.
     */
    public final Player[] loadPlayers(Level board) {
        Player[] players = new Player[4];
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved[4]));
            // The count is read but not used to bound the loop. Exactly four players are read,
            // which matches savePlayers only when it was given four.
            BoardGame.playerCount = in.readByte();
            for (int i = 0; i < players.length; i++) {
                Player p = players[i] = new Player(in.readByte(), board);
                p.setState(in.readByte());
                p.setBadge(in.readByte());
                p.timer = in.readInt();
                p.cash = in.readInt();
                p.jailTurns = in.readInt();
                p.tile = in.readInt();
                p.targetTile = in.readInt();
                p.x = in.readInt();
                p.y = in.readInt();
                p.landCount = in.readInt();
                for (int j = in.readByte(); j > 0; j--) {
                    p.cards.addElement(String.valueOf(in.readByte()));
                }
            }
        } catch (Exception e) {
        }
        // After a read error the array is still returned, with the player being read kept partly
        // filled and any later slots left null.
        return players;
    }
}
