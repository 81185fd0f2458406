package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Settings changed in the running app are kept in the record store and read back at the next
 * start: each start is a JVM of its own running the real MIDlet headless with file records.
 */
public class SettingsTest {
    static final int DOWN = -2, LEFT = -3, FIRE = -5, RIGHT_SOFT = -7;

    /** One start of the app in this JVM: presses the keys, then prints what the settings are. */
    public static void main(String[] args) throws Exception {
        Thread emulator = new Thread() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--impl",
                        "org.microemu.cldc.file.FileSystem", "com.evnetor.memodict.MemoDict"});
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        for (int i = 0; i < 200 && (MemoDict.screen == null || MemoDict.isInitFailed()); i++)
            Thread.sleep(50);
        for (int i = 0; i < args.length; i++) {
            int code = Integer.parseInt(args[i]);
            MemoDict.screen.keyPressed(code);
            MemoDict.screen.keyReleased(code);
        }
        System.out.println("settings " + MemoDict.styleIndex + " " + MemoDict.volume + " "
                + Integer.toHexString(MemoDict.customColors[0]) + " " + Integer.toHexString(MemoDict.themeColors3[0]));
        System.exit(0);
    }

    static String start(File home, int[] keys) throws Exception {
        String[] command = new String[5 + keys.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-Duser.home=" + home.getAbsolutePath();
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = SettingsTest.class.getName();
        for (int i = 0; i < keys.length; i++)
            command[5 + i] = "" + keys[i];
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String line, result = null;
        while ((line = out.readLine()) != null)
            if (line.startsWith("settings "))
                result = line;
        p.waitFor();
        return result;
    }

    @Test
    public void styleColourAndVolumeAreKeptAcrossARestart() throws Exception {
        File home = new File("target/settings-home");
        File rms = new File(home, ".microemulator/suite-null/MemoDict.rs");
        rms.delete();
        home.mkdirs();
        assertEquals("settings 0 80 ffffff ffffff", start(home, new int[0]));
        rms.delete();
        // Settings; the fourth style (own colours); its first colour row opens the colour page,
        // whose fifth row (ff0000) is taken; the volume slider one step down; back home.
        int[] keys = {DOWN, DOWN, DOWN, DOWN, DOWN, FIRE,
                DOWN, DOWN, DOWN, DOWN, DOWN, FIRE,
                DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE,
                DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, LEFT,
                RIGHT_SOFT};
        assertEquals("settings 3 70 ff0000 ff0000", start(home, keys));
        assertTrue(rms.exists());
        assertEquals("settings 3 70 ff0000 ff0000", start(home, new int[0]));
    }
}
