/*
 * Runnable that applies a pending selection. If the active file is D-type, it releases that file
 * before selectIndex switches to the pending index. With no pending view, it loads the target
 * index into the list view, clears the dirty flag, shows the list and repaints. Otherwise it opens
 * the pending view at (0, 0).
 */
package com.evnetor.memodict;

final class ConfirmTask implements Runnable {
    ConfirmTask(MemoDict memoDict) {
        owner = memoDict;
    }

    public final void run() {
        if (MemoDict.activeFile().fileType == 'D')
            MemoDict.activeFile().release();
        MemoDict.selectIndex(MemoDict.pendingIndex());
        if (MemoDict.pendingView() == null) {
            // entryCount is read after selectIndex has run. When targetIndex is negative or not
            // below that count, setPosition(0) is called before loadIndex reads targetIndex.
            if (MemoDict.targetIndex() < 0 || MemoDict.targetIndex() >= MemoDict.activeFile().entryCount)
            	MemoDict.setPosition(0);
            MemoDict.loadIndex(owner, MemoDict.targetIndex());
            MemoDict.currentTable = MemoDict.listView();
            MemoDict.setDirty(false);
            MemoDict.setListShown(true);
            // refreshMain is skipped while loading is in progress, but the repaint below always
            // runs.
            if (!MemoDict.isLoading())
                owner.refreshMain();
            MemoDict.screen.repaint();
        } else {
            owner.open(MemoDict.pendingView(), 0, 0);
        }
    }

    private final MemoDict owner;
}
