package com.evnetor.memodict;

/**
 * One look-up on the history stack: the word looked up, and the dictionary, word and scroll
 * position shown before it, which Back restores.
 */
final class HistoryEntry {
    final String text;
    /**
     * query holds the same text as text.
     */
    final String query;
    // The word and the dictionary (index in MemoDict.books()) shown before this look-up.
    int index;
    int bookIndex;
    // The scroll of the word list and of the page shown before this look-up.
    final int top;
    final int position;

    /**
     * Arguments come in the order index, top, bookIndex, position, which differs from the field
     * order.
     */
    HistoryEntry(String text, int index, int top, int bookIndex, int position) {
        this.text = text;
        query = text;
        this.index = index;
        this.top = top;
        this.bookIndex = bookIndex;
        this.position = position;
    }
}
