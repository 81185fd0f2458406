package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reviewing marked words (mode 3) in the real MIDlet, headless.
 */
public class ReviewTest {
    /**
     * KEY_1 and KEY_3 are the character codes of '1' and '3'.
     */
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_1 = 49, KEY_3 = 51;

    @BeforeClass
    public static void start() throws Exception {
        File home = new File("target/home");
        home.mkdirs();
        Phone.start(home);
    }

    static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            MemoDict.screen.keyPressed(codes[i]);
            MemoDict.screen.keyReleased(codes[i]);
        }
    }

    /** Menu 1: the filter page; the eighth row is the level 3 box; Back starts the review. */
    static void filterToggleLevel3() {
        keys(new int[] {LEFT_SOFT, FIRE});
        assertEquals(35, MemoDict.currentTable.layoutType);
        keys(new int[] {DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, RIGHT_SOFT});
    }

    static String word() {
        return MemoDict.dictionary.currentText;
    }

    @Test
    public void wordsMarkedWhileStudyingAreReviewedThroughTwoFiltersToTheEnd() {
        // Study the first library: apple right (level 3), book wrong (1), boy right (3).
        keys(new int[] {DOWN, DOWN, FIRE, FIRE, LEFT_SOFT, KEY_1, DOWN, KEY_3, DOWN, KEY_1, RIGHT_SOFT});
        // One mark per studied word: apple, book and boy.
        assertEquals(3, MemoDict.markedCount);

        // Home, review: it resumes at the first marked word.
        keys(new int[] {DOWN, DOWN, DOWN, FIRE});
        assertEquals(3, MemoDict.mode);
        assertEquals("apple", word());

        // Without level 3 only book is due; two steps review it and its mark goes.
        filterToggleLevel3();
        assertEquals("book", word());
        // Two steps review the due word; its mark is then removed, and the count drops from 3 to
        // 2.
        keys(new int[] {FIRE, FIRE});
        assertEquals(2, MemoDict.markedCount);
        assertEquals(9, MemoDict.wordFlags[4]);

        // With level 3 again: apple, then boy, then nothing is left.
        filterToggleLevel3();
        assertEquals("apple", word());
        keys(new int[] {FIRE, FIRE});
        assertEquals(1, MemoDict.markedCount);
        assertEquals("boy", word());
        keys(new int[] {FIRE, FIRE});
        assertEquals(0, MemoDict.markedCount);
        assertEquals("当前没有需要复习的词汇", MemoDict.currentTable.itemText(0));
    }
}
