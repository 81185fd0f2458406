/*
 * Runnable that passes the held text unchanged to navigate on the screen's midlet. Unlike the path
 * tasks, it adds no trailing slash.
 */
package com.evnetor.memodict;

final class SendTextTask implements Runnable {
    SendTextTask(MainScreen mainscreen, String s) {
        owner = mainscreen;
        text = s;
    }

    public final void run() {
    	MainScreen.midletOf(owner).navigate(text);
    }

    private final MainScreen owner;
    private final String text;
}
