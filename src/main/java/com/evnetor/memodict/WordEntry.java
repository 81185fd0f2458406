/*
 * Parses a newline-separated entry text into fields. Lines starting with fixed prefixes set
 * phonetic, level, tip, synonyms or antonyms, and a line starting with 例句: sends every later line
 * without a prefix into examples. A non-empty line without a prefix before that marker is printed
 * as an error.
 */
package com.evnetor.memodict;

import java.util.Vector;

public final class WordEntry {
    String headword;
    String phonetic = "";
    String definition = "";
    String level = "";
    String tip = "";
    String synonyms = "";
    String antonyms = "";
    Vector examples = new Vector();

    /**
     * Every field except headword and definition is reset first, so a null or empty text leaves
     * them empty.
     */
    final void parse(String text) {
        char ch;
        String current;
        int bgn = 0;
        int inExamples = 0;

        phonetic = "";
        level = "";
        tip = "";
        synonyms = "";
        antonyms = "";
        examples = new Vector();

        if (text == null) {
            return;
        }

        if (text.length() == 0) {
            return;
        }

        bgn = 0;
        inExamples = 0;

        for (int i = 0; i < text.length(); ++i) {
            current = null;
            ch = text.charAt(i);

            if (ch == '\n') {
                current = text.substring(bgn, i);
            } else if (i == text.length() - 1) {
                current = text.substring(bgn, i + 1);
            } else {
                continue;
            }
            bgn = i + 1;
            if (current.startsWith("音标:")) {
                // The three-char prefix, colon included, is dropped; the synonym and antonym
                // prefixes are four chars.
                phonetic = current.substring(3, current.length());
            } else if (current.startsWith("分级:")) {
                level = current.substring(3, current.length());
            } else if (current.startsWith("巧记:")) {
                tip = current.substring(3, current.length());
            } else if (current.startsWith("同义词:")) {
                synonyms = current.substring(4, current.length());
            } else if (current.startsWith("反义词:")) {
                antonyms = current.substring(4, current.length());
            } else if (current.startsWith("例句:")) {
                inExamples = 1;
            } else if (inExamples != 0) {
                // Prefixed lines still set their fields after the marker, and empty lines are
                // added as examples.
                examples.addElement(current);
            } else if (current.length() != 0) {
                System.out.println("Error: Example " + current);
            }
        }
    }
}
