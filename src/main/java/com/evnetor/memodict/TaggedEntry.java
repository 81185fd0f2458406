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
     * piece is appended. tagEnd is computed even when tagStart is -1 but used only when the tag
     * was found.
     */
    public final void setTag (String title, String tagValue)
    {
        String tagPrefix = "<" + title + "=";
        int    tagStart   = markup.indexOf(tagPrefix);
        int    tagEnd   = markup.indexOf(">", tagStart + tagPrefix.length());

        if (tagStart >= 0)
            markup = markup.substring (0, tagStart + tagPrefix.length())
                   + tagValue
                   + markup.substring(tagEnd, markup.length());
        else
            markup = markup + tagPrefix + tagValue + ">";
    }

    public final String getTag (String title)
    {
        // The lookup pattern is passed to ByteUtil.between as one string; an absent tag yields "".
        String tagValue = ByteUtil.between (markup, "<" + title + "=>");
        if (tagValue == null)
            return "";
        return tagValue;
    }
}
