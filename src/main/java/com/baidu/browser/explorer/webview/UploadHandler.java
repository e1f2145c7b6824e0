/*
 * Connects one file-chooser request to an activity result. openFileChooser stores the page's
 * callback and starts a content picker from the controller's activity. The host must route the
 * FILE_SELECTED result to onActivityResult, which answers the callback.
 */
package com.baidu.browser.explorer.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.baidu.browser.explorer.frame.BdFrameWindowController;

/**
 * Answers a page's file chooser: starts a picker and hands the picked file back to the page.
 */
public class UploadHandler {
    
    private BdFrameWindowController mController;
    
    private ValueCallback<Uri> mUploadMessage;
    
    /**
     * False from a new request until its result is delivered, so callers can tell whether the
     * pending callback was answered.
     */
    private boolean mHandled;
    
    public UploadHandler(BdFrameWindowController aController) {
        mController = aController;
    }
    
    /** Starts a picker with request code FILE_SELECTED; the result comes to onActivityResult. */
    public void openFileChooser(ValueCallback<Uri> aUploadFile, String aAcceptType, String aCapture) {
        mUploadMessage = aUploadFile;
        mHandled = false;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A null or empty accept type widens the picker to any MIME type.
        intent.setType(TextUtils.isEmpty(aAcceptType) ? "*/*" : aAcceptType);
        mController.getActivity().startActivityForResult(intent, BdFrameWindowController.FILE_SELECTED);
    }
    
    /** Hands the picked Uri, or null when nothing was picked, to the page once. */
    public void onActivityResult(int aResultCode, Intent aData) {
        if (mUploadMessage == null) {
            return;
        }
        // A cancelled picker or missing data still answers with null, so the page's file input is
        // released.
        Uri result = (aResultCode == Activity.RESULT_OK && aData != null) ? aData.getData() : null;
        mUploadMessage.onReceiveValue(result);
        mUploadMessage = null;
        mHandled = true;
    }
    
    public boolean isHandled() {
        return mHandled;
    }
}
