/*
 * Drives the running MIDlet headless by sending key codes to its screen and typing into the system
 * text editor, then checks the key-test readout, the colour setting and batch word input. Each key
 * is a press and a release followed by a 100 ms pause. The one test depends on its keys running in
 * order from the start page, each step starting where the previous one left the screen.
 */
package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The word-input pages' commands and hidden switches in the real MIDlet, headless.
 */
public class CommandTest {
    /**
     * MENU is -6, the code the other tests call LEFT_SOFT.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, MENU = -6;

    @BeforeClass
    public static void start() throws Exception {
        File home = new File("target/home");
        home.mkdirs();
        Phone.start(home);
    }

    static void key(int code) throws InterruptedException {
        MemoDict.screen.keyPressed(code);
        MemoDict.screen.keyReleased(code);
        Thread.sleep(100);
    }

    // Opens the selected input box in the text editor, types text and presses OK, runs the button
    // below the box and goes back up to the box.
    static void enter(String text) throws InterruptedException {
        key(FIRE);
        // The cast holds only if the preceding FIRE put a TextBox on the display; any other screen
        // fails here with a ClassCastException.
        TextBox box = (TextBox) Display.getDisplay(MemoDict.instance).getCurrent();
        box.setString(text);
        // The editor's OK command is run by calling commandAction directly, with no key event.
        MemoDict.instance.commandAction(MemoDict.instance.editorOk, box);
        key(DOWN);
        key(FIRE);
        key(UP);
    }

    /**
     * Rows are scanned from top inclusive to bottom exclusive, and the scan returns on the first
     * pixel whose low 24 bits match, so the alpha byte is ignored.
     */
    static boolean drawn(int color, int top, int bottom) {
        Image im = MemoDict.getBuffer();
        int[] px = new int[im.getWidth()];
        for (int y = top; y < bottom; y++) {
            // Reads the buffer one row at a time into px.
            im.getRGB(px, 0, px.length, 0, y, px.length, 1);
            for (int x = 0; x < px.length; x++)
                if ((px[x] & 0xffffff) == color)
                    return true;
        }
        return false;
    }

    @Test
    public void keyTestShowsTheKeyInTheSetColourAndBatchInputListsTheWords() throws Exception {
        key(FIRE);
        key(MENU);
        key(FIRE);
        assertEquals(12, MemoDict.currentTable.layoutType);
        enter(";c 00ff00");
        enter(";keytest");
        assertTrue(MemoDict.keyTest);
        key(DOWN);
        Thread.sleep(300);
        assertTrue(MemoDict.debugText, MemoDict.debugText.startsWith("keycode:-2 "));
        assertTrue("the readout in the colour set", drawn(0x00ff00, 120, 160));
        key(UP);
        // A colour value that is not hex leaves the colour set by ";c 00ff00" in place, as the
        // next assertion checks.
        enter(";c zz");
        assertEquals(0x00ff00, MemoDict.color());

        key(MENU);
        key(DOWN);
        key(FIRE);
        // The two spaces between the words still give exactly two rows, with no empty one between
        // them.
        enter("cat  dog");
        TableContext page = MemoDict.currentTable;
        assertEquals("\u6279\u91cf\u8f93\u5165\u5355\u8bcd", page.title);
        assertEquals(2, page.cellCount());
        assertEquals("cat", page.itemText(0));
        assertEquals("dog", page.itemText(1));
    }
}
