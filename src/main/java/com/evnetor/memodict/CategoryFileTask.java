package com.evnetor.memodict;

/**
 * Opens the browser at the last browse folder, to import a word book file.
 */
final class CategoryFileTask implements Runnable {
    CategoryFileTask(MainScreen mainscreen) {
        owner = mainscreen;
    }

    public final void run() {
        // The view is refreshed only after openBrowser returns, on the same thread.
        MemoDict.openBrowser(MainScreen.midletOf(owner), MemoDict.browsePath);
        MainScreen.midletOf(owner).refreshView();
    }

    private final MainScreen owner;
}
