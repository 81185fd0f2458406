package com.evnetor.memodict;

/**
 * An entry of the course tree, a flat list where the items after a node with a greater level
 * are its subtree. A folder's path ends in "/"; ".." is the parent entry.
 */
final class TreeItem {
    String name;
    String path;
    /**
     * Nesting depth, 0 at the top; the tests build it as two leading spaces per level.
     */
    byte level;
    // The course's bookmarks (Bookmark), by time; kept with the list.
    java.util.Vector bookmarks = new java.util.Vector();

    TreeItem(String name, String path, byte level) {
        this.name = name;
        this.path = path;
        this.level = level;
    }
}
