/*
 * Runnable that, when run, calls refreshView on the midlet that MainScreen.midletOf returns for
 * the held screen.
 */
package com.evnetor.memodict;

final class UpdateViewTask implements Runnable {
    UpdateViewTask(MainScreen mainscreen) {
        owner = mainscreen;
    }

    public final void run() {
        MainScreen.midletOf(owner).refreshView();
    }

    private final MainScreen owner;
}
