/*
 * Tracks a pressed flag from touch events and redraws on every change, so subclasses can paint a
 * pressed state.
 */
package com.baidu.browser.explorer.frame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BdView extends View {
	protected boolean mIsPressed;

	public BdView(Context context) {
		super(context);
		setWillNotDraw(false);
		setClickable(true);
	}

	public BdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
	}

	public BdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		setClickable(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down sets the flag, up and cancel clear it, and moves leave it as it is. The event then
		// goes to View, which handles clicks because the view is clickable.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsPressed = true;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			mIsPressed = false;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			mIsPressed = false;
			invalidate();
			break;
		default:
			break;
		}

		return super.onTouchEvent(event);
	}

	protected void release() {
	}
}
