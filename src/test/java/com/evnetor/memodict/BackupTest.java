/*
 * Seeds an emulator file system folder with a plain text file, starts the MIDlet, and checks the
 * data folder choice, backup and restore through keys, then calls restoreBackup directly with
 * files that must be refused. The stale memodict.bak is deleted first so the polling loop waits
 * for a freshly written one. Both tests share MemoDict's static state and the same folder.
 */
package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data folder, backup and restore of settings page 64, in the real MIDlet driven by its keys.
 */
public class BackupTest {
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static File folder;

    @BeforeClass
    public static void start() throws Exception {
        File home = new File("target/backup-home");
        folder = new File(home, ".microemulator/filesystem/c/memodict");
        folder.mkdirs();
        new File(folder, "memodict.bak").delete();
        FileOutputStream text = new FileOutputStream(new File(folder, "words.txt"));
        text.write("apple\r\nbook\r\n".getBytes("UTF-8"));
        text.close();
        Phone.start(home);
    }

    /**
     * Each key gets 150 ms, since the browser lists and the backup work on their own threads.
     */
    static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            MemoDict.screen.keyPressed(codes[i]);
            MemoDict.screen.keyReleased(codes[i]);
            // The browser lists and the backup runs on threads of their own.
            Thread.sleep(150);
        }
    }

    /**
     * Returns the first row whose text equals the given string, or -1; calling equals on the
     * argument also copes with cells that have no text.
     */
    static int rowOf(TableContext t, String text) {
        for (int i = 0; i < t.cells.size(); i++)
            if (text.equals(((TableCell) t.cells.elementAt(i)).text))
                return i;
        return -1;
    }

    @Test
    public void aBackupMadeHereRestoresTheOldLevels() throws Exception {
        // Settings, its menu, the data folder page; button 1 browses from the roots: c, memodict.
        keys(new int[] {DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, LEFT_SOFT, DOWN, FIRE, DOWN, DOWN, FIRE});
        assertEquals("c", ((TableCell) MemoDict.currentTable.cells.elementAt(0)).text);
        keys(new int[] {FIRE});
        // A folder that is not a MemoDict folder is refused.
        keys(new int[] {LEFT_SOFT});
        assertEquals("", MemoDict.dataPath());
        keys(new int[] {RIGHT_SOFT, FIRE, FIRE, DOWN, FIRE});
        assertEquals("file:///c/memodict/", MemoDict.dataPath());
        assertEquals(64, MemoDict.currentTable.layoutType);

        // The full flag byte of word 1 is kept so the restore can be checked against every bit,
        // not only the level.
        byte level = MemoDict.wordFlags[1];
        keys(new int[] {DOWN, FIRE});
        // Polls up to 40 times 50 ms for the backup file, then waits 300 ms more so the writer can
        // finish.
        for (int i = 0; i < 40 && !new File(folder, "memodict.bak").exists(); i++)
            Thread.sleep(50);
        Thread.sleep(300);
        // Raising the level by 2 in the low three bits makes the restored value differ from the
        // current one.
        MemoDict.instance.saveLevel(1, (level & 7) + 2);
        assertEquals((level & 7) + 2, MemoDict.wordFlags[1] & 7);

        // Button 3 lists the data folder; the backup is restored when chosen.
        keys(new int[] {RIGHT_SOFT, DOWN, FIRE});
        TableContext list = MemoDict.fileList();
        int row = rowOf(list, "memodict.bak");
        assertTrue(row > 0);
        list.setSelectedIndex(row);
        keys(new int[] {FIRE});
        // Waits up to 2 seconds for the restore to leave the file list.
        for (int i = 0; i < 40 && MemoDict.currentTable == list; i++)
            Thread.sleep(50);
        assertEquals(level, MemoDict.wordFlags[1]);
        assertEquals(64, MemoDict.currentTable.layoutType);
    }

    /**
     * Writes a fake backup: a UTF magic string, an int version, an int record count, then that
     * many zero ints.
     */
    static void write(String name, String magic, int version, int records) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, name)));
        out.writeUTF(magic);
        out.writeInt(version);
        out.writeInt(records);
        for (int i = 0; i < records; i++)
            out.writeInt(0);
        out.close();
    }

    @Test
    public void aFileThatIsNoBackupOfThisVersionIsRefusedAndNothingChanges() throws Exception {
        String url = "file:///c/memodict/";
        write("other.bak", "MemoDictBackup", DataStore.VERSION + 1, 4);
        write("short.bak", "MemoDictBackup", DataStore.VERSION, 2);
        // Saving first makes the store hold the current settings, so the snapshot reflects what a
        // refused restore must leave alone.
        MemoDict.saveSettings();
        byte[][] before = MemoDict.store.read();
        // Each refusal has its own code: 1 not a backup, 2 missing file, 3 other version, 4 too
        // few records.
        assertEquals(1, MemoDict.instance.restoreBackup(url + "words.txt"));
        assertEquals(2, MemoDict.instance.restoreBackup(url + "gone.bak"));
        assertEquals(3, MemoDict.instance.restoreBackup(url + "other.bak"));
        assertEquals(4, MemoDict.instance.restoreBackup(url + "short.bak"));
        byte[][] after = MemoDict.store.read();
        assertEquals(before.length, after.length);
        for (int i = 0; i < before.length; i++)
            assertTrue(java.util.Arrays.equals(before[i], after[i]));
    }
}
