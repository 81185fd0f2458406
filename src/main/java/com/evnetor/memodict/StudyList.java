/*
 * Tracks one study list. A bitmap in data, with a 4-byte header and then one bit per dictionary
 * entry, selects the members, and buildOrder turns it into the order array, per-level counts,
 * total effort and page count. Entry levels live in the low 3 bits of MemoDict.wordFlags; setLevel
 * changes them, sets the mark bit and keeps the counts in step. load with index 99 uses a DictBook
 * instead, whose pages stand in for entries and whose groups set the page bounds. load must run
 * before buildOrder, which reads sortMode, seed and pageSize at call time.
 */
package com.evnetor.memodict;

import java.io.InputStream;
import java.util.Random;

public final class StudyList {
    private byte[] data;
    public short[] order; // order[0..count-1] to index
    public int count;
    public int[] counts = new int[6]; // number by level
    public int[] levelCounts = new int[6]; // number by level over all entries
    public int totalEffort; // twice the sum of levels
    public int pageSize;
    public int pageCount;
    public int pageIndex;
    public byte sortMode;
    public int seed; // seed of random
    DictBook file;

    public StudyList() {
        data = null;
        totalEffort = 0;
        for (int i = 0; i < 6; ++i)
            counts[i] = 0;
        pageSize = 100;
        pageIndex = 0;
        sortMode = 0;
        seed = 0;
    }

    final void load(int index) {
        if (index == 99) {
            file = new DictBook(
                    "file:///root1/MemoDict/小学新标准英语第十册.txt");
            // One bit per page, rounded up, plus the 4-byte header: 20 pages need 4 + 3 = 7 bytes,
            // all left zero.
            data = new byte[4 + ((file.pageCount + 7) >> 3)];
            return;
        }
        if (file != null) {
            file.close();
            file = null;
        }
        // For 1000 entries the bitmap needs 4 + 125 = 129 bytes.
        data = new byte[4 + ((MemoDict.dictionary.entryCount + 7) >> 3)];
        InputStream in = MemoDict.openResource("/raw/g" + index);
        try {
            // Bytes that this single read does not fill stay zero and so mark entries as not in
            // the list.
            in.read(data);
            in.close();
        } catch (Exception exception) {
            MemoDict.logError("rl", exception);
        }
    }

    final String getFileName() {
        // Without a book, the name is the group name whose id matches currentGroup, or an empty
        // string when no id matches.
        if (file == null) {
            for (int i = 0; i < MemoDict.groupIds.length; ++i) {
                if (MemoDict.currentGroup == MemoDict.groupIds[i]) {
                    return MemoDict.groupNames[i];
                }
            }
            return "";
        } else {
            return file.title;
        }
    }

    public final void setLevel(int wordIndex, int level) {
        // Stored levels 6 and 7 count as 5, the same folding that buildOrder uses.
        int prevLevel = MemoDict.wordFlags[wordIndex] & 7;
        if (prevLevel > 5)
            prevLevel = 5;

        if (level > 5)
            level = 5;

        // Example: entry 10 is bit 2 of byte 4 + 1 = 5, with mask 4; both mask branches give 1 <<
        // bitIndex.
        int byteIndex = 4 + (wordIndex >> 3);
        int bitIndex = wordIndex & 7;
        int bitMask = 0;
        if (bitIndex == 0) {
            bitMask = 1;
        } else {
            bitMask = 1 << bitIndex;
        }

        // Counts change only for list members; totalEffort stays twice the sum of member levels,
        // so a move from 2 to 4 adds 4.
        if ((data[byteIndex] & bitMask) != 0) {
            counts[prevLevel]--;
            counts[level]++;
            totalEffort -= prevLevel << 1;
            totalEffort += level << 1;
        }

        if (level == 0 || level == 5) {
            // in mode 3, only the level bits are replaced
            if (MemoDict.mode == 3) {
                MemoDict.wordFlags[wordIndex] =
                        (byte) ((MemoDict.wordFlags[wordIndex] & 0xf8) | level);
            } else {
                // A negative flag byte means bit 7, the mark, is set; clearing it lowers
                // markedCount, which never drops below zero.
                if (MemoDict.wordFlags[wordIndex] < 0) {
                    MemoDict.markedCount--;
                    if (MemoDict.markedCount < 0) {
                        MemoDict.markedCount = 0;
                    }
                }

                // replace the whole entry with the level
                MemoDict.wordFlags[wordIndex] = (byte) level;
            }
            return;
        }

        // new level add bottom 3 bits
        MemoDict.wordFlags[wordIndex] =
                (byte) ((MemoDict.wordFlags[wordIndex] & 0xf8) | level);

        // bits 3-6 become 1 when they are all clear or all set
        if ((MemoDict.wordFlags[wordIndex] & 120) == 0 ||
                (MemoDict.wordFlags[wordIndex] & 120) == 120) {
            // Bit 7 and the level are kept and bits 3-6 are set to 0001: a flag of 0x7A becomes
            // 0x0A.
            MemoDict.wordFlags[wordIndex] =
                    (byte) ((MemoDict.wordFlags[wordIndex] & 135) | 8);
        }

        // flag as marked unless in mode 3
        if (MemoDict.mode != 3 &&
                MemoDict.wordFlags[wordIndex] > 0) {
            // Reached only when the byte was positive, that is unmarked, so no entry is counted
            // twice; setting bit 7 makes the byte negative.
            MemoDict.wordFlags[wordIndex] |= 128; // mark on

            // remember the first marked entry
            if (MemoDict.markedCount == 0) {
                // firstMarked is the entry whose mark raised markedCount from zero.
                MemoDict.firstMarked = wordIndex;
            }
            MemoDict.markedCount++;
        }
    }

