package com.evnetor.memodict;

import java.util.Vector;

/**
 * Named group of entries with a position and total, both zeroed by the named constructor.
 */
public final class Unit {
    String name;
    Vector entries;
    int index;
    int total;

    public Unit() {
    }

    public Unit(String name) {
        this.name = name;
        index = 0;
        total = 0;
        entries = new Vector();
    }
}
