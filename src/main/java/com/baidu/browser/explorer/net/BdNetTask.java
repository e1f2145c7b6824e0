/*
 * Performs one HTTP GET for a BdNet and reports every stage to that BdNet's listener. start only
 * queues the work on BdNetManager's single thread. send opens the connection, accepts only a 200,
 * and streams the body in chunks; its finally block always disconnects and ends with
 * onNetDownloadComplete, whichever path was taken.
 */
package com.baidu.browser.explorer.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * One GET request of a BdNet, run on BdNetManager's thread.
 */
public class BdNetTask {
    /**
     * Used as milliseconds for both connect and read, so a peer that stalls for 30 seconds ends
     * the request as CONNECT_ERROR through the IOException path.
     */
    private static final int TIMEOUT = 30000;
    private static final int BUFFER_SIZE = 4096;

    private final BdNet mNet;
    private final String mUrl;

    BdNetTask(BdNet aNet, String aUrl) {
        mNet = aNet;
        mUrl = aUrl;
    }

    /** Queues the request; it is dropped while BdNetManager is not running. */
    public void start() {
        BdNetManager.getInstance().execute(new Runnable() {
            public void run() {
                send();
            }
        });
    }

    /**
     * Calls, in order: onNetTaskStart, onNetStateChanged(CONNECTING), onNetResponseCode, then for
     * a 200 onNetReceiveHeaders, onNetStateChanged(RECEIVING), onNetReceiveData per chunk and
     * onNetTaskComplete, else onNetDownloadError; onNetDownloadComplete last.
     */
    private void send() {
        BdNetListener listener = mNet.getEventListener();
        listener.onNetTaskStart(mNet, this);
        HttpURLConnection conn = null;
        try {
            listener.onNetStateChanged(mNet, this, BdNet.NetState.CONNECTING, 0);
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int code = conn.getResponseCode();
            listener.onNetResponseCode(mNet, this, code);
            // Any code but 200, even 204 or 206, ends here as RESPONSE_CODE_ERROR carrying the
            // code. Returning still runs the finally block, so disconnect and
            // onNetDownloadComplete still follow.
            if (code != HttpURLConnection.HTTP_OK) {
                listener.onNetDownloadError(mNet, this, BdNet.NetError.RESPONSE_CODE_ERROR, code);
                return;
            }
            listener.onNetReceiveHeaders(mNet, this);
            listener.onNetStateChanged(mNet, this, BdNet.NetState.RECEIVING, conn.getContentLength());
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int offset = 0;
            for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
                // The buffer is reused by the next read, so each chunk is copied to its exact
                // length. offset is the chunk's start in the body: a 5000-byte body read as 4096
                // then 904 bytes gives offsets 0 and 4096.
                listener.onNetReceiveData(mNet, this, Arrays.copyOf(buffer, len), offset);
                offset += len;
            }
            in.close();
            listener.onNetTaskComplete(mNet, this);
        } catch (IOException e) {
            listener.onNetDownloadError(mNet, this, BdNet.NetError.CONNECT_ERROR, 0);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            listener.onNetDownloadComplete(mNet);
        }
    }
}
