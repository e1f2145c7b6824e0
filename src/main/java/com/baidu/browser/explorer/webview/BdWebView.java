/*
 * WebView subclass that enables JavaScript and installs two inner clients. Both clients forward
 * page events to one IWebEvenListener when it is set, and otherwise fall back to the default
 * behaviour. Two page-script signals are caught on the way: a console message triggers
 * onFoundVedio, and a prompt records the page URL in mPromptUrl. The Uri[] file-chooser callback
 * is adapted to the listener's single-Uri openFileChooser.
 */
package com.baidu.browser.explorer.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The page view: its WebViewClient and WebChromeClient hand the page events to the listener, and it
 * understands the page scripts of BdExplorerConfig (a console message and a prompt).
 */
public class BdWebView extends WebView {
    
    /** Console message of FIND_VIDEO_JS when the page holds a video. */
    private static final String JSI_FOUND_VIDEO = "Explorer_JSI-isFoundVideo:true";
    
    /** Prompt of CLICK_WISE_VIDEO_JS when a video button is clicked. */
    private static final String JSI_CLICK_WISE_VIDEO = "Explorer_JSI-onClickWiseVideoButton";
    
    /**
     * Null until setWebEvenListener is called. Every callback checks it, so events that arrive
     * earlier get the default client behaviour.
     */
    private IWebEvenListener mListener;
    
    /** URL of the page whose video button was clicked, until the next navigation takes it. */
    private String mPromptUrl;
    
    public BdWebView(Context aContext) {
        super(aContext);
        // Required, because the scripts that send the console and prompt signals cannot run
        // without it.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BdWebViewClient());
        setWebChromeClient(new BdWebChromeClient());
    }
    
    public void setWebEvenListener(IWebEvenListener aListener) {
        mListener = aListener;
    }
    
    public String getPromptUrl() {
        return mPromptUrl;
    }
    
    public void setPromptUrl(String aPromptUrl) {
        mPromptUrl = aPromptUrl;
    }
    
    private class BdWebViewClient extends WebViewClient {
        
        @Override
        public void onPageStarted(WebView aView, String aUrl, Bitmap aFavicon) {
            if (mListener != null) {
                mListener.onPageStarted(aView, aUrl, aFavicon);
            }
        }
        
        @Override
        public void onPageFinished(WebView aView, String aUrl) {
            if (mListener != null) {
                mListener.onPageFinished(aView, aUrl);
            }
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView aView, String aUrl) {
            // With no listener this returns false, so the web view loads the URL itself.
            return mListener != null && mListener.shouldOverrideUrlLoading(aView, aUrl);
        }
        
        @Override
        public boolean shouldOverrideKeyEvent(WebView aView, KeyEvent aEvent) {
            return mListener != null && mListener.shouldOverrideKeyEvent(aView, aEvent);
        }
        
        @Override
        public void onReceivedError(WebView aView, int aErrorCode, String aDesc, String aFailingUrl) {
            if (mListener != null) {
                mListener.onReceivedError(aView, aErrorCode, aDesc, aFailingUrl);
            }
        }
    }
    
    private class BdWebChromeClient extends WebChromeClient {
        
        @Override
        public void onProgressChanged(WebView aView, int aNewProgress) {
            if (mListener != null) {
                mListener.onProgressChanged(aView, aNewProgress);
            }
        }
        
        @Override
        public void onReceivedTitle(WebView aView, String aTitle) {
            if (mListener != null) {
                // Passes the view's current URL along with the title, so the listener can pair
                // them without asking the view.
                mListener.onReceivedTitle(aView, aTitle, aView.getUrl());
            }
        }
        
        @Override
        public void onShowCustomView(View aView, CustomViewCallback aCallback) {
            if (mListener != null) {
                mListener.onShowCustomView(aView, aCallback);
            }
        }
        
        @Override
        public void onShowCustomView(View aView, int aRequestedOrientation, CustomViewCallback aCallback) {
            if (mListener != null) {
                mListener.onShowCustomView(aView, aRequestedOrientation, aCallback);
            }
        }
        
        @Override
        public void onHideCustomView() {
            if (mListener != null) {
                mListener.onHideCustomView();
            }
        }
        
        @Override
        public View getVideoLoadingProgressView() {
            return mListener != null ? mListener.getVideoLoadingProgressView() : null;
        }
        
        @Override
        public boolean onConsoleMessage(ConsoleMessage aMessage) {
            // Matches the whole message exactly. Returning true keeps the signal out of the
            // default console handling, even when no listener is set.
            if (JSI_FOUND_VIDEO.equals(aMessage.message())) {
                if (mListener != null) {
                    mListener.onFoundVedio();
                }
                return true;
            }
            return super.onConsoleMessage(aMessage);
        }
        
        @Override
        public boolean onJsPrompt(WebView aView, String aUrl, String aMessage, String aDefaultValue,
                JsPromptResult aResult) {
            if (JSI_CLICK_WISE_VIDEO.equals(aMessage)) {
                // Only records the page URL; no listener method is called for this signal.
                setPromptUrl(aUrl);
                // Cancelling answers the page's prompt with null, and returning true keeps WebView
                // from showing a dialog.
                aResult.cancel();
                return true;
            }
            return super.onJsPrompt(aView, aUrl, aMessage, aDefaultValue, aResult);
        }
        
        @Override
        public boolean onShowFileChooser(WebView aView, final ValueCallback<Uri[]> aFilePathCallback,
                FileChooserParams aParams) {
            // Returning false without a listener leaves the request to WebView's default handling.
            if (mListener == null) {
                return false;
            }
            String[] acceptTypes = aParams.getAcceptTypes();
            mListener.openFileChooser(new ValueCallback<Uri>() {
                
                @Override
                public void onReceiveValue(Uri aUri) {
                    // Wraps the single picked Uri in a one-element array. A null, meaning nothing
                    // was picked, stays null, which the callback treats as a cancel.
                    aFilePathCallback.onReceiveValue(aUri != null ? new Uri[] { aUri } : null);
                }
            }, (acceptTypes != null && acceptTypes.length > 0) ? acceptTypes[0] : "",
                    aParams.isCaptureEnabled() ? "*" : "");
            // true tells WebView that aFilePathCallback will be answered later, so the listener
            // must call it exactly once, even with null.
            return true;
        }
    }
}
