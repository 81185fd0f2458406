package com.evnetor.memodict;

/**
 * A dictionary in the dictionary list; the built-in default one has the path "".
 */
final class TempBook {
    String name;
    String path;

    /**
     * Both values are stored as passed, with no checks.
     */
    TempBook(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
