/**
 * Reports whether a record store with the given name exists, by asking DeviceInfo.
 */
public final class SaveData {
    public static boolean exists(String name) {
        return DeviceInfo.recordStoreExists(name);
    }
}
