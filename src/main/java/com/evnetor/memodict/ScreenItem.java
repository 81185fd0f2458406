/*
 * ScreenItem holds the rectangle, colours, style flags and text of one element laid out in a
 * TableContext, and draws it. Each constructor works out its position from the context (a new
 * line, the content origin, or after the last entry in canvas.cells) and its size from the font,
 * view width, right margin and line height. paint shifts that rectangle by originX/originY and
 * scrollY, draws a background for the type in the low style byte, highlighted when bit 0 of
 * highAttr is set, then draws the text with drawText or drawMultilineText. Those text helpers,
 * countLines, measureText and findLineEnd all size a character the same way: chars of the form
 * 0xfaXX are glyphs whose width comes from MemoDict.glyphData, 17 entries per glyph, plus 1 pixel.
 */
package com.evnetor.memodict;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * 屏幕上的一个条目，style低8位为类型：
 * 1：可对齐的文字，2：按钮，3、4：带图标的条目，5：文本框，6：单行文本，7：多行文本，
 * 8：带标签的填充条，9：内置符号或图片，10：带下拉按钮的文本框，11：进度条
 */
public final class ScreenItem {
	/**
	 * left and top are relative to the content area; paint adds originX/originY and subtracts
	 * scrollY to get screen coordinates.
	 */
	int left;
	int top;
	int width;
	int height;
	int textColor;
	int fillColor;
	/**
	 * For single-line type-1 items, alignment value 2 centers the text and 3 right-aligns it; any
	 * other value keeps the left position with the measured width.
	 */
	int style;  // 低8位类型；0x100 换用图标，0x400 只占一行，0x800 右侧画箭头，12-13位对齐方式，16-23位图标序号
	String text;
	/**
	 * For type 9, a value below 128 picks a built-in bitmap through iconData and 128 or more
	 * indexes MemoDict.icons at iconCode-128; for type 8, paint uses it as the pixel width of the
	 * label column.
	 */
	int iconCode;

    // 进度条：[0]总量，[2]当前值
    int []progressRatio;

