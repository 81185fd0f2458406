package com.evnetor.memodict;

/**
 * Exports the selected word book to a text file in the data folder and reports the result.
 */
final class SectionFileTask implements Runnable {
    SectionFileTask(MainScreen mainscreen) {
        owner = mainscreen;
    }

    public final void run() {
        Section section = (Section) MemoDict.categories().elementAt(MemoDict.categoryIndex());
        String file = section.title + ".txt";
        // The file is named after the section title; exportFile returning 0 means success,
        // anything else failure.
        if (MainScreen.midletOf(owner).exportFile(MemoDict.dataPath() + file, section) == 0) {
            MemoDict.showMessage("\u5BFC\u51FA" + file + " \u6210\u529F!");
        } else {
            MemoDict.showMessage("\u5BFC\u51FA" + file + " \u5931\u8D25!");
        }
        owner.repaint();
    }

    private final MainScreen owner;
}
