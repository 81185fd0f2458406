package com.evnetor.memodict;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

// Main canvas of the dictionary; also runs as a thread.
public final class MainScreen extends Canvas implements Runnable {
    private long lastEventTime;
    int width;
    int height;
    private boolean paused;
    private final MemoDict memoDict;

    /**
     * Handles a navigation key under the canvas lock. Key 2 steps back; keys 1 and 3 step forward,
     * and key 3 also closes a busy selection. The screen is rebuilt at the end only when no action
     * was started.
     */
    protected final synchronized void handleKey(int key) {
        boolean actionPending = false;

        // In mode 3 every key is ignored once pendingCount has fallen to zero or below.
        if (MemoDict.mode == 3 && MemoDict.pendingCount <= 0) {
            return;
        }

        int entryIndex;
        if (MemoDict.mode == 4 && MemoDict.getSubMode() == 2) {
            // Step through the entries of the current section.
            Section section = (Section) MemoDict.getSections().elementAt(MemoDict.getSectionIndex());
            // A section with an index of zero has no entries, so return before elementAt reads an
            // empty vector.
            if (section.index == 0) {
                return;
            }
            // Paging wraps at both ends. With index 5, going back from page 0 gives page 4, and
            // going forward from page 4 gives page 0. Keys other than 1 and 2 advance only while
            // not busy.
            if (key == 2) {
                if (section.pageIndex > 0) {
                    section.pageIndex--;
                } else {
                    section.pageIndex = section.index - 1;
                }
            } else if (key == 1 || !MemoDict.isBusy()) {
                if (section.pageIndex + 1 < section.index) {
                    section.pageIndex++;
                } else {
                    section.pageIndex = 0;
                }
            }
            String title = (String) section.entries.elementAt(section.pageIndex);
            entryIndex = memoDict.lookupWordIndex(title);
        } else if (MemoDict.mode == 1) {
            entryIndex = MemoDict.getCurrentFile().currentIndex;
        } else {
            entryIndex = MemoDict.detailFile.currentIndex;
        }

        // A busy key 3 outside mode 1 ends selecting and resets the page offset. It starts an
        // action only if a selection exists and at least one count for the current mode is
        // non-zero.
        if (MemoDict.mode != 1 && MemoDict.isBusy() && key == 3) {
            MemoDict.setSelecting(false);
            MemoDict.setPageOffset(0);
            if (!MemoDict.hasSelection() || (MemoDict.getBookmarkCount() == 0
                    && MemoDict.getFavoriteCount() == 0
                    && MemoDict.getNoteCount() == 0
                    && MemoDict.getTagCount() == 0
                    && MemoDict.getLabelCount() == 0
                    && (MemoDict.mode != 2 || MemoDict.getRecentCount() == 0)
                    && (MemoDict.mode != 3 || MemoDict.getExtraCount() == 0)
                    && !(MemoDict.mode == 4 && MemoDict.getSubMode() == 2 && MemoDict.getSubCount() != 0))) {
                MemoDict.setStatusText("");
            } else {
                actionPending = true;
                memoDict.startAction(0);
            }
        } else {
            boolean canMove = false;

            if (MemoDict.mode != 1 || MemoDict.hasOverlay()) {
                if (MemoDict.mode != 4) {
                    if (key == 1 || key == 3) {
                        canMove = memoDict.hasNext();
                    } else if (key == 2) {
                        canMove = memoDict.hasPrevious();
                    }
                }
            } else {
                if (key == 2) {
                    if (MemoDict.isAltView()) {
                        MemoDict.getTextTable().activate();
                    } else {
                        MemoDict.moveBack(memoDict);
                    }
                } else {
                    if (MemoDict.isAltView()) {
                        MemoDict.getTextTable().activateNext();
                    } else {
                        MemoDict.moveForward(memoDict);
                    }
                }

                int nextEntry;
                if (MemoDict.isAltView()) {
                    nextEntry = MemoDict.getTextTable().toItem(MemoDict.getTextTable().getSelectedIndex());
                } else {
                    nextEntry = MemoDict.getNoteTable().toItem(MemoDict.getNoteTable().getSelectedIndex());
                }
                DictFile file = MemoDict.getCurrentFile();
                // The index is stored on the file before the entry is loaded.
                file.currentIndex = nextEntry;
                MemoDict.getCurrentFile().loadEntry(nextEntry);
            }

            if (canMove) {
                if (MemoDict.mode == 2 && MemoDict.getModeSub1() == 1) {
                    memoDict.clearSelection();
                    MemoDict.setModeSub1(0);
                } else if (MemoDict.mode == 3 && MemoDict.getModeSub2() == 1) {
                    memoDict.clearSelection();
                    MemoDict.setModeSub2(0);
                }
            } else {
                if (key == 3 && MemoDict.mode == 3) {
                    // This clears bit 0x80. If the low three bits are then 0 or 5 or more, only
                    // those three bits are kept. For example, 0x8D becomes 0x0D, whose low bits
                    // are 5, so it ends as 5.
                    MemoDict.flags[MemoDict.cursorIndex] &= 0x7f;
                    if ((MemoDict.flags[MemoDict.cursorIndex] & 7) == 0
                            || (MemoDict.flags[MemoDict.cursorIndex] & 7) >= 5) {
                        MemoDict.flags[MemoDict.cursorIndex] &= 7;
                    }
                    // When the last pending item is consumed, the count is clamped to zero and the
                    // screen is rebuilt. The return skips the selection logic below.
                    if (--MemoDict.pendingCount <= 0) {
                        MemoDict.pendingCount = 0;
                        MemoDict.activeTable = buildScreen();
                        markDirty();
                        return;
                    }
                }

                if (MemoDict.mode != 1) {
                    MemoDict.setSelecting(true);
                }
                MemoDict.setUpdating(true);
                if (MemoDict.mode == 3) {
                    MemoDict.cursorIndex = MemoDict.detailFile.currentIndex;
                }

                if (!MemoDict.hasSelection()) {
                    MemoDict.setStatusText("");
                } else if ((MemoDict.mode == 1 && MemoDict.getCurrentFile().fileType == 'J')
                        || ((MemoDict.mode == 2 || MemoDict.mode == 3
                        || (MemoDict.mode == 4 && MemoDict.getSubMode() == 2 && entryIndex >= 0))
                        && (MemoDict.getFavoriteCount() != 0
                        || MemoDict.getBookmarkCount() != 0
                        || MemoDict.getNoteCount() != 0))) {
                    actionPending = true;
                    memoDict.startAction(0);
                } else {
                    MemoDict.setStatusText("");
                }
            }
        }

        // startAction(0) was not called, so the screen is redrawn here.
        if (!actionPending) {
            if (MemoDict.mode == 1 && MemoDict.getCurrentFile().fileType == 'D') {
                memoDict.deleteEntry();
            }
            MemoDict.activeTable = buildScreen();
            markDirty();
            updatePlayback();
        }
    }

