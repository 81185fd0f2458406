package com.evnetor.memodict;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class MainScreen extends Canvas implements Runnable {

    boolean dirty;

    private int cursor;

    private long lastTime;

    int width;
    int height;

    int dirtyBottom;

    int dragStartX;
    int dragStartY;

    private boolean paused;

    private final MemoDict memoDict;

    // Moves through the current view; direction 0 goes forward and may append further entries.
    private void moveSelection(final int direction) {
        updateBounds();

        // On the root table in mode 1, navigation replaces scrolling and nothing is loaded.
        if (MemoDict.mode == 1 && MemoDict.hasData()
                && MemoDict.currentTable == MemoDict.rootTable()) {
            if (direction == 0) {
                MemoDict.navigatePrev(memoDict);
            } else {
                MemoDict.navigateNext(memoDict);
            }
            markDirty();
            paused = true;
            return;
        }

        if (MemoDict.mode != 1 && MemoDict.mode != 2 && MemoDict.mode != 3
                && !(MemoDict.mode == 4 && MemoDict.subMode() == 2)
                && MemoDict.mode != 7) {
            if (MemoDict.currentTable != null) {
                MemoDict.currentTable.moveUp();
                markDirty();
                paused = true;
            }
        } else {
            int item = 0;
            TableContext table = null;
            boolean ok = false;
            boolean ok2_done = false;

            int current;
            // With no row selected, the top row stands in and ok marks that the view scrolls
            // rather than moving a selection.
            if ((current = MemoDict.currentTable.selectedRow()) < 0) {
                current = MemoDict.currentTable.topRow();
                ok = true;
            }

            if (MemoDict.mode == 7) {
                if (MemoDict.isDictMore()) {
                    item = 1;
                    table = MemoDict.dictTable();
                    ok2_done = true;
                }
            } else if ((MemoDict.mode == 2 && MemoDict.subMode2() == 4)
                    || (MemoDict.mode == 3 && MemoDict.subMode3() == 4)
                    || (MemoDict.mode == 4 && MemoDict.subMode4() == 4)) {
                if (MemoDict.currentTable.rows.size() == 0) {
                    return;
                }
                item = 1;
                table = MemoDict.activeTable();
                // More entries are loaded only when nothing is selected, when moving with a
                // nonzero direction, or when the selection is on the last loaded row.
                if (ok || direction != 0
                        || (current + 1 >= MemoDict.currentTable.rows.size())) {
                    ok2_done = true;
                }
            }

            if (item != 0 && ok2_done) {
                int step;
                // Direction 0 reserves one scroll step below the view. Other directions reserve a
                // whole view height.
                if (direction == 0) {
                    step = table.scrollStep;
                } else {
                    step = table.viewHeight;
                }

                int total = 0;
                Vector labels = null;

                if (MemoDict.mode == 7) {
                    total = MemoDict.dictFile().getEntryCount();
                } else if (MemoDict.mode == 2) {
                    total = MemoDict.wordIndex.entryCount;
                } else if (MemoDict.mode == 3) {
                    total = MemoDict.flags.length;
                } else if (MemoDict.mode == 4) {
                    final Section sec;
                    total = (sec = (Section) MemoDict.sectionList()
                            .elementAt(MemoDict.sectionIndex())).index;
                    labels = sec.entries;
                }

                // The newest record holds the index of the last entry appended, so loading resumes
                // after it. The undo stack must not be empty here.
                final UndoEntry lastUndo = (UndoEntry) MemoDict.undoStack()
                        .elementAt(MemoDict.undoStack().size() - 1);
                int idx = lastUndo.index;

                // Append entries until the content fills the view plus one step
                while (idx + 1 < total
                        && table.contentHeight < table.scrollPos
                                + table.viewHeight + step) {
                    final int savedHeight = table.contentHeight;
                    final int savedCount = table.rows.size();
                    idx++;

                    if (MemoDict.mode == 7) {
                        MemoDict.dictFile().currentIndex = idx;
                        MemoDict.dictFile().loadLineFields(idx);
                        if (MemoDict.dictFile().originalText != null) {
                            table.addItem(
                                    MemoDict.dictFile().originalText,
                                    memoDict.colors[5]);
                        }
                        if (MemoDict.dictFile().originalLine != null
                                && MemoDict.dictFile().isReady) {
                            table.addItem(
                                    MemoDict.dictFile().originalLine,
                                    MemoDict.isBookmarked(idx) ? memoDict.colors[2]
                                            : memoDict.colors[12]);
                        }
                        if (MemoDict.dictFile().translatedLine != null
                                && MemoDict.dictFile().isTimed) {
                            table.addItem(
                                    MemoDict.dictFile().translatedLine,
                                    memoDict.colors[13]);
                        }
                    } else if (MemoDict.mode == 2) {
                        final short newEntry = MemoDict.wordIndex.indexes[idx];

                        if ((MemoDict.flags[newEntry] & 0x07) >= 5
                                && MemoDict.skipFlag != 0) {
                            // This skips the entry without pushing a record, so the next record's
                            // index jumps past it.
                            continue;
                        }
                        memoDict.markSelected(newEntry);

                        if (MemoDict.orderA() == 0) {
                            MemoDict.activeTable().insertText(
                                    MemoDict.labels.text, idx);
                        } else {
                            MemoDict.activeTable().insertText(
                                    MemoDict.labels.detail, idx);
                        }
                    } else if (MemoDict.mode == 3) {
                        // In mode 3, only entries whose flag has bit 0x80 set are shown.
                        if ((MemoDict.flags[idx] & 0x80) == 0) {
                            continue;
                        }
                        MemoDict.wordDict.currentIndex = idx;
                        MemoDict.wordDict.loadEntry(idx);

                        if (MemoDict.orderB() == 0) {
                            MemoDict.activeTable().insertText(
                                    MemoDict.wordDict.currentText, idx);
                        } else {
                            MemoDict.activeTable().insertText(
                                    MemoDict.wordDict.currentDetail, idx);
                        }
                    } else if (MemoDict.mode == 4) {
                        final String label = (String) labels.elementAt(idx);
                        MemoDict.selectLabel(label);

                        if (MemoDict.orderC() == 0) {
                            MemoDict.activeTable().insertText(
                                    MemoDict.labels.text, idx);
                        } else {
                            MemoDict.activeTable().insertText(
                                    MemoDict.labels.detail, idx);
                        }
                    }

                    // Each record keeps the entry index and the rows and height it added, so the
                    // block can later be removed from the top as one unit.
                    MemoDict.undoStack().addElement(
                            new UndoEntry(idx, table.rows.size()
                                    - savedCount, table.contentHeight
                                    - savedHeight));
                }
            }

            boolean canScroll;

            // A complete table refuses to scroll only when its end is in view and the selection is
            // past the last row. An incomplete table scrolls while content remains below the view.
            if (MemoDict.currentTable.complete) {
                if (ok) {
                    canScroll = true;
                } else if (MemoDict.currentTable.scrollPos
                        + MemoDict.currentTable.viewHeight >= MemoDict.currentTable.contentHeight
                        && current >= MemoDict.currentTable.rows.size()) {
                    canScroll = false;
                } else {
                    canScroll = true;
                }
            } else {
                canScroll = MemoDict.currentTable.scrollPos
                        + MemoDict.currentTable.viewHeight < MemoDict.currentTable.contentHeight;
            }

            if (canScroll) {
                if (direction == 0) {
                    if (ok) {
                        MemoDict.currentTable.scrollDown();
                    } else {
                        MemoDict.currentTable.moveDown();
                    }
                } else {
                    MemoDict.currentTable.moveUp();
                }

                if (item != 0) {
                    // Drop leading entries that have scrolled out of view
                    int removed = 0;
                    // Removes leading blocks that lie wholly more than one view above the scroll
                    // position. For example, with a block heightDelta of 30, a viewHeight of 200
                    // and a scrollPos of 240, the block goes and scrollPos becomes 210.
                    while (true) {
                        final UndoEntry entry = (UndoEntry) MemoDict
                                .undoStack().elementAt(0);
                        if (table.scrollPos < entry.heightDelta
                                + table.viewHeight) {
                            break;
                        }
                        if (table.scrollPos >= entry.heightDelta) {
                            table.scrollPos -= entry.heightDelta;
                        }
                        table.removeRows(0, entry.rowCount);
                        removed += entry.rowCount;
                        MemoDict.undoStack().removeElementAt(0);
                    }

                    if ((MemoDict.mode == 2 || MemoDict.mode == 3 || MemoDict.mode == 4)
                            && !ok) {
                        int idx2;
                        // Moves the selection back by the rows dropped from the top so it stays on
                        // the same entry. It never goes below the first row.
                        if ((idx2 = MemoDict.activeTable().selectedRow() - removed) < 0) {
                            idx2 = 0;
                        }
                        MemoDict.activeTable().setIndex(idx2);
                    }
                }

                // This stores the value of the selected row, or of the bottom row when nothing is
                // selected, as the section total or lastValue.
                if (MemoDict.mode == 4 && MemoDict.subMode4() == 4) {
                    final Section sec = (Section) MemoDict.sectionList()
                            .elementAt(MemoDict.sectionIndex());
                    int idx2 = MemoDict.activeTable().selectedRow();
                    if (idx2 < 0) {
                        idx2 = MemoDict.activeTable().bottomRow();
                    }
                    sec.total = MemoDict.activeTable().rowValue(idx2);
                } else if (MemoDict.mode == 3 && MemoDict.subMode3() == 4) {
                    int idx2 = MemoDict.activeTable().selectedRow();
                    if (idx2 < 0) {
                        idx2 = MemoDict.activeTable().bottomRow();
                    }
                    MemoDict.lastValue = MemoDict.activeTable().rowValue(idx2);
                }

                markDirty();

                // With no current owner, the busy flag is set. The next move that cannot scroll
                // then clears the state instead of acting.
                if (MemoDict.currentOwner(memoDict) == null) {
                    MemoDict.setBusy(true);
                    paused = true;
                }
            } else {
                if (MemoDict.isBusy()) {
                    memoDict.clearState();
                    MemoDict.setBusy(false);
                } else if (MemoDict.mode == 7) {
                    if (direction == 0) {
                        int nextIdx = MemoDict.dictFile().currentIndex;
                        int total = MemoDict.dictFile().entryCount;

                        if (MemoDict.isDictMore()) {
                            total = MemoDict.dictFile().getEntryCount();
                        }

                        // This advances only while another entry exists. positionMark is reset to
                        // -1 so playback of the new entry does not resume at an old mark.
                        if (nextIdx + 1 < total) {
                            MemoDict.player().positionMark = -1L;
                            nextIdx++;

                            // Some files only need the index moved, while others load the page for
                            // the new entry first. The table is rebuilt in both cases.
                            if (MemoDict.dictFile().fileType == 'a'
                                    || !MemoDict.dictFile().flagTwo
                                    || MemoDict.dictFile().timeStamps != null) {
                                MemoDict.dictFile().currentIndex = nextIdx;
                            } else {
                                memoDict.loadPage(nextIdx);
                            }

                            MemoDict.currentTable = memoDict.createTable();
                            markDirty();
                        }
                    }
                } else if (direction == 0) {
                    // At the end of a subMode 4 list, the first forward press switches to the
                    // reverse side and records its value. Later presses fall through to
                    // handleKey(1).
                    if (((MemoDict.mode == 2 && MemoDict.subMode2() == 4)
                            || (MemoDict.mode == 3 && MemoDict.subMode3() == 4) || (MemoDict.mode == 4 && MemoDict
                            .subMode4() == 4))
                            && !MemoDict.isReverse()) {
                        MemoDict.setReverse(true);
                        MemoDict.currentTable = MemoDict.activeTable();
                        MemoDict.currentTable.moveDown();
                        markDirty();
                        paused = true;

                        if (MemoDict.mode == 4 && MemoDict.subMode4() == 4) {
                            final Section sec = (Section) MemoDict
                                    .sectionList().elementAt(
                                            MemoDict.sectionIndex());
                            sec.total = MemoDict.activeTable().rowValue(
                                    MemoDict.activeTable().selectedRow());
                        } else if (MemoDict.mode == 3 && MemoDict.subMode3() == 4) {
                            MemoDict.lastValue = MemoDict.activeTable()
                                    .rowValue(
                                            MemoDict.activeTable()
                                                    .selectedRow());
                        }
                    } else {
                        handleKey(1);
                    }
                }
            }
        }
    }

    protected final void updatePlayback() {
        // Nothing is done while the app is not running or playState is 0.
        if (!MemoDict.isRunning() || MemoDict.playState == 0) {
            return;
        }

        MemoDict.tick();

        // Outside debug mode, the player is stopped while playing in stateMode 7, unless its state
        // is already 3.
        if (!KeyMap.debugMode && MemoDict.isPlaying()
                && MemoDict.stateMode() == 7 && (MemoDict.player() != null)) {
            System.out.println("STOP WARE!!!");

            if (MemoDict.player().state != 3) {
                System.out.println("DO STOP WARE!!!");
                MemoDict.player().stop();
            }
        }

        // A player in state 2 is left alone this tick.
        if (MemoDict.getPlayer(memoDict).state == 2) {
            return;
        }

        final byte playerState = MemoDict.getPlayer(memoDict).state;

        final int cmd;
        // Mode 1 always uses cmd 1. Otherwise cmd 1 is chosen when the reverse flag and orderD
        // together point that way.
        if (MemoDict.mode == 1) {
            cmd = 1;
        } else if ((MemoDict.isReverse() && MemoDict.orderD() == 0)
                || (!MemoDict.isReverse() && MemoDict.orderD() == 1)) {
            cmd = 1;
        } else if ((MemoDict.mode == 2 && MemoDict.subMode2() == 4)
                || (MemoDict.mode == 3 && MemoDict.subMode3() == 4)
                || (MemoDict.mode == 4 && MemoDict.subMode4() == 4)) {
            if (MemoDict.isReverse()) {
                cmd = 2;
            } else {
                cmd = 1;
            }
        } else if (MemoDict.isWaiting() && !MemoDict.isReverse()) {
            cmd = 1;
        } else {
            cmd = 2;
        }

        int selIdx;
        // In mode 1, 'D' files take their index from lastIndex rather than from the selection.
        if (MemoDict.mode == 1
                && MemoDict.getCurrentDict().fileType == 'D') {
            selIdx = MemoDict.lastIndex();
        } else {
            selIdx = memoDict.getSelectedIndex();
        }

        // Since cmd is only 1 or 2, this clears the selection when not waiting and the counter for
        // the chosen cmd is zero.
        if (((cmd != 1 || MemoDict.count1() == 0) && !MemoDict.isWaiting())
                && ((cmd != 2 || MemoDict.count2() == 0) && !MemoDict
                        .isWaiting())) {
            selIdx = -1;
        }

        // Volume 1 is the default. Only cmd 1 outside waiting uses the configured volume.
        byte vol = 1;
        if (cmd == 1 && !MemoDict.isWaiting()) {
            vol = MemoDict.volume();
        }

        MemoDict.setLocked(false);

        if (MemoDict.repeat() != 0 && cmd == 1 && MemoDict.mode != 1) {
            // Loads the entry at selIdx first so that currentText matches the selected word before
            // it is played.
            if (MemoDict.mode == 2 && MemoDict.subMode2() == 4
                    && MemoDict.isReverse()) {
                MemoDict.wordDict.currentIndex = selIdx;
                MemoDict.wordDict.loadEntry(selIdx);
            }

            String text;
            if (MemoDict.mode == 4) {
                text = MemoDict.labels.text;
            } else {
                text = MemoDict.wordDict.currentText;
            }

            MemoDict.getPlayer(memoDict).playText(text, selIdx, vol);
        } else {
            // An index of -1 means nothing is played.
            if (selIdx != -1) {
                MemoDict.getPlayer(memoDict).playIndex(selIdx, cmd, vol);
            }
        }
    }

}
