/*
 * Black FrameLayout that consumes touches; a page's custom full-screen view is placed in it, so
 * the screen behind stays hidden and receives no input.
 */
package com.baidu.browser.explorer.webview;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Black full-screen layer that holds a page's full-screen (video) view over the window.
 */
public class BdFullscreenHolder extends FrameLayout {
    
    public BdFullscreenHolder(Activity aActivity) {
        super(aActivity);
        setBackgroundColor(Color.BLACK);
    }
    
    /** Keeps touches from reaching the window below. */
    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {
        // Returning true consumes every touch that the child view does not.
        return true;
    }
}