    /**
     * placement 1 starts a new line at canvas.nextLineTop(), 2 puts the item at the content
     * origin, and any other value continues the current row after the last cell. Width is then
     * chosen by type, and height is lineHeight times the wrapped line count unless flag 0x400
     * forces one line.
     */
    public ScreenItem(TableContext canvas, int placement, int runtimeStyle,
			String label) {
		Font font = canvas.font;
        int reserve = canvas.rightMargin;
        // 用于计算行数的可用宽度
        int maxw = canvas.viewWidth - reserve;
        if(placement == 1) {
        	left = 0;
        	top = canvas.nextLineTop();
        } else if(placement == 2) {
        	left = 0;
        	top = 0;
        } else {
        	int last = canvas.cells.size() - 1;
        	ScreenItem mi1 = (ScreenItem)canvas.cells.elementAt(last);
        	// Places this item after the last one on the same row with a 1-pixel gap (then 2
        	// more); this needs at least one item already in canvas.cells.
        	left = mi1.left + mi1.width + 1;
        	left += 2;
        	top = mi1.top;
        }

		style = runtimeStyle;
		// This local shadows the field: it holds only the type byte, while this.style keeps the
		// icon index, arrow and alignment bits read below.
		int style = runtimeStyle & 0xff;

		textColor = canvas.textColor;
		fillColor = canvas.backColor;
		// A null label becomes empty, so the width and line counting below need no null checks; an
		// empty label counts as one line.
		if(label == null)
			label = "";
		text = label;

		if(style == 1) {
			width = canvas.viewWidth - reserve;
		} else if(style == 2) {
			// Buttons get 2 more pixels of indent, and their width is the text plus 3 pixels of
			// padding on each side, e.g. a 40-pixel label gives 46.
			left += 2;
			maxw -= left;
			width = font.stringWidth(label) + 3*2;
		} else if(style == 3 || style == 4) {
			left = 5;
			// The width left for text drops by the 5-pixel indent, the 10-pixel icon and the
			// 3-pixel gap that paint puts before the text, plus the indent once more.
			maxw = maxw - 10 - 5 - 3 - left;
			width = canvas.viewWidth - reserve - left;
		} else if(style == 5) {
			left = 2;
			maxw -= left;
			width = canvas.viewWidth - left - reserve;
		} else if(style == 10) {
			left = 2;
			maxw -= left;
			width = canvas.viewWidth - left - reserve;
		} else if(style == 11) {
			left = 2;
			maxw -= left;
			width = canvas.viewWidth - left - reserve;
		} else if(style == 6) {  //单行文本
			left = 0;
			maxw -= left;
			// A nonzero icon index in bits 16-23 reserves 16 pixels for the icon and 1 pixel of
			// gap, the same 17 pixels paint moves the text right by.
			int direction= this.style>>16 & 0xff;
			if(direction != 0)
				maxw = maxw - 16 - 1;
			width = font.stringWidth(label) + 2;
			if(direction != 0)
				width += 16+1;
			// Flag 0x800 adds 9 pixels, enough room for the 5-column arrow that paint draws 2
			// pixels in from the right edge.
			if((this.style & 0x800) != 0)
				width += 9;
		} else if(style == 7) {
			int direction= this.style>>16 & 0xff;
			if(direction != 0)
				maxw = maxw - 16 - 1;
			width = canvas.viewWidth - reserve;
		} else if(style == 8) {
			width = canvas.viewWidth - reserve;
		} else if(style == 9) {
			width = canvas.viewWidth - reserve;
		}
		// With lineHeight 20, a label that wraps into 3 lines gives height 60; with 0x400 set the
		// height stays 20 however long the label is.
		height = (runtimeStyle & 0x400) != 0
		                 ? canvas.lineHeight : canvas.lineHeight*countLines(canvas, maxw, label);
		// Only type-1 text that fits on one line is aligned; wrapped text keeps the full width.
		if(height == canvas.lineHeight && style == 1) {
			int textAlign = this.style>>(10+2) & 0x3;
			if(textAlign == 2) {
            	width = font.stringWidth(label);
            	// Centered: with viewWidth 240 and a 100-pixel label, left = (240-100)/2 = 70.
            	left = (canvas.viewWidth - width) / 2;
			} else if(textAlign == 3) {
				width = font.stringWidth(label);
				// Right-aligned 1 pixel from the edge: 240-100-1 = 139.
				left = canvas.viewWidth - width - 0 - 1;
			} else
				width = measureText(canvas, label);
		}
   }

    /**
     * Builds an inline type-9 icon item right after the last cell, so canvas.cells must not be
     * empty. The item moves to a new row at left 2 when it would pass the right margin.
     */
    public ScreenItem(TableContext canvas, int placement, int runtimeStyle,
    		int iconNumber, int width) {
        int reserve = canvas.rightMargin;
    	int last = canvas.cells.size() - 1;
    	ScreenItem mi = (ScreenItem)canvas.cells.elementAt(last);
    	left = mi.left + mi.width + 1;
    	top = mi.top;

		style = 9;
		textColor = canvas.textColor;
		fillColor = canvas.backColor;
		text = null;
		this.width = width;
		// Example: the last cell ends at 200, so left is 201; with width 30, viewWidth 240 and
		// margin 10, 231 > 230, so the item wraps to a new row.
		if(left + this.width > canvas.viewWidth - reserve) {
			left = 2;
			top = canvas.nextLineTop();
		}
		height = canvas.lineHeight;
		iconCode = iconNumber;
    }

    /**
     * Maps codes 1 to 8 to the built-in bitmaps; any other code gives null, and paint then draws
     * nothing for the item.
     */
    private static byte[] iconData(int iconIndex) {
    	switch(iconIndex) {
    		case 1:
    			return TableContext.ICON_1;
    		case 2:
    			return TableContext.ICON_2;
    		case 3:
    			return TableContext.ICON_3;
    		case 4:
    			return TableContext.ICON_4;
    		case 5:
    			return TableContext.ICON_5;
    		case 6:
    			return TableContext.ICON_6;
    		case 7:
    			return TableContext.ICON_7;
    		case 8:
    			return TableContext.ICON_8;
    	}
    	return null;
    }

