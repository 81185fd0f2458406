package com.evnetor.memodict;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the main screen. Touch drags are handled as a state machine on MemoDict's touch
 * state, and the screen is painted from MemoDict's shared flags and widgets.
 */
public final class MainScreen extends Canvas implements Runnable {

	boolean started;
	private int counter;
	int dragStartX;
	int dragStartY;
	int width;
	int height;
	int offset;
	private boolean running;
	private final MemoDict midlet;

	protected final void pointerDragged(int olpx, int olpy) {
		int px = olpx;
		int py = olpy;

		// Maps the raw point back into unrotated screen coordinates. At 90 degrees (x, y) becomes
		// (y, screenHeight - x). At 270 it becomes (screenWidth - y, x). Any other non-zero value
		// is treated as 180.
		if (MemoDict.rotation != 0) {
			if (MemoDict.rotation == 90) {
				int tmp = px;
				px = py;
				py = MemoDict.screenHeight - tmp;
			} else if (MemoDict.rotation == 270) {
				int tmp = px;
				px = MemoDict.screenWidth - py;
				py = tmp;
			} else{ //180
				px = MemoDict.screenWidth - px;
				py = MemoDict.screenHeight - py;
			}

		}
		
		// Scroll horizontally when the pointer leaves the scroll range
		if (px < MemoDict.getScrollMin()) {
			MemoDict.adjustScrollLeft(px);
		} else if (px > MemoDict.getScrollMax()) {
			MemoDict.adjustScrollRight(px);
		}

		MainScreen ms = this;
		
		// A pending focus moves to the active widget before the widget is read below, so the drag
		// acts on that widget.
		if (MemoDict.hasPendingFocus() && MemoDict.getCurrentWidget() != MemoDict.activeWidget) {
			MemoDict.setFocus(MemoDict.activeWidget);
		}
		
		TableContext currentWidget = MemoDict.getCurrentWidget();
		boolean auto = false;
		if ((MemoDict.screenMode == 1 && currentWidget == MemoDict.getListPage())
				|| ((MemoDict.screenMode == 2 || MemoDict.screenMode == 3 || (MemoDict.screenMode == 4 && MemoDict
						.getDetailTab() == 2)) && currentWidget == MemoDict.getDetailPage())
				|| (MemoDict.screenMode == 7 && currentWidget == MemoDict.getStopView()))
			auto = true;

		// Dragging scrolls instead of selecting when the widget pages by itself or its content overflows
		boolean scrollable = auto || currentWidget.contentHeight > currentWidget.viewHeight;

		// In state 15 the drag moves the selected slider cell (type 11) and applies its value at
		// once rather than on release.
		if (MemoDict.getTouchState() == 15) {
			int sel = MemoDict.getSelectedIndex();
			if (sel >= 0) {
				int type = currentWidget.getCellType(sel);
				if (type == 11) {

					currentWidget.dragSlider(MemoDict.getSelectedIndex(), px);
					ms.markDirty();
					ms.applyItemValue(MemoDict.getSelectedIndex());
				}
			}
		} else if ((MemoDict.getTouchState() == 1) || (MemoDict.getTouchState() == 10)
				|| (MemoDict.getTouchState() == 11) || (MemoDict.getTouchState() == 9)) {
			int deltaX = px - MemoDict.getDragStartX();
			int deltaY = py - MemoDict.getDragAnchorY();
			// The drag counts as vertical when |dy| is at least 3/4 of the threshold, |dx| is at
			// most the threshold, and |dx| < |dy|. With threshold 20: dy 15 and dx 10 qualifies,
			// but dy 15 and dx 15 does not.
			boolean vertDrag = Math.abs(deltaY) >= MemoDict.getSwipeThreshold() * 3 / 4 && Math.abs(deltaX) <= MemoDict.getSwipeThreshold() && Math.abs(deltaX) < Math.abs(deltaY);

			if (vertDrag && (scrollable || ((MemoDict.screenMode == 2 || MemoDict.screenMode == 3 || MemoDict.screenMode == 4) && MemoDict.isSelectionActive()) || (MemoDict.screenMode == 1 && !MemoDict.isWordPageLocked()))) {
				MemoDict.setTouchState((byte) 6);
				currentWidget.setHighlight(-1);
				currentWidget.dragging = true;
				ms.markDirty();
			} else if (MemoDict.getTouchState() == 11) {
				// In state 11, moving onto another cell either starts scrolling or moves the
				// selection, depending on whether the widget scrolls.
				int sel = currentWidget.hitTest(px, py);
				if (sel != MemoDict.getSelectedIndex()) {
					if (scrollable) {
						MemoDict.setTouchState((byte) 6);
						currentWidget.setHighlight(-1);
						currentWidget.dragging = true;
					} else {
						MemoDict.setLastEventTime(System.currentTimeMillis());
						MemoDict.setSelectedIndexAndPlay(sel);
						currentWidget.setHighlight(sel);
					}
					ms.markDirty();
				}
			} else if ((MemoDict.getTouchState() == 10) || (MemoDict.getTouchState() == 9)) {
				int sel = currentWidget.hitTest(px, py);
				if (!scrollable) {
					if (((MemoDict.getTouchState() == 10) && (sel != MemoDict.getSelectedIndex()))
							|| ((MemoDict.getTouchState() == 9) && (sel >= 0))) {

						// Type stays 0 when state 10 has no cell under the pointer, so getCellType
						// is never called with a negative index.
						int type = 0;
						if (MemoDict.getTouchState() == 10 && sel < 0) {
						} else {
							type = currentWidget.getCellType(sel);
						}
						// State 9 does not select cells of type 1.
						if (MemoDict.getTouchState() == 9 && type == 1)
							;
						else {
							MemoDict.setTouchState((byte) 11);

							MemoDict.setSelectedIndexAndPlay(sel);
							currentWidget.setHighlight(sel);
							ms.markDirty();

							// A cell of type 9 enters the press state 13, which is tracked by the
							// cases at the end.
							if (MemoDict.getSelectedIndex() >= 0 && type == 9) {

								MemoDict.setTouchState((byte) 13);
							}
						}
					}
				} else if (sel != MemoDict.getSelectedIndex()) {
					MemoDict.setTouchState((byte) 6);
					currentWidget.setHighlight(-1);
					currentWidget.dragging = true;
					ms.markDirty();
				}
			}
		} else if (MemoDict.getTouchState() == 6) {
			int deltaY = py - MemoDict.getDragAnchorY();
			// On the word page a swipe moves at most one entry per event. The anchor is reset to
			// py, so further movement must cover the full threshold again.
			if (currentWidget == MemoDict.getWordPage() && !MemoDict.hasPendingFocus() && ((MemoDict.screenMode == 2 || MemoDict.screenMode == 3 || MemoDict.screenMode == 4) && MemoDict.isSelectionActive() || MemoDict.screenMode == 1 && !MemoDict.isWordPageLocked())) {
				if (MemoDict.canSwipeForward() && deltaY >= MemoDict.getSwipeThreshold()) {
					ms.handleSelect(0);
					MemoDict.setDragAnchorY(py);
					MemoDict.setRedraw(true);
					return;
				}
				if (MemoDict.canSwipeBack() && deltaY <= -MemoDict.getSwipeThreshold()) {
					ms.moveSelection(0);
					MemoDict.setDragAnchorY(py);
					MemoDict.setRedraw(true);
					return;
				}
			}
			if (auto) {
				if (deltaY >= MemoDict.getSwipeThreshold()) {
					// Steps once per whole threshold and keeps the remainder. With anchor 100,
					// threshold 20 and py 165 it makes three steps and leaves the anchor at 160.
					for (; MemoDict.getDragAnchorY() + MemoDict.getSwipeThreshold() < py; ms.handleSelect(0)) {
						MemoDict.advanceDragAnchor(MemoDict.getSwipeThreshold());
					}
				} else if (deltaY <= -MemoDict.getSwipeThreshold()) {
					for (; MemoDict.getDragAnchorY() - MemoDict.getSwipeThreshold() > py; ms.moveSelection(0)) {
						MemoDict.retreatDragAnchor(MemoDict.getSwipeThreshold());
					}
				}
				return;
			}
			// Pixel scrolling. A downward drag (deltaY > 0) lowers scrollY, and scrollY never goes
			// below 0. The anchor moves only when scrollY changes, so a drag held at a limit does
			// not build up.
			if (currentWidget.contentHeight > currentWidget.viewHeight) {
				int scrollY = 0;
				if (deltaY > 0) {
					scrollY = currentWidget.scrollY - deltaY;
					if (scrollY < 0)
						scrollY = 0;

					if (scrollY != currentWidget.scrollY) {
						MemoDict.setDragAnchorY(py);
						currentWidget.scrollY = scrollY;
						MemoDict.repaintPending = true;
					}
				} else if (deltaY < 0) {
					scrollY = currentWidget.scrollY - deltaY;
					if (currentWidget.contentHeight < currentWidget.viewHeight)
						scrollY = 0;
					else if (scrollY > currentWidget.contentHeight - currentWidget.viewHeight)
						scrollY = currentWidget.contentHeight - currentWidget.viewHeight
								/ currentWidget.rowHeight * currentWidget.rowHeight;

					if (scrollY != currentWidget.scrollY) {
						MemoDict.setDragAnchorY(py);
						currentWidget.scrollY = scrollY;
						MemoDict.repaintPending = true;
					}
				}
			} else if (deltaY >= MemoDict.getSwipeThreshold()) {
				int threshold = MemoDict.getSwipeThreshold();
				if ((currentWidget.scrollY + currentWidget.viewHeight) < currentWidget.contentHeight
						&& !currentWidget.stepScroll) {
					// Scrolls whole rows, one per full threshold. With threshold 20 and deltaY 45
					// it moves two rows.
					int scrollY = currentWidget.scrollY + (deltaY / threshold)
							* currentWidget.rowHeight;
					if (scrollY > currentWidget.contentHeight - currentWidget.viewHeight)
						scrollY = currentWidget.contentHeight - currentWidget.viewHeight
								/ currentWidget.rowHeight * currentWidget.rowHeight;
					if (scrollY != currentWidget.scrollY) {
						MemoDict.setDragAnchorY(py);
						currentWidget.scrollY = scrollY;
						MemoDict.setRedraw(true);
						ms.markDirty();

					}
					return;

				} else {
					// Step-scrolling fallback. Each full threshold of movement calls scrollDown
					// once and carries the remainder in the anchor.
					while (MemoDict.getDragAnchorY() + threshold < py) {
						MemoDict.advanceDragAnchor(threshold);
						currentWidget.scrollDown();
					}
					ms.markDirty();

				}
			} else if (deltaY <= -MemoDict.getSwipeThreshold()) {
				int threshold = MemoDict.getSwipeThreshold();
				if (currentWidget.scrollY > 0 && !currentWidget.stepScroll) {
					int scrollY = currentWidget.scrollY + (deltaY / threshold)
							* currentWidget.rowHeight;
					if (scrollY < 0)
						scrollY = 0;
					if (scrollY != currentWidget.scrollY) {
						MemoDict.setDragAnchorY(py);
						currentWidget.scrollY = scrollY;
						MemoDict.setRedraw(true);
						ms.markDirty();
					}
					return;
				} else {
					// Mirror of the downward loop: each full threshold upward calls scrollUp once.
					while (MemoDict.getDragAnchorY() - threshold > py) {
						MemoDict.retreatDragAnchor(threshold);
						currentWidget.scrollUp();
					}
					ms.markDirty();
				}
			}
		} else if (MemoDict.getTouchState() == 5) {
			currentWidget.hitTest(px, py);
			// Leaving the bounds rectangle turns this state into state 9 with selection 0.
			if (px < MemoDict.getBoundLeft() ||
					px > MemoDict.getBoundRight() ||
					py < MemoDict.getBoundTop()
					|| py > MemoDict.getBoundBottom()) {
				MemoDict.setSelectedIndex(0);
				MemoDict.setTouchState((byte) 9);
				MemoDict.setLastEventTime(System.currentTimeMillis());
				ms.markDirty();
			}
		} else if (MemoDict.getTouchState() == 13) {
			TableCell cell = (TableCell) currentWidget.cells
					.elementAt(MemoDict.getSelectedIndex());
			// A press on a cell is cancelled only after the pointer goes more than 1/8 of the play
			// button height outside the cell.
			int margin = MemoDict.getPlayButtonArea().getHeight() / 8;
			if (px < currentWidget.originX + cell.x - margin
					|| px > currentWidget.originX + cell.x + cell.width + margin
					|| py < currentWidget.originY + cell.y - margin
					|| py > currentWidget.originY + cell.y + cell.height + margin) {
				MemoDict.setTouchState((byte) 14);
				currentWidget.setHighlight(-1);
				ms.markDirty();
			}
		} else if (MemoDict.getTouchState() == 14) {
			TableCell cell = (TableCell) currentWidget.cells
					.elementAt(MemoDict.getSelectedIndex());
			// A cancelled press comes back only when the pointer re-enters the cell itself,
			// without the margin, so the state does not flicker at the edge.
			if (px >= currentWidget.originX + cell.x
					&& px < currentWidget.originX + cell.x + cell.width
					&& py >= currentWidget.originY + cell.y
					&& py < currentWidget.originY + cell.y + cell.height) {
				MemoDict.setTouchState((byte) 13);
				currentWidget.setHighlight(MemoDict.getSelectedIndex());
				ms.markDirty();
			}
		}
	}

