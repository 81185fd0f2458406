/*
 * Lays out and paints one cell of a scrolling form built from labels, buttons, check boxes, radio
 * rows, input boxes, menu items, icons and progress bars, using MIDP Graphics. A constructor fixes
 * the cell's position from the shared TableContext, placing it on a new row, at the origin, or
 * beside the last entry of tbl.cells, then sizes it by the display type held in the low byte of
 * style. draw later reads the context's graphics, origin, scroll offset and colors to paint the
 * decoration, background, leading icon and text. Layout and drawing measure text with the same
 * helpers, countLines and getCharWidth, so a cell's stored height matches the lines actually
 * drawn. Characters whose high byte is 0xFA are drawn as glyph bitmaps instead of font characters.
 */
package com.evnetor.memodict;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ═══════════════════════════════════════════════════════════════
//  TABLE CELL
// ═══════════════════════════════════════════════════════════════

public final class TableCell {

    // ─── Style flags ───
    static final int FLAG_CELL_HEIGHT = 0x0400; // single row, no wrapping

    // Display types (low byte of style)
    static final int TYPE_LABEL    = 0x0001; // plain text label
    static final int TYPE_BUTTON   = 0x0002; // bevelled push button
    static final int TYPE_CHECKBOX = 0x0003; // check box row
    static final int TYPE_RADIO    = 0x0004; // radio button row
    static final int TYPE_EDITBOX  = 0x0005; // framed input box
    static final int TYPE_MENUITEM = 0x0006; // icon + text, optional submenu arrow
    static final int TYPE_TEXT     = 0x0007; // text honouring line breaks
    static final int TYPE_FIELD    = 0x0008; // label followed by an input box
    static final int TYPE_ICON     = 0x0009; // bitmap or image icon
    static final int TYPE_CHOICE   = 0x000A; // input box with drop-down arrow
    static final int TYPE_PROGRESS = 0x000B; // progress bar
    /**
     * draw fills a row cell's background from tbl.clipX across the clip area without reading
     * width; layout has no width branch for this type.
     */
    static final int TYPE_ROW      = 0x000D; // row filled across the clip area

    // Layout modes
    static final int LAYOUT_NEW_ROW = 1;
    /**
     * Any other layout mode places the cell to the right of the last cell in tbl.cells, on that
     * cell's row.
     */
    static final int LAYOUT_FIRST   = 2;

    // Draw flags
    static final int FLAG_FOCUSED = 0x1;
    /**
     * Only the separator under check box and radio rows reads FLAG_CURRENT; every highlight
     * depends on FLAG_FOCUSED alone.
     */
    static final int FLAG_CURRENT = 0x2;

    // High byte marking a glyph character
    static final int CHAR_ICON_PREFIX = 0xFA00;

    // Icon ids
    static final int ICON_CHECK_OFF = 33;
    /**
     * These ids go to getIconData; rows of both kinds take their size from ICON_CHECK_OFF, so
     * check box and radio rows line up.
     */
    static final int ICON_CHECK_ON  = 34;
    static final int ICON_RADIO_OFF = 35;
    static final int ICON_RADIO_ON  = 36;

    // ─── Cell fields ───
    int left;           // position x
    int top;            // position y
    int width;          // cell width
    int height;         // cell height
    int textColor;      // text color
    int fillColor;      // fill color
    /**
     * Bit map as read by the code: bits 0-7 type, 0x0100 checked state of check box and radio
     * rows, 0x0400 single line, 0x0800 submenu arrow on menu items, bits 12-13 horizontal
     * alignment (2 centre, 3 right), bits 14-15 equal to 2 for vertical centring of labels, bits
     * 16-23 leading icon for menu and text cells.
     */
    int style;          // display type + flags + alignment + icon
    String text;        // text content
    /**
     * For icon cells, values below 128 are bitmap ids for getIconData and values from 128 up index
     * MemoDict.icons at iconIndex - 128; the text constructors do not set it.
     */
    int iconIndex;      // icon id, or label width for field cells
    /**
     * This class never assigns ratio; only progress cells read it in draw, which divides by
     * ratio[0], and index 1 is not read.
     */
    int[] ratio;        // progress values: [0] total, [2] current
    Font font;          // font for this cell

    // ─── Constructors ───

    /** Create text cell with default font. */
    public TableCell(TableContext tbl, int layoutMode, int displayStyle, String text) {
        // The context's default font is stored in the cell and used for sizing here and for every
        // later draw.
        layout(tbl, layoutMode, displayStyle, text, tbl.font);
    }

    /** Create text cell with specific font. */
    public TableCell(TableContext tbl, int layoutMode, int displayStyle, String text, Font font) {
        layout(tbl, layoutMode, displayStyle, text, font);
    }