	// 增加高亮
	public final void paint(TableContext canvas, int highAttr) {
		Graphics g = canvas.graphics;
		int left0 = canvas.originX + left;
		// Subtracting scrollY moves content up as the view scrolls down.
		int top0 = canvas.originY+ top - canvas.scrollY;
		int left1 = left0;

		int style = this.style & 0xff;
		if(style == 3 || style == 4 || style == 6 || style == 7) {
			if((highAttr & 1) != 0) {
				for(int i = 0; i< height; i++) {
					 // Row i gets the start colour plus delta*i/height with integer division, so
					 // the last row stops just short of the end colour.
					 g.setColor(8+ (-8)*i/height, 49+ (-32)*i/height, 217+ (-115)*i/height);
					 g.drawLine(left0, top0+1 +i,
						 left0+width, top0+1+i);
				}
			}
		}

		if(style == 2) {
			if((highAttr & 1) != 0) {
				// The button face is two gradients: the top half runs from the first colour to the
				// second, and the bottom half from that colour to the third.
				fillVerticalGradient(g, left0+1, top0+1, left0+1+this.width-2-1, top0+1+(height )/2,
				204, 221, 225, 8, 49, 217);
				fillVerticalGradient(g, left0+1, top0+1+(height )/2,
						                                  left0+1+this.width-2-1, top0+1+height-2,
						                                  8, 49, 217, 219, 235, 235);
			} else {
				fillVerticalGradient(g, left0+1, top0+1, left0+1+this.width-2-1, top0+1+(height )/2,
					252, 253, 253, 183, 194, 204);
				fillVerticalGradient(g, left0+1, top0+1+(height )/2,
					left0+1+this.width-2-1, top0+1+height-2,
					183, 194, 204, 219, 235, 235);
			}
			if((highAttr & 1) != 0)
				g.setColor(0x333333);
			else
				g.setColor(0x888888);
			g.drawLine(left0+2, top0, left0+this.width-2-1, top0);
			g.drawLine(left0, top0+2, left0, top0+height-2-1);
			g.drawLine(left0+1, top0+1, left0+1, top0+1);
			g.drawLine(left0+this.width-2, top0+1, left0+this.width-2, top0+1);
			g.drawLine(left0+1, top0+height-2, left0+1, top0+height-2);

			if((highAttr & 1) != 0)
				g.setColor(0x888888);
			else
				g.setColor(0x333333);
			g.drawLine(left0+2, top0+height-1, left0+this.width-2-1, top0+height-1);
			g.drawLine(left0+this.width-1, top0+2, left0+this.width-1, top0+height-2-1);
			g.drawLine(left0+this.width-2, top0+height-2, left0+this.width-2, top0+height-2);

			// Button text starts 3 pixels in and 1 pixel down, inside the border.
			left1 = left0+1+2;
			top0++;
		} else if(style == 3) {
			if((highAttr & 1) != 0)
				g.setColor(canvas.highlightColor);
			else
				g.setColor(canvas.textColor);

			int left01 = left0+5;
			// The 10-pixel icon is centered in one line height, e.g. lineHeight 20 gives top01 =
			// top0+5, and it is drawn only when it lies fully inside the view vertically.
			int top01 = top0+(canvas.lineHeight-10)/2;
			if(top01 >= canvas.originY&& top01 +10<= canvas.originY+canvas.viewHeight) {
				// Flag 0x100 picks the other icon of the pair.
				if((this.style&0x100) == 0)
					drawByteBitmap(g, left01, top01, TableContext.ICON_33_S);
				else
					drawByteBitmap(g, left01, top01, TableContext.ICON_34_S);
			}

			left1 = left01+10+3;
			top0++;
		} else if(style == 4) {
			if((highAttr & 1) != 0)
				g.setColor(canvas.highlightColor);
			else
				g.setColor(canvas.textColor);

			int left01 = left0+5;
			int top01 = top0+(canvas.lineHeight-10)/2;
			if(top01 >= canvas.originY&& top01 +10<= canvas.originY+canvas.viewHeight) {
				if((this.style&0x100) == 0)
					drawByteBitmap(g, left01, top01, TableContext.ICON_35);
				else
					drawByteBitmap(g, left01, top01, TableContext.ICON_36_S);
			}

			left1 = left01+10+3;
			top0++;
		} else if(style == 5 || style == 10) {  //文本框，10时右侧另有下拉按钮
			int borderWidth;
			if(style == 5)
				borderWidth = this.width;
			else {
				// earm scales with line height: lineHeight 20 gives 80/10/2 = 4, so the button is
				// 4*2+7 = 15 pixels wide.
				int earm = (canvas.lineHeight << 2)/10/2;
				int buttonWidth = earm*2 + 7;
				int buttonLeft = left0+this.width-buttonWidth-1;
				if((highAttr & 1) != 0) {
					g.setColor(0x333333);
					g.drawLine(buttonLeft, top0, buttonLeft+buttonWidth-1, top0);
					g.drawLine(buttonLeft, top0, buttonLeft, top0+height-1);
					g.setColor(0x888888);
					g.drawLine(buttonLeft, top0+height-1, buttonLeft+buttonWidth-1, top0+height-1);
					g.drawLine(buttonLeft+buttonWidth-1, top0, buttonLeft+buttonWidth-1, top0+height-1);
				} else {
					g.setColor(0x888888);
					g.drawLine(buttonLeft, top0, buttonLeft+buttonWidth-1, top0);
					g.drawLine(buttonLeft, top0, buttonLeft, top0+height-1);
					g.setColor(0x333333);
					g.drawLine(buttonLeft, top0+height-1, buttonLeft+buttonWidth-1, top0+height-1);
					g.drawLine(buttonLeft+buttonWidth-1, top0, buttonLeft+buttonWidth-1, top0+height-1);

					g.setColor(fillColor);
					g.fillRect(buttonLeft+1, top0+1, buttonWidth-2, height-2);
				}
				if((highAttr & 1) != 0)
					g.setColor(0x333333);
				else
					g.setColor(0x888888);
				// Draws earm+1 rows, each 1 pixel narrower on both sides, so the triangle narrows
				// from 2*earm+1 pixels to 1 pixel as it goes down.
				for(int i = 0;i<= earm; i++)
					g.drawLine(buttonLeft+buttonWidth/2-(earm-i), top0+(height-earm)/2+i,
						buttonLeft+buttonWidth/2+(earm-i), top0+(height-earm)/2+i);
				// For type 10 the field border stops where the drop-down button begins.
				borderWidth = this.width-buttonWidth;
			}
			{
				if((highAttr & 1) != 0) {
					// left1 still equals left0 here, so the field starts at the item's left edge.
					for(int i = 0; i< height-2-2; i++) {
						 g.setColor(8+ (-8)*i/height, 49+ (-32)*i/height, 217+ (-115)*i/height);
						 g.drawLine(left1+2, top0+2+i, left1+borderWidth-3, top0+2+i);
					}
					g.setColor(0x333333);
					g.drawLine(left1, top0, left1+borderWidth-1, top0);
					g.drawLine(left1, top0, left1, top0+height-1);
					g.setColor(0x888888);
					g.drawLine(left1, top0+height-1, left1+borderWidth-1, top0+height-1);
					g.drawLine(left1+borderWidth-1, top0, left1+borderWidth-1, top0+height-1);
				} else {
					g.setColor(0x888888);
					g.drawLine(left1, top0, left1+borderWidth-1, top0);
					g.drawLine(left1, top0, left1, top0+height-1);
					g.setColor(0x333333);
					g.drawLine(left1, top0+height-1, left1+borderWidth-1, top0+height-1);
					g.drawLine(left1+borderWidth-1, top0, left1+borderWidth-1, top0+height-1);

					g.setColor(fillColor);
					g.fillRect(left1+1, top0+1, borderWidth-2, height-2);
				}
			}

			// Field text starts 1 pixel inside the border.
			left1 = left0+1;
			top0++;
    	} else if(style == 6) {  //单行文本
			if((highAttr & 1) != 0) {
				for(int i = 0; i< height; i++) {
					 g.setColor(8+ (-8)*i/height, 49+ (-32)*i/height, 217+ (-115)*i/height);
					 g.drawLine(left0, top0 +i,
						 left0+this.width, top0+i);
				}
			}
			left1 = left0+1;
    	} else if(style == 7) {  //多行文本
			if((highAttr & 1) != 0) {
				for(int i = 0; i< height; i++) {
					 g.setColor(8+ (-8)*i/height, 49+ (-32)*i/height, 217+ (-115)*i/height);
					 g.drawLine(left0, top0 +i,
						 left0+this.width, top0+i);
				}
			}
			left1 = left0+1;
		} else if(style == 8) {  //带标签的填充条
			// The label is drawn right-aligned so it ends 2 pixels before the iconCode column
			// where the bar begins.
			if(text.length() != 0) {
				g.setColor(canvas.textColor);
				int boderw = canvas.font.stringWidth(text);
				drawText(canvas, left0+this.iconCode-boderw-2, top0, text);
        	}

	        // The bar uses 3/4 of the remaining width: width 200 and iconCode 40 give (200-44)*3/4
	        // = 117, filled 113 pixels wide. The branch returns, so no text follows.
	        int barw = (this.width-iconCode-2-2)*3/4;

	        g.setColor(fillColor);
	        g.fillRect(left0+iconCode+2, top0+2,
	        	barw-4, height-2-2);

	        if((highAttr & 1) != 0) {
		        g.setColor(canvas.textColor);
	        	g.drawRect(left0+iconCode, top0,
	        	barw-1, height-1);
	        }
	        return;
		} else if(style == 9) {
			if(iconCode < 128) {
				byte [] data;
				if((data = iconData(iconCode)) == null) return;
				// The first two bytes of each built-in bitmap are its width and height, the layout
				// drawByteBitmap reads.
				int imageW = data[0], imageH = data[1];
				if((highAttr & 1) != 0) {
					fillVerticalGradient(g, left0-1, top0, left0-1+this.width+2,
					                                  top0+(height)/2,
					                                  252, 253, 253, 8, 49, 217);
					fillVerticalGradient(g, left0-1, top0+(height)/2,
					                                  left0-1+this.width+2, top0+height-2,
					                                  8, 49, 217, 219, 235, 235);
			        g.setColor(canvas.highlightColor);
				} else
					g.setColor(canvas.textColor);
				// The bitmap is centered horizontally in the item and vertically in one line
				// height, and is skipped if it would cross the top or bottom of the view.
				int left2 = left0+(this.width-imageW)/2;
				int top1 = top0+(canvas.lineHeight-imageH)/2;
				if(top1 >= canvas.originY&& top1 +imageH<= canvas.originY+canvas.viewHeight)
					drawByteBitmap(g, left2, top1, data);
				return;
			}

        	// Images from MemoDict.icons are centered on a 16-pixel height; anchor 20 is
        	// Graphics.TOP|Graphics.LEFT.
        	int top2 = top0+(height-16)/2;
			g.drawImage(
				MemoDict.icons[iconCode-128],
				left0, top2, 20);
			return;
        } else if(style == 11) {  //进度条
            // Example: width 108, total 200 and current 50 give (100)*50/200 = 25 pixels of fill.
            // The track is drawn first across the full width and the fill over it from the left.
            int barw = (this.width-8)*progressRatio[2]/progressRatio[0];
 			short []fillScale = new short[] {4, 2, 1, 0, 0, 11, 59, 139, 17, 75, 170, 48, 101, 183, 111, 169, 247, 84, 142, 217, 47, 69, 98};
			short []trackScale = new short[] {4, 2, 1, 0, 0, 130, 130, 130, 148, 148, 148, 172, 172, 172, 238, 238, 238, 197, 197, 197, 91, 91, 91};
			drawRoundedGradient(g, left0+4, top0+(height-8)/2, left0+this.width-1-4,
				top0+(height-8)/2+8-1, trackScale);
			drawRoundedGradient(g, left0+4, top0+(height-8)/2, left0+4+barw-1,
				top0+(height-8)/2+8-1, fillScale);
			if((highAttr & 1) != 0) {
				g.setColor(canvas.textColor);
				g.drawRect(left0, top0, this.width-1, height-1);
			}
        } else {
			// Any other type, type 1 among them, puts the text at the item's left edge, 1 pixel
			// down.
			left1 = left0;
			top0++;
		}

		if(style == 2) {
			g.setColor(0x000000);
		} else if(style == 7) {
			g.setColor(canvas.textColor);
		} else {
			g.setColor(this.textColor);
		}

		// A highlight overrides the colour chosen above for the listed types; other types keep it.
		if ((highAttr & 1) != 0) {
			if(style == 3 || style == 4 || style == 5 || style == 6
			   || style == 7 || style == 10)
	        	g.setColor(canvas.highlightColor);
			else if(style == 2)
				g.setColor(0xffffff);
		}
		if((style == 6 || style == 7)) {
			// Index 1 to 13 draws MemoDict.icons and 160 draws a built-in bitmap; any nonzero
			// index moves the text 17 pixels right, even when no image is drawn.
			int iconIndex = this.style>>16 & 0xff;
			if(iconIndex != 0) {
				int top01 = top0+(height-16)/2;
				if(iconIndex > 0&& iconIndex < 14)
					g.drawImage(MemoDict.icons[iconIndex],left1, top01, 20);
				else if(iconIndex == 160)
					drawByteBitmap(g, left1+4, top01+3, TableContext.ICON_160);
				left1 += 17;
			}
		}

		if(style == 7)
			drawMultilineText(canvas, left1, top0, text);
		else
			drawText(canvas, left1, top0, text);

		// The arrow's 5 columns are 9, 7, 5, 3 and 1 pixels tall around the middle, ending 2
		// pixels before the right edge, so it points right.
		if(style == 6 && (this.style & 0x800) != 0) {
			// 右侧的三角箭头
			for(int i = 0; i< 5; i++)
				g.drawLine(left0+this.width-5-2+i, top0+height/2-(5-i-1),
					left0+this.width-5-2+i, top0+height/2+(5-i-1));
		}
	}

