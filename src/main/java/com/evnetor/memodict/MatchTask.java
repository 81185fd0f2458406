/*
 * Runnable that looks up the current input in the active file and shows the result. If the found
 * entry equals the input ignoring case, it shows the entry's text view. Otherwise it shows the
 * word list with the pan point at the centre of the selected cell. When compareResult is positive,
 * it first requires matching first letters, falling back to lastIndex if they differ; when they
 * match it pushes a history entry and sets mode 1. It ends by possibly refreshing the main screen,
 * navigating for word picking and repainting.
 */
package com.evnetor.memodict;

final class MatchTask implements Runnable {

    /**
     * A cmpResult above zero enables the first-letter check, the history push and updateWord. A
     * non-zero scroll value becomes the text view's scrollY.
     */
    MatchTask(MemoDict memoDict, int cmpResult, String s, int i)
    {
        owner = memoDict;
        compareResult = cmpResult;
        compareText = s;
        textScroll = i;
    }

    public final void run() {
    	// The lookupWord index is loaded here and later passed to setPosition before loadIndex
    	// reads targetIndex.
    	int k = MemoDict.activeFile().lookupWord(MemoDict.currentInput());
        MemoDict.activeFile().currentIndex = k;
        MemoDict.activeFile().loadEntry(k);
        if (compareResult > 0) {
            // First letters are compared case-insensitively. On a mismatch, the entry at lastIndex
            // is reloaded and the task returns after a repaint, skipping everything below.
            if (Character.toLowerCase(MemoDict.currentInput().charAt(0)) != Character
                    .toLowerCase(MemoDict.activeFile().currentText.charAt(0))) {
                MemoDict.activeFile().currentIndex = MemoDict.lastIndex();
                MemoDict.activeFile().loadEntry(MemoDict.lastIndex());
                MemoDict.screen.repaint();
                return;
            }
            MemoDict.mode = 1;
            // The entry captures the current table's scrollY before any view switch below changes
            // currentTable.
            MemoDict.historyStack().addElement(new HistoryEntry(
                            compareText, MemoDict.savedWordIndex(), MemoDict.savedTop(),
                            MemoDict.pendingIndex(), MemoDict.currentTable.scrollY));
            // Both pan coordinates take half the screen width; for example, a width of 240 gives
            // (120, 120).
            MemoDict.setPanX(MemoDict.screenWidth() >> 1);
            MemoDict.setPanY(MemoDict.screenWidth() >> 1);
        }
        MemoDict.setPosition(k);
        MemoDict.loadIndex(owner, MemoDict.targetIndex());
        MemoDict.activeFile().currentIndex = MemoDict.targetIndex();
        MemoDict.activeFile().loadEntry(MemoDict.targetIndex());
        MemoDict.setChanged(false);
        MemoDict.setSelecting(false);
        // An equality test ignoring case means input "Apple" against entry "apple" takes the
        // text-view branch.
        if (MemoDict.currentInput().toLowerCase()
                .compareTo(MemoDict.activeFile().currentText.toLowerCase()) == 0) {
            if (compareResult > 0)
            	MemoDict.updateWord(owner, MemoDict.activeFile().currentText);
            MemoDict.setListShown(false);
            // For a linked J-type file, moveTo(textScroll) ends the task here, so neither the
            // final refresh nor the repaint runs.
            if(MemoDict.isLinked() && (MemoDict.activeFile().fileType == 'J')) {
                owner.moveTo(textScroll);
                return;
            }
            if (MemoDict.activeFile().fileType == 'D')
            	MemoDict.applyDetail();
            MemoDict.currentTable = MemoDict.screen.buildScreen();
            // Playback updates only when auto is enabled, autoMode is non-zero and example data
            // exists.
            if (MemoDict.isAutoEnabled() && MemoDict.autoMode != 0 && MemoDict.hasExampleData())
                MemoDict.screen.updatePlayback();
            // The offset is applied after buildScreen has produced the table and before
            // currentTable is pointed at textView.
            if (textScroll != 0)
                MemoDict.textView().scrollY = textScroll;
            MemoDict.currentTable = MemoDict.textView();
        } else {
            // no exact match: show the word list and point at the selected cell
        	MemoDict.setInput(new StringBuffer(MemoDict.currentInput()));
            MemoDict.setListShown(true);
            MemoDict.currentTable = MemoDict.listView();
            TableCell tablecell = (TableCell) MemoDict.listView().cells.elementAt(MemoDict
                            .listView().selectedIndex());
            MemoDict.screen.updateBounds();
            // This is the cell centre in screen coordinates; for example, originX 0, left 10,
            // width 40 and offsetX 0 give x = 30. The y coordinate also subtracts the list's
            // scrollY.
            int mousex = (MemoDict.listView().originX + tablecell.left + (tablecell.width >> 1))
                    - MemoDict.screen.offsetX;
            int mousey = (MemoDict.listView().originY + tablecell.top + (tablecell.height >> 1))
                    - MemoDict.listView().scrollY - MemoDict.screen.offsetY;
            MemoDict.setPanX(mousex);
            MemoDict.setPanY(mousey);
        }
        // The refresh needs both no load in progress and needsRefresh, while the repaint below
        // always runs.
        if (!MemoDict.isLoading() && MemoDict.needsRefresh())
            owner.refreshMain();
        if (MemoDict.wordPickOn())
            MemoDict.screen.navigate(0);
        MemoDict.screen.repaint();
    }

    private final int compareResult;
    private final String compareText;
    private final int textScroll;
    private final MemoDict owner;
}