    /**
     * Sets position, colors, text, then width and height by type. Two widths are tracked: width is
     * the cell's box, and the local viewWidth is the width text wraps at, narrowed for indents and
     * icons so countLines predicts the same line count draw will produce.
     */
    private void layout(TableContext tbl, int layoutMode, int displayStyle, String text, Font font) {
        this.font = font;
        int reserve = tbl.rightMargin;
        // Starts as the usable view width; type branches subtract indents and icons from it before
        // lines are counted.
        int viewWidth = tbl.viewWidth - reserve;

        // Position
        if (layoutMode == LAYOUT_NEW_ROW) {
            left = 0;
            top = tbl.nextRowTop();
        } else if (layoutMode == LAYOUT_FIRST) {
            left = 0;
            top = 0;
        } else {
            int count = tbl.cells.size();
            // elementAt throws when tbl.cells is empty, so this mode needs at least one earlier
            // cell in the vector.
            TableCell prev = (TableCell) tbl.cells.elementAt(count - 1);
            // Leaves a 3 pixel gap after the previous cell; buttons add 2 more below.
            left = prev.left + prev.width + 1 + 2;
            top = prev.top;
        }

        style = displayStyle;
        int baseType = displayStyle & 0xFF;

        textColor = tbl.textColor;
        fillColor = tbl.backColor;

        // Null becomes an empty string so the measuring loops and stringWidth calls below run;
        // empty text still counts as one line.
        if (text == null) text = "";
        this.text = text;

        // Calculate cell size based on type
        if (baseType == TYPE_LABEL) {
            width = tbl.viewWidth - reserve;
        } else if (baseType == TYPE_BUTTON) {
            this.left += 2;
            // Button text wraps at the view width minus its x position, while the box itself is
            // the text width plus 3 pixels of padding per side, e.g. text 40 wide gives width 46.
            viewWidth -= left;
            width = font.stringWidth(text) + 3 * 2;
        } else if (baseType == TYPE_CHECKBOX || baseType == TYPE_RADIO) {
            // Check and radio rows are indented 8 pixels; the wrap width also loses the icon width
            // plus 2, then 4 more. With view width 240, margin 4 and a 12 pixel icon the text
            // wraps at 236 - 14 - 4 - 8 = 210, the same width draw computes for these rows.
            this.left = 8;
            byte[] checkIconData = getIconData(ICON_CHECK_OFF, font.getHeight());
            viewWidth -= checkIconData[0] + 2;
            viewWidth -= 4;
            viewWidth -= left;
            // The row box spans from the indent to the right margin, e.g. 240 - 4 - 8 = 228.
            width = tbl.viewWidth - reserve - left;
        } else if (baseType == TYPE_EDITBOX) {
            left = 2;
            viewWidth -= left;
            // Edit boxes start 2 pixels in and run to the right margin.
            width = tbl.viewWidth - this.left - reserve;
        } else if (baseType == TYPE_CHOICE) {
            left = 2;
            viewWidth -= left;
            width = tbl.viewWidth - this.left - reserve;
        } else if (baseType == TYPE_PROGRESS) {
            this.left = 2;
            viewWidth -= left;
            width = tbl.viewWidth - this.left - reserve;
        } else if (baseType == TYPE_MENUITEM) {
            left = 0;
            viewWidth -= left;
            // The leading icon index sits in bits 16-23; a non-zero index costs 16 pixels plus a 1
            // pixel gap.
            int iconIdx = (style >> 16) & 0xFF;
            if (iconIdx != 0) {
                viewWidth -= 16 + 1;
            }
            // Menu items are only as wide as their content: text width plus 2, plus 17 for an
            // icon, plus 9 for the submenu arrow, e.g. text 50 with both gives 78.
            width = font.stringWidth(text) + 2;
            if (iconIdx != 0) {
                width += 16 + 1;
            }
            if ((style & 0x0800) != 0) {
                width += 8 + 1;
            }
        } else if (baseType == TYPE_TEXT) {
            // Text cells keep the full width but wrap narrower by 17 pixels when a leading icon is
            // set, matching the clipRight reduction in draw.
            int iconIdx = (style >> 16) & 0xFF;
            if (iconIdx != 0) {
                viewWidth -= 16;
                viewWidth -= 1;
            }
            width = tbl.viewWidth - reserve;
        } else if (baseType == TYPE_FIELD) {
            width = tbl.viewWidth - reserve;
        } else if (baseType == TYPE_ICON) {
            width = tbl.viewWidth - reserve;
        }

        // Calculate height
        if ((style & FLAG_CELL_HEIGHT) != 0) {
            // Single-line cells are one line high however long the text; draw stops at the first
            // overflowing character for them.
            height = tbl.lineHeight;
        } else {
            // Lines are measured with the cell's font but multiplied by tbl.lineHeight, e.g. 3
            // lines at line height 20 give height 60.
            int lines = countLines(font, viewWidth, text);
            height = tbl.lineHeight * lines;
        }

        // Single-line labels shrink to their text and honour alignment
        if (height == tbl.lineHeight && baseType == TYPE_LABEL) {
            // Only labels that came out one line high shrink to their text; alignment values 0 and
            // 1 both take the left branch.
            int halign = (style >> 12) & 0x03;
            if (halign == 2) {
                // center
                width = font.stringWidth(text);
                // Centred and right-aligned labels use the full view width, ignoring rightMargin,
                // e.g. view 240 and text 100 give left 70 when centred and 139 when right-aligned.
                this.left = (tbl.viewWidth - width) / 2;
            } else if (halign == 3) {
                // right
                width = font.stringWidth(text);
                this.left = tbl.viewWidth - width - 1;
            } else {
                // left (default) — use custom char widths for icon support
                String lineText = text;
                // The left-aligned width is summed per character so glyph characters are measured
                // by getCharWidth instead of the font.
                Font f = font;
                int w = 0;
                for (int ci = 0; ci < lineText.length(); ci++) {
                    char c = lineText.charAt(ci);
                    if ((c & 0xFF00) == CHAR_ICON_PREFIX) {
                        w += getCharWidth(f, c);
                    } else {
                        w += f.charWidth(c);
                    }
                }
                width = w;
            }
        }

        // Check box and radio rows get extra padding
        if (baseType == TYPE_CHECKBOX || baseType == TYPE_RADIO) {
            // Added after the line count so the rows get 4 pixels of padding; draw centres their
            // icon within this taller height.
            height += 4;
        }

    }

    /** Create icon cell. */
    public TableCell(TableContext tbl, int layoutMode, int displayStyle, int iconIndex, int width, int height) {
        // Icon cells use a 1 pixel gap and a left inset of 2 instead of the text cells' spacing,
        // and take width and height from the caller.
        int reserve = tbl.rightMargin;

        if (layoutMode == LAYOUT_NEW_ROW) {
            left = 2;
            top = tbl.nextRowTop();
        } else if (layoutMode == LAYOUT_FIRST) {
            left = 2;
            top = 0;
        } else {
            int count = tbl.cells.size();
            TableCell prev = (TableCell) tbl.cells.elementAt(count - 1);
            left = prev.left + prev.width + 1;
            top = prev.top;
        }

        style = TYPE_ICON;
        textColor = tbl.textColor;
        fillColor = tbl.backColor;
        // No text is needed because both icon paths in draw return before any text is drawn.
        text = null;
        this.width = width;

        // An icon that would cross the right margin moves to a new row, e.g. view 240, margin 4,
        // previous cell ending at 200 and width 40 give 241 > 236.
        if (left + this.width > tbl.viewWidth - reserve) {
            left = 2;
            top = tbl.nextRowTop();
        }

        this.height = height;
        this.iconIndex = iconIndex;
    }

