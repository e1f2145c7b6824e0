/*
 * Sends the SDK's debug, info and error messages to the Android log under one shared tag; the
 * class only has static members and cannot be instantiated.
 */
package com.baidu.android.appswitchsdk.utils;

import android.util.Log;

/**
 * Log helper of the app-switch SDK.
 */
public final class BdLog {
    private static final String TAG = "appswitchsdk";

    /** When true, the SDK asks the test configuration server. */
    public static boolean sDebug = false;

    private BdLog() {
    }

    public static void d(String aMsg) {
        Log.d(TAG, aMsg);
    }

    public static void i(String aMsg) {
        Log.i(TAG, aMsg);
    }

    public static void e(String aMsg) {
        Log.e(TAG, aMsg);
    }
}
