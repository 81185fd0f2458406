/*
 * Looks up a text's index in a DictBook on its own thread, then shows that index, sets the current
 * word from the word list's selection and repaints. Callers can check isRunning to see whether a
 * lookup is in progress.
 */
package com.evnetor.memodict;

final class TranslateThread extends Thread {
  TranslateThread(MemoDict memoDict, DictBook book) {
    owner = memoDict;
    worker = book;
    running = false;
  }

  private final MemoDict owner;
  private DictBook worker;
  private String text;

  private boolean running;

  public final boolean isRunning() {
    return running;
  }

  public final void setText(String str) {
    text = str;
  }

public final void run() {
    running = true;

    try {
      int index;
      // repeat the lookup while a restart is requested
      do {
        // If MemoDict.searchRestart is set during a pass, the flag is cleared and the current text
        // is searched again from zero progress.
        MemoDict.searchProgress = 0;

        index = worker.lookupIndex(text);

        if (!MemoDict.searchRestart)
          break;
        else
          MemoDict.searchRestart = false;
      } while (true);

      owner.showIndex(index);
      MemoDict.setCurrentWord(MemoDict.getWordList().getWord(MemoDict.getWordList().getSelectedIndex()));

      MemoDict.screen.markDirty();
      MemoDict.screen.repaint();
    } catch (Exception e) {
      MemoDict.logError("tl", e);
    }

    running = false;
  }
}