    // ─── Icon data ───

    private static byte[] getIconData(int iconId, int fontHeight) {
        // Ids 1-8 and 35 map to one bitmap each; the other listed ids pick one of four sizes from
        // fontHeight - 2 with thresholds 24, 32 and 48, so a font height of 30 gives 28 and the
        // medium bitmap. Icon cells pass their cell height instead of a font height.
        switch (iconId) {
            case 1: return TableContext.ICON_1;
            case 2: return TableContext.ICON_2;
            case 3: return TableContext.ICON_3;
            case 4: return TableContext.ICON_4;
            case 5: return TableContext.ICON_5;
            case 6: return TableContext.ICON_6;
            case 7: return TableContext.ICON_7;
            case 8: return TableContext.ICON_8;
            case 0x0009:
                // Size selection example: font height 25 gives 23, below 24, so the small bitmap
                // is used.
                if (fontHeight - 2 < 24) return TableContext.ICON_9_S;
                else if (fontHeight - 2 < 32) return TableContext.ICON_9_M;
                else if (fontHeight - 2 < 48) return TableContext.ICON_9_L;
                else return TableContext.ICON_9_XL;
            case 0x000D:
                if (fontHeight - 2 < 24) return TableContext.ICON_13_S;
                else if (fontHeight - 2 < 32) return TableContext.ICON_13_M;
                else if (fontHeight - 2 < 48) return TableContext.ICON_13_L;
                else return TableContext.ICON_13_XL;
            case 0x0011:
                if (fontHeight - 2 < 24) return TableContext.ICON_17_S;
                else if (fontHeight - 2 < 32) return TableContext.ICON_17_M;
                else if (fontHeight - 2 < 48) return TableContext.ICON_17_L;
                else return TableContext.ICON_17_XL;
            case 0x0015:
                if (fontHeight - 2 < 24) return TableContext.ICON_21_S;
                else if (fontHeight - 2 < 32) return TableContext.ICON_21_M;
                else if (fontHeight - 2 < 48) return TableContext.ICON_21_L;
                else return TableContext.ICON_21_XL;
            case 0x0019:
                if (fontHeight - 2 < 24) return TableContext.ICON_25_S;
                else if (fontHeight - 2 < 32) return TableContext.ICON_25_M;
                else if (fontHeight - 2 < 48) return TableContext.ICON_25_L;
                else return TableContext.ICON_25_XL;
            case 0x001D:
                if (fontHeight - 2 < 24) return TableContext.ICON_29_S;
                else if (fontHeight - 2 < 32) return TableContext.ICON_29_M;
                else if (fontHeight - 2 < 48) return TableContext.ICON_29_L;
                else return TableContext.ICON_29_XL;
            case 0x0021:                     // checkbox off
                if (fontHeight - 2 < 24) return TableContext.ICON_33_S;
                else if (fontHeight - 2 < 32) return TableContext.ICON_33_M;
                else if (fontHeight - 2 < 48) return TableContext.ICON_33_L;
                else return TableContext.ICON_33_XL;
            case 0x0022:                     // checkbox on
                if (fontHeight - 2 < 24) return TableContext.ICON_34_S;
                else if (fontHeight - 2 < 32) return TableContext.ICON_34_M;
                else if (fontHeight - 2 < 48) return TableContext.ICON_34_L;
                else return TableContext.ICON_34_XL;
            case 0x0023: return TableContext.ICON_35;  // radio off
            case 0x0024:                               // radio on
                if (fontHeight - 2 < 24) return TableContext.ICON_36_S;
                else if (fontHeight - 2 < 32) return TableContext.ICON_36_M;
                else if (fontHeight - 2 < 48) return TableContext.ICON_36_L;
                else return TableContext.ICON_36_XL;
            default:
                // Unlisted ids give null; the icon path in draw checks for it, while the check box
                // and radio paths use the fixed ids above.
                return null;
        }
    }

    // ─── Drawing ───

