package com.evnetor.memodict;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start and the state its pages, lists and players share.
 */
public final class MemoDict extends MIDlet {
    static MemoDict instance;

    /** The profile values; element 4 is the registration key, element 9 the sound count. */
    Vector entries;

    // The data folder, its speech and example data files.
    static String rootPath = "";
    static String m_speech;
    static String e_path;

    // The built-in dictionary and the level and review mark of each of its words (bits 0-2 the
    // level, 0x80 marked for review).
    static DictFile dictionary;
    static byte[] wordFlags = new byte[0];
    static int markedCount;
    static int firstMarked;
    static int mode;

    // The word library groups: group 99 is the user's own list file.
    static int currentGroup;
    static int[] groupIds = new int[0];
    static String[] groupNames = new String[0];

    // GBK text: the platform's charset when it has one, otherwise the table resource.
    static boolean useGbkCharset;
    static int gbkTableStatus;
    static byte[] gbkTable;

    // Sounds: the speech data file, the volume (0-100) and whether sound is on.
    static DictDataFile dictData;
    static String dataFileName;
    static String mp3MimeType = "audio/mpeg";
    static int volume = 80;
    static int soundOn = 1;
    static int backlightLevel = 100;

    // Kingsoft Phonetic font letters and the phonetic symbols they stand for.
    private static final String PHONETIC_FONT = "579:ABCEFIJNQRTVWZ";
    private static final String PHONETIC_IPA = "\u02c8\u02cc\u0259\u02d0\u00e6\u0251\u0254\u0259\u0283\u026a\u028a\u014b\u028c\u0254\u00f0\u0292\u03b8\u025b";

    public MemoDict() {
        instance = this;
        entries = new Vector();
        for (int i = 0; i < 10; i++)
            entries.addElement(null);
        entries.setElementAt(new Integer(0), 9);
    }

    protected void startApp() {
        PlatformHelper.initialize(this);
        try {
            new String(new byte[] {(byte) 0xb0, (byte) 0xa1}, "GBK");
            useGbkCharset = true;
        } catch (Exception e) {
            useGbkCharset = false;
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void log(String text) {
        System.out.println(text);
    }

    static void log(String where, Throwable e) {
        log("[" + where + "] " + e);
    }

    static void logError(String where, Throwable e) {
        log(where, e);
    }

    static void showError(String text) {
        log(text);
    }

    static InputStream openResource(String name) {
        return MemoDict.class.getResourceAsStream(name);
    }

    /**
     * A user list was opened in the word library: it is the current group from now on.
     */
    static void onListOpened() {
        currentGroup = 99;
    }

    /**
     * Reads the GBK table resource: status -1 when it is loaded, 1 when it can't be.
     */
    static void loadGbkTable() {
        gbkTableStatus = 1;
        try {
            InputStream in = openResource("/raw/gbk");
            byte[] table = new byte[in.available()];
            int n = 0;
            while (n < table.length)
                n += in.read(table, n, table.length - n);
            in.close();
            gbkTable = table;
            gbkTableStatus = -1;
        } catch (Exception e) {
            logError("gbk", e);
        }
    }

    /**
     * Text set in the Kingsoft Phonetic font, in the phonetic symbols it shows.
     */
    static String convertPhonetic(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int k = PHONETIC_FONT.indexOf(ch);
            sb.append(k < 0 ? ch : PHONETIC_IPA.charAt(k));
        }
        return sb.toString();
    }

    // Table and cell art and fonts (issue 3)
    // The images of leading icons (1..127) and icon cells (128 on), loaded at start; the glyphs
    // of the characters 0xFA01..0xFAFF for fonts under 24 pixels and for larger ones (16 and 22
    // rows); glyphData, 17 ints a glyph (width, 16 rows) from glyph 0. The art is missing: blank
    // placeholders.
    static javax.microedition.lcdui.Image[] icons = new javax.microedition.lcdui.Image[17];
    static byte[][] GLYPHS_SMALL = TableContext.blanks(255, 8, 16);
    static byte[][] GLYPHS_LARGE = TableContext.blanks(255, 11, 22);
    static int[] glyphData = new int[256 * 17];
    // The colour schemes 0..3: 0 background, 1 text and headings, 2 marked line, 5 word,
    // 6 phonetic, 7 definition, 9 tip, 10 synonyms, 11 antonyms, 12 example, 13 translation.
    static int[] themeColors0 = {0xFFFFFF, 0x000000, 0xC00000, 0x000000, 0x000000, 0x0000A0, 0x008080,
            0x000000, 0x000000, 0x008000, 0x0060A0, 0xA00060, 0x000000, 0x606060};
    static int[] themeColors1 = {0xCCEEDD, 0x003020, 0xC00000, 0x003020, 0x003020, 0x0000A0, 0x006060,
            0x003020, 0x003020, 0x006000, 0x005080, 0x900050, 0x003020, 0x506050};
    static int[] themeColors2 = {0x000000, 0xFFFFFF, 0xFF6060, 0xFFFFFF, 0xFFFFFF, 0x80C0FF, 0x80FFFF,
            0xFFFFFF, 0xFFFFFF, 0x80FF80, 0x80C0FF, 0xFF80C0, 0xFFFFFF, 0xC0C0C0};
    static int[] themeColors3 = {0x102040, 0xFFFFFF, 0xFF6060, 0xFFFFFF, 0xFFFFFF, 0x80C0FF, 0x80FFFF,
            0xFFFFFF, 0xFFFFFF, 0x80FF80, 0x80C0FF, 0xFF80C0, 0xFFFFFF, 0xB0B0C0};
    // The screen buffer, and a Graphics on it that the tables paint with.
    static javax.microedition.lcdui.Image screenImage;

    static javax.microedition.lcdui.Graphics screenGraphics() {
        return screenImage == null ? null : screenImage.getGraphics();
    }
}
