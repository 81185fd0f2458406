package com.evnetor.memodict;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ═══════════════════════════════════════════════════════════════
//  TABLE CONTEXT
// ═══════════════════════════════════════════════════════════════

/**
 * A scrolling table of TableCell rows: every page, list, menu, popup, dialog and button bar.
 * Cells are placed in content coordinates; a cell shows on the screen at originX + left,
 * originY + top - scrollY.
 */
public final class TableContext {

    // ─── Art ───
    // The bitmaps are missing: blank placeholders of the sizes drawn. Format for drawMaskBitmap:
    // width, height, then (width + 7) / 8 bytes a row. Sized sets are small, medium, large and
    // extra large (chosen by the font or cell height).

    // 1..4 picture and 5..8 sound icon of the word row, one size each
    static final byte[] ICON_1 = blank(12, 12);
    static final byte[] ICON_2 = blank(18, 18);
    static final byte[] ICON_3 = blank(24, 24);
    static final byte[] ICON_4 = blank(36, 36);
    static final byte[] ICON_5 = blank(12, 12);
    static final byte[] ICON_6 = blank(18, 18);
    static final byte[] ICON_7 = blank(24, 24);
    static final byte[] ICON_8 = blank(36, 36);
    // 9, 13, 17, 21, 25, 29: quick-bar commands
    static final byte[] ICON_9_S = blank(12, 12), ICON_9_M = blank(18, 18), ICON_9_L = blank(24, 24), ICON_9_XL = blank(36, 36);
    static final byte[] ICON_13_S = blank(12, 12), ICON_13_M = blank(18, 18), ICON_13_L = blank(24, 24), ICON_13_XL = blank(36, 36);
    static final byte[] ICON_17_S = blank(12, 12), ICON_17_M = blank(18, 18), ICON_17_L = blank(24, 24), ICON_17_XL = blank(36, 36);
    static final byte[] ICON_21_S = blank(12, 12), ICON_21_M = blank(18, 18), ICON_21_L = blank(24, 24), ICON_21_XL = blank(36, 36);
    static final byte[] ICON_25_S = blank(12, 12), ICON_25_M = blank(18, 18), ICON_25_L = blank(24, 24), ICON_25_XL = blank(36, 36);
    static final byte[] ICON_29_S = blank(12, 12), ICON_29_M = blank(18, 18), ICON_29_L = blank(24, 24), ICON_29_XL = blank(36, 36);
    // 33 check box off, 34 on, 35 radio off, 36 on
    static final byte[] ICON_33_S = blank(10, 10), ICON_33_M = blank(14, 14), ICON_33_L = blank(18, 18), ICON_33_XL = blank(24, 24);
    static final byte[] ICON_34_S = blank(10, 10), ICON_34_M = blank(14, 14), ICON_34_L = blank(18, 18), ICON_34_XL = blank(24, 24);
    static final byte[] ICON_35 = blank(10, 10);
    static final byte[] ICON_36_S = blank(10, 10), ICON_36_M = blank(14, 14), ICON_36_L = blank(18, 18), ICON_36_XL = blank(24, 24);
    // 160 (0xA0): folder, as a leading icon
    static final byte[] ICON_160 = blank(10, 10);
    // Bitmaps for TableCell.drawPixelRows: width, rows, then one int a row. The keyboard's
    // backspace key, and the folder icon in this form.
    static final int[] backspaceIcon = {12, 8, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] folderIcon = {10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** A blank bitmap of w x h pixels. */
    static byte[] blank(int w, int h) {
        // Two header bytes, then each row padded to whole bytes. For example, 12 x 12 takes (12 +
        // 7) / 8 = 2 bytes a row, so 2 + 24 = 26 bytes.
        byte[] data = new byte[2 + (w + 7) / 8 * h];
        data[0] = (byte) w;
        data[1] = (byte) h;
        return data;
    }

    /** n blank bitmaps of w x h pixels (a glyph set). */
    static byte[][] blanks(int n, int w, int h) {
        byte[][] set = new byte[n][];
        for (int i = 0; i < n; i++) {
            set[i] = blank(w, h);
        }
        return set;
    }

    // ─── Outer rectangle and view ───
    String title;           // title strip text, "" for none
    Font font;              // the table font, the cells' default
    int x;                  // outer rectangle on the screen
    int y;
    int width;
    int height;
    int originX;            // top-left of the view on the screen
    int originY;
    int viewWidth;          // view size
    int viewHeight;
    int lineHeight;         // row height and scroll step
    int rightMargin;        // strip kept free at the right of the view
    int layoutType;         // table type code, set by whoever builds the table
    int clipX;              // extent of ROW cell fills
    int clipWidth;
    Graphics graphics;      // where the table paints: the screen buffer

    // ─── Colours ───
    int textColor;          // default text
    int backColor;          // background and cell fill
    int highlightColor;     // text on the focus bar
    int shadowMode;         // colour scheme: separator colour of check and radio rows

    // ─── Content and state ───
    final Vector cells = new Vector();
    int contentHeight;      // height of all rows
    int scrollY;            // content y at the top of the view
    boolean selectable = true;  // keys move a selection; otherwise they scroll
    boolean scrollable;     // a page scrolled freely
    boolean dragging;       // a touch drag is in progress: no focus drawn
    // The soft-key labels: a page opens the menu and goes back, unless its builder says otherwise.
    String leftText = MemoDict.leftLabel();
    String rightText = MemoDict.rightLabel();
    int tag;                // what a page shows, for whoever built it
    Object content;

    /**
     * -1 means no selection, and likewise no pressed cell.
     */
    private int selected = -1;
    private int pressed = -1;
    private int checkIcon;
    private int uncheckIcon;
    // The rectangle the table was made with: the room layout() keeps it in.
    private final int roomX;
    private final int roomY;
    private final int roomWidth;
    private final int roomHeight;

    // ─── Construction and geometry ───

    /**
     * A table in the given screen rectangle. Title "" means no title strip; a title or an inset
     * also gives a frame (popups, menus, dialogs). The colour scheme picks the theme colours.
     */
    public TableContext(String title, Font font, int x, int y, int width, int height,
                        int rowHeight, int colorScheme, int inset, int type) {
        this.title = title;
        this.font = font;
        // The room is kept for layout(). Later moves of x, y, width and height do not change it.
        this.x = roomX = x;
        this.y = roomY = y;
        this.width = roomWidth = width;
        this.height = roomHeight = height;
        lineHeight = rowHeight;
        rightMargin = inset;
        layoutType = type;
        int[] colors;
        // Any scheme above 2 uses the fourth theme.
        if (colorScheme == 0) colors = MemoDict.themeColors0;
        else if (colorScheme == 1) colors = MemoDict.themeColors1;
        else if (colorScheme == 2) colors = MemoDict.themeColors2;
        else colors = MemoDict.themeColors3;
        backColor = colors[0];
        textColor = colors[1];
        highlightColor = 0xFFFFFF;
        shadowMode = colorScheme;
        graphics = MemoDict.screenGraphics();
        place();
    }

    private boolean framed() {
        // A title or a nonzero inset gives the frame, the filled background and the 1-pixel
        // border.
        return title.length() > 0 || rightMargin > 0;
    }

    /** Works out the view from the outer rectangle: a 1-pixel frame and the title strip. */
    private void place() {
        // Example: a 100 x 80 table with a title and lineHeight 16 gets a view of 98 x 62 at x +
        // 1, y + 17.
        int border = framed() ? 1 : 0;
        int strip = title.length() > 0 ? lineHeight : 0;
        originX = x + border;
        originY = y + border + strip;
        viewWidth = width - 2 * border;
        viewHeight = height - 2 * border - strip;
        clipX = originX;
        clipWidth = viewWidth;
    }

    /** Moves the table's top-left corner to a screen point (a popup opened at a touch). */
    final void setPosition(int px, int py) {
        x = px;
        y = py;
        place();
    }

    /** Fits a popup to its rows: no taller than its content, inside the room it was made with. */
    final void layout() {
        // The frame is the border plus the title strip. It is taken from the current sizes before
        // height changes.
        int frame = height - viewHeight;
        // Shrinks to the content plus the frame, never above the room the table was made with.
        height = contentHeight + frame < roomHeight ? contentHeight + frame : roomHeight;
        // The right and bottom edges are pulled in first, then the left and top. So a table wider
        // than its room keeps its left edge at the room's left.
        if (x + width > roomX + roomWidth) x = roomX + roomWidth - width;
        if (x < roomX) x = roomX;
        if (y + height > roomY + roomHeight) y = roomY + roomHeight - height;
        if (y < roomY) y = roomY;
        // The view, origin and clip follow the moved rectangle.
        place();
    }

    /** The y below the lowest cell: where a new row starts. */
    final int nextRowY() {
        // The largest bottom of all cells, not the last cell's bottom. Buttons and prepended rows
        // do not follow vector order. 0 for an empty table.
        int bottom = 0;
        for (int i = 0; i < cells.size(); i++) {
            TableCell c = cellAt(i);
            if (c.top + c.height > bottom) bottom = c.top + c.height;
        }
        return bottom;
    }

    final int nextRowTop() {
        return nextRowY();
    }

    final int nextLineTop() {
        return nextRowY();
    }

    private TableCell cellAt(int index) {
        return (TableCell) cells.elementAt(index);
    }

    // ─── Adding and removing rows ───

    private void append(TableCell c) {
        cells.addElement(c);
        // Keeps contentHeight at the lowest cell bottom seen.
        if (c.top + c.height > contentHeight) contentHeight = c.top + c.height;
    }

    /** Puts a cell made at the top (LAYOUT_FIRST) above all rows, moving them down. */
    private void prepend(TableCell c) {
        // Every row moves down by the new cell's height, so the new cell can take the top.
        // contentHeight grows by the same amount.
        for (int i = 0; i < cells.size(); i++) {
            cellAt(i).top += c.height;
        }
        cells.insertElementAt(c, 0);
        contentHeight += c.height;
    }

    /** Appends a text line (a label row, wrapped) in the given colour. */
    final void addLine(String text, int color) {
        TableCell c = new TableCell(this, TableCell.LAYOUT_NEW_ROW, TableCell.TYPE_LABEL, text);
        c.textColor = color;
        append(c);
    }

    final void addItem(String text, int color) {
        addLine(text, color);
    }

    /** Appends a text line in the table's text colour (messages). */
    final void addText(String text) {
        addLine(text, textColor);
    }

    /** Appends the phonetic line; the caller then gives it its own style. */
    final void addPhonetic(String text, int color) {
        addLine(text, color);
    }

    /** Appends the word row: one line in its own font, h pixels high; icons may follow on it. */
    final void addWord(String text, Font f, int h, int color) {
        TableCell c = new TableCell(this, TableCell.LAYOUT_NEW_ROW,
                TableCell.TYPE_LABEL | TableCell.FLAG_CELL_HEIGHT, text, f);
        c.height = h;
        c.textColor = color;
        append(c);
    }

    /** Appends an icon cell w x h after the last cell; its id is the icon. */
    final void addIcon(int id, int w, int h) {
        append(new TableCell(this, 0, TableCell.TYPE_ICON, id, w, h));
    }

    /** Appends an answer row of a choice screen: selectable text in the given colour. */
    final void addChoice(String text, int color) {
        TableCell c = new TableCell(this, TableCell.LAYOUT_NEW_ROW, TableCell.TYPE_MENUITEM, text);
        c.textColor = color;
        append(c);
    }

    /**
     * Adds a push button at a given place in the table, with an item id. The content height is
     * left as it is: the button bar sets it.
     */
    final void addButton(Font f, String label, int id, int bx, int by, int w, int h) {
        TableCell c = new TableCell(this, TableCell.LAYOUT_FIRST,
                TableCell.TYPE_BUTTON | TableCell.FLAG_CELL_HEIGHT, label, f);
        c.left = bx;
        c.top = by;
        c.width = w;
        c.height = h;
        c.iconIndex = id;
        // Added straight to the vector rather than through append, so contentHeight stays as the
        // button bar sets it.
        cells.addElement(c);
    }

    /**
     * Appends a row of any cell type (style as TableCell's: type, flags, alignment, icon) with an
     * item id: check boxes, radios, edit boxes, choices, sliders. Choices and sliders get their
     * values, ratio {total or count, step, current}, for the builder to fill.
     */
    final TableCell addRow(int style, String text, int id) {
        TableCell c = new TableCell(this, TableCell.LAYOUT_NEW_ROW, style, text);
        c.iconIndex = id;
        // The low byte of style is the cell type. Only choices and sliders carry a ratio {total or
        // count, step, current}.
        if ((style & 0xFF) == TableCell.TYPE_CHOICE || (style & 0xFF) == TableCell.TYPE_PROGRESS) {
            c.ratio = new int[3];
        }
        append(c);
        return c;
    }

    /** Appends a selectable one-line row with an item id (list entries, search matches). */
    final void insertText(String text, int id) {
        TableCell c = new TableCell(this, TableCell.LAYOUT_NEW_ROW,
                TableCell.TYPE_TEXT | TableCell.FLAG_CELL_HEIGHT, text);
        c.iconIndex = id;
        append(c);
    }

    /** Puts a selectable one-line row with an item id above all rows (earlier list entries). */
    final void prependRow(String text, int id) {
        TableCell c = new TableCell(this, TableCell.LAYOUT_FIRST,
                TableCell.TYPE_TEXT | TableCell.FLAG_CELL_HEIGHT, text);
        c.iconIndex = id;
        prepend(c);
    }

    /** Puts a text line above all rows (earlier lines of a text). */
    final void prependLine(String text, int color) {
        TableCell c = new TableCell(this, TableCell.LAYOUT_FIRST, TableCell.TYPE_LABEL, text);
        c.textColor = color;
        prepend(c);
    }

    /**
     * Removes n cells from start, or the last n when start is -1. The cells below move up into
     * the room. The scroll and the selection stay as they are: the caller moves them.
     */
    final void removeRows(int start, int n) {
        // With start -1, the last n cells go. n must not exceed the cell count.
        if (start < 0) start = cells.size() - n;
        int end = start + n;
        // The room freed is the gap from the first removed cell's top to the top of the first kept
        // cell below, or to the content bottom when nothing follows. For example, removing rows at
        // tops 20 and 40 (height 20) with a row at 60 below gives a shift of 40.
        int shift = (end < cells.size() ? cellAt(end).top : nextRowY()) - cellAt(start).top;
        for (int i = end; i < cells.size(); i++) {
            cellAt(i).top -= shift;
        }
        for (int i = 0; i < n; i++) {
            cells.removeElementAt(start);
        }
        contentHeight = nextRowY();
    }

    /** Fills a popup or menu with rows: labels[i] with the item id ids[i]. */
    final void setItems(String[] labels, int[] ids) {
        for (int i = 0; i < labels.length; i++) {
            insertText(labels[i], ids[i]);
        }
    }

    /** Leading icons (MemoDict.icons indexes) for the checked row and the others. */
    final void setImages(int check, int uncheck) {
        checkIcon = check;
        uncheckIcon = uncheck;
        // Starts with no row checked.
        setCheckedIndex(-1);
    }

    /** Checks row index, and no other (with setImages, it shows the check icon). */
    final void setCheckedIndex(int index) {
        for (int i = 0; i < cells.size(); i++) {
            TableCell c = cellAt(i);
            // Bit 0x100 marks a checked row. Every other row is cleared, so at most one stays
            // checked.
            c.style = i == index ? c.style | 0x100 : c.style & ~0x100;
            if (checkIcon != 0) {
                // The leading icon sits in bits 16..23. A checkIcon of 0 leaves the icons alone,
                // so setImages must come first.
                c.style = (c.style & ~0xFF0000) | (i == index ? checkIcon : uncheckIcon) << 16;
            }
        }
    }

    final void setLabels(String left, String right) {
        leftText = left;
        rightText = right;
    }

    final void setCommandLabels(String left, String right) {
        setLabels(left, right);
    }

    /** Sets the status line of a result page, its first row. */
    final void showStatus(String text) {
        // The page must already have a first row.
        cellAt(0).text = text;
    }

    /** Sets the first slider of the page: pos of max. */
    final void setProgress(int pos, int max) {
        for (int i = 0; i < cells.size(); i++) {
            TableCell c = cellAt(i);
            if ((c.style & 0xFF) == TableCell.TYPE_PROGRESS) {
                // Only the total and current value are set. The step, ratio[1], stays as built.
                c.ratio[0] = max;
                c.ratio[2] = pos;
                return;
            }
        }
    }

    /** Puts the query into the page's edit box. */
    final void applyInput(String query, String command) {
        for (int i = 0; i < cells.size(); i++) {
            if ((cellAt(i).style & 0xFF) == TableCell.TYPE_EDITBOX) {
                cellAt(i).text = query;
                return;
            }
        }
    }

    // ─── Items ───

    final int cellCount() {
        return cells.size();
    }

    /** The item id of a row (a list entry, command or value id), -1 for no row. */
    final int itemId(int index) {
        // Out-of-range indexes give -1 here. The text and style getters below have no such check,
        // so their index must be a valid row.
        return index < 0 || index >= cells.size() ? -1 : cellAt(index).iconIndex;
    }

    final int getItemId(int index) {
        return itemId(index);
    }

    final int toItem(int index) {
        return itemId(index);
    }

    final int rowValue(int index) {
        return itemId(index);
    }

    final int getItem(int index) {
        return itemId(index);
    }

    final int entryAt(int index) {
        return itemId(index);
    }

    final int getWord(int index) {
        return itemId(index);
    }

    final String itemText(int index) {
        return cellAt(index).text;
    }

    final String fieldText(int index) {
        return itemText(index);
    }

    /** The cell style: type in the low byte, flags, leading icon in bits 16..23. */
    final int itemFlags(int index) {
        return cellAt(index).style;
    }

    final int getItemFlags(int index) {
        return itemFlags(index);
    }

    final int getItemType(int index) {
        return cellAt(index).style & 0xFF;
    }

    final int getCellType(int index) {
        return getItemType(index);
    }

    final int getCellKind(int index) {
        return index < 0 || index >= cells.size() ? 0 : getItemType(index);
    }

    final boolean isChecked(int index) {
        return (cellAt(index).style & 0x100) != 0;
    }

    /** The chosen entry of a choice cell. */
    /** A choice's value, or the checked one of the radios from row index on. */
    final int getComboIndex(int index) {
        // A non-radio row reads its ratio, so it must be a choice or slider. For radios, the
        // result is the offset of the checked one within the run that starts at index. It is 0
        // when none is checked.
        if (getItemType(index) != TableCell.TYPE_RADIO)
            return cellAt(index).ratio[2];
        for (int i = index; i < cells.size() && getItemType(i) == TableCell.TYPE_RADIO; i++)
            if (isChecked(i))
                return i - index;
        return 0;
    }

    /** Sets a slider cell's value from a screen x: the inverse of the bar TableCell draws. */
    final void dragSlider(int index, int px) {
        TableCell c = cellAt(index);
        // The inverse of the slider bar, which is inset 4 pixels at each side of the cell. For
        // example, a 108-wide cell at left 0 with ratio[0] 10 gives a track of 100. A touch 55
        // pixels into the track gives 55 * 10 / 100 = 5. The cell must be wider than 8, or the
        // division fails.
        int value = (px - (originX + c.left + 4)) * c.ratio[0] / (c.width - 8);
        // Clamped to 0..ratio[0], so a drag past either end of the bar pins the value there.
        c.ratio[2] = value < 0 ? 0 : value > c.ratio[0] ? c.ratio[0] : value;
    }

    // ─── Selection ───

    /** The selected cell, -1 for none. */
    final int selectedIndex() {
        return selected;
    }

    final int getSelectedIndex() {
        return selected;
    }

    final int getCurrentIndex() {
        return selected;
    }

    final int selectedRow() {
        return selected;
    }

    final int getFocusIndex() {
        return selected;
    }

    final int highlightIndex() {
        return selected;
    }

    /** Selects a cell (-1 for none) without scrolling. */
    final void setSelectedIndex(int index) {
        selected = index;
        // A new selection drops any touch-pressed mark.
        pressed = -1;
    }

    final void select(int index) {
        setSelectedIndex(index);
    }

    final void setHighlight(int index) {
        setSelectedIndex(index);
    }

    final void setIndex(int index) {
        setSelectedIndex(index);
    }

    final void setRow(int index) {
        setSelectedIndex(index);
    }

    /** Selects a cell and scrolls it into view. */
    final void selectItem(int index) {
        setSelectedIndex(index);
        ensureVisible(index);
    }

    /** Marks the cell under a touch press (drawn as the current cell). */
    final void pressItem(int index) {
        pressed = index;
    }

    /**
     * Acts on the selected cell: a check box toggles; a radio turns on, and the radios next to it
     * (its group) off.
     */
    final void confirmSelection() {
        if (selected < 0) return;
        TableCell c = cellAt(selected);
        if ((c.style & 0xFF) == TableCell.TYPE_CHECKBOX) {
            // XOR flips the checked bit.
            c.style ^= 0x100;
        } else if ((c.style & 0xFF) == TableCell.TYPE_RADIO) {
            // A radio group is the unbroken run of radio rows on both sides of the selected one. A
            // row of any other type ends it.
            for (int i = selected - 1; i >= 0 && getItemType(i) == TableCell.TYPE_RADIO; i--) {
                cellAt(i).style &= ~0x100;
            }
            for (int i = selected + 1; i < cells.size() && getItemType(i) == TableCell.TYPE_RADIO; i++) {
                cellAt(i).style &= ~0x100;
            }
            c.style |= 0x100;
        }
    }

    final void toggleSelection() {
        confirmSelection();
    }

    /** The first cell in view, -1 for none: stands in when nothing is selected. */
    final int getFallbackIndex() {
        for (int i = 0; i < cells.size(); i++) {
            // A cell only partly scrolled off the top still counts as the first in view.
            if (cellAt(i).top + cellAt(i).height > scrollY) return i;
        }
        return -1;
    }

    final int firstVisibleIndex() {
        return getFallbackIndex();
    }

    /** The last cell in view, -1 for none. */
    final int bottomRow() {
        for (int i = cells.size() - 1; i >= 0; i--) {
            // A cell whose top shows at all counts, even when its bottom is cut off.
            if (cellAt(i).top < scrollY + viewHeight) return i;
        }
        return -1;
    }

    // ─── Moving and scrolling ───

    /** Scrolls so that a cell is wholly in view (its top, if it is taller than the view). */
    final void ensureVisible(int index) {
        TableCell c = cellAt(index);
        // The bottom is checked first and the top last. So for a cell taller than the view, the
        // top wins.
        if (c.top + c.height > scrollY + viewHeight) scrollY = c.top + c.height - viewHeight;
        if (c.top < scrollY) scrollY = c.top;
    }

    /**
     * Selects the previous cell (the last in view when none is); a table that does not select
     * scrolls up a row.
     */
    final void prev() {
        if (!selectable) {
            scrollUp();
            return;
        }
        // With nothing selected, the last cell in view is taken. At row 0 the selection stays,
        // with no wrap.
        int i = selected < 0 ? bottomRow() : selected - 1;
        if (i < 0) return;
        selected = i;
        ensureVisible(i);
    }

    final void selectPrev() {
        prev();
    }

    /**
     * Selects the next cell (the first in view when none is); a table that does not select
     * scrolls down a row.
     */
    final void next() {
        if (!selectable) {
            scrollDown();
            return;
        }
        int i = selected < 0 ? getFallbackIndex() : selected + 1;
        // Stops at the last cell; an empty table does nothing.
        if (i < 0 || i >= cells.size()) return;
        selected = i;
        ensureVisible(i);
    }

    /** One page back; a selection goes to the first cell in view. */
    final void moveUp() {
        // Never scrolls above content y 0.
        scrollY = scrollY > viewHeight ? scrollY - viewHeight : 0;
        if (selectable && selected >= 0) selected = getFallbackIndex();
    }

    final void pageUp() {
        moveUp();
    }

    /** One page on; a selection goes to the last cell in view. */
    final void moveDown() {
        int max = contentHeight - viewHeight;
        // The largest scroll is contentHeight - viewHeight. Content shorter than the view leaves
        // scrollY at 0.
        scrollY = scrollY + viewHeight < max ? scrollY + viewHeight : max > 0 ? max : 0;
        if (selectable && selected >= 0) selected = bottomRow();
    }

    final void scrollUp() {
        scrollY = scrollY > lineHeight ? scrollY - lineHeight : 0;
    }

    final void scrollDown() {
        int max = contentHeight - viewHeight;
        // Same clamp as moveDown, one lineHeight at a time.
        scrollY = scrollY + lineHeight < max ? scrollY + lineHeight : max > 0 ? max : 0;
    }

    // ─── Hit testing (screen coordinates) ───

    /** The cell at a screen point in the view, -1 for none. */
    final int hitTest(int px, int py) {
        // A point outside the view gives -1 even if a cell lies there in content space, since that
        // part is clipped.
        if (px < originX || px >= originX + viewWidth || py < originY || py >= originY + viewHeight) return -1;
        int cx = px - originX;
        // Screen to content coordinates: the reverse of originY + top - scrollY.
        int cy = py - originY + scrollY;
        for (int i = 0; i < cells.size(); i++) {
            TableCell c = cellAt(i);
            if (cx >= c.left && cx < c.left + c.width && cy >= c.top && cy < c.top + c.height) return i;
        }
        return -1;
    }

    final int itemAt(int px, int py) {
        return hitTest(px, py);
    }

    /** The cell at the point, else the last one above it (a cursor moving up). */
    final int indexAbove(int px, int py) {
        int i = hitTest(px, py);
        if (i >= 0) return i;
        int cy = py - originY + scrollY;
        // The loop does all the work: it stops at the last cell whose top is not below the point.
        // It gives -1 when every cell starts lower.
        for (i = cells.size() - 1; i >= 0 && cellAt(i).top > cy; i--) {
        }
        return i;
    }

    /** The cell at the point, else the first one below it (a cursor moving down). */
    final int indexBelow(int px, int py) {
        int i = hitTest(px, py);
        if (i >= 0) return i;
        int cy = py - originY + scrollY;
        for (i = 0; i < cells.size(); i++) {
            if (cellAt(i).top + cellAt(i).height > cy) return i;
        }
        return -1;
    }

    /**
     * The word at a screen point in a text cell, "" for none: a Latin word, or one ideograph.
     * The lines break as TableCell draws them.
     */
    final String textAt(int index, int px, int py) {
        TableCell c = cellAt(index);
        String s = c.text;
        if (s == null) return "";
        int startX = originX + c.left;
        int lx = startX;
        int ly = originY + c.top - scrollY;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\n') {
                lx = startX;
                ly += lineHeight;
                continue;
            }
            // Characters whose high byte is CHAR_ICON_PREFIX are inline icons measured by
            // TableCell, not by the font.
            int cw = (ch & 0xFF00) == TableCell.CHAR_ICON_PREFIX
                    ? TableCell.getCharWidth(c.font, ch) : c.font.charWidth(ch);
            // A character that would pass viewWidth - rightMargin starts a new line. Here this
            // only moves the hit box, in step with how TableCell draws it.
            if (lx + cw - startX > viewWidth - rightMargin) {
                lx = startX;
                ly += lineHeight;
            }
            if (px >= lx && px < lx + cw && py >= ly && py < ly + lineHeight) {
                // Ideographs from U+3400 to U+9FBF are taken one at a time, as they have no spaces
                // between words.
                if (ch >= '\u3400' && ch <= '\u9fbf') return s.substring(i, i + 1);
                // From the hit character, the span grows both ways while the neighbours are
                // letters. A hit on a non-letter gives "".
                int a = i;
                int b = i;
                while (a > 0 && isLetter(s.charAt(a - 1))) a--;
                while (b < s.length() && isLetter(s.charAt(b))) b++;
                return s.substring(a, b);
            }
            lx += cw;
        }
        return "";
    }

    private static boolean isLetter(char ch) {
        // ASCII letters plus U+00C0..U+02AF, the range of accented Latin and phonetic characters.
        return ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '\u00c0' && ch <= '\u02af';
    }

    // ─── Painting ───

    /**
     * Paints the table into its graphics: for a popup its background, frame and title strip,
     * then the cells in view, clipped to the view.
     */
    final void paint() {
        Graphics g = graphics;
        // The caller's clip is saved, because clipRect below only narrows it.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (framed()) {
            g.setColor(backColor);
            g.fillRect(x, y, width, height);
            g.setColor(textColor);
            g.drawRect(x, y, width - 1, height - 1);
            if (title.length() > 0) {
                // The strip is filled in the text colour and the title drawn in the background
                // colour. This inverts the strip. The +1 covers the top frame line.
                g.fillRect(x, y, width, lineHeight + 1);
                g.setColor(backColor);
                g.setFont(font);
                g.drawString(title, x + 3, y + 1 + (lineHeight - font.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // Intersects with the caller's clip, so cells never paint outside the view or outside the
        // caller's area.
        g.clipRect(originX, originY, viewWidth, viewHeight);
        for (int i = 0; i < cells.size(); i++) {
            TableCell c = cellAt(i);
            // Only cells overlapping the scrolled view are drawn.
            if (c.top + c.height > scrollY && c.top < scrollY + viewHeight) {
                // No focus bar while a drag is in progress; a pressed cell is still marked.
                c.draw(this, (i == selected && !dragging ? TableCell.FLAG_FOCUSED : 0)
                        | (i == pressed ? TableCell.FLAG_CURRENT : 0));
            }
        }
        // Restores the caller's clip so later painting is not confined to this view.
        g.setClip(cx, cy, cw, ch);
    }
}
