/*
 * Drives the running MIDlet headless through key presses, pointer events and direct calls, and
 * checks the dictionary look-up: multi-tap typing and its history of entries, the input page,
 * batch word lists, holding a word on a card, the data folder and the word-pick cursor. All tests
 * share one app, started once by start(). openDictionary first backs out to home (mode 0), so each
 * test starts on the same page whatever page the last one left. key and tap sleep after presses so
 * the app's timers and tasks can finish before the asserts read its static state. One test reads
 * the built-in DictFile directly instead of using the screens.
 */
package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Looking words up in the built-in dictionary (mode 1) in the real MIDlet, headless.
 */
public class LookupTest {
    /**
     * Key codes as the canvas receives them: navigation and soft keys are negative, and digit,
     * star and hash keys are passed as their character values.
     */
    static final int FIRE = -5, BACK = -7, DOWN = -2, RIGHT = -4, MENU = -6;

    /**
     * Runs once for the class; the emulator keeps its file system and records under target/home.
     */
    @BeforeClass
    public static void start() throws Exception {
        File home = new File("target/home");
        home.mkdirs();
        Phone.start(home);
    }

    /**
     * Press and release, then 100 ms so work queued by the key runs before the next key.
     */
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

    /**
     * Text of the selected row of the dictionary list.
     */
    static String selectedWord() {
        TableContext list = MemoDict.listView();
        return list.itemText(list.selectedIndex());
    }

    static void openDictionary() throws InterruptedException {
        // Back repeated until home, then FIRE must land in mode 1 on the dictionary list, which
        // the asserts check.
        while (MemoDict.mode != 0)
            key(BACK);
        key(FIRE);
        assertEquals(1, MemoDict.mode);
        assertSame(MemoDict.listView(), MemoDict.currentTable);
    }

    @Test
    public void typeAWordSeeItsCardAndWalkBackHome() throws InterruptedException {
        openDictionary();
        // Three taps of '2' give "c", and the list selects the nearest entry, cat. Single taps of
        // '2' then '8' make "ca" and "cat". An exact word opens its card, and each step is kept,
        // so history holds 3.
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

        // Each Back pops one history step: "ca", then "c", then empty input with no history; a
        // fourth Back leaves mode 1 for home.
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
        // "i" selects love, which starts with another letter, so no history entry is kept. After
        // '*', "l" keeps one.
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
        // lookupWord returns the index of the nearest entry and sets currentText to its word: "bz"
        // gives 7 (cat), "Friend" 13, "zoo" 19 (the last of 20), and "a" 0.
        DictFile d = new DictFile(MemoDict.DICTIONARY);
        assertEquals('J', d.fileType);
        assertEquals(20, d.entryCount);
        assertEquals(7, d.lookupWord("bz"));
        assertEquals("cat", d.currentText);
        assertEquals(13, d.lookupWord("Friend"));
        assertEquals(19, d.lookupWord("zoo"));
        assertEquals(0, d.lookupWord("a"));
    }

    @Test
    public void aWordEnteredOnTheInputPageOpensTheListAtTheNearestEntry() throws Exception {
        openDictionary();
        // '0' opens the input page (layout 12). FIRE opens the TextBox, and its OK command is sent
        // through the emulator as a press would be. DOWN and FIRE then open the list at "dot"'s
        // nearest entry, dog.
        key('0');
        assertEquals(12, MemoDict.currentTable.layoutType);
        key(FIRE);
        Displayable box = MemoDict.display.getCurrent();
        assertTrue("the editor", box instanceof TextBox);
        ((TextBox) box).setString("dot");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(MemoDict.instance.editorOk, box);
        key(DOWN);
        key(FIRE);
        assertSame(MemoDict.listView(), MemoDict.currentTable);
        assertEquals("dog", selectedWord());
    }

    @Test
    public void aBatchOfWordsIsTheListTheCardWalks() throws Exception {
        openDictionary();
        // MENU, DOWN, FIRE, FIRE reach the editor. Of the four words, only the three the
        // dictionary holds become batch rows.
        key(MENU);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        TextBox box = (TextBox) MemoDict.display.getCurrent();
        box.setString("apple zzz book cat");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(MemoDict.instance.editorOk, box);
        key(DOWN);
        key(FIRE);
        TableContext batch = MemoDict.batchList();
        assertSame(batch, MemoDict.currentTable);
        assertEquals("the words the dictionary holds", 3, batch.cellCount());
        // The second batch row opens book's card. On the card, DOWN steps to the next batch word,
        // cat, and FIRE returns to the batch with cat selected. Back drops the batch list.
        key(DOWN);
        key(FIRE);
        assertSame(MemoDict.content(), MemoDict.currentTable);
        assertEquals("book", MemoDict.dictionary.currentText);
        key(DOWN);
        assertEquals("cat", MemoDict.dictionary.currentText);
        key(FIRE);
        assertSame(batch, MemoDict.currentTable);
        assertEquals("cat", batch.itemText(batch.selectedIndex()));
        key(BACK);
        assertSame(MemoDict.listView(), MemoDict.currentTable);
        assertNull(MemoDict.batchList());
    }

