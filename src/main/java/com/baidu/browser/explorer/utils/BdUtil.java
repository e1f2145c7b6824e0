/*
 * Stateless helpers for the browser frame. They read the active network, check whether a package
 * is installed, hand a URL to the app-switch chooser, and pull the target out of an openurl link.
 */
package com.baidu.browser.explorer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.baidu.android.appswitchsdk.BdAppSwitchManager;

/**
 * Network, package and URL helpers of the browser frame.
 */
public final class BdUtil {

    private BdUtil() {
    }

    /** The active network, or null when there is none. */
    public static NetworkInfo getNetWorkState(Context aContext) {
        ConnectivityManager manager = (ConnectivityManager) aContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when offline; isWifi accepts that null and answers false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isWifi(NetworkInfo aInfo) {
        return aInfo != null && aInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Whether aPackageName is installed; false without an activity to ask. */
    public static boolean isBaiduBrowserExist(Activity aActivity, String aPackageName) {
        if (aActivity == null) {
            return false;
        }
        try {
            // Flags 0 asks for no extra details. Only NameNotFoundException counts as not
            // installed.
            aActivity.getPackageManager().getPackageInfo(aPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hands a VIEW intent of aUrl to the chooser. Its always package (aPackageName, set by
     * BdFrameWindowController.onInit) opens it when installed, its downloaded apk is installed,
     * or else the chooser lists the apps with that package's download in its header.
     */
    public static void openUrlInBrowser(Activity aActivity, String aUrl, String aPackageName) {
        // Before BdAppSwitchManager.init, showAppSwitch returns false and starts nothing, as its
        // test shows. This method does not look at that result.
        BdAppSwitchManager.getInstance().showAppSwitch(aActivity,
                new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl)));
    }

    /** The URL that a "bds://openurl?url=..." link asks to open. */
    public static String handleAladingOpenUrl(Context aContext, String aUrl) {
        // getQueryParameter decodes the value, takes only the first url parameter, and returns
        // null when the link has none.
        return Uri.parse(aUrl).getQueryParameter("url");
    }
}
