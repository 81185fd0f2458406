package com.evnetor.memodict;

/**
 * One block of rows a list-style page loaded on demand: the entry index, the rows it added and
 * the height they took.
 */
final class UndoEntry {
    /**
     * All fields are final, so an entry never changes once made.
     */
    final int index;
    final int rowCount;
    final int heightDelta;

    UndoEntry(int index, int rowCount, int heightDelta) {
        this.index = index;
        this.rowCount = rowCount;
        this.heightDelta = heightDelta;
    }
}
