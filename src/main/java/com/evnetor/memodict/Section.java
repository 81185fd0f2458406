/*
 * Holds a titled list of entries with a count and position. The titled constructor zeroes both and
 * creates an empty list.
 */
package com.evnetor.memodict;

import java.util.Vector;

public final class Section
{
    String title;
    int    entryCount;
    int    position;
    Vector entries;

    public Section ()
    {
    }

    public Section (String title)
    {
        this.title = title;
        entryCount = 0;
        position   = 0;
        entries    = new Vector ();
    }
}