	// colorScale: [0]半高，随后半高个缩进值，再6组RGB颜色
	private static void drawRoundedGradient(Graphics g, int left, int top, int right, int bottom, short []colorScale) {
		{
			short earm;
			int colors [] = new int[6];
			int i, j;
			int color;

			// Six packed colours start at index earm+1, each built from three entries. Rows 0, 1
			// and the last two use fixed colours, and the middle rows blend colours[2] into
			// colours[3].
			earm = colorScale[0];
			i = earm + 1;
			for(j= 0; j< 6; j++) {
				color = (colorScale[i]<<16)+
					(colorScale[i+1]<<8)+colorScale[i+2];
				colors[j] = color;
				i += 3;
			}

			// An empty or reversed span draws nothing, e.g. a progress bar at 0 passes right =
			// left-1.
			if(left >= right)
				return;

	        // Centers the 2*earm rows in the box: a box 8 high with earm 4 gives an offset of 0.
	        top += (bottom-top+1 - (earm<<1))/2;
			for(int y = 0; y< earm*2; y++) {
				int x1;
				if(y< earm)
					x1 = left+colorScale[y+1];
				else
					x1 = left+colorScale[1+earm*2-y-1];

				if(y == 0)
					g.setColor(colors[0]);
				else if(y == 1)
					g.setColor(colors[1]);
				else if(y == earm*2-2)
					g.setColor(colors[4]);
				else if(y == earm*2-1)
					g.setColor(colors[5]);
				else {
					int from = colors[2];
					int to = colors[3];
					int from1 = (from>>16)+(y-2)*((to>>16)-(from>>16))/(earm*2-2-2);
					int from2 = (from>>8&0xff)+(y-2)*((to>>8&0xff)-(from>>8&0xff))/(earm*2-2-2);
					int from3 = (from&0xff)+(y-2)*((to&0xff)-(from&0xff))/(earm*2-2-2);
					int rgb = (from1<< 16)+(from2<<8)+from3;
					g.setColor(rgb);
				}
				// Each row is inset by the same amount on both sides, which rounds the ends.
				g.drawLine(x1, top+y, right-(x1-left), top+y);
			}
        }
    }