	/**
	 * Applies a slider cell's value (ratio[2]) according to its icon index. Index 31 sets volume
	 * in the range 0..100. Index 30 sets the page in the range 0..maxPage. Values out of range or
	 * unchanged are ignored, so nothing is saved or reloaded for them.
	 */
	private void applyItemValue(int upDownSub) {
		TableCell item = (TableCell) MemoDict.activeWidget.cells
				.elementAt(upDownSub);
		int actionId = item.iconIndex;
		int value = item.ratio[2];
		switch (actionId) {
		case 31:
			if (value >= 0 && value <= 100 && value != MemoDict.volume) {
				MemoDict.volume = (byte) value;
				MemoDict.saveSettings();
				SoundPlayer.setVolume(MemoDict.volume);
			}
			return;
		case 30:
			if (value >= 0 && value <= MemoDict.maxPage && value != MemoDict.currentPage) {
				MemoDict.currentPage = value;
				selectPage(value, false);
			}
			return;
		}
	}

	/**
	 * When scroll is false, only the page-link cancel can run.
	 */
	private void selectPage(int pageNoDiff, boolean scroll) {
		if (MemoDict.isPageLinkEnabled() && pageNoDiff >= 0 && MemoDict.linkMode != 0)
			MemoDict.getPageLinker().cancel();
		if (scroll)
			if (MemoDict.isPageLinkEnabled() && pageNoDiff >= 0 && MemoDict.linkMode != 0
					&& MemoDict.getCurrentEntry() != null) {
				if (MemoDict.getCurrentEntry().kind == 'a') {
					MemoDict.activeWidget = midlet.createPageView();
					markDirty();
				}
			} else if (MemoDict.screenMode == 5 && MemoDict.getPopup() != null
					&& MemoDict.getPopup().type == 62) {
				TableCell tblcell = (TableCell) MemoDict.getPopup().cells
						.elementAt(MemoDict.getPopupSelection());
				tblcell.ratio[2] = pageNoDiff;
				markDirty();
			}
	}

