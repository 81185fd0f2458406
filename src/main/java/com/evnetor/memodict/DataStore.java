package com.evnetor.memodict;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The record store that keeps the settings and the user's data between runs, one record per part.
 */
final class DataStore {
    static final String NAME = "MemoDict";
    // The format of the records and of backup files.
    static final int VERSION = 1;

    // The version of the records last read.
    int version = VERSION;

    /**
     * The stored records in order, or null when there are none yet.
     */
    byte[][] read() {
        RecordStore rs = null;
        try {
            // With create false, a store that doesn't exist yet throws, and read returns null.
            rs = RecordStore.openRecordStore(NAME, false);
            byte[][] records = new byte[rs.getNumRecords()][];
            for (int i = 0; i < records.length; i++) {
                // Record ids start at 1, so records[i] is id i + 1.
                records[i] = rs.getRecord(i + 1);
                if (records[i] == null)
                    records[i] = new byte[0];
            }
            return records;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /**
     * Writes the records over the stored ones: 0 done, -1 the store can't be opened, 1 a record
     * can't be added, 2 a record can't be set, 3 out of memory.
     */
    int write(byte[][] records) {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(NAME, true);
        } catch (Exception e) {
            return -1;
        }
        // code names the step in progress, so an unexpected exception returns 2 or 1 for that
        // step.
        int code = 2;
        try {
            for (int i = 0; i < records.length; i++) {
                // Stored records are overwritten in place and new ones added; stored records past
                // records.length are left as they are.
                if (i < rs.getNumRecords()) {
                    code = 2;
                    rs.setRecord(i + 1, records[i], 0, records[i].length);
                } else {
                    code = 1;
                    rs.addRecord(records[i], 0, records[i].length);
                }
            }
            code = 0;
        } catch (RecordStoreFullException e) {
            code = 3;
        } catch (OutOfMemoryError e) {
            code = 3;
        } catch (Exception e) {
            // Any other exception is logged and keeps the step's code.
            MemoDict.log("store", e);
        } finally {
            close(rs);
        }
        return code;
    }

    /**
     * Saves the current settings and data.
     */
    void flush() {
        MemoDict.saveSettings();
    }

    int currentVersion() {
        return version;
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                // Close errors are ignored, so the finally blocks never throw.
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
