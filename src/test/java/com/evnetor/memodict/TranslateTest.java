/*
 * Starts a translator process on a free port and points the app's translator URL and proxy system
 * properties at it. It then boots the MIDlet once with Phone.start. The single test drives the
 * canvas with raw key codes: it opens the translate page, types into the system TextBox, picks a
 * target language, translates, and swaps the languages. Finally it kills the process and reads the
 * error text. All helpers read and drive the global MemoDict state, so each step relies on the
 * page and selection the previous step left.
 */
package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Online translation (mode 1, page 13) in the real MIDlet, against the translator stand-in
 * (stubs/translator) on a free loopback port, which the app reaches both directly and as its proxy.
 */
public class TranslateTest {
    /**
     * Raw key codes passed to keyPressed. The test also sends -1 to move up: from row 7, six
     * presses reach row 1, and translate's seven downs then reach row 8.
     */
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6;
    static Process standIn;

    @BeforeClass
    public static void start() throws Exception {
        // Launches the Java source file directly, with port 0, so the process binds a free port
        // and prints it. stderr is merged in, so the line read below is its first output line.
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/translator/TranslatorStandIn.java", "0").redirectErrorStream(true).start();
        String port = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        assertTrue(port, port != null && port.startsWith("port "));
        // Drops the five characters of "port " to leave just the number.
        port = port.substring(5);
        System.setProperty("memodict.translator", "http://127.0.0.1:" + port + "/V2/Http.svc/TranslateArray");
        System.setProperty("memodict.proxy", "127.0.0.1:" + port);

        // The home folder is created under target before Phone.start uses it.
        File home = new File("target/home");
        home.mkdirs();
        Phone.start(home);
    }

    @AfterClass
    public static void stop() {
        standIn.destroy();
    }

    static void key(int code, int times) {
        for (int i = 0; i < times; i++) {
            MemoDict.screen.keyPressed(code);
            MemoDict.screen.keyReleased(code);
        }
    }

    static String row(int i) {
        return MemoDict.currentTable.itemText(i);
    }

    /** Types into the system editor that FIRE on the selected edit row opened, and presses OK. */
    static void type(String text) throws Exception {
        key(FIRE, 1);
        Displayable d = null;
        // The editor opens asynchronously, so this polls up to 100 times, 20 ms apart (about 2 s),
        // until a TextBox is current.
        for (int i = 0; i < 100 && !((d = MemoDict.display.getCurrent()) instanceof TextBox); i++)
            Thread.sleep(20);
        ((TextBox) d).setString(text);
        // Sends the editor's OK command through MicroEmulator's display access, the same path a
        // press on that command takes.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(MemoDict.instance.editorOk, d);
    }

    /** Presses translate (row 8, seven rows below the text) and waits for the result row to change. */
    static String translate() throws Exception {
        String before = row(3);
        key(DOWN, 7);
        assertEquals("翻译", row(MemoDict.currentTable.getSelectedIndex()));
        key(FIRE, 1);
        // Polls for up to 500 × 20 ms (10 s) until translating is false and row 3 has changed. If
        // nothing changes in time, it returns the old text and the caller's assertion fails.
        for (int i = 0; i < 500 && (MemoDict.translating || row(3).equals(before)); i++)
            Thread.sleep(20);
        return row(3);
    }

    @Test
    public void textIsTranslatedSwappedAndTranslatedBackThenTheServiceDownShowsTheError() throws Exception {
        key(FIRE, 1);
        key(LEFT_SOFT, 1);
        key(DOWN, 2);
        key(FIRE, 1);
        // From home: FIRE, then the left soft menu, two rows down and FIRE reach page 13.
        assertEquals(13, MemoDict.currentTable.layoutType);

        type("I love water");
        assertEquals("I love water", row(1));
        // The target language from its picker; the typed text stays.
        key(DOWN, 6);
        key(FIRE, 1);
        assertEquals(132, MemoDict.currentTable.layoutType);
        key(DOWN, 4);
        key(FIRE, 1);
        // Four rows down in the picker set the language shown in row 7. The typed text in row 1 is
        // untouched.
        assertEquals("法语", row(7));
        assertEquals("I love water", row(1));
        key(-1, 6);
        assertEquals("je aime eau", translate());

        key(DOWN, 1);
        // translate left the selection on row 8, so one DOWN reaches row 9. FIRE there swaps the
        // text with the result and the source language with the target.
        key(FIRE, 1);
        assertEquals("je aime eau", row(1));
        assertEquals("I love water", row(3));
        assertEquals("法语", row(5));
        assertEquals("英语", row(7));
        assertEquals("i love water", translate());

        standIn.destroy();
        // Waiting for the process to exit makes sure its port is closed before the next request is
        // sent.
        standIn.waitFor();
        key(-1, 7);
        String error = translate();
        assertTrue(error, error.indexOf("Exception") >= 0);
        // After the failed request the app reports connect mode 0.
        assertEquals(0, MemoDict.connectMode);
    }
}
