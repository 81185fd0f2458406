package com.evnetor.memodict;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the top and bottom status bars onto the shared screen graphics from MemoDict's static
 * state, and runs as a Runnable.
 */
public final class MemoCanvas extends Canvas implements Runnable {
    int dirtyBottom;

    boolean dirty;
    private boolean paused;
    private final MemoDict memoDict;

    private void drawTopBar() {
        int wordOfPageCount = 0;
        Graphics g;
        g = MemoDict.screenGraphics();
        try {
            g.setFont(MemoDict.textFont());

            String pageText = "";
            String title = "";
            DictFile acurrentDictFile;
            int y, tx;
            // Mode 1 reads the current dictionary file; every other mode uses MemoDict.dictFile.
            if (MemoDict.mode == 1) {
                acurrentDictFile = MemoDict.currentDictFile();
            } else {
                acurrentDictFile = MemoDict.dictFile;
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
                if (MemoDict.progressWidth() > 0) {
                    g.setColor(0xff, 0, 0);
                    g.fillRect(MemoDict.boxX(), MemoDict.boxY(), MemoDict.boxX() + MemoDict.progressWidth() + 1, MemoDict.boxHeight());

                }


                // The text is centred in the bar height: a 24 pixel bar with a 16 pixel font gives
                // y = 4.
                y = (MemoDict.boxHeight() - MemoDict.textFont().getHeight()) / 2;


                memoDict.SRL = 0;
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
                if (MemoDict.currentItem == null) {
                    return;
                }

                title = MemoDict.currentItem.getTitle();

                if (MemoDict.mode == 1 && (MemoDict.currentItem == MemoDict.mainList() || MemoDict.currentItem == MemoDict.docList())) {

                    // An 'M' file is titled "浏览", and other files "词典". The document list with a
                    // selection shows its current title instead.
                    if (acurrentDictFile.fileType == 'M') {
                        title = "浏览";
                    } else {
                        title = "词典";
                        if (MemoDict.currentItem == MemoDict.docList() && MemoDict.hasSelection()) {
                            title = "" + MemoDict.currentTitle();
                        }
                    }

                } else if (MemoDict.mode == 1 && MemoDict.currentItem.entryCount == 13) {
                    if (MemoDict.translating) {
                        title = "正在翻译...";
                    }
                } else if (((MemoDict.mode == 2) || (MemoDict.mode == 3)) && (MemoDict.currentItem == MemoDict.mainList() || MemoDict.currentItem == MemoDict.pageList())) {
                    if (MemoDict.mode != 3 && acurrentDictFile.fileType != 'M') {
                        MemoDict.wordList.getName();
                    }
                    //带上单词列表

                    if (MemoDict.mode == 2) {
                        if (MemoDict.currentItem == MemoDict.pageList()) {
                            int ix = MemoDict.pageList().highlightIndex();
                            // A negative highlight means nothing is highlighted; clamping to 0
                            // keeps entryAt inside the list.
                            if (ix < 0) {
                                ix = 0;
                            }
                            MemoDict.wordList.currentPage = MemoDict.pageList().entryAt(ix);
                        }
                        if (MemoDict.selectedIndex < 0) {
                            pageText = "背单词";
                        } else {


                            // With one word per page and no list, the bar shows the position over
                            // the page count: currentPage 4 with 20 pages gives "5/20".
                            if (MemoDict.wordList.pageSize == 1 && MemoDict.wordList.list == null) {
                                pageText = "" + (MemoDict.wordList.currentPage + 1) + "/" + MemoDict.wordList.pageCount;
                            } else {
                                int pageOfIndex = MemoDict.wordList.pageOf(MemoDict.wordList.currentPage);
                                // One-based position inside the page: currentPage 23 with
                                // pageStart 20 gives 4.
                                int index = MemoDict.wordList.currentPage - MemoDict.wordList.pageStart(pageOfIndex) + 1;

                                WordList wordListTmp = MemoDict.wordList;

                                //无序数据的话，已当前列表的实际大小显示
                                int wordListSize = 0;
                                if (wordListTmp.list == null) {

                                    // Without a list only the last page is short: 53 words at page
                                    // size 10 gives 3 on the last page.
                                    if (pageOfIndex == wordListTmp.pageCount) {
                                        wordListSize = wordListTmp.wordCount % wordListTmp.pageSize;
                                    } else {
                                        wordListSize = wordListTmp.pageSize;
                                    }
                                } else {
                                    // With a list, pages can differ in size, so the size is the
                                    // gap between consecutive page starts: 20 and 30 give 10. The
                                    // last page runs to wordCount.
                                    if (pageOfIndex < wordListTmp.pageCount) {
                                        wordListSize = wordListTmp.pageStart(pageOfIndex + 1) - wordListTmp.pageStart(pageOfIndex);
                                    } else {
                                        wordListSize = wordListTmp.wordCount - wordListTmp.pageStart(pageOfIndex);
                                    }
                                }
                                pageText = "" + MemoDict.wordList.getListName(pageOfIndex) + "  " + index + "/" + wordListSize;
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

                } else if (MemoDict.mode != 7 || (MemoDict.currentItem != MemoDict.playerList() && MemoDict.currentItem != MemoDict.playerList()
                        && MemoDict.currentItem != MemoDict.playerMenu())) {
                    //播放器状态：循环方式、当前时间和总时长
                    if (MemoDict.mode == 7 && MemoDict.playerVisible() && MemoDict.player() != null) {
                        // A loopMode of 3 wins over the A-B markers; otherwise a set end shows
                        // "A-B" and only a set start shows "A-".
                        if (MemoDict.player().loopMode == 3) {
                            title = "a-b";
                        } else if (MemoDict.player().loopEnd > 0L) {
                            title = "A-B";
                        } else if (MemoDict.player().loopStart > 0L) {
                            title = "A-";
                        }
                        String status;
                        if (MemoDict.player().state == 0) {
                            // The remainder of tick % 5 animates one to five dots. Remainder 0
                            // falls to the else branch and gives one dot, so tick 7 shows "..".
                            int dots = MemoDict.player().tick % 5;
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
                            if (MemoDict.playingFile().fileType != 'a' && MemoDict.player().media == null) {
                                durationText = MemoDict.playingFile().durationText;
                            } else {
                                durationText = MemoDict.player().formatDuration();
                                if (MemoDict.playingFile().fileType != 'a') {
                                    MemoDict.playingFile().durationText = MemoDict.player().formatDuration();
                                }
                            }
                            status = title + " " + TimeFormat.format(memoDict.playPosition()) + "/" + durationText;
                        }
                        g.setColor(255, 255, 255);
                        g.drawString(status, tx, y, Graphics.TOP | Graphics.LEFT);
                        // Returning here keeps the title from being drawn a second time by the
                        // centred drawing below.
                        return;
                    }
                    //阅读进度百分比和章节名
                    if (MemoDict.mode == 7 && MemoDict.currentItem == MemoDict.progressList() && MemoDict.isFileLoaded()) {
                        int pos = MemoDict.filePosition();
                        int start = MemoDict.playingFile().startPos();
                        int end = MemoDict.playingFile().endPos();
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
                            if (MemoDict.playingFile().hasChapters) {
                                chapter = MemoDict.playingFile().chapterNames[MemoDict.playingFile().chapterIndex(pos)];
                            } else {
                                chapter = MemoDict.playingFile().name;
                            }
                            MemoDict.drawText(g, chapter, tx, y, MemoDict.screenWidth - percentWidth - tx);
                            return;
                        }
                    }
                }

                g.setColor(255, 255, 255);


                if (MemoDict.mode == 1 && MemoDict.isSpeaking() && MemoDict.currentItem == MemoDict.speakList()) {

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
                        if (MemoDict.mode == 1 && MemoDict.hasSelection() && MemoDict.currentItem == MemoDict.docList()) {
                            x = tx;
                        }
                    }
                    g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
                }


                if (MemoDict.mode == 1 && (!MemoDict.isInputMode())) {
                    if (MemoDict.hasSelection() && MemoDict.currentItem == MemoDict.docList()) {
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
                        && (MemoDict.currentItem == MemoDict.mainList() || MemoDict.currentItem == MemoDict.pageList())) {
                    //词典单词
                    //显示总共单词数
                    DictWordsPage currDictWordsPage = (DictWordsPage) MemoDict.dictWordPages().elementAt(MemoDict.dictWordPageIndex());
                    String s;
                    s = currDictWordsPage.title;
                    String st = "";
                    int swidth = 0;
                    // The page counter appears only when index is above 0. The page list uses the
                    // highlighted entry, and otherwise total is used: 2 over index 5 shows "3/5".
                    if (currDictWordsPage.index > 0) {
                        int pageNum = 0;
                        if (MemoDict.currentItem == MemoDict.pageList()) {

                            pageNum = MemoDict.pageList().entryAt(MemoDict.pageList().highlightIndex());
                        } else {
                            pageNum = currDictWordsPage.total;
                        }
                        st = "" + (pageNum + 1) + "/" + currDictWordsPage.index;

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
        int wordOfPageCount = 0;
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
                if (MemoDict.currentItem != null) {
                    t1 = MemoDict.currentItem.leftText;
                    t2 = MemoDict.currentItem.currentText;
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
                if (MemoDict.debugMode) {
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


            }
        } catch (Exception e) {
            // Failures are logged under "db", and the default font is still restored after.
            MemoDict.logError("db", e);
        }
        //恢复默认字体
        g.setFont(MemoDict.defaultFont);
    }

}