	/**
	 * data[0] is width and data[1] height, then one int per row whose lowest bit is the rightmost
	 * pixel, so rows are at most 32 pixels wide.
	 */
	public static void drawIntBitmap(Graphics g, int left, int top, int []data) {
		int j = 0;
		int width = data[j++];
		int height = data[j++];
		for(int y = 0; y < height; y++) {
			int rowBits = data[j];
			for(int x = width-1; x >= 0; x--) {
				if((rowBits&0x1) != 0)
					g.drawLine(left+x, top+y, left+x, top+y);
				rowBits >>= 1;
			}
			j++;
		}
	}

    /**
     * Each row takes ceil(width/8) bytes, most significant bit on the left; width 10 uses 2 bytes
     * a row, and all 8 bits of the last byte are drawn.
     */
    private static void drawByteBitmap(Graphics g, int left, int top, byte []data) {
		int j = 0;
		int width = data[j++];
		int height = data[j++];
		int intBytes = (width+8-1)/8;
		for(int y = 0; y < height; y++) {
			for(int jj = 0; jj < intBytes; jj++) {
                int rowBits = data[j++];
                // Java bytes are signed, so adding 256 gives the 0..255 bit pattern.
                if(rowBits < 0) rowBits += 256;
                int mask = 0x80;
                for(int x = 0; x < 8; x++) {
            	    if((rowBits&mask) != 0)
            	    	g.drawLine(left+x+jj*8, top+y, left+x+jj*8, top+y);
            	    rowBits <<= 1;
                }
			}
		}
    }

