import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Owns the low-level key state (KeyBits) and persistent record storage (RMS).
 *
 * KeyBits layout:
 *   - 0 = Up
 *   - 1 = Down
 *   - 2 = Left
 *   - 3 = Right
 *   - 4 = Fire
 * Each entry: bit 0 = key held, bit 1 = set on press and left set on release.
 */
class KeyStateStore {
    static byte[] keyBits = new byte[5];

    private static void setKeyBit(int bit, int isDown) {
        if (isDown != 0) {
            keyBits[bit] |= 0x03; // pressed + held
        } else {
            // Bit 1 stays set after release, so a press and release between two reads still counts
            // as a press.
            keyBits[bit] &= ~0x01; // clear held only
        }
    }

    // Map Canvas key events into KeyBits[]
    static void setKeyState(int keyCode, int isDown) {
        int action = Game.canvas.getGameAction(keyCode);

        switch (action) {
            case Canvas.UP:    setKeyBit(0, isDown); break;
            case Canvas.LEFT:  setKeyBit(2, isDown); break;
            case Canvas.DOWN:  setKeyBit(1, isDown); break;
            case Canvas.RIGHT: setKeyBit(3, isDown); break;
            default: break;
        }

        // FIRE game action only counts outside screen state 4
        if (GameState.screenState != 4) {
            if (action == Canvas.FIRE) setKeyBit(4, isDown);
        }
        // Any key with no game action (0) acts as Fire, even in screen state 4 where the FIRE
        // action is ignored.
        if (action == 0) { // key without a game action
            setKeyBit(4, isDown); // Fire
        }
    }

    // -- RMS record storage: progress + high score ----------------------

    static int loadRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("ReptonRms", true);
            if (rs == null) return 1;
            byte[] b = new byte[12];
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // With no record yet, b stays all zeros, so progress and high score load as 0.
            if (re.hasNextElement()) rs.getRecord(re.nextRecordId(), b, 0);
            re.destroy();
            rs.closeRecordStore();
            GameState.maxProgress = b[4];
            GameState.highScore = ByteCodec.readInt(b, 8);
            return 0;
        } catch (RecordStoreException e) {
            // The store is closed on failure too, so it is not left open.
            try { if (rs != null) rs.closeRecordStore(); } catch (RecordStoreException e2) { }
            return 1;
        }
    }

    /**
     * Returns 0 on success and 1 on any record store failure.
     */
    static int saveRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("ReptonRms", true);
            if (rs == null) return 1;
            // Record layout: int 0x1000 at 0..3 (never checked on load), progress at 4, high score
            // int at 8..11.
            byte[] b = new byte[12];
            ByteCodec.writeInt(b, 0, 0x1000);
            b[4] = GameState.maxProgress;
            ByteCodec.writeInt(b, 8, GameState.highScore);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Only the first record is read or rewritten, so the store keeps a single record.
            if (re.hasNextElement()) rs.setRecord(re.nextRecordId(), b, 0, b.length);
            else                     rs.addRecord(b, 0, b.length);
            re.destroy();
            rs.closeRecordStore();
            return 0;
        } catch (RecordStoreException e) {
            // The store is closed on failure too, so it is not left open.
            try { if (rs != null) rs.closeRecordStore(); } catch (RecordStoreException e2) { }
            return 1;
        }
    }
}
