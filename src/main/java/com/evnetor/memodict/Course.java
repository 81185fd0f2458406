package com.evnetor.memodict;

import java.util.Vector;

/**
 * The open course: its text file, the current unit and lesson, the play position (ms) and the
 * A-B repeat marks.
 */
final class Course {
    DictFile file;
    String path;
    String audioPath = "";
    boolean hasAudio;
    int format;
    // A picture lesson: its pictures are paged by swiping on the lesson text (table 23).
    boolean hasImages;
    // The time stamps of a timed text (ByteUtil entries, time in microseconds), or null.
    Vector timeline;
    int unit;
    int lesson;
    int position;

    boolean marking;
    int firstMark;
    int secondMark;
    boolean firstMarked;
    boolean secondMarked;
    String firstNote;
    String secondNote;

    Course(String path) {
        this.path = path;
        file = new DictFile(path);
        format = file.format;
        // A type 'a' file is itself the audio, so its own path is played.
        if (file.fileType == 'a') {
            audioPath = path;
        } else if (file.audioPath != null) {
            audioPath = file.audioPath;
        }
        // Format 2 counts as having audio even with no audio path.
        hasAudio = audioPath.length() != 0 || format == 2;
        if (file.timeStamps != null && file.timeStamps.size() > 0)
            timeline = file.timeStamps;
        // A-B marking is on only when the text has time stamps.
        marking = timeline != null;
    }

    /**
     * Moves the play position to the time (ms) and the lesson to the line playing then.
     */
    void seek(int time) {
        position = time;
        if (timeline != null)
            lesson = file.currentIndex = file.findLineByTime((long) time * 1000L);
    }

    void setUnit(int unit) {
        this.unit = unit;
    }

    void setLesson(int lesson) {
        this.lesson = file.currentIndex = lesson;
        // Without a stamp for the lesson, the play position is left unchanged.
        long start = startTime(lesson);
        if (start >= 0L)
            position = (int) (start / 1000L);
    }

    /**
     * The start time (us, as ByteUtil.startOf) of the lesson's line, or -1 when it has no stamp.
     */
    long startTime(int lesson) {
        if (timeline == null)
            return -1L;
        for (int i = 0; i < timeline.size(); i++) {
            ByteUtil stamp = (ByteUtil) timeline.elementAt(i);
            if (stamp.lineIndex == lesson)
                return stamp.time;
        }
        return -1L;
    }

    /**
     * The end time (us) of the lesson holding the line: the next chapter's time where the text
     * has chapters, else the next stamp's time; -1 to the end.
     */
    long endTime(int lesson) {
        if (timeline == null)
            return -1L;
        // Without chapters next is -1, which passes the check below and ends at the stamp after
        // lesson + 1.
        int next = file.chapterCount > 0 ? file.findChapterIndex(lesson) + 1 : -1;
        if (next >= file.chapterCount)
            return -1L;
        // chapterIndexes[next] is the first line of the next chapter.
        int end = next > 0 ? file.chapterIndexes[next] : lesson + 1;
        for (int i = 0; i < timeline.size(); i++) {
            ByteUtil stamp = (ByteUtil) timeline.elementAt(i);
            // Stamps are scanned in order, so this picks the nearest one only when they are sorted
            // by line.
            if (stamp.lineIndex >= end)
                return stamp.time;
        }
        return -1L;
    }
}