    public final void draw(TableContext tbl, int flags) {
        // Paints the cell in stages: an early pass for field cells or the focus bar, type
        // decoration that also sets the text origin cx, cy and the text width clipRight,
        // background fill, text color, leading icon, text, submenu arrow and separator. Later
        // stages paint over earlier ones, so the order decides what stays visible.
        Graphics g = tbl.graphics;
        int px = tbl.originX + left;
        // Only the vertical offset scrolls; cells keep their x position.
        int py = tbl.originY + top - tbl.scrollY;
        int cx = px;
        int cy = py;
        int baseType = style & 0xFF;
        // clipRight begins as a width, not an x coordinate, and later serves as the maximum text
        // width handed to the text drawers.
        int clipRight = tbl.viewWidth - tbl.rightMargin;

        // Check box, radio, menu and text cells get their focus bar first so icon and text land on
        // top of it.
        if (baseType != TYPE_CHECKBOX && baseType != TYPE_RADIO
                && baseType != TYPE_MENUITEM && baseType != TYPE_TEXT) {
            if (baseType == TYPE_FIELD) {
                // Label right-aligned in front of the input box
                if (text.length() != 0) {
                    g.setColor(tbl.textColor);
                    int labelW = font.stringWidth(text);
                    // The field label is right-aligned so it ends 2 pixels before the input column
                    // at px + iconIndex.
                    drawTextLine(tbl, px + iconIndex - labelW - 2, py, clipRight, text);
                }
                int labelWidth = iconIndex;
                // The input box takes three quarters of what is left after the label column and 4
                // pixels, e.g. width 200 and label column 60 give (136 * 3) / 4 = 102.
                int boxW = (width - labelWidth - 4) * 3 / 4;
                int boxX = px + labelWidth;
                g.setColor(fillColor);
                g.fillRect(boxX + 2, py + 2, boxW - 4, height - 4);
                if ((flags & FLAG_FOCUSED) != 0) {
                    g.setColor(tbl.textColor);
                    g.drawRect(boxX, py, boxW - 1, height - 1);
                }
                // Field cells end here; nothing is drawn inside the box beyond its fill and focus
                // frame.
                return;
            }
        } else if ((flags & FLAG_FOCUSED) != 0) {
            // Gradient highlight bar
            int barX = tbl.originX + 2;
            int barY = py + 1;
            for (int i = 0; i < height - 1; i++) {
                // Each channel rises with the row index, e.g. height 20 and row 10 give 8 + 6, 49
                // + 38, 217 + 17; since i stays below height, blue stays under 251.
                int p1 = i * 13 / height;
                int p2 = i * 77 / height;
                int p3 = i * 34 / height;
                g.setColor(8 + p1, 49 + p2, 217 + p3);
                // The bar spans the content width from originX + 2, not the cell width, so it
                // covers the whole row.
                int barW = clipRight - 3;
                g.drawLine(barX, barY, barX + barW, barY);
                barY++;
            }
        }

        // Draw type-specific decoration
        if (baseType == TYPE_BUTTON) {
            // The button face is two gradients split at half height; focused buttons use other end
            // colors and swap the dark and light edge colors.
            if ((flags & FLAG_FOCUSED) != 0) {
                drawGradientRows(g, px + 1, py + 1, px + 1 + width - 3, py + 1 + height / 2, 204, 221, 225, 8, 49, 217);
                drawGradientRows(g, px + 1, py + 1 + height / 2, px + 1 + width - 3, py + 1 + height - 2, 8, 49, 217, 219, 235, 235);
            } else {
                drawGradientRows(g, px + 1, py + 1, px + 1 + width - 3, py + 1 + height / 2, 252, 253, 253, 183, 194, 204);
                drawGradientRows(g, px + 1, py + 1 + height / 2, px + 1 + width - 3, py + 1 + height - 2, 183, 194, 204, 219, 235, 235);
            }

            // Top/left edge
            if ((flags & FLAG_FOCUSED) != 0) g.setColor(0x333333);
            else g.setColor(0x888888);
            // Edges stop 2 pixels short of each corner, and single points at the corners round the
            // frame off.
            g.drawLine(px + 2, py, px + width - 3, py);
            g.drawLine(px, py + 2, px, py + height - 3);
            // Corners
            g.drawLine(px + 1, py + 1, px + 1, py + 1);
            g.drawLine(px + width - 2, py + 1, px + width - 2, py + 1);
            g.drawLine(px + 1, py + height - 2, px + 1, py + height - 2);

            // Bottom/right edge
            if ((flags & FLAG_FOCUSED) != 0) g.setColor(0x888888);
            else g.setColor(0x333333);
            g.drawLine(px + 2, py + height - 1, px + width - 3, py + height - 1);
            g.drawLine(px + width - 1, py + 2, px + width - 1, py + height - 3);
            // Corners
            g.drawLine(px + width - 2, py + height - 2, px + width - 2, py + height - 2);

            // Text position: centered
            cx = px + (width - font.stringWidth(text)) / 2;
            // Button text is centred both ways, e.g. width 46 and text 40 wide give cx = px + 3.
            cy = py + (height - font.getHeight()) / 2;

        } else if (baseType == TYPE_CHECKBOX) {
            // The icon is sized from ICON_CHECK_OFF whatever the state, and only drawn when it
            // lies fully inside the view vertically, so rows scrolled partly out show no box.
            byte[] iconData = getIconData(ICON_CHECK_OFF, font.getHeight());
            byte iconW = iconData[0];
            if ((flags & FLAG_FOCUSED) != 0) g.setColor(tbl.highlightColor);
            else g.setColor(tbl.textColor);
            int ix = tbl.originX + (clipRight - 4 - iconW);
            int iy = py + (height - iconW) / 2;
            if (iy >= tbl.originY && iy + iconW <= tbl.originY + tbl.viewHeight) {
                // Bit 0x0100 of style selects the checked bitmap.
                if ((style & 0x0100) == 0) {
                    drawMaskBitmap(g, ix, iy, getIconData(ICON_CHECK_OFF, font.getHeight()));
                } else {
                    drawMaskBitmap(g, ix, iy, getIconData(ICON_CHECK_ON, font.getHeight()));
                }
            }
            cx = px;
            cy = py + 1;
            // Turns clipRight into the text width left of the icon and a 2 pixel gap, e.g. origin
            // 0, 236 - 4 - 12 - 2 - 8 = 210 for px 8, matching the wrap width from layout.
            clipRight = tbl.originX + clipRight - 4 - iconW - 2 - px;

        } else if (baseType == TYPE_RADIO) {
            // Radio rows reuse the check box width so both kinds of row place their icon and wrap
            // text the same way.
            byte[] iconData = getIconData(ICON_CHECK_OFF, font.getHeight());
            byte iconW = iconData[0];
            if ((flags & FLAG_FOCUSED) != 0) g.setColor(tbl.highlightColor);
            else g.setColor(tbl.textColor);
            int ix = tbl.originX + (clipRight - 4 - iconW);
            int iy = py + (height - iconW) / 2;
            if (iy >= tbl.originY && iy + iconW <= tbl.originY + tbl.viewHeight) {
                if ((style & 0x0100) == 0) {
                    drawMaskBitmap(g, ix, iy, getIconData(ICON_RADIO_OFF, font.getHeight()));
                } else {
                    drawMaskBitmap(g, ix, iy, getIconData(ICON_RADIO_ON, font.getHeight()));
                }
            }
            cx = px;
            cy = py + 1;
            clipRight = tbl.originX + clipRight - 4 - iconW - 2 - px;

        } else if (baseType != TYPE_EDITBOX && baseType != TYPE_CHOICE) {

            if (baseType != TYPE_MENUITEM && baseType != TYPE_TEXT) {
                if (baseType == TYPE_ICON) {
                    // Values below 128 pick a bitmap from getIconData, scaled to the cell height.
                    // Values of 128 and above index MemoDict.icons starting at iconIndex - 128.
                    if (iconIndex < 128) {
                        // Bitmap icon on a bevelled frame
                        byte[] iconData = getIconData(iconIndex, height);
                        // An unknown bitmap id draws nothing for the cell.
                        if (iconData == null) return;
                        byte w = iconData[0];
                        byte h = iconData[1];
                        // The frame is inset 1 pixel; the color is set before drawMaskBitmap
                        // because it plots in the current color.
                        drawBevelFrame(g, px + 1, py + 1, width - 2, height - 2, flags);
                        if ((flags & FLAG_FOCUSED) != 0) g.setColor(0xF8F8F8);
                        else g.setColor(0x707070);
                        // The bitmap is centred in the cell, e.g. cell 24 wide and bitmap 16 gives
                        // px + 4.
                        int ix = px + (width - w) / 2;
                        int iy = py + (height - h) / 2;
                        drawMaskBitmap(g, ix, iy, iconData);
                        return;
                    }
                    // Stored image icon
                    int idx = iconIndex - 128;
                    int ix = px;
                    // Stored images are left-aligned and centred vertically on an assumed 16 pixel
                    // height.
                    int iy = py + (height - 16) / 2;
                    g.drawImage(MemoDict.icons[idx], ix, iy, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (baseType == TYPE_PROGRESS) {
                    // Track and filled part of the progress bar
                    int fillW = (width - 8) * ratio[2] / ratio[0];
                    // The filled length scales ratio[2] / ratio[0] over the width less 8 pixels of
                    // end padding, e.g. width 108 and 30 of 60 give 50; both tables follow the
                    // layout drawShadedPill reads.
                    short[] shadeColors = {4, 2, 1, 0, 0, 11, 59, 139, 17, 75, 170, 48, 101, 183, 111, 169, 247, 84, 142, 217,
                            47, 69, 98};
                    short[] trackColors = {4, 2, 1, 0, 0, 130, 130, 130, 148, 148, 148, 172, 172, 172, 238, 238, 238, 197, 197,
                            197, 91, 91, 91};
                    // The full-length track is drawn first and the filled part over it, both 8
                    // pixels tall and centred; a zero fill gives x2 below x1, so drawShadedPill
                    // draws nothing.
                    drawShadedPill(g, px + 4, py + (height - 8) / 2, px + width - 1 - 4, py + (height - 8) / 2 + 8 - 1, trackColors);
                    drawShadedPill(g, px + 4, py + (height - 8) / 2, px + 4 + fillW - 1, py + (height - 8) / 2 + 8 - 1, shadeColors);
                    if ((flags & FLAG_FOCUSED) != 0) {
                        g.setColor(tbl.textColor);
                        g.drawRect(px, py, width - 1, height - 1);
                    }
                } else {
                    cx = px;
                    cy = py + 1;
                    if (baseType == TYPE_LABEL && (style & 0xC000) == 0x8000) {
                        // vertical center
                        int lineH = font.getHeight();
                        int lines = countLines(font, tbl.viewWidth - tbl.rightMargin, text);
                        cy = py + (height - lineH * lines) / 2;
                    }
                }
            } else {
                // Focused menu and text cells also get a gradient across their own width, over the
                // earlier full-row bar.
                if ((flags & FLAG_FOCUSED) != 0) {
                    // focused: gradient
                    int rowY = py;
                    for (int i = 0; i < height; i++) {
                        int p1 = 8 + i * 13 / height;
                        int p2 = 49 + i * 77 / height;
                        int p3 = 217 + i * 34 / height;
                        g.setColor(p1, p2, p3);
                        g.drawLine(px, rowY, px + width, rowY);
                        rowY++;
                    }
                }
                cx = px + 1;
                cy = py;
            }
        } else {
            // Framed input box, with a drop-down arrow for choice cells
            int boxWidth;
            if (baseType == TYPE_EDITBOX) {
                boxWidth = width;
            } else {
                // Arrow size follows line height, e.g. line height 20 gives 80 / 10 / 2 = 4 and an
                // arrow box 15 wide at the right end.
                int arrowH = (tbl.lineHeight << 2) / 10 / 2;
                int arrowBoxW = (arrowH << 1) + 7;
                int arrowX = px + width - arrowBoxW - 1;
                if ((flags & FLAG_FOCUSED) != 0) {
                    g.setColor(0x333333);
                    g.drawLine(arrowX, py, arrowX + arrowBoxW - 1, py);
                    g.drawLine(arrowX, py, arrowX, py + height - 1);
                    g.setColor(0x888888);
                    g.drawLine(arrowX, py + height - 1, arrowX + arrowBoxW - 1, py + height - 1);
                    g.drawLine(arrowX + arrowBoxW - 1, py, arrowX + arrowBoxW - 1, py + height - 1);
                } else {
                    g.setColor(0x888888);
                    g.drawLine(arrowX, py, arrowX + arrowBoxW - 1, py);
                    g.drawLine(arrowX, py, arrowX, py + height - 1);
                    g.setColor(0x333333);
                    g.drawLine(arrowX, py + height - 1, arrowX + arrowBoxW - 1, py + height - 1);
                    g.drawLine(arrowX + arrowBoxW - 1, py, arrowX + arrowBoxW - 1, py + height - 1);
                    g.setColor(fillColor);
                    g.fillRect(arrowX + 1, py + 1, arrowBoxW - 2, height - 2);
                }
                if ((flags & FLAG_FOCUSED) != 0) g.setColor(0x333333);
                else g.setColor(0x888888);
                // Rows shrink by 2 pixels each going down, so the triangle points down, e.g.
                // arrowH 4 gives widths 9, 7, 5, 3, 1.
                for (int i = 0; i <= arrowH; i++) {
                    g.drawLine(arrowX + arrowBoxW / 2 - (arrowH - i), py + (height - arrowH) / 2 + i,
                            arrowX + arrowBoxW / 2 + (arrowH - i), py + (height - arrowH) / 2 + i);
                }
                // The input box stops where the arrow box starts.
                boxWidth = width - arrowBoxW;
            }
            // cx still equals px here. Focused boxes show a gradient inset 2 pixels with dark top
            // and left edges; unfocused ones are filled with fillColor and have light top and left
            // edges.
            if ((flags & FLAG_FOCUSED) != 0) {
                int rowY = py + 2;
                for (int i = 0; i < height - 2 - 2; i++) {
                    g.setColor(8 + i * 13 / height, 49 + i * 77 / height, 217 + i * 34 / height);
                    g.drawLine(cx + 2, rowY, cx + boxWidth - 3, rowY);
                    rowY++;
                }
                g.setColor(0x333333);
                g.drawLine(cx, py, cx + boxWidth - 1, py);
                g.drawLine(cx, py, cx, py + height - 1);
                g.setColor(0x888888);
                g.drawLine(cx, py + height - 1, cx + boxWidth - 1, py + height - 1);
                g.drawLine(cx + boxWidth - 1, py, cx + boxWidth - 1, py + height - 1);
            } else {
                g.setColor(0x888888);
                g.drawLine(cx, py, cx + boxWidth - 1, py);
                g.drawLine(cx, py, cx, py + height - 1);
                g.setColor(0x333333);
                g.drawLine(cx, py + height - 1, cx + boxWidth - 1, py + height - 1);
                g.drawLine(cx + boxWidth - 1, py, cx + boxWidth - 1, py + height - 1);
                g.setColor(fillColor);
                g.fillRect(cx + 1, py + 1, boxWidth - 2, height - 2);
            }
            cx = px + 1;
            cy = py + 1;
        }

        // Fill background
        if (baseType == TYPE_LABEL) {
            // The label fill comes after decoration and leaves the bottom pixel row unpainted.
            g.setColor(fillColor);
            g.fillRect(px, py, width, height - 1);
        } else if (baseType == TYPE_ROW) {
            g.setColor(fillColor);
            g.fillRect(tbl.clipX, py, tbl.originX + tbl.clipWidth, height - 1);
        }

        // Set text color
        if (baseType == TYPE_BUTTON) {
            // Button text is black, switched to white below when focused.
            g.setColor(0);
        } else if (baseType == TYPE_TEXT) {
            g.setColor(tbl.textColor);
        } else {
            g.setColor(textColor);
        }
        // Focused check box, radio, edit, menu, text and choice cells draw text in highlightColor;
        // other focused types keep the color set above.
        if ((flags & FLAG_FOCUSED) != 0) {
            if (baseType != TYPE_CHECKBOX && baseType != TYPE_RADIO
                    && baseType != TYPE_EDITBOX && baseType != TYPE_MENUITEM
                    && baseType != TYPE_TEXT && baseType != TYPE_CHOICE) {
                if (baseType == TYPE_BUTTON) {
                    g.setColor(0xFFFFFF);
                }
            } else {
                g.setColor(tbl.highlightColor);
            }
        }

        // Leading icon and vertical centering
        if (baseType == TYPE_MENUITEM || baseType == TYPE_TEXT) {
            // The leading icon index comes from bits 16-23; for wrapping cells clipRight shrinks
            // by 17 before counting lines, as layout did, and cy centres the whole block.
            int iconIdx = (style >> 16) & 0xFF;
            int lines = 1;
            if ((style & FLAG_CELL_HEIGHT) == 0) {
                if (iconIdx != 0) clipRight = clipRight - 16 - 1;
                lines = countLines(font, clipRight, text);
            }
            cy = py + (height - font.getHeight() * lines) / 2;

            if (iconIdx != 0) {
                int iy = py + (height - 16) / 2;
                // Indices 1-127 draw images from MemoDict.icons and 0xA0 a fixed bitmap; any other
                // non-zero index draws nothing but still shifts the text 17 pixels.
                if (iconIdx > 0 && iconIdx < 128) {
                    g.drawImage(MemoDict.icons[iconIdx], cx, iy, Graphics.TOP | Graphics.LEFT);
                } else if (iconIdx == 0xA0) {
                    drawMaskBitmap(g, cx + 4, iy + 3, TableContext.ICON_160);
                }
                cx += 16 + 1;
            }
        }

        // Draw text (custom char drawing for icon support)
        if (baseType == TYPE_TEXT) {
            // Both text drawers wrap at clipRight and start a new row at each line break.
            drawMultilineText(tbl, cx, cy, clipRight, text);
        } else {
            drawTextLine(tbl, cx, cy, clipRight, text);
        }

        // Submenu arrow
        if (baseType == TYPE_MENUITEM && (style & 0x0800) != 0) {
            // Five vertical lines that shorten towards the right form a triangle pointing right, 9
            // pixels tall at i = 0 and 1 pixel at i = 4, ending 2 pixels from the right edge.
            for (int i = 0; i < 5; i++) {
                int lx = px + width - 5 - 2 + i;
                int ly = py + height / 2;
                g.drawLine(lx, ly - (5 - i - 1), lx, ly + (5 - i - 1));
            }
        }

        // Separator line
        if ((baseType == TYPE_CHECKBOX || baseType == TYPE_RADIO)
                && (flags & (FLAG_FOCUSED | FLAG_CURRENT)) == 0) {
            // The separator is skipped on focused and current rows; its color follows
            // tbl.shadowMode 0, 1, or any other value.
            int x1 = tbl.originX + tbl.rightMargin;
            int y1 = py + height - 1;
            int x2 = tbl.originX + tbl.viewWidth - tbl.rightMargin - 2;
            if (tbl.shadowMode == 0) {
                g.setColor(200, 200, 200);
            } else if (tbl.shadowMode == 1) {
                g.setColor(172, 227, 200);
            } else {
                g.setColor(128, 128, 128);
            }
            g.drawLine(x1, y1, x2, y1);
        }
    }

    // ─── Drawing helpers ───

    /**
     * Draw a rounded horizontal bar. The data holds the corner size, the corner
     * indents, then six RGB triples for the rows.
     */
    private static void drawShadedPill(Graphics g, int x1, int y1, int x2, int y2, short[] colorData) {
        // The first value gives the corner size half; the bar has 2 * half rows, indents come from
        // entries 1..half and mirror for the lower half, and colors start at entry half + 1.
        short half = colorData[0];
        int offset = half + 1;

        // parse gradient colors
        int[] colors = new int[6];
        for (int i = 0; i < 6; i++) {
            // Each triple is packed into one 0xRRGGBB int for setColor.
            colors[i] = (colorData[offset] << 16) + (colorData[offset + 1] << 8) + colorData[offset + 2];
            offset += 3;
        }

        int mid = x1;
        // An empty or reversed span draws nothing, which is how a zero progress fill is skipped.
        if (mid >= x2) return;

        // The bar is centred in the given rows, e.g. 8 rows and half 4 start at y1.
        int startY = y1 + (y2 - y1 + 1 - (half << 1)) / 2;
        for (int i = 0; i < (half << 1); i++) {
            int ix;
            if (i < half) {
                ix = mid + colorData[1 + i];
            } else {
                ix = mid + colorData[1 + (half << 1) - i - 1];
            }

            // The two outer rows at each end use fixed colors; middle rows blend colors[2] into
            // colors[3]. With half 4, rows 2-5 use t 0..3 over 4, so the last middle row reaches
            // three quarters of the blend.
            if (i == 0) g.setColor(colors[0]);
            else if (i == 1) g.setColor(colors[1]);
            else if (i == (half << 1) - 2) g.setColor(colors[4]);
            else if (i == (half << 1) - 1) g.setColor(colors[5]);
            else {
                int r1 = (colors[2] >> 16) & 0xFF;
                int g1 = (colors[2] >> 8) & 0xFF;
                int b1 = colors[2] & 0xFF;
                int r2 = (colors[3] >> 16) & 0xFF;
                int g2 = (colors[3] >> 8) & 0xFF;
                int b2 = colors[3] & 0xFF;
                int t = i - 2;
                int r = r1 + t * (r2 - r1) / ((half << 1) - 4);
                int gg = g1 + t * (g2 - g1) / ((half << 1) - 4);
                int b = b1 + t * (b2 - b1) / ((half << 1) - 4);
                g.setColor((r << 16) + (gg << 8) + b);
            }
            // Each row is indented equally on both sides, which rounds the ends.
            g.drawLine(ix, startY, x2 - (ix - mid), startY);
            startY++;
        }
    }

    /**
     * Draws the same bevelled face and edges as buttons inside an arbitrary rectangle, with the
     * same color swap when focused.
     */
    private void drawBevelFrame(Graphics g, int x, int y, int w, int h, int flags) {
        if ((flags & FLAG_FOCUSED) != 0) {
            drawGradientRows(g, x + 1, y + 1, x + 1 + w - 3, y + 1 + h / 2, 204, 221, 225, 8, 49, 217);
            drawGradientRows(g, x + 1, y + 1 + h / 2, x + 1 + w - 3, y + 1 + h - 2, 8, 49, 217, 219, 235, 235);
        } else {
            drawGradientRows(g, x + 1, y + 1, x + 1 + w - 3, y + 1 + h / 2, 252, 253, 253, 183, 194, 204);
            drawGradientRows(g, x + 1, y + 1 + h / 2, x + 1 + w - 3, y + 1 + h - 2, 183, 194, 204, 219, 235, 235);
        }
        // Rounded corners
        if ((flags & FLAG_FOCUSED) != 0) g.setColor(0x333333);
        else g.setColor(0x888888);
        g.drawLine(x + 2, y, x + w - 3, y);
        g.drawLine(x, y + 2, x, y + h - 3);
        g.drawLine(x + 1, y + 1, x + 1, y + 1);
        g.drawLine(x + w - 2, y + 1, x + w - 2, y + 1);
        g.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);

        if ((flags & FLAG_FOCUSED) != 0) g.setColor(0x888888);
        else g.setColor(0x333333);
        g.drawLine(x + 2, y + h - 1, x + w - 3, y + h - 1);
        g.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 3);
        g.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
    }