	/**
	 * Fills rows top0 up to but not including bottom0, each channel moving linearly from the first
	 * colour toward the second.
	 */
	private static void fillVerticalGradient(Graphics g, int left0, int top0,
		int right0, int bottom0, int bgcolor1R, int bgcolor1G, int bgcolor1B,
		int bgcolor2R, int bgcolor2G, int bgcolor2B) {
	    for(int y = top0; y< bottom0; y++) {
			int r = bgcolor1R, gg = bgcolor1G, b = bgcolor1B;
			if(top0< bottom0) {
				r = (bgcolor1R+(y-top0)*(bgcolor2R-bgcolor1R)/(bottom0-top0));
				gg = (bgcolor1G+(y-top0)*(bgcolor2G-bgcolor1G)/(bottom0-top0));
				b = (bgcolor1B+(y-top0)*(bgcolor2B-bgcolor1B)/(bottom0-top0));
			}
			g.setColor(r, gg, b);
	  	    g.drawLine(left0, y, right0, y);
		}
	}

	 /**
	  * A newline returns to the start x on the next line, and text wraps at the view's right
	  * margin; with flag 0x400 drawing stops at the first overflow. Rows outside the view are
	  * skipped but still advance the position.
	  */
	 private void drawMultilineText(TableContext g, int left, int top, String text) {
	    Graphics g0 = g.graphics;
        int left1 = left;
        for(int i=0; i< text.length(); i++) {
            char char0 = text.charAt(i);
            if(char0 == 0x0a) {
            	left = left1;
            	top += g.lineHeight;
            	continue;
            }
            int charw;
            if((char0&0xff00) == 0xfa00) {
            	int glyphIndex = char0&0xff;
            	// A glyph's width is the first of its 17 entries, plus 1 pixel of spacing.
            	charw = 1+(MemoDict.glyphData[glyphIndex*17]);
            } else
				charw = g.font.charWidth(char0);
			if(left+charw > g.originX+g.viewWidth-g.rightMargin) {
				if((style & 0x400) != 0) return;
				left = left1;
				top += g.lineHeight;
			}
			// Characters wholly above or below the view are not drawn, but their width still moves
			// the position.
			if(top > g.originY+g.viewHeight || top + g.lineHeight < g.originY) {
               // out
            } else {
    			if((char0&0xff00) == 0xfa00) {
    				drawIconGlyph(g, left, top, char0);
    			} else
		            g0.drawChar(char0, left, top, 20);
            }
			left += charw;
        }
    }

