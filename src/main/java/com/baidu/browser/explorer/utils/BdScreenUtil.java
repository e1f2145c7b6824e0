/*
 * Converts dp to pixels, rounding to nearest: 3 dp at density 1.5 gives (int)(4.5+0.5) = 5.
 */
package com.baidu.browser.explorer.utils;

import android.content.Context;

/**
 * Screen unit helpers.
 */
public final class BdScreenUtil {

    private BdScreenUtil() {
    }

    public static int dip2Px(Context aContext, float aDip) {
        return (int) (aDip * aContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
