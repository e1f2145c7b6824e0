/*
 * Draws a bitmap icon in the centre of a clickable view. While BdView reports a press, it fills
 * the view with a light background and tints the icon through a colour filter. onMeasure sizes the
 * view from the icon, onDraw centres the icon in whatever size results, and both skip a null or
 * recycled bitmap.
 */
package com.baidu.browser.explorer.frame.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.baidu.browser.explorer.utils.BdCanvasUtil;

public class BdImageButton extends BdView {
	private static final int UI_PRESS_BG_COLOR = 0xFFE9EAEC;
	private static final int UI_ICON_PRESS_COLOR = 0xFF6A6C76;
	/**
	 * Static, so it is built once from UI_ICON_PRESS_COLOR and every instance shares it.
	 */
	private static final ColorMatrixColorFilter UI_PRESS_COLORFILTER = BdCanvasUtil.createColorFilterByColor(UI_ICON_PRESS_COLOR);
	private Bitmap mIcon;
	private Paint mPaint;

	public BdImageButton(Context context) {
		super(context);
		ini();
	}

	public BdImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		ini();

	}

	public BdImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ini();
	}

	private void ini() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		setClickable(true);
	}

	public Bitmap getIcon() {
		return mIcon;
	}

	public void setIcon(Bitmap icon) {
		mIcon = icon;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size starts as the icon's, or 0 by 0 without one, and an EXACTLY spec can only
		// enlarge it: a 48 px icon with an exact 100 gives 100, with an exact 30 it gives 48.
		int width = 0;
		int height = 0;
		if (mIcon != null && !mIcon.isRecycled()) {
			width = mIcon.getWidth();
			height = mIcon.getHeight();
		}
		if (android.view.View.MeasureSpec.getMode(widthMeasureSpec) == android.view.View.MeasureSpec.EXACTLY) {
			width = Math.max(width, android.view.View.MeasureSpec.getSize(widthMeasureSpec));
		}
		if (android.view.View.MeasureSpec.getMode(heightMeasureSpec) == android.view.View.MeasureSpec.EXACTLY) {
			height = Math.max(height, android.view.View.MeasureSpec.getSize(heightMeasureSpec));
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mIcon != null && !mIcon.isRecycled()) {
			int left = (getMeasuredWidth() - mIcon.getWidth()) / 2;
			int top = (getMeasuredHeight() - mIcon.getHeight()) / 2;
			// The paint is shared between states, so a filter left from a pressed draw is cleared
			// first. With width 100 and icon 48, left is (100-48)/2 = 26.
			mPaint.setColorFilter(null);
			if (mIsPressed) {
				mPaint.setColor(UI_PRESS_BG_COLOR);
				canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);
				mPaint.setColorFilter(UI_PRESS_COLORFILTER);
			}
			canvas.drawBitmap(mIcon, left, top, mPaint);
		}
	}
}
