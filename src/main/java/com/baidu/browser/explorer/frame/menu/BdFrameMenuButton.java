/*
 * A fixed 58 by 58 dp button view that draws a tinted icon centred in its top band and a centred
 * label below it, and reports the id set through setButtonId. When the base view's pressed flag is
 * set, onDraw first fills the whole view with the press color and uses the press color filter for
 * the icon. The icon bitmap is decoded in setIconRes and freed by recycleBitmap, after which
 * nothing but the press background is drawn.
 */
package com.baidu.browser.explorer.frame.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.baidu.browser.explorer.frame.widget.BdView;
import com.baidu.browser.explorer.utils.BdBitmapUtil;
import com.baidu.browser.explorer.utils.BdCanvasUtil;

public class BdFrameMenuButton extends BdView {
    
    public static final float UI_WIDTH = 58f;
    
    public static final float UI_HEIGHT = 58f;
    
    private static final float UI_TEXT_SIZE = 10.67f;
    
    private static final float UI_TEXT_MARGIN_TOP = 38.67f;
    
    private static final int UI_TEXT_COLOR = 0xFF6a6c76;
    
    private static final int UI_PRESS_COLOR = 0xFFe9eaec;
    
    /**
     * Built from the icon colors declared further down; those are compile-time constants, so their
     * values are available here despite the later declaration.
     */
    private static final ColorMatrixColorFilter UI_NORMAL_COLORFILTER=
            BdCanvasUtil.createColorFilterByColor(BdFrameMenuButton.UI_ICON_NORMAL_COLOR);

    private static final ColorMatrixColorFilter UI_PRESS_COLORFILTER=
            BdCanvasUtil.createColorFilterByColor(BdFrameMenuButton.UI_ICON_PRESS_COLOR);
    
    private int mId;
    
    private Paint mPaint;
    
    private Bitmap mIcon;
    
    private String mText;
    
    /**
     * Pixel size, truncated to a whole number.
     */
    private float mTextSize;
    
    private static final int UI_ICON_NORMAL_COLOR = 0xFF6a6c76;
    
    private static final int UI_ICON_PRESS_COLOR = 0xFF6a6c76;
    
    private void ini() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // 10.67 sp follows the user's font scale as well as density.
        mTextSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, UI_TEXT_SIZE,
                getResources().getDisplayMetrics());
        mPaint.setTextSize(mTextSize);
    }
    
    public BdFrameMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ini();
    }
    
    public BdFrameMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ini();
    }
    
    public BdFrameMenuButton(Context context) {
        super(context);
        ini();
    }
    
    public void setText(String text) {
        mText = text;
    }
    
    /**
     * Takes the size in dp, not sp, so unlike the default set in ini it ignores font scaling.
     */
    public void setTextSize(float textSize) {
        mTextSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize,
                getResources().getDisplayMetrics());
        if (mPaint != null) {
            mPaint.setTextSize(mTextSize);
        }
    }
    
    public void setButtonId(int id) {
        mId = id;
    }
    
    public int getButtonId() {
        return mId;
    }
    
    public void setIconRes(int resId) {
        // A decoded copy of its own, since recycleBitmap frees it.
        mIcon = BdBitmapUtil.getBitmap(getContext(), resId);
    }
    
    /**
     * Clearing the field also makes onDraw skip both icon and label, since they are drawn only
     * together.
     */
    public void recycleBitmap() {
        if (mIcon != null) {
            BdBitmapUtil.recycleBitmap(mIcon);
            mIcon = null;
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Ignores the parent's specs; at density 3 this is round(174.0) = 174 px each way.
        setMeasuredDimension(Math.round(UI_WIDTH * density), Math.round(UI_HEIGHT * density));
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = 0;
        int y = 0;
        // Cleared first so the press background is painted in its plain color.
        mPaint.setColorFilter(null);
        if (mIsPressed) {
            mPaint.setColor(UI_PRESS_COLOR);
            canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);
        }
        // Icon and label are drawn only when both exist; a button lacking either shows nothing
        // except the press background.
        if (mIcon != null && !TextUtils.isEmpty(mText)) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Height of the top band in pixels, e.g. (int) 116.01 = 116 at density 3.
            int marginTop = (int)(UI_TEXT_MARGIN_TOP * metrics.density);
            x = (getMeasuredWidth() - mIcon.getWidth()) / 2;
            // Centres the icon in that band; a 72 px icon in a 174 px wide button at density 3
            // lands at x = 51, y = (116 - 72) / 2 = 22.
            y = (marginTop - mIcon.getHeight()) / 2;
            if (mIsPressed) {
                mPaint.setColorFilter(UI_PRESS_COLORFILTER);
            } else {
                mPaint.setColorFilter(UI_NORMAL_COLORFILTER);
            }
            canvas.drawBitmap(mIcon, x, y, mPaint);
            //draw text.
            int textheight = (int)(mPaint.getFontMetrics().bottom - mPaint.getFontMetrics().top);
            x = (int)((getMeasuredWidth() - mPaint.measureText(mText)) / 2);
            // The label baseline sits below the band, offset by calcYWhenTextAlignCenter for the
            // font's height.
            y = marginTop + (int)BdCanvasUtil.calcYWhenTextAlignCenter(textheight, mPaint);
            // The filter is dropped so the label is drawn in UI_TEXT_COLOR without tinting.
            mPaint.setColorFilter(null);
            mPaint.setColor(UI_TEXT_COLOR);
            canvas.drawText(mText, x, y, mPaint);
        }
    }
}
