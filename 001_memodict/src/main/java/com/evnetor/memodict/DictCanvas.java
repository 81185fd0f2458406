package com.evnetor.memodict;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that redraws the active screen and routes soft-key commands to it; most state lives in
 * static fields of MemoDict.
 */
public final class DictCanvas extends Canvas implements Runnable {
    int width;
    int height;
    private final MemoDict memoDict;
    private int cursor;
    private long lastEventTime;
    int dragStartX;
    int dragStartY;
    int dirtyBottom;
    boolean dirty;

    // Dispatches a soft-key command, identified by its label, against the current screen.
    private void handleCommand(String command) {
        try {
            boolean refresh = false;
            // While a dialog is open, any command only dismisses it and is otherwise ignored.
            if (MemoDict.getDialog() != null) {
                MemoDict.setDialog((Page) null);
            } else if (command.compareTo(MemoDict.getCommandSelect()) == 0) {
                // Select toggles the menu: when busy it closes the menu; otherwise it saves state
                // and opens the menu for the current mode.
                if (MemoDict.isBusy()) {
                    MemoDict.setBusy(false);
                    MemoDict.setMenu((Page) null);
                    // A pending action takes precedence over reopening the result screen; it is
                    // handled by the refresh at the end.
                    if (this.memoDict.hasPendingAction()) {
                        refresh = true;
                    } else if (MemoDict.mode == 1 && MemoDict.currentScreen == MemoDict.getMainScreen() && MemoDict.canReturn() && MemoDict.state == 1) {
                        this.memoDict.openResult();
                    }

                    // Once the menu closes in mode 7, a current item with status 3 has its page
                    // reopened.
                    if (MemoDict.mode == 7 && MemoDict.isDetailOpen() && MemoDict.getCurrentItem().status == 3) {
                        this.memoDict.openPage();
                    }
                } else {
                    this.memoDict.saveState();
                    MemoDict.setBusy(true);
                    // Mode 0 marks the canvas busy but opens no menu.
                    if (MemoDict.mode == 0) {
                    } else if (MemoDict.mode == 1) {
                        this.memoDict.prepareView();
                        if (MemoDict.currentScreen == MemoDict.getChoiceScreen()) {
                            MemoDict.setMenu(MemoDict.getNextScreen());
                        } else {
                            MemoDict.setMenu(MemoDict.getPrevScreen());
                        }
                    } else if (MemoDict.mode == 2) {
                        MemoDict.setMenu(MemoDict.getScreenTwo());
                    } else if (MemoDict.mode == 3) {
                        MemoDict.setMenu(MemoDict.getScreenThree());
                    } else if (MemoDict.mode == 4) {
                        if (MemoDict.getChoiceIndex() == 1) {
                            MemoDict.setMenu(MemoDict.getScreenFourA());
                        } else {
                            MemoDict.setMenu(MemoDict.getScreenFourB());
                        }
                    } else if (MemoDict.mode == 5) {
                        MemoDict.setMenu(MemoDict.getScreenFive());
                    } else if (MemoDict.mode == 6) {
                        MemoDict.setMenu(MemoDict.getScreenSix());
                    } else if (MemoDict.mode == 7) {
                        // The mode-7 menu depends on which screens exist: neither detail nor entry
                        // screen, screen eight, or any other screen.
                        if (MemoDict.getDetailScreen() == null && MemoDict.getEntryScreen() == null) {
                            MemoDict.setMenu(MemoDict.getScreenSeven());
                        } else if (MemoDict.currentScreen == MemoDict.getScreenEight()) {
                            MemoDict.setMenu(MemoDict.getScreenNine());
                        } else {
                            this.memoDict.clearSelection();
                            MemoDict.setMenu(MemoDict.getScreenTen());
                            // An open detail item with status 1 is moved to status 3 after its
                            // selection is updated.
                            if (MemoDict.isDetailOpen() && MemoDict.getCurrentItem().status == 1) {
                                this.memoDict.updateSelection();
                                MemoDict.getCurrentItem().status = 3;
                            }
                        }
                    } else {
                        // An unrecognised mode is reset to 0 on the start screen.
                        MemoDict.showMessage("LEFT!");
                        MemoDict.mode = 0;
                        MemoDict.currentScreen = MemoDict.getStartScreen();
                    }
                }
            } else if (command.compareTo(MemoDict.getCommandBack()) != 0 && command.compareTo(MemoDict.getCommandNext()) != 0) {
                if (command.compareTo(MemoDict.getCommandEdit()) == 0) {
                    if (MemoDict.currentScreen.layoutType == 111) {
                        // The value chosen on this screen is copied into the currently selected
                        // item of the settings screen.
                        int value = MemoDict.settingsValues[MemoDict.currentScreen.getCurrentIndex()];
                        MemoDict.currentScreen = MemoDict.getSettingsScreen();
                        int index = MemoDict.getSettingsScreen().getCurrentIndex();
                        PageItem item = (PageItem) MemoDict.getSettingsScreen().controls.elementAt(index);
                        item.intValue = value;
                    } else if (MemoDict.currentScreen == MemoDict.getPickerScreen()) {
                        // The picker index is stored shifted down by one, so index 0 gives -1.
                        MemoDict.jsonMode = (byte) (MemoDict.getPickerScreen().getCurrentIndex() - 1);
                        MemoDict.setPickerScreen((Page) null);
                        MemoDict.currentScreen = MemoDict.getSettingsScreen();
                    } else if (MemoDict.currentScreen == MemoDict.getPathScreen()) {
                        String path = MemoDict.MEMODICT_FOLDER + MemoDict.getBrowsedName(this.memoDict);
                        if (MemoDict.getPathPurpose() == 1) {
                            // The chosen folder is accepted only if its path ends with
                            // "/memodict/", compared case-insensitively.
                            if (path.toLowerCase().endsWith("/memodict/")) {
                                MemoDict.setDataFolder(path);
                                MemoDict.setStatusText(MemoDict.getFolderSavedText());
                                MemoDict.currentScreen = this.memoDict.createScreen(64, 1);
                            } else {
                                MemoDict.currentScreen = MemoDict.getSettingsScreen();
                                MemoDict.showNotice("请进入MemoDict文件夹进行设置。");
                            }
                        } else if (MemoDict.getPathPurpose() == 2 || MemoDict.getPathPurpose() == 3 || MemoDict.getPathPurpose() == 4 || MemoDict.getPathPurpose() == 6
                                || MemoDict.getPathPurpose() == 7) {
                            // These purposes return straight after key processing, so the dirty
                            // mark and refresh at the end are not applied here.
                            this.processKeyAction();
                            return;
                        }
                    } else {
                        if (MemoDict.currentScreen == MemoDict.getEntryScreen() || MemoDict.currentScreen.layoutType == 131 || MemoDict.currentScreen.layoutType == 132) {
                            this.processKeyAction();
                            return;
                        }

                        if (MemoDict.currentScreen == MemoDict.getEditScreen()) {
                            this.processKeyAction();
                            return;
                        }

                        if (MemoDict.currentScreen.layoutType != 112) {
                            MemoDict.showMessage("OK");
                        } else {
                            byte changed = 0;
                            int book;
                            // Changing book closes the current one before the study plan loads the
                            // new book id.
                            if ((book = MemoDict.bookIds[MemoDict.getEditScreen().getCurrentIndex()]) != MemoDict.currentBook) {
                                this.memoDict.closeBook();
                                MemoDict.currentBook = book;
                                MemoDict.studyPlan.load(MemoDict.currentBook);
                                changed = 1;
                            }

                            String sizeText;
                            if ((sizeText = MemoDict.currentScreen.getTextOrInt(MemoDict.getGroupSizeField())).length() != 0) {
                                try {
                                    int size = Integer.parseInt(sizeText);
                                    // Zero or negative sizes are clamped to 1. Non-numeric text
                                    // throws and is ignored, and empty text skips parsing, so in
                                    // both cases the old group size stays.
                                    if (size <= 0) {
                                        size = 1;
                                    }

                                    if (size != MemoDict.studyPlan.groupSize) {
                                        MemoDict.studyPlan.groupSize = size;
                                        changed = 1;
                                    }
                                } catch (Exception e) {
                                }
                            }

                            int order;
                            if ((order = MemoDict.currentScreen.getComboIndex(MemoDict.getOrderField())) != MemoDict.studyPlan.order) {
                                if (order == 2 || order == 3) {
                                    // The seed keeps the low 15 bits of the clock, 0 to 32767; for
                                    // example, 1000000 ms gives 1000000 & 32767 = 16960. A new
                                    // seed is drawn only when switching to order 2 or 3.
                                    MemoDict.studyPlan.seed = (int)(System.currentTimeMillis() & 32767L);
                                }

                                MemoDict.studyPlan.order = (byte) order;
                                changed = 1;
                            }

                            // The plan is rebuilt before position is reset to 0, so wordIds[0] is
                            // read from the new ordering.
                            if (changed != 0) {
                                MemoDict.studyPlan.rebuild();
                                MemoDict.studyPlan.position = 0;
                                MemoDict.setSessionActive(true);
                                MemoDict.setPlanChanged(true);
                                if (MemoDict.getModeTwoType() == 4) {
                                    MemoDict.currentScreen = MemoDict.getCardScreen(this.memoDict);
                                } else {
                                    short wordId = MemoDict.studyPlan.wordIds[MemoDict.studyPlan.position];
                                    this.memoDict.loadWord(wordId);
                                    this.handleKey(0);
                                }
                            } else if ((MemoDict.mode != 2 || MemoDict.getModeTwoType() != 4) && (MemoDict.mode != 3 || MemoDict.getModeThreeType() != 4) && (MemoDict.mode != 4 || MemoDict.getModeFourType() != 4) || !MemoDict.hasCardList()) {
                                MemoDict.currentScreen = MemoDict.getStudyScreen();
                            } else {
                                MemoDict.currentScreen = MemoDict.getCardListScreen();
                            }

                            // This refresh check reads the mode-two type whatever the current mode
                            // is.
                            if (MemoDict.getModeTwoType() == 1) {
                                refresh = true;
                            }
                        }
                    }
                } else if (command.compareTo(MemoDict.getCommandExit()) == 0) {
                    // Exit itself causes no redraw; only on the path screen with purpose 7 does it
                    // start a PathTask on a new thread.
                    if (MemoDict.currentScreen == MemoDict.getPathScreen() && MemoDict.getPathPurpose() == 7) {
                        (new Thread(new PathTask(this))).start();
                    }
                    return;
                } else if (command.compareTo(MemoDict.getCommandQuit()) == 0) {
                    // Memory is collected before the quit confirmation is shown.
                    System.gc();
                    MemoDict.showConfirm("退出", "确定退出记忆宝背单词?", 3);
                    return;
                } else if (command.compareTo(MemoDict.getCommandMenu()) == 0) {
                    MemoDict.setMenu(MemoDict.getMenuScreen());
                    MemoDict.setBusy(true);
                } else if (command.compareTo(MemoDict.getCommandPrevious()) == 0) {
                    // Previous pauses playback and relabels the left command as Resume; Resume
                    // restores the Previous label and continues from the saved play index.
                    MemoDict.paused = true;
                    MemoDict.getPlayerScreen().setCommandLabels(MemoDict.getCommandResume(), MemoDict.getCommandNext());
                } else if (command.compareTo(MemoDict.getCommandResume()) == 0) {
                    MemoDict.getPlayerScreen().setCommandLabels(MemoDict.getCommandPrevious(), MemoDict.getCommandNext());
                    MemoDict.resumePlayback(this.memoDict, MemoDict.playList, MemoDict.playIndex);
                } else if (command.compareTo(MemoDict.getCommandHome()) == 0) {
                    MemoDict.currentScreen = MemoDict.createInputScreen("");
                }
            } else if (MemoDict.currentScreen == MemoDict.getEditScreen() || MemoDict.currentScreen.layoutType == 112) {
                // With no book selected (negative id), Back or Next leaves the edit screen for the
                // start screen.
                if (MemoDict.currentBook < 0) {
                    MemoDict.mode = 0;
                    MemoDict.currentScreen = MemoDict.getStartScreen();
                    this.markDirty();
                    return;
                }

                if ((MemoDict.mode != 2 || MemoDict.getModeTwoType() != 4) && (MemoDict.mode != 3 || MemoDict.getModeThreeType() != 4) && (MemoDict.mode != 4 || MemoDict.getModeFourType() != 4) || !MemoDict.hasCardList()) {
                    MemoDict.currentScreen = MemoDict.getStudyScreen();
                } else {
                    MemoDict.currentScreen = MemoDict.getCardListScreen();
                }

                if (MemoDict.getModeTwoType() == 1) {
                    refresh = true;
                }
            } else if (MemoDict.currentScreen.layoutType == 32) {
                int group;
                // The 0-based list index becomes a 1-based group number; an index outside
                // 1..groupCount falls back to the study or card list screen.
                if ((group = MemoDict.currentScreen.getCurrentIndex() + 1) > 0 && group <= MemoDict.studyPlan.groupCount) {
                    int start = MemoDict.studyPlan.groupStart(group);
                    MemoDict.studyPlan.position = start;
                    short wordId = MemoDict.studyPlan.wordIds[start];
                    this.memoDict.loadWord(wordId);
                    MemoDict.setSessionActive(true);
                    if (MemoDict.getModeTwoType() == 4) {
                        MemoDict.currentScreen = MemoDict.getCardScreen(this.memoDict);
                    } else {
                        this.handleKey(0);
                    }
                } else if ((MemoDict.mode != 2 || MemoDict.getModeTwoType() != 4) && (MemoDict.mode != 3 || MemoDict.getModeThreeType() != 4) && (MemoDict.mode != 4 || MemoDict.getModeFourType() != 4) || !MemoDict.hasCardList()) {
                    MemoDict.currentScreen = MemoDict.getStudyScreen();
                } else {
                    MemoDict.currentScreen = MemoDict.getCardListScreen();
                }

                if (MemoDict.getModeTwoType() == 1) {
                    refresh = true;
                }
            } else if (MemoDict.currentScreen == MemoDict.getOptionsScreen()) {
                int choice = MemoDict.getOptionsScreen().getComboIndex(MemoDict.getSortField());
                if (MemoDict.mode == 2) {
                    MemoDict.setModeTwoSort(choice);
                } else if (MemoDict.mode == 3) {
                    MemoDict.setModeThreeSort(choice);
                } else {
                    MemoDict.setModeFourSort(choice);
                }

                choice = MemoDict.getOptionsScreen().getComboIndex(MemoDict.getCountField());
                if (MemoDict.mode == 2) {
                    // The count is stored as combo index + 1, so the first choice means a count of
                    // 1.
                    MemoDict.setModeTwoCount(choice + 1);
                } else if (MemoDict.mode == 3) {
                    MemoDict.setModeThreeCount(choice + 1);
                } else {
                    MemoDict.setModeFourCount(choice + 1);
                }

                choice = MemoDict.getOptionsScreen().getComboIndex(MemoDict.getTypeField());
                MemoDict.setCurrentType(choice);
                if (MemoDict.mode == 2) {
                    MemoDict.setModeTwoType(choice);
                } else if (MemoDict.mode == 3) {
                    MemoDict.setModeThreeType(choice);
                } else {
                    MemoDict.setModeFourType(choice);
                }

                if (MemoDict.mode == 2) {
                    if (MemoDict.getOptionsScreen().isChecked(MemoDict.getSwitchField())) {
                        MemoDict.setModeTwoSwitch((byte)1);
                    } else {
                        MemoDict.setModeTwoSwitch((byte)0);
                    }

                    // The mode-two switches occupy three consecutive fields starting at the switch
                    // field.
                    if (MemoDict.getOptionsScreen().isChecked(MemoDict.getSwitchField() + 1)) {
                        MemoDict.modeTwoSecondSwitch = 1;
                    } else {
                        MemoDict.modeTwoSecondSwitch = 0;
                    }

                    if (MemoDict.getOptionsScreen().isChecked(MemoDict.getSwitchField() + 2)) {
                        MemoDict.modeTwoThirdSwitch = 1;
                    } else {
                        MemoDict.modeTwoThirdSwitch = 0;
                    }
                } else if (MemoDict.mode == 3) {
                    if (MemoDict.getOptionsScreen().isChecked(MemoDict.getSwitchField())) {
                        MemoDict.setModeThreeSwitch((byte)1);
                    } else {
                        MemoDict.setModeThreeSwitch((byte)0);
                    }
                } else if (MemoDict.mode == 4) {
                    if (MemoDict.getOptionsScreen().isChecked(MemoDict.getSwitchField())) {
                        MemoDict.setModeFourSwitch((byte)1);
                    } else {
                        MemoDict.setModeFourSwitch((byte)0);
                    }
                }

                if (MemoDict.mode == 2 && MemoDict.getModeTwoType() == 4) {
                    MemoDict.currentScreen = MemoDict.getCardScreen(this.memoDict);
                } else if (MemoDict.mode == 3 && MemoDict.getModeThreeType() == 4) {
                    MemoDict.currentScreen = MemoDict.getCardScreen(this.memoDict);
                } else if (MemoDict.mode == 4 && MemoDict.getModeFourType() == 4) {
                    MemoDict.currentScreen = MemoDict.getCardScreen(this.memoDict);
                } else {
                    MemoDict.currentScreen = this.buildScreen();
                }

                // With a pending action the view is refreshed at the end and state is not saved
                // here; otherwise state is saved now.
                if (this.memoDict.hasPendingAction()) {
                    refresh = true;
                } else {
                    this.memoDict.saveState();
                }
            } else if (MemoDict.currentScreen.layoutType == 34) {
                if (MemoDict.mode == 2 && MemoDict.getModeTwoType() == 4 && MemoDict.hasCardList()) {
                    MemoDict.currentScreen = MemoDict.getCardListScreen();
                } else {
                    MemoDict.currentScreen = MemoDict.getStudyScreen();
                }

                this.markDirty();
                if (MemoDict.getModeTwoType() == 1) {
                    this.memoDict.refreshView();
                }

                return;
            } else if (MemoDict.currentScreen == MemoDict.getFilterScreen()) {
                // The new filter is applied only if at least one of the three part boxes or five
                // level boxes is ticked; with none ticked the old filter stays and the study or
                // card list screen is shown again.
                boolean anyChecked = false;

                int i;
                for(i = 0; i < 3; ++i) {
                    if (MemoDict.getFilterScreen().isChecked(MemoDict.getPartFieldStart() + i)) {
                        anyChecked = true;
                    }
                }

                for(i = 0; i < 5; ++i) {
                    if (MemoDict.getFilterScreen().isChecked(MemoDict.getLevelFieldStart() + i)) {
                        anyChecked = true;
                    }
                }

                if (anyChecked) {
                    // Part filter slots map from three checkboxes: slot 0 is always cleared, slot
                    // 1 follows the first box, slots 2 through 14 (thirteen entries) all follow
                    // the second box together, and slot 15 follows the third.
                    MemoDict.getPartFilter()[0] = false;
                    MemoDict.getPartFilter()[1] = MemoDict.getFilterScreen().isChecked(MemoDict.getPartFieldStart());
                    if (MemoDict.getFilterScreen().isChecked(MemoDict.getPartFieldStart() + 1)) {
                        for(i = 2; i < 15; ++i) {
                            MemoDict.getPartFilter()[i] = true;
                        }
                    } else {
                        for(i = 2; i < 15; ++i) {
                            MemoDict.getPartFilter()[i] = false;
                        }
                    }

                    MemoDict.getPartFilter()[15] = MemoDict.getFilterScreen().isChecked(MemoDict.getPartFieldStart() + 2);
                    // Level filter slot 0 is always cleared; slots 1 to 5 follow the five level
                    // boxes, so box i sets slot i + 1.
                    MemoDict.getLevelFilter()[0] = false;

                    for(i = 0; i < 5; ++i) {
                        if (MemoDict.getFilterScreen().isChecked(MemoDict.getLevelFieldStart() + i)) {
                            MemoDict.getLevelFilter()[i + 1] = true;
                        } else {
                            MemoDict.getLevelFilter()[i + 1] = false;
                        }
                    }

                    MemoDict.applyFilter();
                    if (MemoDict.getModeThreeType() == 4) {
                        MemoDict.currentScreen = MemoDict.getCardScreen(this.memoDict);
                    } else if (MemoDict.filteredCount > 0) {
                        MemoDict.setSessionActive(true);
                        // The review queue is reset and then loaded with the same filter key, so
                        // the session starts from the freshly filtered words.
                        MemoDict.reviewQueue.reset(MemoDict.filterKey);
                        MemoDict.reviewQueue.load(MemoDict.filterKey);
                        this.handleKey(0);
                        if (MemoDict.getModeThreeType() == 1) {
                            this.memoDict.refreshView();
                        }
                    } else {
                        // When the filter leaves no words, the session ends at the start screen.
                        MemoDict.mode = 0;
                        MemoDict.currentScreen = MemoDict.getStartScreen();
                    }
                } else {
                    if ((MemoDict.mode != 2 || MemoDict.getModeTwoType() != 4) && (MemoDict.mode != 3 || MemoDict.getModeThreeType() != 4) && (MemoDict.mode != 4 || MemoDict.getModeFourType() != 4) || !MemoDict.hasCardList()) {
                        MemoDict.currentScreen = MemoDict.getStudyScreen();
                    } else {
                        MemoDict.currentScreen = MemoDict.getCardListScreen();
                    }

                    if (this.memoDict.hasPendingAction()) {
                        refresh = true;
                    }
                }
            } else if (MemoDict.currentScreen == MemoDict.getPathScreen()) {
                MemoDict.selectedName = MemoDict.getBrowsedName(this.memoDict);
                // Purposes 1 and 3 return to settings; the other purposes each open their own
                // follow-up screen after the browsed name is stored.
                if (MemoDict.getPathPurpose() != 1 && MemoDict.getPathPurpose() != 3) {
                    if (MemoDict.getPathPurpose() == 2) {
                        MemoDict.currentScreen = MemoDict.getChoiceScreen();
                    } else if (MemoDict.getPathPurpose() == 4) {
                        MemoDict.currentScreen = MemoDict.getImportScreen();
                    } else if (MemoDict.getPathPurpose() == 6) {
                        MemoDict.currentScreen = this.memoDict.getFolderScreen();
                    } else if (MemoDict.getPathPurpose() == 7) {
                        MemoDict.currentScreen = MemoDict.getListScreen();
                    }
                } else {
                    MemoDict.currentScreen = MemoDict.getSettingsScreen();
                }
            } else if (MemoDict.currentScreen.layoutType == 111 || MemoDict.currentScreen == MemoDict.getPickerScreen()) {
                MemoDict.currentScreen = MemoDict.getSettingsScreen();
            } else if (MemoDict.currentScreen == MemoDict.getEntryScreen()) {
                // Entry result 1 returns to the list. Any other result returns to the detail
                // screen and reopens the page when the item's status is 3. In both cases the entry
                // screen is discarded.
                if (MemoDict.getEntryResult() == 1) {
                    MemoDict.currentScreen = MemoDict.getListScreen();
                    this.markDirty();
                } else {
                    MemoDict.currentScreen = MemoDict.getDetailScreen();
                    this.markDirty();
                    if (MemoDict.getCurrentItem().status == 3) {
                        this.memoDict.openPage();
                    }
                }

                MemoDict.setEntryScreen((Page) null);
                return;
            } else if (MemoDict.currentScreen.layoutType == 26) {
                String percentText;
                if ((percentText = MemoDict.getPreferenceScreen().getTextOrInt(1)).length() != 0) {
                    try {
                        int percent;
                        // Only percentages 1 to 100 are stored, so the byte cast cannot overflow;
                        // other values keep the old setting.
                        if ((percent = Integer.parseInt(percentText)) > 0 && percent <= 100) {
                            MemoDict.setPercentage((byte) percent);
                        }
                    } catch (Exception e) {
                    }
                }

                MemoDict.setChoiceOption((byte) MemoDict.getPreferenceScreen().getComboIndex(3));
                MemoDict.currentScreen = MemoDict.getListScreen();
                this.markDirty();
                return;
            } else if (MemoDict.currentScreen.layoutType == 131 || MemoDict.currentScreen.layoutType == 132) {
                MemoDict.currentScreen = MemoDict.createPage(13);
            } else if (MemoDict.currentScreen == MemoDict.getPlayerScreen()) {
                // On the player screen, Back pauses instead of leaving and shows the Resume label.
                MemoDict.paused = true;
                MemoDict.getPlayerScreen().setCommandLabels(MemoDict.getCommandResume(), MemoDict.getCommandNext());
                this.resetView();
                return;
            } else if (MemoDict.currentScreen == MemoDict.getScreenEight()) {
                this.resetView();
                MemoDict.setScreenEight((Page) null);
                return;
            } else if (MemoDict.mode == 1) {
                if (MemoDict.currentScreen.layoutType != 12 && MemoDict.currentScreen.layoutType != 14 && MemoDict.currentScreen.layoutType != 13) {
                    int count = MemoDict.getHistory().size();
                    // Any screen other than the choice screen walks back through history when
                    // return is allowed or history is not empty. With two or more entries it
                    // re-searches, with one it restores the saved mode, and with none it leaves
                    // lookup for the start screen.
                    if (MemoDict.currentScreen != MemoDict.getChoiceScreen() && (MemoDict.canReturn() || count != 0)) {
                        if (count > 1) {
                            HistoryEntry last;
                            MemoDict.setLastText((last = (HistoryEntry) MemoDict.getHistory().elementAt(count - 1)).text);
                            MemoDict.setLastIndex(last.index);
                            int bookId = last.bookId;
                            int position = last.position;
                            MemoDict.getHistory().removeElementAt(count - 1);
                            // After the removal the history holds count - 1 entries, so index
                            // count - 2 is the new last entry and is valid because count > 1.
                            HistoryEntry previous = (HistoryEntry) MemoDict.getHistory().elementAt(count - 2);
                            // The book is switched before the search so the query runs against the
                            // book the popped entry came from; the dictionary file is closed first
                            // only when its state is 68.
                            if (bookId != MemoDict.getCurrentBookId()) {
                                MemoDict.setCurrentBookId(bookId);
                                if (MemoDict.getDictFile().state == 68) {
                                    MemoDict.getDictFile().close();
                                }

                                MemoDict.openBook(bookId);
                            }

                            // Re-runs the previous entry's query, but at the position saved in the
                            // popped entry.
                            this.memoDict.search(previous.query, 0, position);
                            return;
                        } else if (count == 1) {
                            HistoryEntry first;
                            MemoDict.setLastText((first = (HistoryEntry) MemoDict.getHistory().elementAt(0)).text);
                            MemoDict.setLastIndex(first.index);
                            MemoDict.getHistory().removeElementAt(count - 1);
                            MemoDict.mode = MemoDict.getSavedMode();
                            MemoDict.setSavedMode(0);
                            MemoDict.currentScreen = MemoDict.getSavedScreen();
                            if (MemoDict.mode == 1) {
                                if (MemoDict.currentScreen.layoutType != 14) {
                                    this.memoDict.search(MemoDict.getDefaultQuery(), 0, first.position);
                                    return;
                                }

                                if (MemoDict.currentScreen.tag != MemoDict.wordTag) {
                                    MemoDict.currentScreen = MemoDict.createWordScreen();
                                } else {
                                    MemoDict.currentScreen.content = MemoDict.getWordContent();
                                }
                            }

                            if (MemoDict.mode == 2) {
                                MemoDict.setReviewFlag(MemoDict.getSavedReviewFlag());
                                MemoDict.setPlanChanged(MemoDict.getSavedPlanChanged());
                                short wordId = MemoDict.studyPlan.wordIds[MemoDict.studyPlan.position];
                                this.memoDict.loadWord(wordId);
                                MemoDict.setSavedScreen(MemoDict.getSavedScreen());
                                if (MemoDict.currentScreen.tag != MemoDict.wordTag) {
                                    this.handleKey(0);
                                } else {
                                    MemoDict.currentScreen.content = MemoDict.getWordContent();
                                }

                                this.refreshButtons();
                            } else if (MemoDict.mode == 3) {
                                MemoDict.setReviewFlag(MemoDict.getSavedReviewFlag());
                                MemoDict.setPlanChanged(MemoDict.getSavedPlanChanged());
                                MemoDict.reviewQueue.reset(MemoDict.filterKey);
                                MemoDict.reviewQueue.load(MemoDict.filterKey);
                                MemoDict.setSavedScreen(MemoDict.getSavedScreen());
                                if (MemoDict.currentScreen.tag != MemoDict.wordTag) {
                                    this.handleKey(0);
                                } else {
                                    MemoDict.currentScreen.content = MemoDict.getWordContent();
                                }

                                this.refreshButtons();
                            } else if (MemoDict.mode == 4) {
                                MemoDict.setReviewFlag(MemoDict.getSavedReviewFlag());
                                MemoDict.setPlanChanged(MemoDict.getSavedPlanChanged());
                                MemoDict.setSavedScreen(MemoDict.getSavedScreen());
                                if (MemoDict.currentScreen.tag != MemoDict.wordTag) {
                                    this.handleKey(0);
                                } else {
                                    MemoDict.currentScreen.content = MemoDict.getWordContent();
                                }

                                MemoDict.setInputText("");
                                MemoDict.setInputIndex(-1);
                                this.refreshButtons();
                            } else if (MemoDict.mode == 7 && !MemoDict.isPlaying() && MemoDict.getCurrentItem().status == 3) {
                                this.memoDict.openPage();
                            }

                            if (MemoDict.isPlaying()) {
                                MemoDict.wordQueue.reset(0);
                            }

                            this.markDirty();
                            return;
                        } else {
                            // Leaving lookup with empty history stops playback, records the
                            // current position, and flushes the store before returning to the
                            // start screen.
                            MemoDict.setLookupActive(false);
                            MemoDict.paused = true;
                            MemoDict.setSelectedIndex(-1);
                            MemoDict.setSessionOpen(false);
                            this.memoDict.prepareView();
                            MemoDict.setLastPosition(this.memoDict.getPosition());
                            MemoDict.getStore(this.memoDict).flush();
                            MemoDict.mode = 0;
                            MemoDict.currentScreen = MemoDict.getStartScreen();
                        }

                        this.markDirty();
                        return;
                    }

                    // This branch is reached only from the choice screen, or when return is not
                    // allowed and history is empty.
                    MemoDict.setResultShown(true);
                    if (MemoDict.hasResult()) {
                        MemoDict.currentScreen = MemoDict.getResultScreen();
                    } else {
                        MemoDict.currentScreen = MemoDict.getMainScreen();
                        MemoDict.setPlanChanged(false);
                        MemoDict.setReviewFlag(false);
                        MemoDict.setInputBuffer(new StringBuffer());
                        MemoDict.setShowAnswer(false);
                        this.memoDict.openResult();
                    }

                    if (MemoDict.isPlaying()) {
                        MemoDict.wordQueue.reset(0);
                    }

                    this.markDirty();
                    return;
                } else {
                    if (MemoDict.currentScreen.layoutType == 14) {
                        MemoDict.setResultShown(true);
                    }

                    if (MemoDict.canReturn()) {
                        if (MemoDict.hasResult()) {
                            MemoDict.currentScreen = MemoDict.getResultScreen();
                        } else {
                            MemoDict.currentScreen = MemoDict.getMainScreen();
                            this.memoDict.openResult();
                        }
                    } else {
                        MemoDict.currentScreen = MemoDict.getStudyScreen();
                    }

                    this.markDirty();
                    return;
                }
            } else if (MemoDict.mode == 2 || MemoDict.mode == 3 || MemoDict.mode == 4 || MemoDict.mode == 5 || MemoDict.mode == 6 || MemoDict.mode == 7) {
                this.memoDict.saveState();
                if (MemoDict.mode == 2) {
                    this.memoDict.closeBook();
                }

                // The start-screen exit is taken unless the mode's type is 4 and no card list
                // exists; in that case the plan is marked changed and the card list screen is
                // shown instead.
                if ((MemoDict.mode != 2 || MemoDict.getModeTwoType() != 4) && (MemoDict.mode != 3 || MemoDict.getModeThreeType() != 4) && (MemoDict.mode != 4 || MemoDict.getModeFourType() != 4) || MemoDict.hasCardList()) {
                    // In mode 4 with choice 2, Back returns to the first page of the book list
                    // while keeping mode 4, after flushing the store.
                    if (MemoDict.mode == 4 && MemoDict.getChoiceIndex() == 2) {
                        MemoDict.getStore(this.memoDict).flush();
                        MemoDict.currentScreen = MemoDict.getBookListScreen();
                        MemoDict.setPageIndex(1);
                        this.markDirty();
                        return;
                    }

                    if (MemoDict.mode == 5) {
                        // The cached mode-5 screen is dropped only when changes were counted, so
                        // it is rebuilt on the next visit.
                        if (this.memoDict.countChanges() != 0) {
                            MemoDict.setModeFiveScreen((Page) null);
                        }
                    } else if (MemoDict.mode == 6) {
                        // The two form fields are trimmed and kept only while the form is not
                        // locked.
                        if (MemoDict.currentScreen.layoutType == 73 && !MemoDict.isFormLocked()) {
                            MemoDict.formValue = MemoDict.currentScreen.getTextOrInt(1).trim();
                            MemoDict.setFormDetail(MemoDict.currentScreen.getTextOrInt(5).trim());
                        }
                    } else if (MemoDict.mode == 7) {
                        // Backing out of the detail screen returns to the list and drops every
                        // cached mode-7 screen while staying in mode 7.
                        if (MemoDict.currentScreen == MemoDict.getListScreen()) {
                            MemoDict.setSelectedItem(MemoDict.getListScreen().getItem(MemoDict.getListScreen().getSelectedIndex()));
                            MemoDict.setModeSevenScreen((Page) null);
                        } else if (MemoDict.currentScreen == MemoDict.getDetailScreen()) {
                            MemoDict.setSessionOpen(false);
                            this.memoDict.closeEditor();
                            MemoDict.currentScreen = MemoDict.getListScreen();
                            this.markDirty();
                            MemoDict.setListScreen((ListPage) null);
                            MemoDict.setEntryScreen((Page) null);
                            MemoDict.setDetailScreen((Page) null);
                            MemoDict.setDetailMenu((Page) null);
                            return;
                        }
                    }

                    MemoDict.setSessionOpen(false);
                    // Only modes 2 and 3 flush the store when returning to the start screen.
                    if (MemoDict.mode == 2 || MemoDict.mode == 3) {
                        MemoDict.getStore(this.memoDict).flush();
                    }

                    MemoDict.mode = 0;
                    MemoDict.currentScreen = MemoDict.getStartScreen();
                    this.markDirty();
                } else {
                    MemoDict.setPlanChanged(true);
                    MemoDict.currentScreen = MemoDict.getCardListScreen();
                    this.markDirty();
                }
                return;
            }

            // The canvas is marked dirty before the optional refresh so the refreshed view gets
            // redrawn.
            this.markDirty();
            if (refresh) {
                this.memoDict.refreshView();
            }
        } catch (Exception e) {
            // Any exception is reported under the tag "ds"; changes made before the throw are
            // kept.
            MemoDict.showError("ds", e);
        }
    }
}
