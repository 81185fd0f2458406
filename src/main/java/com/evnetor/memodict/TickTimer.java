/*
 * Timer task whose behaviour on each tick depends on a mode fixed at construction. Mode 1 repeats
 * a held key by feeding repeatKey to the screen while it runs. Mode 3 commits pending edits when
 * ticking, toggles a blink flag and requests a redraw. Mode 2 counts ticks up to delay and, once
 * ready and not waiting on playback audio, advances the text view with key 3. In repeat mode 2,
 * when the next unskipped word lies on another page or past the end, it instead queues a
 * notification sound. On a later step it returns to the first unskipped word of the current page
 * and speaks it.
 */
package com.evnetor.memodict;

import java.util.TimerTask;

public final class TickTimer extends TimerTask {

    /**
     * This constructor always selects mode 2. The value i sets the ticks between steps: 1 and 2
     * give 1, 3 gives 10, 4 gives 20 and 5 gives 50. Any other value leaves delay at 0, so every
     * tick acts.
     */
    public TickTimer(MemoDict memoDict, int i) {
        owner = memoDict;
        mode = 2;
        switch (i) {
        default:
            break;

        case 1:
            delay = 1;
            break;

        case 2:
            delay = 1;
            break;

        case 3:
            delay = 10;
            break;

        case 4:
            delay = 20;
            break;

        case 5:
            delay = 50;
            break;
        }
        tick = 0;
    }

    /**
     * Only newMode 1 or 3 sets any field. Any other value leaves mode at 0, so run then does
     * nothing.
     */
    public TickTimer(MemoDict memoDict, int newMode, int keyCode) {
        owner = memoDict;
        if (newMode == 1 || newMode == 3) {
            mode = newMode;
            repeatKey = keyCode;
            delay = 1;
        }
    }

    public final void run() {
        if (mode == 1) {
            // Keys repeat only while the screen reports running, and serviceRepaints flushes
            // painting before the next repeat.
            if (MemoDict.screen.running) {
                MemoDict.screen.processKey(repeatKey);
                MemoDict.screen.serviceRepaints();
            }
            return;
        }
        if (mode == 3) {
            // commitEdit runs only while ticking is active, but the blink toggle and redraw happen
            // on every tick.
            if (MemoDict.isTicking())
                owner.commitEdit();
            MemoDict.setRepaint(false);
            tick++;
            MemoDict.setBlink(!MemoDict.isBlinking());
            MainScreen.requestRedraw();
            return;
        }
        if (mode == 2) {
            tick++;
            // For example, with delay 10 a step runs on every tenth tick. tick is reset only after
            // the ready and audio checks pass, so while it is waiting, the step runs on the first
            // tick that allows it.
            if (tick < delay)
                return;
            if (MemoDict.isReadyToRun()) {
                // When auto playback is on and there is something to play, a non-zero audio state
                // holds the step back.
                if (MemoDict.isAutoEnabled() && MemoDict.autoMode != 0
                        && (MemoDict.hasExampleData() || MemoDict.activeCount() != 0 || MemoDict.pendingCount() != 0)
                        && MemoDict.audioFor(owner).state != 0)
                    return;
                tick = 0;
                // Outside the text view, a ready tick only resets tick and does nothing else.
                if (MemoDict.currentTable == MemoDict.textView()) {
                    if (MemoDict.mode == 2 && !MemoDict.isSearching()
                            && MemoDict.repeatGroup != 0) {
                        // This is the second half of a page wrap: the word chosen earlier becomes
                        // the position, is spoken, and the pending flags are cleared.
                        if (MemoDict.pendingSound && MemoDict.soundIndex >= 0) {
                        	MemoDict.wordList.wordPosition = MemoDict.soundIndex;
                            short s = MemoDict.wordList.order[MemoDict.wordList.wordPosition];
                            owner.speak(s);
                            MemoDict.setSelecting(false);
                            MemoDict.screen.handleKey(0);
                            MemoDict.screen.serviceRepaints();
                            MemoDict.pendingSound = false;
                            MemoDict.soundIndex = -1;
                            return;
                        }
                        // look for the next word that is not skipped and check whether it starts a new page
                        boolean pageChanged = false;
                        // i is the page of the current word, and j scans forward from the next
                        // word.
                        int i = MemoDict.wordList.pageOf(MemoDict.wordList.wordPosition);
                        int j = MemoDict.wordList.wordPosition + 1;
                        do {
                            // Running past the last word counts as a page change.
                            if (j >= MemoDict.wordList.wordCount) {
                                pageChanged = true;
                                break;
                            }
                            short s1 = MemoDict.wordList.order[j];
                            // A word whose low three flag bits are 5 or more is skipped, but only
                            // when modeTwoSwitch is non-zero.
                            if ((MemoDict.wordFlags[s1] & 7) >= 5
                                    && MemoDict.modeTwoSwitch != 0)
                                j++;
                            else {
                                pageChanged = MemoDict.wordList.pageOf(j) != i;
                                break;
                            }
                        } while (true);
                        if (pageChanged) {
                            WordList wordlist = MemoDict.wordList;
                            int k = MemoDict.wordList.pageOf(MemoDict.wordList.wordPosition);
                            // The search starts at the start of the current page, not the next
                            // one, so the wrap returns to this page's first unskipped word.
                            int l = wordlist.pageStart(k);
                            int next;
                            do {
                                if (l >= wordlist.wordCount) {
                                    next = -1;
                                    break;
                                }
                                short s2 = wordlist.order[l];
                                if ((MemoDict.wordFlags[s2] & 7) < 5
                                        || MemoDict.modeTwoSwitch == 0) {
                                    next = l;
                                    break;
                                }
                                l++;
                            } while (true);
                            // If every word from the page start to the end is skipped, next is -1
                            // and the normal key 3 advance runs instead.
                            if (next >= 0) {
                                tick = 0;
                                MemoDict.soundIndex = next;
                                MemoDict.pendingSound = true;
                                // The word itself is spoken on a later step through the
                                // pendingSound branch above.
                                MemoDict.audioFor(owner).queueResource("raw/notify.wav");
                                return;
                            }
                        }
                    }
                    // Key 3 is the normal advance, sent to the screen and painted immediately.
                    MemoDict.screen.handleKey(3);
                    MemoDict.screen.serviceRepaints();
                }
            }
            return;
        }
    }

    public final int getMode() {
        return mode;
    }

    private final MemoDict owner;
    /**
     * Mode is 1 for key repeat, 2 for timed stepping or 3 for blink; it is 0 after an unsupported
     * mode.
     */
    private int mode;
    /**
     * This is the number of ticks between mode 2 steps.
     */
    private int delay;
    /**
     * Ticks counted since the last step; the count also grows in mode 3, where it is never reset.
     */
    private int tick;
    /**
     * The key code fed to processKey in mode 1.
     */
    private int repeatKey;
}
