/*
 * Runnable that scans dictionary entries from a start index to the end of a range. It matches each
 * entry's original and translated text against a keyword and inserts highlighted hits into the
 * main screen. State is shared through MemoDict statics: searchState is 2 while running, 3 when
 * stopRequested halts the scan (saving the position and keyword for resuming), 4 when it completes
 * and 5 on an exception. Progress is counted in progressWidth units, and a redraw is requested
 * only when the unit changes. Afterwards the task clears progress and writes a status for states 4
 * and 5.
 */
package com.evnetor.memodict;

final class SearchTask implements Runnable {
    /**
     * A negative resume index starts at the beginning of the range.
     */
    SearchTask(MemoDict memoDict, int i, String s) {
        owner = memoDict;
        resumeIndex = i;
        searchKeyword = s;
    }

    public final void run() {
        MemoDict.stopRequested = false;
        MemoDict.searchState = 2;
        try {
            int rangeStart = 0;
            int rangeEnd = MemoDict.dictFile().entryCount;
            // With a range set, the scan covers getSplitIndex up to getEntryCount instead of 0 up
            // to entryCount.
            if (MemoDict.hasRange()) {
                rangeStart = MemoDict.dictFile().getSplitIndex();
                rangeEnd = MemoDict.dictFile().getEntryCount();
            }
            // stepSize is entries per progress unit, using integer division; for example, 1000
            // entries over a width of 200 gives 5.
            MemoDict.stepSize = (rangeEnd - rangeStart) / MemoDict.progressWidth();
            MemoDict.currentTable = MemoDict.mainScreen();
            MemoDict.screen.repaint();
            if (resumeIndex < 0)
                MemoDict.searchPosition = rangeStart;
            else //开始查询单词的位置
                MemoDict.searchPosition = resumeIndex;
            // When rangeEnd equals rangeStart, this division throws ArithmeticException, which the
            // outer catch turns into searchState 5. For example, resuming at 500 of a range 0 to
            // 1000 with width 200 gives progress 100.
            MemoDict
                    .setProgress((MemoDict.searchPosition - rangeStart) * MemoDict.progressWidth()
                            / (rangeEnd - rangeStart));
            for (int i = MemoDict.searchPosition; i < rangeEnd; i++) {
                // The stop test runs before entry i is loaded, so the saved searchPosition is the
                // first entry not yet examined.
                if (MemoDict.stopRequested) {
                    MemoDict.lastKeyword = searchKeyword;
                    MemoDict.searchPosition = i;
                    MemoDict.searchState = 3;
                    break;
                }
                // 1: progress changed, 7: a match was added to the list
                int redrawKind = 0;
                int k;
                // With width 200 over 1000 entries, the unit changes every 5 entries, so most
                // entries cause no progress redraw.
                if ((k = (i - rangeStart) * MemoDict.progressWidth() / (rangeEnd - rangeStart)) != MemoDict.lastProgress()) {
                    MemoDict.setProgress(k);
                    // The status line shows the running count only after the first match.
                    if (MemoDict.matchCount > 0 && MemoDict.mainScreen() != null)
                        MemoDict.mainScreen().showStatus((new StringBuffer())
                                .append("\u6B63\u5728\u641C\u7D22... ").append(MemoDict.matchCount)
                                .toString());
                    redrawKind = 1;
                }
                MemoDict.dictFile().loadLineFields(i);
                // The text matched is the original line when the file is ready, followed by the
                // translated line when shown. An entry with neither is skipped by the length test.
                String s = "";
                if (MemoDict.dictFile().isReady && MemoDict.dictFile().originalLine != null)
                    s = MemoDict.dictFile().originalLine;
                if (MemoDict.dictFile().showsTranslation && MemoDict.dictFile().translatedLine != null)
                    s = (new StringBuffer()).append(s).append(MemoDict.dictFile().translatedLine)
                            .toString();
                if (s.length() != 0 && MemoDict.matchText(owner, s, searchKeyword) >= 0) {
                    // Only the first 100 matches are inserted, each tagged with its entry index i,
                    // while matchCount keeps counting past 100.
                    if (MemoDict.matchCount < 100 && MemoDict.mainScreen() != null) {
                        MemoDict.mainScreen().insertText(MemoDict.buildHighlight(owner, s, searchKeyword),
                                i);
                        redrawKind = 7;
                    }
                    MemoDict.matchCount++;
                    // A stop seen here is taken at the next entry, so the match is counted and a
                    // later search resumes after it.
                    if (MemoDict.stopRequested)
                        continue;
                }
                // A match repaint (7) replaces a progress redraw (1) for the same entry, since
                // only one of them is issued.
                if (redrawKind == 1)
                    MainScreen.requestRedraw();
                else if (redrawKind == 7)
                    MemoDict.screen.repaint();
            }

            // Only a run still in state 2, meaning it was neither stopped nor failed, becomes
            // state 4.
            if (MemoDict.searchState == 2)
                MemoDict.searchState = 4;
        } catch (Exception _ex) {
            MemoDict.searchState = 5;
        }
        // Progress is reset to -1 for every outcome, including a stop or an error.
        MemoDict.setProgress(-1);
        try {
            // A stopped search (state 3) writes no status here. Any exception while updating the
            // screen is swallowed so the final repaint still runs.
            if (MemoDict.mainScreen() != null)
                if (MemoDict.searchState == 4) {
                    // With zero matches, both a status and a text line are added. Otherwise only
                    // the status, carrying the count, is set.
                    if (MemoDict.matchCount == 0) {
                        MemoDict.mainScreen().showStatus("\u641C\u7D22\u5B8C\u6210");
                        MemoDict.mainScreen().addText("\u672A\u627E\u5230\u5339\u914D\u9879");
                    } else
                        MemoDict.mainScreen().showStatus((new StringBuffer()).append("\u641C\u7D22\u5230 ")
                                .append(MemoDict.matchCount).append("\u9879").toString());
                    MemoDict.mainScreen().setProgress(MemoDict.progressPos(),
                            MemoDict.progressMax());
                } else if (MemoDict.searchState == 5) {
                    MemoDict.mainScreen().showStatus("\u641C\u7D22\u4E2D\u51FA\u73B0\u9519\u8BEF");
                    MemoDict.mainScreen().setProgress(MemoDict.progressPos(),
                            MemoDict.progressMax());
                }
        } catch (Exception _ex) {
        }
        MemoDict.screen.repaint();
    }

    private final MemoDict owner;
    private final int resumeIndex;
    private final String searchKeyword;
}
