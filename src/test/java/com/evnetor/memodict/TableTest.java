/*
 * Sets up MicroEmulator's headless J2SE device once, before any test, so that MIDP Font and Image
 * calls work. Each test then builds its own TableContext and checks it: rows stacking and
 * wrapping, rows added above and removed from the top, selection moves that scroll the view,
 * mapping a screen point to a row, and painting. The tests share only the static font and
 * MemoDict.screenImage. paint draws into that image, and darkPixels reads it back.
 */
package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The table through its cells: layout, moving the selection, hit testing and painting, on
 * MicroEmulator's headless device (the MIDP Font and Image need one).
 */
public class TableTest {
    private static Font font;

    @BeforeClass
    public static void device() throws Exception {
        // Gives the device a display component that draws nowhere, plus J2SE input, display and
        // font managers. Resources come from the test classpath, and platformRequest refuses every
        // URL.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return TableTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // This must run before the Font and Image calls below, which go through the device set
        // here.
        DeviceFactory.setDevice(DeviceImpl.create(context, TableTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // This 200 by 120 image is what TableContext.paint draws into and what darkPixels reads
        // back.
        MemoDict.screenImage = Image.createImage(200, 120);
    }

    private static TableContext page(int height) {
        // The width of 200 matches the screen image. Single-line rows come out 20 pixels high, as
        // the first test's heights show.
        return new TableContext("", font, 0, 0, 200, height, 20, 0, 0, 0x66);
    }

    private static TableCell cell(TableContext t, int i) {
        return (TableCell) t.cells.elementAt(i);
    }

    @Test
    public void rowsStackAndListRowsComeAndGoAtTheTop() {
        TableContext t = page(100);
        String text = "word";
        // Grows the text past 250 pixels, wider than the 200-pixel page, so that it has to wrap
        // onto two lines.
        while (font.stringWidth(text) < 250)
            text += " word";
        t.addLine("a line", 0);
        t.addLine(text, 0);
        t.addRow(TableCell.TYPE_CHECKBOX, "check", 5);
        t.addWord("word", font, 30, 0);
        t.addIcon(5, 24, 24);
        // Trace: the line takes 0–20 and the wrapped text 20–60. The checkbox takes 60–84. The
        // word (30 high) and the icon (24 high) share one row at 84, so the content ends at 84 +
        // 30 = 114.
        int[] tops = {0, 20, 60, 84, 84};
        int[] heights = {20, 40, 24, 30, 24};
        for (int i = 0; i < tops.length; i++) {
            assertEquals("top " + i, tops[i], cell(t, i).top);
            assertEquals("height " + i, heights[i], cell(t, i).height);
        }
        // The checkbox row's cell starts 8 pixels in, and the icon sits one pixel after the word's
        // width on the same row.
        assertEquals(8, cell(t, 2).left);
        assertEquals(cell(t, 3).width + 1, cell(t, 4).left);
        assertEquals(114, t.contentHeight);

        // Earlier entries go above and push the rows down; the oldest block leaves from the top.
        t.prependRow("earlier", 9);
        // One 20-pixel row goes above everything, so the height becomes 114 + 20 = 134 and every
        // old row moves down by 20.
        assertEquals(134, t.contentHeight);
        assertEquals(20, cell(t, 1).top);
        assertEquals(9, t.itemId(0));
        // Removes the prepended row and "a line" (40 pixels together). The wrapped text returns to
        // top 0, the checkbox follows at 40, and the content height is 134 - 40 = 94.
        t.removeRows(0, 2);
        assertEquals(0, cell(t, 0).top);
        assertEquals(40, cell(t, 1).top);
        assertEquals(94, t.contentHeight);
    }

    @Test
    public void movingDownPastTheViewScrollsTheRowIn() {
        TableContext t = page(60);
        for (int i = 0; i < 10; i++)
            t.insertText("entry " + i, 100 + i);
        t.setSelectedIndex(2);
        // With a 60-pixel view and 20-pixel rows, rows 0–2 fit. Row 3 spans 60–80, so the view
        // scrolls by just 20 to show its bottom edge.
        t.next();
        assertEquals(3, t.selectedIndex());
        assertEquals(20, t.scrollY);
        // moveDown scrolls by a full view height, from 20 to 80. The selection lands on row 6
        // (120–140), the last row of the new view.
        t.moveDown();
        assertEquals(80, t.scrollY);
        assertEquals(6, t.selectedIndex());
    }

    @Test
    public void aPointOnARowHitsThatRow() {
        TableContext popup = new TableContext("Level", font, 10, 20, 100, 100, 20, 0, 4, 1);
        popup.setItems(new String[] {"a", "b", "c", "d", "e", "f"}, new int[] {1, 2, 3, 4, 5, 6});
        popup.scrollDown();
        // The frame and the title strip put the view at (11, 41); row 3 is at content y 60.
        assertEquals(3, popup.hitTest(11 + 5, 41 + 60 - 20 + 5));
        assertEquals(4, popup.itemId(3));
        // y 30 lies above the view's top at 41, so no row is hit and the result is -1.
        assertEquals(-1, popup.hitTest(11 + 5, 30));
    }

    @Test
    public void paintingDrawsTheText() {
        TableContext t = page(60);
        t.addLine("MMMM", 0x000000);
        t.paint();
        TableCell c = cell(t, 0);
        assertTrue(darkPixels(c.left, c.top, c.width, c.height) > 10);
        // Only one 20-pixel row exists, so the band from y 30 to y 60 below it must have no dark
        // pixels.
        assertEquals(0, darkPixels(0, 30, 200, 30));
    }

    private static int darkPixels(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        MemoDict.screenImage.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Only the lowest byte (blue) of each ARGB pixel is checked, and a value below 0x80
            // counts as dark. Black text meets this, while the blank background must not.
            if ((rgb[i] & 0xFF) < 0x80)
                n++;
        }
        return n;
    }
}
