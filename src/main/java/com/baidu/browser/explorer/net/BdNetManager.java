/*
 * Holds one lazily created singleton that owns a single-thread executor. onInit starts it,
 * BdNetTask.start queues work through execute, and onDestroy stops it, so requests run one at a
 * time in the order they were submitted.
 */
package com.baidu.browser.explorer.net;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the tasks of every BdNet, one after another on one thread, from onInit until onDestroy.
 */
public final class BdNetManager {
    private static BdNetManager sInstance;

    private ExecutorService mExecutor;

    private BdNetManager() {
    }

    public static synchronized BdNetManager getInstance() {
        if (sInstance == null) {
            sInstance = new BdNetManager();
        }
        return sInstance;
    }

    public synchronized void onInit(Context aContext) {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /** Drops the waiting tasks and ends the thread after the running one. */
    public synchronized void onDestroy() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    synchronized void execute(Runnable aTask) {
        // Null before onInit and after onDestroy. The task is then dropped, and none of its
        // listener callbacks ever run.
        if (mExecutor != null) {
            mExecutor.execute(aTask);
        }
    }
}
