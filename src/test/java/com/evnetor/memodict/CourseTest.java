/*
 * Copies a lesson's text and audio into the emulated c: root, starts the MIDlet there and enters
 * mode 7, then drives courses by key codes and menu commands: playback with the highlighted line
 * following the audio, bookmarks, A-B repeat, search navigation, tree sorting and deletion. The
 * menu helper finds a command by its id, not its row, and open polls the file browser until a name
 * appears. Course and bookmark times are in milliseconds while getMediaTime gives microseconds, so
 * comparisons multiply by 1000. All tests share the one static MIDlet, so each sets up the tree or
 * lesson it needs.
 */
package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Courses (mode 7) in the real MIDlet, with the shipped course played on the sound card stand-in.
 */
public class CourseTest {
    static final int DOWN = -2, FIRE = -5, MENU = -6, BACK = -7;

    @BeforeClass
    public static void start() throws Exception {
        File home = new File("target/course-home");
        File course = new File(home, ".microemulator/filesystem/c/memodict/course");
        course.mkdirs();
        copy(new File("data/c/memodict/course/hello.lrc"), new File(course, "hello.lrc"));
        copy(new File("data/c/memodict/course/hello.wav"), new File(course, "hello.wav"));
        Phone.start(home);
        // From the start page DOWN then FIRE must reach mode 7; the assertion stops all tests
        // early if it does not.
        key(DOWN);
        key(FIRE);
        assertEquals(7, MemoDict.mode);
    }

    static void copy(File from, File to) throws Exception {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        byte[] b = new byte[8192];
        // read gives -1 at end of file, which ends the loop; it cannot give 0 here because the
        // buffer is not empty.
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        in.close();
        out.close();
    }

    static void key(int code) {
        MemoDict.screen.keyPressed(code);
        MemoDict.screen.keyReleased(code);
    }

    /** Runs the menu command with the given id. */
    static void menu(int id) {
        key(MENU);
        TableContext m = MemoDict.menuList();
        int row = 0;
        // assertTrue fails as soon as row reaches cellCount, so an id missing from the menu fails
        // the test instead of looping forever.
        while (m.itemId(row) != id)
            assertTrue("no menu item " + id, ++row < m.cellCount());
        // The DOWN count equals the row, which assumes the menu opens with row 0 selected.
        for (int i = 0; i < row; i++)
            key(DOWN);
        key(FIRE);
    }

    /** Selects the row named name in the file browser once its folder is listed. */
    static void open(String name) throws Exception {
        int row = -1;
        // Up to 40 polls 100 ms apart, about 4 s; if the name occurs twice the last matching row
        // wins.
        for (int i = 0; i < 40 && row < 0; i++) {
            TableContext t = MemoDict.currentTable;
            for (int r = 0; r < t.cellCount(); r++)
                if (t.itemText(r).equals(name))
                    row = r;
            if (row < 0)
                Thread.sleep(100);
        }
        // This assumes the selection starts at or above the row; a row left at -1 moves nothing
        // and FIRE selects the current row.
        while (MemoDict.currentTable.selectedIndex() < row)
            key(DOWN);
        key(FIRE);
        Thread.sleep(200);
    }

    static long position() {
        return MemoDict.player().player.getMediaTime();
    }

    static void waitFor(int line) throws Exception {
        // Waits up to 100 times 50 ms, about 5 s, for the highlighted line before asserting it.
        for (int i = 0; i < 100 && MemoDict.courseFile.currentIndex != line; i++)
            Thread.sleep(50);
        assertEquals(line, MemoDict.courseFile.currentIndex);
    }

