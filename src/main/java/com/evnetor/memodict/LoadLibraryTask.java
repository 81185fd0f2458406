package com.evnetor.memodict;

/**
 * Lists the browse folder, to open a word library.
 */
final class LoadLibraryTask implements Runnable {
    LoadLibraryTask(MainScreen mainscreen) {
        owner = mainscreen;
    }

    public final void run() {
        MainScreen.midletOf(owner).refreshView();
    }

    private final MainScreen owner;
}
