package com.baidu.browser.download.client;

import android.content.Context;

/**
 * this is download client factory.
 * <p>
 * there are possible types to create client:
 * NORMAL
 */
public class BdDLClientFactory {

    public static final String NORMAL = "normal";

    /**
     * These are the aStatus values for cancelAll. The normal client treats any value other than
     * DOWNLOADING as DOWNLOADED.
     */
    public static final int DOWNLOADING = 1;
    public static final int DOWNLOADED = 2;

    public static final String NOVEL = "novel";
    public static final String VIDEO = "video";
    public static final String KERNEL = "kernel";
    public static final String FRAME = "frame";
    public static final String VIDEO_PLUGIN = "vplugin";
    public static final String IMAGE = "image";
    public static final String WENKU = "wenku";
    public static final String HTTP_STYLE = "http";
    public static final String P2P_STYLE = "p2p";
    public static final String M3U8_STYLE = "m3u8";

    private static BdDLNormalClient mNormalClient = null;

    /**
     * returns the shared normal client; the given type is not used.
     */
    public static synchronized BdDLClient createClient(String aType, Context aContext) {

        // Lazily built, process-wide client. aType is ignored, and only the context from the first
        // call is kept; later contexts are dropped.
        if (mNormalClient == null) {
            mNormalClient = new BdDLNormalClient(aContext);
        }
        return mNormalClient;

    }

}
