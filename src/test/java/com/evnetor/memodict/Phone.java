package com.evnetor.memodict;

import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.microemu.app.Headless;

/**
 * The real MIDlet in MicroEmulator's headless device, for the tests that drive it by its keys.
 */
final class Phone {

    /** Starts the app with home as the user's home (the emulator's file system and records). */
    static void start(File home) throws InterruptedException {
        // The emulator keeps its file system and record store under user.home, so this must be set
        // before it starts.
        System.setProperty("user.home", home.getAbsolutePath());
        start(false);
        assertNotNull("the canvas", MemoDict.screen);
    }

    /** Starts the app in this JVM; with records in files, a later start reads them back. */
    static void start(boolean recordsInFiles) throws InterruptedException {
        // Without "--rms file" records are not kept in files, so a later start sees none.
        final String[] args = recordsInFiles
                ? new String[] {"--usesystemclassloader", "--rms", "file", "--impl",
                        "org.microemu.cldc.file.FileSystem", "com.evnetor.memodict.MemoDict"}
                : new String[] {"--usesystemclassloader", "--impl",
                        "org.microemu.cldc.file.FileSystem", "com.evnetor.memodict.MemoDict"};
        Thread emulator = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        // A daemon thread, so the running emulator does not keep the JVM alive after the tests.
        emulator.setDaemon(true);
        emulator.start();
        // Waits up to 10 s; the caller checks that the canvas exists.
        for (int i = 0; i < 200 && (MemoDict.screen == null || MemoDict.isInitFailed()); i++)
            Thread.sleep(50);
    }
}