    /**
     * Moves a list or line view by one page for action 0, and by one item otherwise. It loads
     * earlier entries on demand and trims rows that have scrolled far out of view.
     */
    protected final void handleSelect(int action) {
        updateBounds();
        if (MemoDict.mode == 1 && MemoDict.hasOverlay() && MemoDict.activeTable == MemoDict.getNoteTable()) {
            if (action == 0) {
                MemoDict.moveBack(memoDict);
            } else {
                MemoDict.moveToEnd(memoDict);
            }
            markDirty();
            paused = true;
            return;
        }

        // Outside modes 1, 2, 3, 4 with sub-mode 2, and 7, selection only deactivates the active
        // table.
        if (MemoDict.mode != 1 && MemoDict.mode != 2 && MemoDict.mode != 3
                && !(MemoDict.mode == 4 && MemoDict.getSubMode() == 2)
                && MemoDict.mode != 7) {
            if (MemoDict.activeTable != null) {
                MemoDict.activeTable.deactivate();
                markDirty();
                paused = true;
            }
            return;
        }

        boolean actionPending = false;
        TableContext table = null;
        boolean fromSelection = false;
        boolean incremental = false;

        int savedIndex;
        // A negative selected index means nothing is selected. The fallback index is used instead,
        // and this is noted in fromSelection.
        if ((savedIndex = MemoDict.activeTable.getSelectedIndex()) < 0) {
            savedIndex = MemoDict.activeTable.getFallbackIndex();
            fromSelection = true;
        }

        if (MemoDict.mode == 7) {
            if (MemoDict.hasNextTable()) {
                actionPending = true;
                table = MemoDict.getOtherTable();
                incremental = true;
            }
        } else if ((MemoDict.mode == 2 && MemoDict.getModeSub1() == 4)
                || (MemoDict.mode == 3 && MemoDict.getModeSub2() == 4)
                || (MemoDict.mode == 4 && MemoDict.getModeSub3() == 4)) {
            // An empty list has nothing to page, so it returns before any state changes.
            if (MemoDict.activeTable.items.size() == 0) {
                return;
            }
            actionPending = true;
            table = MemoDict.getListTable();
            // Earlier entries are loaded when the fallback index was used, when stepping by item,
            // or when the selection is at or above the first row.
            incremental = fromSelection || action != 0 || savedIndex <= 0;
        }

        if (actionPending && incremental) {
            int step = action == 0 ? table.limit : table.itemHeight;
            int pageTop = table.scrollPos;
            Vector entries = null;
            int firstIndex = 0;
            if (MemoDict.mode == 7) {
                firstIndex = MemoDict.getWordFile().getFirstIndex();
            } else if (MemoDict.mode == 4) {
                Section section = (Section) MemoDict.getSections().elementAt(MemoDict.getSectionIndex());
                entries = section.entries;
            }
            // Element 0 of the undo stack holds the earliest loaded index, so the stack must not
            // be empty here.
            int pageIndex = ((UndoEntry) MemoDict.getUndoStack().elementAt(0)).index;
            int baseIndex = 0;
            if (MemoDict.mode == 2 || MemoDict.mode == 3 || MemoDict.mode == 4) {
                baseIndex = MemoDict.getListTable().getSelectedIndex();
            }

            int step2 = 0;
            // Add earlier entries above the current ones.
            while (pageIndex > firstIndex && table.scrollPos - pageTop < step - table.scrollOffset) {
                int oldScroll = table.scrollPos;
                int oldCount = table.items.size();
                pageIndex--;

                if (MemoDict.mode == 7) {
                    MemoDict.getWordFile().currentIndex = pageIndex;
                    MemoDict.getWordFile().loadLineFields(pageIndex);
                    if (MemoDict.getWordFile().translatedLine != null && MemoDict.getWordFile().isTimed) {
                        table.appendText(MemoDict.getWordFile().translatedLine, memoDict.colors[13]);
                    }
                    if (MemoDict.getWordFile().originalLine != null && MemoDict.getWordFile().isReady) {
                        if (MemoDict.isLeadingChar(pageIndex)) {
                            table.appendText(MemoDict.getWordFile().originalLine, memoDict.colors[2]);
                        } else {
                            table.appendText(MemoDict.getWordFile().originalLine, memoDict.colors[12]);
                        }
                    }
                    if (MemoDict.getWordFile().originalText != null) {
                        table.appendText(MemoDict.getWordFile().originalText, memoDict.colors[5]);
                    }
                } else if (MemoDict.mode == 2) {
                    short wordId = MemoDict.wordIndex.entries[pageIndex];
                    if ((MemoDict.flags[wordId] & 7) >= 5 && MemoDict.filterMode != 0) {
                        // The continue skips the undo record below. pageIndex has already been
                        // decremented, so the loop still moves on.
                        continue;
                    }
                    memoDict.markWord(wordId);
                    if (MemoDict.getWordMode() == 0) {
                        MemoDict.getListTable().addMatch(MemoDict.wordKeys.keyPrimary, pageIndex);
                    } else {
                        MemoDict.getListTable().addMatch(MemoDict.wordKeys.keyAlt, pageIndex);
                    }
                    step2++;
                } else if (MemoDict.mode == 3) {
                    if ((MemoDict.flags[pageIndex] & 0x80) == 0) {
                        continue;
                    }
                    MemoDict.detailFile.currentIndex = pageIndex;
                    MemoDict.detailFile.loadEntry(pageIndex);
                    if (MemoDict.getTextMode() == 0) {
                        MemoDict.getListTable().addMatch(MemoDict.detailFile.currentText, pageIndex);
                    } else {
                        MemoDict.getListTable().addMatch(MemoDict.detailFile.currentDetail, pageIndex);
                    }
                    step2++;
                } else if (MemoDict.mode == 4) {
                    String title = (String) entries.elementAt(pageIndex);
                    memoDict.lookupWordIndex(title);
                    if (MemoDict.getNoteMode() == 0) {
                        MemoDict.getListTable().addMatch(MemoDict.wordKeys.keyPrimary, pageIndex);
                    } else {
                        MemoDict.getListTable().addMatch(MemoDict.wordKeys.keyAlt, pageIndex);
                    }
                    step2++;
                }

                // Each record holds the index, the rows it added and the scroll height it added.
                // It is inserted at the front so that element 0 stays the earliest entry.
                MemoDict.getUndoStack().insertElementAt(new UndoEntry(pageIndex, table.items.size() - oldCount,
                        table.scrollPos - oldScroll), 0);
            }

            if (MemoDict.mode == 7) {
                // The height gained by prepending is added to scrollOffset.
                table.scrollOffset += table.scrollPos - pageTop;
            } else if (MemoDict.mode == 2 || MemoDict.mode == 3 || MemoDict.mode == 4) {
                if (!fromSelection) {
                    // The selection moves down by the number of rows added above it. For example,
                    // base 3 plus 2 added rows gives 5. A base of -1 with no rows added is clamped
                    // to 0.
                    int newIndex = baseIndex + step2;
                    if (newIndex < 0) {
                        newIndex = 0;
                    }
                    int finalIndex = newIndex;
                    MemoDict.getListTable().setSelection(finalIndex);
                }
            }
        }

        boolean hasRemaining = false;
        // Remaining content exists if the table is scrolled, or if it has more rows and either a
        // fallback was used or an index was saved.
        if (!MemoDict.activeTable.hasMore) {
            if (MemoDict.activeTable.scrollOffset > 0) {
                hasRemaining = true;
            }
        } else if (fromSelection) {
            hasRemaining = true;
        } else if (MemoDict.activeTable.scrollOffset > 0 || savedIndex >= 0) {
            hasRemaining = true;
        }

        if (hasRemaining) {
            if (action == 0) {
                if (fromSelection) {
                    MemoDict.activeTable.activateFirst();
                } else {
                    MemoDict.activeTable.activate();
                }
            } else {
                MemoDict.activeTable.deactivate();
            }

            if (actionPending) {
                // Rows recorded at the end of the undo stack are dropped while they lie beyond
                // scrollOffset plus two item heights. Each pass needs a last entry on the stack.
                while (true) {
                    UndoEntry undo = (UndoEntry) MemoDict.getUndoStack().elementAt(MemoDict.getUndoStack().size() - 1);
                    if (table.scrollOffset + table.itemHeight + table.itemHeight > table.scrollPos - undo.offset) {
                        break;
                    }
                    table.shiftBy(-1, undo.count);
                    MemoDict.getUndoStack().removeElementAt(MemoDict.getUndoStack().size() - 1);
                }
            }

            // After the move, the section page or cursor is synced to the item under the list
            // selection.
            if (MemoDict.mode == 4 && MemoDict.getModeSub3() == 4) {
                Section section = (Section) MemoDict.getSections().elementAt(MemoDict.getSectionIndex());
                int mapped;
                if ((mapped = MemoDict.getListTable().getSelectedIndex()) < 0) {
                    mapped = MemoDict.getListTable().getFallbackIndex();
                }
                section.pageIndex = MemoDict.getListTable().toItem(mapped);
            } else if (MemoDict.mode == 3 && MemoDict.getModeSub2() == 4) {
                int mapped;
                if ((mapped = MemoDict.getListTable().getSelectedIndex()) < 0) {
                    mapped = MemoDict.getListTable().getFallbackIndex();
                }
                MemoDict.cursorIndex = MemoDict.getListTable().toItem(mapped);
            }

            markDirty();
            // When findTable returns null, the pending state is set and the canvas pauses.
            if (MemoDict.findTable(memoDict) == null) {
                MemoDict.setPendingState(true);
                paused = true;
            }
        } else if (MemoDict.hasPendingChanges()) {
            memoDict.clearSelection();
            MemoDict.setPendingState(false);
        } else if (MemoDict.mode == 7) {
            if (!MemoDict.hasNextTable()) {
                int lineIndex = MemoDict.getWordFile().currentIndex;
                // Moving back stops at line 0. lastTime is set to -1 before the index changes.
                if (action == 0 && lineIndex > 0) {
                    MemoDict.getPlayTask().lastTime = -1L;
                    lineIndex--;
                    // seekTo is used only for non-'a' files that have content and no timestamps.
                    // Otherwise only the index moves.
                    if (MemoDict.getWordFile().fileType != 'a'
                            && MemoDict.getWordFile().hasContent
                            && MemoDict.getWordFile().timeStamps == null) {
                        memoDict.seekTo(lineIndex);
                    } else {
                        MemoDict.getWordFile().currentIndex = lineIndex;
                    }
                    MemoDict.activeTable = memoDict.getActiveTable();
                    markDirty();
                }
            }
        } else if (action == 0) {
            if (((MemoDict.mode == 2 && MemoDict.getModeSub1() == 4)
                    || (MemoDict.mode == 3 && MemoDict.getModeSub2() == 4)
                    || (MemoDict.mode == 4 && MemoDict.getModeSub3() == 4)) && !MemoDict.isBusy()) {
                MemoDict.setSelecting(true);
                MemoDict.activeTable = MemoDict.getListTable();
                MemoDict.activeTable.activate();
                markDirty();
                paused = true;
                if (MemoDict.mode == 4 && MemoDict.getModeSub3() == 4) {
                    Section section = (Section) MemoDict.getSections().elementAt(MemoDict.getSectionIndex());
                    int mapped;
                    if ((mapped = MemoDict.getListTable().getSelectedIndex()) < 0) {
                        mapped = MemoDict.getListTable().getFallbackIndex();
                    }
                    section.pageIndex = MemoDict.getListTable().toItem(mapped);
                } else if (MemoDict.mode == 3 && MemoDict.getModeSub2() == 4) {
                    int mapped;
                    if ((mapped = MemoDict.getListTable().getSelectedIndex()) < 0) {
                        mapped = MemoDict.getListTable().getFallbackIndex();
                    }
                    MemoDict.cursorIndex = MemoDict.getListTable().toItem(mapped);
                }
            } else {
                // With no list to enter, selection acts like the back key.
                handleKey(2);
            }
        }
    }
}
