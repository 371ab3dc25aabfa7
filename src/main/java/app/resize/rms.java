/*
 * Persists the four size fields and the last folder URL as records 1 to 5 of the record store
 * "my". createStore runs from the static initializer and seeds defaults when the store is empty.
 * read opens the store for each lookup, and save overwrites the five records in place. Strings are
 * stored as UTF-8 through sb_bytes and decoded by bs_String.
 */
package app.resize;

import javax.microedition.rms.RecordStore;

public class rms {
    /**
     * Holds whichever store was opened last. Each method opens and closes the store itself.
     */
    public static RecordStore recordStore;
    static {
 // Registers id 7, then makes sure the store exists with defaults.
 app.resize.Static.regClass(7);
 cinitclone();
    }
    public static void cinitclone() {
    
        createStore();
    
    }

    
    public static void save(String originalWidth, String originalHeight, String newWidth, String newHeight, String path) {
        try {
            // The store is opened without creating it, so a missing store throws. That exception
            // is swallowed and nothing is saved.
            recordStore = RecordStore.openRecordStore("my", false);
            // setRecord needs records 1 to 5 to exist already, which createStore ensures.
            recordStore.setRecord(1, sb_bytes(originalWidth), 0, sb_bytes(originalWidth).length);
            recordStore.setRecord(2, sb_bytes(originalHeight), 0, sb_bytes(originalHeight).length);
            recordStore.setRecord(3, sb_bytes(newWidth), 0, sb_bytes(newWidth).length);
            recordStore.setRecord(4, sb_bytes(newHeight), 0, sb_bytes(newHeight).length);
            recordStore.setRecord(5, sb_bytes(path), 0, sb_bytes(path).length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            
        }
    }
    
    public static void createStore() {
        try {
            recordStore = RecordStore.openRecordStore("my", true);
            // In a fresh store, addRecord hands out ids 1, 2, 3 and so on in order. That order
            // matches the ids used by read.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(sb_bytes("240"), 0, sb_bytes("240").length);
                recordStore.addRecord(sb_bytes("320"), 0, sb_bytes("320").length);
                recordStore.addRecord(sb_bytes("176"), 0, sb_bytes("176").length);
                recordStore.addRecord(sb_bytes("220"), 0, sb_bytes("220").length);
                recordStore.addRecord(sb_bytes("file:///"), 0, sb_bytes("file:///").length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            
        }
    }
    
    public static byte[] sb_bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
    
    public static String bs_String(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Returns null if the store cannot be opened or the record does not exist.
     */
    public static String read(int record) {
        try {
            recordStore = RecordStore.openRecordStore("my", true);
            String container = bs_String(recordStore.getRecord(record));
            recordStore.closeRecordStore();
            return container;
        } catch (Exception e) {
            return null;
        }
    }
    
    public static String readOriginalWidth() {
        return read(1);
    }
    
    public static String readOriginalHeight() {
        return read(2);
    }
    
    public static String readNewWidth() {
        return read(3);
    }
    
    public static String readNewHeight() {
        return read(4);
    }
    
    public static String readPath() {
        return read(5);
    }
}