    /**
     * Draws character by character so glyph characters and font characters mix on one line.
     * Characters outside the view are skipped but still advance x, keeping later positions right.
     */
    private void drawTextLine(TableContext tbl, int x, int y, int maxWidth, String text) {
        Graphics g = tbl.graphics;
        Font f = font;
        g.setFont(f);
        int startX = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A line break starts the next row, as countLines counts it.
            if (c == '\n') {
                x = startX;
                y += tbl.lineHeight;
                continue;
            }
            int cw;
            if ((c & 0xFF00) == CHAR_ICON_PREFIX) {
                cw = getCharWidth(f, c);
            } else {
                cw = f.charWidth(c);
            }
            // Check if wrapping needed
            if (x + cw - startX > maxWidth) {
                // Single-line cells drop the rest of the text at the first overflow.
                if ((style & FLAG_CELL_HEIGHT) != 0) {
                    // single-line: skip rest
                    return;
                }
                // multi-line: wrap
                x = startX;
                y += tbl.lineHeight;
            }
            // Only draw if visible
            if (y <= tbl.originY + tbl.viewHeight && y + tbl.lineHeight >= tbl.originY) {
                if ((c & 0xFF00) == CHAR_ICON_PREFIX) {
                    drawIcon(g, f.getHeight(), x, y, c);
                } else {
                    g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            x += cw;
        }
    }

    /**
     * Follows the same steps as drawTextLine: line breaks and overflow start a new row,
     * single-line cells stop at the first overflow, and off-screen rows are skipped.
     */
    private void drawMultilineText(TableContext tbl, int x, int y, int maxWidth, String text) {
        Graphics g = tbl.graphics;
        Font f = font;
        g.setFont(f);
        int startX = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                x = startX;
                y += tbl.lineHeight;
                continue;
            }
            int cw;
            if ((c & 0xFF00) == CHAR_ICON_PREFIX) {
                cw = getCharWidth(f, c);
            } else {
                cw = f.charWidth(c);
            }
            if (x + cw - startX > maxWidth) {
                if ((style & FLAG_CELL_HEIGHT) != 0) {
                    return;
                }
                x = startX;
                y += tbl.lineHeight;
            }
            if (y <= tbl.originY + tbl.viewHeight && y + tbl.lineHeight >= tbl.originY) {
                if ((c & 0xFF00) == CHAR_ICON_PREFIX) {
                    drawIcon(g, f.getHeight(), x, y, c);
                } else {
                    g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            x += cw;
        }
    }

    /**
     * The low byte selects the glyph; glyph sets and vertical offsets depend on this cell's font
     * height, below 24 using the 16 pixel small set and otherwise the 22 pixel large set.
     */
    private void drawIcon(Graphics g, int fontHeight, int x, int y, int c) {
        int idx = c & 0xFF;
        if (idx > 0) {
            if (font.getHeight() < 24) {
                byte[] icon = MemoDict.GLYPHS_SMALL[idx - 1];
                drawMaskBitmap(g, x, y + (fontHeight - 16) / 2, icon);
            } else {
                byte[] icon = MemoDict.GLYPHS_LARGE[idx - 1];
                drawMaskBitmap(g, x, y + (fontHeight - 22) / 2, icon);
            }
        } else {
            // Glyph 0 from the 16-row glyph table
            int pos = idx * 17;
            // Glyph 0 is a 17 byte record in glyphData: its width, then 16 rows.
            int width = MemoDict.glyphData[pos++];
            int yy = y + (fontHeight - 16 >> 1);
            for (int row = 0; row < 16; row++) {
                int mask = 1;
                // The mask starts at bit 0 while col starts at the right, so the lowest bit is the
                // rightmost pixel.
                for (int col = width - 1; col >= 0; col--) {
                    if ((MemoDict.glyphData[pos] & mask) != 0) {
                        g.drawLine(x + col, yy + row, x + col, yy + row);
                    }
                    mask <<= 1;
                }
                pos++;
            }
        }
    }

    // ─── Static helpers ───

    /** Get pixel width of a glyph char, including one pixel of spacing. */
    public static int getCharWidth(Font font, int c) {
        int idx = c & 0xFF;
        if (idx == 0) {
            // Glyph 0 is measured from glyphData; glyphs 1..255 come from GLYPHS_SMALL or
            // GLYPHS_LARGE at idx - 1. Each width has 1 added for spacing.
            return MemoDict.glyphData[(idx & 0xFF) * 17] + 1;
        }
        // The font-height threshold of 24 matches drawIcon, so each glyph is measured from the
        // same set it is drawn from.
        if (font.getHeight() < 24) {
            return MemoDict.GLYPHS_SMALL[idx - 1][0] + 1;
        }
        return MemoDict.GLYPHS_LARGE[idx - 1][0] + 1;
    }

    /** Count lines needed for text at given width. */
    private static int countLines(Font font, int maxWidth, String text) {
        // Starts at one line, so empty text counts as one. A character that overflows starts a new
        // line even at a line start, as drawTextLine does, e.g. maxWidth 20 and five 8 pixel
        // characters give 3 lines.
        int lines = 1;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int cw;
            if ((c & 0xFF00) == CHAR_ICON_PREFIX) {
                cw = getCharWidth(font, c);
            } else if (c == '\n') {
                lineWidth = 0;
                lines++;
                continue;
            } else {
                cw = font.charWidth(c);
            }
            if (lineWidth + cw > maxWidth) {
                lineWidth = 0;
                lines++;
            }
            lineWidth += cw;
        }
        return lines;
    }

