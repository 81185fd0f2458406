/*
 * Holds a package-visible key string and value string.
 */
package com.evnetor.memodict;

public final class StringPair {
    String key;
    String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
