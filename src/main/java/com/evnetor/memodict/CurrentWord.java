package com.evnetor.memodict;

/**
 * The word on the study card of modes 2-4: its text, phonetic and meaning, the letters to spell
 * and its index in the dictionary (-1 when the dictionary lacks it).
 */
final class CurrentWord {
    /**
     * All text fields start as empty strings, not null.
     */
    String word = "";
    String phonetic = "";
    String remark = "";
    String spelling = "";
    int wordId = -1;

    final int getWordId() {
        return wordId;
    }
}
