/*
 * Holds a page span given by start and end indices, a kind, a page index and a count, all as
 * public mutable fields.
 */
package com.evnetor.memodict;

public final class Range {
    public int startIndex;
    public int endIndex;
    public byte kind;
    public int pageIndex;
    public int count;

    public Range(String fileName, int kind, int pageStart, int pageEnd,
                 int pageIndex, int count) {
        // The cast keeps only the low 8 bits, so a kind above 127 is stored as a negative byte.
        this.kind = (byte) kind;
        startIndex = pageStart;
        endIndex = pageEnd;
        this.pageIndex = pageIndex;
        this.count = count;
    }
}
