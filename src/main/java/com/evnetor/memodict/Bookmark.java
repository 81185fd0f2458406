package com.evnetor.memodict;

/**
 * A course bookmark: a play time in ms and its title.
 */
final class Bookmark {
    /**
     * Milliseconds, the same unit as Course.position, not the microseconds of ByteUtil.time.
     */
    int position;
    String title;

    Bookmark(int position, String title) {
        this.position = position;
        this.title = title;
    }
}
