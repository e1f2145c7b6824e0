/*
 * Builds a fixed-height horizontal banner in code: a logo, a column holding a main title and a
 * two-colour subtitle, an OK button and a close icon, all sized in dp scaled by the display
 * density. The view attaches no click listeners itself; callers fetch the two buttons through the
 * getters and add their own handling. onMeasure forces the banner's height, and the nested
 * BdSubTitle draws its text and percent side by side on a Canvas.
 */
package com.baidu.browser.explorer.download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.browser.explorer.frame.widget.BdImageButton;
import com.baidu.browser.explorer.frame.widget.BdTextButton;
import com.baidu.browser.explorer.utils.BdBitmapUtil;
import com.baidu.browser.explorer.utils.BdCanvasUtil;

public class BdDownloadToastView extends LinearLayout {

    private BdTextButton mOkButton;
    private BdImageButton mCloseButton;
    private TextView mMainTitle;
    private BdSubTitle mSubTitle;

    private static final int BG_COLOR = 0xffe9e9e9;// 背景
    private static final float UI_HEIGHT = 46.33F; // 高度
    private static final int PADDING_LEFT = 10; // padding
    private static final int PADDING_RIGHT = 0; // padding

    private static final int PADDING_TOP = 0; // padding
    private static final int PADDING_BOTTOM = 0; // padding

    private static final float LOGO_SIZE = 33.33F; // logo大小
    private static final int CONTENT_MARGIN_LEFT = 10;// 内容区域的距离logo的距离

    private static final float MAIN_TITLE_TEXT_SIZE = 13.33F;// 主标题字号
    private static final float SUB_TITLE_TEXT_SIZE = 11.67F; // 次标题字号

    private static final int MAIN_TITLE_COLOR = 0xff0954a7;// 主标题颜色
    private static final int SUB_TEXT_COLOR = 0xff595f6e;// 次标题文字颜色
    private static final int SUB_PERCENT_COLOR = 0xff0954a7;// 次标题百分比颜色

    private static final float BUTTON_WIDTH = 66.67F; // 按钮宽
    private static final float BUTTON_HEIGHT = 29.33F; // 按钮高
    private static final int BUTTON_MARGIN_LEFT = 6; // 按钮距离左边内容区域的距离
    private static final int BUTTON_BG_COLOR = 0xffdb3429;// 按钮颜色
    private static final int BUTTON_BG_PRESS_COLOR = 0xffb62a21;// 按钮press颜色
    private static final int BUTTON_TEXT_SIZE = 12; // 按钮文字字号
    private static final int BUTTON_TEXT_COLOR = 0xffffffff; // 按钮文字颜色
    private static final float BUTTON_CORNER = 2.67F; // 按钮圆角
    private static final int ICON_MARGIN_LEFT = 10; // icon距离左边距离
    private static final int ICON_MARGIN_RIGHT = 10; // icon距离可边距离

    private static final float ICON_WIDTH = 17.33F; // 关闭icon 宽
    private static final float ICON_HEIGHT = 17.33F; // 关闭icon 高

    public BdDownloadToastView(Context aContext) {
        super(aContext);

        setOrientation(HORIZONTAL);
        setBackgroundColor(BG_COLOR);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Padding values are dp, each multiplied by density and rounded; for example, 10 at
        // density 1.5 gives 15 px.
        setPadding(Math.round(PADDING_LEFT * dm.density), Math.round(PADDING_TOP * dm.density),
                Math.round(PADDING_RIGHT * dm.density), Math.round(PADDING_BOTTOM * dm.density));

        ImageView logo = new ImageView(aContext);
        logo.setBackgroundResource(aContext.getResources().getIdentifier("appswitch_logo_baidu_browser",
                "drawable", aContext.getPackageName()));

        // The logo is a square of LOGO_SIZE dp; for example, 33.33 at density 3.0 rounds to 100
        // px.
        int width = Math.round(LOGO_SIZE * dm.density);
        LinearLayout.LayoutParams logoLayout = new LinearLayout.LayoutParams(width, width);
        logoLayout.gravity = Gravity.CENTER_VERTICAL;
        addView(logo, logoLayout);

        LinearLayout contentView = new LinearLayout(aContext);
        contentView.setOrientation(VERTICAL);
        LinearLayout.LayoutParams contentLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.gravity = Gravity.CENTER_VERTICAL;
        // Weight 1 gives the text column whatever width the logo, button and close icon leave, so
        // a long single-line title is ellipsized at the end.
        contentLayout.weight = 1.0F;
        contentLayout.leftMargin = Math.round(CONTENT_MARGIN_LEFT * dm.density);
        addView(contentView, contentLayout);

        mMainTitle = new TextView(aContext);
        // TextView.setTextSize(float) reads its value as sp, while BdSubTitle.setTextSize converts
        // its value as dp.
        mMainTitle.setTextSize(MAIN_TITLE_TEXT_SIZE);
        mMainTitle.setTextColor(MAIN_TITLE_COLOR);
        mMainTitle.setSingleLine(true);
        mMainTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Passing an int to setText resolves it as a string resource id.
        mMainTitle.setText(getResources().getIdentifier("explorer_toast_main_title", "string",
                aContext.getPackageName()));
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentView.addView(mMainTitle, titleLayout);

        // Text and percent are set separately because they are drawn one after the other in
        // different colours.
        mSubTitle = new BdSubTitle(aContext);
        mSubTitle.setTextSize(SUB_TITLE_TEXT_SIZE);
        mSubTitle.setTextColor(SUB_TEXT_COLOR);
        mSubTitle.setPercentColor(SUB_PERCENT_COLOR);
        mSubTitle.setText(getResources().getString(
                getResources().getIdentifier("explorer_toast_sub_title_text", "string",
                        aContext.getPackageName())));
        mSubTitle
                .setPercent(getResources()
                        .getString(
                                getResources().getIdentifier("explorer_toast_sub_title_percent",
                                        "string", aContext.getPackageName())));

        LinearLayout.LayoutParams subLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentView.addView(mSubTitle, subLayout);

        mOkButton = new BdTextButton(aContext);
        mOkButton.setTextSize(BUTTON_TEXT_SIZE);
        mOkButton.setTextColor(BUTTON_TEXT_COLOR);
        mOkButton.setBgColor(BUTTON_BG_COLOR);
        mOkButton.setPressBgColor(BUTTON_BG_PRESS_COLOR);
        // The corner radius is passed already converted to pixels.
        mOkButton.setCorner(BUTTON_CORNER * dm.density);
        mOkButton.setText(getResources().getString(
                getResources().getIdentifier("explorer_toast_ok", "string",
                        aContext.getPackageName())));

        width = Math.round(BUTTON_WIDTH * dm.density);
        int height = Math.round(BUTTON_HEIGHT * dm.density);
        LinearLayout.LayoutParams okLayout = new LinearLayout.LayoutParams(width, height);
        okLayout.gravity = Gravity.CENTER_VERTICAL;
        okLayout.leftMargin = Math.round(BUTTON_MARGIN_LEFT * dm.density);
        addView(mOkButton, okLayout);

        mCloseButton = new BdImageButton(aContext);
        mCloseButton.setIcon(BdBitmapUtil
                .getBitmap(aContext, aContext.getResources().getIdentifier("explorer_toastview_close",
                        "drawable", aContext.getPackageName())));

        // 关闭icon宽度加上左右两边的间距
        width = Math.round(37.33F * dm.density);
        height = Math.round(ICON_HEIGHT * dm.density);
        LinearLayout.LayoutParams closeLayout = new LinearLayout.LayoutParams(width, height);
        closeLayout.gravity = Gravity.CENTER_VERTICAL;
        addView(mCloseButton, closeLayout);
    }

