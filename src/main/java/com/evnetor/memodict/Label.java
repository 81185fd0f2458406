/*
 * Pairs a text string with an integer index, both public and mutable.
 */
package com.evnetor.memodict;

public final class Label {

    public String text;
    public int index;

    public Label(int index, String text) {
        this.text = text;
        this.index = index;
    }
}
