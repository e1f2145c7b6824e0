/*
 * Reports page-view and click statistics as GET requests to an endpoint that the static init sets
 * once for all instances; until init is called with a non-empty url, every report is dropped. Each
 * pv method puts the event fields into a small JSON object, picks action codes from
 * BdBBMStatisticsConstants, and passes them to one of two URL builders. The JSON text is
 * Base64-encoded and then URL-encoded through BdEncryptor. Each request gets a new BdNet with this
 * instance as listener. Every listener callback is empty, so responses are ignored, and exceptions
 * are swallowed so that reporting never throws to the caller.
 */
package com.baidu.browser.explorer.bbm;

import android.text.TextUtils;

import com.baidu.browser.explorer.net.BdNet;
import com.baidu.browser.explorer.net.BdNetListener;
import com.baidu.browser.explorer.net.BdNetTask;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 统计PV, DU 专用类
 * 
 */
public class BdBBMPVStatistics implements BdNetListener {
    private static final String LOG_TAG = BdBBMPVStatistics.class.getSimpleName();
    private static final String CHARSET_NAME = "UTF-8";
    /**
     * Set only by init. It records that init was called, not that the url is usable: init(null)
     * still sets it to true.
     */
    private static boolean mIsInit = false;
    /**
     * Static, so it is shared by every instance. It may already contain a query string; the
     * builders then join with "&" instead of "?".
     */
    private static String sWebPVUrl;
    private static final boolean DEBUG = false;
    /**
     * Replaced on each request, so it only references the most recent BdNet.
     */
    private BdNet mNet;

    /**
     * Calling init again replaces the endpoint for all instances.
     */
    public static void init(String url) {
        setWebPVUrl(url);
        mIsInit = true;
    }

    public static boolean isInit() {
        return mIsInit;
    }

    private static void setWebPVUrl(String url) {
        sWebPVUrl = url;
    }

    /**
     * 唤醒沙盒统计
     * 
     * @param from sdk填写自己的ID
     * @param to 唤醒到的app
     * @param resUrl 包含滑动装banner弹窗,惊现,强制装，非包含非法URL
     */
    public void pvSDKLaunch(String from, String to, String resUrl) {
        try {
            // Action is the two codes joined as text: "03" + "22" gives "0322".
            String action = BdBBMStatisticsConstants.ACTION_ID_SHOW
                    + BdBBMStatisticsConstants.ACTION_CONTENT_SDK_EXPLORER_LAUNCH;
            JSONObject object = new JSONObject();
            object.put("src", from);
            object.put("dst", to);
            object.put("uri", resUrl);
            // Any exception from building the JSON is caught below, so a failed report sends
            // nothing and raises nothing.
            startWebPVRequest(action, object.toString());
        } catch (Exception e) {
        }
    }

    /**
     * SDK 沙盒统计-传递网页到浏览器
     * 
     * @param from sdk填写自己的ID
     * @param to 唤醒到的app
     * @param resUrl 该url必须和点击PV中resUrl对应
     */
    public void pvSDKSendWebPage(String from, String to, String resUrl) {
        try {
            // "01" + "23" gives the action "0123".
            String action = BdBBMStatisticsConstants.ACTION_ID_CLICK
                    + BdBBMStatisticsConstants.ACTION_CONTENT_SDK_EXPLORER_SENDWEBPAGE;
            JSONObject object = new JSONObject();
            object.put("src", from);
            object.put("dst", to);
            object.put("uri", resUrl);
            startWebPVRequest(action, object.toString());
        } catch (Exception e) {
        }
    }

    /**
     * SDK 沙盒统计-使用浏览器打开此链接,分享，收藏 sdk填写自己的ID
     * 
     * @param from sdk填写自己的ID
     * @param to 唤醒到的app
     * @param resUrl 该url必须和点击PV中resUrl对应
     * @param originResUrl 分享原始页面
     */
    public void pvSDKOpenInBrowser(String from, String to, String resUrl,
            String originResUrl) {
        try {
            // "01" + "24" gives "0124"; "from" carries the original page, separate from "src".
            String action = BdBBMStatisticsConstants.ACTION_ID_CLICK
                    + BdBBMStatisticsConstants.ACTION_CONTENT_SDK_EXPLORER_OPENINBROWSER;
            JSONObject object = new JSONObject();
            object.put("src", from);
            object.put("dst", to);
            object.put("uri", resUrl);
            object.put("from", originResUrl);
            startWebPVRequest(action, object.toString());
        } catch (Exception e) {
        }
    }

    /**
     * 沙盒 banner 下载
     * 
     * @param fromPos 下载来源的位置
     */
    public void pvDownLoadBrowser(String fromPos) {
        try {
            String action = BdBBMStatisticsConstants.ACTION_ID_DOWNLOAD_CLICK;
            String actionResource = BdBBMStatisticsConstants.ACTION_CONTENT_SDK;

            JSONObject object = new JSONObject();
            // A null fromPos becomes "" so the "view" key is always present in the JSON.
            String from = (!TextUtils.isEmpty(fromPos) ? fromPos : "");
            object.put("view", from);
            // Uses the second format: the action and resource codes are sent as separate
            // parameters instead of being joined.
            startWebPVRequestVer2(action, actionResource, object.toString());
        } catch (Exception e) {
        }
    }

