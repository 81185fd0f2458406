package com.evnetor.memodict;

import java.util.Vector;

/**
 * A titled group of entries; the no-argument constructor leaves entries null.
 */
public final class Section
{
    String title;
    int    index;
    int    total;
    Vector entries;

    public Section ()
    {
    }

    public Section (String title)
    {
        this.title = title;
        index      = 0;
        total      = 0;
        entries    = new Vector ();
    }
}