	/**
	 * True when barMode is non-zero and either the word page (or no widget) is active in screen
	 * mode 1 unlocked or modes 2 to 4, or the stop view is active in mode 7.
	 */
	private static boolean isWordPageActive() {
		if (MemoDict.barMode == 0)
			return false;
		if (MemoDict.activeWidget != null
				&& MemoDict.activeWidget != MemoDict.getWordPage()
				|| (MemoDict.screenMode != 1 || MemoDict.isWordPageLocked())
				&& MemoDict.screenMode != 2 && MemoDict.screenMode != 3
				&& MemoDict.screenMode != 4)
			if (MemoDict.activeWidget == MemoDict.getStopView()
					&& MemoDict.screenMode == 7)
				return true;
			else
				return false;
		return true;
	}

	/**
	 * dragStartY and height give the content rectangle. When the word bar is shown it grows to
	 * include the bar above and below the area.
	 */
	public final void updateBounds() {
		boolean flag = false;
		flag = isWordPageActive();
		if (flag) {
			dragStartX = MemoDict.areaX;
			dragStartY = MemoDict.getBarTop();
			width = MemoDict.areaWidth;
			height = MemoDict.getBarHeight() + MemoDict.areaHeight
					+ MemoDict.getBarBottom();
		} else {
			dragStartX = MemoDict.areaX;
			dragStartY = MemoDict.areaY;
			width = MemoDict.areaWidth;
			height = MemoDict.areaHeight;
		}
	}

