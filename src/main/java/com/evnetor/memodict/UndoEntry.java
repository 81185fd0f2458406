package com.evnetor.memodict;

/**
 * One block of rows a list-style page loaded on demand: the entry index, the rows it added and
 * the height they took. count/offset are the names the backward loader reads.
 */
final class UndoEntry {
    final int index;
    final int rowCount;
    final int heightDelta;
    final int count;
    final int offset;

    UndoEntry(int index, int rowCount, int heightDelta) {
        this.index = index;
        this.rowCount = count = rowCount;
        this.heightDelta = offset = heightDelta;
    }
}
