/*
 * Runs later as a task that hands the stored name, with a slash appended, to the navigate method
 * of the owner's midlet.
 */
package com.evnetor.memodict;

/**
 * Opens the chosen folder in the browser.
 */
final class OpenDataFileTask implements Runnable {
    OpenDataFileTask(MainScreen mainscreen, String s) {
        owner = mainscreen;
        name = s;
    }

    public final void run() {
        // For example, a stored name "notes" reaches navigate as "notes/".
        MainScreen.midletOf(owner).navigate(name + "/");
    }

    private final MainScreen owner;
    private final String name;
}
