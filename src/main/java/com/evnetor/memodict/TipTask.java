/*
 * Runnable that refreshes the tip and highlight for the current entry, then rebuilds the screen.
 * It runs between resetTip and finishTip, and finishTip runs even after an exception. The tip text
 * is reloaded only when the entry index changes. The highlight is recomputed from a D-type file's
 * detail when the mode has entries. The task then rebuilds the table, restores the scroll offset
 * and may start playback. Errors are logged under "dtip".
 */
package com.evnetor.memodict;

final class TipTask implements Runnable {

    /**
     * A non-zero scroll offset is applied to textView after the rebuild.
     */
    TipTask(MemoDict memoDict, int scrollOffset) {
        owner = memoDict;
        baseScrollTop = scrollOffset;
    }

    public final void run() {
        MemoDict.resetTip();
        try {
            int tipIndex = owner.readEntryIndex();
            // The text is reloaded when no tip is set yet (a negative index) or the index differs.
            // It is cleared before entryText is fetched.
            if (MemoDict.tipIndex() < 0 || MemoDict.tipIndex() != tipIndex) {
            	MemoDict.setTipText("");
                MemoDict.setTipIndex(tipIndex);
                MemoDict.setTipText(MemoDict.entryText(tipIndex));
            }
            // only refresh the highlight when the current mode has entries to show
            if (MemoDict.mode == 2 && MemoDict.searchCount() != 0
                    || MemoDict.mode == 3 && MemoDict.listCount() != 0
                    || MemoDict.mode == 4 && MemoDict.listType() == 2 && MemoDict.listSize() != 0) {
                // The highlight is cleared first, so it stays empty unless a D-type file yields an
                // exact match below.
                MemoDict.setHighlight("");
                // With a pending index and a J-type file, that index is selected. If the
                // dictionary is then the active file, its detail is reset to 0.
                if (MemoDict.pendingIndex() != 0 && MemoDict.activeFile().fileType == 'J') {
                	MemoDict.selectIndex(MemoDict.pendingIndex());
                    if (MemoDict.activeFile() == MemoDict.dictionary)
                    	MemoDict.resetDetail(0);
                }
                if (MemoDict.activeFile().fileType == 'D') {
                    String s1 = "";
                    // Mode 4 looks up the current word's spelling, and other modes look up the
                    // dictionary's current text.
                    if (MemoDict.mode == 4)
                        s1 = MemoDict.currentWord.spelling;
                    else
                        s1 = MemoDict.dictionary.currentText;
                    int j = MemoDict.activeFile().lookupWord(s1);
                    MemoDict.activeFile().currentIndex = j;
                    MemoDict.activeFile().loadEntry(j);
                    // Only an equal spelling, ignoring case, sets the highlight to the entry's
                    // detail. For example, "run" matches "Run" but not "runner".
                    if (s1.toLowerCase().compareTo(MemoDict.activeFile().currentText.toLowerCase()) == 0)
                    	MemoDict.setHighlight(MemoDict.activeFile().currentDetail);
                }
            }
            
            MemoDict.currentTable = MemoDict.screen.buildScreen();
            if (baseScrollTop != 0)
                MemoDict.textView().scrollY = baseScrollTop;
            if (MemoDict.wordPickOn())
                MemoDict.screen.navigate(0);
            MemoDict.screen.markDirty();
            // In mode 1, playback also needs example data, while other modes need only auto
            // enabled and a non-zero autoMode.
            if (MemoDict.isAutoEnabled() && MemoDict.autoMode != 0
                    && (MemoDict.mode != 1 || MemoDict.hasExampleData()))
                MemoDict.screen.updatePlayback();
        } catch (Exception e) {
            MemoDict.logError("dtip", e);
        }
        // This runs after both normal completion and a caught exception.
        MemoDict.finishTip();
    }

    private final MemoDict owner;
    private final int baseScrollTop;
}
