package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Looking words up in the built-in dictionary (mode 1) in the real MIDlet, headless.
 */
public class LookupTest {
    static final int FIRE = -5, BACK = -7;

    @BeforeClass
    public static void start() throws Exception {
        File home = new File("target/home");
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        Thread emulator = new Thread() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--impl",
                        "org.microemu.cldc.file.FileSystem", "com.evnetor.memodict.MemoDict"});
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        for (int i = 0; i < 200 && (MemoDict.screen == null || MemoDict.isInitFailed()); i++)
            Thread.sleep(50);
        assertNotNull("the canvas", MemoDict.screen);
    }

    static void key(int code) throws InterruptedException {
        MemoDict.screen.keyPressed(code);
        MemoDict.screen.keyReleased(code);
        Thread.sleep(100);
    }

    // Taps a phone key n times, then waits for the multi-tap cycle to end and the look-up to run.
    static void tap(int code, int n) throws InterruptedException {
        for (int i = 0; i < n; i++)
            key(code);
        Thread.sleep(1300);
    }

    static String selectedWord() {
        TableContext list = MemoDict.listView();
        return list.itemText(list.selectedIndex());
    }

    static void openDictionary() throws InterruptedException {
        while (MemoDict.mode != 0)
            key(BACK);
        key(FIRE);
        assertEquals(1, MemoDict.mode);
        assertSame(MemoDict.listView(), MemoDict.currentTable);
    }

    @Test
    public void typeAWordSeeItsCardAndWalkBackHome() throws InterruptedException {
        openDictionary();
        tap('2', 3);
        assertEquals("c", MemoDict.currentInput());
        assertSame(MemoDict.listView(), MemoDict.currentTable);
        assertEquals("cat", selectedWord());
        tap('2', 1);
        tap('8', 1);
        assertSame("an exact word opens its card", MemoDict.content(), MemoDict.currentTable);
        assertEquals("cat", MemoDict.dictionary.currentText);
        assertTrue(cardShows("n. \u732b"));
        assertEquals(3, MemoDict.history().size());

        key(BACK);
        assertEquals("ca", MemoDict.currentInput());
        assertSame(MemoDict.listView(), MemoDict.currentTable);
        key(BACK);
        assertEquals("c", MemoDict.currentInput());
        key(BACK);
        assertEquals(0, MemoDict.history().size());
        assertEquals("back where the look-up began", "", MemoDict.currentInput());
        assertEquals(1, MemoDict.mode);
        assertSame(MemoDict.listView(), MemoDict.currentTable);
        key(BACK);
        assertEquals(0, MemoDict.mode);
    }

    @Test
    public void aWordOfAnotherFirstLetterKeepsThePreviousEntry() throws InterruptedException {
        openDictionary();
        tap('4', 3);
        assertEquals("i", MemoDict.currentInput());
        assertEquals("love is the nearest, but starts with l", 0, MemoDict.history().size());
        assertSame(MemoDict.listView(), MemoDict.currentTable);
        key('*');
        tap('5', 3);
        assertEquals("l", MemoDict.currentInput());
        assertEquals(1, MemoDict.history().size());
        assertEquals("love", selectedWord());
    }

    @Test
    public void theNearestEntryAcrossIndexBlocks() {
        DictFile d = new DictFile(MemoDict.DICTIONARY);
        assertEquals('J', d.fileType);
        assertEquals(20, d.entryCount);
        assertEquals(7, d.lookupWord("bz"));
        assertEquals("cat", d.currentText);
        assertEquals(13, d.lookupWord("Friend"));
        assertEquals(19, d.lookupWord("zoo"));
        assertEquals(0, d.lookupWord("a"));
    }

    static boolean cardShows(String text) {
        TableContext card = MemoDict.content();
        for (int i = 0; i < card.cells.size(); i++)
            if (text.equals(((TableCell) card.cells.elementAt(i)).text))
                return true;
        return false;
    }
}
