/*
 * Draws a line of text on a clickable view over a background chosen by whether BdView reports a
 * press. For each state, onDraw uses the drawable from setBackgroundResource if one is set.
 * Otherwise it draws a rounded rectangle in the state's colour when a corner is set, and failing
 * that fills the canvas with that colour. onMeasure sizes the view to the text width and font
 * height within the parent's specs.
 */
package com.baidu.browser.explorer.frame.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.baidu.browser.explorer.utils.BdCanvasUtil;

public class BdTextButton extends BdView {

	private static final float UI_TEXT_SIZE = 16;
	private static final int UI_TEXT_COLOR_NORMAL = Color.BLACK;
	private static final int UI_TEXT_COLOR_PRESS = Color.WHITE;
	private Drawable mNormalBg;
	private Drawable mPressBg;
	/**
	 * With these defaults an unstyled button shows no background until it is touched, since
	 * transparent drawColor paints nothing.
	 */
	private int mPressBgColor = Color.BLUE;
	private int mBgColor = Color.TRANSPARENT;
	private String mText;
	/**
	 * Kept in sp; the paint holds the pixel size, so 16 sp is 48 px at a font scale of 3.
	 */
	private float mTextSize;
	private int mTextColor = UI_TEXT_COLOR_NORMAL;
	private int mTextPressColor = UI_TEXT_COLOR_PRESS;
	private Paint mPaint;
	/**
	 * Reused by every rounded-rectangle draw so onDraw allocates nothing.
	 */
	private RectF mRect;
	private float mCorner = 0;

	public BdTextButton(Context context) {
		super(context);
		ini();
	}

	public BdTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		ini();
	}

	public BdTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ini();
	}

	private void ini() {
		setWillNotDraw(false);
		mTextSize = UI_TEXT_SIZE;
		float textSizePix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize, this.getResources().getDisplayMetrics());
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(textSizePix);
		mRect = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = this.getMeasuredWidth();
		int height = this.getMeasuredHeight();
		if (mIsPressed) {
			if (mPressBg != null) {
				BdCanvasUtil.drawDrawble(canvas, mPressBg, 0, 0, width, height);
			} else if (mCorner != 0 && mRect != null && mPaint != null) {
				// The rectangle uses the same paint as the text; drawText then receives the
				// state's text colour and the view size.
				mRect.set(0, 0, width, height);
				mPaint.setColor(mPressBgColor);
				canvas.drawRoundRect(mRect, mCorner, mCorner, mPaint);
			} else {
				// Fills the whole canvas clip, not a rounded shape.
				canvas.drawColor(mPressBgColor);
			}

			BdCanvasUtil.drawText(canvas, mPaint, mText, mTextPressColor, width, height);
		} else {
			if (mNormalBg != null) {
				BdCanvasUtil.drawDrawble(canvas, mNormalBg, 0, 0, width, height);
			} else if (mCorner != 0 && mRect != null && mPaint != null) {
				mRect.set(0, 0, width, height);
				mPaint.setColor(mBgColor);
				canvas.drawRoundRect(mRect, mCorner, mCorner, mPaint);
			} else {
				canvas.drawColor(mBgColor);
			}

			BdCanvasUtil.drawText(canvas, mPaint, mText, mTextColor, width, height);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		// Natural size is the text width by the font line height (bottom minus top); an EXACTLY
		// spec replaces it and an AT_MOST spec caps it.
		if (mPaint!=null && !TextUtils.isEmpty(mText)) {
			width = (int) mPaint.measureText(mText);
		}
		
		// Measured even with no text, so an empty button still gets one line's height while its
		// width stays 0.
		if (mPaint != null) {
			height = (int)(mPaint.getFontMetrics().bottom-mPaint.getFontMetrics().top);
		}

		width = resolveSize(width, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	/**
	 * An overload beside View.setBackgroundResource(int): onDraw draws these drawables, and
	 * neither becomes the View background. Id 0 keeps the drawable already held for that state.
	 */
	public void setBackgroundResource(int normalBgId, int pressBgId) {
		if (normalBgId != 0) {
			mNormalBg = this.getResources().getDrawable(normalBgId);
		}
		if (pressBgId != 0) {
			mPressBg = this.getResources().getDrawable(pressBgId);
		}
	}

	/**
	 * 文字大小
	 * 
	 * @param textSize
	 */
	public void setTextSize(float textSize) {
		// The new pixel size is used from the next measure and draw.
		mTextSize = textSize;
		if (mPaint != null) {
			float textSizePix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize, this.getResources().getDisplayMetrics());
			mPaint.setTextSize(textSizePix);
		}
	}

	/**
	 * 显示的文字
	 * 
	 * @param text
	 */
	public void setText(String text) {
		// A layout is requested as well, so the measured width follows the new text.
		mText = text;
		requestLayout();
		invalidate();
	}

	/**
	 * 按下的背景色
	 * 
	 * @param color
	 */
	public void setPressBgColor(int color) {
		// Colour setters only store the value, which shows at the next redraw.
		mPressBgColor = color;
	}
	
	/**
	 * 背景色 当不设置图片背景时并且设置了圆角，或者直接背景颜色 则会绘制到背景上
	 * 
	 * @param color
	 */
	public void setBgColor(int color) {
		mBgColor= color;
	}


	/**
	 * 画笔 当需要对文字绘制有更多配置需求 可以自行设置
	 * 
	 * @return
	 */
	public Paint getPaint() {
		// The one paint for background and text, so changes reach both, though onDraw overwrites
		// its colour each time.
		return mPaint;
	}

	/**
	 * 正常状态下文字颜色
	 * 
	 * @param color
	 */
	public void setTextColor(int color) {
		mTextColor = color;
	}

	/**
	 * 按下状态下文字颜色
	 * 
	 * @param color
	 */
	public void setTextPressColor(int color) {
		this.mTextPressColor = color;
	}

	/**
	 * 背景圆角
	 * 
	 * @param corner
	 */
	public void setCorner(float corner) {
		mCorner = corner;
	}
}
