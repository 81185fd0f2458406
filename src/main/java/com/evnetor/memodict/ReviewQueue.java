package com.evnetor.memodict;

/**
 * The marked words (flag 0x80) that pass the review filter, in dictionary order; position is the
 * one being reviewed.
 */
final class ReviewQueue {
    int[] words = new int[0];
    int count;
    int position;

    /** Empties the queue; the key is the filter it will be loaded with. */
    final void reset(int key) {
        // A zero or negative markedCount gives an empty array, which load grows as needed.
        words = new int[MemoDict.markedCount > 0 ? MemoDict.markedCount : 0];
        count = 0;
        position = 0;
    }

    /** Collects the marked words whose level and part bits are in key. */
    final void load(int key) {
        // Appends after count without clearing, so reset must run first or earlier results stay in
        // front.
        for (int i = 0; i < MemoDict.wordFlags.length; i++) {
            if (MemoDict.matchesFilter(MemoDict.wordFlags[i], key)) {
                if (count == words.length) {
                    int[] grown = new int[count + 16];
                    System.arraycopy(words, 0, grown, 0, count);
                    words = grown;
                }
                words[count++] = i;
            }
        }
        // firstMarked and the dictionary move to the first match only when something matched.
        if (count > 0 && MemoDict.dictionary != null) {
            MemoDict.firstMarked = words[0];
            MemoDict.dictionary.setCurrentIndex(words[0]);
            MemoDict.dictionary.loadEntry(words[0]);
        }
    }
}
