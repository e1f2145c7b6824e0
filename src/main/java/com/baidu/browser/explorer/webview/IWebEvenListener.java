/*
 * Receiver for everything BdWebView forwards: WebViewClient page events, WebChromeClient progress,
 * title and custom-view events, the found-video script signal, and the file chooser request.
 */
package com.baidu.browser.explorer.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebView;

/**
 * Page events that BdWebView hands on from its WebViewClient and WebChromeClient.
 */
public interface IWebEvenListener {
    
    void onPageStarted(WebView aWebView, String aUrl, Bitmap aIcon);
    
    void onPageFinished(WebView aWebView, String aUrl);
    
    /**
     * true means the listener handled the URL, and the web view will not load it.
     */
    boolean shouldOverrideUrlLoading(WebView aWebView, String aUrl);
    
    boolean shouldOverrideKeyEvent(WebView aWebView, KeyEvent aKeyEvent);
    
    void onProgressChanged(WebView aWebView, int aNewProgress);
    
    void onReceivedTitle(WebView aWebView, String aTitle, String aUrl);
    
    void onReceivedError(WebView aWebView, int aErrorCode, String aDesc, String aFailingUrl);
    
    void onShowCustomView(View aView, CustomViewCallback aCallback);
    
    void onShowCustomView(View aView, int aRequestedOrientation, CustomViewCallback aCallback);
    
    /**
     * BdWebView ignores the result, because WebChromeClient.onHideCustomView returns nothing.
     */
    boolean onHideCustomView();
    
    View getVideoLoadingProgressView();
    
    void onOpenUrl(String aUrl);
    
    /** The page script found a video element. */
    boolean onFoundVedio();
    
    /**
     * aUploadFile must be answered once, with null when nothing is picked. aAcceptType is one MIME
     * type or empty, and aCapture is "*" or empty, as BdWebView builds them.
     */
    void openFileChooser(ValueCallback<Uri> aUploadFile, String aAcceptType, String aCapture);
}
