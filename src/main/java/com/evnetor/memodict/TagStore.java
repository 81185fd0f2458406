/*
 * Stores tag values in one string as <name=value> segments: setTag replaces the value of an
 * existing segment in place or appends a new one, and getTag reads through
 * DataUtil.extractTagValue and gives an empty string when nothing comes back.
 */
package com.evnetor.memodict;

import java.util.Vector;

public final class TagStore {
    String source;
    String title;
    String tags;
    Vector children;
    byte mode;

    public TagStore(String title, String source) {
        this.title = title;
        this.source = source;
        mode = 0;
        tags = "";
        children = null;
    }

    public final void setTag(String name, String value) {
        String tag = "<" + name + "=";
        int tagStart = tags.indexOf(tag);
        // Only meaningful when tagStart >= 0; the else branch ignores it.
        int tagEnd = tags.indexOf(">", tagStart + tag.length());
        if (tagStart >= 0) {
            // Only the text between "=" and the next ">" changes: "<a=1><b=2>" with setTag("a",
            // "22") becomes "<a=22><b=2>".
            tags = tags.substring(0, tagStart + tag.length()) + value +
                    tags.substring(tagEnd, tags.length());
        } else {
            tags += tag + value + ">";
        }
    }

    public final String getTag(String name) {
        String value = DataUtil.extractTagValue(tags, "<" + name + "=>");
        if (value == null) {
            return "";
        }
        return value;
    }
}
