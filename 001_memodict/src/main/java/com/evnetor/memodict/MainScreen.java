package com.evnetor.memodict;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * This is a full-screen canvas whose own thread polls input, playback and timers, then paints into
 * the buffer and requests repaints.
 */
public final class MainScreen extends Canvas implements Runnable {
    private final MemoDict memoDict;
    private Thread loopThread;
    private int cursor;
    boolean dirty;
    private boolean paused;
    private long lastEventTime;
    int width;
    int height;
    int dragStartX;
    int dragStartY;
    int dirtyBottom;
    boolean keyPending;

    /**
     * Creates the full-screen canvas, resets drawing state, and starts the
     * polling thread.
     */
    public MainScreen(MemoDict memoDict) {
        this.memoDict = memoDict;
        this.dirty = false;
        this.cursor = 40;
        this.dirtyBottom = 0;
        this.keyPending = false;
        this.paused = false;
        setFullScreenMode(true);
        // The thread is started last so run sees every field already assigned. The loop runs until
        // dirty becomes true.
        this.loopThread = new Thread(this);
        this.loopThread.start();
    }

    public final void run() {
        long now = System.currentTimeMillis();
        this.lastEventTime = now;
        while (!dirty) {
            now += (long) cursor;
            // Because lastEventTime is set to the previous value of now at the end of every pass,
            // remaining always equals cursor. With the initial cursor of 40, each pass waits 40 ms
            // plus however long its own work takes.
            long remaining = now - this.lastEventTime;
            boolean needsRedraw = false;
            int contentDirty = 0;
            boolean clockChanged = false;
            if (remaining > 0) {
                synchronized (this) {
                    try {
                        this.wait(remaining);
                    } catch (InterruptedException ignored) { }
                }
            }
            // When initialisation failed, the loop keeps sleeping but does no work. paint then
            // draws the message screen instead of the buffer.
            if (!MemoDict.isInitFailed()) {
                MemoDict.prepareFrame();
                // A key is dispatched only when KeyMap is active and a non-zero key is pending.
                if (KeyMap.active && MemoDict.pendingKey() != 0) {
                    MemoDict.prepareFrame();
                    KeyMap.dispatch(MemoDict.pendingKey());
                }

                long nowMs = System.currentTimeMillis();
                if (MemoDict.screenState() == 1) {
                    // State 1 moves to 5 only after 400 ms with no new key. State 10 below uses a
                    // 200 ms window instead.
                    if (nowMs - MemoDict.lastKeyTime() >= 400L) {
                        MemoDict.setScreenState(5);
                        contentDirty = 1;
                    }
                } else if (MemoDict.screenState() == 10) {
                    if (nowMs - MemoDict.lastKeyTime() >= 200L) {
                        MemoDict.setScreenState(11);
                        MemoDict.getInputHandler().setRow(MemoDict.selectedItem());
                        MemoDict.commitItem(MemoDict.selectedItem());
                        int newState = MemoDict.getInputHandler().getItemFlags(MemoDict.selectedItem());
                        // Only an item whose flags equal 11 moves on to state 15 and has the
                        // selected value written and applied.
                        if (newState == 11) {
                            MemoDict.setScreenState(15);
                            MemoDict.getInputHandler().setItemValue(MemoDict.selectedItem(), MemoDict.selectedValue());
                            applyItemValue(MemoDict.selectedItem());
                        }
                        contentDirty = 1;
                    }
                } else if (MemoDict.screenState() == 11) {
                    // A press held for at least 1000 ms on the file browser in mode 7 opens a
                    // popup for the selected entry. After that the state returns to 0, so the
                    // popup opens only once per press.
                    if (nowMs - MemoDict.lastKeyTime() >= 1000L
                            && MemoDict.currentContext == MemoDict.getFileBrowser() && MemoDict.currentMode() == 7) {
                        int flags = MemoDict.getFileBrowser().getItemFlags(MemoDict.getFileBrowser().getSelectedIndex());
                        // This accepts only flags whose bits 16 to 23 equal 1 (0x010000).
                        // Directory names ending in "/" and the ".." entry are then excluded
                        // below.
                        if ((flags & 0xff0000) == 65536) {
                            String entryName = MemoDict.getFileBrowser().getEntryName(MemoDict.getFileBrowser().getSelectedIndex());
                            if (!entryName.endsWith("/") && !entryName.equals("..")) {
                                MemoDict.showPopup(new TableContext("\u6dfb\u52a0\u8bfe\u4ef6", MemoDict.menuFont(),
                                        MemoDict.menuX + MemoDict.itemSize(),
                                        MemoDict.menuY + MemoDict.itemSize() / 2,
                                        MemoDict.menuWidth - (MemoDict.itemSize() << 1),
                                        MemoDict.menuHeight - MemoDict.itemSize(),
                                        MemoDict.itemSize(), MemoDict.menuStyle(), 4, 4));
                                MemoDict.getPopup().setItems(MemoDict.getRootWidget(memoDict), MemoDict.menuIndex());
                                MemoDict.getPopup().setPosition(MemoDict.getTouchX(), MemoDict.getTouchY());
                                MemoDict.getPopup().close();
                                MemoDict.getPopup().setIndex(0);
                                contentDirty = 1;
                                MemoDict.setScreenState(0);
                            }
                        }
                    }
                }

                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(System.currentTimeMillis()));
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                cal.get(Calendar.SECOND);

                if (MemoDict.getPlayer(memoDict) != null && MemoDict.getPlayer(memoDict).connection != null) {
                    try {
                        if (MemoDict.getPlayer(memoDict).playerState == 3 || MemoDict.getPlayer(memoDict).playerState == 4) {
                            MemoDict.getPlayer(memoDict).update();
                        } else if (MemoDict.getPlayer(memoDict).playerState == 5) {
                            MemoDict.getPlayer(memoDict).connection.close();
                        }
                    } catch (Exception e) {
                        // Any failure while updating or closing the player resets playerState to
                        // 0, so the next pass does not touch the connection.
                        MemoDict.getPlayer(memoDict).playerState = 0;
                    }
                }

                if (MemoDict.showMessage || MemoDict.isFileMode()) {
                    if (MemoDict.isFileMode()) {
                        if (MemoDict.getHistory().state == 0) {
                            MemoDict.getHistory().counter++;
                        } else if (MemoDict.getHistory().state == 4) {
                            if (MemoDict.getHistory().subState == 4) {
                                MemoDict.getHistory().subState = 0;
                                memoDict.refreshPlayer();
                                MemoDict.currentContext = memoDict.getCurrentContext();
                                needsRedraw = true;
                                contentDirty = 1;
                            }
                        } else if (MemoDict.getHistory().state == 5) {
                            if (MemoDict.getHistory().stream != null && MemoDict.getHistory().subState == 3) {
                                MemoDict.getHistory().closeStream();
                                MemoDict.getHistory().subState = 0;
                            }
                            // Each queued entry is removed before it is opened, so it is opened at
                            // most once. Its first character is a prefix and is stripped before
                            // the rest is used as the path.
                            if (MemoDict.getHistory().queue.size() > 0) {
                                String dlUrl = (String) MemoDict.getHistory().queue.elementAt(0);
                                MemoDict.getHistory().queue.removeElementAt(0);
                                dlUrl = dlUrl.substring(1);
                                MemoDict.getDictFile().audioPath = dlUrl;
                                memoDict.openFile(dlUrl, 0L, -1L);
                            }
                        } else if (MemoDict.getHistory().state > 0) {
                            long playbackPos = memoDict.getPlaybackTime();
                            // The position is divided by 1,000,000 so the top bar redraws only
                            // when this quotient changes. For example, 2,500,000 gives 2.
                            long playbackTime = playbackPos / 1000000L;
                            if (playbackTime != MemoDict.lastSeconds) {
                                MemoDict.lastSeconds = playbackTime;
                                needsRedraw = true;
                            }

                            boolean rangeEnded = false;

                            // A range ends only in state 1 with playMode 2 or 3, once a positive
                            // deadline has been reached. In playMode 3 it also ends when subState
                            // is 5.
                            if (MemoDict.getHistory().state == 1 && (MemoDict.getHistory().playMode == 2 || MemoDict.getHistory().playMode == 3)) {
                                if (MemoDict.getDictFile().format == 2) {
                                    if (playbackPos >= MemoDict.getHistory().deadline && MemoDict.getHistory().deadline > 0) {
                                        rangeEnded = true;
                                    }
                                } else if (playbackPos >= MemoDict.getHistory().deadline && MemoDict.getHistory().deadline > 0) {
                                    rangeEnded = true;
                                }
                                if (MemoDict.getHistory().playMode == 3 && MemoDict.getHistory().subState == 5) {
                                    rangeEnded = true;
                                }
                                if (rangeEnded) {
                                    try {
                                        if (MemoDict.getHistory().subState == 5) {
                                            // This resets subState from 5 to 1 before hasError is
                                            // computed below, so a range end handled in this pass
                                            // never also goes through the end-of-media branch.
                                            MemoDict.getHistory().subState = 1;
                                            MemoDict.getHistory().startPlayback();
                                        }
                                        if (MemoDict.getDictFile().fileType != 'a') {
                                            MemoDict.getHistory().nextTime = -1L;
                                            if (MemoDict.getDictFile().format == 2 && MemoDict.getDictFile().timeStamps != null) {
                                                MemoDict.getDictFile().currentIndex = MemoDict.getHistory().path;
                                                memoDict.jumpToEntry(MemoDict.getDictFile().currentIndex, MemoDict.getHistory().value);
                                                MemoDict.currentContext = memoDict.getCurrentContext();
                                            } else if (MemoDict.getDictFile().format != 2) {
                                                MemoDict.getDictFile().currentIndex = MemoDict.getHistory().path;
                                                memoDict.jumpToEntry(MemoDict.getDictFile().currentIndex, MemoDict.getHistory().value);
                                                MemoDict.currentContext = memoDict.getCurrentContext();
                                            }
                                        } else {
                                            MemoDict.playChar(MemoDict.getHistory().value);
                                        }
                                        needsRedraw = true;
                                        contentDirty = 1;
                                    } catch (Exception e) {
                                        MemoDict.logMessage("[st" + MemoDict.getHistory().value + "]");
                                    }
                                }
                            }

                            boolean hasError = false;
                            if (MemoDict.getHistory().state == 1 && MemoDict.getHistory().subState == 5) {
                                hasError = true;
                            }
                            // Stepping forward needs a positive nextTime that has already been
                            // passed. A pass that just handled a range end or an end of media
                            // never steps.
                            if (!rangeEnded && MemoDict.getHistory().state == 1 && MemoDict.getHistory().nextTime > 0L &&
                                    !hasError && playbackPos > MemoDict.getHistory().nextTime) {
                                if ((MemoDict.getDictFile().fileType == 'a' || MemoDict.getDictFile().format == 2) &&
                                        MemoDict.getDictFile().timeStamps != null) {
                                    // For timed files, the line is found from the current
                                    // position. The next boundary time and the selection bounds
                                    // are then taken from that line.
                                    int lineIdx = MemoDict.getDictFile().findLineByTime(playbackPos);
                                    MemoDict.getDictFile().currentIndex = lineIdx;
                                    MemoDict.getDictFile().loadLineFields(MemoDict.getDictFile().currentIndex);
                                    long nextTime = MemoDict.getDictFile().findTimeAfterIndex(lineIdx);
                                    MemoDict.setSeekTime(nextTime);
                                    MemoDict.selectionStart = MemoDict.getDictFile().findPrevIndex(lineIdx);
                                    MemoDict.selectionEnd = MemoDict.getDictFile().findEndIndex(lineIdx);
                                    MemoDict.currentContext = memoDict.getCurrentContext();
                                    needsRedraw = true;
                                    contentDirty = 1;
                                }
                                // Untimed files advance exactly one entry per boundary and never
                                // go past entryCount - 1.
                                if (MemoDict.getDictFile().fileType != 'a' && MemoDict.getDictFile().format != 2 &&
                                        MemoDict.getDictFile().currentIndex + 1 < MemoDict.getDictFile().entryCount) {
                                    MemoDict.getHistory().nextTime = -1L;
                                    MemoDict.getDictFile().currentIndex++;
                                    MemoDict.getDictFile().loadLineFields(MemoDict.getDictFile().currentIndex);
                                    MemoDict.selectionEnd = MemoDict.selectionStart = MemoDict.getDictFile().currentIndex;
                                    MemoDict.advanceDictionary();
                                    MemoDict.currentContext = memoDict.getCurrentContext();
                                    needsRedraw = true;
                                    contentDirty = 1;
                                }
                            }

                            // At end of media, play mode 0 rewinds to the first entry and mode 1
                            // replays from 0. Modes 2 and 3 move to the next index, and a negative
                            // result stops playback.
                            if (hasError) {
                                if (MemoDict.getPlayMode() == 0) {
                                    // The rewind is skipped in history playMode 3, although the
                                    // entry reset below still runs.
                                    if (MemoDict.getHistory().playMode != 3) {
                                        MemoDict.getHistory().subState = 4;
                                        MemoDict.getHistory().position = 0L;
                                        MemoDict.getHistory().state = 2;
                                        MemoDict.getHistory().seek(0L);
                                        MemoDict.setPlayMode(1);
                                    }
                                    if (MemoDict.getDictFile().fileType != 'a') {
                                        MemoDict.getHistory().nextTime = -1L;
                                        MemoDict.getDictFile().currentIndex = 0;
                                        MemoDict.getDictFile().loadLineFields(0);
                                        MemoDict.advanceDictionary();
                                        if (MemoDict.getDictFile().timeStamps != null) {
                                            long seekTo = MemoDict.getDictFile().findTimeAfterIndex(0);
                                            memoDict.seekRange(0L, seekTo);
                                            MemoDict.selectionStart = MemoDict.getDictFile().findPrevIndex(0);
                                            MemoDict.selectionEnd = MemoDict.getDictFile().findEndIndex(0);
                                        } else {
                                            MemoDict.selectionStart = 0;
                                            MemoDict.selectionEnd = 0;
                                        }
                                        MemoDict.currentContext = memoDict.getCurrentContext();
                                        needsRedraw = true;
                                        contentDirty = 1;
                                    }
                                } else if (MemoDict.getPlayMode() == 1) {
                                    memoDict.seekTime(0L);
                                    MemoDict.getHistory().subState = 1;
                                    MemoDict.getHistory().startPlayback();
                                } else if (MemoDict.getPlayMode() == 2 || MemoDict.getPlayMode() == 3) {
                                    MemoDict.getHistory().subState = 4;
                                    int nextTable = MemoDict.nextIndex(MemoDict.getPlayMode() == 3);
                                    memoDict.seekTime(0L);
                                    if (nextTable < 0) {
                                        memoDict.stopPlayback();
                                    } else {
                                        memoDict.prepareAudio();
                                        MemoDict.getTable().setRow(nextTable);
                                        memoDict.playSelection(false);
                                    }
                                }
                            }
                        }
                    }
                } else if (MemoDict.lastHour() != hour || MemoDict.lastMinute() != minute) {
                    clockChanged = true;
                }

                // Bit 1: top bar, bit 2: whole screen, bit 4: bottom bar.
                int repaintFlags = 0;
                if (needsRedraw || MemoDict.dirtyTop) {
                    MemoDict.dirtyTop = false;
                    drawTopBar();
                    repaintFlags = 1;
                }
                if (contentDirty != 0 || MemoDict.dirtyBar) {
                    // While busyBottom is set, a pending whole-screen request is cleared without
                    // painting. The flag is held only for the duration of paintScreen.
                    if (MemoDict.busyBottom) {
                        MemoDict.dirtyBar = false;
                    } else {
                        MemoDict.busyBottom = true;
                        MemoDict.dirtyBar = false;
                        paintScreen();
                        MemoDict.busyBottom = false;
                        repaintFlags |= 2;
                    }
                }

                if (clockChanged || MemoDict.dirtyBottomFlag) {
                    MemoDict.dirtyBottomFlag = false;
                    drawBottomBar();
                    repaintFlags |= 4;
                }

                // Only a top-bar-only or bottom-bar-only update gets a partial repaint. Any
                // combination, or a whole-screen paint (bit 2), repaints the full canvas.
                if (repaintFlags > 0) {
                    if (repaintFlags == 1) {
                        repaintRect(MemoDict.getDirtyX(), MemoDict.getDirtyY(),
                                MemoDict.getDirtyWidth(), MemoDict.getDirtyHeight());
                    } else if (repaintFlags == 4) {
                        if (MemoDict.getDirtyCount() > 0) {
                            // The repaint height comes from getDirtyCount, and a zero count skips
                            // the repaint entirely.
                            repaintRect(MemoDict.getLastDirtyX(), MemoDict.getLastDirtyY(),
                                    MemoDict.getLastDirtyWidth(), MemoDict.getDirtyCount());
                        }
                    } else {
                        repaint();
                    }
                }
            }
            this.lastEventTime = now;
        }
    }

    /**
     * Paints the current back buffer while applying the active display rotation.
     */
    public final void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The clip is clamped to the logical width so the source region never runs past the
        // buffer. The height is clamped only for the unrotated and 180 degree cases.
        if (clipX + clipW > MemoDict.screenWidth) {
            clipW = MemoDict.screenWidth - clipX;
        }
        if (MemoDict.isInitFailed()) {
            // dirtyBottom only grows and keeps the lowest clip bottom seen while the message
            // screen is showing.
            if (clipY + clipH > dirtyBottom) {
                dirtyBottom = clipY + clipH;
            }
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 255);
            String msg = MemoDict.getMessage();
            if (MemoDict.showMessage) {
                msg = msg + "\n" + MemoDict.messageText;
            }
            if (MemoDict.screenWidth == 0) {
                MemoDict.screenWidth = MemoDict.screenImage.getWidth();
            }
            MemoDict.drawMessage(g, 0, 0, msg);
        } else {
            // Until a buffer exists, nothing is painted.
            if (MemoDict.getBuffer() == null) {
                return;
            }
            if (MemoDict.rotation == 0) {
                if (clipY + clipH > MemoDict.screenHeight) {
                    clipH = MemoDict.screenHeight - clipY;
                }
                g.drawRegion(MemoDict.getBuffer(), clipX, clipY, clipW, clipH, 0, clipX, clipY, 20);
            } else if (MemoDict.rotation == 180) {
                if (clipY + clipH > MemoDict.screenHeight) {
                    clipH = MemoDict.screenHeight - clipY;
                }
                // The source rectangle is read from the mirrored position in the buffer and drawn
                // rotated by 180 degrees (transform 3), anchored top-left (20).
                g.drawRegion(MemoDict.getBuffer(), clipX, MemoDict.screenHeight - clipY - clipH, clipW, clipH, 3, clipX, clipY, 20);
            } else if (MemoDict.rotation == 90) {
                // The source rectangle has its width and height swapped and is drawn with the 90
                // degree transform (5). The 270 case uses transform 6.
                g.drawRegion(MemoDict.getBuffer(), clipY, MemoDict.screenHeight - clipX - clipW, clipH, clipW, 5, clipX, clipY, 20);
            } else if (MemoDict.rotation == 270) {
                g.drawRegion(MemoDict.getBuffer(), MemoDict.screenWidth - clipY - clipH, clipX, clipH, clipW, 6, clipX, clipY, 20);
            }
        }
    }

    private void repaintRect(int x, int y, int w, int h) {
        if (MemoDict.rotation == 0) {
        } else if (MemoDict.rotation == 90) {
            // This maps a logical rectangle to device coordinates for the 90 degree view and swaps
            // width and height. With screenHeight 320, the rect (10, 0, 100, 20) becomes (300, 10,
            // 20, 100).
            int tmp = x;
            x = MemoDict.screenHeight - y - h;
            y = tmp;
            tmp = w;
            w = h;
            h = tmp;
        } else if (MemoDict.rotation == 270) {
            // For 270 degrees the logical x becomes the device y, measured back from screenWidth,
            // and width and height swap. With screenWidth 240, the rect (10, 0, 100, 20) becomes
            // (0, 130, 20, 100).
            int tmp = x;
            x = y;
            y = MemoDict.screenWidth - tmp - w;
            tmp = w;
            w = h;
            h = tmp;
        } else if (MemoDict.rotation == 180) {
            // For 180 degrees the rect is mirrored on both axes. With a 240x320 screen, the rect
            // (10, 0, 100, 20) becomes (130, 300, 100, 20).
            x = MemoDict.screenWidth - x - w;
            y = MemoDict.screenHeight - y - h;
        }
        repaint(x, y, w, h);
    }

    private void resetView() {
        MemoDict.currentContext = MemoDict.getStartContext();
        markDirty();
        // The player is refreshed only when history state is 3.
        if (MemoDict.getHistory().state == 3) {
            memoDict.refreshPlayer();
        }
    }

    private void repaintCursor() {
        // The popup's width value is used as the command when a popup is open, otherwise the
        // current context's.
        if (MemoDict.getPopup() != null) {
            handleCommand(MemoDict.getPopup().width);
        } else {
            handleCommand(MemoDict.currentContext.width);
        }
    }

    private void checkAnswer() {
        // An open popup takes precedence and receives its height value as the command. The answer
        // handling below runs only without a popup.
        if (MemoDict.getPopup() != null) {
            handleCommand(MemoDict.getPopup().height);
        } else if (MemoDict.isAnswering()) {
            MemoDict.setInputLocked(false);
            MemoDict.setHoverWidget(null);
            boolean correct = MemoDict.isCorrect();
            // A wrong answer moves to the next question only in answerState 1 and answerMode 1, on
            // the target context, when another question exists.
            if (!correct && MemoDict.answerState == 1 &&
                    MemoDict.currentContext == MemoDict.getTargetContext() &&
                    MemoDict.hasNext() && MemoDict.answerMode == 1) {
                memoDict.nextQuestion();
            }
            if (MemoDict.answerState == 7 && MemoDict.isFileMode() && MemoDict.getHistory().state == 3) {
                memoDict.refreshPlayer();
            }
            // The screen is marked dirty before onCorrectAnswer runs.
            markDirty();
            if (correct) {
                memoDict.onCorrectAnswer();
            }
        } else {
            MemoDict.setInputLocked(false);
            MemoDict.setHoverWidget(null);
            // With no current context, the state falls back to answerState 0 and the first
            // context.
            if (MemoDict.currentContext != null) {
                handleCommand(MemoDict.currentContext.height);
                return;
            }
            MemoDict.logMessage("RIGHT!");
            MemoDict.answerState = 0;
            MemoDict.currentContext = MemoDict.getFirstContext();
            markDirty();
        }
    }

}
