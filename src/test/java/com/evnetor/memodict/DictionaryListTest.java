package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mode 1's dictionary list in the real MIDlet: add a dictionary through the file browser, open
 * it, delete it; the default one is kept and the look-up history follows the list.
 */
public class DictionaryListTest {
    /**
     * Key codes as the emulated device reports them; the names say which key each one is.
     */
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final String ANIMALS = "file:///c/memodict/animals.jyb";

    @BeforeClass
    public static void start() throws Exception {
        File home = new File("target/home");
        home.mkdirs();
        Phone.start(home);
        // From the home page, FIRE opens the dictionary, which is mode 1.
        key(FIRE);
        assertEquals(1, MemoDict.mode);
    }

    static void key(int code) {
        MemoDict.screen.keyPressed(code);
        MemoDict.screen.keyReleased(code);
    }

    /** Opens the menu and chooses its row. */
    static void menu(int row) {
        key(LEFT_SOFT);
        for (int i = 0; i < row; i++)
            key(DOWN);
        key(FIRE);
    }

    /** Waits for a task to show the table. */
    static void waitFor(TableContext t) throws InterruptedException {
        // Polls every 50 ms for up to 5 s, then fails if another table is still showing.
        for (int i = 0; i < 100 && MemoDict.currentTable != t; i++)
            Thread.sleep(50);
        assertSame(t, MemoDict.currentTable);
    }

    /** Moves the browser's selection to the row and selects it; the task lists the next folder. */
    static void choose(String name) throws InterruptedException {
        TableContext list = MemoDict.fileList();
        // The walk is bounded by the row count, so a missing name ends in the failed assertion
        // below rather than an endless loop.
        for (int i = 0; i < list.cellCount() && !name.equals(list.itemText(list.selectedIndex())); i++)
            key(DOWN);
        assertEquals(name, list.itemText(list.selectedIndex()));
        key(FIRE);
        // Returns once the browser moves off this list, or after 5 s with no assertion.
        for (int i = 0; i < 100 && MemoDict.currentTable == list; i++)
            Thread.sleep(50);
    }

    /** The dictionary list with only the default book, shown in mode 1. */
    static void showList() {
        // Drops every book but the default one at index 0, so each test starts from one book
        // whatever the earlier tests added.
        MemoDict.books().setSize(1);
        MemoDict.setBookIndex(0);
        MemoDict.currentTable = MemoDict.bookList();
    }

    @Test
    public void addOpenAndDeleteADictionaryThenTheListIsReadBackAsSaved() throws Exception {
        // From the look-up page's menu: 词典列表, then 添加词典 browses from the roots.
        MemoDict.browsePath = "/";
        showList();
        menu(1);
        // fileList() is null until the task builds it; waitFor(null) would wait for no table at
        // all, so wait for it to exist first.
        for (int i = 0; i < 100 && MemoDict.fileList() == null; i++)
            Thread.sleep(50);
        waitFor(MemoDict.fileList());
        choose("c");
        choose("memodict");
        assertEquals("c/memodict/", MemoDict.currentFolder(MemoDict.instance));
        // ".." goes back up one level, from c/memodict/ to c/.
        choose("..");
        assertEquals("c/", MemoDict.currentFolder(MemoDict.instance));
        choose("memodict");
        choose("animals.jyb");
        waitFor(MemoDict.bookList());
        assertEquals(2, MemoDict.books().size());
        TempBook book = (TempBook) MemoDict.books().elementAt(1);
        // The name shown in the list comes from the dictionary file, not from its file name.
        assertEquals("\u52a8\u7269\u8bcd\u5178", book.name);
        assertEquals(ANIMALS, book.path);
        // The browser remembers the folder the dictionary was added from.
        assertEquals("c/memodict/", MemoDict.browsePath);

        // Select opens it, and look-ups use it.
        key(FIRE);
        waitFor(MemoDict.listView());
        DictFile dict = MemoDict.activeFile();
        // A word selected on its list shows its card.
        key(DOWN);
        String word = MemoDict.listView().itemText(MemoDict.listView().selectedIndex());
        key(FIRE);
        waitFor(MemoDict.content());
        assertEquals(word, dict.currentText);
        assertEquals(ANIMALS, dict.filePath);
        dict.loadEntry(dict.lookupWord("owl"));
        assertEquals("owl", dict.currentText);
        assertEquals("\u732b\u5934\u9e70", dict.currentDetail);

        // The list is read back from the record store, as at the next start.
        MemoDict.books().removeAllElements();
        MemoDict.loadSettings();
        assertEquals(2, MemoDict.books().size());
        assertEquals(ANIMALS, ((TempBook) MemoDict.books().elementAt(1)).path);

        // 删除词典 removes the selected book, and the list is saved without it.
        menu(3);
        waitFor(MemoDict.bookList());
        // The book list opens with the open dictionary's row selected, so the delete below targets
        // it.
        assertEquals(1, MemoDict.bookList().selectedIndex());
        menu(2);
        assertEquals(1, MemoDict.books().size());
        // The open one deleted, the default one is open, with its words on the list.
        assertSame(MemoDict.dictionary, MemoDict.activeFile());
        assertEquals("about", MemoDict.listView().itemText(0));
        // Deleted from its card, Back shows the default's words, not the deleted one's card.
        key(RIGHT_SOFT);
        // Back must lead to the default dictionary's list, not to a card from the deleted file.
        assertSame(MemoDict.listView(), MemoDict.currentTable);
        MemoDict.books().removeAllElements();
        MemoDict.loadSettings();
        assertEquals(1, MemoDict.books().size());
        assertEquals("", ((TempBook) MemoDict.books().elementAt(0)).path);
    }

