/*
 * Runnable that calls navigate on the screen's midlet with the held path plus a trailing slash.
 * For example, "docs" becomes "docs/".
 */
package com.evnetor.memodict;

final class OpenPathTask implements Runnable {
    OpenPathTask(MainScreen mainscreen, String s) {
        owner = mainscreen;
        path = s;
    }

    public final void run() {
    	// No check is made for an existing trailing slash, so one is always added.
    	MainScreen.midletOf(owner).navigate((new StringBuffer()).append(path).append("/").toString());
    }

    private final MainScreen owner;
    private final String path;
}
