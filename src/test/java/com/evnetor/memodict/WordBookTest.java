package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Word books (mode 4) in the real MIDlet, driven by the canvas's keys and the text editor.
 */
public class WordBookTest {
    /**
     * RIGHT_SOFT backs out one level and is used to return home.
     */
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

    /** Chooses row `row` of the open page's menu. */
    static void menu(int row) {
        key(LEFT_SOFT);
        for (int i = 0; i < row; i++)
            key(DOWN);
        key(FIRE);
    }

    /** Types text in the editor the menu opened and confirms it. */
    static void type(String text) {
        // Waits for up to 2 s for the editor. OK then goes straight to the MIDlet's own
        // commandAction.
        for (int i = 0; i < 100 && !(MemoDict.display.getCurrent() instanceof javax.microedition.lcdui.TextBox); i++)
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) MemoDict.display.getCurrent();
        box.setString(text);
        MemoDict.instance.commandAction(MemoDict.instance.editorOk, box);
    }

    static Section book(int i) {
        return (Section) MemoDict.sections.elementAt(i);
    }

    /** The word book list of a new user, opened from home. */
    @Before
    public void openWordBooks() {
        // A dialog or popup left by an earlier test would take the keys pressed below.
        MemoDict.setDialog(null);
        MemoDict.setPopup(null);
        // This never ends if right soft stops leaving mode 0 unreached.
        while (MemoDict.mode != 0)
            key(RIGHT_SOFT);
        // Only the list in memory is emptied. The record store keeps what earlier tests saved.
        MemoDict.sections.removeAllElements();
        // The fifth row of the home list opens the word books (mode 4).
        for (int i = 0; i < 4; i++)
            key(DOWN);
        key(FIRE);
        assertEquals(4, MemoDict.mode);
    }

    @Test
    public void booksAndWordsAddedSurviveARestart() {
        menu(0);
        type("Animals");
        menu(0);
        type("Food");
        assertEquals(2, MemoDict.currentTable.cellCount());
        // Up from Food to Animals, then select opens its words (notebookPage 2).
        key(-1);
        key(FIRE);
        assertEquals(2, MemoDict.notebookPage);
        menu(0);
        type("cat");
        menu(0);
        type("dog");
        assertEquals("dog", MemoDict.currentWord.word);

        // The start reads the word books back from the record store.
        MemoDict.sections.removeAllElements();
        // The list was emptied just above, so the books asserted below can only have come from
        // storage.
        MemoDict.loadSettings();
        assertEquals(2, MemoDict.sections.size());
        assertEquals("Animals", book(0).title);
        assertEquals(2, book(0).entryCount);
        assertEquals("dog", book(0).entries.elementAt(1));
        assertEquals("Food", book(1).title);
        key(RIGHT_SOFT);
        assertEquals(1, MemoDict.notebookPage);
        // A book's row shows its title with its word count in brackets.
        assertEquals("Animals (2)", MemoDict.currentTable.itemText(0));
        // Back from a book's words keeps that book selected.
        assertEquals(0, MemoDict.currentTable.selectedIndex());
    }

    @Test
    public void aWordTheBookHasIsRefusedFromTheEditorAndTheCard() {
        menu(0);
        type("Animals");
        // Opens Animals, the only book and so the selected one.
        key(FIRE);
        menu(0);
        type("cat");
        menu(0);
        type("cat");
        // The second "cat" is refused, so the count stays 1.
        assertEquals(1, book(0).entryCount);
        assertEquals("添加的单词本中已有 cat", MemoDict.getDialog().itemText(0));
        MemoDict.setDialog(null);

        // The card's menu: add to word book, the first book.
        menu(6);
        assertEquals(2, MemoDict.getPopup().layoutType);
        key(FIRE);
        assertEquals(1, book(0).entryCount);
        assertNull(MemoDict.getPopup());
        assertEquals("添加的单词本中已有 cat", MemoDict.getDialog().itemText(0));
    }

    @Test
    public void aWordTheDictionaryLacksShowsNoExtrasOfTheWordBefore() throws InterruptedException {
        MemoDict.setDataFolder("file:///c/memodict/");
        menu(0);
        type("Animals");
        key(FIRE);
        menu(0);
        type("about");
        // Loading the extras for "about" is pending work; this waits for up to 2 s for it to
        // finish.
        for (int i = 0; i < 100 && MemoDict.pendingCount() != 0; i++)
            Thread.sleep(20);
        assertTrue(MemoDict.wordExtras().length() > 0);
        menu(0);
        type("cake");
        assertEquals("cake", MemoDict.currentWord.word);
        assertEquals("", MemoDict.wordExtras());
        // Select on its card reads the tip again: still none (not cat's, the entry before it).
        key(FIRE);
        for (int i = 0; i < 100 && MemoDict.pendingCount() != 0; i++)
            Thread.sleep(20);
        assertEquals("", MemoDict.wordExtras());
        // No data folder again: the other tests' cards load no extras behind their backs.
        MemoDict.setDataFolder("file:///c/none/");
    }

    @Test
    public void moveAndDeleteKeepThePositionOnTheWord() {
        menu(0);
        type("A");
        menu(0);
        type("B");
        menu(0);
        type("C");
        // Up from the last book: it swaps with B and the index follows it.
        menu(3);
        assertEquals("C", book(1).title);
        assertEquals(1, MemoDict.sectionIndex);
        // Delete the last book: the index steps back onto the new last one.
        key(DOWN);
        menu(2);
        assertEquals(2, MemoDict.sections.size());
        assertEquals(1, MemoDict.sectionIndex);
        assertEquals("C", book(1).title);

        key(FIRE);
        // The asserts below read this Vector after each edit, so they rely on the book keeping the
        // same Vector object.
        Vector words = book(1).entries;
        menu(0);
        type("cat");
        menu(0);
        type("dog");
        menu(0);
        type("fish");
        // On the words page, menu row 3 moves the selected word up: fish goes from 2 to 1 and the
        // position follows it.
        menu(3);
        assertEquals("[cat, fish, dog]", words.toString());
        assertEquals(1, book(1).position);
        // Row 4 moves it down again, back to position 2.
        menu(4);
        assertEquals("[cat, dog, fish]", words.toString());
        assertEquals(2, book(1).position);
        // Deleting the last word clamps the position to the new last word.
        menu(2);
        assertEquals("[cat, dog]", words.toString());
        assertEquals(1, book(1).position);
        // Row 1 edits the selected word, so "bird" replaces dog where it stands.
        menu(1);
        type("bird");
        assertEquals("[cat, bird]", words.toString());
    }
}
