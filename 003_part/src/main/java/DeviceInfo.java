/*
 * Static helpers load a resource fully into memory and do single record-store operations by name.
 * Each record call opens the store, does one operation and closes it again, so no store handle is
 * kept between calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Resource streams, read whole so callers may skip and read without checking counts, and record
 * stores by name. Record store errors are swallowed.
 */
public final class DeviceInfo {
    public static DataInputStream openStream(String name) {
        try {
            // getResourceAsStream gives null for a missing resource; the read then throws, and the
            // catch returns null.
            InputStream in = DeviceInfo.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean recordStoreExists(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet has no stores, and the null check covers
        // that case.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static byte[] readRecord(String name, int id) {
        try {
            // Passing false means a missing store throws instead of being created, so the caller
            // gets null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(id);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void createRecordStore(String name) {
        try {
            RecordStore.openRecordStore(name, true).closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void addRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void setRecord(String name, int id, byte[] data) {
        try {
            // The store is created if absent, but setRecord still fails unless record id already
            // exists, and that failure is dropped.
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
