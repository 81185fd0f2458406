package com.evnetor.memodict;

/**
 * Lists the file-system roots in the browser, to choose the data folder.
 */
final class OpenRootTask implements Runnable {
    OpenRootTask(MainScreen mainscreen) {
        owner = mainscreen;
    }

    public final void run() {
        // Only the owner is kept; what the view shows is decided by refreshView.
        MainScreen.midletOf(owner).refreshView();
    }

    private final MainScreen owner;
}