    /** Find where to break a line of text for word-wrapping. */
    public static int findLineBreak(Font font, int maxWidth, String text, int startPos) {
        // Returns the index after the last non-letter that still fits, so only ASCII letters hold
        // a word together. A line break returns the index after it, text that fits returns its
        // length, and a first word that overflows returns startPos itself. Example: for "go home"
        // with room up to "go ho", the space sets breakPos 3 and the overflow at m returns 3.
        int lineWidth = 0;
        boolean inWord = false;
        int breakPos = startPos;
        for (int i = startPos; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                return i + 1;
            }
            int cw;
            if ((c & 0xFF00) == CHAR_ICON_PREFIX) {
                cw = getCharWidth(font, c);
            } else {
                cw = font.charWidth(c);
            }
            if (lineWidth + cw > maxWidth) {
                return breakPos;
            }
            lineWidth += cw;
            boolean isLetter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            if (!inWord) {
                if (isLetter) {
                    inWord = true;
                } else {
                    breakPos = i + 1;
                }
            } else {
                if (!isLetter) {
                    breakPos = i + 1;
                    inWord = false;
                }
            }
        }
        return text.length();
    }

    // ─── Pixel drawing helpers ───

    /** Draw a bitmap stored as width, row count, then one int of pixel bits per row. */
    public static void drawPixelRows(Graphics g, int cx, int cy, int[] data) {
        int ptr = 0;
        // Each row is one int, so rows are at most 32 pixels wide, and the lowest bit is the
        // rightmost pixel.
        int rowWidth = data[ptr++];
        int numRows = data[ptr++];
        int rowBits;

        for (int row = 0; row < numRows; row++) {
            rowBits = data[ptr];
            for (int bit = rowWidth - 1; bit >= 0; bit--) {
                if ((rowBits & 1) != 0) {
                    g.drawLine(cx + bit, cy + row, cx + bit, cy + row);
                }
                rowBits >>= 1;
            }
            ptr++;
        }
    }

    /** Draw a 1-bit bitmap: width, height, then rows of packed bytes, high bit first. */
    private static void drawMaskBitmap(Graphics g, int cx, int cy, byte[] data) {
        int ptr = 0;
        int bw = data[ptr++]; // pixel width
        int bh = data[ptr++]; // pixel height
        // Rows are padded to whole bytes, e.g. a 12 pixel width takes 2 bytes per row.
        int numBytes = (bw + 7) / 8;

        for (int row = 0; row < bh; row++) {
            int col = cx;
            for (int byteIdx = 0; byteIdx < numBytes; byteIdx++) {
                int val = data[ptr++];
                // Java bytes are signed, so negative values are moved into 0..255 before bit
                // testing.
                if (val < 0) val += 256;
                for (int bit = 0; bit < 8; bit++) {
                    if ((val & 0x80) != 0) {
                        g.drawLine(col, cy + row, col, cy + row);
                    }
                    val <<= 1;
                    col++;
                }
            }
        }
    }

    /** Draw a vertical gradient between two colors. */
    private static void drawGradientRows(Graphics g, int x1, int y1, int x2, int y2,
                                         int r1, int g1, int b1, int r2, int g2, int b2) {
        // Rows run from y1 up to but not including y2 with integer interpolation, e.g. y1 0, y2
        // 10, red 252 to 183 gives 252 - 34 = 218 at y 5.
        for (int y = y1; y < y2; y++) {
            int r, gg, b;
            if (y1 < y2) {
                r = r1 + (y - y1) * (r2 - r1) / (y2 - y1);
                gg = g1 + (y - y1) * (g2 - g1) / (y2 - y1);
                b = b1 + (y - y1) * (b2 - b1) / (y2 - y1);
            } else {
                r = r1;
                gg = g1;
                b = b1;
            }
            g.setColor(r, gg, b);
            g.drawLine(x1, y, x2, y);
        }
    }
}
