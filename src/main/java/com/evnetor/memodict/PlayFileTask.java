/*
 * Runnable that opens an audio file at a start time and records the outcome in audio().status. The
 * status becomes -2 when open returns below -1 or throws. Otherwise it becomes 1, setStatus(0)
 * runs, and a positive end time is passed to setEnd. If setEnd throws, the status returns to -2.
 */
package com.evnetor.memodict;

final class PlayFileTask implements Runnable {
    PlayFileTask(MemoDict memoDict, String filename, long starttm, long endtm) {
        owner = memoDict;
        starttime = starttm;
        endtime = endtm;
        this.filename = filename;
    }

    public final void run() {
        try {
            // Any return of -1 or higher counts as opened; for example, -1 proceeds while -2
            // fails.
            if(MemoDict.audio().open(filename, starttime) < -1)
            {
                MemoDict.audio().status = -2;
                return;
            }
        } catch (Exception e) {
            // The failure is printed to standard output before the status is marked.
            System.out.println((new StringBuffer()).append("playFile error:").append(e.toString())
                    .toString());
            MemoDict.audio().status = -2;
            return;
        }
        MemoDict.audio().status = 1;
        MemoDict.setStatus(0);
        // An endtime of 0 or below leaves playback without an end point.
        if (endtime > 0L)
            try {
            	MemoDict.audio().setEnd(endtime);
            } catch (Exception e) {
                System.out.println((new StringBuffer()).append("setEndTime error:")
                        .append(e.toString()).toString());
                MemoDict.audio().status = -2;
            }
    }

    private final MemoDict owner;
    private final long starttime;
    private final long endtime;
    private final String filename;
}
