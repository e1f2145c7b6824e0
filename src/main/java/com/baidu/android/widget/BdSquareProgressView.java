/*
 * Shows download progress as a square overlay the size of an app icon. The outer ViewGroup creates
 * one BdSquareView, lays it out at the origin with a fixed size and forwards progress and colour
 * calls to it; after release every forwarder does nothing and getProgress returns 0. On each frame
 * the inner view paints its background colour, draws a translucent rounded rectangle into an
 * offscreen mask, clears the top part of that mask in proportion to progress, draws the mask, and
 * then centres a percentage label over it.
 */
package com.baidu.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class BdSquareProgressView extends ViewGroup {

    private BdSquareView mSquareView;
    private int mHeight;
    private int mWidth;

    public BdSquareProgressView(Context context) {
        this(context, null);
    }

    public BdSquareProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BdSquareProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Uses the platform app icon size, so the overlay matches a launcher icon whatever bounds
        // the layout gives it.
        int viewSize = getResources().getDimensionPixelOffset(android.R.dimen.app_icon_size);
        mWidth = viewSize;
        mHeight = viewSize;
        mSquareView = new BdSquareView(context, mWidth, mHeight, OrientationStyle.TOP);
        addView(mSquareView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mSquareView != null) {
            // The child always goes at the origin with the fixed icon size; the bounds passed in
            // are ignored.
            mSquareView.layout(0, 0, mWidth, mHeight);
        }
    }

    public void setProgress(int progress) {
        if (mSquareView != null) {
            mSquareView.setProgress(progress);
            // The child's setProgress only stores the value, so invalidate is needed here to
            // redraw the new percentage.
            mSquareView.invalidate();
        }
    }

    public int getProgress() {
        if (mSquareView != null) {
            return  mSquareView.getProgress();
        }
        return 0;
    }

    public void setMaxProgress(int maxprogress) {
        if (mSquareView != null) {
            mSquareView.setMaxProgress(maxprogress);
        }
    }

    /**
     * Drops the child after its mask bitmap is recycled, so that it is not drawn again.
     */
    public void release() {
        if (mSquareView != null) {
            mSquareView.release();
            removeView(mSquareView);
            mSquareView = null;
        }
    }

    public void setProgressColor(int color) {
        if (mSquareView != null) {
            mSquareView.setSquareProgressColor(color);
        }
    }

    public void setCircleBackgroundColor(int color) {
        if (mSquareView != null) {
            mSquareView.setSquareBackgroundColor(color);
        }
    }

    /**
     * Draws the overlay itself; its size is fixed at construction, and the mask bitmap is
     * allocated once at that size.
     */
    public static class BdSquareView extends View {

        private Paint mPaintBgImg;
        private Paint mPaintProgressImg;
        private Paint mPaintProgressText;
        private int mHeight;
        private int mWidth;
        private static final String TEXT_PERCENT = "%";
        private static final int MAX_PROGRESS = 100;
        private static final int APP_ICON_ROUND_PIXEL = 8;
        private float mTextStartY;
        private int mProgress;
        private int mBackGroundColor;
        private RectF mBackgroundRect;
        private float mAppIconRoundPixel;
        private OrientationStyle mOrientationStyle;
       
        public BdSquareView(Context context, int width, int height, OrientationStyle orientationStyle) {
            super(context);
            mWidth = width;
            mHeight = height;
            mOrientationStyle = orientationStyle;
            mBackGroundColor = Color.TRANSPARENT;

            mPaintBgImg = new Paint();
            mPaintBgImg.setAntiAlias(true);
            mPaintBgImg.setStyle(Style.FILL);
            // Same value as BdResConstants.Color.ICON_DOWNLOAD_PROGRESS.
            mPaintBgImg.setColor(Color.parseColor("#9956a6f8"));

            mPaintProgressImg = new Paint();
            mPaintProgressImg.setAntiAlias(true);
            mPaintProgressImg.setStyle(Style.FILL);
            mPaintProgressImg.setColor(Color.BLACK);
            // DST_OUT removes the destination wherever this paint draws, using only the paint's
            // alpha, so the black never shows; it only clears the mask.
            mPaintProgressImg.setXfermode(new PorterDuffXfermode(
                    Mode.DST_OUT));

            mPaintProgressText = new Paint();
            mPaintProgressText.setAntiAlias(true);
            // Text size is in raw pixels and is not scaled by density, unlike the corner radius.
            mPaintProgressText.setTextSize(21);
            mPaintProgressText.setColor(Color.WHITE);
            mPaintProgressText.setShadowLayer(10.0f, 3.0f, 3.0f, 0xFF2F7DCE);

            FontMetrics fm = mPaintProgressText.getFontMetrics();
            float textHeight = fm.descent - fm.ascent;
            // Computed once from the constructor's height and used as the drawText baseline.
            mTextStartY = (mHeight + textHeight) / 2;

            mBackgroundRect = new RectF(0, 0, mWidth, mHeight);
            // Corner radius in pixels: 16 at density 2.0.
            mAppIconRoundPixel = APP_ICON_ROUND_PIXEL * getResources().getDisplayMetrics().density;
            mMaskBitmap = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888);
            mMaskCanvas = new Canvas(mMaskBitmap);
        }


        public void setSquareBackgroundColor(int color) {
            mBackGroundColor = color;
        }

        public void setSquareProgressColor(int color) {

        }

        /**
         * After this the mask is null and onDraw would fail on it, so the view must not be drawn
         * again.
         */
        public void release() {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }

        public void setMaxProgress(int maxprogress) {
        }

        public int getProgress() {
            return mProgress;
        }

        public void setProgress(int progress) {
            mProgress = progress;
        }

        /**
         * Offscreen layer reused every frame. The DST_OUT rectangle is drawn here, not on the
         * view's canvas, so that it clears only the mask and leaves the background colour beneath
         * untouched.
         */
        Bitmap mMaskBitmap;
        Canvas mMaskCanvas;

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(mBackGroundColor);

            int left, top, right, bottom;
            left = top = right = bottom = 0;
            // Every orientation constant reaches the same branch, which grows the cleared band
            // downward from the top.
            switch (mOrientationStyle) {
            case TOP:
            default:
                left = 0;
                top = 0;
                right = mWidth;
                // Multiplying before dividing keeps precision: height 48 at 25 percent gives 1200
                // / 100 = 12. Progress is not clamped, but values above 100 clear the whole mask
                // because drawing is clipped to the bitmap.
                bottom = mHeight * mProgress / MAX_PROGRESS;
                break;
            }

            // Clearing first matters because the bitmap is reused; drawing the translucent
            // rectangle over the previous frame's pixels would stack alpha and darken the overlay
            // each frame.
            mMaskBitmap.eraseColor(Color.TRANSPARENT);
            mMaskCanvas.drawRoundRect(mBackgroundRect, mAppIconRoundPixel, mAppIconRoundPixel, mPaintBgImg);
            // cut the progress part out of the rounded background
            mMaskCanvas.drawRect(left, top, right, bottom, mPaintProgressImg);

            canvas.drawBitmap(mMaskBitmap,0,0,null);

            drawProgress(canvas);
        }

        /**
         * The label is the raw progress value plus a percent sign, centred horizontally; for
         * example, width 48 and text width 30 start it at x 9.
         */
        private void drawProgress(Canvas canvas) {
            StringBuilder textBuilder = new StringBuilder();
            textBuilder.append(mProgress).append(TEXT_PERCENT);

            float textWidth = mPaintProgressText
                    .measureText(textBuilder.toString());
            textWidth = (mWidth - textWidth) / 2;

            canvas.drawText(textBuilder.toString(), textWidth,
                    mTextStartY,
                    mPaintProgressText);
        }

    }

    public enum OrientationStyle {
        LFET, TOP, RIGHT, BOTTOM
    }

}
