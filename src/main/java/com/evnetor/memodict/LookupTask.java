/*
 * Captures a word and, when run, passes it to the owner's dictionary lookupWord.
 */
package com.evnetor.memodict;

final class LookupTask implements Runnable {
  LookupTask(MemoDict memoDict, String lookedUpWord) {
    owner = memoDict;
    word = lookedUpWord;
  }

  private final MemoDict owner;
  private final String word;

  public final void run() {
    owner.dictionary.lookupWord(word);
  }
}
