/*
 * Runnable that, when run, calls closeView on the midlet that MainScreen.midletOf returns for the
 * held screen.
 */
package com.evnetor.memodict;

final class StopViewTask implements Runnable {
    StopViewTask(MainScreen mainscreen) {
        owner = mainscreen;
    }

    public final void run() {
    	MainScreen.midletOf(owner).closeView();
    }

    private final MainScreen owner;
}