    @Test
    public void typingGoesOnAfterBackFromTheBatchPage() throws InterruptedException {
        openDictionary();
        // lookUp is called directly, and the 300 ms let the card be built.
        MemoDict.instance.lookUp("book");
        Thread.sleep(300);
        assertSame(MemoDict.content(), MemoDict.currentTable);
        key(MENU);
        key(DOWN);
        key(FIRE);
        assertEquals(12, MemoDict.currentTable.layoutType);
        key(BACK);
        tap('2', 3);
        assertEquals("c", MemoDict.currentInput());
        assertEquals("cat", selectedWord());
    }

    @Test
    public void holdingAWordOnTheSecondLineOfADefinitionLooksItUp() throws InterruptedException {
        openDictionary();
        MemoDict.instance.lookUp("about");
        Thread.sleep(300);
        TableContext card = MemoDict.content();
        assertSame(card, MemoDict.currentTable);
        TableCell definition = cell(card, "prep. \u5173\u4e8e\uff1b\u5927\u7ea6\nadv. \u5927\u7ea6\uff1b\u5230\u5904");
        // x is just inside the definition cell's left edge. y is one and a half line heights below
        // its top, corrected for scrolling, so it falls on the second line, "adv. ...".
        int x = card.originX + definition.left + 3;
        int y = card.originY + definition.top - card.scrollY + card.lineHeight * 3 / 2;
        MemoDict.screen.pointerPressed(x, y);
        // Holding for 600 ms before release looks up the word under the point, adding a second
        // history step that Back leaves.
        Thread.sleep(600);
        MemoDict.screen.pointerReleased(x, y);
        assertEquals("adv", MemoDict.currentInput());
        assertEquals(2, MemoDict.history().size());
        key(BACK);
        assertEquals("about", MemoDict.dictionary.currentText);
    }

    @Test
    public void theDataFolderSetOnPage64GivesTheCardItsExtras() throws InterruptedException {
        while (MemoDict.mode != 0)
            key(BACK);
        // Five DOWNs from home and FIRE open the sixth row's page; its menu's second item is the
        // settings page, layout 64.
        for (int i = 0; i < 5; i++)
            key(DOWN);
        key(FIRE);
        key(MENU);
        key(DOWN);
        key(FIRE);
        assertEquals(64, MemoDict.currentTable.layoutType);
        key(DOWN);
        key(DOWN);
        assertEquals("\u8bbe\u7f6eMemoDict\u6587\u4ef6\u5939", MemoDict.currentTable.itemText(MemoDict.currentTable.selectedIndex()));
        key(FIRE);
        // The file browser is walked to c, then memodict; the page returns and the data path
        // becomes that folder.
        pick("c");
        pick("memodict");
        assertEquals(64, MemoDict.currentTable.layoutType);
        assertEquals("file:///c/memodict/", MemoDict.dataPath());
        key(BACK);
        openDictionary();
        MemoDict.instance.lookUp("cat");
        // The extras load after the card is shown, so the card is polled for up to 5 s.
        for (int i = 0; i < 100 && !cardShows("The cat is sleeping."); i++)
            Thread.sleep(50);
        assertTrue(cardShows("/k\u00e6t/"));
        assertTrue(cardShows("The cat is sleeping."));
    }

    @Test
    public void theWordPickCursorJumpsWordByWordAndSelectLooksItsWordUp() throws InterruptedException {
        // Setting the folder here keeps this test independent of the one that sets it through the
        // pages.
        MemoDict.setDataFolder("file:///c/memodict/");
        openDictionary();
        MemoDict.instance.lookUp("about");
        for (int i = 0; i < 100 && !cardShows("Tell me about your day."); i++)
            Thread.sleep(50);
        // '#' turns word pick on. Each RIGHT must rest on a word (cursor mode 1) whose left bound
        // is past the last one, and after five steps FIRE looks up that word, "day".
        key('#');
        assertTrue(MemoDict.isWordPick());
        int left = -1;
        for (int i = 0; i < 5; i++) {
            key(RIGHT);
            assertEquals("on a word", 1, MemoDict.getCursorMode());
            assertTrue("one word further", MemoDict.getBoundLeft() > left);
            left = MemoDict.getBoundLeft();
        }
        key(FIRE);
        assertEquals("day", MemoDict.currentInput());
        assertEquals("day", MemoDict.dictionary.currentText);
        key('#');
        assertTrue(!MemoDict.isWordPick());
        key(RIGHT); // without the cursor, the card has no selected cell
    }

    // Selects a row of the file browser once its task has listed it.
    static void pick(String name) throws InterruptedException {
        // Polls up to 5 s until the browser list is current and has the named row, since its task
        // lists the folder.
        for (int i = 0; i < 100 && (MemoDict.currentTable != MemoDict.fileList() || cell(MemoDict.fileList(), name) == null); i++)
            Thread.sleep(50);
        TableContext list = MemoDict.fileList();
        while (!name.equals(list.itemText(list.selectedIndex())))
            key(DOWN);
        key(FIRE);
        // Waits until FIRE has left the list, so the next pick does not act on the old listing.
        for (int i = 0; i < 100 && MemoDict.currentTable == list; i++)
            Thread.sleep(50);
    }

    /**
     * Linear search for the first cell whose text equals text exactly; null if none.
     */
    static TableCell cell(TableContext t, String text) {
        for (int i = 0; i < t.cells.size(); i++)
            if (text.equals(((TableCell) t.cells.elementAt(i)).text))
                return (TableCell) t.cells.elementAt(i);
        return null;
    }

    static boolean cardShows(String text) {
        return cell(MemoDict.content(), text) != null;
    }
}
