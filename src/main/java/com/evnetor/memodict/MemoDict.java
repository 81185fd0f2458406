package com.evnetor.memodict;

import java.io.InputStream;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import java.util.Timer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Random;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The MIDlet: the program's start and the state its pages, lists and players share.
 */
public final class MemoDict extends MIDlet implements javax.microedition.lcdui.CommandListener {

    /**
     * Set by the constructor; the static helpers reach the MIDlet's instance fields (entries,
     * timers, word player) through it.
     */
    static MemoDict instance;

    /** The profile values; element 4 is the registration key, element 9 the sound count. */
    Vector entries;

    // The data folder, its speech and example data files.
    static String rootPath = "";
    static String speechPath;
    static String examplePath;

    // The built-in dictionary and the level and review mark of each of its words (bits 0-2 the
    // level, 0x80 marked for review).
    static DictFile dictionary;
    // The built-in dictionary, in the JAR: the word library groups (/raw/g<N>) index its words.
    static final String DICTIONARY = "res:/raw/dict.dat";
    static byte[] wordFlags = new byte[0];
    static int markedCount;
    static int firstMarked;
    static int mode;

    // The word library groups (the JAR resources /raw/g<id>): group 99 is the user's own list
    // file.
    static int currentGroup;
    /**
     * Parallel to groupNames: row i of page 31 shows groupNames[i] for group groupIds[i], so both
     * arrays keep the same length.
     */
    static int[] groupIds = {1, 2};
    // The group of each row of the library type page 31, 99 for the row that opens a list file.
    static int[] libraryTypes = new int[0];
    static String[] groupNames = {"\u5c0f\u5b66\u8bcd\u6c47", "\u521d\u4e2d\u8bcd\u6c47"};

    // GBK text: the platform's charset when it has one, otherwise the table resource.
    static boolean useGbkCharset;
    /**
     * 0 before loadGbkTable runs, -1 once the table is read, 1 when reading failed.
     */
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
    /**
     * Character k of this string replaces character k of PHONETIC_FONT, so the two strings stay
     * the same length (18) and in the same order.
     */
    private static final String PHONETIC_IPA = "\u02c8\u02cc\u0259\u02d0\u00e6\u0251\u0254\u0259\u0283\u026a\u028a\u014b\u028c\u0254\u00f0\u0292\u03b8\u025b";

    // Table and cell art and fonts
    // The images of leading icons (1..127) and icon cells (128 on), loaded at start; the glyphs
    // of the characters 0xFA01..0xFAFF for fonts under 24 pixels and for larger ones (16 and 22
    // rows); glyphData, 17 ints a glyph (width, 16 rows) from glyph 0. The art is missing: blank
    // placeholders.
    static javax.microedition.lcdui.Image[] icons = new javax.microedition.lcdui.Image[17];
    /**
     * Glyph g starts at int g * 17; createArt sets each width to 8 and leaves the row masks empty.
     */
    static int[] glyphData = new int[256 * 17];
    // The screen buffer, and a Graphics on it that the tables paint with.
    static javax.microedition.lcdui.Image screenImage;

    // The canvas; SearchTask's mainScreen() is another thing, the search-result table.
    static MainScreen screen;
    static Display display;

    // The table being shown: page, list, card or dialog under the menus and popups.
    static TableContext currentTable;

    // The logical screen size (unrotated) and the rotation, 0/90/180/270.
    static int screenWidth;
    static int screenHeight;
    static int rotation;

    // Start state: 0 while starting, 1 running, -1 failed; the canvas shows getMessage() until 1.
    private static int initState;
    /**
     * Replaced by the failure text when startApp throws; the canvas shows it until initState is 1.
     */
    private static String message = "\u6b63\u5728\u542f\u52a8...";
    // The failure's detail, shown under the message when showMessage is set.
    static String messageText = "";
    static boolean showMessage;

    // The back buffer the canvas paints into and blits with the rotation.
    private static Graphics bufferGraphics;

    // Redraw requests for the top bar, the content and the bottom bar; busyBottom is held while
    // the content is painted.
    static boolean redrawPending;
    static boolean repaintPending;
    static boolean refreshPending;
    static boolean busyBottom;
    static int lastPaintTime;

    // Fonts: text and bars follow the font size setting.
    static Font textFont;
    static Font defaultFont;

    // The content area between the top bar and the bottom bar.
    static int areaX;
    static int areaY;
    static int areaWidth;
    static int areaHeight;

    // Bars over the word page: 0 bars above and below it, 1 the word page runs under them.
    static int dockMode;
    // The study button bar: 0 above the bottom bar, 1 at the foot of the content.
    static int barPosition;
    static boolean showSeparator = true;

    // Scheme 0 (black on white); themeColors1..3 hold schemes 1-3: 0 background, 1 text and
    // headings, 2 highlight line, 5 word, 6 phonetic, 7 definition, 9 tip, 10 synonyms,
    // 11 antonyms, 12 example, 13 translation.

    // Icons (blank placeholders: the art is not in the tree): 14 speaker, 15/16 word cursor.
    // Glyph bitmaps {width, height, rows} for text glyphs 1..255 (small / large fonts), and the
    // 16-row glyphs of 17 ints each (width, then one bit mask per row).

    // The top-bar status icon is shown while playStatus is 0.
    static int playStatus;

    // The clock last drawn in the bottom bar.
    private static int hour = -1;
    private static int minute = -1;
    private static int second;
    static long lastSeconds = -1L;

    // Debugging: the ";debug" command, the last key's details.
    static boolean debug;
    static String debugText = "";

    // The word-pick cursor: mode on, its x (content coordinates), the word box and its kind
    // (0 none).
    static boolean lookupMode;
    static int cursorX;
    static int cursorLeft;
    static int cursorKind;
    static boolean atTop;
    // 1: CJK characters are not looked up one by one (the dictionaries are English).
    static int breakMode = 1;

    // The end of the course text lines being played (selectionStart is its start).
    static int selectionEnd;

    // The word card built by buildScreen, the word it shows, the list-style word list.
    static TableContext content;
    static int wordTag;
    static TableContext entryList;
    static TableContext stopBar;
    static TableContext savedScreen;
    private static TableContext listScreen;
    private static TableContext detailScreen;
    private static TableContext modeSevenScreen;
    private static TableContext modeFiveScreen;
    private static TableContext pickerScreen;
    private static TableContext home;

    // The key repeat timer and its task.
    Timer timer;
    TickTimer tickTimer;

    // The options menu of the current mode and whether it is open. Closing keeps the table:
    // processKeyAction reads the chosen row after the menu is marked closed.
    static TableContext menu;
    static boolean menuOpen;

    // The popup list (level marks, add to word book, exit confirmation, add courseware): it
    // takes the keys before the menu and the page. Its tableType tells processKeyAction which.
    static TableContext popup;

    // A message box over everything; any soft command closes it.
    static TableContext dialog;
    static TableContext buttonBar;
    static TableContext batchList;
    static TableContext courseTree;
    static TableContext fileList;
    static TableContext pageView;
    static TableContext textTable;
    static TableContext touchTable;

    // A list move found nothing to scroll and no timer: the next blocked move only clears it.
    static boolean pendingState;

    // Look-up sub-state: 1 when the menu was opened over the word list with a result to reopen.
    static int state;

    // Keys 1 and 3 do not pick the rating buttons while this is set.
    static boolean locked;

    // The press point (moved while paging), time and pressed cell.
    static int pressX;
    static int pressY;
    static long pressTime;
    static int pressIndex = -1;

    // The settings picker value (picker row - 1).
    static byte pickerValue;

    // Study options per mode (2, 3, 4): sort column, count, view type (4 = list) and switches.
    static int modeTwoSort;
    static int modeThreeSort;
    static int modeFourSort;
    static int modeTwoCount = 1;
    static int modeThreeCount = 1;
    static int modeFourCount = 1;
    static int modeFourType;
    static byte modeTwoSwitch;
    static byte modeThreeSwitch;
    static byte modeFourSwitch;
    // Multi-tap: the key table entry being cycled (-1 = none), the character index in it, and the
    // buffer length right after that key's first tap (a DEL since then ends the cycle).
    private static int keyIndex = -1;
    private static int charIndex;
    private static int cycleLength;
    // What the input line shows: the candidate strip of a multi-letter key, or the plain line.
    static boolean suggestShown;
    static boolean inputLineShown = true;
    // The caret blink phase, turned by the mode-3 tick timer.
    static boolean caretOn;
    static boolean shortcutPending;
    // The on-screen keyboard key pressed by touch, handed on again on release.
    private static int pressedKey;
    // A hardware key is down (cleared on release).
    static boolean keyHeld;

    // ---- Key activity and the backlight keep-alive ----

    // A key asks for the backlight; the canvas loop signals it in the next frame.
    private static boolean lightWanted;
    /**
     * The time the backlight signal started, 0 when none is due.
     */
    private static long lightFrame;

    // ---- Timers: key repeat (mode 1), tap end and caret blink (mode 3), auto play (mode 2) ----

    // Auto play steps on by itself (TickTimer mode 2); a touch holds it until release.
    static boolean autoAdvance;
    // Auto play: the word at soundIndex is spoken on the next tick after the page notice.
    static boolean pendingSound;
    static int soundIndex = -1;
    // Non-zero: auto play marks the start of a new group with the notice sound.
    static int repeatGroup = 1;

    // ---- Touch state (pointer press, drag, release) ----

    // The touch action: 0 idle, 1 text pressed, 5 word held, 6 scrolling, 9 blank, 10 row pressed,
    // 11 row selected, 13/14 button pressed/left, 15 slider, 20 keyboard key, 21/22 title buttons,
    // 4 sideways swipe.
    static int touchAction;
    static int pressSelection = -1;
    static int pressScrollY;
    // The leftmost and rightmost x the finger has reached since the press (both start at it).
    static int touchStartX;
    static int touchCurrentX;
    static boolean atBottom;
    static boolean moved;
    // The horizontal offset of the content, scaled when the font size changes.
    static int viewOffset;

    // The quick bars: command buttons over the bottom of the main table (the word page's
    // buttonBar) and of the course table.
    static TableContext memberQuickBar;
    static int quickBarMode;
    static boolean quickBarOpen;

    // The level popup: item ids are level + 1, levels 0 to 5.
    private static final int[] LEVEL_IDS = {1, 2, 3, 4, 5, 6};
    private static Image checkImage;
    private static Image uncheckImage;

    // The return point of a tapped look-up.
    static String lookupHint = "";
    static String lookupText = "";

    // ---- The word-pick cursor (the '#' key, or a tap on a word) ----

    // The pointer, relative to the content origin, and the frame of the word under it. The kind
    // is the word fragment's: 0 none, 1 a word, more for a picture.
    static int pointerY;
    static int cursorTop;
    static int cursorRight;
    static int cursorBottom;
    private static int lastTop;
    private static int lastRight;
    private static int lastBottom;

    // ---- Dictionaries -------------------------------------------------------------------------

    // The dictionary the user chose (index in books(); the book with an empty path is the
    // built-in MemoDict.dictionary), and the one activeDict was opened from.
    static int bookIndex;
    static int openIndex = -1;
    // The dictionary open for look-up; in study modes it gives the reference definition.
    static DictFile activeDict;
    // The book of the word-library study plan (bookIds[...]); below 0 when none is chosen.
    static int currentBook = -1;

    // ---- The mode-1 word list and the typed query ---------------------------------------------

    // A table type of its own for the look-up word list.
    private static final int LIST_TABLE = 15;
    // Rows loaded into the word list around the target word.
    private static final int LIST_WINDOW = 40;

    static TableContext wordListView;
    // Mode 1 shows the word list (true) or the word card (false).
    static boolean listShown;
    // The word the list is positioned at, and the word shown before the current look-up.
    static int listPosition;
    static int lastIndex;
    // What ConfirmTask opens after switching dictionaries; null shows the word list.
    static TableContext pendingView;
    // The word changed since the last refresh of the page.
    static boolean changed;
    // 1: the phone keys type the look-up query on the word list (multi-tap), and the title bar
    // opens the look-up input.
    static int inputState = 1;
    static String lastText = "";
    // The mode, lesson title, word and word index to return to when the look-up ends.
    static int savedMode;
    static String lessonTitle;
    static String savedWord = "";
    static int savedIndex = -1;
    static boolean resultShown;

    // ---- The word card: tip and examples, the reference definition, pictures --------------------

    // The trial shows definitions and extras only for words from 'a' to TRIAL_LAST.
    private static final char TRIAL_LAST = 'c';
    static String limitMessage = "试用版只显示以a至c开头的单词的释义,注册后可查看全部释义。";

    // The example data (examplePath), opened on first use.
    static DictDataFile exampleData;
    static int tipIndex = -1;
    static String tipText = "";
    static boolean tipBusy;
    // The definition of the study word in the chosen dictionary.
    static String referenceText = "";
    // The built-in dictionary's entry of the word shown from a 'D' dictionary, or -1.
    static int pictureIndex = -1;
    static boolean pictureMode = true;
    // Show the reference definition in test, review and word-book pages.
    static int refInTest = 1;
    static int refInReview = 1;
    static int refInEdit = 1;

    // ---- Full-text search (SearchTask) and the look-up thread (TranslateThread) -----------------

    static volatile boolean stopRequested;
    static int searchState;
    static int stepSize;
    static int searchPosition;
    static int matchCount;
    static String lastKeyword = "";
    // The progress bar in pixels (-1 hidden) and how far the last search got.
    static int progress = -1;
    static int progressReached;
    static int searchProgress;
    static boolean searchRestart;

    // ---- Translation (pages 13, 131, 132; HttpThread) --------------------------------------------

    static int connectMode;
    static boolean translating;
    // Dictionary index of the library word on the card, -1 when none could be loaded.
    static int dictIndex = -1;
    // Index of the word shown in mode 2, -1 before the first one.
    static int selectedIndex = -1;
    // The group id of each row of the study-plan page (112).
    static int[] bookIds = new int[0];
    static CurrentWord activeWord;

    // View style per study mode: 0 card, 1 card with auto-speech, 2 quiz, 3 spelling, 4 list.
    static int modeTwoType;
    static int modeThreeType;
    static int multipleChoiceSwitch;
    static int quizPhoneticSwitch;

    // Study settings: question side (0 word, 1 meaning), answer scheme (0 none, 1 right/wrong,
    // 2 next), choice text per mode (0 meanings, 1 words), button layouts (5 = two buttons).
    static int quizSide;
    static int answerScheme = 1;
    static int choiceStyleTest;
    static int choiceStyleReview;
    static int choiceStyleEdit = 1;
    static int testButtons = 5;
    static int reviewButtons = 5;
    static int editButtons;
    static int tipsShown = 1;
    static int examplesShown = 1;
    static int firstPhoneticShown = 1;
    static int secondPhoneticShown = 1;
    static boolean rateWithLabels;
    static boolean nextAfterRating = true;
    private static final String[] RATE_LABELS = {"生", "难", "中", "熟", "会"};

    // Card state: rating given (0 none, 1 know, 2 don't know), panel, selection phase, typing.
    static int displayMode;
    static boolean panelOpen;
    static boolean selecting;
    static boolean updating;
    static int pageOffset;
    static String statusText = "";
    static boolean editing;
    static int typedLetters;
    static int exampleIndex;

    // Multiple choice: four options, the right slot, the first choice cell of the card.
    private static String[] choiceWords = new String[4];
    private static String[] choiceRemarks = new String[4];
    private static boolean[] showRemarks = new boolean[4];
    private static int answerSlot;
    private static int choiceStart;
    private static boolean choicesStale = true;

    // Session flags of the study and review screens, and the copies kept while a look-up runs.
    static boolean sessionActive;
    static boolean sessionOpen;
    static boolean planChanged;
    static boolean reviewFlag;
    static boolean showAnswer;
    static boolean savedPlanChanged;
    static boolean savedReviewFlag;

    // ---- Review (mode 3) ----
    private static boolean[] partFilter = {true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true};
    private static final String[] PART_NAMES = {"\u540d\u8bcd", "\u52a8\u8bcd", "\u5176\u4ed6"};
    // The filter page shown (reviewScreen).
    static TableContext filterScreen;
    private static boolean[] levelFilter = {false, true, true, true, true, true};
    /**
     * Bits 0-15 let parts through, bits 16-21 levels 0-5. 0x3effff sets every part bit and levels
     * 1-5, leaving bit 16 (level 0) clear, the same as levelFilter starts.
     */
    static int filterKey = 0x3effff;
    static int searchResultCount;
    // 1 the list of word books, 2 the words of one.
    static int notebookPage = 1;

    // ---- Course lines (mode 7): the highlighted range start, end-of-media mode, text mode ----
    static int selectionStart;
    static int playMode;
    static int textMode;

    // Colours of the card: 1 heading, 5 word, 6 phonetic, 7 meaning, 9 tip, 10 synonyms,
    // 11 antonyms, 12 sentence, 13 translation; 2 highlighted line.
    int[] colors = themeColors1;

    private static Thread tipThread;

    private static final String[] ORDER_NAMES = {"顺序", "倒序", "随机", "组内随机"};
    // The view styles 0-4 of page 33.
    private static final String[] VIEW_NAMES = {"卡片", "自动发音", "测验", "拼写", "列表"};

    // The course text (mode 7) and the player of its audio. The canvas names the file
    // getDictFile/getWordFile/getCourseFile/getCurrentEntry/playingFile, and the player
    // player/audio/getPlayer()/getPlayTask/getCurrentItem/getSelectedItem.
    static DictFile courseFile;

    // Sound settings: auto pronounce (0 off), how often the two pronunciations of a word play,
    // spelling the letters after the word (0 off), and the auto-play speed (TickTimer 1..5).
    static int autoMode = 1;
    static int playCount1 = 1;
    static int playCount2 = 1;
    static int spellWords;
    static int autoSpeed = 3;

    // Auto-play: the timer that steps through the words, and the list the player screen plays.
    static Timer autoTimer;
    static boolean paused;
    static Vector playList;
    static int playIndex;

    // A replay asked for by a tap on the speaker icon; updatePlayback clears it.
    static boolean reload;

    // The step and the top of the volume the volume keys move.
    static int volumeStep = 10;
    static int volumeMax = 100;
    static int maxPage;
    // The value of the page slider (item 30), 0..maxPage.
    static int currentPage;

    private static Image playButton;

    // ---- Settings (mode 5) -------------------------------------------------------------------

    // The settings page being edited (61 or 64), kept while mode 5 is left and entered again.
    static TableContext settingsScreen;

    // Page 61: the colour scheme (3 = the user's colours), the font size, sound on (soundOn) and, when the
    // data folder has a voice file, the pronunciation mode (1 automatic, 2 on request).
    static int styleIndex;
    static int sizeIndex = 1;
    static int soundMode = 1;
    static int extraStyleCount;
    // The user's colours for scheme 3 and the palette entries they replace.
    static int[] customColors = {0xffffff, 0x000080, 0x0000ff, 0x008000, 0x000000, 0x800080, 0x008080, 0x804000, 0x404040, 0x808080};
    /**
     * customColors[i] is written to themeColors3[COLOR_SLOTS[i]]; both arrays hold 10 entries in
     * the order of COLOR_NAMES.
     */
    private static final int[] COLOR_SLOTS = {0, 1, 5, 6, 7, 9, 10, 11, 12, 13};
    private static final String[] COLOR_NAMES = {"\u80cc\u666f", "\u6807\u9898", "\u5355\u8bcd", "\u97f3\u6807", "\u91ca\u4e49", "\u5de7\u8bb0", "\u540c\u4e49\u8bcd", "\u53cd\u4e49\u8bcd", "\u4f8b\u53e5", "\u4f8b\u53e5\u7ffb\u8bd1"};
    private static final String[] STYLE_NAMES = {"\u767d\u5e95\u9ed1\u5b57", "\u6de1\u7eff\u8272", "\u9ed1\u5e95\u767d\u5b57", "\u81ea\u5b9a\u4e49\u989c\u8272"};
    private static final String[] SIZE_NAMES = {"\u5c0f", "\u4e2d", "\u5927"};
    // The rows of page 61 as last built; -100 when a block is not on the page.
    private static int styleRow;
    private static int colorRow = -100;
    private static int sizeRow;
    private static int soundRow;
    private static int extraRow = -100;
    // Course preferences (page 26): the play-speed percentage and the repeat choice.
    static byte percentage = 100;
    static byte choiceOption;
    // The colour of the debug and key-test readouts, set with the ";c RRGGBB" command.
    static int color = 0xff0000;
    static boolean keyTest;
    // Debug texts shown on the status bar.
    static String threadStatus = "";
    static String loadStatus = "";

    // The profile (page 73): the user name; the registration code is instance.entries[4].
    static String profileName = "";

    // The word library file opened last (group 99), opened again at start.
    static String libraryPath = "";

    // ---- The data folder and the file browser ------------------------------------------------

    // The data folder, a full file URL ending in "/memodict/", or "" before one is chosen.
    static String dataFolder = "";
    // Bits of the data folder state: 1 found, 2 readable, 4 writable; 7 is ready for backups.
    static int dataState;
    // The browse purpose: 1 data folder, 2 add a dictionary, 3 restore a backup, 4 import a word
    // book, 6 open a word library, 7 add a course.
    static int browseMode;
    // The folder shown in the browser, relative to rootPath ("/" lists the roots), and the last
    // folder a file was picked in.
    static String folder = "/";
    static String browsePath = "/";
    // The page the browser returns to.
    static TableContext browseReturn;

    // Hints shown when the data folder is not ready for a backup or a restore.
    String backupHint = "\u8bf7\u5148\u5728\u201c\u8bbe\u7f6eMemoDict\u6587\u4ef6\u5939\u201d\u4e2d\u8bbe\u7f6e\u597d\u6570\u636e\u6587\u4ef6\u5939\uff0c\u518d\u5907\u4efd\u6570\u636e\u3002";
    String restoreHint = "\u8bf7\u5148\u5728\u201c\u8bbe\u7f6eMemoDict\u6587\u4ef6\u5939\u201d\u4e2d\u8bbe\u7f6e\u597d\u6570\u636e\u6587\u4ef6\u5939\uff0c\u518d\u6062\u590d\u6570\u636e\u3002";

    private static final String BACKUP_MAGIC = "MemoDictBackup";
    private static final String BACKUP_FILE = "memodict.bak";
    private static TableContext bookTable;

    // ---- Word books (mode 4) --------------------------------------------------------------

    static int sectionIndex;
    static int categorySelection;

    // The word filter of mode 4 page 2 and the word shown (-1 the first).
    static String filter = "";
    static int wordIndex = -1;

    // The screen layouts: 0 the default, 1 lists, 2 word pages.
    static int layout;

    // ---- Look-up input (mode 1) -----------------------------------------------------------

    static boolean pronounceRequested;
    static int entrySource;
    static boolean searchMode;
    static boolean lessonMode;
    static boolean filterMode;
    static int offsetX;
    static int offsetY;
    static boolean savedPanel;
    static int courseSelection;
    static Course course;
    static TableContext lessonList;
    static TableContext textView;
    static TableContext searchList;
    static TableContext unitList;
    static TableContext bookmarkList;
    static String lastQuery = "";
    // The play range of a word course (us, -1 to the end).
    private long playStart;
    private long playEnd = -1L;
    static boolean speechPaused;

    // ---- Word library and review (modes 2 and 3) ---------------------------------------------

    static TableContext libraryTypeList;

    // ---- The quiz on the word page --------------------------------------------------------

    // The answers ticked (the row of the first answer on the word page is choiceStart).
    static boolean[] answers = new boolean[4];

    // ---- Translation (page 13) ------------------------------------------------------------

    // Language codes and names in pairs, for the pickers 131 and 132.
    static String fromLanguage = "en";
    static String toLanguage = "zh-CHS";
    // The text to translate and the translation.
    static String primaryText = "";
    static String secondaryText = "";
    // The translator's application id and address.
    String appId = "";
    // Both are settings (system properties memodict.translator and memodict.proxy): the carrier
    // proxy HttpThread goes through in connect mode 2 is host:port.
    String translateHandler = setting("memodict.translator", "http://api.microsofttranslator.com/V2/Http.svc/TranslateArray");
    static String proxy = setting("memodict.proxy", "10.0.0.172:80");
    /**
     * The system property wins when the platform defines it; otherwise the built-in default is
     * used.
     */
    static String setting(String name, String value) {
        String v = System.getProperty(name);
        return v == null ? value : v;
    }

    // ---- Menus, editor and exit -----------------------------------------------------------

