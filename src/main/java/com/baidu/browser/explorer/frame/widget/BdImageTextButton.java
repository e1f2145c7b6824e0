/*
 * Draws an icon and one line of text, either stacked with the text under the icon or side by side
 * as a centred group. The view is clickable and paints a press background while BdView reports a
 * touch. Setters only store values, and the size comes straight from the measure specs. Apart from
 * that background, nothing is drawn unless there is both an icon and non-empty text.
 */
package com.baidu.browser.explorer.frame.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.baidu.browser.explorer.utils.BdBitmapUtil;
import com.baidu.browser.explorer.utils.BdCanvasUtil;

public class BdImageTextButton extends BdView {
	private static final int UI_TEXT_SIZE = 14;
	private static final int UI_TOP = 3;
	private static final int UI_GAP = 5;
	private static final int UI_TEXT_COLOR = 0x7AFFFFFF;
	private static final int UI_PRESS_COLOR = 0xFFA9A9CB;
	
	/**
	 * A caller-defined value stored and read back through setButtonId and getButtonId. Measuring
	 * and drawing never use it.
	 */
	private int mId;
	private Bitmap mIcon;
	private String mText;
	private int mTextColor = UI_TEXT_COLOR;
	private int mTextPressColor = Color.WHITE;
	private int mPressBg = UI_PRESS_COLOR;
	private float mTextSize;
	private Paint mPaint;
	private boolean mIsLayoutVertical = true; // 图标文字布局

	public BdImageTextButton(Context context) {
		super(context);
		ini();
	}

	public BdImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		ini();
	}

	public BdImageTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ini();
	}

	private void ini() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// 14 sp converted to pixels and truncated: 28 px at a font scale of 2.
		mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, UI_TEXT_SIZE, this.getResources().getDisplayMetrics());
		mPaint.setTextSize(mTextSize);
	}

	/**
	 * 设置文字
	 * 
	 * @param text
	 */
	public void setText(String text) {
		mText = text;
	}

	/**
	 * 设置文字颜色
	 * 
	 * @param textColor
	 */
	public void setTextColor(int textColor) {
		mTextColor = textColor;
	}
	
	public void setTextPressColor(int textColor) {
		mTextPressColor = textColor;
	}
	
	/**
	 * 设置文字大小
	 * 
	 * @param textSize
	 */
	public void setTextSize(float textSize) {
		mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, this.getResources().getDisplayMetrics());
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

	public void setIconRes(int iconResId) {
		if (iconResId != 0) {
			// A decoded copy of its own, since recycleBitmap frees it; id 0 keeps the current icon.
			mIcon = BdBitmapUtil.getBitmap(getContext(), iconResId);
		}
	}

	public void modifyButton(int textId, int iconResId) {
		// getString throws Resources.NotFoundException for an unknown id. A redraw is enough
		// because onMeasure never depends on the text or the icon.
		setText(getResources().getString(textId));
		setIconRes(iconResId);
		
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes each spec's size whatever its mode, so only the parent decides the size.
		setMeasuredDimension(android.view.View.MeasureSpec.getSize(widthMeasureSpec), android.view.View.MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int left = 0;
		int top = 0;
		float density = this.getResources().getDisplayMetrics().density;
		// The press background covers the whole view because left and top are still 0. The same
		// paint then draws the text, so its colour is set again before each drawText.
		if (mIsPressed) {
			mPaint.setColor(mPressBg);
			canvas.drawRect(left, top, getMeasuredWidth() - left, getMeasuredHeight() - top, mPaint);
		}

		if (mIcon != null && !TextUtils.isEmpty(mText)) {
			if (mIsLayoutVertical) {
				// Stacked: the icon sits UI_TOP dp from the top, centred across, and the text
				// baseline is worked out over the band below it. With density 2, width 80, height
				// 100 and a 40 by 40 icon, the icon goes at (20, 6) and the band starts at 46 and
				// is 54 tall.
				top = (int) (UI_TOP * density);
				left = (getMeasuredWidth() - mIcon.getWidth()) / 2;
				canvas.drawBitmap(mIcon, left, top, null);

				left = (int) ((getMeasuredWidth() - mPaint.measureText(mText)) / 2);
				top = top + mIcon.getHeight();
				top = top + (int) (BdCanvasUtil.calcYWhenTextAlignCenter(getMeasuredHeight() - top, mPaint));
				if (mIsPressed) {
					mPaint.setColor(mTextPressColor);
				} else {
					mPaint.setColor(mTextColor);
				}
				canvas.drawText(mText, left, top, mPaint);
			} else {
				// Side by side: icon, gap and text are centred as one group. With width 200,
				// density 2, a 40 px icon and 60 px of text, left is (200-40-10-60)/2 = 45 and the
				// text starts at 45+40+10 = 95.
				left = (int) ((getMeasuredWidth() - mIcon.getWidth() - UI_GAP * density - mPaint.measureText(mText)) / 2);
				top = (getMeasuredHeight()-mIcon.getHeight()) / 2;
				canvas.drawBitmap(mIcon, left, top, null);

				left = (int) (left + mIcon.getWidth() + UI_GAP * density);
				top = (int) (BdCanvasUtil.calcYWhenTextAlignCenter(getMeasuredHeight(), mPaint));
				if (mIsPressed) {
					mPaint.setColor(mTextPressColor);
				} else {
					mPaint.setColor(mTextColor);
				}
				canvas.drawText(mText, left, top, mPaint);
			}
		}

	}

	public boolean isIsLayoutVertical() {
		return mIsLayoutVertical;
	}

	public void setIsLayoutVertical(boolean isLayoutVertical) {
		mIsLayoutVertical = isLayoutVertical;
	}

	public void setPreesBgColor(int color) {
		mPressBg = color;
	}

	public void recycleBitmap() {
		// Clearing the field stops onDraw from drawing the freed bitmap; setIconRes can load
		// another one later.
		if (mIcon != null) {
			BdBitmapUtil.recycleBitmap(mIcon);
			mIcon = null;
		}
	}
}
