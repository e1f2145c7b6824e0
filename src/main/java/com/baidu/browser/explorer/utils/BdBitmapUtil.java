/*
 * Decodes bitmaps from resources and recycles them, tolerating null and already recycled bitmaps.
 */
package com.baidu.browser.explorer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers.
 */
public final class BdBitmapUtil {

    private BdBitmapUtil() {
    }

    public static Bitmap getBitmap(Context aContext, int aResId) {
        return BitmapFactory.decodeResource(aContext.getResources(), aResId);
    }

    public static void recycleBitmap(Bitmap aBitmap) {
        // The check lets callers release a bitmap more than once, or one that never loaded.
        if (aBitmap != null && !aBitmap.isRecycled()) {
            aBitmap.recycle();
        }
    }
}