    final void buildOrder() {
        // Resetting a zero pageSize keeps the page count division below from dividing by zero.
        if (pageSize == 0) {
            pageSize = 100;
        }
        if (file != null) {
            count = file.pageCount;
        } else {
            // Bytes 2-3 of the header hold the member count, which must equal the number of set
            // bits, since each set bit fills one slot of tempOrder.
            count = DataUtil.readUnsignedShort(data, 2);
        }
        short[] tempOrder = new short[count];

        for (int i = 0; i < 6; ++i) {
            counts[i] = 0;
        }

        totalEffort = 0;

        if (file == null) {
            int subIndex = 0;
            int index = 0;
            int mask = 1;
            byte item;
            // mask walks 1, 2, ..., 128 within a byte, and index moves to the next byte after bit
            // 7, so entry i is tested at bit i & 7 of byte 4 + i / 8.
            for (int i = 0; i < MemoDict.wordFlags.length; ++i) {
                item = data[4 + index];
                if ((item & mask) != 0) {
                    // Levels 5 to 7 all count as 5, and each member adds twice its level to
                    // totalEffort.
                    switch (MemoDict.wordFlags[i] & 7) {
                        case 0:
                            counts[0]++;
                            break;
                        case 1:
                            counts[1]++;
                            totalEffort += 2;
                            break;
                        case 2:
                            counts[2]++;
                            totalEffort += 4;
                            break;
                        case 3:
                            counts[3]++;
                            totalEffort += 6;
                            break;
                        case 4:
                            counts[4]++;
                            totalEffort += 8;
                            break;
                        default:
                            counts[5]++;
                            totalEffort += 10;
                    }

                    if (sortMode == 1) {
                        // Sort mode 1 fills from the end, giving descending entry order.
                        tempOrder[count - subIndex - 1] = (short) i;
                        subIndex++;
                    } else {
                        tempOrder[subIndex++] = (short) i;
                    }
                }

                if (mask == 128) {
                    mask = 1;
                    index++;
                } else {
                    mask <<= 1;
                }
            }
            // Pages round up: 250 members with pageSize 100 give 3 pages.
            pageCount = (count + pageSize - 1) / pageSize;
        } else {
            int subIndex = 0;
            for (int i = 0; i < count; ++i) {
                if (sortMode == 1) {
                    tempOrder[count - subIndex - 1] = (short) i;
                    subIndex++;
                } else {
                    tempOrder[subIndex++] = (short) i;
                }
            }
            // A book's page count comes from its groups, not from pageSize.
            pageCount = file.groupTotal - 1;
        }

        if (sortMode == 2) {
            // random swap
            Random rnd = new Random(seed);
            int index;

            for (int i = 0; i < count; ++i) {
                index = Math.abs(rnd.nextInt() % count);
                // exchange i index
                short savItem = tempOrder[i];
                tempOrder[i] = tempOrder[index];
                tempOrder[index] = savItem;
            }
        } else if (sortMode == 3) {
            Random rnd = new Random(seed);
            int n = pageSize;
            int index;

            // Sort mode 3 shuffles only within each page, so members keep their page; with 250
            // members the last block holds 50.
            for (int k = 0; k < count; k += pageSize) {
                n = pageSize;
                if (k + n > count) n = count - k;

                for (int i = k; i < k + n; ++i) {
                    index = k + Math.abs(rnd.nextInt() % n);
                    // exchange i index
                    short savItem = tempOrder[i];
                    tempOrder[i] = tempOrder[index];
                    tempOrder[index] = savItem;
                }
            }
        }

        // order is replaced only once the new array is complete.
        order = tempOrder;
    }

    /**
     * Counts levels over every dictionary entry, members or not, into levelCounts, with levels 5
     * to 7 all counted as 5.
     */
    final void countLevels() {
        int level = 0;
        for (int i = 0; i < 6; ++i) {
            levelCounts[i] = 0;
        }

        for (int i = 0; i < MemoDict.wordFlags.length; ++i) {
            level = MemoDict.wordFlags[i] & 7;
            switch (level) {
                case 0:
                    levelCounts[0]++;
                    break;
                case 1:
                    levelCounts[1]++;
                    break;
                case 2:
                    levelCounts[2]++;
                    break;
                case 3:
                    levelCounts[3]++;
                    break;
                case 4:
                    levelCounts[4]++;
                    break;
                default:
                    levelCounts[5]++;
                    break;
            }
        }
    }

    final String getListName(int j) {
        if (file == null) {
            return "List " + j;
        } else {
            return file.groupTitles[j];
        }
    }

    /**
     * Returns a 1-based page number: with pageSize 100, positions 0-99 are page 1 and 100 is page
     * 2; the pageSize 1 branch gives the same result as the general formula.
     */
    final int pageOf(int sub) {
        int newPage;

        if (pageSize == 1) {
            return sub + 1;
        }

        newPage = sub / pageSize + 1;
        return newPage;
    }

    final int pageStart(int index) {
        if (file == null) {
            // This reverses pageOf for bitmap lists: page 3 starts at position 200 with pageSize
            // 100.
            return (index - 1) * pageSize;
        } else {
            return file.groupStarts[index];
        }
    }
}
