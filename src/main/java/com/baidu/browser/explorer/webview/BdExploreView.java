/*
 * Wraps one BdWebView under a horizontal progress bar and forwards navigation, lifecycle and
 * listener calls straight to it. The bar is added second, so it draws over the page, and
 * setProgress alone decides whether it is visible.
 */
package com.baidu.browser.explorer.webview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.baidu.browser.explorer.utils.BdScreenUtil;

/**
 * The frame's page area: a BdWebView with a thin loading progress bar along its top edge.
 */
public class BdExploreView extends FrameLayout {
    
    /**
     * Serves both as the bar's maximum and as the value that hides it, matching the 0 to 100 range
     * of WebChromeClient progress.
     */
    private static final int PROGRESS_MAX = 100;
    
    /** Progress bar height in dp. */
    private static final float PROGRESS_HEIGHT = 3f;
    
    private BdWebView mWebView;
    
    private ProgressBar mProgressBar;
    
    public BdExploreView(Context aContext) {
        super(aContext);
        mWebView = new BdWebView(aContext);
        addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        
        // progressBarStyleHorizontal as the third argument gives a bar instead of the default
        // spinner.
        mProgressBar = new ProgressBar(aContext, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(PROGRESS_MAX);
        // Stays hidden until the first setProgress below 100, so an idle view shows no bar.
        mProgressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                BdScreenUtil.dip2Px(aContext, PROGRESS_HEIGHT));
        params.gravity = Gravity.TOP;
        addView(mProgressBar, params);
    }
    
    /** The listener gets the long presses of the web view, which carries the hit test result. */
    @Override
    public void setOnLongClickListener(OnLongClickListener aListener) {
        // super is not called, so the FrameLayout itself never gets the listener. Long presses on
        // the page reach it through the web view, whose hit test result tells what was pressed.
        mWebView.setOnLongClickListener(aListener);
    }
    
    public void setWebEvenListener(IWebEvenListener aListener) {
        mWebView.setWebEvenListener(aListener);
    }
    
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }
    
    /** Shows the bar at aProgress, and hides it once the page is fully loaded. */
    public void setProgress(int aProgress) {
        mProgressBar.setProgress(aProgress);
        // The bar hides at 100 and shows for any lower value, even 0. So 100 followed by a new
        // page's 10 makes it reappear.
        mProgressBar.setVisibility(aProgress < PROGRESS_MAX ? View.VISIBLE : View.GONE);
    }
    
    public void setDownloadListener(DownloadListener aListener) {
        mWebView.setDownloadListener(aListener);
    }
    
    public void loadUrl(String aUrl) {
        mWebView.loadUrl(aUrl);
    }
    
    public void reload() {
        mWebView.reload();
    }
    
    public void stopLoading() {
        mWebView.stopLoading();
    }
    
    public boolean canGoBack() {
        return mWebView.canGoBack();
    }
    
    public void goBack() {
        mWebView.goBack();
    }
    
    public boolean canGoForward() {
        return mWebView.canGoForward();
    }
    
    public void goForward() {
        mWebView.goForward();
    }
    
    public String getUrl() {
        return mWebView.getUrl();
    }
    
    public String getTitle() {
        return mWebView.getTitle();
    }
    
    public void onPause() {
        mWebView.onPause();
    }
    
    public void onResume() {
        mWebView.onResume();
    }
    
    public void clearCache(boolean aIncludeDiskFiles) {
        mWebView.clearCache(aIncludeDiskFiles);
    }
    
    /**
     * Destroys only the web view, which stays a child of this layout, so this view should not be
     * used afterwards.
     */
    public void destroy() {
        mWebView.destroy();
    }
}
