/*
 * Holds a byte buffer, a reversed flag and an offset that the constructor always sets to 64.
 */
package com.evnetor.memodict;

public final class Chunk {
    byte[] buffer;
    int offset = 0;
    boolean reversed;

    public Chunk(byte[] buffer, int size, boolean reverse) {
        this.buffer = buffer;
        offset = 64;
        this.reversed = reverse;
    }
}
