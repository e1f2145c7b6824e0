/*
 * Holds the single listener shared by every task it creates. obtainTask only builds a BdNetTask
 * bound to this BdNet and the URL, and getEventListener is package-private so only this package
 * reads the listener.
 */
package com.baidu.browser.explorer.net;

/**
 * Entry to the network: the tasks it hands out report each stage to its listener.
 */
public class BdNet {

    /** Stage reported by onNetStateChanged. */
    public enum NetState {
        /** Opening the connection; the parameter is 0. */
        CONNECTING,
        /** Reading the body; the parameter is its length, or -1 when unknown. */
        RECEIVING
    }

    /** Cause reported by onNetDownloadError. */
    public enum NetError {
        /** The connection or the read failed; the code is 0. */
        CONNECT_ERROR,
        /** The server answered with a status other than 200; the code is that status. */
        RESPONSE_CODE_ERROR
    }

    /**
     * Null until setEventListener is called.
     */
    private BdNetListener mListener;

    public void setEventListener(BdNetListener aListener) {
        mListener = aListener;
    }

    BdNetListener getEventListener() {
        return mListener;
    }

    /** A GET of aUrl; nothing is sent until its start. */
    public BdNetTask obtainTask(String aUrl) {
        return new BdNetTask(this, aUrl);
    }
}
