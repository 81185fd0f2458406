package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Word sounds, spelling and effect sounds in the real MIDlet, with the shipped voice.dat played on
 * the sound card stand-in.
 */
public class SoundTest {
    /**
     * Same key codes as the canvas takes; positive codes passed to keys are typed characters.
     */
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() throws Exception {
        File home = new File("target/sound-home");
        File folder = new File(home, ".microemulator/filesystem/c/memodict");
        folder.mkdirs();
        CourseTest.copy(new File("data/c/memodict/voice.dat"), new File(folder, "voice.dat"));
        Phone.start(home);
        // The data folder is the folder voice.dat was copied into, under the emulator's c root.
        MemoDict.setDataFolder("file:///c/memodict/");
    }

    /** The commands a player takes from its queue, in order. */
    static Vector taken(SoundPlayer p) {
        final Vector taken = new Vector();
        // This replaces the player's queue, so anything already queued is lost. Only
        // removeElementAt is recorded; commands leaving by another Vector method are not seen in
        // taken.
        p.commandQueue = new Vector() {
            public synchronized void removeElementAt(int i) {
                taken.addElement(elementAt(i));
                super.removeElementAt(i);
            }
        };
        return taken;
    }

    static void keys(int[] codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            MemoDict.screen.keyPressed(codes[i]);
            MemoDict.screen.keyReleased(codes[i]);
            // Typed characters (positive codes) wait longer than navigation keys.
            Thread.sleep(codes[i] > 0 ? 250 : 30);
        }
    }

    /** Waits until the word player has played all it took and is free again. */
    static String played(Vector taken, Vector states, int count) throws InterruptedException {
        SoundPlayer p = MemoDict.instance.wordPlayer;
        // This gives up after 5000 looks of at least 2 ms each, about 10 s, and then returns
        // whatever was taken.
        for (int i = 0; i < 5000 && (taken.size() < count || p.state != SoundPlayer.Free || p.commandQueue.size() > 0); i++) {
            // Only changes of state are kept, so states reads as a sequence such as [1, 5, 0].
            if (states.size() == 0 || ((Byte) states.lastElement()).byteValue() != p.state)
                states.addElement(new Byte(p.state));
            Thread.sleep(2);
        }
        // The final state is always appended, even if it repeats the last one.
        states.addElement(new Byte(p.state));
        return taken.toString();
    }

    @Test
    public void aCardSpeaksItsWordAndSpellingPlaysEachLetterTheWordAndTheWrongSound() throws Exception {
        SoundPlayer p = MemoDict.instance.wordPlayer;
        Vector taken = taken(p), states = new Vector();
        assertEquals(66, ((Integer) MemoDict.instance.entries.elementAt(9)).intValue());
        // Home, word library, its first library, the plan's OK: the first card speaks its word.
        keys(new int[] {DOWN, DOWN, FIRE, FIRE, LEFT_SOFT});
        String word = MemoDict.currentWord.word;
        int id = MemoDict.currentWord.wordId;
        assertEquals("apple", word);
        // A word's pair of sounds is 26 + 2*id and 27 + 2*id; for id 3 these are i32 and i33.
        assertEquals("[i" + (26 + 2 * id) + "]", played(taken, states, 1));
        // Opening (while it plays), ended, free again; the end can pass between two looks.
        assertTrue(states.toString(), states.toString().equals("[1, 5, 0]") || states.toString().equals("[1, 0]"));

        // Study options: the spelling style; back on the card, type a wrong key, then the word.
        keys(new int[] {LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE});
        for (int i = 0; i < 12; i++)
            keys(new int[] {DOWN});
        keys(new int[] {FIRE, RIGHT_SOFT});
        assertTrue(MemoDict.isTyping());
        taken.removeAllElements();
        // 9 is not the first letter's key, so it counts as wrong.
        keys(new int[] {'9'});
        assertEquals("[rraw/wrong.wav]", played(taken, states, 1));
        taken.removeAllElements();
        // The keypad keys of a, p, p and l (2 abc, 7 pqrs, 5 jkl); 3 (def) below gives the e.
        keys(new int[] {'2', '7', '7', '5'});
        // With sound off, a wrong key plays nothing.
        MemoDict.soundOn = 0;
        // The wrong key typed with sound off adds no letter: the count below is 5 for six keys.
        keys(new int[] {'9'});
        MemoDict.soundOn = 1;
        keys(new int[] {'3'});
        assertEquals(5, MemoDict.typedCount());
        // Spelled, the word is spoken and the card goes on by itself to its answer (the second sound).
        assertEquals("[i0, i15, i15, i11, i4, i" + (26 + 2 * id) + ", i" + (27 + 2 * id) + "]", played(taken, states, 7));
        assertTrue(!MemoDict.isTyping());
        // Its keys are the card's again: '1' rates it and the next word is spelled.
        keys(new int[] {'1'});
        assertTrue(!word.equals(MemoDict.currentWord.word) && MemoDict.isTyping());
    }

    /** A word whose sound is missing plays the MIDI prompt (on the stand-in's synthesizer line); it ends and the queue goes on. */
    @Test
    public void theMidiPromptEndsAndTheNextSoundPlays() throws Exception {
        SoundPlayer p = MemoDict.instance.wordPlayer;
        Vector taken = taken(p), states = new Vector();
        p.queueResource("sound/prompt.mid");
        // The prompt must finish first, so that the next command is seen to play after it.
        played(taken, states, 1);
        p.queueIndexed(0, 0, 1);
        assertEquals("[rsound/prompt.mid, i0]", played(taken, states, 2));
        assertEquals(SoundPlayer.Free, p.state);
    }

    /** A player that is busy takes the queue's first command and drops it; the rest stays queued. */
    static String queued(SoundPlayer p, Vector taken) {
        Vector all = new Vector();
        for (int i = 0; i < taken.size(); i++)
            all.addElement(taken.elementAt(i));
        for (int i = 0; i < p.commandQueue.size(); i++)
            all.addElement(p.commandQueue.elementAt(i));
        taken.removeAllElements();
        return all.toString();
    }

    @Test
    public void textAndSpellingQueueLettersAroundTheWordsPrompt() {
        SoundPlayer p = new SoundPlayer();
        // Closing counts as busy: the player takes and drops the first command and leaves the rest
        // queued.
        p.state = SoundPlayer.Closing;
        Vector taken = taken(p);
        // The prompt once before the letters and count-1 times after; other characters are skipped.
        p.queueText("Hi 2u", 3, 3);
        // Upper case H maps like h (7); the space and 2 are skipped. With count 3 the prompt 26 +
        // 2*3 = 32 comes once before and twice after.
        assertEquals("[i32, i7, i8, i20, i32, i32]", queued(p, taken));
        // Spelling: the letters, then the prompt once.
        p.queueSpelling("Cat", 3);
        assertEquals("[i2, i0, i19, i32]", queued(p, taken));
    }

    @Test
    public void anIndexedSoundPicksTheFirstOrSecondOfTheWordsPairAndReplacesTheQueue() {
        SoundPlayer p = new SoundPlayer();
        p.state = SoundPlayer.Closing;
        Vector taken = taken(p);
        // Letters are queued first to show that queueIndexed replaces them rather than appending.
        p.queueText("abc", -1, 0);
        taken.removeAllElements();
        // The second argument picks the sound: 0 is the index itself, 1 is 26 + 2*id and 2 is 27 +
        // 2*id; the third argument repeats it. (3, 2, 2) gives 33 twice.
        p.queueIndexed(3, 2, 2);
        assertEquals("[i33, i33]", queued(p, taken));
        p.queueIndexed(3, 1, 1);
        assertEquals("[i32]", queued(p, taken));
        p.queueIndexed(7, 0, 1);
        assertEquals("[i7]", queued(p, taken));
    }
}