    // The row an editor ('U') writes its text back to.
    static int editRow = -1;
    int exitState = -1;
    public MemoDict() {
        instance = this;
        // Ten slots, all null at first; slot 4 is the registration code and slot 9 the sound
        // count, so both indexes stay below 10.
        entries = new Vector();
        for (int i = 0; i < 10; i++)
            entries.addElement(null);
        // 0 sounds until loadData finds a speech file and writes its record count here.
        entries.setElementAt(new Integer(0), 9);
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
    static void showError(String where, Throwable e) {
        logError(where, e);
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

    /** The word at a study position; -1 past the end of the order (a library file with no words). */
    static short wordAt(int position) {
        return position < wordList.order.length ? wordList.order[position] : -1;
    }

    /**
     * Reads the GBK table resource: status -1 when it is loaded, 1 when it can't be.
     */
    static void loadGbkTable() {
        // Marked as failed first, so any exception below leaves status 1 and gbkTable as it was.
        gbkTableStatus = 1;
        try {
            InputStream in = openResource("/raw/gbk");
            // available() sizes the buffer to the whole resource; the loop repeats reads because
            // one read may return fewer bytes than asked.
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
        // Characters not in PHONETIC_FONT pass through unchanged: in "5ab" only the 5 is replaced.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int k = PHONETIC_FONT.indexOf(ch);
            sb.append(k < 0 ? ch : PHONETIC_IPA.charAt(k));
        }
        return sb.toString();
    }
    static byte[][] GLYPHS_SMALL = TableContext.blanks(255, 8, 16);
    static byte[][] GLYPHS_LARGE = TableContext.blanks(255, 11, 22);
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
    static javax.microedition.lcdui.Graphics screenGraphics() {
        return screenImage == null ? null : screenImage.getGraphics();
    }
    static int screenWidth() {
        return screenWidth;
    }
    static int volume() {
        return volume;
    }

    protected void startApp() {
        // A second startApp (after pauseApp) only shows the canvas again; all the state built on
        // the first start is kept.
        if (screen != null) {
            display.setCurrent(screen);
            return;
        }
        PlatformHelper.initialize(this);
        try {
            // A probe: decoding two bytes with the "GBK" charset throws
            // UnsupportedEncodingException where the platform lacks it, and the table resource is
            // used instead.
            new String(new byte[] {(byte) 0xb0, (byte) 0xa1}, "GBK");
            useGbkCharset = true;
        } catch (Exception e) {
            useGbkCharset = false;
        }
        display = Display.getDisplay(this);
        screen = new MainScreen(this);
        screenWidth = screen.getWidth();
        screenHeight = screen.getHeight();
        // Shown before the loading below; until initState is 1 the canvas paints getMessage().
        display.setCurrent(screen);
        try {
            screenImage = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = screenImage.getGraphics();
            defaultFont = Font.getDefaultFont();
            createArt();
            dictionary = new DictFile(DICTIONARY);
            // wordFlags is sized after loadSettings, which replaces it with the stored array; a
            // stored array of another length than the dictionary's is dropped and every word
            // starts at level 0.
            loadSettings();
            // One level byte a word of the built-in dictionary.
            if (wordFlags.length != dictionary.entryCount)
                wordFlags = new byte[dictionary.entryCount];
            // After loadSettings, so the fonts follow the stored font size.
            updateLayout();
            mode = 0;
            currentTable = createTable(0);
            // Reached only when every step above succeeded; any Throwable leaves initState -1 with
            // its text in messageText.
            initState = 1;
            screen.markDirty();
        } catch (Throwable e) {
            logError("start", e);
            message = "\u542f\u52a8\u5931\u8d25!";
            messageText = e.toString();
            showMessage = true;
            initState = -1;
        }
        // Painted in both outcomes: the home page or the failure message.
        screen.repaint();
    }

    protected void pauseApp() {
        // Stopped so that no key repeat, caret blink or auto play runs while paused.
        if (timer != null)
            cancelTimer();
    }

    protected void destroyApp(boolean unconditional) {
        if (timer != null)
            cancelTimer();
        // Ends the canvas loop.
        if (screen != null)
            screen.running = false;
    }
    static void setRedraw(boolean b) {
        redrawPending = b;
    }
    static boolean isInitFailed() {
        // True while still starting (0) as well as after a failure (-1).
        return initState != 1;
    }
    static String getMessage() {
        return message;
    }

    /**
     * Blank icons and glyphs: the app's art is not part of the source.
     */
    private static void createArt() {
        // One blank 16x16 image with alpha, shared by every icon slot.
        Image blank = Image.createRGBImage(new int[16 * 16], 16, 16, true);
        // 128 slots replace the 17 of the declaration; getCheckImage and getUncheckImage write
        // slots 17 and 18 and rely on this size.
        icons = new Image[128];
        for (int i = 0; i < icons.length; i++)
            icons[i] = blank;
        GLYPHS_SMALL = new byte[255][];
        GLYPHS_LARGE = new byte[255][];
        for (int i = 0; i < 255; i++) {
            // Small glyphs: 2 header bytes (width 8, height 16) and one byte a row, 18 bytes.
            // Large glyphs: width 11, height 22 and two bytes a row, 2 + 44 = 46 bytes.
            GLYPHS_SMALL[i] = new byte[2 + 16];
            GLYPHS_SMALL[i][0] = 8;
            GLYPHS_SMALL[i][1] = 16;
            GLYPHS_LARGE[i] = new byte[2 + 2 * 22];
            GLYPHS_LARGE[i][0] = 11;
            GLYPHS_LARGE[i][1] = 22;
        }
        glyphData = new int[256 * 17];
        // Every 17th int is a glyph width; the 16 row masks after it stay 0.
        for (int i = 0; i < glyphData.length; i += 17)
            glyphData[i] = 8;
    }

    /**
     * Fonts and the content area from the screen size and the font size setting.
     */
    static void updateLayout() {
        // sizeIndex 0 is small, 2 large, any other value medium.
        int size = sizeIndex();
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                size == 0 ? Font.SIZE_SMALL : size == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        areaX = 0;
        // The content area sits between the two bars: with a 16-pixel font both bars are 22
        // pixels, so a 240x320 screen gives areaY 22 and areaHeight 320 - 22 - 22 = 276.
        areaY = boxY() + boxHeight();
        areaWidth = screenWidth;
        areaHeight = screenHeight - areaY - bottomBarHeight();
    }

    // ---- Pages -------------------------------------------------------------------------------

    /**
     * Builds the page with the given id: 0 the home page, the others by the area that owns them.
     */
    static TableContext createTable(int id) {
        switch (id) {
            case 0:
                return homePage();
            case 13:
            case 131:
            case 132:
                return createTranslatePage(id);
            case 31:
            case 32:
            case 33:
            case 34:
            case 112:
                return createLibraryPage(id);
            case 14:
            case 23:
            case 26:
                return createCoursePage(id);
            case 61:
            case 64:
            case 111:
                // The settings pages are built by the instance, so this case needs instance set.
                return instance.buildSettings(id, -1);
            // Any other id, including 73 and 74, goes to createAboutPage.
            default:
                return createAboutPage(id);
        }
    }
    static TableContext createPage(int id) {
        return createTable(id);
    }

    /** The settings page id with row sel selected. */
    TableContext createTable(int id, int sel) {
        return buildSettings(id, sel);
    }

    /** The course player or text page, rebuilt. */
    TableContext createTable() {
        return playerScreen();
    }
    TableContext createPageView() {
        return playerScreen();
    }
    TableContext currentView() {
        return playerScreen();
    }

    /**
     * The home page: rows 1..7 open the dictionary, courses, word library, review, word books,
     * settings and help (modes 1, 7, 2, 3, 4, 5, 6). It is kept, so that the exit confirmation
     * can tell it is shown; it is built again when the font or the colours change.
     */
    private static TableContext homePage() {
        // Rebuilt when the text font changed (a new font size); applySettings sets home to null
        // for new colours.
        if (home == null || home.font != textFont) {
            home = new TableContext("\u8bb0\u5fc6\u5b9d\u80cc\u5355\u8bcd", textFont, areaX, areaY,
                    areaWidth, areaHeight, itemSize(), colorScheme(), 4, 0);
            home.setItems(new String[] {"\u67e5\u8bcd\u5178", "\u8bfe\u4ef6", "\u80cc\u5355\u8bcd",
                    "\u590d\u4e60", "\u5355\u8bcd\u672c", "\u8bbe\u7f6e", "\u5e2e\u52a9"},
                    new int[] {1, 2, 3, 4, 5, 6, 7});
            home.selectable = true;
            home.setLabels("", getCommandQuit());
        }
        // Each visit starts at the first row.
        home.setSelectedIndex(0);
        return home;
    }

    /**
     * The list style of modes 2-4: the library's words (id = position in its order), the words
     * marked for review (id = word index) or the word book's entries (id = entry index).
     */
    static TableContext wordListScreen(MemoDict m) {
        String title;
        if (mode == 2)
            title = "\u80cc\u5355\u8bcd";
        else if (mode == 3)
            title = "\u590d\u4e60";
        else
            title = ((Section) categories().elementAt(categoryIndex())).title;
        TableContext t = new TableContext(title, textFont(), areaX, areaY, areaWidth, areaHeight,
                lineHeight(), colorScheme(), 2, 0);
        int sel = 0;
        // Cleared here and refilled by listEntry, one UndoEntry per row in row order.
        undoStack.removeAllElements();
        if (mode == 2) {
            for (int i = 0; i < wordList.wordCount; i++) {
                m.loadWord(wordList.order[i]);
                listEntry(t, modeTwoSort == 0 ? currentWord.word : currentWord.remark, i);
            }
            sel = wordList.wordPosition;
            // The rows were loaded as the card loads a word: the card's word is loaded again.
            if (sel < wordList.wordCount)
                m.loadWord(wordList.order[sel]);
        } else if (mode == 3) {
            // Only words that pass the review filter get a row; their row ids are dictionary
            // indexes.
            for (int i = 0; i < wordFlags.length; i++) {
                if (matchesFilter(wordFlags[i], filterKey)) {
                    // cellCount() before the insert is the row firstMarked is about to take.
                    if (i == firstMarked)
                        sel = t.cellCount();
                    dictionary.loadEntry(i);
                    listEntry(t, modeThreeSort == 0 ? dictionary.currentText : dictionary.currentDetail, i);
                }
            }
        } else {
            Section section = (Section) categories().elementAt(categoryIndex());
            for (int i = 0; i < section.entryCount; i++)
                listEntry(t, (String) section.entries.elementAt(i), i);
            sel = section.position;
        }
        // An empty list, or a position past its end, keeps the table's default selection.
        if (sel < t.cellCount())
            t.setSelectedIndex(sel);
        t.setLabels(leftLabel(), rightLabel());
        entryList = t;
        // Shown as the way back from a card shows it: select opens a row's word, with no step on.
        setSelecting(true);
        return t;
    }
    /** A list-style row, with the record of what it added that the list keys page by. */
    private static void listEntry(TableContext t, String text, int id) {
        // The height before the insert, so the UndoEntry records how many pixels this row added.
        int height = t.contentHeight;
        t.insertText(text, id);
        undoStack.addElement(new UndoEntry(id, 1, t.contentHeight - height));
    }
    static TableContext getCardListScreen() {
        return entryList();
    }
    static TableContext getStudyScreen() {
        return content();
    }
    static TableContext getResultScreen() {
        return content();
    }
    static void setContent(TableContext t) {
        content = t;
    }
    static Object getWordContent() {
        return content;
    }

    /** The saved mode-1 page of type 14, rebuilt for another word. */
    static TableContext createWordScreen() {
        return createTable(14);
    }

    /** Mode 1's input page: the word list with the given query. */
    static TableContext createInputScreen(String query) {
        setInputBuffer(new StringBuffer(query));
        return wordList();
    }
    static TableContext getChoiceScreen() {
        return bookList();
    }
    static TableContext getBookListScreen() {
        return categoryScreen();
    }
    static TableContext getImportScreen() {
        return categoryScreen();
    }
    static TableContext getSettingsScreen() {
        return modeFiveScreen != null ? modeFiveScreen : settingsScreen();
    }
    static void setModeFiveScreen(TableContext t) {
        modeFiveScreen = t;
    }
    static TableContext getPathScreen() {
        return fileList();
    }
    static TableContext getMenuScreen() {
        return menuList();
    }
    static TableContext getListScreen() {
        return listScreen != null ? listScreen : courseTree();
    }
    static void setListScreen(TableContext t) {
        listScreen = t;
    }
    // Mode 7: the open course's page shown (the lesson text, else its lessons), null on the tree.
    static TableContext getDetailScreen() {
        return detailScreen != null ? detailScreen : currentTable == textView && textView != null ? textView : lessonList();
    }
    static void setDetailScreen(TableContext t) {
        detailScreen = t;
        // Clearing the detail page drops both lesson pages, so they are built again for the next
        // course.
        if (t == null)
            lessonList = textView = null;
    }
    static void setDetailMenu(TableContext t) {
        setMenu(t);
    }
    static TableContext getEntryScreen() {
        return unitList();
    }
    static void setEntryScreen(TableContext t) {
        setUnitTable(t);
    }
    // The bookmark list, or the search list when shown: Back from either returns to the lesson page.
    static TableContext getLessonSubList() {
        return currentTable == searchList ? searchList : bookmarkList();
    }
    static void setLessonSubList(TableContext t) {
        setBookmarkList(t);
    }
    static TableContext getPlayerScreen() {
        return modeSevenScreen;
    }
    static void setModeSevenScreen(TableContext t) {
        modeSevenScreen = t;
    }
    static TableContext getPickerScreen() {
        return pickerScreen;
    }
    static void setPickerScreen(TableContext t) {
        pickerScreen = t;
    }
    static TableContext getSavedScreen() {
        return savedScreen;
    }
    static TableContext getGridView() {
        return getCategoryTable();
    }
    static TableContext getReviewPage() {
        return screen.buildScreen();
    }
    static TableContext getFilterScreen() {
        return filterScreen;
    }
    static TableContext getOptionsScreen() {
        return shownPage(33);
    }

    /** The library chosen on page 31 is the word book of the study plan (112). */
    static TableContext getEditScreen() {
        return libraryTypeList;
    }
    static TableContext getPreferenceScreen() {
        return shownPage(26);
    }

    /** The page shown when it is of the given type, otherwise null. */
    private static TableContext shownPage(int type) {
        // Null when nothing is shown yet or another page type is on screen.
        return currentTable != null && currentTable.layoutType == type ? currentTable : null;
    }

    // ---- Messages and logging ----------------------------------------------------------------

    /** Shows text in a message box over the page; any soft key closes it. */
    static void showMessage(String text) {
        log(text);
        showNotice(text);
    }
    static void logMessage(String text) {
        log(text);
    }
    static void debug(String text) {
        if (debug)
            log(text);
    }

    // ---- Drawing -----------------------------------------------------------------------------

    static Image getBuffer() {
        return screenImage;
    }
    static Graphics getPaintGraphics() {
        return screenGraphics();
    }
    static void drawMessage(Graphics g, int x, int y, String text) {
        drawLines(g, x, y, screenWidth - x, text);
    }
    static void drawDebugText(Graphics g, int x, int y, String text) {
        g.setColor(color);
        drawLines(g, x, y, screenWidth - x, text);
    }

    /** Draws text in lines that break at '\n' and at the width. */
    private static void drawLines(Graphics g, int x, int y, int width, String text) {
        Font f = g.getFont();
        int start = 0;
        int end = 0;
        // Each pass draws one line; the inner loop extends it while the next character still fits
        // in width and is not '\n'.
        while (start < text.length()) {
            while (end < text.length() && text.charAt(end) != '\n'
                    && f.substringWidth(text, start, end - start + 1) <= width)
                end++;
            // A first character wider than width is drawn alone, so every pass moves on by at
            // least one character.
            if (end == start && text.charAt(end) != '\n')
                end++;
            g.drawSubstring(text, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
            y += f.getHeight();
            // The '\n' that ended the line is skipped: "a\n\nb" draws a, an empty line, then b.
            if (end < text.length() && text.charAt(end) == '\n')
                end++;
            start = end;
        }
    }

    /** Text cut with ".." to at most width pixels. */
    static void drawText(Graphics g, String text, int x, int y, int width) {
        Font f = g.getFont();
        // Only too-wide text is cut; n can reach 0, leaving just "..".
        if (f.stringWidth(text) > width) {
            int n = text.length();
            while (n > 0 && f.substringWidth(text, 0, n) + f.stringWidth("..") > width)
                n--;
            text = text.substring(0, n) + "..";
        }
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills x1..x2, y1..y2 with a vertical gradient from (r1,g1,b1) to (r2,g2,b2).
     */
    static void drawFrame(Graphics g, int x1, int y1, int x2, int y2,
            int r1, int g1, int b1, int r2, int g2, int b2) {
        // h of 0 or less draws nothing, which also keeps the division below from running with h =
        // 0.
        int h = y2 - y1;
        for (int i = 0; i < h; i++) {
            // Row i gets start + (end - start) * i / h: with r from 0 to 255 and h = 4 the rows
            // are 0, 63, 127, 191. The end colour itself is never drawn, nor is row y2.
            g.setColor(r1 + (r2 - r1) * i / h, g1 + (g2 - g1) * i / h, b1 + (b2 - b1) * i / h);
            g.drawLine(x1, y1 + i, x2, y1 + i);
        }
    }

    // ---- Fonts ------------------------------------------------------------------------------

    static Font textFont() {
        return textFont;
    }
    static Font menuFont() {
        return textFont;
    }
    static Font getListFont() {
        return textFont;
    }

    /** The font of content pages. */
    static Font contentFont() {
        return textFont;
    }
    static Font buttonFont() {
        return textFont;
    }
    static Font symbolFont() {
        // Bold system font at the text font's size.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, textFont.getSize());
    }
    static Font wordFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    // ---- Geometry ----------------------------------------------------------------------------

    /** Popup row height and inset, also the swipe distance and the word cursor's size. */
    static int itemSize() {
        // Font height plus 4: a 16-pixel font gives 20.
        return textFont.getHeight() + 4;
    }
    static int getMargin() {
        return itemSize();
    }
    static int getSwipeThreshold() {
        return itemSize();
    }
    static int lineHeight() {
        // Font height plus 2: 18 for a 16-pixel font.
        return textFont.getHeight() + 2;
    }
    static int lineSpacing() {
        // A third of the font height, rounded down: 5 for 16 pixels.
        return textFont.getHeight() / 3;
    }
    static int getScrollStep() {
        return lineHeight();
    }
    static int getPageHeight() {
        return getScrollStep();
    }

    // The top bar.
    static int boxX() {
        return 0;
    }
    static int boxY() {
        return 0;
    }
    static int boxWidth() {
        return screenWidth;
    }
    static int boxHeight() {
        // Font height plus 6; the bottom bar has the same height.
        return textFont.getHeight() + 6;
    }
    static int getDirtyX() {
        return boxX();
    }
    static int getDirtyY() {
        return boxY();
    }
    static int getDirtyWidth() {
        return boxWidth();
    }
    static int getDirtyHeight() {
        return boxHeight();
    }
    static int getBarTop() {
        return boxY();
    }
    static int getBarHeight() {
        return boxHeight();
    }

    // The bottom bar (soft-key labels and clock).
    static int bottomBarHeight() {
        return textFont.getHeight() + 6;
    }
    static int bottomX() {
        return 0;
    }
    static int bottomY() {
        return screenHeight - bottomBarHeight();
    }
    static int bottomWidth() {
        return screenWidth;
    }
    static int getLastDirtyX() {
        return bottomX();
    }
    static int getLastDirtyY() {
        return bottomY();
    }
    static int getLastDirtyWidth() {
        return bottomWidth();
    }
    static int getLastDirtyHeight() {
        return bottomBarHeight();
    }
    static int getBarBottom() {
        return bottomBarHeight();
    }
    static int titleHeight() {
        return bottomBarHeight();
    }

    // The study button bar.
    static int buttonBarHeight() {
        // Font height plus 12: 28 for a 16-pixel font.
        return buttonFont().getHeight() + 12;
    }
    static int buttonsTop() {
        return 4;
    }
    static int buttonsBottom() {
        return 4;
    }
    static int buttonsLeft() {
        return 4;
    }
    static int buttonsRight() {
        return 4;
    }
    static int buttonsWidth() {
        // The screen width less both insets: 240 - 4 - 4 = 232.
        return screenWidth - buttonsLeft() - buttonsRight();
    }
    static int buttonGap() {
        return 8;
    }
    static int buttonSpacing() {
        return 4;
    }

    // The top bar's status icon slot and the full width of its search progress.
    static int iconSlotWidth() {
        return boxHeight();
    }
    static int iconIndex() {
        return mode;
    }
    static int progressWidth() {
        return boxWidth();
    }
    static boolean isWideLayout() {
        // Landscape: wider than high.
        return screenWidth > screenHeight;
    }
    static boolean separatorEnabled() {
        return showSeparator;
    }

    // ---- Colours -----------------------------------------------------------------------------

    /** The colour scheme 0-3, the style chosen in the settings. */
    static int colorScheme() {
        return styleIndex();
    }
    static int schemeIndex() {
        return colorScheme();
    }
    static int menuStyle() {
        return colorScheme();
    }
    static int popupScheme() {
        return colorScheme();
    }
    static int getCursorColor() {
        // Yellow on scheme 1, red on the others.
        return colorScheme() == 1 ? 0xffff00 : 0xff0000;
    }
    static String leftLabel() {
        return getCommandSelect();
    }
    static String rightLabel() {
        return getCommandBack();
    }

    // ---- Clock -------------------------------------------------------------------------------

    static int hour() {
        return hour;
    }
    static int minute() {
        return minute;
    }
    static int lastHour() {
        return hour;
    }
    static int lastMinute() {
        return minute;
    }
    static void setHour(int h) {
        hour = h;
    }
    static void setMinute(int m) {
        minute = m;
    }
    static void setSecond(int s) {
        second = s;
    }

    // ---- Word-pick cursor and touch ------------------------------------------------------------

    static boolean isWordPick() {
        return lookupMode;
    }
    static boolean isCursorVisible() {
        return lookupMode;
    }
    static boolean isLookupMode() {
        return lookupMode;
    }
    static int getPointerX() {
        return cursorX;
    }
    static int getOffsetX() {
        return cursorX;
    }
    static void setScrollX(int x) {
        cursorX = x;
    }
    static void setDragOffsetX(int x) {
        cursorX = x;
    }
    static void setPanX(int x) {
        cursorX = x;
    }

    /** Moves the cursor up by d pixels. */
    static void scrollUp(int d) {
        setScrollY(getPointerY() - d);
    }
    static void setCursorLeft(int x) {
        cursorLeft = x;
    }
    static int getBoundLeft() {
        return cursorLeft;
    }
    static void setCursorKind(int kind) {
        cursorKind = kind;
    }
    static int getCursorKind() {
        return cursorKind;
    }
    static boolean isAtTop() {
        return atTop;
    }
    static void setAtTop(boolean b) {
        atTop = b;
    }
    static int getBreakMode() {
        return breakMode;
    }
    static int getTouchY() {
        return getPressY();
    }
    static void setScreenState(int state) {
        setTouchAction(state);
    }
    static char[] getKeyLayout() {
        return getKeyboardLayout();
    }
    boolean isKeyboardVisible() {
        return isKeyboardShown();
    }

    // ---- Timers ------------------------------------------------------------------------------

    static Timer getTimer(MemoDict m) {
        return m.timer;
    }
    static void setTimer(MemoDict m, Timer t) {
        m.timer = t;
    }
    static void setTickTimer(MemoDict m, TickTimer t) {
        m.tickTimer = t;
    }

    // ---- Course player -------------------------------------------------------------------------

    static void setPlayMode(int m) {
        playMode = m;
    }
    void refreshPlayer() {
        playAudio();
    }
    void openFile(String path, long start, long end) {
        playFile(path, start, end);
    }
    void seekRange(long start, long end) {
        setPlayRange(start, end);
    }
    void playSelection(boolean play) {
        openCourse(play);
    }

    /** The play position in microseconds. */
    long getPlaybackTime() {
        return currentTime() * 1000L;
    }

    /** The play position in microseconds, as DataUtil.formatDuration takes it. */
    long playPosition() {
        return getPlaybackTime();
    }
    void seekTime(long time) {
        player().setMediaTime(time);
    }
    void stopPlayback() {
        player().closeAll();
        screen.markDirty();
    }

    /** Closes the stream of the item played so far before the next one opens. */
    void prepareAudio() {
        player().closeConnection();
    }

    /** Plays on from line's text at start. */
    void jumpToEntry(int line, long start) {
        getDictFile().loadLineFields(line);
        seekTime(start);
        player().resume();
        if (getDictFile().timeStamps != null)
            setSeekTime(1L);
    }

    // The word library being studied (modes 2 and 4 and the auto-speak timer).
    static WordList wordList = new WordList();

    // The loaded blocks of a list-style list, earliest first.
    static Vector undoStack = new Vector();

    // The colours offered on the colour page (111), one per row.
    static int[] settingsValues = {0x000000, 0xffffff, 0x808080, 0xc0c0c0, 0xff0000, 0x800000,
            0xffff00, 0x808000, 0x00ff00, 0x008000, 0x00ffff, 0x008080, 0x0000ff, 0x000080,
            0xff00ff, 0x800080};

    // ---- menu ----

    static boolean isBusy() {
        return menuOpen;
    }
    static void setBusy(boolean open) {
        menuOpen = open;
    }
    // The menu state without a menu (mode 0 opens none) shows and takes nothing.
    static boolean isMenuOpen() {
        return menuOpen && menu != null;
    }
    static boolean isMenuShown() {
        return isMenuOpen();
    }
    static boolean isAnswering() {
        return isMenuOpen();
    }
    static void setMenuOpen(boolean open) {
        menuOpen = open;
    }
    static void setInputLocked(boolean open) {
        menuOpen = open;
    }
    static void setInteracting(boolean open) {
        menuOpen = open;
    }
    static void setMenu(TableContext t) {
        menu = t;
    }
    static void setHoverWidget(TableContext t) {
        menu = t;
    }
    static TableContext getMenu() {
        return menu;
    }
    static TableContext getMenuTable() {
        return menu;
    }

    /**
     * A menu of the given rows in the popup area; the row ids are what processKeyAction reads.
     */
    private static TableContext buildMenu(String[] labels, int[] ids) {
        // Inset by itemSize left and right and half an item at the top: with itemSize 20 on a
        // 240x276 area at y 22 the menu is at x 20, y 32, 200 wide and 256 high.
        TableContext t = new TableContext("", menuFont(), areaX + itemSize(), areaY + itemSize() / 2,
                areaWidth - (itemSize() << 1), areaHeight - itemSize(), itemSize(), menuStyle(), 4, 0);
        t.setItems(labels, ids);
        t.layout();
        t.setSelectedIndex(0);
        return t;
    }

    // Mode 1, the dictionary list.
    static TableContext dictListMenu() {
        return buildMenu(new String[] {"打开词典", "添加词典", "删除词典"}, new int[] {1, 2, 3});
    }

    // Mode 1, the word list and the word card.
    static TableContext lookupMenu() {
        return buildMenu(new String[] {"输入单词", "批量输入", "在线翻译", "词典列表", ADD_TO_BOOK},
                new int[] {1, 2, 3, 4, ADD_TO_BOOK_ID});
    }
    static TableContext studyMenu() {
        return buildMenu(new String[] {"选择词库", "选择单元", "返回主页", "重新排序", "学习选项", ADD_TO_BOOK},
                new int[] {1, 2, 3, 4, 5, ADD_TO_BOOK_ID});
    }
    static TableContext reviewMenu() {
        return buildMenu(new String[] {"开始复习", "返回主页", "学习选项", ADD_TO_BOOK}, new int[] {1, 2, 3, ADD_TO_BOOK_ID});
    }

    // Mode 4, the word book list.
    static TableContext wordBooksMenu() {
        return buildMenu(new String[] {"增加类别", "修改类别名称", "删除类别", "上移", "下移", "导入单词本",
                "导出单词本"}, new int[] {1, 2, 3, 4, 5, 6, 7});
    }

    // Mode 4, the words of one word book.
    static TableContext wordBookMenu() {
        return buildMenu(new String[] {"增加单词", "编辑单词", "删除单词", "上移", "下移", "返回主页", ADD_TO_BOOK},
                new int[] {1, 2, 3, 4, 5, 6, ADD_TO_BOOK_ID});
    }

    // Mode 5: the ids are the settings pages.
    static TableContext settingsMenu() {
        return buildMenu(new String[] {"显示设置", "数据文件夹与备份"}, new int[] {61, 64});
    }

    // Mode 6: the ids are the pages createTable builds.
    static TableContext helpMenu() {
        return buildMenu(new String[] {"注册", "关于"}, new int[] {73, 74});
    }

    // Mode 7, the course tree.
    static TableContext courseListMenu() {
        return buildMenu(new String[] {"打开课件", "添加课件", "删除课件", "同级课件排序", "课件主页"},
                new int[] {1, 2, 3, 4, 5});
    }

    // Mode 7, the bookmark list; the search list keeps the lesson page's menu.
    static TableContext bookmarkMenu() {
        if (currentTable == searchList)
            return lessonMenu();
        return buildMenu(new String[] {"跳到书签", "编辑书签", "删除书签"}, new int[] {1, 2, 3});
    }

    // Mode 7, the lesson page.
    static TableContext lessonMenu() {
        return buildMenu(new String[] {"文本", "播放", "暂停", "搜索", "上一课", "下一课", "设置A点",
                "设置B点", "搜索列表", "添加书签", "书签列表"},
                new int[] {1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12});
    }

    // ---- soft-key commands: the labels handleCommand(String) compares with ----

    static String getCommandSelect() {
        return "选项";
    }
    static String getCommandBack() {
        return "返回";
    }
    static String getCommandNext() {
        return "完成";
    }
    static String getCommandEdit() {
        return "确定";
    }
    static String getCommandPaste() {
        return "粘贴";
    }
    static String getCommandQuit() {
        return "退出";
    }
    static String getCommandMenu() {
        return "菜单";
    }
    static String getCommandPause() {
        return "暂停";
    }
    static String getCommandResume() {
        return "继续";
    }
    static String getCommandHome() {
        return "主页";
    }

    // ---- popup, dialog ----

    static TableContext getPopup() {
        return popup;
    }
    static TableContext getPopupTable() {
        return popup;
    }
    static TableContext popupList() {
        return popup;
    }
    static void showPopup(TableContext t) {
        popup = t;
    }
    static void setPopup(TableContext t) {
        popup = t;
    }

    /**
     * The slider row of the popup: the selected row, else its first slider.
     */
    static int getPopupSelection() {
        // A selected row wins; otherwise the first slider cell.
        int sel = popup.getSelectedIndex();
        if (sel >= 0)
            return sel;
        // The low byte of a cell's style is its type; higher bits are flags such as 0x100
        // (checked).
        for (int i = 0; i < popup.cells.size(); i++)
            if ((((TableCell) popup.cells.elementAt(i)).style & 0xff) == TableCell.TYPE_PROGRESS)
                return i;
        // 0 when nothing is selected and there is no slider.
        return 0;
    }

    /**
     * Asks a yes/no question in a popup of the given type; "确定" has id 21.
     */
    static void showConfirm(String title, String text, int type) {
        TableContext t = new TableContext(title, menuFont(), areaX + itemSize(), areaY + itemSize() / 2,
                areaWidth - (itemSize() << 1), areaHeight - itemSize(), itemSize(), menuStyle(), 4, type);
        // Row 0 is the question itself (id 0); row 1 is selected, so the select key answers OK
        // (21).
        t.setItems(new String[] {text, "确定", "取消"}, new int[] {0, 21, 22});
        t.layout();
        t.setSelectedIndex(1);
        // Replaces any popup shown; only one popup exists at a time.
        popup = t;
        screen.markDirty();
    }
    static void showNotice(String text) {
        TableContext t = new TableContext("提示", menuFont(), areaX + itemSize(), areaY + itemSize() / 2,
                areaWidth - (itemSize() << 1), areaHeight - itemSize(), itemSize(), menuStyle(), 4, 0);
        // Goes into dialog, not popup, so it sits over menus and popups; a second notice replaces
        // the first.
        t.addLine(text, t.textColor);
        t.layout();
        t.setLabels(getCommandEdit(), getCommandBack());
        dialog = t;
        screen.markDirty();
    }
    static void showInput(char kind, String title, String text) {
        instance.showDialog(kind, title, text);
    }
    static TableContext getDialog() {
        return dialog;
    }
    static void setDialog(TableContext t) {
        dialog = t;
    }

    // The keys go to the menu or the dialog over the page.
    static boolean hasPopup() {
        return isMenuOpen() || dialog != null;
    }
    static TableContext getSelectedList() {
        // The dialog takes the keys before the menu.
        return dialog != null ? dialog : menu;
    }

    // The long-press popup on a file of the course browser: row 0 adds it.
    static String[] getRootWidget(MemoDict m) {
        return new String[] {"添加为课件", "取消"};
    }
    static int[] menuIndex() {
        return new int[] {1, 2};
    }

    // The level popup, one row per level 0-5.
    static String[] getLevelLabels(MemoDict m) {
        return new String[] {"生词", "1级", "2级", "3级", "4级", "熟词"};
    }
    static int getAnswerButtonStart() {
        return answerOffset();
    }

    // ---- pages ----

    static TableContext homeScreen() {
        return createTable(0);
    }
    static TableContext getStartScreen() {
        return homeScreen();
    }
    static TableContext getFirstContext() {
        return homeScreen();
    }

    // Back from the mode-7 search or bookmark list: the lesson page, rebuilt.
    static TableContext getStartContext() {
        return instance.getCurrentContext();
    }

    /**
     * Rebuilds the lesson page for the current line.
     */
    TableContext getCurrentContext() {
        if (course != null && courseFile == course.file)
            course.lesson = courseFile.currentIndex;
        pageView = playerScreen();
        return pageView;
    }
    static TableContext getWordPage() {
        return content;
    }
    static TableContext getTextView() {
        return content;
    }
    static TableContext getMainTable() {
        return content;
    }
    static TableContext listTable() {
        return content;
    }
    static TableContext content() {
        return content;
    }

    // The text page of the mode: the lesson page in mode 7, the word card elsewhere.
    static TableContext textView() {
        return mode == 7 ? pageView : content;
    }

    // The mode-1 word list.
    static TableContext wordList() {
        return listView();
    }
    static TableContext getListView() {
        return listView();
    }
    static TableContext getSearchTable() {
        return listView();
    }
    static TableContext wordTable() {
        return listView();
    }
    static TableContext getNoteTable() {
        return listView();
    }
    static TableContext rootTable() {
        return listView();
    }
    static TableContext getListPage() {
        return listView();
    }
    static TableContext getMainScreen() {
        return listView();
    }
    static TableContext getTargetContext() {
        return listView();
    }
    static TableContext batchList() {
        return batchList;
    }
    static TableContext getTextTable() {
        return batchList;
    }
    static boolean isTimedMode() {
        return batchList != null;
    }
    static boolean isAltView() {
        return batchList != null;
    }
    static TableContext entryList() {
        return entryList;
    }
    static TableContext getListTable() {
        return entryList;
    }
    static TableContext activeTable() {
        return entryList;
    }
    static TableContext getDetailPage() {
        return entryList;
    }
    static TableContext getCategoryTable() {
        return entryList;
    }
    static TableContext getLessonTable() {
        return lessonList();
    }
    static TableContext courseTree() {
        return courseTree;
    }
    static TableContext getTable() {
        return courseTree;
    }
    static TableContext fileList() {
        return fileList;
    }
    static TableContext getFileBrowser() {
        return fileList;
    }
    static int browseMode() {
        return getPathPurpose();
    }
    static int currentMode() {
        return mode;
    }
    static TableContext getPageView() {
        return pageView;
    }
    static TableContext getStopView() {
        return pageView;
    }
    static TableContext detailTable() {
        return pageView;
    }
    static TableContext getMemberTable() {
        return pageView;
    }
    static TableContext getOtherTable() {
        return textTable;
    }
    static TableContext dictTable() {
        return textTable;
    }

    // The continuous text page of a course is shown.
    static boolean hasNextTable() {
        return mode == 7 && textTable != null && currentTable == textTable;
    }
    static boolean isDictMore() {
        return hasNextTable();
    }
    static Vector getUndoStack() {
        return undoStack;
    }
    static Vector undoStack() {
        return undoStack;
    }
    static boolean hasPendingChanges() {
        return pendingState;
    }

    // The auto-speak timer of the owner; a list move with none leaves a pending mark.
    static Object tickTimerOf(MemoDict m) {
        return getTickTimer(m);
    }
    static Object runningTickTimer(MemoDict m) {
        return getTickTimer(m);
    }
    static void setSavedScreen(TableContext t) {
        savedScreen = t;
    }
    static void setReturnTable(TableContext t) {
        savedScreen = t;
    }
    static void setActiveTable(TableContext t) {
        touchTable = t;
    }

    // The table pressed is no longer on the screen.
    static boolean hasPendingFocus() {
        // True when the table pressed is none of those on screen: the page, the popup, the menu,
        // the button bar or the quick bar.
        return touchTable != null && touchTable != currentTable && touchTable != popup
                && touchTable != menu && touchTable != buttonBar
                && touchTable != memberQuickBar;
    }

    // Clears the highlight of the quick bar a command came from.
    static void resetQuickBar() {
        if (touchTable != null)
            touchTable.setSelectedIndex(-1);
    }

    // ---- rating button bar ----

    static boolean showButtonBar() {
        // A button layout of 0 means no bar; mode 4 has one only on its word page (sheet type 2).
        return mode == 2 && testButtons() != 0 || mode == 3 && reviewButtons() != 0
                || mode == 4 && sheetType() == 2 && editButtons() != 0;
    }
    static boolean isSelectionBarVisible() {
        return showButtonBar();
    }
    static boolean isSelectable() {
        return showButtonBar();
    }
    static boolean listPickEnabled() {
        return showButtonBar();
    }

    // ---- touch ----

    static int getTouchState() {
        return touchAction;
    }
    static int getPressX() {
        return pressX;
    }
    static int getDragStartX() {
        return pressX;
    }
    static int getTouchX() {
        return pressX;
    }
    static int getDragAnchorY() {
        return pressY;
    }
    static void setLastEventTime(long time) {
        pressTime = time;
    }
    static void setSelectedIndex(int index) {
        pressIndex = index;
    }
    static boolean canSwipeForward() {
        return isAtTop();
    }
    static boolean isSelectionActive() {
        return isPagingEnabled();
    }
    static boolean isWordPageLocked() {
        return isListActive();
    }

    // ---- look-up return ----

    // A word of the dictionary is loaded, so Back can return to it.
    static boolean canReturn() {
        // currentIndex below 0 means no entry is loaded.
        return currentDict() != null && currentDict().currentIndex >= 0;
    }
    static boolean isCorrect() {
        return instance.hasPendingAction();
    }

    // The current study mode runs the auto-speak view, which a closed menu restarts.
    boolean hasPendingAction() {
        // View style 1 is the auto-speak card in each study mode.
        return mode == 2 && getModeTwoType() == 1 || mode == 3 && getModeThreeType() == 1
                || mode == 4 && getModeFourType() == 1;
    }
    /** Shows the look-up list again from the current filter (Back from the input page). */
    void openResult() {
        setListShown(true);
        reloadWords();
    }
    void prepareView() {
        stopSpeaking();
        // 1 only when the menu opens over the word list while a result card exists to go back to.
        state = currentTable == getMainScreen() && hasResult() ? 1 : 0;
    }
    // The canvas saves before a menu or on leaving a page: the words' auto-speak stops there, and
    // the auto-speak view restarts it when the menu or the options close (hasPendingAction).
    void saveState() {
        saveSettings();
        pauseSpeech();
    }
    int getPosition() {
        return currentDict().currentIndex;
    }

    /**
     * Looks the query up again and shows it scrolled to position; no history is added.
     */
    void search(String query, int compare, int position) {
        // The query becomes the input first, since MatchTask reads it through currentInput().
        setInput(new StringBuffer(query));
        // A compare of 0 or below: no first-letter guard and no history entry.
        new MatchTask(this, compare, query, position).run();
        screen.markDirty();
    }

    // Key '0' on the word card: applies the pending selection.
    static void confirmSelection() {
        // Runs on a thread of its own, not on the key event's thread.
        new Thread(new ConfirmTask(instance)).start();
    }
    static void listPageForward(MemoDict m) {
        navigateNext(m);
    }

    /**
     * Steps to the next word: the next entry of the dictionary in mode 1, the next of the
     * library order in mode 2, the next word marked for review in mode 3 (from the first again
     * after the last). True when there is none to step to.
     */
    boolean stepNext() {
        if (mode == 1) {
            DictFile file = currentDict();
            // At the last entry nothing moves and true is returned.
            if (file.currentIndex + 1 >= file.entryCount)
                return true;
            file.currentIndex++;
            file.loadEntry(file.currentIndex);
            return false;
        }
        if (mode == 2) {
            // The same at the end of the study order.
            if (wordList.wordPosition + 1 >= wordList.wordCount)
                return true;
            wordList.wordPosition++;
            showWord(wordList.order[wordList.wordPosition]);
            return false;
        }
        if (mode != 3)
            return true;
        // Starts one past the current word and wraps round; k = length comes back to the current
        // word, so a single marked word is found again. An empty wordFlags runs no pass and
        // returns true, and the modulo never runs with 0.
        for (int k = 1; k <= wordFlags.length; k++) {
            int i = (dictionary.currentIndex + k) % wordFlags.length;
            if (matchesFilter(wordFlags[i], filterKey)) {
                dictionary.currentIndex = i;
                dictionary.loadEntry(i);
                return false;
            }
        }
        return true;
    }

    // ---- mode 2 and 7 helpers of the soft commands ----

    // Back home and a plan for another library keep the open one and its plan: the next group
    // loaded (loadGroup) releases a list file.
    void closeBook() {
    }
    // Back from a course's pages: its audio stops and is no longer the course's.
    void closeEditor() {
        player().status = 0;
        stopPlayback();
        // Without a source isWordCourse is false, so the pages no longer treat the audio as the
        // course's.
        player().source = null;
    }
    void openPage() {
        refreshPlayer();
    }
    void updateSelection() {
        pausePlayer();
    }

    // Leaving settings applies the open page; 1 when there was one.
    int countChanges() {
        if (settingsScreen() == null)
            return 0;
        // The open page is applied every time, whether or not anything in it changed.
        applySettings();
        return 1;
    }
    TableContext createScreen(int id, int sel) {
        return buildSettings(id, sel);
    }

    // Back from the browser opened to choose a word library.
    TableContext getFolderScreen() {
        return libraryScreen();
    }
    static void setSelectedItem(int item) {
        setCourseSelection(item);
    }
    static String getFolderSavedText() {
        return "数据文件夹已设置: " + rootPath;
    }

    // The entry screen's chosen row id: 1 returns to the course list.
    static int getEntryResult() {
        TableContext t = getEntryScreen();
        // No entry screen or no selection counts as 1, the way back to the course list.
        if (t == null || t.getSelectedIndex() < 0)
            return 1;
        return t.getItemId(t.getSelectedIndex());
    }

    // ---- study option form rows: options page, study plan (112), review filter ----

    static int getSortField() {
        return 1;
    }
    static int getCountField() {
        return 4;
    }
    static int getTypeField() {
        return 8;
    }
    static int getSwitchField() {
        return 13;
    }
    static int getGroupSizeField() {
        return 1;
    }
    static int getOrderField() {
        return 3;
    }
    static int getPartFieldStart() {
        return 1;
    }
    static int getLevelFieldStart() {
        return 5;
    }
    static void setModeTwoSort(int v) {
        modeTwoSort = v;
    }
    static void setModeThreeSort(int v) {
        modeThreeSort = v;
    }
    static void setModeFourSort(int v) {
        modeFourSort = v;
    }
    static void setModeTwoCount(int v) {
        modeTwoCount = v;
    }
    static void setModeThreeCount(int v) {
        modeThreeCount = v;
    }
    static void setModeFourCount(int v) {
        modeFourCount = v;
    }
    static void setModeTwoType(int v) {
        modeTwoType = v;
    }
    static void setModeThreeType(int v) {
        modeThreeType = v;
    }
    static void setModeFourType(int v) {
        modeFourType = v;
    }
    static void setModeTwoSwitch(byte v) {
        modeTwoSwitch = v;
    }
    static void setModeThreeSwitch(byte v) {
        modeThreeSwitch = v;
    }
    static void setModeFourSwitch(byte v) {
        modeFourSwitch = v;
    }

    // ---- Text input (mode-1 look-up query): multi-tap, DEL, the on-screen keyboard ----

    // The typed query.
    static StringBuffer inputBuffer = new StringBuffer();

    // The on-screen keyboard: pairs of key character and key width in half keys, ten keys a row,
    // '\n' ends a row, '\0' only takes room, 8 is backspace.
    private static final char[] KEYBOARD = {
        'q', 2, 'w', 2, 'e', 2, 'r', 2, 't', 2, 'y', 2, 'u', 2, 'i', 2, 'o', 2, 'p', 2, '\n', 0,
        '\0', 1, 'a', 2, 's', 2, 'd', 2, 'f', 2, 'g', 2, 'h', 2, 'j', 2, 'k', 2, 'l', 2, '\n', 0,
        '\0', 3, 'z', 2, 'x', 2, 'c', 2, 'v', 2, 'b', 2, 'n', 2, 'm', 2, 8, 3, '\n', 0,
        '\0', 2, '\'', 2, '-', 2, ' ', 8, '.', 2, '?', 2};
    static void setInputBuffer(StringBuffer buffer) {
        inputBuffer = buffer;
    }
    static void setInputText(String text) {
        inputBuffer = new StringBuffer(text);
    }
    static void setInputIndex(int index) {
        setKeyIndex(index);
    }
    static int getKeyIndex() {
        return keyIndex;
    }
    static void setKeyIndex(int index) {
        keyIndex = index;
        // The first tap appends one character, so the cycle stays open while the buffer is exactly
        // one longer than now: at "ab" a tap sets cycleLength 3, "abc" keeps cycling, and a DEL
        // back to "ab" ends it.
        cycleLength = inputBuffer.length() + 1;
    }
    static int getCharIndex() {
        return charIndex;
    }
    static void setCharIndex(int index) {
        charIndex = index;
    }

    /**
     * A multi-tap cycle is open: the next tap of the same key replaces the last character.
     */
    static boolean isCycling() {
        // keyIndex -1 means no key is cycling.
        return keyIndex >= 0 && inputBuffer.length() == cycleLength;
    }
    static boolean isTicking() {
        return isCycling();
    }
    static void setSuggestVisible(boolean shown) {
        suggestShown = shown;
    }
    static void setInputVisible(boolean shown) {
        inputLineShown = shown;
    }
    static boolean isBlinking() {
        return caretOn;
    }
    static void setBlink(boolean on) {
        caretOn = on;
    }

    /**
     * The query typed on the word list, in the top bar: the text with its blinking caret, and the
     * tapped key's candidate letters while the suggestion is shown. False when nothing is typed.
     */
    static boolean drawInputLine(Graphics g, int x, int y) {
        // False also when keys are not text right now, so the top bar shows its title then.
        if (!instance.isTypingInput() || inputBuffer.length() == 0)
            return false;
        String text = inputBuffer.toString();
        g.setColor(0xffffff);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        // The caret stands 1 pixel after the text.
        x += textFont.stringWidth(text) + 1;
        if (inputLineShown && caretOn)
            g.drawLine(x, y, x, y + textFont.getHeight() - 1);
        if (suggestShown && keyIndex >= 0) {
            // keyLabels[keyIndex] from its second character on, right-aligned 4 pixels from the
            // screen edge.
            text = PlatformHelper.keyLabels[keyIndex].substring(1);
            g.drawString(text, screenWidth - 4 - textFont.stringWidth(text), y, Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }
    static void setRepaint(boolean on) {
        repaintPending = on;
    }

    /**
     * Keys are text for the look-up query or for the spelling test, so '*' and '0' are DEL and
     * the query dialog.
     */
    boolean isTypingInput() {
        // The spelling card types first; the look-up list takes typing only while shown with
        // inputState 1.
        return isTyping() || mode == 1 && currentTable == getListView() && isListActive() && inputState == 1;
    }

    /**
     * Ends the multi-tap cycle and looks up what was typed.
     */
    void commitEdit() {
        // The cycle is closed before the look-up thread starts, so the next key begins a new
        // character.
        keyIndex = -1;
        charIndex = 0;
        suggestShown = false;
        inputLineShown = true;
        // The look-up runs on its own thread, off the key event's thread.
        new Thread(new RefreshTask(this)).start();
    }

    /**
     * A typing key was released: the caret blinks, and an open tap cycle ends, on the mode-3 timer.
     */
    void endInput() {
        // One Timer at a time: while key repeat or auto play holds it, no blink timer starts.
        if (getTickTimer(this) == null && getTimer(this) == null) {
            setTimer(this, new Timer());
            setTickTimer(this, new TickTimer(this, 3, 0));
            // First tick after 600 ms, then every 500 ms.
            getTimer(this).schedule(getTickTimer(this), 600L, 500L);
        }
    }

    /**
     * A key released on the word page leaves its change (level, mark) in the store.
     */
    void saveInput() {
        getStore(this).flush();
    }
    // The system text editor showDialog opens: its kind and its OK command.
    static char editorKind;
    final javax.microedition.lcdui.Command editorOk = new javax.microedition.lcdui.Command(getCommandEdit(),
            javax.microedition.lcdui.Command.OK, 1);

    void showDialog(char kind, String title, String text) {
        // 'C': the look-up query, typed on the word input page.
        if (kind == 'C') {
            // 'C' doesn't use the system editor: the word input page is shown on the canvas
            // instead.
            setInputBuffer(new StringBuffer(text));
            currentTable = wordInputScreen();
            screen.markDirty();
            return;
        }
        // Kept so commandAction knows what the closing editor was for.
        editorKind = kind;
        // At most 512 characters, any input allowed.
        javax.microedition.lcdui.TextBox box = new javax.microedition.lcdui.TextBox(title, text, 512,
                javax.microedition.lcdui.TextField.ANY);
        box.addCommand(editorOk);
        box.addCommand(new javax.microedition.lcdui.Command(getCommandBack(), javax.microedition.lcdui.Command.BACK, 2));
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    /** The editor closes; OK on a 'U' editor writes its text into row editRow of the page. */
    public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
        // Only OK on a 'U' editor with a row writes back; Back leaves the row as it was.
        if (c == editorOk && editorKind == 'U' && editRow >= 0) {
            String text = ((javax.microedition.lcdui.TextBox) d).getString();
            ((TableCell) currentTable.cells.elementAt(editRow)).text = text;
            // The text to translate outlasts page 13's rebuilds (the language pickers, the swap).
            if (currentTable.layoutType == 13)
                setPrimaryText(text);
        } else if (c == editorOk && editorKind == 'B') {
            ((Bookmark) bookmarks.elementAt(bookmarkList.selectedIndex())).title = ((javax.microedition.lcdui.TextBox) d).getString();
            // The list is rebuilt so the new title shows; building it also saves the bookmarks.
            currentTable = buildBookmarkList();
        }
        display.setCurrent(screen);
        // The word books take their text once the canvas is back: a new or renamed book or word.
        String text = ((javax.microedition.lcdui.TextBox) d).getString().trim();
        // The text is read for every command; editBook runs only on OK with text left after
        // trimming.
        if (c == editorOk && mode == 4 && (editorKind == 'I' || editorKind == 'E') && text.length() != 0)
            editBook(editorKind, text);
        screen.markDirty();
    }

    /**
     * A look-up typed on the word list or the input page; the first one of the history records
     * the word list as the place Back returns to.
     */
    void lookUp(String text) {
        // Empty text does nothing: no history and no MatchTask, whose first-letter test needs a
        // character.
        if (text.length() == 0)
            return;
        // An empty history means this is the first look-up: the word list becomes the place Back
        // returns to.
        if (history.size() == 0) {
            setPrevMode(1);
            setReturnTable(listView());
            setText("");
        }
        // Both 1 and 2 are above 0, so MatchTask applies the first-letter guard and pushes a
        // history entry.
        showText(text, history.size() == 0 ? 1 : 2, 0);
    }

    /** The on-screen keyboard is up while a touch screen takes typed text. */
    boolean isKeyboardShown() {
        // Only on a device with pointer events.
        return screen.hasPointerEvents() && isTypingInput();
    }
    static boolean isInputLocked() {
        return isMenuShown();
    }
    static char[] getKeyboardLayout() {
        return KEYBOARD;
    }
    static int getKeyWidth() {
        // Ten keys in the screen width less 2 pixels: 240 gives 23 pixels a key.
        return (screenWidth - 2) / 10;
    }
    static int getKeyHeight() {
        // Before startApp sets textFont the default font gives the height.
        return (textFont != null ? textFont : Font.getDefaultFont()).getHeight() + 6;
    }
    static void setPressedKey(int key) {
        pressedKey = key;
    }
    static int getPressedKey() {
        return pressedKey;
    }
    static void requestBacklight() {
        lightWanted = true;
    }
    static void updateState() {
        keyHeld = true;
        requestBacklight();
    }
    static void refreshState() {
        requestBacklight();
    }
    static void setModal(boolean held) {
        keyHeld = held;
    }

    /**
     * Starts a frame of the canvas loop. It is called again just before the signal goes out, so
     * the signal stays for the 20 ms after the frame that took the key.
     */
    static void prepareFrame() {
        long now = System.currentTimeMillis();
        if (lightWanted) {
            lightWanted = false;
            lightFrame = now;
        } else if (now - lightFrame > 20L) {
            // More than 20 ms after it started with no new request, the signal ends.
            lightFrame = 0L;
        }
    }

    /** The backlight level to signal in this frame, 0 for none. */
    static int backlightSignal() {
        // backlightLevel while a signal is due, else 0.
        return lightFrame != 0L ? backlightLevel : 0;
    }
    void cancelTimer() {
        // The task is cancelled before the timer, and both are cleared so that a new one can
        // start.
        if (getTickTimer(this) != null) {
            getTickTimer(this).cancel();
            setTickTimer(this, null);
        }
        if (getTimer(this) != null) {
            getTimer(this).cancel();
            setTimer(this, null);
        }
    }
    void refresh() {
        cancelTimer();
    }
    void resetIdleTimer() {
        cancelTimer();
    }
    static boolean isIdleTimerOn() {
        return autoAdvance;
    }

    /**
     * Starts auto play at the speed autoMode (1-5).
     */
    void startIdleTimer() {
        autoAdvance = true;
        // Started only when no timer runs; a running timer keeps its mode and only autoAdvance is
        // set.
        if (getTickTimer(this) == null && getTimer(this) == null) {
            setTimer(this, new Timer());
            setTickTimer(this, new TickTimer(this, autoMode));
            // Ticks every 100 ms from 100 ms on.
            getTimer(this).schedule(getTickTimer(this), 100L, 100L);
        }
    }
    static boolean isAnimating() {
        // Mode 2 of the TickTimer is auto play.
        return instance != null && getTickTimer(instance) != null && getTickTimer(instance).getMode() == 2;
    }

    /** Auto play moves on only while the canvas is shown with no menu or dialog over it. */
    static boolean isReadyToRun() {
        return screen != null && screen.isShown() && !isMenuShown() && getDialog() == null;
    }

    /** The course player is playing. */
    static int activeCount() {
        return player() != null && player().state == SoundPlayer.Opening ? 1 : 0;
    }
    void speak(short word) {
        showWord(word);
        // No sound with sound off or the volume at 0; the word is shown either way.
        if (soundOn != 0 && volume != 0)
            getPlayer(this).queueIndexed(word, 1, 1);
    }
    static int getTouchAction() {
        return touchAction;
    }
    static void setTouchAction(int action) {
        touchAction = action;
    }
    static void setTouchState(byte state) {
        touchAction = state;
    }
    static int screenState() {
        return touchAction;
    }
    static TableContext getActiveTable() {
        return touchTable;
    }
    static TableContext getCurrentWidget() {
        return touchTable;
    }
    static TableContext getInputHandler() {
        return touchTable;
    }
    static void setFocus(TableContext table) {
        touchTable = table;
    }
    static void setPressX(int x) {
        pressX = x;
    }
    static int selectedValue() {
        return pressX;
    }
    static void setPressY(int y) {
        pressY = y;
    }
    static int getPressY() {
        return pressY;
    }
    static void setDragAnchorY(int y) {
        pressY = y;
    }
    static void advanceDragAnchor(int step) {
        pressY += step;
    }
    static void retreatDragAnchor(int step) {
        pressY -= step;
    }
    static void setPressIndex(int index) {
        pressIndex = index;
    }
    static int getPressIndex() {
        return pressIndex;
    }
    static int getSelectedIndex() {
        return pressIndex;
    }
    static int selectedItem() {
        return pressIndex;
    }

    /**
     * The press moved onto another cell: it becomes the pressed cell, with the click sound.
     */
    static void setSelectedIndexAndPlay(int index) {
        pressIndex = index;
        // No click for -1 (no cell), and none with sound off or muted.
        if (index >= 0 && soundOn != 0 && volume != 0)
            getPlayer(instance).queueResource("raw/click.wav");
    }
    static void commitItem(int index) {
        setSelectedIndexAndPlay(index);
    }
    static void setPressTime(long time) {
        pressTime = time;
    }
    static long lastKeyTime() {
        return pressTime;
    }
    static void setPressSelection(int index) {
        pressSelection = index;
    }
    static int getPressSelection() {
        return pressSelection;
    }
    static void setPressScrollY(int y) {
        pressScrollY = y;
    }
    static void setTouchStartX(int x) {
        touchStartX = x;
    }
    static void setTouchCurrentX(int x) {
        touchCurrentX = x;
    }
    static void setAtBottom(boolean bottom) {
        atBottom = bottom;
    }
    static boolean isAtBottom() {
        return atBottom;
    }
    static void setMoved(boolean m) {
        moved = m;
    }

    // A drag past the leftmost or rightmost x reached so far widens that range.
    static int getScrollMin() {
        return touchStartX;
    }
    static int getScrollMax() {
        return touchCurrentX;
    }
    static void adjustScrollLeft(int x) {
        touchStartX = x;
    }
    static void adjustScrollRight(int x) {
        touchCurrentX = x;
    }
    static int getViewOffset() {
        return viewOffset;
    }
    static void setViewOffset(int offset) {
        viewOffset = offset;
    }

    // The range of x the finger swept since the press: a press and release both well right of
    // its left end (or left of its right end) went out sideways and back, which counts as a swipe.
    static int getLeftBound() {
        return touchStartX;
    }
    static int getRightBound() {
        return touchCurrentX;
    }

    // The bars a press can land on.
    static int getBottomBarTop() {
        return bottomY();
    }
    static int getBottomBarLeft() {
        return bottomX();
    }
    static int getBottomBarWidth() {
        return bottomWidth();
    }
    static int getTitleBarHeight() {
        return boxY() + boxHeight();
    }
    static int getTitleLeftButtonRight() {
        return boxX() + iconSlotWidth();
    }

    // Title bar buttons: the left one steps back, the right one forward (handleKey codes).
    static int getCloseKey() {
        return 2;
    }
    static int getClearKey() {
        return 1;
    }
    static int getMainQuickBarHeight() {
        return buttonBar != null ? buttonBar.height : 0;
    }
    static int getMemberQuickBarHeight() {
        return memberQuickBar != null ? memberQuickBar.height : 0;
    }
    static boolean isQuickBarOpen() {
        return quickBarOpen;
    }
    static void setQuickBarOpen(boolean open) {
        quickBarOpen = open;
    }
    static void setMenuShown(boolean shown) {
        setMenuOpen(shown);
    }
    static void setPopupTable(TableContext table) {
        setPopup(table);
    }
    static int[] getLevelValues() {
        return LEVEL_IDS;
    }
    /** The leading icon of a checked popup row: icons[17] (a row's leading icon is 1-127). */
    static int getCheckImage() {
        // Built once; slots 17 and 18 exist only after createArt made icons 128 long.
        if (checkImage == null)
            icons[17] = checkImage = checkBox(true);
        return 17;
    }
    static int getUncheckImage() {
        if (uncheckImage == null)
            icons[18] = uncheckImage = checkBox(false);
        return 18;
    }
    private static Image checkBox(boolean checked) {
        // A 12x12 white box with a black frame at 0..11; the tick is two lines, (3,6)-(5,8) and
        // (5,8)-(9,3).
        Image image = Image.createImage(12, 12);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 12, 12);
        g.setColor(0);
        g.drawRect(0, 0, 11, 11);
        if (checked) {
            g.drawLine(3, 6, 5, 8);
            g.drawLine(5, 8, 9, 3);
        }
        return image;
    }
    static boolean isReviewMode() {
        return isAltView();
    }

    /** The 4 answer buttons of a multiple-choice quiz are on the word page. */
    static boolean hasAnswerButtons() {
        return multipleChoice() && isQuizMode();
    }

    /** The word page shows one word a page (not the list style), so a drag at its end turns it. */
    static boolean isPagingEnabled() {
        // The list style (4) has no paging; modes outside 2-4 always page.
        if (mode == 2)
            return getModeTwoType() != 4;
        if (mode == 3)
            return getModeThreeType() != 4;
        if (mode == 4)
            return getModeFourType() != 4;
        return true;
    }

    /** The word selected in the mode-1 look-up list, -1 for none. */
    static int getSearchWordIndex() {
        TableContext list = getSearchTable();
        int sel = list.getSelectedIndex();
        // Row ids are dictionary indexes, so the selected row gives the word.
        return sel < 0 ? -1 : list.getItemId(sel);
    }

    /** The words looked up by tapping, still on the history. */
    static int getLookupCount() {
        return getHistory().size();
    }

    /** Opens a look-up of a tapped word: 1 the first (records the way back), 2 a further one. */
    /** Looks text up as a new look-up (action > 0: with the first-letter guard and history). */
    void showText(String text, int action, int scroll) {
        setInput(text);
        new MatchTask(this, action, text, scroll).run();
        screen.markDirty();
    }
    static void setHint(String hint) {
        lookupHint = hint;
    }
    static void setText(String text) {
        lookupText = text;
    }
    static void setWordPick(boolean on) {
        lookupMode = on;
    }
    static void setLookupMode(boolean on) {
        lookupMode = on;
    }
    static int getCursorX() {
        return cursorX;
    }
    static int getCursorY() {
        return pointerY;
    }
    static int getPointerY() {
        return pointerY;
    }
    static int getScrollOffset() {
        return pointerY;
    }
    static void setScrollY(int y) {
        pointerY = y;
    }
    static void setDragOffsetY(int y) {
        pointerY = y;
    }
    static void scrollDown(int step) {
        pointerY += step;
    }
    static void setCursorTop(int y) {
        // The previous values are kept for getHitStart.
        lastTop = cursorTop;
        cursorTop = y;
    }
    static void setCursorRight(int x) {
        lastRight = cursorRight;
        cursorRight = x;
    }
    static void setCursorBottom(int y) {
        lastBottom = cursorBottom;
        cursorBottom = y;
    }
    static int getCursorMode() {
        return cursorKind;
    }

    /** The tapped word is the one the frame already showed, so it is looked up at once. */
    static int getHitStart() {
        // 1 when all three edges match the frame before, 0 otherwise; cursorLeft is not compared.
        return cursorTop == lastTop && cursorRight == lastRight && cursorBottom == lastBottom ? 1 : 0;
    }
    static int getBoundTop() {
        return cursorTop;
    }
    static int getBoundRight() {
        return cursorRight;
    }
    static int getBoundBottom() {
        return cursorBottom;
    }
    static int getFrameLeft() {
        return cursorLeft;
    }
    static int getFrameTop() {
        return cursorTop;
    }
    static int getFrameRight() {
        return cursorRight;
    }
    static int getFrameBottom() {
        return cursorBottom;
    }

    // ---- Word steps, levels and course pictures reached from keys and touch ----

    /**
     * Steps to the previous word of the study list (mode 2) or of the review (mode 3); true at
     * the first.
     */
    boolean stepPrevious() {
        if (mode == 2) {
            if (wordList.wordPosition <= 0)
                return true;
            wordList.wordPosition--;
            showWord(wordList.order[wordList.wordPosition]);
            return false;
        }
        // Any mode but 2 scans back from the current word with no wrap round, unlike stepNext, so
        // at the first marked word true is returned.
        for (int i = dictionary.currentIndex - 1; i >= 0; i--) {
            if (matchesFilter(wordFlags[i], filterKey)) {
                dictionary.currentIndex = i;
                dictionary.loadEntry(i);
                return false;
            }
        }
        return true;
    }

    /** A swipe up on the word page has a next entry to go to. */
    static boolean canSwipeBack() {
        // The current entry must have one after it.
        if (mode == 1)
            return getCurrentFile().currentIndex + 1 < getCurrentFile().entryCount;
        if (mode == 2)
            return wordList.wordPosition + 1 < wordList.wordCount;
        if (mode == 4)
            return ((Section) getSections().elementAt(getSectionIndex())).entryCount > 1;
        // Mode 3: a marked word after the current one that passes the filter; no wrap round.
        for (int i = dictionary.currentIndex + 1; i < wordFlags.length; i++) {
            if (matchesFilter(wordFlags[i], filterKey))
                return true;
        }
        return false;
    }
    int getCursorIndex() {
        return currentWordIndex();
    }
    int getCellValue(int wordIndex) {
        return getLevel(wordIndex);
    }

    /**
     * A settings page row was released: applies the page; non-zero when something changed and the
     * page must be built again.
     */
    int applyColumnChoice() {
        int changes = countChanges();
        if (changes != 0)
            applySettings();
        return changes;
    }

    /** The quick-bar up command: the shown table moves up one step. */
    void stepUp() {
        currentTable.scrollUp();
        screen.markDirty();
    }

    /**
     * Switches the word card between manual stepping and auto speech (modes 2 and 3).
     */
    static void toggleStyle() {
        // The list style (4) is left as it is; only 0 and 1 swap.
        if (mode == 2 && getModeTwoType() != 4)
            setModeTwoType(getModeTwoType() == 1 ? 0 : 1);
        else if (mode == 3 && getModeThreeType() != 4)
            setModeThreeType(getModeThreeType() == 1 ? 0 : 1);
        // The card is rebuilt for the new style.
        currentTable = screen.buildScreen();
        screen.markDirty();
    }

    // The course player: the cursor mode pauses it and leaving the mode resumes it.
    void beginEdit() {
        pausePlayer();
    }
    void endEdit() {
        refreshPlayer();
    }
    void playPrev() {
        stepBack();
    }

    // A picture lesson (table type 23): pictures step with the sideways swipe.
    static Course getDetailView() {
        return course();
    }
    void showPreviousImage() {
        stepBack();
    }
    void showNextImage() {
        stepForward();
    }
    void restartAudio() {
        playAudio();
    }

    /**
     * Opens book i of books() as the look-up dictionary. A book that can't be read leaves the
     * built-in dictionary open.
     */
    static void selectIndex(int i) {
        Vector books = books();
        // An index out of range falls back to book 0.
        if (i < 0 || i >= books.size())
            i = 0;
        // With no books the path is empty, which opens the built-in dictionary.
        String path = books.size() > 0 ? ((TempBook) books.elementAt(i)).path : "";
        // The built-in dictionary is already open: nothing to do.
        if (path.length() == 0 && activeDict == dictionary && activeDict != null)
            return;
        // Callers release 'D' files themselves; other book files are released here.
        if (activeDict != null && activeDict != dictionary && activeDict.fileType != 'D'
                && activeDict.fileType != 'a' && activeDict.fileType != ' ')
            activeDict.release();
        DictFile file = dictionary;
        if (path.length() > 0) {
            DictFile book = new DictFile(path);
            // fileType ' ' marks a book that could not be read; the built-in dictionary is then
            // used and the user is told.
            if (book.fileType != ' ')
                file = book;
            else
                showMessage("打开词典失败: " + path);
        }
        activeDict = file;
        // openIndex is 0 whenever the built-in dictionary ends up open, even when book i was asked
        // for and failed.
        openIndex = file == dictionary ? 0 : i;
    }
    static DictFile activeFile() {
        // Opened lazily: the first call opens the chosen book.
        if (activeDict == null)
            selectIndex(bookIndex);
        return activeDict;
    }
    static DictFile currentDict() {
        return activeFile();
    }
    static DictFile currentDictFile() {
        return activeFile();
    }
    static DictFile currentBook() {
        return activeFile();
    }
    static DictFile getCurrentBook() {
        return activeFile();
    }
    static DictFile getCurrentDict() {
        return activeFile();
    }
    static DictFile getCurrentFile() {
        return activeFile();
    }
    static DictFile getDict() {
        return activeFile();
    }
    static int pendingIndex() {
        return bookIndex;
    }
    static int getPendingIndex() {
        return bookIndex;
    }
    static int getCurrentBookId() {
        return bookIndex;
    }
    static void setCurrentBookId(int id) {
        bookIndex = id;
    }
    static void openBook(int id) {
        selectIndex(id);
    }
    static void openItem(int id) {
        selectIndex(id);
    }

    /**
     * Opens the dictionary selected in the dictionary list; ConfirmTask loads it and shows its
     * word list, or the list already shown when the book is the open one.
     */
    void openBook() {
        // No row selected: nothing opens.
        int sel = bookList().selectedIndex();
        if (sel < 0)
            return;
        // Choosing the book already open keeps its word list; otherwise ConfirmTask builds one.
        pendingView = sel == openIndex && wordListView != null ? wordListView : null;
        bookIndex = sel;
        // The old query is cleared and the choice saved before the switch starts on its own
        // thread.
        inputBuffer.setLength(0);
        saveSettings();
        new Thread(new ConfirmTask(this)).start();
    }
    static TableContext listView() {
        // Built lazily; applySettings sets it to null so the next call builds it in the new
        // colours.
        if (wordListView == null) {
            wordListView = new TableContext("", contentFont(), areaX, areaY, areaWidth, areaHeight,
                    lineHeight(), colorScheme(), 2, LIST_TABLE);
            wordListView.selectable = true;
        }
        return wordListView;
    }
    static TableContext getWordList() {
        return listView();
    }
    // The page the top bar titles: the mode-1 word list, the word card in modes 2-4.
    static TableContext mainList() {
        return mode == 1 ? listView() : content;
    }

    /**
     * Fills the word list with the entries around index and selects index.
     */
    static void loadIndex(MemoDict m, int index) {
        // The batch list is dropped, so the list shows dictionary entries again.
        batchList = null;
        DictFile file = activeFile();
        TableContext list = listView();
        list.cells.removeAllElements();
        list.contentHeight = 0;
        list.scrollY = 0;
        // Entries below the split index are never listed or selected.
        int first = file.getSplitIndex();
        int end = file.getEntryCount();
        // index is clamped into first..end-1; with an empty file it ends at first and nothing is
        // selected.
        if (index >= end)
            index = end - 1;
        if (index < first)
            index = first;
        // A window of LIST_WINDOW (40) rows centred on index, pushed back inside the file: with
        // first 0 and end 1000, index 990 gives start 960 (rows 960-999, row 30 selected); index 5
        // gives start 0.
        int start = index - LIST_WINDOW / 2;
        if (start + LIST_WINDOW > end)
            start = end - LIST_WINDOW;
        if (start < first)
            start = first;
        for (int i = start; i < end && i < start + LIST_WINDOW; i++) {
            file.loadText(i);
            list.insertText(file.currentText, i);
        }
        // Row index - start is the entry, since rows hold consecutive entries from start.
        if (index >= 0 && index < end) {
            file.currentIndex = index;
            file.loadEntry(index);
            list.setSelectedIndex(index - start);
            list.ensureVisible(index - start);
        }
        // Both the list position and the word to come back to move to the clamped index.
        listPosition = index;
        lastIndex = index;
    }

    // Moves the list selection by delta words, loading another window past its ends.
    private static void stepList(int delta) {
        TableContext list = listView();
        DictFile file = activeFile();
        // An empty list is filled around the current entry instead of stepping.
        if (list.cellCount() == 0) {
            loadIndex(instance, file.currentIndex);
            return;
        }
        int sel = list.getSelectedIndex();
        // The selected row's id, or the file's current entry when no row is selected.
        int current = sel < 0 ? file.currentIndex : list.getItemId(sel);
        int target = current + delta;
        // The target is clamped to the file, from the split index to the last entry.
        if (target >= file.getEntryCount())
            target = file.getEntryCount() - 1;
        if (target < file.getSplitIndex())
            target = file.getSplitIndex();
        // Rows hold consecutive entries from row 0's id, so the target's row is its distance from
        // it; outside the loaded rows a new window is loaded.
        int row = target - list.getItemId(0);
        if (row >= 0 && row < list.cellCount()) {
            list.setSelectedIndex(row);
            list.ensureVisible(row);
            listPosition = target;
        } else {
            loadIndex(instance, target);
        }
    }
    private static int pageRows() {
        // A page is the rows in view less one, so one row stays in sight: a 276-pixel view with
        // 18-pixel rows holds 15 rows and pages by 14. Never less than 1.
        int rows = listView().viewHeight / listView().lineHeight;
        return rows > 1 ? rows - 1 : 1;
    }
    static void moveBack(MemoDict m) {
        stepList(-1);
    }
    static void moveForward(MemoDict m) {
        stepList(1);
    }

    // The look-up list's steps the canvas takes: a row on, a page on, a page back.
    static void rowForward(MemoDict m) {
        stepList(1);
    }
    static void navigateNext(MemoDict m) {
        stepList(pageRows());
    }
    static void pageBack(MemoDict m) {
        stepList(-pageRows());
    }
    static void listPageBack(MemoDict m) {
        stepList(-pageRows());
    }
    static boolean isListShown() {
        return listShown;
    }
    static boolean hasOverlay() {
        return listShown;
    }
    static boolean hasData() {
        return listShown;
    }
    static boolean hasWord() {
        return listShown;
    }
    static boolean isListActive() {
        return listShown;
    }
    static boolean isSearchInputActive() {
        return listShown;
    }
    static boolean isInputMode() {
        return inputState == 1;
    }
    static StringBuffer inputBuffer() {
        return inputBuffer;
    }
    static String getSearchText() {
        return inputBuffer.toString();
    }

    /**
     * Typed text that is not the word shown yet.
     */
    static boolean needsSave() {
        // Empty input is never unsaved; the comparison ignores case.
        return inputBuffer.length() > 0
                && inputBuffer.toString().toLowerCase().compareTo(activeFile().currentText.toLowerCase()) != 0;
    }
    static boolean isReadOnly() {
        return hasPopup();
    }
    static int subMode() {
        return getSubMode();
    }
    static void setPosition(int index) {
        listPosition = index;
    }
    static int targetIndex() {
        return listPosition;
    }
    static void setLastPosition(int index) {
        listPosition = index;
    }
    static int lastIndex() {
        return lastIndex;
    }
    static void setLastIndex(int index) {
        lastIndex = index;
    }
    static void setChanged(boolean value) {
        changed = value;
    }
    static void setDirty(boolean value) {
        changed = value;
    }
    static boolean needsRefresh() {
        return changed;
    }
    static TableContext pendingView() {
        return pendingView;
    }
    static void setPanY(int y) {
        pointerY = y;
    }

    /**
     * A new word is shown: it becomes the word to come back to, and the page is refreshed.
     */
    static void updateWord(MemoDict m, String word) {
        // The word parameter is not read; the entry now current becomes the word MatchTask goes
        // back to.
        lastIndex = activeFile().currentIndex;
        changed = true;
    }
    static void setCurrentWord(int index) {
        savedIndex = index;
    }

    /**
     * Pronounces the word now shown.
     */
    void refreshMain() {
        screen.updatePlayback();
        screen.markDirty();
    }
    void open(TableContext view, int sel, int scroll) {
        currentTable = view;
        // Only a selection above 0 is applied; 0 or less keeps the view's own.
        if (sel > 0)
            view.setSelectedIndex(sel);
        view.scrollY = scroll;
        screen.markDirty();
        screen.repaint();
    }

    /**
     * The word the look-up thread found: the list is moved to it.
     */
    void showIndex(int index) {
        loadIndex(this, index);
    }
    int getCurrentWordIndex() {
        // Mode 2 in a group: the word at the study position (choices load other words meanwhile).
        if (mode == 2 && wordList.list == null && wordList.order != null
                && wordList.wordPosition < wordList.order.length)
            return wordList.order[wordList.wordPosition];
        if (mode != 1)
            return dictionary != null ? dictionary.currentIndex : -1;
        // While the list is shown its selected row's id counts, -1 with no selection.
        if (listShown && wordListView != null) {
            int sel = wordListView.getSelectedIndex();
            return sel < 0 ? -1 : wordListView.getItemId(sel);
        }
        return activeFile().currentIndex;
    }
    int getSelectedPosition() {
        return getCurrentWordIndex();
    }
    static TickTimer getTickTimer(MemoDict m) {
        return m.tickTimer;
    }

    // ---- Look-up history and the way back ------------------------------------------------------

    static Vector history = new Vector();
    static Vector history() {
        return history;
    }
    static Vector getHistory() {
        return history;
    }
    static Vector historyStack() {
        return history;
    }

    // HistoryEntry: the word and the word-list scroll shown before a look-up.
    static int savedWordIndex() {
        return lastIndex;
    }
    static int savedTop() {
        // 0 before the word list exists.
        return wordListView != null ? wordListView.scrollY : 0;
    }
    static void setLastText(String text) {
        lastText = text;
    }
    static String getDefaultQuery() {
        return lookupText;
    }
    static void setPrevMode(int m) {
        savedMode = m;
    }
    static void setPreviousViewMode(int m) {
        savedMode = m;
    }
    static void setSavedMode(int m) {
        savedMode = m;
    }
    static String getHint() {
        return lessonTitle;
    }
    static String lessonName() {
        return lessonTitle;
    }
    static String getText() {
        return savedWord;
    }
    static void setSavedWord(String word) {
        savedWord = word;
    }
    static void setSavedIndex(int index) {
        savedIndex = index;
    }

    /**
     * Leaving look-up ends its history; the next visit starts at the word list.
     */
    static void setLookupActive(boolean active) {
        if (!active) {
            // The history is emptied and the list view is what look-up shows next.
            history.removeAllElements();
            listShown = true;
            resultShown = false;
        }
    }
    static void setResultShown(boolean shown) {
        resultShown = shown;
    }
    static boolean hasResult() {
        // The flag alone is not enough: there must be a card to show.
        return resultShown && getResultScreen() != null;
    }

    /**
     * Registered when the profile code opens the built-in dictionary's protected block.
     */
    static boolean isRegistered() {
        String key = (String) instance.entries.elementAt(4);
        // A stored code counts only when the built-in dictionary's reader reports its chapters
        // open; an empty or missing code is never registered.
        return key != null && key.length() > 0 && dictionary != null && dictionary.dataReader != null
                && dictionary.dataReader.hasChapters;
    }
    static int charLimit() {
        // Registered: no limit; trial: 'c' (99) + 230 = 329.
        return isRegistered() ? 0xffff : TRIAL_LAST + 230;
    }
    static int extrasLimit() {
        // Negative in both cases: -0xffff registered, -99 ('c') in the trial.
        return isRegistered() ? -0xffff : -TRIAL_LAST;
    }
    static String phoneticText(String text) {
        return convertPhonetic(text);
    }
    static String wordExtras() {
        return tipText;
    }
    static String entryText(int index) {
        // Nothing for a negative index or without an example file.
        if (index < 0 || examplePath == null)
            return "";
        // Opened on first use; a header error is logged and the next call tries again.
        if (exampleData == null) {
            DictDataFile data = new DictDataFile(examplePath);
            String error = data.loadHeader(true);
            if (error != null) {
                log(error);
                return "";
            }
            exampleData = data;
        }
        return exampleData.getString(index);
    }
    static int tipIndex() {
        return tipIndex;
    }
    static void setTipIndex(int index) {
        tipIndex = index;
    }
    static void setTipText(String text) {
        tipText = text;
    }
    static void resetTip() {
        tipBusy = true;
    }
    static void finishTip() {
        tipBusy = false;
    }
    static boolean isLoading() {
        return tipBusy;
    }

    /**
     * The index of the built-in dictionary's word whose tip and examples are shown.
     */
    int readEntryIndex() {
        // In mode 1 the built-in dictionary's own entry, or for another book the entry applyDetail
        // found; elsewhere the built-in dictionary's current word.
        if (mode == 1)
            return activeFile() == dictionary ? activeFile().currentIndex : pictureIndex;
        return dictionary != null ? dictionary.currentIndex : -1;
    }
    static boolean isLinked() {
        return examplePath != null && examplePath.length() > 0;
    }
    static boolean wordPickOn() {
        return isWordPick();
    }
    void moveTo(int scroll) {
        // A new TipTask thread for each call.
        new Thread(new TipTask(this, scroll)).start();
    }
    void flipCard(int scroll) {
        new Thread(new TipTask(this, scroll)).start();
    }
    static void setHighlight(String text) {
        referenceText = text;
    }
    static String referenceText() {
        return referenceText;
    }

    /**
     * The chosen dictionary could not be opened: it is reset to book index and shows no
     * reference.
     */
    static void resetDetail(int index) {
        bookIndex = index;
        referenceText = "";
    }

    /**
     * A word found in a 'D' dictionary: its entry in the built-in dictionary gives the picture
     * and the tip.
     */
    static void applyDetail() {
        String word = activeFile().currentText;
        // Cleared first, so every early return leaves -1.
        pictureIndex = -1;
        if (dictionary == null || word == null)
            return;
        int i = dictionary.lookupWord(word);
        // The nearest entry is not enough: only an exact match, ignoring case, gives the picture.
        if (i >= 0 && dictionary.currentText.toLowerCase().compareTo(word.toLowerCase()) == 0)
            pictureIndex = i;
        // The built-in dictionary's current entry is loaded again, so its text is that of
        // currentIndex rather than of the word just looked up.
        dictionary.loadEntry(dictionary.currentIndex);
    }
    static int pictureIndex() {
        return pictureIndex;
    }
    static boolean showPictures() {
        return pictureMode;
    }
    static int refInTest() {
        return refInTest;
    }
    static int refInReview() {
        return refInReview;
    }
    static int refInEdit() {
        return refInEdit;
    }
    static int searchCount() {
        return wordList != null ? wordList.wordCount : 0;
    }
    static int listSize() {
        Vector sections = getSections();
        if (sections == null || getSectionIndex() < 0 || getSectionIndex() >= sections.size())
            return 0;
        return ((Section) sections.elementAt(getSectionIndex())).entryCount;
    }
    static String currentTitle() {
        return activeFile().currentText;
    }
    static TableContext docList() {
        return content();
    }

    // The list style of modes 2-4: the top bar reads the chosen row's id (entryAt).
    static TableContext pageList() {
        return entryList;
    }
    static TableContext speakList() {
        return listView();
    }
    static boolean isSpeaking() {
        return getPlayer(instance) != null && getPlayer(instance).state != SoundPlayer.Free;
    }
    static String speakingText() {
        return activeFile().currentText;
    }
    static TableContext mainScreen() {
        return searchList();
    }
    static boolean hasRange() {
        return dictFile().hasSplit;
    }
    static boolean isSearching() {
        return searchState == 2;
    }
    static void setProgress(int value) {
        progress = value;
        // -1 hides the bar but keeps the last length reached.
        if (value >= 0)
            progressReached = value;
    }
    static int lastProgress() {
        return progress;
    }
    static int progressPos() {
        // State 4 shows the bar full; otherwise the furthest length reached.
        return searchState == 4 ? progressWidth() : progressReached;
    }
    static int progressMax() {
        return progressWidth();
    }
    static int matchText(MemoDict m, String text, String keyword) {
        // -1 when the keyword is not in the text; case is ignored.
        return text.toLowerCase().indexOf(keyword.toLowerCase());
    }

    /**
     * The row for a match: the text around the keyword, cut to about 40 characters.
     */
    static String buildHighlight(MemoDict m, String text, String keyword) {
        text = text.trim();
        // Text of 40 characters or fewer is kept whole.
        if (text.length() <= 40)
            return text;
        int at = matchText(m, text, keyword);
        // The cut starts 10 characters before the match: in a 100-character text with the keyword
        // at 50 it keeps characters 40-79 with "..." on both sides. A keyword not found (-1)
        // starts at 0.
        int start = at - 10 < 0 ? 0 : at - 10;
        int end = start + 40 > text.length() ? text.length() : start + 40;
        return (start > 0 ? "..." : "") + text.substring(start, end) + (end < text.length() ? "..." : "");
    }
    static String[] languages() {
        // Pairs of code and name; codes are at even indexes.
        return new String[] {"en", "英语", "zh-CHS", "简体中文", "zh-CHT", "繁体中文", "ja", "日语",
                "ko", "韩语", "fr", "法语", "de", "德语", "ru", "俄语", "es", "西班牙语", "it", "意大利语",
                "pt", "葡萄牙语", "ar", "阿拉伯语"};
    }
    private static String languageName(String code) {
        String[] l = languages();
        for (int i = 0; i < l.length; i += 2)
            if (l[i].equals(code))
                return l[i + 1];
        // An unknown code is shown as the code itself.
        return code;
    }
    private static void addPageCell(TableContext t, int style, String text, int id) {
        TableCell cell = new TableCell(t, TableCell.LAYOUT_NEW_ROW, style, text);
        cell.iconIndex = id;
        t.cells.addElement(cell);
        // Each cell takes a new row; contentHeight follows so the page scrolls down to the last
        // one.
        t.contentHeight = t.nextRowTop();
    }

    /**
     * Page 13: the text to translate (row 1), the result (row 3), the source and target
     * languages (rows 5 and 7, choice 14 picks the source), buttons translate (14) and swap
     * (17). Pages 131/132 list languages() to pick the source / target language.
     */
    static TableContext createTranslatePage(int id) {
        TableContext t;
        if (id == 13) {
            t = new TableContext("翻译", contentFont(), areaX, areaY, areaWidth, areaHeight,
                    lineHeight(), colorScheme(), 2, 13);
            // The row order is fixed: translateRow() is 1 and updateDisplay reads the text from
            // it.
            addPageCell(t, TableCell.TYPE_LABEL, "原文:", 0);
            addPageCell(t, TableCell.TYPE_EDITBOX, primaryText(), 0);
            addPageCell(t, TableCell.TYPE_LABEL, "译文:", 0);
            addPageCell(t, TableCell.TYPE_TEXT, secondaryText, 0);
            addPageCell(t, TableCell.TYPE_LABEL, "源语言:", 0);
            addPageCell(t, TableCell.TYPE_CHOICE, languageName(fromLanguage()), 14);
            addPageCell(t, TableCell.TYPE_LABEL, "目标语言:", 0);
            addPageCell(t, TableCell.TYPE_CHOICE, languageName(toLanguage()), 15);
            addPageCell(t, TableCell.TYPE_BUTTON, "翻译", 14);
            addPageCell(t, TableCell.TYPE_BUTTON, "交换语言", 17);
            t.selectable = true;
            // Row 1, the text to translate, starts selected.
            t.setSelectedIndex(1);
            return t;
        }
        String current = id == 131 ? fromLanguage() : toLanguage();
        t = new TableContext(id == 131 ? "源语言" : "目标语言", contentFont(), areaX, areaY, areaWidth,
                areaHeight, lineHeight(), colorScheme(), 2, id);
        String[] l = languages();
        for (int i = 0; i < l.length; i += 2) {
            // A row's id is the pair index: "en" 0, "zh-CHS" 1.
            t.insertText(l[i + 1], i >> 1);
            // The current language starts selected; a code not in the list leaves no selection.
            if (l[i].equals(current))
                t.setSelectedIndex(i >> 1);
        }
        t.selectable = true;
        return t;
    }

    /**
     * The translation arrived: page 13 is rebuilt with it, keeping the typed text.
     */
    static void updateDisplay() {
        if (currentTable != null && currentTable.layoutType == 13) {
            // The typed text is taken from the old page first, since the rebuild reads
            // primaryText.
            setPrimaryText(currentTable.itemText(translateRow()));
            int sel = currentTable.getSelectedIndex();
            currentTable = createTranslatePage(13);
            // The selection carries over to the rebuilt page.
            currentTable.setSelectedIndex(sel);
        }
        screen.markDirty();
        screen.repaint();
    }

    // ---- Word library (mode 2) ----

    // The open group or user list and its study order; wordPosition is the position in order.

    // The word on the card of modes 2-4, and the word the look-up card shows (null when none).
    static CurrentWord currentWord = new CurrentWord();
    private static Random random = new Random();
    static ReviewQueue reviewQueue = new ReviewQueue();

    // ---- Word books (mode 4) ----
    static Vector sections = new Vector();

    // ---- The word library ----

    static int getModeTwoType() {
        return modeTwoType;
    }
    static int getModeThreeType() {
        return modeThreeType;
    }
    static int getModeFourType() {
        return modeFourType;
    }
    static int subMode2() {
        return modeTwoType;
    }
    static int subMode3() {
        return modeThreeType;
    }
    static int subMode4() {
        return modeFourType;
    }

    /** The view style of the current study mode, -1 outside modes 2-4. */
    private static int currentType() {
        // Modes 2, 3 and 4 each keep their own style; -1 elsewhere.
        return mode == 2 ? modeTwoType : mode == 3 ? modeThreeType : mode == 4 ? modeFourType : -1;
    }

    /** A new view style for the current mode: the card starts over. */
    static void setCurrentType(int type) {
        // Only a change of style restarts the card; the same style keeps the typed letters and the
        // rating.
        if (type != currentType()) {
            typedLetters = 0;
            displayMode = 0;
            choicesStale = true;
        }
    }
    static int modeTwoSort() {
        return modeTwoSort;
    }
    static int modeThreeSort() {
        return modeThreeSort;
    }
    static int modeFourSort() {
        return modeFourSort;
    }
    static int quizSide() {
        return quizSide;
    }
    static int quizPhonetic() {
        return quizPhoneticSwitch;
    }
    static boolean multipleChoice() {
        return multipleChoiceSwitch != 0;
    }
    static boolean isQuizMode() {
        return currentType() == 2;
    }
    static boolean isMenuMode() {
        return currentType() == 2;
    }

    /** Spelling practice: the card hides the letters not typed yet; its keys are letters until the spelled card goes on. */
    static boolean isTyping() {
        // Also true after the last letter while the spelled word waits to move on.
        return currentType() == 3 && (typedLetters < currentWord.spelling.length() || wordSpelled);
    }
    static boolean hideLetters() {
        return currentType() == 3;
    }
    static int shownLetters() {
        return typedLetters;
    }
    static int typedCount() {
        return typedLetters;
    }

    /** One more letter of the word was typed right; after the last, the card goes on by itself. */
    static void commitWord() {
        // Never past the word's length; an empty spelling counts as spelled at once.
        if (typedLetters < currentWord.spelling.length())
            typedLetters++;
        wordSpelled = typedLetters == currentWord.spelling.length();
    }
    static boolean wordSpelled;

    /** The canvas loop's check: the word is spelled and its sound has played (once per word). */
    static boolean spelledWordPlayed(MemoDict m) {
        // Waits until the word player is idle and its queue empty.
        if (!wordSpelled || getPlayer(m).state != SoundPlayer.Free || getPlayer(m).commandQueue.size() > 0)
            return false;
        // Cleared here, so the check is true at most once per spelled word.
        wordSpelled = false;
        return currentType() == 3 && typedLetters == currentWord.spelling.length() && currentTable == textView();
    }
    static void deleteWordChar() {
        // Never below 0.
        if (typedLetters > 0)
            typedLetters--;
    }
    static boolean hasCardList() {
        return getCardListScreen() != null;
    }
    static TableContext getCardScreen(MemoDict memoDict) {
        return wordListScreen(memoDict);
    }
    static void setSessionActive(boolean active) {
        sessionActive = active;
    }
    static void setSessionOpen(boolean open) {
        sessionOpen = open;
    }

    // The saved copies follow the flags outside look-up (mode 1), so returning from a look-up
    // restores the values of the study screen.
    static void setPlanChanged(boolean changed) {
        if (mode != 1)
            savedPlanChanged = changed;
        planChanged = changed;
    }
    static boolean getSavedPlanChanged() {
        return savedPlanChanged;
    }
    static void setReviewFlag(boolean flag) {
        if (mode != 1)
            savedReviewFlag = flag;
        reviewFlag = flag;
    }
    static boolean getSavedReviewFlag() {
        return savedReviewFlag;
    }
    static void setShowAnswer(boolean show) {
        showAnswer = show;
    }

    /**
     * Loads library word id onto the card: from the open user list, or else from the
     * dictionary; dictIndex is -1 when it can't be loaded.
     */
    void loadWord(int id) {
        // A fresh CurrentWord, so nothing of the previous word is left when this one can't be
        // loaded.
        currentWord = new CurrentWord();
        dictIndex = -1;
        DictFile file = wordList.list != null ? wordList.list : dictionary;
        // A missing file or an id out of range leaves an empty card with dictIndex -1.
        if (file == null || id < 0 || id >= file.entryCount)
            return;
        file.setCurrentIndex(id);
        // 'b' and 'Z' lists are read as text lines; other files as dictionary entries.
        if (file.fileType == 'b' || file.fileType == 'Z') {
            // A text list: a line is a word, with its meaning when the line has a translation.
            file.loadLineFields(id);
            currentWord.word = text(file.originalLine).trim();
            currentWord.remark = text(file.translatedLine).trim();
        } else {
            file.loadEntry(id);
            currentWord.word = file.currentText == null ? "" : file.currentText;
            currentWord.remark = file.currentDetail == null ? "" : file.currentDetail;
        }
        currentWord.spelling = currentWord.word.trim();
        // wordId is an index of the built-in dictionary: the id itself when the list is that
        // dictionary, else found below.
        currentWord.wordId = file == dictionary ? id : -1;
        if (file != dictionary && dictionary != null) {
            int k = dictionary.lookupWord(currentWord.word);
            if (k >= 0 && k < dictionary.entryCount) {
                dictionary.setCurrentIndex(k);
                dictionary.loadEntry(k);
                // lookupWord may land on a near word; only an exact match, ignoring case, gives
                // the id and, when the list has no meaning, the dictionary's.
                if (currentWord.word.equalsIgnoreCase(dictionary.currentText)) {
                    currentWord.wordId = k;
                    if (currentWord.remark.length() == 0)
                        currentWord.remark = dictionary.currentDetail;
                }
            }
            // A word the built-in dictionary lacks clears the extras so the last word's don't
            // show.
            if (currentWord.wordId < 0)
                unknownWord();
        }
        // Reached only after a successful load; the card state starts over for the new word.
        dictIndex = id;
        selectedIndex = id;
        typedLetters = 0;
        displayMode = 0;
        choicesStale = true;
    }
    void showWord(int id) {
        loadWord(id);
    }
    void markWord(int id) {
        loadWord(id);
    }
    void markSelected(int id) {
        loadWord(id);
    }

    /** Looks up the current input in the dictionary, puts it on the look-up card and redraws. */
    static void loadWord(MemoDict memoDict, String text) {
        // In mode 1 the text goes through lookUp, not the study card.
        if (mode == 1) {
            memoDict.lookUp(text);
            return;
        }
        selectLabel(text);
        activeWord = currentWord;
        // The card is rebuilt only when the canvas exists.
        if (screen != null) {
            currentTable = screen.buildScreen();
            screen.repaint();
        }
    }

    /**
     * Puts a word-book word on the card, with its meaning when the dictionary has it; returns its
     * dictionary index, -1 when the dictionary lacks it.
     */
    static int selectLabel(String title) {
        currentWord = new CurrentWord();
        currentWord.word = title == null ? "" : title;
        currentWord.spelling = currentWord.word.trim();
        typedLetters = 0;
        displayMode = 0;
        choicesStale = true;
        // An empty word or no dictionary: no id and no extras.
        if (dictionary == null || currentWord.word.length() == 0)
            return unknownWord();
        int k = dictionary.lookupWord(currentWord.word);
        if (k < 0 || k >= dictionary.entryCount)
            return unknownWord();
        dictionary.setCurrentIndex(k);
        dictionary.loadEntry(k);
        if (!currentWord.word.equalsIgnoreCase(dictionary.currentText))
            return unknownWord();
        currentWord.remark = dictionary.currentDetail == null ? "" : dictionary.currentDetail;
        currentWord.wordId = k;
        return k;
    }
    // A word the dictionary lacks has no extras on its card, not the last word's (wordExtras).
    private static int unknownWord() {
        // -1 makes readEntryIndex report no entry, so no tip or examples are read.
        if (dictionary != null)
            dictionary.setCurrentIndex(-1);
        tipText = "";
        tipIndex = -1;
        return -1;
    }
    int lookupWordIndex(String title) {
        return selectLabel(title);
    }

    /** Closes the open library: its user list is released and no word is on the card. */
    void closeLibrary() {
        // 'a' files are not released here; other list files are.
        if (wordList.list != null && wordList.list.fileType != 'a')
            wordList.list.release();
        // A new empty WordList: no group and no order.
        wordList = new WordList();
        dictIndex = -1;
        selectedIndex = -1;
    }

    /**
     * Builds the library pages: 31 the library types, 32 the groups of the plan, 34 the new
     * order, 112 the study plan (row 0 group size, row 1 order, then one row per group).
     */
    static TableContext createLibraryPage(int id) {
        Font font = Font.getDefaultFont();
        TableContext page;
        if (id == 31) {
            page = newPage("选择词库", font, 31);
            // One row more than groupIds, for the 99 row that opens a list file.
            libraryTypes = new int[groupIds.length + 1];
            for (int i = 0; i < groupIds.length; i++) {
                page.insertText(groupNames[i], groupIds[i]);
                libraryTypes[i] = groupIds[i];
            }
            page.insertText("打开词库文件...", 99);
            libraryTypes[groupIds.length] = 99;
            // bookIds is the same array, so the study plan reads a row's group from it.
            bookIds = libraryTypes;
            // The first library is selected, as on the other lists: the plan's OK reads the row.
            page.setSelectedIndex(0);
        } else if (id == 32) {
            page = newPage("选择单词组", font, 32);
            for (int p = 1; p <= wordList.pageCount; p++) {
                int start = wordList.pageStart(p);
                // The last group runs to the word count: with groups starting at 0 and 20 of 30
                // words the rows read (1-20) and (21-30).
                int end = p < wordList.pageCount ? wordList.pageStart(p + 1) : wordList.wordCount;
                page.insertText(wordList.getListName(p) + " (" + (start + 1) + "-" + end + ")", p);
            }
            // pageOf is 1-based and rows 0-based, hence the - 1.
            if (wordList.pageCount > 0)
                page.setSelectedIndex(wordList.pageOf(wordList.wordPosition) - 1);
        } else if (id == 34) {
            page = newPage("重新排序", font, 34);
            page.addLine(wordList.getName() + ": " + wordList.wordCount, page.textColor);
            // One line per level 0-5 with its word count.
            for (int level = 0; level < 6; level++)
                page.addLine("[" + level + "] " + wordList.typeCounts[level], page.textColor);
        } else if (id == 33) {
            page = newPage("学习选项", font, 33);
            addCell(page, TableCell.TYPE_LABEL, "列表显示:", 0);
            addRadios(page, new String[] {"单词", "释义"}, mode == 2 ? modeTwoSort : mode == 3 ? modeThreeSort : modeFourSort);
            addCell(page, TableCell.TYPE_LABEL, "发音次数:", 0);
            // Counts 1-3 map to radio rows 0-2.
            addRadios(page, new String[] {"1", "2", "3"}, (mode == 2 ? modeTwoCount : mode == 3 ? modeThreeCount : modeFourCount) - 1);
            addCell(page, TableCell.TYPE_LABEL, "学习方式:", 0);
            addRadios(page, VIEW_NAMES, currentType());
            addChoice(page, TableCell.TYPE_CHECKBOX, "跳过已掌握的单词",
                    (mode == 2 ? modeTwoSwitch : mode == 3 ? modeThreeSwitch : modeFourSwitch) != 0);
            if (mode == 2) {
                addChoice(page, TableCell.TYPE_CHECKBOX, "多项选择", multipleChoiceSwitch != 0);
                addChoice(page, TableCell.TYPE_CHECKBOX, "测验显示音标", quizPhoneticSwitch != 0);
            }
        } else {
            // The word book is the library chosen on page 31 (getEditScreen); rows 1 and 3 are
            // the group size and order fields.
            page = newPage("学习计划", font, 112);
            addCell(page, TableCell.TYPE_LABEL, "每组单词数:", 0);
            addCell(page, TableCell.TYPE_EDITBOX, "" + wordList.pageSize, 0);
            addCell(page, TableCell.TYPE_LABEL, "顺序:", 0);
            // The low two bits of orderMode pick one of the four orders.
            addRadios(page, ORDER_NAMES, wordList.orderMode & 3);
            page.setLabels(getCommandEdit(), getCommandBack());
        }
        return page;
    }
    private static void addRadios(TableContext page, String[] names, int checked) {
        for (int i = 0; i < names.length; i++)
            addChoice(page, TableCell.TYPE_RADIO, names[i], i == checked);
    }
    private static TableContext newPage(String title, Font font, int id) {
        // Rows are the font height plus 4 pixels.
        return new TableContext(title, font, areaX, areaY, areaWidth, areaHeight,
                font.getHeight() + 4, colorScheme(), 2, id);
    }

    /** Appends a new-row cell of the given type whose item id is id. */
    private static TableCell addCell(TableContext page, int style, String text, int id) {
        TableCell cell = new TableCell(page, TableCell.LAYOUT_NEW_ROW, style, text);
        cell.iconIndex = id;
        page.cells.addElement(cell);
        page.contentHeight = page.nextRowTop();
        return cell;
    }

    // ---- Levels and marks ----

    /** The level 0-5 of word w, -1 for no word. */
    int getLevel(int w) {
        if (w < 0 || w >= wordFlags.length)
            return -1;
        // Bits 0-2 can hold 6 or 7; both read as 5.
        int level = wordFlags[w] & 7;
        return level > 5 ? 5 : level;
    }

    /**
     * Sets the level of word w. Levels 1-4 mark it for review (outside review); levels 0 and 5
     * drop the mark outside review, where only the level bits change.
     */
    void setLevel(int w, int level) {
        if (w < 0 || w >= wordFlags.length)
            return;
        if (level > 5)
            level = 5;
        if (level == 0 || level == 5) {
            // In review only the level bits change; the part bits and the mark stay.
            if (mode == 3) {
                wordFlags[w] = (byte) ((wordFlags[w] & 0xf8) | level);
            } else {
                // Outside review the byte is replaced, dropping part and mark; a marked word (bit
                // 7 set, so the byte is negative) takes one off markedCount, never below 0.
                if (wordFlags[w] < 0 && --markedCount < 0)
                    markedCount = 0;
                wordFlags[w] = (byte) level;
            }
            return;
        }
        // Levels 1-4 keep the part bits and the mark.
        wordFlags[w] = (byte) ((wordFlags[w] & 0xf8) | level);
        // bits 3-6 become 1 when they are all clear or all set
        if ((wordFlags[w] & 0x78) == 0 || (wordFlags[w] & 0x78) == 0x78)
            wordFlags[w] = (byte) ((wordFlags[w] & 0x87) | 8);
        // wordFlags[w] > 0 means bit 7 is clear, so a word already marked is not counted again:
        // 0x0A (part 1, level 2) becomes 0x8A and markedCount goes up by 1.
        if (mode != 3 && wordFlags[w] > 0) {
            wordFlags[w] |= 0x80;
            // The first word marked into an empty review is where the review starts.
            if (markedCount == 0)
                firstMarked = w;
            markedCount++;
        }
    }
    void setCellValue(int w, int level) {
        setLevel(w, level);
    }
    static void setDisplayMode(int rating) {
        displayMode = rating;
    }
    static void setRating(int rating) {
        displayMode = rating;
    }
    static int answerStyle() {
        return answerScheme;
    }
    static boolean canNavigate() {
        return nextAfterRating;
    }
    static int testButtons() {
        return testButtons;
    }
    static int reviewButtons() {
        return reviewButtons;
    }
    static int editButtons() {
        return editButtons;
    }
    static boolean useRateLabels() {
        return rateWithLabels;
    }
    static String[] rateLabels() {
        return RATE_LABELS;
    }
    static int showTips() {
        return tipsShown;
    }
    static int showExamples() {
        return examplesShown;
    }
    static int showFirstPhonetic() {
        return firstPhoneticShown;
    }
    static int showSecondPhonetic() {
        return secondPhoneticShown;
    }
    static int exampleIndex() {
        return exampleIndex;
    }
    static void setExampleIndex(int index) {
        exampleIndex = index;
    }

    // ---- Multiple choice ----

    static String[] choiceWords() {
        return choiceWords;
    }
    static String[] choiceRemarks() {
        return choiceRemarks;
    }
    static boolean[] showRemarks() {
        return showRemarks;
    }
    static int choiceStyleTest() {
        return choiceStyleTest;
    }
    static int choiceStyleReview() {
        return choiceStyleReview;
    }
    static int choiceStyleEdit() {
        return choiceStyleEdit;
    }
    static boolean choicesStale() {
        return choicesStale;
    }
    static void setChoicesStale(boolean stale) {
        choicesStale = stale;
    }
    static void setChoiceStart(int cell) {
        choiceStart = cell;
    }

    /** The card cell selected when new choices are shown: the first option. */
    static int selectedChoice() {
        return choiceStart;
    }
    static int answer() {
        return answerSlot;
    }
    static void setAnswer(int slot) {
        answerSlot = slot;
    }
    static Random random() {
        return random;
    }
    static void setInput(String text) {
        setInputBuffer(new StringBuffer(text));
    }
    static void setInput(StringBuffer text) {
        setInputBuffer(text);
    }

    // ---- Card phase, panel, extras ----

    static boolean isSelecting() {
        return selecting;
    }
    static void setSelecting(boolean on) {
        selecting = on;
    }
    static boolean isReverse() {
        return selecting;
    }
    static void setReverse(boolean on) {
        selecting = on;
    }
    static void setPendingState(boolean pending) {
        pendingState = pending;
    }
    static void setUpdating(boolean on) {
        updating = on;
    }
    static void setPageOffset(int offset) {
        pageOffset = offset;
    }
    static void setStatusText(String text) {
        statusText = text;
    }
    static boolean isPanelOpen() {
        return panelOpen;
    }
    static void setPanelOpen(boolean open) {
        panelOpen = open;
    }
    static boolean isEditing() {
        return editing;
    }
    static CurrentWord getActiveWord() {
        return activeWord;
    }

    /** Whether the word extras (tips, examples) can be read: the example data file is there. */
    static boolean hasExampleData() {
        return examplePath != null && examplePath.length() > 0;
    }
    static boolean isBrowseMode() {
        return hasExampleData();
    }

    // What the extras of a card need, per kind: tips (with synonyms and antonyms), examples,
    // phonetics; and the reference text of the mode.
    static int tipsWanted() {
        return tipsShown;
    }
    static int examplesWanted() {
        return examplesShown;
    }
    static int phoneticsWanted() {
        // Non-zero when either phonetic line is shown.
        return firstPhoneticShown | secondPhoneticShown;
    }
    static int testReferenceWanted() {
        return refInTest();
    }
    static int reviewReferenceWanted() {
        return refInReview();
    }
    static int getSubCount() {
        return notebookPage == 2 && sectionIndex < sections.size()
                ? ((Section) sections.elementAt(sectionIndex)).entryCount : 0;
    }

    /** Loads the extras of the card on a thread (TipTask), which rebuilds and speaks it. */
    void startAction(int scrollTop) {
        // The thread is kept so pendingCount can tell when it has finished.
        tipThread = new Thread(new TipTask(this, scrollTop));
        tipThread.start();
    }

    /** 1 while the extras of the card are still loading. */
    static int pendingCount() {
        // 1 while the last TipTask started by startAction still runs.
        return tipThread != null && tipThread.isAlive() ? 1 : 0;
    }

    /** Stops the auto-advance timer and clears the status line. */
    void clearSelection() {
        cancelTimer();
        statusText = "";
    }
    void clearState() {
        clearSelection();
    }
    void linkBuiltInEntry() {
        applyDetail();
    }
    void nextQuestion() {
        openResult();
    }
    void onCorrectAnswer() {
        resumeSpeech();
    }
    boolean hasToolbar() {
        return quickBarMode != 0;
    }

    /** The level of the word on the card, shown as that many marks before it. */
    int indentLevel() {
        // Mode 1 shows no level; mode 3 takes the built-in dictionary's word, other modes the
        // card's word id.
        int w = mode == 1 ? -1 : mode == 3 ? dictionary.currentIndex : currentWord.wordId;
        return w < 0 ? 0 : getLevel(w);
    }
    int indentWidth(int level) {
        // Clamped to 0-5.
        return level < 0 ? 0 : level > 5 ? 5 : level;
    }

    /** A dictionary text for the card: literal "\n" become line breaks, the ends trimmed. */
    String formatText(String text) {
        if (text == null)
            return "";
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // The two characters '\' 'n' become one line break: "a\\nb" gives "a", a break, "b". A
            // '\' before anything else is kept.
            if (ch == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(ch);
            }
        }
        // Trimmed after the breaks are made, so a leading or trailing "\n" disappears too.
        return sb.toString().trim();
    }

    // ---- Review ----

    static boolean[] getPartFilter() {
        return partFilter;
    }
    static boolean[] getLevelFilter() {
        return levelFilter;
    }

    /** Makes filterKey from the filter boxes and counts the marked words it lets through. */
    static void applyFilter() {
        int key = 0;
        // Parts are bits 0-15, levels bits 16-21: all parts and levels 1-5 give 0x3effff.
        for (int i = 0; i < 16; i++)
            if (partFilter[i])
                key |= 1 << i;
        for (int i = 0; i < 6; i++)
            if (levelFilter[i])
                key |= 1 << (16 + i);
        filterKey = key;
        int n = 0;
        // The count runs over every word with the new key.
        for (int i = 0; i < wordFlags.length; i++)
            if (matchesFilter(wordFlags[i], key))
                n++;
        searchResultCount = n;
    }

    /** A marked word whose part (bits 3-6) and level (bits 0-2) are both in key. */
    static boolean matchesFilter(byte flags, int key) {
        int level = flags & 7;
        // Bit 7 must be set; the part (bits 3-6, 0-15) must have its bit in the key, and the level
        // (bits 0-2, 6 and 7 read as 5) its bit from 16 on. 0x8A is marked, part 1 (bit 1), level
        // 2 (bit 18).
        return (flags & 0x80) != 0 && (key & (1 << ((flags >> 3) & 15))) != 0
                && (key & (1 << (16 + (level > 5 ? 5 : level)))) != 0;
    }
    static int listCount() {
        return markedCount;
    }

    // ---- Word books ----

    static Vector categories() {
        return sections;
    }
    static Vector getSections() {
        return sections;
    }
    static Vector sectionList() {
        return sections;
    }
    static Vector sections() {
        return sections;
    }
    static Vector getFilters() {
        return sections;
    }
    static Vector dictWordPages() {
        return sections;
    }
    static int categoryIndex() {
        return sectionIndex;
    }
    static int getSectionIndex() {
        return sectionIndex;
    }
    static int sectionIndex() {
        return sectionIndex;
    }
    static int getFilterIndex() {
        return sectionIndex;
    }
    static int dictWordPageIndex() {
        return sectionIndex;
    }
    static int notebookPage() {
        return notebookPage;
    }
    static int getSubMode() {
        return notebookPage;
    }
    static int getDetailTab() {
        return sheetType();
    }
    static int sheetType() {
        return notebookPage;
    }
    static int getFilterType() {
        return notebookPage;
    }
    static int listType() {
        return notebookPage;
    }
    static int dictWordsStatus() {
        return notebookPage;
    }
    static int getChoiceIndex() {
        return notebookPage;
    }
    static void setPageIndex(int page) {
        notebookPage = page;
    }

    // ---- Course lines (mode 7) ----

    static DictFile dictFile() {
        return getWordFile();
    }
    static int getPlayMode() {
        return playMode;
    }
    static void setTextMode(int m) {
        textMode = m;
    }

    /** Line i lies in the highlighted range of the course text. */
    static boolean isPlayingLine(int i) {
        return i >= selectionStart && i <= selectionEnd;
    }
    static boolean inPlayRange(int i) {
        return isPlayingLine(i);
    }

    /** Goes to course line i and seeks the audio to the start of its time tag. */
    void seekTo(int line) {
        DictFile file = getWordFile();
        // The line becomes current before its time tag is read.
        file.setCurrentIndex(line);
        file.loadLineFields(line);
        // A line without a time tag doesn't move the audio.
        if (file.timeLabel != null)
            seekTime(ByteUtil.startOf(file.timeLabel));
    }
    void loadPage(int line) {
        seekTo(line);
    }
    static SoundPlayer coursePlayer = new SoundPlayer();

    // The player of word, letter and effect sounds (getPlayer/soundPlayer/audioFor).
    SoundPlayer wordPlayer = new SoundPlayer();
    static SoundPlayer player() {
        return coursePlayer;
    }
    static SoundPlayer audio() {
        return coursePlayer;
    }
    static SoundPlayer getPlayer() {
        return coursePlayer;
    }
    static SoundPlayer getPlayTask() {
        return coursePlayer;
    }
    static SoundPlayer getCurrentItem() {
        return coursePlayer;
    }
    static SoundPlayer getSelectedItem() {
        return coursePlayer;
    }
    static SoundPlayer getPlayer(MemoDict memoDict) {
        return memoDict.wordPlayer;
    }
    static SoundPlayer soundPlayer(MemoDict memoDict) {
        return memoDict.wordPlayer;
    }
    static SoundPlayer audioFor(MemoDict memoDict) {
        return memoDict.wordPlayer;
    }
    static DictFile getDictFile() {
        return courseFile;
    }
    static DictFile getWordFile() {
        return courseFile;
    }
    static DictFile getCourseFile() {
        return courseFile;
    }
    static DictFile getCurrentEntry() {
        return courseFile;
    }
    static DictFile playingFile() {
        return courseFile;
    }
    static boolean isFileLoaded() {
        return courseFile != null;
    }
    static int filePosition() {
        return courseFile.currentIndex;
    }

    /**
     * The course audio is loaded: playFile has been given the audio of the open course text.
     */
    static boolean isWordCourse() {
        // Compares the path the player was given with the course text's audio path; no course text
        // or no source gives false.
        return courseFile != null && coursePlayer.source != null
                && coursePlayer.source.equals(courseFile.audioPath);
    }
    static boolean isFileMode() {
        return isWordCourse();
    }
    static boolean isListening() {
        return isWordCourse();
    }
    static boolean isDetailOpen() {
        return isWordCourse();
    }
    static boolean isPlayable() {
        return isWordCourse();
    }
    static boolean playerVisible() {
        return isWordCourse();
    }

    // The mode-7 tables whose own title replaces the player status, and the reading view.
    static TableContext playerList() {
        return lessonList();
    }
    static TableContext playerMenu() {
        return bookmarkList();
    }
    static TableContext progressList() {
        return getPageView();
    }

    /**
     * Starts the course audio at start and ends its range at end (microseconds, end <= 0 plays to
     * the end of the file).
     */
    void playFile(String path, long start, long end) {
        if (courseFile != null) {
            courseFile.audioPath = path;
            // The range starts at the course text's current line.
            coursePlayer.rangeStartLine = courseFile.currentIndex;
        }
        // The new file's state replaces the old before the task thread starts.
        coursePlayer.source = path;
        coursePlayer.status = 0;
        coursePlayer.counter = 0;
        coursePlayer.startPosition = start;
        // The range end is set again by PlayFileTask when there is one.
        coursePlayer.endPosition = -1L;
        // A timed text finds its line on the canvas loop's next pass.
        coursePlayer.markPosition = courseFile != null && courseFile.timeStamps != null ? 1L : -1L;
        new Thread(new PlayFileTask(this, path, start, end)).start();
    }

    /**
     * PlayFileTask: the player has started; the state left by the previous file is cleared.
     */
    static void setStatus(int state) {
        coursePlayer.state = (byte) state;
    }
    static void setSeekTime(long time) {
        coursePlayer.markPosition = time;
    }

    /**
     * After an untimed line change the next line starts at the end of this line's time text.
     */
    static void advanceDictionary() {
        String label = courseFile.timeLabel;
        setSeekTime(label != null ? ByteUtil.endOf(label) : -1L);
    }

    /**
     * Goes back to the start of the range in an audio-only course.
     */
    static void playChar(long position) {
        coursePlayer.setMediaTime(position);
        coursePlayer.resume();
    }

    /**
     * The row of the lesson list to play after the current one, at random or in order; -1 at the
     * end of the list.
     */
    static int nextIndex(boolean shuffle) {
        TableContext table = getTable();
        // -1 for an empty list.
        int count = table.cells.size();
        if (count == 0) {
            return -1;
        }
        if (shuffle) {
            // Shuffle may pick the row just played.
            return random.nextInt(count);
        }
        int next = table.getSelectedIndex() + 1;
        // -1 after the last row.
        return next < count ? next : -1;
    }
    void pausePlayer() {
        pauseAudio();
    }

    /**
     * The select key on the course page plays or pauses the audio.
     */
    void confirm() {
        // Status 1 is playing.
        if (coursePlayer.status == 1) {
            pauseAudio();
            return;
        }
        playAudio();
    }

    /**
     * Makes line index the current line of the course text, and in a timed text plays from it.
     */
    void setCursor(int index) {
        courseFile.currentIndex = index;
        courseFile.loadLineFields(index);
        // An untimed text: the line alone is the range and the audio doesn't move.
        if (courseFile.timeStamps == null) {
            selectionStart = selectionEnd = index;
            return;
        }
        // A timed text highlights from the tag at or before the line to its end.
        selectionStart = courseFile.findPrevIndex(index);
        selectionEnd = courseFile.findEndIndex(index);
        // The audio moves only when it is the course's own.
        if (isWordCourse()) {
            coursePlayer.setMediaTime(courseFile.getTimeForIndex(index));
            coursePlayer.markPosition = courseFile.findTimeAfterIndex(index);
        }
    }

    /**
     * The next passage of a timed text, or 5 seconds on in audio without one.
     */
    void playNext() {
        // Audio-only courses ('a') and untimed texts step 5 seconds instead.
        if (courseFile.fileType == 'a' || courseFile.timeStamps == null) {
            stepForward();
            return;
        }
        setCursor(courseFile.findNextTagIndex(courseFile.currentIndex));
    }
    void stepBack() {
        // No player, no step.
        if (coursePlayer.player == null) {
            return;
        }
        // 5000000 µs is 5 seconds; the position is not taken below 0.
        long time = coursePlayer.getMediaTime() - 5000000L;
        coursePlayer.setMediaTime(time < 0L ? 0L : time);
        // A timed text finds its line again on the canvas loop's next pass.
        if (courseFile != null && courseFile.timeStamps != null) {
            coursePlayer.markPosition = 1L;
        }
    }
    void stepForward() {
        if (coursePlayer.player == null) {
            return;
        }
        coursePlayer.setMediaTime(coursePlayer.getMediaTime() + 5000000L);
        if (courseFile != null && courseFile.timeStamps != null) {
            coursePlayer.markPosition = 1L;
        }
    }

    /**
     * Auto-play: a TickTimer steps through the words while it runs.
     */
    static void setAutoPlay(boolean on) {
        // Any timer running is cancelled first, so at most one auto-play timer exists.
        if (autoTimer != null) {
            autoTimer.cancel();
            autoTimer = null;
        }
        // paused follows the switch; switching off only cancels.
        paused = !on;
        if (on) {
            autoTimer = new Timer();
            // Ticks every 100 ms from 100 ms on, at speed autoSpeed.
            autoTimer.schedule(new TickTimer(instance, autoSpeed), 100L, 100L);
        }
    }
    static boolean isPlaying() {
        return autoTimer != null && !paused;
    }
    static boolean isAutoPlaying() {
        return isPlaying();
    }
    static Timer getAutoTimer() {
        return autoTimer;
    }

    /**
     * The player screen's Resume: auto-play goes on from index of list.
     */
    static void resumePlayback(MemoDict memoDict, Vector list, int index) {
        playList = list;
        playIndex = index;
        setAutoPlay(true);
    }
    static boolean isAutoEnabled() {
        // Sound on and a volume above 0.
        return soundOn != 0 && volume > 0;
    }
    static boolean isRunning() {
        return isAutoEnabled();
    }
    static boolean isWaiting() {
        return reload;
    }
    static void setReload(boolean on) {
        reload = on;
    }
    static boolean isLocked() {
        return locked;
    }
    static int count1() {
        return playCount1;
    }
    static int count2() {
        return playCount2;
    }
    static int repeat() {
        return spellWords;
    }

    /**
     * Sounds of words and letters need the speech data file.
     */
    static boolean canSpeak() {
        return dataFileName != null;
    }
    static int getVolume() {
        return volume;
    }

    /**
     * Keeps the backlight on while sounds play.
     */
    static void tick() {
        PlatformHelper.signalFeedback(backlightLevel);
    }
    static int getSavedMode() {
        return savedMode;
    }
    static int stateMode() {
        return savedMode;
    }
    static String currentInput() {
        return inputBuffer().toString();
    }

    /**
     * The play button icon; the pressed-button margin is an eighth of its height.
     */
    static Image getPlayButtonArea() {
        if (playButton == null) {
            playButton = Image.createImage(32, 32);
        }
        return playButton;
    }

    /**
     * Course pages: 14 the lessons of the course text, 23 the text of the current lesson, 26 the
     * course preferences (row 1 the percentage, row 3 the choice).
     */
    static TableContext createCoursePage(int id) {
        String title = id == 14 ? "\u9009\u62e9\u8bfe\u6587" : id == 26 ? "\u8bbe\u7f6e" : "";
        TableContext page = new TableContext(title, textFont(), areaX, areaY, areaWidth,
                areaHeight, lineHeight(), colorScheme(), 4, id);
        if (id == 14) {
            page.addLine(courseFile == null ? "" : courseFile.defaultTitle, page.textColor);
            for (int i = 0; courseFile != null && i < courseFile.chapterCount; i++) {
                page.insertText(courseFile.chapterTitles[i], i);
            }
            // Row 0 is the course title line; the first lesson (row 1) is selected when there is
            // one.
            page.setSelectedIndex(page.cells.size() > 1 ? 1 : 0);
        } else if (id == 23) {
            int first = 0;
            int end = courseFile.entryCount;
            // The lesson's lines run from its chapter's first line to the next chapter's, or to
            // the end of the file for the last chapter or when there are no chapters.
            int lesson = courseFile.findChapterIndex(courseFile.currentIndex);
            if (courseFile.chapterCount > 0 && lesson >= 0) {
                first = courseFile.chapterIndexes[lesson];
                if (lesson + 1 < courseFile.chapterCount) {
                    end = courseFile.chapterIndexes[lesson + 1];
                }
            }
            int current = courseFile.currentIndex;
            for (int i = first; i < end; i++) {
                courseFile.loadLineFields(i);
                if (courseFile.originalLine != null) {
                    page.addLine(courseFile.originalLine, page.textColor);
                }
                if (courseFile.translatedLine != null) {
                    page.addLine(courseFile.translatedLine, page.textColor);
                }
            }
            // The loop loaded other lines; the current line's fields are loaded again.
            courseFile.loadLineFields(current);
        } else if (id == 26) {
            // Rows 1 and 3 are added as text lines and then turned into an edit box and a choice;
            // page 26's rows are read at these indexes.
            page.addLine("\u64ad\u653e\u767e\u5206\u6bd4 (1-100)", page.textColor);
            page.addLine("" + percentage, page.textColor);
            ((TableCell) page.cells.elementAt(1)).style = TableCell.TYPE_EDITBOX;
            page.addLine("\u64ad\u653e\u65b9\u5f0f", page.textColor);
            page.addLine("" + choiceOption, page.textColor);
            ((TableCell) page.cells.elementAt(3)).style = TableCell.TYPE_CHOICE;
            page.setSelectedIndex(1);
        }
        return page;
    }

    // The record store of the settings and the user's data.
    static DataStore store = new DataStore();

    // ---- Settings pages -----------------------------------------------------------------------

    private static TableContext newPage(String title, int type) {
        TableContext t = new TableContext(title, getListFont(), areaX, areaY, areaWidth, areaHeight,
                itemSize(), colorScheme(), 2, type);
        t.selectable = true;
        return t;
    }

    private static void addChoice(TableContext t, int type, String text, boolean checked) {
        // Checked is the 0x100 flag on the style; isChecked reads it back.
        addCell(t, type | (checked ? 0x100 : 0), text, 0);
    }

    /**
     * Builds settings page 61 (style), 64 (data folder and backup) or 111 (colour picker) with row
     * sel selected (-1 none). Pages 61 and 64 become the settings screen.
     */
    TableContext buildSettings(int id, int sel) {
        TableContext t;
        if (id == 111) {
            t = newPage("\u9009\u62e9\u989c\u8272", 111);
            for (int i = 0; i < settingsValues.length; i++) {
                // ORing in 0x1000000 keeps leading zeros and substring(1) drops its "1": 0x0000ff
                // shows as "0000ff".
                TableCell cell = addCell(t, TableCell.TYPE_ROW, Integer.toHexString(0x1000000 | settingsValues[i]).substring(1), i);
                // The row is painted in the colour it names.
                cell.fillColor = settingsValues[i];
            }
        } else if (id == 64) {
            t = newPage("\u6587\u4ef6\u7ba1\u7406", 64);
            addCell(t, TableCell.TYPE_LABEL, "MemoDict\u6587\u4ef6\u5939: "
                    + (dataFolder.length() == 0 ? "\u672a\u8bbe\u7f6e" : dataFolder), 0);
            addCell(t, TableCell.TYPE_BUTTON, "\u8bbe\u7f6eMemoDict\u6587\u4ef6\u5939", 1);
            addCell(t, TableCell.TYPE_BUTTON, "\u5907\u4efd\u6570\u636e", 2);
            addCell(t, TableCell.TYPE_BUTTON, "\u6062\u590d\u6570\u636e", 3);
            addCell(t, TableCell.TYPE_LABEL, loadStatus, 0);
            // Page 64 becomes the settings screen too, but applySettings takes values only from
            // page 61.
            settingsScreen = t;
        } else {
            t = newPage("\u663e\u793a\u98ce\u683c", 61);
            addCell(t, TableCell.TYPE_LABEL, "\u914d\u8272:", 0);
            // The first of the four style radios.
            styleRow = t.cells.size();
            for (int i = 0; i < 4; i++)
                addChoice(t, TableCell.TYPE_RADIO, STYLE_NAMES[i], i == styleIndex);
            colorRow = -100;
            if (styleIndex == 3) {
                colorRow = t.cells.size();
                for (int i = 0; i < customColors.length; i++) {
                    TableCell cell = addCell(t, TableCell.TYPE_ROW, COLOR_NAMES[i], 0);
                    cell.fillColor = customColors[i];
                }
            }
            // 0 means no size rows; row 0 is always the colour label, so a real sizeRow is never
            // 0.
            sizeRow = 0;
            // Font sizes are offered only where the device has different ones.
            if (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()
                    != Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight()) {
                addCell(t, TableCell.TYPE_LABEL, "\u5b57\u4f53\u5927\u5c0f:", 0);
                sizeRow = t.cells.size();
                for (int i = 0; i < 3; i++)
                    addChoice(t, TableCell.TYPE_RADIO, SIZE_NAMES[i], i == sizeIndex);
            }
            // soundRow is the label; the checkbox is soundRow + 1 and the slider, when sound is
            // on, soundRow + 2.
            soundRow = t.cells.size();
            addCell(t, TableCell.TYPE_LABEL, "\u58f0\u97f3:", 0);
            addChoice(t, TableCell.TYPE_CHECKBOX, "\u6309\u952e\u97f3\u6548", soundOn != 0);
            if (soundOn != 0) {
                TableCell slider = addCell(t, TableCell.TYPE_PROGRESS, "", 31);
                // ratio holds the maximum, the step and the value: 100, volumeStep, volume.
                slider.ratio = new int[] {100, volumeStep, volume};
            }
            // The pronunciation mode needs the voice file of the data folder.
            extraStyleCount = speechPath != null ? 2 : 0;
            extraRow = -100;
            if (extraStyleCount != 0) {
                extraRow = t.cells.size();
                addChoice(t, TableCell.TYPE_RADIO, "\u81ea\u52a8\u53d1\u97f3", soundMode != 2);
                addChoice(t, TableCell.TYPE_RADIO, "\u9700\u8981\u65f6\u53d1\u97f3", soundMode == 2);
            }
            settingsScreen = t;
        }
        // A row out of range is ignored.
        if (sel >= 0 && sel < t.cells.size())
            t.setSelectedIndex(sel);
        return t;
    }

    /** Same as buildSettings (RestoreBackupTask's name). */
    TableContext buildView(int id, int sel) {
        return buildSettings(id, sel);
    }
    private static boolean isChecked(TableContext t, int row) {
        return (((TableCell) t.cells.elementAt(row)).style & 0x100) != 0;
    }

    /**
     * Takes the values of the settings page being edited and saves them.
     */
    void applySettings() {
        TableContext t = settingsScreen;
        // Only page 61 has values to take.
        if (t == null || t.layoutType != 61)
            return;
        int style = styleIndex;
        // The last checked radio of the four wins; none checked keeps the old style.
        for (int i = 0; i < 4; i++)
            if (isChecked(t, styleRow + i))
                styleIndex = i;
        if (colorRow >= 0) {
            for (int i = 0; i < customColors.length; i++)
                customColors[i] = ((TableCell) t.cells.elementAt(colorRow + i)).fillColor;
        }
        if (sizeRow > 0) {
            for (int i = 0; i < 3; i++)
                if (isChecked(t, sizeRow + i))
                    sizeIndex = i;
        }
        soundOn = isChecked(t, soundRow + 1) ? 1 : 0;
        // The slider exists only if sound was on when the page was built, so its type is checked
        // before reading.
        if (soundOn != 0 && soundRow + 2 < t.cells.size()) {
            TableCell slider = (TableCell) t.cells.elementAt(soundRow + 2);
            if ((slider.style & 0xff) == TableCell.TYPE_PROGRESS)
                volume = slider.ratio[2];
        }
        // extraRow is automatic (1), extraRow + 1 on request (2); with neither checked soundMode
        // stays.
        if (extraRow >= 0)
            soundMode = isChecked(t, extraRow + 1) ? 2 : isChecked(t, extraRow) ? 1 : soundMode;
        applyStyle();
        // The kept home page and look-up list are built again in new colours (a new style, or
        // the user's colours, which may have changed).
        if (styleIndex != style || style == 3) {
            home = null;
            wordListView = null;
        }
        // Fonts and the content area follow a new font size.
        updateLayout();
        // Saved even when nothing changed.
        saveSettings();
    }

    /**
     * Puts the user's colours into the scheme-3 palette.
     */
    static void applyStyle() {
        // Slots outside the palette are skipped.
        for (int i = 0; i < COLOR_SLOTS.length; i++)
            if (COLOR_SLOTS[i] < themeColors3.length)
                themeColors3[COLOR_SLOTS[i]] = customColors[i];
    }
    static TableContext settingsScreen() {
        return settingsScreen;
    }
    static int styleRow() {
        return styleRow;
    }
    static int styleIndex() {
        return styleIndex;
    }
    static int colorRow() {
        return colorRow;
    }
    static int sizeRow() {
        return sizeRow;
    }
    static int sizeIndex() {
        return sizeIndex;
    }
    static int soundRow() {
        return soundRow;
    }
    static int extraRow() {
        return extraRow;
    }
    static void setPercentage(byte percent) {
        percentage = percent;
        saveSettings();
    }
    static void setChoiceOption(byte option) {
        choiceOption = option;
        saveSettings();
    }
    static int color() {
        return color;
    }
    static void setColor(int c) {
        color = c;
    }

    // ---- About and registration (mode 6) --------------------------------------------------

    /**
     * Page 74 (about) or 73 (profile: the name in row 1, the registration code in row 5).
     */
    static TableContext createAboutPage(int id) {
        TableContext t;
        String code = (String) instance.entries.elementAt(4);
        if (id == 73) {
            t = newPage("\u6ce8\u518c", 73);
            addCell(t, TableCell.TYPE_LABEL, "\u7528\u6237\u540d:", 0);
            addCell(t, TableCell.TYPE_EDITBOX, profileName, 0);
            addCell(t, TableCell.TYPE_LABEL, isRegistered() ? "\u5df2\u6ce8\u518c" : "\u672a\u6ce8\u518c", 0);
            addCell(t, TableCell.TYPE_LABEL, "", 0);
            addCell(t, TableCell.TYPE_LABEL, "\u6ce8\u518c\u7801:", 0);
            addCell(t, TableCell.TYPE_EDITBOX, code == null ? "" : code, 0);
        } else {
            t = newPage("\u5173\u4e8e", 74);
            // Null when the application descriptor has no MIDlet-Version; then none is shown.
            String version = instance.getAppProperty("MIDlet-Version");
            addCell(t, TableCell.TYPE_LABEL, "\u8bb0\u5fc6\u5b9d\u80cc\u5355\u8bcd " + (version == null ? "" : version), 0);
            addCell(t, TableCell.TYPE_LABEL, "\u7528\u6237: " + profileName, 0);
            addCell(t, TableCell.TYPE_LABEL, isRegistered() ? "\u5df2\u6ce8\u518c" : "\u672a\u6ce8\u518c\u7248\u672c", 0);
            addCell(t, TableCell.TYPE_LABEL, "MemoDict\u6587\u4ef6\u5939: "
                    + (dataFolder.length() == 0 ? "\u672a\u8bbe\u7f6e" : dataFolder), 0);
            if (keyTest)
                addCell(t, TableCell.TYPE_LABEL, debugText, 0);
        }
        return t;
    }

    /**
     * Keeps the registration code the user typed; whether it registers is checked where it is
     * used.
     */
    static void setProfileCode(String code) {
        instance.entries.setElementAt(code, 4);
        saveSettings();
    }
    static void setFormDetail(String code) {
        setProfileCode(code);
    }
    static boolean isFormLocked() {
        return isLocked();
    }

    // ---- Persistence (RMS) --------------------------------------------------------------------

    /**
     * Reads the settings and the user's data from the record store (called at start).
     */
    static void loadSettings() {
        // FileConnection URLs start here; the browser and the data folder are relative to it.
        rootPath = "file:///";
        // No word library is open until one is chosen.
        currentGroup = -1;
        // Null when nothing has been stored yet: the defaults stay.
        byte[][] records = store.read();
        if (records != null) {
            try {
                // A record that can't be read is logged; values read before the error stay, the
                // rest keep their defaults.
                unpack(records);
            } catch (Exception e) {
                logError("loadSettings", e);
            }
        }
        // The built-in dictionary is the list's first book, the one with no path.
        if (books.size() == 0)
            books.addElement(new TempBook("\u9ed8\u8ba4\u8bcd\u5178", ""));
        applyStyle();
        if (dataFolder.length() != 0)
            loadData(dataFolder);
        // Only a group above 0 is reopened; one that fails to load is forgotten (-1).
        if (currentGroup > 0 && wordList != null) {
            wordList.listPath = libraryPath;
            if (wordList.loadGroup(currentGroup) < 0)
                currentGroup = -1;
            else
                wordList.buildOrder();
        }
    }

    /**
     * Writes the settings and the user's data to the record store.
     */
    static void saveSettings() {
        int code = saveRecords();
        if (code != 0)
            log("saveSettings: " + code);
    }

    /**
     * Saves everything on exit: -1 the store can't be opened, 0 done, 1 a record can't be added,
     * 2 a record can't be set, 3 out of memory.
     */
    int saveAll() {
        return saveRecords();
    }
    private static int saveRecords() {
        try {
            // The store's result code is passed on; an error while packing gives 2.
            return store.write(pack());
        } catch (OutOfMemoryError e) {
            // 3 for out of memory, as saveAll documents.
            return 3;
        } catch (Exception e) {
            logError("save", e);
            return 2;
        }
    }
    static DataStore getStore(MemoDict owner) {
        return store;
    }
    static DataStore dataStore() {
        return store;
    }

    /**
     * Reads the settings and data again after a restore, and drops the pages built from the old
     * ones.
     */
    void resetStore() {
        loadSettings();
        settingsScreen = null;
        courseTree = null;
        setBookIndex(bookIndex);
    }
    private static String text(String s) {
        return s == null ? "" : s;
    }

    /**
     * The records: 0 settings, 1 word levels and marks, 2 word books, 3 dictionaries and courses.
     */
    private static byte[][] pack() throws java.io.IOException {
        // Each record's fields must match unpack field for field and in the same order; a change
        // to one needs the same change in the other.
        byte[][] records = new byte[4][];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record starts with the store version; unpack reads it into store.version.
        out.writeInt(DataStore.VERSION);
        out.writeUTF(dataFolder);
        out.writeUTF(browsePath);
        out.writeUTF(profileName);
        // A missing code is written as "" and read back as null.
        out.writeUTF(text((String) instance.entries.elementAt(4)));
        out.writeInt(styleIndex);
        out.writeInt(sizeIndex);
        for (int i = 0; i < customColors.length; i++)
            out.writeInt(customColors[i]);
        out.writeInt(soundMode);
        out.writeInt(volume);
        out.writeInt(soundOn);
        out.writeInt(backlightLevel);
        out.writeInt(rotation);
        out.writeByte(percentage);
        out.writeByte(choiceOption);
        out.writeInt(libraryViewStyle());
        out.writeInt(reviewViewStyle());
        out.writeInt(notebookViewStyle());
        out.writeUTF(fromLanguage);
        out.writeUTF(toLanguage);
        out.writeInt(currentGroup);
        // The open list's path, else the one saved last.
        out.writeUTF(wordList != null && wordList.listPath != null ? wordList.listPath : libraryPath);
        records[0] = bytes.toByteArray();

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeInt(markedCount);
        out.writeInt(firstMarked);
        // wordFlags is written with its length first.
        out.writeInt(wordFlags.length);
        out.write(wordFlags);
        records[1] = bytes.toByteArray();

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        Vector sections = categories();
        out.writeInt(sections.size());
        for (int i = 0; i < sections.size(); i++) {
            Section section = (Section) sections.elementAt(i);
            out.writeUTF(text(section.title));
            out.writeInt(section.position);
            out.writeInt(section.entryCount);
            for (int j = 0; j < section.entryCount; j++)
                out.writeUTF((String) section.entries.elementAt(j));
        }
        out.writeInt(sectionIndex);
        records[2] = bytes.toByteArray();

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeInt(books().size());
        for (int i = 0; i < books().size(); i++) {
            TempBook book = (TempBook) books().elementAt(i);
            // Books are written as name-path pairs; the built-in book has an empty path.
            out.writeUTF(book.name);
            out.writeUTF(book.path);
        }
        out.writeInt(bookIndex);
        out.writeInt(courseItems.size());
        for (int i = 0; i < courseItems.size(); i++) {
            TreeItem item = (TreeItem) courseItems.elementAt(i);
            out.writeUTF(item.name);
            out.writeUTF(item.path);
            out.writeByte(item.level);
        }
        // Each course's bookmarks after the list, so records without them still read.
        for (int i = 0; i < courseItems.size(); i++) {
            Vector marks = ((TreeItem) courseItems.elementAt(i)).bookmarks;
            out.writeInt(marks.size());
            for (int j = 0; j < marks.size(); j++) {
                out.writeInt(((Bookmark) marks.elementAt(j)).position);
                out.writeUTF(((Bookmark) marks.elementAt(j)).title);
            }
        }
        records[3] = bytes.toByteArray();
        return records;
    }
    private static void unpack(byte[][] records) throws java.io.IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(records[0]));
        // The version read here is kept in store.version.
        store.version = in.readInt();
        dataFolder = in.readUTF();
        browsePath = in.readUTF();
        profileName = in.readUTF();
        String code = in.readUTF();
        // An empty code is kept as null, so isRegistered sees no code.
        instance.entries.setElementAt(code.length() == 0 ? null : code, 4);
        styleIndex = in.readInt();
        sizeIndex = in.readInt();
        for (int i = 0; i < customColors.length; i++)
            customColors[i] = in.readInt();
        soundMode = in.readInt();
        volume = in.readInt();
        soundOn = in.readInt();
        backlightLevel = in.readInt();
        rotation = in.readInt();
        percentage = in.readByte();
        choiceOption = in.readByte();
        setModeTwoType(in.readInt());
        setModeThreeType(in.readInt());
        setModeFourType(in.readInt());
        fromLanguage = in.readUTF();
        toLanguage = in.readUTF();
        currentGroup = in.readInt();
        libraryPath = in.readUTF();

        // A store with fewer records keeps the defaults of the missing ones.
        if (records.length > 1) {
            in = new DataInputStream(new ByteArrayInputStream(records[1]));
            markedCount = in.readInt();
            firstMarked = in.readInt();
            // The array takes the stored length, which may differ from the dictionary's; startApp
            // resizes it then.
            byte[] flags = new byte[in.readInt()];
            in.readFully(flags);
            wordFlags = flags;
        }
        if (records.length > 2) {
            in = new DataInputStream(new ByteArrayInputStream(records[2]));
            Vector sections = categories();
            sections.removeAllElements();
            // The count comes first; 0 or less reads no books.
            for (int i = in.readInt(); i > 0; i--) {
                Section section = new Section(in.readUTF());
                section.position = in.readInt();
                section.entryCount = in.readInt();
                for (int j = 0; j < section.entryCount; j++)
                    section.entries.addElement(in.readUTF());
                sections.addElement(section);
            }
            // sectionIndex is read as stored; it is not checked against the number of books.
            sectionIndex = in.readInt();
        }
        if (records.length > 3) {
            in = new DataInputStream(new ByteArrayInputStream(records[3]));
            // The stored list replaces the current one; loadSettings adds the built-in book back
            // if it comes out empty.
            books.removeAllElements();
            for (int i = in.readInt(); i > 0; i--)
                books.addElement(new TempBook(in.readUTF(), in.readUTF()));
            bookIndex = in.readInt();
            courseItems.removeAllElements();
            for (int i = in.readInt(); i > 0; i--)
                courseItems.addElement(new TreeItem(in.readUTF(), in.readUTF(), in.readByte()));
            // One count per course, in course order, after all the courses.
            for (int i = 0; i < courseItems.size(); i++)
                for (int j = in.readInt(); j > 0; j--)
                    ((TreeItem) courseItems.elementAt(i)).bookmarks.addElement(new Bookmark(in.readInt(), in.readUTF()));
        }
    }

    // ---- The data folder ------------------------------------------------------------------

    static void setDataPath(String path) {
        dataFolder = path;
        saveSettings();
    }
    static void setDataFolder(String path) {
        setDataPath(path);
        loadData(path);
    }

    /** The data folder URL, "" when none is set. */
    static String dataPath() {
        return dataFolder;
    }

    /** The folder shown in the browser (the tasks' name). */
    static String dataPath(MemoDict owner) {
        return folder;
    }
    static String currentFolder(MemoDict owner) {
        return folder;
    }
    static String getBrowsedName(MemoDict owner) {
        return folder;
    }

    /**
     * Checks the data folder and finds its voice and example files; loadStatus tells the result.
     */
    static void loadData(String path) {
        // Cleared first, so a folder that fails the check is never marked ready.
        dataState = 0;
        String error = FileHandler.checkMemoDictFolder(path);
        // The voice file found there is the speech data the word player reads; element 9 holds
        // its sound count.
        dataFileName = speechPath;
        dictData = speechPath == null ? null : new DictDataFile(speechPath);
        // A speech file whose header can't be read is dropped; loadHeader returns an error text
        // then.
        if (dictData != null && dictData.loadHeader(true) != null)
            dictData = null;
        // Element 9 gets the sound count, 0 without a speech file.
        instance.entries.setElementAt(new Integer(dictData == null ? 0 : dictData.recordCount), 9);
        if (error != null) {
            loadStatus = error;
            return;
        }
        // 3 is found and readable; writable makes it 7.
        dataState = 3;
        try {
            // A connection error is logged and leaves dataState at 3, short of the 7 a backup
            // needs.
            FileConnection fc = (FileConnection) Connector.open(path);
            if (fc.canWrite())
                dataState |= 4;
            fc.close();
        } catch (Exception e) {
            logError("loadData", e);
        }
        loadStatus = "MemoDict\u6587\u4ef6\u5939: " + path;
    }

    /** 7 when the data folder is found, readable and writable. */
    static int actionMode() {
        return dataState;
    }

    // ---- The file browser -----------------------------------------------------------------

    static void setAction(int purpose) {
        browseMode = purpose;
        // A backup is restored from the data folder.
        if (purpose == 3 && dataFolder.startsWith(rootPath)) {
            browseReturn = currentTable;
            folder = dataFolder.substring(rootPath.length());
        }
    }
    static int getPathPurpose() {
        return browseMode;
    }

    /**
     * Starts browsing at the folder (relative to rootPath, "/" for the roots); the list is shown
     * by refreshView on the task's thread.
     */
    static void openBrowser(MemoDict owner, String path) {
        browseReturn = currentTable;
        // Null or empty starts at the roots.
        folder = path == null || path.length() == 0 ? "/" : path;
    }

    /**
     * Moves the browser into a sub-folder ("name/") or up (".."), and lists it.
     */
    void navigate(String name) {
        if (name.startsWith("..")) {
            // Searching from length - 2 skips the trailing "/": "a/b/" goes up to "a/", and "a/"
            // to "/".
            int end = folder.lastIndexOf('/', folder.length() - 2);
            folder = end < 0 ? "/" : folder.substring(0, end + 1);
        } else if (name.startsWith("/")) {
            folder = name;
        } else {
            // Listed folder names already end in "/".
            if (name.endsWith("//"))
                name = name.substring(0, name.length() - 1);
            // From the roots the name is taken as it is, not as "/name".
            folder = folder.equals("/") ? name : folder + name;
        }
        refreshView();
    }

    /**
     * Lists the browser's folder and shows it: folders first, marked 0x10000 and shown without
     * their "/".
     */
    void refreshView() {
        threadStatus = "list " + folder;
        Vector names = FileHandler.listDirectory(folder);
        // An unreadable folder shows a message and falls back to the roots; unreadable roots leave
        // the page as it was.
        if (names == null) {
            showMessage("\u65e0\u6cd5\u6253\u5f00\u6587\u4ef6\u5939" + folder);
            if (folder.equals("/"))
                return;
            folder = "/";
            names = FileHandler.listDirectory(folder);
            if (names == null)
                return;
        }
        TableContext t = newPage(folder, 0);
        // The left key takes the folder shown (the data folder) or the selected entry.
        t.setLabels(getCommandEdit(), getCommandBack());
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            // Folders are marked 0x10000 and shown without their "/"; each row's id is its index
            // in names.
            if (name.endsWith("/"))
                addCell(t, TableCell.TYPE_MENUITEM | 0x10000, name.substring(0, name.length() - 1), i);
            else
                addCell(t, TableCell.TYPE_MENUITEM, name, i);
        }
        // An empty folder has no selection.
        if (names.size() > 0)
            t.setSelectedIndex(0);
        fileList = t;
        currentTable = t;
        threadStatus = "";
        screen.markDirty();
    }

    /**
     * Leaves the browser for the page that opened it.
     */
    void closeView() {
        // The page is restored only while the browser is still the page shown.
        if (currentTable == fileList)
            currentTable = browseReturn;
        fileList = null;
        screen.markDirty();
    }

    /** The page shown after a file job: the word book list in mode 4, else the browser's page. */
    static TableContext defaultView() {
        return mode == 4 ? categoryScreen() : browseReturn;
    }

    // ---- Import, export, backup and restore -----------------------------------------------

    private static String readText(String url) {
        StringBuffer sb = new StringBuffer();
        try {
            FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
            LineReader reader = new LineReader(fc.openInputStream(), 1024);
            String line;
            // Every line is stored with a '\n' after it, the last one too.
            while ((line = reader.readLine()) != null)
                sb.append(line).append('\n');
            reader.close();
            fc.close();
        } catch (Exception e) {
            logError("read", e);
            // null on any error, so callers can tell failure from an empty file.
            return null;
        }
        return sb.toString();
    }

    /**
     * Imports a word list (one word a line) as a new word book named after the file: 0 done.
     */
    int importFile(String dir, String name) {
        String text = readText(dir + name);
        if (text == null)
            return 1;
        int dot = name.lastIndexOf('.');
        // The book is named after the file less its extension; a name starting with '.' is kept
        // whole.
        Section section = new Section(dot > 0 ? name.substring(0, dot) : name);
        int start = 0;
        while (start < text.length()) {
            // readText ends every line with '\n', so end is never -1 here.
            int end = text.indexOf('\n', start);
            String word = text.substring(start, end).trim();
            // Blank lines add nothing.
            if (word.length() != 0)
                section.entries.addElement(word);
            start = end + 1;
        }
        section.entryCount = section.entries.size();
        categories().addElement(section);
        // The new book is selected.
        setCategorySelection(categories().size() - 1);
        saveSettings();
        return 0;
    }
    private static OutputStream openOutput(String url, FileConnection[] holder) throws java.io.IOException {
        FileConnection fc = (FileConnection) Connector.open(url);
        // An existing file is truncated so no bytes of an older, longer file remain.
        if (fc.exists())
            fc.truncate(0);
        else
            fc.create();
        holder[0] = fc;
        return fc.openOutputStream();
    }

    /**
     * Writes a word book as a UTF-8 text file, one word a line: 0 done.
     */
    int exportFile(String url, Section section) {
        FileConnection[] fc = new FileConnection[1];
        try {
            OutputStream out = openOutput(url, fc);
            ByteWriter writer = new ByteWriter(out, 1024);
            // The UTF-8 byte order mark goes first, and lines end in "\r\n".
            byte[] bom = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
            // & 0xff gives writeByte the unsigned value of each byte.
            for (int i = 0; i < bom.length; i++)
                writer.writeByte(bom[i] & 0xff);
            for (int i = 0; i < section.entryCount; i++) {
                byte[] line = ((String) section.entries.elementAt(i) + "\r\n").getBytes("UTF-8");
                for (int j = 0; j < line.length; j++)
                    writer.writeByte(line[j] & 0xff);
            }
            writer.closeStream();
            fc[0].close();
            return 0;
        } catch (Exception e) {
            logError("export", e);
            return 1;
        }
    }

    /**
     * Writes all the records to the backup file in the data folder; its name, or null on failure.
     */
    String writeBackup() {
        FileConnection[] fc = new FileConnection[1];
        try {
            byte[][] records = pack();
            DataOutputStream out = new DataOutputStream(openOutput(dataFolder + BACKUP_FILE, fc));
            // The backup is the magic text, the version, the record count, then each record with
            // its length before it; restoreBackup reads in the same order.
            out.writeUTF(BACKUP_MAGIC);
            out.writeInt(DataStore.VERSION);
            out.writeInt(records.length);
            for (int i = 0; i < records.length; i++) {
                out.writeInt(records[i].length);
                out.write(records[i]);
            }
            out.close();
            fc[0].close();
            return BACKUP_FILE;
        } catch (Exception e) {
            logError("backup", e);
            return null;
        }
    }

    /**
     * Restores the record store from a backup file: 0 done, 1 not a backup file, 2 no such file,
     * 3 another backup version, 4 the backup can't be restored, 5 a read error.
     */
    int restoreBackup(String url) {
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            // Returns inside the try still run finally, which closes what was opened.
            if (!fc.exists())
                return 2;
            in = fc.openInputStream();
            DataInputStream data = new DataInputStream(in);
            String magic;
            try {
                // A file too short or not starting with a UTF string reads as not a backup (1).
                magic = data.readUTF();
            } catch (Exception e) {
                return 1;
            }
            if (!BACKUP_MAGIC.equals(magic))
                return 1;
            int version = data.readInt();
            // Only the same version restores (3 otherwise).
            if (version != DataStore.VERSION)
                return 3;
            byte[][] records = new byte[data.readInt()][];
            // Fewer than the four records pack writes is refused before any is read.
            if (records.length < 4)
                return 4;
            for (int i = 0; i < records.length; i++) {
                records[i] = new byte[data.readInt()];
                data.readFully(records[i]);
            }
            // The records go into the store only after all were read; a failed write gives 4 and
            // store.version keeps its old value.
            if (store.write(records) != 0)
                return 4;
            store.version = version;
            return 0;
        } catch (Exception e) {
            logError("restore", e);
            return 5;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (fc != null)
                    fc.close();
            } catch (Exception e) {
            }
        }
    }

    // ---- Dictionaries (mode 1) ------------------------------------------------------------

    // The dictionary list (TempBook), the selected one and its page.
    static Vector books = new Vector();
    static Vector books() {
        return books;
    }

    /** Selects a dictionary of the list; the list page is built again on its next use. */
    static void setBookIndex(int index) {
        bookIndex = index;
        bookTable = null;
        // The open book's row after a row is deleted; when the open book is gone, the default opens.
        for (openIndex = activeDict == null ? -1 : books.size() - 1; openIndex > 0
                && !activeDict.filePath.equals(((TempBook) books.elementAt(openIndex)).path); openIndex--)
            ;
        // The scan above runs from the last row down to 1 for the open book's path and stops at 0
        // when none matches (-1 with no book open): with [default, A, B] and B open it gives 2,
        // and after A is deleted 1. 0 here while another book is open means that book's row was
        // deleted.
        if (openIndex == 0 && activeDict != dictionary) {
            // selectIndex leaves 'D' files to the caller, so a 'D' file is released here.
            if (activeDict.fileType == 'D')
                activeDict.release();
            selectIndex(0);
            // The word list goes back to the top of the built-in dictionary with no query.
            loadIndex(instance, 0);
            inputBuffer.setLength(0);
            // The card of the closed book is gone: Back from the list shows the default's words.
            setContent(null);
        }
    }
    static TableContext bookList() {
        // Built lazily; setBookIndex drops it so the next call lists the books again.
        if (bookTable == null) {
            bookTable = newPage("\u8bcd\u5178\u5217\u8868", 0);
            for (int i = 0; i < books.size(); i++)
                addCell(bookTable, TableCell.TYPE_MENUITEM, ((TempBook) books.elementAt(i)).name, i);
            if (bookIndex >= 0 && bookIndex < books.size())
                bookTable.setSelectedIndex(bookIndex);
        }
        return bookTable;
    }
    /** The book chosen from the list; the list keeps it selected (Back from its words). */
    static void setCategoryIndex(int index) {
        // Both the open book and the list's selection.
        sectionIndex = categorySelection = index;
    }
    static void decrementCategoryIndex() {
        sectionIndex--;
    }
    static void incrementCategoryIndex() {
        sectionIndex++;
    }
    static void setCategorySelection(int index) {
        categorySelection = index;
    }
    static void setNotebookPage(int page) {
        notebookPage = page;
    }

    /** The word book list, each row a book with its word count. */
    static TableContext categoryScreen() {
        TableContext t = newPage("\u5355\u8bcd\u672c", 0);
        Vector sections = categories();
        for (int i = 0; i < sections.size(); i++) {
            Section section = (Section) sections.elementAt(i);
            // Each row shows the book's title with its word count.
            addCell(t, TableCell.TYPE_MENUITEM, section.title + " (" + section.entryCount + ")", i);
        }
        if (categorySelection >= 0 && categorySelection < sections.size())
            t.setSelectedIndex(categorySelection);
        return t;
    }

    // The card menus' row that opens the add-to-word-book popup (type 2), whose rows are the books.
    static final String ADD_TO_BOOK = "\u6dfb\u52a0\u5230\u5355\u8bcd\u672c";
    static final int ADD_TO_BOOK_ID = 20;
    static void showBookPopup() {
        TableContext t = new TableContext(ADD_TO_BOOK, menuFont(), areaX + itemSize(), areaY + itemSize() / 2,
                areaWidth - (itemSize() << 1), areaHeight - itemSize(), itemSize(), menuStyle(), 4, 2);
        String[] titles = new String[sections.size()];
        int[] ids = new int[titles.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((Section) sections.elementAt(i)).title;
            // A row's id is the book's index.
            ids[i] = i;
        }
        t.setItems(titles, ids);
        t.layout();
        if (categorySelection >= 0 && categorySelection < sections.size())
            t.setSelectedIndex(categorySelection);
        popup = t;
    }

    /**
     * Adds the word to word book sel: 1 when the book has it already, else 0.
     */
    int addToBook(int sel, String word, boolean save) {
        Section section = (Section) categories().elementAt(sel);
        // Exact, case-sensitive comparison: "Word" and "word" are different entries.
        for (int i = 0; i < section.entryCount; i++)
            if (word.equals(section.entries.elementAt(i)))
                return 1;
        section.entries.addElement(word);
        section.entryCount++;
        // Callers that save later pass false.
        if (save)
            saveSettings();
        return 0;
    }
    static void setFilter(String text) {
        filter = text;
    }
    static void setWordIndex(int index) {
        wordIndex = index;
    }
    static int defaultLayout() {
        return 0;
    }
    static int listLayout() {
        return 1;
    }
    static int wordLayout() {
        return 2;
    }
    static void applyLayout(int l) {
        layout = l;
        if (screen != null)
            screen.repaint();
    }

    // ---- Word levels -----------------------------------------------------------------------

    int levelWordIndex() {
        return currentWordIndex();
    }
    int currentWordIndex() {
        return getCurrentWordIndex();
    }

    /**
     * Sets the familiarity level (0-5) of a word of the dictionary from the level popup, as the
     * level buttons do, and saves it.
     */
    void saveLevel(int word, int level) {
        if (word >= 0 && word < wordFlags.length) {
            setLevel(word, level);
            saveSettings();
        }
    }

    /** Shows the review mark of the entry list row again after a mark was cleared. */
    static void updateMarkedRow(MemoDict owner, int row) {
        if (row >= 0 && row < entryList().cells.size())
            ((TableCell) entryList().cells.elementAt(row)).style &= ~0x100;
        saveSettings();
    }
    static int libraryViewStyle() {
        return getModeTwoType();
    }
    static int reviewViewStyle() {
        return getModeThreeType();
    }
    static int notebookViewStyle() {
        return getModeFourType();
    }
    // The words of the batch input page.
    static Vector batchWords = new Vector();
    static void setListShown(boolean on) {
        listShown = on;
    }
    static void setSearchMode(boolean on) {
        searchMode = on;
    }
    static void setEditing(boolean on) {
        editing = on;
    }
    static void setLessonMode(boolean on) {
        lessonMode = on;
    }
    static void setFilterMode(boolean on) {
        filterMode = on;
    }
    static void setOffsetX(int x) {
        offsetX = x;
    }
    static void setOffsetY(int y) {
        offsetY = y;
    }

    /** The side of the look-up cursor's view square. */
    static int viewSize() {
        return Math.min(areaWidth, areaHeight);
    }
    static void setLessonTitle(String title) {
        lessonTitle = title;
    }
    static void setSavedPanel(boolean open) {
        savedPanel = open;
    }
    static void setWordList(Vector words) {
        batchWords = words;
    }

    /** The row of the input box on the input and search pages. */
    static int inputRow() {
        return 1;
    }

    /** The group list's select: the command that jumps to the chosen group; none on the course search page. */
    static String nextKey() {
        return currentTable == searchList ? "" : getCommandNext();
    }
    /** The colour page's select: the command that takes the chosen colour. */
    static String confirmKey() {
        return getCommandEdit();
    }

    /** Page 12: one word to look up (button 11). */
    static TableContext wordInputScreen() {
        TableContext t = newPage("\u8f93\u5165\u5355\u8bcd", 12);
        addCell(t, TableCell.TYPE_LABEL, "\u5355\u8bcd:", 0);
        addCell(t, TableCell.TYPE_EDITBOX, "", 0);
        addCell(t, TableCell.TYPE_BUTTON, "\u67e5\u8be2", 11);
        t.setSelectedIndex(inputRow());
        return t;
    }

    /** Page 12: a list of words (button 12 adds, button 13 starts a new list). */
    static TableContext batchInputScreen() {
        TableContext t = newPage("\u6279\u91cf\u8f93\u5165\u5355\u8bcd", 12);
        addCell(t, TableCell.TYPE_LABEL, "\u5355\u8bcd(\u7a7a\u683c\u5206\u9694):", 0);
        addCell(t, TableCell.TYPE_EDITBOX, "", 0);
        addCell(t, TableCell.TYPE_BUTTON, "\u6dfb\u52a0", 12);
        addCell(t, TableCell.TYPE_BUTTON, "\u65b0\u5efa\u5217\u8868", 13);
        for (int i = 0; i < batchWords.size(); i++)
            addCell(t, TableCell.TYPE_LABEL, (String) batchWords.elementAt(i), i);
        t.setSelectedIndex(inputRow());
        return t;
    }

    /**
     * Looks up the typed word, or with batch adds the typed words to the batch and shows it as the
     * list the card walks; the page is redrawn, also after a hidden switch (an empty text).
     */
    static void runCommand(MemoDict owner, boolean batch, String text) {
        text = text.trim();
        if (batch) {
            int start = 0;
            // Splits at single spaces; runs of spaces give empty pieces, which are skipped: "a  b"
            // gives "a" and "b".
            while (start < text.length()) {
                int end = text.indexOf(' ', start);
                if (end < 0)
                    end = text.length();
                if (end > start)
                    batchWords.addElement(text.substring(start, end));
                start = end + 1;
            }
            // The batch is the list the word card walks (the canvas's timed list): a row a word
            // the dictionary holds, its id the word's entry.
            batchList = newPage("\u6279\u91cf\u8f93\u5165\u5355\u8bcd", 12);
            DictFile file = activeFile();
            for (int i = 0; i < batchWords.size(); i++) {
                String word = (String) batchWords.elementAt(i);
                // lookupWord lands on the nearest entry; only an exact match, ignoring case, gets
                // a row, whose id is the entry.
                int k = file.lookupWord(word);
                file.loadEntry(k);
                if (word.equalsIgnoreCase(file.currentText))
                    addCell(batchList, TableCell.TYPE_MENUITEM, file.currentText, k);
            }
            batchList.setSelectedIndex(0);
            currentTable = batchList;
            setListShown(true);
        } else {
            owner.lookUp(text);
        }
        screen.markDirty();
    }

    /** Adds a look-up of the word to the history (index -1: not in a dictionary list). */
    static void addHistory(MemoDict owner, String word, int index) {
        history().addElement(new HistoryEntry(word, 0, 0, index, 0));
    }
    static void announceWord(MemoDict owner, String word) {
        // soundMode 2 pronounces only on request; one pronunciation uses the request up.
        if (soundMode != 2 || pronounceRequested) {
            pronounceRequested = false;
            speakWord(word);
        }
    }

    /** Pronounces a word of the dictionary. */
    static void speakWord(String word) {
        // Nothing plays with sound off or the volume at 0.
        if (soundOn != 0 && volume != 0)
            soundPlayer(instance).queueSpelling(word, instance.lookupWordIndex(word));
    }
    void stopSpeaking() {
        soundPlayer(this).closeAll();
    }
    static void loadBuiltInDetail() {
        applyDetail();
    }

    /** Empties the look-up list's input and shows the list from its top. */
    void resetWordList() {
        wordList().setSelectedIndex(-1);
        // Scrolled to the top with nothing selected.
        wordList().scrollY = 0;
    }
    static int pendingChanges() {
        return hasPendingChanges() ? 1 : 0;
    }
    void reloadWords() {
        // The batch list is dropped so the list shows dictionary words again.
        batchList = null;
        loadWordList(this, wordFilter());
        currentTable = wordList();
        resetWordList();
    }

    /** Fills the look-up list with the current dictionary's words that start with the filter. */
    static void loadWordList(MemoDict owner, String prefix) {
        DictFile file = getCurrentFile();
        TableContext t = wordList();
        t.cells.removeAllElements();
        // An empty prefix starts at the first entry; a prefix lookupWord can't place (-1) starts
        // there too.
        int first = prefix.length() == 0 ? 0 : Math.max(file.lookupWord(prefix), 0);
        // At most 100 rows.
        for (int i = first; i < file.entryCount && i < first + 100; i++) {
            file.loadEntry(i);
            addCell(t, TableCell.TYPE_MENUITEM, file.currentText, i);
        }
    }
    static String wordFilter() {
        return filter;
    }

    /** The running timer's row in the timed list, -1 when none runs. */
    static int timerIndex() {
        // -1 when auto play is off or paused.
        return isPlaying() ? batchList().selectedIndex() : -1;
    }

    // ---- Courses (mode 7) -----------------------------------------------------------------

    // The course list (TreeItem), its page and selection, the open course and its pages.
    static Vector courseItems = new Vector();
    static Vector bookmarks = new Vector();
    static Vector courseItems() {
        return courseItems;
    }
    static Course course() {
        return course;
    }
    static void setCourseSelection(int index) {
        courseSelection = index;
    }

    /** The course list as a tree: folders and files indented by level. */
    static TableContext courseTreeScreen() {
        TableContext t = newPage("\u8bfe\u4ef6", 0);
        for (int i = 0; i < courseItems.size(); i++) {
            TreeItem item = (TreeItem) courseItems.elementAt(i);
            StringBuffer sb = new StringBuffer();
            // Two spaces of indent per level.
            for (int j = 0; j < item.level; j++)
                sb.append("  ");
            addCell(t, TableCell.TYPE_MENUITEM | (item.path.endsWith("/") ? 0x10000 : 0), sb.append(item.name).toString(), i);
        }
        if (courseSelection >= 0 && courseSelection < courseItems.size())
            t.setSelectedIndex(courseSelection);
        courseTree = t;
        return t;
    }

    /**
     * Adds a file, or a folder ("/" at the end) with its files, to the course list.
     */
    void addCourse(String name, String path) {
        courseItems.addElement(new TreeItem(name, path, (byte) 0));
        if (path.endsWith("/")) {
            // listDirectory takes a path relative to rootPath; only the folder's own files are
            // added, at level 1: sub-folders and ".." are skipped.
            Vector names = FileHandler.listDirectory(path.substring(rootPath.length()));
            for (int i = 0; names != null && i < names.size(); i++) {
                String file = (String) names.elementAt(i);
                if (!file.endsWith("/") && !file.equals(".."))
                    courseItems.addElement(new TreeItem(file, path + file, (byte) 1));
            }
        }
        saveSettings();
        // The last item added becomes the selection.
        courseSelection = courseItems.size() - 1;
        currentTable = courseTreeScreen();
    }

    /** Sorts names (Strings) and moves positions with them. */
    static void sortEntries(Vector names, Vector positions) {
        // Insertion sort: equal names keep their order, and positions must be as long as names.
        for (int i = 1; i < names.size(); i++) {
            for (int j = i; j > 0 && ((String) names.elementAt(j - 1)).compareTo((String) names.elementAt(j)) > 0; j--) {
                Object name = names.elementAt(j);
                names.setElementAt(names.elementAt(j - 1), j);
                names.setElementAt(name, j - 1);
                Object position = positions.elementAt(j);
                positions.setElementAt(positions.elementAt(j - 1), j);
                positions.setElementAt(position, j - 1);
            }
        }
    }
    static TableContext courseHome() {
        mode = 0;
        return homeScreen();
    }

    /**
     * Opens the selected course file and shows its lessons.
     */
    void openCourse(boolean show) {
        // A row's id is the course's index in courseItems.
        TreeItem item = (TreeItem) courseItems.elementAt(courseTree.itemId(courseTree.selectedIndex()));
        courseSelection = courseTree.selectedIndex();
        // Folder rows and ".." open nothing.
        if (item.path.endsWith("/") || item.name.equals(".."))
            return;
        course = new Course(item.path);
        // A file with an error text is not kept as the course.
        if (course.file.errorText != null) {
            showMessage(course.file.errorText);
            course = null;
            return;
        }
        courseFile = course.file;
        // The pages of the previous course are dropped and built again.
        textView = null;
        lessonList = null;
        // The item's own vector: bookmark changes go straight into courseItems, which pack saves.
        bookmarks = item.bookmarks;
        if (show)
            currentTable = lessonScreen();
    }

    /**
     * Opens a lesson chosen by name (a course file of the list, else a path) at a unit and line.
     */
    void openLesson(String name, int unit, int lesson) {
        String path = name;
        bookmarks = new Vector();
        // The last item with the name wins; with none the name is taken as a path and the
        // bookmarks start empty.
        for (int i = 0; i < courseItems.size(); i++) {
            TreeItem item = (TreeItem) courseItems.elementAt(i);
            if (item.name.equals(name)) {
                path = item.path;
                bookmarks = item.bookmarks;
            }
        }
        course = new Course(path);
        if (course.file.errorText != null) {
            showMessage(course.file.errorText);
            course = null;
            return;
        }
        courseFile = course.file;
        course.setUnit(unit);
        course.setLesson(lesson);
        mode = 7;
        textView = null;
        currentTable = playerScreen();
    }
    static boolean isCourseOpen() {
        return course != null && currentTable == textView;
    }

    /** The lessons of the course: its chapters, or each timed line. */
    static TableContext lessonScreen() {
        TableContext t = newPage(course.file.defaultTitle == null ? "" : course.file.defaultTitle, 0);
        DictFile file = course.file;
        // Rows are the chapters (id the chapter's first line), else the timed lines (id the line),
        // else one row with id 0.
        if (file.chapterCount > 0) {
            for (int i = 0; i < file.chapterCount; i++)
                addCell(t, TableCell.TYPE_MENUITEM, file.chapterTitles[i], file.chapterIndexes[i]);
        } else if (course.timeline != null) {
            for (int i = 0; i < course.timeline.size(); i++) {
                int line = ((ByteUtil) course.timeline.elementAt(i)).lineIndex;
                addCell(t, TableCell.TYPE_MENUITEM, lineText(line), line);
            }
        } else {
            addCell(t, TableCell.TYPE_MENUITEM, file.defaultTitle == null ? "1" : file.defaultTitle, 0);
        }
        // The current unit is selected when it has a row.
        if (course.unit < t.cells.size())
            t.setSelectedIndex(course.unit);
        lessonList = t;
        return t;
    }
    static TableContext lessonList() {
        return lessonList;
    }

    /** The original text of a line of the open course. */
    static String lineText(int line) {
        DictFile file = course.file;
        // A line from lineList gives the text of its <ORG> tag, or the whole line without one.
        if (file.lineList != null && line < file.lineList.size()) {
            String s = (String) file.lineList.elementAt(line);
            String text = ByteUtil.getTag(s, "<ORG>");
            return text == null ? s : text;
        }
        file.loadLineFields(line);
        // "" for a line with no original text.
        return file.originalLine == null ? "" : file.originalLine;
    }
    static int lineCount() {
        DictFile file = course.file;
        return file.lineList != null ? file.lineList.size() : file.entryCount;
    }

    /** The time range text ("1.5-3.0") of the current lesson's line. */
    static String lessonTimes() {
        course.file.loadLineFields(course.lesson);
        return course.file.timeLabel;
    }
    static int firstLessonRow() {
        return 0;
    }

    /** Shows the lesson's text from its line on. */
    void loadLessonText(int lesson) {
        course.lesson = lesson;
        textView = null;
    }
    void setPlayRange(long start, long end) {
        playStart = start;
        playEnd = end;
        if (course != null)
            course.seek((int) (start / 1000L));
    }

    /**
     * Plays the open course's audio from the play position to the B mark when A-B repeat is set,
     * else to the end of the lesson.
     */
    void playAudio() {
        // Nothing plays without a course or with no audio file.
        if (course == null || course.audioPath.length() == 0)
            return;
        // With A set and B not yet, play goes on from A, not from before it.
        if (course.firstMarked && course.position < course.firstMark)
            course.position = course.firstMark;
        course.seek(course.position);
        // course.position is in ms and the player takes µs: 1500 ms becomes 1500000.
        long start = course.position * 1000L;
        // B ends the range only after its start; a range that ends before it never plays.
        long end = course.secondMarked && course.secondMark > course.position ? course.secondMark * 1000L
                : course.endTime(course.lesson);
        // The stream playing is closed before the new one opens.
        player().closeAll();
        playFile(course.audioPath, start, end);
    }

    /** Pauses the course audio; playAudio goes on from here. */
    void pauseAudio() {
        // The position is saved in ms before the player closes.
        if (course != null)
            course.position = currentTime();
        // Paused before the player closes, so the canvas loop takes the close for no end of media.
        player().status = 3;
        player().closeAll();
    }

    /** The course's audio file: a file of the same name with an audio extension beside it. */
    String findAudioFile() {
        String path = course.path;
        int dot = path.lastIndexOf('.');
        // The extension is cut only when its dot comes after the last '/': "a/b.txt" gives base
        // "a/b", while "a.d/b" keeps the whole path.
        String base = dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
        String[] kinds = {".mp3", ".wav", ".amr", ".aac", ".MP3", ".WAV"};
        // The first kind for which checkFileExists returns null is taken, so the order of kinds is
        // the search order.
        for (int i = 0; i < kinds.length; i++)
            if (FileHandler.checkFileExists(base + kinds[i]) == null)
                return base + kinds[i];
        // "" when no audio file is found.
        return "";
    }

    /** The play position of the course audio in ms: the player's while it plays. */
    static int currentTime() {
        // While playing, the player's time in µs divided by 1000.
        if (player().status == 1 && player().player != null)
            return (int) (player().getMediaTime() / 1000L);
        // Otherwise the course's saved position, or the player's paused position without a course.
        return course != null ? course.position : (int) (player().pausedPosition / 1000L);
    }
    static boolean isRepeatEnabled() {
        return course != null && course.timeline != null;
    }

    /** The lesson text with the current line selected. */
    TableContext playerScreen() {
        // Built once per course text; setting textView to null makes the next call build it again.
        if (textView == null) {
            TableContext t = newPage(lessonTitle == null ? "" : lessonTitle, 23);
            for (int i = 0; i < lineCount(); i++)
                addCell(t, TableCell.TYPE_MENUITEM, lineText(i), i);
            textView = t;
        }
        // The lesson page the canvas names textView() in mode 7.
        pageView = textView;
        updateView();
        return textView;
    }
    static void setTextTable(TableContext t) {
        textView = t;
    }

    /** Selects the current lesson line in the text view. */
    void updateView() {
        // Selected only when the lesson line has a row.
        if (textView != null && course != null && course.lesson < textView.cells.size())
            textView.selectItem(course.lesson);
        if (screen != null)
            screen.repaint();
    }

    /** The whole lesson text to read. */
    static TableContext textScreen() {
        TableContext t = newPage(lessonTitle == null ? "" : lessonTitle, 0);
        t.selectable = false;
        t.scrollable = true;
        for (int i = 0; i < lineCount(); i++)
            addCell(t, TableCell.TYPE_LABEL, lineText(i), i);
        return t;
    }
    void jumpTo(int line) {
        course.setLesson(line);
        // Only a playing course restarts at the new lesson.
        if (player().status == 1)
            playAudio();
    }
    /** The next lesson as lessonScreen lists them: the next chapter, else the next timed line. */
    void nextLesson() {
        DictFile file = course.file;
        // The chapter after the current one, clamped to the last chapter; without chapters the
        // next tagged line.
        if (file.chapterCount > 0)
            jumpTo(file.chapterIndexes[Math.min(file.findChapterIndex(course.lesson) + 1, file.chapterCount - 1)]);
        else
            jumpTo(file.findNextTagIndex(course.lesson));
    }
    void previousLesson() {
        DictFile file = course.file;
        // Clamped to the first chapter.
        if (file.chapterCount > 0)
            jumpTo(file.chapterIndexes[Math.max(file.findChapterIndex(course.lesson) - 1, 0)]);
        else
            jumpTo(file.findIndexTwoBack(course.lesson + 1));
    }
    void openSearch() {
        currentTable = searchScreen(lastQuery);
        screen.markDirty();
    }

    /**
     * The course text search: a back row, the input box, the search button and the lines found.
     */
    static TableContext searchScreen(String query) {
        lastQuery = query;
        TableContext t = newPage("\u641c\u7d22", 0);
        // Rows 0-2 are fixed: ".." (id -1), the input (inputRow 1) and the search button (18);
        // matches follow with their line as id.
        addCell(t, TableCell.TYPE_LABEL, "..", -1);
        addCell(t, TableCell.TYPE_EDITBOX, query, 0);
        addCell(t, TableCell.TYPE_BUTTON, "\u641c\u7d22", 18);
        if (query.length() != 0 && course != null) {
            // The match ignores case.
            String q = query.toLowerCase();
            for (int i = 0; i < lineCount(); i++) {
                String line = lineText(i);
                if (line.toLowerCase().indexOf(q) >= 0)
                    addCell(t, TableCell.TYPE_MENUITEM, line, i);
            }
        }
        t.setSelectedIndex(inputRow());
        searchList = t;
        return t;
    }
    static TableContext searchList() {
        return searchList;
    }
    static void setSearchList(TableContext t) {
        searchList = t;
    }
    static String lastQuery() {
        return lastQuery;
    }
    static TableContext unitList() {
        return unitList;
    }
    static void setUnitTable(TableContext t) {
        unitList = t;
    }
    static TableContext bookmarkList() {
        return bookmarkList;
    }
    static void setBookmarkList(TableContext t) {
        bookmarkList = t;
    }

    /** The bookmarks of the course: a back row, then each bookmark by time. */
    static TableContext buildBookmarkList() {
        TableContext t = newPage("\u4e66\u7b7e", 0);
        // Row i is bookmark i; the back row comes last.
        for (int i = 0; i < bookmarks.size(); i++) {
            // Bookmark positions are in ms; formatDuration and findLineByTime take µs, hence the *
            // 1000.
            Bookmark bookmark = (Bookmark) bookmarks.elementAt(i);
            // The row's id is the line playing at the bookmark, as jumpTo takes.
            addCell(t, TableCell.TYPE_MENUITEM, DataUtil.formatDuration(bookmark.position * 1000L) + " " + bookmark.title,
                    course.file.findLineByTime(bookmark.position * 1000L));
        }
        addCell(t, TableCell.TYPE_LABEL, "..", -1);
        t.setSelectedIndex(0);
        bookmarkList = t;
        // The list is built again after each change (deleted, renamed): the bookmarks are kept then.
        saveSettings();
        return t;
    }

    /** A bookmark's title: the note, else the current line's text. */
    static String bookmarkTitle(MemoDict owner, String note, String title) {
        // The note followed by title; without a note, the current lesson line's text.
        if (note.length() != 0)
            return note + title;
        return lineText(course.lesson) + title;
    }

    /** Whether the words of the current mode are spoken in turn (view style 1). */
    static boolean hasAudio() {
        int style = mode == 2 ? libraryViewStyle() : mode == 3 ? reviewViewStyle() : notebookViewStyle();
        // Speaking needs a speech file as well as view style 1.
        return style == 1 && canSpeak();
    }
    static boolean isSpeechPaused() {
        return speechPaused;
    }
    static void setSpeechPaused(boolean paused) {
        speechPaused = paused;
    }

    /** Goes on speaking the words in turn (view style 1). */
    void resumeSpeech() {
        speechPaused = false;
        setAutoPlay(true);
    }
    void pauseSpeech() {
        speechPaused = true;
        setAutoPlay(false);
    }

    /** The word library groups (page 31). */
    TableContext libraryScreen() {
        libraryTypeList = createTable(31);
        return libraryTypeList;
    }
    static TableContext libraryTypeList() {
        return libraryTypeList;
    }

    /**
     * The library chosen on page 31 is opened by the study plan (112), which is shown.
     */
    static TableContext libraryMenu() {
        return createTable(112);
    }
    static void setStarted(boolean on) {
        setSessionActive(on);
    }

    /**
     * Counts the words marked for review and starts at the first of them.
     */
    void prepareReview() {
        // Counted again from the flags rather than taken from the stored count.
        markedCount = 0;
        firstMarked = -1;
        for (int i = 0; i < wordFlags.length; i++) {
            if ((wordFlags[i] & 0x80) != 0) {
                if (firstMarked < 0)
                    firstMarked = i;
                markedCount++;
            }
        }
        // With no marked word the review starts at word 0.
        firstMarked = firstMarked < 0 ? 0 : firstMarked;
    }

    /**
     * The review filter page: the part boxes from row 1 (parts 1, 2-14, 15), the level boxes from
     * row 5 (levels 1-5). Back takes them and starts the review of the words they let through.
     */
    static TableContext reviewScreen() {
        TableContext t = newPage("\u590d\u4e60", 35);
        addCell(t, TableCell.TYPE_LABEL, "\u8bcd\u6027:", 0);
        for (int i = 0; i < 3; i++)
            addChoice(t, TableCell.TYPE_CHECKBOX, PART_NAMES[i], partFilter[i == 0 ? 1 : i == 1 ? 2 : 15]);
        addCell(t, TableCell.TYPE_LABEL, "\u719f\u6089\u7a0b\u5ea6:", 0);
        // Level 0 has no box; its filter value is left as it is.
        for (int i = 1; i <= 5; i++)
            addChoice(t, TableCell.TYPE_CHECKBOX, "" + i, levelFilter[i]);
        filterScreen = t;
        return t;
    }
    static int previousViewMode() {
        return savedMode;
    }
    static boolean[] answers() {
        return answers;
    }
    /** The card row of the first of the four choices. */
    static int answerOffset() {
        return choiceStart;
    }

    /** The choice that confirms the card: the right answer's. */
    static int confirmRow() {
        return answerSlot;
    }
    static TableContext quizTable() {
        return getWordPage();
    }
    static String fromLanguage() {
        return fromLanguage;
    }
    static String toLanguage() {
        return toLanguage;
    }
    static void setFromLanguage(String code) {
        fromLanguage = code;
    }
    static void setToLanguage(String code) {
        toLanguage = code;
    }
    static String primaryText() {
        return primaryText;
    }
    static void setPrimaryText(String text) {
        primaryText = text;
    }

    /** The row of the text to translate on page 13. */
    static int translateRow() {
        return 1;
    }
    static TableContext menuList() {
        return getMenuTable();
    }
    static void setPopupList(TableContext t) {
        setPopup(t);
    }

    /** The page under the exit confirmation, while it is shown. */
    static TableContext exitScreen() {
        // Type 3 is the exit confirmation popup.
        return popupList() != null && popupList().layoutType == 3 ? currentTable : null;
    }

    /** Stops a running full-text search before the app exits. */
    void releaseSearch() {
        // A flag only; the search thread reads it and stops.
        stopRequested = true;
    }
    static void setEditRow(int row) {
        editRow = row;
    }

    /**
     * Opens the text editor over the canvas: kind 'I' add, 'E' edit, 'B' bookmark, 'U' a page row.
     */
    static void openEditor(char kind, String title, String text) {
        instance.showDialog(kind, title, text);
    }

    /**
     * The editor's text in the word books: on page 1 a new book ('I') or its new name ('E'), on
     * page 2 a new word after the others ('I', refused when the book has it) or the current word
     * changed ('E').
     */
    void editBook(char kind, String text) {
        if (notebookPage == 1) {
            // A new book becomes the current one; 'E' renames the current book.
            if (kind == 'I') {
                sections.addElement(new Section(text));
                sectionIndex = sections.size() - 1;
            } else {
                ((Section) sections.elementAt(sectionIndex)).title = text;
            }
            setCategorySelection(sectionIndex);
            currentTable = categoryScreen();
        } else {
            Section section = (Section) sections.elementAt(sectionIndex);
            if (kind == 'I') {
                // A duplicate word is refused with a message and nothing saved; addToBook doesn't
                // save here since saveSettings runs below.
                if (addToBook(sectionIndex, text, false) != 0) {
                    showMessage("\u6dfb\u52a0\u7684\u5355\u8bcd\u672c\u4e2d\u5df2\u6709 " + text);
                    return;
                }
                // The new word, last in the book, becomes its position.
                section.position = section.entryCount - 1;
            } else {
                // 'E' replaces the word at the book's position.
                section.entries.setElementAt(text, section.position);
            }
            if (notebookViewStyle() == 4) {
                currentTable = wordListScreen(this);
            } else {
                // The card shows the word at the position (a word is on the card: no step).
                setSelecting(true);
                screen.handleKey(0);
            }
        }
        // Saved after every change.
        saveSettings();
    }
}
