package com.evnetor.memodict;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;

/**
 * Key input canvas. processKey is synchronized, so the key handling and the timer setup inside it
 * do not interleave between calls.
 */
public final class MemoCanvas extends Canvas implements Runnable {

    int width;
    int height;

    boolean paused;

    //  Key press state and redraw flag for the auto-repeat timer
    boolean keyPending;
    private boolean dirty;

    private long lastEventTime;
    int dragStartX;
    int dragStartY;

    int dirtyBottom;

    //  Back-reference to the application class
    private final MemoDict memoDict;

    //************************************************************************************************************
    //               Input processing
    //************************************************************************************************************

    /**
     * Handles a raw key event:
     *   1. Multi-tap text entry on the list view.
     *   2. Letter-by-letter spelling of the current word, with sound feedback.
     *   3. Semantic keys: adjusted for screen rotation and dispatched to
     *      scrolling, focus movement, cell values, playback and auto-play.
     * Starts an auto-repeat timer while a key that changed something is held.
     */
    protected final synchronized void processKey(int raw) {

        // Both repeat-timer checks read this flag again before starting a timer. It is set at
        // entry, so only something clearing it in between suppresses the repeat.
        keyPending = true;
        // Reset so that only a change made by this key can start the auto-repeat at the end.
        dirty = false;
        int key = 0;

        final boolean typing = memoDict.isTypingInput();

        //  Translate raw key to a semantic key code
        if (raw != 0) {
            // When raw is 0 the key stays 0. The timer cancellations below still run, but the
            // dispatch falls to the default case.
            MemoDict.flushInput();
            key = KeyMap.translate(MemoDict.keyTable, raw, typing);
        }
        MemoDict.flushInput();

        final String[] tapChars = KeyMap.keys;

        //  Multi-tap input mode (query screen, not in a popup)
        if (MemoDict.mode == 1
                && MemoDict.focused == MemoDict.getListView()
                && MemoDict.isListActive()
                && MemoDict.inputState == 1
                && !MemoDict.hasPopup()) {

            boolean handled = false;
            boolean releaseTimer = false;
            int keyIndex = -1;

            if (tapChars != null) {
                for (int i = 0; i < tapChars.length; i++) {
                    if (raw == tapChars[i].charAt(0)) {
                        keyIndex = i;
                        break;
                    }
                }
            }

            if (keyIndex >= 0) {
                //  Numeric/letter key: tap-cycle through characters
                if (MemoDict.getTickTimer(memoDict) != null) {
                    memoDict.cancelTimer();
                }
                if (keyIndex == MemoDict.getKeyIndex() && MemoDict.isCycling()) {
                    int ci = MemoDict.getCharIndex();
                    if (ci < 0) {
                        ci = 1;
                    } else {
                        // Each tap-table entry starts with the raw key code itself, so cycling
                        // wraps to index 1 and never yields that first character. For "2abc" the
                        // index runs 1, 2, 3, 1.
                        if (++ci >= tapChars[keyIndex].length()) {
                            ci = 1;
                        }
                    }
                    char ch = tapChars[keyIndex].charAt(ci);
                    // Replaces the last buffered character instead of appending, so the buffer
                    // must be non-empty here. The append on the first press of the key normally
                    // guarantees that.
                    MemoDict.inputBuffer().setCharAt(MemoDict.inputBuffer().length() - 1, ch);
                    MemoDict.setCharIndex(ci);
                } else {
                    MemoDict.setKeyIndex(keyIndex);
                    MemoDict.setCharIndex(1);
                    char ch = tapChars[keyIndex].charAt(1);
                    MemoDict.inputBuffer().append(ch);
                }
                handled = true;
                // An entry with more than one candidate character shows the suggestion list. A
                // single-character entry shows the plain input line.
                if (tapChars[keyIndex].length() > 2) {
                    MemoDict.setSuggestVisible(true);
                    MemoDict.setInputVisible(false);
                } else {
                    MemoDict.setSuggestVisible(false);
                    MemoDict.setInputVisible(true);
                }

            } else if (key == 12) {
                //  DEL key: remove last character
                if (MemoDict.inputBuffer().length() <= 0) {
                    return;
                }
                MemoDict.inputBuffer().deleteCharAt(MemoDict.inputBuffer().length() - 1);
                if (MemoDict.getTickTimer(memoDict) != null) {
                    if (MemoDict.getTickTimer(memoDict).getMode() == 3) {
                        memoDict.cancelTimer();
                    } else if (MemoDict.getTickTimer(memoDict).getMode() == 1) {
                        // A held DEL that was already repeating restarts with a 100 ms first delay
                        // instead of 500 ms, so deletion keeps its pace.
                        releaseTimer = true;
                        MemoDict.debug(" have key");
                        memoDict.cancelTimer();
                    }
                }

                handled = true;
                MemoDict.setSuggestVisible(false);
                MemoDict.setInputVisible(true);

            } else {
                //  Key code 15: open the word query dialog
                if (key == 15) {
                    if (MemoDict.getTickTimer(memoDict) != null && MemoDict.getTickTimer(memoDict).getMode() == 3) {
                        memoDict.cancelTimer();
                    }
                    memoDict.showDialog('C', "\u8f93\u5165\u67e5\u8be2\u5355\u8bcd", "");
                    return;
                }

                //  Printable character: type it directly
                if (raw != 35 && raw != 48 && raw >= 32 && raw != 128) {
                    memoDict.cancelTimer();
                    // Clearing the key and character index ends any tap cycle, so the next tap key
                    // appends instead of replacing.
                    MemoDict.setKeyIndex(-1);
                    MemoDict.setCharIndex(0);
                    MemoDict.inputBuffer().append((char) raw);
                    handled = true;
                    MemoDict.setSuggestVisible(false);
                    MemoDict.setInputVisible(true);
                }
            }

            if (handled) {
                MemoDict.inputState = 1;
                MemoDict.shortcutPending = false;
                requestRedraw();

                //  Start a repeat timer for multi-tap or DEL hold
                if (MemoDict.getTickTimer(memoDict) == null
                        && MemoDict.getTimer(memoDict) == null) {

                    // DEL repeat depends on whether the key is still held. If held, the mode-1
                    // timer repeats every 100 ms after a 500 ms delay, or after only 100 ms when a
                    // running mode-1 timer was just cancelled. If already released, a mode-3 timer
                    // fires after 600 ms and then every 500 ms.
                    if (key == 12 || raw == 8) {
                        if (keyPending) {
                            MemoDict.setTimer(memoDict, new Timer());
                            MemoDict.setTickTimer(memoDict,
                                    new TickTimer(memoDict, 1, raw));
                            if (!releaseTimer) {
                                MemoDict.getTimer(memoDict).schedule(
                                        MemoDict.getTickTimer(memoDict), 500L, 100L);
                                return;
                            }
                            MemoDict.getTimer(memoDict).schedule(
                                    MemoDict.getTickTimer(memoDict), 100L, 100L);
                            return;
                        }
                        MemoDict.debug(" HAVE REALEASED!");
                        MemoDict.setTimer(memoDict, new Timer());
                        MemoDict.setTickTimer(memoDict,
                                new TickTimer(memoDict, 3, raw));
                        MemoDict.getTimer(memoDict).schedule(
                                MemoDict.getTickTimer(memoDict), 600L, 500L);
                        return;
                    }

                    MemoDict.setTimer(memoDict, new Timer());
                    MemoDict.setTickTimer(memoDict,
                            new TickTimer(memoDict, 3, raw));
                    MemoDict.getTimer(memoDict).schedule(
                            MemoDict.getTickTimer(memoDict), 600L, 500L);
                }
                // Returning here keeps multi-tap and DEL keys out of the rotation remap and the
                // action dispatch below. A key that was not handled falls through to them.
                return;
            }
        }

        //  Stop a mode-3 repeat timer
        if (MemoDict.getTickTimer(memoDict) != null
                && MemoDict.getTickTimer(memoDict).getMode() == 3) {
            memoDict.cancelTimer();
        }

        //  Stop a mode-2 repeat timer while selecting
        if (MemoDict.isSelecting()
                && MemoDict.getTickTimer(memoDict) != null
                && MemoDict.getTickTimer(memoDict).getMode() == 2) {
            memoDict.cancelTimer();
        }

        //  Typing input: sequential word-letter entry
        if (MemoDict.isTyping() && typing && !MemoDict.hasPopup()) {

            String word;
            if (MemoDict.mode == 4) {
                word = MemoDict.alternateWord.text;
            } else {
                word = MemoDict.currentWord.spelling;
            }

            // Requires the word index to be below the word length. The comparison against the
            // length further down happens after commitWord, so it sees the index that call leaves
            // behind.
            char expected = Character.toLowerCase(word.charAt(MemoDict.getWordIndex()));

            int tapIndex = -1;
            if (tapChars != null) {
                for (int i = 0; i < tapChars.length; i++) {
                    if (raw == tapChars[i].charAt(0)) {
                        tapIndex = i;
                        break;
                    }
                }
            }

            if (tapIndex >= 0) {
                // A multi-tap key counts as correct if any of its characters matches, so the user
                // never has to cycle while spelling.
                if (tapChars[tapIndex].indexOf(expected) >= 0) {
                    MemoDict.commitWord();
                    MemoDict.focused = buildScreen();
                    markDirty();

                    //  Completed word: play whole word; else letter sound
                    if (MemoDict.canSpeak()
                            && MemoDict.soundOn != 0
                            && MemoDict.getVolume() != 0) {
                        if (word.length() == MemoDict.getWordIndex()) {
                            MemoDict.getPlayer(memoDict).playWord(
                                    new StringBuffer().append("").append(expected).toString(),
                                    MemoDict.currentWord.getWordId());
                        } else if (expected >= 'a' && expected <= 'z') {
                            // Letter offset from 'a': 'c' gives 2, so the range is 0 to 25.
                            MemoDict.getPlayer(memoDict).playLetter(expected - 97, 0, 1);
                        }
                    }
                } else if (MemoDict.soundOn != 0 && MemoDict.getVolume() != 0) {
                    MemoDict.getPlayer(memoDict).playFile("raw/wrong.wav");
                }
                return;
            }

            // Raw codes 35, 42 and 48 skip spelling entirely and go on to the semantic key
            // handling.
            if (raw != 35 && raw != 42 && raw != 48) {
                if (raw >= 32 && raw != 128) {
                    char typed = Character.toLowerCase((char) raw);
                    if (typed == expected) {
                        MemoDict.commitWord();
                        MemoDict.focused = buildScreen();
                        markDirty();

                        if (MemoDict.canSpeak()
                                && MemoDict.soundOn != 0
                                && MemoDict.getVolume() != 0) {
                            if (word.length() == MemoDict.getWordIndex()) {
                                MemoDict.getPlayer(memoDict).playWord(
                                        new StringBuffer().append("").append(expected).toString(),
                                        MemoDict.currentWord.getWordId());
                            } else if (expected >= 'a' && expected <= 'z') {
                                MemoDict.getPlayer(memoDict).playLetter(expected - 97, 0, 1);
                            }
                        }
                    } else if (MemoDict.soundOn != 0 && MemoDict.getVolume() != 0) {
                        MemoDict.getPlayer(memoDict).playFile("raw/wrong.wav");
                    }
                    return;
                }
                // Backspace lies below 32, so it is tested only after printable codes are ruled
                // out. At index 0 it does nothing and still returns.
                if (raw == 8) {
                    if (MemoDict.getWordIndex() > 0) {
                        MemoDict.deleteWordChar();
                        MemoDict.focused = buildScreen();
                        markDirty();
                    }
                    return;
                }
            }
        }

        //  Remap keys 31-34 depending on landscape mode
        if (MemoDict.isLandscape()) {
            if (key == 31) {
                key = 41;
            } else if (key == 32) {
                key = 42;
            } else if (key == 33) {
                key = 43;
            } else if (key == 34) {
                key = 44;
            }
        } else if (key == 31) {
            key = 10;
        } else if (key == 32) {
            key = 11;
        }

        //  Keys 33/34 on the page view in mode 7: playback navigation
        if ((key == 33 || key == 34)
                && MemoDict.mode == 7
                && MemoDict.focused == MemoDict.getPageView()) {

            if (key == 33) {
                if (MemoDict.getCurrentTable().hasCursor && MemoDict.isPlayable()) {
                    memoDict.playPrev();
                }
            } else if (key == 34
                    && MemoDict.getCurrentTable().hasCursor
                    && MemoDict.isPlayable()) {
                memoDict.playNext();
            }
            return;
        }

        //  Key 16: toggle the layout flag
        if (key == 16) {
            // The test reads the current layout and sets the opposite. Leaving landscape in mode 7
            // ends an edit in state 3, and entering it starts one and sets state 3.
            if (MemoDict.isLandscape()) {
                MemoDict.setFlipped(false);
                if (MemoDict.mode == 7 && MemoDict.getSelectedItem().state == 3) {
                    memoDict.endEdit();
                }
            } else {
                MemoDict.setFlipped(true);
                navigate(0);
                if (MemoDict.mode == 7
                        && MemoDict.isPlayable()
                        && MemoDict.getSelectedItem().state == 1) {
                    memoDict.beginEdit();
                    MemoDict.getSelectedItem().state = 3;
                }
            }
            markDirty();
            return;
        }

        //  Key 14 outside mode 7: back / dismiss popup
        if (key == 14 && MemoDict.mode != 7) {
            if (MemoDict.getPopup() != null) {
                MemoDict.setPopup((Screen) null);
                markDirty();
                return;
            }
            if (MemoDict.focused == MemoDict.getTextView()
                    && ((MemoDict.mode == 1 && !MemoDict.isListActive())
                            || MemoDict.mode == 2
                            || (MemoDict.mode == 3 && MemoDict.listCount > 0)
                            || (MemoDict.mode == 4
                                    && MemoDict.getSubMode() == 2
                                    && ((Section) MemoDict.getSections().elementAt(
                                    MemoDict.getSectionIndex())).index > 0))) {
                MemoDict.confirmSelection();
            }
            return;
        }

        //  Rotation direction: swap UP/DOWN and LEFT/RIGHT
        int action = key;
        // At 90 degrees UP becomes LEFT and LEFT becomes DOWN. At 270 the turn goes the other way.
        // Any other nonzero rotation swaps UP with DOWN and LEFT with RIGHT, and the landscape
        // codes 41 to 44 are turned the same way.
        if (MemoDict.rotation != 0) {
            if (MemoDict.rotation == 90) {
                switch (key) {
                case 1: action = 3; break;
                case 2: action = 4; break;
                case 3: action = 2; break;
                case 4: action = 1; break;
                case 41: action = 43; break;
                case 42: action = 41; break;
                case 43: action = 44; break;
                case 44: action = 42; break;
                }
            } else if (MemoDict.rotation == 270) {
                switch (key) {
                case 1: action = 4; break;
                case 2: action = 3; break;
                case 3: action = 1; break;
                case 4: action = 2; break;
                case 41: action = 42; break;
                case 42: action = 44; break;
                case 43: action = 41; break;
                case 44: action = 43; break;
                }
            } else {
                switch (key) {
                case 1: action = 2; break;
                case 2: action = 1; break;
                case 3: action = 4; break;
                case 4: action = 3; break;
                case 41: action = 42; break;
                case 42: action = 41; break;
                case 43: action = 44; break;
                case 44: action = 43; break;
                }
            }
        }

        // Bounds are refreshed before the dispatch, which reads height and the scroll limits.
        updateBounds();

        //  Main action dispatch
        switch (action) {

        case 21: //  Scroll position up
            // Clamped at scrollMax: position 90 with step 20 and max 100 gives 100.
            if ((MemoDict.scrollPosition += MemoDict.scrollStep) > MemoDict.scrollMax) {
                MemoDict.scrollPosition = MemoDict.scrollMax;
            }
            selectPage(MemoDict.scrollPosition, true);
            dirty = true;
            break;

        case 22: //  Scroll position down
            // Clamped at 0 so the position never goes negative.
            if ((MemoDict.scrollPosition -= MemoDict.scrollStep) < 0) {
                MemoDict.scrollPosition = 0;
            }
            selectPage(MemoDict.scrollPosition, true);
            dirty = true;
            break;

        case 1: //  UP
        case 41: //  Key 31 in landscape mode
            if (MemoDict.getPopup() != null) {
                MemoDict.getPopup().prev();
                markDirty();
                dirty = true;
            } else if (MemoDict.hasPopup()) {
                MemoDict.getSelectedList().prev();
                markDirty();
                dirty = true;
            } else if (action == 1 && MemoDict.isLandscape()) {
                // Scrolls only while the offset stays at or above 0. At the top the selection
                // moves to the previous item and the cursor is reset with navigate(0).
                if (MemoDict.getScrollOffset() - MemoDict.getScrollStep() >= 0) {
                    MemoDict.scrollUp(MemoDict.getScrollStep());
                    navigate(1);
                    markDirty();
                    dirty = true;
                } else {
                    selectPrevious(0);
                    navigate(0);
                    markDirty();
                }
            } else if (MemoDict.focused == MemoDict.getListView()
                    || MemoDict.focused == MemoDict.getGridView()) {
                selectPrevious(0);
            } else if (MemoDict.focused == MemoDict.getTextView()) {
                if (MemoDict.isEditing() && MemoDict.canNavigate()) {
                    MemoDict.getTextView().prev();
                    markDirty();
                    dirty = true;
                } else {
                    selectPrevious(0);
                }
            } else if (MemoDict.focused == MemoDict.getPageView()) {
                if (MemoDict.getCurrentTable().kind != 'a') {
                    if (MemoDict.getCurrentTable().hasCursor
                            && MemoDict.getCurrentTable().items != null) {
                        // On a cursor table with items, UP moves through getNextIndex from
                        // cursorStart and DOWN through getPrevIndex.
                        int next = MemoDict.getCurrentTable().getNextIndex(MemoDict.cursorStart);
                        memoDict.setCursor(next);
                        MemoDict.focused = memoDict.currentView();
                        markDirty();
                        return;
                    }
                    if (MemoDict.getCurrentTable().hasCursor) {
                        int cur = MemoDict.getCurrentTable().getCursor();
                        // A cursor table without items stops at 0 and does not wrap.
                        if (cur > 0) {
                            memoDict.setCursor(cur - 1);
                            MemoDict.focused = memoDict.currentView();
                            markDirty();
                        }
                        return;
                    }
                    selectPrevious(0);
                } else if (action == 1
                        && MemoDict.isPlayable()
                        && MemoDict.scrollPosition < MemoDict.scrollMax
                        && MemoDict.soundOn != 0) {
                    if ((MemoDict.scrollPosition += MemoDict.scrollStep) > MemoDict.scrollMax) {
                        MemoDict.scrollPosition = MemoDict.scrollMax;
                    }
                    selectPage(MemoDict.scrollPosition, true);
                }
            } else if (MemoDict.focused != null) {
                MemoDict.focused.prev();
                markDirty();
                dirty = true;
            }
            // After a landscape cursor move, navigate(0) runs on top of whatever the branch above
            // did.
            if (action == 41 && MemoDict.isLandscape()) {
                navigate(0);
                markDirty();
            }
            break;

        case 2: //  DOWN
        case 42: //  Key 32 in landscape mode
            if (MemoDict.getPopup() != null) {
                MemoDict.getPopup().next();
                markDirty();
                dirty = true;
            } else if (MemoDict.hasPopup()) {
                MemoDict.getSelectedList().next();
                markDirty();
                dirty = true;
            } else if (action == 2 && MemoDict.isLandscape()) {
                // The lower scroll limit is the canvas height.
                if (MemoDict.getScrollOffset() + MemoDict.getScrollStep() < height) {
                    MemoDict.scrollDown(MemoDict.getScrollStep());
                    navigate(2);
                    markDirty();
                    dirty = true;
                } else {
                    selectNext(0);
                    navigate(0);
                    markDirty();
                }
            } else if (MemoDict.focused == MemoDict.getListView()
                    || MemoDict.focused == MemoDict.getGridView()) {
                selectNext(0);
            } else if (MemoDict.focused == MemoDict.getTextView()) {
                if (MemoDict.isEditing() && MemoDict.canNavigate()) {
                    MemoDict.getTextView().next();
                    markDirty();
                    dirty = true;
                } else {
                    selectNext(0);
                }
            } else if (MemoDict.focused == MemoDict.getPageView()) {
                if (MemoDict.getCurrentTable().kind != 'a') {
                    if (MemoDict.getCurrentTable().hasCursor
                            && MemoDict.getCurrentTable().items != null) {
                        int prev = MemoDict.getCurrentTable().getPrevIndex(MemoDict.cursorStart);
                        memoDict.setCursor(prev);
                        MemoDict.focused = memoDict.currentView();
                        markDirty();
                        return;
                    }
                    if (MemoDict.getCurrentTable().hasCursor) {
                        int cur = MemoDict.getCurrentTable().getCursor();
                        // The cursor stops at count - 1 and does not wrap.
                        if (cur + 1 < MemoDict.getCurrentTable().count) {
                            memoDict.setCursor(cur + 1);
                            MemoDict.focused = memoDict.currentView();
                            markDirty();
                        }
                        return;
                    }
                    selectNext(0);
                } else if (action == 2
                        && MemoDict.isPlayable()
                        && MemoDict.scrollPosition > 0
                        && MemoDict.soundOn != 0) {
                    if ((MemoDict.scrollPosition -= MemoDict.scrollStep) < 0) {
                        MemoDict.scrollPosition = 0;
                    }
                    selectPage(MemoDict.scrollPosition, true);
                }
            } else if (MemoDict.focused != null) {
                MemoDict.focused.next();
                markDirty();
                dirty = true;
            }
            if (action == 42 && MemoDict.isLandscape()) {
                navigate(0);
                markDirty();
            }
            break;

        case 3: //  LEFT
        case 43: //  Key 33 in landscape mode
            if (MemoDict.getPopup() != null) {
                MemoDict.getPopup().moveUp();
                markDirty();
                dirty = true;
            } else if (MemoDict.hasPopup()) {
                // LEFT or RIGHT with a dialog open closes it instead of moving.
                MemoDict.setInteracting(false);
                MemoDict.setDialog((Screen) null);
                markDirty();
            } else if (action == 3 && MemoDict.isLandscape()) {
                navigate(3);
                markDirty();
                dirty = true;
            } else if (MemoDict.focused == MemoDict.getListView()) {
                MemoDict.activateList(memoDict);
                markDirty();
                dirty = true;
            } else if (MemoDict.focused == MemoDict.getPageView()) {
                if (MemoDict.getCurrentTable().kind == 'a') {
                    if (MemoDict.isPlayable()) {
                        memoDict.playPrev();
                    }
                } else {
                    selectPrevious(1);
                }
            } else if (MemoDict.focused == MemoDict.getGridView()) {
                selectPrevious(1);
            } else if (MemoDict.focused != null) {
                int idx = MemoDict.focused.getFocusIndex();
                int kind = MemoDict.focused.getCellKind(idx);
                if (kind == 11) {
                    //  Value cell: values[0] = max, values[1] = step, values[2] = current
                    TableCell cell = (TableCell) MemoDict.focused.cells.elementAt(idx);
                    // Clamped at 0: values {10, 3, 2} give 2 - 3 = -1, stored as 0.
                    int newVal = cell.values[2] - cell.values[1];
                    if (newVal < 0) {
                        newVal = 0;
                    }
                    cell.values[2] = newVal;
                    applyItemValue(idx);
                } else {
                    MemoDict.focused.moveUp();
                }
                markDirty();
                dirty = true;
            } else if (MemoDict.mode == 2
                    || MemoDict.mode == 3
                    || (MemoDict.mode == 1 && !MemoDict.isListActive())) {
                selectPrevious(1);
            }
            if (MemoDict.getPopup() == null && !MemoDict.hasPopup()
                    && action == 43 && MemoDict.isLandscape()) {
                navigate(0);
                markDirty();
            }
            break;

        case 4: //  RIGHT
        case 44: //  Key 34 in landscape mode
            if (MemoDict.getPopup() != null) {
                MemoDict.getPopup().moveDown();
                markDirty();
                dirty = true;
            } else if (MemoDict.hasPopup()) {
                MemoDict.setInteracting(false);
                MemoDict.setDialog((Screen) null);
                markDirty();
            } else if (action == 4 && MemoDict.isLandscape()) {
                navigate(4);
                markDirty();
                dirty = true;
            } else if (MemoDict.focused == MemoDict.getListView()) {
                MemoDict.deactivateList(memoDict);
                markDirty();
                dirty = true;
            } else if (MemoDict.focused == MemoDict.getPageView()) {
                if (MemoDict.getCurrentTable().kind == 'a') {
                    if (MemoDict.isPlayable()) {
                        memoDict.playNext();
                    }
                } else {
                    selectNext(1);
                }
            } else if (MemoDict.focused == MemoDict.getGridView()) {
                selectNext(1);
            } else if (MemoDict.focused != null) {
                int idx = MemoDict.focused.getFocusIndex();
                int kind = MemoDict.focused.getCellKind(idx);
                if (kind == 11) {
                    TableCell cell = (TableCell) MemoDict.focused.cells.elementAt(idx);
                    // Clamped at values[0]: values {10, 3, 8} give 11, stored as 10.
                    int newVal = cell.values[2] + cell.values[1];
                    if (newVal > cell.values[0]) {
                        newVal = cell.values[0];
                    }
                    cell.values[2] = newVal;
                    applyItemValue(idx);
                } else {
                    MemoDict.focused.moveDown();
                }
                markDirty();
                dirty = true;
            } else if (MemoDict.mode == 2
                    || MemoDict.mode == 3
                    || (MemoDict.mode == 1 && !MemoDict.isListActive())) {
                selectNext(1);
            }
            if (MemoDict.getPopup() == null && !MemoDict.hasPopup()
                    && action == 44 && MemoDict.isLandscape()) {
                navigate(0);
                markDirty();
            }
            break;

        case 5: //  Select: in landscape mode, press and release at the cursor
            if (MemoDict.getPopup() == null && !MemoDict.hasPopup()
                    && MemoDict.isLandscape()) {
                // Press and release at the same point make a tap at the landscape cursor. The
                // offsets convert canvas coordinates to content coordinates.
                handlePress(dragStartX + MemoDict.getOffsetX(),
                        dragStartY + MemoDict.getScrollOffset());
                handleRelease(dragStartX + MemoDict.getOffsetX(),
                        dragStartY + MemoDict.getScrollOffset());
                break;
            }
            handleFireKey();
            break;

        case 6:
            repaintCursor();
            break;

        case 7:
            checkAnswer();
            break;

        case 10: //  Decrease the selected cell value
            if (!MemoDict.hasPopup()) {
                if (MemoDict.mode == 7 && MemoDict.focused == MemoDict.getPageView()) {
                    memoDict.stepBack();
                    return;
                }
                if (MemoDict.focused != MemoDict.getTextView()
                        && MemoDict.focused != MemoDict.getListView()) {
                    break;
                }
                if (MemoDict.isEditing() && MemoDict.canNavigate()) {
                    break;
                }
                if (!MemoDict.locked
                        && MemoDict.focused == MemoDict.getTextView()
                        && MemoDict.selectedTable != null) {
                    if (MemoDict.isSelectable()) {
                        MemoDict.selectedTable.select(0);
                        markDirty();
                        break;
                    }
                }
                if (MemoDict.mode == 2
                        || (MemoDict.mode == 3 && MemoDict.listCount > 0)
                        || (MemoDict.mode == 1 && !MemoDict.isListActive()
                        && (MemoDict.getActiveWord() == MemoDict.currentWord
                        || MemoDict.getSelectedIndex() >= 0))
                        || (MemoDict.mode == 4 && MemoDict.getSubMode() == 2
                        && ((Section) MemoDict.getSections().elementAt(
                        MemoDict.getSectionIndex())).index > 0)) {
                    int idx = memoDict.getCursorIndex();
                    int val = memoDict.getCellValue(idx);
                    // A negative value means the cursor is not on a value cell, so nothing
                    // changes. Otherwise the value stays within 0 to 5.
                    if (val >= 0) {
                        if (val > 0) {
                            memoDict.setCellValue(idx, val - 1);
                            dirty = true;
                        }
                        if ((MemoDict.mode == 2 || MemoDict.mode == 3)
                                && MemoDict.canNavigate()) {
                            // In modes 2 and 3 a change moves on through handleKey(3) and returns,
                            // skipping the rebuild and redraw here.
                            handleKey(3);
                            return;
                        }
                    }
                    MemoDict.focused = buildScreen();
                }
            } else {
                // With a dialog open the screen is rebuilt without changing any value.
                MemoDict.focused = buildScreen();
            }
            markDirty();
            break;

        case 11: //  Increase the selected cell value
            if (!MemoDict.hasPopup()) {
                if (MemoDict.mode == 7 && MemoDict.focused == MemoDict.getPageView()) {
                    if (MemoDict.isPlayable()) {
                        memoDict.stepForward();
                    }
                    return;
                }
                if (MemoDict.focused != MemoDict.getTextView()
                        && MemoDict.focused != MemoDict.getListView()) {
                    break;
                }
                if (MemoDict.isEditing() && MemoDict.canNavigate()) {
                    break;
                }
                if (!MemoDict.locked
                        && MemoDict.focused == MemoDict.getTextView()
                        && MemoDict.selectedTable != null) {
                    if (MemoDict.isSelectable()) {
                        // A table with a single cell gets select(0), since it has no index 1.
                        if (MemoDict.selectedTable.cells.size() > 1) {
                            MemoDict.selectedTable.select(1);
                        } else {
                            MemoDict.selectedTable.select(0);
                        }
                        markDirty();
                        break;
                    }
                }
                if (MemoDict.mode == 2
                        || (MemoDict.mode == 3 && MemoDict.listCount > 0)
                        || (MemoDict.mode == 1 && !MemoDict.isListActive()
                        && (MemoDict.getActiveWord() == MemoDict.currentWord
                        || MemoDict.getSelectedIndex() >= 0))
                        || (MemoDict.mode == 4 && MemoDict.getSubMode() == 2
                        && ((Section) MemoDict.getSections().elementAt(
                        MemoDict.getSectionIndex())).index > 0)) {
                    int idx = memoDict.getCursorIndex();
                    int val = memoDict.getCellValue(idx);
                    if (val >= 0) {
                        if (val < 5) {
                            memoDict.setCellValue(idx, val + 1);
                            dirty = true;
                        }
                        if ((MemoDict.mode == 2 || MemoDict.mode == 3)
                                && MemoDict.canNavigate()) {
                            handleKey(3);
                            return;
                        }
                    }
                    MemoDict.focused = buildScreen();
                }
            }
            markDirty();
            break;

        case 13: //  Start auto-play / confirm
            // Only modes 1, 2 and 3 and mode 4 submode 2 start auto-play. In mode 7 on the page
            // view the key confirms instead.
            if (MemoDict.mode != 1 && MemoDict.mode != 2 && MemoDict.mode != 3
                    && (MemoDict.mode != 4 || MemoDict.getSubMode() != 2)) {
                if (MemoDict.mode == 7
                        && MemoDict.focused == MemoDict.getPageView()
                        && MemoDict.isPlayable()) {
                    memoDict.confirm();
                    markDirty();
                }
                return;
            }
            MemoDict.setAutoPlay(true);
            updatePlayback();
            return;

        case 14:
            return;

        default:
            break;
        }

        // Auto-repeat for the semantic keys starts only when a branch set dirty, the key is still
        // marked pending and no timer exists. The first repeat is at 500 ms, then every 100 ms.
        // Branches that return early, or that only call selectPrevious or selectNext, never
        // repeat.
        if (dirty && keyPending
                && MemoDict.getTickTimer(memoDict) == null
                && MemoDict.getTimer(memoDict) == null) {
            MemoDict.setTimer(memoDict, new Timer());
            MemoDict.setTickTimer(memoDict, new TickTimer(memoDict, 1, raw));
            MemoDict.getTimer(memoDict).schedule(
                    MemoDict.getTickTimer(memoDict), 500L, 100L);
        }
    }
}
