package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Studying a word library (mode 2) in the real MIDlet, headless, with the records kept in files.
 */
public class StudyTest {
    /**
     * KEY_1 and KEY_3 are the character codes of '1' and '3'.
     */
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_1 = 49, KEY_3 = 51;
    static final File HOME = new File("target/study-home");

    static void startApp() throws Exception {
        Phone.start(true);
    }

    @BeforeClass
    public static void start() throws Exception {
        // With no store, every word starts at level 0; the restart check depends on this.
        new File(HOME, ".microemulator/suite-null/MemoDict.rs").delete();
        HOME.mkdirs();
        // Must come before the first start so this JVM's records go to the same HOME that restart
        // passes with -Duser.home.
        System.setProperty("user.home", HOME.getAbsolutePath());
        startApp();
        assertNotNull("the canvas", MemoDict.screen);
    }

    /** A later start of the app in a JVM of its own: prints the levels of the dictionary words. */
    public static void main(String[] args) throws Exception {
        startApp();
        StringBuffer levels = new StringBuffer("levels");
        // Prints one level per word index, in index order, as the restart check reads them.
        for (int i = 0; i < MemoDict.wordFlags.length; i++)
            levels.append(' ').append(MemoDict.instance.getLevel(i));
        System.out.println(levels);
        System.exit(0);
    }

