package com.evnetor.memodict;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Turns key releases and pointer presses into actions, and moves a cursor rectangle between the
 * word fragments of the active table.
 */
public final class MainScreen extends Canvas
    implements Runnable
{
    int dragStartX;
    int dragStartY;
    int dirtyBottom;
    private final MemoDict memoDict;

    private int cursor;
    int height;
    boolean keyPending;

    /**
     * Key repeats produce no action.
     */
    protected final void keyRepeated(int keyCode)
    {
    }

    protected final synchronized void keyReleased(int keyCode)
    {
        // While locked, releases are ignored and state is not refreshed.
        if (MemoDict.isLocked())
            return;
        MemoDict.refreshState();
        int action;
        // Keys that map to 0 are ignored.
        if ((action = KeyMap.mapKey(keyCode)) == 0)
            return;
        handleKey2(action);
    }

    private synchronized void handleKey2(int keyCode)
    {
        // These are reset before anything else, even for keys that resolve to no action.
        keyPending = false;
        MemoDict.setModal(false);

        boolean editing = memoDict.isEditing();
        int action = 0;
        if (keyCode != 0) {
            MemoDict.refreshState();
            action = KeyMap.resolveAction(MemoDict.input, keyCode, editing);
        }

        // In word input mode, a letter or most other keys commit the typed word first.
        if (MemoDict.mode == 1 && MemoDict.activeTable == MemoDict.wordTable() &&
            MemoDict.hasWord() && MemoDict.subMode == 1 && !MemoDict.isReadOnly()) {
            // Digits 1-9, actions 13, 14 and 16, code 128, and action 5 with an empty search text
            // do not commit.
            if (action == 12 ||
                (keyCode >= 'a' && keyCode <= 'z') ||
                (keyCode >= 'A' && keyCode <= 'Z') ||
                (keyCode >= 0x20 &&
                    !(keyCode >= '1' && keyCode <= '9') &&
                    action != 13 && action != 14 && action != 16 &&
                    keyCode != 128 &&
                    !(action == 5 && MemoDict.getSearchText().length() == 0))) {
                memoDict.commitEdit();
            }
            // This branch always returns. With an editor of kind 3 the input stays open; otherwise
            // it is refreshed and ended.
            if (MemoDict.findEditor(memoDict) != null) {
                if (MemoDict.findEditor(memoDict).getKind() == 3) {
                    return;
                }
                memoDict.refresh();
            }
            memoDict.endInput();
            return;
        }

        // Actions 31 and 32 pick an item from the list table
        if (!MemoDict.frozen &&
            MemoDict.activeTable == MemoDict.listTable() &&
            MemoDict.itemTable != null &&
            MemoDict.listPickEnabled()) {

            int cellIndex = -1;
            // Action 32 takes the second item, or the first when the item table has only one cell.
            if (action == 31) cellIndex = 0;
            else if (action == 32) cellIndex = (MemoDict.itemTable.cells.size() > 1) ? 1 : 0;

            if (cellIndex >= 0) {
                handleSoftKey(MemoDict.itemTable.getItem(cellIndex));
            }
        }

        memoDict.refresh();

        // Saving follows the refresh, only while the list table is active and writing is allowed.
        if (MemoDict.needsSave() &&
            !MemoDict.isReadOnly() &&
            MemoDict.activeTable == MemoDict.listTable()) {
            memoDict.saveInput();
        }
    }

    final void navigate(int action)
    {
        updateBounds();
        int scrollY;
        boolean atBoundary = true;
        // In mode 7 on the detail table, with an input type other than 'a' and the view at the
        // top, scrolling past the edge stays allowed.
        if (MemoDict.mode == 7 && MemoDict.activeTable == MemoDict.detailTable() &&
            MemoDict.currentInput().type != 'a' && MemoDict.isAtTop()) {
            atBoundary = false;
        }

        int absX = dragStartX + MemoDict.getPointerX();
        int absY = dragStartY + MemoDict.getPointerY();

        TableContext table = MemoDict.activeTable;
        // This local copy tracks the expected scroll after a one-line step. table.scrollY is only
        // read, and the cursor rectangle is placed with the copy.
        scrollY = table.scrollY;

        int hitIndex;
        if (action == 3) {
            hitIndex = table.indexAbove(absX, absY);
        } else if (action == 4) {
            hitIndex = table.indexBelow(absX, absY);
        } else {
            hitIndex = table.indexAt(absX, absY);
        }

        // A miss clears the cursor kind and leaves the selection as it was.
        if (hitIndex < 0) {
            MemoDict.setCursorKind(0);
            return;
        }

        table.select(hitIndex);
        table.ensureVisible(hitIndex);

        // Word-wrap the hit row to find which fragment the cursor lands on
        Vector fragments = wrapText(table, (TableCell)table.cells.elementAt(hitIndex),
                                    MemoDict.getBreakMode());
        int localX = absX - table.originX;
        // Adding scrollY turns the screen position into content coordinates, the space fragments
        // are measured in.
        int localY = (absY - table.originY) + table.scrollY;
        // With -1 the downward scan begins at fragment 0. The upward scan begins one fragment
        // before fragIdx.
        int fragIdx = (action == 4) ? -1 : fragments.size() - 1;

        for (int i = 0; i < fragments.size(); i++) {
            Region f = (Region)fragments.elementAt(i);
            if (localX >= f.left && localX < f.right &&
                localY >= f.top && localY < f.bottom) {
                fragIdx = i;
                break;
            }
        }

        // A downward move with no hit falls back to the row's first fragment.
        Region hitFragment = (fragIdx >= 0) ? (Region)fragments.elementAt(fragIdx)
                                            : (Region)fragments.elementAt(0);
        Region fragment = hitFragment;

        int scrollDse = -2; // -2: nothing found, -1: search ran past the visible area
        boolean scrolledScroll;

        // Action 2: if the fragment reaches below the visible area, scroll down one line
        if (action == 2 && fragment.bottom >= table.scrollY + table.viewHeight) {
            moveSelection(0);
            scrollY += table.lineHeight;
            if (MemoDict.activeTable == table) {
                MemoDict.scrollDown(MemoDict.getPageHeight());
                scrolledScroll = false;
            } else {
                scrolledScroll = true;
            }
        } else {
            scrolledScroll = false;
        }

        // Action 3: search upward for a selectable fragment within one line of the view
        if (action == 3) {
            int searchStart = hitIndex;
            int searchEnd = fragIdx;
            int i = searchStart;
            do {
                if (i != searchStart) {
                    fragments = wrapText(table, (TableCell)table.cells.elementAt(i),
                                         MemoDict.getBreakMode());
                    searchEnd = fragments.size();
                }
                for (int j = searchEnd - 1; j >= 0; j--) {
                    fragment = (Region)fragments.elementAt(j);
                    // The scan stops once a fragment sits more than one line above the view, so a
                    // step never reaches further than one line out of sight.
                    if (fragment.top + table.lineHeight < table.scrollY) {
                        // Fragment is above the visible area
                        scrollDse = -1;
                        break;
                    }
                    if (fragment.bottom <= table.scrollY + table.viewHeight &&
                        fragment.kind > 0) {
                        // Found a good fragment inside the visible rectangle
                        scrollDse = j;
                        break;
                    }
                }
                // A found index or -1 ends the scan. Only -2 moves on to the previous cell, whose
                // fragments are scanned from the last.
                if (scrollDse >= -1) break;
            } while (--i >= 0);

            if (scrollDse == -1 || scrollDse == -2) {
                // With no target, scroll only if there is content above or the boundary rule was
                // lifted.
                if (!atBoundary || table.scrollY > 0) {
                    handleSelect(0);
                    scrollY -= table.lineHeight;
                    if (MemoDict.activeTable == table) {
                        MemoDict.scrollUp(MemoDict.getPageHeight());
                        scrolledScroll = false;
                    } else {
                        scrolledScroll = true;
                    }
                }
            } else if (scrollDse >= 0 && fragment.top < table.scrollY) {
                handleSelect(0);
                scrollY -= table.lineHeight;
                if (MemoDict.activeTable == table) {
                    MemoDict.scrollUp(MemoDict.getPageHeight());
                    scrolledScroll = false;
                } else {
                    scrolledScroll = true;
                }
            }
        }
        // Action 4: search downward for a selectable fragment within one line of the view
        else if (action == 4) {
            int searchStart = hitIndex;
            int fragStart = fragIdx;
            int i = searchStart;
            do {
                if (i != searchStart) {
                    fragments = wrapText(table, (TableCell)table.cells.elementAt(i),
                                         MemoDict.getBreakMode());
                    fragStart = -1;
                }
                for (int j = fragStart + 1; j < fragments.size(); j++) {
                    fragment = (Region)fragments.elementAt(j);
                    if (fragment.bottom > table.scrollY + table.viewHeight + table.lineHeight) {
                        scrollDse = -1;
                        break;
                    }
                    if (fragment.top >= table.scrollY && fragment.kind > 0) {
                        scrollDse = j;
                        break;
                    }
                }
                if (scrollDse >= -1) break;
            } while (++i < table.cells.size());

            if (scrollDse == -1 || scrollDse == -2) {
                if (!atBoundary || table.scrollY + table.viewHeight < table.contentHeight) {
                    moveSelection(0);
                    scrollY += table.lineHeight;
                    if (MemoDict.activeTable == table) {
                        MemoDict.scrollDown(MemoDict.getPageHeight());
                        scrolledScroll = false;
                    } else {
                        scrolledScroll = true;
                    }
                }
            } else if (scrollDse >= 0 && fragment.bottom >= table.scrollY + table.viewHeight) {
                moveSelection(0);
                scrollY += table.lineHeight;
                if (MemoDict.activeTable == table) {
                    MemoDict.scrollDown(MemoDict.getPageHeight());
                    scrolledScroll = false;
                } else {
                    scrolledScroll = true;
                }
            }
        }

        // Move the pointer onto the target fragment
        Region targetFragment;
        if (scrollDse >= 0) {
            targetFragment = (Region)fragments.elementAt(scrollDse);
            updateBounds();
            // If the active table changed during the step, the pointer is left where it is.
            if (!scrolledScroll) {
                if (MemoDict.getPointerX() <= table.originX + targetFragment.left ||
                    MemoDict.getPointerX() >= table.originX + targetFragment.right) {
                    MemoDict.setScrollX(table.originX + targetFragment.left +
                        (targetFragment.right - targetFragment.left >> 1) - dragStartX);
                }
                MemoDict.setScrollY(table.originY + targetFragment.top +
                    (targetFragment.bottom - targetFragment.top >> 1) - scrollY - dragStartY);
            }
        } else {
            targetFragment = hitFragment;
        }

        MemoDict.setCursorLeft(table.originX + targetFragment.left);
        MemoDict.setCursorTop(table.originY + targetFragment.top - scrollY);
        MemoDict.setCursorRight(table.originX + targetFragment.right);
        // The cursor rectangle is in screen coordinates: content position plus origin minus the
        // tracked scroll.
        MemoDict.setCursorBottom(table.originY + targetFragment.bottom - scrollY);
        MemoDict.setCursorKind(targetFragment.kind);
    }

    private static Vector wrapText(TableContext table, TableCell cell, int hyphenate)
    {
        Vector fragments = new Vector();
        Graphics g = table.graphics;
        String text = cell.text;
        int maxX = cell.width;
        int startX = cell.left;
        int y = cell.top;
        int style = cell.style;
        int wrapLeft = startX;
        int wrapTop = y;
        int kind = 0; // fragment kind: 0=other, 1=Latin, 2=CJK
        int start = 0;
        int x = startX;

        // A cell whose low style byte is not 1 is not wrapped as text. One region spans the whole
        // cell and carries the style value in the kind slot.
        if ((style & 0xff) != 1) {
            fragments.addElement(new Region("", style, x, y,
                x + cell.width, y + cell.height));
            return fragments;
        }
        // Null text gives an empty list. Empty text gives one zero-width fragment of kind 0 from
        // the tail below.
        if (text == null) return fragments;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            boolean isAlphanum = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') ||
                                 (ch >= '\u00c0' && ch <= '\u02af');
            boolean isCJK = ch >= '\u3400' && ch <= '\u9fbf';
            // In break mode 1, ideographs count as other characters and no longer form
            // single-character fragments.
            if (hyphenate == 1) isCJK = false;

            // Boundaries are decided before the current char's width is added, so x is still that
            // char's left edge and each emitted fragment ends there.
            if (i == 0) {
                kind = isAlphanum ? 1 : (isCJK ? 2 : 0);
            } else if (kind == 1) {
                // Continuing a Latin run
                if (!isAlphanum) {
                    String s = text.substring(start, i);
                    fragments.addElement(new Region(s, 1, wrapLeft, wrapTop,
                        x, y + table.lineHeight));
                    wrapLeft = x;
                    wrapTop = y;
                    start = i;
                    kind = isCJK ? 2 : 0;
                }
            } else if (kind == 2) {
                // Each CJK character forms its own fragment
                String s = text.substring(start, i);
                fragments.addElement(new Region(s, 1, wrapLeft, wrapTop,
                    x, y + table.lineHeight));
                wrapLeft = x;
                wrapTop = y;
                start = i;
                kind = isAlphanum ? 1 : (isCJK ? 2 : 0);
            } else if (isAlphanum) {
                // Latin after non-Latin
                kind = 1;
                String s = text.substring(start, i);
                // Runs of other characters get kind 0, which navigate never picks as a target.
                fragments.addElement(new Region(s, 0, wrapLeft, wrapTop,
                    x, y + table.lineHeight));
                wrapLeft = x;
                wrapTop = y;
                start = i;
            } else if (isCJK) {
                // CJK after non-Latin
                kind = 2;
                String s = text.substring(start, i);
                fragments.addElement(new Region(s, 0, wrapLeft, wrapTop,
                    x, y + table.lineHeight));
                wrapLeft = x;
                wrapTop = y;
                start = i;
            }

            // Measure characters; break if exceeding column width
            int charWidth;
            // Characters with high byte 0xfa are measured with the cell font, all others with the
            // table font.
            if ((ch & 0xff00) == 0xfa00) {
                charWidth = TableCell.getCharWidth(cell.font, ch);
            } else {
                charWidth = table.font.charWidth(ch);
            }
            // Width is measured from startX. With startX 10, maxX 100, x 105 and an 8-wide char,
            // 113 - 10 = 103 > 100, so the char starts the next line. Style bit 0x400 turns
            // wrapping off.
            if ((style & 0x400) == 0 && (x + charWidth) - startX > maxX) {
                x = startX;
                y += table.lineHeight;
            }
            x += charWidth;
        }

        String last = text.substring(start, text.length());
        // The closing fragment gets kind 1 for a Latin or CJK tail and 0 otherwise.
        if (kind > 0) {
            fragments.addElement(new Region(last, 1, wrapLeft, wrapTop,
                x, y + table.lineHeight));
        } else {
            fragments.addElement(new Region(last, 0, wrapLeft, wrapTop,
                x, y + table.lineHeight));
        }
        return fragments;
    }

    private void lookUpAt(TableContext table, int x, int y, int wrapWidth)
    {
        String text = table.textAt(x, y, wrapWidth);
        if (text.length() <= 0) return;

        // Tapping the word already shown in word mode only clears the input
        if (MemoDict.mode == 1 &&
            text.toLowerCase().compareTo(MemoDict.getDict().currentText.toLowerCase()) == 0) {
            MemoDict.input.clear();
            return;
        }

        int action = 2;
        // With an empty history, mode, table, hint and text are recorded first and the lookup uses
        // action 1. Otherwise it uses action 2.
        if (MemoDict.getHistory().size() == 0) {
            action = 1;
            MemoDict.setPrevMode(MemoDict.mode);
            MemoDict.setActiveTable(table);
            MemoDict.setHint(MemoDict.getHint());
            MemoDict.setText(MemoDict.getText());

            if (MemoDict.mode == 1) {
                int selected = memoDict.getSelectedPosition();
                // A negative position means no word is selected, so the text is cleared.
                if (selected >= 0) {
                    DictFile dict = MemoDict.getDict();
                    dict.currentIndex = selected;
                    MemoDict.getDict().loadEntry(selected);
                    MemoDict.setText(MemoDict.getDict().currentText);
                    MemoDict.setCurrentWord(selected);
                } else {
                    MemoDict.setText("");
                }
            }
            else if (MemoDict.getPendingIndex() != 0 &&
                     MemoDict.getDict() == MemoDict.defaultDict) {
                MemoDict.setHint("");
                MemoDict.openItem(MemoDict.getPendingIndex());
            }
        }
        else if (MemoDict.mode == 1) {
            MemoDict.setCurrentWord(memoDict.getSelectedPosition());
        }

        memoDict.showText(text, action, 0);
    }

    protected final void pointerPressed(int x, int y)
    {
        int screenX;
        int screenY;
        // Touch coordinates are mapped back to unrotated screen space. At 90 with screenWidth 240,
        // a tap at (40, 100) becomes (100, 200). Any rotation other than 0, 90 and 270 is handled
        // as a half turn.
        switch (MemoDict.rotation) {
        case 90:  screenX = y; screenY = MemoDict.screenWidth - x; break;
        case 270: screenX = MemoDict.screenHeight - y; screenY = x; break;
        case 0:   screenX = x; screenY = y; break;
        default:  screenX = MemoDict.screenHeight - x; screenY = MemoDict.screenWidth - y; break;
        }
        x = screenX;
        y = screenY;
        handlePress(x, y);
    }
}
