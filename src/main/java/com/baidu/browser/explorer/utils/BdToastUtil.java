/*
 * Shows a long toast in one call. Like any toast, it needs a thread with a Looper, normally the
 * main thread.
 */
package com.baidu.browser.explorer.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast helpers.
 */
public final class BdToastUtil {

    private BdToastUtil() {
    }

    public static void showLongToast(Context aContext, String aMessage) {
        Toast.makeText(aContext, aMessage, Toast.LENGTH_LONG).show();
    }
}
