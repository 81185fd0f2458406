package com.evnetor.memodict;

import java.util.Vector;

/**
 * Named group of entries with an entry count and a position, both zeroed by the named constructor.
 */
public final class Unit {
    String name;
    Vector entries;
    int entryCount;
    int position;

    public Unit() {
    }

    public Unit(String name) {
        this.name = name;
        entryCount = 0;
        position = 0;
        entries = new Vector();
    }
}