    @Test
    public void theDefaultDictionaryIsNotDeleted() {
        showList();
        menu(2);
        assertEquals(1, MemoDict.books().size());
        // Deleting row 0 is refused with a dialog, and the list keeps its single book.
        assertNotNull(MemoDict.getDialog());
        assertEquals("\u8bf7\u4e0d\u8981\u5220\u9664\u9ed8\u8ba4\u8bcd\u5178", MemoDict.getDialog().itemText(0));
        // Dismisses the dialog so later tests start from a plain table.
        key(RIGHT_SOFT);
    }

    @Test
    public void deletingABookMovesTheHistoryOfTheBooksAfterItAndDropsItsOwn() {
        showList();
        MemoDict.books().addElement(new TempBook("a", "file:///c/a.jyb"));
        MemoDict.books().addElement(new TempBook("b", "file:///c/b.jyb"));
        MemoDict.history().removeAllElements();
        for (int b = 0; b < 3; b++)
            MemoDict.history().addElement(new HistoryEntry("w", 5, 0, b, 0));
        MemoDict.setBookIndex(1);
        MemoDict.currentTable = MemoDict.bookList();
        menu(2);
        assertEquals(2, MemoDict.books().size());
        assertEquals("b", ((TempBook) MemoDict.books().elementAt(1)).name);
        // Deleting book 1: (book 0, word 5) stays; book 1's entry becomes (book 0, word 0); book
        // 2's becomes (book 1, word 5). No entry is removed.
        int[] books = {0, 0, 1}, words = {5, 0, 5};
        for (int i = 0; i < 3; i++) {
            HistoryEntry e = (HistoryEntry) MemoDict.history().elementAt(i);
            assertEquals("book of entry " + i, books[i], e.bookIndex);
            assertEquals("word of entry " + i, words[i], e.index);
        }
        // Cleared so other tests do not see these made-up entries.
        MemoDict.history().removeAllElements();
    }

    @Test
    public void aFileThatIsNotADictionaryIsRefusedWithItsError() throws Exception {
        File bad = new File("target/home/.microemulator/filesystem/c/memodict/bad.jyb");
        FileOutputStream out = new FileOutputStream(bad);
        out.write("not a dictionary".getBytes());
        out.close();
        showList();
        MemoDict.openBrowser(MemoDict.instance, "c/memodict/");
        // run() is called on the test thread, so its result is in place without waiting.
        new ImportBookTask(MemoDict.screen, "bad.jyb").run();
        // Deleted at once, so later folder listings do not show it.
        bad.delete();
        assertEquals(1, MemoDict.books().size());
        assertNotNull(MemoDict.getDialog());
        // The format error follows other text in the message, so it is found after index 0.
        assertTrue(MemoDict.getDialog().itemText(0).indexOf("\u683c\u5f0f\u4e0d\u5bf9") > 0);
        key(RIGHT_SOFT);
        // A text file opens as lines, with no dictionary for the look-up list to read.
        new ImportBookTask(MemoDict.screen, "lesson1.txt").run();
        assertEquals(1, MemoDict.books().size());
        assertTrue(MemoDict.getDialog().itemText(0).indexOf("\u683c\u5f0f\u4e0d\u5bf9") > 0);
        key(RIGHT_SOFT);
    }
}