    static void keys(int[] codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            MemoDict.screen.keyPressed(codes[i]);
            MemoDict.screen.keyReleased(codes[i]);
            // Some pages are built on the tasks' threads: the next key waits for them.
            Thread.sleep(60);
        }
    }

    static int[] repeat(int code, int n) {
        int[] codes = new int[n];
        for (int i = 0; i < n; i++)
            codes[i] = code;
        return codes;
    }

    @Test
    public void openPlanStudyRateAnswerChoicesAndTheLevelsOutlastARestart() throws Exception {
        // Home, word library: the library page; its first library opens the study plan.
        keys(new int[] {DOWN, DOWN, FIRE, FIRE});
        assertEquals(112, MemoDict.currentTable.layoutType);
        // The group size box takes 5 in the editor; the order: reverse; OK.
        keys(new int[] {DOWN, DOWN, FIRE});
        // Waits up to 100 × 20 ms for the editor to become current before casting it.
        for (int i = 0; i < 100 && !(MemoDict.display.getCurrent() instanceof TextBox); i++)
            Thread.sleep(20);
        TextBox box = (TextBox) MemoDict.display.getCurrent();
        box.setString("5");
        MemoDict.instance.commandAction(MemoDict.instance.editorOk, box);
        keys(new int[] {DOWN, DOWN, DOWN, FIRE, LEFT_SOFT});
        assertEquals(5, MemoDict.wordList.pageSize);
        // With 12 words in groups of 5 there are 3 groups (5, 5, 2), so the third group starts at
        // the eleventh word.
        assertEquals(3, MemoDict.wordList.pageCount);
        // In reverse order the plain order's last word, 19, comes first; getLevel(19) below reads
        // its level.
        assertEquals("water", MemoDict.currentWord.word);

        // Right lifts a new word to level 3; the next word, wrong, to level 1. Both are marked.
        keys(new int[] {KEY_1, DOWN, KEY_3});
        assertEquals(3, MemoDict.instance.getLevel(19));
        assertEquals("house", MemoDict.currentWord.word);
        assertEquals(1, MemoDict.instance.getLevel(16));
        // A mark is a negative flag.
        assertTrue(MemoDict.wordFlags[19] < 0 && MemoDict.wordFlags[16] < 0);

        // The level popup from the card's header: Back closes it and the card stays.
        CardTapTest.tap(MemoDict.currentTable, 0);
        assertNotNull(MemoDict.getPopup());
        keys(new int[] {RIGHT_SOFT});
        assertNull(MemoDict.getPopup());
        assertEquals(2, MemoDict.mode);

        // Study options (menu 5): auto-speak steps on by itself until another style is chosen.
        keys(new int[] {LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE});
        keys(repeat(DOWN, 10));
        keys(new int[] {FIRE, RIGHT_SOFT});
        assertTrue(MemoDict.isPlaying());
        // Back on its menu closes the menu, and the stepping goes on (no file browser).
        keys(new int[] {LEFT_SOFT, RIGHT_SOFT});
        assertTrue(MemoDict.isPlaying());
        assertTrue(MemoDict.currentTable != MemoDict.fileList());
        keys(new int[] {LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE});
        keys(repeat(DOWN, 9));
        keys(new int[] {FIRE, RIGHT_SOFT});
        assertFalse(MemoDict.isPlaying());

        // The group list (menu 2): the third group starts at the eleventh word, book.
        keys(new int[] {LEFT_SOFT, DOWN, FIRE, DOWN, DOWN, FIRE});
        assertEquals("book", MemoDict.currentWord.word);

        // Study options (menu 5): the quiz style with multiple choice.
        keys(new int[] {LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE});
        keys(repeat(DOWN, 11));
        keys(new int[] {FIRE, DOWN, DOWN, DOWN, DOWN, FIRE, RIGHT_SOFT});
        assertTrue(MemoDict.isQuizMode() && MemoDict.multipleChoice());
        TableContext card = MemoDict.currentTable;
        // There are four choices; (right + 1) % 4 wraps 3 to 0 and is never the right one.
        int first = MemoDict.answerOffset(), right = MemoDict.answer(), wrong = (right + 1) % 4;
        assertEquals(7, card.cellCount());
        // A wrong choice is marked and the card stays; the right one confirms the card.
        card.setSelectedIndex(first + wrong);
        keys(new int[] {FIRE});
        assertTrue(MemoDict.answers()[wrong]);
        assertEquals("book", MemoDict.currentWord.word);
        MemoDict.currentTable.setSelectedIndex(first + right);
        keys(new int[] {FIRE});
        assertFalse(MemoDict.answers()[right]);
        assertFalse(MemoDict.isSelecting());

        // Home saves; a new start finds the levels.
        keys(new int[] {RIGHT_SOFT});
        assertEquals(0, MemoDict.mode);
        String levels = restart();
        // startsWith is used because more words follow: index 16 holds 1 and index 19 holds 3.
        assertTrue(levels, levels.startsWith("levels 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 1 0 0 3"));

        // A library file with no words (a sound) brings the no-library message, not a crash.
        File sound = new File(HOME, ".microemulator/filesystem/c/memodict/hello.wav");
        sound.getParentFile().mkdirs();
        CourseTest.copy(new File("data/c/memodict/course/hello.wav"), sound);
        MemoDict.currentTable.setSelectedIndex(2);
        keys(new int[] {FIRE, LEFT_SOFT, FIRE});
        MemoDict.currentTable.setSelectedIndex(MemoDict.currentTable.cellCount() - 1);
        keys(new int[] {FIRE});
        // Waits up to 100 × 50 ms for the file browser to open.
        for (int i = 0; i < 100 && MemoDict.currentTable != MemoDict.fileList(); i++)
            Thread.sleep(50);
        DictionaryListTest.choose("c");
        DictionaryListTest.choose("memodict");
        DictionaryListTest.choose("hello.wav");
        assertEquals("\u672a\u627e\u5230\u8bcd\u5e93\u6587\u4ef6\uff0c\u8bf7\u5728\u83dc\u5355\u4e2d\u91cd\u65b0\u9009\u62e9\u8bcd\u5e93\u3002",
                MemoDict.currentTable.itemText(0));
        // Chosen again from the menu, the first library's plan opens it in place of the sound.
        keys(new int[] {LEFT_SOFT, FIRE});
        MemoDict.currentTable.setSelectedIndex(0);
        keys(new int[] {FIRE, LEFT_SOFT});
        assertEquals("apple", MemoDict.currentWord.word);

        // The plan shuffled (随机); a reorder (menu 4) shuffles the words anew.
        keys(new int[] {LEFT_SOFT, FIRE});
        MemoDict.currentTable.setSelectedIndex(0);
        keys(new int[] {FIRE});
        MemoDict.currentTable.setSelectedIndex(5);
        keys(new int[] {FIRE, LEFT_SOFT});
        // Mode 2 is the shuffle, as in the order test.
        assertEquals(2, MemoDict.wordList.orderMode);
        String shuffled = java.util.Arrays.toString(MemoDict.wordList.order);
        keys(new int[] {LEFT_SOFT, DOWN, DOWN, DOWN, FIRE});
        assertEquals(34, MemoDict.currentTable.layoutType);
        assertFalse(shuffled.equals(java.util.Arrays.toString(MemoDict.wordList.order)));
        // Back: the card is built again, with the word a rating goes to.
        card = MemoDict.getStudyScreen();
        keys(new int[] {RIGHT_SOFT});
        assertTrue(MemoDict.currentTable != card);
        // The rating goes to the word at the list's current position.
        assertEquals(MemoDict.wordAt(MemoDict.wordList.wordPosition), MemoDict.currentWord.wordId);

        // The list style (menu 5): after a reorder the list shows the new order, and select on a
        // row opens that row's word.
        keys(new int[] {LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE});
        keys(repeat(DOWN, 13));
        keys(new int[] {FIRE, RIGHT_SOFT, LEFT_SOFT, DOWN, DOWN, DOWN, FIRE, RIGHT_SOFT});
        String row = MemoDict.currentTable.itemText(0);
        MemoDict.currentTable.setSelectedIndex(0);
        keys(new int[] {FIRE});
        assertEquals(row, MemoDict.currentWord.word);

        // A word list with no tags, in the card style, is one group under the file's name; a
        // word the dictionary lacks (zebra) leaves no nearby entry current for the card's extras.
        File plain = new File(HOME, ".microemulator/filesystem/c/memodict/plain.txt");
        java.io.FileOutputStream out = new java.io.FileOutputStream(plain);
        // No tags, three words: one group, shown as 1-3.
        out.write("apple\nzebra\nwater\n".getBytes("UTF-8"));
        out.close();
        keys(new int[] {LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE});
        keys(repeat(DOWN, 9));
        keys(new int[] {FIRE, RIGHT_SOFT, LEFT_SOFT, FIRE});
        MemoDict.currentTable.setSelectedIndex(MemoDict.currentTable.cellCount() - 1);
        keys(new int[] {FIRE});
        for (int i = 0; i < 100 && MemoDict.currentTable != MemoDict.fileList(); i++)
            Thread.sleep(50);
        DictionaryListTest.choose("plain.txt");
        keys(new int[] {LEFT_SOFT, DOWN, FIRE});
        assertEquals(1, MemoDict.currentTable.cellCount());
        assertEquals("plain.txt (1-3)", MemoDict.currentTable.itemText(0));
        keys(new int[] {FIRE, DOWN});
        assertEquals("zebra", MemoDict.currentWord.word);
        // A word missing from the dictionary leaves currentIndex at -1.
        assertEquals(-1, MemoDict.dictionary.currentIndex);

        // Its list style shows its words; after Back home and the word library again, the first
        // select on a row opens that row's word.
        keys(new int[] {LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE});
        keys(repeat(DOWN, 13));
        keys(new int[] {FIRE, RIGHT_SOFT});
        assertEquals("zebra", MemoDict.currentTable.itemText(1));
        keys(new int[] {FIRE, RIGHT_SOFT, DOWN, DOWN, FIRE});
        MemoDict.currentTable.setSelectedIndex(0);
        keys(new int[] {FIRE});
        assertEquals("apple", MemoDict.currentWord.word);
    }

    static String restart() throws Exception {
        // Same child start as in SettingsTest: the HOME folder, this class path, and main as the
        // entry.
        String[] command = {System.getProperty("java.home") + "/bin/java", "-Duser.home=" + HOME.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), StudyTest.class.getName()};
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String line, result = null;
        while ((line = out.readLine()) != null)
            if (line.startsWith("levels"))
                result = line;
        p.waitFor();
        return result;
    }

    /**
     * Modes 0 plain, 1 reverse, 2 shuffle, 3 shuffle within each group of pageSize.
     */
    static short[] order(int mode, int seed) {
        WordList list = new WordList();
        list.loadGroup(1);
        list.pageSize = 5;
        list.orderMode = (byte) mode;
        // A fixed seed makes a shuffle repeat, so the same call twice gives the same order.
        list.seed = seed;
        list.buildOrder();
        return list.order;
    }

    /**
     * Compares which words a range holds, whatever their order; to is exclusive.
     */
    static String sorted(short[] order, int from, int to) {
        short[] part = new short[to - from];
        System.arraycopy(order, from, part, 0, part.length);
        java.util.Arrays.sort(part);
        return java.util.Arrays.toString(part);
    }

    @Test
    public void ordersAreReverseShuffledOrShuffledWithinEachGroup() {
        short[] plain = order(0, 0);
        assertEquals("[3, 4, 5, 6, 7, 10, 11, 12, 13, 15, 16, 19]", java.util.Arrays.toString(plain));
        short[] reverse = order(1, 0);
        for (int i = 0; i < plain.length; i++)
            assertEquals(plain[i], reverse[plain.length - 1 - i]);
        // A shuffle is the group's words in an order its seed repeats.
        short[] shuffled = order(2, 1234);
        assertEquals(sorted(plain, 0, 12), sorted(shuffled, 0, 12));
        assertEquals(java.util.Arrays.toString(shuffled), java.util.Arrays.toString(order(2, 1234)));
        assertFalse(java.util.Arrays.toString(plain).equals(java.util.Arrays.toString(shuffled)));
        // Within groups of 5: each group keeps its own words.
        short[] grouped = order(3, 99);
        // Ranges 0-5, 5-10 and 10-12; Math.min keeps the last two-word group inside the 12.
        for (int from = 0; from < 12; from += 5)
            assertEquals(sorted(plain, from, Math.min(from + 5, 12)), sorted(grouped, from, Math.min(from + 5, 12)));
    }

    @Test
    public void withGroupsOfOneWordEachWordIsItsOwnGroup() {
        WordList list = new WordList();
        list.pageSize = 1;
        // Index 3 falls in group 4: positions count from 0 and groups from 1.
        assertEquals(4, list.pageOf(3));
        StudyList plan = new StudyList();
        plan.pageSize = 1;
        assertEquals(4, plan.pageOf(3));
    }

    @Test
    public void ratingsMoveLevelsMarksAndTheGroupsLevelCounts() {
        // Words of the second library (about, after, answer), out of the first test's way.
        MemoDict app = MemoDict.instance;
        // Counts are taken relative to the start because other tests in this JVM also mark words.
        int marked = MemoDict.markedCount;
        app.setLevel(0, 2);
        app.setLevel(1, 4);
        app.setLevel(2, 4);
        assertEquals(marked + 3, MemoDict.markedCount);
        // Level 5 (known) drops the mark; in review a new level keeps it.
        app.setLevel(2, 5);
        assertEquals(marked + 2, MemoDict.markedCount);
        assertEquals(5, MemoDict.wordFlags[2]);
        WordList list = new WordList();
        list.loadGroup(2);
        list.buildOrder();
        // One count per level 0 to 5: about at 2, after at 4, answer at 5, and the group's other
        // five words at 0.
        assertEquals("[5, 0, 1, 0, 1, 1]", java.util.Arrays.toString(list.typeCounts));
        int mode = MemoDict.mode;
        // Mode 3 is review, where a new level keeps the word's mark; the mode is restored straight
        // after.
        MemoDict.mode = 3;
        app.setLevel(1, 1);
        MemoDict.mode = mode;
        assertEquals(1, app.getLevel(1));
        assertTrue(MemoDict.wordFlags[1] < 0);
        assertEquals(marked + 2, MemoDict.markedCount);
        // Levels go back to 0 so that the marks and levels do not leak into other tests.
        for (int i = 0; i < 3; i++)
            app.setLevel(i, 0);
        assertEquals(marked, MemoDict.markedCount);
    }
}
