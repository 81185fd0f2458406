package com.evnetor.memodict;

/**
 * Opens the browser at the last browse folder, to import a word book file.
 */
final class CategoryFileTask implements Runnable {
    CategoryFileTask(MainScreen mainscreen) {
        owner = mainscreen;
    }

    public final void run() {
        MemoDict.openBrowser(MainScreen.storeOf(owner), MemoDict.browsePath);
        MainScreen.storeOf(owner).refreshView();
    }

    private final MainScreen owner;
}
