/*
 * Lays out and paints one cell of a scrolling list on a MIDP Graphics. The constructors place a
 * cell from the TableContext's view width, right margin, line height and the last cell in
 * context.cells, then size it for the kind of cell chosen by the low byte of style; higher style
 * bits pick alignment, single-line wrapping, an image number or a folding marker. paint shifts the
 * stored position by the context origin and scroll offset, draws the frame or background for that
 * kind, then the text through drawText or drawMultilineText. Characters whose high byte is 0xFA
 * are drawn as bitmaps, and countLines and textWidth measure them the same way, so a cell's
 * laid-out height matches the lines painting produces.
 */
package com.evnetor.memodict;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListItem {
	/**
	 * Position relative to the list's origin; paint adds originX and originY and subtracts scrollY
	 * to get screen coordinates.
	 */
	int x;
	int y;
	int width;
	int height;
	
	/**
	 * Copied from the context when the item is built, so later changes to the context colors do
	 * not reach this item.
	 */
	int fgColor;
	int bgColor;
	
	/**
	 * Low byte is the mode that selects layout and painting; bits 16-23 hold an image number for
	 * modes 6 and 7, bits 12-13 an alignment, and 0x100, 0x400, 0x800 and 0xC000 are flags read by
	 * the constructors and paint.
	 */
	int style;
	String text;
	/**
	 * In mode 9 this is the icon number; in mode 8 paint reads it as the width of the label drawn
	 * left of the bar.
	 */
	int iconId;
	/**
	 * Only mode 11 reads it, as a fill fraction ratio[2] / ratio[0].
	 */
	int[] ratio;
	
	Font font;
	
	/**
	 * Lays out a text item with the context's font. placement 1 starts a new row, 2 puts it at the
	 * top, and any other value places it after the last item, so items must not be empty then.
	 */
	public ListItem(TableContext context, int placement, int style, String text) {
		this.font = context.font;
		
		// reserve is kept free at the right edge; textRoomW is the width used only for counting
		// wrapped lines, so each mode subtracts whatever sits left of or beside its text.
		int reserve = context.rightMargin;
		int textRoomW = context.viewWidth - reserve;
		
		// Compute this item's location based on the current list layout. 
		if (placement == 1) {
			x = 0;
			y = context.nextRowY();
		}
		else if (placement == 2) {
			x = 0;
			y = 0;
		}
		else {
			ListItem prev = (ListItem)context.cells.elementAt(context.cells.size() - 1);
			// Leaves a 3-pixel gap after the previous cell on the same row, e.g. a previous cell
			// at x 0 with width 40 puts this one at x 43; modes 3, 4, 5, 6, 10 and 11 overwrite x
			// below, so only the others keep it.
			x = prev.x + prev.width + 1 + 2;
			y = prev.y;
		}
		
		this.style = style;
		int mode = style & 0xFF;
		fgColor = context.textColor;
		bgColor = context.backColor;
		if (text == null) {
			text = "";
		}
		this.text = text;

		if (mode == 1) {
			width = context.viewWidth - reserve;
		}
		else if (mode == 2) {
			// The button is shifted 2 pixels right of its placement and is 6 pixels wider than its
			// text.
			x += 2;
			textRoomW -= x;
			width = font.stringWidth(text) + 6;
		}
		else if (mode == 3 || mode == 4) {
			x = 5;
			// The first byte of a bitmap is its width, so this removes the checkbox icon plus 5
			// pixels left and 3 right of it; with view width 176, reserve 6 and a 10-pixel icon
			// the wrap width is 170 - 23 = 147.
			textRoomW -= pickIcon(33, font.getHeight())[0] + 5 + 3 + x;
			width = context.viewWidth - reserve - x;
		}
		else if (mode == 5) {
			x = 2;
			textRoomW -= x;
			width = context.viewWidth - x - reserve;
		}
		else if (mode == 10) {
			x = 2;
			textRoomW -= x;
			width = context.viewWidth - x - reserve;
		}
		else if (mode == 11) {
			x = 2;
			textRoomW -= x;
			width = context.viewWidth - x - reserve;
		}
		else if (mode == 6) {
			x = 0;
			textRoomW -= x;
			// A nonzero image number reserves 17 pixels, a 16-pixel image and a 1-pixel gap,
			// matching the advance paint applies before the text.
			int extraImageWidth = 0;
			if (((this.style >> 16) & 0xFF) != 0) {
				extraImageWidth = 16 + 1;
				textRoomW -= extraImageWidth;
			}
			width = font.stringWidth(text) + 2;
			if (extraImageWidth != 0) {
				width += extraImageWidth;
			}
			if ((this.style & 0x800) != 0) {
				// Room for the 5-pixel folding triangle paint draws at the right end, plus margin.
				width += 9;
			}
		}
		else if (mode == 7) {
			int extraImageWidth = 0;
			if (((this.style >> 16) & 0xFF) != 0) {
				extraImageWidth = 16 + 1;
				textRoomW -= extraImageWidth;
			}
			width = context.viewWidth - reserve;
		}
		else if (mode == 8) {
			width = context.viewWidth - reserve;
		}
		else if (mode == 9) {
			width = context.viewWidth - reserve;
		}
		
		// 0x400 keeps the item on a single line.
		if ((this.style & 0x400) != 0) {
			height = context.lineHeight;
		}
		else {
			// Every wrapped line adds one lineHeight; an empty string still counts as one line.
			height = context.lineHeight * countLines(font, textRoomW, text);
		}

		// Only plain single-line text is resized: alignment 2 centres it (text 50 wide in a 176
		// view gives x 63), 3 puts it 1 pixel from the right edge, and any other value shrinks the
		// width to the measured text.
		if (height == context.lineHeight && mode == 1) {
			int align = (this.style >> 12) & 3;
			if (align == 2) {
				width = font.stringWidth(text);
				x = (context.viewWidth - width) / 2;
				return;
			}
			else if (align == 3) {
				width = font.stringWidth(text);
				x = context.viewWidth - width - 1;
				return;
			}

			width = textWidth(font, text);
		}
	}
	
	/**
	 * Same layout as the constructor above, but measures and later paints with the given font
	 * instead of the context's.
	 */
	public ListItem(TableContext context, int placement, int style, String text, Font font) {
		this.font = font;
		
		int reserve = context.rightMargin;
		int textRoomW = context.viewWidth - reserve;
		
		// Compute this item's location based on the current list layout. 
		if (placement == 1) {
			x = 0;
			y = context.nextRowY();
		}
		else if (placement == 2) {
			x = 0;
			y = 0;
		}
		else {
			ListItem prev = (ListItem)context.cells.elementAt(context.cells.size() - 1);
			x = prev.x + prev.width + 1 + 2;
			y = prev.y;
		}
		
		this.style = style;
		int mode = style & 0xFF;
		fgColor = context.textColor;
		bgColor = context.backColor;
		if (text == null) {
			text = "";
		}
		this.text = text;

		if (mode == 1) {
			width = context.viewWidth - reserve;
		}
		else if (mode == 2) {
			x += 2;
			textRoomW -= x;
			width = this.font.stringWidth(text) + 6;
		}
		else if (mode == 3 || mode == 4) {
			x = 5;
			textRoomW -= pickIcon(33, this.font.getHeight())[0] + 5 + 3 + x;
			width = context.viewWidth - reserve - x;
		}
		else if (mode == 5) {
			x = 2;
			textRoomW -= x;
			width = context.viewWidth - x - reserve;
		}
		else if (mode == 10) {
			x = 2;
			textRoomW -= x;
			width = context.viewWidth - x - reserve;
		}
		else if (mode == 11) {
			x = 2;
			textRoomW -= x;
			width = context.viewWidth - x - reserve;
		}
		else if (mode == 6) {
			x = 0;
			textRoomW -= x;
			int extraImageWidth = 0;
			if (((this.style >> 16) & 0xFF) != 0) {
				extraImageWidth = 16 + 1;
				textRoomW -= extraImageWidth;
			}
			width = this.font.stringWidth(text) + 2;
			if (extraImageWidth != 0) {
				width += extraImageWidth;
			}
			if ((this.style & 0x800) != 0) {
				width += 9;
			}
		}
		else if (mode == 7) {
			int extraImageWidth = 0;
			if (((this.style >> 16) & 0xFF) != 0) {
				extraImageWidth = 16 + 1;
				textRoomW -= extraImageWidth;
			}
			width = context.viewWidth - reserve;
		}
		else if (mode == 8) {
			width = context.viewWidth - reserve;
		}
		else if (mode == 9) {
			width = context.viewWidth - reserve;
		}
		
		// 0x400 keeps the item on a single line.
		if ((this.style & 0x400) != 0) {
			height = context.lineHeight;
		}
		else {
			height = context.lineHeight * countLines(this.font, textRoomW, text);
		}

		if (height == context.lineHeight && mode == 1) {
			int align = (this.style >> 12) & 3;
			if (align == 2) {
				width = this.font.stringWidth(text);
				x = (context.viewWidth - width) / 2;
				return;
			}
			else if (align == 3) {
				width = this.font.stringWidth(text);
				x = context.viewWidth - width - 1;
				return;
			}

			width = textWidth(this.font, text);
		}
	}

	/**
	 * Builds an icon cell of mode 9 with a caller-given size. The font stays unset, and the mode 9
	 * painting path returns before any text drawing. Cells start 2 pixels from the left and sit 1
	 * pixel after the previous cell.
	 */
	public ListItem(TableContext context, int placement, int style, int iconNo, int width, int height) {
		int reserve = context.rightMargin;
		
		if (placement == 1) {
			x = 2;
			y = context.nextRowY();
		}
		else if (placement == 2) {
			x = 2;
			y = 0;
		}
		else {
			ListItem prev = (ListItem)context.cells.elementAt(context.cells.size() - 1);
			x = prev.x + prev.width + 1;
			y = prev.y;
		}

		this.style = 9;
		fgColor = context.textColor;
		bgColor = context.backColor;
		text = null;
		
		this.width = width;
		// A cell that would cross the right margin is moved to the start of a new row instead of
		// being shrunk.
		if (x + this.width > context.viewWidth - reserve) {
			x = 2;
			y = context.nextRowY();
		}
		this.height = height;
		this.iconId = iconNo;		
	}
	
	/**
	 * Returns a bitmap whose first two bytes are width and height, the layout drawBitmapBytes
	 * reads. Numbers 9 to 29 choose among four sizes by h - 2 against 24, 32 and 48 (h 30 gives
	 * 28, so the M variant); 33 to 36 choose between two by h against 24. Numbers not listed give
	 * null, which only the mode 9 painter checks.
	 */
	private static byte[] pickIcon(int iconNo, int h) {
		switch (iconNo) {
		case 1: return TableContext.ICON_1;
		case 2: return TableContext.ICON_2;
		case 3: return TableContext.ICON_3;
		case 4: return TableContext.ICON_4;
		case 5: return TableContext.ICON_5;
		case 6: return TableContext.ICON_6;
		case 7: return TableContext.ICON_7;
		case 8: return TableContext.ICON_8;
		
		case 9:
			if (h - 2 < 24) {
				return TableContext.ICON_9_S;
			}
			if (h - 2 < 32) {
				return TableContext.ICON_9_M;
			}
			if (h - 2 < 48) {
				return TableContext.ICON_9_L;
			}
			return TableContext.ICON_9_XL;
		case 13:
			if (h - 2 < 24) {
				return TableContext.ICON_13_S;
			}
			if (h - 2 < 32) {
				return TableContext.ICON_13_M;
			}
			if (h - 2 < 48) {
				return TableContext.ICON_13_L;
			}
			return TableContext.ICON_13_XL;
		case 17:
			if (h - 2 < 24) {
				return TableContext.ICON_17_S;
			}
			if (h - 2 < 32) {
				return TableContext.ICON_17_M;
			}
			if (h - 2 < 48) {
				return TableContext.ICON_17_L;
			}
			return TableContext.ICON_17_XL;
		case 21:
			if (h - 2 < 24) {
				return TableContext.ICON_21_S;
			}
			if (h - 2 < 32) {
				return TableContext.ICON_21_M;
			}
			if (h - 2 < 48) {
				return TableContext.ICON_21_L;
			}
			return TableContext.ICON_21_XL;
		case 25:
			if (h - 2 < 24) {
				return TableContext.ICON_25_S;
			}
			if (h - 2 < 32) {
				return TableContext.ICON_25_M;
			}
			if (h - 2 < 48) {
				return TableContext.ICON_25_L;
			}
			return TableContext.ICON_25_XL;
		case 29:
			if (h - 2 < 24) {
				return TableContext.ICON_29_S;
			}
			if (h - 2 < 32) {
				return TableContext.ICON_29_M;
			}
			if (h - 2 < 48) {
				return TableContext.ICON_29_L;
			}
			return TableContext.ICON_29_XL;

		case 33:  
			if (h < 24) {
				return TableContext.ICON_33_S;
			}
			else {
				return TableContext.ICON_33_L;
			}

		case 34: 
    		if (h < 24) {
    			return TableContext.ICON_34_S;
    		}
    		else {
    			return TableContext.ICON_34_L;
    		}

		case 35: 
    		if (h < 24) {
    			return TableContext.ICON_35;
    		}
    		else {
    			return TableContext.ICON_35;
    		}

		case 36:
    		if (h < 24) {
    			return TableContext.ICON_36_S;
    		}
    		else {
    			return TableContext.ICON_36_L;
    		}
		}
		
		return null;
	}
	
	/**
	 * flags bit 1 marks the item as highlighted; it switches gradients, bevel shading and text
	 * colour in most modes.
	 */
	public final void paint(TableContext context, int flags) {
		Graphics g = context.graphics;
		
		int x0 = context.originX + x;
		int y0 = context.originY + y - context.scrollY;
		int x1, y1;
		x1 = x0;
		y1 = y0;

		int mode = style & 0xFF;
		
		// Of the modes outside 3, 4, 6 and 7, only mode 8 is finished here; the highlighted modes
		// 3, 4, 6 and 7 get a top-to-bottom gradient that goes from (8, 49, 217) toward (0, 17,
		// 102) as i nears height.
		if (mode != 3 && mode != 4 && mode != 6 && mode != 7) {
			if (mode == 8) {
				// iconId holds the width of the label drawn before the bar.
				if (text.length() != 0) {
					g.setColor(context.textColor);
					int textW = font.stringWidth(text);
					drawText(context, x0 + iconId - textW - 2, y0, text);
				}
				int labelWidth = iconId;
				// The bar takes three quarters of what is left after the label and 4 pixels, e.g.
				// width 160 and label 60 give (160 - 60 - 4) * 3 / 4 = 72, and is filled with
				// bgColor inset by 2 pixels.
				int barWidth = (width - labelWidth - 4) * 3 / 4;
				int barX = x0 + labelWidth;
				g.setColor(bgColor);
				g.fillRect(barX + 2, y0 + 2, barWidth - 4, height - 4);
				if ((flags & 1) != 0) {
					g.setColor(context.textColor);
					g.drawRect(barX, y0, barWidth - 1, height - 1);
				}
				return;
			}
		}
		else if ((flags & 1) != 0) {
			int yy = y0 + 1;
			for (int i = 0; i < height; ++i, ++yy) {
				g.setColor(8 + i * -8 / height, 49 + i * -32 / height, 217 + i * -115 / height);
				g.drawLine(x0, yy, x0 + width, yy);
			}
		}
		
		if (mode == 2) {
			if ((flags & 1) != 0) {
				// Two gradients meet at mid-height to give the button a shaded face; the
				// highlighted pair ends in the darker blue.
				fillGradient(g, x0+1, y0+1, x0+1+width-3, y0+1+height/2, 204, 221, 225, 8, 49, 217);
				fillGradient(g, x0+1, y0+1+height/2, x0+1+width-3, y0+1+height-2, 8, 49, 217, 219, 235, 235);
			}
			else {
				fillGradient(g, x0+1, y0+1, x0+1+width-3, y0+1+height/2, 252, 253, 253, 183, 194, 204);
				fillGradient(g, x0+1, y0+1+height/2, x0+1+width-3, y0+1+height-2, 183, 194, 204, 219, 235, 235);
			}

			// Top and left edges use one grey and bottom and right the other, swapped when
			// highlighted so the button looks pressed; single pixels at the corners round them
			// off.
			if ((flags & 1) != 0) {
				g.setColor(0x333333);
			}
			else {
				g.setColor(0x888888);
			}
			g.drawLine(x0+2, y0, x0+width-3, y0);
			g.drawLine(x0, y0+2, x0, y0+height-3);
			g.drawLine(x0+1, y0+1, x0+1, y0+1);
			g.drawLine(x0+width-2, y0+1, x0+width-2, y0+1);
			g.drawLine(x0+1, y0+height-2, x0+1, y0+height-2);
			if ((flags & 1) != 0) {
				g.setColor(0x888888);
			}
			else {
				g.setColor(0x333333);
			}
			g.drawLine(x0+2, y0+height-1, x0+width-3, y0+height-1);
			g.drawLine(x0+width-1, y0+2, x0+width-1, y0+height-3);
			g.drawLine(x0+width-2, y0+height-2, x0+width-2, y0+height-2);

			// Centres the text in the button with the font's plain string width and height.
			x1 = x0 + ((width - font.stringWidth(text)) / 2);
			y1 = y0 + (height - font.getHeight()) / 2;
		}
		else if (mode == 3) {
			// The unset and set states use bitmaps 33 and 34, chosen by style bit 0x100.
			byte w = pickIcon(33, font.getHeight())[0];
	   
			if ((flags & 1) != 0) {
				g.setColor(context.highlightColor);
			}
			else {
				g.setColor(context.textColor);
			}
			
			int x2 = x0 + 5;
			int y2 = y0 + ((height - w) / 2);
			// The icon is drawn only if it lies fully inside the view vertically, so it is never
			// drawn partly over the edge while scrolling.
			if (y2 >= context.originY && y2 + w <= context.originY + context.viewHeight) {
				if ((style & 0x100) == 0) {
					drawBitmapBytes(g, x2, y2, pickIcon(33, font.getHeight()));
				}
				else {
					drawBitmapBytes(g, x2, y2, pickIcon(34, font.getHeight()));
				}
			}
			// Text starts 3 pixels right of the icon, the same gap the constructor subtracted from
			// the wrap width.
			x1 = x2 + w + 3;
			y1 = y0 + 1;
		}
		else if (mode == 4) {
			byte w = pickIcon(35, font.getHeight())[0];
			if ((flags & 1) != 0) {
				g.setColor(context.highlightColor);
			}
			else {
				g.setColor(context.textColor);
			}
			
			int x2 = x0 + 5;
			int y2 = y0 + (height - w) / 2;
			if (y2 >= context.originY && y2 + w <= context.originY + context.viewHeight) {
				if ((style & 0x100) == 0) {
					drawBitmapBytes(g, x2, y2, pickIcon(35, font.getHeight()));
				}
				else {
					drawBitmapBytes(g, x2, y2, pickIcon(36, font.getHeight()));
				}
			}
			x1 = x2 + w + 3;
			y1 = y0 + 1;
		}
		else if (mode != 5 && mode != 10) {
			if (mode != 6 && mode != 7) {
				if (mode == 9) {
					// Numbers below 128 are built-in bitmaps drawn on a button; 128 and up index
					// MemoDict.icons from 0.
					if (iconId < 128) {
						byte[] iconData = pickIcon(iconId, height);
						if (iconData == null) {
							return;
						}
						byte w = iconData[0];
						byte h = iconData[1];
						drawButtonFrame(g, x0 + 1, y0 + 1, width - 2, height - 2, flags);
						if ((flags & 1) != 0) {
							g.setColor(0xF8F8F8);
						}
						else {
							g.setColor(0x707070);
						}
						drawBitmapBytes(g, x0 + (width - w) / 2, y0 + (height - h) / 2, iconData);
						return;
					}
					// Image icons are centred assuming a height of 16 pixels.
					int iconY = y0 + (height - 16) / 2;
					g.drawImage(MemoDict.icons[iconId - 128], x0, iconY, Graphics.TOP|Graphics.LEFT);
					return;
				}
				if (mode == 11) {
					// Fill length is (width - 8) scaled by ratio[2] / ratio[0], so ratio[0]
					// must not be zero.
					int barWidth = (width - 8) * ratio[2] / ratio[0];
					// Colour tables for drawShadedBar: the first value n is a row count, then n
					// left insets, then six RGB triples.
					short[] shadeColors = new short[] {
							4,  2, 1, 0,
							0, 11,  59, 139,
							17,  75, 170,
							48, 101, 183,
							111, 169, 247,
							84, 142, 217,
							47, 69, 98
					};
					short[] trackColors = new short[] {
							4,  2, 1, 0,
							0, 130, 130, 130,
							148, 148, 148,
							172, 172, 172,
							238, 238, 238,
							197, 197, 197,
							91, 91, 91
					};

					// The grey track spans the full width less 4 pixels each side and is 8 pixels
					// tall, vertically centred; the blue fill is drawn over it from the same left
					// edge, so with width 108 and ratio 25/100 the fill is 100 * 25 / 100 = 25
					// pixels.
					drawShadedBar(g, x0+4, y0+(height-8)/2, x0+width-1-4, y0+(height-8)/2+8-1, trackColors);
					drawShadedBar(g, x0+4, y0+(height-8)/2, x0+4+barWidth-1, y0+(height-8)/2+8-1, shadeColors);
					
					if ((flags & 1) != 0) {
						g.setColor(context.textColor);
						g.drawRect(x0, y0, width - 1, height - 1);
					}
				}
				else {
					x1 = x0;
					y1 = y0 + 1;
					// Vertically centered text.
					if (mode == 1 && (style & 0xC000) == 0x8000) {
						// Centres the whole wrapped block, counting lines at the full width less
						// the right margin.
						y1 = y0 + ((height - font.getHeight() * countLines(font, context.viewWidth - context.rightMargin, text)) / 2);
					}
				}
			}
			else {
				if ((flags & 1) != 0) {
					int yy = y0;
					for (int i = 0; i < height; ++i, ++yy) {
						g.setColor(8 + i * -8 / height, 49 + i * -32 / height, 217 + i * -115 / height);
						g.drawLine(x0, yy, x0 + width, yy);
					}
				}
				x1 = x0 + 1;
				y1 = y0;
			}
		}
		else {
			// Modes 5 and 10 draw a bevelled box; mode 10 first draws a drop-down button inside
			// its right end and shrinks the box to the rest.
			int boxWidth;
			if (mode == 5) {
				boxWidth = width;
			}
			else {
				// Drop-down button with a triangle on the right side.
				int arrowSize = (context.lineHeight << 2) / 10 / 2;
				int buttonWidth = (arrowSize << 1) + 7;
				int buttonX = x0 + width - buttonWidth - 1;
				if ((flags & 1) != 0) {
					g.setColor(0x333333);
					g.drawLine(buttonX, y0, buttonX + buttonWidth - 1, y0);
					g.drawLine(buttonX, y0, buttonX, y0 + height - 1);
					g.setColor(0x888888);
					g.drawLine(buttonX, y0 + height - 1, buttonX + buttonWidth - 1, y0 + height - 1);
					g.drawLine(buttonX + buttonWidth - 1, y0, buttonX + buttonWidth - 1, y0 + height - 1);
				}
				else {
					g.setColor(0x888888);
					g.drawLine(buttonX, y0, buttonX + buttonWidth - 1, y0);
					g.drawLine(buttonX, y0, buttonX, y0 + height - 1);
					g.setColor(0x333333);
					g.drawLine(buttonX, y0 + height - 1, buttonX + buttonWidth - 1, y0 + height - 1);
					g.drawLine(buttonX + buttonWidth - 1, y0, buttonX + buttonWidth - 1, y0 + height - 1);
					g.setColor(bgColor);
					g.fillRect(buttonX + 1, y0 + 1, buttonWidth - 2, height - 2);
				}
				if ((flags & 1) != 0) {
					g.setColor(0x333333);
				}
				else {
					g.setColor(0x888888);
				}
				for (int i = 0; i <= arrowSize; ++i) {
					g.drawLine(buttonX + buttonWidth / 2 - (arrowSize - i), y0 + (height - arrowSize) / 2 + i,
							buttonX + buttonWidth / 2 + (arrowSize - i), y0 + (height - arrowSize) / 2 + i);
				}
				boxWidth = width - buttonWidth;
			}
			// x1 still equals x0 here, as set at the start of paint; it is reset to the text start
			// only after the box is drawn.
			if ((flags & 1) != 0) {
				int yy = y0 + 2;
				for (int i = 0; i < height - 2 - 2; ++i, ++yy) {
					g.setColor(8 + i * -8 / height, 49 + i * -32 / height, 217 + i * -115 / height);
					g.drawLine(x1 + 2, yy, x1 + boxWidth - 3, yy);
				}
				g.setColor(0x333333);
				g.drawLine(x1, y0, x1 + boxWidth - 1, y0);
				g.drawLine(x1, y0, x1, y0 + height - 1);
				g.setColor(0x888888);
				g.drawLine(x1, y0 + height - 1, x1 + boxWidth - 1, y0 + height - 1);
				g.drawLine(x1 + boxWidth - 1, y0, x1 + boxWidth - 1, y0 + height - 1);
			}
			else {
				g.setColor(0x888888);
				g.drawLine(x1, y0, x1 + boxWidth - 1, y0);
				g.drawLine(x1, y0, x1, y0 + height - 1);
				g.setColor(0x333333);
				g.drawLine(x1, y0 + height - 1, x1 + boxWidth - 1, y0 + height - 1);
				g.drawLine(x1 + boxWidth - 1, y0, x1 + boxWidth - 1, y0 + height - 1);
				g.setColor(bgColor);
				g.fillRect(x1 + 1, y0 + 1, boxWidth - 2, height - 2);
			}
			x1 = x0 + 1;
			y1 = y0 + 1;
		}
		
		// Draw item's text.
		if (mode == 2) {
			g.setColor(0x000000);
		}
		else if (mode == 7) {
			g.setColor(context.textColor);
		}
		else {
			g.setColor(fgColor);
		}
		if ((flags & 1) != 0) {
			if (mode != 3 && mode != 4 && mode != 5 && mode != 6 && mode != 7 && mode != 10) {
				if (mode == 2) {
					g.setColor(0xFFFFFF);
				}
			}
			else {
				g.setColor(context.highlightColor);
			}
		}
		
		if (mode == 6 || mode == 7) {
			int imageNo = (style >> 16) & 0xFF;
			// The line count mirrors the constructor's, including the 17 pixels kept for an image,
			// so the text block is centred in the height computed at layout.
			int lines = 1;
			if ((style & 0x400) == 0) {
				int roomW = context.viewWidth - context.rightMargin;
				if (imageNo != 0) {
					roomW = roomW - 16 - 1;
				}
				lines = countLines(font, roomW, text);
			}
			y1 = y0 + (height - font.getHeight() * lines) / 2;
			if (imageNo != 0) {
				int imageY = y0 + (height - 16) / 2;
				// Image numbers 1 to 127 index MemoDict.icons directly, unlike mode 9 which
				// subtracts 128; 160 draws the built-in folder bitmap, and other values draw
				// nothing but still shift the text.
				if (imageNo > 0 && imageNo < 128) {
					g.drawImage(MemoDict.icons[imageNo], x1, imageY, Graphics.TOP|Graphics.LEFT);
				}
				else if (imageNo == 160) {
					// Open folder.
					drawBitmapInts(g, x1 + 4, imageY + 3, TableContext.folderIcon);
				}
				x1 += 16 + 1;
			}
		}
		
		if (mode == 7) {
			drawMultilineText(context, x1, y1, text);
		}
		else {
			drawText(context, x1, y1, text);
		}
		
		// The marker is a triangle 5 columns wide, whose columns go from 9 pixels tall down to 1,
		// ending 2 pixels from the right edge.
		if (mode == 6 && (style & 0x800) != 0) {
			// Draw folding image.
			for (int i = 0; i < 5; ++i) {
				g.drawLine(x0 + width - 5 - 2 + i, y0 + height / 2 - (5 - i - 1), x0 + width - 5 - 2 + i, y0 + height / 2 + (5 - i - 1));
			}
		}
	}

	/**
	 * Draws a rounded horizontal bar of 2 * pattern[0] rows, vertically centred between yTop and
	 * yBottom. Insets are read forward for the top half and mirrored for the bottom, so n 4 with
	 * insets 2, 1, 0, 0 gives 2, 1, 0, 0, 0, 0, 1, 2 and rounded ends. The first two and last two
	 * rows take fixed colours, and the middle rows blend from the third colour to the fourth.
	 */
	private static void drawShadedBar(Graphics g, int xLeft, int yTop, int xRight, int yBottom, short[] pattern) {
		int n = pattern[0];
		int[] colors = new int[6];
		int p = n + 1;
		for (int i = 0; i < 6; ++i) {
			colors[i] = (pattern[p] << 16) + (pattern[p + 1] << 8) + pattern[p + 2];
			p += 3;
		}
		
		// A zero or negative span draws nothing, which keeps a fill of zero width from showing.
		if (xLeft >= xRight) {
			return;
		}
		
		int y = yTop + (yBottom - yTop + 1 - (n * 2)) / 2;
		for (int i = 0; i < n * 2; ++i) {
			int xi;
			
			if (i < n) {
				xi = xLeft + pattern[1 + i];
			}
			else {
				xi = xLeft + pattern[1 + (n * 2) - i - 1];
			}
			
			if (i == 0) {
				g.setColor(colors[0]);
			}
			else if (i == 1) {
				g.setColor(colors[1]);
			}
			else if (i == n * 2 - 2) {
				g.setColor(colors[4]);
			}
			else if (i == (n * 2) - 1) {
				g.setColor(colors[5]);
			}
			else {
				int d = i - 2;
				// t is the number of middle rows; blending each RGB channel by d / t gives rows 2
				// to 5 the third colour and then three steps toward the fourth when n is 4.
				int t = n * 2 - 4;
				g.setColor(
						((colors[2] >> 16) + d * ((colors[3] >> 16) - (colors[2] >> 16)) / t << 16) + 
						(((colors[2] >> 8) & 0xFF) + d * (((colors[3] >> 8) & 0xFF) - ((colors[2] >> 8) & 0xFF)) / t << 8) +
						((colors[2] & 0xFF) + d * ((colors[3] & 0xFF) - (colors[2] & 0xFF)) / t)
						);
			}
			
			g.drawLine(xi, y, xRight - (xi - xLeft), y);
			++y;
		}
	}
	
	/**
	 * Reads width and height, then one int per row with bit 0 as the rightmost pixel, so rows can
	 * be at most 32 pixels wide. Set bits are drawn in the current colour and clear bits are left
	 * untouched.
	 */
	public static void drawBitmapInts(Graphics g, int x, int y, int[] bm) {
		int i = 0;
		int w = bm[i++];
		int h = bm[i++];
	
		for (int j = 0; j < h; ++j) {
			int b = bm[i++];
			for (int k = w - 1; k >= 0; --k) {
				if ((b & 0x1) != 0) {
					g.drawLine(x + k, y + j, x + k, y + j);
				}
				b >>= 1;
			}
		}
	}

	/**
	 * Reads width and height, then (w + 7) / 8 bytes per row, most significant bit first; a width
	 * of 10 uses 2 bytes per row. All 8 bits of the last byte are tested, so padding bits beyond w
	 * are drawn if set.
	 */
	private static void drawBitmapBytes(Graphics g, int x, int y, byte[] bm) {
		int i = 0;
		int w = bm[i++];
		int h = bm[i++];
	
		int xx = x;
		int span = (w + 7) / 8;
		for (int j = 0; j < h; ++j) {
			xx = x;
			for (int s = 0; s < span; ++s) {
				int b = bm[i++];
				// Java bytes are signed, so this lifts values like -128 back into 0 to 255 before
				// the bits are shifted out.
				if (b < 0) {
					b += 256;
				}
				for (int k = 0; k < 8; ++k) {
					if ((b & 0x80) != 0) {
						g.drawLine(xx, y + j, xx, y + j);
					}
					b <<= 1;
					++xx;
				}
			}
		}
	}

	/**
	 * Fills rows y1 up to y2 - 1, interpolating each channel linearly, so the end colour itself is
	 * never reached; when y1 >= y2 the loop draws nothing.
	 */
	private static void fillGradient(Graphics g, int x1, int y1, int x2, int y2, int r1, int g1, int b1, int r2, int g2, int b2) {
		for (int y = y1; y < y2; ++y) {
			int rn, gn, bn;
			if (y1 < y2) {
				rn = r1 + (y - y1) * (r2 - r1) / (y2 - y1);
				gn = g1 + (y - y1) * (g2 - g1) / (y2 - y1);
				bn = b1 + (y - y1) * (b2 - b1) / (y2 - y1);
			}
			else {
				rn = r1;
				gn = g1;
				bn = b1;
			}
			g.setColor(rn, gn, bn);
			g.drawLine(x1, y, x2, y);
		}		
	}

	/**
	 * Same bevelled, rounded button face that paint draws for mode 2, here used behind mode 9
	 * icons.
	 */
	private void drawButtonFrame(Graphics g, int x0, int y0, int width, int height, int flags) {
		if ((flags & 1) != 0) {
			fillGradient(g, x0+1, y0+1, x0+1+width-3, y0+1+height/2, 204, 221, 225, 8, 49, 217);
			fillGradient(g, x0+1, y0+1+height/2, x0+1+width-3, y0+1+height-2, 8, 49, 217, 219, 235, 235);
		}
		else {
			fillGradient(g, x0+1, y0+1, x0+1+width-3, y0+1+height/2, 252, 253, 253, 183, 194, 204);
			fillGradient(g, x0+1, y0+1+height/2, x0+1+width-3, y0+1+height-2, 183, 194, 204, 219, 235, 235);
		}

		if ((flags & 1) != 0) {
			g.setColor(0x333333);
		}
		else {
			g.setColor(0x888888);
		}

		g.drawLine(x0+2,       y0, x0+width-3, y0);
		g.drawLine(x0, y0+2, x0, y0+height-3);

		g.drawLine(x0+1, y0+1, x0+1, y0+1);
		g.drawLine(x0+width-2, y0+1, x0+width-2, y0+1);
		g.drawLine(x0+1, y0+height-2, x0+1, y0+height-2);
		
		if ((flags & 1) != 0) {
			g.setColor(0x888888);
		}
		else {
			g.setColor(0x333333);
		}
		
		g.drawLine(x0+2, y0+height-1, x0+width-3, y0+height-1);
		g.drawLine(x0+width-1, y0+2,     x0+width-1, y0+height-3);

		g.drawLine(x0+width-2, y0+height-2, x0+width-2, y0+height-2);		
	}
	
	/**
	 * Wraps character by character at the view's right edge on screen, back to the starting x;
	 * with style 0x400 it stops instead. Characters outside the visible rows are skipped but still
	 * advance x, so later lines stay in place.
	 */
	private void drawText(TableContext context, int x, int y, String s) {
		Graphics g = context.graphics;
		Font f = font;
		g.setFont(f);
		int defaultLeft = x;
		for (int i = 0; i < s.length(); ++i) {
			char ch = s.charAt(i);
			
			int charWidth;
			if ((ch & 0xFF00) == 0xFA00) {
				charWidth = charCellWidth(f, ch);
			}
			else {
				charWidth = font.charWidth(ch);
			}
			if (x + charWidth > context.originX + context.viewWidth - context.rightMargin) {
				if ((style & 0x400) != 0) {
					break;
				}

				x = defaultLeft;
				y += context.lineHeight;
			}
			if (!(y > context.originY + context.viewHeight) && !(y + context.lineHeight < context.originY)) {
				if ((ch & 0xFF00) == 0xFA00) {
					drawIcon(g, f.getHeight(), x, y, ch);
				}
				else {
					g.drawChar(ch, x, y, Graphics.TOP|Graphics.LEFT);
				}
			}

			x += charWidth;
		}
	}
	
	/**
	 * Same as drawText except that '\n' moves to the start of the next line and is not drawn.
	 */
	private void drawMultilineText(TableContext context, int x, int y, String s) {
		Graphics g = context.graphics;
		Font f = font;
		g.setFont(f);
		int defaultLeft = x;
		for (int i = 0; i < s.length(); ++i) {
			char ch = s.charAt(i);
			if (ch == '\n') {
				x = defaultLeft;
				y += context.lineHeight;
				continue;
			}
			
			int charWidth;
			if ((ch & 0xFF00) == 0xFA00) {
				charWidth = charCellWidth(f, ch);
			}
			else {
				charWidth = font.charWidth(ch);
			}
			if (x + charWidth > context.originX + context.viewWidth - context.rightMargin) {
				if ((style & 0x400) != 0) {
					break;
				}

				x = defaultLeft;
				y += context.lineHeight;
			}
			if (!(y > context.originY + context.viewHeight) && !(y + context.lineHeight < context.originY)) {
				if ((ch & 0xFF00) == 0xFA00) {
					drawIcon(g, f.getHeight(), x, y, ch);
				}
				else {
					g.drawChar(ch, x, y, Graphics.TOP|Graphics.LEFT);
				}
			}

			x += charWidth;
		}
	}

	/**
	 * A nonzero low byte picks a bitmap from the small or large glyph set by font height, centred
	 * as 16 or 22 pixels tall. Otherwise the icon is read from glyphData as a 17-entry record: a
	 * width followed by 16 row masks with bit 0 as the rightmost pixel.
	 */
	private void drawIcon(Graphics g, int fontHeight, int x, int y, int ch) {
		int icon = ch & 0xFF;

		if (icon > 0) {
			if (font.getHeight() < 24) {
				drawBitmapBytes(g, x, y + ((fontHeight - 16) / 2), MemoDict.GLYPHS_SMALL[icon - 1]);
				return;
			}
			drawBitmapBytes(g, x, y + ((fontHeight - 22) / 2), MemoDict.GLYPHS_LARGE[icon - 1]);
			return;
		}
		
		int i = icon * 17;
		int w = MemoDict.glyphData[i++];
		int fontYOffset = (fontHeight - 16) >> 1;
		for (int j = 0; j < 16; ++j) {
			int b = 0x1;
			for (int k = w - 1; k >= 0; --k) {
				if ((MemoDict.glyphData[i] & b) != 0) {
					g.drawLine(x + k, y + fontYOffset + j, x + k, y + fontYOffset + j);
				}
				b <<= 1;
			}
			++i;
		}
	}
	
	/**
	 * Width of an icon character (high byte 0xFA) plus one pixel of spacing. The low byte picks
	 * the icon: 0 uses the glyphData table, 1 and up index the icon bitmaps from 0, sized by font
	 * height.
	 */
	public static int charCellWidth(Font font, int ch) {
		int icon = ch & 0xFF;

		if (icon == 0) {
			// icon is 0 here, so this reads the width entry of the first 17-entry glyphData
			// record.
			return MemoDict.glyphData[(icon & 0xFF) * 17] + 1;
		}
		
		if (font.getHeight() < 24) {
			return MemoDict.GLYPHS_SMALL[icon - 1][0] + 1;
		}
		else {
			return MemoDict.GLYPHS_LARGE[icon - 1][0] + 1;
		}
	}
	
	/**
	 * Sums the same per-character widths the painters advance by, so mode 1 text shrinks to what
	 * drawText actually covers.
	 */
	private static int textWidth(Font f, String t) {
		int width = 0;
		for (int i = 0; i < t.length(); ++i) {
			char ch = t.charAt(i);
			
			int charWidth;
			if ((ch & 0xFF00) == 0xFA00) {
				charWidth = charCellWidth(f, ch);
			}
			else {
				charWidth = f.charWidth(ch);
			}
			
			width += charWidth;
		}
		
		return width;
	}
	
	/**
	 * Mirrors drawText's wrapping: a character that would pass width starts a new line, and '\n'
	 * starts one without using width. For width 100 and 30-pixel characters, the fourth character
	 * makes 120 > 100, so four characters take 2 lines.
	 */
	private static int countLines(Font f, int width, String t) {
		int count = 1;
		int w = 0;
		for (int i = 0; i < t.length(); ++i) {
			char ch = t.charAt(i);
			
			int charWidth;
			if ((ch & 0xFF00) == 0xFA00) {
				charWidth = charCellWidth(f, ch);
			}
			else {
				if (ch == '\n') {
					w = 0;
					count++;
					continue;
				}
		
				charWidth = f.charWidth(ch);
			}
			
			if (w + charWidth > width) {
				w = 0;
				count++;
			}
			
			w += charWidth;
		}
		
		return count;
	}
	
	/**
	 * Returns the index where the next line should start: just after a '\n', just after the last
	 * break point before the width runs out, or the string's length. Only ASCII letters form
	 * words, so digits, punctuation and other characters each allow a break after them. For "hello
	 * world" with room for eight characters it returns 6. A word longer than width returns
	 * startPos itself, so callers must handle no progress.
	 */
	public static int nextLineBreak(Font f, int width, String t, int startPos) {
		int w = 0;
		boolean inWord = false;
		int nextBreak = startPos;
		for (int i = startPos; i < t.length(); ++i) {
			char ch = t.charAt(i);
			if (ch == '\n') {
				return i + 1;
			}
			
			int charWidth;
			if ((ch & 0xFF00) == 0xFA00) {
				charWidth = charCellWidth(f, ch);
			}
			else {
				charWidth = f.charWidth(ch);
			}
			
			if (w + charWidth > width) {
				return nextBreak;
			}
			w += charWidth;
			
			boolean isWordChar = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
			if (inWord) {
				if (!isWordChar) {
					nextBreak = i + 1;
					inWord = false;
				}				
			}
			else if (isWordChar) {
				inWord = true;
			}
			else {
				nextBreak = i + 1;
			}
		}
		
		return t.length();
	}
	
}
