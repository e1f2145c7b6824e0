/*
 * Sends one update request and collects its reply. startNet creates a fresh BdNet whose listener
 * appends every received chunk to a local buffer; on completion it decodes the whole buffer as
 * UTF-8 and passes the text to the IUpdateListener. Either failure that BdNetTask reports becomes
 * onUpdateFail. BdUpdateItem is a plain getter and setter holder for the values of one update.
 */
package com.baidu.browser.explorer.net;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Asks the update server for the sys_sdk_api items newer than a fingerprint.
 */
public class BdUpdateWorker {
    private static final String PARAM_SDK_API = "sys_sdk_api";

    /**
     * Must be set before startNet, because the callbacks call it without a null check and do so on
     * the manager's thread.
     */
    private IUpdateListener mListener;

    public void setUpdateListener(IUpdateListener aListener) {
        mListener = aListener;
    }

    /**
     * Sends aUrl?sys_sdk_api=aFingerprint through BdNetManager; the listener gets the reply body,
     * or onUpdateFail when the request fails.
     */
    public void startNet(String aUrl, String aFingerprint) {
        // A new buffer per call, captured by the listener, so two calls never mix bodies. Chunks
        // arrive in order because BdNetManager runs one task at a time on one thread.
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        BdNet net = new BdNet();
        net.setEventListener(new BdNetListener() {
            public void onNetReceiveData(BdNet aNet, BdNetTask aTask, byte[] aData, int aOffset) {
                // Appends the whole chunk and ignores aOffset, which relies on chunks arriving in
                // order.
                body.write(aData, 0, aData.length);
            }

            public void onNetTaskComplete(BdNet aNet, BdNetTask aTask) {
                // Decoding the whole body at once keeps intact a multi-byte UTF-8 character that
                // spans two chunks.
                mListener.onUpdateSucceseed(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }

            public void onNetDownloadError(BdNet aNet, BdNetTask aTask, BdNet.NetError aNetError, int aCode) {
                // Covers both a non-200 response and an IOException. onNetDownloadComplete still
                // fires afterwards but is ignored here, so the listener hears exactly one of
                // success or failure.
                mListener.onUpdateFail();
            }

            public void onNetTaskStart(BdNet aNet, BdNetTask aTask) {
            }

            public void onNetStateChanged(BdNet aNet, BdNetTask aTask, BdNet.NetState aNetState, int aParam1) {
            }

            public void onNetReceiveHeaders(BdNet aNet, BdNetTask aTask) {
            }

            public boolean onNetRedirect(BdNet aNet, BdNetTask aTask, int aRedCount) {
                return false;
            }

            public void onNetResponseCode(BdNet aNet, BdNetTask aTask, int aCode) {
            }

            public void onNetUploadData(BdNet aNet, BdNetTask aTask, int aLength, int aTotal) {
            }

            public void onNetUploadComplete(BdNet aNet, BdNetTask aTask) {
            }

            public void onNetDownloadComplete(BdNet aNet) {
            }
        });
        // appendQueryParameter encodes the fingerprint and keeps any query aUrl already has. For
        // example, a base whose query is a=1 ends with a=1&sys_sdk_api= followed by the encoded
        // fingerprint.
        String url = Uri.parse(aUrl).buildUpon().appendQueryParameter(PARAM_SDK_API, aFingerprint).build()
                .toString();
        // Returns at once. The request runs later on the manager's thread, and if BdNetManager was
        // never initialised it is dropped with no callback at all.
        net.obtainTask(url).start();
    }

    /** Called on BdNetManager's thread. */
    public interface IUpdateListener {
        void onUpdateSucceseed(String aResponse);

        void onUpdateFail();
    }

    /** The urls, scripts and patterns of one update, with the fingerprint of their version. */
    public static class BdUpdateItem {
        private String mFingerprint;
        private String mSearchParamUrl;
        private String mSearchUrl;
        private String mSuggestUrl;
        private String mStaticUrl;
        private String mNovelPattern;
        private String mFindVideoJs;
        private String mClickWiseVideoButtonJs;
        private String mSearchPattern;

        public String getFingerPint() {
            return mFingerprint;
        }

        public void setFingerPint(String aFingerprint) {
            mFingerprint = aFingerprint;
        }

        public String getSearchParamUrl() {
            return mSearchParamUrl;
        }

        public void setSearchParamUrl(String aSearchParamUrl) {
            mSearchParamUrl = aSearchParamUrl;
        }

        public String getSearchUrl() {
            return mSearchUrl;
        }

        public void setSearchUrl(String aSearchUrl) {
            mSearchUrl = aSearchUrl;
        }

        public String getSuggestUrl() {
            return mSuggestUrl;
        }

        public void setSuggestUrl(String aSuggestUrl) {
            mSuggestUrl = aSuggestUrl;
        }

        public String getStaticUrl() {
            return mStaticUrl;
        }

        public void setStaticUrl(String aStaticUrl) {
            mStaticUrl = aStaticUrl;
        }

        public String getNovelPattern() {
            return mNovelPattern;
        }

        public void setNovelPattern(String aNovelPattern) {
            mNovelPattern = aNovelPattern;
        }

        public String getFindVideoJs() {
            return mFindVideoJs;
        }

        public void setFindVideoJs(String aFindVideoJs) {
            mFindVideoJs = aFindVideoJs;
        }

        public String getClickkWiseVideoButtonJs() {
            return mClickWiseVideoButtonJs;
        }

        public void setClickkWiseVideoButtonJs(String aClickWiseVideoButtonJs) {
            mClickWiseVideoButtonJs = aClickWiseVideoButtonJs;
        }

        public String getSearchPattern() {
            return mSearchPattern;
        }

        public void setSearchPattern(String aSearchPattern) {
            mSearchPattern = aSearchPattern;
        }
    }
}
