package com.evnetor.memodict;

/**
 * Adds the folder shown in the browser, with its files, to the course list and shows the tree.
 */
final class PathTask implements Runnable {
    PathTask(MainScreen mainscreen) {
        owner = mainscreen;
    }

    public final void run() {
        MemoDict store = MainScreen.midletOf(owner);
        String folder = MemoDict.currentFolder(store);
        // At the root "/" nothing is added, only a repaint. Otherwise the trailing slash is
        // dropped and the last segment names the course, so "/a/b/" gives "b".
        if (!folder.equals("/")) {
            String name = folder.substring(0, folder.length() - 1);
            store.addCourse(name.substring(name.lastIndexOf('/') + 1), MemoDict.rootPath + folder);
        }
        owner.repaint();
    }

    private final MainScreen owner;
}