	/**
	 * Works like drawMultilineText except that a newline gets no special handling and is drawn as
	 * an ordinary character.
	 */
	private void drawText(TableContext g, int left, int top, String text) {
	    Graphics g0 = g.graphics;
        int left1 = left;
        for(int i=0; i< text.length(); i++) {
            char char0 = text.charAt(i);
            int charw;
			if((char0&0xff00) == 0xfa00) {
            	charw = 1+MemoDict.glyphData[(char0&0xff)*17];
            } else
				charw = g.font.charWidth(char0);
			if(left+charw > g.originX+g.viewWidth-g.rightMargin) {
				if((style & 0x400) != 0) return;
				left = left1;
				top += g.lineHeight;
			}
			if(top > g.originY+g.viewHeight || top + g.lineHeight < g.originY) {
               // out
            } else {
    			if((char0&0xff00) == 0xfa00) {
    				drawIconGlyph(g, left, top, char0);
    			} else
		            g0.drawChar(char0, left, top, 20);
            }
			left += charw;
        }
    }

	// 0xfaXX 字符：从字形表画出 16 行高的点阵
	private static void drawIconGlyph(TableContext g, int left, int top, int char0) {
		Graphics g0 = g.graphics;
		int glyphIndex = char0&0xff;
		int glyphStart = glyphIndex*17;
		int imageW;
		int imageH = 16;
		// Each glyph entry is a width followed by 16 row masks, in which bit 0 is the rightmost
		// pixel.
		int i = glyphStart;
	    imageW = MemoDict.glyphData[i++];
	    // Centers the 16-pixel glyph in the line, e.g. lineHeight 20 moves it 2 pixels down.
	    top += (g.lineHeight-imageH)>>1;
	    for(int y = 0; y< imageH; y++) {
		    int mask = 1;
	        for(int x = imageW-1; x >= 0; x--) {
	    	    if((MemoDict.glyphData[i]&mask) != 0)
	    	    	g0.drawLine(left+x, top+y, left+x, top+y);
	    	    mask <<= 1;
	        }
		    i += 1;
	    }
	}

