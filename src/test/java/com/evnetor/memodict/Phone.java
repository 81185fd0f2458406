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
        System.setProperty("user.home", home.getAbsolutePath());
        Thread emulator = new Thread() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--impl",
                        "org.microemu.cldc.file.FileSystem", "com.evnetor.memodict.MemoDict"});
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        for (int i = 0; i < 200 && (MemoDict.screen == null || MemoDict.isInitFailed()); i++)
            Thread.sleep(50);
        assertNotNull("the canvas", MemoDict.screen);
    }
}
