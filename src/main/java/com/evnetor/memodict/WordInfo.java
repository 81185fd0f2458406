/*
 * Holds a name with level, score, item count and limit values; the constructor takes itemCount
 * before limit.
 */
package com.evnetor.memodict;

public final class WordInfo {
    public String name;
    public int level;
    public int score;
    public int limit;
    public int itemCount;

    public WordInfo(String name, int level, int score, int itemCount, int limit) {
        this.name = name;
        this.level = level;
        this.score = score;
        this.itemCount = itemCount;
        this.limit = limit;
    }
}
