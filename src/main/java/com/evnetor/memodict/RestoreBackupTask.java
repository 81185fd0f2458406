/*
 * Runnable that restores a backup from the path rootPath plus dataPath plus the filename, then
 * reports the result. On result 0 it reads the data store's currentVersion, calls resetStore,
 * builds view 64 with that version, repaints and shows a message. Result codes 1, 2, 3 and 4 each
 * show their own message. Any other value shows a general failure message.
 */
package com.evnetor.memodict;

final class RestoreBackupTask implements Runnable {
    RestoreBackupTask(MainScreen mainscreen, String s) {
        owner = mainscreen;
        filename = s;
    }

    public final void run() {
        int res;
        // The full path is passed as one string, with the filename appended directly after
        // dataPath and no separator added here.
        if ((res = MainScreen.midletOf(owner).restoreBackup(
                (new StringBuffer()).append(MemoDict.rootPath).append(MemoDict.dataPath(MainScreen.midletOf(owner))).append(filename)
						.toString())) == 0) {
			// The version is read before resetStore, so buildView receives the value from before
			// the reset.
			int n = MemoDict.dataStore().currentVersion();
			MainScreen.midletOf(owner).resetStore();
			MemoDict.currentTable = MainScreen.midletOf(owner).buildView(64, n);			
			MemoDict.screen.repaint();
            // The message is shown after the repaint, once the rebuilt view is current.
            MemoDict.showMessage("\u6062\u590d\u6570\u636e\u6210\u529f!");
        } else if (res == 1) {
            MemoDict.showMessage("\u4e0d\u662f\u5907\u4efd\u6587\u4ef6!");
        } else if (res == 2) {
            MemoDict.showMessage("\u6587\u4ef6\u4e0d\u5b58\u5728!");
        } else if (res == 3) {
            MemoDict.showMessage("\u5907\u4efd\u6587\u4ef6\u7248\u672c\u4e0d\u5bf9!");
        } else if (res == 4) {
            MemoDict.showMessage("\u65e0\u6cd5\u6062\u590d\u6b64\u5907\u4efd\u6587\u4ef6!\u8bf7\u7528\u6700\u8fd1\u4e00\u6b21\u7684\u5907\u4efd\u6587\u4ef6\u6765\u6062\u590d\u6570\u636e\u3002");
        } else {
            MemoDict.showMessage("\u6062\u590d\u6570\u636e\u5931\u8d25!");
        }
    }

    private final MainScreen owner;
    private final String filename;
}
