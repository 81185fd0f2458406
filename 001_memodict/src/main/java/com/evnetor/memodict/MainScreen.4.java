package com.evnetor.memodict;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class MainScreen extends Canvas implements Runnable {

    private final MemoDict memoDict;
    boolean dirty;
    private int cursor;
    private long lastEventTime;
    int dirtyBottom;
    int width, height, dragStartY;

    /**
     * Handles the select key. A popup list takes priority, then an open menu, then the selected
     * row of the current table, and each branch returns after one action. Any exception is logged
     * under "pfe" and swallowed, so a failing step can leave earlier state changes in place.
     */
    private void processKeyAction() {
        try {
            if (MemoDict.popupList() != null) {//弹出列表的选择
                int sel = MemoDict.popupList().selectedIndex();
                if (sel >= 0) {
                    if (MemoDict.popupList().tableType == 1) {
                        // Popup item ids are 1-based, and book indices are 0-based.
                        int index = MemoDict.popupList().itemId(sel) - 1;
                        // Books are switched only in view modes 2, 3 and 4, or in mode 1 when not
                        // in card mode.
                        if (MemoDict.viewMode == 2 || MemoDict.viewMode == 3 || MemoDict.viewMode == 4
                                || MemoDict.viewMode == 1 && !MemoDict.isCardMode()) {
                            int oldIndex = memoDict.currentBookIndex();
                            memoDict.switchBook(oldIndex, index);
                            // View style 0 with the panel closed redisplays through handleKey(3).
                            // Every other case closes the panel in modes 2-4 and rebuilds the
                            // screen.
                            if ((MemoDict.viewMode == 2 && MemoDict.libraryViewStyle() == 0
                                    || MemoDict.viewMode == 3 && MemoDict.reviewViewStyle() == 0
                                    || MemoDict.viewMode == 4 && MemoDict.notebookViewStyle() == 0)
                                    && !MemoDict.isPanelOpen()) {
                                handleKey(3);
                            } else {
                                if ((MemoDict.viewMode == 2 || MemoDict.viewMode == 3 || MemoDict.viewMode == 4)
                                        && MemoDict.isPanelOpen()) {
                                    MemoDict.setPanelOpen(false);
                                }
                                MemoDict.currentTable = buildScreen();
                            }
                            if (MemoDict.isCourseOpen()) {
                                navigate(0);
                            }
                        }
                    } else if (MemoDict.popupList().tableType == 2) {//将单词添加到单词本
                        String word;
                        // The word to add comes from the source of the current view. It falls back
                        // to the user book.
                        if (MemoDict.viewMode == 1) {
                            word = MemoDict.currentBook().word;
                        } else if (MemoDict.viewMode == 2 && MemoDict.wordLibrary.dictionary != null) {
                            word = MemoDict.libraryEntry.word;
                        } else if (MemoDict.viewMode == 4 && MemoDict.notebookPage() == 2) {
                            word = MemoDict.libraryEntry.word;
                        } else {
                            word = MemoDict.userBook.word;
                        }
                        // A non-zero result means the word is already in the chosen book. The
                        // popup is cleared here because this early return skips the common
                        // clearing below.
                        if (memoDict.addToBook(sel, word, true) != 0) {
                            MemoDict.setPopupList((UITable) null);
                            MemoDict.showMessage("添加的单词本中已有 " + word);
                            return;
                        }
                        // The category index only moves when neither the current nor the previous
                        // view mode is 4. The selection is always updated.
                        if (MemoDict.viewMode != 4 && MemoDict.previousViewMode() != 4) {
                            MemoDict.setCategoryIndex(sel);
                        }
                        MemoDict.setCategorySelection(sel);
                    } else if (MemoDict.popupList().tableType == 3) {
                        // Only item id 21 on the exit screen saves and exits. Any other choice
                        // just closes the popup.
                        if (MemoDict.popupList().itemId(sel) == 21
                                && MemoDict.currentTable == MemoDict.exitScreen()) {
                            // Data is saved before the search is released, and the return code
                            // picks the message. Only code 0 exits: exitState is set, then
                            // destroyApp, then notifyDestroyed.
                            int code = memoDict.saveAll();
                            memoDict.releaseSearch();
                            switch (code) {
                                case -1:
                                    MemoDict.setPopupList((UITable) null);
                                    MemoDict.showMessage("退出保存数据时不能打开数据库!");
                                    return;
                                case 0:
                                    memoDict.exitState = 0;
                                    memoDict.destroyApp(false);
                                    memoDict.notifyDestroyed();
                                    return;
                                case 1:
                                    MemoDict.setPopupList((UITable) null);
                                    MemoDict.showMessage("退出保存数据时不能添加记录!");
                                    return;
                                case 2:
                                    MemoDict.setPopupList((UITable) null);
                                    MemoDict.showMessage("退出保存数据时不能设置记录!");
                                    return;
                                case 3:
                                    MemoDict.setPopupList((UITable) null);
                                    MemoDict.showMessage("退出保存数据时内存不够！");
                                    // Asks for a collection after reporting the out-of-memory save
                                    // so the user can retry.
                                    System.gc();
                                    return;
                                // An unknown code returns with the popup still set and without
                                // marking the screen dirty.
                                default:
                                    return;
                            }
                        }
                    } else if (MemoDict.popupList().tableType == 4) {
                        // Row 0 opens the path selected in the file list, and any other row starts
                        // SuspendViewTask. Both run on new threads, so this handler returns at
                        // once.
                        if (sel == 0) {
                            String path = MemoDict.fileList().itemText(MemoDict.fileList().selectedIndex());
                            new Thread(new OpenPathTask(this, path)).start();
                        } else {
                            new Thread(new SuspendViewTask(this)).start();
                        }
                    }
                }
                // Every popup branch that does not return early ends here: the popup is dropped
                // and a redraw requested.
                MemoDict.setPopupList((UITable) null);
                markDirty();
                return;
            }
            if (MemoDict.isMenuOpen()) {//菜单的选择
                int sel = MemoDict.menuList().selectedIndex();
                // The menu is closed before any action runs, so every path below already sees it
                // closed. A negative selection means nothing was chosen, and only a redraw
                // happens.
                MemoDict.setMenuOpen(false);
                if (sel < 0) {
                    markDirty();
                    return;
                }
                if (MemoDict.viewMode != 0) {
                    if (MemoDict.viewMode == 1) {
                        if (MemoDict.currentTable == MemoDict.bookList()) {
                            switch (MemoDict.menuList().itemId(sel)) {
                                case 1:
                                    memoDict.openBook();
                                    return;
                                case 2:
                                    MemoDict.setAction(2);
                                    MemoDict.openBrowser(memoDict, MemoDict.browsePath);
                                    new Thread(new SendTextTask(this)).start();
                                    return;
                                case 3: {
                                    // Removes the selected book. A book whose path is empty counts
                                    // as the default and is refused with a message.
                                    int bookIndex = MemoDict.bookList().selectedIndex();
                                    if (MemoDict.books().size() > 0) {
                                        if (((TempBook) MemoDict.books().elementAt(bookIndex)).path.length() == 0) {
                                            MemoDict.showMessage("请不要删除默认词典");
                                        } else {
                                            MemoDict.books().removeElementAt(bookIndex);
                                            // Keeps the same index when a following book slid into
                                            // it, otherwise moves to the new last book.
                                            if (bookIndex < MemoDict.books().size()) {
                                                MemoDict.setBookIndex(bookIndex);
                                            } else {
                                                MemoDict.setBookIndex(MemoDict.books().size() - 1);
                                            }
                                            MemoDict.saveSettings();
                                            MemoDict.currentTable = MemoDict.bookList();
                                            //调整历史记录
                                            for (int i = 0; i < MemoDict.history().size(); i++) {
                                                HistoryEntry entry = (HistoryEntry) MemoDict.history().elementAt(i);
                                                if (entry.bookIndex > 0) {
                                                    if (entry.bookIndex > bookIndex) {
                                                        entry.bookIndex--;
                                                    } else if (entry.bookIndex == bookIndex) {
                                                        entry.bookIndex = 0;
                                                        entry.wordIndex = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    markDirty();
                                    return;
                                }
                                default:
                                    return;
                            }
                        }
                        switch (MemoDict.menuList().itemId(sel)) {
                            case 1:
                                MemoDict.pronounceRequested = true;
                                MemoDict.setInputBuffer(new StringBuffer());
                                MemoDict.currentTable = MemoDict.wordInputScreen();
                                markDirty();
                                return;
                            case 2:
                                MemoDict.pronounceRequested = true;
                                MemoDict.setInputBuffer(new StringBuffer());
                                MemoDict.currentTable = MemoDict.batchInputScreen();
                                markDirty();
                                return;
                            case 3:
                                MemoDict.currentTable = MemoDict.createTable(13);
                                markDirty();
                                return;
                            case 4:
                                MemoDict.saveSettings();
                                MemoDict.currentTable = MemoDict.bookList();
                                markDirty();
                                return;
                            default:
                                return;
                        }
                    }
                    if (MemoDict.viewMode == 2) {
                        switch (MemoDict.menuList().itemId(sel)) {
                            case 1:
                                MemoDict.currentTable = memoDict.libraryScreen();
                                break;
                            case 2:
                                if (MemoDict.libraryType > 0) {
                                    MemoDict.currentTable = MemoDict.createTable(32);
                                }
                                markDirty();
                                return;
                            case 3:
                                MemoDict.currentTable = MemoDict.homeScreen();
                                break;
                            case 4:
                                if (MemoDict.libraryType > 0) {
                                    MemoDict.wordLibrary.resetOrder();
                                    MemoDict.currentTable = MemoDict.createTable(34);
                                }
                                break;
                            default:
                                return;
                        }
                        markDirty();
                        return;
                    }
                    if (MemoDict.viewMode == 3) {
                        switch (MemoDict.menuList().itemId(sel)) {
                            case 1:
                                memoDict.prepareReview();
                                MemoDict.currentTable = MemoDict.reviewScreen();
                                markDirty();
                                return;
                            case 2:
                                MemoDict.currentTable = MemoDict.homeScreen();
                                markDirty();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (MemoDict.viewMode == 4) {
                        if (MemoDict.notebookPage() == 1) {//类别列表
                            // The category index is taken from the table selection before any menu
                            // action uses it.
                            MemoDict.setCategoryIndex(MemoDict.currentTable.selectedIndex());
                            switch (MemoDict.menuList().itemId(sel)) {
                                case 1:
                                    MemoDict.openEditor('I', "增加类别", "");
                                    return;
                                case 2:
                                    if (MemoDict.categories().size() > 0) {
                                        MemoDict.openEditor('E', "修改类别名称",
                                                ((Section) MemoDict.categories().elementAt(MemoDict.categoryIndex())).name);
                                        return;
                                    }
                                    break;
                                case 3: {
                                    if (MemoDict.categories().size() > 0) {
                                        // After removing the category, the index steps back only
                                        // when it now points past the end.
                                        MemoDict.categories().removeElementAt(MemoDict.categoryIndex());
                                        if (MemoDict.categoryIndex() >= MemoDict.categories().size()) {
                                            MemoDict.decrementCategoryIndex();
                                        }
                                    }
                                    MemoDict.setCategorySelection(MemoDict.categoryIndex());
                                    MemoDict.currentTable = MemoDict.categoryScreen();
                                    markDirty();
                                    return;
                                }
                                case 4: {
                                    // Swaps the selected category with the one above it and moves
                                    // the index with it. Example: index 2 swaps elements 2 and 1
                                    // and becomes 1, so the selection follows the moved category.
                                    if (MemoDict.categories().size() > 0 && MemoDict.categoryIndex() > 0) {
                                        Section section = (Section) MemoDict.categories().elementAt(MemoDict.categoryIndex());
                                        MemoDict.categories().setElementAt(
                                                (Section) MemoDict.categories().elementAt(MemoDict.categoryIndex() - 1),
                                                MemoDict.categoryIndex());
                                        MemoDict.categories().setElementAt(section, MemoDict.categoryIndex() - 1);
                                        MemoDict.decrementCategoryIndex();
                                    }
                                    MemoDict.setCategorySelection(MemoDict.categoryIndex());
                                    MemoDict.currentTable = MemoDict.categoryScreen();
                                    markDirty();
                                    return;
                                }
                                case 5: {
                                    // Swaps the selected category with the one below it. This only
                                    // happens when a next category exists.
                                    if (MemoDict.categories().size() > 0
                                            && MemoDict.categoryIndex() + 1 < MemoDict.categories().size()) {
                                        Section section = (Section) MemoDict.categories().elementAt(MemoDict.categoryIndex());
                                        MemoDict.categories().setElementAt(
                                                (Section) MemoDict.categories().elementAt(MemoDict.categoryIndex() + 1),
                                                MemoDict.categoryIndex());
                                        MemoDict.categories().setElementAt(section, MemoDict.categoryIndex() + 1);
                                        MemoDict.incrementCategoryIndex();
                                    }
                                    MemoDict.setCategorySelection(MemoDict.categoryIndex());
                                    MemoDict.currentTable = MemoDict.categoryScreen();
                                    markDirty();
                                    return;
                                }
                                case 6:
                                    MemoDict.setAction(4);
                                    new Thread(new CategoryFileTask(this)).start();
                                    return;
                                case 7:
                                    // The section file task only runs for a category index inside
                                    // the list.
                                    if (MemoDict.categoryIndex() < MemoDict.categories().size()) {
                                        new Thread(new SectionFileTask(this)).start();
                                        return;
                                    }
                                    markDirty();
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        //类别中的单词
                        Section section = (Section) MemoDict.categories().elementAt(MemoDict.categoryIndex());
                        Vector entries = section.entries;
                        switch (MemoDict.menuList().itemId(sel)) {
                            case 1:
                                MemoDict.openEditor('I', "增加单词", "");
                                return;
                            case 2:
                                if (section.index > 0) {
                                    MemoDict.openEditor('E', "编辑单词", (String) section.entries.elementAt(section.total));
                                    return;
                                }
                                markDirty();
                                return;
                            case 3: {
                                // Removes the current entry and shrinks the count. If the position
                                // is now at or past the end, it is clamped to the last entry, or
                                // to 0 when the list is empty. Example: 3 entries at position 2
                                // become 2 entries at position 1.
                                if (section.index > 0) {
                                    entries.removeElementAt(section.total);
                                    section.index--;
                                    if (section.total >= section.index) {
                                        if (section.index != 0) {
                                            section.total = section.index - 1;
                                        } else {
                                            section.total = 0;
                                        }
                                    }
                                    // Words remain and the view is not list style, so handleKey(0)
                                    // shows the current word and the panel is reopened. Otherwise
                                    // the screen is rebuilt below.
                                    if (section.index > 0 && MemoDict.notebookViewStyle() != 4) {
                                        handleKey(0);
                                        MemoDict.setPanelOpen(true);
                                        return;
                                    }
                                }
                                MemoDict.setPanelOpen(true);
                                if (MemoDict.notebookViewStyle() == 4) {
                                    MemoDict.currentTable = MemoDict.wordListScreen(memoDict);
                                } else {
                                    MemoDict.currentTable = MemoDict.mainScreen.buildScreen();
                                }
                                markDirty();
                                return;
                            }
                            case 4:
                                // Swaps the current word with the previous one, and the position
                                // follows the moved word. This needs a non-empty list and a
                                // position above 0.
                                if (section.index > 0 && section.total > 0) {
                                    String word = (String) entries.elementAt(section.total);
                                    entries.setElementAt((String) entries.elementAt(section.total - 1), section.total);
                                    entries.setElementAt(word, section.total - 1);
                                    section.total--;
                                }
                                if (MemoDict.notebookViewStyle() == 4) {
                                    MemoDict.setPanelOpen(true);
                                    MemoDict.currentTable = MemoDict.wordListScreen(memoDict);
                                }
                                markDirty();
                                return;
                            case 5:
                                // Swaps the current word with the next one, and the position
                                // follows it. This needs a following entry.
                                if (section.index > 0 && section.total + 1 < section.index) {
                                    String word = (String) entries.elementAt(section.total);
                                    entries.setElementAt((String) entries.elementAt(section.total + 1), section.total);
                                    entries.setElementAt(word, section.total + 1);
                                    section.total++;
                                }
                                if (MemoDict.notebookViewStyle() == 4) {
                                    MemoDict.setPanelOpen(true);
                                    MemoDict.currentTable = MemoDict.wordListScreen(memoDict);
                                }
                                markDirty();
                                return;
                            case 6:
                                MemoDict.currentTable = MemoDict.homeScreen();
                                markDirty();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (MemoDict.viewMode == 5) {
                        // Pending edits on the settings page are applied before another settings
                        // page is built.
                        if (MemoDict.settingsScreen() != null) {
                            memoDict.applySettings();
                        }
                        MemoDict.currentTable = memoDict.buildSettings(MemoDict.menuList().itemId(sel), -1);
                        markDirty();
                        return;
                    }
                    if (MemoDict.viewMode == 6) {
                        // Leaving table 73 while not locked stores rows 1 and 5, trimmed, as the
                        // profile name and code.
                        if (MemoDict.currentTable.tableType == 73 && !MemoDict.isLocked()) {
                            MemoDict.profileName = MemoDict.currentTable.itemText(1).trim();
                            MemoDict.setProfileCode(MemoDict.currentTable.itemText(5).trim());
                        }
                        MemoDict.currentTable = MemoDict.createTable(MemoDict.menuList().itemId(sel));
                        markDirty();
                        return;
                    }
                    if (MemoDict.viewMode == 7) {
                        if (MemoDict.currentTable == MemoDict.courseTree()) {
                            switch (MemoDict.menuList().itemId(sel)) {
                                case 1:
                                    if (MemoDict.courseItems().size() > 0) {
                                        memoDict.openCourse(true);
                                    }
                                    markDirty();
                                    return;
                                case 2:
                                    MemoDict.setAction(7);
                                    MemoDict.openBrowser(memoDict, MemoDict.browsePath);
                                    new Thread(new ImportCourseTask(this)).start();
                                    return;
                                // Deletes the selected course item. A folder (path ending in "/")
                                // also loses every following item with a greater level. A ".."
                                // item is only deleted when its level is 0 or 1.
                                case 3: {//删除课件及其子项
                                    int index;
                                    if (MemoDict.courseItems().size() > 0
                                            && (index = MemoDict.courseTree().selectedIndex()) >= 0) {
                                        int itemIndex = MemoDict.courseTree().itemId(index);
                                        TreeItem item = (TreeItem) MemoDict.courseItems().elementAt(itemIndex);
                                        byte level = item.level;
                                        if (level <= 1 || item.name.compareTo("..") != 0) {
                                            if (item.path.endsWith("/")) {
                                                byte itemLevel = item.level;
                                                MemoDict.courseItems().removeElementAt(itemIndex);
                                                // Index stays at itemIndex because each removal
                                                // shifts the next item into that slot.
                                                while (itemIndex < MemoDict.courseItems().size()
                                                        && ((TreeItem) MemoDict.courseItems().elementAt(itemIndex)).level > itemLevel) {
                                                    MemoDict.courseItems().removeElementAt(itemIndex);
                                                }
                                            } else {
                                                MemoDict.courseItems().removeElementAt(itemIndex);
                                            }
                                        }
                                        // If the item now at this index is not at the deleted
                                        // level, or the list ended, the selection steps back one.
                                        if (itemIndex < MemoDict.courseItems().size()) {
                                            if (level != ((TreeItem) MemoDict.courseItems().elementAt(itemIndex)).level) {
                                                itemIndex--;
                                            }
                                        } else {
                                            itemIndex--;
                                        }
                                        int i = 0;
                                        // Walks back to the nearest item at or above the deleted
                                        // level. Example: levels [0,1,2,2,1] and deleting the
                                        // folder at 1 leaves [0,1], and the selection lands on
                                        // index 1. If nothing is found, i stays 0.
                                        for (int i1 = itemIndex; i1 >= 0; i1--) {
                                            if (((TreeItem) MemoDict.courseItems().elementAt(i1)).level <= level) {
                                                i = i1;
                                                break;
                                            }
                                        }
                                        // An emptied list keeps its old selection untouched.
                                        if (MemoDict.courseItems().size() != 0) {
                                            if (i < MemoDict.courseItems().size()) {
                                                MemoDict.setCourseSelection(i);
                                            } else {
                                                MemoDict.setCourseSelection(MemoDict.courseItems().size() - 1);
                                            }
                                        }
                                        MemoDict.currentTable = MemoDict.courseTreeScreen();
                                    }
                                    markDirty();
                                    return;
                                }
                                // Sorts the focused item's siblings and moves each one together
                                // with its subtree. The tree is a flat list where the items after
                                // a node with a greater level are its descendants.
                                case 4://同级课件排序
                                    if (MemoDict.courseItems().size() > 0) {
                                        int focus = MemoDict.courseTree().focusedIndex();
                                        int itemIndex = MemoDict.courseTree().itemId(focus);
                                        byte level = ((TreeItem) MemoDict.courseItems().elementAt(itemIndex)).level;
                                        int first = itemIndex;
                                        TreeItem item;
                                        // Scans back while the level stays at or above the focused
                                        // level, so it stops at the parent. The earliest item at
                                        // the same level becomes the start of the sibling block.
                                        for (int i1 = itemIndex; i1 >= 0
                                                && (item = (TreeItem) MemoDict.courseItems().elementAt(i1)).level >= level; i1--) {
                                            if (item.level == level) {
                                                first = i1;
                                            }
                                        }
                                        // A leading ".." entry is kept out of the sort so it stays
                                        // at the top of the block.
                                        if (((TreeItem) MemoDict.courseItems().elementAt(first)).name.compareTo("..") == 0) {
                                            first++;
                                        }
                                        int last = itemIndex;
                                        // Scans forward to the last sibling at this level,
                                        // stopping at the first item with a lower level.
                                        for (int i2 = itemIndex; i2 < MemoDict.courseItems().size()
                                                && (item = (TreeItem) MemoDict.courseItems().elementAt(i2)).level >= level; i2++) {
                                            if (item.level == level) {
                                                last = i2;
                                            }
                                        }
                                        Vector names = new Vector();
                                        Vector positions = new Vector();
                                        for (int i2 = first; i2 <= last; i2++) {
                                            TreeItem sibling;
                                            if ((sibling = (TreeItem) MemoDict.courseItems().elementAt(i2)).level == level) {
                                                String path;
                                                // Folders get the key "/"+path and files "~"+path.
                                                // '/' has a lower character code than '~', so a
                                                // plain string ordering puts folders before files.
                                                if ((path = sibling.path).endsWith("/")) {
                                                    names.addElement("/" + path);
                                                } else {
                                                    names.addElement("~" + path);
                                                }
                                                positions.addElement(new Integer(i2));
                                            }
                                        }
                                        // The loop below expects positions to stay in step with
                                        // names, so position i must still belong to names[i] after
                                        // sorting.
                                        MemoDict.sortEntries(names, positions);
                                        Vector sorted = new Vector();
                                        for (int i2 = 0; i2 < names.size(); i2++) {
                                            int pos = ((Integer) positions.elementAt(i2)).intValue();
                                            TreeItem sibling = (TreeItem) MemoDict.courseItems().elementAt(pos);
                                            sorted.addElement(sibling);
                                            byte siblingLevel = sibling.level;
                                            // Copies the sibling and then every following item
                                            // with a greater level, which is its whole subtree.
                                            pos++;
                                            TreeItem child;
                                            for (; pos < MemoDict.courseItems().size()
                                                    && (child = (TreeItem) MemoDict.courseItems().elementAt(pos)).level > siblingLevel; pos++) {
                                                sorted.addElement(child);
                                            }
                                        }
                                        // Removes exactly as many items as were collected,
                                        // starting at first. The block from the first sibling to
                                        // the end of the last sibling's subtree is contiguous, so
                                        // the reinsertion below puts it back in place. Example:
                                        // with siblings B(2 children) and A(1 child) at first=3,
                                        // items 3..7 are removed and reinserted as A, child, B,
                                        // child, child.
                                        for (int i2 = 0; i2 < sorted.size(); i2++) {
                                            MemoDict.courseItems().removeElementAt(first);
                                        }
                                        int insertAt = first;
                                        for (int i3 = 0; i3 < sorted.size(); i3++) {
                                            TreeItem moved = (TreeItem) sorted.elementAt(i3);
                                            MemoDict.courseItems().insertElementAt(moved, insertAt);
                                            insertAt++;
                                        }
                                        for (int i3 = 0; i3 < MemoDict.courseItems().size(); i3++) {
                                            MemoDict.courseItems().elementAt(i3);
                                        }
                                        MemoDict.setCourseSelection(first);
                                        MemoDict.currentTable = MemoDict.courseTreeScreen();
                                    }
                                    markDirty();
                                    return;
                                case 5:
                                    MemoDict.currentTable = MemoDict.courseHome();
                                    markDirty();
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (MemoDict.currentTable == MemoDict.textView()) {//当前课文视图
                            switch (MemoDict.menuList().itemId(sel)) {
                                case 1:
                                    // A playing word course (state 1) is paused and set to state
                                    // 3. The lesson and mark actions below resume play when they
                                    // find state 3.
                                    if (MemoDict.isWordCourse() && MemoDict.player().state == 1) {
                                        memoDict.pauseAudio();
                                        MemoDict.player().state = 3;
                                    }
                                    MemoDict.setTextMode(2);
                                    MemoDict.currentTable = MemoDict.textScreen();
                                    markDirty();
                                    return;
                                case 2:
                                    memoDict.playAudio();
                                    markDirty();
                                    return;
                                case 3:
                                    memoDict.pauseAudio();
                                    markDirty();
                                    return;
                                case 5:
                                    memoDict.openSearch();
                                    return;
                                case 6:
                                    markDirty();
                                    if (MemoDict.isWordCourse()) {
                                        memoDict.previousLesson();
                                    }
                                    if (MemoDict.viewMode == 7 && MemoDict.isWordCourse() && MemoDict.player().state == 3) {
                                        memoDict.playAudio();
                                        return;
                                    }
                                    break;
                                case 7:
                                    markDirty();
                                    if (MemoDict.isWordCourse()) {
                                        memoDict.nextLesson();
                                        markDirty();
                                    }
                                    if (MemoDict.viewMode == 7 && MemoDict.isWordCourse() && MemoDict.player().state == 3) {
                                        memoDict.playAudio();
                                        return;
                                    }
                                    break;
                                case 8:
                                    // With repeat marking on, the first mark takes the current
                                    // time and the position jumps to the second mark. Otherwise
                                    // the first mark is only toggled.
                                    if (MemoDict.isRepeatEnabled() && MemoDict.course().marking) {
                                        int time = MemoDict.currentTime();
                                        MemoDict.course().firstMark = time;
                                        MemoDict.course().position = MemoDict.course().secondMark;
                                        MemoDict.course().firstMarked = true;
                                        MemoDict.course().secondMarked = false;
                                    } else {
                                        MemoDict.course().firstMarked = !MemoDict.course().firstMarked;
                                    }
                                    MemoDict.currentTable = memoDict.playerScreen();
                                    markDirty();
                                    if (MemoDict.viewMode == 7 && MemoDict.isWordCourse() && MemoDict.player().state == 3) {
                                        memoDict.playAudio();
                                        return;
                                    }
                                    break;
                                case 9: {
                                    Course course;
                                    boolean marked;
                                    // With repeat marking on, the second mark takes the current
                                    // time, the position jumps to the first mark, and the first
                                    // mark is cleared.
                                    if (MemoDict.isRepeatEnabled() && MemoDict.course().marking) {
                                        int time = MemoDict.currentTime();
                                        MemoDict.course().secondMark = time;
                                        MemoDict.course().position = MemoDict.course().firstMark;
                                        MemoDict.course().firstMarked = false;
                                        course = MemoDict.course();
                                        marked = true;
                                    } else {
                                        course = MemoDict.course();
                                        marked = !MemoDict.course().secondMarked;
                                    }
                                    course.secondMarked = marked;
                                    MemoDict.currentTable = memoDict.playerScreen();
                                    markDirty();
                                    if (MemoDict.viewMode == 7 && MemoDict.isWordCourse() && MemoDict.player().state == 3) {
                                        memoDict.playAudio();
                                        return;
                                    }
                                    break;
                                }
                                case 10:
                                    MemoDict.currentTable = MemoDict.searchScreen("");
                                    markDirty();
                                    return;
                                // Bookmarks stay sorted by ascending time. An equal time replaces
                                // that bookmark's title instead of adding a duplicate.
                                case 11: {//添加书签，按时间顺序插入
                                    int time = MemoDict.currentTime();
                                    MemoDict.course().seek(time);
                                    String note = "";
                                    // The title note is built from the first mark's note followed
                                    // by the second mark's note, each only when that mark is set
                                    // and its note is not null.
                                    if (MemoDict.course().firstMarked && MemoDict.course().firstNote != null) {
                                        note = MemoDict.course().firstNote;
                                    }
                                    if (MemoDict.course().secondMarked && MemoDict.course().secondNote != null) {
                                        note = note + MemoDict.course().secondNote;
                                    }
                                    String title = MemoDict.bookmarkTitle(memoDict, note, "");
                                    // i ends as -1 to append, -2 when a bookmark was replaced, or
                                    // the index to insert before. Example: positions [10,30] give
                                    // insert at 1 for time 20, a replace for 30 and an append for
                                    // 40.
                                    int i = -1;
                                    for (int i1 = 0; i1 < MemoDict.bookmarks.size(); i1++) {
                                        Bookmark bookmark = (Bookmark) MemoDict.bookmarks.elementAt(i1);
                                        if (time < bookmark.position) {
                                            i = i1;
                                            break;
                                        }
                                        if (time == bookmark.position) {
                                            i = -2;
                                            MemoDict.bookmarks.setElementAt(new Bookmark(time, title), i1);
                                            break;
                                        }
                                    }
                                    if (i == -1) {
                                        MemoDict.bookmarks.addElement(new Bookmark(time, title));
                                    } else if (i >= 0) {
                                        MemoDict.bookmarks.insertElementAt(new Bookmark(time, title), i);
                                    }
                                    markDirty();
                                    memoDict.updateView();
                                    return;
                                }
                                case 12:
                                    MemoDict.currentTable = MemoDict.buildBookmarkList();
                                    markDirty();
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (MemoDict.currentTable == MemoDict.bookmarkList()) {
                            // A row whose low flag byte is 1 leaves the bookmark list instead of
                            // running a menu action.
                            if ((MemoDict.bookmarkList().itemFlags(MemoDict.bookmarkList().selectedIndex()) & 0xff) == 1) {
                                resetView();
                                MemoDict.setBookmarkList((UITable) null);
                                return;
                            }
                            switch (MemoDict.menuList().itemId(sel)) {
                                case 1: {
                                    int index = MemoDict.bookmarkList().itemId(MemoDict.bookmarkList().selectedIndex());
                                    memoDict.jumpTo(index);
                                    MemoDict.currentTable = memoDict.playerScreen();
                                    markDirty();
                                    memoDict.updateView();
                                    MemoDict.setBookmarkList((UITable) null);
                                    return;
                                }
                                case 2: {
                                    int index = MemoDict.bookmarkList().selectedIndex();
                                    MemoDict.openEditor('B', "编辑书签",
                                            ((Bookmark) MemoDict.bookmarks.elementAt(index)).title);
                                    return;
                                }
                                case 3: {
                                    int index = MemoDict.bookmarkList().selectedIndex();
                                    MemoDict.bookmarks.removeElementAt(index);
                                    MemoDict.currentTable = MemoDict.buildBookmarkList();
                                    // The selection is clamped to the rebuilt list. An emptied
                                    // list gives -1.
                                    if (index < 0) {
                                        index = 0;
                                    } else if (index >= MemoDict.bookmarks.size()) {
                                        index = MemoDict.bookmarks.size() - 1;
                                    }
                                    MemoDict.bookmarkList().selectItem(index);
                                    markDirty();
                                    return;
                                }
                                default:
                                    return;
                            }
                        }
                        return;
                    }
                }
                return;
            }

            if (MemoDict.currentTable == null) {
                return;
            }
            int sel = MemoDict.currentTable.selectedIndex();
            int attr = -1;
            int type = 0;
            // A selection outside the items leaves attr at -1 and type at 0, so none of the
            // row-specific branches below match.
            if (sel >= 0 && sel < MemoDict.currentTable.items.size()) {
                attr = MemoDict.currentTable.itemFlags(sel) & 0xff;
                type = MemoDict.currentTable.itemId(sel);
            }
            if (attr == 2) {//命令项
                if (type == 11) {
                    String packName;
                    // Special inputs toggle debug or key-test mode or set the colour. The input is
                    // then cleared, so runCommand gets an empty string for them.
                    if ((packName = MemoDict.currentTable.itemText(MemoDict.inputRow())).compareTo(";debug") == 0) {
                        if (!MemoDict.debug) {
                            MemoDict.debug = true;
                        } else {
                            MemoDict.debug = false;
                        }
                        packName = "";
                    } else if (packName.compareTo(";keytest") == 0) {
                        MemoDict.keyTest = !MemoDict.keyTest;
                        packName = "";
                    } else if (packName.startsWith(";c ")) {
                        // The text after ";c " is parsed as hex, e.g. ";c ff0000" gives 16711680.
                        // A bad value throws NumberFormatException, which the outer catch logs,
                        // and runCommand is then skipped.
                        MemoDict.setColor(Integer.parseInt(packName.substring(3), 16));
                        System.out.println("color:" + MemoDict.color());
                        packName = "";
                    }
                    MemoDict.runCommand(memoDict, false, packName);
                    return;
                }
                if (type == 12) {
                    MemoDict.runCommand(memoDict, true, MemoDict.currentTable.itemText(MemoDict.inputRow()));
                    return;
                }
                if (type == 13) {
                    MemoDict.setWordList(new Vector());
                    MemoDict.currentTable = MemoDict.batchInputScreen();
                    markDirty();
                    return;
                }
                if (type == 14) {
                    // The translating flag is set and a redraw requested before the request is
                    // built, so the screen can show it while the request runs on its own thread.
                    MemoDict.translating = true;
                    requestRedraw();
                    String soap = "\t<TranslateArrayRequest>" + "<AppId>" + memoDict.appId + "</AppId>";
                    soap += "<From>" + MemoDict.fromLanguage() + "</From>";
                    soap += "<Texts>";
                    // Only the user's text goes through escapeXml. The other values are
                    // concatenated as they are.
                    soap += "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">"
                            + escapeXml(MemoDict.currentTable.itemText(MemoDict.translateRow())) + "</string>";
                    soap += "</Texts>";
                    soap += "<To>" + MemoDict.toLanguage() + "</To>";
                    soap += "</TranslateArrayRequest>";
                    TranslateThread request = new TranslateThread(memoDict.translateHandler, soap);
                    request.start();
                    return;
                }
                // Swaps both the texts and the language codes so the pair stays consistent, then
                // rebuilds table 13.
                if (type == 17) {//交换源语言和目标语言
                    String temp = MemoDict.primaryText();
                    MemoDict.setPrimaryText(MemoDict.secondaryText);
                    MemoDict.secondaryText = temp;
                    String from = MemoDict.fromLanguage();
                    MemoDict.setFromLanguage(MemoDict.toLanguage());
                    MemoDict.setToLanguage(from);
                    MemoDict.currentTable = MemoDict.createTable(13);
                    markDirty();
                    return;
                }
                if (type == 18) {
                    String nword;
                    // Blank input is passed on as the next-key action instead of searching.
                    if ((nword = MemoDict.searchList().itemText(MemoDict.inputRow())).trim().length() == 0) {
                        handleKey(MemoDict.nextKey());
                        return;
                    }
                    // In sound mode 2 the word is only flagged for pronunciation, with no search
                    // or history entry.
                    if (MemoDict.soundMode == 2) {
                        MemoDict.pronounceRequested = true;
                        return;
                    }
                    MemoDict.currentTable = MemoDict.searchScreen(nword);
                    markDirty();
                    MemoDict.addHistory(memoDict, nword, -1);
                    return;
                }
                if (type == 1) {
                    MemoDict.setAction(1);
                    MemoDict.openBrowser(memoDict, "/");
                    new Thread(new OpenRootTask(this)).start();
                    return;
                }
                if (type == 2) {
                    // Paste and refresh only act when the action mode is 7. Otherwise a hint is
                    // shown.
                    if (MemoDict.actionMode() == 7) {
                        new Thread(new DeletePasteTask(this)).start();
                        return;
                    }
                    MemoDict.showMessage(memoDict.pasteHint);
                    return;
                }
                if (type == 3) {
                    if (MemoDict.actionMode() == 7) {
                        MemoDict.setAction(3);
                        new Thread(new RefreshViewTask(this)).start();
                        return;
                    }
                    MemoDict.showMessage(memoDict.refreshHint);
                    return;
                }
                if (type == 4) {
                    MemoDict.currentTable = MemoDict.lessonScreen();
                    MemoDict.mainScreen.markDirty();
                    return;
                }
            } else {
                // Attribute 10 opens a language picker: type 14 opens table 131 and any other type
                // opens table 132.
                if (attr == 10) {
                    if (type == 14) {
                        MemoDict.currentTable = MemoDict.createTable(131);
                    } else {
                        MemoDict.currentTable = MemoDict.createTable(132);
                    }
                    MemoDict.mainScreen.markDirty();
                    return;
                }
                // Attribute 5 rows are edited with the previous row's text as the editor title and
                // the row's own text as the value.
                if (attr == 5) {
                    MemoDict.setClearRow(sel);
                    MemoDict.openEditor('U', MemoDict.currentTable.itemText(sel - 1), MemoDict.currentTable.itemText(sel));
                    return;
                }
            }

            if (MemoDict.currentTable == MemoDict.fileList()) {//文件浏览
                String nextName = MemoDict.fileList().itemText(sel);
                MemoDict.browsePath = MemoDict.currentFolder(memoDict);
                // Names ending in "/" and ".." are folders and go to OpenFolderTask. Everything
                // else is handled by browse mode.
                if (!nextName.endsWith("/") && !nextName.equals("..")) {
                    // A third flag byte equal to 1 (0x10000) marks a data entry. In browse mode 1,
                    // a name whose full path ends in "/memodict/" in any letter case is loaded
                    // directly as the data folder.
                    if ((MemoDict.fileList().itemFlags(sel) & 0xff0000) == 65536) {
                        String dataPath;
                        if (MemoDict.browseMode() == 1 && (dataPath = MemoDict.rootPath
                                + MemoDict.currentFolder(memoDict) + nextName + "/").toLowerCase()
                                .endsWith("/memodict/")) {
                            MemoDict.setDataPath(dataPath);
                            MemoDict.loadData(MemoDict.dataPath());
                            MemoDict.currentTable = memoDict.buildSettings(64, 1);
                            markDirty();
                            return;
                        }
                        new Thread(new OpenDataFileTask(this, nextName)).start();
                        return;
                    }
                    if (MemoDict.browseMode() == 1) {
                        if (MemoDict.debug) {
                            return;
                        }
                        return;
                    }
                    if (MemoDict.browseMode() == 2) {
                        new Thread(new ImportBookTask(this, nextName)).start();
                        return;
                    }
                    if (MemoDict.browseMode() == 4) {
                        new Thread(new ImportFileTask(this, nextName)).start();
                        return;
                    }
                    if (MemoDict.browseMode() == 3) {
                        new Thread(new RestoreBackupTask(this, nextName)).start();
                        MemoDict.currentTable = MemoDict.settingsScreen();
                        return;
                    }
                    // Opening a library closes the old one first. The type comes from the selected
                    // row of the library type list, and order and position are reset so the first
                    // word is shown.
                    if (MemoDict.browseMode() == 6) {//打开词库
                        String path = MemoDict.rootPath + MemoDict.currentFolder(memoDict) + nextName;
                        System.out.println("选择词库:" + path);
                        memoDict.closeLibrary();
                        MemoDict.libraryType = MemoDict.libraryTypes[MemoDict.libraryTypeList().selectedIndex()];
                        MemoDict.wordLibrary.open(path);
                        MemoDict.wordLibrary.path = path;
                        int i2 = 0;
                        MemoDict.wordLibrary.resetOrder();
                        MemoDict.wordLibrary.position = 0;
                        MemoDict.setStarted(true);
                        MemoDict.setPanelOpen(true);
                        if (MemoDict.libraryViewStyle() == 4) {
                            MemoDict.currentTable = MemoDict.wordListScreen(memoDict);
                            return;
                        }
                        // order maps a list position to a word index in the library.
                        short wordIndex = MemoDict.wordLibrary.order[MemoDict.wordLibrary.position];
                        memoDict.showWord(wordIndex);
                        handleKey(0);
                        return;
                    }
                    if (MemoDict.browseMode() == 7) {
                        new Thread(new MovePasteTask(this)).start();
                    }
                    return;
                }
                new Thread(new OpenFolderTask(this, nextName)).start();
                return;
            }
            // Entering a category is only valid for an index below the category count. An
            // out-of-range index is reset to 0.
            if (MemoDict.viewMode == 4 && MemoDict.notebookPage() == 1) {//进入类别的单词
                MemoDict.setCategoryIndex(MemoDict.currentTable.selectedIndex());
                if (MemoDict.categoryIndex() < MemoDict.categories().size()) {
                    MemoDict.setNotebookPage(2);
                    MemoDict.applyLayout(MemoDict.wordLayout());
                    Section section = (Section) MemoDict.categories().elementAt(MemoDict.categoryIndex());
                    if (MemoDict.notebookViewStyle() == 4) {
                        MemoDict.currentTable = MemoDict.wordListScreen(memoDict);
                    } else {
                        // A non-empty category with a non-list style clears the filter and word
                        // index, then shows through handleKey(0).
                        if (section.index > 0) {
                            Vector entries = section.entries;
                            MemoDict.setFilter("");
                            MemoDict.setWordIndex(-1);
                            handleKey(0);
                            return;
                        }
                        MemoDict.currentTable = buildScreen();
                    }
                } else {
                    MemoDict.setCategoryIndex(0);
                }
                markDirty();
                return;
            }
            if (MemoDict.currentTable == MemoDict.wordList() || MemoDict.currentTable == MemoDict.quizTable()
                    || MemoDict.currentTable == MemoDict.timedList() || MemoDict.currentTable == MemoDict.entryList()) {
                if (MemoDict.viewMode == 1) {
                    // While the timed list has a running timer, select does nothing.
                    if (MemoDict.isTimedMode() && MemoDict.timerIndex() >= 0) {
                        return;
                    }
                    // In card mode, select leaves card mode and opens the chosen word. With no
                    // selection, the first visible row is selected.
                    if (MemoDict.isCardMode()) {//单词卡片
                        MemoDict.setCardMode(false);
                        if (sel < 0) {
                            sel = MemoDict.currentTable.firstVisibleIndex();
                            MemoDict.currentTable.setSelectedIndex(sel);
                        }
                        int wordIndex;
                        if (MemoDict.isTimedMode()) {
                            if (MemoDict.timedList().rowCount() == 0) {
                                return;
                            }
                            wordIndex = MemoDict.timedList().itemId(sel);
                        } else {
                            wordIndex = MemoDict.wordList().itemId(sel);
                        }
                        if (wordIndex >= 0) {
                            memoDict.stopSpeaking();
                            MemoDict.currentBook().seek(wordIndex);
                            MemoDict.currentBook().load(wordIndex);
                            MemoDict.announceWord(memoDict, MemoDict.currentBook().word);
                            // Both offsets start at half the view size, e.g. 120 for a size of
                            // 240.
                            MemoDict.setOffsetX(MemoDict.viewSize() >> 1);
                            MemoDict.setOffsetY(MemoDict.viewSize() >> 1);
                            // In browse mode a word flagged 'J' flips the card instead of
                            // rebuilding the screen. In mode 1 a word flagged 'D' is deleted
                            // before the rebuild.
                            if (MemoDict.isBrowseMode() && MemoDict.currentBook().flag == 'J') {
                                memoDict.flipCard(0);
                                return;
                            }
                            if (MemoDict.viewMode == 1 && MemoDict.currentBook().flag == 'D') {
                                MemoDict.deleteWord();
                            }
                            MemoDict.currentTable = buildScreen();
                            markDirty();
                            updatePlayback();
                            return;
                        }
                        return;
                    }
                    // Outside card mode, select returns to the word list (or the timed list) and
                    // turns card mode back on.
                    if (MemoDict.isTimedMode()) {
                        MemoDict.currentTable = MemoDict.timedList();
                    } else {
                        MemoDict.currentTable = MemoDict.wordList();
                        MemoDict.setInputBuffer(new StringBuffer());
                        MemoDict.setSearchMode(false);
                        memoDict.resetWordList();
                    }
                    MemoDict.setCardMode(true);
                    MemoDict.setEditing(false);
                    MemoDict.setPanelOpen(false);
                    markDirty();
                    return;
                }
                // Quiz answers: the row minus answerOffset gives the answer slot. The confirm row
                // plays a click, redraws, waits 200 ms on this thread and then submits through
                // handleKey(3).
                if (MemoDict.isQuizMode() && MemoDict.isPanelOpen()) {//答题
                    MemoDict.quizTable().refresh();
                    int index = MemoDict.quizTable().selectedIndex();
                    int code = index - MemoDict.answerOffset();
                    if (code == MemoDict.confirmRow()) {
                        if (MemoDict.soundEnabled != 0 && MemoDict.volume() != 0) {
                            MemoDict.soundPlayer(memoDict).play("raw/click.wav");
                        }
                        markDirty();
                        try {
                            Thread.sleep(200L);
                        } catch (Exception e) {
                            MemoDict.log("pfs", e);
                        }
                        handleKey(3);
                        return;
                    }
                    // Slots 0 to 3 toggle their answer, and the selection is restored after the
                    // rebuild.
                    if (code >= 0 && code < 4) {
                        if (MemoDict.answers()[code]) {
                            MemoDict.answers()[code] = false;
                        } else {
                            MemoDict.answers()[code] = true;
                        }
                        MemoDict.currentTable = buildScreen();
                        MemoDict.quizTable().setSelectedIndex(index);
                        markDirty();
                        if (MemoDict.soundEnabled != 0 && MemoDict.volume() != 0) {
                            MemoDict.soundPlayer(memoDict).play("raw/wrong.wav");
                        }
                    }
                    return;
                }
                if (MemoDict.viewMode != 2 && MemoDict.viewMode != 3 && MemoDict.viewMode != 4) {
                    return;
                }
                if ((MemoDict.viewMode == 2 && MemoDict.libraryViewStyle() == 4
                        || MemoDict.viewMode == 3 && MemoDict.reviewViewStyle() == 4
                        || MemoDict.viewMode == 4 && MemoDict.notebookViewStyle() == 4) && MemoDict.isPanelOpen()) {
                    // List style with the panel open plays the selected entry. An empty list is
                    // ignored, and with no selection the first visible row is used.
                    if (MemoDict.entryList().items.size() == 0) {
                        return;
                    }
                    int index;
                    if ((index = MemoDict.entryList().selectedIndex()) < 0) {
                        index = MemoDict.entryList().firstVisibleIndex();
                        MemoDict.entryList().setSelectedIndex(index);
                        markDirty();
                    }
                    int itemId = MemoDict.entryList().itemId(index);
                    //播放当前词
                    if (MemoDict.viewMode == 2) {
                        short wordIndex = MemoDict.wordLibrary.order[itemId];
                        memoDict.showWord(wordIndex);
                    } else if (MemoDict.viewMode == 3) {
                        MemoDict.userBook.seek(itemId);
                        MemoDict.userBook.load(itemId);
                    } else if (MemoDict.viewMode == 4) {
                        Section sec = (Section) MemoDict.categories().elementAt(MemoDict.categoryIndex());
                        // The notebook position is moved to the chosen entry before it is spoken.
                        sec.total = itemId;
                        Vector entries = sec.entries;
                        String nword = (String) entries.elementAt(itemId);
                        MemoDict.speakWord(nword);
                    }
                } else if ((MemoDict.viewMode == 2 && MemoDict.libraryViewStyle() == 4
                        || MemoDict.viewMode == 3 && MemoDict.reviewViewStyle() == 4
                        || MemoDict.viewMode == 4 && MemoDict.notebookViewStyle() == 4) && !MemoDict.isPanelOpen()) {
                    // Panel closed in list style: in review mode, selecting a word clears its 0x80
                    // mark bit before the list is shown.
                    if (MemoDict.viewMode == 3 && MemoDict.entryList().items.size() != 0) {
                        int index = MemoDict.entryList().itemId(MemoDict.entryList().selectedIndex());
                        if ((MemoDict.wordFlags[index] & 0x80) != 0) {
                            MemoDict.wordFlags[index] &= 0x7f;
                            // When the low three bits are 0 or 5 or more, only those three bits
                            // are kept. Example: 0x85 becomes 0x05 and then stays 5. 0x8A becomes
                            // 0x0A and keeps its other bits because its low bits are 2.
                            if ((MemoDict.wordFlags[index] & 7) == 0 || (MemoDict.wordFlags[index] & 7) >= 5) {
                                MemoDict.wordFlags[index] &= 7;
                            }
                            // markedCount is decremented once per cleared mark and never goes
                            // below 0.
                            if (--MemoDict.markedCount <= 0) {
                                MemoDict.markedCount = 0;
                            }
                            MemoDict.updateMarkedRow(memoDict, MemoDict.entryList().selectedIndex());
                        }
                    }
                    MemoDict.currentTable = MemoDict.entryList();
                    markDirty();
                    MemoDict.setPanelOpen(true);
                    return;
                }
                // When audio exists, select toggles between pausing and resuming speech. Resuming
                // first runs handleKey(3).
                if (MemoDict.hasAudio()) {
                    if (MemoDict.isSpeechPaused()) {
                        MemoDict.setSpeechPaused(false);
                        handleKey(3);
                        memoDict.resumeSpeech();
                        return;
                    }
                    MemoDict.setSpeechPaused(true);
                    memoDict.pauseSpeech();
                    return;
                }
                handleKey(3);
                return;
            }
            if (MemoDict.viewMode == 7) {
                if (MemoDict.currentTable == MemoDict.courseTree()) {
                    if (MemoDict.courseItems().size() > 0) {
                        memoDict.openCourse(true);
                    }
                } else if (MemoDict.currentTable == MemoDict.lessonList()) {//选择某个课时
                    // Selecting a lesson sets the unit, sets the lesson, then seeks to the
                    // course's stored position before the play range is worked out.
                    int index = MemoDict.lessonList().selectedIndex();
                    MemoDict.course().setUnit(index);
                    int lessonIndex = MemoDict.lessonList().itemId(index);
                    MemoDict.course().setLesson(lessonIndex);
                    //设置当前索引到进度条
                    MemoDict.course().seek(MemoDict.course().position);
                    // p is the start time and p2 the end. They stay 0 and -1 unless a branch below
                    // sets them.
                    long p = 0L;
                    long p2 = -1L;
                    if (MemoDict.course().hasAudio) {
                        if (MemoDict.course().format == 2) {
                            if (MemoDict.course().timeline != null) {
                                long start;
                                // With a timeline, a negative start keeps p at 0. The lesson text
                                // is loaded and the end is taken from the timeline.
                                if ((start = MemoDict.course().startTime(lessonIndex)) >= 0L) {
                                    p = start;
                                }
                                memoDict.loadLessonText(lessonIndex);
                                p2 = MemoDict.course().endTime(lessonIndex);
                            } else if (MemoDict.player().state == 3 && lessonIndex != 0) {
                                p = MemoDict.player().position;
                            }
                        } else {
                            p = ByteUtil.startOf(MemoDict.lessonTimes());
                            p2 = ByteUtil.endOf(MemoDict.lessonTimes());
                        }
                        if (MemoDict.isWordCourse()) {
                            memoDict.setPlayRange(p, p2);
                            memoDict.playAudio();
                        } else {
                            String soundFilePath;
                            // If no audio file is found, hasAudio is cleared after showing the
                            // message.
                            if ((soundFilePath = memoDict.findAudioFile()).length() != 0) {
                                MemoDict.course().audioPath = soundFilePath;
                            } else {
                                MemoDict.showMessage("提示:未找到音频文件！请将此课件的音频文件拷贝到课件所在同一文件夹内。");
                                MemoDict.course().hasAudio = false;
                            }
                            if (MemoDict.course().audioPath.length() != 0) {
                                // The current player is stopped before playFile starts the new
                                // file with the range p to p2.
                                MemoDict.player().stop();
                                memoDict.playFile(MemoDict.course().audioPath, p, p2);
                            }
                        }
                    }
                    MemoDict.currentTable = memoDict.playerScreen();
                } else if (MemoDict.currentTable == MemoDict.textView()) {
                    if (MemoDict.isWordCourse()) {
                        if (MemoDict.player().state == 1) {
                            memoDict.pauseAudio();
                            return;
                        }
                        memoDict.playAudio();
                        return;
                    }
                } else if (MemoDict.currentTable == MemoDict.searchList()) {
                    if ((MemoDict.searchList().itemFlags(MemoDict.searchList().selectedIndex()) & 0xff) == 1) {
                        resetView();
                        MemoDict.setSearchList((UITable) null);
                    } else {
                        MemoDict.pronounceRequested = true;
                        MemoDict.searchList().applyInput(MemoDict.lastQuery(), MemoDict.nextKey());
                        int index = MemoDict.searchList().itemId(MemoDict.searchList().selectedIndex());
                        memoDict.jumpTo(index);
                        MemoDict.currentTable = memoDict.playerScreen();
                        memoDict.updateView();
                    }
                } else if (MemoDict.currentTable == MemoDict.bookmarkList()) {
                    if ((MemoDict.bookmarkList().itemFlags(MemoDict.bookmarkList().selectedIndex()) & 0xff) == 1) {
                        resetView();
                        MemoDict.setBookmarkList((UITable) null);
                    } else {
                        int index = MemoDict.bookmarkList().itemId(MemoDict.bookmarkList().selectedIndex());
                        memoDict.jumpTo(index);
                        MemoDict.currentTable = memoDict.playerScreen();
                        memoDict.updateView();
                    }
                } else if (MemoDict.currentTable == MemoDict.unitList()) {
                    MemoDict.currentTable.refresh();
                }
                markDirty();
                return;
            }
            if (attr == 1) {
                return;
            }
            MemoDict.currentTable.refresh();
            // On settings table 61, picking a different style (4 rows), size (3 rows, only when
            // sizeRow is above 0), theme or extra row rebuilds the page. applySettings runs first
            // so edits on the old page are kept.
            if (MemoDict.currentTable.tableType == 61) {//设置中的风格项
                if (sel >= MemoDict.styleRow() && sel < MemoDict.styleRow() + 4) {
                    if (MemoDict.styleIndex() != sel - MemoDict.styleRow()) {
                        memoDict.applySettings();
                        MemoDict.currentTable = memoDict.buildSettings(61, sel);
                        markDirty();
                        return;
                    }
                } else if (MemoDict.sizeRow() > 0 && sel >= MemoDict.sizeRow() && sel < MemoDict.sizeRow() + 3) {
                    if (MemoDict.sizeIndex() != sel - MemoDict.sizeRow()) {
                        memoDict.applySettings();
                        MemoDict.currentTable = memoDict.buildSettings(61, sel);
                        markDirty();
                        return;
                    }
                } else {
                    if (sel >= MemoDict.themeRow() + 1 && sel < MemoDict.themeRow() + 2) {
                        memoDict.applySettings();
                        MemoDict.currentTable = memoDict.buildSettings(61, sel);
                        markDirty();
                        return;
                    }
                    if (MemoDict.extraStyleCount != 0 && sel >= MemoDict.extraRow() && sel < MemoDict.extraRow() + 2) {
                        memoDict.applySettings();
                        MemoDict.currentTable = memoDict.buildSettings(61, sel);
                        markDirty();
                        return;
                    }
                }
            }
            // Home rows switch view mode: ids 1 to 7 go to modes 1, 7, 2, 3, 4, 5 and 6.
            if (MemoDict.viewMode == 0) {//主页 进入不同视图
                int code;
                switch (code = MemoDict.currentTable.itemId(sel)) {
                    case 1: {
                        MemoDict.viewMode = 1;
                        MemoDict.setCardMode(true);
                        MemoDict.entrySource = 1;
                        MemoDict.setLessonMode(false);
                        MemoDict.setFilterMode(false);
                        MemoDict.setInputBuffer(new StringBuffer());
                        MemoDict.setSearchMode(false);
                        MemoDict.setEditing(false);
                        MemoDict.setPanelOpen(false);
                        // With pending changes on the user book, the words are reloaded and the
                        // handler returns before the list is rebuilt.
                        if (MemoDict.pendingChanges() != 0 && MemoDict.currentBook() == MemoDict.userBook) {
                            MemoDict.setLessonTitle((String) null);
                            memoDict.reloadWords();
                            return;
                        }
                        MemoDict.loadWordList(memoDict, MemoDict.wordFilter());
                        MemoDict.currentTable = MemoDict.wordList();
                        memoDict.resetWordList();
                        break;
                    }
                    case 2: {
                        // The course tree is only built when none exists, and is reused after
                        // that.
                        if (MemoDict.courseTree() == null) {
                            MemoDict.currentTable = MemoDict.courseTreeScreen();
                        }
                        MemoDict.viewMode = 7;
                        MemoDict.setEditing(false);
                        MemoDict.setPanelOpen(true);
                        MemoDict.applyLayout(MemoDict.defaultLayout());
                        MemoDict.currentTable = MemoDict.courseTree();
                        MemoDict.setUnitTable((UITable) null);
                        MemoDict.setTextTable((UITable) null);
                        break;
                    }
                    case 3: {
                        MemoDict.viewMode = 2;
                        MemoDict.setEditing(false);
                        MemoDict.setPanelOpen(true);
                        MemoDict.applyLayout(MemoDict.defaultLayout());
                        MemoDict.setStarted(true);
                        // A negative library type means no library is open, so the library screen
                        // is shown instead of a word.
                        if (MemoDict.libraryType < 0) {
                            buildScreen();
                            MemoDict.currentTable = memoDict.libraryScreen();
                            markDirty();
                            break;
                        }
                        if (MemoDict.libraryViewStyle() == 4) {
                            MemoDict.currentTable = MemoDict.wordListScreen(memoDict);
                            break;
                        }
                        short wordIndex = MemoDict.wordLibrary.order[MemoDict.wordLibrary.position];
                        memoDict.showWord(wordIndex);
                        handleKey(0);
                        if (MemoDict.libraryViewStyle() == 1) {
                            memoDict.resumeSpeech();
                        }
                        return;
                    }
                    case 4: {
                        MemoDict.viewMode = 3;
                        MemoDict.setEditing(false);
                        MemoDict.setPanelOpen(true);
                        MemoDict.applyLayout(MemoDict.listLayout());
                        MemoDict.setStarted(true);
                        if (MemoDict.reviewViewStyle() == 4) {
                            MemoDict.currentTable = MemoDict.wordListScreen(memoDict);
                            break;
                        }
                        // Review resumes at markedIndex when any words are marked.
                        if (MemoDict.markedCount > 0) {
                            MemoDict.userBook.seek(MemoDict.markedIndex);
                            MemoDict.userBook.load(MemoDict.markedIndex);
                            handleKey(0);
                            if (MemoDict.reviewViewStyle() == 1) {
                                memoDict.resumeSpeech();
                            }
                            return;
                        }
                        MemoDict.currentTable = buildScreen();
                        break;
                    }
                    case 5: {
                        MemoDict.viewMode = 4;
                        MemoDict.setEditing(false);
                        MemoDict.setPanelOpen(true);
                        MemoDict.applyLayout(MemoDict.listLayout());
                        MemoDict.currentTable = MemoDict.categoryScreen();
                        MemoDict.setNotebookPage(1);
                        break;
                    }
                    case 6:
                        MemoDict.viewMode = 5;
                        if (MemoDict.settingsScreen() == null) {
                            MemoDict.currentTable = memoDict.buildSettings(61, -1);
                            break;
                        }
                        MemoDict.currentTable = MemoDict.settingsScreen();
                        break;
                    case 7:
                        MemoDict.viewMode = 6;
                        MemoDict.currentTable = MemoDict.createTable(74);
                        break;
                    default:
                        break;
                }
            } else if (MemoDict.viewMode == 1) {
                if (MemoDict.currentTable.tableType == 14) {//选择课文
                    // Only rows from firstLessonRow are lessons. Bit 0x100 is cleared on the
                    // chosen cell, and the current mode, table, title, panel and word are saved
                    // before the lesson opens.
                    if (sel >= MemoDict.firstLessonRow()) {
                        TableCell cell;
                        String lesson = (cell = (TableCell) MemoDict.currentTable.items.elementAt(sel)).text;
                        cell.style &= ~0x100;
                        MemoDict.setPreviousViewMode(MemoDict.viewMode);
                        MemoDict.setReturnTable(MemoDict.currentTable);
                        MemoDict.setLessonTitle(MemoDict.lessonName());
                        MemoDict.setSavedPanel(MemoDict.isPanelOpen());
                        if (MemoDict.viewMode == 1) {
                            int index;
                            if ((index = memoDict.currentWordIndex()) >= 0) {
                                MemoDict.currentBook().seek(index);
                                MemoDict.currentBook().load(index);
                                MemoDict.setSavedWord(MemoDict.currentBook().word);
                                MemoDict.setSavedIndex(index);
                            } else {
                                MemoDict.setSavedWord("");
                            }
                        }
                        memoDict.openLesson(lesson, 1, 0);
                        return;
                    }
                } else {
                    if (MemoDict.currentTable == MemoDict.bookList()) {
                        memoDict.openBook();
                        return;
                    }
                    if (MemoDict.currentTable.tableType == 131) {
                        // The language table holds values in pairs, so row sel reads element
                        // sel*2. Example: row 3 reads element 6. Table 13 is then rebuilt with row
                        // 5 selected.
                        MemoDict.setFromLanguage(MemoDict.languages()[sel << 1]);
                        (MemoDict.currentTable = MemoDict.createTable(13)).selectItem(5);
                        markDirty();
                        return;
                    }
                    if (MemoDict.currentTable.tableType == 132) {
                        // Same pairing as the source language. This one returns to row 7 of table
                        // 13.
                        MemoDict.setToLanguage(MemoDict.languages()[sel << 1]);
                        (MemoDict.currentTable = MemoDict.createTable(13)).selectItem(7);
                        markDirty();
                        return;
                    }
                }
            } else if (MemoDict.viewMode == 2) {
                if (MemoDict.currentTable.tableType == 31) {
                    if (MemoDict.libraryTypeList().itemId(MemoDict.libraryTypeList().selectedIndex()) == 99) {
                        MemoDict.setAction(6);
                        MemoDict.openBrowser(memoDict, MemoDict.browsePath);
                        new Thread(new LoadLibraryTask(this)).start();
                    } else {
                        MemoDict.currentTable = MemoDict.libraryMenu();
                    }
                    markDirty();
                    return;
                }
                if (MemoDict.currentTable.tableType == 32) {
                    handleKey(MemoDict.nextKey());
                    return;
                }
            } else {
                if (MemoDict.currentTable.tableType == 111) {
                    handleKey(MemoDict.confirmKey());
                    return;
                }
                // With style 3, the ten rows starting at colorRow open the colour table 111.
                if (MemoDict.viewMode == 5 && MemoDict.settingsScreen().tableType == 61 && MemoDict.styleIndex() == 3
                        && MemoDict.settingsScreen().selectedIndex() >= MemoDict.colorRow()
                        && MemoDict.settingsScreen().selectedIndex() <= MemoDict.colorRow() + 9) {
                    MemoDict.currentTable = MemoDict.createTable(111);
                }
            }
            // After the generic handling, navigate(0) runs whenever a course is open.
            if (MemoDict.isCourseOpen()) {
                MemoDict.mainScreen.navigate(0);
            }
            markDirty();
            return;
        } catch (Exception e) {
            MemoDict.log("pfe", e);
            e.printStackTrace();
            return;
        }
    }

    // 转义文本中的XML特殊字符，使其能安全放入请求中
    private static String escapeXml(String text) {
        // null is returned unchanged. Each '&', '<' and '>' is replaced once, so "a<b&c" becomes
        // "a&lt;b&amp;c". All other characters are copied as they are.
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '&') {
                out.append("&amp;");
            } else if (ch == '<') {
                out.append("&lt;");
            } else if (ch == '>') {
                out.append("&gt;");
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }
}