    public BdTextButton getOkButton() {
        return mOkButton;
    }

    public BdImageButton getCloseButton() {
        return mCloseButton;
    }

    /**
     * The width spec passes through unchanged, but the height is always exactly UI_HEIGHT dp,
     * whatever the parent asks; for example, 46.33 at density 2.0 rounds to 93 px.
     */
    @Override
    protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int height = Math.round(UI_HEIGHT * dm.density);
        height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(aWidthMeasureSpec, height);
    }

    /**
     * Draws mText and then mPercent on one baseline, each in its own colour.
     */
    private static class BdSubTitle extends View {

        private static final int TEXT_COLOR = 0xff595f6e;// 次标题文字颜色
        private static final int PERCENT_COLOR = 0xff0954a7;// 次标题百分比颜色
        /**
         * Default size only; the banner replaces it through setTextSize.
         */
        private static final float TEXT_SIZE = 10.67F;// 字号
        private Paint mPaint;
        private String mText;
        private String mPercent;
        private int mTextColor;
        private int mPercentColor;

        public BdSubTitle(Context aContext) {
            super(aContext);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            mTextColor = TEXT_COLOR;
            mPercentColor = PERCENT_COLOR;
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            // The dp size is converted to pixels for the Paint; for example, 10.67 dp at density
            // 2.0 is 21.34 px.
            mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE,
                    dm));
        }

        /**
         * The setters only store values; the banner calls them all in its constructor, before the
         * view is first drawn.
         */
        protected void setText(String aString) {
            mText = aString;
        }

        protected void setPercent(String aString) {
            mPercent = aString;
        }

        protected void setPercentColor(int aColor) {
            mPercentColor = aColor;
        }

        protected void setTextColor(int aColor) {
            mTextColor = aColor;

        }

        protected void setTextSize(float aSize) {
            if (mPaint != null) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, aSize,
                        dm));
            }

        }

        @Override
        protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
            // Takes the full width the parent offers and a height of one text line, from the
            // font's top metric to its bottom metric. mPaint is set in the constructor, so the
            // height spec is overridden.
            final int width = MeasureSpec.getSize(aWidthMeasureSpec);
            int height = MeasureSpec.getSize(aHeightMeasureSpec);

            if (mPaint != null) {
                height = (int) (mPaint.getFontMetrics().bottom - mPaint.getFontMetrics().top);
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onDraw(Canvas aCanvas) {
            super.onDraw(aCanvas);
            // Nothing is drawn unless both strings are non-empty.
            if (mPaint == null || TextUtils.isEmpty(mText) || TextUtils.isEmpty(mPercent)) {
                return;
            }

            int x = 0;
            // One baseline serves both strings so that they line up.
            int y = (int) BdCanvasUtil.calcYWhenTextAlignCenter(getMeasuredHeight(), mPaint);
            mPaint.setColor(mTextColor);
            aCanvas.drawText(mText, x, y, mPaint);

            // The percent starts where the measured width of the text ends, with no gap added.
            x = (int) (x + mPaint.measureText(mText));
            mPaint.setColor(mPercentColor);
            aCanvas.drawText(mPercent, x, y, mPaint);
        }

    }
}
