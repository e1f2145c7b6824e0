/*
 * Writes a throwable's full stack trace as one error-level log entry under a fixed tag.
 */
package com.baidu.browser.explorer.utils;

import android.util.Log;

/**
 * Log helper of the browser frame.
 */
public final class BdLog {
    private static final String TAG = "explorer";

    private BdLog() {
    }

    public static void printStackTrace(Throwable aThrowable) {
        Log.e(TAG, Log.getStackTraceString(aThrowable));
    }
}