	public final void updateBoundsFor(boolean wordSelectionBar) {
		if (wordSelectionBar) {
			dragStartX = MemoDict.areaX;
			dragStartY = MemoDict.getBarTop();
			width = MemoDict.areaWidth;
			height = MemoDict.getBarHeight() + MemoDict.areaHeight
					+ MemoDict.getBarBottom();
		} else {
			dragStartX = MemoDict.areaX;
			dragStartY = MemoDict.areaY;
			width = MemoDict.areaWidth;
			height = MemoDict.areaHeight;
		}
	}

	/**
	 * Raises all three refresh flags. requestRepaint and requestRedraw each raise only one.
	 */
	public final void markDirty() {
		MemoDict.repaintPending = true;
		MemoDict.redrawPending = true;
		MemoDict.refreshPending = true;
	}

	public static void requestRepaint() {
		MemoDict.repaintPending = true;
	}

	public static void requestRedraw() {
		MemoDict.redrawPending = true;
	}

	private void paintScreen() {
		long markTime = System.currentTimeMillis();

		Graphics g = MemoDict.getPaintGraphics();

		int bgColor, fgColor;
		if (MemoDict.getOrientation() == 0) {
			bgColor = MemoDict.themeColors0[0];
			fgColor = MemoDict.themeColors0[1];
		} else if (MemoDict.getOrientation() == 1) {
			bgColor = MemoDict.themeColors1[0];
			fgColor = MemoDict.themeColors1[1];
		} else if (MemoDict.getOrientation() == 2) {
			bgColor = MemoDict.themeColors2[0];
			fgColor = MemoDict.themeColors2[1];
		} else {
			bgColor = MemoDict.themeColors3[0];
			fgColor = MemoDict.themeColors3[1];
		}
		updateBounds();
		g.setColor(bgColor);
		// Clears only the content band chosen by updateBounds, across the full screen width.
		g.fillRect(0, dragStartY, MemoDict.screenWidth, height);
		boolean drawn = false;

		if (MemoDict.screenMode == 1 && MemoDict.isWordPageLocked()
				&& (MemoDict.activeWidget == MemoDict.getListPage() || MemoDict.activeWidget == MemoDict.getWordPage())) {
			if (MemoDict.isReviewMode())
				MemoDict.getReviewPage().paint();
			else
				MemoDict.getListPage().paint();
			drawn = true;
		}
		if (!drawn && MemoDict.activeWidget != null) {
			MemoDict.activeWidget.paint();
			drawn = true;
		}
		if (!drawn) {
			if (MemoDict.getWordPage() == null)
				MemoDict.log(" NO wordPage ");
			MemoDict.getWordPage().paint();
		}

		if (!MemoDict.isInputLocked() && midlet.isKeyboardVisible()) {
			g.setColor(fgColor);
			Font bkFont = g.getFont();
			int lineH = MemoDict.textFont.getHeight();
			// Centers ten keys plus 2 pixels. y0 puts the keyboard four key rows above the bottom
			// of the area.
			int x0 = (MemoDict.screenWidth - 2 - MemoDict.getKeyWidth() * 10) / 2;
			int y0 = MemoDict.areaY + MemoDict.areaHeight - (MemoDict.getKeyHeight() << 2);
			int y = y0;
			int n = 0;
			// The layout holds pairs of (key character, key width in half keys)
			for (int k = 0; k < MemoDict.getKeyLayout().length; k += 2) {
				char ch = MemoDict.getKeyLayout()[k];
				char nc = MemoDict.getKeyLayout()[k + 1];
				if (ch == '\n') {
					y += MemoDict.getKeyHeight();
					n = 0;
					continue;
				}
				int lx, ly, lw;
				// n counts half keys, so an odd n adds half a key width. With keyWidth 20 and n =
				// 3, lx = x0 + 30.
				if (n % 2 == 0) {
					lx = x0 + n / 2 * MemoDict.getKeyWidth();
				} else {
					lx = x0 + n / 2 * MemoDict.getKeyWidth() + (MemoDict.getKeyWidth() + 1) / 2;
				}
				if ((n += nc) % 2 == 0) {
					ly = x0 + n / 2 * MemoDict.getKeyWidth();
				} else {
					ly = x0 + n / 2 * MemoDict.getKeyWidth() + (MemoDict.getKeyWidth() + 1) / 2;
				}
				lw = ly - lx;
				// A zero character leaves a gap that still advances n. Code 8 draws the icon
				// instead of a glyph.
				if (ch != 0) {
					// The edges stop short of the corners, so each key outline has clipped
					// corners.
					g.drawLine(lx + 1, y + 1, lx + lw - 2 - 1, y + 1);
					g.drawLine(lx + 1, y + MemoDict.getKeyHeight() - 2, lx + lw - 2 - 1,
							y + MemoDict.getKeyHeight() - 2);
					g.drawLine(lx, y + 2, lx, y + MemoDict.getKeyHeight() - 2 - 1);
					g.drawLine(lx + lw - 2, y + 2, lx + lw - 2, y
							+ MemoDict.getKeyHeight() - 2 - 1);
					if (ch == 8) {
						int w = TableContext.iconSize[0];
						int h = TableContext.iconSize[1];

						TableCell.drawPixelRows(g, lx + (lw - w) / 2, y + (MemoDict.getKeyHeight() - h) / 2, TableContext.iconSize);
					} else {
						g.drawChar(ch, lx + (lw - bkFont.charWidth(ch)) / 2, y + (MemoDict.getKeyHeight() - lineH) / 2, 20);
					}
				}
			}
		}
		if (MemoDict.activeWidget == MemoDict.getWordPage() && MemoDict.selectionBar != null && MemoDict.isSelectionBarVisible()) {
			MemoDict.selectionBar.paint();
		}
		if (MemoDict.screenMode == 7 && MemoDict.activeWidget == MemoDict.getStopView() && MemoDict.stopBar != null) {
			MemoDict.stopBar.paint();
		}

		if (MemoDict.isCursorVisible() || MemoDict.getTouchState() == 5)
		{
			int ctx = dragStartX + MemoDict.getCursorX();
			int cty = dragStartY + MemoDict.getCursorY();
			if (MemoDict.getCursorMode() > 1) {
				g.drawImage(MemoDict.images[16], ctx - 6, cty, Graphics.TOP | Graphics.LEFT);
			} else if (MemoDict.getCursorMode() == 0) {
				g.drawImage(MemoDict.images[15], ctx, cty, Graphics.TOP | Graphics.LEFT);
			}
			int x0 = dragStartX + MemoDict.getCursorX();
			int x1 = x0 + MemoDict.getSwipeThreshold();
			int y0 = dragStartY + MemoDict.getCursorY();
			int y1 = y0 + MemoDict.getSwipeThreshold();
			int d = MemoDict.getSwipeThreshold();
			if (MemoDict.getOrientation() == 0)
				g.setColor(MemoDict.getCursorColor());
			else
				g.setColor(fgColor);
			g.setColor(MemoDict.getCursorColor());

			if (MemoDict.getCursorMode() == 1) {
				g.drawRect(MemoDict.getBoundLeft() - 1, MemoDict.getBoundTop() - 1, MemoDict
						.getBoundRight()
						- MemoDict.getBoundLeft() + 2, MemoDict.getBoundBottom() - MemoDict.getBoundTop()
						+ 2);
				// The outer lines sit one pixel outside the rectangle and stop short of its
				// corners, giving a double border with notched corners.
				g.drawLine(MemoDict.getBoundLeft() - 1, MemoDict.getBoundTop() - 2, MemoDict.getBoundRight()
						+ 1, MemoDict.getBoundTop() - 2);
				g.drawLine(MemoDict.getBoundLeft() - 1, MemoDict.getBoundBottom() + 2, MemoDict.getBoundRight()
						+ 1, MemoDict.getBoundBottom() + 2);
				g.drawLine(MemoDict.getBoundLeft() - 2, MemoDict.getBoundTop() - 1, MemoDict.getBoundLeft()
						- 2, MemoDict.getBoundBottom() + 1);
				g.drawLine(MemoDict.getBoundRight() + 2, MemoDict.getBoundTop() - 1, MemoDict.getBoundRight()
						+ 2, MemoDict.getBoundBottom() + 1);
			}
		}
		if (MemoDict.isMenuOpen()) {
			MemoDict.getMenu().paint();
		}
		if (MemoDict.getDialog() != null)
			MemoDict.getDialog().paint();
		// Time taken by this paint, in milliseconds.
		MemoDict.lastPaintTime = (int) (System.currentTimeMillis() - markTime);
	}


	public final void setZoom(int oldFontSize, int newFontSize){
		// Scales the offset by old/new so the same content stays in view. With offset 120, old
		// size 12 and new size 16 the offset becomes 90. Multiplying first keeps integer
		// precision.
		MemoDict.setViewOffset(oldFontSize * MemoDict.getViewOffset() / newFontSize);
		MemoDict.redrawPending = true;
	}
}
