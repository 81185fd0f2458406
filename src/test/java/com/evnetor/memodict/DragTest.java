/*
 * Starts the MIDlet on a fresh home with its record store file deleted, opens the settings page by
 * keys, and simulates finger drags: one scrolls the page, one pulls the volume slider left. Each
 * drag is a press, five evenly spaced moves and a release.
 */
package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drags on the settings page in the real MIDlet, headless: the page scrolls, the volume slider
 * follows the finger.
 */
public class DragTest {
    static final int DOWN = -2, FIRE = -5;

    @BeforeClass
    public static void start() throws Exception {
        File home = new File("target/drag-home");
        new File(home, ".microemulator/suite-null/MemoDict.rs").delete();
        home.mkdirs();
        Phone.start(home);
    }

    static void drag(int x1, int y1, int x2, int y2) {
        MemoDict.screen.pointerPressed(x1, y1);
        for (int k = 1; k <= 5; k++)
            MemoDict.screen.pointerDragged(x1 + (x2 - x1) * k / 5, y1 + (y2 - y1) * k / 5);
        MemoDict.screen.pointerReleased(x2, y2);
    }

    @Test
    public void aDragScrollsTheSettingsPageAndMovesTheVolumeSlider() {
        int[] keys = {DOWN, DOWN, DOWN, DOWN, DOWN, FIRE};
        for (int i = 0; i < keys.length; i++) {
            MemoDict.screen.keyPressed(keys[i]);
            MemoDict.screen.keyReleased(keys[i]);
        }
        TableContext t = MemoDict.currentTable;
        assertEquals(61, t.layoutType);
        // Moving the finger 130 pixels up must scroll the page while leaving the volume at 80.
        drag(88, 170, 88, 40);
        assertTrue("scrolled", t.scrollY > 0);
        assertEquals(80, MemoDict.volume);
        TableCell slider = (TableCell) t.cells.lastElement();
        // The slider's screen row is the table origin plus its top, minus the scroll, plus half
        // its height.
        int y = t.originY + slider.top - t.scrollY + slider.height / 2;
        // The drag runs from 10 pixels inside the slider's right end to a quarter of its width,
        // which must bring the volume under 40.
        drag(t.originX + slider.left + slider.width - 10, y, t.originX + slider.left + slider.width / 4, y);
        assertTrue("volume " + MemoDict.volume, MemoDict.volume < 40);
    }
}