	public static int iconWidth(int char0) {
		int glyphIndex = char0&0xff;
    	return 1+(MemoDict.glyphData[glyphIndex*17]);
	}

	/**
	 * Sums character widths without wrapping, counting glyphs as width plus 1.
	 */
	private static int measureText(TableContext g, String text) {
		Font font = g.font;
        int w = 0;
        for(int i=0; i< text.length(); i++) {
            char char0 = text.charAt(i);
            int charw;
   			if((char0&0xff00) == 0xfa00) {
            	charw = iconWidth(char0);
            } else
				charw = font.charWidth(char0);
			w += charw;
        }
        return w;
    }

	/**
	 * Starts at 1, so empty text counts one line; each newline and each overflow past maxw adds a
	 * line. With maxw 100 and four 30-pixel characters, the fourth reaches 120 and gives 2 lines.
	 */
	private static int countLines(TableContext g, int maxw, String text) {
		Font font = g.font;
        int lines = 1;
		int left1 = 0;
        for(int i=0; i< text.length(); i++) {
            char char0 = text.charAt(i);
            int charw;
   			if((char0&0xff00) == 0xfa00) {
            	charw = iconWidth(char0);
            } else if(char0 == '\n') {
        		left1 = 0;
        		lines++;
        		continue;
            } else
				charw = font.charWidth(char0);
			if(left1+charw > maxw) {
				left1 = 0;
				lines++;
			}
			left1 += charw;
        }
        return lines;
    }

	// 返回从 start 起一行能容纳的结束位置，英文单词不拆开
	public static int findLineEnd(TableContext g, int maxWidth, String text, int start) {
		Font font = g.font;
		int width0 = 0;
		int end = start;
		boolean middle = false;
        for(int i=start; i < text.length(); i++) {
            char char0 = text.charAt(i);
            if(char0 == '\n')
           		return i+1;
            int charw;
   			if((char0&0xff00) == 0xfa00) {
            	charw = iconWidth(char0);
            } else
				charw = font.charWidth(char0);
            if(width0+charw > maxWidth)
            	return end;
            width0 += charw;
            boolean eng = char0 >= 'a'&& char0 <= 'z'
                || char0 >= 'A'&& char0 <= 'Z';
            if(!middle) {
            	if(eng)
            		middle = true;
            	else
            		end = i + 1;
            } else {
            	if(!eng) {
            		middle = false;
            		end = i + 1;
            	}
            }
        }
        return text.length();
    }
}
