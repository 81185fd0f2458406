package com.evnetor.memodict;

import javax.microedition.lcdui.Canvas;

// 主画面类
public final class MainScreen extends Canvas implements Runnable {
    boolean running;
    private int frameCount;

    /** 拖动起点. */
    int dragStartX;
    int dragStartY;

    int offsetX;
    int offsetY;
    int scrollStep;
    private boolean paintPending;

    private final MemoDict memoDict;

    /**
     * 处理触摸按下事件.
     * 
     * @param x 触摸点x坐标
     * @param y 触摸点y坐标
     */
    private void handlePress(int x, int y) {
        // 检查系统状态
        if (MemoDict.isBusy()) {
            return;
        }

        // 记住触摸时的位置, 可以用来判断是否发生了拖动
        MemoDict.setTouchStartX(x);
        MemoDict.setTouchCurrentX(x);

        // 有了触摸事件, 重新开始计时
        if (MemoDict.isIdleTimerOn()) {
            memoDict.resetIdleTimer();
        }

        // 点在底部快捷栏上时不作为底部按键处理
        boolean searchWordInput = false;
        if (MemoDict.quickBarMode != 0) {
            if (MemoDict.mainQuickBar != null && y > MemoDict.screenHeight - MemoDict.getMainQuickBarHeight()
                    && MemoDict.currentTable == MemoDict.getMainTable()) {
                searchWordInput = true;
            } else if (MemoDict.memberQuickBar != null
                    && y > MemoDict.screenHeight - MemoDict.getMemberQuickBarHeight()
                    && MemoDict.currentTable == MemoDict.getMemberTable()) {
                searchWordInput = true;
            }
        }

        if (y >= MemoDict.getBottomBarTop() && !searchWordInput) {
            // 底部左半边与右半边分别对应两个按键
            if (x < MemoDict.getBottomBarLeft() + MemoDict.getBottomBarWidth() / 2) {
                // The bottom bar is split in two: the left half calls repaintCursor and the right
                // half calls checkAnswer. A tap on the quick bar of the table being shown is kept
                // out of this branch even where the two overlap.
                repaintCursor();
            } else {
                checkAnswer();
            }

            // 取得相关表格
            TableContext t2;
            if (MemoDict.getPopupTable() != null) {
                t2 = MemoDict.getPopupTable();
            } else if (MemoDict.isMenuShown()) {
                t2 = MemoDict.getMenuTable();
            } else {
                t2 = MemoDict.currentTable;
            }

            MemoDict.setActiveTable(t2);
            MemoDict.setTouchAction(0);
            MemoDict.setPressScrollY(t2.scrollY);

            // 记住触摸点
            MemoDict.setPressX(x);
            MemoDict.setPressY(y);
            MemoDict.setPressIndex(-1);
            MemoDict.setPressSelection(t2.getSelectedIndex());
            MemoDict.setPressTime(System.currentTimeMillis());
            return;
        }

        if (y < MemoDict.getTitleBarHeight() && !isWordPageActive()) {
            // 标题栏左右两端的按键
            if (x < MemoDict.getTitleLeftButtonRight() && MemoDict.inputMode == 0) {
                // Title bar buttons only act when inputMode is 0, and the action runs on release.
                MemoDict.setTouchAction(21);
                return;
            }
            if (x > MemoDict.screenWidth && MemoDict.inputMode == 0) {
                MemoDict.setTouchAction(22);
                return;
            }
            // 在查询框输入查询单词
            if (MemoDict.viewMode == 1 && MemoDict.isSearchInputActive()
                    && MemoDict.currentTable == MemoDict.getSearchTable()) {
                if (MemoDict.getEditor(memoDict) != null && MemoDict.getEditor(memoDict).getState() == 3) {
                    memoDict.resetIdleTimer();
                }
                MemoDict.showInput('C', "\u8f93\u5165\u67e5\u8be2\u5355\u8bcd", "");
                return;
            }
        } else {
            TableContext t2;
            if (MemoDict.getPopupTable() != null) {
                t2 = MemoDict.getPopupTable();
            } else if (MemoDict.isMenuShown()) {
                t2 = MemoDict.getMenuTable();
            } else if (MemoDict.mainQuickBar != null
                    && y > MemoDict.screenHeight - MemoDict.getTitleBarHeight() - MemoDict.getMainQuickBarHeight()
                    && MemoDict.currentTable == MemoDict.getMainTable()) {
                // Here the quick bar area is measured up from the title bar height as well. A
                // popup is checked before the menu, and the menu before the quick bars and the
                // current table.
                t2 = MemoDict.mainQuickBar;
            } else if (MemoDict.memberQuickBar != null
                    && y > MemoDict.screenHeight - MemoDict.getTitleBarHeight() - MemoDict.getMemberQuickBarHeight()
                    && MemoDict.currentTable == MemoDict.getMemberTable()) {
                t2 = MemoDict.memberQuickBar;
            } else {
                t2 = MemoDict.currentTable;
            }
            MemoDict.setTouchAction(0);

            // 确定当前列表
            MemoDict.setActiveTable(t2);

            // 是否已滚动到顶部或底部
            MemoDict.setAtTop(t2.scrollY <= 0);
            // Both flags are captured at press so the release can decide whether a drag turns the
            // page.
            MemoDict.setAtBottom(t2.scrollY + t2.height >= t2.contentHeight);

            // 动态键盘输入处理
            if (memoDict.isKeyboardShown() && t2 == MemoDict.currentTable) {
                // 键盘左边界与顶部
                int left = (MemoDict.screenWidth - 2 - MemoDict.getKeyWidth() * 10) / 2;
                // The keyboard is ten keys wide and centred, with 2 pixels held back: width 240
                // and key width 22 give left = (240 - 2 - 220) / 2 = 9. Its four rows sit against
                // the bottom of the content area.
                int top = MemoDict.contentY + MemoDict.contentHeight - (MemoDict.getKeyHeight() << 2);

                // 如果点中了动态键盘里的项目
                if (y >= top) {
                    int rowY = top;
                    // 以半个按键宽度为单位的列位置
                    int column = 0;
                    // The layout is read as pairs of key char and width. A '\n' in the first slot
                    // starts a new row and resets the column.
                    for (int j = 0; j < MemoDict.getKeyboardLayout().length; j += 2) {
                        // 取得按键字符与所占宽度
                        char c1 = MemoDict.getKeyboardLayout()[j];
                        char c2 = MemoDict.getKeyboardLayout()[j + 1];
                        if (c1 == '\n') {
                            rowY += MemoDict.getKeyHeight();
                            column = 0;
                        } else {
                            // 计算按键左边的x坐标
                            int x1;
                            if (column % 2 == 0) {
                                x1 = left + column / 2 * MemoDict.getKeyWidth();
                            } else {
                                // Columns count half keys, so an odd column starts half a key
                                // further right, with the half rounded up. With left 9, key width
                                // 22 and column 3, x1 is 9 + 22 + 11 = 42.
                                x1 = left + column / 2 * MemoDict.getKeyWidth() + (MemoDict.getKeyWidth() + 1) / 2;
                            }

                            // 计算按键右边的x坐标
                            int next = column + c2;
                            // The second char of each pair is the key's width in half keys. A
                            // width of 2 covers one full key and moves the column to the key's
                            // right edge.
                            int x2;
                            if (next % 2 == 0) {
                                x2 = left + next / 2 * MemoDict.getKeyWidth();
                            } else {
                                x2 = left + next / 2 * MemoDict.getKeyWidth() + (MemoDict.getKeyWidth() + 1) / 2;
                            }
                            // A '\0' entry only takes up room and is never hit. The last pixel row
                            // of each key is left out, which leaves a one-pixel gap between rows.
                            if (c1 != '\0' && x >= x1 && y >= rowY && x < x2
                                    && y < rowY + MemoDict.getKeyHeight() - 1) {
                                // 输入该按键
                                processKey(c1);
                                MemoDict.setTouchAction(20);
                                MemoDict.setPressedKey(c1);
                                return;
                            }
                            column = next;
                        }
                    }
                    // Any tap inside the keyboard area ends here, even one that hits no key, so
                    // the list code below never sees it.
                    return;
                }
            }

            // 如果点中了列表里的项目则返回该项目索引
            int i = t2.itemAt(x, y);

            // 记住当时的选中项
            MemoDict.setPressSelection(t2.getSelectedIndex());

            // 检查是否为头
            if (i == 0 && t2 == MemoDict.getMainTable()
                    && (MemoDict.viewMode == 1 && !MemoDict.isSearchInputActive() || MemoDict.viewMode == 2
                            || MemoDict.viewMode == 3 || MemoDict.viewMode == 4)) {
                // The header row of the main table in these views waits for release instead of
                // being pressed.
                MemoDict.setPressX(x);
                MemoDict.setPressY(y);
                MemoDict.setPressIndex(i);
                MemoDict.setPressTime(System.currentTimeMillis());
                MemoDict.setTouchAction(10);
                MemoDict.setMoved(false);
                return;
            }

            // 如果点中了项目
            if (i >= 0) {
                // 取得类型
                int n = t2.getItemType(i) & 0xff;
                t2.pressItem(i);

                boolean class1 = t2 == MemoDict.getMainTable()
                        && (MemoDict.viewMode == 1 && !MemoDict.isSearchInputActive() || MemoDict.viewMode == 2
                                || MemoDict.viewMode == 3 && MemoDict.entryCount > 0
                                || MemoDict.viewMode == 4 && MemoDict.getFilterType() == 2
                                && ((FilterItem) MemoDict.getFilters().elementAt(MemoDict.getFilterIndex())).count > 0);
                boolean class2 = t2 == MemoDict.getMemberTable() && MemoDict.viewMode == 7;

                // The kind is the low byte of the item type. In view 4 the filter is looked up
                // only when filter type is 2.
                if (n == 1 && (class1 || class2)) {
                    if (!MemoDict.isLookupMode()) {
                        // A player in state 1 is paused and set to state 3 before the text hit
                        // test.
                        if (MemoDict.viewMode == 7 && MemoDict.isListening() && MemoDict.getPlayer().state == 1) {
                            memoDict.pausePlayer();
                            MemoDict.getPlayer().state = 3;
                        }
                        // 记住触摸点
                        MemoDict.setPressX(x);
                        MemoDict.setPressY(y);
                        MemoDict.setPressIndex(i);
                        MemoDict.setPressTime(System.currentTimeMillis());

                        // 相对拖动起点的位移
                        MemoDict.setDragOffsetX(x - dragStartX);
                        MemoDict.setDragOffsetY(y - dragStartY);
                        navigate(0);

                        // Action 5 is used when the hit start is non-zero, 1 when it is zero, and
                        // 9 when nothing is hit.
                        if (MemoDict.getHitCount() != 0) {
                            if (MemoDict.getHitStart() != 0) {
                                MemoDict.setTouchAction(5);
                            } else {
                                MemoDict.setTouchAction(1);
                            }
                        } else {
                            MemoDict.setTouchAction(9);
                        }
                        MemoDict.setMoved(false);
                        return;
                    }
                    // 点在黑边框外时重新定位
                    if (x < MemoDict.getFrameLeft() || x > MemoDict.getFrameRight() || y < MemoDict.getFrameTop()
                            || y > MemoDict.getFrameBottom()) {
                        // In lookup mode the position only moves when the tap falls outside the
                        // frame. A lookup that finds nothing ends lookup mode.
                        MemoDict.setDragOffsetX(x - dragStartX);
                        MemoDict.setDragOffsetY(y - dragStartY);
                        navigate(0);
                    }

                    // 划词查字典
                    lookUpAt(t2, i, x, y);
                    if (MemoDict.getLookupCount() == 0 && MemoDict.isLookupMode()) {
                        MemoDict.setLookupMode(false);
                        return;
                    }
                } else {
                    // 记住触摸点
                    MemoDict.setPressX(x);
                    MemoDict.setPressY(y);
                    MemoDict.setPressIndex(i);
                    MemoDict.setPressTime(System.currentTimeMillis());

                    if (n != 2 && n != 9) {
                        if (n == 11) {
                            MemoDict.setTouchAction(15);
                            t2.setSelectedIndex(MemoDict.getPressIndex());
                            t2.confirmSelection();
                            t2.zoomItem(MemoDict.getPressIndex(), MemoDict.getPressX());
                            applyItemValue(MemoDict.getPressIndex());
                            markDirty();
                        } else {
                            MemoDict.setTouchAction(10);
                            MemoDict.setPressScrollY(t2.scrollY);
                        }
                    } else {
                        MemoDict.setTouchAction(13);
                        t2.setSelectedIndex(MemoDict.getPressIndex());
                        markDirty();
                    }
                    MemoDict.setMoved(false);
                }
                return;
            }

            // 在空白区域中触摸
            if (MemoDict.isLookupMode()) {
                processKeyAction();
                return;
            }
            MemoDict.setPressX(x);
            MemoDict.setPressY(y);
            MemoDict.setPressIndex(-1);
            MemoDict.setPressTime(System.currentTimeMillis());
            MemoDict.setTouchAction(9);
            MemoDict.setMoved(false);

            // 点在弹出列表之外则取消选中
            if (t2 == MemoDict.getPopupTable()
                    && (x < t2.x || x >= t2.x + t2.width || y < t2.y || y >= t2.y + t2.height)) {
                // Type 11 items take their value on press, zoomed at the press x. Items of type 2
                // and 9 are selected on press, and other items wait for release as action 10.
                t2.setSelectedIndex(-1);
                markDirty();
            }
        }
    }

