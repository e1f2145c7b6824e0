/*
 * Static geometry and paint helpers for centring views and text and for tinting drawables.
 * drawText relies on calcYWhenTextAlignCenter for its vertical placement.
 */
package com.baidu.browser.explorer.utils;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Drawing and layout helpers of the frame's views.
 */
public final class BdCanvasUtil {

    private BdCanvasUtil() {
    }

    /** Left edge that centres the view's measured width in aWidth. */
    public static int getAlignCenterLeft(int aWidth, View aView) {
        // Integer division truncates: width 101 with a 50-wide view gives 25. A view wider than
        // aWidth gives a negative left.
        return (aWidth - aView.getMeasuredWidth()) / 2;
    }

    /** Baseline that centres the paint's text vertically in aHeight. */
    public static float calcYWhenTextAlignCenter(int aHeight, Paint aPaint) {
        Paint.FontMetrics fm = aPaint.getFontMetrics();
        // top is negative and bottom positive, so this puts the middle of the text box at
        // aHeight/2. For height 40, top -20 and bottom 6, it gives (40-6+20)/2 = 27.
        return (aHeight - fm.bottom - fm.top) / 2;
    }

    /** A filter that paints every pixel in aColor, keeping its alpha. */
    public static ColorMatrixColorFilter createColorFilterByColor(int aColor) {
        // Each colour row ignores the source channels and adds a constant from 0 to 255 taken from
        // aColor. The alpha row copies the source alpha, so aColor's own alpha bits are ignored.
        float[] matrix = {
                0, 0, 0, 0, (aColor >> 16) & 0xff,
                0, 0, 0, 0, (aColor >> 8) & 0xff,
                0, 0, 0, 0, aColor & 0xff,
                0, 0, 0, 1, 0,
        };
        return new ColorMatrixColorFilter(new ColorMatrix(matrix));
    }

    public static void drawDrawble(Canvas aCanvas, Drawable aDrawable, int aLeft, int aTop, int aRight,
            int aBottom) {
        aDrawable.setBounds(aLeft, aTop, aRight, aBottom);
        aDrawable.draw(aCanvas);
    }

    /** Draws aText centred in a box of aWidth by aHeight. */
    public static void drawText(Canvas aCanvas, Paint aPaint, String aText, int aColor, int aWidth,
            int aHeight) {
        if (aText == null) {
            return;
        }
        aPaint.setColor(aColor);
        float x = (aWidth - aPaint.measureText(aText)) / 2;
        aCanvas.drawText(aText, x, calcYWhenTextAlignCenter(aHeight, aPaint), aPaint);
    }
}
