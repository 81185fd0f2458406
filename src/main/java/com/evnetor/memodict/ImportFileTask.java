/*
 * Runnable that imports a named file into the directory formed by rootPath followed by dataPath.
 * It reports the outcome as a message, then switches back to the default view and repaints the
 * screen.
 */
package com.evnetor.memodict;

final class ImportFileTask implements Runnable {
    ImportFileTask(MainScreen mainscreen, String s) {
        owner = mainscreen;
        filename = s;
    }

    public final void run() {
        // A return of 0 from importFile selects the first message and any other return selects the
        // second. Both messages include the filename.
        if (MainScreen.midletOf(owner).importFile(
                (new StringBuffer()).append(MemoDict.rootPath).append(MemoDict.dataPath(MainScreen.midletOf(owner)))
                        .toString(), filename) == 0) {
            MemoDict.showMessage((new StringBuffer()).append("\u5BFC\u5165")
                    .append(filename).append(" \u6210\u529F!").toString());
        } else {
            MemoDict.showMessage((new StringBuffer()).append("\u5BFC\u5165")
                    .append(filename).append(" \u5931\u8D25!").toString());
        }
        MemoDict.currentTable = MemoDict.defaultView();
        owner.repaint();
    }

    private final MainScreen owner;
    private final String filename;
}
