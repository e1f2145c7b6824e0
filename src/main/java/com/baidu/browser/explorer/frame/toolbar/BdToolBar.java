/*
 * Draws a fixed-height bar of up to four icon buttons, each placed in one of four equal slots
 * chosen by its TopBarPostion rather than by its order among the children. ini precomputes the
 * density-scaled height, the divider paint and two shapes rounded only at one bottom corner each.
 * onDraw paints those shapes over the left and right halves, then draws a divider along the top
 * edge. addButton creates buttons that getButtonById and setButtonBitmapById later find by view
 * id, and release recycles the cached refresh and stop icons together with each button's bitmap.
 */
package com.baidu.browser.explorer.frame.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.browser.explorer.utils.BdBitmapUtil;

public class BdToolBar extends ViewGroup {

    /**
     * The ordinal picks the slot, from 0 for First to 3 for Last.
     */
    public static enum TopBarPostion {
        First, Second, Third, Last
    }

    /**
     * Equals the number of TopBarPostion values; the width is split into this many slots.
     */
    private static final int   MAX_CHILD_NUM       = 4;
    /**
     * Used as view ids by addButton; ID_REFRESH also makes the button use the cached refresh
     * bitmap.
     */
    public static final int    ID_BACK             = 0;
    public static final int    ID_GO               = 1;
    public static final int    ID_HOME             = 2;
    public static final int    ID_REFRESH          = 3;
    public static final int    ID_MENU             = 4;
    /**
     * In dp; ini rounds height times density to whole pixels.
     */
    public static final float  TOPBAR_HEIGHT       = 43.33f;
    public static final int    TOPBAR_BUTTON_HEIGHT = 30;
    public static final int    UI_BG_COLOR          = 0xfff5f7f9;
    private static final int   UI_DIVIDER_COLOR   = 0xffCDD2D8;
    private static final float UI_DIVIDER_HEIGHT  = 0.67f;
    protected static final float UI_CORNER = 5f;

    /**
     * Pixel height set by ini and used by onMeasure whatever the height spec says.
     */
    private int                mHeight             = 0;
    private Paint              mPaint;
    private Bitmap             mStopIconBitmap;
    private Bitmap             mRefreshIconBitmap;
    private float mCorner = 0.0f;
    private ShapeDrawable mLeftBottomCorner;
    private ShapeDrawable mRightBottomCorner;

    public BdToolBar(Context context) {
        super(context);
        ini();
    }

