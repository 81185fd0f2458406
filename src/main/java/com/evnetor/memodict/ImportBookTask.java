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
        // The file is looked up in the current folder under the root path.
        String path = MemoDict.rootPath + MemoDict.currentFolder(MainScreen.midletOf(owner)) + filename;
        // A file DictFile can't read is refused with its error, one it reads with no dictionary
        // reader (text, subtitles, word book, audio: the look-up list can't read it) as a bad
        // format; a book is listed by its title.
        DictFile book = new DictFile(path);
        if (book.dataReader == null) {
            MemoDict.showMessage(book.fileType == ' ' ? book.errorText : "文件" + path + "格式不对!");
            return;
        }
        // Without a title, the file name is listed instead.
        String title = book.defaultTitle == null || book.defaultTitle.length() == 0 ? filename : book.defaultTitle;
        // Only the title and path are kept, so the reader is released here.
        book.release();
        MemoDict.books().addElement(new TempBook(title, path));
        // The added book is last in the list, so its index is size - 1.
        MemoDict.setBookIndex(MemoDict.books().size() - 1);
        MemoDict.saveSettings();
        MemoDict.currentTable = MemoDict.bookList();
        owner.markDirty();
    }

    private final MainScreen owner;
    private final String filename;
}