    @Test
    public void aLessonPlaysWithItsTextFollowingAndKeepsBookmarks() throws Exception {
        MemoDict.courseItems().removeAllElements();
        MemoDict.currentTable = MemoDict.courseTreeScreen();
        // Command id 2 leads to the file browser here, which the open calls that follow need.
        menu(2);
        open("c");
        open("memodict");
        open("course");
        open("hello.lrc");
        assertEquals(1, MemoDict.courseItems().size());
        key(FIRE);
        assertEquals("Lesson 1", MemoDict.currentTable.itemText(0));
        key(FIRE);
        for (int i = 0; i < 40 && MemoDict.player().status != 1; i++)
            Thread.sleep(50);
        assertEquals("playing", 1, MemoDict.player().status);
        TableContext text = MemoDict.currentTable;
        assertEquals(6, text.cellCount());

        // The highlighted line follows the audio: line 1 starts at 1.5 s, line 2 at 3 s.
        waitFor(1);
        long at = position();
        assertTrue(at >= 1500000L && at < 3000000L);
        assertEquals(1, MemoDict.textView().selectedIndex());
        menu(11);
        waitFor(1);
        key(FIRE);
        waitFor(2);
        assertTrue(position() > at);
        menu(11);
        assertEquals(2, MemoDict.bookmarks.size());
        int first = ((Bookmark) MemoDict.bookmarks.elementAt(0)).position;
        int second = ((Bookmark) MemoDict.bookmarks.elementAt(1)).position;
        assertTrue(first >= 1500 && first < 3000 && second >= 3000 && second < 4500);

        // Jump to the first bookmark's line, the list's first row, and play on from it.
        menu(12);
        assertEquals("..", MemoDict.currentTable.itemText(2));
        menu(1);
        assertEquals(1, MemoDict.courseFile.currentIndex);
        key(FIRE);
        for (int i = 0; i < 40 && MemoDict.player().status != 1; i++)
            Thread.sleep(50);
        // The extra 300 ms lets playback run past its start before the position is read.
        Thread.sleep(300);
        at = position();
        assertTrue("from the line's start: " + at, at >= 1500000L && at < 3000000L);
        // The next lesson: Lesson 2 plays from its first line, at 4.5 s.
        menu(7);
        Thread.sleep(300);
        assertTrue("from Lesson 2: " + position(), position() >= 4500000L);
        menu(3);
        assertEquals(3, MemoDict.player().status);

        // The bookmarks stay with the course: read back from the records as at a start, and
        // shown when the course opens again.
        MemoDict.loadSettings();
        MemoDict.currentTable = MemoDict.courseTreeScreen();
        key(FIRE);
        assertEquals(2, MemoDict.bookmarks.size());
        assertEquals(second, ((Bookmark) MemoDict.bookmarks.elementAt(1)).position);
        key(BACK);
    }

