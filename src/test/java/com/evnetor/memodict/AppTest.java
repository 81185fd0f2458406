/*
 * Starts the MIDlet once in a headless phone whose home is target/home, then drives it only
 * through MemoDict.screen key presses and reads the shared static state (MemoDict.mode,
 * currentTable, the popup) after each step. Each home row is opened and closed with the right soft
 * key, then the quit popup is dismissed, reopened and confirmed.
 */
package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The real MIDlet in MicroEmulator's headless device, driven by the canvas's keys.
 */
public class AppTest {
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() throws Exception {
        File home = new File("target/home");
        home.mkdirs();
        Phone.start(home);
    }

    static void key(int code) {
        MemoDict.screen.keyPressed(code);
        MemoDict.screen.keyReleased(code);
    }

    @Test
    public void eachSectionOpensAndBackReturnsHomeThenQuitAsksAndExits() throws InterruptedException {
        TableContext home = MemoDict.currentTable;
        assertEquals(0, MemoDict.mode);
        assertEquals(7, home.cellCount());
        // modes[row] is the mode that home row number row opens.
        int[] modes = {1, 7, 2, 3, 4, 5, 6};
        for (int row = 0; row < modes.length; row++) {
            // The count of DOWN presses assumes home's selection is at the same starting point on
            // each pass.
            for (int i = 0; i < row; i++)
                key(DOWN);
            key(FIRE);
            assertEquals("row " + row, modes[row], MemoDict.mode);
            assertTrue(MemoDict.currentTable != home);
            key(RIGHT_SOFT);
            assertEquals(0, MemoDict.mode);
            assertSame(home, MemoDict.currentTable);
        }

        // The quit popup's left soft key closes it, as any command closes a popup; mode 0 opens no
        // menu. The canvas goes on painting, and the keys reach home.
        key(RIGHT_SOFT);
        key(LEFT_SOFT);
        // Marking dirty twice with pauses gives the painting loop time to take each request, so a
        // cleared repaintPending shows it is still running.
        for (int i = 0; i < 2; i++) {
            MemoDict.screen.markDirty();
            Thread.sleep(300);
        }
        assertFalse("the painting loop goes on", MemoDict.repaintPending);
        assertNull("closed", MemoDict.getPopup());
        int row = home.selectedIndex();
        key(DOWN);
        // One DOWN moving home's selection by one proves key events reach home once the popup is
        // gone.
        assertEquals(row + 1, home.selectedIndex());

        key(RIGHT_SOFT);
        // Right soft at home opens the quit popup, of type 3; FIRE on it stops the screen.
        assertEquals(3, MemoDict.getPopup().layoutType);
        assertTrue(MemoDict.screen.running);
        key(FIRE);
        assertFalse(MemoDict.screen.running);
    }
}
