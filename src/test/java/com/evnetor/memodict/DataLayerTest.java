package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

public class DataLayerTest {
    /**
     * Set once in fileSystem; both write helpers resolve their names against it.
     */
    static File root;

    /** The two-record dictionary of notes/data_layer.md N1: "apple" fruit, "book" read. */
    static final int[] DICT = {
        0x4A, 0x59, 0x42, 0x44, 0x23, 0x00, 0x00, 0x00,
        0x02, 0x01, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x00,
        0x02, 0x00, 0x00, 0x00, 0x1E, 0x00, 0x00, 0x00,
        0x04, 0x62, 0x00, 0x6F, 0x00, 0x6F, 0x00, 0x6B, 0x00,
        0x06, 0x00, 0x13, 0x00, 0x1E, 0x00,
        0x61, 0x70, 0x70, 0x6C, 0x65, 0x00, 0x00, 0x66, 0x72, 0x75, 0x69, 0x74, 0x00,
        0x62, 0x6F, 0x6F, 0x6B, 0x00, 0x00, 0x72, 0x65, 0x61, 0x64, 0x00 };

    @BeforeClass
    public static void fileSystem() throws Exception {
        root = new File("target/fs");
        new File(root, "c").mkdirs();
        Map config = new HashMap();
        // This property names the host folder that the file API treats as its root.
        config.put(FileSystem.fsRootConfigProperty, root.getAbsolutePath());
        new FileSystem().registerImplementation(config);
        write("c/dict.jyb", DICT);
    }

    static void write(String name, int[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(root, name));
        // FileOutputStream.write(int) writes only the low 8 bits of each value.
        for (int i = 0; i < bytes.length; i++)
            out.write(bytes[i]);
        out.close();
    }

    static void write(String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void dictionaryLooksUpAWordAndLoadsItsEntry() {
        DictFile dict = new DictFile("file:///c/dict.jyb");
        // 'D' marks a dictionary, while a missing file gives ' ' and a count of 0, as the next
        // test checks.
        assertEquals('D', dict.fileType);
        assertEquals(2, dict.entryCount);
        assertEquals(1, dict.lookupWord("book"));
        dict.loadEntry(0);
        assertEquals("apple", dict.currentText);
        assertEquals("fruit", dict.currentDetail);
        dict.loadEntry(1);
        assertEquals("book", dict.currentText);
        assertEquals("read", dict.currentDetail);
    }

    @Test
    public void missingDictionaryGivesTheErrorState() {
        DictFile dict = new DictFile("file:///c/none.jyb");
        assertEquals(' ', dict.fileType);
        assertEquals(0, dict.entryCount);
    }

    @Test
    public void timedTextsKeepEveryLineAndBooksClose() throws Exception {
        // A time tag with no ']' leaves an empty line; the last cue needs no blank line after it.
        write("c/a.lrc", "[00:01.50]Hello\n[00:03.00\n");
        // Two entries: the good cue and the one whose tag has no ']', kept as an empty line.
        assertEquals(2, new DictFile("file:///c/a.lrc").entryCount);
        assertEquals(2, new DictBook("file:///c/a.lrc").pageCount);
        write("c/a.srt", "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n2\n00:00:02,000 --> 00:00:03,000\nBye");
        assertEquals(2, new DictFile("file:///c/a.srt").entryCount);
        // A word book with a title and no timed record; a sound file, whose book has no reader.
        write("c/a.mbk", "<TITLE=Lesson 1>");
        DictBook book = new DictBook("file:///c/a.mbk");
        assertEquals(0, book.pageCount);
        assertEquals("Lesson 1", book.groupTitles[0]);
        // A book over a sound file must close without throwing, though there is no reader.
        new DictBook("file:///c/a.wav").close();
    }

    @Test
    public void wordListLoadsAGroupAndOrdersIt() throws Exception {
        // Group 7 over a five-word dictionary: a count of 3, with the bits of words 0, 2 and 3.
        MemoDict.dictionary = new DictFile("file:///c/dict.jyb");
        // The entry count is raised to 5 so that it matches the five word flags set below.
        MemoDict.dictionary.entryCount = 5;
        MemoDict.wordFlags = new byte[] {1, 0, 0, 2, 0};
        // The group file goes under the test class path's root as raw/g7; a loadGroup(7) result of
        // 0 and a word count of 3 show it was read.
        File group = new File(DataLayerTest.class.getResource("/").getPath(), "raw/g7");
        group.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(group);
        out.write(new byte[] {0, 0, 3, 0, 0x0D});
        out.close();

        WordList list = new WordList();
        assertEquals(0, list.loadGroup(7));
        list.orderMode = 1;
        // The flags of words 0, 2 and 3 are 1, 0 and 2, which gives one word of each of types 0, 1
        // and 2, as typeCounts shows; in this mode the order comes out 3, 2, 0.
        list.buildOrder();
        assertEquals(3, list.wordCount);
        assertEquals(3, list.order[0]);
        assertEquals(2, list.order[1]);
        assertEquals(0, list.order[2]);
        assertEquals(1, list.typeCounts[0]);
        assertEquals(1, list.typeCounts[1]);
        assertEquals(1, list.typeCounts[2]);
    }

    @Test
    public void bothScriptRunnersStartAtTheOffsetTheHeaderNames() throws Exception {
        // One local, start offset 1; the code: halt, then push true, store local 0, halt.
        byte[] program = {1, 0, 1, 0, 39, 42, 55, 0, 0, 39};
        // The same bytes go through both runners, which keep their results in locals and in
        // variables respectively.
        Interpreter interpreter = new Interpreter();
        interpreter.load(new ByteArrayInputStream(program));
        interpreter.execute(0);
        assertEquals(Boolean.TRUE, interpreter.locals.elementAt(0));
        ScriptRunner runner = new ScriptRunner();
        runner.load(new ByteArrayInputStream(program));
        runner.execute(0);
        assertEquals(Boolean.TRUE, runner.variables.elementAt(0));
    }
}