    @Test
    public void aRepeatSetWhilePlayingLoopsFromAToB() throws Exception {
        // A tree of one lesson at depth 0, selected, then FIRE twice starts it.
        tree(new String[] {"memodict/course/hello.lrc"}, 0);
        key(FIRE);
        key(FIRE);
        waitFor(1);
        menu(8);
        Thread.sleep(1000);
        menu(9);
        Course course = MemoDict.course();
        assertTrue("B after A: " + course.firstMark + " " + course.secondMark, course.secondMark > course.firstMark);
        for (int i = 0; i < 40 && MemoDict.player().status != 1; i++)
            Thread.sleep(50);
        // The time moves on from A to B and over again.
        long low = Long.MAX_VALUE, high = 0L;
        // 30 samples about 100 ms apart record the lowest and highest media time seen during the
        // loop.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            low = Math.min(low, position());
            high = Math.max(high, position());
        }
        // Tolerances: low at least A minus 0.2 s, high at most B plus 0.5 s, and a spread above
        // 0.3 s so the time really moved; with A 1600 ms and B 2600 ms, low must be at least
        // 1400000 and high at most 3100000.
        assertTrue(low + " " + high, low >= course.firstMark * 1000L - 200000L
                && high <= course.secondMark * 1000L + 500000L && high - low > 300000L);
        // A set again, paused at 1 s (before B): play goes on from there, not from the old B.
        menu(3);
        // Setting the position while paused puts the new A at 1000 ms, before the old B.
        course.position = 1000;
        menu(8);
        for (int i = 0; i < 40 && MemoDict.player().status != 1; i++)
            Thread.sleep(50);
        assertTrue("from A: " + position(), position() < course.secondMark * 1000L);
        menu(3);
        key(BACK);
    }

    @Test
    public void backFromSearchGoesToTheLessonAndAnEmptySearchStays() {
        // The lesson is opened directly by URL, without going through the tree.
        MemoDict.instance.openLesson("file:///c/memodict/course/hello.lrc", 0, 0);
        menu(10);
        TableContext search = MemoDict.currentTable;
        key(DOWN);
        key(FIRE);
        // DOWN and FIRE on the empty search must leave the same search table showing.
        assertEquals(search, MemoDict.currentTable);
        key(BACK);
        assertEquals(7, MemoDict.mode);
        assertEquals(MemoDict.textView(), MemoDict.currentTable);
        key(BACK);
    }

    /** Adds a bookmark at the time (ms) with the lesson paused there. */
    static void bookmarkAt(int time) {
        // The position is written straight into the course in milliseconds, and command 11 then
        // bookmarks that time.
        MemoDict.course().position = time;
        menu(11);
    }

    @Test
    public void bookmarksStayInTimeOrderAndAnEqualTimeReplaces() {
        MemoDict.instance.openLesson("file:///c/memodict/course/hello.lrc", 0, 0);
        MemoDict.bookmarks.removeAllElements();
        bookmarkAt(3000);
        bookmarkAt(1000);
        bookmarkAt(5000);
        // The second 3000 replaces the first, so three bookmarks remain, sorted as 1000, 3000,
        // 5000.
        bookmarkAt(3000);
        assertEquals(3, MemoDict.bookmarks.size());
        int[] times = {1000, 3000, 5000};
        for (int i = 0; i < times.length; i++)
            assertEquals(times[i], ((Bookmark) MemoDict.bookmarks.elementAt(i)).position);
        key(BACK);
    }

    static void tree(String[] paths, int selected) {
        MemoDict.courseItems().removeAllElements();
        for (int i = 0; i < paths.length; i++) {
            String p = paths[i].trim();
            // Depth is half the count of leading spaces: "  b1.lrc" is 8 characters and 6 when
            // trimmed, giving depth 1; the URL uses the trimmed path.
            MemoDict.courseItems().addElement(new TreeItem(p, "file:///c/" + p, (byte) ((paths[i].length() - p.length()) / 2)));
        }
        MemoDict.setCourseSelection(selected);
        MemoDict.currentTable = MemoDict.courseTreeScreen();
    }

    /**
     * Joins the item names with single spaces and trims the trailing one.
     */
    static String names() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < MemoDict.courseItems().size(); i++)
            sb.append(((TreeItem) MemoDict.courseItems().elementAt(i)).name).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void sortingPutsFoldersFirstWithTheirSubtreesAndDeletingAFolderTakesItsItems() {
        tree(new String[] {"z.lrc", "b/", "  b1.lrc", "a/", "  a2.lrc", "  a1.lrc"}, 0);
        // With row 0 selected, command 4 sorts the top level, folders first, each followed by its
        // children, while a2.lrc and a1.lrc keep their order.
        menu(4);
        assertEquals("a/ a2.lrc a1.lrc b/ b1.lrc z.lrc", names());
        tree(new String[] {"z.lrc", "b/", "  b1.lrc", "a/", "  a2.lrc", "  a1.lrc"}, 4);
        // With row 4 selected, a2.lrc inside a/, only that folder's children are sorted and the
        // top level stays as it was.
        menu(4);
        assertEquals("z.lrc b/ b1.lrc a/ a1.lrc a2.lrc", names());

        tree(new String[] {"a/", "  a1.lrc", "  a2.lrc", "b/", "  b1.lrc"}, 0);
        // Deleting the selected folder a/ also removes its two children, and the selection returns
        // to 0.
        menu(3);
        assertEquals("b/ b1.lrc", names());
        assertEquals(0, MemoDict.currentTable.selectedIndex());
        MemoDict.setCourseSelection(1);
        MemoDict.currentTable = MemoDict.courseTreeScreen();
        // With row 1 selected, b1.lrc, only that file goes and its folder stays.
        menu(3);
        assertEquals("b/", names());
        assertEquals(0, MemoDict.currentTable.selectedIndex());
    }
}