    /** 根据屏幕旋转角度换算触摸坐标. */
    protected final void pointerReleased(int x, int y) {
        if (MemoDict.rotation != 0) {
            if (MemoDict.rotation == 90) {
                int tx = x;
                int ty = y;
                // At 90 degrees the axes swap and y is flipped. On a screen 320 high, a release at
                // (50, 100) maps to (100, 270).
                x = ty;
                y = MemoDict.screenHeight - tx;
            } else if (MemoDict.rotation == 270) {
                int tx = x;
                // At 270 degrees the axes swap and x is flipped.
                x = MemoDict.screenWidth - y;
                y = tx;
            } else {
                // Any other non-zero rotation mirrors both axes.
                x = MemoDict.screenWidth - x;
                y = MemoDict.screenHeight - y;
            }
        }

        handleRelease(x, y);
    }

    /**
     * 处理触摸释放事件.
     * 
     * @param x 触摸点的X坐标
     * @param y 触摸点的Y坐标
     */
    private void handleRelease(int x, int y) {
        // 如果是'关闭'键触摸
        if (MemoDict.getTouchAction() == 21) {
            if (MemoDict.isMenuShown()) {
                MemoDict.setMenuShown(false);
            }

            // 如果在弹出列表中
            if (MemoDict.getPopupTable() != null) {
                MemoDict.setPopupTable((TableContext) null);
            }

            handleKey(MemoDict.getCloseKey());
            MemoDict.setTouchAction(0);
            return;
        }
        // 如果是'清除'键释放
        if (MemoDict.getTouchAction() == 22) {
            if (MemoDict.getPopupTable() != null) {
                MemoDict.setPopupTable((TableContext) null);
            } else {
                handleKey(MemoDict.getClearKey());
            }
            MemoDict.setTouchAction(0);
            return;
        }

        TableContext t2;
        // A release is only handled when the press chose a table and set an action. Otherwise only
        // the action reset and the idle timer step at the end run.
        if ((t2 = MemoDict.getActiveTable()) != null && MemoDict.getTouchAction() != 0) {
            int i = t2.itemAt(x, y);

            // 取消拖动动作
            if (t2.dragging) {
                t2.dragging = false;
            }

            // 如果是点中了快捷栏按钮
            if ((t2 == MemoDict.mainQuickBar || t2 == MemoDict.memberQuickBar) && i >= 0) {
                // 取得当前项类型
                int n = t2.getItemType(i) & 0xff;
                if (n == 2) {
                    // 执行项目对应操作
                    MemoDict.setTouchAction(0);
                    // The action is cleared first, which makes every later step that tests the
                    // action a no-op for this release.
                    handleSoftKey(t2.getItemId(i));
                    if (MemoDict.isQuickBarOpen()) {
                        MemoDict.setQuickBarOpen(false);
                    }
                } else if (n == 9) {
                    // 执行项目对应操作
                    MemoDict.setTouchAction(0);
                    handleCommand(t2.getItemId(i));
                    if (MemoDict.isQuickBarOpen()) {
                        MemoDict.setQuickBarOpen(false);
                    }
                }
            }

            // 在顶部或底部继续拖动时翻到上一页或下一页
            if ((MemoDict.getTouchAction() == 1 || MemoDict.getTouchAction() == 9 || MemoDict.getTouchAction() == 6)
                    && t2 == MemoDict.getMainTable() && !MemoDict.isAnimating()
                    && (MemoDict.viewMode == 2 || MemoDict.viewMode == 3 || MemoDict.viewMode == 4)
                    && MemoDict.isPagingEnabled()) {
                // 检查是否需要向上移动
                if (MemoDict.isAtTop() && y - MemoDict.getPressY() >= MemoDict.getMargin()) {
                    // The top and bottom flags were captured at press, so paging needs the list to
                    // be at its end already when the finger went down. Pulling down at least one
                    // margin at the top calls handleSelect(0).
                    System.out.println("LAST!");
                    handleSelect(0);
                    MemoDict.setPressY(y);
                    MemoDict.setMoved(true);
                    return;
                }

                // 检查是否需要向下移动
                if (MemoDict.isAtBottom() && y - MemoDict.getPressY() <= -MemoDict.getMargin()) {
                    // Pushing up at least one margin at the bottom calls moveSelection(0).
                    System.out.println("NEXT!");
                    moveSelection(0);
                    MemoDict.setPressY(y);
                    MemoDict.setMoved(true);
                    return;
                }
            }
            if (MemoDict.getTouchAction() == 6 || MemoDict.getTouchAction() == 11) {
                i = t2.getSelectedIndex();
                if (i < 0) {
                    // If nothing is selected after the touch, these tables fall back to their
                    // default item. Other tables get back the item that was selected when the
                    // press began, if there was one.
                    if (MemoDict.viewMode == 1 && t2 == MemoDict.getSearchTable()
                            || (MemoDict.viewMode == 2 || MemoDict.viewMode == 3
                                    || MemoDict.viewMode == 4 && MemoDict.getFilterType() == 2)
                            && t2 == MemoDict.getCategoryTable()
                            || MemoDict.viewMode == 7 && t2 == MemoDict.getMemberTable()) {
                        t2.setSelectedIndex(t2.getDefaultIndex());
                        requestRepaint();
                    } else if (MemoDict.getPressSelection() >= 0) {
                        t2.setSelectedIndex(MemoDict.getPressSelection());
                        requestRepaint();
                    }
                }
            }

            // 点中了答案按钮则直接执行
            if (t2 == MemoDict.getMainTable() && (MemoDict.getTouchAction() == 10 || MemoDict.getTouchAction() == 11)) {
                // The answer buttons are the four items starting at getAnswerButtonStart.
                if (MemoDict.hasAnswerButtons() && MemoDict.isPagingEnabled()
                        && MemoDict.getPressIndex() >= MemoDict.getAnswerButtonStart()
                        && MemoDict.getPressIndex() < MemoDict.getAnswerButtonStart() + 4) {
                    t2.setSelectedIndex(MemoDict.getPressIndex());
                    t2.confirmSelection();

                    // 选择当前项目
                    processKeyAction();
                    MemoDict.setTouchAction(0);
                    return;
                }
            }

            // 向左向右移动
            if (MemoDict.getTouchAction() == 1 || MemoDict.getTouchAction() == 10 || MemoDict.getTouchAction() == 11
                    || MemoDict.getTouchAction() == 9) {
                // 如果水平手指移动距离大于垂直上下移动
                int xc = Math.abs(x - MemoDict.getPressX());
                int yc = Math.abs(y - MemoDict.getPressY());
                // Thresholds are twice the margin, so with a margin of 8 a swipe needs over 16
                // pixels across and under 16 down. A dominant horizontal move counts, and so do a
                // press and release that are both well away from the same edge. This never applies
                // on the main quick bar or the menu.
                if ((xc > MemoDict.getMargin() << 1 && xc > yc
                        // 或者按下与释放都离左边界很远
                        || MemoDict.getPressX() - MemoDict.getLeftBound() > MemoDict.getMargin() << 1
                        && x - MemoDict.getLeftBound() > MemoDict.getMargin() << 1
                        // 或者按下与释放都离右边界很远
                        || MemoDict.getRightBound() - MemoDict.getPressX() > MemoDict.getMargin() << 1
                        && MemoDict.getRightBound() - x > MemoDict.getMargin() << 1)
                        && yc < MemoDict.getMargin() << 1
                        && t2 != MemoDict.mainQuickBar && t2 != MemoDict.getMenuTable()) {
                    MemoDict.setTouchAction(4);
                }
            }

            // A press on a type 2 or 9 item already selected it. The release only commits if that
            // selection is still there.
            if (MemoDict.getTouchAction() == 13 && t2.getSelectedIndex() >= 0) {
                MemoDict.setTouchAction(11);
            }

            // 先转为选中状态再提交
            if (MemoDict.getTouchAction() == 10) {
                MemoDict.setTouchAction(11);
                t2.setSelectedIndex(MemoDict.getPressIndex());

                // Settings tables of type 61 are not marked dirty here.
                if (t2.type != 61) {
                    markDirty();
                }

                // 睡眠一下让目标的修改生效
                try {
                    // This gives the selection change 100 ms before it is committed. An
                    // interruption is only logged.
                    Thread.sleep(100L);
                } catch (Exception e) {
                    MemoDict.log("prs", e);
                }
            }

            if (MemoDict.getTouchAction() == 11) {
                t2.confirmSelection();

                // 对于设置列表, 执行相应切换动作
                if (t2.type == 61) {
                    // The index is read before applyColumnChoice so the rebuilt settings table
                    // keeps the same row.
                    int index = t2.getSelectedIndex();
                    // When the choice changes something, the settings table is rebuilt and the
                    // release ends here.
                    if (memoDict.applyColumnChoice() != 0) {
                        MemoDict.currentTable = memoDict.createTable(61, index);
                        markDirty();
                        MemoDict.setTouchAction(0);
                        return;
                    }
                }
            }

            // For action 20 the key was already entered by processKey on press. The release passes
            // on the same key that was recorded then.
            if (MemoDict.getTouchAction() == 20) {
                // 动态键盘按键被释放
                handleKey2(MemoDict.getPressedKey());
            } else if (MemoDict.getTouchAction() != 1 && MemoDict.getTouchAction() != 9) {
                if (MemoDict.getTouchAction() == 5) {
                    if (MemoDict.getPressIndex() >= 0) {
                        MemoDict.setTouchAction(0);

                        // 尝试查单词
                        lookUpAt(t2, MemoDict.getPressIndex(), MemoDict.getPressX(), MemoDict.getPressY());
                        return;
                    }

                    processKeyAction();
                } else if (MemoDict.getTouchAction() == 11 && MemoDict.getPressIndex() >= 0) {
                    boolean isSet = false;
                    int pressed = MemoDict.getPressIndex();
                    int n = t2.getItemType(pressed) & 0xff;

                    if (t2 == MemoDict.getSearchTable() || t2 == MemoDict.getMainTable()
                            || t2 == MemoDict.getLessonTable() || t2 == MemoDict.getCategoryTable()) {
                        // 取得当前项
                        int c = -1;
                        // An index outside the items leaves c at -1, which matches none of the id
                        // checks below.
                        if (pressed >= 0 && pressed < t2.items.size()) {
                            c = t2.getItemId(pressed);
                        }
                        if (n == 1 && c == 0 && t2 == MemoDict.getMainTable()
                                && (MemoDict.viewMode == 1 && !MemoDict.isSearchInputActive()
                                        || MemoDict.viewMode == 2 || MemoDict.viewMode == 3
                                        || MemoDict.viewMode == 4)) {
                            // Tapping the header opens the level popup, or closes it if it is
                            // already open. The popup is inset by one margin from the left, right
                            // and top of the content area.
                            if (MemoDict.getPopupTable() == null) {
                                int index;
                                // In search view the word comes from the search list unless the
                                // current book's kind is 'J'. A negative index means there is no
                                // word, and the release stops here.
                                if (MemoDict.viewMode == 1 && MemoDict.getCurrentBook().kind != 'J') {
                                    index = MemoDict.getSearchWordIndex();
                                } else {
                                    index = memoDict.getCurrentWordIndex();
                                }
                                if (index < 0) {
                                    return;
                                }
                                // The low three bits of the word flags hold the level shown as
                                // checked in the popup.
                                int type = MemoDict.wordFlags[index] & 7;

                                // 弹出熟悉程度选择列表
                                MemoDict.setPopupTable(new TableContext("\u6807\u8bb0\u719f\u6089\u7a0b\u5ea6",
                                        MemoDict.getListFont(), MemoDict.contentX + MemoDict.getMargin(),
                                        MemoDict.contentY - 2 + MemoDict.getMargin(),
                                        MemoDict.contentWidth - (MemoDict.getMargin() << 1),
                                        MemoDict.contentHeight - MemoDict.getMargin(), MemoDict.getMargin(),
                                        MemoDict.getItemHeight(), 2, 1));
                                MemoDict.getPopupTable().setItems(MemoDict.getLevelLabels(memoDict),
                                        MemoDict.getLevelValues());
                                MemoDict.getPopupTable().setImages(MemoDict.getCheckImage(),
                                        MemoDict.getUncheckImage());
                                MemoDict.getPopupTable().layout();
                                MemoDict.getPopupTable().setCheckedIndex(type);
                            } else {
                                MemoDict.setPopupTable((TableContext) null);
                            }
                            markDirty();
                            isSet = true;
                        } else if (n == 21 && c == 0 && t2 == MemoDict.getMainTable()
                                && (MemoDict.viewMode == 1 && !MemoDict.isSearchInputActive()
                                        || MemoDict.viewMode == 2 || MemoDict.viewMode == 3
                                        || MemoDict.viewMode == 4)) {
                            MemoDict.setReload(true);
                            updatePlayback();
                            isSet = true;
                        } else if (n == 9 && c > 0 && c <= 4) {
                            // 检查合法性
                            if (MemoDict.viewMode == 1 || MemoDict.viewMode == 2 || MemoDict.viewMode == 3
                                    || MemoDict.viewMode == 4 && MemoDict.getFilterType() == 2
                                    && ((FilterItem) MemoDict.getFilters().elementAt(MemoDict.getFilterIndex()))
                                            .count > 0) {
                                // Ids 1 to 4 reload playback only in a view that has entries to
                                // play. Either way the selection goes back to the first item.
                                MemoDict.setReload(true);
                                updatePlayback();
                            }
                            t2.setSelectedIndex(0);
                            markDirty();
                            isSet = true;
                        } else if (n == 9 && c >= 5 && c <= 8) {
                            // 切换风格
                            t2.setSelectedIndex(0);
                            // Ids 5 to 8 close an open popup first. The style only toggles when no
                            // popup is shown.
                            if (MemoDict.getPopupTable() != null) {
                                MemoDict.setPopupTable((TableContext) null);
                                markDirty();
                            } else {
                                MemoDict.toggleStyle();
                            }
                            isSet = true;
                        }
                    }

                    if (n == 3 || n == 4) {
                        markDirty();
                        isSet = true;
                    }

                    // Tables of type 14 always go through processKeyAction, whatever was handled
                    // above.
                    if (t2.type == 14) {
                        isSet = false;
                    }

                    if (!isSet) {
                        t2.setSelectedIndex(MemoDict.getPressIndex());
                        processKeyAction();
                    }
                } else if (MemoDict.getTouchAction() == 4) {
                    boolean isSet = false;

                    // 如果是在详细信息中, 检查是否在图片翻页
                    if (MemoDict.getDetailView() != null && t2 != null) {
                        // Image paging uses a single margin, half the swipe threshold. It only
                        // applies while listening on a type 23 table with images. A press and
                        // release both away from the left edge show the previous image.
                        if (MemoDict.getPressX() - MemoDict.getLeftBound() > MemoDict.getMargin()
                                && x - MemoDict.getLeftBound() > MemoDict.getMargin()) {
                            // 检查是否当前为听
                            if (MemoDict.getDetailView().hasImages && MemoDict.isListening() && t2.type == 23) {
                                memoDict.showPreviousImage();
                                memoDict.restartAudio();
                                isSet = true;
                            }
                        } else if (MemoDict.getRightBound() - MemoDict.getPressX() > MemoDict.getMargin()
                                && MemoDict.getRightBound() - x > MemoDict.getMargin()
                                && MemoDict.getDetailView().hasImages && MemoDict.isListening() && t2.type == 23) {
                            memoDict.showNextImage();
                            memoDict.restartAudio();
                            isSet = true;
                        }
                    }
                    if (!isSet) {
                        // Otherwise a swipe right of at least one margin calls handleSelect(1) and
                        // a swipe left calls moveSelection(1). Shorter moves do nothing.
                        if (x - MemoDict.getPressX() >= MemoDict.getMargin()) {
                            handleSelect(1);
                            markDirty();
                            if (MemoDict.getDetailView() != null && t2 != null && MemoDict.getDetailView().hasImages
                                    && MemoDict.isListening() && t2.type == 23) {
                                memoDict.restartAudio();
                            }
                        } else if (x - MemoDict.getPressX() <= -MemoDict.getMargin()) {
                            moveSelection(1);
                            markDirty();
                            if (MemoDict.getDetailView() != null && t2 != null && MemoDict.getDetailView().hasImages
                                    && MemoDict.isListening() && t2.type == 23) {
                                memoDict.restartAudio();
                            }
                        }
                    }
                } else if (MemoDict.getTouchAction() == 6 && MemoDict.getDetailView() != null && t2 != null
                        && MemoDict.getDetailView().hasImages && MemoDict.isListening() && t2.type == 23) {
                    memoDict.restartAudio();
                }
            } else {
                if (MemoDict.viewMode == 1 && MemoDict.getPopupTable() == null) {
                    MemoDict.getMenuTable();
                }
                // 如果已经脱离了列表范围则取消选中
                if ((t2 == MemoDict.getPopupTable() || t2 == MemoDict.getMenuTable())
                        && (x < t2.x || x > t2.x + t2.width || y < t2.y || y > t2.y + t2.height)) {
                    // These bounds are inclusive, so a release on the right or bottom edge keeps
                    // the selection.
                    t2.setSelectedIndex(-1);
                }
                processKeyAction();
            }
        }

        MemoDict.setTouchAction(0);

        // The idle timer restarts only on the main table with no menu shown.
        if (MemoDict.isIdleTimerOn() && !MemoDict.isMenuShown() && MemoDict.currentTable == MemoDict.getMainTable()) {
            memoDict.startIdleTimer();
        }
    }
}
