/*
 * Draws a fixed-size badge: an anti-aliased circle filled with RECOMMEND_BACKGROUND and a single
 * character in RECOMMEND_TEXT on top of it. The constructor resolves two dimen resources by name
 * through BdResConstants, builds both paints and computes the text position once, so onDraw only
 * draws with precomputed values.
 */
package com.baidu.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.android.appswitchsdk.utils.BdResConstants;

public class BdRecommendView extends View {

    private Paint mPaintBgImg;
    private Paint mPaintText;
    private int mHeight;
    private int mWidth;
    private float mRadius;
    private float mTextStartX;
    private float mTextStartY;
    private static final String sRecommendText = "荐";

    public BdRecommendView(Context context) {
        this(context, null);
    }

    public BdRecommendView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BdRecommendView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Circle and text sizes come from dimen resources, not from the measured bounds; if a name
        // is missing, the id lookup yields 0 and getDimensionPixelOffset throws.
        int viewSize = getResources()
                .getDimensionPixelOffset(
                        BdResConstants.getResourceDimen(context,
                                BdResConstants.Dimen.list_header_recommend_size));
        mWidth = viewSize;
        mHeight = viewSize;
        // Integer division: a 25-pixel size gives radius 12, so the circle spans 24 pixels.
        mRadius = mWidth / 2;
        float textSize = getResources()
                .getDimensionPixelOffset(
                        BdResConstants.getResourceDimen(
                                context,
                                BdResConstants.Dimen.list_header_recommend_text_size));

        //Initial background paint object
        mPaintBgImg = new Paint();
        mPaintBgImg.setAntiAlias(true);
        mPaintBgImg
                .setColor(BdResConstants.Color.RECOMMEND_BACKGROUND);

        //Initial text paint object
        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setTextSize(textSize);
        mPaintText.setColor(BdResConstants.Color.RECOMMEND_TEXT);

        float textWidth = mPaintText.measureText(sRecommendText);
        // Centres the text horizontally; for example, size 40 and text width 20 start it at x 10.
        mTextStartX = (mWidth - textWidth) / 2;
        FontMetrics fm = mPaintText.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        // drawText treats y as the baseline; with size 40 and an ascent-to-descent height of 20,
        // the baseline lands at 30.
        mTextStartY = (mHeight + textHeight) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(mRadius, mRadius, mRadius, mPaintBgImg);
        canvas.drawText(sRecommendText, mTextStartX, mTextStartY, mPaintText);
    }

}
