package com.evnetor.memodict;

/**
 * Adds the chosen file to the dictionary list and shows the list.
 */
final class ImportBookTask implements Runnable {
    ImportBookTask(MainScreen mainscreen, String s) {
        owner = mainscreen;
        filename = s;
    }

    public final void run() {
        String path = MemoDict.rootPath + MemoDict.currentFolder(MainScreen.storeOf(owner)) + filename;
        String error = FileHandler.checkFileExists(path);
        if (error != null) {
            MemoDict.showMessage(error);
            return;
        }
        MemoDict.books().addElement(new TempBook(filename, path));
        MemoDict.setBookIndex(MemoDict.books().size() - 1);
        MemoDict.saveSettings();
        MemoDict.currentTable = MemoDict.bookList();
        owner.repaint();
    }

    private final MainScreen owner;
    private final String filename;
}
