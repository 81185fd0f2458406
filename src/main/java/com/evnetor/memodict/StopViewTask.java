package com.evnetor.memodict;

/**
 * Closes the store's current view.
 */
final class StopViewTask implements Runnable {
    StopViewTask(MainScreen mainscreen) {
        owner = mainscreen;
    }

    public final void run() {
    	MainScreen.storeOf(owner).closeView();
    }

    private final MainScreen owner;
}
