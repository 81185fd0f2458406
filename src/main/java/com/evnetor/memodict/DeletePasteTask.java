package com.evnetor.memodict;

/**
 * Backs the settings and the user's data up to a file in the data folder.
 */
final class DeletePasteTask implements Runnable {
    DeletePasteTask(MainScreen mainscreen) {
        owner = mainscreen;
    }

    public final void run() {
        String file = MainScreen.midletOf(owner).writeBackup();
        // writeBackup gives the file name on success and null on failure; either way a message is
        // shown and the screen repainted.
        if (file != null) {
            MemoDict.showMessage("\u5907\u4efd\u6570\u636e\u5230" + file + " \u6210\u529f!");
        } else {
            MemoDict.showMessage("\u5907\u4efd\u6570\u636e\u5931\u8d25!");
        }
        owner.repaint();
    }

    private final MainScreen owner;
}
