package com.evnetor.memodict;

import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import java.util.Timer;

/**
 * This is a full-screen canvas whose own thread polls input, playback and timers, then paints into
 * the buffer and requests repaints.
 */
public final class MainScreen extends Canvas implements Runnable {

    private final MemoDict memoDict;
    private Thread loopThread;
    private int frameInterval;
    boolean dirty;
    private boolean paused;
    private long lastEventTime;
    int width;
    int height;
    int contentLeft;
    int contentTop;
    int dirtyBottom;
    boolean keyPending;

    private long lastTime;

    boolean running;
    private int frameCount;

    int offsetX;
    int offsetY;
    int scrollStep;
    private boolean paintPending;


	boolean started;
	private int counter;
	int offset;

    boolean active;
    private int state;
    private boolean busy;

    /**
     * Creates the full-screen canvas, resets drawing state, and starts the
     * polling thread.
     */
    public MainScreen(MemoDict memoDict) {
        this.memoDict = memoDict;
        this.running = true;
        this.frameInterval = 40;
        this.dirtyBottom = 0;
        this.keyPending = false;
        this.paused = false;
        setFullScreenMode(true);
        // The thread is started last so run sees every field already assigned. The loop runs until
        // running becomes false.
        this.loopThread = new Thread(this);
        this.loopThread.start();
    }
    public final void run() {
        long now = System.currentTimeMillis();
        this.lastEventTime = now;
        while (running) {
            now += frameInterval;
            // Because lastEventTime is set to the previous value of now at the end of every pass,
            // remaining always equals frameInterval. With the initial frameInterval of 40, each pass
            // waits 40 ms plus however long its own work takes.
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
                // The backlight signal goes out only where the platform keeps the lights and a key asked for it.
                if (PlatformHelper.lightsEnabled && MemoDict.backlightSignal() != 0) {
                    MemoDict.prepareFrame();
                    PlatformHelper.signalFeedback(MemoDict.backlightSignal());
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
                        int rowFlags = MemoDict.getInputHandler().getItemFlags(MemoDict.selectedItem());
                        // Only an item whose flags equal 11 moves on to state 15 and has the
                        // selected value written and applied.
                        if (rowFlags == 11) {
                            MemoDict.setScreenState(15);
                            MemoDict.getInputHandler().dragSlider(MemoDict.selectedItem(), MemoDict.selectedValue());
                            applyItemValue(MemoDict.selectedItem());
                        }
                        contentDirty = 1;
                    }
                } else if (MemoDict.screenState() == 11) {
                    // A press held for at least 1000 ms on the file browser in mode 7 opens a
                    // popup for the selected entry. After that the state returns to 0, so the
                    // popup opens only once per press.
                    if (nowMs - MemoDict.lastKeyTime() >= 1000L
                            && MemoDict.currentTable == MemoDict.getFileBrowser() && MemoDict.currentMode() == 7) {
                        int flags = MemoDict.getFileBrowser().getItemFlags(MemoDict.getFileBrowser().getSelectedIndex());
                        // This accepts only flags whose bits 16 to 23 equal 1 (0x010000).
                        // Directory names ending in "/" and the ".." entry are then excluded
                        // below.
                        if ((flags & 0xff0000) == 65536) {
                            String entryName = MemoDict.getFileBrowser().itemText(MemoDict.getFileBrowser().getSelectedIndex());
                            if (!entryName.endsWith("/") && !entryName.equals("..")) {
                                MemoDict.showPopup(new TableContext("\u6dfb\u52a0\u8bfe\u4ef6", MemoDict.menuFont(),
                                        MemoDict.areaX + MemoDict.itemSize(),
                                        MemoDict.areaY + MemoDict.itemSize() / 2,
                                        MemoDict.areaWidth - (MemoDict.itemSize() << 1),
                                        MemoDict.areaHeight - MemoDict.itemSize(),
                                        MemoDict.itemSize(), MemoDict.menuStyle(), 4, 4));
                                MemoDict.getPopup().setItems(MemoDict.getRootWidget(memoDict), MemoDict.menuIndex());
                                MemoDict.getPopup().setPosition(MemoDict.getTouchX(), MemoDict.getTouchY());
                                MemoDict.getPopup().layout();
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

                if (MemoDict.getPlayer(memoDict) != null && MemoDict.getPlayer(memoDict).player != null) {
                    try {
                        if (MemoDict.getPlayer(memoDict).state == SoundPlayer.Closed || MemoDict.getPlayer(memoDict).state == SoundPlayer.Stopped) {
                            MemoDict.getPlayer(memoDict).release();
                        } else if (MemoDict.getPlayer(memoDict).state == SoundPlayer.Ended) {
                            MemoDict.getPlayer(memoDict).player.close();
                            // A player that sends no CLOSED (MicroEmulator's) is released here, so the queue goes on.
                            MemoDict.getPlayer(memoDict).release();
                        }
                    } catch (Exception e) {
                        // Any failure while updating or closing the player resets playerState to
                        // 0, so the next pass does not touch the connection.
                        MemoDict.getPlayer(memoDict).state = SoundPlayer.Free;
                    }
                }
                // A spelled word goes on to its answer, as a right quiz answer does (handleKey(3)).
                if (MemoDict.spelledWordPlayed(memoDict)) {
                    handleKey(3);
                    contentDirty = 1;
                }

                if (MemoDict.showMessage || MemoDict.isFileMode()) {
                    if (MemoDict.isFileMode()) {
                        if (MemoDict.player().status == 0) {
                            MemoDict.player().counter++;
                        } else if (MemoDict.player().status == 4) {
                            if (MemoDict.player().state == SoundPlayer.Stopped) {
                                MemoDict.player().state = SoundPlayer.Free;
                                memoDict.refreshPlayer();
                                MemoDict.currentTable = memoDict.getCurrentContext();
                                needsRedraw = true;
                                contentDirty = 1;
                            }
                        } else if (MemoDict.player().status == 5) {
                            if (MemoDict.player().player != null && MemoDict.player().state == SoundPlayer.Closed) {
                                MemoDict.player().closeConnection();
                                MemoDict.player().state = SoundPlayer.Free;
                            }
                            // Each queued entry is removed before it is opened, so it is opened at
                            // most once. Its first character is a prefix and is stripped before
                            // the rest is used as the path.
                            if (MemoDict.player().commandQueue.size() > 0) {
                                String queuedPath = (String) MemoDict.player().commandQueue.elementAt(0);
                                MemoDict.player().commandQueue.removeElementAt(0);
                                queuedPath = queuedPath.substring(1);
                                MemoDict.getDictFile().audioPath = queuedPath;
                                memoDict.openFile(queuedPath, 0L, -1L);
                            }
                        } else if (MemoDict.player().status > 0) {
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
                            if (MemoDict.player().status == 1 && (MemoDict.player().mode == 2 || MemoDict.player().mode == 3)) {
                                if (MemoDict.getDictFile().format == 2) {
                                    if (playbackPos >= MemoDict.player().endPosition && MemoDict.player().endPosition > 0) {
                                        rangeEnded = true;
                                    }
                                } else if (playbackPos >= MemoDict.player().endPosition && MemoDict.player().endPosition > 0) {
                                    rangeEnded = true;
                                }
                                if (MemoDict.player().mode == 3 && MemoDict.player().state == SoundPlayer.Ended) {
                                    rangeEnded = true;
                                }
                                if (rangeEnded) {
                                    try {
                                        if (MemoDict.player().state == SoundPlayer.Ended) {
                                            // This resets the state from Ended to Opening before
                                            // mediaEnded is computed below, so a range end handled
                                            // in this pass never also goes through the end-of-media
                                            // branch.
                                            MemoDict.player().state = SoundPlayer.Opening;
                                            MemoDict.player().resume();
                                        }
                                        if (MemoDict.getDictFile().fileType != 'a') {
                                            MemoDict.player().markPosition = -1L;
                                            if (MemoDict.getDictFile().format == 2 && MemoDict.getDictFile().timeStamps != null) {
                                                MemoDict.getDictFile().currentIndex = MemoDict.player().rangeStartLine;
                                                memoDict.jumpToEntry(MemoDict.getDictFile().currentIndex, MemoDict.player().startPosition);
                                                MemoDict.currentTable = memoDict.getCurrentContext();
                                            } else if (MemoDict.getDictFile().format != 2) {
                                                MemoDict.getDictFile().currentIndex = MemoDict.player().rangeStartLine;
                                                memoDict.jumpToEntry(MemoDict.getDictFile().currentIndex, MemoDict.player().startPosition);
                                                MemoDict.currentTable = memoDict.getCurrentContext();
                                            }
                                        } else {
                                            MemoDict.playChar(MemoDict.player().startPosition);
                                        }
                                        needsRedraw = true;
                                        contentDirty = 1;
                                    } catch (Exception e) {
                                        MemoDict.logMessage("[st" + MemoDict.player().startPosition + "]");
                                    }
                                }
                            }

                            boolean mediaEnded = false;
                            if (MemoDict.player().status == 1 && MemoDict.player().state == SoundPlayer.Ended) {
                                mediaEnded = true;
                            }
                            // Stepping forward needs a positive nextTime that has already been
                            // passed. A pass that just handled a range end or an end of media
                            // never steps.
                            if (!rangeEnded && MemoDict.player().status == 1 && MemoDict.player().markPosition > 0L &&
                                    !mediaEnded && playbackPos > MemoDict.player().markPosition) {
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
                                    MemoDict.currentTable = memoDict.getCurrentContext();
                                    needsRedraw = true;
                                    contentDirty = 1;
                                }
                                // Untimed files advance exactly one entry per boundary and never
                                // go past entryCount - 1.
                                if (MemoDict.getDictFile().fileType != 'a' && MemoDict.getDictFile().format != 2 &&
                                        MemoDict.getDictFile().currentIndex + 1 < MemoDict.getDictFile().entryCount) {
                                    MemoDict.player().markPosition = -1L;
                                    MemoDict.getDictFile().currentIndex++;
                                    MemoDict.getDictFile().loadLineFields(MemoDict.getDictFile().currentIndex);
                                    MemoDict.selectionEnd = MemoDict.selectionStart = MemoDict.getDictFile().currentIndex;
                                    MemoDict.advanceDictionary();
                                    MemoDict.currentTable = memoDict.getCurrentContext();
                                    needsRedraw = true;
                                    contentDirty = 1;
                                }
                            }

                            // At end of media, play mode 0 rewinds to the first entry and mode 1
                            // replays from 0. Modes 2 and 3 move to the next index, and a negative
                            // result stops playback.
                            if (mediaEnded) {
                                if (MemoDict.getPlayMode() == 0) {
                                    // The rewind is skipped in history playMode 3, although the
                                    // entry reset below still runs.
                                    if (MemoDict.player().mode != 3) {
                                        MemoDict.player().state = SoundPlayer.Stopped;
                                        MemoDict.player().pausedPosition = 0L;
                                        MemoDict.player().status = 2;
                                        MemoDict.player().setMediaTime(0L);
                                        MemoDict.setPlayMode(1);
                                    }
                                    if (MemoDict.getDictFile().fileType != 'a') {
                                        MemoDict.player().markPosition = -1L;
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
                                        MemoDict.currentTable = memoDict.getCurrentContext();
                                        needsRedraw = true;
                                        contentDirty = 1;
                                    }
                                } else if (MemoDict.getPlayMode() == 1) {
                                    memoDict.seekTime(0L);
                                    MemoDict.player().state = SoundPlayer.Opening;
                                    MemoDict.player().resume();
                                } else if (MemoDict.getPlayMode() == 2 || MemoDict.getPlayMode() == 3) {
                                    MemoDict.player().state = SoundPlayer.Stopped;
                                    int nextRow = MemoDict.nextIndex(MemoDict.getPlayMode() == 3);
                                    memoDict.seekTime(0L);
                                    if (nextRow < 0) {
                                        memoDict.stopPlayback();
                                    } else {
                                        memoDict.prepareAudio();
                                        MemoDict.getTable().setRow(nextRow);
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
                if (needsRedraw || MemoDict.redrawPending) {
                    MemoDict.redrawPending = false;
                    drawTopBar();
                    repaintFlags = 1;
                }
                if (contentDirty != 0 || MemoDict.repaintPending) {
                    // While busyBottom is set, a pending whole-screen request is cleared without
                    // painting. The flag is held only for the duration of paintScreen.
                    if (MemoDict.busyBottom) {
                        MemoDict.repaintPending = false;
                    } else {
                        MemoDict.busyBottom = true;
                        MemoDict.repaintPending = false;
                        paintScreen();
                        MemoDict.busyBottom = false;
                        repaintFlags |= 2;
                    }
                }

                if (clockChanged || MemoDict.refreshPending) {
                    MemoDict.refreshPending = false;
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
                        if (MemoDict.getLastDirtyHeight() > 0) {
                            // The repaint height comes from getLastDirtyHeight, and a zero height skips
                            // the repaint entirely.
                            repaintRect(MemoDict.getLastDirtyX(), MemoDict.getLastDirtyY(),
                                    MemoDict.getLastDirtyWidth(), MemoDict.getLastDirtyHeight());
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
                g.drawRegion(MemoDict.getBuffer(), clipX, clipY, clipW, clipH, Sprite.TRANS_NONE, clipX, clipY, Graphics.TOP | Graphics.LEFT);
            } else if (MemoDict.rotation == 180) {
                if (clipY + clipH > MemoDict.screenHeight) {
                    clipH = MemoDict.screenHeight - clipY;
                }
                // The source rectangle is read from the mirrored position in the buffer and drawn
                // rotated by 180 degrees, anchored top-left.
                g.drawRegion(MemoDict.getBuffer(), clipX, MemoDict.screenHeight - clipY - clipH, clipW, clipH, Sprite.TRANS_ROT180, clipX, clipY, Graphics.TOP | Graphics.LEFT);
            } else if (MemoDict.rotation == 90) {
                // The source rectangle has its width and height swapped and is drawn turned by 90
                // degrees; the 270 case turns it by 270.
                g.drawRegion(MemoDict.getBuffer(), clipY, MemoDict.screenHeight - clipX - clipW, clipH, clipW, Sprite.TRANS_ROT90, clipX, clipY, Graphics.TOP | Graphics.LEFT);
            } else if (MemoDict.rotation == 270) {
                g.drawRegion(MemoDict.getBuffer(), MemoDict.screenWidth - clipY - clipH, clipX, clipH, clipW, Sprite.TRANS_ROT270, clipX, clipY, Graphics.TOP | Graphics.LEFT);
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
        MemoDict.currentTable = MemoDict.getStartContext();
        markDirty();
        // The player is refreshed only when history state is 3.
        if (MemoDict.player().status == 3) {
            memoDict.refreshPlayer();
        }
    }
    private void leftSoftKey() {
        // The popup's left soft-key label is used as the command when a popup is open,
        // otherwise the current context's.
        if (MemoDict.getPopup() != null) {
            handleCommand(MemoDict.getPopup().leftText);
        } else {
            handleCommand(MemoDict.currentTable.leftText);
        }
    }
    private void rightSoftKey() {
        // An open popup takes precedence and receives its right soft-key label as the
        // command. The answer handling below runs only without a popup.
        if (MemoDict.getPopup() != null) {
            handleCommand(MemoDict.getPopup().rightText);
        } else if (MemoDict.isAnswering()) {
            MemoDict.setInputLocked(false);
            MemoDict.setHoverWidget(null);
            boolean correct = MemoDict.isCorrect();
            // A wrong answer moves to the next question only in answerState 1 and answerMode 1, on
            // the target context, when another question exists.
            if (!correct && MemoDict.mode == 1 &&
                    MemoDict.currentTable == MemoDict.getTargetContext() &&
                    MemoDict.canReturn() && MemoDict.state == 1) {
                memoDict.nextQuestion();
            }
            if (MemoDict.mode == 7 && MemoDict.isFileMode() && MemoDict.player().status == 3) {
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
            if (MemoDict.currentTable != null) {
                handleCommand(MemoDict.currentTable.rightText);
                return;
            }
            MemoDict.logMessage("RIGHT!");
            MemoDict.mode = 0;
            MemoDict.currentTable = MemoDict.getFirstContext();
            markDirty();
        }
    }

    /**
     * Handles a navigation key under the canvas lock. Key 2 steps back; keys 1 and 3 step forward,
     * and key 3 also closes a busy selection. The screen is rebuilt at the end only when no action
     * was started.
     */
    protected final synchronized void handleKey(int key) {
        boolean actionPending = false;

        // In mode 3 every key is ignored once pendingCount has fallen to zero or below.
        if (MemoDict.mode == 3 && MemoDict.markedCount <= 0) {
            return;
        }

        int entryIndex;
        if (MemoDict.mode == 4 && MemoDict.getSubMode() == 2) {
            // Step through the entries of the current section.
            Section section = (Section) MemoDict.getSections().elementAt(MemoDict.getSectionIndex());
            // A section with no entries returns before elementAt reads an empty vector.
            if (section.entryCount == 0) {
                return;
            }
            // Paging wraps at both ends. With index 5, going back from page 0 gives page 4, and
            // going forward from page 4 gives page 0. Keys other than 1 and 2 advance only while
            // not busy.
            if (key == 2) {
                if (section.position > 0) {
                    section.position--;
                } else {
                    section.position = section.entryCount - 1;
                }
            } else if (key == 1 || !MemoDict.isSelecting()) {
                if (section.position + 1 < section.entryCount) {
                    section.position++;
                } else {
                    section.position = 0;
                }
            }
            String title = (String) section.entries.elementAt(section.position);
            entryIndex = memoDict.lookupWordIndex(title);
        } else if (MemoDict.mode == 1) {
            entryIndex = MemoDict.getCurrentFile().currentIndex;
        } else {
            entryIndex = MemoDict.dictionary.currentIndex;
        }

        // A busy key 3 outside mode 1 ends selecting and resets the page offset. It starts an
        // action only if a selection exists and at least one count for the current mode is
        // non-zero.
        if (MemoDict.mode != 1 && MemoDict.isSelecting() && key == 3) {
            MemoDict.setSelecting(false);
            MemoDict.setPageOffset(0);
            if (!MemoDict.hasExampleData() || (MemoDict.tipsWanted() == 0
                    && MemoDict.examplesWanted() == 0
                    && MemoDict.phoneticsWanted() == 0
                    && MemoDict.tipsWanted() == 0
                    && MemoDict.examplesWanted() == 0
                    && (MemoDict.mode != 2 || MemoDict.testReferenceWanted() == 0)
                    && (MemoDict.mode != 3 || MemoDict.reviewReferenceWanted() == 0)
                    && !(MemoDict.mode == 4 && MemoDict.getSubMode() == 2 && MemoDict.getSubCount() != 0))) {
                MemoDict.setStatusText("");
            } else {
                actionPending = true;
                memoDict.startAction(0);
            }
        } else {
            boolean canMove = false;

            if (MemoDict.mode != 1 || MemoDict.hasOverlay()) {
                if (MemoDict.mode != 4) {
                    if (key == 1 || key == 3) {
                        canMove = memoDict.stepNext();
                    } else if (key == 2) {
                        canMove = memoDict.stepPrevious();
                    }
                }
            } else {
                if (key == 2) {
                    if (MemoDict.isAltView()) {
                        MemoDict.getTextTable().selectPrev();
                    } else {
                        MemoDict.moveBack(memoDict);
                    }
                } else {
                    if (MemoDict.isAltView()) {
                        MemoDict.getTextTable().next();
                    } else {
                        MemoDict.moveForward(memoDict);
                    }
                }

                int nextEntry;
                if (MemoDict.isAltView()) {
                    nextEntry = MemoDict.getTextTable().toItem(MemoDict.getTextTable().getSelectedIndex());
                } else {
                    nextEntry = MemoDict.getNoteTable().toItem(MemoDict.getNoteTable().getSelectedIndex());
                }
                DictFile file = MemoDict.getCurrentFile();
                // The index is stored on the file before the entry is loaded.
                file.currentIndex = nextEntry;
                MemoDict.getCurrentFile().loadEntry(nextEntry);
            }

            if (canMove) {
                if (MemoDict.mode == 2 && MemoDict.getModeTwoType() == 1) {
                    memoDict.clearSelection();
                    MemoDict.setModeTwoType(0);
                } else if (MemoDict.mode == 3 && MemoDict.getModeThreeType() == 1) {
                    memoDict.clearSelection();
                    MemoDict.setModeThreeType(0);
                }
            } else {
                if (key == 3 && MemoDict.mode == 3) {
                    // This clears bit 0x80. If the low three bits are then 0 or 5 or more, only
                    // those three bits are kept. For example, 0x8D becomes 0x0D, whose low bits
                    // are 5, so it ends as 5.
                    MemoDict.wordFlags[MemoDict.firstMarked] &= 0x7f;
                    if ((MemoDict.wordFlags[MemoDict.firstMarked] & 7) == 0
                            || (MemoDict.wordFlags[MemoDict.firstMarked] & 7) >= 5) {
                        MemoDict.wordFlags[MemoDict.firstMarked] &= 7;
                    }
                    // When the last pending item is consumed, the count is clamped to zero and the
                    // screen is rebuilt. The return skips the selection logic below.
                    if (--MemoDict.markedCount <= 0) {
                        MemoDict.markedCount = 0;
                        MemoDict.currentTable = buildScreen();
                        markDirty();
                        return;
                    }
                }

                if (MemoDict.mode != 1) {
                    MemoDict.setSelecting(true);
                }
                MemoDict.setUpdating(true);
                if (MemoDict.mode == 3) {
                    MemoDict.firstMarked = MemoDict.dictionary.currentIndex;
                }

                if (!MemoDict.hasExampleData()) {
                    MemoDict.setStatusText("");
                } else if ((MemoDict.mode == 1 && MemoDict.getCurrentFile().fileType == 'J')
                        || ((MemoDict.mode == 2 || MemoDict.mode == 3
                        || (MemoDict.mode == 4 && MemoDict.getSubMode() == 2 && entryIndex >= 0))
                        && (MemoDict.examplesWanted() != 0
                        || MemoDict.tipsWanted() != 0
                        || MemoDict.phoneticsWanted() != 0))) {
                    actionPending = true;
                    memoDict.startAction(0);
                } else {
                    MemoDict.setStatusText("");
                }
            }
        }

        // startAction(0) was not called, so the screen is redrawn here.
        if (!actionPending) {
            if (MemoDict.mode == 1 && MemoDict.getCurrentFile().fileType == 'D') {
                memoDict.linkBuiltInEntry();
            }
            MemoDict.currentTable = buildScreen();
            markDirty();
            updatePlayback();
        }
    }

    /**
     * Moves a list or line view by one page for action 0, and by one item otherwise. It loads
     * earlier entries on demand and trims rows that have scrolled far out of view.
     */
    protected final void movePrevious(int action) {
        updateBounds();
        if (MemoDict.mode == 1 && MemoDict.hasOverlay() && MemoDict.currentTable == MemoDict.getNoteTable()) {
            if (action == 0) {
                MemoDict.moveBack(memoDict);
            } else {
                MemoDict.pageBack(memoDict);
            }
            markDirty();
            paused = true;
            return;
        }

        // Outside modes 1, 2, 3, 4 with sub-mode 2, and 7, this only pages the current table
        // back.
        if (MemoDict.mode != 1 && MemoDict.mode != 2 && MemoDict.mode != 3
                && !(MemoDict.mode == 4 && MemoDict.getSubMode() == 2)
                && MemoDict.mode != 7) {
            if (MemoDict.currentTable != null) {
                MemoDict.currentTable.pageUp();
                markDirty();
                paused = true;
            }
            return;
        }

        boolean actionPending = false;
        TableContext table = null;
        boolean usedFallback = false;
        boolean incremental = false;

        int savedIndex;
        // A negative selected index means nothing is selected. The fallback index is used instead,
        // and this is noted in usedFallback.
        if ((savedIndex = MemoDict.currentTable.getSelectedIndex()) < 0) {
            savedIndex = MemoDict.currentTable.getFallbackIndex();
            usedFallback = true;
        }

        if (MemoDict.mode == 7) {
            if (MemoDict.hasNextTable()) {
                actionPending = true;
                table = MemoDict.getOtherTable();
                incremental = true;
            }
        } else if ((MemoDict.mode == 2 && MemoDict.getModeTwoType() == 4)
                || (MemoDict.mode == 3 && MemoDict.getModeThreeType() == 4)
                || (MemoDict.mode == 4 && MemoDict.getModeFourType() == 4)) {
            // An empty list has nothing to page, so it returns before any state changes.
            if (MemoDict.currentTable.cells.size() == 0) {
                return;
            }
            actionPending = true;
            table = MemoDict.getListTable();
            // Earlier entries are loaded when the fallback index was used, when stepping by item,
            // or when the selection is at or above the first row.
            incremental = usedFallback || action != 0 || savedIndex <= 0;
        }

        if (actionPending && incremental) {
            int step = action == 0 ? table.lineHeight : table.viewHeight;
            int startHeight = table.contentHeight;
            Vector entries = null;
            int firstIndex = 0;
            if (MemoDict.mode == 7) {
                firstIndex = MemoDict.getWordFile().getSplitIndex();
            } else if (MemoDict.mode == 4) {
                Section section = (Section) MemoDict.getSections().elementAt(MemoDict.getSectionIndex());
                entries = section.entries;
            }
            // Element 0 of the undo stack holds the earliest loaded index, so the stack must not
            // be empty here.
            int pageIndex = ((UndoEntry) MemoDict.getUndoStack().elementAt(0)).index;
            int baseIndex = 0;
            if (MemoDict.mode == 2 || MemoDict.mode == 3 || MemoDict.mode == 4) {
                baseIndex = MemoDict.getListTable().getSelectedIndex();
            }

            int addedRows = 0;
            // Add earlier entries above the current ones.
            while (pageIndex > firstIndex && table.contentHeight - startHeight < step - table.scrollY) {
                int heightBefore = table.contentHeight;
                int oldCount = table.cells.size();
                pageIndex--;

                if (MemoDict.mode == 7) {
                    MemoDict.getWordFile().currentIndex = pageIndex;
                    MemoDict.getWordFile().loadLineFields(pageIndex);
                    if (MemoDict.getWordFile().translatedLine != null && MemoDict.getWordFile().showsTranslation) {
                        table.prependLine(MemoDict.getWordFile().translatedLine, memoDict.colors[13]);
                    }
                    if (MemoDict.getWordFile().originalLine != null && MemoDict.getWordFile().isReady) {
                        if (MemoDict.inPlayRange(pageIndex)) {
                            table.prependLine(MemoDict.getWordFile().originalLine, memoDict.colors[2]);
                        } else {
                            table.prependLine(MemoDict.getWordFile().originalLine, memoDict.colors[12]);
                        }
                    }
                    if (MemoDict.getWordFile().originalText != null) {
                        table.prependLine(MemoDict.getWordFile().originalText, memoDict.colors[5]);
                    }
                } else if (MemoDict.mode == 2) {
                    short wordId = MemoDict.wordList.order[pageIndex];
                    if ((MemoDict.wordFlags[wordId] & 7) >= 5 && MemoDict.modeTwoSwitch != 0) {
                        // The continue skips the undo record below. pageIndex has already been
                        // decremented, so the loop still moves on.
                        continue;
                    }
                    memoDict.markWord(wordId);
                    if (MemoDict.modeTwoSort() == 0) {
                        MemoDict.getListTable().prependRow(MemoDict.currentWord.word, pageIndex);
                    } else {
                        MemoDict.getListTable().prependRow(MemoDict.currentWord.remark, pageIndex);
                    }
                    addedRows++;
                } else if (MemoDict.mode == 3) {
                    if ((MemoDict.wordFlags[pageIndex] & 0x80) == 0) {
                        continue;
                    }
                    MemoDict.dictionary.currentIndex = pageIndex;
                    MemoDict.dictionary.loadEntry(pageIndex);
                    if (MemoDict.modeThreeSort() == 0) {
                        MemoDict.getListTable().prependRow(MemoDict.dictionary.currentText, pageIndex);
                    } else {
                        MemoDict.getListTable().prependRow(MemoDict.dictionary.currentDetail, pageIndex);
                    }
                    addedRows++;
                } else if (MemoDict.mode == 4) {
                    String title = (String) entries.elementAt(pageIndex);
                    memoDict.lookupWordIndex(title);
                    if (MemoDict.modeFourSort() == 0) {
                        MemoDict.getListTable().prependRow(MemoDict.currentWord.word, pageIndex);
                    } else {
                        MemoDict.getListTable().prependRow(MemoDict.currentWord.remark, pageIndex);
                    }
                    addedRows++;
                }

                // Each record holds the index, the rows it added and the scroll height it added.
                // It is inserted at the front so that element 0 stays the earliest entry.
                MemoDict.getUndoStack().insertElementAt(new UndoEntry(pageIndex, table.cells.size() - oldCount,
                        table.contentHeight - heightBefore), 0);
            }

            if (MemoDict.mode == 7) {
                // The height gained by prepending is added to scrollOffset.
                table.scrollY += table.contentHeight - startHeight;
            } else if (MemoDict.mode == 2 || MemoDict.mode == 3 || MemoDict.mode == 4) {
                if (!usedFallback) {
                    // The selection moves down by the number of rows added above it. For example,
                    // base 3 plus 2 added rows gives 5. A base of -1 with no rows added is clamped
                    // to 0.
                    int newIndex = baseIndex + addedRows;
                    if (newIndex < 0) {
                        newIndex = 0;
                    }
                    MemoDict.getListTable().setSelectedIndex(newIndex);
                }
            }
        }

        boolean hasRemaining = false;
        // Remaining content exists if the table is scrolled, or if it has more rows and either a
        // fallback was used or an index was saved.
        if (!MemoDict.currentTable.selectable) {
            if (MemoDict.currentTable.scrollY > 0) {
                hasRemaining = true;
            }
        } else if (usedFallback) {
            hasRemaining = true;
        } else if (MemoDict.currentTable.scrollY > 0 || savedIndex >= 0) {
            hasRemaining = true;
        }

        if (hasRemaining) {
            if (action == 0) {
                if (usedFallback) {
                    MemoDict.currentTable.scrollUp();
                } else {
                    MemoDict.currentTable.selectPrev();
                }
            } else {
                MemoDict.currentTable.pageUp();
            }

            if (actionPending) {
                // Rows recorded at the end of the undo stack are dropped while they lie beyond
                // scrollOffset plus two item heights. Each pass needs a last entry on the stack.
                while (true) {
                    UndoEntry undo = (UndoEntry) MemoDict.getUndoStack().elementAt(MemoDict.getUndoStack().size() - 1);
                    if (table.scrollY + table.viewHeight + table.viewHeight > table.contentHeight - undo.heightDelta) {
                        break;
                    }
                    table.removeRows(-1, undo.rowCount);
                    MemoDict.getUndoStack().removeElementAt(MemoDict.getUndoStack().size() - 1);
                }
            }

            // After the move, the section page or cursor is synced to the item under the list
            // selection.
            if (MemoDict.mode == 4 && MemoDict.getModeFourType() == 4) {
                Section section = (Section) MemoDict.getSections().elementAt(MemoDict.getSectionIndex());
                int mapped;
                if ((mapped = MemoDict.getListTable().getSelectedIndex()) < 0) {
                    mapped = MemoDict.getListTable().getFallbackIndex();
                }
                section.position = MemoDict.getListTable().toItem(mapped);
            } else if (MemoDict.mode == 3 && MemoDict.getModeThreeType() == 4) {
                int mapped;
                if ((mapped = MemoDict.getListTable().getSelectedIndex()) < 0) {
                    mapped = MemoDict.getListTable().getFallbackIndex();
                }
                MemoDict.firstMarked = MemoDict.getListTable().toItem(mapped);
            }

            markDirty();
            // When tickTimerOf returns null, the pending state is set and the canvas pauses.
            if (MemoDict.tickTimerOf(memoDict) == null) {
                MemoDict.setPendingState(true);
                paused = true;
            }
        } else if (MemoDict.hasPendingChanges()) {
            memoDict.clearSelection();
            MemoDict.setPendingState(false);
        } else if (MemoDict.mode == 7) {
            if (!MemoDict.hasNextTable()) {
                int lineIndex = MemoDict.getWordFile().currentIndex;
                // Moving back stops at line 0. lastTime is set to -1 before the index changes.
                if (action == 0 && lineIndex > 0) {
                    MemoDict.getPlayTask().markPosition = -1L;
                    lineIndex--;
                    // seekTo is used only for non-'a' files that have content and no timestamps.
                    // Otherwise only the index moves.
                    if (MemoDict.getWordFile().fileType != 'a'
                            && MemoDict.getWordFile().hasContent
                            && MemoDict.getWordFile().timeStamps == null) {
                        memoDict.seekTo(lineIndex);
                    } else {
                        MemoDict.getWordFile().currentIndex = lineIndex;
                    }
                    MemoDict.currentTable = memoDict.currentView();
                    markDirty();
                }
            }
        } else if (action == 0) {
            if (((MemoDict.mode == 2 && MemoDict.getModeTwoType() == 4)
                    || (MemoDict.mode == 3 && MemoDict.getModeThreeType() == 4)
                    || (MemoDict.mode == 4 && MemoDict.getModeFourType() == 4)) && !MemoDict.isSelecting()) {
                MemoDict.setSelecting(true);
                MemoDict.currentTable = MemoDict.getListTable();
                MemoDict.currentTable.selectPrev();
                markDirty();
                paused = true;
                if (MemoDict.mode == 4 && MemoDict.getModeFourType() == 4) {
                    Section section = (Section) MemoDict.getSections().elementAt(MemoDict.getSectionIndex());
                    int mapped;
                    if ((mapped = MemoDict.getListTable().getSelectedIndex()) < 0) {
                        mapped = MemoDict.getListTable().getFallbackIndex();
                    }
                    section.position = MemoDict.getListTable().toItem(mapped);
                } else if (MemoDict.mode == 3 && MemoDict.getModeThreeType() == 4) {
                    int mapped;
                    if ((mapped = MemoDict.getListTable().getSelectedIndex()) < 0) {
                        mapped = MemoDict.getListTable().getFallbackIndex();
                    }
                    MemoDict.firstMarked = MemoDict.getListTable().toItem(mapped);
                }
            } else {
                // With no list to enter, selection acts like the back key.
                handleKey(2);
            }
        }
    }

    // Moves through the current view; direction 0 goes forward and may append further entries.
    private void moveNext(final int direction) {
        updateBounds();

        // On the root table in mode 1, navigation replaces scrolling and nothing is loaded.
        if (MemoDict.mode == 1 && MemoDict.hasData()
                && MemoDict.currentTable == MemoDict.rootTable()) {
            if (direction == 0) {
                MemoDict.rowForward(memoDict);
            } else {
                MemoDict.navigateNext(memoDict);
            }
            markDirty();
            paused = true;
            return;
        }

        if (MemoDict.mode != 1 && MemoDict.mode != 2 && MemoDict.mode != 3
                && !(MemoDict.mode == 4 && MemoDict.subMode() == 2)
                && MemoDict.mode != 7) {
            if (MemoDict.currentTable != null) {
                MemoDict.currentTable.moveDown();
                markDirty();
                paused = true;
            }
        } else {
            int item = 0;
            TableContext table = null;
            boolean usedFallback = false;
            boolean loadMore = false;

            int current;
            // With no row selected, the top row stands in and usedFallback marks that the view
            // scrolls rather than moving a selection.
            if ((current = MemoDict.currentTable.selectedRow()) < 0) {
                current = MemoDict.currentTable.getFallbackIndex();
                usedFallback = true;
            }

            if (MemoDict.mode == 7) {
                if (MemoDict.isDictMore()) {
                    item = 1;
                    table = MemoDict.dictTable();
                    loadMore = true;
                }
            } else if ((MemoDict.mode == 2 && MemoDict.subMode2() == 4)
                    || (MemoDict.mode == 3 && MemoDict.subMode3() == 4)
                    || (MemoDict.mode == 4 && MemoDict.subMode4() == 4)) {
                if (MemoDict.currentTable.cells.size() == 0) {
                    return;
                }
                item = 1;
                table = MemoDict.activeTable();
                // More entries are loaded only when nothing is selected, when moving with a
                // nonzero direction, or when the selection is on the last loaded row.
                if (usedFallback || direction != 0
                        || (current + 1 >= MemoDict.currentTable.cells.size())) {
                    loadMore = true;
                }
            }

            if (item != 0 && loadMore) {
                int step;
                // Direction 0 reserves one scroll step below the view. Other directions reserve a
                // whole view height.
                if (direction == 0) {
                    step = table.lineHeight;
                } else {
                    step = table.viewHeight;
                }

                int total = 0;
                Vector labels = null;

                if (MemoDict.mode == 7) {
                    total = MemoDict.dictFile().getEntryCount();
                } else if (MemoDict.mode == 2) {
                    total = MemoDict.wordList.wordCount;
                } else if (MemoDict.mode == 3) {
                    total = MemoDict.wordFlags.length;
                } else if (MemoDict.mode == 4) {
                    final Section sec;
                    total = (sec = (Section) MemoDict.sectionList()
                            .elementAt(MemoDict.sectionIndex())).entryCount;
                    labels = sec.entries;
                }

                // The newest record holds the index of the last entry appended, so loading resumes
                // after it. The undo stack must not be empty here.
                final UndoEntry lastUndo = (UndoEntry) MemoDict.undoStack()
                        .elementAt(MemoDict.undoStack().size() - 1);
                int idx = lastUndo.index;

                // Append entries until the content fills the view plus one step
                while (idx + 1 < total
                        && table.contentHeight < table.scrollY
                                + table.viewHeight + step) {
                    final int savedHeight = table.contentHeight;
                    final int savedCount = table.cells.size();
                    idx++;

                    if (MemoDict.mode == 7) {
                        MemoDict.dictFile().currentIndex = idx;
                        MemoDict.dictFile().loadLineFields(idx);
                        if (MemoDict.dictFile().originalText != null) {
                            table.addItem(
                                    MemoDict.dictFile().originalText,
                                    memoDict.colors[5]);
                        }
                        if (MemoDict.dictFile().originalLine != null
                                && MemoDict.dictFile().isReady) {
                            table.addItem(
                                    MemoDict.dictFile().originalLine,
                                    MemoDict.isPlayingLine(idx) ? memoDict.colors[2]
                                            : memoDict.colors[12]);
                        }
                        if (MemoDict.dictFile().translatedLine != null
                                && MemoDict.dictFile().showsTranslation) {
                            table.addItem(
                                    MemoDict.dictFile().translatedLine,
                                    memoDict.colors[13]);
                        }
                    } else if (MemoDict.mode == 2) {
                        final short newEntry = MemoDict.wordList.order[idx];

                        if ((MemoDict.wordFlags[newEntry] & 0x07) >= 5
                                && MemoDict.modeTwoSwitch != 0) {
                            // This skips the entry without pushing a record, so the next record's
                            // index jumps past it.
                            continue;
                        }
                        memoDict.markSelected(newEntry);

                        if (MemoDict.modeTwoSort() == 0) {
                            MemoDict.activeTable().insertText(
                                    MemoDict.currentWord.word, idx);
                        } else {
                            MemoDict.activeTable().insertText(
                                    MemoDict.currentWord.remark, idx);
                        }
                    } else if (MemoDict.mode == 3) {
                        // In mode 3, only entries whose flag has bit 0x80 set are shown.
                        if ((MemoDict.wordFlags[idx] & 0x80) == 0) {
                            continue;
                        }
                        MemoDict.dictionary.currentIndex = idx;
                        MemoDict.dictionary.loadEntry(idx);

                        if (MemoDict.modeThreeSort() == 0) {
                            MemoDict.activeTable().insertText(
                                    MemoDict.dictionary.currentText, idx);
                        } else {
                            MemoDict.activeTable().insertText(
                                    MemoDict.dictionary.currentDetail, idx);
                        }
                    } else if (MemoDict.mode == 4) {
                        final String label = (String) labels.elementAt(idx);
                        MemoDict.selectLabel(label);

                        if (MemoDict.modeFourSort() == 0) {
                            MemoDict.activeTable().insertText(
                                    MemoDict.currentWord.word, idx);
                        } else {
                            MemoDict.activeTable().insertText(
                                    MemoDict.currentWord.remark, idx);
                        }
                    }

                    // Each record keeps the entry index and the rows and height it added, so the
                    // block can later be removed from the top as one unit.
                    MemoDict.undoStack().addElement(
                            new UndoEntry(idx, table.cells.size()
                                    - savedCount, table.contentHeight
                                    - savedHeight));
                }
            }

            boolean canScroll;

            // A complete table refuses to scroll only when its end is in view and the selection is
            // past the last row. An incomplete table scrolls while content remains below the view.
            if (MemoDict.currentTable.selectable) {
                if (usedFallback) {
                    canScroll = true;
                } else if (MemoDict.currentTable.scrollY
                        + MemoDict.currentTable.viewHeight >= MemoDict.currentTable.contentHeight
                        && current >= MemoDict.currentTable.cells.size()) {
                    canScroll = false;
                } else {
                    canScroll = true;
                }
            } else {
                canScroll = MemoDict.currentTable.scrollY
                        + MemoDict.currentTable.viewHeight < MemoDict.currentTable.contentHeight;
            }

            if (canScroll) {
                if (direction == 0) {
                    if (usedFallback) {
                        MemoDict.currentTable.scrollDown();
                    } else {
                        MemoDict.currentTable.next();
                    }
                } else {
                    MemoDict.currentTable.moveDown();
                }

                if (item != 0) {
                    // Drop leading entries that have scrolled out of view
                    int removed = 0;
                    // Removes leading blocks that lie wholly more than one view above the scroll
                    // position. For example, with a block heightDelta of 30, a viewHeight of 200
                    // and a scrollPos of 240, the block goes and scrollPos becomes 210.
                    while (true) {
                        final UndoEntry entry = (UndoEntry) MemoDict
                                .undoStack().elementAt(0);
                        if (table.scrollY < entry.heightDelta
                                + table.viewHeight) {
                            break;
                        }
                        if (table.scrollY >= entry.heightDelta) {
                            table.scrollY -= entry.heightDelta;
                        }
                        table.removeRows(0, entry.rowCount);
                        removed += entry.rowCount;
                        MemoDict.undoStack().removeElementAt(0);
                    }

                    if ((MemoDict.mode == 2 || MemoDict.mode == 3 || MemoDict.mode == 4)
                            && !usedFallback) {
                        int idx2;
                        // Moves the selection back by the rows dropped from the top so it stays on
                        // the same entry. It never goes below the first row.
                        if ((idx2 = MemoDict.activeTable().selectedRow() - removed) < 0) {
                            idx2 = 0;
                        }
                        MemoDict.activeTable().setIndex(idx2);
                    }
                }

                // This stores the value of the selected row, or of the bottom row when nothing is
                // selected, as the section position or lastValue.
                if (MemoDict.mode == 4 && MemoDict.subMode4() == 4) {
                    final Section sec = (Section) MemoDict.sectionList()
                            .elementAt(MemoDict.sectionIndex());
                    int idx2 = MemoDict.activeTable().selectedRow();
                    if (idx2 < 0) {
                        idx2 = MemoDict.activeTable().bottomRow();
                    }
                    sec.position = MemoDict.activeTable().rowValue(idx2);
                } else if (MemoDict.mode == 3 && MemoDict.subMode3() == 4) {
                    int idx2 = MemoDict.activeTable().selectedRow();
                    if (idx2 < 0) {
                        idx2 = MemoDict.activeTable().bottomRow();
                    }
                    MemoDict.firstMarked = MemoDict.activeTable().rowValue(idx2);
                }

                markDirty();

                // With no current owner, the busy flag is set. The next move that cannot scroll
                // then clears the state instead of acting.
                if (MemoDict.runningTickTimer(memoDict) == null) {
                    MemoDict.setPendingState(true);
                    paused = true;
                }
            } else {
                if (MemoDict.hasPendingChanges()) {
                    memoDict.clearState();
                    MemoDict.setPendingState(false);
                } else if (MemoDict.mode == 7) {
                    if (direction == 0) {
                        int nextIdx = MemoDict.dictFile().currentIndex;
                        int total = MemoDict.dictFile().entryCount;

                        if (MemoDict.isDictMore()) {
                            total = MemoDict.dictFile().getEntryCount();
                        }

                        // This advances only while another entry exists. positionMark is reset to
                        // -1 so playback of the new entry does not resume at an old mark.
                        if (nextIdx + 1 < total) {
                            MemoDict.player().markPosition = -1L;
                            nextIdx++;

                            // Some files only need the index moved, while others load the page for
                            // the new entry first. The table is rebuilt in both cases.
                            if (MemoDict.dictFile().fileType == 'a'
                                    || !MemoDict.dictFile().containsAudio
                                    || MemoDict.dictFile().timeStamps != null) {
                                MemoDict.dictFile().currentIndex = nextIdx;
                            } else {
                                memoDict.loadPage(nextIdx);
                            }

                            MemoDict.currentTable = memoDict.createTable();
                            markDirty();
                        }
                    }
                } else if (direction == 0) {
                    // At the end of a subMode 4 list, the first forward press switches to the
                    // reverse side and records its value. Later presses fall through to
                    // handleKey(1).
                    if (((MemoDict.mode == 2 && MemoDict.subMode2() == 4)
                            || (MemoDict.mode == 3 && MemoDict.subMode3() == 4) || (MemoDict.mode == 4 && MemoDict
                            .subMode4() == 4))
                            && !MemoDict.isReverse()) {
                        MemoDict.setReverse(true);
                        MemoDict.currentTable = MemoDict.activeTable();
                        MemoDict.currentTable.next();
                        markDirty();
                        paused = true;

                        if (MemoDict.mode == 4 && MemoDict.subMode4() == 4) {
                            final Section sec = (Section) MemoDict
                                    .sectionList().elementAt(
                                            MemoDict.sectionIndex());
                            sec.position = MemoDict.activeTable().rowValue(
                                    MemoDict.activeTable().selectedRow());
                        } else if (MemoDict.mode == 3 && MemoDict.subMode3() == 4) {
                            MemoDict.firstMarked = MemoDict.activeTable()
                                    .rowValue(
                                            MemoDict.activeTable()
                                                    .selectedRow());
                        }
                    } else {
                        handleKey(1);
                    }
                }
            }
        }
    }
    protected final void updatePlayback() {
        // Nothing is done while the app is not running or playState is 0.
        if (!MemoDict.isRunning() || MemoDict.autoMode == 0) {
            return;
        }

        MemoDict.tick();

        // Outside debug mode, the player is stopped while playing in stateMode 7, unless its state
        // is already 3.
        if (!MemoDict.debug && MemoDict.isPlaying()
                && MemoDict.stateMode() == 7 && (MemoDict.player() != null)) {
            System.out.println("STOP WARE!!!");

            if (MemoDict.player().status != 3) {
                System.out.println("DO STOP WARE!!!");
                MemoDict.player().closeAll();
            }
        }

        // A player in state 2 is left alone this tick.
        if (MemoDict.getPlayer(memoDict).state == SoundPlayer.Closing) {
            return;
        }

        final int cmd;
        // Mode 1 always uses cmd 1. Otherwise cmd 1 is chosen when the reverse flag and quizSide
        // together point that way.
        if (MemoDict.mode == 1) {
            cmd = 1;
        } else if ((MemoDict.isReverse() && MemoDict.quizSide() == 0)
                || (!MemoDict.isReverse() && MemoDict.quizSide() == 1)) {
            cmd = 1;
        } else if ((MemoDict.mode == 2 && MemoDict.subMode2() == 4)
                || (MemoDict.mode == 3 && MemoDict.subMode3() == 4)
                || (MemoDict.mode == 4 && MemoDict.subMode4() == 4)) {
            if (MemoDict.isReverse()) {
                cmd = 2;
            } else {
                cmd = 1;
            }
        } else if (MemoDict.isWaiting() && !MemoDict.isReverse()) {
            cmd = 1;
        } else {
            cmd = 2;
        }

        int selIdx;
        // In mode 1, 'D' files take their index from lastIndex rather than from the selection.
        if (MemoDict.mode == 1
                && MemoDict.getCurrentDict().fileType == 'D') {
            selIdx = MemoDict.lastIndex();
        } else {
            selIdx = memoDict.currentWordIndex();
        }

        // Since cmd is only 1 or 2, this clears the selection when not waiting and the counter for
        // the chosen cmd is zero.
        if (((cmd != 1 || MemoDict.count1() == 0) && !MemoDict.isWaiting())
                && ((cmd != 2 || MemoDict.count2() == 0) && !MemoDict
                        .isWaiting())) {
            selIdx = -1;
        }

        // One play is the default. Only cmd 1 outside waiting uses the configured play count.
        byte playCount = 1;
        if (cmd == 1 && !MemoDict.isWaiting()) {
            playCount = (byte) MemoDict.count1();
        }

        MemoDict.setReload(false);

        if (MemoDict.repeat() != 0 && cmd == 1 && MemoDict.mode != 1) {
            // Loads the entry at selIdx first so that currentText matches the selected word before
            // it is played.
            if (MemoDict.mode == 2 && MemoDict.subMode2() == 4
                    && MemoDict.isReverse()) {
                MemoDict.dictionary.currentIndex = selIdx;
                MemoDict.dictionary.loadEntry(selIdx);
            }

            String text;
            if (MemoDict.mode == 4) {
                text = MemoDict.currentWord.word;
            } else {
                text = MemoDict.dictionary.currentText;
            }

            MemoDict.getPlayer(memoDict).queueText(text, selIdx, playCount);
        } else {
            // An index of -1 means nothing is played.
            if (selIdx != -1) {
                MemoDict.getPlayer(memoDict).queueIndexed(selIdx, cmd, playCount);
            }
        }
    }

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
                    if (MemoDict.popupList().layoutType == 1) {
                        // Popup item ids are 1-based, and book indices are 0-based.
                        int index = MemoDict.popupList().itemId(sel) - 1;
                        // Books are switched only in view modes 2, 3 and 4, or in mode 1 when not
                        // in card mode.
                        if (MemoDict.mode == 2 || MemoDict.mode == 3 || MemoDict.mode == 4
                                || MemoDict.mode == 1 && !MemoDict.isListShown()) {
                            int oldIndex = memoDict.levelWordIndex();
                            memoDict.saveLevel(oldIndex, index);
                            // View style 0 with the panel closed redisplays through handleKey(3).
                            // Every other case closes the panel in modes 2-4 and rebuilds the
                            // screen.
                            if ((MemoDict.mode == 2 && MemoDict.libraryViewStyle() == 0
                                    || MemoDict.mode == 3 && MemoDict.reviewViewStyle() == 0
                                    || MemoDict.mode == 4 && MemoDict.notebookViewStyle() == 0)
                                    && !MemoDict.isPanelOpen()) {
                                handleKey(3);
                            } else {
                                if ((MemoDict.mode == 2 || MemoDict.mode == 3 || MemoDict.mode == 4)
                                        && MemoDict.isPanelOpen()) {
                                    MemoDict.setPanelOpen(false);
                                }
                                MemoDict.currentTable = buildScreen();
                            }
                            if (MemoDict.isCourseOpen()) {
                                navigate(0);
                            }
                        }
                    } else if (MemoDict.popupList().layoutType == 2) {//将单词添加到单词本
                        String word;
                        // The word to add comes from the source of the current view. It falls back
                        // to the user book.
                        if (MemoDict.mode == 1) {
                            word = MemoDict.currentBook().currentText;
                        } else if (MemoDict.mode == 2 && MemoDict.wordList.list != null) {
                            word = MemoDict.currentWord.word;
                        } else if (MemoDict.mode == 4 && MemoDict.notebookPage() == 2) {
                            word = MemoDict.currentWord.word;
                        } else {
                            word = MemoDict.dictionary.currentText;
                        }
                        // A non-zero result means the word is already in the chosen book. The
                        // popup is cleared here because this early return skips the common
                        // clearing below.
                        if (memoDict.addToBook(sel, word, true) != 0) {
                            MemoDict.setPopupList(null);
                            MemoDict.showMessage("添加的单词本中已有 " + word);
                            return;
                        }
                        // The category index only moves when neither the current nor the previous
                        // view mode is 4. The selection is always updated.
                        if (MemoDict.mode != 4 && MemoDict.previousViewMode() != 4) {
                            MemoDict.setCategoryIndex(sel);
                        }
                        MemoDict.setCategorySelection(sel);
                    } else if (MemoDict.popupList().layoutType == 3) {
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
                                    MemoDict.setPopupList(null);
                                    MemoDict.showMessage("退出保存数据时不能打开数据库!");
                                    return;
                                case 0:
                                    memoDict.exitState = 0;
                                    memoDict.destroyApp(false);
                                    memoDict.notifyDestroyed();
                                    return;
                                case 1:
                                    MemoDict.setPopupList(null);
                                    MemoDict.showMessage("退出保存数据时不能添加记录!");
                                    return;
                                case 2:
                                    MemoDict.setPopupList(null);
                                    MemoDict.showMessage("退出保存数据时不能设置记录!");
                                    return;
                                case 3:
                                    MemoDict.setPopupList(null);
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
                    } else if (MemoDict.popupList().layoutType == 4) {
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
                MemoDict.setPopupList(null);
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
                if (MemoDict.menuList().itemId(sel) == MemoDict.ADD_TO_BOOK_ID) {//将单词添加到单词本
                    MemoDict.showBookPopup();
                    markDirty();
                    return;
                }
                if (MemoDict.mode != 0) {
                    if (MemoDict.mode == 1) {
                        if (MemoDict.currentTable == MemoDict.bookList()) {
                            switch (MemoDict.menuList().itemId(sel)) {
                                case 1:
                                    memoDict.openBook();
                                    return;
                                case 2:
                                    MemoDict.setAction(2);
                                    MemoDict.openBrowser(memoDict, MemoDict.browsePath);
                                    new Thread(new RefreshViewTask(this)).start();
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
                                                        entry.index = 0;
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
                    if (MemoDict.mode == 2) {
                        switch (MemoDict.menuList().itemId(sel)) {
                            case 1:
                                MemoDict.currentTable = memoDict.libraryScreen();
                                break;
                            case 2:
                                if (MemoDict.currentGroup > 0) {
                                    MemoDict.currentTable = MemoDict.createTable(32);
                                }
                                markDirty();
                                return;
                            case 3:
                                MemoDict.currentTable = MemoDict.homeScreen();
                                break;
                            case 4:
                                if (MemoDict.currentGroup > 0) {
                                    // A reorder draws a new seed, as the plan does: a shuffle comes out anew.
                                    MemoDict.wordList.seed = (int) (System.currentTimeMillis() & 32767L);
                                    MemoDict.wordList.buildOrder();
                                    MemoDict.currentTable = MemoDict.createTable(34);
                                }
                                break;
                            case 5:
                                MemoDict.currentTable = MemoDict.createTable(33);
                                break;
                            default:
                                return;
                        }
                        markDirty();
                        return;
                    }
                    if (MemoDict.mode == 3) {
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
                            case 3:
                                MemoDict.currentTable = MemoDict.createTable(33);
                                markDirty();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (MemoDict.mode == 4) {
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
                                                ((Section) MemoDict.categories().elementAt(MemoDict.categoryIndex())).title);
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
                                if (section.entryCount > 0) {
                                    MemoDict.openEditor('E', "编辑单词", (String) section.entries.elementAt(section.position));
                                    return;
                                }
                                markDirty();
                                return;
                            case 3: {
                                // Removes the current entry and shrinks the count. If the position
                                // is now at or past the end, it is clamped to the last entry, or
                                // to 0 when the list is empty. Example: 3 entries at position 2
                                // become 2 entries at position 1.
                                if (section.entryCount > 0) {
                                    entries.removeElementAt(section.position);
                                    section.entryCount--;
                                    if (section.position >= section.entryCount) {
                                        if (section.entryCount != 0) {
                                            section.position = section.entryCount - 1;
                                        } else {
                                            section.position = 0;
                                        }
                                    }
                                    // Words remain and the view is not list style, so handleKey(0)
                                    // shows the current word and the panel is reopened. Otherwise
                                    // the screen is rebuilt below.
                                    if (section.entryCount > 0 && MemoDict.notebookViewStyle() != 4) {
                                        handleKey(0);
                                        MemoDict.setPanelOpen(true);
                                        return;
                                    }
                                }
                                MemoDict.setPanelOpen(true);
                                if (MemoDict.notebookViewStyle() == 4) {
                                    MemoDict.currentTable = MemoDict.wordListScreen(memoDict);
                                } else {
                                    MemoDict.currentTable = MemoDict.screen.buildScreen();
                                }
                                markDirty();
                                return;
                            }
                            case 4:
                                // Swaps the current word with the previous one, and the position
                                // follows the moved word. This needs a non-empty list and a
                                // position above 0.
                                if (section.entryCount > 0 && section.position > 0) {
                                    String word = (String) entries.elementAt(section.position);
                                    entries.setElementAt((String) entries.elementAt(section.position - 1), section.position);
                                    entries.setElementAt(word, section.position - 1);
                                    section.position--;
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
                                if (section.entryCount > 0 && section.position + 1 < section.entryCount) {
                                    String word = (String) entries.elementAt(section.position);
                                    entries.setElementAt((String) entries.elementAt(section.position + 1), section.position);
                                    entries.setElementAt(word, section.position + 1);
                                    section.position++;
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
                    if (MemoDict.mode == 5) {
                        // Pending edits on the settings page are applied before another settings
                        // page is built.
                        if (MemoDict.settingsScreen() != null) {
                            memoDict.applySettings();
                        }
                        MemoDict.currentTable = memoDict.buildSettings(MemoDict.menuList().itemId(sel), -1);
                        markDirty();
                        return;
                    }
                    if (MemoDict.mode == 6) {
                        // Leaving table 73 while not locked stores rows 1 and 5, trimmed, as the
                        // profile name and code.
                        if (MemoDict.currentTable.layoutType == 73 && !MemoDict.isLocked()) {
                            MemoDict.profileName = MemoDict.currentTable.itemText(1).trim();
                            MemoDict.setProfileCode(MemoDict.currentTable.itemText(5).trim());
                        }
                        MemoDict.currentTable = MemoDict.createTable(MemoDict.menuList().itemId(sel));
                        markDirty();
                        return;
                    }
                    if (MemoDict.mode == 7) {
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
                                        int focus = MemoDict.courseTree().selectedIndex();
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
                                    if (MemoDict.isWordCourse() && MemoDict.player().status == 1) {
                                        memoDict.pauseAudio();
                                        MemoDict.player().status = 3;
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
                                    if (MemoDict.mode == 7 && MemoDict.isWordCourse() && MemoDict.player().status == 3) {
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
                                    if (MemoDict.mode == 7 && MemoDict.isWordCourse() && MemoDict.player().status == 3) {
                                        memoDict.playAudio();
                                        return;
                                    }
                                    break;
                                case 8:
                                    // With repeat marking on, the first mark takes the current
                                    // time and play goes on from it. Otherwise
                                    // the first mark is only toggled.
                                    if (MemoDict.isRepeatEnabled() && MemoDict.course().marking) {
                                        int time = MemoDict.currentTime();
                                        MemoDict.course().firstMark = time;
                                        MemoDict.course().position = time;
                                        MemoDict.course().firstMarked = true;
                                        MemoDict.course().secondMarked = false;
                                    } else {
                                        MemoDict.course().firstMarked = !MemoDict.course().firstMarked;
                                    }
                                    MemoDict.currentTable = memoDict.playerScreen();
                                    markDirty();
                                    if (MemoDict.mode == 7 && MemoDict.isWordCourse() && MemoDict.player().status == 3) {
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
                                    if (MemoDict.mode == 7 && MemoDict.isWordCourse() && MemoDict.player().status == 3) {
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
                                    MemoDict.saveSettings();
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
                                MemoDict.setBookmarkList(null);
                                return;
                            }
                            switch (MemoDict.menuList().itemId(sel)) {
                                case 1: {
                                    int index = MemoDict.bookmarkList().itemId(MemoDict.bookmarkList().selectedIndex());
                                    memoDict.jumpTo(index);
                                    MemoDict.currentTable = memoDict.playerScreen();
                                    markDirty();
                                    memoDict.updateView();
                                    MemoDict.setBookmarkList(null);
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
            if (sel >= 0 && sel < MemoDict.currentTable.cells.size()) {
                attr = MemoDict.currentTable.itemFlags(sel) & 0xff;
                type = MemoDict.currentTable.itemId(sel);
            }
            if (attr == TableCell.TYPE_BUTTON) {//命令项
                if (type == 11) {
                    String commandText;
                    // Special inputs toggle debug or key-test mode or set the colour. The input is
                    // then cleared, so runCommand gets an empty string for them.
                    if ((commandText = MemoDict.currentTable.itemText(MemoDict.inputRow())).compareTo(";debug") == 0) {
                        if (!MemoDict.debug) {
                            MemoDict.debug = true;
                        } else {
                            MemoDict.debug = false;
                        }
                        commandText = "";
                    } else if (commandText.compareTo(";keytest") == 0) {
                        MemoDict.keyTest = !MemoDict.keyTest;
                        commandText = "";
                    } else if (commandText.startsWith(";c ")) {
                        // The text after ";c " is parsed as hex, e.g. ";c ff0000" gives 16711680.
                        // A bad value throws NumberFormatException, which the outer catch logs,
                        // and runCommand is then skipped.
                        MemoDict.setColor(Integer.parseInt(commandText.substring(3), 16));
                        System.out.println("color:" + MemoDict.color());
                        commandText = "";
                    }
                    MemoDict.runCommand(memoDict, false, commandText);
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
                    HttpThread request = new HttpThread(memoDict.translateHandler, soap);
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
                    String typedWord;
                    // Blank input is passed on as the next-key action instead of searching.
                    if ((typedWord = MemoDict.searchList().itemText(MemoDict.inputRow())).trim().length() == 0) {
                        handleCommand(MemoDict.nextKey());
                        return;
                    }
                    // In sound mode 2 the word is only flagged for pronunciation, with no search
                    // or history entry.
                    if (MemoDict.soundMode == 2) {
                        MemoDict.pronounceRequested = true;
                        return;
                    }
                    MemoDict.currentTable = MemoDict.searchScreen(typedWord);
                    markDirty();
                    MemoDict.addHistory(memoDict, typedWord, -1);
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
                    MemoDict.showMessage(memoDict.backupHint);
                    return;
                }
                if (type == 3) {
                    if (MemoDict.actionMode() == 7) {
                        MemoDict.setAction(3);
                        new Thread(new RefreshViewTask(this)).start();
                        return;
                    }
                    MemoDict.showMessage(memoDict.restoreHint);
                    return;
                }
                if (type == 4) {
                    MemoDict.currentTable = MemoDict.lessonScreen();
                    MemoDict.screen.markDirty();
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
                    MemoDict.screen.markDirty();
                    return;
                }
                // Attribute 5 rows are edited with the previous row's text as the editor title and
                // the row's own text as the value.
                if (attr == 5) {
                    MemoDict.setEditRow(sel);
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
                        MemoDict.currentGroup = MemoDict.libraryTypes[MemoDict.libraryTypeList().selectedIndex()];
                        MemoDict.wordList.open(path);
                        MemoDict.wordList.listPath = path;
                        MemoDict.wordList.buildOrder();
                        MemoDict.wordList.wordPosition = 0;
                        MemoDict.setStarted(true);
                        MemoDict.setPanelOpen(true);
                        if (MemoDict.libraryViewStyle() == 4) {
                            MemoDict.currentTable = MemoDict.wordListScreen(memoDict);
                            return;
                        }
                        // order maps a list position to a word index in the library.
                        short wordIndex = MemoDict.wordAt(MemoDict.wordList.wordPosition);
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
            if (MemoDict.mode == 4 && MemoDict.notebookPage() == 1) {//进入类别的单词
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
                        if (section.entryCount > 0) {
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
                    || MemoDict.currentTable == MemoDict.batchList() || MemoDict.currentTable == MemoDict.entryList()) {
                if (MemoDict.mode == 1) {
                    // While the timed list has a running timer, select does nothing.
                    if (MemoDict.isTimedMode() && MemoDict.timerIndex() >= 0) {
                        return;
                    }
                    // In card mode, select leaves card mode and opens the chosen word. With no
                    // selection, the first visible row is selected.
                    if (MemoDict.isListShown()) {//单词卡片
                        MemoDict.setListShown(false);
                        if (sel < 0) {
                            sel = MemoDict.currentTable.firstVisibleIndex();
                            MemoDict.currentTable.setSelectedIndex(sel);
                        }
                        int wordIndex;
                        if (MemoDict.isTimedMode()) {
                            if (MemoDict.batchList().cellCount() == 0) {
                                return;
                            }
                            wordIndex = MemoDict.batchList().itemId(sel);
                        } else {
                            wordIndex = MemoDict.wordList().itemId(sel);
                        }
                        if (wordIndex >= 0) {
                            memoDict.stopSpeaking();
                            MemoDict.currentBook().setCurrentIndex(wordIndex);
                            MemoDict.currentBook().loadEntry(wordIndex);
                            MemoDict.announceWord(memoDict, MemoDict.currentBook().currentText);
                            // Both offsets start at half the view size, e.g. 120 for a size of
                            // 240.
                            MemoDict.setOffsetX(MemoDict.viewSize() >> 1);
                            MemoDict.setOffsetY(MemoDict.viewSize() >> 1);
                            // In browse mode a word flagged 'J' flips the card instead of
                            // rebuilding the screen. In mode 1 a word flagged 'D' takes its picture
                            // and tip from the built-in dictionary before the rebuild.
                            if (MemoDict.isBrowseMode() && MemoDict.currentBook().fileType == 'J') {
                                memoDict.flipCard(0);
                                return;
                            }
                            if (MemoDict.mode == 1 && MemoDict.currentBook().fileType == 'D') {
                                MemoDict.loadBuiltInDetail();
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
                        MemoDict.currentTable = MemoDict.batchList();
                    } else {
                        MemoDict.currentTable = MemoDict.wordList();
                        MemoDict.setInputBuffer(new StringBuffer());
                        MemoDict.setSearchMode(false);
                        memoDict.resetWordList();
                    }
                    MemoDict.setListShown(true);
                    MemoDict.setEditing(false);
                    MemoDict.setPanelOpen(false);
                    markDirty();
                    return;
                }
                // Quiz answers: the row minus answerOffset gives the answer slot. The confirm row
                // plays a click, redraws, waits 200 ms on this thread and then submits through
                // handleKey(3).
                if (MemoDict.isQuizMode() && MemoDict.isPanelOpen()) {//答题
                    MemoDict.quizTable().toggleSelection();
                    int index = MemoDict.quizTable().selectedIndex();
                    int code = index - MemoDict.answerOffset();
                    if (code == MemoDict.confirmRow()) {
                        if (MemoDict.soundOn != 0 && MemoDict.volume() != 0) {
                            MemoDict.soundPlayer(memoDict).queueResource("raw/click.wav");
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
                        if (MemoDict.soundOn != 0 && MemoDict.volume() != 0) {
                            MemoDict.soundPlayer(memoDict).queueResource("raw/wrong.wav");
                        }
                    }
                    return;
                }
                if (MemoDict.mode != 2 && MemoDict.mode != 3 && MemoDict.mode != 4) {
                    return;
                }
                if ((MemoDict.mode == 2 && MemoDict.libraryViewStyle() == 4
                        || MemoDict.mode == 3 && MemoDict.reviewViewStyle() == 4
                        || MemoDict.mode == 4 && MemoDict.notebookViewStyle() == 4) && MemoDict.isPanelOpen()) {
                    // List style with the panel open plays the selected entry. An empty list is
                    // ignored, and with no selection the first visible row is used.
                    if (MemoDict.entryList().cells.size() == 0) {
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
                    if (MemoDict.mode == 2) {
                        short wordIndex = MemoDict.wordList.order[itemId];
                        memoDict.showWord(wordIndex);
                    } else if (MemoDict.mode == 3) {
                        MemoDict.dictionary.setCurrentIndex(itemId);
                        MemoDict.dictionary.loadEntry(itemId);
                    } else if (MemoDict.mode == 4) {
                        Section sec = (Section) MemoDict.categories().elementAt(MemoDict.categoryIndex());
                        // The notebook position is moved to the chosen entry before it is spoken.
                        sec.position = itemId;
                        Vector entries = sec.entries;
                        String noteWord = (String) entries.elementAt(itemId);
                        MemoDict.speakWord(noteWord);
                    }
                } else if ((MemoDict.mode == 2 && MemoDict.libraryViewStyle() == 4
                        || MemoDict.mode == 3 && MemoDict.reviewViewStyle() == 4
                        || MemoDict.mode == 4 && MemoDict.notebookViewStyle() == 4) && !MemoDict.isPanelOpen()) {
                    // Panel closed in list style: in review mode, selecting a word clears its 0x80
                    // mark bit before the list is shown.
                    if (MemoDict.mode == 3 && MemoDict.entryList().cells.size() != 0) {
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
            if (MemoDict.mode == 7) {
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
                            } else if (MemoDict.player().status == 3 && lessonIndex != 0) {
                                p = MemoDict.player().pausedPosition;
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
                                MemoDict.player().closeAll();
                                memoDict.playFile(MemoDict.course().audioPath, p, p2);
                            }
                        }
                    }
                    MemoDict.currentTable = memoDict.playerScreen();
                } else if (MemoDict.currentTable == MemoDict.textView()) {
                    if (MemoDict.isWordCourse()) {
                        if (MemoDict.player().status == 1) {
                            memoDict.pauseAudio();
                            return;
                        }
                        memoDict.playAudio();
                        return;
                    }
                } else if (MemoDict.currentTable == MemoDict.searchList()) {
                    if ((MemoDict.searchList().itemFlags(MemoDict.searchList().selectedIndex()) & 0xff) == 1) {
                        resetView();
                        MemoDict.setSearchList(null);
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
                        MemoDict.setBookmarkList(null);
                    } else {
                        int index = MemoDict.bookmarkList().itemId(MemoDict.bookmarkList().selectedIndex());
                        memoDict.jumpTo(index);
                        MemoDict.currentTable = memoDict.playerScreen();
                        memoDict.updateView();
                    }
                } else if (MemoDict.currentTable == MemoDict.unitList()) {
                    MemoDict.currentTable.toggleSelection();
                }
                markDirty();
                return;
            }
            if (attr == 1) {
                return;
            }
            MemoDict.currentTable.toggleSelection();
            // On settings table 61, picking a different style (4 rows), size (3 rows, only when
            // sizeRow is above 0), theme or extra row rebuilds the page. applySettings runs first
            // so edits on the old page are kept.
            if (MemoDict.currentTable.layoutType == 61) {//设置中的风格项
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
                    if (sel >= MemoDict.soundRow() + 1 && sel < MemoDict.soundRow() + 2) {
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
            if (MemoDict.mode == 0) {//主页 进入不同视图
                int code;
                switch (code = MemoDict.currentTable.itemId(sel)) {
                    case 1: {
                        MemoDict.mode = 1;
                        MemoDict.setListShown(true);
                        MemoDict.entrySource = 1;
                        MemoDict.setLessonMode(false);
                        MemoDict.setFilterMode(false);
                        MemoDict.setInputBuffer(new StringBuffer());
                        MemoDict.setSearchMode(false);
                        MemoDict.setEditing(false);
                        MemoDict.setPanelOpen(false);
                        // With pending changes on the user book, the words are reloaded and the
                        // handler returns before the list is rebuilt.
                        if (MemoDict.pendingChanges() != 0 && MemoDict.currentBook() == MemoDict.dictionary) {
                            MemoDict.setLessonTitle(null);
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
                        MemoDict.mode = 7;
                        MemoDict.setEditing(false);
                        MemoDict.setPanelOpen(true);
                        MemoDict.applyLayout(MemoDict.defaultLayout());
                        MemoDict.currentTable = MemoDict.courseTree();
                        MemoDict.setUnitTable(null);
                        MemoDict.setTextTable(null);
                        break;
                    }
                    case 3: {
                        MemoDict.mode = 2;
                        MemoDict.setEditing(false);
                        MemoDict.setPanelOpen(true);
                        MemoDict.applyLayout(MemoDict.defaultLayout());
                        MemoDict.setStarted(true);
                        // A negative library type means no library is open, so the library screen
                        // is shown instead of a word.
                        if (MemoDict.currentGroup < 0) {
                            buildScreen();
                            MemoDict.currentTable = memoDict.libraryScreen();
                            markDirty();
                            break;
                        }
                        if (MemoDict.libraryViewStyle() == 4) {
                            MemoDict.currentTable = MemoDict.wordListScreen(memoDict);
                            break;
                        }
                        short wordIndex = MemoDict.wordAt(MemoDict.wordList.wordPosition);
                        memoDict.showWord(wordIndex);
                        handleKey(0);
                        if (MemoDict.libraryViewStyle() == 1) {
                            memoDict.resumeSpeech();
                        }
                        return;
                    }
                    case 4: {
                        MemoDict.mode = 3;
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
                            MemoDict.dictionary.setCurrentIndex(MemoDict.firstMarked);
                            MemoDict.dictionary.loadEntry(MemoDict.firstMarked);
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
                        MemoDict.mode = 4;
                        MemoDict.setEditing(false);
                        MemoDict.setPanelOpen(true);
                        MemoDict.applyLayout(MemoDict.listLayout());
                        MemoDict.currentTable = MemoDict.categoryScreen();
                        MemoDict.setNotebookPage(1);
                        break;
                    }
                    case 6:
                        MemoDict.mode = 5;
                        if (MemoDict.settingsScreen() == null) {
                            MemoDict.currentTable = memoDict.buildSettings(61, -1);
                            break;
                        }
                        MemoDict.currentTable = MemoDict.settingsScreen();
                        break;
                    case 7:
                        MemoDict.mode = 6;
                        MemoDict.currentTable = MemoDict.createTable(74);
                        break;
                    default:
                        break;
                }
            } else if (MemoDict.mode == 1) {
                if (MemoDict.currentTable.layoutType == 14) {//选择课文
                    // Only rows from firstLessonRow are lessons. Bit 0x100 is cleared on the
                    // chosen cell, and the current mode, table, title, panel and word are saved
                    // before the lesson opens.
                    if (sel >= MemoDict.firstLessonRow()) {
                        TableCell cell;
                        String lesson = (cell = (TableCell) MemoDict.currentTable.cells.elementAt(sel)).text;
                        cell.style &= ~0x100;
                        MemoDict.setPreviousViewMode(MemoDict.mode);
                        MemoDict.setReturnTable(MemoDict.currentTable);
                        MemoDict.setLessonTitle(MemoDict.lessonName());
                        MemoDict.setSavedPanel(MemoDict.isPanelOpen());
                        if (MemoDict.mode == 1) {
                            int index;
                            if ((index = memoDict.currentWordIndex()) >= 0) {
                                MemoDict.currentBook().setCurrentIndex(index);
                                MemoDict.currentBook().loadEntry(index);
                                MemoDict.setSavedWord(MemoDict.currentBook().currentText);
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
                    if (MemoDict.currentTable.layoutType == 131) {
                        // The language table holds values in pairs, so row sel reads element
                        // sel*2. Example: row 3 reads element 6. Table 13 is then rebuilt with row
                        // 5 selected.
                        MemoDict.setFromLanguage(MemoDict.languages()[sel << 1]);
                        (MemoDict.currentTable = MemoDict.createTable(13)).selectItem(5);
                        markDirty();
                        return;
                    }
                    if (MemoDict.currentTable.layoutType == 132) {
                        // Same pairing as the source language. This one returns to row 7 of table
                        // 13.
                        MemoDict.setToLanguage(MemoDict.languages()[sel << 1]);
                        (MemoDict.currentTable = MemoDict.createTable(13)).selectItem(7);
                        markDirty();
                        return;
                    }
                }
            } else if (MemoDict.mode == 2) {
                if (MemoDict.currentTable.layoutType == 31) {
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
                if (MemoDict.currentTable.layoutType == 32) {
                    handleCommand(MemoDict.nextKey());
                    return;
                }
            } else {
                if (MemoDict.currentTable.layoutType == 111) {
                    handleCommand(MemoDict.confirmKey());
                    return;
                }
                // With style 3, the ten rows starting at colorRow open the colour table 111.
                if (MemoDict.mode == 5 && MemoDict.settingsScreen().layoutType == 61 && MemoDict.styleIndex() == 3
                        && MemoDict.settingsScreen().selectedIndex() >= MemoDict.colorRow()
                        && MemoDict.settingsScreen().selectedIndex() <= MemoDict.colorRow() + 9) {
                    MemoDict.currentTable = MemoDict.createTable(111);
                }
            }
            // After the generic handling, navigate(0) runs whenever a course is open.
            if (MemoDict.isCourseOpen()) {
                MemoDict.screen.navigate(0);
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

	/**
	 * Handles a soft key press. Rates the selected word with a new level
	 * depending on the play mode, or switches the display mode.
	 * 
	 * @param key
	 *            key code
	 */
	private void handleSoftKey(final int key) {
		int oldLevel, newLevel;

		if ((key >= 31) && (key <= 33)) {
			if (MemoDict.currentTable == MemoDict.getWordPage()) {
				if (MemoDict.isMenuMode()) {
					if (key == 31) {
						MemoDict.setDisplayMode(1);
					} else if (key == 32) {
						MemoDict.setDisplayMode(2);
					}
				} else {
					// A negative level is read but never written back, so such words keep their
					// level whichever key is pressed.
					final int wordIndex = memoDict.currentWordIndex();
					oldLevel = memoDict.getLevel(wordIndex);
					newLevel = oldLevel;
					if (MemoDict.answerStyle() == 1) {
						if (key == 31) {
							// Key 31 in play mode 1 lifts any level below 3 to 3, then adds one
							// per press up to 5.
							if (oldLevel == 0) {
								newLevel = 3;
							} else if (oldLevel == 1) {
								newLevel = 3;
							} else if (oldLevel == 2) {
								newLevel = 3;
							} else if (oldLevel == 3) {
								newLevel = 4;
							} else if (oldLevel == 4) {
								newLevel = 5;
							} else if (oldLevel == 5) {
								newLevel = 5;
							}
						} else if (key == 32) {
							// Key 32 lowers the level: 3 to 5 drop by one, and 0 to 2 all become
							// 1.
							if (oldLevel == 0) {
								newLevel = 1;
							} else if (oldLevel == 1) {
								newLevel = 1;
							} else if (oldLevel == 2) {
								newLevel = 1;
							} else if (oldLevel == 3) {
								newLevel = 2;
							} else if (oldLevel == 4) {
								newLevel = 3;
							} else if (oldLevel == 5) {
								newLevel = 4;
							}
						}
					} else if (MemoDict.answerStyle() == 2) {
						if (key == 33) {
							// Key 33 in play mode 2 sends 0 to 3 to level 1, 4 to 2 and 5 to 3.
							if (oldLevel == 0) {
								newLevel = 1;
							} else if (oldLevel == 1) {
								newLevel = 1;
							} else if (oldLevel == 2) {
								newLevel = 1;
							} else if (oldLevel == 3) {
								newLevel = 1;
							} else if (oldLevel == 4) {
								newLevel = 2;
							} else if (oldLevel == 5) {
								newLevel = 3;
							}
						}
					}

					if ((oldLevel >= 0) && (MemoDict.answerStyle() > 0)) {
						memoDict.setLevel(wordIndex, newLevel);
					}
				}
				handleKey(3);
			}
		} else {
			if (key == 40) {
				MemoDict.setDisplayMode(0);
			} else if ((key >= 41) && (key <= 45)) {
				MemoDict.setDisplayMode(0);
				final int wordIndex = memoDict.currentWordIndex();
				oldLevel = memoDict.getLevel(wordIndex);
				newLevel = oldLevel;
				if (key == 41) {
					newLevel = 1;
				} else if (key == 42) {
					newLevel = 2;
				} else if (key == 43) {
					newLevel = 3;
				} else if (key == 44) {
					newLevel = 4;
				} else if (key == 45) {
					newLevel = 5;
				}

				if (oldLevel >= 0) {
					memoDict.setLevel(wordIndex, newLevel);
				}

				// When the current state's mode level is 4 outside menu mode, the action runs at
				// once and the handleKey(3) below is skipped.
				if (((MemoDict.mode == 2) && (MemoDict.getModeTwoType() == 4))
						|| ((MemoDict.mode == 3) && (MemoDict.getModeThreeType() == 4))
						|| ((MemoDict.mode == 4) && (MemoDict.getModeFourType() == 4))) {
					if ((!MemoDict.isMenuMode())) {
						processKeyAction();
						return;
					}
				}
			} else {
				// Unlisted keys return without calling handleKey(3).
				return;
			}

			handleKey(3);
		}
	}

	/**
	 * Handles a navigation key press: resets the selection, then steps
	 * through the blocks of the current page or acts on the selection.
	 * 
	 * @param key
	 *            to handle
	 */
	private void handleCommand(final int key) {
		if ((key >= 9) && (key < 33)) {
			// The selection is reset and redrawn before any dispatch, for every key from 9 to 32,
			// including keys with no action.
			MemoDict.resetQuickBar();
			markDirty();

			if ((key == 9) || (key == 13)) {
				processKeyAction();

			} else if (key == 21) {
				memoDict.stepBack();
			} else if (key == 17) {
				memoDict.stepUp();
			} else if (key == 25) {
				memoDict.stepForward();
			} else if (key == 29) {
				leftSoftKey();
			}
		}
	}

	/**
	 * Handles key presses. In debug mode the key details are logged first;
	 * the key code is then mapped and dispatched.
	 * 
	 * @param keyCode
	 *            a (keyCode) value to be handled.
	 */
	protected final synchronized void keyPressed(final int keyCode) {
		if (MemoDict.isLocked()) {
			return;
		}

		if (MemoDict.debug || MemoDict.keyTest) {
			MemoDict.debugText = "keycode:" + keyCode + " keyName:" + getKeyName(keyCode) + " gameAction:"
					+ getGameAction(keyCode);

			// A non-numeric property is ignored; a bad scancode also skips the modifier part.
			try {
				// Nokia specific
				if ((System.getProperty("com.nokia.key.scancode") != null)
						&& (System.getProperty("com.nokia.key.scancode").length() > 0)) {
					final int scancode = Integer.parseInt(System.getProperty("com.nokia.key.scancode"));
					MemoDict.debugText += " keyScanCode:" + scancode;
				}

				if ((System.getProperty("com.nokia.key.modifier") != null)
						&& (System.getProperty("com.nokia.key.modifier").length() > 0)) {
					final int modifiers = Integer.parseInt(System.getProperty("com.nokia.key.modifier"));
					MemoDict.debugText += " keyModifiers:" + modifiers;
				}
			} catch (final NumberFormatException nfe) {
			}

			MemoDict.debugText += " keyboard:" + System.getProperty("com.nokia.keyboard.type");

			if ((MemoDict.mode == 6) && (MemoDict.currentTable.title.compareTo("关于") == 0)) {
				MemoDict.currentTable = MemoDict.createPage(74);
				markDirty();
			}
		}

		// The state is updated even when the key maps to nothing.
		MemoDict.updateState();

		final int key = PlatformHelper.mapKeyCode(keyCode);

		if (key == 0) {
			return;
		}

		processKey(key);
	}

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
        if ((action = PlatformHelper.mapKeyCode(keyCode)) == 0)
            return;
        processKeyRelease(action);
    }
    private synchronized void processKeyRelease(int keyCode)
    {
        // These are reset before anything else, even for keys that resolve to no action.
        keyPending = false;
        MemoDict.setModal(false);

        boolean editing = memoDict.isTypingInput();
        int action = 0;
        if (keyCode != 0) {
            MemoDict.refreshState();
            action = PlatformHelper.mapGameAction(this, keyCode, editing);
        }

        // In word input mode, a letter or most other keys commit the typed word first.
        if (MemoDict.mode == 1 && MemoDict.currentTable == MemoDict.wordTable() &&
            MemoDict.hasWord() && MemoDict.inputState == 1 && !MemoDict.isReadOnly()) {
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
            if (MemoDict.getTickTimer(memoDict) != null) {
                if (MemoDict.getTickTimer(memoDict).getMode() == 3) {
                    return;
                }
                memoDict.refresh();
            }
            memoDict.endInput();
            return;
        }

        // Actions 31 and 32 pick an item from the list table; while a word is spelled its keys are letters
        if (!MemoDict.locked && !editing &&
            MemoDict.currentTable == MemoDict.listTable() &&
            MemoDict.buttonBar != null &&
            MemoDict.listPickEnabled()) {

            int cellIndex = -1;
            // Action 32 takes the second item, or the first when the item table has only one cell.
            if (action == 31) cellIndex = 0;
            else if (action == 32) cellIndex = (MemoDict.buttonBar.cells.size() > 1) ? 1 : 0;

            if (cellIndex >= 0) {
                handleSoftKey(MemoDict.buttonBar.getItem(cellIndex));
            }
        }

        memoDict.refresh();

        // Saving follows the refresh, only while the list table is active and writing is allowed.
        if (MemoDict.needsSave() &&
            !MemoDict.isReadOnly() &&
            MemoDict.currentTable == MemoDict.listTable()) {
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
        if (MemoDict.mode == 7 && MemoDict.currentTable == MemoDict.detailTable() &&
            MemoDict.getDictFile().fileType != 'a' && MemoDict.isAtTop()) {
            atBoundary = false;
        }

        int absX = contentLeft + MemoDict.getPointerX();
        int absY = contentTop + MemoDict.getPointerY();

        TableContext table = MemoDict.currentTable;
        // This local copy tracks the expected scroll after a one-line step. table.scrollY is only
        // read, and the cursor rectangle is placed with the copy.
        scrollY = table.scrollY;

        int hitIndex;
        if (action == 3) {
            hitIndex = table.indexAbove(absX, absY);
        } else if (action == 4) {
            hitIndex = table.indexBelow(absX, absY);
        } else {
            hitIndex = table.hitTest(absX, absY);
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

        int targetIdx = -2; // -2: nothing found, -1: search ran past the visible area
        boolean tableChanged;

        // Action 2: if the fragment reaches below the visible area, scroll down one line
        if (action == 2 && fragment.bottom >= table.scrollY + table.viewHeight) {
            moveNext(0);
            scrollY += table.lineHeight;
            if (MemoDict.currentTable == table) {
                MemoDict.scrollDown(MemoDict.getPageHeight());
                tableChanged = false;
            } else {
                tableChanged = true;
            }
        } else {
            tableChanged = false;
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
                        targetIdx = -1;
                        break;
                    }
                    if (fragment.bottom <= table.scrollY + table.viewHeight &&
                        fragment.kind > 0) {
                        // Found a good fragment inside the visible rectangle
                        targetIdx = j;
                        break;
                    }
                }
                // A found index or -1 ends the scan. Only -2 moves on to the previous cell, whose
                // fragments are scanned from the last.
                if (targetIdx >= -1) break;
            } while (--i >= 0);

            if (targetIdx == -1 || targetIdx == -2) {
                // With no target, scroll only if there is content above or the boundary rule was
                // lifted.
                if (!atBoundary || table.scrollY > 0) {
                    movePrevious(0);
                    scrollY -= table.lineHeight;
                    if (MemoDict.currentTable == table) {
                        MemoDict.scrollUp(MemoDict.getPageHeight());
                        tableChanged = false;
                    } else {
                        tableChanged = true;
                    }
                }
            } else if (targetIdx >= 0 && fragment.top < table.scrollY) {
                movePrevious(0);
                scrollY -= table.lineHeight;
                if (MemoDict.currentTable == table) {
                    MemoDict.scrollUp(MemoDict.getPageHeight());
                    tableChanged = false;
                } else {
                    tableChanged = true;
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
                        targetIdx = -1;
                        break;
                    }
                    if (fragment.top >= table.scrollY && fragment.kind > 0) {
                        targetIdx = j;
                        break;
                    }
                }
                if (targetIdx >= -1) break;
            } while (++i < table.cells.size());

            if (targetIdx == -1 || targetIdx == -2) {
                if (!atBoundary || table.scrollY + table.viewHeight < table.contentHeight) {
                    moveNext(0);
                    scrollY += table.lineHeight;
                    if (MemoDict.currentTable == table) {
                        MemoDict.scrollDown(MemoDict.getPageHeight());
                        tableChanged = false;
                    } else {
                        tableChanged = true;
                    }
                }
            } else if (targetIdx >= 0 && fragment.bottom >= table.scrollY + table.viewHeight) {
                moveNext(0);
                scrollY += table.lineHeight;
                if (MemoDict.currentTable == table) {
                    MemoDict.scrollDown(MemoDict.getPageHeight());
                    tableChanged = false;
                } else {
                    tableChanged = true;
                }
            }
        }

        // Move the pointer onto the target fragment
        Region targetFragment;
        if (targetIdx >= 0) {
            targetFragment = (Region)fragments.elementAt(targetIdx);
            updateBounds();
            // If the active table changed during the step, the pointer is left where it is.
            if (!tableChanged) {
                if (MemoDict.getPointerX() <= table.originX + targetFragment.left ||
                    MemoDict.getPointerX() >= table.originX + targetFragment.right) {
                    MemoDict.setScrollX(table.originX + targetFragment.left +
                        (targetFragment.right - targetFragment.left >> 1) - contentLeft);
                }
                MemoDict.setScrollY(table.originY + targetFragment.top +
                    (targetFragment.bottom - targetFragment.top >> 1) - scrollY - contentTop);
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
    private static Vector wrapText(TableContext table, TableCell cell, int breakMode)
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
        // Null text is taken as empty text, which gives one zero-width fragment of kind 0 from the
        // tail below.
        if (text == null) text = "";

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            boolean isLatin = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') ||
                                 (ch >= '\u00c0' && ch <= '\u02af');
            boolean isCJK = ch >= '\u3400' && ch <= '\u9fbf';
            // In break mode 1, ideographs count as other characters and no longer form
            // single-character fragments.
            if (breakMode == 1) isCJK = false;

            // Boundaries are decided before the current char's width is added, so x is still that
            // char's left edge and each emitted fragment ends there.
            if (i == 0) {
                kind = isLatin ? 1 : (isCJK ? 2 : 0);
            } else if (kind == 1) {
                // Continuing a Latin run
                if (!isLatin) {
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
                kind = isLatin ? 1 : (isCJK ? 2 : 0);
            } else if (isLatin) {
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

            // A line break starts the next line, as the cell draws it.
            if (ch == '\n') {
                x = startX;
                y += table.lineHeight;
                continue;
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
    private void lookUpAt(TableContext table, int index, int x, int y)
    {
        String text = table.textAt(index, x, y);
        if (text.length() <= 0) return;

        // Tapping the word already shown in word mode only clears the input
        if (MemoDict.mode == 1 &&
            text.toLowerCase().compareTo(MemoDict.getDict().currentText.toLowerCase()) == 0) {
            MemoDict.inputBuffer().setLength(0);
            return;
        }

        int action = 2;
        // With an empty history, mode, table, hint and text are recorded first and the lookup uses
        // action 1. Otherwise it uses action 2.
        if (MemoDict.history().size() == 0) {
            action = 1;
            MemoDict.setPrevMode(MemoDict.mode);
            MemoDict.setReturnTable(table);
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
                     MemoDict.getDict() == MemoDict.dictionary) {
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
        // Touch coordinates are mapped back to unrotated screen space, as paint maps the buffer. At
        // 90 with screenHeight 320, a tap at (40, 100) becomes (100, 280). Any rotation other than
        // 0, 90 and 270 is handled as a half turn.
        switch (MemoDict.rotation) {
        case 90:  screenX = y; screenY = MemoDict.screenHeight - x; break;
        case 270: screenX = MemoDict.screenWidth - y; screenY = x; break;
        case 0:   screenX = x; screenY = y; break;
        default:  screenX = MemoDict.screenWidth - x; screenY = MemoDict.screenHeight - y; break;
        }
        x = screenX;
        y = screenY;
        handlePress(x, y);
    }

    /**
     * 处理触摸按下事件.
     * 
     * @param x 触摸点x坐标
     * @param y 触摸点y坐标
     */
    private void handlePress(int x, int y) {
        // 检查系统状态
        if (MemoDict.isLocked()) {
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
        boolean onQuickBar = false;
        if (MemoDict.quickBarMode != 0) {
            if (MemoDict.buttonBar != null && y > MemoDict.screenHeight - MemoDict.getMainQuickBarHeight()
                    && MemoDict.currentTable == MemoDict.getMainTable()) {
                onQuickBar = true;
            } else if (MemoDict.memberQuickBar != null
                    && y > MemoDict.screenHeight - MemoDict.getMemberQuickBarHeight()
                    && MemoDict.currentTable == MemoDict.getMemberTable()) {
                onQuickBar = true;
            }
        }

        if (y >= MemoDict.getBottomBarTop() && !onQuickBar) {
            // 底部左半边与右半边分别对应两个按键
            if (x < MemoDict.getBottomBarLeft() + MemoDict.getBottomBarWidth() / 2) {
                // The bottom bar is split in two: the left half calls leftSoftKey and the right
                // half calls rightSoftKey. A tap on the quick bar of the table being shown is kept
                // out of this branch even where the two overlap.
                leftSoftKey();
            } else {
                rightSoftKey();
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
            if (x < MemoDict.getTitleLeftButtonRight() && MemoDict.inputState == 0) {
                // Title bar buttons only act when inputMode is 0, and the action runs on release.
                MemoDict.setTouchAction(21);
                return;
            }
            if (x > MemoDict.screenWidth - MemoDict.iconSlotWidth() && MemoDict.inputState == 0) {
                MemoDict.setTouchAction(22);
                return;
            }
            // 在查询框输入查询单词
            if (MemoDict.mode == 1 && MemoDict.isSearchInputActive()
                    && MemoDict.currentTable == MemoDict.getSearchTable()) {
                if (MemoDict.getTickTimer(memoDict) != null && MemoDict.getTickTimer(memoDict).getMode() == 3) {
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
            } else if (MemoDict.buttonBar != null
                    && y > MemoDict.screenHeight - MemoDict.getTitleBarHeight() - MemoDict.getMainQuickBarHeight()
                    && MemoDict.currentTable == MemoDict.getMainTable()) {
                // Here the quick bar area is measured up from the title bar height as well. A
                // popup is checked before the menu, and the menu before the quick bars and the
                // current table.
                t2 = MemoDict.buttonBar;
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
            MemoDict.setAtBottom(t2.scrollY + t2.viewHeight >= t2.contentHeight);

            // 动态键盘输入处理
            if (memoDict.isKeyboardShown() && t2 == MemoDict.currentTable) {
                // 键盘左边界与顶部
                int left = (MemoDict.screenWidth - 2 - MemoDict.getKeyWidth() * 10) / 2;
                // The keyboard is ten keys wide and centred, with 2 pixels held back: width 240
                // and key width 22 give left = (240 - 2 - 220) / 2 = 9. Its four rows sit against
                // the bottom of the content area.
                int top = MemoDict.areaY + MemoDict.areaHeight - (MemoDict.getKeyHeight() << 2);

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
                    && (MemoDict.mode == 1 && !MemoDict.isSearchInputActive() || MemoDict.mode == 2
                            || MemoDict.mode == 3 || MemoDict.mode == 4)) {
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

                boolean onMainText = t2 == MemoDict.getMainTable()
                        && (MemoDict.mode == 1 && !MemoDict.isSearchInputActive() || MemoDict.mode == 2
                                || MemoDict.mode == 3 && MemoDict.markedCount > 0
                                || MemoDict.mode == 4 && MemoDict.getFilterType() == 2
                                && ((Section) MemoDict.getFilters().elementAt(MemoDict.getFilterIndex())).entryCount > 0);
                boolean onMemberText = t2 == MemoDict.getMemberTable() && MemoDict.mode == 7;

                // The kind is the low byte of the item type. In view 4 the filter is looked up
                // only when filter type is 2.
                if (n == TableCell.TYPE_LABEL && (onMainText || onMemberText)) {
                    if (!MemoDict.isLookupMode()) {
                        // A player in state 1 is paused and set to state 3 before the text hit
                        // test.
                        if (MemoDict.mode == 7 && MemoDict.isListening() && MemoDict.getPlayer().status == 1) {
                            memoDict.pausePlayer();
                            MemoDict.getPlayer().status = 3;
                        }
                        // 记住触摸点
                        MemoDict.setPressX(x);
                        MemoDict.setPressY(y);
                        MemoDict.setPressIndex(i);
                        MemoDict.setPressTime(System.currentTimeMillis());

                        // 相对拖动起点的位移
                        MemoDict.setDragOffsetX(x - contentLeft);
                        MemoDict.setDragOffsetY(y - contentTop);
                        navigate(0);

                        // Action 5 is used when the hit start is non-zero, 1 when it is zero, and
                        // 9 when nothing is hit.
                        if (MemoDict.getCursorKind() != 0) {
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
                        MemoDict.setDragOffsetX(x - contentLeft);
                        MemoDict.setDragOffsetY(y - contentTop);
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

                    if (n != TableCell.TYPE_BUTTON && n != TableCell.TYPE_ICON) {
                        if (n == TableCell.TYPE_PROGRESS) {
                            MemoDict.setTouchAction(15);
                            t2.setSelectedIndex(MemoDict.getPressIndex());
                            t2.confirmSelection();
                            t2.dragSlider(MemoDict.getPressIndex(), MemoDict.getPressX());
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
                MemoDict.setPopupTable(null);
            }

            handleKey(MemoDict.getCloseKey());
            MemoDict.setTouchAction(0);
            return;
        }
        // 如果是'清除'键释放
        if (MemoDict.getTouchAction() == 22) {
            if (MemoDict.getPopupTable() != null) {
                MemoDict.setPopupTable(null);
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
            if ((t2 == MemoDict.buttonBar || t2 == MemoDict.memberQuickBar) && i >= 0) {
                // 取得当前项类型
                int n = t2.getItemType(i) & 0xff;
                if (n == TableCell.TYPE_BUTTON) {
                    // 执行项目对应操作
                    MemoDict.setTouchAction(0);
                    // The action is cleared first, which makes every later step that tests the
                    // action a no-op for this release.
                    handleSoftKey(t2.getItemId(i));
                    if (MemoDict.isQuickBarOpen()) {
                        MemoDict.setQuickBarOpen(false);
                    }
                } else if (n == TableCell.TYPE_ICON) {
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
                    && (MemoDict.mode == 2 || MemoDict.mode == 3 || MemoDict.mode == 4)
                    && MemoDict.isPagingEnabled()) {
                // 检查是否需要向上移动
                if (MemoDict.isAtTop() && y - MemoDict.getPressY() >= MemoDict.getMargin()) {
                    // The top and bottom flags were captured at press, so paging needs the list to
                    // be at its end already when the finger went down. Pulling down at least one
                    // margin at the top calls movePrevious(0).
                    System.out.println("LAST!");
                    movePrevious(0);
                    MemoDict.setPressY(y);
                    MemoDict.setMoved(true);
                    return;
                }

                // 检查是否需要向下移动
                if (MemoDict.isAtBottom() && y - MemoDict.getPressY() <= -MemoDict.getMargin()) {
                    // Pushing up at least one margin at the bottom calls moveNext(0).
                    System.out.println("NEXT!");
                    moveNext(0);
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
                    if (MemoDict.mode == 1 && t2 == MemoDict.getSearchTable()
                            || (MemoDict.mode == 2 || MemoDict.mode == 3
                                    || MemoDict.mode == 4 && MemoDict.getFilterType() == 2)
                            && t2 == MemoDict.getCategoryTable()
                            || MemoDict.mode == 7 && t2 == MemoDict.getMemberTable()) {
                        t2.setSelectedIndex(t2.getFallbackIndex());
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
                        && t2 != MemoDict.buttonBar && t2 != MemoDict.getMenuTable()) {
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
                if (t2.layoutType != 61) {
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
                if (t2.layoutType == 61) {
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
                processKeyRelease(MemoDict.getPressedKey());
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
                    boolean tapHandled = false;
                    int pressed = MemoDict.getPressIndex();
                    int n = t2.getItemType(pressed) & 0xff;

                    if (t2 == MemoDict.getSearchTable() || t2 == MemoDict.getMainTable()
                            || t2 == MemoDict.getLessonTable() || t2 == MemoDict.getCategoryTable()) {
                        // 取得当前项
                        int c = -1;
                        // An index outside the items leaves c at -1, which matches none of the id
                        // checks below.
                        if (pressed >= 0 && pressed < t2.cells.size()) {
                            c = t2.getItemId(pressed);
                        }
                        if (n == TableCell.TYPE_LABEL && c == 0 && t2 == MemoDict.getMainTable()
                                && (MemoDict.mode == 1 && !MemoDict.isSearchInputActive()
                                        || MemoDict.mode == 2 || MemoDict.mode == 3
                                        || MemoDict.mode == 4)) {
                            // Tapping the header opens the level popup, or closes it if it is
                            // already open. The popup is inset by one margin from the left, right
                            // and top of the content area.
                            if (MemoDict.getPopupTable() == null) {
                                int index;
                                // In search view the word comes from the search list unless the
                                // current book's kind is 'J'. A negative index means there is no
                                // word, and the release stops here.
                                if (MemoDict.mode == 1 && MemoDict.getCurrentBook().fileType != 'J') {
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
                                        MemoDict.getListFont(), MemoDict.areaX + MemoDict.getMargin(),
                                        MemoDict.areaY - 2 + MemoDict.getMargin(),
                                        MemoDict.areaWidth - (MemoDict.getMargin() << 1),
                                        MemoDict.areaHeight - MemoDict.getMargin(), MemoDict.getMargin(),
                                        MemoDict.popupScheme(), 2, 1));
                                MemoDict.getPopupTable().setItems(MemoDict.getLevelLabels(memoDict),
                                        MemoDict.getLevelValues());
                                MemoDict.getPopupTable().setImages(MemoDict.getCheckImage(),
                                        MemoDict.getUncheckImage());
                                MemoDict.getPopupTable().layout();
                                MemoDict.getPopupTable().setCheckedIndex(type);
                            } else {
                                MemoDict.setPopupTable(null);
                            }
                            markDirty();
                            tapHandled = true;
                        } else if (n == 21 && c == 0 && t2 == MemoDict.getMainTable()
                                && (MemoDict.mode == 1 && !MemoDict.isSearchInputActive()
                                        || MemoDict.mode == 2 || MemoDict.mode == 3
                                        || MemoDict.mode == 4)) {
                            MemoDict.setReload(true);
                            updatePlayback();
                            tapHandled = true;
                        } else if (n == TableCell.TYPE_ICON && c > 0 && c <= 4) {
                            // 检查合法性
                            if (MemoDict.mode == 1 || MemoDict.mode == 2 || MemoDict.mode == 3
                                    || MemoDict.mode == 4 && MemoDict.getFilterType() == 2
                                    && ((Section) MemoDict.getFilters().elementAt(MemoDict.getFilterIndex()))
                                            .entryCount > 0) {
                                // Ids 1 to 4 reload playback only in a view that has entries to
                                // play. Either way the selection goes back to the first item.
                                MemoDict.setReload(true);
                                updatePlayback();
                            }
                            t2.setSelectedIndex(0);
                            markDirty();
                            tapHandled = true;
                        } else if (n == TableCell.TYPE_ICON && c >= 5 && c <= 8) {
                            // 切换风格
                            t2.setSelectedIndex(0);
                            // Ids 5 to 8 close an open popup first. The style only toggles when no
                            // popup is shown.
                            if (MemoDict.getPopupTable() != null) {
                                MemoDict.setPopupTable(null);
                                markDirty();
                            } else {
                                MemoDict.toggleStyle();
                            }
                            tapHandled = true;
                        }
                    }

                    if (n == TableCell.TYPE_CHECKBOX || n == TableCell.TYPE_RADIO) {
                        markDirty();
                        tapHandled = true;
                    }

                    // Tables of type 14 always go through processKeyAction, whatever was handled
                    // above.
                    if (t2.layoutType == 14) {
                        tapHandled = false;
                    }

                    if (!tapHandled) {
                        t2.setSelectedIndex(MemoDict.getPressIndex());
                        processKeyAction();
                    }
                } else if (MemoDict.getTouchAction() == 4) {
                    boolean tapHandled = false;

                    // 如果是在详细信息中, 检查是否在图片翻页
                    if (MemoDict.getDetailView() != null && t2 != null) {
                        // Image paging uses a single margin, half the swipe threshold. It only
                        // applies while listening on a type 23 table with images. A press and
                        // release both away from the left edge show the previous image.
                        if (MemoDict.getPressX() - MemoDict.getLeftBound() > MemoDict.getMargin()
                                && x - MemoDict.getLeftBound() > MemoDict.getMargin()) {
                            // 检查是否当前为听
                            if (MemoDict.getDetailView().hasImages && MemoDict.isListening() && t2.layoutType == 23) {
                                memoDict.showPreviousImage();
                                memoDict.restartAudio();
                                tapHandled = true;
                            }
                        } else if (MemoDict.getRightBound() - MemoDict.getPressX() > MemoDict.getMargin()
                                && MemoDict.getRightBound() - x > MemoDict.getMargin()
                                && MemoDict.getDetailView().hasImages && MemoDict.isListening() && t2.layoutType == 23) {
                            memoDict.showNextImage();
                            memoDict.restartAudio();
                            tapHandled = true;
                        }
                    }
                    if (!tapHandled) {
                        // Otherwise a swipe right of at least one margin calls movePrevious(1) and
                        // a swipe left calls moveNext(1). Shorter moves do nothing.
                        if (x - MemoDict.getPressX() >= MemoDict.getMargin()) {
                            movePrevious(1);
                            markDirty();
                            if (MemoDict.getDetailView() != null && t2 != null && MemoDict.getDetailView().hasImages
                                    && MemoDict.isListening() && t2.layoutType == 23) {
                                memoDict.restartAudio();
                            }
                        } else if (x - MemoDict.getPressX() <= -MemoDict.getMargin()) {
                            moveNext(1);
                            markDirty();
                            if (MemoDict.getDetailView() != null && t2 != null && MemoDict.getDetailView().hasImages
                                    && MemoDict.isListening() && t2.layoutType == 23) {
                                memoDict.restartAudio();
                            }
                        }
                    }
                } else if (MemoDict.getTouchAction() == 6 && MemoDict.getDetailView() != null && t2 != null
                        && MemoDict.getDetailView().hasImages && MemoDict.isListening() && t2.layoutType == 23) {
                    memoDict.restartAudio();
                }
            } else {
                if (MemoDict.mode == 1 && MemoDict.getPopupTable() == null) {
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
	protected final void pointerDragged(int rawX, int rawY) {
		int px = rawX;
		int py = rawY;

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
		if (MemoDict.hasPendingFocus() && MemoDict.getCurrentWidget() != MemoDict.currentTable) {
			MemoDict.setFocus(MemoDict.currentTable);
		}
		
		TableContext currentWidget = MemoDict.getCurrentWidget();
		boolean auto = false;
		if ((MemoDict.mode == 1 && currentWidget == MemoDict.getListPage())
				|| ((MemoDict.mode == 2 || MemoDict.mode == 3 || (MemoDict.mode == 4 && MemoDict
						.getDetailTab() == 2)) && currentWidget == MemoDict.getDetailPage())
				|| (MemoDict.mode == 7 && currentWidget == MemoDict.getStopView()))
			auto = true;

		// Dragging scrolls instead of selecting when the widget pages by itself or its content overflows
		boolean scrollable = auto || currentWidget.contentHeight > currentWidget.viewHeight;

		// In state 15 the drag moves the selected slider cell (type 11) and applies its value at
		// once rather than on release.
		if (MemoDict.getTouchState() == 15) {
			int sel = MemoDict.getSelectedIndex();
			if (sel >= 0) {
				int type = currentWidget.getCellType(sel);
				if (type == TableCell.TYPE_PROGRESS) {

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

			if (vertDrag && (scrollable || ((MemoDict.mode == 2 || MemoDict.mode == 3 || MemoDict.mode == 4) && MemoDict.isSelectionActive()) || (MemoDict.mode == 1 && !MemoDict.isWordPageLocked()))) {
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
						if (MemoDict.getTouchState() == 9 && type == TableCell.TYPE_LABEL)
							;
						else {
							MemoDict.setTouchState((byte) 11);

							MemoDict.setSelectedIndexAndPlay(sel);
							currentWidget.setHighlight(sel);
							ms.markDirty();

							// A cell of type 9 enters the press state 13, which is tracked by the
							// cases at the end.
							if (MemoDict.getSelectedIndex() >= 0 && type == TableCell.TYPE_ICON) {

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
			if (currentWidget == MemoDict.getWordPage() && !MemoDict.hasPendingFocus() && ((MemoDict.mode == 2 || MemoDict.mode == 3 || MemoDict.mode == 4) && MemoDict.isSelectionActive() || MemoDict.mode == 1 && !MemoDict.isWordPageLocked())) {
				if (MemoDict.canSwipeForward() && deltaY >= MemoDict.getSwipeThreshold()) {
					ms.movePrevious(0);
					MemoDict.setDragAnchorY(py);
					MemoDict.setRedraw(true);
					return;
				}
				if (MemoDict.canSwipeBack() && deltaY <= -MemoDict.getSwipeThreshold()) {
					ms.moveNext(0);
					MemoDict.setDragAnchorY(py);
					MemoDict.setRedraw(true);
					return;
				}
			}
			if (auto) {
				if (deltaY >= MemoDict.getSwipeThreshold()) {
					// Steps once per whole threshold and keeps the remainder. With anchor 100,
					// threshold 20 and py 165 it makes three steps and leaves the anchor at 160.
					for (; MemoDict.getDragAnchorY() + MemoDict.getSwipeThreshold() < py; ms.movePrevious(0)) {
						MemoDict.advanceDragAnchor(MemoDict.getSwipeThreshold());
					}
				} else if (deltaY <= -MemoDict.getSwipeThreshold()) {
					for (; MemoDict.getDragAnchorY() - MemoDict.getSwipeThreshold() > py; ms.moveNext(0)) {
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
								/ currentWidget.lineHeight * currentWidget.lineHeight;

					if (scrollY != currentWidget.scrollY) {
						MemoDict.setDragAnchorY(py);
						currentWidget.scrollY = scrollY;
						MemoDict.repaintPending = true;
					}
				}
			} else if (deltaY >= MemoDict.getSwipeThreshold()) {
				int threshold = MemoDict.getSwipeThreshold();
				if ((currentWidget.scrollY + currentWidget.viewHeight) < currentWidget.contentHeight
						&& !currentWidget.selectable) {
					// Scrolls whole rows, one per full threshold. With threshold 20 and deltaY 45
					// it moves two rows.
					int scrollY = currentWidget.scrollY + (deltaY / threshold)
							* currentWidget.lineHeight;
					if (scrollY > currentWidget.contentHeight - currentWidget.viewHeight)
						scrollY = currentWidget.contentHeight - currentWidget.viewHeight
								/ currentWidget.lineHeight * currentWidget.lineHeight;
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
				if (currentWidget.scrollY > 0 && !currentWidget.selectable) {
					int scrollY = currentWidget.scrollY + (deltaY / threshold)
							* currentWidget.lineHeight;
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
			if (px < currentWidget.originX + cell.left - margin
					|| px > currentWidget.originX + cell.left + cell.width + margin
					|| py < currentWidget.originY + cell.top - margin
					|| py > currentWidget.originY + cell.top + cell.height + margin) {
				MemoDict.setTouchState((byte) 14);
				currentWidget.setHighlight(-1);
				ms.markDirty();
			}
		} else if (MemoDict.getTouchState() == 14) {
			TableCell cell = (TableCell) currentWidget.cells
					.elementAt(MemoDict.getSelectedIndex());
			// A cancelled press comes back only when the pointer re-enters the cell itself,
			// without the margin, so the state does not flicker at the edge.
			if (px >= currentWidget.originX + cell.left
					&& px < currentWidget.originX + cell.left + cell.width
					&& py >= currentWidget.originY + cell.top
					&& py < currentWidget.originY + cell.top + cell.height) {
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
	private void applyItemValue(int sliderIndex) {
		TableCell item = (TableCell) MemoDict.currentTable.cells
				.elementAt(sliderIndex);
		int actionId = item.iconIndex;
		int value = item.ratio[2];
		switch (actionId) {
		case 31:
			if (value >= 0 && value <= 100 && value != MemoDict.volume) {
				MemoDict.volume = value;
				MemoDict.saveSettings();
				MemoDict.player().applyVolume(); MemoDict.getPlayer(MemoDict.instance).applyVolume();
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
	private void selectPage(int sliderValue, boolean scroll) {
		if (MemoDict.isAutoPlaying() && sliderValue >= 0 && MemoDict.autoMode != 0)
			MemoDict.getAutoTimer().cancel();
		if (scroll)
			if (MemoDict.isAutoPlaying() && sliderValue >= 0 && MemoDict.autoMode != 0
					&& MemoDict.getCurrentEntry() != null) {
				if (MemoDict.getCurrentEntry().fileType == 'a') {
					MemoDict.currentTable = memoDict.createPageView();
					markDirty();
				}
			} else if (MemoDict.mode == 5 && MemoDict.getPopup() != null
					&& MemoDict.getPopup().layoutType == 62) {
				TableCell tblcell = (TableCell) MemoDict.getPopup().cells
						.elementAt(MemoDict.getPopupSelection());
				tblcell.ratio[2] = sliderValue;
				markDirty();
			}
	}

	/**
	 * True when barMode is non-zero and either the word page (or no widget) is active in screen
	 * mode 1 unlocked or modes 2 to 4, or the stop view is active in mode 7.
	 */
	private static boolean isWordPageActive() {
		if (MemoDict.dockMode == 0)
			return false;
		if (MemoDict.currentTable != null
				&& MemoDict.currentTable != MemoDict.getWordPage()
				|| (MemoDict.mode != 1 || MemoDict.isWordPageLocked())
				&& MemoDict.mode != 2 && MemoDict.mode != 3
				&& MemoDict.mode != 4)
			if (MemoDict.currentTable == MemoDict.getStopView()
					&& MemoDict.mode == 7)
				return true;
			else
				return false;
		return true;
	}

	/**
	 * contentTop and height give the content rectangle. When the word bar is shown it grows to
	 * include the bar above and below the area.
	 */
	public final void updateBounds() {
		if (isWordPageActive()) {
			contentLeft = MemoDict.areaX;
			contentTop = MemoDict.getBarTop();
			width = MemoDict.areaWidth;
			height = MemoDict.getBarHeight() + MemoDict.areaHeight
					+ MemoDict.getBarBottom();
		} else {
			contentLeft = MemoDict.areaX;
			contentTop = MemoDict.areaY;
			width = MemoDict.areaWidth;
			height = MemoDict.areaHeight;
		}
	}
	public final void updateBoundsFor(boolean wordSelectionBar) {
		if (wordSelectionBar) {
			contentLeft = MemoDict.areaX;
			contentTop = MemoDict.getBarTop();
			width = MemoDict.areaWidth;
			height = MemoDict.getBarHeight() + MemoDict.areaHeight
					+ MemoDict.getBarBottom();
		} else {
			contentLeft = MemoDict.areaX;
			contentTop = MemoDict.areaY;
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
		if (MemoDict.schemeIndex() == 0) {
			bgColor = MemoDict.themeColors0[0];
			fgColor = MemoDict.themeColors0[1];
		} else if (MemoDict.schemeIndex() == 1) {
			bgColor = MemoDict.themeColors1[0];
			fgColor = MemoDict.themeColors1[1];
		} else if (MemoDict.schemeIndex() == 2) {
			bgColor = MemoDict.themeColors2[0];
			fgColor = MemoDict.themeColors2[1];
		} else {
			bgColor = MemoDict.themeColors3[0];
			fgColor = MemoDict.themeColors3[1];
		}
		updateBounds();
		g.setColor(bgColor);
		// Clears only the content band chosen by updateBounds, across the full screen width.
		g.fillRect(0, contentTop, MemoDict.screenWidth, height);
		boolean drawn = false;

		if (MemoDict.mode == 1 && MemoDict.isWordPageLocked()
				&& (MemoDict.currentTable == MemoDict.getListPage() || MemoDict.currentTable == MemoDict.getWordPage())) {
			if (MemoDict.isReviewMode())
				MemoDict.getReviewPage().paint();
			else
				MemoDict.getListPage().paint();
			drawn = true;
		}
		if (!drawn && MemoDict.currentTable != null) {
			MemoDict.currentTable.paint();
			drawn = true;
		}
		if (!drawn) {
			if (MemoDict.getWordPage() == null)
				MemoDict.log(" NO wordPage ");
			else
				MemoDict.getWordPage().paint();
		}

		if (!MemoDict.isInputLocked() && memoDict.isKeyboardVisible()) {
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
				int lx, rx, lw;
				// n counts half keys, so an odd n adds half a key width. With keyWidth 20 and n =
				// 3, lx = x0 + 30.
				if (n % 2 == 0) {
					lx = x0 + n / 2 * MemoDict.getKeyWidth();
				} else {
					lx = x0 + n / 2 * MemoDict.getKeyWidth() + (MemoDict.getKeyWidth() + 1) / 2;
				}
				if ((n += nc) % 2 == 0) {
					rx = x0 + n / 2 * MemoDict.getKeyWidth();
				} else {
					rx = x0 + n / 2 * MemoDict.getKeyWidth() + (MemoDict.getKeyWidth() + 1) / 2;
				}
				lw = rx - lx;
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
						int w = TableContext.backspaceIcon[0];
						int h = TableContext.backspaceIcon[1];

						TableCell.drawPixelRows(g, lx + (lw - w) / 2, y + (MemoDict.getKeyHeight() - h) / 2, TableContext.backspaceIcon);
					} else {
						g.drawChar(ch, lx + (lw - bkFont.charWidth(ch)) / 2, y + (MemoDict.getKeyHeight() - lineH) / 2, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		if (MemoDict.currentTable == MemoDict.getWordPage() && MemoDict.buttonBar != null && MemoDict.isSelectionBarVisible()) {
			MemoDict.buttonBar.paint();
		}
		if (MemoDict.mode == 7 && MemoDict.currentTable == MemoDict.getStopView() && MemoDict.stopBar != null) {
			MemoDict.stopBar.paint();
		}

		if (MemoDict.isCursorVisible() || MemoDict.getTouchState() == 5)
		{
			int ctx = contentLeft + MemoDict.getCursorX();
			int cty = contentTop + MemoDict.getCursorY();
			if (MemoDict.getCursorMode() > 1) {
				g.drawImage(MemoDict.icons[16], ctx - 6, cty, Graphics.TOP | Graphics.LEFT);
			} else if (MemoDict.getCursorMode() == 0) {
				g.drawImage(MemoDict.icons[15], ctx, cty, Graphics.TOP | Graphics.LEFT);
			}
			if (MemoDict.schemeIndex() == 0)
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
		if (MemoDict.getPopup() != null)
			MemoDict.getPopup().paint();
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

    // Dispatches a soft-key command, identified by its label, against the current screen.
    private void handleCommand(String command) {
        try {
            boolean refresh = false;
            // While a dialog is open, any command only dismisses it and is otherwise ignored.
            if (MemoDict.getDialog() != null) {
                MemoDict.setDialog(null);
            } else if (MemoDict.getPopup() != null) {
                MemoDict.setPopup(null);
            } else if (command.compareTo(MemoDict.getCommandSelect()) == 0) {
                // Select toggles the menu: when busy it closes the menu; otherwise it saves state
                // and opens the menu for the current mode.
                if (MemoDict.isBusy()) {
                    MemoDict.setBusy(false);
                    MemoDict.setMenu(null);
                    // A pending action takes precedence over reopening the result screen; it is
                    // handled by the refresh at the end.
                    if (this.memoDict.hasPendingAction()) {
                        refresh = true;
                    } else if (MemoDict.mode == 1 && MemoDict.currentTable == MemoDict.getMainScreen() && MemoDict.canReturn() && MemoDict.state == 1) {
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
                        if (MemoDict.currentTable == MemoDict.getChoiceScreen()) {
                            MemoDict.setMenu(MemoDict.dictListMenu());
                        } else {
                            MemoDict.setMenu(MemoDict.lookupMenu());
                        }
                    } else if (MemoDict.mode == 2) {
                        MemoDict.setMenu(MemoDict.studyMenu());
                    } else if (MemoDict.mode == 3) {
                        MemoDict.setMenu(MemoDict.reviewMenu());
                    } else if (MemoDict.mode == 4) {
                        if (MemoDict.getChoiceIndex() == 1) {
                            MemoDict.setMenu(MemoDict.wordBooksMenu());
                        } else {
                            MemoDict.setMenu(MemoDict.wordBookMenu());
                        }
                    } else if (MemoDict.mode == 5) {
                        MemoDict.setMenu(MemoDict.settingsMenu());
                    } else if (MemoDict.mode == 6) {
                        MemoDict.setMenu(MemoDict.helpMenu());
                    } else if (MemoDict.mode == 7) {
                        // The mode-7 menu depends on which screens exist: neither detail nor entry
                        // screen, the lesson's bookmark or search list, or any other screen.
                        if (MemoDict.getDetailScreen() == null && MemoDict.getEntryScreen() == null) {
                            MemoDict.setMenu(MemoDict.courseListMenu());
                        } else if (MemoDict.currentTable == MemoDict.getLessonSubList()) {
                            MemoDict.setMenu(MemoDict.bookmarkMenu());
                        } else {
                            this.memoDict.clearSelection();
                            MemoDict.setMenu(MemoDict.lessonMenu());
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
                        MemoDict.currentTable = MemoDict.getStartScreen();
                    }
                }
            } else if (command.compareTo(MemoDict.getCommandBack()) != 0 && command.compareTo(MemoDict.getCommandNext()) != 0) {
                if (command.compareTo(MemoDict.getCommandEdit()) == 0) {
                    if (MemoDict.currentTable.layoutType == 111) {
                        // The value chosen on this screen is copied into the currently selected
                        // item of the settings screen.
                        int value = MemoDict.settingsValues[MemoDict.currentTable.getCurrentIndex()];
                        MemoDict.currentTable = MemoDict.getSettingsScreen();
                        int index = MemoDict.getSettingsScreen().getCurrentIndex();
                        TableCell item = (TableCell) MemoDict.getSettingsScreen().cells.elementAt(index);
                        item.fillColor = value;
                    } else if (MemoDict.currentTable == MemoDict.getPickerScreen()) {
                        // The picker index is stored shifted down by one, so index 0 gives -1.
                        MemoDict.pickerValue = (byte) (MemoDict.getPickerScreen().getCurrentIndex() - 1);
                        MemoDict.setPickerScreen(null);
                        MemoDict.currentTable = MemoDict.getSettingsScreen();
                    } else if (MemoDict.currentTable == MemoDict.getPathScreen()) {
                        String path = MemoDict.rootPath + MemoDict.getBrowsedName(this.memoDict);
                        if (MemoDict.getPathPurpose() == 1) {
                            // The chosen folder is accepted only if its path ends with
                            // "/memodict/", compared case-insensitively.
                            if (path.toLowerCase().endsWith("/memodict/")) {
                                MemoDict.setDataFolder(path);
                                MemoDict.setStatusText(MemoDict.getFolderSavedText());
                                MemoDict.currentTable = this.memoDict.createScreen(64, 1);
                            } else {
                                MemoDict.currentTable = MemoDict.getSettingsScreen();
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
                        if (MemoDict.currentTable == MemoDict.getEntryScreen() || MemoDict.currentTable.layoutType == 131 || MemoDict.currentTable.layoutType == 132) {
                            this.processKeyAction();
                            return;
                        }

                        if (MemoDict.currentTable == MemoDict.getEditScreen()) {
                            this.processKeyAction();
                            return;
                        }

                        if (MemoDict.currentTable.layoutType != 112) {
                            MemoDict.showMessage("OK");
                        } else {
                            byte changed = 0;
                            int book;
                            // Changing book closes the current one before the study plan loads the
                            // new book id.
                            if ((book = MemoDict.bookIds[MemoDict.getEditScreen().getCurrentIndex()]) != MemoDict.currentGroup) {
                                this.memoDict.closeBook();
                                MemoDict.currentGroup = book;
                                MemoDict.wordList.loadGroup(MemoDict.currentGroup);
                                changed = 1;
                            }

                            String sizeText;
                            if ((sizeText = MemoDict.currentTable.fieldText(MemoDict.getGroupSizeField())).length() != 0) {
                                try {
                                    int size = Integer.parseInt(sizeText);
                                    // Zero or negative sizes are clamped to 1. Non-numeric text
                                    // throws and is ignored, and empty text skips parsing, so in
                                    // both cases the old group size stays.
                                    if (size <= 0) {
                                        size = 1;
                                    }

                                    if (size != MemoDict.wordList.pageSize) {
                                        MemoDict.wordList.pageSize = size;
                                        changed = 1;
                                    }
                                } catch (Exception e) {
                                }
                            }

                            int order;
                            if ((order = MemoDict.currentTable.getComboIndex(MemoDict.getOrderField())) != MemoDict.wordList.orderMode) {
                                if (order == 2 || order == 3) {
                                    // The seed keeps the low 15 bits of the clock, 0 to 32767; for
                                    // example, 1000000 ms gives 1000000 & 32767 = 16960. A new
                                    // seed is drawn only when switching to order 2 or 3.
                                    MemoDict.wordList.seed = (int)(System.currentTimeMillis() & 32767L);
                                }

                                MemoDict.wordList.orderMode = (byte) order;
                                changed = 1;
                            }

                            // The plan is rebuilt before position is reset to 0, so wordIds[0] is
                            // read from the new ordering.
                            if (changed != 0) {
                                MemoDict.wordList.buildOrder();
                                MemoDict.wordList.wordPosition = 0;
                                MemoDict.setSessionActive(true);
                                MemoDict.setPlanChanged(true);
                                if (MemoDict.getModeTwoType() == 4) {
                                    MemoDict.currentTable = MemoDict.getCardScreen(this.memoDict);
                                } else {
                                    short wordId = MemoDict.wordList.order[MemoDict.wordList.wordPosition];
                                    this.memoDict.loadWord(wordId);
                                    this.handleKey(0);
                                }
                            } else if ((MemoDict.mode != 2 || MemoDict.getModeTwoType() != 4) && (MemoDict.mode != 3 || MemoDict.getModeThreeType() != 4) && (MemoDict.mode != 4 || MemoDict.getModeFourType() != 4) || !MemoDict.hasCardList()) {
                                MemoDict.currentTable = MemoDict.getStudyScreen();
                            } else {
                                MemoDict.currentTable = MemoDict.getCardListScreen();
                            }

                            // This refresh check reads the mode-two type whatever the current mode
                            // is.
                            if (MemoDict.getModeTwoType() == 1) {
                                refresh = true;
                            }
                        }
                    }
                } else if (command.compareTo(MemoDict.getCommandPaste()) == 0) {
                    // Exit itself causes no redraw; only on the path screen with purpose 7 does it
                    // start a PathTask on a new thread.
                    if (MemoDict.currentTable == MemoDict.getPathScreen() && MemoDict.getPathPurpose() == 7) {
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
                } else if (command.compareTo(MemoDict.getCommandPause()) == 0) {
                    // Pause pauses playback and relabels the left command as Resume; Resume
                    // restores the Pause label and continues from the saved play index.
                    MemoDict.paused = true;
                    MemoDict.getPlayerScreen().setCommandLabels(MemoDict.getCommandResume(), MemoDict.getCommandNext());
                } else if (command.compareTo(MemoDict.getCommandResume()) == 0) {
                    MemoDict.getPlayerScreen().setCommandLabels(MemoDict.getCommandPause(), MemoDict.getCommandNext());
                    MemoDict.resumePlayback(this.memoDict, MemoDict.playList, MemoDict.playIndex);
                } else if (command.compareTo(MemoDict.getCommandHome()) == 0) {
                    MemoDict.currentTable = MemoDict.createInputScreen("");
                }
            } else if (MemoDict.currentTable == MemoDict.getEditScreen() || MemoDict.currentTable.layoutType == 112) {
                // With no book selected (negative id), Back or Next leaves the edit screen for the
                // start screen.
                if (MemoDict.currentGroup < 0) {
                    MemoDict.mode = 0;
                    MemoDict.currentTable = MemoDict.getStartScreen();
                    this.markDirty();
                    return;
                }

                if ((MemoDict.mode != 2 || MemoDict.getModeTwoType() != 4) && (MemoDict.mode != 3 || MemoDict.getModeThreeType() != 4) && (MemoDict.mode != 4 || MemoDict.getModeFourType() != 4) || !MemoDict.hasCardList()) {
                    MemoDict.currentTable = MemoDict.getStudyScreen();
                } else {
                    MemoDict.currentTable = MemoDict.getCardListScreen();
                }

                if (MemoDict.getModeTwoType() == 1) {
                    refresh = true;
                }
            } else if (MemoDict.currentTable.layoutType == 32) {
                int group;
                // The 0-based list index becomes a 1-based group number; an index outside
                // 1..groupCount falls back to the study or card list screen.
                if ((group = MemoDict.currentTable.getCurrentIndex() + 1) > 0 && group <= MemoDict.wordList.pageCount) {
                    int start = MemoDict.wordList.pageStart(group);
                    MemoDict.wordList.wordPosition = start;
                    short wordId = MemoDict.wordList.order[start];
                    this.memoDict.loadWord(wordId);
                    MemoDict.setSessionActive(true);
                    if (MemoDict.getModeTwoType() == 4) {
                        MemoDict.currentTable = MemoDict.getCardScreen(this.memoDict);
                    } else {
                        this.handleKey(0);
                    }
                } else if ((MemoDict.mode != 2 || MemoDict.getModeTwoType() != 4) && (MemoDict.mode != 3 || MemoDict.getModeThreeType() != 4) && (MemoDict.mode != 4 || MemoDict.getModeFourType() != 4) || !MemoDict.hasCardList()) {
                    MemoDict.currentTable = MemoDict.getStudyScreen();
                } else {
                    MemoDict.currentTable = MemoDict.getCardListScreen();
                }

                if (MemoDict.getModeTwoType() == 1) {
                    refresh = true;
                }
            } else if (MemoDict.currentTable == MemoDict.getOptionsScreen()) {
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
                        MemoDict.multipleChoiceSwitch = 1;
                    } else {
                        MemoDict.multipleChoiceSwitch = 0;
                    }

                    if (MemoDict.getOptionsScreen().isChecked(MemoDict.getSwitchField() + 2)) {
                        MemoDict.quizPhoneticSwitch = 1;
                    } else {
                        MemoDict.quizPhoneticSwitch = 0;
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
                    MemoDict.currentTable = MemoDict.getCardScreen(this.memoDict);
                } else if (MemoDict.mode == 3 && MemoDict.getModeThreeType() == 4) {
                    MemoDict.currentTable = MemoDict.getCardScreen(this.memoDict);
                } else if (MemoDict.mode == 4 && MemoDict.getModeFourType() == 4) {
                    MemoDict.currentTable = MemoDict.getCardScreen(this.memoDict);
                } else {
                    MemoDict.currentTable = this.buildScreen();
                }

                // With a pending action the view is refreshed at the end and state is not saved
                // here; otherwise state is saved now.
                if (this.memoDict.hasPendingAction()) {
                    refresh = true;
                } else {
                    this.memoDict.saveState();
                }
            } else if (MemoDict.currentTable.layoutType == 34) {
                if (MemoDict.mode == 2 && MemoDict.getModeTwoType() == 4 && MemoDict.hasCardList()) {
                    // The reorder put other words at the rows: the list shows the new order.
                    MemoDict.currentTable = MemoDict.getCardScreen(this.memoDict);
                } else {
                    MemoDict.currentTable = MemoDict.getStudyScreen();
                    // The reorder put another word at the study position: the card shows it.
                    this.memoDict.loadWord(MemoDict.wordAt(MemoDict.wordList.wordPosition));
                    this.handleKey(0);
                }

                this.markDirty();
                if (MemoDict.getModeTwoType() == 1) {
                    this.memoDict.resumeSpeech();
                }

                return;
            } else if (MemoDict.currentTable == MemoDict.getFilterScreen()) {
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
                        MemoDict.currentTable = MemoDict.getCardScreen(this.memoDict);
                    } else if (MemoDict.searchResultCount > 0) {
                        MemoDict.setSessionActive(true);
                        // The review queue is reset and then loaded with the same filter key, so
                        // the session starts from the freshly filtered words.
                        MemoDict.reviewQueue.reset(MemoDict.filterKey);
                        MemoDict.reviewQueue.load(MemoDict.filterKey);
                        this.handleKey(0);
                        if (MemoDict.getModeThreeType() == 1) {
                            this.memoDict.resumeSpeech();
                        }
                    } else {
                        // When the filter leaves no words, the session ends at the start screen.
                        MemoDict.mode = 0;
                        MemoDict.currentTable = MemoDict.getStartScreen();
                    }
                } else {
                    if ((MemoDict.mode != 2 || MemoDict.getModeTwoType() != 4) && (MemoDict.mode != 3 || MemoDict.getModeThreeType() != 4) && (MemoDict.mode != 4 || MemoDict.getModeFourType() != 4) || !MemoDict.hasCardList()) {
                        MemoDict.currentTable = MemoDict.getStudyScreen();
                    } else {
                        MemoDict.currentTable = MemoDict.getCardListScreen();
                    }

                    if (this.memoDict.hasPendingAction()) {
                        refresh = true;
                    }
                }
            } else if (MemoDict.currentTable == MemoDict.getPathScreen()) {
                MemoDict.browsePath = MemoDict.getBrowsedName(this.memoDict);
                // Purposes 1 and 3 return to settings; the other purposes each open their own
                // follow-up screen after the browsed name is stored.
                if (MemoDict.getPathPurpose() != 1 && MemoDict.getPathPurpose() != 3) {
                    if (MemoDict.getPathPurpose() == 2) {
                        MemoDict.currentTable = MemoDict.getChoiceScreen();
                    } else if (MemoDict.getPathPurpose() == 4) {
                        MemoDict.currentTable = MemoDict.getImportScreen();
                    } else if (MemoDict.getPathPurpose() == 6) {
                        MemoDict.currentTable = this.memoDict.getFolderScreen();
                    } else if (MemoDict.getPathPurpose() == 7) {
                        MemoDict.currentTable = MemoDict.getListScreen();
                    }
                } else {
                    MemoDict.currentTable = MemoDict.getSettingsScreen();
                }
            } else if (MemoDict.currentTable.layoutType == 111 || MemoDict.currentTable == MemoDict.getPickerScreen()) {
                MemoDict.currentTable = MemoDict.getSettingsScreen();
            } else if (MemoDict.currentTable == MemoDict.getEntryScreen()) {
                // Entry result 1 returns to the list. Any other result returns to the detail
                // screen and reopens the page when the item's status is 3. In both cases the entry
                // screen is discarded.
                if (MemoDict.getEntryResult() == 1) {
                    MemoDict.currentTable = MemoDict.getListScreen();
                    this.markDirty();
                } else {
                    MemoDict.currentTable = MemoDict.getDetailScreen();
                    this.markDirty();
                    if (MemoDict.getCurrentItem().status == 3) {
                        this.memoDict.openPage();
                    }
                }

                MemoDict.setEntryScreen(null);
                return;
            } else if (MemoDict.currentTable.layoutType == 26) {
                String percentText;
                if ((percentText = MemoDict.getPreferenceScreen().fieldText(1)).length() != 0) {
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
                MemoDict.currentTable = MemoDict.getListScreen();
                this.markDirty();
                return;
            } else if (MemoDict.currentTable.layoutType == 131 || MemoDict.currentTable.layoutType == 132) {
                MemoDict.currentTable = MemoDict.createPage(13);
            } else if (MemoDict.currentTable == MemoDict.getPlayerScreen()) {
                // On the player screen, Back pauses instead of leaving and shows the Resume label.
                MemoDict.paused = true;
                MemoDict.getPlayerScreen().setCommandLabels(MemoDict.getCommandResume(), MemoDict.getCommandNext());
                this.resetView();
                return;
            } else if (MemoDict.currentTable == MemoDict.getLessonSubList()) {
                this.resetView();
                MemoDict.setLessonSubList(null);
                return;
            } else if (MemoDict.mode == 1) {
                if (MemoDict.currentTable.layoutType != 12 && MemoDict.currentTable.layoutType != 14 && MemoDict.currentTable.layoutType != 13) {
                    int count = MemoDict.history().size();
                    // Any screen other than the choice screen walks back through history when
                    // return is allowed or history is not empty. With two or more entries it
                    // re-searches, with one it restores the saved mode, and with none it leaves
                    // lookup for the start screen.
                    if (MemoDict.currentTable != MemoDict.getChoiceScreen() && (MemoDict.canReturn() || count != 0)) {
                        if (count > 1) {
                            HistoryEntry last;
                            MemoDict.setLastText((last = (HistoryEntry) MemoDict.history().elementAt(count - 1)).text);
                            MemoDict.setLastIndex(last.index);
                            int bookId = last.bookIndex;
                            int position = last.position;
                            MemoDict.history().removeElementAt(count - 1);
                            // After the removal the history holds count - 1 entries, so index
                            // count - 2 is the new last entry and is valid because count > 1.
                            HistoryEntry previous = (HistoryEntry) MemoDict.history().elementAt(count - 2);
                            // The book is switched before the search so the query runs against the
                            // book the popped entry came from; the dictionary file is closed first
                            // only when its state is 68.
                            if (bookId != MemoDict.getCurrentBookId()) {
                                MemoDict.setCurrentBookId(bookId);
                                if (MemoDict.currentDict().fileType == 'D') {
                                    MemoDict.currentDict().release();
                                }

                                MemoDict.openBook(bookId);
                            }

                            // Re-runs the previous entry's query, but at the position saved in the
                            // popped entry.
                            this.memoDict.search(previous.query, 0, position);
                            return;
                        } else if (count == 1) {
                            HistoryEntry first;
                            MemoDict.setLastText((first = (HistoryEntry) MemoDict.history().elementAt(0)).text);
                            MemoDict.setLastIndex(first.index);
                            MemoDict.history().removeElementAt(count - 1);
                            MemoDict.mode = MemoDict.getSavedMode();
                            MemoDict.setSavedMode(0);
                            MemoDict.currentTable = MemoDict.getSavedScreen();
                            if (MemoDict.mode == 1) {
                                if (MemoDict.currentTable.layoutType != 14) {
                                    this.memoDict.search(MemoDict.getDefaultQuery(), 0, first.position);
                                    return;
                                }

                                if (MemoDict.currentTable.tag != MemoDict.wordTag) {
                                    MemoDict.currentTable = MemoDict.createWordScreen();
                                } else {
                                    MemoDict.currentTable.content = MemoDict.getWordContent();
                                }
                            }

                            if (MemoDict.mode == 2) {
                                MemoDict.setReviewFlag(MemoDict.getSavedReviewFlag());
                                MemoDict.setPlanChanged(MemoDict.getSavedPlanChanged());
                                short wordId = MemoDict.wordList.order[MemoDict.wordList.wordPosition];
                                this.memoDict.loadWord(wordId);
                                MemoDict.setSavedScreen(MemoDict.getSavedScreen());
                                if (MemoDict.currentTable.tag != MemoDict.wordTag) {
                                    this.handleKey(0);
                                } else {
                                    MemoDict.currentTable.content = MemoDict.getWordContent();
                                }

                                this.refreshButtons();
                            } else if (MemoDict.mode == 3) {
                                MemoDict.setReviewFlag(MemoDict.getSavedReviewFlag());
                                MemoDict.setPlanChanged(MemoDict.getSavedPlanChanged());
                                MemoDict.reviewQueue.reset(MemoDict.filterKey);
                                MemoDict.reviewQueue.load(MemoDict.filterKey);
                                MemoDict.setSavedScreen(MemoDict.getSavedScreen());
                                if (MemoDict.currentTable.tag != MemoDict.wordTag) {
                                    this.handleKey(0);
                                } else {
                                    MemoDict.currentTable.content = MemoDict.getWordContent();
                                }

                                this.refreshButtons();
                            } else if (MemoDict.mode == 4) {
                                MemoDict.setReviewFlag(MemoDict.getSavedReviewFlag());
                                MemoDict.setPlanChanged(MemoDict.getSavedPlanChanged());
                                MemoDict.setSavedScreen(MemoDict.getSavedScreen());
                                if (MemoDict.currentTable.tag != MemoDict.wordTag) {
                                    this.handleKey(0);
                                } else {
                                    MemoDict.currentTable.content = MemoDict.getWordContent();
                                }

                                MemoDict.setInputText("");
                                MemoDict.setInputIndex(-1);
                                this.refreshButtons();
                            } else if (MemoDict.mode == 7 && !MemoDict.isPlaying() && MemoDict.getCurrentItem().status == 3) {
                                this.memoDict.openPage();
                            }

                            if (MemoDict.isPlaying()) {
                                MemoDict.setAutoPlay(false);
                            }

                            this.markDirty();
                            return;
                        } else {
                            // Leaving lookup with empty history stops playback, records the
                            // current position, and flushes the store before returning to the
                            // start screen.
                            MemoDict.setLookupActive(false);
                            MemoDict.paused = true;
                            MemoDict.selectedIndex = -1;
                            MemoDict.setSessionOpen(false);
                            this.memoDict.prepareView();
                            MemoDict.setLastPosition(this.memoDict.getPosition());
                            MemoDict.getStore(this.memoDict).flush();
                            MemoDict.mode = 0;
                            MemoDict.currentTable = MemoDict.getStartScreen();
                        }

                        this.markDirty();
                        return;
                    }

                    // This branch is reached only from the choice screen, or when return is not
                    // allowed and history is empty.
                    MemoDict.setResultShown(true);
                    if (MemoDict.hasResult()) {
                        MemoDict.currentTable = MemoDict.getResultScreen();
                    } else {
                        MemoDict.currentTable = MemoDict.getMainScreen();
                        MemoDict.setPlanChanged(false);
                        MemoDict.setReviewFlag(false);
                        MemoDict.setInputBuffer(new StringBuffer());
                        MemoDict.setShowAnswer(false);
                        this.memoDict.openResult();
                    }

                    if (MemoDict.isPlaying()) {
                        MemoDict.setAutoPlay(false);
                    }

                    this.markDirty();
                    return;
                } else {
                    if (MemoDict.currentTable.layoutType == 14) {
                        MemoDict.setResultShown(true);
                    }

                    if (MemoDict.canReturn()) {
                        if (MemoDict.hasResult()) {
                            MemoDict.currentTable = MemoDict.getResultScreen();
                        } else {
                            MemoDict.currentTable = MemoDict.getMainScreen();
                            this.memoDict.openResult();
                        }
                    } else {
                        MemoDict.currentTable = MemoDict.getStudyScreen();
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
                        MemoDict.currentTable = MemoDict.getBookListScreen();
                        MemoDict.setPageIndex(1);
                        this.markDirty();
                        return;
                    }

                    if (MemoDict.mode == 5) {
                        // The cached mode-5 screen is dropped only when changes were counted, so
                        // it is rebuilt on the next visit.
                        if (this.memoDict.countChanges() != 0) {
                            MemoDict.setModeFiveScreen(null);
                        }
                    } else if (MemoDict.mode == 6) {
                        // The two form fields are trimmed and kept only while the form is not
                        // locked.
                        if (MemoDict.currentTable.layoutType == 73 && !MemoDict.isFormLocked()) {
                            MemoDict.profileName = MemoDict.currentTable.fieldText(1).trim();
                            MemoDict.setFormDetail(MemoDict.currentTable.fieldText(5).trim());
                        }
                    } else if (MemoDict.mode == 7) {
                        // Backing out of the detail screen returns to the list and drops every
                        // cached mode-7 screen while staying in mode 7.
                        if (MemoDict.currentTable == MemoDict.getListScreen()) {
                            MemoDict.setSelectedItem(MemoDict.getListScreen().getItem(MemoDict.getListScreen().getSelectedIndex()));
                            MemoDict.setModeSevenScreen(null);
                        } else if (MemoDict.currentTable == MemoDict.getDetailScreen()) {
                            MemoDict.setSessionOpen(false);
                            this.memoDict.closeEditor();
                            MemoDict.currentTable = MemoDict.getListScreen();
                            this.markDirty();
                            MemoDict.setListScreen(null);
                            MemoDict.setEntryScreen(null);
                            MemoDict.setDetailScreen(null);
                            MemoDict.setDetailMenu(null);
                            return;
                        }
                    }

                    MemoDict.setSessionOpen(false);
                    // Only modes 2 and 3 flush the store when returning to the start screen.
                    if (MemoDict.mode == 2 || MemoDict.mode == 3) {
                        MemoDict.getStore(this.memoDict).flush();
                    }

                    MemoDict.mode = 0;
                    MemoDict.currentTable = MemoDict.getStartScreen();
                    this.markDirty();
                } else {
                    MemoDict.setPlanChanged(true);
                    MemoDict.currentTable = MemoDict.getCardListScreen();
                    this.markDirty();
                }
                return;
            }

            // The canvas is marked dirty before the optional refresh so the refreshed view gets
            // redrawn.
            this.markDirty();
            if (refresh) {
                this.memoDict.resumeSpeech();
            }
        } catch (Exception e) {
            // Any exception is reported under the tag "ds"; changes made before the throw are
            // kept.
            MemoDict.showError("ds", e);
        }
    }

	/**
	 * Builds the content widget for the current screenMode. The result is always
	 * MemoDict.content(), which is replaced by an error widget if anything throws.
	 */
	public final synchronized TableContext buildScreen() {
        try {
            DictFile dictfile;
            if(MemoDict.mode == 1) dictfile = MemoDict.currentDict();
            else dictfile = MemoDict.dictionary;
            
            WordDetail worddetail = new WordDetail();
            int colors[];
            switch(MemoDict.colorScheme()) {
            	case 0: 
            		colors = MemoDict.themeColors0;
            		break;
            	case 1: 
            		colors = MemoDict.themeColors1;
            		break;
            	case 2: 
            		colors = MemoDict.themeColors2;
            		break;
            	default: 
            		colors = MemoDict.themeColors3;
            		break;
            }
            // The content height starts at the canvas height. The toolbar takes four line spacings
            // (lineSpacing 5 removes 20) plus the title when dockMode is 1, and the button bar
            // takes its own height.
            this.updateBoundsFor(MemoDict.dockMode != 0);
            int k = this.height;
            if(this.memoDict.hasToolbar())
            {
                if(MemoDict.dockMode == 1) k -= MemoDict.titleHeight();
                k -= MemoDict.lineSpacing() << 2;
            }
            if(MemoDict.showButtonBar()) k -= MemoDict.buttonBarHeight();
            MemoDict.setContent(null);
            MemoDict.setContent(new TableContext("", MemoDict.contentFont(), this.contentLeft, this.contentTop, 
            				this.width, k, MemoDict.lineHeight(), 
            				MemoDict.colorScheme(), 0, 0x66));
            MemoDict.content().selectable = false;
            MemoDict.content().scrollable = true;
            MemoDict.content().setLabels(MemoDict.leftLabel(), MemoDict.rightLabel());
            if((MemoDict.mode == 2) && (MemoDict.dictIndex < 0))
            {
                MemoDict.buttonBar = null;
                MemoDict.content().addText("未找到词库文件，请在菜单中重新选择词库。");
                MemoDict.content().setLabels(MemoDict.leftLabel(), MemoDict.rightLabel());
                return MemoDict.content();
            }
            if((MemoDict.mode == 3) && (MemoDict.markedCount <= 0))
            {
                MemoDict.buttonBar = null;
                MemoDict.markedCount = 0;
                MemoDict.content().addText("当前没有需要复习的词汇");
                MemoDict.content().setLabels(MemoDict.leftLabel(), MemoDict.rightLabel());
                return MemoDict.content();
            }
            if((MemoDict.mode == 4) && (MemoDict.sheetType() == 2))
            {
                Section section;
                if((section = (Section)MemoDict.sections().elementAt(MemoDict.sectionIndex())).entryCount <= 0)
                {
                    MemoDict.buttonBar = null;
                    MemoDict.content().addText("没有内容");
                    MemoDict.content().setLabels(MemoDict.leftLabel(), MemoDict.rightLabel());
                    return MemoDict.content();
                }
                worddetail.word = MemoDict.currentWord.word;
                if(MemoDict.wordExtras().length() > 0) worddetail.parse(MemoDict.wordExtras());
                if(MemoDict.currentWord.phonetic.length() > 0) worddetail.phonetic = MemoDict.currentWord.phonetic;
                if(MemoDict.currentWord.remark.length() > 0) worddetail.remark = MemoDict.currentWord.remark;
            } else
            if((MemoDict.mode == 2) && (MemoDict.wordList.list != null))
            {
                worddetail.word = MemoDict.currentWord.word;
                worddetail.phonetic = MemoDict.currentWord.phonetic;
                worddetail.remark = MemoDict.currentWord.remark;
                if(MemoDict.wordExtras().length() > 0) worddetail.parse(MemoDict.wordExtras());
            } else
            {
                worddetail.word = dictfile.currentText;
                worddetail.remark = dictfile.currentDetail;
                if(MemoDict.wordExtras().length() > 0) worddetail.parse(MemoDict.wordExtras());
            }
            // bit 1: word, bit 2: phonetic, bit 4: definition
            int l;
            if(((MemoDict.mode == 2) || (MemoDict.mode == 3) || 
            				(MemoDict.mode == 4))
            				&& MemoDict.isQuizMode())
            {
                // quizSide 0 shows word and phonetic (3), any other type shows only the definition
                // (4).
                if(MemoDict.quizSide() == 0) l = 3;
                else l = 4;
            } else
            {
                l = 7;
            }
            if(l == 0) l = 7;
            // Only the first matching branch runs, but each one clears just the phonetic bit
            // (0xfd).
            if(MemoDict.hideLetters() && (dictfile.currentText.length() > MemoDict.shownLetters()) && !MemoDict.isQuizMode()) l &= 0xfd;
            
            else
            if((MemoDict.mode == 1) && (MemoDict.currentDict().fileType == 'D')) l &= 0xfd;
            
            else
            if(((MemoDict.mode == 2) || (MemoDict.mode == 3) || 
            				(MemoDict.mode == 4))
            				&& MemoDict.isQuizMode()
            				&& (MemoDict.quizPhonetic() == 0)) l &= 0xfd;
            // An empty or missing word ends the screen here. The charAt(0) calls further down rely
            // on the word being non-empty.
            if(worddetail.word == null)
            {
                MemoDict.content().addLine("(没有单词)", colors[1]);
                return MemoDict.content();
            }
            if(worddetail.word.length() == 0)
            {
                MemoDict.content().addLine("(没有单词)", colors[1]);
                return MemoDict.content();
            }
            if((l & 1) != 0)
            {
                StringBuffer word;
                word = new StringBuffer(worddetail.word);
                // Outside quiz mode, letters from shownLetters on become underscores. "apple" with
                // shownLetters 2 gives "ap___".
                if(MemoDict.hideLetters() && !MemoDict.isQuizMode()) for(int i = MemoDict.shownLetters(); i < word.length(); i++) word.setCharAt(i, '_');
                int j = this.memoDict.indentLevel();
				int pref = this.memoDict.indentWidth(j);
				for(int i = 0; i < pref; i++) word.insert(0, '\ufa00');
				int w = MemoDict.wordFont().getHeight();

                MemoDict.content().addWord(word.toString(), MemoDict.wordFont(), w, colors[5]);

                int cellPhoto = -1;
                // This is the index the sound icon will take, read before it is added.
                int cellSound = MemoDict.content().cellCount(); 

                // The icon id follows the word font height: under 24 uses 5, under 32 uses 6,
                // under 48 uses 7, otherwise 8. The picture icons below use 1 to 4 the same way.
                if (w < 24) MemoDict.content().addIcon(5, w, w);
                else if (w < 32) MemoDict.content().addIcon(6, w, w);
                else if (w < 48) MemoDict.content().addIcon(7, w, w);
                else MemoDict.content().addIcon(8, w, w);
                
                if (((dictfile.fileType == 'J') && (dictfile.currentIndex >= 0)) || 
                		((dictfile.fileType == 'D') && (MemoDict.pictureIndex() >= 0))) {
                	if (MemoDict.showPictures()) {
                		cellPhoto = MemoDict.content().cellCount(); 
                		if (w < 24) MemoDict.content().addIcon(1, w, w);
                		else if (w < 32) MemoDict.content().addIcon(2, w, w);
                		else if (w < 48) MemoDict.content().addIcon(3, w, w);
                		else MemoDict.content().addIcon(4, w, w);                		
                	}
                }
                // icons are right-aligned, the picture icon outermost
                int ileft = MemoDict.content().width - MemoDict.content().rightMargin - w / 8;

                int itop = 0;
                // Worked layout: content width 240, margin 4, w 24 gives ileft 233. A 24-wide
                // photo goes at 209, the sound icon at 206 - 24 = 182.
                if (cellPhoto >= 0) {
                	TableCell cl = (TableCell)MemoDict.content().cells.elementAt(cellPhoto);
                	cl.left = ileft - cl.width;
                	ileft = cl.left - w / 8;
                	itop = cl.top; 
                }
                if (cellSound >= 0){
                	TableCell cl = (TableCell)MemoDict.content().cells.elementAt(cellSound);
                	cl.left = ileft - cl.width;
                	if (cellPhoto >= 0) {
                		// With a photo present, the sound icon takes the photo's top so both sit
                		// on one row.
                		cl.top = itop; 
                	}
                }   

           }

			// Two pronunciations are separated by ';'. With both flags set the whole string is
			// shown. With one flag set only that side is shown: "a;b" with the first flag gives
			// "/a/". Without ';' the whole string is shown.
			if (((l & 2) != 0) && worddetail.phonetic.length() > 0){
				if ((MemoDict.showFirstPhonetic() != 0) || (MemoDict.showSecondPhonetic() != 0)) {
					if((MemoDict.showFirstPhonetic() != 0) && (MemoDict.showSecondPhonetic() != 0))  {
						MemoDict.content().addPhonetic(MemoDict.phoneticText("/" + worddetail.phonetic + "/"), colors[6]);
					} else {
						if((MemoDict.showFirstPhonetic() != 0) || (MemoDict.showSecondPhonetic() != 0)) {
							String spho = worddetail.phonetic;
							int i = spho.indexOf(";");
							if (i < 0) MemoDict.content().addPhonetic(MemoDict.phoneticText("/" + spho + "/"), colors[6]);
							else if (MemoDict.showFirstPhonetic() != 0) MemoDict.content().addPhonetic(MemoDict.phoneticText("/" + spho.substring(0, i) + "/"), colors[6]);
							else MemoDict.content().addPhonetic(MemoDict.phoneticText("/" + spho.substring(i+1) + "/"), colors[6]);
						}	
					}
					// The style applies to the last cell, which is the phonetic just added.
					TableCell cl = (TableCell)MemoDict.content().cells.elementAt(MemoDict.content().cells.size() - 1);
					cl.style = 0x15;
				}
			}
            if((l & 4) != 0)
            {
                // When this comparison exceeds charLimit, limitMessage replaces the definition.
                if((Character.toLowerCase(worddetail.word.charAt(0)) + 230) > MemoDict.charLimit())
                    MemoDict.content().addLine(MemoDict.limitMessage, colors[1]);
                else
                if((MemoDict.mode == 1) && (MemoDict.currentDict().fileType == 'D')) MemoDict.content().addLine(this.memoDict.formatText(worddetail.remark), colors[7]);
                else
                    MemoDict.content().addLine(worddetail.remark, colors[7]);
            }
            // Choice screens select by cell instead of scrolling; the first choice cell index is
            // recorded.
            if(MemoDict.multipleChoice() && MemoDict.isQuizMode())
            {
                MemoDict.content().selectable = true;
                MemoDict.content().scrollable = false;
                MemoDict.setChoiceStart(MemoDict.content().cellCount());
                // Choices are rebuilt only when stale, so redrawing the same screen keeps the same
                // options and answer slot.
                if(MemoDict.choicesStale())
                {
                    int choiceStyle;
                    if(MemoDict.mode == 2) choiceStyle = MemoDict.choiceStyleTest();
                    else
                    if(MemoDict.mode == 3) choiceStyle = MemoDict.choiceStyleReview();
                    else choiceStyle = MemoDict.choiceStyleEdit();
                    for(int i = 0; i < 4; i++)
                    {
                        MemoDict.choiceWords()[i] = null;
                        MemoDict.choiceRemarks()[i] = null;
                    }

					// the right answer goes to a random slot, the others are random words
					int idx = Math.abs(MemoDict.random().nextInt() % 4);

                    if (MemoDict.mode == 4) {
                    	MemoDict.choiceWords()[idx] = MemoDict.currentWord.word;
                    	MemoDict.choiceRemarks()[idx] = MemoDict.currentWord.remark;						
                    } else if ((MemoDict.mode == 2) && (MemoDict.wordList.list != null)) {
                        MemoDict.choiceWords()[idx] = MemoDict.currentWord.word;
                        MemoDict.choiceRemarks()[idx] = MemoDict.currentWord.remark;
                    } else {
                    	MemoDict.choiceWords()[idx] = MemoDict.dictionary.currentText;
                    	MemoDict.choiceRemarks()[idx] = MemoDict.dictionary.currentDetail;
                    }
                    MemoDict.setAnswer(idx);
                    for(int i = 0; i < 4; i++)
                    {
                    	if (i != MemoDict.answer()) {
	                        // A wordList.count of zero throws here and ends on the error screen.
	                        // loadWord overwrites currentWord, which is why the current word is
	                        // reloaded after the loop.
	                        idx = Math.abs(MemoDict.random().nextInt() % MemoDict.wordList.wordCount);
	                        short wordIds[] = MemoDict.wordList.order;
	                        this.memoDict.loadWord(wordIds[idx]);
	                        MemoDict.choiceWords()[i] = MemoDict.currentWord.word;
	                        MemoDict.choiceRemarks()[i] = MemoDict.currentWord.remark;
                    	}
                        // choiceStyle 0 shows definitions as the options, any other value shows
                        // words.
                        if(choiceStyle == 0) MemoDict.showRemarks()[i] = true;
                        else MemoDict.showRemarks()[i] = false;
                    }
                    MemoDict.setInput("");
                    // Reload the word on display, since picking the distractors replaced
                    // currentWord.
                    int i = this.memoDict.currentWordIndex();
                    if(i >= 0) this.memoDict.loadWord(i);
                }
                for(int i = 0; i < 4; i++)
					if (MemoDict.showRemarks()[i]) MemoDict.content().addChoice(MemoDict.choiceRemarks()[i], colors[7]);
					else MemoDict.content().addChoice(MemoDict.choiceWords()[i], colors[5]);

                // The stale flag is cleared only after the choice cells exist, so the saved
                // selection can be applied to them.
                if(MemoDict.choicesStale())
                {
                    MemoDict.setChoicesStale(false);
                    MemoDict.content().select(MemoDict.selectedChoice());
                }
            }
           // && binds tighter than ||, so this reads as (modes 2 to 4 with tips or examples
           // enabled) or (mode 1, not searching, showing the main dictionary).
           if (((MemoDict.mode == 2) || (MemoDict.mode == 3) || 
            		(MemoDict.mode == 4)) 
				&& ((MemoDict.showTips() != 0) || (MemoDict.showExamples() != 0)) ||
            		((MemoDict.mode == 1) 
            		&& (!MemoDict.isSearching()) && (MemoDict.currentDict() == MemoDict.dictionary)))
            {
                if((Character.toLowerCase(worddetail.word.charAt(0)) + MemoDict.extrasLimit()) <= 0)
                {
                    Vector examples = worddetail.examples;
					int nexample = examples.size();
					boolean showtip = false;
					boolean showexample = false;

					// Mode 1 always shows tips and never a single chosen example.
					if (MemoDict.mode == 1) {
						showtip = true;
					} else {
						if (MemoDict.showTips() != 0) showtip = true;	
						if (MemoDict.showExamples() != 0) showexample = true;	
					}
					if (!MemoDict.isQuizMode()) {
		                if (MemoDict.mode == 1 && MemoDict.currentDict() == MemoDict.dictionary)
					 		if (worddetail.level.length() > 0)  {
				                MemoDict.content().addText("[" + worddetail.level + "]");
							}
		                if (worddetail.tip.length() > 0 && showtip) {
		                    MemoDict.content().addLine("巧记:", colors[1]);
		                    MemoDict.content().addLine(worddetail.tip, colors[9]);
		                }
		                if (nexample > 0) {
		                	MemoDict.content().addLine("例句:", colors[1]);
							// examples are stored as sentence/translation pairs
							int ex = MemoDict.exampleIndex() << 1;
							// The pair must be complete: with exampleIndex 1, ex is 2 and at least
							// 4 entries are needed.
							if (showexample && (ex + 1 < nexample)) {
								MemoDict.content().addLine((String)(examples.elementAt(ex)), colors[12]);
								MemoDict.content().addLine((String)(examples.elementAt(ex+1)), colors[13]);
							}
							if (showtip) {
								for(int i = 0; i < nexample; i++) {
									// Skip the pair already shown above. The rest alternate
									// colours by position, sentences at even indexes and
									// translations at odd ones.
									if (showexample && ((i == ex) || (i == ex+1))) continue;
									String apstr = (String)examples.elementAt(i);
									if (i % 2 == 0) MemoDict.content().addLine(apstr, colors[12]);
									else MemoDict.content().addLine(apstr, colors[13]);
								}
							}
		                }
		                if((worddetail.synonyms.length() > 0) && showtip) {
		                    MemoDict.content().addLine("同义词:", colors[1]);
		                    MemoDict.content().addLine(worddetail.synonyms, colors[10]);
		                }
		                if((worddetail.antonyms.length() > 0) && showtip) {
		                    MemoDict.content().addLine("反义词:", colors[1]);
		                    MemoDict.content().addLine(worddetail.antonyms, colors[11]);
		                }
	            	} else {
						if (nexample > 0 && showexample) {
		                	// Examples come in pairs, so nexample >> 1 is the pair count; with 6
		                	// entries the index is 0 to 2. A single entry makes this a division by
		                	// zero, which the catch below turns into the error screen.
		                	MemoDict.setExampleIndex(Math.abs(MemoDict.random().nextInt() % (nexample >> 1)));
							int ex = MemoDict.exampleIndex() << 1;
		                	MemoDict.content().addLine("例句:", colors[1]);
							String apstr;
							// When the word is shown the sentence is given, otherwise its
							// translation, so the example does not reveal the answer.
							if ((l & 1) != 0) {
								apstr = (String)(examples.elementAt(ex));
								MemoDict.content().addLine(apstr, colors[12]);
							} else { 
								apstr = (String)(examples.elementAt(ex+1));
								MemoDict.content().addLine(apstr, colors[13]);
							}
						}	
	            	}
                }
            }
            // Reference text is added only outside quiz mode, for non-'J' dictionaries, and when
            // the flag for the current mode is set.
            if((MemoDict.currentDict().fileType != 'J') && (!MemoDict.isQuizMode())
                    && (((MemoDict.mode == 2) && (MemoDict.refInTest() != 0)) || 
    					((MemoDict.mode == 3) && (MemoDict.refInReview() != 0)) ||
    					((MemoDict.mode == 4) && (MemoDict.sheetType() == 2) 
    										 && (MemoDict.refInEdit() != 0))))
                if(MemoDict.referenceText().length() > 0)
                {
                    MemoDict.content().addLine("[" + MemoDict.currentDict().defaultTitle + "]", colors[1]);
                    MemoDict.content().addLine(this.memoDict.formatText(MemoDict.referenceText()), colors[7]);
                }
            refreshButtons();
        }
        catch(Exception exception)
        {
            // The error screen uses the full canvas height and leaves buttonBar as it was.
            MemoDict.logError("gw", exception);
            exception.printStackTrace();
            this.updateBounds();
            MemoDict.setContent(null);
            MemoDict.setContent(new TableContext("", MemoDict.contentFont(), this.contentLeft, this.contentTop, this.width, this.height, MemoDict.lineHeight(), MemoDict.colorScheme(), 0, 0x66));
            MemoDict.content().addText("错误!");
            MemoDict.content().setLabels(MemoDict.leftLabel(), MemoDict.rightLabel());
        }
        return MemoDict.content();
    }
	/**
	 * Rebuilds the button bar, or sets it to null when the bar is hidden.
	 */
	private void refreshButtons() {

   		if(MemoDict.showButtonBar()) {
			this.updateBoundsFor(MemoDict.dockMode != 0);
			// barPosition 0 places the bar just above the title area at the screen bottom. Any
			// other value places it at the bottom of the canvas bounds.
			if (MemoDict.barPosition == 0) {
	            MemoDict.buttonBar = new TableContext("", MemoDict.contentFont(), 0, 
	            		(MemoDict.screenHeight - MemoDict.titleHeight()) - MemoDict.buttonBarHeight(),
	            		MemoDict.screenWidth, MemoDict.buttonBarHeight(), MemoDict.buttonFont().getHeight(), MemoDict.colorScheme(), 0, 0x23);
           	} else {
	            MemoDict.buttonBar = new TableContext("", MemoDict.contentFont(), 0, this.contentTop + this.height - MemoDict.buttonBarHeight(), 
							MemoDict.screenWidth, MemoDict.buttonBarHeight(), 
	            		MemoDict.buttonFont().getHeight(), MemoDict.colorScheme(), 0, 0x23);
           	}

            if(
            		((MemoDict.mode == 2) && (MemoDict.testButtons() == 5)) 
            		|| ((MemoDict.mode == 3) && (MemoDict.reviewButtons() == 5)) 
            		|| ((MemoDict.mode == 4) && (MemoDict.editButtons() == 5))
            	)
            {
                // Two buttons share the width less one gap: buttonsWidth 200 and gap 10 give 95
                // each. The right one is placed buttonsRight in from the screen edge.
                int i = (MemoDict.buttonsWidth() - MemoDict.buttonGap()) / 2;
                int j = MemoDict.buttonsLeft();
                int l = (MemoDict.screenWidth - i) - MemoDict.buttonsRight();
                int top = MemoDict.buttonsTop();
                int buttonHeight = (MemoDict.buttonBarHeight() - MemoDict.buttonsTop()) - MemoDict.buttonsBottom();
                if (MemoDict.isQuizMode()) {
                	int idx;
                	if ((idx = this.memoDict.currentWordIndex()) >= 0) {
                    	// The low three bits of the word state choose which label pair is shown.
                    	if (((int)MemoDict.wordFlags[idx] & 7) < 3)                	
                    		{
                    			MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "认识", 0x1f, j, top, i, buttonHeight);
                    			MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "不认识", 0x20, l, top, i, buttonHeight);
                    		}
                    	else {
                			MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "记得", 0x1f, j, top, i, buttonHeight);
                			MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "不记得", 0x20, l, top, i, buttonHeight);
                    	}
                	}
					// The rating is reset in quiz mode even when no word index is found.
					MemoDict.setRating(0);
                } else
                	if (MemoDict.answerStyle() == 1) {
                		MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "正确", 0x1f, j, top, i, buttonHeight);
                		MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "错误", 0x20, l, top, i, buttonHeight);
                	} else {
	                	// The single button spans both halves and the gap: 95 + 10 + 95 = 200.
	                	MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "下一个", 0x21, j, top, (i + MemoDict.buttonGap()) + i , buttonHeight);
	                }
            } else
            {
                int j = MemoDict.buttonsLeft();
                int top = MemoDict.buttonsTop();
                int buttonHeight = (MemoDict.buttonBarHeight() - MemoDict.buttonsTop()) - MemoDict.buttonsBottom();
                if(MemoDict.isQuizMode()) 
	                MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "查看", 0x28, j, top, MemoDict.buttonsWidth(), buttonHeight);
                else {
	                // five rating buttons side by side
	                int cellWidth = (MemoDict.buttonsWidth() - (MemoDict.buttonSpacing() << 2)) / 5;
	                for(int i = 0; i < 5; i++)  {
	                	int x = j + (cellWidth + MemoDict.buttonSpacing()) * i;
	                	if(MemoDict.useRateLabels()) {
	                		String s1 = MemoDict.rateLabels()[i];
	                		MemoDict.buttonBar.addButton(MemoDict.symbolFont(), s1, 0x29 + i, x, top, cellWidth, buttonHeight);
	                	} else { 
		                	String s1 = (new StringBuffer()).append("").append(i + 1).toString();
		                	MemoDict.buttonBar.addButton(MemoDict.buttonFont(), s1, 0x29 + i, x, top, cellWidth, buttonHeight);
	                	}
                	}
                }
            }
            MemoDict.buttonBar.contentHeight += MemoDict.buttonBarHeight();
            MemoDict.buttonBar.setLabels("", "");
            MemoDict.buttonBar.select(-1);
        } else
        {
            MemoDict.buttonBar = null;
        }
	}

    /**
     * Static access to the private owner field.
     */
    static MemoDict midletOf(MainScreen canvas) {
        return canvas.memoDict;
    }

    //************************************************************************************************************
    //               Input processing
    //************************************************************************************************************

    /**
     * Handles a raw key event:
     *   1. Multi-tap text entry on the list view.
     *   2. Letter-by-letter spelling of the current word, with sound feedback.
     *   3. Semantic keys: adjusted for screen rotation and dispatched to
     *      scrolling, focus movement, cell values, playback and auto-play.
     * Starts an auto-repeat timer while a key that changed something is held.
     */
    protected final synchronized void processKey(int raw) {

        // Both repeat-timer checks read this flag again before starting a timer. It is set at
        // entry, so only something clearing it in between suppresses the repeat.
        keyPending = true;
        // Reset so that only a change made by this key can start the auto-repeat at the end.
        dirty = false;
        int key = 0;

        final boolean typing = memoDict.isTypingInput();

        //  Translate raw key to a semantic key code
        if (raw != 0) {
            // When raw is 0 the key stays 0. The timer cancellations below still run, but the
            // dispatch falls to the default case.
            MemoDict.requestBacklight();
            key = PlatformHelper.mapGameAction(this, raw, typing);
        }
        MemoDict.requestBacklight();

        final String[] tapChars = PlatformHelper.keyLabels;

        //  Multi-tap input mode (query screen, not in a popup)
        if (MemoDict.mode == 1
                && MemoDict.currentTable == MemoDict.getListView()
                && MemoDict.isListActive()
                && MemoDict.inputState == 1
                && !MemoDict.hasPopup()) {

            boolean handled = false;
            boolean repeatCancelled = false;
            int keyIndex = -1;

            if (tapChars != null) {
                for (int i = 0; i < tapChars.length; i++) {
                    if (raw == tapChars[i].charAt(0)) {
                        keyIndex = i;
                        break;
                    }
                }
            }

            if (keyIndex >= 0) {
                //  Numeric/letter key: tap-cycle through characters
                if (MemoDict.getTickTimer(memoDict) != null) {
                    memoDict.cancelTimer();
                }
                if (keyIndex == MemoDict.getKeyIndex() && MemoDict.isCycling()) {
                    int ci = MemoDict.getCharIndex();
                    if (ci < 0) {
                        ci = 1;
                    } else {
                        // Each tap-table entry starts with the raw key code itself, so cycling
                        // wraps to index 1 and never yields that first character. For "2abc" the
                        // index runs 1, 2, 3, 1.
                        if (++ci >= tapChars[keyIndex].length()) {
                            ci = 1;
                        }
                    }
                    char ch = tapChars[keyIndex].charAt(ci);
                    // Replaces the last buffered character instead of appending, so the buffer
                    // must be non-empty here. The append on the first press of the key normally
                    // guarantees that.
                    MemoDict.inputBuffer().setCharAt(MemoDict.inputBuffer().length() - 1, ch);
                    MemoDict.setCharIndex(ci);
                } else {
                    MemoDict.setKeyIndex(keyIndex);
                    MemoDict.setCharIndex(1);
                    char ch = tapChars[keyIndex].charAt(1);
                    MemoDict.inputBuffer().append(ch);
                }
                handled = true;
                // An entry with more than one candidate character shows the suggestion list. A
                // single-character entry shows the plain input line.
                if (tapChars[keyIndex].length() > 2) {
                    MemoDict.setSuggestVisible(true);
                    MemoDict.setInputVisible(false);
                } else {
                    MemoDict.setSuggestVisible(false);
                    MemoDict.setInputVisible(true);
                }

            } else if (key == 12) {
                //  DEL key: remove last character
                if (MemoDict.inputBuffer().length() <= 0) {
                    return;
                }
                MemoDict.inputBuffer().deleteCharAt(MemoDict.inputBuffer().length() - 1);
                if (MemoDict.getTickTimer(memoDict) != null) {
                    if (MemoDict.getTickTimer(memoDict).getMode() == 3) {
                        memoDict.cancelTimer();
                    } else if (MemoDict.getTickTimer(memoDict).getMode() == 1) {
                        // A held DEL that was already repeating restarts with a 100 ms first delay
                        // instead of 500 ms, so deletion keeps its pace.
                        repeatCancelled = true;
                        MemoDict.debug(" have key");
                        memoDict.cancelTimer();
                    }
                }

                handled = true;
                MemoDict.setSuggestVisible(false);
                MemoDict.setInputVisible(true);

            } else {
                //  Key code 15: open the word query dialog
                if (key == 15) {
                    if (MemoDict.getTickTimer(memoDict) != null && MemoDict.getTickTimer(memoDict).getMode() == 3) {
                        memoDict.cancelTimer();
                    }
                    memoDict.showDialog('C', "\u8f93\u5165\u67e5\u8be2\u5355\u8bcd", "");
                    return;
                }

                //  Printable character: type it directly
                if (raw != KEY_POUND && raw != KEY_NUM0 && raw >= 32 && raw != 128) {
                    memoDict.cancelTimer();
                    // Clearing the key and character index ends any tap cycle, so the next tap key
                    // appends instead of replacing.
                    MemoDict.setKeyIndex(-1);
                    MemoDict.setCharIndex(0);
                    MemoDict.inputBuffer().append((char) raw);
                    handled = true;
                    MemoDict.setSuggestVisible(false);
                    MemoDict.setInputVisible(true);
                }
            }

            if (handled) {
                MemoDict.inputState = 1;
                MemoDict.shortcutPending = false;
                requestRedraw();

                //  Start a repeat timer for multi-tap or DEL hold
                if (MemoDict.getTickTimer(memoDict) == null
                        && MemoDict.getTimer(memoDict) == null) {

                    // DEL repeat depends on whether the key is still held. If held, the mode-1
                    // timer repeats every 100 ms after a 500 ms delay, or after only 100 ms when a
                    // running mode-1 timer was just cancelled. If already released, a mode-3 timer
                    // fires after 600 ms and then every 500 ms.
                    if (key == 12 || raw == 8) {
                        if (keyPending) {
                            MemoDict.setTimer(memoDict, new Timer());
                            MemoDict.setTickTimer(memoDict,
                                    new TickTimer(memoDict, 1, raw));
                            if (!repeatCancelled) {
                                MemoDict.getTimer(memoDict).schedule(
                                        MemoDict.getTickTimer(memoDict), 500L, 100L);
                                return;
                            }
                            MemoDict.getTimer(memoDict).schedule(
                                    MemoDict.getTickTimer(memoDict), 100L, 100L);
                            return;
                        }
                        MemoDict.debug(" HAVE REALEASED!");
                        MemoDict.setTimer(memoDict, new Timer());
                        MemoDict.setTickTimer(memoDict,
                                new TickTimer(memoDict, 3, raw));
                        MemoDict.getTimer(memoDict).schedule(
                                MemoDict.getTickTimer(memoDict), 600L, 500L);
                        return;
                    }

                    MemoDict.setTimer(memoDict, new Timer());
                    MemoDict.setTickTimer(memoDict,
                            new TickTimer(memoDict, 3, raw));
                    MemoDict.getTimer(memoDict).schedule(
                            MemoDict.getTickTimer(memoDict), 600L, 500L);
                }
                // Returning here keeps multi-tap and DEL keys out of the rotation remap and the
                // action dispatch below. A key that was not handled falls through to them.
                return;
            }
        }

        //  Stop a mode-3 repeat timer
        if (MemoDict.getTickTimer(memoDict) != null
                && MemoDict.getTickTimer(memoDict).getMode() == 3) {
            memoDict.cancelTimer();
        }

        //  Stop a mode-2 repeat timer while selecting
        if (MemoDict.isSelecting()
                && MemoDict.getTickTimer(memoDict) != null
                && MemoDict.getTickTimer(memoDict).getMode() == 2) {
            memoDict.cancelTimer();
        }

        //  Typing input: sequential word-letter entry
        if (MemoDict.isTyping() && typing && !MemoDict.hasPopup() && MemoDict.typedCount() < MemoDict.currentWord.spelling.length()) {

            String word;
            if (MemoDict.mode == 4) {
                word = MemoDict.currentWord.spelling;
            } else {
                word = MemoDict.currentWord.spelling;
            }

            // Requires the word index to be below the word length. The comparison against the
            // length further down happens after commitWord, so it sees the index that call leaves
            // behind.
            char expected = Character.toLowerCase(word.charAt(MemoDict.typedCount()));

            int tapIndex = -1;
            if (tapChars != null) {
                for (int i = 0; i < tapChars.length; i++) {
                    if (raw == tapChars[i].charAt(0)) {
                        tapIndex = i;
                        break;
                    }
                }
            }

            if (tapIndex >= 0) {
                // A multi-tap key counts as correct if any of its characters matches, so the user
                // never has to cycle while spelling.
                if (tapChars[tapIndex].indexOf(expected) >= 0) {
                    MemoDict.commitWord();
                    MemoDict.currentTable = buildScreen();
                    markDirty();

                    //  Completed word: play whole word; else letter sound
                    if (MemoDict.canSpeak()
                            && MemoDict.soundOn != 0
                            && MemoDict.getVolume() != 0) {
                        if (word.length() == MemoDict.typedCount()) {
                            MemoDict.getPlayer(memoDict).queueSpelling(
                                    new StringBuffer().append("").append(expected).toString(),
                                    MemoDict.currentWord.getWordId());
                        } else if (expected >= 'a' && expected <= 'z') {
                            // Letter offset from 'a': 'c' gives 2, so the range is 0 to 25.
                            MemoDict.getPlayer(memoDict).queueIndexed(expected - 97, 0, 1);
                        }
                    }
                } else if (MemoDict.soundOn != 0 && MemoDict.getVolume() != 0) {
                    MemoDict.getPlayer(memoDict).queueResource("raw/wrong.wav");
                }
                return;
            }

            // Raw codes 35, 42 and 48 skip spelling entirely and go on to the semantic key
            // handling.
            if (raw != KEY_POUND && raw != KEY_STAR && raw != KEY_NUM0) {
                if (raw >= 32 && raw != 128) {
                    char typed = Character.toLowerCase((char) raw);
                    if (typed == expected) {
                        MemoDict.commitWord();
                        MemoDict.currentTable = buildScreen();
                        markDirty();

                        if (MemoDict.canSpeak()
                                && MemoDict.soundOn != 0
                                && MemoDict.getVolume() != 0) {
                            if (word.length() == MemoDict.typedCount()) {
                                MemoDict.getPlayer(memoDict).queueSpelling(
                                        new StringBuffer().append("").append(expected).toString(),
                                        MemoDict.currentWord.getWordId());
                            } else if (expected >= 'a' && expected <= 'z') {
                                MemoDict.getPlayer(memoDict).queueIndexed(expected - 97, 0, 1);
                            }
                        }
                    } else if (MemoDict.soundOn != 0 && MemoDict.getVolume() != 0) {
                        MemoDict.getPlayer(memoDict).queueResource("raw/wrong.wav");
                    }
                    return;
                }
                // Backspace lies below 32, so it is tested only after printable codes are ruled
                // out. At index 0 it does nothing and still returns.
                if (raw == 8) {
                    if (MemoDict.typedCount() > 0) {
                        MemoDict.deleteWordChar();
                        MemoDict.currentTable = buildScreen();
                        markDirty();
                    }
                    return;
                }
            }
        }

        //  Remap keys 31-34 depending on landscape mode
        if (MemoDict.isWordPick()) {
            if (key == 31) {
                key = 41;
            } else if (key == 32) {
                key = 42;
            } else if (key == 33) {
                key = 43;
            } else if (key == 34) {
                key = 44;
            }
        } else if (key == 31) {
            key = 10;
        } else if (key == 32) {
            key = 11;
        }

        //  Keys 33/34 on the page view in mode 7: playback navigation
        if ((key == 33 || key == 34)
                && MemoDict.mode == 7
                && MemoDict.currentTable == MemoDict.getPageView()) {

            if (key == 33) {
                if (MemoDict.getCourseFile().hasContent && MemoDict.isPlayable()) {
                    memoDict.playPrev();
                }
            } else if (key == 34
                    && MemoDict.getCourseFile().hasContent
                    && MemoDict.isPlayable()) {
                memoDict.playNext();
            }
            return;
        }

        //  Key 16: toggle the layout flag
        if (key == 16) {
            // The test reads the current layout and sets the opposite. Leaving landscape in mode 7
            // ends an edit in state 3, and entering it starts one and sets state 3.
            if (MemoDict.isWordPick()) {
                MemoDict.setWordPick(false);
                if (MemoDict.mode == 7 && MemoDict.getSelectedItem().status == 3) {
                    memoDict.endEdit();
                }
            } else {
                MemoDict.setWordPick(true);
                navigate(0);
                if (MemoDict.mode == 7
                        && MemoDict.isPlayable()
                        && MemoDict.getSelectedItem().status == 1) {
                    memoDict.beginEdit();
                    MemoDict.getSelectedItem().status = 3;
                }
            }
            markDirty();
            return;
        }

        //  Key 14 outside mode 7: back / dismiss popup
        if (key == 14 && MemoDict.mode != 7) {
            if (MemoDict.getPopup() != null) {
                MemoDict.setPopup(null);
                markDirty();
                return;
            }
            if (MemoDict.currentTable == MemoDict.getTextView()
                    && ((MemoDict.mode == 1 && !MemoDict.isListActive())
                            || MemoDict.mode == 2
                            || (MemoDict.mode == 3 && MemoDict.markedCount > 0)
                            || (MemoDict.mode == 4
                                    && MemoDict.getSubMode() == 2
                                    && ((Section) MemoDict.getSections().elementAt(
                                    MemoDict.getSectionIndex())).entryCount > 0))) {
                MemoDict.confirmSelection();
            }
            return;
        }

        //  Rotation direction: swap UP/DOWN and LEFT/RIGHT
        int action = key;
        // At 90 degrees UP becomes LEFT and LEFT becomes DOWN. At 270 the turn goes the other way.
        // Any other nonzero rotation swaps UP with DOWN and LEFT with RIGHT, and the landscape
        // codes 41 to 44 are turned the same way.
        if (MemoDict.rotation != 0) {
            if (MemoDict.rotation == 90) {
                switch (key) {
                case 1: action = 3; break;
                case 2: action = 4; break;
                case 3: action = 2; break;
                case 4: action = 1; break;
                case 41: action = 43; break;
                case 42: action = 44; break;
                case 43: action = 42; break;
                case 44: action = 41; break;
                }
            } else if (MemoDict.rotation == 270) {
                switch (key) {
                case 1: action = 4; break;
                case 2: action = 3; break;
                case 3: action = 1; break;
                case 4: action = 2; break;
                case 41: action = 44; break;
                case 42: action = 43; break;
                case 43: action = 41; break;
                case 44: action = 42; break;
                }
            } else {
                switch (key) {
                case 1: action = 2; break;
                case 2: action = 1; break;
                case 3: action = 4; break;
                case 4: action = 3; break;
                case 41: action = 42; break;
                case 42: action = 41; break;
                case 43: action = 44; break;
                case 44: action = 43; break;
                }
            }
        }

        // Bounds are refreshed before the dispatch, which reads height and the scroll limits.
        updateBounds();

        //  Main action dispatch
        switch (action) {

        case 21: //  Scroll position up
            // Clamped at volumeMax: position 90 with step 20 and max 100 gives 100.
            if ((MemoDict.volume += MemoDict.volumeStep) > MemoDict.volumeMax) {
                MemoDict.volume = MemoDict.volumeMax;
            }
            selectPage(MemoDict.volume, true);
            dirty = true;
            break;

        case 22: //  Scroll position down
            // Clamped at 0 so the position never goes negative.
            if ((MemoDict.volume -= MemoDict.volumeStep) < 0) {
                MemoDict.volume = 0;
            }
            selectPage(MemoDict.volume, true);
            dirty = true;
            break;

        case 1: //  UP
        case 41: //  Key 31 in landscape mode
            if (MemoDict.getPopup() != null) {
                MemoDict.getPopup().prev();
                markDirty();
                dirty = true;
            } else if (MemoDict.hasPopup()) {
                MemoDict.getSelectedList().prev();
                markDirty();
                dirty = true;
            } else if (action == 1 && MemoDict.isWordPick()) {
                // Scrolls only while the offset stays at or above 0. At the top the selection
                // moves to the previous item and the cursor is reset with navigate(0).
                if (MemoDict.getScrollOffset() - MemoDict.getScrollStep() >= 0) {
                    MemoDict.scrollUp(MemoDict.getScrollStep());
                    navigate(1);
                    markDirty();
                    dirty = true;
                } else {
                    movePrevious(0);
                    navigate(0);
                    markDirty();
                }
            } else if (MemoDict.currentTable == MemoDict.getListView()
                    || MemoDict.currentTable == MemoDict.getGridView()) {
                movePrevious(0);
            } else if (MemoDict.currentTable == MemoDict.getTextView()) {
                if (MemoDict.isEditing() && MemoDict.canNavigate()) {
                    MemoDict.getTextView().prev();
                    markDirty();
                    dirty = true;
                } else {
                    movePrevious(0);
                }
            } else if (MemoDict.currentTable == MemoDict.getPageView()) {
                if (MemoDict.getCourseFile().fileType != 'a') {
                    if (MemoDict.getCourseFile().hasContent
                            && MemoDict.getCourseFile().timeStamps != null) {
                        // On a cursor table with items, UP moves to an earlier tagged line from
                        // selectionStart and DOWN to a later one.
                        int earlierLine = MemoDict.getCourseFile().findIndexTwoBack(MemoDict.selectionStart);
                        memoDict.setCursor(earlierLine);
                        MemoDict.currentTable = memoDict.currentView();
                        markDirty();
                        return;
                    }
                    if (MemoDict.getCourseFile().hasContent) {
                        int cur = MemoDict.getCourseFile().getCurrentIndex();
                        // A cursor table without items stops at 0 and does not wrap.
                        if (cur > 0) {
                            memoDict.setCursor(cur - 1);
                            MemoDict.currentTable = memoDict.currentView();
                            markDirty();
                        }
                        return;
                    }
                    movePrevious(0);
                } else if (action == 1
                        && MemoDict.isPlayable()
                        && MemoDict.volume < MemoDict.volumeMax
                        && MemoDict.soundOn != 0) {
                    if ((MemoDict.volume += MemoDict.volumeStep) > MemoDict.volumeMax) {
                        MemoDict.volume = MemoDict.volumeMax;
                    }
                    selectPage(MemoDict.volume, true);
                }
            } else if (MemoDict.currentTable != null) {
                MemoDict.currentTable.prev();
                markDirty();
                dirty = true;
            }
            // After a landscape cursor move, navigate(0) runs on top of whatever the branch above
            // did.
            if (action == 41 && MemoDict.isWordPick()) {
                navigate(0);
                markDirty();
            }
            break;

        case 2: //  DOWN
        case 42: //  Key 32 in landscape mode
            if (MemoDict.getPopup() != null) {
                MemoDict.getPopup().next();
                markDirty();
                dirty = true;
            } else if (MemoDict.hasPopup()) {
                MemoDict.getSelectedList().next();
                markDirty();
                dirty = true;
            } else if (action == 2 && MemoDict.isWordPick()) {
                // The lower scroll limit is the canvas height.
                if (MemoDict.getScrollOffset() + MemoDict.getScrollStep() < height) {
                    MemoDict.scrollDown(MemoDict.getScrollStep());
                    navigate(2);
                    markDirty();
                    dirty = true;
                } else {
                    moveNext(0);
                    navigate(0);
                    markDirty();
                }
            } else if (MemoDict.currentTable == MemoDict.getListView()
                    || MemoDict.currentTable == MemoDict.getGridView()) {
                moveNext(0);
            } else if (MemoDict.currentTable == MemoDict.getTextView()) {
                if (MemoDict.isEditing() && MemoDict.canNavigate()) {
                    MemoDict.getTextView().next();
                    markDirty();
                    dirty = true;
                } else {
                    moveNext(0);
                }
            } else if (MemoDict.currentTable == MemoDict.getPageView()) {
                if (MemoDict.getCourseFile().fileType != 'a') {
                    if (MemoDict.getCourseFile().hasContent
                            && MemoDict.getCourseFile().timeStamps != null) {
                        int laterLine = MemoDict.getCourseFile().findNextTagIndex(MemoDict.selectionStart);
                        memoDict.setCursor(laterLine);
                        MemoDict.currentTable = memoDict.currentView();
                        markDirty();
                        return;
                    }
                    if (MemoDict.getCourseFile().hasContent) {
                        int cur = MemoDict.getCourseFile().getCurrentIndex();
                        // The cursor stops at count - 1 and does not wrap.
                        if (cur + 1 < MemoDict.getCourseFile().entryCount) {
                            memoDict.setCursor(cur + 1);
                            MemoDict.currentTable = memoDict.currentView();
                            markDirty();
                        }
                        return;
                    }
                    moveNext(0);
                } else if (action == 2
                        && MemoDict.isPlayable()
                        && MemoDict.volume > 0
                        && MemoDict.soundOn != 0) {
                    if ((MemoDict.volume -= MemoDict.volumeStep) < 0) {
                        MemoDict.volume = 0;
                    }
                    selectPage(MemoDict.volume, true);
                }
            } else if (MemoDict.currentTable != null) {
                MemoDict.currentTable.next();
                markDirty();
                dirty = true;
            }
            if (action == 42 && MemoDict.isWordPick()) {
                navigate(0);
                markDirty();
            }
            break;

        case 3: //  LEFT
        case 43: //  Key 33 in landscape mode
            if (MemoDict.getPopup() != null) {
                MemoDict.getPopup().moveUp();
                markDirty();
                dirty = true;
            } else if (MemoDict.hasPopup()) {
                // LEFT or RIGHT with a dialog open closes it instead of moving.
                MemoDict.setInteracting(false);
                MemoDict.setDialog(null);
                markDirty();
            } else if (action == 3 && MemoDict.isWordPick()) {
                navigate(3);
                markDirty();
                dirty = true;
            } else if (MemoDict.currentTable == MemoDict.getListView()) {
                MemoDict.listPageBack(memoDict);
                markDirty();
                dirty = true;
            } else if (MemoDict.currentTable == MemoDict.getPageView()) {
                if (MemoDict.getCourseFile().fileType == 'a') {
                    if (MemoDict.isPlayable()) {
                        memoDict.playPrev();
                    }
                } else {
                    movePrevious(1);
                }
            } else if (MemoDict.currentTable == MemoDict.getGridView()) {
                movePrevious(1);
            } else if (MemoDict.currentTable != null) {
                int idx = MemoDict.currentTable.getFocusIndex();
                int kind = MemoDict.currentTable.getCellKind(idx);
                if (kind == TableCell.TYPE_PROGRESS) {
                    //  Value cell: ratio[0] = max, ratio[1] = step, ratio[2] = current
                    TableCell cell = (TableCell) MemoDict.currentTable.cells.elementAt(idx);
                    // Clamped at 0: ratio {10, 3, 2} give 2 - 3 = -1, stored as 0.
                    int newVal = cell.ratio[2] - cell.ratio[1];
                    if (newVal < 0) {
                        newVal = 0;
                    }
                    cell.ratio[2] = newVal;
                    applyItemValue(idx);
                } else {
                    MemoDict.currentTable.moveUp();
                }
                markDirty();
                dirty = true;
            } else if (MemoDict.mode == 2
                    || MemoDict.mode == 3
                    || (MemoDict.mode == 1 && !MemoDict.isListActive())) {
                movePrevious(1);
            }
            if (MemoDict.getPopup() == null && !MemoDict.hasPopup()
                    && action == 43 && MemoDict.isWordPick()) {
                navigate(0);
                markDirty();
            }
            break;

        case 4: //  RIGHT
        case 44: //  Key 34 in landscape mode
            if (MemoDict.getPopup() != null) {
                MemoDict.getPopup().moveDown();
                markDirty();
                dirty = true;
            } else if (MemoDict.hasPopup()) {
                MemoDict.setInteracting(false);
                MemoDict.setDialog(null);
                markDirty();
            } else if (action == 4 && MemoDict.isWordPick()) {
                navigate(4);
                markDirty();
                dirty = true;
            } else if (MemoDict.currentTable == MemoDict.getListView()) {
                MemoDict.listPageForward(memoDict);
                markDirty();
                dirty = true;
            } else if (MemoDict.currentTable == MemoDict.getPageView()) {
                if (MemoDict.getCourseFile().fileType == 'a') {
                    if (MemoDict.isPlayable()) {
                        memoDict.playNext();
                    }
                } else {
                    moveNext(1);
                }
            } else if (MemoDict.currentTable == MemoDict.getGridView()) {
                moveNext(1);
            } else if (MemoDict.currentTable != null) {
                int idx = MemoDict.currentTable.getFocusIndex();
                int kind = MemoDict.currentTable.getCellKind(idx);
                if (kind == TableCell.TYPE_PROGRESS) {
                    TableCell cell = (TableCell) MemoDict.currentTable.cells.elementAt(idx);
                    // Clamped at ratio[0]: ratio {10, 3, 8} give 11, stored as 10.
                    int newVal = cell.ratio[2] + cell.ratio[1];
                    if (newVal > cell.ratio[0]) {
                        newVal = cell.ratio[0];
                    }
                    cell.ratio[2] = newVal;
                    applyItemValue(idx);
                } else {
                    MemoDict.currentTable.moveDown();
                }
                markDirty();
                dirty = true;
            } else if (MemoDict.mode == 2
                    || MemoDict.mode == 3
                    || (MemoDict.mode == 1 && !MemoDict.isListActive())) {
                moveNext(1);
            }
            if (MemoDict.getPopup() == null && !MemoDict.hasPopup()
                    && action == 44 && MemoDict.isWordPick()) {
                navigate(0);
                markDirty();
            }
            break;

        case 5: //  Select: in landscape mode, press and release at the cursor
            if (MemoDict.getPopup() == null && !MemoDict.hasPopup()
                    && MemoDict.isWordPick()) {
                // Press and release at the same point make a tap at the landscape cursor. The
                // offsets convert canvas coordinates to content coordinates.
                handlePress(contentLeft + MemoDict.getOffsetX(),
                        contentTop + MemoDict.getScrollOffset());
                handleRelease(contentLeft + MemoDict.getOffsetX(),
                        contentTop + MemoDict.getScrollOffset());
                break;
            }
            processKeyAction();
            break;

        case 6:
            leftSoftKey();
            break;

        case 7:
            rightSoftKey();
            break;

        case 10: //  Decrease the selected cell value
            if (!MemoDict.hasPopup()) {
                if (MemoDict.mode == 7 && MemoDict.currentTable == MemoDict.getPageView()) {
                    memoDict.stepBack();
                    return;
                }
                if (MemoDict.currentTable != MemoDict.getTextView()
                        && MemoDict.currentTable != MemoDict.getListView()) {
                    break;
                }
                if (MemoDict.isEditing() && MemoDict.canNavigate()) {
                    break;
                }
                if (!MemoDict.locked
                        && MemoDict.currentTable == MemoDict.getTextView()
                        && MemoDict.buttonBar != null) {
                    if (MemoDict.isSelectable()) {
                        MemoDict.buttonBar.select(0);
                        markDirty();
                        break;
                    }
                }
                if (MemoDict.mode == 2
                        || (MemoDict.mode == 3 && MemoDict.markedCount > 0)
                        || (MemoDict.mode == 1 && !MemoDict.isListActive()
                        && (MemoDict.getActiveWord() == MemoDict.currentWord
                        || MemoDict.getSearchWordIndex() >= 0))
                        || (MemoDict.mode == 4 && MemoDict.getSubMode() == 2
                        && ((Section) MemoDict.getSections().elementAt(
                        MemoDict.getSectionIndex())).entryCount > 0)) {
                    int idx = memoDict.getCursorIndex();
                    int val = memoDict.getCellValue(idx);
                    // A negative value means the cursor is not on a value cell, so nothing
                    // changes. Otherwise the value stays within 0 to 5.
                    if (val >= 0) {
                        if (val > 0) {
                            memoDict.setCellValue(idx, val - 1);
                            dirty = true;
                        }
                        if ((MemoDict.mode == 2 || MemoDict.mode == 3)
                                && MemoDict.canNavigate()) {
                            // In modes 2 and 3 a change moves on through handleKey(3) and returns,
                            // skipping the rebuild and redraw here.
                            handleKey(3);
                            return;
                        }
                    }
                    MemoDict.currentTable = buildScreen();
                }
            } else {
                // With a dialog open the screen is rebuilt without changing any value.
                MemoDict.currentTable = buildScreen();
            }
            markDirty();
            break;

        case 11: //  Increase the selected cell value
            if (!MemoDict.hasPopup()) {
                if (MemoDict.mode == 7 && MemoDict.currentTable == MemoDict.getPageView()) {
                    if (MemoDict.isPlayable()) {
                        memoDict.stepForward();
                    }
                    return;
                }
                if (MemoDict.currentTable != MemoDict.getTextView()
                        && MemoDict.currentTable != MemoDict.getListView()) {
                    break;
                }
                if (MemoDict.isEditing() && MemoDict.canNavigate()) {
                    break;
                }
                if (!MemoDict.locked
                        && MemoDict.currentTable == MemoDict.getTextView()
                        && MemoDict.buttonBar != null) {
                    if (MemoDict.isSelectable()) {
                        // A table with a single cell gets select(0), since it has no index 1.
                        if (MemoDict.buttonBar.cells.size() > 1) {
                            MemoDict.buttonBar.select(1);
                        } else {
                            MemoDict.buttonBar.select(0);
                        }
                        markDirty();
                        break;
                    }
                }
                if (MemoDict.mode == 2
                        || (MemoDict.mode == 3 && MemoDict.markedCount > 0)
                        || (MemoDict.mode == 1 && !MemoDict.isListActive()
                        && (MemoDict.getActiveWord() == MemoDict.currentWord
                        || MemoDict.getSearchWordIndex() >= 0))
                        || (MemoDict.mode == 4 && MemoDict.getSubMode() == 2
                        && ((Section) MemoDict.getSections().elementAt(
                        MemoDict.getSectionIndex())).entryCount > 0)) {
                    int idx = memoDict.getCursorIndex();
                    int val = memoDict.getCellValue(idx);
                    if (val >= 0) {
                        if (val < 5) {
                            memoDict.setCellValue(idx, val + 1);
                            dirty = true;
                        }
                        if ((MemoDict.mode == 2 || MemoDict.mode == 3)
                                && MemoDict.canNavigate()) {
                            handleKey(3);
                            return;
                        }
                    }
                    MemoDict.currentTable = buildScreen();
                }
            }
            markDirty();
            break;

        case 13: //  Start auto-play / confirm
            // Only modes 1, 2 and 3 and mode 4 submode 2 start auto-play. In mode 7 on the page
            // view the key confirms instead.
            if (MemoDict.mode != 1 && MemoDict.mode != 2 && MemoDict.mode != 3
                    && (MemoDict.mode != 4 || MemoDict.getSubMode() != 2)) {
                if (MemoDict.mode == 7
                        && MemoDict.currentTable == MemoDict.getPageView()
                        && MemoDict.isPlayable()) {
                    memoDict.confirm();
                    markDirty();
                }
                return;
            }
            MemoDict.setAutoPlay(true);
            updatePlayback();
            return;

        case 14:
            return;

        default:
            break;
        }

        // Auto-repeat for the semantic keys starts only when a branch set dirty, the key is still
        // marked pending and no timer exists. The first repeat is at 500 ms, then every 100 ms.
        // Branches that return early, or that only call movePrevious or moveNext, never
        // repeat.
        if (dirty && keyPending
                && MemoDict.getTickTimer(memoDict) == null
                && MemoDict.getTimer(memoDict) == null) {
            MemoDict.setTimer(memoDict, new Timer());
            MemoDict.setTickTimer(memoDict, new TickTimer(memoDict, 1, raw));
            MemoDict.getTimer(memoDict).schedule(
                    MemoDict.getTickTimer(memoDict), 500L, 100L);
        }
    }
    private void drawTopBar() {
        Graphics g;
        g = MemoDict.screenGraphics();
        try {
            g.setFont(MemoDict.textFont());

            String pageText = "";
            String title = "";
            DictFile shownDictFile;
            int y, tx;
            // Mode 1 reads the current dictionary file; every other mode uses MemoDict.dictionary.
            if (MemoDict.mode == 1) {
                shownDictFile = MemoDict.currentDictFile();
            } else {
                shownDictFile = MemoDict.dictionary;
            }

            if (isWordPageActive()) {
                //已经在单词页面的时候，顶部透明，不显示按钮


            } else {

                // The default colours apply unless scheme 1 or 2 overrides all six. The bottom bar
                // passes the same six values with the two triples swapped.
                int c1 = 0; //顶部淡蓝
                int c2 = 0x44;
                int c3 = 0x77;
                int c4 = 0x55;
                int c5 = 0x99;
                int c6 = 0xcc;
                if (MemoDict.colorScheme() == 1) {
                    c1 = 0x0c;
                    c2 = 0x54;
                    c3 = 0x1c;
                    c4 = 0x16;
                    c5 = 0x9e;
                    c6 = 0x35;
                } else if (MemoDict.colorScheme() == 2) {
                    c1 = 0x2D;
                    c2 = 0x2D;
                    c3 = 0x2D;
                    c4 = 0x70;

                    c5 = 0x70;
                    c6 = 0x70;
                }

                MemoDict.drawFrame(g, MemoDict.boxX(), MemoDict.boxY() + 1, MemoDict.boxX() + MemoDict.boxWidth(), MemoDict.boxY() + MemoDict.boxHeight() - 1,
                        c1, c2, c3, c4, c5, c6);

                //最上边框
                g.setColor(0, 0, 0);

                g.drawLine(MemoDict.boxX(), MemoDict.boxY(), MemoDict.boxX() + MemoDict.boxWidth(), MemoDict.boxY());
                //最下边框
                g.drawLine(MemoDict.boxX(), MemoDict.boxY() + MemoDict.boxHeight() - 1, MemoDict.boxX() + MemoDict.boxWidth(), MemoDict.boxY() + MemoDict.boxHeight() - 1);

                //进度条
                if (MemoDict.lastProgress() > 0) {
                    g.setColor(0xff, 0, 0);
                    g.fillRect(MemoDict.boxX(), MemoDict.boxY(), MemoDict.boxX() + MemoDict.lastProgress() + 1, MemoDict.boxHeight());

                }


                // The text is centred in the bar height: a 24 pixel bar with a 16 pixel font gives
                // y = 4.
                y = (MemoDict.boxHeight() - MemoDict.textFont().getHeight()) / 2;


                //画顶部左侧状态
                //顶部显示播放状态的类型
                tx = 4;
                // The play-status icon is drawn only outside mode 0 and when playStatus is 0, and
                // tx then skips its slot so the text starts after it.
                if (MemoDict.mode != 0) {

                    if (MemoDict.playStatus == 0) {

                        g.drawImage(MemoDict.icons[MemoDict.iconIndex()],
                                (MemoDict.iconSlotWidth() - MemoDict.icons[MemoDict.iconIndex()].getWidth()) / 2,
                                (MemoDict.boxHeight() - MemoDict.icons[MemoDict.iconIndex()].getHeight()) / 2,
                                Graphics.TOP | Graphics.LEFT);

                        tx += MemoDict.iconSlotWidth();
                    }


                }
                if (MemoDict.currentTable == null) {
                    return;
                }

                title = MemoDict.currentTable.title;

                if (MemoDict.mode == 1 && (MemoDict.currentTable == MemoDict.mainList() || MemoDict.currentTable == MemoDict.docList())) {

                    // An 'M' file is titled "浏览", and other files "词典". The document list with a
                    // selection shows its current title instead.
                    if (shownDictFile.fileType == 'M') {
                        title = "浏览";
                    } else {
                        title = "词典";
                        if (MemoDict.currentTable == MemoDict.docList() && MemoDict.hasExampleData()) {
                            title = "" + MemoDict.currentTitle();
                        }
                    }
                    if (MemoDict.drawInputLine(g, tx, y))
                        title = null;

                } else if (MemoDict.mode == 1 && MemoDict.currentTable.layoutType == 13) {
                    if (MemoDict.translating) {
                        title = "正在翻译...";
                    }
                } else if (((MemoDict.mode == 2) || (MemoDict.mode == 3)) && (MemoDict.currentTable == MemoDict.mainList() || MemoDict.currentTable == MemoDict.pageList())) {
                    if (MemoDict.mode != 3 && shownDictFile.fileType != 'M') {
                        MemoDict.wordList.getName();
                    }
                    //带上单词列表

                    if (MemoDict.mode == 2) {
                        if (MemoDict.currentTable == MemoDict.pageList()) {
                            int ix = MemoDict.pageList().highlightIndex();
                            // A negative highlight means nothing is highlighted; clamping to 0
                            // keeps entryAt inside the list.
                            if (ix < 0) {
                                ix = 0;
                            }
                            MemoDict.wordList.wordPosition = MemoDict.pageList().entryAt(ix);
                        }
                        if (MemoDict.selectedIndex < 0) {
                            pageText = "背单词";
                        } else {


                            // With one word per page and no list, the bar shows the position over
                            // the page count: currentPage 4 with 20 pages gives "5/20".
                            if (MemoDict.wordList.pageSize == 1 && MemoDict.wordList.list == null) {
                                pageText = "" + (MemoDict.wordList.wordPosition + 1) + "/" + MemoDict.wordList.pageCount;
                            } else {
                                int pageOfIndex = MemoDict.wordList.pageOf(MemoDict.wordList.wordPosition);
                                // One-based position inside the page: currentPage 23 with
                                // pageStart 20 gives 4.
                                int index = MemoDict.wordList.wordPosition - MemoDict.wordList.pageStart(pageOfIndex) + 1;

                                WordList wordListTmp = MemoDict.wordList;

                                //无序数据的话，已当前列表的实际大小显示
                                int pageWordCount = 0;
                                if (wordListTmp.list == null) {

                                    // Without a list only the last page is short: 53 words at page
                                    // size 10 gives 3 on the last page.
                                    if (pageOfIndex == wordListTmp.pageCount) {
                                        pageWordCount = (wordListTmp.wordCount - 1) % wordListTmp.pageSize + 1;
                                    } else {
                                        pageWordCount = wordListTmp.pageSize;
                                    }
                                } else {
                                    // With a list, pages can differ in size, so the size is the
                                    // gap between consecutive page starts: 20 and 30 give 10. The
                                    // last page runs to wordCount.
                                    if (pageOfIndex < wordListTmp.pageCount) {
                                        pageWordCount = wordListTmp.pageStart(pageOfIndex + 1) - wordListTmp.pageStart(pageOfIndex);
                                    } else {
                                        pageWordCount = wordListTmp.wordCount - wordListTmp.pageStart(pageOfIndex);
                                    }
                                }
                                pageText = "" + MemoDict.wordList.getListName(pageOfIndex) + "  " + index + "/" + pageWordCount;
                            }


                        }
                    } else if (MemoDict.mode == 3) {

                        // Mode 3 shows the hit count, and shows nothing when there are no hits.
                        if (MemoDict.searchResultCount <= 0) {
                            pageText = "";
                        } else {


                            pageText = MemoDict.searchResultCount + "";
                        }

                    }
                    // In modes 2 and 3 the page or search text replaces the list title, including
                    // the empty string.
                    title = pageText;

                } else if (MemoDict.mode != 7 || (MemoDict.currentTable != MemoDict.playerList() && MemoDict.currentTable != MemoDict.playerList()
                        && MemoDict.currentTable != MemoDict.playerMenu())) {
                    //播放器状态：循环方式、当前时间和总时长
                    if (MemoDict.mode == 7 && MemoDict.playerVisible() && MemoDict.player() != null) {
                        // A loopMode of 3 wins over the A-B markers; otherwise a set end shows
                        // "A-B" and only a set start shows "A-".
                        if (MemoDict.player().mode == 3) {
                            title = "a-b";
                        } else if (MemoDict.player().endPosition > 0L) {
                            title = "A-B";
                        } else if (MemoDict.player().startPosition > 0L) {
                            title = "A-";
                        }
                        String status;
                        if (MemoDict.player().status == 0) {
                            // The remainder of tick % 5 animates one to five dots. Remainder 0
                            // falls to the else branch and gives one dot, so tick 7 shows "..".
                            int dots = MemoDict.player().counter % 5;
                            String waiting = title + " 等待";
                            if (dots == 1) {
                                status = waiting + "..";
                            } else if (dots == 2) {
                                status = waiting + "...";
                            } else if (dots == 3) {
                                status = waiting + "....";
                            } else if (dots == 4) {
                                status = waiting + ".....";
                            } else {
                                status = waiting + ".";
                            }
                        } else {
                            String durationText;
                            // Non-'a' files without media show the cached duration text; otherwise
                            // it is formatted from the player and cached back for non-'a' files.
                            if (MemoDict.playingFile().fileType != 'a' && MemoDict.player().player == null) {
                                durationText = MemoDict.playingFile().durationText;
                            } else {
                                durationText = MemoDict.player().getDurationText();
                                if (MemoDict.playingFile().fileType != 'a') {
                                    MemoDict.playingFile().durationText = MemoDict.player().getDurationText();
                                }
                            }
                            status = title + " " + DataUtil.formatDuration(memoDict.playPosition()) + "/" + durationText;
                        }
                        g.setColor(255, 255, 255);
                        g.drawString(status, tx, y, Graphics.TOP | Graphics.LEFT);
                        // Returning here keeps the title from being drawn a second time by the
                        // centred drawing below.
                        return;
                    }
                    //阅读进度百分比和章节名
                    if (MemoDict.mode == 7 && MemoDict.currentTable == MemoDict.progressList() && MemoDict.isFileLoaded()) {
                        int pos = MemoDict.filePosition();
                        int start = MemoDict.playingFile().getSplitIndex();
                        int end = MemoDict.playingFile().getEntryCount();
                        // A zero-length range would divide by zero, so the percent and chapter are
                        // drawn only when end differs from start; otherwise the ordinary title is
                        // drawn below. The product (pos - start) * 1000 stays within int only
                        // while pos - start is below about 2,147,483.
                        if (end - start != 0) {
                            g.setColor(255, 255, 255);
                            // Tenths of a percent in integer maths: pos 250, start 0, end 1000
                            // gives 250, shown as "25.0%".
                            int permille = (pos - start) * 1000 / (end - start);
                            String percent = permille / 10 + "." + permille % 10 + "%";
                            // The percent is right-aligned with a 4 pixel margin, and the chapter
                            // name is clipped to the width left between tx and the percent.
                            int percentWidth = 4 + MemoDict.textFont().stringWidth(percent);
                            g.drawString(percent, MemoDict.screenWidth - percentWidth, y, Graphics.TOP | Graphics.LEFT);
                            String chapter;
                            if (MemoDict.playingFile().chapterCount > 0) {
                                chapter = MemoDict.playingFile().chapterTitles[MemoDict.playingFile().findChapterIndex(pos)];
                            } else {
                                chapter = MemoDict.playingFile().defaultTitle;
                            }
                            MemoDict.drawText(g, chapter, tx, y, MemoDict.screenWidth - percentWidth - tx);
                            return;
                        }
                    }
                }

                g.setColor(255, 255, 255);


                if (MemoDict.mode == 1 && MemoDict.isSpeaking() && MemoDict.currentTable == MemoDict.speakList()) {

                    title = MemoDict.speakingText();
                    // The icon is centred on the assumption that it is 16 pixels high; tx then
                    // moves past it by 18.
                    int ty = MemoDict.boxY() + (MemoDict.boxHeight() - 16) / 2;
                    g.drawImage(MemoDict.icons[14], tx, ty, Graphics.TOP | Graphics.LEFT);
                    tx += 18;


                }

                if (title != null) {


                    // The title is centred, but it never starts left of tx, so it cannot overlap
                    // the status icon. The document list with a selection is always left-aligned.
                    int x = (MemoDict.screenWidth - MemoDict.textFont().stringWidth(title)) / 2;
                    if (x < tx) {
                        x = tx;
                    } else {
                        //不定位到中间，永远靠左
                        if (MemoDict.mode == 1 && MemoDict.hasExampleData() && MemoDict.currentTable == MemoDict.docList()) {
                            x = tx;
                        }
                    }
                    g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
                }


                if (MemoDict.mode == 1 && (!MemoDict.isInputMode())) {
                    if (MemoDict.hasExampleData() && MemoDict.currentTable == MemoDict.docList()) {
                        //选择文档
                        if (!MemoDict.isWideLayout() && MemoDict.separatorEnabled()) {
                            //添加分隔线
                            tx += (MemoDict.textFont().stringWidth(title) + 1);
                            // The separator is placed one pixel after the title's width, measured
                            // from the current tx.
                            g.drawLine(tx, MemoDict.boxY() + 1, tx, MemoDict.boxY() + MemoDict.boxHeight() - 2);
                        }
                    }
                }


                if ((MemoDict.mode == 4) && (MemoDict.dictWordsStatus() != 1)
                        && (MemoDict.currentTable == MemoDict.mainList() || MemoDict.currentTable == MemoDict.pageList())) {
                    //词典单词
                    //显示总共单词数
                    Section currDictWordsPage = (Section) MemoDict.dictWordPages().elementAt(MemoDict.dictWordPageIndex());
                    String s;
                    s = currDictWordsPage.title;
                    String st = "";
                    int swidth = 0;
                    // The page counter appears only when index is above 0. The page list uses the
                    // highlighted entry, and otherwise total is used: 2 over index 5 shows "3/5".
                    if (currDictWordsPage.entryCount > 0) {
                        int pageNum = 0;
                        if (MemoDict.currentTable == MemoDict.pageList()) {

                            pageNum = MemoDict.pageList().entryAt(MemoDict.pageList().highlightIndex());
                        } else {
                            pageNum = currDictWordsPage.position;
                        }
                        st = "" + (pageNum + 1) + "/" + currDictWordsPage.entryCount;

                    }
                    Font termsFont = MemoDict.textFont();
                    g.setFont(termsFont);
                    if (st.length() > 0) {
                        swidth = 4 + termsFont.stringWidth(st);
                        g.drawString(st, MemoDict.screenWidth - swidth, y, Graphics.TOP | Graphics.LEFT);
                    }


                    // The page title is clipped so it stops before the right-hand counter.
                    MemoDict.drawText(g, s, tx, y, MemoDict.screenWidth - tx - swidth);

                }


            }

        } catch (Exception e) {
            // Any failure while drawing is logged under "dt" so that one bad frame does not stop
            // painting.
            e.printStackTrace();
            MemoDict.logError("dt", e);

        }
        //恢复默认字体
        g.setFont(MemoDict.defaultFont);


    }



    /**
     * Nothing is drawn when the bottom bar has no height.
     */
    private void drawBottomBar() {
        if (MemoDict.bottomBarHeight() <= 0) {
            return;
        }
        Graphics g;
        g = MemoDict.screenGraphics();
        try {
            g.setFont(MemoDict.textFont());

            //编辑状态不画按钮
            if (isWordPageActive()) {


            } else {

                int c1 = 0; //顶部淡蓝
                int c2 = 0x44;
                int c3 = 0x77;
                int c4 = 0x55;
                int c5 = 0x99;
                int c6 = 0xcc;
                if (MemoDict.colorScheme() == 1) {
                    c1 = 0x0c;
                    c2 = 0x54;
                    c3 = 0x1c;
                    c4 = 0x16;
                    c5 = 0x9e;
                    c6 = 0x35;
                } else if (MemoDict.colorScheme() == 2) {
                    c1 = 0x2D;
                    c2 = 0x2D;
                    c3 = 0x2D;
                    c4 = 0x70;

                    c5 = 0x70;
                    c6 = 0x70;
                }

                // The triples are swapped compared with the top bar, so this frame gets the top
                // bar's colours in the opposite order.
                MemoDict.drawFrame(g, MemoDict.bottomX(), MemoDict.bottomY() + 1,
                        MemoDict.bottomX() + MemoDict.bottomWidth(), MemoDict.bottomY() + MemoDict.bottomBarHeight() - 1,
                        c4, c5, c6, c1, c2, c3);

                g.setColor(0, 0, 0);
                g.drawLine(MemoDict.bottomX(), MemoDict.bottomY(), MemoDict.bottomX() + MemoDict.bottomWidth(), MemoDict.bottomY());
                g.drawLine(MemoDict.bottomX(), MemoDict.bottomY() + MemoDict.bottomBarHeight() - 1, MemoDict.bottomX() + MemoDict.bottomWidth(), MemoDict.bottomY() + MemoDict.bottomBarHeight() - 1);

                //画下部
                String t1 = "";
                String t2 = "";
                // With no current item, both sides stay empty. The left text starts at x 4, and
                // the right text ends 4 pixels before the bar's right edge.
                if (MemoDict.currentTable != null) {
                    t1 = MemoDict.currentTable.leftText;
                    t2 = MemoDict.currentTable.rightText;
                }

                int x1 = 4;
                int y1 = MemoDict.bottomY() + (MemoDict.bottomBarHeight() - MemoDict.textFont().getHeight()) / 2;

                g.setColor(255, 255, 255);
                int x = x1;

                g.drawString(t1, x, y1, Graphics.TOP | Graphics.LEFT);

                x = MemoDict.bottomX() + (MemoDict.bottomWidth()) - 4
                        - MemoDict.textFont().stringWidth(t2);

                g.drawString(t2, x, y1, Graphics.TOP | Graphics.LEFT);

                // Debug mode shows the thread count and thread status in the middle instead of the
                // clock.
                if (MemoDict.debug) {
                    String s = Thread.activeCount() + " " + MemoDict.threadStatus;
                    x = (MemoDict.screenWidth - MemoDict.textFont().stringWidth(s)) / 2;
                    g.drawString(s, x, y1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xff, 0, 0);
                    if (MemoDict.mode != 6) {
                        MemoDict.drawDebugText(MemoDict.screenGraphics(), 0, 80, MemoDict.loadStatus);
                    }
                } else {
                    // The hour is not padded and the minute is padded to two digits, as in "9:05".
                    // The seconds are stored but not shown.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(System.currentTimeMillis()));

                    MemoDict.setHour(cal.get(Calendar.HOUR_OF_DAY));
                    MemoDict.setMinute(cal.get(Calendar.MINUTE));
                    MemoDict.setSecond(cal.get(Calendar.SECOND));

                    String ts = MemoDict.hour() + ":";
                    if (MemoDict.minute() < 10) {
                        ts += "0" + MemoDict.minute();
                    } else {
                        ts += MemoDict.minute();
                    }

                    x = (MemoDict.screenWidth - MemoDict.textFont().stringWidth(ts)) / 2;

                    g.drawString(ts, x, y1, Graphics.TOP | Graphics.LEFT);
                }
                // Key test shows the last key's details over the page (page 74 shows them in mode 6).
                if (MemoDict.keyTest && MemoDict.mode != 6) {
                    MemoDict.drawDebugText(g, 0, 120, MemoDict.debugText);
                }


            }
        } catch (Exception e) {
            // Failures are logged under "db", and the default font is still restored after.
            MemoDict.logError("db", e);
        }
        //恢复默认字体
        g.setFont(MemoDict.defaultFont);
    }
}
