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
        // A file DictFile can't read is refused with its error; a book is listed by its title.
        DictFile book = new DictFile(path);
        if (book.fileType == ' ') {
            MemoDict.showMessage(book.errorText);
            return;
        }
        String title = book.defaultTitle == null || book.defaultTitle.length() == 0 ? filename : book.defaultTitle;
        if (book.fileType != 'a')
            book.release();
        MemoDict.books().addElement(new TempBook(title, path));
        MemoDict.setBookIndex(MemoDict.books().size() - 1);
        MemoDict.saveSettings();
        MemoDict.currentTable = MemoDict.bookList();
        owner.markDirty();
    }

    private final MainScreen owner;
    private final String filename;
}
