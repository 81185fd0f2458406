/*
 * Runnable that reloads the word for the current input through MemoDict.loadWord, passing the held
 * owner.
 */
package com.evnetor.memodict;

final class RefreshTask implements Runnable {
    RefreshTask(MemoDict memoDict) {
        owner = memoDict;
    }

    public final void run() {
        MemoDict.loadWord(owner, MemoDict.currentInput());
    }

    private final MemoDict owner;
}
