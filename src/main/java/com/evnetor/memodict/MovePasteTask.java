package com.evnetor.memodict;

/**
 * Adds the file chosen in the browser to the course list and shows the course tree.
 */
final class MovePasteTask implements Runnable {
    MovePasteTask(MainScreen mainscreen) {
        owner = mainscreen;
    }

    public final void run() {
        MemoDict store = MainScreen.midletOf(owner);
        // The selected browser entry is both the course name and the file name appended to the
        // current folder path.
        String name = MemoDict.fileList().itemText(MemoDict.fileList().selectedIndex());
        store.addCourse(name, MemoDict.rootPath + MemoDict.currentFolder(store) + name);
        owner.markDirty();
    }

    private final MainScreen owner;
}
