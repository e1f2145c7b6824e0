/*
 * Draws one toolbar button: first a press highlight shaped by its position in the bar, then its
 * icon, centred and tinted. BdToolBar.addButton sets the position. First gets a shape rounded at
 * the bottom-left, Last one rounded at the bottom-right, and any other position a plain rectangle,
 * matching the bar's rounded bottom corners. The icon is tinted with one colour filter when
 * enabled and another when disabled, and recycleBitmap clears the icon so later draws skip it.
 */
package com.baidu.browser.explorer.frame.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;

import com.baidu.browser.explorer.frame.widget.BdView;
import com.baidu.browser.explorer.utils.BdBitmapUtil;
import com.baidu.browser.explorer.utils.BdCanvasUtil;

public class BdToolbarButton extends BdView {

    private BdToolBar.TopBarPostion mPosition;
    private Paint               mPaint;
    private Bitmap              mBitmap;
    private static final int    UI_PRESS_COLOR = 0xffE9EAEC;
    private static final int    UI_NORMAL_COLOR = 0xff6A6C76;
    private static final int    UI_DISABLE_COLOR = 0xffD1D1D3;
    /**
     * Both tint filters are built once and shared by every button.
     */
    private static final ColorMatrixColorFilter UI_NORMAL_COLORFILTER = BdCanvasUtil
    .createColorFilterByColor(UI_NORMAL_COLOR);
    private static final ColorMatrixColorFilter UI_DISABLE_COLORFILTER = BdCanvasUtil
    .createColorFilterByColor(UI_DISABLE_COLOR);

    private float              mCorner = 0.0f;
    private ShapeDrawable mLeftBottomCorner;
    private ShapeDrawable mRightBottomCorner;

    public BdToolbarButton(Context context) {
        super(context);
        ini();
    }

    public BdToolbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ini();
    }

    public BdToolbarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ini();
    }

    private void ini() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Uses the same radius as BdToolBar's corners, so the highlight follows the bar's outline.
        mCorner = BdToolBar.UI_CORNER * getResources().getDisplayMetrics().density;
        float[] outR1 = new float[]{0, 0, 0, 0, 0, 0, mCorner, mCorner};
        float[] outR2 = new float[]{0, 0, 0, 0, mCorner, mCorner, 0, 0};
        mLeftBottomCorner = new ShapeDrawable(new RoundRectShape(outR1, null, null));
        mRightBottomCorner = new ShapeDrawable(new RoundRectShape(outR2, null, null));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Clears the tint left over from the last icon draw, so the highlight rectangle drawn with
        // mPaint keeps its plain colour.
        mPaint.setColorFilter(null);
        if (isEnabled()) {
            // mIsPressed comes from BdView; a disabled button never shows the highlight.
            if (mIsPressed) {
                if (mPosition == BdToolBar.TopBarPostion.First) {
                    if (null != mLeftBottomCorner) {
                        mLeftBottomCorner.setBounds(0, 0, getMeasuredWidth(),
                                getMeasuredHeight());
                        mLeftBottomCorner.getPaint().setColor(UI_PRESS_COLOR);
                        mLeftBottomCorner.draw(canvas);
                    }
                } else if (mPosition == BdToolBar.TopBarPostion.Last) {
                    if (null != mRightBottomCorner) {
                        mRightBottomCorner.setBounds(0, 0, getMeasuredWidth(),
                                getMeasuredHeight());
                        mRightBottomCorner.getPaint().setColor(UI_PRESS_COLOR);
                        mRightBottomCorner.draw(canvas);
                    }
                } else {
                    mPaint.setColor(UI_PRESS_COLOR);
                    canvas.drawRect(0, 0, width, height, mPaint);
                }
            }
        }
        int left = 0;
        int top = 0;

        // A null or recycled icon is skipped and only the highlight is drawn.
        if (null != mBitmap && !mBitmap.isRecycled()) {
            // Centres the icon, for example (100 - 48) / 2 = 26 pixels from the left in a
            // 100-pixel-wide button.
            left = (width - mBitmap.getWidth()) / 2;
            top = (height - mBitmap.getHeight()) / 2;

            if (isEnabled()) {
                mPaint.setColorFilter(UI_NORMAL_COLORFILTER);
            } else {
                mPaint.setColorFilter(UI_DISABLE_COLORFILTER);
            }
            canvas.drawBitmap(mBitmap, left, top, mPaint);
        }
    }

    public void setIconBitmap(Bitmap bitmap) {
        // Does not redraw by itself; BdToolBar.setButtonBitmapById follows it with postInvalidate.
        mBitmap = bitmap;
    }

    public BdToolBar.TopBarPostion getPostion() {
        return mPosition;
    }

    public void setPostion(BdToolBar.TopBarPostion position) {
        this.mPosition = position;
    }

    public void recycleBitmap() {
        // Recycles the icon and clears the field, so onDraw's null check skips it afterwards.
        if (null != mBitmap) {
            BdBitmapUtil.recycleBitmap(mBitmap);
            mBitmap = null;
        }
    }
}
