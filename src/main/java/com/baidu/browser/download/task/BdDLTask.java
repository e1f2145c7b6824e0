/*
 * Holds the state a download task keeps between transfers: its info, the output file and stream,
 * speed counters, the resumable flag and the retry budget. It declares the start, pause, cancel
 * and stop operations that each kind of task implements. Ordering delegates wholly to BdDLinfo, so
 * two tasks compare equal exactly when their infos do.
 */
package com.baidu.browser.download.task;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A download task: the state that BdDLNormalTask and BdDLM3u8Task share and the operations that
 * BdDLTaskcenter and the running list call. Waiting tasks order by their BdDLinfo.
 */
public abstract class BdDLTask implements Comparable<BdDLTask> {
    /**
     * Retries of a connection failure before the task fails; retry() waits 10 s longer before
     * each one.
     */
    static final int RETRY_TIMES = 12;

    /**
     * Must not be null, because compareTo reads it.
     */
    BdDLinfo mInfo;
    /** Start of this transfer and the bytes received since, for the speed. */
    long mStarttime;
    long mBytesThistime;
    /** Last progress report to the UI. */
    long mLastRefreshTime;
    /** The file being written, opened on the first data. */
    FileOutputStream mOut;
    File mFile;
    /** The URL last reached (after redirects); m3u8 segment URLs resolve against it. */
    String mHostUrl;
    /** Whether the server answered a Range request with 206, so a transfer can resume. */
    boolean mCanContinue;
    /** Retries left. */
    int mRetrytimes;

    BdDLTask(BdDLinfo aInfo) {
        mInfo = aInfo;
        // Starts as the requested URL until a reached URL replaces it.
        mHostUrl = aInfo.mUrl;
        mRetrytimes = RETRY_TIMES;
    }

    /** Starts or continues the transfer. */
    abstract void start();

    /** Marks the task PAUSED and stops the transfer. */
    abstract void pause();

    /** Marks the task CANCEL and stops the transfer. */
    abstract void cancel(boolean aIsdelfile, boolean aIsnotifyUI);

    /** Stops the transfer. */
    abstract void stop();

    /** Restores the retry count. */
    void resetRetry() {
        mRetrytimes = RETRY_TIMES;
    }

    @Override
    public int compareTo(BdDLTask another) {
        // Throws NullPointerException when another, or either task's info, is null.
        return mInfo.compareTo(another.mInfo);
    }
}
