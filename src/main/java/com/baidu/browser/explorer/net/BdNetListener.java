/*
 * Declares every stage a BdNet task can report. Each callback passes the BdNet and the task, so
 * one listener can serve several nets and tasks. All callbacks share one thread, so a slow one
 * delays the rest.
 */
package com.baidu.browser.explorer.net;

/**
 * Stages of a BdNet's tasks, called on BdNetManager's thread. BdNetTask sends GETs and lets
 * HttpURLConnection follow redirects, so it calls neither onNetRedirect nor the upload callbacks.
 */
public interface BdNetListener {

    void onNetTaskStart(BdNet aNet, BdNetTask aTask);

    /**
     * aParam1 is 0 for CONNECTING, and the body length or -1 for RECEIVING.
     */
    void onNetStateChanged(BdNet aNet, BdNetTask aTask, BdNet.NetState aNetState, int aParam1);

    void onNetReceiveHeaders(BdNet aNet, BdNetTask aTask);

    boolean onNetRedirect(BdNet aNet, BdNetTask aTask, int aRedCount);

    /**
     * aCode is the HTTP status that the server answered with.
     */
    void onNetResponseCode(BdNet aNet, BdNetTask aTask, int aCode);

    /** aData is one chunk of the body, which starts at aOffset of it. */
    void onNetReceiveData(BdNet aNet, BdNetTask aTask, byte[] aData, int aOffset);

    void onNetUploadData(BdNet aNet, BdNetTask aTask, int aLength, int aTotal);

    void onNetUploadComplete(BdNet aNet, BdNetTask aTask);

    /** The whole body has been received. */
    void onNetTaskComplete(BdNet aNet, BdNetTask aTask);

    /**
     * aCode is 0 for CONNECT_ERROR and the HTTP status for RESPONSE_CODE_ERROR.
     */
    void onNetDownloadError(BdNet aNet, BdNetTask aTask, BdNet.NetError aNetError, int aCode);

    /** The task has ended, either way. */
    void onNetDownloadComplete(BdNet aNet);
}