    private void startWebPVRequest(String action, String object) {
        // Without an endpoint, nothing is sent and no error is raised.
        if (TextUtils.isEmpty(sWebPVUrl)) {
            return;
        }
        String url = getWebPVUrl(sWebPVUrl, action, object);
        // An empty result means encoding failed, so no request is made.
        if (!TextUtils.isEmpty(url)) {
            mNet = new BdNet();
            mNet.setEventListener(this);
            mNet.obtainTask(url).start();
        }
    }

    /**
     * 组装web页面统计的接口
     * 
     * @param baseWebPV url:统计的接口
     * @param action 统计类型 01:点击，02:下载链接点击，03:下载链接展现
     * @param object 统计内容
     * @return 统计url，出错时为空串
     */
    private String getWebPVUrl(String baseWebPV, String action, String object) {
        try {
            // Example with a base that has no "?" and a successfully encoded object:
            // base?action=0322&object=<enc>&cen=object. When the object encodes to an empty
            // string, both object and cen are left out.
            StringBuffer urlString = new StringBuffer();
            if (!TextUtils.isEmpty(baseWebPV)) {
                urlString.append(baseWebPV);
                if (urlString.indexOf("?") < 0) {
                    urlString.append("?");
                } else {
                    urlString.append("&");
                }
                // Action codes are digits, so URL encoding leaves them unchanged ("0322" stays
                // "0322").
                String encodeAction = URLEncoder.encode(action,
                        BdBBMPVStatistics.CHARSET_NAME);
                if (!TextUtils.isEmpty(encodeAction)) {
                    urlString.append("action=" + encodeAction);
                }
                // Returns an empty string on failure, which skips the object parameter.
                String encodeObject = BdEncryptor
                        .encrypBase64WithURLEncode(object);
                if (!TextUtils.isEmpty(encodeObject)) {
                    urlString.append("&object=" + encodeObject);
                }
                // 如果object不为空，则需要增补cen
                if (urlString.indexOf("&object=") > 0) {
                    urlString.append("&cen=object");
                }
            }
            return urlString.toString();
        } catch (Exception e) {
            // Any exception yields "", which startWebPVRequest treats as "send nothing".
            return "";
        }
    }

    private void startWebPVRequestVer2(String action, String actionRes,
            String object) {
        if (TextUtils.isEmpty(sWebPVUrl)) {
            return;
        }
        // Same flow as startWebPVRequest; only the URL layout differs.
        String url = getWebPVUrlVer2(sWebPVUrl, action, actionRes, object);
        if (!TextUtils.isEmpty(url)) {
            mNet = new BdNet();
            mNet.setEventListener(this);
            mNet.obtainTask(url).start();
        }
    }

    private String getWebPVUrlVer2(String baseWebPV, String action,
            String actionResource, String object) {
        try {
            // Example for the download click: base?a=02&m=08&object=<enc>&ver=2&cen=object.
            StringBuffer urlString = new StringBuffer();
            if (!TextUtils.isEmpty(baseWebPV)) {
                urlString.append(baseWebPV);
                if (urlString.indexOf("?") < 0) {
                    urlString.append("?");
                } else {
                    urlString.append("&");
                }
                String encodeAction = URLEncoder.encode(action,
                        BdBBMPVStatistics.CHARSET_NAME);
                if (!TextUtils.isEmpty(encodeAction)) {
                    urlString.append("a=" + encodeAction);
                }
                // The resource code is added only when the action was, and it is appended as
                // given, without URL encoding.
                if (!TextUtils.isEmpty(encodeAction)) {
                    urlString.append("&m=" + actionResource);
                }
                String encodeObject = BdEncryptor
                        .encrypBase64WithURLEncode(object);
                if (!TextUtils.isEmpty(encodeObject)) {
                    urlString.append("&object=" + encodeObject);
                }
                // ver=2 is added even when object was skipped, but cen is added only when object
                // is present.
                urlString.append("&ver=2");
                // 如果object不为空，则需要增补cen
                if (urlString.indexOf("&object=") > 0) {
                    urlString.append("&cen=object");
                }
            }
            return urlString.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * All listener callbacks are empty: the request is sent and its outcome is not observed.
     */
    @Override
    public void onNetTaskStart(BdNet aNet, BdNetTask aTask) {
    }

    @Override
    public void onNetStateChanged(BdNet aNet, BdNetTask aTask,
            BdNet.NetState aNetState, int aParam1) {
    }

    @Override
    public void onNetReceiveHeaders(BdNet aNet, BdNetTask aTask) {
    }

    @Override
    public boolean onNetRedirect(BdNet aNet, BdNetTask aTask, int aRedCount) {
        // Returns false for every redirect, whatever the count.
        return false;
    }

    @Override
    public void onNetResponseCode(BdNet aNet, BdNetTask aTask, int aCode) {
    }

    @Override
    public void onNetReceiveData(BdNet aNet, BdNetTask aTask, byte[] aData,
            int aOffset) {
    }

    @Override
    public void onNetUploadData(BdNet aNet, BdNetTask aTask, int aLength,
            int aTotal) {
    }

    @Override
    public void onNetUploadComplete(BdNet aNet, BdNetTask aTask) {
    }

    @Override
    public void onNetTaskComplete(BdNet aNet, BdNetTask aTask) {
    }

    @Override
    public void onNetDownloadError(BdNet aNet, BdNetTask aTask,
            BdNet.NetError aNetError, int aCode) {
    }

    @Override
    public void onNetDownloadComplete(BdNet aNet) {
    }
}
