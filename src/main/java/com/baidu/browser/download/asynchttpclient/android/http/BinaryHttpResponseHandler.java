/*
 * Default callbacks for one AsyncHttpClient request, each doing nothing, so a subclass overrides
 * only the stages it uses. It also holds the read-buffer size that the client asks for when a body
 * starts.
 */
package com.baidu.browser.download.asynchttpclient.android.http;

import org.apache.http.HttpResponse;

/**
 * Receives the stages of one AsyncHttpClient request, all on the request's own thread, in this
 * order: onStart, onRedirect for each redirect followed, onGetResponse, onContinueDownload,
 * onFileLengthRec, onDownload for each buffer read, then exactly one of onSuccess, onFailure
 * and onPaused. Every stage does nothing unless overridden.
 */
public class BinaryHttpResponseHandler {

    /**
     * Read by AsyncHttpClient when each body starts, so a change applies from the next response
     * on. It must be positive for reads to make progress.
     */
    private int mBufSize = 4096;

    /** Sets the most bytes that one onDownload hands over. */
    public void setBufSize(int aBufSize) {
        mBufSize = aBufSize;
    }

    /**
     * Package-private, so only the client in this package reads it.
     */
    int getBufSize() {
        return mBufSize;
    }

    /**
     * Skipped when the request was cancelled before its thread ran.
     */
    public void onStart() {
    }

    /** @param aRedirectUrl the absolute URL that the request goes on to */
    public void onRedirect(String aRedirectUrl) {
    }

    /** The final reply's status line and headers; its status is 200 or 206. */
    public void onGetResponse(HttpResponse aResponse) {
    }

    /** @param aIsSupport 1 when the reply is 206 (the range was honoured), else 0 */
    public void onContinueDownload(int aIsSupport) {
    }

    /**
     * The whole file's length: Content-Length for 200, the total of Content-Range for 206.
     * Not called when the reply gives no length.
     */
    public void onFileLengthRec(long aFileLength) {
    }

    /**
     * @param aData   a buffer holding aLength new bytes from its start
     * @param aFilepos the position of those bytes in the whole file
     */
    public void onDownload(byte[] aData, int aLength, long aFilepos) {
    }

    /** The body was read to its end; aBinaryData is empty, the bytes went to onDownload. */
    public void onSuccess(byte[] aBinaryData) {
    }

    /**
     * The request failed: the exception that stopped it, or an HttpResponseException for a
     * status other than 200, 206 and a followed redirect.
     */
    public void onFailure(Throwable aError) {
    }

    /** The request was stopped by cancelRequests; aStatusCode is the reply's status or 0. */
    public void onPaused(int aStatusCode) {
    }
}