    public BdToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ini();
    }

    public BdToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ini();
    }

    private void ini() {
        setBackgroundColor(Color.TRANSPARENT);
        float density = getResources().getDisplayMetrics().density;
        // At density 2 this gives round(86.66) = 87 pixels of height, a 1-pixel divider stroke and
        // a 10-pixel corner radius.
        mHeight = Math.round(density * TOPBAR_HEIGHT);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(UI_DIVIDER_COLOR);
        int strokeWidth = Math.round(density * UI_DIVIDER_HEIGHT);
        mPaint.setStrokeWidth(strokeWidth);
        mCorner = UI_CORNER * getResources().getDisplayMetrics().density;
        // RoundRectShape takes x,y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so outR1 rounds only the bottom-left corner and outR2 only the
        // bottom-right.
        float[] outR1 = new float[]{0, 0, 0, 0, 0, 0, mCorner, mCorner};
        float[] outR2 = new float[]{0, 0, 0, 0, mCorner, mCorner, 0, 0};
        mLeftBottomCorner = new ShapeDrawable(new RoundRectShape(outR1, null, null));
        mRightBottomCorner = new ShapeDrawable(new RoundRectShape(outR2, null, null));

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {

        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        final int count = getChildCount();
        if (count == 0) {
            return;
        }

        final int width = w / MAX_CHILD_NUM;
        BdToolbarButton child = null;
        TopBarPostion position = null;
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v instanceof BdToolbarButton) {
                child = (BdToolbarButton) v;
                position = child.getPostion();
                // With a 1080-pixel bar each slot is 270 wide; a Third button measuring the full
                // slot gets left = 2 * 270 + 0 = 540.
                left = position.ordinal() * width + (width - v.getMeasuredWidth()) / 2;
                top = (h - v.getMeasuredHeight()) / 2;
                v.layout(left, top, (left + v.getMeasuredWidth()), (top + v.getMeasuredHeight()));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // The bar's own height is always mHeight, while its children below still receive the
        // original height spec.
        setMeasuredDimension(width, mHeight);

        int childWidthMeasureSpec = widthMeasureSpec;
        final int count = getChildCount();
        if (count > 0) {
            // Children get an exact width of width / MAX_CHILD_NUM, the slot that onLayout gives
            // them.
            childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width / MAX_CHILD_NUM,
                    MeasureSpec.EXACTLY);
        }

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.measure(childWidthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The two half-width shapes together fill the transparent background in UI_BG_COLOR, with
        // both bottom corners rounded.
        if (null != mLeftBottomCorner) {
            mLeftBottomCorner.setBounds(0, 0, (getMeasuredWidth() / 2),
                    getMeasuredHeight());
            mLeftBottomCorner.getPaint().setColor(UI_BG_COLOR);
            mLeftBottomCorner.draw(canvas);
        }
        if (null != mRightBottomCorner) {
            mRightBottomCorner.setBounds(getMeasuredWidth() / 2, 0, getMeasuredWidth(),
                    getMeasuredHeight());
            mRightBottomCorner.getPaint().setColor(UI_BG_COLOR);
            mRightBottomCorner.draw(canvas);
        }
        if (null != mPaint) {
            // A divider line across the top edge of the bar.
            canvas.drawLine(0, 0, getMeasuredWidth(), 0, mPaint);
        }

    }

    public void addButton(TopBarPostion position, int id, int resId,
            OnClickListener l) {
        BdToolbarButton button = new BdToolbarButton(getContext());
        button.setPostion(position);
        button.setId(id);
        // The refresh button shares the cached bitmap, which getRefreshIconBitmap reuses until it
        // is recycled.
        if (id == ID_REFRESH) {
            button.setIconBitmap(getRefreshIconBitmap(resId));
        } else {
            button.setIconBitmap(BdBitmapUtil.getBitmap(getContext(), resId));
        }
        button.setOnClickListener(l);
        addView(button);
    }

    /**
     * Returns the first button with this view id, or null if none matches.
     */
    public BdToolbarButton getButtonById(int id) {
        final int count = getChildCount();
        BdToolbarButton button = null;
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v instanceof BdToolbarButton) {
                if (v.getId() == id) {
                    button = (BdToolbarButton) v;
                    break;
                }
            }
        }
        return button;
    }

    public void setButtonBitmapById(int id, Bitmap bitmap) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v instanceof BdToolbarButton) {
                if (v.getId() == id) {
                    BdToolbarButton button = (BdToolbarButton) v;
                    button.setIconBitmap(bitmap);
                    // setIconBitmap does not redraw, so postInvalidate is needed; it can also be
                    // called from a non-UI thread.
                    button.postInvalidate();
                    break;
                }
            }
        }
    }

    public void release() {
        int count = getChildCount();
        BdToolbarButton child = null;
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (null != v && v instanceof BdToolbarButton) {
                child = (BdToolbarButton) v;
                child.recycleBitmap();
            }
        }
        // 停止图标
        if (null != mStopIconBitmap) {
            BdBitmapUtil.recycleBitmap(mStopIconBitmap);
            mStopIconBitmap = null;
        }

        if (null != mRefreshIconBitmap) {
            BdBitmapUtil.recycleBitmap(mRefreshIconBitmap);
            mRefreshIconBitmap = null;
        }
        removeAllViews();
    }

    public Bitmap getRefreshIconBitmap(int resId) {
        // Loads the icon when it is missing or has been recycled, for example after release.
        if (null == mRefreshIconBitmap || mRefreshIconBitmap.isRecycled()) {
            mRefreshIconBitmap = BdBitmapUtil.getBitmap(getContext(), resId);
        }
        return mRefreshIconBitmap;
    }

    public Bitmap getStopIconBitmap(int resId) {
        if (null == mStopIconBitmap || mStopIconBitmap.isRecycled()) {
            mStopIconBitmap = BdBitmapUtil.getBitmap(getContext(), resId);
        }
        return mStopIconBitmap;
    }
}
