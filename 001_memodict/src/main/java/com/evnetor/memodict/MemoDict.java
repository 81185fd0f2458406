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
}
