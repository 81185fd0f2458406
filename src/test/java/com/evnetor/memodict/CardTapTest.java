package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Taps on a word card in the real MIDlet, headless: the rating buttons and the level popup.
 */
public class CardTapTest {
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6;

    @BeforeClass
    public static void start() throws Exception {
        File home = new File("target/tap-home");
        // Deleting the record store starts from fresh levels, so the first rating below lifts a
        // new word.
        new File(home, ".microemulator/suite-null/MemoDict.rs").delete();
        home.mkdirs();
        Phone.start(home);
    }

    /** A tap (press and release at one point) a few pixels into row i of table t. */
    static void tap(TableContext t, int i) {
        TableCell c = (TableCell) t.cells.elementAt(i);
        // x is 4 px into the cell; y is the cell's vertical middle, shifted by the table's scroll.
        int x = t.originX + c.left + 4, y = t.originY + c.top - t.scrollY + c.height / 2;
        MemoDict.screen.pointerPressed(x, y);
        MemoDict.screen.pointerReleased(x, y);
    }

    @Test
    public void aTapOnTheRightButtonRatesAndATapOnTheHeaderOpensTheLevelPopupThatSetsTheLevel() {
        int[] keys = {DOWN, DOWN, FIRE, FIRE, LEFT_SOFT};
        for (int i = 0; i < keys.length; i++) {
            MemoDict.screen.keyPressed(keys[i]);
            MemoDict.screen.keyReleased(keys[i]);
        }
        assertEquals("apple", MemoDict.currentWord.word);
        int word = MemoDict.instance.currentWordIndex();
        // 正确 on the button bar lifts the new word to level 3, as the key 1 does.
        tap(MemoDict.buttonBar, 0);
        assertEquals(3, MemoDict.instance.getLevel(word));

        // The header opens 标记熟悉程度 with level 3 checked; the row 1级 sets level 1.
        tap(MemoDict.currentTable, 0);
        TableContext popup = MemoDict.getPopupTable();
        assertNotNull("the level popup", popup);
        assertEquals("\u6807\u8bb0\u719f\u6089\u7a0b\u5ea6", popup.title);
        // Bits 16 to 23 of a cell's style hold its image; row 3 is level 3's row.
        assertEquals(MemoDict.getCheckImage(), ((TableCell) popup.cells.elementAt(3)).style >> 16 & 0xff);
        tap(popup, 1);
        assertNull(MemoDict.getPopupTable());
        assertEquals(1, MemoDict.instance.getLevel(word));
        assertEquals("apple", MemoDict.currentWord.word);
    }
}
