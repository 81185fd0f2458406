package com.evnetor.memodict;

import java.util.Vector;

/**
 * Tags are kept in markup as a run of "<name=value>" pieces.
 */
public final class TaggedEntry
{
    String key;
    String value;
    byte   flags;
    String markup;
    Vector extras;

    public TaggedEntry (String key, String value)
    {
        this.key   = key;
        this.value = value;
        flags  = 0;
        markup = "";
        extras = null;
    }

    /**
     * When the tag exists, only the text between "=" and the next ">" is replaced; otherwise a new
     * piece is appended. b1 is computed even when b0 is -1 but used only when the tag was found.
     */
    public final void setTag (String title, String v3)
    {
        String test = "<" + title + "=";
        int    b0   = markup.indexOf(test);
        int    b1   = markup.indexOf(">", b0 + test.length());

        if (b0 >= 0)
            markup = markup.substring (0, b0 + test.length())
                   + v3
                   + markup.substring(b1, markup.length());
        else
            markup = markup + test + v3 + ">";
    }

    public final String getTag (String title)
    {
        // The lookup pattern is passed to ByteUtil.between as one string; an absent tag yields "".
        String v1 = ByteUtil.between (markup, "<" + title + "=>");
        if (v1 == null)
            return "";
        return v1;
    }
}
